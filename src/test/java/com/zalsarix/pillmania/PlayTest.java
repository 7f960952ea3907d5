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

	/** Launches the activity; a saved-state Bundle makes it a recreation by the system. */
	void launch(Bundle savedState) {
		ShadowMediaPlayer.addMediaInfo(
				DataSource.toDataSource("android.resource://com.zalsarix.pillmania/" + R.raw.stroll),
				new ShadowMediaPlayer.MediaInfo(2000, 0));
		controller = Robolectric.buildActivity(pillmania.class);
		if (savedState == null) controller.setup(); else controller.setup(savedState);
		activity = controller.get();
		view = activity.findViewById(R.id.pillmania);
		thread = view.getThread();
		surface = (ShadowScreen.Surface) view.getHolder();
		surface.setSize(WIDTH, HEIGHT);
		for (SurfaceHolder.Callback callback : surface.getCallbacks()) {
			callback.surfaceCreated(surface);
			callback.surfaceChanged(surface, PixelFormat.RGBA_8888, WIDTH, HEIGHT);
		}
	}

	void launch() {
		launch(null);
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
	 * Stores a game the way saveData does, for "Resume saved game": rows of the board as strings
	 * of cell codes (. empty, 1-3 halves, b y r blocks, B Y R viruses), the falling pill with id 2
	 * at its cells left to right or top to bottom.
	 */
	void storeGame(int difficulty, int level, long points, int[][] pill, String... rows) {
		SharedPreferences.Editor editor = prefs().edit();
		editor.putBoolean("saved", true).putInt("gamestate", 1).putLong("points", points)
				.putInt("mLevel", level).putInt("difficulty", difficulty).putInt("pillInMotion", 2);
		for (int y = 0; y < 12; y++)
			for (int x = 0; x < 8; x++) {
				char c = y < rows.length ? rows[y].charAt(x) : '.';
				editor.putInt("gameField" + x + "-" + y, ".123..byrBYR".indexOf(c) < 0 ? 0 : ".123..byrBYR".indexOf(c));
			}
		if (pill != null) {
			boolean vertical = pill[0][0] == pill[1][0];
			for (int part = 0; part < 2; part++) {
				String cell = pill[part][0] + "-" + pill[part][1];
				editor.putInt("gameFieldPieces" + cell, 2);
				editor.putInt("gameFieldOrientation" + cell, (vertical ? 90 : 0) + part * 180);
			}
		}
		editor.commit();
	}

	/** From the hiscore screen: tap, then "Resume saved game" in menu 9. */
	void resumeStoredGame() {
		launch();
		waitForText("Tap screen to start!");
		tap(240, 400);
		waitForText("Resume saved game");
		tap(240, 600);
		waitFor(() -> state() == 1);
	}

	void waitFor(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 10000;
		while (!condition.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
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

	/** Taps the centre of a board cell. */
	void tapCell(int x, int y) {
		tap(65 + 50 * x, 125 + 50 * y);
	}

	void key(int keyCode) {
		activity.onKeyDown(keyCode, new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
	}

	int state() {
		return (Integer) field("gamestate");
	}

	/** The board as rows of cell codes, cells of falling pieces as *, read between two frames. */
	String board() {
		synchronized (surface) {
			int[][] field = (int[][]) field("gameField");
			int[][] pieces = (int[][]) field("gameFieldPieces");
			StringBuilder rows = new StringBuilder();
			for (int y = 0; y < 12; y++) {
				for (int x = 0; x < 8; x++)
					rows.append(pieces[x][y] != 0 ? '*' : ".123..byrBYR".charAt(field[x][y]));
				rows.append('\n');
			}
			return rows.toString();
		}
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
