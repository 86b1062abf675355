/*
 * Immutable integer width and height that can be resized by a ScaleOptions. scale delegates to
 * calculateSize, which picks a new size for the options' Scale mode from its x and y values. When
 * enlargement is off, calculateSize then keeps the original size if both sides would grow. The
 * other methods give the pixel count, width and height ratios to another Dimension, and value
 * equality.
 */
package de.brilaro.core.graphics;

import java.io.Serializable;

/**
 * Immutable implementation of a not float dimension
 */
public final class Dimension implements Serializable
{
	private static final long serialVersionUID = -7795712636170678023L;	
	
	private final int width;
	private final int height;

	public Dimension(int width, int height)
	{
		this.width = width;
		this.height = height;
	}

	/**
	 * @return width in pixel
	 */
	public int getWidth()
	{
		return width;
	}

	/**
	 * @return height in pixel
	 */
	public int getHeight()
	{
		return height;
	}
	
	public Dimension scale(ScaleOptions scaleOptions)
	{
		return calculateSize(this, scaleOptions);
	}
	
	/**
	 * 
	 * @return the number of pixels
	 */
	public int getPixel()
	{
		return width * height;
	}
	
	public float getScaleWidth(Dimension d)
	{
		return d.getWidth() / (float)width;
	}

	public float getScaleHeight(Dimension d)
	{
		return d.getHeight() / (float)height;
	}
	
	public int hashCode()
	{
		final int prime = 31;
		int http = 1;
		http = prime * http + height;
		http = prime * http + width;
		return http;
	}

	public boolean equals(Object obj)
	{
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		
		Dimension other = (Dimension) obj;
		if (height != other.height)
			return false;
		if (width != other.width)
			return false;
		return true;
	}	
	
	public String toString()
	{
		return "Dimension [width=" + width + ", height=" + height + "]";
	}

	/**
	 * Each mode computes newWidth and newHeight and truncates them with an int cast; the examples
	 * below start from a 400x300 original.
	 */
	public static Dimension calculateSize(Dimension original, ScaleOptions options)
	{
		int newWidth = 0;
        int newHeight = 0;
        
        // A null scale, which Scale.fromMode returns for an unknown int mode, makes this switch
        // throw NullPointerException instead of reaching default.
        switch (options.getScale())
        {
        case SCALE_NONE:
        	newWidth = original.getWidth();
		    newHeight = original.getHeight();
        	break;
        	
        // Matches long side to long side, so the box's orientation does not matter. In a 300x600
        // box the factors are 600/400=1.5 and 300/300=1.0, 1.0 is kept and the size stays 400x300,
        // where SCALE_FIT_INSIDE would give 300x225.
        case SCALE_FIT_INSIDE_ROTATE:
        	int width_orig = Math.max(original.getHeight(), original.getWidth());
        	int height_orig = Math.min(original.getHeight(), original.getWidth());

        	int width_new =  (int) Math.max(options.x, options.y);
        	int height_new = (int) Math.min(options.x, options.y);
        	
        	float width_factor = width_new / (float) width_orig;
        	float height_factor = height_new / (float) height_orig;
            double factor = Math.min(width_factor, height_factor);
            
            newWidth = (int) (original.getWidth()  * factor);
            newHeight = (int) (original.getHeight() * factor);
        	break;

        // The smaller factor keeps both sides inside the box: a 200x200 box gives min(0.5, 0.667)
        // and 200x150.
        case SCALE_FIT_INSIDE:
        	width_factor = (float)options.x / original.getWidth();
	        height_factor = (float)options.y / original.getHeight();
            factor = Math.min(width_factor, height_factor);
            
            newWidth = (int) (original.getWidth()  * factor);
            newHeight = (int) (original.getHeight() * factor);
        	break;
        	
        // The larger factor makes both sides at least reach the box: a 200x200 box gives 0.667 and
        // 266x200.
        case SCALE_CROP_INSIDE:
        	width_factor = (float)options.x / original.getWidth();
	        height_factor = (float)options.y / original.getHeight();
            factor = Math.max(width_factor, height_factor);
            
            newWidth = (int) (original.getWidth()  * factor);
            newHeight = (int) (original.getHeight() * factor);
        	break;
        	
        // Here x and y are factors, not target sizes: 0.5 and 2 give 200x600.
        case SCALE_CUSTOM:	        	
        	double factorX = options.x;
            double factorY = options.y;
            newWidth = (int) (original.getWidth()  * factorX);
            newHeight = (int) (original.getHeight() * factorY);
        	break;
        // Only x is used, as the edge of a square box: x=200 gives min(0.5, 0.667) and 200x150.
        case SCALE_MAXQUADRATIC:
        	 width_factor = (float)options.x / original.getWidth();
         	 height_factor = (float)options.x / original.getHeight();
             factor = Math.min(width_factor, height_factor);
             
             newWidth = (int) (original.getWidth()  * factor);
             newHeight = (int) (original.getHeight() * factor);
        	break;
        case SCALE_STRETCH:
        	newWidth = (int) options.x;
            newHeight = (int) options.y;
            factor = newWidth / (float)original.getWidth();
            factor = newHeight / (float)original.getHeight();
        	break;	
        	
        // Scales the shorter side to x: x=150 gives factor 0.5 and 200x150.
        case SCALE_SHORT_EDGE:
        	int bigEdge = Math.min(original.getHeight(), original.getWidth());
        	factor = options.x / (float)bigEdge;
        	
        	newWidth = (int) (original.getWidth()  * factor);
            newHeight = (int) (original.getHeight() * factor);
        	break;
        	
        // Scales the longer side to x: x=200 gives 0.5 and 200x150.
        case SCALE_LONG_EDGE:
        	bigEdge = Math.max(original.getHeight(), original.getWidth());
        	factor = options.x / (float)bigEdge;
        	
        	newWidth = (int) (original.getWidth()  * factor);
            newHeight = (int) (original.getHeight() * factor);
        	break;
        	
        // The pixel count grows with the square of the factor, hence the square root: 120000
        // pixels towards x=30000 gives 1/sqrt(4)=0.5 and 200x150.
        case SCALE_PIXEL:
        	float nowPixel = original.getHeight() * original.getWidth();
        	float newPixel = (float)options.x;
        	
        	factor = 1 / (float)(Math.sqrt(nowPixel / newPixel));
        	newWidth = (int) (original.getWidth()  * factor);
            newHeight = (int) (original.getHeight() * factor);
        	break;
        	
        // Same as SCALE_PIXEL with four bytes per pixel: 480000 bytes towards x=120000 again gives
        // 0.5 and 200x150.
        case SCALE_BYTES_8888:
        	nowPixel = original.getHeight() * original.getWidth() * 4;
        	newPixel = (float)options.x;
        	
        	factor = 1 / (float)(Math.sqrt(nowPixel / newPixel));
        	newWidth = (int) (original.getWidth()  * factor);
            newHeight = (int) (original.getHeight() * factor);
        	break;
        	
		default:
			throw new RuntimeException("scaleMode is unkown " + options.getScale());			
        }
        
        // Reverts only when both sides grew: fitting 100x100 into 200x300 gives 200x200, which
        // becomes 100x100 here, while custom factors 2 and 0.5 grow one side only and are kept.
        if (options.enlargementAllowed == false &&
        		(original.getWidth() < newWidth && original.getHeight() < newHeight))
        {
        	newWidth = original.getWidth();
        	newHeight = original.getHeight();
        }	
         
        return new Dimension(newWidth, newHeight);
	}
}
