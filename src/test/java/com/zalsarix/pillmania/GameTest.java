/*
 * Plays whole games through PlayTest's helpers: taps at the menu box's rows, keys, touches and
 * trackball events go in, and results are read from the render thread's fields and the posted
 * frames. Boards come from storeGame and are resumed. Steps that must not meet a fall-timer step
 * run inside between. The states checked are 0 on the hiscore screen, 1 in play, 3 in the in-game
 * menu, 4 after a game over and 8 after a completed level.
 */
package com.zalsarix.pillmania;

import static android.view.KeyEvent.KEYCODE_BACK;
import static android.view.KeyEvent.KEYCODE_DPAD_CENTER;
import static android.view.KeyEvent.KEYCODE_DPAD_DOWN;
import static android.view.KeyEvent.KEYCODE_DPAD_LEFT;
import static android.view.KeyEvent.KEYCODE_DPAD_RIGHT;
import static android.view.KeyEvent.KEYCODE_MENU;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import org.junit.Test;

/** The game as it is played, through the activity, its view and render thread. */
public class GameTest extends PlayTest {

	@Test
	public void mainMenuStartsBeginnerAndExpertGames() {
		toMainMenu();
		// FIRST on the main menu starts a Beginner game.
		tap(240, FIRST);
		waitFor(() -> state() == 1);
		String board = board();
		assertEquals(1, thread.mLevel);
		assertEquals(5, count(board, "BYR"));
		// Each board row is 8 cells and a newline, so the first 8 * 9 characters are the top eight
		// rows.
		assertEquals("viruses only in the lower rows", 0, count(board.substring(0, 8 * 9), "BYR"));
		// Cells 3 and 4 of the top row hold the first falling pill.
		assertTrue(board, board.startsWith("...") && "456".indexOf(board.charAt(3)) >= 0
				&& "456".indexOf(board.charAt(4)) >= 0);
		assertTrue(musicPlaying());
		Bitmap[] pills = (Bitmap[]) field("mPillImage");
		frames(2);
		Bitmap screen = surface.frame();
		// The pixel at (25, 25) of each half's image shows up at (215, 25) and (265, 25), so the
		// two preview halves are drawn 50 px apart at the top of the screen.
		assertEquals("next pill, first half", pills[(Integer) field("nextPill1") - 1].getPixel(25, 25),
				screen.getPixel(215, 25));
		assertEquals("next pill, second half", pills[(Integer) field("nextPill2") - 1].getPixel(25, 25),
				screen.getPixel(265, 25));

		// Back opens the in-game menu, and Main Menu leads to the hiscore screen. A tap there
		// opens the menu offering Resume saved game, where SECOND starts Expert.
		key(KEYCODE_BACK);
		waitForText("Main Menu");
		tap(240, FOURTH);
		waitForText("Tap screen to start!");
		tap(240, 400);
		waitForText("Resume saved game");
		tap(240, SECOND);
		waitFor(() -> state() == 1);
		// Expert is difficulty 2 and starts level 1 with 9 viruses, against Beginner's 5.
		assertEquals(2, field("difficulty"));
		assertEquals(1, thread.mLevel);
		assertEquals(9, count(board(), "BYR"));
	}

	@Test
	public void keysMoveDropAndRotateThePillWhichFallsOnItsTimerAndStops() {
		storeGame(1, 1, 0, """
				...46...
				........
				........
				........
				........
				........
				........
				........
				........
				........
				........
				B.......""");
		resumeStoredGame();
		// Each key acts at once: left and right shift the pill one column and down one row. Centre
		// turns it upright, with the left half on top.
		assertTrue(between(() -> key(KEYCODE_DPAD_LEFT)).startsWith("..46....\n"));
		assertTrue(between(() -> key(KEYCODE_DPAD_RIGHT)).startsWith("...46...\n"));
		assertTrue(between(() -> key(KEYCODE_DPAD_DOWN)).startsWith("........\n...46...\n"));
		assertTrue(between(() -> key(KEYCODE_DPAD_CENTER)).startsWith("........\n...4....\n...6....\n"));

		long start = System.currentTimeMillis();
		// Outside between, the fall timer moves the pill one row, which takes over a second at
		// level 1.
		waitFor(() -> board().startsWith("........\n........\n...4....\n...6....\n"));
		assertTrue("falls on the level's timer", System.currentTimeMillis() - start > 1000);

		dropPill();
		String board = board();
		// The halves settle as their colours, 4 as 1 and 6 as 3, stacked in column 3.
		assertTrue(board, board.endsWith("...1....\nB..3....\n"));
		assertTrue("the next pill waits at the top", "456".indexOf(board.charAt(3)) >= 0);
		dropPill();
		// substring(9 * 9) starts at row 9. The second pill settles flat on the first one's top
		// half, and its right half hangs over an empty cell.
		assertTrue(board(), board().substring(9 * 9).matches("...[123][123]...\n...1....\nB..3....\n"));
	}

