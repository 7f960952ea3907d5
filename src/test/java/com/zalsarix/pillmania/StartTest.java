package com.zalsarix.pillmania;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.junit.Test;

/**
 * The start: the launcher activity comes up, its surface is given, and the white splash gives way
 * to the hiscore screen, where a tap opens the main menu. Each screen is saved to
 * target/screens/ as a PNG.
 */
public class StartTest extends PlayTest {

	@Test
	public void splashThenHiscoreScreenThenMainMenu() throws IOException {
		launch();
		frames(2);
		Bitmap splash = surface.firstFrame;
		assertEquals(Color.WHITE, splash.getPixel(10, 10));
		assertEquals(Color.WHITE, splash.getPixel(WIDTH / 2, HEIGHT / 2));
		save("1-splash", splash);

		waitForText("Tap screen to start!");
		assertEquals(0, state());
		Bitmap hiscore = surface.frame();
		assertTrue("the hiscore screen is dark", Color.red(hiscore.getPixel(10, HEIGHT - 10)) < 64);
		assertTrue(surface.text.contains("Hiscore - "));
		save("2-hiscore-screen", hiscore);

		tap(WIDTH / 2, HEIGHT / 2);
		waitForText("BeginnerExpertOther games!Settings");
		assertEquals(5, state());
		save("3-main-menu", surface.frame());
	}

	private static void save(String name, Bitmap screen) throws IOException {
		File dir = new File("target/screens");
		dir.mkdirs();
		try (FileOutputStream out = new FileOutputStream(new File(dir, name + ".png"))) {
			screen.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("shown: " + name + " -> target/screens/" + name + ".png");
	}
}
