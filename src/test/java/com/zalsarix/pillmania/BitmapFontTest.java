/*
 * Builds a font of two glyphs for a 640x960 canvas and swaps the canvas's Rect-based drawBitmap
 * for a recorder of destination rectangles. It then checks where each glyph lands for left,
 * centred and right alignment, and with line breaks in the text.
 */
package com.zalsarix.pillmania;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** The bitmap font lays glyphs out scaled to the canvas, aligned on x and lifted above y. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BitmapFontTest {

	@Test
	public void glyphsScaleWithTheCanvasAndAlignLeftCentredOrRight() {
		bitmapFont font = new bitmapFont();
		font.setBitmap(Bitmap.createBitmap(400, 490, Bitmap.Config.ARGB_8888));
		font.setCanvasDimensions(640, 960);
		font.addFont("A", "0041", 0, 10, 0, 20, 30, 0, 0);
		font.addFont("B", "0042", 0, 40, 0, 10, 60, 0, 0);
		// Glyphs come out doubled on this canvas: A is 40x60 and B is 20x120, so "AB" measures 40
		// + 20 = 60.
		assertEquals(60, font.textLength("AB", 1));

		List<Rect> drawn = new ArrayList<>();
		Canvas canvas = new Canvas(Bitmap.createBitmap(640, 960, Bitmap.Config.ARGB_8888)) {
			@Override
			public void drawBitmap(Bitmap bitmap, Rect src, Rect dst, Paint paint) {
				drawn.add(new Rect(dst));
			}
		};
		Paint paint = new Paint();
		font.drawText(canvas, "AB", 100, 200, 1, 0, paint);
		// Centred on 100, the 60 px text starts at 100 - 30 = 70. Both glyphs' tops sit at 120,
		// whatever their heights.
		font.drawText(canvas, "AB", 100, 200, 1, 1, paint);
		font.drawText(canvas, "A\nB", 100, 200, 1, 2, paint);
		assertEquals(new Rect(100, 120, 140, 180), drawn.get(0));
		assertEquals(new Rect(140, 120, 160, 240), drawn.get(1));
		assertEquals(new Rect(70, 120, 110, 180), drawn.get(2));
		// Right aligned, "A\nB" is laid out as "AB" ending at 100, so B spans 100 - 20 = 80 to
		// 100.
		assertEquals("a line break is skipped", new Rect(80, 120, 100, 240), drawn.get(5));
		font.drawText(canvas, "A\n\nB\n", 100, 200, 1, 0, paint);
		assertEquals("each line break is skipped, the last one too", new Rect(140, 120, 160, 240), drawn.get(7));
		// Two glyphs for each of the four calls, and nothing for the four line breaks: 4 * 2 = 8.
		assertEquals(8, drawn.size());
		assertFalse(paint.isFilterBitmap());
	}
}
