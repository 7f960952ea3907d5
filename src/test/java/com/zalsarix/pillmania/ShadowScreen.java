package com.zalsarix.pillmania;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSurfaceView;

/**
 * The window system's surface for the game view: lockCanvas hands out a canvas on a bitmap of
 * the surface's size, paced like a display, and each posted frame keeps its pixels and the text
 * drawn on it (plain text and the bitmap font's glyphs), so a test sees what a player would.
 */
@Implements(SurfaceView.class)
public class ShadowScreen extends ShadowSurfaceView {

	private final Surface surface = new Surface();

	@Implementation
	@Override
	protected SurfaceHolder getHolder() {
		return surface;
	}

	public class Surface extends FakeSurfaceHolder {
		private Bitmap back, front;
		volatile Bitmap firstFrame;
		volatile String text = "";
		volatile int frames;
		private final StringBuilder drawn = new StringBuilder();

		void setSize(int width, int height) {
			back = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
			front = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		}

		synchronized Bitmap frame() {
			return front.copy(Bitmap.Config.ARGB_8888, false);
		}

		@Override
		public Canvas lockCanvas() {
			try {
				Thread.sleep(4);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
			drawn.setLength(0);
			return new Canvas(back) {
				@Override
				public void drawText(String s, float x, float y, Paint paint) {
					drawn.append(s).append('\n');
					super.drawText(s, x, y, paint);
				}

				@Override
				public void drawBitmap(Bitmap bitmap, Rect src, Rect dst, Paint paint) {
					Bitmap[] glyphs = ((pillmaniaView) realView).getThread().emmett.mLetterImage;
					for (int c = 0; c < glyphs.length; c++)
						if (glyphs[c] == bitmap) drawn.append((char) c);
					super.drawBitmap(bitmap, src, dst, paint);
				}
			};
		}

		@Override
		public void unlockCanvasAndPost(Canvas canvas) {
			synchronized (this) {
				Bitmap posted = back;
				back = front;
				front = posted;
				if (firstFrame == null) firstFrame = posted.copy(Bitmap.Config.ARGB_8888, false);
				text = drawn.toString();
				frames++;
			}
		}
	}
}
