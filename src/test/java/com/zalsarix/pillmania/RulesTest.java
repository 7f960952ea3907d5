/*
 * Plays known boards stored with storeGame to check the rules: which lines clear and what they
 * score, when a pill half may hang, where moves and turns are blocked, and how a final score
 * enters a hiscore list. Steps that must not meet a fall-timer step run inside between.
 */
package com.zalsarix.pillmania;

import static android.view.KeyEvent.KEYCODE_DPAD_CENTER;
import static android.view.KeyEvent.KEYCODE_DPAD_DOWN;
import static android.view.KeyEvent.KEYCODE_DPAD_LEFT;
import static android.view.KeyEvent.KEYCODE_DPAD_RIGHT;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.SharedPreferences;
import android.widget.EditText;

import org.junit.Test;

/** The rules that play rests on, played on known boards. */
public class RulesTest extends PlayTest {

	@Test
	public void aColumnClearsAcrossHalvesBlocksAndVirusesButThreeInARowStay() {
		// The upright red pill lands on a red block over a red virus, making four in a column. The
		// three yellow viruses stay, and the one cleared virus scores 10.
		storeGame(1, 1, 0, """
				6.......
				6.......
				........
				........
				r.......
				R.YYY..B""");
		resumeStoredGame();
		dropPill();
		assertEquals(10, thread.points);
		assertTrue(board(), board().endsWith("........\n........\n........\n..YYY..B\n"));
	}

	@Test
	public void aHangingPillHalfStaysWhileItsPartnerIsSupported() {
		// The first pill settles in row 10, held by its blue half on the virus. The second, moved
		// two columns right, settles beside it with its left half held only by its partner on the
		// yellow virus.
		storeGame(1, 1, 0, """
				...45...
				........
				...B..Y.""");
		resumeStoredGame();
		dropPill();
		between(() -> {
			key(KEYCODE_DPAD_RIGHT);
			key(KEYCODE_DPAD_RIGHT);
			dropPill();
		});
		assertTrue(board(), board().matches("(?s).*\n...12[123][123].\n...B..Y.\n"));
	}

	@Test
	public void movesAndRotationsStopAtWallsAndOccupiedCells() {
		storeGame(1, 1, 0, """
				46......
				y....B..""");
		resumeStoredGame();
		between(() -> {
			String start = board();
			key(KEYCODE_DPAD_LEFT);
			key(KEYCODE_DPAD_CENTER);
			assertEquals("the wall and the block below stop them", start, board());
			// Only six of the seven moves fit before the right wall.
			for (int i = 0; i < 7; i++)
				key(KEYCODE_DPAD_RIGHT);
			assertTrue(board().endsWith("\n......46\ny....B..\n"));
			// Turning keeps the left half in place and puts the right half below it. Turning back
			// puts the lower half on the left, in the upper row.
			key(KEYCODE_DPAD_CENTER);
			assertTrue("left over right", board().endsWith("\n......4.\ny....B6.\n"));
			key(KEYCODE_DPAD_LEFT);
			assertTrue("the virus stops it", board().endsWith("\n......4.\ny....B6.\n"));
			key(KEYCODE_DPAD_CENTER);
			assertTrue("lower left, upper right", board().endsWith("\n......64\ny....B..\n"));
		});
	}

	@Test
	public void onlyAScoreAboveTheTenthEntryEntersItsDifficultysList() {
		// Both lists hold 100, 90, ..., 10 at ranks 0 to 9.
		SharedPreferences.Editor editor = prefs().edit();
		for (int i = 0; i < 10; i++)
			editor.putLong("scoreeasy" + i, 100 - 10 * i).putLong("scorehard" + i, 100 - 10 * i);
		editor.commit();
		storeGame(1, 1, 10, stacked("...4....", "...6...."));
		resumeStoredGame();
		key(KEYCODE_DPAD_DOWN);
		waitForText("Game over!");
		tap(240, 400);
		// The same dialog serves both games, because the activity is kept between them.
		Dialog dialog = (Dialog) field("hiscore");
		assertFalse("10 does not beat the tenth entry, 10", dialog.isShowing());

		// 60 ties rank 4, so Cy goes to rank 5. The old 50 moves down to 6, the old 10 drops off
		// the Expert list, and the Beginner list is unchanged.
		storeGame(2, 1, 60, stacked("...45..."));
		resumeStoredGame();
		key(KEYCODE_DPAD_DOWN);
		waitForText("Game over!");
		tap(240, 400);
		assertTrue(dialog.isShowing());
		((EditText) dialog.findViewById(R.id.Name)).setText("Cy");
		dialog.findViewById(R.id.go_button).performClick();
		assertEquals("a tie ranks below", 60, prefs().getLong("scorehard4", 0));
		assertEquals("Cy", prefs().getString("namehard5", null));
		assertEquals(60, prefs().getLong("scorehard5", 0));
		assertEquals(50, prefs().getLong("scorehard6", 0));
		assertEquals(20, prefs().getLong("scorehard9", 0));
		assertEquals(10, prefs().getLong("scoreeasy9", 0));
	}
}