	@Test
	public void touchDragsAndTapsThePillAndTheButtonsActWhileHeld() throws InterruptedException {
		// With 7 lines the pill starts in row 5. With 50 px cells from (40, 100), (215, 375) falls
		// on its left half and (315, 475) on column 5, row 7.
		storeGame(1, 1, 0, """
				...46...
				........
				........
				........
				........
				........
				B.......""");
		resumeStoredGame();
		between(() -> touch(MotionEvent.ACTION_DOWN, 215, 375));
		Thread.sleep(300);
		Thread drag = new Thread(() -> touch(MotionEvent.ACTION_MOVE, 315, 475));
		// Holding the surface holder's lock stands for a frame being posted, and the drag cannot
		// change the board until it is released.
		synchronized (surface) {
			String drawing = board();
			drag.start();
			drag.join(200);
			assertEquals("a drag waits for the frame being drawn", drawing, board());
		}
		drag.join();
		assertTrue(between(() -> touch(MotionEvent.ACTION_UP, 315, 475))
				.contains("\n.....46.\n........\n........\n........\nB.......\n"));
		assertTrue("a quick tap rotates", between(() -> tap(315, 475)).endsWith(".....4..\n.....6..\n........\n........\nB.......\n"));

		// The buttons sit below the board at y 755, 128 px apart: 48 moves left, 176 down, 304
		// turns and 432 moves right.
		touch(MotionEvent.ACTION_DOWN, 48, 755);
		waitFor(() -> board().contains("\n...4....\n...6....\n"));
		touch(MotionEvent.ACTION_UP, 48, 755);
		Thread.sleep(300);
		assertTrue("Left repeats while held, then stops", board().contains("\n...4....\n...6....\n"));
		touch(MotionEvent.ACTION_DOWN, 432, 755);
		waitFor(() -> board().contains("\n....4...\n....6...\n"));
		touch(MotionEvent.ACTION_UP, 432, 755);
		touch(MotionEvent.ACTION_DOWN, 304, 755);
		// Turning an upright pill puts its lower half, 6, on the left.
		waitFor(() -> board().contains("\n....64..\n"));
		touch(MotionEvent.ACTION_UP, 304, 755);
		long start = System.currentTimeMillis();
		touch(MotionEvent.ACTION_DOWN, 176, 755);
		// Pushed down to the bottom row, 6 settles as 3 in column 4 and 4 settles as 1 in column
		// 5.
		waitFor(() -> board().endsWith("\nB...31..\n"));
		touch(MotionEvent.ACTION_UP, 176, 755);
		assertTrue("Down repeats faster than the fall timer", System.currentTimeMillis() - start < 4000);
	}

	/**
	 * Trackball events carry relative motion: a move of 2 shifts the pill one cell, and a press
	 * turns it.
	 */
	private void roll(int action, int x, int y) {
		long now = android.os.SystemClock.uptimeMillis();
		MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
		view.dispatchTrackballEvent(event);
		event.recycle();
	}

	@Test
	public void trackballMovesAndRotatesThePill() {
		storeGame(1, 1, 0, """
				...46...
				........
				........
				B.......""");
		resumeStoredGame();
		assertTrue(between(() -> roll(MotionEvent.ACTION_MOVE, 2, 0)).contains("\n....46..\n"));
		assertTrue(between(() -> roll(MotionEvent.ACTION_MOVE, -2, 0)).contains("\n...46...\n"));
		assertTrue(between(() -> roll(MotionEvent.ACTION_MOVE, 0, 2)).endsWith("........\n...46...\n........\nB.......\n"));
		assertTrue(between(() -> roll(MotionEvent.ACTION_DOWN, 0, 0)).endsWith("...4....\n...6....\nB.......\n"));
	}

