/*
 * Checks that a game outlives leaving it. Main Menu in the in-game menu and pausing the activity
 * both store it, and resuming or recreating brings back board, score, level and difficulty. A lost
 * surface leaves the game in play, and after a game over no resume is offered.
 */
package com.zalsarix.pillmania;

import static android.view.KeyEvent.KEYCODE_BACK;
import static android.view.KeyEvent.KEYCODE_DPAD_DOWN;
import static android.view.KeyEvent.KEYCODE_DPAD_LEFT;
import static android.view.KeyEvent.KEYCODE_DPAD_RIGHT;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;

import org.junit.Test;

/** The saved game: "Main Menu" and leaving the foreground save it, and it goes on from there. */
public class SavedGameTest extends PlayTest {

	@Test
	public void mainMenuSavesTheGameAndResumeBringsItBack() {
		storeGame(2, 3, 120, """
				...46...
				........
				.....Y..
				B..R....""");
		resumeStoredGame();
		key(KEYCODE_DPAD_LEFT);
		// Reading the board under the frame lock keeps the fall timer from moving the pill before
		// it is stored.
		String played = between(() -> key(KEYCODE_BACK));
		waitForText("Main Menu");
		tap(240, FOURTH);
		waitForText("Tap screen to start!");
		assertTrue(prefs().getBoolean("saved", false));

		resumeStoredGame();
		assertEquals(played, board());
		assertEquals(120, thread.points);
		assertEquals(3, thread.mLevel);
		assertEquals(2, field("difficulty"));
		// The pill is still in motion: right moves it back to columns 3 and 4.
		assertTrue(between(() -> key(KEYCODE_DPAD_RIGHT)).contains("\n...46...\n"));
	}

	@Test
	public void leavingTheForegroundSavesAndTheRecreatedActivityGoesOn() throws InterruptedException {
		toMainMenu();
		tap(240, FIRST);
		waitFor(() -> state() == 1);
		// Pausing inside between stores the board before a fall step can change it.
		String played = between(() -> {
			key(KEYCODE_DPAD_LEFT);
			controller.pause();
		});
		assertTrue(prefs().getBoolean("saved", false));
		Bundle savedState = new Bundle();
		controller.saveInstanceState(savedState);
		endSurface();

		// The recreated activity restores play from the bundle before it has a surface.
		create(savedState);
		assertEquals(1, state());
		assertEquals(played, board());
		assertEquals(1, thread.mLevel);
		assertEquals(1, field("difficulty"));
		showSurface();
		// Once the surface is back, the pill moves again.
		assertNotEquals(played, between(() -> key(KEYCODE_DPAD_RIGHT)));
	}

	@Test
	public void whenTheSurfaceComesBackTheSameGameIsDrawnAndPlayedOn() throws InterruptedException {
		toMainMenu();
		tap(240, FIRST);
		waitFor(() -> state() == 1);
		// Without a surface the render thread ends, but its fields keep the board.
		endSurface();
		String played = board();
		showSurface();
		frames(2);
		assertEquals(1, state());
		assertEquals(count(played, "BYR"), count(board(), "BYR"));
	}

	@Test
	public void afterAGameOverTheHiscoreScreenOffersNoResume() {
		storeGame(1, 1, 0, stacked("...45..."));
		resumeStoredGame();
		key(KEYCODE_DPAD_DOWN);
		waitForText("Game over!");
		tap(240, 400);
		waitForText("Tap screen to start!");
		tap(240, 400);
		waitForText("BeginnerExpertOther games!Settings");
		// State 5 is the main menu, which shows the same entries as when nothing was saved.
		assertEquals(5, state());
	}
}
