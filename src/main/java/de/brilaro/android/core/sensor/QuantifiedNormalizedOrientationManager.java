/*
 * Combines the first camera's mounting orientation with the display's current rotation into a
 * normalized angle of 0, 90, 180 or 270 degrees, and maps that angle to one of four portrait or
 * landscape constants. The constructor reads the camera information once, using fixed fallback
 * values on old SDKs or when there is no camera, and keeps the default display. Each call to
 * getNormalizedDegrees recomputes from the display's current rotation, so one instance follows
 * later rotations. getOrientation and toString are built on top of that angle.
 */
package de.brilaro.android.core.sensor;

import android.content.Context;
import android.hardware.Camera;
import android.view.Display;
import android.view.Surface;
import android.view.WindowManager;

import de.brilaro.android.core.api.API;
import de.brilaro.android.core.ui.UIProperties;

/**
 * <pre>
 * &#064;Override public void onConfigurationChanged(Configuration newConfig)
 * {
 *     super.onConfigurationChanged(newConfig);
 *     QuantifiedNormalizedOrientationManager o = new QuantifiedNormalizedOrientationManager(this);
 *     System.out.println("onConfigurationChanged " + o);
 * }
 * </pre>
 */
public class QuantifiedNormalizedOrientationManager
{
    public static final int ORIENTATION_PORTRAIT_NORMAL   = 1;
	public static final int ORIENTATION_PORTRAIT_INVERTED = 2;
	public static final int ORIENTATION_LANDSCAPE_NORMAL  = 3;
	public static final int ORIENTATION_LANDSCAPE_INVERTED= 4;

    private Context               mContext;
    /**
     * Camera sensor orientation in degrees as reported by CameraInfo, or the fallback of 270 or
     * 90.
     */
    private int                   mCamToNormalOrientation;
    private boolean               mFrontFacing;
    private Display               mDisplay;
    private int mNormalizedDegrees;

    public QuantifiedNormalizedOrientationManager(Context context)
	{
        mContext = context;
		// The short-circuit calls Camera.getNumberOfCameras only on SDK 9 or later, because the
		// API level 9 Camera API provides it.
		if ( API.SDK_CURRENT < 9 || Camera.getNumberOfCameras() < 1)
		{
			mFrontFacing = true;
			// Fallback assumes a front-facing camera, with 270 degrees on tablets and 90 on other
			// devices.
			mCamToNormalOrientation = UIProperties.IsScreenTablet()? 270 : 90;
		}
		else
		{
			Camera.CameraInfo c = new Camera.CameraInfo();
			// Only camera index 0 is consulted; a facing value of 1 is
			// CameraInfo.CAMERA_FACING_FRONT.
			Camera.getCameraInfo(0, c);
			mFrontFacing = (c.facing == 1);
			mCamToNormalOrientation = c.orientation;
		}
		
		WindowManager wm = (WindowManager)mContext.getSystemService(Context.WINDOW_SERVICE);
		mDisplay = wm.getDefaultDisplay();
	}

    /**
     * Computes mNormalizedDegrees from the camera angle and the surface angle. Front-facing
     * example: camera 270 and surface 90 give (270+90)%360 = 0, then (360-0)%360 = 0. Back-facing
     * example: camera 90 and surface 270 give (90-270+360)%360 = 180.
     */
    private void invalidate()
    {
        int normalizedDegrees = 0;
        int surfaceDegree = getSurfaceDegrees();
        if (mFrontFacing)
        {
            normalizedDegrees = (mCamToNormalOrientation + surfaceDegree) % 360;
            // Mirrors the angle for the front camera; the outer % 360 turns a result of 360 back
            // into 0.
            normalizedDegrees = (360 - normalizedDegrees) % 360;
        }
        else
        { // back-facing
            // Adding 360 keeps the operand non-negative, since Java's % keeps the dividend's sign;
            // for example, 0-270 becomes 90 instead of -270.
            normalizedDegrees = (mCamToNormalOrientation - surfaceDegree + 360) % 360;
        }

        mNormalizedDegrees = normalizedDegrees;
    }

    public int getSurfaceRotation()
    {
        return mDisplay.getRotation();
    }

    public int getSurfaceDegrees()
    {
        int surfaceRotation = getSurfaceRotation();
        int surfaceDegree = 0;
        // ROTATION_0, and any value not listed, leaves the angle at 0.
        switch (surfaceRotation)
        {
            case Surface.ROTATION_90:
                surfaceDegree = 90;
                break;
            case Surface.ROTATION_180:
                surfaceDegree = 180;
                break;
            case Surface.ROTATION_270:
                surfaceDegree = 270;
                break;
        }

        return surfaceDegree;
    }

    public int getNormalizedDegrees()
    {
        // Recomputed on every call, so the result reflects the display rotation at this moment.
        invalidate();
        return mNormalizedDegrees;
    }

    /**
     * Returns the orientation as a value in {@link #ORIENTATION_PORTRAIT_NORMAL}, {@link #ORIENTATION_PORTRAIT_INVERTED}, {@link #ORIENTATION_LANDSCAPE_NORMAL}, {@link #ORIENTATION_LANDSCAPE_INVERTED}
     */
    public int getOrientation()
    {
        int n = getNormalizedDegrees();
        // Any angle other than the four right angles ends in InternalError. For example, a back
        // camera at 90 with surface 0 gives 90, which maps to PORTRAIT_NORMAL.
        switch(n)
        {
            case 0:
                return ORIENTATION_LANDSCAPE_NORMAL;
            case 90:
                return ORIENTATION_PORTRAIT_NORMAL;
            case 180:
                return ORIENTATION_LANDSCAPE_INVERTED;
            case 270:
                return ORIENTATION_PORTRAIT_INVERTED;
            default:
                throw new InternalError();
        }
    }

    @Override
    public String toString()
    {
        // Each part of the string queries the display again rather than reusing the value switched
        // on here.
        switch(getOrientation())
        {
            case ORIENTATION_PORTRAIT_NORMAL:
                return "Surface.degree=" + getSurfaceDegrees() + ", normalizedDegrees=" + getNormalizedDegrees() + ", orientation=ORIENTATION_PORTRAIT_NORMAL";
            case ORIENTATION_PORTRAIT_INVERTED:
                return "Surface.degree=" + getSurfaceDegrees() + ", normalizedDegrees=" + getNormalizedDegrees() + ", orientation=ORIENTATION_PORTRAIT_INVERTED";
            case ORIENTATION_LANDSCAPE_NORMAL:
                return "Surface.degree=" + getSurfaceDegrees() + ", normalizedDegrees=" + getNormalizedDegrees() + ", orientation=ORIENTATION_LANDSCAPE_NORMAL";
            case ORIENTATION_LANDSCAPE_INVERTED:
                return "Surface.degree=" + getSurfaceDegrees() + ", normalizedDegrees=" + getNormalizedDegrees() + ", orientation=ORIENTATION_LANDSCAPE_INVERTED";
        }

        throw new InternalError();
    }
}
