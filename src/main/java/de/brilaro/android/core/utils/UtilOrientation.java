/*
 * Reports the device's current screen orientation as an ActivityInfo constant and answers whether
 * a given orientation leaves room for the status bar. getCurrentOrientation reads the display
 * rotation and the resource configuration, uses them to tell whether rotation 0 is a portrait or a
 * landscape pose, and maps the rotation through rotationToOrientation, shifting it a quarter turn
 * first for landscape-natural displays. A class-wide device flag can then swap the two landscape
 * results. isDeviceInLandscapeMode builds on getCurrentOrientation.
 */
package de.brilaro.android.core.utils;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.view.Surface;
import android.view.WindowManager;

import de.brilaro.android.core.R;
import de.brilaro.android.core.api.API;
import de.brilaro.android.core.api.Devices;
import de.brilaro.android.core.ui.UIProperties;

/**
 * Utility methods for handling different android display orientations
 */
public class UtilOrientation {
   
   /**
    * Evaluated once when the class loads; when true, getCurrentOrientation swaps LANDSCAPE and
    * REVERSE_LANDSCAPE after the rotation mapping.
    */
   private static final boolean mScreenOrientation_SwapLandscape = Devices.Bug.INVERTED_DEVICEORIENTATION_LANDSCAPEMODE.isAffected();
   
   /**
    * Returns true if the window decoration (StatusBar) can be seen on the current orientation defined by the
    * resource configuration (statusbar_invisible)
    */
   public static boolean isOrientationFittingForStatusBar(Context context) {
      // The result follows whichever resource qualifier set is active, so it changes with the
      // configuration rather than being computed here.
      return !context.getResources().getBoolean(R.bool.statusbar_invisible);
   }
   
   public static boolean isOrientationFittingForStatusBar(int screenOrientation) {
      // Only a landscape request (plain, reverse or sensor) on a smartphone-class screen yields
      // false; every other combination yields true.
      if (isRequestedOrientationLandscape(screenOrientation) && UIProperties.IsScreenSmarphone())
         return false;
      return true;
   }
   
   /**
    * Returns true if the current orientation of the device is a landscape one
    */
   @SuppressWarnings("deprecation")
   public static boolean isDeviceInLandscapeMode(Context context) {
      int orientation;
      orientation = getCurrentOrientation(context);
      
      // getCurrentOrientation never produces SENSOR_LANDSCAPE itself, so in practice this matches
      // the two fixed landscape values.
      if (orientation == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
            || orientation == ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE
            || orientation == ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE) {
         return true;
         
      }
      return false;
   }
   
   @SuppressWarnings("deprecation")
   public static int getCurrentOrientation(Context context) {
      int orientation = 0;
      WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
      // Without a WindowManager the rotation is taken as ROTATION_0.
      int rotation = windowManager != null ? windowManager.getDefaultDisplay().getRotation() : 0;
      
      // Example: a landscape-natural tablet held normally reports ROTATION_0 with a landscape
      // configuration, so the check fails and ROTATION_0 is shifted to ROTATION_90, which maps to
      // LANDSCAPE.
      if (checkIfRotation0IsPortrait(context, windowManager))
         orientation = rotationToOrientation(rotation);
      else
         orientation = rotationToOrientation(shiftRotation(rotation));
      
      if (mScreenOrientation_SwapLandscape) {
         if (orientation == ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE)
            orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
         else if (orientation == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE)
            orientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
      }
      return orientation;
   }
   
   private static boolean checkIfRotation0IsPortrait(Context context, WindowManager windowManager) {
      int rotation = windowManager.getDefaultDisplay().getRotation();
      int orientation = context.getResources().getConfiguration().orientation;
      // Rotation 0 is portrait exactly when the configuration and the rotation agree: portrait at
      // 0 or 180 degrees, or landscape at 90 or 270 degrees.
      return (orientation == Configuration.ORIENTATION_PORTRAIT && (rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180))
            || (orientation == Configuration.ORIENTATION_LANDSCAPE && (rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270));
   }
   
   public static int rotationToOrientation(int rotation) {
      // Only on this branch are the reverse orientations distinguished; otherwise 90 and 270 both
      // give LANDSCAPE and 0 and 180 both give PORTRAIT.
      if (API.isGingerbread()) {
         switch (rotation) {
            case Surface.ROTATION_0:
               return ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
            case Surface.ROTATION_90:
               return ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
            case Surface.ROTATION_180:
               return ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
            case Surface.ROTATION_270:
               return ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
         }
         // Any unknown rotation value falls back to PORTRAIT.
         return ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
      } else {
         if (rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180) {
            return ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
         } else {
            return ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
         }
      }
      
   }
   
   public static boolean isRequestedOrientationLandscape(int requestedOrientation) {
      return requestedOrientation == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
            || requestedOrientation == ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE
            || requestedOrientation == ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE;
   }
   
   /* shift the rotation to get the corresponding one rotation to the right */
   private static int shiftRotation(int rotation) {
      switch (rotation) {
         case Surface.ROTATION_0:
            return Surface.ROTATION_90;
         case Surface.ROTATION_90:
            return Surface.ROTATION_180;
         case Surface.ROTATION_180:
            return Surface.ROTATION_270;
         case Surface.ROTATION_270:
            return Surface.ROTATION_0;
      }
      
      // Any value outside the four Surface constants maps to ROTATION_0.
      return Surface.ROTATION_0;
   }
   
}
