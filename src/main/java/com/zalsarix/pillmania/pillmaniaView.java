/*
 * Runs a falling-pill puzzle on a SurfaceView. A worker thread repeatedly locks the canvas, draws
 * the screen for the current gamestate, and then advances gravity and explosions, all under the
 * surface holder's lock. The view's touch, key and trackball overrides take the same lock, so
 * input never lands in the middle of a frame. The board is three parallel 8x12 grids: cell
 * contents, rotation angle, and the id of the moving piece each cell belongs to (0 once settled).
 * Every downward step runs checkGameField, which clears runs of four, drops unsupported cells,
 * detects a cleared level and spawns the next pill. Menus, hiscores, settings and a saved game
 * live in the "pillmania" SharedPreferences, and the thread sends Bundle messages with a "viz" key
 * to the view's Handler to show at most one banner (0) or hide them all.
 */
package com.zalsarix.pillmania;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.google.ads.AdView;
import com.mdotm.android.view.MdotMAdView;
import com.smaato.soma.AdDownloaderInterface;
import com.smaato.soma.AdListenerInterface;
import com.smaato.soma.BannerView;
import com.smaato.soma.ReceivedBannerInterface;
import com.smaato.soma.bannerutilities.constant.BannerStatus;

import java.util.HashMap;
import java.util.Random;

/**
 * Hosts the drawing thread and forwards input to it. The three banner setters must run before the
 * Handler built in the constructor handles its first message, because handleMessage dereferences
 * all three banner views.
 */
public class pillmaniaView extends SurfaceView implements SurfaceHolder.Callback {

	private pillmaniaThread thread;
	private Random generator;
	public int addProvider =0; 
	/**
	 * smaatoAdLoaded becomes true once a banner arrives without error. The Handler reads
	 * smaatoAdLoaded and mdotmAdLoaded to decide which banner to show on menu screens.
	 */
	boolean admobAdLoaded=false,smaatoAdLoaded=false,mdotmAdLoaded=false;
	/**
	 * Holds all game state and does both rendering and simulation on its own thread. The view also
	 * calls into it from the UI thread, so most entry points either lock mSurfaceHolder themselves
	 * or are called by the view inside that lock.
	 */
	class pillmaniaThread extends Thread {

		/*
		 * States of the game
		 */
		private int left, right, top, bottom;

		/**
		 * Time of the last gravity step. newPill also resets it, so a freshly placed piece waits a
		 * full interval before falling.
		 */
		private long lastPieceMovement;
		/**
		 * Values used: 0 PAUSE (title and hiscore screen), 1 RUNNING, 2 just started and promoted
		 * to RUNNING by the next doDraw, 3 in-game menu, 4 game over, 5 main menu, 7 quit menu, 8
		 * level completed, 9 main menu with a saved game, 100 splash.
		 */
		private int gamestate;
		final private static int PAUSE = 0;
		final private static int RUNNING = 1;

		/** Handle to the surface manager object we interact with */
		private SurfaceHolder mSurfaceHolder;
		/**
		 * The view's Handler. A message whose "viz" is 0 shows a banner; any other value (4 here)
		 * hides them all.
		 */
		Handler mHandler;
		/**
		 * Board rows and columns, set to 12 and 8 in InitializeVars. The grids are allocated 8x16,
		 * but loops bounded by these values use only the first 12 rows.
		 */
		private int hoehe, breite;
		/**
		 * Indexed [x][y], with y growing downward. 0 is empty, 1-3 are pill halves, 6-8 single
		 * blocks and 9-11 viruses, in the same colour order in each group, so value, value+5 and
		 * value+8 share a colour.
		 */
		private int[][] gameField;
		/**
		 * Rotation in degrees, used for drawing and for locating the partner half. 0 means the
		 * partner is to the right, 180 to the left, 90 below and 270 above.
		 */
		private int[][] gameFieldOrientation;
		/**
		 * Id of the moving piece a cell belongs to, shared by both halves of a pill. 0 marks a
		 * settled cell; matching, support checks and the cached layer all depend on this.
		 */
		private int[][] gameFieldPieces;
		private Bitmap mBackgroundImage;
		private Bitmap mGlassImage;
		private Bitmap mGlass2Image;
		private Bitmap mButtonrImage, mButtonuImage, mButtonlImage,
				mButtonRotateImage;
		private Bitmap mInfoImage;
		private Bitmap mWarningImage;
		private Bitmap mSoundImage;
		private Bitmap mTitleImage;
		private Bitmap mFontImage;
		/**
		 * Eleven tiles indexed by gameField value minus one: 0-2 pill halves, 5-7 blocks, 8-10
		 * viruses. Entries 3 and 4 are overlays drawn over a pill half, chosen by its orientation.
		 */
		private Bitmap[] mPillImage;
		/**
		 * Off-screen layer holding the background, frame, preview, settled cells, score and
		 * controls. It is redrawn through canvasTop only while update is set, then copied to the
		 * screen every frame.
		 */
		private Bitmap BitmapTop;
		private Canvas canvasTop;
		private int mCanvasHeight = 1;
		private int mCanvasWidth = 1;
		bitmapFont emmett;
		/** Indicate whether the surface has been created & is ready to draw */
		private boolean mRun = false;
		/**
		 * now is the frame clock, set at the start of update(). Gravity, button repeat and tap
		 * timing compare against it, so within a frame it lags real time by up to one loop pass.
		 */
		private long mLastTime, now;
		private long mLastTimeShot;
		/**
		 * Top-left of the info icon. It is set when a title or menu screen is drawn, and
		 * doTouchEvent tests presses against it.
		 */
		private int infox, infoy, soundx, soundy;
		/**
		 * Last touch point. hitMenu2/3/4 compare mousey rather than their own y argument, so these
		 * must be set before they are called.
		 */
		private int mousex, mousey;
		/**
		 * Box of the menu most recently drawn by showMenu2/3/4. The hitMenu methods test against
		 * it, so a hit test matches only the layout drawn last.
		 */
		int infoX1, infoX2, infoY1, infoY2;

		private Paint mPaint1, mPaint1Shadow, mPaintWall, mPaintPill, mPaintPac,
				mPaintGrey, mPaintBackground, mPaintGhost;
		private Paint mPaint2, mPaint3, mPaint3Shadow, mPaint4, mPaint5, mPaint6,
				mPaint7, mPaint8;
		private SoundPool soundPool;
		private boolean mMusic, mSound;
		private MediaPlayer mp; 

		/**
		 * Maps sound ids 1-4 to the sample ids returned by SoundPool.load.
		 */
		private HashMap soundPoolMap;
		private Dialog hiscore;
		private Dialog about;
		private Dialog settings;
		/**
		 * Ten entries per difficulty, index 0 highest. loadSettings fills them and setHiscore
		 * edits them in place.
		 */
		private String[] hiscorelisteasy_name;
		private long[] hiscorelisteasy_score;
		private String[] hiscorelisthard_name;
		private long[] hiscorelisthard_score;

		/**
		 * Handle to the "pillmania" store. It is fetched again before most writes, but the PAUSE
		 * tap handler and moveDown's game-over branch read this field as InitializeDialogs left
		 * it.
		 */
		private SharedPreferences preferences;
		private String[] mStrings = { "low", "2", "3", "4", "5", "6", "7", "8",
			"9", "High" };
		private boolean koreanLogo = false;

		private int[] fallingPills;
		private Random generator;
		/**
		 * 1 for beginner, 2 for expert. It sets the virus count, the gravity interval and which
		 * hiscore list is used.
		 */
		private int difficulty;

		/**
		 * Pool of 30 explosion slots. An explosionX of 0 marks a slot as free.
		 */
		private int[] explosionX;
		private int[] explosionY;
		private int[] explosionRadius;
		private int[] explosionSize;
		private long[] explosionCounter;

		/**
		 * Order matters: the handler and context are stored before InitializeVars posts a message
		 * and before InitializeDialogs reads preferences. The thread only loads resources here;
		 * the loop starts from surfaceCreated.
		 */
		public pillmaniaThread(SurfaceHolder surfaceHolder, Context context, Handler handler) {
			mSurfaceHolder = surfaceHolder;
			mHandler = handler;
			// Assigns the enclosing view's mContext, which the dialogs and all preference code
			// read.
			mContext = context;

			InitializeGfx(context);
			InitializeDialogs(context);
			InitializeVars();
			InitializeSounds(context);
			loadSettings();
		}

		/**
		 * Sets the board size, allocates the grids and explosion pool, clears the board and asks
		 * the Handler to hide banners. gamestate 100 starts the splash screen, which doDraw turns
		 * into PAUSE.
		 */
		private void InitializeVars() {

			breite = 8;
			hoehe = 12;

			generator = new Random();
			zaehler = System.currentTimeMillis();

			explosionX = new int[30];
			explosionY = new int[30];
			explosionRadius = new int[30];
			explosionSize = new int[30];
			explosionCounter = new long[30];
			explosionCounterDiff = new long[30];

			gameField = new int[8][16];
			gameFieldOrientation = new int[8][16];
			gameFieldPieces = new int[8][16];
			fallingPills = new int[20];
			resetGamefield();
			// "viz" 4 is nonzero, so the Handler hides every banner.
			Message msg2 = mHandler.obtainMessage();
			Bundle b2 = new Bundle();
			b2.putInt("viz", 4);
			msg2.setData(b2);
			mHandler.sendMessage(msg2);
			// Forces the cached layer to be rebuilt the first time the board is drawn.
			update = true;
			gamestate = 100;
		}

		/**
		 * Builds the bitmap font over mFontImage. setSurfaceSize calls it after scaling that sheet
		 * to a fixed 400x490 and after updating the canvas size, so emmett receives current
		 * dimensions. Each addFont call registers one character together with its code string.
		 */
		private void initializeFonts() {

			emmett = new bitmapFont();
			emmett.setBitmap(this.mFontImage);
			// Add the font characters

			emmett.setCanvasDimensions(mCanvasWidth, mCanvasHeight);

			emmett.addFont(" ", "0021", 0, 370, 440, 25, 20, 12, 0);
			emmett.addFont("!", "0021", 0, 26, 00, 25, 61, 12, 0);
			emmett.addFont("#", "0023", 0, 81, 00, 37, 61, 24, 0);
			emmett.addFont("$", "0024", 0, 118, 00, 34, 61, 20, 0);
			emmett.addFont("%", "0025", 0, 152, 00, 49, 61, 36, 0);
			emmett.addFont("&", "0026", 0, 201, 00, 49, 61, 35, -2);
			emmett.addFont("(", "0028", 0, 271, 00, 25, 61, 11, 0);
			emmett.addFont(")", "0029", 0, 296, 00, 28, 61, 13, -2);
			emmett.addFont("*", "002A", 0, 324, 00, 28, 61, 15, 0);
			emmett.addFont(",", "002C", 0, 352, 00, 23, 61, 10, 0);
			emmett.addFont("-", "002D", 0, 00, 61, 28, 61, 15, 0);
			emmett.addFont(".", "002E", 0, 375, 00, 23, 61, 10, 0);
			emmett.addFont("/", "002F", 0, 28, 61, 29, 61, 15, -2);
			emmett.addFont("0", "0030", 0, 57, 61, 36, 61, 23, 0);
			emmett.addFont("1", "0031", 0, 93, 61, 32, 61, 19, 4);
			emmett.addFont("2", "0032", 0, 125, 61, 36, 61, 22, 0);
			emmett.addFont("3", "0033", 0, 161, 61, 36, 61, 22, 0);
			emmett.addFont("4", "0034", 0, 197, 61, 37, 61, 23, -2);
			emmett.addFont("5", "0035", 0, 234, 61, 36, 61, 23, 0);
			emmett.addFont("6", "0036", 0, 270, 61, 36, 61, 23, 0);
			emmett.addFont("7", "0037", 0, 306, 61, 35, 61, 22, 0);
			emmett.addFont("8", "0038", 0, 341, 61, 36, 61, 23, 0);
			emmett.addFont("9", "0039", 0, 28, 122, 36, 61, 23, 0);
			emmett.addFont(":", "003A", 0, 00, 122, 24, 61, 10, 0);
			emmett.addFont(";", "003B", 0, 00, 183, 23, 61, 10, 0);
			emmett.addFont("?", "003F", 0, 28, 183, 31, 61, 18, 0);
			emmett.addFont("A", "0041", 0, 64, 122, 42, 61, 28, 0);
			emmett.addFont("B", "0042", 0, 106, 122, 39, 61, 26, 0);
			emmett.addFont("C", "0043", 0, 145, 122, 38, 61, 25, 0);
			emmett.addFont("D", "0044", 0, 183, 122, 39, 61, 26, 0);
			emmett.addFont("E", "0045", 0, 28, 244, 35, 61, 21, 0);
			emmett.addFont("F", "0046", 0, 28, 305, 35, 61, 21, 0);
			emmett.addFont("G", "0047", 0, 222, 122, 39, 61, 26, 0);
			emmett.addFont("H", "0048", 0, 261, 122, 41, 61, 27, 0);
			emmett.addFont("I", "0049", 0, 00, 244, 25, 61, 12, 0);
			emmett.addFont("J", "004A", 0, 28, 366, 32, 61, 17, -2);
			emmett.addFont("K", "004B", 0, 302, 122, 38, 61, 24, 0);
			emmett.addFont("L", "004C", 0, 28, 427, 34, 61, 20, 0);
			emmett.addFont("M", "004D", 0, 340, 122, 46, 61, 32, 0);
			emmett.addFont("N", "004E", 0, 64, 183, 41, 61, 27, 0);
			emmett.addFont("O", "004F", 0, 64, 244, 41, 61, 28, 0);
			emmett.addFont("P", "0050", 0, 64, 305, 38, 61, 24, 0);
			emmett.addFont("Q", "0051", 0, 64, 366, 40, 61, 26, 0);
			emmett.addFont("R", "0052", 0, 64, 427, 39, 61, 25, 0);
			emmett.addFont("S", "0053", 0, 105, 183, 37, 61, 24, 0);
			emmett.addFont("T", "0054", 0, 142, 183, 39, 61, 24, -2);
			emmett.addFont("U", "0055", 0, 181, 183, 40, 61, 26, 0);
			emmett.addFont("V", "0056", 0, 221, 183, 39, 61, 26, 0);
			emmett.addFont("W", "0057", 0, 260, 183, 48, 61, 35, 0);
			emmett.addFont("X", "0058", 0, 308, 183, 39, 61, 26, -2);
			emmett.addFont("Y", "0059", 0, 347, 183, 38, 61, 24, -2);
			emmett.addFont("Z", "005A", 0, 142, 244, 38, 61, 25, -2);
			emmett.addFont("[", "005B", 0, 00, 305, 24, 61, 11, 0);
			emmett.addFont("]", "005D", 0, 00, 427, 25, 61, 11, 0);
			emmett.addFont("^", "005E", 0, 105, 244, 26, 61, 12, 0);
			emmett.addFont("_", "005F", 0, 180, 244, 44, 61, 30, -2);
			emmett.addFont("`", "0060", 0, 105, 305, 23, 61, 9, 0);
			emmett.addFont("a", "0061", 0, 105, 366, 34, 61, 20, 0);
			emmett.addFont("b", "0062", 0, 105, 427, 34, 61, 21, 0);
			emmett.addFont("c", "0063", 0, 142, 305, 32, 61, 18, 0);
			emmett.addFont("d", "0064", 0, 142, 366, 36, 61, 22, 0);
			emmett.addFont("e", "0065", 0, 142, 427, 34, 61, 21, 0);
			emmett.addFont("f", "0066", 0, 224, 244, 28, 61, 14, -2);
			emmett.addFont("g", "0067", 0, 252, 244, 36, 61, 23, -2);
			emmett.addFont("h", "0068", 0, 288, 244, 35, 61, 21, 0);
			emmett.addFont("i", "0069", 0, 323, 244, 24, 61, 10, 0);
			emmett.addFont("j", "006A", 0, 347, 244, 29, 61, 13, -4);
			emmett.addFont("k", "006B", 0, 180, 305, 34, 61, 20, 0);
			emmett.addFont("l", "006C", 0, 376, 244, 23, 61, 10, 0);
			emmett.addFont("m", "006D", 0, 214, 305, 46, 61, 33, 0);
			emmett.addFont("n", "006E", 0, 214, 366, 35, 61, 22, 0);
			emmett.addFont("o", "006F", 0, 214, 427, 36, 61, 23, 0);
			emmett.addFont("p", "0070", 0, 180, 366, 34, 61, 21, 0);
			emmett.addFont("q", "0071", 0, 260, 305, 35, 61, 22, 0);
			emmett.addFont("r", "0072", 0, 180, 427, 30, 61, 16, 0);
			emmett.addFont("s", "0073", 0, 295, 305, 32, 61, 19, 0);
			emmett.addFont("t", "0074", 0, 327, 305, 28, 61, 14, -2);
			emmett.addFont("u", "0075", 0, 355, 305, 35, 61, 21, 0);
			emmett.addFont("v", "0076", 0, 260, 366, 34, 61, 21, 0);
			emmett.addFont("w", "0077", 0, 294, 366, 43, 61, 30, 0);
			emmett.addFont("x", "0078", 0, 260, 427, 34, 61, 20, 0);
			emmett.addFont("y", "0079", 0, 294, 427, 36, 61, 23, -2);
			emmett.addFont("z", "007A", 0, 337, 366, 31, 61, 17, 0);
			emmett.addFont("{", "007B", 0, 368, 366, 25, 61, 11, -2);
			emmett.addFont("}", "007D", 0, 337, 427, 26, 61, 13, -2);
			emmett.addFont("~", "007E", 0, 00, 00, 26, 61, 13, -2);
		}