	@Test
	public void fourOfAColourClearWithASoundScoreTheVirusesAndLetLooseCellsFall() {
		// The red half lands in the bottom row beside three red viruses, making four of a colour
		// in a row.
		storeGame(1, 1, 100, """
				...65...
				........
				.y......
				RRR....B""");
		resumeStoredGame();
		dropPill();
		// Each cleared virus scores 10: 100 + 3 * 10 = 130.
		assertEquals(130, thread.points);
		assertTrue(sounds().wasResourcePlayed(R.raw.sne));
		// The yellow half stays on the floor as a settled 2. The yellow block lost its support, so
		// it shows as a falling * and then drops.
		assertTrue(board(), board().endsWith("........\n.*......\n....2..B\n"));
		waitFor(() -> board().endsWith("........\n........\n.y..2..B\n"));
	}

	@Test
	public void clearingTheLastVirusCompletesTheLevelAndATapStartsTheNext() {
		// The red halves settle beside the last virus and two red blocks, so the row clears and
		// leaves no virus.
		storeGame(1, 1, 100, """
				...66...
				........
				Rrr.....""");
		resumeStoredGame();
		dropPill();
		waitForText("Level completed!");
		assertEquals(8, state());
		// 110 is 100 plus 10 for the one virus; the tap that starts level 2 adds 200.
		assertEquals(110, thread.points);
		tap(240, 400);
		assertEquals(310, thread.points);
		assertEquals(2, thread.mLevel);
		// Level 2 on Beginner brings 6 viruses, one more than level 1.
		assertEquals(6, count(board(), "BYR"));
		waitFor(() -> state() == 1);
	}

	@Test
	public void aPillSettlingInTheTopRowEndsTheGameAndAHiscoreIsEntered() {
		// Columns 3 and 4 are full below the pill, so it settles in the top row.
		storeGame(1, 1, 50, stacked("...45..."));
		resumeStoredGame();
		key(KEYCODE_DPAD_DOWN);
		waitForText("Game over!");
		assertEquals(4, state());
		// Game over clears the saved game.
		assertFalse(prefs().getBoolean("saved", true));
		assertTrue(sounds().wasResourcePlayed(R.raw.sga));
		assertFalse(musicPlaying());

		// 50 points enter the empty Beginner list. Its entries are stored under nameeasy and
		// scoreeasy with the rank as suffix, 0 being the top.
		tap(240, 400);
		Dialog dialog = (Dialog) field("hiscore");
		assertTrue(dialog.isShowing());
		assertEquals("New entry in hiscorelist!", shadowOf(dialog).getTitle());
		((EditText) dialog.findViewById(R.id.Name)).setText("Ann");
		dialog.findViewById(R.id.go_button).performClick();
		assertFalse(dialog.isShowing());
		assertEquals("Ann", prefs().getString("nameeasy0", null));
		assertEquals(50, prefs().getLong("scoreeasy0", 0));
		waitForText("1 - Ann");
		assertTrue(surface.text.contains("Hiscore - Beginner"));
	}

	@Test
	public void hiscoreScreenShowsBothListsInTurnAndTheInfoIconOpensTheInstructions() {
		prefs().edit().putString("nameeasy0", "Ann").putLong("scoreeasy0", 500)
				.putString("namehard0", "Bob").putLong("scorehard0", 900).commit();
		launch();
		// A frame's text is read with line breaks removed. The Beginner list shows first, then the
		// Expert one.
		waitForText("Beginner1 - Ann1 - Ann 500");
		waitForText("Expert1 - Bob1 - Bob 900");

		// The info icon at the top left opens the instructions without leaving the hiscore screen.
		tap(40, 50);
		Dialog about = (Dialog) field("about");
		assertTrue(about.isShowing());
		assertEquals("Pill Mania", shadowOf(about).getTitle());
		assertEquals(0, state());
		about.findViewById(R.id.go_button).performClick();
		assertFalse(about.isShowing());
	}

