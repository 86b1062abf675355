package de.brilaro.core.graphics;

import de.brilaro.core.math.Matrix3f;
import de.brilaro.core.math.UtilMath;

/**
 * Helper for non-rectilinear rectangles. This is a a rectangle which might not have the four
 * corners aligned to the each other in a normal manner (e.g. top-left corner does not have the same X or Y as top-right corner)
 * <p>
 * Drawing:
 * <pre>
 *    +--------------------+ 
 *    |TL                TR|  
 *    |                    |  
 *    |                    |  
 *    |                    |  
 *    |                    |  
 *    |                    |  
 *    |                    |  
 *    |                    |  
 *    |BL                BR|  
 *    +--------------------+ 
 * </pre>
 */
@Deprecated
public class RectPointsF 
{	
	public static final int TOP_LEFT_X = 0;
	public static final int TOP_LEFT_Y = 1;
	public static final int TOP_RIGHT_X = 2;
	public static final int TOP_RIGHT_Y = 3;
	public static final int BOT_LEFT_X = 4;
	public static final int BOT_LEFT_Y = 5;
	public static final int BOT_RIGHT_X = 6;
	public static final int BOT_RIGHT_Y = 7;
	/**
	 * Shared scratch rectangle for intersects(RectF) and intersects(Rect). Every use holds the
	 * RectPointsF.class lock so concurrent callers do not overwrite it.
	 */
	private static final RectPointsF sTmp = new RectPointsF();
	
	public float[] coordinates = new float[8];
	
	public RectPointsF()
	{						
	}
		
	public RectPointsF(RectF r)
	{
		set(r);
	}
	
	/**
	 * Copies the eight values into this instance's own array, so later changes to r do not show
	 * here.
	 */
	public void set(RectPointsF r)
	{
		System.arraycopy(r.coordinates, 0, this.coordinates, 0, 8);
	}
	
	public void mapRect(Matrix3f m)
	{
		m.mapPoints(coordinates);
	}
	
	public void set(RectF r)
	{
		coordinates[TOP_LEFT_X] = r.left;
		coordinates[TOP_LEFT_Y] = r.top;
		coordinates[TOP_RIGHT_X] = r.right;
		coordinates[TOP_RIGHT_Y] = r.top;
		coordinates[BOT_LEFT_X] = r.left;
		coordinates[BOT_LEFT_Y] = r.bottom;
		coordinates[BOT_RIGHT_X] = r.right;
		coordinates[BOT_RIGHT_Y] = r.bottom;		
	}
	
	public void set(Rect r)
	{
		coordinates[TOP_LEFT_X] = r.left;
		coordinates[TOP_LEFT_Y] = r.top;
		coordinates[TOP_RIGHT_X] = r.right;
		coordinates[TOP_RIGHT_Y] = r.top;
		coordinates[BOT_LEFT_X] = r.left;
		coordinates[BOT_LEFT_Y] = r.bottom;
		coordinates[BOT_RIGHT_X] = r.right;
		coordinates[BOT_RIGHT_Y] = r.bottom;		
	}
	
	public boolean intersects(RectF r)
	{
		synchronized(RectPointsF.class)
		{
			sTmp.set(r);
			return UtilMath.areRectsColliding(coordinates, sTmp.coordinates);
		}
	}
	
	public boolean intersects(Rect r)
	{
		synchronized(RectPointsF.class)
		{
			sTmp.set(r);
			return UtilMath.areRectsColliding(coordinates, sTmp.coordinates);
		}
	}
	
	/**
	 * Needs no scratch object, so it takes no lock.
	 */
	public boolean intersects(RectPointsF r)
	{
		return UtilMath.areRectsColliding(coordinates, r.coordinates);
	}

	/**
	 * Makes the recipient rect bigger if the rectToBeContained exceeds the borders of recipient
	 * @param recipient
	 * @param rectToBeContained
	 */
	public static void enlargeToContain(final RectF recipient, final RectF rectToBeContained)
	{
		if (rectToBeContained.left < recipient.left)
		{
			recipient.left = rectToBeContained.left;
		}
		
		if (rectToBeContained.top < recipient.top)
		{
			recipient.top = rectToBeContained.top;
		}
		
		if (rectToBeContained.right > recipient.right)
		{
			recipient.right = rectToBeContained.right;
		}
		
		if (rectToBeContained.bottom > recipient.bottom)
		{
			recipient.bottom = rectToBeContained.bottom;
		}									
	}

	/**
	 * simply sets the rectangle to a negative size without any offsets
	 * @param recipient
	 */
	public static void reset(final RectF recipient)
	{
		recipient.top = Float.MAX_VALUE;
		recipient.bottom = -Float.MAX_VALUE;
		recipient.left = Float.MAX_VALUE;
		recipient.right = -Float.MAX_VALUE;
	}

	/**
	 * Returns the axis-aligned bounding box. Might be inaccurate because it may means a increasement of the rect size
	 * @param recipient the area the bounding box is stored to. Will be not reset and is not
	 * cumulative, e.g. the old values will be lost.
	 */
	public void getBoundingBox(final RectF recipient)
	{
		float maxX = -Float.MAX_VALUE;
		float minX = Float.MAX_VALUE;
		float maxY = -Float.MAX_VALUE;
		float minY = Float.MAX_VALUE;		

		// Odd indices hold the Y values.
		for (int i = 1; i < 8; i+= 2)
		{
			if (minY > coordinates[i]) // Y
			{
				minY = coordinates[i];
			}
			
			if (maxY < coordinates[i]) // Y
			{
				maxY = coordinates[i];
			}
		}		
		
		// Even indices hold the X values.
		for (int i = 0; i < 8; i+= 2)
		{
			if (minX > coordinates[i]) // X
			{
				minX = coordinates[i];
			}
			
			if (maxX < coordinates[i]) // X
			{
				maxX = coordinates[i];
			}
		}
		
		recipient.set(minX, minY, maxX, maxY);
	}

	public String toString()
	{
		StringBuilder str = new StringBuilder();
		
		str.append("top_left: ").append(coordinates[TOP_LEFT_X]).append("|").append(coordinates[TOP_LEFT_Y]);		
		str.append("top_right: ").append(coordinates[TOP_RIGHT_X]).append("|").append(coordinates[TOP_RIGHT_Y]);
		str.append("bot_left: ").append(coordinates[BOT_LEFT_X]).append("|").append(coordinates[BOT_LEFT_Y]);
		str.append("bot_right: ").append(coordinates[BOT_RIGHT_X]).append("|").append(coordinates[BOT_RIGHT_Y]);		
		
		return str.toString();
	}
}
