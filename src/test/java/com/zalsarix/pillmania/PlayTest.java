package com.zalsarix.pillmania;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.PixelFormat;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.shadows.util.DataSource;

/**
 * Runs pillmania as a phone would: Robolectric launches the activity, and the test does the
 * window system's part for its SurfaceView (created, sized 480x800, destroyed at the end), so the
 * render thread draws and updates the game while the test touches, presses keys and reads the
 * screen. At that size a cell is 50 px and the board's top left corner is at (40, 100).
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowScreen.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public abstract class PlayTest {
	static final int WIDTH = 480, HEIGHT = 800;

	ActivityController<pillmania> controller;
	pillmania activity;
	pillmaniaView view;
	pillmaniaView.pillmaniaThread thread;
	ShadowScreen.Surface surface;

	/** Creates the activity; a saved-state Bundle makes it a recreation by the system. */
	void create(Bundle savedState) {
		for (int media : new int[] { R.raw.sdi, R.raw.sga, R.raw.sne, R.raw.sse, R.raw.stroll })
			ShadowMediaPlayer.addMediaInfo(
					DataSource.toDataSource("android.resource://com.zalsarix.pillmania/" + media),
					new ShadowMediaPlayer.MediaInfo(2000, 0));
		controller = Robolectric.buildActivity(pillmania.class);
		if (savedState == null) controller.setup(); else controller.setup(savedState);
		activity = controller.get();
		view = activity.findViewById(R.id.pillmania);
		thread = view.getThread();
		surface = (ShadowScreen.Surface) view.getHolder();
	}

	/** The window system gives the view its surface, which starts the render thread. */
	void showSurface() {
		surface.setSize(WIDTH, HEIGHT);
		for (SurfaceHolder.Callback callback : surface.getCallbacks()) {
			callback.surfaceCreated(surface);
			callback.surfaceChanged(surface, PixelFormat.RGBA_8888, WIDTH, HEIGHT);
		}
	}

	void launch() {
		create(null);
		showSurface();
	}

	/** The window system takes the surface away, which ends the render thread. */
	@After
	public void endSurface() throws InterruptedException {
		if (surface == null) return;
		for (SurfaceHolder.Callback callback : surface.getCallbacks())
			callback.surfaceDestroyed(surface);
		thread.join(2000);
	}

	SharedPreferences prefs() {
		return RuntimeEnvironment.getApplication().getSharedPreferences("pillmania", Context.MODE_PRIVATE);
	}

	/**
	 * Stores a game the way saveData does, for "Resume saved game". The board's lines are its
	 * lowest rows: . empty, 1 2 3 settled blue, yellow and red pill halves, 4 5 6 the halves of the
	 * falling pill, b y r blocks, B Y R viruses.
	 */
	void storeGame(int difficulty, int level, long points, String board) {
		String[] rows = board.split("\n");
		SharedPreferences.Editor editor = prefs().edit();
		editor.putBoolean("saved", true).putInt("gamestate", 1).putLong("points", points)
				.putInt("mLevel", level).putInt("difficulty", difficulty).putInt("pillInMotion", 2);
		int pillHalf = 0, turn = 0;
		for (int y = 0; y < 12; y++)
			for (int x = 0; x < 8; x++) {
				String row = y < 12 - rows.length ? "........" : rows[y - 12 + rows.length], cell = x + "-" + y;
				int code = CELLS.indexOf(row.charAt(x));
				boolean falling = code >= 4 && code <= 6;
				if (falling && pillHalf++ == 0) turn = x < 7 && "456".indexOf(row.charAt(x + 1)) >= 0 ? 0 : 90;
				editor.putInt("gameFieldPieces" + cell, falling ? 2 : 0)
						.putInt("gameFieldOrientation" + cell, falling ? turn + 180 * (pillHalf - 1) : 0)
						.putInt("gameField" + cell, falling ? code - 3 : code > 6 ? code - 1 : code);
			}
		editor.commit();
	}

	static final String CELLS = ".123456byrBYR";

	/**
	 * A board whose columns 3 and 4 are full of settled blocks below the given top rows, with a
	 * virus in the corner.
	 */
	static String stacked(String... top) {
		StringBuilder board = new StringBuilder(String.join("\n", top));
		for (int y = top.length; y < 12; y++)
			board.append(y == 11 ? "\nB.." : "\n...").append(y % 2 == 0 ? "by..." : "yb...");
		return board.toString();
	}

	/** The y of the four entries of a menu box at a height of 800. */
	static final int FIRST = 200, SECOND = 333, THIRD = 466, FOURTH = 600;

	void toMainMenu() {
		launch();
		waitForText("Tap screen to start!");
		tap(240, 400);
		waitForText("BeginnerExpertOther games!Settings");
	}

	/** From the hiscore screen: tap, then "Resume saved game" in menu 9. */
	void resumeStoredGame() {
		if (activity == null) launch();
		waitForText("Tap screen to start!");
		tap(240, 400);
		waitForText("Resume saved game");
		tap(240, FOURTH);
		waitFor(() -> state() == 1);
	}

	void waitFor(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 15000;
		while (!condition.getAsBoolean()) {
			assertTrue("timed out in state " + state() + " showing " + surface.text + "\n" + board(),
					System.currentTimeMillis() < end);
			shadowOf(Looper.getMainLooper()).idle();
			try {
				Thread.sleep(5);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Waits until a whole frame shows the text. */
	void waitForText(String text) {
		waitFor(() -> surface.text.replace("\n", "").contains(text));
	}

	/** Waits for frames drawn after this moment. */
	void frames(int count) {
		int until = surface.frames + count;
		waitFor(() -> surface.frames >= until);
	}

	void touch(int action, int x, int y) {
		long now = SystemClock.uptimeMillis();
		MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
		view.dispatchTouchEvent(event);
		event.recycle();
	}

	void tap(int x, int y) {
		touch(MotionEvent.ACTION_DOWN, x, y);
		touch(MotionEvent.ACTION_UP, x, y);
	}

	void key(int keyCode) {
		activity.onKeyDown(keyCode, new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
	}

	int state() {
		return (Integer) field("gamestate");
	}

	/** The board in storeGame's codes, falling single blocks as *, read between two frames. */
	String board() {
		synchronized (surface) {
			int[][] field = (int[][]) field("gameField");
			int[][] pieces = (int[][]) field("gameFieldPieces");
			StringBuilder rows = new StringBuilder();
			for (int y = 0; y < 12; y++) {
				for (int x = 0; x < 8; x++) {
					int code = field[x][y];
					rows.append(pieces[x][y] == 0 ? CELLS.charAt(code < 4 ? code : code + 1)
							: code < 4 ? CELLS.charAt(code + 3) : '*');
				}
				rows.append('\n');
			}
			return rows.toString();
		}
	}

	/** Runs the action between two frames, so the fall timer cannot act inside it. */
	String between(Runnable action) {
		synchronized (surface) {
			action.run();
			return board();
		}
	}

	/** Drops the falling pill with the down key until it settles. */
	void dropPill() {
		synchronized (surface) {
			Object pill = field("pillInMotion");
			for (int i = 0; i < 13 && pill.equals(field("pillInMotion")); i++)
				key(KeyEvent.KEYCODE_DPAD_DOWN);
		}
	}

	int count(String board, String cells) {
		return (int) board.chars().filter(c -> cells.indexOf(c) >= 0).count();
	}

	Object field(String name) {
		try {
			Field field = pillmaniaView.pillmaniaThread.class.getDeclaredField(name);
			field.setAccessible(true);
			return field.get(thread);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	boolean musicPlaying() {
		return ((MediaPlayer) field("mp")).isPlaying();
	}

	ShadowSoundPool sounds() {
		return shadowOf((SoundPool) field("soundPool"));
	}
}