	@Test
	public void inGameMenuContinuesShowsInstructionsAndSettingsAndIgnoresTapsOutside() {
		toMainMenu();
		tap(240, FIRST);
		waitFor(() -> state() == 1);
		// The menu key opens the in-game menu and pauses the music.
		key(KEYCODE_MENU);
		waitForText("Continue gameInstructionsSettingsMain Menu");
		assertFalse(musicPlaying());

		// y 740 lies outside the menu box.
		tap(240, 740);
		assertEquals(3, state());
		tap(240, SECOND);
		Dialog about = (Dialog) field("about");
		assertTrue(about.isShowing());
		about.findViewById(R.id.go_button).performClick();
		tap(240, THIRD);
		Dialog settings = (Dialog) field("settings");
		assertTrue(settings.isShowing());
		settings.findViewById(R.id.go_button).performClick();
		assertEquals(3, state());

		// Cleared so that only the sound of continuing is checked.
		sounds().clearPlayed();
		tap(240, FIRST);
		waitFor(() -> state() == 1);
		assertTrue(musicPlaying());
		assertTrue(sounds().wasResourcePlayed(R.raw.sse));
	}

	@Test
	public void quitMenuContinuesOpensSettingsAndTheWebPageAndQuits() {
		launch();
		waitForText("Tap screen to start!");
		// On the hiscore screen, back opens the quit menu, and Continue returns to the hiscore
		// screen.
		key(KEYCODE_BACK);
		waitForText("ContinueSettingsOther games!Quit game");
		tap(240, FIRST);
		waitForText("Tap screen to start!");
		key(KEYCODE_BACK);
		waitForText("Quit game");
		tap(240, SECOND);
		Dialog settings = (Dialog) field("settings");
		assertTrue(settings.isShowing());
		settings.findViewById(R.id.go_button).performClick();
		assertFalse(settings.isShowing());

		// Other games starts exactly one ACTION_VIEW intent and keeps the activity, while Quit
		// game finishes it.
		tap(240, THIRD);
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals("http://www.vendor.example/apps/android.php?ref=020", intent.getDataString());
		assertNull(shadowOf(activity).getNextStartedActivity());
		assertFalse(activity.isFinishing());
		tap(240, FOURTH);
		assertTrue(activity.isFinishing());
	}

	@Test
	public void settingsStartFromTheStoredChoicesStoreThemAndSilenceSoundAndMusic() {
		// The dialog starts from the stored choices. Unchecking Music and confirming writes both
		// choices back.
		prefs().edit().putBoolean("Sound", false).putBoolean("Music", true).commit();
		toMainMenu();
		tap(240, FOURTH);
		Dialog settings = (Dialog) field("settings");
		assertTrue(settings.isShowing());
		CheckBox sound = settings.findViewById(R.id.checkbox01), music = settings.findViewById(R.id.checkbox02);
		assertFalse(sound.isChecked());
		assertTrue(music.isChecked());
		music.performClick();
		settings.findViewById(R.id.go_button).performClick();
		assertFalse(prefs().getBoolean("Music", true));
		assertFalse(prefs().getBoolean("Sound", true));

		// With both off, a new game plays neither music nor the sse sound.
		tap(240, FIRST);
		waitFor(() -> state() == 1);
		assertFalse(musicPlaying());
		assertFalse(sounds().wasResourcePlayed(R.raw.sse));
	}

	@Test
	public void bannersStayHiddenInPlayAndAtMostOneLoadedBannerShowsOnMenus() {
		toMainMenu();
		View[] banners = { activity.findViewById(R.id.ad), activity.findViewById(R.id.bannerView),
				activity.findViewById(R.id.mdotm_ad_view) };
		for (View banner : banners)
			assertEquals("no stand-in loads a banner", View.GONE, banner.getVisibility());

		// Reporting a received MdotM banner marks that banner loaded. It stays hidden in play,
		// shows on the in-game menu and hides again when play continues.
		activity.new MdotMAndroidSDKActivity().onReceiveBannerAd();
		tap(240, FIRST);
		waitFor(() -> state() == 1);
		for (View banner : banners)
			assertEquals(View.GONE, banner.getVisibility());
		key(KEYCODE_BACK);
		waitFor(() -> banners[2].getVisibility() == View.VISIBLE);
		assertEquals(View.GONE, banners[0].getVisibility());
		assertEquals(View.GONE, banners[1].getVisibility());
		tap(240, FIRST);
		waitFor(() -> banners[2].getVisibility() == View.GONE);
	}
}