		/**
		 * Decodes every bitmap at resource size. setSurfaceSize later replaces each one with a
		 * scaled copy, and BitmapTop, decoded from the background too, is scaled to the canvas so
		 * it can serve as the cached drawing layer.
		 */
		private void InitializeGfx(Context context) {

			Resources res = context.getResources();
			mBackgroundImage = BitmapFactory.decodeResource(res, R.drawable.bg);
			BitmapTop = BitmapFactory.decodeResource(res, R.drawable.bg);
			mTitleImage = BitmapFactory.decodeResource(res, R.drawable.title);
			mInfoImage = BitmapFactory.decodeResource(res, R.drawable.info);
			mGlassImage = BitmapFactory.decodeResource(res, R.drawable.gl);
			mGlass2Image = BitmapFactory.decodeResource(res, R.drawable.gl2);
			mButtonrImage = BitmapFactory.decodeResource(res, R.drawable.butr);
			mButtonuImage = BitmapFactory.decodeResource(res, R.drawable.butu);
			mButtonlImage = BitmapFactory.decodeResource(res, R.drawable.butl);
			mButtonRotateImage = BitmapFactory.decodeResource(res,
					R.drawable.butrot);
			mPillImage = new Bitmap[11];
			mPillImage[0] = BitmapFactory.decodeResource(res, R.drawable.pillb);
			mPillImage[1] = BitmapFactory.decodeResource(res, R.drawable.pilly);
			mPillImage[2] = BitmapFactory.decodeResource(res, R.drawable.pillr);
			mPillImage[3] = BitmapFactory
				.decodeResource(res, R.drawable.pills1);
			mPillImage[4] = BitmapFactory
				.decodeResource(res, R.drawable.pills2);
			mPillImage[5] = BitmapFactory
				.decodeResource(res, R.drawable.bblock);
			mPillImage[6] = BitmapFactory
				.decodeResource(res, R.drawable.yblock);
			mPillImage[7] = BitmapFactory
				.decodeResource(res, R.drawable.rblock);
			mPillImage[8] = BitmapFactory.decodeResource(res,
					R.drawable.bvirus);
			mPillImage[9] = BitmapFactory.decodeResource(res,
					R.drawable.yvirus);
			mPillImage[10] = BitmapFactory.decodeResource(res,
					R.drawable.rvirus);

			mFontImage = BitmapFactory.decodeResource(res, R.drawable.fnt);

		}

		/**
		 * Creates every Paint with text sizes proportional to canvas width; for example, width/16
		 * is 30 px on a 480 px canvas, so setSurfaceSize reruns this on each size change. The
		 * drawing code later changes mPaint2, 3, 4 and 5 alignment, style, colour and alpha in
		 * place, so these are only starting values.
		 */
		private void InitializePaints() {

			mPaint1 = new Paint();
			mPaint1Shadow = new Paint();
			mPaint2 = new Paint();
			mPaint3 = new Paint();
			mPaint3Shadow = new Paint();
			mPaint4 = new Paint();
			mPaint5 = new Paint();
			mPaint6 = new Paint();
			mPaint7 = new Paint();
			mPaint8 = new Paint();
			mPaintWall = new Paint();
			mPaintPill = new Paint();
			mPaintPac = new Paint();
			mPaintGrey = new Paint();
			mPaintBackground = new Paint();
			mPaintGhost = new Paint();

			mPaint1.setAntiAlias(true);
			mPaint1.setTextSize(mCanvasWidth / 10);
			mPaint1.setTextAlign(Paint.Align.CENTER);
			mPaint1.setColor(0xFFFF4622);
			mPaint1.setStyle(Paint.Style.FILL_AND_STROKE);

			mPaint1Shadow.setAntiAlias(true);
			mPaint1Shadow.setTextSize(mCanvasWidth / 10);
			mPaint1Shadow.setTextAlign(Paint.Align.CENTER);
			mPaint1Shadow.setColor(0x90909090);
			mPaint1Shadow.setStyle(Paint.Style.FILL_AND_STROKE);

			mPaint2.setAntiAlias(true);
			mPaint2.setTextSize(mCanvasWidth / 16);
			mPaint2.setTextAlign(Paint.Align.LEFT);
			mPaint2.setColor(0x90909090);
			mPaint2.setStyle(Paint.Style.STROKE);

			mPaint3.setColor(0xFFFF0000);

			mPaint3.setAntiAlias(true);
			mPaint3.setTextSize(mCanvasWidth / 16);
			mPaint3.setTextAlign(Paint.Align.CENTER);

			mPaint3Shadow.setColor(0x90909090);
			mPaint3Shadow.setAntiAlias(true);
			mPaint3Shadow.setTextSize(mCanvasWidth / 16);
			mPaint3Shadow.setTextAlign(Paint.Align.CENTER);

			mPaint4.setAntiAlias(true);
			mPaint4.setTextSize(mCanvasWidth / 16);
			mPaint4.setTextAlign(Paint.Align.LEFT);
			mPaint4.setColor(0xFFFFFFFF);

			mPaint5.setAntiAlias(true);
			mPaint5.setTextSize(mCanvasWidth / 14);
			mPaint5.setTextAlign(Paint.Align.CENTER);
			mPaint5.setColor(0xFFFFFFFF);

			mPaint6.setAntiAlias(true);
			mPaint6.setTextSize(mCanvasWidth / 20);
			mPaint6.setTextAlign(Paint.Align.CENTER);
			mPaint6.setColor(0xFFFF4622);

			mPaint7.setAntiAlias(true);
			mPaint7.setTextSize(mCanvasWidth / 16);
			mPaint7.setTextAlign(Paint.Align.LEFT);
			mPaint7.setColor(0xB0FFFFFF);

			mPaint8.setAntiAlias(true);
			mPaint8.setTextSize(mCanvasWidth / 16);
			mPaint8.setTextAlign(Paint.Align.LEFT);
			mPaint8.setColor(0x30FFFFFF);

			mPaintWall.setAntiAlias(false);
			mPaintWall.setTextSize(mCanvasWidth / 10);
			mPaintWall.setTextAlign(Paint.Align.LEFT);
			mPaintWall.setColor(Color.BLUE);
			mPaintWall.setStyle(Paint.Style.FILL_AND_STROKE);

			mPaintPill.setAntiAlias(true);
			mPaintPill.setTextSize(mCanvasWidth / 16);
			mPaintPill.setTextAlign(Paint.Align.LEFT);
			mPaintPill.setColor(0xFFFFFFFF);
			mPaintPill.setStyle(Paint.Style.FILL_AND_STROKE);

			mPaintPac.setAntiAlias(true);
			mPaintPac.setTextSize(mCanvasWidth / 16);
			mPaintPac.setTextAlign(Paint.Align.LEFT);
			mPaintPac.setColor(Color.YELLOW);
			mPaintPac.setStyle(Paint.Style.FILL_AND_STROKE);

			mPaintGhost.setAntiAlias(true);
			mPaintGhost.setTextSize(mCanvasWidth / 16);
			mPaintGhost.setTextAlign(Paint.Align.LEFT);
			mPaintGhost.setColor(0xFFAAAA00);
			mPaintGhost.setStyle(Paint.Style.FILL_AND_STROKE);

			mPaintGrey.setAntiAlias(true);
			mPaintGrey.setTextSize(mCanvasWidth / 16);
			mPaintGrey.setTextAlign(Paint.Align.LEFT);
			mPaintGrey.setColor(0xFF909090);
			mPaintGrey.setStyle(Paint.Style.FILL_AND_STROKE);

			mPaintBackground.setAntiAlias(true);
			mPaintBackground.setTextSize(mCanvasWidth / 16);
			mPaintBackground.setTextAlign(Paint.Align.LEFT);
			mPaintBackground.setColor(Color.BLACK);
			mPaintBackground.setStyle(Paint.Style.FILL_AND_STROKE);
		}

