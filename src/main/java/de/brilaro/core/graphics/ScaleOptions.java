package de.brilaro.core.graphics;

import java.io.Serializable;

/**
 * Options defining how to scale graphics objects  
 */
@Deprecated
public class ScaleOptions implements Serializable
{
	/**
	 * Retain the aspect ratio, fit inside box defined by x and y
	 */
	@Deprecated
	public static final int SCALE_FIT_INSIDE = 0;
	
	/**
	 * Do not care about the aspect ratio, scale exactly to x and y dimension
	 */
	@Deprecated
	public static final int SCALE_STRETCH = 1;
	
	/**
	 * Retain the aspect ratio, make longer edge exactly x dimension 
	 */
	@Deprecated
	public static final int SCALE_LONG_EDGE = 2;
	
	/**
	 * Retain the aspect ratio, make shorter edge exactly x dimension 
	 */
	@Deprecated
	public static final int SCALE_SHORT_EDGE = 3;
	
	/**
	 * Retain the aspect ratio, resize so that it has about x pixel
	 */
	@Deprecated
	public static final int SCALE_PIXEL = 4;

	/**
	 * Retain the aspect ratio, fit inside the x box
	 */
	@Deprecated
	public static final int SCALE_MAXQUADRATIC = 5;	
	
	/**
	 * Retain the aspect ratio, fit inside box defined by x and y (rotates if needed)
	 */
	@Deprecated
	public static final int SCALE_FIT_INSIDE_ROTATE = 6;

	/**
	 * Retain the aspect ratio, resize so that it has about x 4byte pixel
	 */
	@Deprecated
	public static final int SCALE_BYTES_8888 = 7;
	
	/**
	 * Retain the aspect ratio, completely fill the box defined by x and y (doesn't guarantee
	 * that the whole region is filled, but atleast the smallest region has a size of the box defined
	 * by x and y)
	 */
	@Deprecated
	public static final int SCALE_CROP_INSIDE = 8;
	
	/**
	 * Use this mode if you use an factor with {@link ScaleOptions#x} and {@link ScaleOptions#y} to scale an image
	 */
	@Deprecated
	public static final int SCALE_CUSTOM = 9;
	
	/**
	 * Tells the implementation to use the size of the original and do not do any transformations
	 */
	@Deprecated
	public static final int SCALE_NONE = -1;
	
	/**
	 * The int modes mirror the deprecated constants above, so fromMode can translate old int
	 * callers.
	 */
	public static enum Scale
	{
		SCALE_NONE(-1),
		/**
		 * Retain the aspect ratio, fit inside box defined by x and y
		 */
		SCALE_FIT_INSIDE(0),
		
		/**
		 * Do not care about the aspect ratio, scale exactly to x and y dimension
		 */
		SCALE_STRETCH(1),
		
		/**
		 * Retain the aspect ratio, make longer edge exactly x dimension 
		 */
		SCALE_LONG_EDGE(2),
		
		/**
		 * Retain the aspect ratio, make shorter edge exactly x dimension 
		 */
		SCALE_SHORT_EDGE(3),
		
		/**
		 * Retain the aspect ratio, resize so that it has about x pixel
		 */
		SCALE_PIXEL(4),

		/**
		 * Retain the aspect ratio, fit inside the x quadratic box
		 */
		SCALE_MAXQUADRATIC(5),	
		
		/**
		 * Retain the aspect ratio, fit inside box defined by x and y (rotates if needed)
		 */
		SCALE_FIT_INSIDE_ROTATE(6),

		/**
		 * Retain the aspect ratio, resize so that it has about x 4byte pixel
		 */
		SCALE_BYTES_8888(7),
		
		/**
		 * Retain the aspect ratio, completely fill the box defined by x and y (doesn't guarantee
		 * that the whole region is filled, but at least the smallest region has a size of the box defined
		 * by x and y)
		 */
		SCALE_CROP_INSIDE(8),
		
		/**
		 * Use this mode if you use an factor with {@link ScaleOptions#x} and {@link ScaleOptions#y} to scale an image
		 */
		SCALE_CUSTOM(9),


		;


		/**
		 * Cached because values() returns a new array on each call.
		 */
		private static final Scale[] values = values();

		private final int mode;

		private Scale(int i)
		{
			this.mode = i;
		}

