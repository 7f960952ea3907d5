/*
 * Draws strings from one font image: setBitmap supplies the image, each addFont call cuts one
 * glyph out of it keyed by character code, and setCanvasDimensions sets the width that scales all
 * text. Those calls must come before textLength or drawText, which look up per-character widths,
 * heights and glyph bitmaps in the shared arrays.
 */
package com.zalsarix.pillmania;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

public class bitmapFont {

	Bitmap mFontImage;
	/**
	 * Indexed directly by character code, so only characters below code 255 can be registered or
	 * drawn; an unregistered character has width and height 0 and a null image.
	 */
	int[] fontX = new int[255];
	int[] fontY = new int[255];
	int[] fontWidth = new int[255];
	int[] fontHeight = new int[255];
	int mCanvasWidth;
	int mCanvasHeight;
	Bitmap[] mLetterImage = new Bitmap[255];
	Rect rect1 = new Rect();
	Rect rect2 = new Rect();

	public void setBitmap(Bitmap font)
	{
		mFontImage = font;
	}
	
	public void setCanvasDimensions(int dx,int dy)
	{
		mCanvasWidth = dx;
		mCanvasHeight = dy;
	}
	
	public void addFont(String text,String tmp,int id,int xmin,int ymin,int dx,int dy,int xm1,int yml)
	{
		// Only the first character of text is used as the key; a later call for the same character
		// replaces the earlier glyph.
		int myTextInt=text.toCharArray()[0];

		fontX[myTextInt] = xmin;
		fontY[myTextInt] = ymin;
		fontWidth[myTextInt] = dx;
		fontHeight[myTextInt] = dy;
		mLetterImage[myTextInt] = Bitmap.createBitmap(mFontImage, xmin, ymin, dx,dy);
	}

	public int textLength(String mTxt,float Size)
	{
		char[] myText = mTxt.toCharArray();
		int tx = 0;
        // Sizes are relative to a 320-pixel-wide canvas, so Size 1 on a 640-wide canvas doubles
        // every glyph; each glyph is truncated on its own, so width 7 at scale 1.5 adds 10, not
        // 10.5.
        float textSize = Size*((float)(mCanvasWidth)/320);
        
		for (int a=0;a<myText.length;a++)
			tx = tx + (int)(fontWidth[myText[a]]*textSize);
		return(tx);
	}

	public void drawText(Canvas canvas,String mTxt,float x,float y,float Size, int center, Paint paint)
	{
		char[] myText = mTxt.toCharArray();
		int tx = 0;
		int ty = 0;
        float textSize = Size*((float)(mCanvasWidth)/320);

        paint.setFilterBitmap(true);
		for (int a=0;a<myText.length;a++)
		{
			tx = tx + (int)(fontWidth[myText[a]]*textSize);
			if (fontHeight[myText[a]]*textSize > ty) ty = (int)(fontHeight[myText[a]]*textSize);
		}
		
		// Raises y by two thirds of the tallest scaled glyph, so y ends up a third of the way up
		// from the bottom of the drawn line.
		y = y - ty/1.5f;
		
		// center 0 keeps x as the left edge, 1 centres the text on x, and any other value makes x
		// the right edge.
		switch(center)
		{
		case 0: // left
			break;
		case 1:
			x=x-(tx/2);
			break;
		default:
			x=x-tx;
			break;
		}
		
		for (int a=0;a<myText.length;a++)
		{
			// line breaks are skipped
			if (myText[a]=='\n') continue;
			
			rect2.set((int)x,(int)y,(int)(x+(fontWidth[myText[a]]*textSize)),(int)(y+(fontHeight[myText[a]]*textSize)));
			canvas.drawBitmap(mLetterImage[myText[a]], null, rect2, paint);
			
			x = x + (fontWidth[myText[a]]*textSize);
		}
		paint.setFilterBitmap(false);
	}
	
}