		/**
		 * Builds the hiscore-entry, about and settings dialogs. Their click handlers run on the UI
		 * thread and write gamestate, the hiscore lists, the sound flags and the preferences
		 * directly.
		 */
		private void InitializeDialogs(Context context) {
			hiscore = new Dialog(context);
			hiscore.setContentView(R.layout.hiscore);
			hiscore.setTitle("New entry in hiscorelist!");
			// The hiscore button clears "saved", so the next title tap leads to the plain main
			// menu (5) instead of resume (9). It then stores the current points under the typed
			// name and returns to the title.
			Button button_hiscore = hiscore.findViewById(R.id.go_button);
			button_hiscore.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
					EditText nameEditText = hiscore.findViewById(R.id.Name);
					preferences = mContext.getSharedPreferences("pillmania", Context.MODE_PRIVATE);
					SharedPreferences.Editor editor = preferences.edit();
					editor.putBoolean("saved", false);
					editor.commit();

					setHiscore(points, nameEditText.getText().toString());
					gamestate = PAUSE;
					hiscore.hide();
					}
					});

			about = new Dialog(context);
			about.setContentView(R.layout.about);
			about.setTitle("Pill Mania");
			Button button_about = about.findViewById(R.id.go_button);
			button_about.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
					about.hide();
					}
					});

			settings = new Dialog(context);
			settings.setContentView(R.layout.settings);
			settings.setTitle("Settings");



			// checkbox01 mirrors the sound flag and checkbox02 the music flag, both read from
			// preferences with a default of true.
			CheckBox cb1 = settings.findViewById(R.id.checkbox01);
			CheckBox cb2 = settings.findViewById(R.id.checkbox02);


			preferences = mContext.getSharedPreferences("pillmania", Context.MODE_PRIVATE);
			mSound = preferences.getBoolean("Sound", true);
			mMusic = preferences.getBoolean("Music", true);

			cb1.setChecked(mSound);
			cb2.setChecked(mMusic);

			preferences = mContext.getSharedPreferences("pillmania", Context.MODE_PRIVATE);

			Button button_settings = settings.findViewById(R.id.go_button);
			// Copies the checkbox states into mSound/mMusic and commits them. The flags gate only
			// later playSound and playMusic calls; a track already playing keeps going until
			// stopMusic pauses it.
			button_settings.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
					preferences = mContext.getSharedPreferences("pillmania", Context.MODE_PRIVATE);
					SharedPreferences.Editor editor = preferences.edit();

					CheckBox cb1 = settings.findViewById(R.id.checkbox01);
					CheckBox cb2 = settings.findViewById(R.id.checkbox02);

					mSound = cb1.isChecked();
					mMusic = cb2.isChecked();

					editor.putBoolean("Sound", mSound);
					editor.putBoolean("Music", mMusic);

					editor.commit();

					settings.hide();

					}
					});

		}

		private void InitializeSounds(Context context)
		{
			// restoreState builds them again, so the constructor's ones are released first.
			if (mp != null) mp.release();
			if (soundPool != null) soundPool.release();
			mp= MediaPlayer.create(getContext(), R.raw.stroll);

			// Initialize SoundPool
			soundPool = new SoundPool(4, AudioManager.STREAM_MUSIC, 100); 
			// Keys used by callers: 1 when a run is cleared, 3 on game over, 4 on menu taps.
			// soundID passed to playSound must be one of the keys loaded here.
			soundPoolMap = new HashMap();
			soundPoolMap.put(1, soundPool.load(getContext(), R.raw.sne, 1));
			soundPoolMap.put(2, soundPool.load(getContext(), R.raw.sdi, 1));
			soundPoolMap.put(3, soundPool.load(getContext(), R.raw.sga, 1));
			soundPoolMap.put(4, soundPool.load(getContext(), R.raw.sse, 1));

		}

		// Plays a sound from soundPoolMap, scaled by the current music stream volume
		public void playSound(int soundID) {
			if (mSound) {
				AudioManager audioManager = (AudioManager) getContext().getSystemService(Context.AUDIO_SERVICE);
				int streamVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);

				// Volume scales with the music stream volume divided by 30 on both channels; a
				// stream volume of 15 plays at 0.5.
				soundPool.play((Integer) soundPoolMap.get(soundID), streamVolume / 30.0f, streamVolume / 30.0f, 1, 0, 1.0f);
			}
		}

		/**
		 * Starts and loops the single track only when music is enabled and it isn't already
		 * playing. After stopMusic has paused it, this resumes from the paused position.
		 */
		public void playMusic(int musicID) {
			Log.w("playMusic","Start!");
			if (mMusic) {
				if(!mp.isPlaying())
				{	
					mp.start();
					mp.setLooping(true);
				}
			}
		}

		public void stopMusic() {
			mp.pause();
		}

		/**
		 * Skips the title and menu states, so only a game in progress is stored. It writes the
		 * "saved" flag, the scalars and every cell of the three grids under keys such as
		 * "gameField3-11", plus the controlled piece's id; loadData reads the same keys.
		 */
		public void saveData() {
			if (gamestate == PAUSE || gamestate==5 || gamestate==7 || gamestate==9) return;

			preferences = mContext.getSharedPreferences("pillmania", Context.MODE_PRIVATE);

			SharedPreferences.Editor editor = preferences.edit();

			editor.putBoolean("saved", true);
			editor.putInt("gamestate", gamestate);
			editor.putLong("points", points);
			editor.putInt("lives", lives);
			editor.putInt("mLevel", mLevel);
			editor.putInt("difficulty", difficulty);
			editor.putLong("mGameTimer", mGameTimer);

			for (int x = 0; x < breite; x++) {
				for (int y = 0; y < hoehe; y++) {

					editor.putInt("gameField" + x + "-" + y, getGameField(x,y));

					editor.putInt("gameFieldOrientation" + x + "-" + y, getGameFieldOrientation(x,y));

					editor.putInt("gameFieldPieces" + x + "-" + y, getGameFieldPieces(x,y));
				}
			}
			editor.putInt("pillInMotion", pillInMotion);
			editor.commit();

		}

		/**
		 * Restores what saveData wrote. mLevel is decremented so that nextLevel() brings it back,
		 * which also resets the grids and draws fresh preview colours; the stored cells then
		 * overwrite nextLevel's random board, so only nextPill1 and nextPill2 come from it. With
		 * nothing stored, the defaults give level 1 on an empty board.
		 */
		public void loadData() {

			preferences = mContext.getSharedPreferences("pillmania", Context.MODE_PRIVATE);

			gamestate = preferences.getInt("gamestate",PAUSE);
			points = preferences.getLong("points",0);
			lives = preferences.getInt("lives",0);
			mLevel = preferences.getInt("mLevel",1);
			mLevel --;
			nextLevel();
			difficulty = preferences.getInt("difficulty",1);
			mGameTimer = preferences.getLong("mGameTimer",1000);

			for (int x = 0; x < breite; x++) {
				for (int y = 0; y < hoehe; y++) {

					setGameField(x,y,preferences.getInt("gameField" + x + "-" + y, 0));

					setGameFieldOrientation(x,y,preferences.getInt("gameFieldOrientation" + x + "-" + y,0));
					setGameFieldPieces(x,y,preferences.getInt("gameFieldPieces" + x + "-" + y,0));

				}
			}

			pillInMotion = preferences.getInt("pillInMotion", 0);

			// Makes drawGameField rebuild the cached layer from the restored grids.
			update=true;
		}

		/**
		 * Reads ten names and scores per difficulty under keys "nameeasy0" through "scorehard9".
		 * The default name is a single space and the default score 0, so a fresh install shows ten
		 * zero rows.
		 */
		public void loadSettings() {

			preferences = mContext.getSharedPreferences("pillmania", Context.MODE_PRIVATE);

			hiscorelisteasy_name= new String[10];
			hiscorelisteasy_score= new long[10];
			hiscorelisthard_name= new String[10];
			hiscorelisthard_score= new long[10];


			for(int x=0;x<10;x++){
				hiscorelisteasy_name[x] = preferences.getString("nameeasy"+x," ");
				hiscorelisteasy_score[x] = preferences.getLong("scoreeasy"+x,0);

				hiscorelisthard_name[x] = preferences.getString("namehard"+x," ");
				hiscorelisthard_score[x] = preferences.getLong("scorehard"+x,0);
			}

			mSound = preferences.getBoolean("Sound", true);
			mMusic = preferences.getBoolean("Music", true);
		}

		private View.OnClickListener mHiscoreListener = new View.OnClickListener() {
			public void onClick(View v) {
				hiscore.hide();
			}
		};

		/**
		 * Starts the game, setting parameters for the current difficulty.
		 */
		public void doStart() {
			// Hides banners, then starts a new game. Menu callers set difficulty before calling
			// this, so the virus count here uses the chosen difficulty.
			synchronized (mSurfaceHolder) {
				Message msg2 = mHandler.obtainMessage();
				Bundle b2 = new Bundle();
				b2.putInt("viz", 4);
				msg2.setData(b2);
				mHandler.sendMessage(msg2);

			}
			initializeGamefield();

		}

		public void pause() {
			synchronized (mSurfaceHolder) {
			}
		}

		/**
		 * Rebuilds graphics, dialogs, grids and sounds, then the saved board, under the holder
		 * lock so the frame loop can't draw a half-built state.
		 */
		public synchronized void restoreState(Bundle savedState) {
			synchronized (mSurfaceHolder) {
				InitializeGfx(mContext);
				InitializeDialogs(mContext);
				InitializeVars();
				InitializeSounds(mContext);
				loadSettings();
				loadData();
			}
		}

		/**
		 * Each pass draws, then advances the game, both inside the holder lock. Input handlers
		 * take the same lock, so a frame never shows a board that changed partway through.
		 */
		@Override
			public void run() {
				while (mRun) {
					Canvas c = null;
					try {
						// lockCanvas can return null; doDraw then fails inside its own try and
						// logs, and the finally skips posting.
						c = mSurfaceHolder.lockCanvas();
						synchronized (mSurfaceHolder) {
							doDraw(c);
							update();
						}
					} finally {
						// do this in a finally so that if an exception is thrown
						// during the above, we don't leave the Surface in an
						// inconsistent state
						if (c != null) {
							mSurfaceHolder.unlockCanvasAndPost(c);
						}
					}
				}
			}

		/**
		 * Returns the provided Bundle unchanged.
		 * 
		 * @return Bundle with this view's state
		 */
		public Bundle saveState(Bundle map) {
			synchronized (mSurfaceHolder) {
			}
			return map;
		}

		/**
		 * Used to signal the thread whether it should be running or not. Passing true
		 * allows the thread to run; passing false will shut it down if it's already
		 * running. Calling start() after this was most recently called with false
		 * will result in an immediate shutdown.
		 * 
		 * @param b
		 *            true to run, false to shut down
		 */
		public void setRunning(boolean b) {
			mRun = b;
		}

		/**
		 * Starts a new game
		 */
		public void initializeGamefield() {

			// Resets score, timer and lives and sets level 0, so nextLevel() starts the game at
			// level 1.
			update = true;
			points = 0;
			mGameTimer = 0;
			lives = 2; 
			mLevel = 0;

			nextLevel(); 

		}

		/**
		 * Clears the first 8x12 cells of all three grids. Piece ids restart at 2, so the first
		 * pill of a level gets id 2.
		 */
		public void resetGamefield() {
			for (int x = 0; x < breite; x++) {
				for (int y = 0; y < hoehe; y++) {
					gameField[x][y] = 0;
					gameFieldOrientation[x][y] = 0;
					gameFieldPieces[x][y] = 0;
				}
			}
			for (int i = 0; i < fallingPills.length; i++) {
				fallingPills[i] = 0;
			}

			piecesCounter = 2;
			pillInMotion = 0;
		}

		/**
		 * Advances the level and fills a fresh board with viruses. The count is mLevel +
		 * 4*difficulty: level 1 gives 5 on beginner and 9 on expert, and each further level adds
		 * one.
		 */
		public void nextLevel() {
			update = true;
			mLevel++;

			mGameTimer = 0;

			resetGamefield();
			int nextVirusX = 0;
			int nextVirusY = 0;
			for (int i = 0; i < mLevel + (difficulty * 4); i++) {

				// Up to ten random tries per virus, limited to the bottom four rows (y 8-11). If
				// all ten hit occupied cells, the last cell tried is overwritten.
				for (int j = 0; j < 10; j++) {

					nextVirusX = generator.nextInt(breite);
					nextVirusY = hoehe - 1 - (generator.nextInt(4));
					if (getGameField(nextVirusX, nextVirusY) == 0)
						break;
				}
				setGameField(nextVirusX, nextVirusY,
						generator.nextInt(3) + (3 * 3)); // 9 - 11 =
				// virus
			}

			// The first pill enters in columns 3 and 4 of the top row, each half a random colour
			// from 1 to 3. The next two colours become the preview.
			pillInMotion = newPill(3, 0, generator.nextInt(3) + 1, generator.nextInt(3) + 1);
			nextPill1 = generator.nextInt(3) + 1;
			nextPill2 = generator.nextInt(3) + 1;

		}

		private int nextPill1, nextPill2;

		/**
		 * Places a piece at (indexX, indexY) with a new id from piecesCounter and returns that id.
		 * With part2 = 0 it is a single cell stored as a block (part1+5, so colour 2 becomes 7);
		 * otherwise part1 goes left at orientation 0 and part2 right at 180. Target cells are
		 * overwritten without checking.
		 */
		public int newPill(int indexX, int indexY, int part1, int part2) {

			// gameField 1-3 = pill halves
			// 6-8 = single blocks

			if (part2 == 0 && part1 < 4) {
				setGameField(indexX, indexY, part1 + 5);
			} else {
				setGameField(indexX, indexY, part1);
			}
			gameFieldOrientation[indexX][indexY] = 0;
			gameFieldPieces[indexX][indexY] = piecesCounter;

			if (part2 != 0) {
				setGameField(indexX + 1, indexY, part2);
				gameFieldOrientation[indexX + 1][indexY] = 180;
				gameFieldPieces[indexX + 1][indexY] = piecesCounter;
			}

			lastPieceMovement = now;

			piecesCounter++;

			return piecesCounter - 1;
		}

		long messageTimer;
		String messageText;

		/**
		 * Runs one gravity step once the interval has passed, then repeats any held on-screen
		 * button. Interval in ms: beginner 1000/mLevel + 1000 (level 1 gives 2000, level 4 gives
		 * 1250), expert 1000/(2*mLevel) + 500 (level 1 gives 1000, level 5 gives 600), with
		 * integer division before the float conversion.
		 */
		public void movePills() {

			float nextPiece;
			if(difficulty==1) nextPiece = 1000/mLevel + 1000; else nextPiece = 1000/(mLevel*2) +500;

			if (now - lastPieceMovement > nextPiece) {
				lastPieceMovement = now;

				// Scanning from the bottom means a piece moved down lands in a row already passed,
				// so it isn't moved twice in one step.
				for (int y = hoehe - 1; y >= 0; y--) {
					for (int x = 0; x < breite; x++) {

						if (getGameFieldPieces(x, y)==0)
							continue;

						int index = getGameFieldPieces(x, y);
						int numberPieces = 1;

						if (getGameFieldPieces(x+1, y)==index 
								|| getGameFieldPieces(x,y-1)==index 
								|| getGameFieldPieces(x-1,y)==index 
								|| getGameFieldPieces(x,y+1)==index) numberPieces = 2;

						// A pill is moved once, from its right (180) or lower (270) half, and its
						// other half is skipped. Singles and blocks move from their own cell.
						if (numberPieces == 1
								|| 
								(getGameFieldOrientation(x,y) != 0  &&
								 getGameFieldOrientation(x,y) != 90)
						   )

							moveDown(getGameFieldPieces(x, y));
					}
				}
			}

			// A touch sets buttonPressedAt 600 ms back, so the first action fires on the next
			// frame. Left, rotate and right then repeat every 250 ms, and down every 150 ms
			// because its timestamp is set 100 ms early.
			if (now - buttonPressedAt > 250) {
				switch (buttonPressed) {
					case 1:
						// The buttons reuse the key handler.
						doKeyDown(KeyEvent.KEYCODE_DPAD_LEFT, null);
						buttonPressedAt = now;
						break;

					case 2:
						doKeyDown(KeyEvent.KEYCODE_DPAD_DOWN, null);
						buttonPressedAt = now -100;
						break;

					case 3:
						doKeyDown(KeyEvent.KEYCODE_DPAD_CENTER, null);
						buttonPressedAt = now;
						break;

					case 4:
						doKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, null);
						buttonPressedAt = now;
						break;
				}
			}
		}

		long zaehler;

		/**
		 * Callback invoked when the surface dimensions change.
		 */
		public void setSurfaceSize(int width, int height) {
			// synchronized to make sure these all change atomically
			synchronized (mSurfaceHolder) {
				// Called on the UI thread from surfaceChanged. Holding the lock keeps the frame
				// loop from drawing with half-rescaled bitmaps.
				mCanvasWidth = width;
				mCanvasHeight = height;

				// Paints and the font depend on the new width, so they are rebuilt before anything
				// is drawn at this size.
				InitializePaints();

				// don't forget to resize the background image
				mBackgroundImage = Bitmap.createScaledBitmap(
						mBackgroundImage, width, height, true);

				// The font sheet is scaled to a fixed 400x490 whatever the screen size.
				mFontImage = Bitmap.createScaledBitmap(
						mFontImage, 400, 490, true);

				initializeFonts();

				BitmapTop = Bitmap.createScaledBitmap(
						BitmapTop, width, height, true);

				// don't forget to resize the title image
				mTitleImage = Bitmap.createScaledBitmap(mTitleImage,
						(int) (width / 1.3), width / 6, true);

				// don't forget to resize the info image
				mInfoImage = Bitmap.createScaledBitmap(mInfoImage, width / 8,
						width / 8, true);

				mButtonrImage = Bitmap.createScaledBitmap(mButtonrImage,
						width / 6, width / 6, true);

				mButtonuImage = Bitmap.createScaledBitmap(mButtonuImage,
						width / 6, width / 6, true);

				mButtonlImage = Bitmap.createScaledBitmap(mButtonlImage,
						width / 6, width / 6, true);

				mButtonRotateImage = Bitmap.createScaledBitmap(
						mButtonRotateImage, width / 6, width / 6, true);

				// Tiles become height/16 squares: on an 800 px tall surface they are 50 px, and
				// the 12 rows fill 600 px.
				for (int i = 0; i < mPillImage.length; i++) {
					mPillImage[i] = Bitmap.createScaledBitmap(mPillImage[i],
							height / 16, height / 16, true);
				}

				// Centres the board. breite / 2 * width evaluates as (8/2)*width, so on 480x800
				// left = 240 - 200 = 40, top = 400 - 300 = 100, right = 440 and bottom = 700.
				left = ((mCanvasWidth / 2 - breite
							/ 2 * mPillImage[0].getWidth()));
				top = ((mCanvasHeight / 2 - hoehe
							/ 2 * mPillImage[0].getHeight()));
				right = (left + breite * mPillImage[0].getWidth());
				bottom = (top + hoehe * mPillImage[0].getHeight());

				// The glass frame is 10% larger than the board (440x660 in that example).
				// mGlass2Image has the same width and 1/18 of that height (36 px).
				mGlassImage = Bitmap.createScaledBitmap(mGlassImage,
						(int) ((right - left) * 1.1f), (int) ((bottom - top) * 1.1f), true);
				mGlass2Image = Bitmap.createScaledBitmap(mGlass2Image,
						(int) ((right - left) * 1.1f), (int) ((bottom - top) * 1.1f) / 18, true);

				// canvasTop draws into BitmapTop, the cached layer that drawGameField rebuilds
				// when update is set.
				canvasTop = new Canvas();
				canvasTop.setBitmap(BitmapTop);
			}
		}

		/**
		 * Resumes from a pause.
		 */
		public void unpause() {
			// Move the real time clock up to now
			synchronized (mSurfaceHolder) {
				mLastTime = System.currentTimeMillis() + 100;
			}
		}

		/**
		 * Accumulated trackball motion, reset after each step it triggers.
		 */
		private float trackPosX;
		private float trackPosY;

		/**
		 * Set when a menu choice starts or resumes play. It blocks board handling of ACTION_DOWN
		 * until the next ACTION_UP clears it.
		 */
		boolean comeFromMenu;
		private int button1X;
		private int button1Y;
		private int button4X;
		private int button4Y;
		private long buttonPressedAt;

		/**
		 * 0 none, 1 left, 2 down, 3 rotate, 4 right. It stays set until ACTION_UP, and movePills
		 * repeats it meanwhile.
		 */
		private int buttonPressed;
		private int button2X;
		private int button2Y;
		private int button3X;
		private int button3Y;
		/**
		 * pillLocked is the id of the piece grabbed by a touch, 0 for none. pillLockedX/Y are the
		 * grid cell the drag is measured from, and pillLockedTime separates a tap from a drag.
		 */
		int pillLocked, pillLockedX, pillLockedY;
		long pillLockedTime;

		/**
		 * During play, a press grabs the nearest moving piece within one cell, dragging moves it
		 * by whole cells, and a release within 200 ms rotates it; presses in the bottom strip
		 * choose a control button. On other screens a press hits the info icon or one of the four
		 * menu bands, depending on gamestate.
		 */
		public boolean doTouchEvent(MotionEvent event) {
			mousex = (int) event.getX();
			mousey = (int) event.getY();



			if (gamestate == RUNNING || gamestate == 2) {

				// On release, a press held under 200 ms that grabbed a piece counts as a tap and
				// rotates it. The grab and the held button are dropped in every case.
				if (event.getAction() == MotionEvent.ACTION_UP) {
					comeFromMenu = false;
					update = true;
					if(now - pillLockedTime < 200)
					if (pillLocked>0) rotatePill(pillLocked);
					pillLocked=0;
					buttonPressed = 0;
				}

				if (event.getAction() == MotionEvent.ACTION_DOWN
						&& !comeFromMenu) {


					// Starts beyond any real distance so the first candidate wins. Candidates lie
					// within one cell on both axes, and the strict comparison keeps the first one
					// met, scanning bottom row first and leftmost first.
					double length=30000;
					// Subtracting half a tile before calcIndex makes its +0.5 rounding pick the
					// cell under the finger. With tile 50 and left 40, x = 120 gives (95 - 40)/50
					// + 0.5 = 1.6, which is column 1, spanning 90-140.
					int indexMX = calcIndexX(mousex - mPillImage[0].getWidth() / 2);
					int indexMY = calcIndexY(mousey - mPillImage[0].getWidth() / 2);
					// pill touched?
					pillLocked=0;
					for (int y = hoehe - 1; y >= 0; y--) {
						for (int x = 0; x < breite; x++) {

							if (getGameFieldPieces(x, y)==0)
								continue;

							if (Math.abs(indexMX-x)>1
									|| Math.abs(indexMY-y)>1)
								continue;

							double length1 = Math.hypot(Math.abs(indexMX-x),Math.abs(indexMY-y));

							if (length1<length) {
								length=length1;
								pillLocked= getGameFieldPieces(x, y);
								pillLockedX = x;
								// Stores the touched row rather than the piece's row, because
								// dragPill compares later touch rows against this one.
								pillLockedY = indexMY;
								pillLockedTime = now;
							}
						}
					}

					// Example at 480x800 with 80 px buttons: the strip starts at y 675. x below
					// 101 selects left, below 229 down, below 357 rotate, above 379 right, and
					// 357-379 selects nothing. The thresholds come from drawScreenInfo's last run.
					if (mousey > button1Y-mButtonlImage.getHeight()) {
						if (mousex < button1X+mButtonlImage.getWidth()/1.5f) {
							buttonPressed = 1;
							buttonPressedAt = now - 600;
						}

						else if (mousex < button2X+mButtonlImage.getWidth()/1.5f) {
							buttonPressed = 2;
							buttonPressedAt = now - 600;
						}


						else if (mousex < button3X+mButtonlImage.getWidth()/1.5f) {
							buttonPressed = 3;
							buttonPressedAt = now - 600;
						}


						else if (mousex > button4X-mButtonlImage.getWidth()/1.5f) {
							buttonPressed = 4;
							buttonPressedAt = now - 600;
						}
					}
				}

				// Moves by the cell difference since the last position, then makes the new cell
				// the reference, so each move event applies only the change.
				if (event.getAction() == MotionEvent.ACTION_MOVE && pillLocked>0) {
					int indexMX = calcIndexX(mousex - mPillImage[0].getWidth() / 2);
					int indexMY = calcIndexY(mousey - mPillImage[0].getWidth() / 2);
					dragPill(pillLocked , indexMX, indexMY);
					pillLockedX= indexMX;
					pillLockedY= indexMY;
				}
			}

			// Menu handling reacts to presses only. The info icon is tested first, so it wins over
			// a menu band it overlaps.
			if (gamestate != RUNNING && event.getAction() == MotionEvent.ACTION_DOWN) {

				mousex = (int) event.getX();
				mousey = (int) event.getY();

				if (mousex > infox && mousex < (infox + mInfoImage.getWidth())
						&& mousey > infoy
						&& mousey < (infoy + mInfoImage.getHeight())) {

					about.show();

				} else if (gamestate == 3) {

					// 4 Menus
					if (hitMenu4(mousex, mousey) == 1) {
						Message msg2 = mHandler.obtainMessage();
						Bundle b2 = new Bundle();
						b2.putInt("viz", 4);
						msg2.setData(b2);
						mHandler.sendMessage(msg2);

						mLastTime = System.currentTimeMillis();

						// In-game menu, Continue: state 2 lets the next doDraw switch to RUNNING.
						// comeFromMenu keeps the rest of this gesture off the board.
						gamestate = 2;
						comeFromMenu = true;
						update=true;
						playSound(4);

						playMusic(1);
					}

					else

						if (hitMenu4(mousex, mousey) == 2) {
							about.show();
						}

						else if (hitMenu4(mousex, mousey) == 3) {
							settings.show();
						}

					else if (hitMenu4(mousex, mousey) == 4) {
						// Saves while gamestate is still 3, which saveData accepts, so 3 is the
						// stored state. Resuming later sets 2 after loadData.
						saveData();
						gamestate = PAUSE;
						Message msg2 = mHandler.obtainMessage();
						Bundle b2 = new Bundle();
						b2.putInt("viz", 0);
						msg2.setData(b2);
						mHandler.sendMessage(msg2);
						update=true;
						playSound(4);
					}

				}

				else if (gamestate == 5) {
					// show main menu

					if (hitMenu4(mousex, mousey) == 1) {
						// Main menu, Beginner: initializeGamefield runs before difficulty is set,
						// then doStart runs it again with the new difficulty, and that second
						// board is the one played.
						playSound(4);
						playMusic(1);
						initializeGamefield();
						Message msg2 = mHandler.obtainMessage();
						Bundle b2 = new Bundle();
						b2.putInt("viz", 4);
						msg2.setData(b2);
						mHandler.sendMessage(msg2);

						difficulty= 1;
						doStart();
						gamestate = 2;
						comeFromMenu = true;
						mAnimationTimer = System.currentTimeMillis();
					}

					else

						if (hitMenu4(mousex, mousey) == 2) {
							playSound(4);
							playMusic(1);
							initializeGamefield();
							Message msg2 = mHandler.obtainMessage();
							Bundle b2 = new Bundle();
							b2.putInt("viz", 4);
							msg2.setData(b2);
							mHandler.sendMessage(msg2);

							difficulty= 2;

							doStart();
							gamestate = 2;
							comeFromMenu = true;
							mAnimationTimer = System.currentTimeMillis();
						}


						else if (hitMenu4(mousex, mousey) == 3) {
							playSound(4);
							// Opens a web page through ACTION_VIEW, leaving the game to another
							// activity.
							Uri marketUri = Uri
								.parse("http://www.vendor.example/apps/android.php?ref=020");
							Intent myIntent = new Intent(
									Intent.ACTION_VIEW,
									marketUri);
							mContext.startActivity(myIntent);
						}

						else if (hitMenu4(mousex, mousey) == 4) {

							playSound(4);

							settings.show();
						}

				} else if (gamestate == 9) {
					// show main menu

					if (hitMenu4(mousex, mousey) == 1) {

						playSound(4);
						playMusic(1);
						initializeGamefield();
						Message msg2 = mHandler.obtainMessage();
						Bundle b2 = new Bundle();
						b2.putInt("viz", 4);
						msg2.setData(b2);
						mHandler.sendMessage(msg2);
						difficulty= 1;
						doStart();
						gamestate = 2;
						comeFromMenu = true;
						mAnimationTimer = System.currentTimeMillis();
					}

					else if (hitMenu4(mousex, mousey) == 2) {

						playSound(4);

						playMusic(1);
						initializeGamefield();
						Message msg2 = mHandler.obtainMessage();
						Bundle b2 = new Bundle();
						b2.putInt("viz", 4);
						msg2.setData(b2);
						mHandler.sendMessage(msg2);
						difficulty= 2;
						doStart();
						gamestate = 2;
						comeFromMenu = true;
						mAnimationTimer = System.currentTimeMillis();
					}


					else if (hitMenu4(mousex, mousey) == 3) {

						playSound(4);
						Uri marketUri = Uri
							.parse("http://www.vendor.example/apps/android.php?ref=020");
						Intent myIntent = new Intent(
								Intent.ACTION_VIEW,
								marketUri);
						mContext.startActivity(myIntent);
					}


					else if (hitMenu4(mousex, mousey) == 4) {
						playSound(4);
						playMusic(1);
						initializeGamefield();
						Message msg2 = mHandler.obtainMessage();
						Bundle b2 = new Bundle();
						b2.putInt("viz", 4);
						msg2.setData(b2);
						mHandler.sendMessage(msg2);
						// Resume: loadData overwrites the fresh game just built, then state 2
						// starts it running.
						loadData();

						gamestate = 2;
						comeFromMenu = true;
						mAnimationTimer = System.currentTimeMillis();

					}


				}



				else if (gamestate == 7) {
					// show main menu

					if (hitMenu4(mousex, mousey) == 1) {

						// Quit menu, Continue: returns to the title screen.
						playSound(4);

						gamestate = PAUSE;


					}

					else if (hitMenu4(mousex, mousey) == 2) {

						playSound(4);

						settings.show();
					}


					else if (hitMenu4(mousex, mousey) == 3) {
						playSound(4);
						Uri marketUri = Uri
							.parse("http://www.vendor.example/apps/android.php?ref=020");
						Intent myIntent = new Intent(
								Intent.ACTION_VIEW,
								marketUri);
						mContext.startActivity(myIntent);
					}

					else if (hitMenu4(mousex, mousey) == 4) {

						// Quit finishes the hosting activity, so mContext must be an Activity
						// here.
						playSound(4);

						((Activity) mContext).finish();


					}

				}
				else if (gamestate==PAUSE){

					// A title tap goes to the resume menu (9) when a game is stored, otherwise to
					// the plain main menu (5).
					if (preferences.getBoolean("saved",false)) {
						playSound(4);
						gamestate=9;
					}
					else {
						playSound(4);	
						gamestate=5;	

					}
				}

				else if (gamestate!=2){
					// Level completed: a tap adds a 200-point bonus and builds the next level
					// straight into RUNNING. On game over (4), a tap acts as the centre key.
					if (gamestate==8) {
						resetExplosions();
						comeFromMenu = true;
						points+=200;
						gamestate = RUNNING;
						pillLocked = 0;
						nextLevel();
						mAnimationTimer = System.currentTimeMillis();
					}
					else
						if (gamestate==4) {
							doKeyDown(KeyEvent.KEYCODE_DPAD_CENTER, null);
						}

				}

			}
			return true;
		}

		/**
		 * Handles keys, and also the on-screen buttons through movePills, which calls in already
		 * holding the holder lock. Java monitors are reentrant, so that nested lock doesn't block.
		 * msg is never read, so null is accepted.
		 */
		boolean doKeyDown(int keyCode, KeyEvent msg) {

			synchronized (mSurfaceHolder) {
				if (gamestate == PAUSE) {

					// Title screen: centre or space opens the main menu, and back or menu opens
					// the quit menu.
					if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER
							|| keyCode == KeyEvent.KEYCODE_SPACE) {
						gamestate = 5;
					}

					if (keyCode == KeyEvent.KEYCODE_MENU|| keyCode == KeyEvent.KEYCODE_BACK) {
						playSound(4);
						stopMusic();
						gamestate=7;

					}

				}

				else if (gamestate == RUNNING || gamestate == 2 ) {
					// During play, back or menu opens the in-game menu, shows a banner and pauses
					// music. The other keys steer the controlled pill; up does nothing.
					if (keyCode == KeyEvent.KEYCODE_MENU|| keyCode==KeyEvent.KEYCODE_BACK) {

						Message msg2 = mHandler.obtainMessage();
						Bundle b2 = new Bundle();
						b2.putInt("viz", 0);
						msg2.setData(b2);
						mHandler.sendMessage(msg2);

						gamestate = 3;
						playSound(4);
						stopMusic();
					}

					if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER) {
						rotatePill(pillInMotion);
					}


					if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
						moveLeft(pillInMotion);
					}
					else if (keyCode == KeyEvent.KEYCODE_DPAD_UP) {
					}
					else if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
						moveDown(pillInMotion);
					} else if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
						moveRight(pillInMotion);
					}

				}

				else if (gamestate == 4) {
					// Game over: the confirm key offers the hiscore dialog when the score beats
					// the tenth entry, then returns to the title.
					if (keyCode==KeyEvent.KEYCODE_DPAD_CENTER||keyCode==KeyEvent.KEYCODE_SPACE) {
						Message msg2 = mHandler.obtainMessage();
						Bundle b2 = new Bundle();
						b2.putInt("viz", 0);
						msg2.setData(b2);
						mHandler.sendMessage(msg2);

						if(checkHiscore(points)) hiscore.show();
						gamestate = PAUSE;
						update = true;
						playSound(4);

					}
				}
			}
			return true;
		}

		/**
		 * Handles a key-up event.
		 * 
		 * @param keyCode
		 *            the key that was pressed
		 * @param msg
		 *            the original event object
		 * @return true if the key was handled and consumed, or else false
		 */
		boolean doKeyUp(int keyCode, KeyEvent msg) {
			synchronized (mSurfaceHolder) {
			}
			return true;
		}

		/**
		 * Handles trackball (and touchpad for emulator) events. This method is only
		 * called if the touchscreen is *not* pressed.
		 * 
		 * @param event
		 *            the motion event that caused this invocation
		 * 
		 * @return true if the event was handled and consumed, or else false
		 */

		boolean doTrackballEvent(MotionEvent event) {
			if (event.getAction() == MotionEvent.ACTION_MOVE) {
				// Adds half of each scaled delta. With precision 1 and deltas of 0.6, each event
				// adds 0.3, so the fourth reaches 1.2 and moves one column. Downward motion moves
				// down one row, upward motion is discarded, and a press rotates.
				trackPosX += event.getX() * event.getXPrecision() / 2;
				trackPosY += event.getY() * event.getYPrecision() / 2;


				if (trackPosX >= 1) {
					trackPosX = 0;

					moveRight(pillInMotion);
				} else if (trackPosX <= -1) {
					trackPosX = 0;
					moveLeft(pillInMotion);
				}
				if (trackPosY >= 1) {
					trackPosY = 0;
					moveDown(pillInMotion);
				} else if (trackPosY < 0) {
					trackPosY = 0;
				}


			}

			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				rotatePill(pillInMotion);
			}

			return true;
		}

		private long fpsLast;
		private int fpsCounter;
		private int fps;

		/**
		 * Set by any board or score change. drawGameField rebuilds the cached layer only while it
		 * is true, then clears it.
		 */
		private boolean update;

		/**
		 * Qualifies only with points strictly above the tenth entry of the current difficulty's
		 * list; a tie doesn't.
		 */
		private boolean checkHiscore(long points){
			long[] hiscore_score;

			if(difficulty==1) hiscore_score=hiscorelisteasy_score; else hiscore_score=hiscorelisthard_score;

			if(points>hiscore_score[9]) return true; else return false;
		}

		/**
		 * Inserts before the first entry the score strictly beats, shifting the rest down and
		 * dropping the last. With 500, 300, 100, 0… and 200, the new entry takes index 2 and 100
		 * moves to index 3. The field arrays are edited in place, then all ten entries are
		 * rewritten under the keys loadSettings reads.
		 */
		private void setHiscore(long points,String hiname){

			long[] hiscore_score= new long[10];
			String[] hiscore_name= new String[10];

			String diff2="easy";

			if(difficulty==1) {
				hiscore_score=hiscorelisteasy_score; 
				hiscore_name=hiscorelisteasy_name;
				diff2="easy";
			}
			else if(difficulty==2) {
				hiscore_score=hiscorelisthard_score;
				hiscore_name=hiscorelisthard_name;
				diff2="hard";
			}


			for (int i=0;i<10;i++){
				if(points>hiscore_score[i]){
					for (int j=9;j>i;j--){
						hiscore_score[j]=hiscore_score[j-1];
						hiscore_name[j]=hiscore_name[j-1];
					}

					hiscore_score[i]=points;
					hiscore_name[i]=hiname;
					// Ends the loop after the single insertion.
					i=10;

				}
			}

			SharedPreferences.Editor editor = preferences.edit();

			for(int x=0;x<10;x++){
				editor.putString("name"+diff2+x,hiscore_name[x]);
				editor.putLong("score"+diff2+x,hiscore_score[x]);
			}
			editor.commit();


		}


		/**
		 * Draws the background and a hiscore table, switching lists every five seconds: the clock
		 * in seconds mod 10 below 5 shows beginner, otherwise expert.
		 */
		private void showHiscore(Canvas canvas) {
			canvas.drawBitmap(mBackgroundImage, 0, 0, null);
			long nowHiscore = System.currentTimeMillis() / 1000 % 10;
			// Top of the table; on 480x800 this is 400 - 240 + 44 = 204.
			int offsety = mCanvasHeight / 2 - mCanvasWidth / 2 + mCanvasHeight
				/ 18;
			// Each row's alpha starts from a clock value and steps 10 per row. Alpha is 255 -
			// fader below 128 and fader otherwise, so it stays between 128 and 255 and the rows
			// pulse in a wave.
			long fader = System.currentTimeMillis() / 10 % 256;
			int offsetshadow = mCanvasWidth / 100;

			long[] hiscore_score;
			String[] hiscore_name;
			String hiscore_title;

			if(nowHiscore<5){
				hiscore_score=hiscorelisteasy_score;
				hiscore_name=hiscorelisteasy_name;
				hiscore_title="Hiscore - Beginner";

			}
			else{
				hiscore_score=hiscorelisthard_score;
				hiscore_name=hiscorelisthard_name;
				hiscore_title="Hiscore - Expert";
			}


			mPaint4.setTextAlign(Paint.Align.CENTER);
			mPaint2.setTextAlign(Paint.Align.CENTER);
			canvas.drawText(hiscore_title, mCanvasWidth / 2
					+ offsetshadow, offsety + offsetshadow, mPaint2);
			canvas.drawText(hiscore_title, mCanvasWidth / 2, offsety,
					mPaint3);


			for (int i = 0; i < 10; i++) {

				if (fader > 255) {
					fader -= 255;
				}

				if (fader < 128) {
					mPaint3.setAlpha((int) (255 - fader));
				} else {
					mPaint3.setAlpha((int) fader);
				}

				fader += 10;

				if (nowHiscore > 10) {
					nowHiscore = 0;
				}


				// Rows are spaced H/18 apart; on an 800 px screen row 1 sits at 204 + 44 = 248.
				int y = (i + 1) * mCanvasHeight / 18 + offsety;

				mPaint3.setTextAlign(Paint.Align.LEFT);
				mPaint2.setTextAlign(Paint.Align.LEFT);
				// A grey copy offset by W/100 px is drawn first as a shadow.
				canvas.drawText((i + 1) + " - " + hiscore_name[i], mCanvasWidth
						/ 10 + offsetshadow, y + offsetshadow, mPaint2);
				canvas.drawText((i + 1) + " - " + hiscore_name[i], mCanvasWidth
						/ 10, y, mPaint3);

				mPaint3.setTextAlign(Paint.Align.RIGHT);
				mPaint2.setTextAlign(Paint.Align.RIGHT);
				canvas.drawText(" " + hiscore_score[i], mCanvasWidth
						- mCanvasWidth / 10 + offsetshadow, y + offsetshadow,
						mPaint2);
				canvas.drawText(" " + hiscore_score[i], mCanvasWidth
						- mCanvasWidth / 10, y, mPaint3);

			}


		}

		/**
		 * Counts settled cells of the same colour from (x,y) rightward, stopping at a different
		 * colour, an empty cell or a moving piece. The three values matched group 1/6/9, 2/7/10
		 * and 3/8/11: a value of 7 gives value2 2 and value3 10.
		 */
		private int checkHoriz(int x, int y) {
			int value1 = getGameField(x,y);
			int value2, value3;

			if (value1 < 4) {
				value2 = value1 + 5;
				value3 = value1 + 8;
			} else if (value1 < 9) {
				value2 = value1 - 5;
				value3 = value2 + 8;
			} else {
				value2 = value1 - 8;
				value3 = value2 + 5;
			}

			int anzahl = 0;
			for (int i = x; i < breite;i++) {
				if (getGameField(i, y) == value1
						|| getGameField(i, y) == value2
						|| getGameField(i, y) == value3) {

					if (getGameFieldPieces(i, y)==0)
						anzahl++;
					else break;

				} else
					break;

			}

			return anzahl;
		}

		/**
		 * Same count as checkHoriz, running downward from (x,y).
		 */
		private int checkVert(int x, int y) {
			int value1 = getGameField(x,y);
			int value2, value3;
			if (value1 < 4) {
				value2 = value1 + 5;
				value3 = value1 + 8;
			} else if (value1 < 9) {
				value2 = value1 - 5;
				value3 = value2 + 8;
			} else {
				value2 = value1 - 8;
				value3 = value2 + 5;
			}

			int anzahl = 0;
			for (int i = y; i < hoehe;i++) {
				if (getGameField(x, i) == value1
						|| getGameField(x, i) == value2
						|| getGameField(x, i) == value3) {

					if (getGameFieldPieces(x, i)==0)
						anzahl++;
					else break;
				} else
					break;

			}

			return anzahl;
		}


		/**
		 * Runs after every moveDown in four passes: clear horizontal runs of four or more, clear
		 * vertical runs, turn unsupported settled cells into falling blocks, then check for level
		 * end and whether the controlled pill has settled. An exception is logged and skips the
		 * remaining passes.
		 */
		private void checkGameField() {

			try {

				// A run of four must fit, so starts go only up to column 4 of 8. A run of five
				// starting at 0 is cleared whole, so later starts inside it find empty cells.
				for (int x = 0; x < breite - 3; x++) {
					for (int y = 0; y < hoehe; y++) {
						if (getGameField(x, y) != 0
								&& getGameFieldPieces(x, y)==0) {
							int anzahl = checkHoriz(x, y);

							if (anzahl > 3) {
								for (int i = 0; i < anzahl; i++) {
									newExplosion(left + (x + i)
											* mPillImage[0].getWidth(), top
											+ mPillImage[0].getHeight() * y,
											mPillImage[0].getWidth());

									// Each cleared virus is worth 10 points; the value is read
									// before the cell is emptied.
									if (getGameField(x + i, y)>8) points += 10;

									setGameField(x + i, y, 0);
									setGameFieldOrientation(x + i, y, 0);
									setGameFieldPieces(x + i, y, 0);
								}
							}
							if (anzahl > 3)
								playSound(1);
						}
					}

				}

				// Vertical runs, with starts limited to rows 0-8 of 12.
				for (int x = 0; x < breite; x++) {
					for (int y = 0; y < hoehe - 3; y++) {
						if (getGameField(x, y) != 0
								&& getGameFieldPieces(x, y)==0) {

							int anzahl = checkVert(x, y);

							if (anzahl > 3) {
								for (int i = 0; i < anzahl; i++) {
									newExplosion(left + mPillImage[0].getWidth()
											* x, top
											+ (y + i) * mPillImage[0].getHeight(),
											mPillImage[0].getWidth());

									if (getGameField(x, y+i)>8) points += 10;

									setGameField(x, y + i, 0);
									setGameFieldOrientation(x, y + i, 0);
									setGameFieldPieces(x, y + i, 0);
								}
							}
							if (anzahl > 3)
								playSound(1);
						}

					}
				}

				update = true;
				// Works upward from the second-to-last row, since the bottom row rests on the
				// floor. A cell turned moving makes the cell above it see a moving piece below, so
				// an unsupported stack starts falling in one pass.
				for (int y = hoehe - 2; y >= 0; y--) {
					for (int x = 0; x < breite; x++) {

						if (getGameField(x, y) != 0
								&& getGameField(x, y) < 9
								&& getGameFieldPieces(x, y)==0) {

							boolean delete = false;

							if (getGameField(x, y+1) == 0 || getGameFieldPieces(x, y + 1)>0) {
								delete = true;
							}

							// A lying pill half stays when its partner rests on a settled cell,
							// since the partner supports it.
							if (getGameField(x,y) < 4 && getGameFieldOrientation(x, y) == 0
									&& getGameField(x + 1, y) < 4
									&& getGameField(x + 1, y) > 0
									&& getGameFieldOrientation(x + 1, y) == 180
									&& getGameField(x + 1, y + 1) != 0
									&& getGameFieldPieces(x + 1, y + 1)==0 ) {

								delete = false;
							}

							if (getGameField(x,y) < 4 && getGameFieldOrientation(x, y) == 180
									&& getGameField(x - 1, y) < 4
									&& getGameField(x - 1, y) > 0
									&& getGameFieldOrientation(x - 1, y) == 0
									&& getGameField(x - 1, y + 1) != 0
									&& getGameFieldPieces(x - 1, y + 1)==0 ) {

								delete = false;
							}

							if (delete) {
								// Recovers the colour from the value group: 1, 6 or 9 gives 1, and
								// so on. newPill with part2 0 then stores the cell as block
								// colour+5, so a detached half falls as a block.
								int color = 0;
								if (getGameField(x, y) == 1 || getGameField(x, y) == 6 || getGameField(x, y) == 9
										)
									color = 1;
								if (getGameField(x, y) == 2 || getGameField(x, y) == 7 || getGameField(x, y) == 10
										)
									color = 2;
								if (getGameField(x, y) == 3 || getGameField(x, y) == 8 || getGameField(x, y) == 11
										)
									color = 3;

								setGameField(x, y, 0);
								setGameFieldOrientation(x, y, 0);
								setGameFieldPieces(x, y, 0);

								newPill(x, y, color,0);

							}

						}

					}
				}

				// With no value 9-11 left, gamestate 8 ends the level.
				boolean virusleft = false, pillInMotionLeft=false;


				for (int y = hoehe - 1; y >= 0; y--) {
					for (int x = 0; x < breite; x++) {

						if (getGameField(x, y)>=9 && getGameField(x, y)<=11) virusleft=true;
						if (getGameFieldPieces(x, y)==pillInMotion) pillInMotionLeft=true;
					}
				}

				if (!virusleft) {
					gamestate = 8;
				}

				// No cell carries the controlled pill's id once moveDown has settled it or its
				// cells were cleared. The next pill then enters at (3,0) with the preview colours,
				// and a new preview is drawn.
				if (!pillInMotionLeft) {
					pillInMotion = newPill(3, 0, nextPill1, nextPill2);
					nextPill1 = generator.nextInt(3) + 1;
					nextPill2 = generator.nextInt(3) + 1;
				}

				return;
			} catch (Exception e) {
				Log.w("CheckGameField", "Exception:" + e );

			}
		}

		/**
		 * Draws one cell's tile at a pixel position, rotated about the tile centre by the cell's
		 * orientation. Values 0 and below return at once.
		 */
		private void drawPill(Canvas canvas, int index, float left, float top,
				int orientation, Paint paint) {

			if (index<=0) return;

			if (orientation != 0) {
				canvas.save();
				canvas.rotate(orientation,
						left + mPillImage[0].getWidth() / 2f, top
						+ mPillImage[0].getWidth() / 2f);
			}

			if (index<12) {
				canvas.drawBitmap(mPillImage[index-1], left,
						top, paint);


				// Pill halves (1-3) get overlay 3 at orientation 0 or 90 and overlay 4 otherwise.
				if (index<4) {
					if (orientation != 0 && orientation != 90)
						canvas.drawBitmap(mPillImage[4], left, top, paint);
					else
						canvas.drawBitmap(mPillImage[3], left,
								top, paint);
				}

				if (orientation != 0) { 
					canvas.restore();

				}
			}
		}

		private int piecesCounter = 2;
		/**
		 * Id of the piece the player steers with keys, buttons and the trackball.
		 */
		private int pillInMotion;
		private int lives;

		/**
		 * Out-of-range coordinates read as 100, a non-empty value no colour matches, so board
		 * edges and the floor act like walls.
		 */
		private int getGameField(int x,int y) {

			if(x>=breite || x<0) return 100;
			if(y<0 || y>=hoehe) return 100;
			return gameField[x][y];


		}

		/**
		 * Out-of-range writes are ignored, so movePill and the clearing loops can't write outside
		 * the grid.
		 */
		private void setGameField(int x, int y, int wert) {

			if(x>=breite || x<0) return;
			if(y<0 || y>=hoehe) return;
			gameField[x][y]=wert;

		}

		private int getGameFieldOrientation(int x,int y) {

			if(x>=breite || x<0) return 100;
			if(y<0 || y>=hoehe) return 100;
			return gameFieldOrientation[x][y];


		}

		private void setGameFieldOrientation(int x, int y, int wert) {

			if(x>=breite || x<0) return;
			if(y<0 || y>=hoehe) return;
			gameFieldOrientation[x][y]=wert;

		}

		private int getGameFieldPieces(int x,int y) {

			if(x>=breite || x<0) return 100;
			if(y<0 || y>=hoehe) return 100;
			return gameFieldPieces[x][y];


		}

		private void setGameFieldPieces(int x, int y, int wert) {

			if(x>=breite || x<0) return;
			if(y<0 || y>=hoehe) return;
			gameFieldPieces[x][y]=wert;

		}


		/**
		 * Pixel x to column: (x - left)/tile + 0.5, truncated by the int cast.
		 */
		private int calcIndexX(float x) {
			return (int) ((x - left) / mPillImage[0].getWidth() + 0.5);
		}

		/**
		 * Uses the tile width for rows too; tiles are square because setSurfaceSize scales them to
		 * height/16 on both sides.
		 */
		private int calcIndexY(float y) {
			return (int) ((y - top) / mPillImage[0].getWidth() + 0.5);
		}
		private int greater(int a, int b) {
			if (a >= b)
				return a;
			else
				return b;
		}

		private int smaller(int a, int b) {
			if (a >= b)
				return b;
			else
				return a;
		}

		/**
		 * Shifts one or two cells by (diffX, diffY) across all three grids. Both sources are read
		 * and cleared before either target is written, so when one half moves into the other's old
		 * cell (a lying pill stepping sideways) it isn't wiped. For a single cell both positions
		 * are the same; targets are checked by the callers.
		 */
		private void movePill(int indexX1, int indexY1, int indexX2, int indexY2,
				int diffX, int diffY) {

			int gf1 = getGameField(indexX1,indexY1); 
			int gfo1 = getGameFieldOrientation(indexX1,indexY1); 
			int gfp1 = getGameFieldPieces(indexX1,indexY1); 

			int gf2 = getGameField(indexX2,indexY2); 
			int gfo2 = getGameFieldOrientation(indexX2,indexY2); 
			int gfp2 = getGameFieldPieces(indexX2,indexY2); 

			setGameField(indexX1,indexY1,0);
			setGameField(indexX2,indexY2,0);

			setGameFieldOrientation(indexX1,indexY1,0);
			setGameFieldOrientation(indexX2,indexY2,0);

			setGameFieldPieces(indexX1,indexY1,0);
			setGameFieldPieces(indexX2,indexY2,0);

			setGameField(indexX1 + diffX,indexY1 + diffY, gf1);
			setGameFieldOrientation(indexX1 + diffX,indexY1 + diffY, gfo1);
			setGameFieldPieces(indexX1 + diffX,indexY1 + diffY, gfp1);

			setGameField(indexX2 + diffX,indexY2 + diffY, gf2);
			setGameFieldOrientation(indexX2 + diffX,indexY2 + diffY, gfo2);
			setGameFieldPieces(indexX2 + diffX,indexY2 + diffY, gfp2);

		}

		/**
		 * The scan starts at y = hoehe, which reads as out of range, and keeps the last match
		 * found. Since rows go upward, that match is the left half of a lying pill or the top half
		 * of an upright one.
		 */
		private void moveLeft(int index) {
			update = true;

			int indexX = 0;
			int indexY = 0;
			int numberPieces=0;

			// ends on the topmost row holding the piece
			for (int y = hoehe; y >= 0; y--) {
				for (int x = 0; x < breite; x++) {
					if (getGameFieldPieces(x, y)!=index)
						continue;

					if (getGameFieldPieces(x+1, y)==index 
							|| getGameFieldPieces(x,y-1)==index 
							|| getGameFieldPieces(x-1,y)==index 
							|| getGameFieldPieces(x,y+1)==index) numberPieces = 2; else numberPieces = 1;
					indexY = y;
					indexX = x;
					break;
				}

			}


			if (numberPieces==1) {

				if (indexX > 0 && getGameField(indexX - 1, indexY)==0) {	 
					movePill(indexX,indexY, indexX,indexY, -1, 0);

				} else {
					setGameFieldPieces(indexX, indexY,0);
				}

			} else {

				int indexX2 = indexX;
				int indexY2 = indexY;

				// The partner's position follows from the anchor's orientation.
				if (getGameFieldOrientation(indexX, indexY)==0) indexX2 = indexX+1;
				if (getGameFieldOrientation(indexX, indexY)==90) indexY2 = indexY+1;
				if (getGameFieldOrientation(indexX, indexY)==180) indexX2 = indexX-1;
				if (getGameFieldOrientation(indexX, indexY)==270) indexY2 = indexY-1;


				// An upright pill moves left only if the cells beside both halves are empty.
				if (indexX==indexX2) {

					if (indexX2 > 0 && getGameField(indexX - 1, indexY) == 0 
							&& getGameField(indexX2 - 1, indexY2) == 0) { 
						movePill(indexX,indexY, indexX2,indexY2, -1, 0);
					} 

				} else {

					// A lying pill needs only the cell left of its leftmost half to be free.
					int indexX3 = smaller(indexX, indexX2);

					if (indexX3 > 0 && getGameField(indexX3 - 1, indexY) == 0) {
						movePill(indexX,indexY, indexX2,indexY2, -1, 0);
					}

				}

			}
		}

		/**
		 * Turns a two-cell piece a quarter turn. A lying pill becomes upright if the cell below
		 * its left half is empty, its right colour moving below. An upright pill lies down if the
		 * cell right of its top is empty, the top colour moving right and the bottom colour
		 * becoming the left half. Red-left/yellow-right becomes red over yellow, then
		 * yellow-left/red-right.
		 */
		private void rotatePill(int index) {

			update = true;
			int indexX = 0;
			int indexY = 0;
			int numberPieces=0;

			for (int y = hoehe; y >= 0; y--) {
				for (int x = 0; x < breite; x++) {
					if (getGameFieldPieces(x, y)!=index)
						continue;

					if (getGameFieldPieces(x+1, y)==index 
							|| getGameFieldPieces(x,y-1)==index 
							|| getGameFieldPieces(x-1,y)==index 
							|| getGameFieldPieces(x,y+1)==index) numberPieces = 2; else numberPieces = 1;
					indexY = y;
					indexX = x;
					break;
				}

			}


			if (numberPieces==2) {

				int orientation = getGameFieldOrientation(indexX, indexY);

				if (orientation == 0) {// 0°

					// check below.
					if (getGameField(indexX, indexY+1) == 0) {
						setGameField(indexX, indexY+1, getGameField(indexX+1, indexY));

						setGameFieldOrientation(indexX, indexY+1, 270);
						setGameFieldPieces(indexX, indexY+1, index);

						setGameField(indexX+1, indexY, 0);
						setGameFieldOrientation(indexX+1, indexY, 0);
						setGameFieldPieces(indexX+1, indexY, 0);

						setGameFieldOrientation(indexX, indexY, 90);
					}
				}

				else

					if (orientation == 90) {// 90°

						// check a little right

						if (getGameField(indexX+1, indexY) == 0) {

							setGameField(indexX+1, indexY, getGameField(indexX, indexY));
							setGameField(indexX, indexY, getGameField(indexX,indexY+1));

							setGameFieldOrientation(indexX, indexY, 0);
							setGameFieldPieces(indexX+1, indexY, index);

							setGameField(indexX, indexY + 1, 0);
							setGameFieldOrientation(indexX, indexY + 1, 0);
							setGameFieldPieces(indexX, indexY + 1, 0);

							setGameFieldOrientation(indexX+1, indexY, 180);
						}
					}
			}
		}

		/**
		 * Mirror of moveLeft, stepping one column right under the same rules.
		 */
		private void moveRight(int index) {
			update = true;

			int indexX = 0;
			int indexY = 0;
			int numberPieces=0;

			for (int y = hoehe; y >= 0; y--) {
				for (int x = 0; x < breite; x++) {
					if (getGameFieldPieces(x, y)!=index)
						continue;

					if (getGameFieldPieces(x+1, y)==index 
							|| getGameFieldPieces(x,y-1)==index 
							|| getGameFieldPieces(x-1,y)==index 
							|| getGameFieldPieces(x,y+1)==index) numberPieces = 2; else numberPieces = 1;
					indexY = y;
					indexX = x;
					break;
				}

			}


			if (numberPieces==1) {

				if (indexX < breite - 1 && getGameField(indexX + 1, indexY)==0) {	 
					movePill(indexX,indexY, indexX,indexY, 1, 0);

				} else {
					setGameFieldPieces(indexX, indexY,0);
				}

			} else {

				int indexX2 = indexX;
				int indexY2 = indexY;

				if (getGameFieldOrientation(indexX, indexY)==0) indexX2 = indexX+1;
				if (getGameFieldOrientation(indexX, indexY)==90) indexY2 = indexY+1;
				if (getGameFieldOrientation(indexX, indexY)==180) indexX2 = indexX-1;
				if (getGameFieldOrientation(indexX, indexY)==270) indexY2 = indexY-1;


				if (indexX==indexX2) {

					if (indexX2 < breite - 1 && getGameField(indexX + 1, indexY) == 0 
							&& getGameField(indexX2 + 1, indexY2) == 0) { 
						movePill(indexX,indexY, indexX2,indexY2, 1, 0);
					} 

				} else {

					// A lying pill needs free space right of its rightmost half.
					int indexX3 = greater(indexX, indexX2);

					if (indexX3 < breite - 1 && getGameField(indexX3 + 1, indexY) == 0) {
						movePill(indexX,indexY, indexX2,indexY2, 1, 0);
					}

				}

			}
		}


		/**
		 * Steps a piece one row down, or settles it when it can't fall: settling zeroes its ids,
		 * which makes it part of the static board. update is set at the start, so checkGameField
		 * runs at the end of every call.
		 */
		private int moveDown(int index) {

			update = true;

			int indexX = 0;
			int indexY = 0;
			int numberPieces=0;

			for (int y = hoehe; y >= 0; y--) {
				for (int x = 0; x < breite; x++) {
					if (getGameFieldPieces(x, y)!=index)
						continue;

					if (getGameFieldPieces(x+1, y)==index 
							|| getGameFieldPieces(x,y-1)==index 
							|| getGameFieldPieces(x-1,y)==index 
							|| getGameFieldPieces(x,y+1)==index) numberPieces = 2; else numberPieces = 1;
					indexY = y;
					indexX = x;
					break;
				}

			}


			// single

			if (numberPieces==1) {

				// Below the bottom row getGameField reads 100, so a single at the floor settles.
				if (indexY < hoehe  && getGameField(indexX, indexY + 1)==0) {	 
					movePill(indexX,indexY, indexX,indexY, 0, 1);

				} else {
					setGameFieldPieces(indexX, indexY,0);
				}

			} else if (numberPieces==2) {	 

				int indexX2 = indexX;
				int indexY2 = indexY;

				if (getGameFieldOrientation(indexX, indexY)==0) indexX2 = indexX+1;
				if (getGameFieldOrientation(indexX, indexY)==90) indexY2 = indexY+1;
				if (getGameFieldOrientation(indexX, indexY)==180) indexX2 = indexX-1;
				if (getGameFieldOrientation(indexX, indexY)==270) indexY2 = indexY-1;

				// Upright pill: the test uses the cell under its lower half. It settles only on
				// the floor or a settled cell; a moving piece below leaves it to try again next
				// step.
				if (indexX==indexX2) { // aufgerichtet

					int indexY3 = greater(indexY, indexY2);
					// checken. unter indexY3?

					if (indexY3 < hoehe  && getGameField(indexX, indexY3 + 1)==0) {	 
						movePill(indexX,indexY, indexX2,indexY2, 0, 1);
					}

					else if (indexY3+1 >= hoehe || getGameFieldPieces(indexX, indexY3 + 1)==0) {	 
						setGameFieldPieces(indexX, indexY,0);
						setGameFieldPieces(indexX2, indexY2,0);

						// indexY3 - 1 == 0 means the top half settled in row 0, so the stack has
						// reached the entry row. The game ends and "saved" is cleared so it can't
						// be resumed.
						if (indexY3-1==0) {

							SharedPreferences.Editor editor = preferences.edit();

							editor.putBoolean("saved", false);
							editor.commit();
							stopMusic();
							playSound(3);
							gamestate=4;			
						}
						update = true;

					}




				} else { // liegend


					// A lying pill falls only if the cells under both halves are empty.
					if (indexY < hoehe  && getGameField(indexX, indexY + 1)==0
							&& getGameField(indexX2, indexY2 + 1)==0
							) {	 
						movePill(indexX,indexY, indexX2,indexY2, 0, 1);

					} 
					else if (indexY2 + 1 >= hoehe
							|| (getGameFieldPieces(indexX2, indexY2 + 1)==0
								&& getGameFieldPieces(indexX, indexY2 + 1)==0
								)
						) {
						setGameFieldPieces(indexX, indexY,0);
						setGameFieldPieces(indexX2, indexY2,0);

						// A lying pill settling in row 0 ends the game.
						if (indexY2==0) {

							SharedPreferences.Editor editor = preferences.edit();

							editor.putBoolean("saved", false);
							editor.commit();
							stopMusic();
							playSound(3);
							gamestate=4;			
						}

						update = true;

					}

				}

			}

			if (update) {
				checkGameField();
			}
			return 0;
		}

		/**
		 * Replays the change since the last drag cell as single-column steps, then as downward
		 * steps. Upward drags are ignored.
		 */
		private void dragPill(int index, int newX, int newY) {

			int diffX=newX-pillLockedX,diffY=newY-pillLockedY;
			
			
			if (diffX>0) {
				for(int i=0;i<diffX;i++)
					moveRight(index);
			}
			else 
				if (diffX<0) {
					for(int i=0;i<0-diffX;i++)
						moveLeft(index);
				}
			if (diffY>0) {
				for(int i=0;i<diffY;i++)
					moveDown(index);
			}

		}

		int mLevel;
		long points;
		long oldPoints;
		int oldLevel;
		private long mGameTimer;
		private long mAnimationTimer;

		/**
		 * Draws in two layers. While update is set, it redraws BitmapTop with background, glass,
		 * board fill, next-pill preview, settled cells, score and buttons; every frame then copies
		 * that layer and draws moving cells on top. Any change to a settled cell or the score must
		 * set update, or the old layer stays on screen.
		 */
		private void drawGameField(Canvas canvas) {

			if (update) {
				canvasTop.drawBitmap(
						mBackgroundImage, 0, 0, null);

				mPaint5.setStyle(Paint.Style.STROKE);

				// Recomputes the board bounds exactly as setSurfaceSize does.
				left = (mCanvasWidth / 2 - breite
						/ 2 * mPillImage[0].getWidth());
				top = (mCanvasHeight / 2 - hoehe
						/ 2 * mPillImage[0].getHeight());
				right = left + breite * mPillImage[0].getWidth();
				bottom = top + hoehe * mPillImage[0].getHeight();

				RectF roundBox = new RectF();
				roundBox.set(left , top , right , bottom );

				Path box = new Path();
				box.addRoundRect(roundBox, mCanvasWidth / 20, mCanvasWidth / 20,
						Path.Direction.CW);

				mPaint5.setColor(0xFF398ED6);
				mPaint5.setStyle(Paint.Style.FILL_AND_STROKE);

				canvasTop.drawBitmap(
						mGlassImage,
						mCanvasWidth / 2 - mGlassImage.getWidth() / 2,
						mCanvasHeight / 2 - mGlassImage.getHeight() / 2, null);

				canvasTop.drawBitmap(
						mGlass2Image,
						mCanvasWidth / 2 - mGlassImage.getWidth() / 2,
						mCanvasHeight / 2 - mGlassImage.getHeight() / 2
						- mGlass2Image.getHeight(), null);

				canvasTop.drawPath(box, mPaint5);

				mPaint5.setColor(Color.WHITE);


				// draw next pill

				int nextPillX = (mCanvasWidth / 2);
				// The preview sits at the top centre: the first colour left of centre with overlay
				// 3, and the second at the centre rotated 180 degrees with overlay 4, matching a
				// lying pill's halves.
				int nextPillY = (mPillImage[0].getHeight() / 2);

				canvasTop.drawBitmap(
						mPillImage[nextPill1-1], nextPillX - mPillImage[0].getWidth(),
						nextPillY - mPillImage[0].getHeight()/2, null);

				canvasTop.drawBitmap(
						mPillImage[3], nextPillX - mPillImage[0].getWidth(),
						nextPillY - mPillImage[0].getHeight()/2, null);

				canvasTop.save();

				canvasTop.rotate(180f,
						nextPillX + mPillImage[0].getWidth() / 2f, nextPillY);

				canvasTop.drawBitmap(
						mPillImage[nextPill2-1], nextPillX,
						nextPillY - mPillImage[0].getHeight() / 2f, null);

				canvasTop.drawBitmap(
						mPillImage[4], nextPillX,
						nextPillY - mPillImage[0].getHeight() / 2f, null);

				canvasTop.restore();




				// draw gamefield	       

				for (int x = 0; x < breite; x++) {
					for (int y = 0; y < hoehe; y++) {
						// Only settled cells go into the cached layer.
						if (getGameFieldPieces(x,y)==0) drawPill(canvasTop,gameField[x][y], 
								left + mPillImage[0].getWidth()*x,
								top + mPillImage[0].getWidth()*y,
								gameFieldOrientation[x][y], null);

					}
				}

				// draw score etc.

				drawScreenInfo(canvasTop);

				update = false;
			}

			canvas.drawBitmap(BitmapTop, 0,0, null);

			for (int x = 0; x < breite; x++) {
				for (int y = 0; y < hoehe; y++) {
					// Moving cells are drawn every frame, so they can move without a rebuild of
					// the cached layer.
					if (getGameFieldPieces(x,y)!=0) drawPill(canvas,gameField[x][y], 
							left + mPillImage[0].getWidth()*x,
							top + mPillImage[0].getWidth()*y,
							gameFieldOrientation[x][y], null);

				}
			}

			oldPoints = points;
			oldLevel = mLevel;
		}

		/**
		 * Zeroing explosionX frees every slot; the other arrays are overwritten when a slot is
		 * reused.
		 */
		private void resetExplosions(){
			for (int i = 0; i < 30; i++) {
				explosionX[i] = 0;
			}
		}


		/**
		 * Takes the first free slot and records its start time. With all 30 busy, the explosion is
		 * dropped.
		 */
		private void newExplosion(int x, int y, int size) {
			// search for empty
			for (int i = 0; i < 30; i++) {
				if (explosionX[i] == 0) {
					explosionX[i] = x;
					explosionY[i] = y;
					explosionSize[i] = size;
					explosionRadius[i] = 1;

					explosionCounter[i] = System.currentTimeMillis();

					explosionCounterDiff[i] = System.currentTimeMillis();
					break;
				}
			}
		}

		private long[] explosionCounterDiff;

		/**
		 * Radius grows linearly as (int)(size/1.1) times elapsed/800 ms. A 50 px tile grows 45 px
		 * per 800 ms, and the slot is freed once the radius passes 50, about 907 ms in.
		 */
		private void updateExplosion() {
			for (int i = 0; i < 30; i++) {
				if (explosionX[i] > 0) {
					explosionCounterDiff[i] = System.currentTimeMillis();
					double count = (explosionCounterDiff[i] - explosionCounter[i]) / 800d;

					explosionRadius[i]= (int) ((int)(explosionSize[i]/1.1d) * count);  

					if (explosionRadius[i]>explosionSize[i]) {
						explosionX[i] = 0;
					}
				}
			}

		}

		private void drawRect(Canvas canvas, int x, int y, int w, int h) {
			canvas.drawRect(x, y, x + w, y + h, mPaint1);
		}

		/**
		 * Two-band menu box covering the middle third of the screen, recorded in infoX1..infoY2
		 * for hitMenu2.
		 */
		private void showMenu2(Canvas canvas, String str1, String str2) {

			drawTransBackground(canvas);

			Path infobox = new Path();
			infoX1 = (mCanvasWidth / 2 - mCanvasWidth / 3);
			infoY1 = (mCanvasHeight / 2 - mCanvasHeight / 6);
			infoX2 = (mCanvasWidth / 2 + mCanvasWidth / 3);
			infoY2 = (mCanvasHeight / 2 + mCanvasHeight / 6);

			RectF roundBox = new RectF();
			roundBox.set(infoX1 , infoY1 , infoX2 , infoY2 );

			infobox.addRoundRect(roundBox, mCanvasWidth / 50, mCanvasWidth / 50, Path.Direction.CW);
			canvas.drawPath(infobox, mPaint7);

			mPaint5.setStyle(Paint.Style.STROKE);
			canvas.drawPath(infobox, mPaint5);
			canvas.drawLine(infoX1, mCanvasHeight / 2, infoX2,
					mCanvasHeight / 2, mPaint5);
			mPaint5.setColor(Color.WHITE);

			canvas.drawText("" + str1, (mCanvasWidth / 2), (mCanvasHeight / 2 - ((infoY2 - infoY1) / 4) +
					(mCanvasHeight / 80)), mPaint5);
			canvas.drawText("" + str2, (mCanvasWidth / 2), (mCanvasHeight / 2 + ((infoY2 - infoY1) / 4) +
					(mCanvasHeight / 80)), mPaint5);
			mPaint5.setStyle(Paint.Style.FILL_AND_STROKE);
			mPaint5.setColor(Color.WHITE);

		}

		/**
		 * Returns 1 for the upper half of the box, 2 for the lower half, and 0 outside.
		 */
		private int hitMenu2(int x, int y) {
			if (x > infoX1 && x < infoX2 && y > infoY1 && y < infoY2)
				if (mousey < mCanvasHeight / 2)
					return 1;
				else
					return 2;
				else
					return 0;
		}

		/**
		 * Three-band menu box covering the middle half of the screen, each band a third of it,
		 * recorded for hitMenu3.
		 */
		private void showMenu3(Canvas canvas, String str1, String str2, String str3) {

			drawTransBackground(canvas);

			Path infobox = new Path();
			infoX1 = (mCanvasWidth / 2 - mCanvasWidth / 3);
			infoY1 = (mCanvasHeight / 2 - mCanvasHeight / 4);
			infoX2 = (mCanvasWidth / 2 + mCanvasWidth / 3);
			infoY2 = (mCanvasHeight / 2 + mCanvasHeight / 4);

			RectF roundBox = new RectF();
			roundBox.set(infoX1 , infoY1, infoX2 , infoY2);

			infobox.addRoundRect(roundBox, mCanvasWidth / 50, mCanvasWidth / 50, Path.Direction.CW);
			canvas.drawPath(infobox, mPaint7);

			mPaint5.setStyle(Paint.Style.STROKE);
			canvas.drawPath(infobox, mPaint5);
			canvas.drawLine(infoX1, (mCanvasHeight / 2 - mCanvasHeight / 4)+ ((infoY2 - infoY1) / 3), infoX2, (mCanvasHeight / 2 - mCanvasHeight / 4)+ ((infoY2 - infoY1) / 3), mPaint5);
			canvas.drawLine(infoX1, (mCanvasHeight / 2 + mCanvasHeight / 4)- ((infoY2 - infoY1) / 3), infoX2, (mCanvasHeight / 2 + mCanvasHeight / 4)- ((infoY2 - infoY1) / 3), mPaint5);

			mPaint5.setColor(Color.WHITE);

			emmett.drawText(canvas, "" + str1, (mCanvasWidth / 2), infoY1 + (((mCanvasHeight / 2 - mCanvasHeight / 4)+ ((infoY2 - infoY1) / 3)-infoY1)/2)+(mCanvasHeight / 80), 0.5f, 1, mPaint3);
			emmett.drawText(canvas, "" + str2, (mCanvasWidth / 2), (mCanvasHeight / 2 )+(mCanvasHeight / 80), 0.5f, 1, mPaint3);
			emmett.drawText(canvas, "" + str3, (mCanvasWidth / 2), infoY2-((infoY2-((mCanvasHeight / 2 + mCanvasHeight / 4)- ((infoY2 - infoY1) / 3)))/2)+(mCanvasHeight / 80), 0.5f, 1, mPaint3);

			mPaint5.setStyle(Paint.Style.FILL_AND_STROKE);

			mPaint5.setColor(Color.WHITE);

		}

		/**
		 * Returns 1, 2 or 3 by band from the top, and 0 outside the box.
		 */
		private int hitMenu3(int x, int y) {
			if (x > infoX1 && x < infoX2 && y > infoY1 && y < infoY2) {
				if (mousey < (mCanvasHeight / 2 - mCanvasHeight / 4)+ ((infoY2 - infoY1) / 3))
					return 1;
				else if (mousey < (mCanvasHeight / 2 + mCanvasHeight / 4)- ((infoY2 - infoY1) / 3))
					return 2;
				else
					return 3;
			}	else
				return 0;
		}


		/**
		 * The box covers the middle two thirds of the screen and is split into four bands at H/2 -
		 * H/6, H/2 and H/2 + H/6. Labels go through drawText, which may split them onto two lines.
		 */
		private void showMenu4(Canvas canvas, String str1, String str2,
				String str3, String str4) {

			drawTransBackground(canvas);

			Path infobox = new Path();
			infoX1 = (mCanvasWidth / 2 - mCanvasWidth / 3);
			infoY1 = (mCanvasHeight / 2 - mCanvasHeight / 3);
			infoX2 = (mCanvasWidth / 2 + mCanvasWidth / 3);
			infoY2 = (mCanvasHeight / 2 + mCanvasHeight / 3);

			RectF roundBox = new RectF();
			roundBox.set(infoX1 , infoY1, infoX2 , infoY2);


			infobox.addRoundRect(roundBox,
					mCanvasWidth / 50, mCanvasWidth / 50, Path.Direction.CW);
			canvas.drawPath(infobox, mPaint7);

			mPaint5.setStyle(Paint.Style.STROKE);
			canvas.drawPath(infobox, mPaint5);
			canvas.drawLine(infoX1, mCanvasHeight / 2 - mCanvasHeight / 6, infoX2,
					mCanvasHeight / 2 - mCanvasHeight / 6, mPaint5);
			canvas.drawLine(infoX1, mCanvasHeight / 2, infoX2, mCanvasHeight / 2, mPaint5);
			canvas.drawLine(infoX1, mCanvasHeight / 2 + mCanvasHeight / 6, infoX2,
					mCanvasHeight / 2 + mCanvasHeight / 6, mPaint5);

			drawText(canvas,"" + str1, (mCanvasWidth / 2),(mCanvasHeight / 2 - mCanvasHeight / 6-((infoY2 - infoY1) / 8)+(mCanvasHeight / 80)),mPaint5,infoX2-infoX1);
			drawText(canvas,"" + str2, (mCanvasWidth / 2),(mCanvasHeight / 2) - ((infoY2 - infoY1) / 8)+(mCanvasHeight / 80),mPaint5,infoX2-infoX1);
			drawText(canvas,"" + str3, (mCanvasWidth / 2),(mCanvasHeight / 2 + ((infoY2 - infoY1)/8)+(mCanvasHeight / 80)),mPaint5,infoX2-infoX1);
			drawText(canvas,"" + str4, (mCanvasWidth / 2),((mCanvasHeight / 2 + mCanvasHeight / 6+ infoY2)/2)+(mCanvasHeight / 80),mPaint5,infoX2-infoX1);

			mPaint5.setStyle(Paint.Style.FILL_AND_STROKE);
			mPaint5.setStyle(Paint.Style.FILL_AND_STROKE);
			mPaint5.setColor(Color.WHITE);

		}

		/**
		 * Example at H = 800: the box spans rows 134-666 with band limits 267, 400 and 533, giving
		 * 1-4 from the top. Both x and y must lie strictly inside the box, otherwise it returns 0.
		 */
		private int hitMenu4(int x, int y) {
			if (x > infoX1 && x < infoX2 && y > infoY1 && y < infoY2) {
				if (mousey < mCanvasHeight / 2 - mCanvasHeight / 6)
					return 1;
				else if (mousey < mCanvasHeight / 2)
					return 2;
				else if (mousey < mCanvasHeight / 2 + mCanvasHeight / 6)
					return 3;
				else
					return 4;
			} else
				return 0;
		}

		/**
		 * Draws a label centred at (x,y) at scale 0.45 when it fits the width. A wider label must
		 * contain "\n": it is split, shrunk in steps of 0.01 until both of its first two lines
		 * fit, and drawn W/20 above and below y.
		 */
		private void drawText(Canvas canvas, String str, int x, int y, Paint p, int width){

			int length=emmett.textLength(str, 0.45f);

			if(length<width) { // okay	
				emmett.drawText(canvas, str, x, y,0.45f,1,p);
			}
			else {

				String[] strs;
				strs=str.split("\n");

				float scale=0.45f;

				while(emmett.textLength(strs[0], scale )>width || emmett.textLength(strs[1], scale)>width ){
					scale-=0.01f;
				}


				emmett.drawText(canvas, strs[0], x, y-mCanvasWidth/20,scale,1,p);
				emmett.drawText(canvas, strs[1], x, y+mCanvasWidth/20,scale,1,p);
			}
		}

		/**
		 * Stroked circles centred on each exploding tile. mPaint4's fill style is restored
		 * afterwards, because the score text uses the same paint.
		 */
		private void drawExplosions(Canvas canvas) {

			for (int i = 0; i < 30; i++) {
				if (explosionX[i] > 0) {
					mPaint4.setStyle(Paint.Style.STROKE);

					canvas.drawCircle(
							explosionX[i] + mPillImage[0].getWidth() / 2,
							explosionY[i] + mPillImage[0].getWidth() / 2,
							explosionRadius[i], mPaint4);

					mPaint4.setStyle(Paint.Style.FILL_AND_STROKE);
				}
			}

		}

		/**
		 * Draws onto the cached layer, so the score and button positions refresh only when that
		 * layer is rebuilt; the touch handler tests the button positions set here. At W = 480 the
		 * buttons are centred at x 48, 176, 304 and 432.
		 */
		private void drawScreenInfo(Canvas canvas) {
			// Score/level/
			if (gamestate == PAUSE || gamestate==7) return;

			emmett.drawText(canvas,"Score:"+points,
					mCanvasWidth/40, 
					mCanvasHeight/20,
					0.4f,0,mPaint4);

			emmett.drawText(canvas,"Level:"+mLevel,
					mCanvasWidth-mCanvasWidth/40, 
					mCanvasHeight/20,
					0.4f,2,mPaint4);

			// draw controls at bottom
			button1X=mCanvasWidth/10;
			button1Y=(int)(mCanvasHeight-mButtonlImage.getHeight()/1.8f);

			button4X=mCanvasWidth-button1X;
			button4Y=button1Y;

			button2X=button1X+(button4X-button1X)/3;
			button2Y=button1Y;

			button3X=button1X+(button4X-button1X)/3*2;
			button3Y=button1Y;

			canvas.drawBitmap(mButtonlImage, button1X- mButtonlImage.getWidth()/2, button1Y-mButtonlImage.getHeight()/2,
					mPaint2);

			canvas.drawBitmap(mButtonuImage, button2X- mButtonlImage.getWidth()/2, button2Y-mButtonlImage.getHeight()/2,
					mPaint2);
			canvas.drawBitmap(mButtonRotateImage, button3X- mButtonlImage.getWidth()/2, button3Y-mButtonlImage.getHeight()/2,
					mPaint2);

			canvas.drawBitmap(mButtonrImage, button4X- mButtonlImage.getWidth()/2, button4Y-mButtonlImage.getHeight()/2,
					mPaint2);

		}

		/**
		 * Black at alpha 144 of 255 over the whole canvas, dimming the screen behind menus and
		 * messages.
		 */
		public void drawTransBackground(Canvas canvas){
			Paint paint = new Paint();
			paint.setColor(Color.BLACK);
			paint.setStyle(Paint.Style.FILL);
			paint.setAlpha(144);
			canvas.drawPaint(paint);
		}

		private void checkFPS() {

			if (fpsLast == 0)
				fpsLast = now;

			if ((fpsLast + 5000) < now) {
				fps = fpsCounter / 5;
				fpsCounter = 0;
				fpsLast = now;
			}

			fpsCounter++;

		}

		public void initFont() {


		}






		/**
		 * Chooses what to draw from gamestate. Title and menu states (0, 5, 7, 9) show the hiscore
		 * table, title and info icon; play states draw the board and explosions; then a menu,
		 * game-over or level-complete overlay is added. Exceptions are logged so the frame loop
		 * keeps running.
		 */
		private void doDraw(Canvas canvas) {

			try {

				// Blink clock in 5 ms steps. Alpha stays between 128 and 255 by the same rule as
				// in showHiscore.
				long fader = System.currentTimeMillis() / 5 % 256;


				if (gamestate == PAUSE
						|| gamestate == 5
						|| gamestate == 7
						|| gamestate == 9) {

					showHiscore(canvas);
					mPaint3.setTextAlign(Paint.Align.CENTER);

					if (fader < 128) {
						mPaint3.setAlpha((int) (255 - fader));
					} else {
						mPaint3.setAlpha((int) fader);
					}

					if (gamestate == PAUSE)
						emmett.drawText(canvas,
								"Tap screen to start!", mCanvasWidth / 2,
								mCanvasHeight / 2, 0.4f, 1, mPaint3);

					mPaint3.setAlpha(255);

					canvas.drawBitmap(mTitleImage,
							(mCanvasWidth / 2 + mCanvasWidth / 20 - mTitleImage
							 .getWidth() / 2), (mCanvasHeight / 2 - mCanvasWidth / 2)
							/ 2 - mTitleImage.getHeight() / 2, null);

					infox = mCanvasWidth / 40;
					infoy = mCanvasHeight / 40;
					canvas.drawBitmap(mInfoImage, infox, infoy, null);

				}

				if (gamestate != PAUSE && gamestate != 5  && gamestate != 7  && gamestate != 9 && gamestate != 100) {

					drawGameField(canvas);
					drawExplosions(canvas);

				}


				// Promotes state 2 after its board has been drawn; update() runs right after in
				// the same loop pass, so gravity can begin then.
				if (gamestate == 2) {
					gamestate = RUNNING;
				} else if (gamestate == 3  ) {
					showMenu4(canvas, "Continue game", "Instructions","Settings", "Main Menu");
				} else if (gamestate == 5) {
					showMenu4(canvas, "Beginner", "Expert", "Other games!",
							"Settings");
				} else if (gamestate == 9 ) {
					showMenu4(canvas, "Beginner", "Expert", "Other games!", 
							"Resume \nsaved game");
				}
				else if (gamestate == 7) {
					showMenu4(canvas, "Continue", "Settings", "Other games!", 
							"Quit game");
				}
				else if (gamestate == 4 ) {
					drawTransBackground(canvas);

					mPaint3.setTextAlign(Paint.Align.CENTER);

					emmett.drawText(canvas,
							"Game over!", mCanvasWidth / 2, mCanvasHeight / 2, 0.5f, 1, mPaint3);

				} else if (gamestate == 8) {
					drawTransBackground(canvas);

					mPaint3.setTextAlign(Paint.Align.CENTER);

					emmett.drawText(canvas,
							"Level completed!", mCanvasWidth / 2, mCanvasHeight / 2 - mCanvasHeight/10, 0.5f, 1, mPaint3);

					emmett.drawText(canvas,
							"Tap screen", mCanvasWidth / 2, mCanvasHeight / 2  , 0.5f, 1, mPaint3);

					emmett.drawText(canvas,
							"for next level!", mCanvasWidth / 2, mCanvasHeight / 2 + mCanvasHeight/10, 0.5f, 1, mPaint3);

				}


				// now is set by update(), so here it still holds the previous pass's time. The
				// splash switches to the title once now has moved on since logoStart was taken, a
				// few frames in.
				if (gamestate==100){  // splash screen
					if (logoStart==0) logoStart= now;

					if ((now-logoStart) >0) {

						Message msg2 = mHandler.obtainMessage();
						Bundle b2 = new Bundle();
						b2.putInt("viz", 0);
						msg2.setData(b2);
						mHandler.sendMessage(msg2);

						gamestate=PAUSE;

					}	

					Paint paint = new Paint();
					paint.setColor(Color.WHITE);
					paint.setStyle(Paint.Style.FILL);
					canvas.drawPaint(paint);

				}	


			} catch (Exception e) { Log.w("dodraw", "Exception: " +e); }

		}

		private long logoStart;

		/**
		 * Advances the falling pills and explosions based on the current time.
		 */

		private void update() {
			// Refreshes the frame clock. Gravity and held buttons run only while RUNNING, but
			// explosions keep growing in every state.
			now = System.currentTimeMillis();


			if (now - mLastTime > 100) {
				mLastTime = now - 100;
			}

			if (gamestate == RUNNING) {
				movePills();
			}

			updateExplosion();

			mLastTime = now;

		}
	}








	/**
	 * Standard override to get key-press events.
	 */
	@Override
		public boolean onKeyDown(int keyCode, KeyEvent msg) {
			// doKeyDown takes the holder lock itself. It returns true for every key, so back and
			// menu are consumed here rather than handled by the system.
			return thread.doKeyDown(keyCode, msg);
		}

	/**
	 * Standard override to get key-press events.
	 */
	@Override
		public boolean onKeyUp(int keyCode, KeyEvent msg) {
			// Key-up events are consumed with no effect on the game.
			return thread.doKeyUp(keyCode, msg);
		}

	/**
	 * Standard override to get trackbar/touchpad events. Can a view really have
	 * both trackbar AND touchpad?
	 */
	@Override
		public boolean onTrackballEvent(MotionEvent event) {
			// Under the frame loop's lock, as keys are, so the board never changes inside a frame.
			synchronized (getHolder()) {
				return thread.doTrackballEvent(event);
			}
		}

	/**
	 * Standard override to get touch-screen  events.
	 */
	@Override
		public boolean onTouchEvent(MotionEvent event) {
			// Under the frame loop's lock too, so a drag, tap or menu choice never acts inside a frame.
			synchronized (getHolder()) {
				return thread.doTouchEvent(event);
			}
		}




	/**
	 * Handle to the application context, used to e.g. fetch Drawables.
	 */
	private Context mContext;

	/**
	 * Stores the banner the Handler shows or hides; it must be set before the first "viz" message
	 * is handled.
	 */
	public void setAdmobView(TextView mStatusText, AdView ad) {
		mAd=ad; 
	}

	public void setAdBool(boolean b) {
	}

	private AdView mAd;

	BannerView smaato_bannerview;

	public void setSmaatoView(TextView mStatusText, BannerView smaatoAdView) {
		smaato_bannerview=smaatoAdView;

		// An error banner is only logged. Any other status sets smaatoAdLoaded, which makes the
		// Handler prefer this banner on later messages.
		smaato_bannerview.addAdListener(new AdListenerInterface() {

				@Override
				public void onReceiveAd(AdDownloaderInterface adDownloader, ReceivedBannerInterface receivedBanner) {
				if (receivedBanner.getStatus() == BannerStatus.ERROR) {
				Log.w(receivedBanner.getErrorCode()+"",receivedBanner.getErrorMessage()+"");
				} else {
				Log.w("smaato", "AdLoaded!");
				smaatoAdLoaded=true;
				}

				}
				});


	}

	/**
	 * Stores the banner the Handler uses last, when neither of the others is available.
	 */
	public void setMdotmView(TextView mStatusText, MdotMAdView mdotmAdView) {
		mdotm_bannerview=mdotmAdView;

	}

	MdotMAdView mdotm_bannerview;

	/**
	 * Create game view and set up SurfaceHolder to receive SurfaceView events.
	 * Create our thread.
	 * 
	 * @param context
	 * @param attrs
	 */



	public pillmaniaView(Context context, AttributeSet attrs) {
		// Registers for surface callbacks and builds the thread, which loads every game resource
		// here. The anonymous Handler binds to the constructing thread's looper, so banner
		// visibility changes happen on that thread even though the game thread sends the messages.
		super(context, attrs);

		// register our interest in hearing about changes to our
		// surface
		SurfaceHolder holder = getHolder();
		holder.addCallback(this);

		generator = new Random();


		// create thread only; it's started in surfaceCreated()
		thread = new pillmaniaThread(holder, context, new Handler() {
				// Hides all three banners, then for "viz" 0 shows the first available:
				// smaato_bannerview if loaded, else mAd if ready, else mdotm_bannerview if loaded.
				@Override
				public void handleMessage(Message m) {

				int vis;
				vis=m.getData().getInt("viz");

				Log.w("showAds","vis:"+vis+" admob:"+mAd.isReady()+" smaato:"+smaatoAdLoaded+" mdotm:"+mdotmAdLoaded);

				smaato_bannerview.setVisibility(View.GONE);
				mAd.setVisibility(View.GONE);


				boolean adMobImpression=mAd.isReady();

				mAd.setVisibility(View.GONE);
				smaato_bannerview.setVisibility(View.GONE);
				mdotm_bannerview.setVisibility(View.GONE);

				if (smaatoAdLoaded) {
				if (vis==0) smaato_bannerview.setVisibility(View.VISIBLE);
				else
				smaato_bannerview.setVisibility(View.GONE);
				}
				else
					if (adMobImpression) {
						if (vis==0)
							mAd.setVisibility(View.VISIBLE);
						else
							mAd.setVisibility(View.GONE);
					} else if (mdotmAdLoaded){
						if (vis==0)
							mdotm_bannerview.setVisibility(View.VISIBLE);
						else
							mdotm_bannerview.setVisibility(View.GONE);
					}

				}
				});

		setFocusable(true); // make sure we get key events
	}


	/**
	 * Fetches the animation thread corresponding to this pillmaniaView.
	 * 
	 * @return the animation thread
	 */
	public pillmaniaThread getThread() {
		return thread;
	}

	/**
	 * Standard window-focus override. Notice focus lost so we can pause on
	 * focus lost. e.g. user switches to take a call.
	 */
	@Override
		public void onWindowFocusChanged(boolean hasWindowFocus) {
			if (!hasWindowFocus)
				thread.pause();
		}

	/**
	 * Callback invoked when the Surface has been created and is ready to be
	 * used.
	 */
	public void surfaceCreated(SurfaceHolder holder) {
		// start the thread here so that we don't busy-wait in run()
		// waiting for the surface to be created
		thread.setRunning(true);
		// A thread starts only once: when the surface comes back, a new one runs the same loop.
		if (thread.getState() == Thread.State.NEW) thread.start(); else new Thread(thread).start();
	}

	/**
	 * Callback invoked when the surface dimensions change.
	 */
	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {
		// Rescales every bitmap and paint for the new size under the holder lock, so the loop
		// waits until it is done.
		thread.setSurfaceSize(width, height);
	}

	/*
	 * Callback invoked when the Surface has been destroyed and must no longer
	 * be touched. WARNING: after this method returns, the Surface/Canvas must
	 * never be touched again!
	 */
	public void surfaceDestroyed(SurfaceHolder holder) {
		// tell the thread to shut down
		thread.setRunning(false);
		thread.pause();
	}

}
