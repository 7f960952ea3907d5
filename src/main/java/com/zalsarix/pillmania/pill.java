/*
 * Models a two-part pill whose x and y mark its centre and whose orientation in degrees puts its
 * parts side by side (0, 180) or stacked (90, 270). The methods turn that centre into each part's
 * drawing position, grid index and colour index, and test whether a point lies on the pill.
 */
package com.zalsarix.pillmania;

public class pill {

	// the pill object
	
	public float x=0f;
	public float y=0f;
	public int orientation=0;
	public int number=0;
	public int part1,part2;
	public float newX,newY,oldX,oldY;
	
	
	/**
	 * Part 1 keeps the orientation below 180 and is flipped otherwise, and part 2 gets the
	 * opposite; for 270, part 1 gets 450 - 360 = 90 and part 2 keeps 270.
	 */
	public int getOrientation(int part)
	{
		// orientation of the given pill part
		int retOri;
		
		if (part==1)
		{
			if (orientation<180) retOri = orientation;
			else retOri = orientation + 180 ;
		}
			else
			{
				if (orientation<180) retOri = orientation +180;
				else retOri = orientation;
			}
		if (retOri>=360) retOri = retOri - 360;
		return (retOri);
	}

	
	public float getX(int pillSize,int part)
	{
		// get actual x and y position of the pill part for drawing
		if ((orientation!=0) && (orientation!=180)) return (x - (pillSize/2));
		if (part==1) return (x-pillSize); else return(x);
	}

	public float getY(int pillSize,int part)
	{
		if ((orientation==0) || (orientation==180)) return (y - (pillSize/2));
		if (part==1) return (y-pillSize); else return(y);
	}
	
	public float getIndexX(int pillSize,int part,int xoffs,int yoffs)
	{
		// The left edge in cells plus 0.5: left edge 50, offset 10 and size 20 give 2.5.
		return ((left(part,pillSize)-xoffs)/pillSize) + 0.5f;
	}
	
	public float getIndexY(int pillSize,int part,int xoffs,int yoffs)
	{
		return ((top(part,pillSize)-yoffs)/pillSize) + 0.5f;
	}
	
	public int getPart(int part)
	{
		// we have a number of color-pieces and also need to translate part -> color
		if ((orientation==0) || (orientation==90)) 
		{
			if (number==2) 
			{
				if (part==1) return (part1);
				return (part2);
			}
			else
			{
				if (part==1) return(part1+5);
					else return(part2+5);
			}
		}
		else	
		{
			if (number==2) 
			{
				if (part==1) return (part2);
				return (part1);
			}
			else
			{
				if (part==1) return(part2+5);
					else return(part1+5);
			}
		}
	}
	
	public float left(int part,int pillSize)
	{
		if (orientation==0)
		{
			if (part==1) return(x-pillSize);
				return(x);
		}
		// Turned to 180, part 2 sits on the left instead of part 1; the same swap at 270 puts part
		// 2 on top.
		if (orientation==180)
		{
			if (part==2) return(x-pillSize);
				return(x);
		}
		return(x-(pillSize/2));
	}
	
	public float top(int part,int pillSize)
	{
		if (orientation==90)
		{
			if (part==1) return(y-pillSize);
				return(y);
		}
		if (orientation==270)
		{
			if (part==2) return(y-pillSize);
				return(y);
		}
		return(y-(pillSize/2));
	}
	
	public boolean isInRect(float xm,float ym,int pillSize)
	{
		/* isInRect checks whether the given point lies
		 * within the area covered by the pill
		 */
		if ((orientation==0) || (orientation==180))
		{
			if ((xm>x-pillSize) && (xm<x+pillSize) && 
				(ym>y-(pillSize/2)) && (ym<y+(pillSize/2)))
			return(true);
		}
		else
		{
			if ( (xm>x-(pillSize/2)) && (xm<x+(pillSize/2)) &&
        			(ym>y-pillSize) && (ym<y+pillSize) )
        		return(true);
		}
		return(false);
	}
	
}