		public int getMode()
		{
			return mode;
		}

		/**
		 * Linear search. Returns null for a mode no constant carries, and calculateSize then fails
		 * on that null.
		 */
		public static Scale fromMode(int mode)
		{
			for (Scale s : values)
			{
				if (s.mode == mode)
				{
					return s;
				}
			}
			return null;
		}
	}

	/**
	 * Changing this breaks reading of previously serialized instances.
	 */
	private static final long serialVersionUID = 690618988181054540L;
	final Scale scale;
	/**
	 * Meaning depends on the mode: box size, scale factors for SCALE_CUSTOM, edge length, pixel
	 * count or byte count.
	 */
	final double x;
	final double y;
	
	final boolean enlargementAllowed;	
	private float rotationOffset = 0;

	
	/**
	 * One shared instance is returned by none(). No field is changed after construction, so
	 * callers share it without copying.
	 */
	private static final ScaleOptions NONE = new ScaleOptions(Scale.SCALE_NONE,0,0,false);

	/**
	 * @deprecated new code should use {@link ScaleOptions#ScaleOptions(de.brilaro.core.graphics.ScaleOptions.Scale, double, double, boolean, float)}
	 */
	@Deprecated
	public ScaleOptions(int scaleMode, double x, double y)
	{
		this.scale = Scale.fromMode(scaleMode);
		this.x = x;
		this.y = y;
		this.enlargementAllowed = true;
		this.rotationOffset = 0;
	}
	
	/**
	 * @deprecated new code should use {@link ScaleOptions#ScaleOptions(de.brilaro.core.graphics.ScaleOptions.Scale, double, double, boolean, float)}
	 */
	@Deprecated
	public ScaleOptions(int scaleMode, boolean enlargementAllowed, double x, double y)
	{
		this.scale = Scale.fromMode(scaleMode);
		this.enlargementAllowed = enlargementAllowed;
		this.x = x;
		this.y = y;
		this.rotationOffset = 0;
	}
	
	/**
	 * Leaves the rotation offset at 0.
	 */
	protected ScaleOptions(Scale scaleMode, double x, double y, boolean enlargementAllowed)
	{	
		this.scale = scaleMode;
		this.x = x;
		this.y = y;
		this.enlargementAllowed = enlargementAllowed;
		this.rotationOffset = 0;
	}

	public ScaleOptions(Scale scaleMode, double x, double y, boolean enlargementAllowed,float rotationOffset)
	{
		this.scale = scaleMode;
		this.x = x;
		this.y = y;
		this.enlargementAllowed = enlargementAllowed;
		this.rotationOffset = rotationOffset;
	}
	
	public static ScaleOptions scaleManually(double factorX, double factorY)
	{
		return new ScaleOptions(Scale.SCALE_CUSTOM, factorX, factorY, true);
	}
	
	public static ScaleOptions cropInside(Dimension targetArea)
	{
		return new ScaleOptions(Scale.SCALE_CROP_INSIDE, targetArea.getWidth(), targetArea.getHeight(), true);
	}
	
	public static ScaleOptions fitInside(Dimension targetArea)
	{
		return new ScaleOptions(Scale.SCALE_FIT_INSIDE, (double) targetArea.getWidth(), targetArea.getHeight(), true);
	}
	
	/**
	 * Sets the edge as both x and y, although calculateSize reads only x for this mode.
	 */
	public static ScaleOptions maxQuadratic(int targetQuadraticAreaEdge)
	{
	   double quadEdge = targetQuadraticAreaEdge;
	   return new ScaleOptions(Scale.SCALE_MAXQUADRATIC, quadEdge, quadEdge, true);
	}

	public float getRotationOffset() {
		return rotationOffset;
	}

	public static ScaleOptions none()
	{
		return NONE;
	}
	
	public Scale getScale()
	{
		return scale;
	}

	@Deprecated
	public int getScaleMode()
	{
		return scale.getMode();
	}

	public boolean isEnlargementAllowed()
	{
		return enlargementAllowed;
	}

	public double getX()
	{
		return x;
	}
	
	public double getY()
	{
		return y;
	}
	
	/**
	 * %.2f formats with the default locale, so the decimal separator can vary.
	 */
	public String toString()
	{
		return String.format("Mode: %s x: %.2f y: %.2f", scale.name(), x, y);
	}

}
