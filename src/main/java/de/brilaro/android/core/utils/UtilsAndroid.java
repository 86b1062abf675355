package de.brilaro.android.core.utils;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.IBinder;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import de.brilaro.android.core.concurrent.main;
import de.brilaro.android.core.fragment.ActivityLaunchFailedException;
import de.brilaro.android.core.fragment.ActivityLaunchFragment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.UUID;
import java.util.zip.GZIPInputStream;

import std.annotations.NotInMain;

/**
 * Utility methods which are related to specific Android functionality.
 */
public class UtilsAndroid {

  public static void copyResourceToFile(Resources res, int id, File dst) throws IOException {
    copyResourceToFile(res, id, dst, false);
  }

  /**
   * Overwrites dst. When gzip is set, the raw resource is decompressed while copying.
   */
  public static void copyResourceToFile(Resources res, int id, File dst, boolean gzip)
      throws IOException {
    InputStream in = res.openRawResource(id);
    FileOutputStream out = null;
    try {
      if (gzip) {
        in = new GZIPInputStream(in);
      }
      out = new FileOutputStream(dst);
      byte[] buf = new byte[4096];
      int read;
      // read returns -1 at end of stream, which ends the loop.
      while ((read = in.read(buf)) > 0) {
        out.write(buf, 0, read);
      }
    } finally {
      in.close();
      if (out != null) {
        out.close();
      }
    }

  }

  /**
   * A convenience method for {@link #getRString(Resources, int, Object...)} with the context given
   * from the asscociated views resources.
   *
   * @param id   String id
   * @param args If not null or empty, a supplemental formatstage is passed.
   */
  public static String getRString(View view, int id, Object... args) {
    return getRString(view.getResources(), id, args);
  }

  public static String getRString(Context ctx, int id, Object... args) {
    return getRString(ctx.getResources(), id, args);
  }

  /**
   * A convenience method which formats the resource string with the given arguments, if any.
   */
  public static String getRString(Resources res, int id, Object... args) {
    // Without args the resource text is returned as-is, so a literal % is not interpreted. With
    // args it is formatted using the default locale.
    if (args == null || args.length == 0) {
      return res.getString(id);
    } else {
      return String.format(res.getString(id), args);
    }
  }

  /**
   * Returns true if a mobile connection is established and used.
   */
  public static boolean isConnectedMobile(Context context) {
    ConnectivityManager connectivityManager =
        (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
    // Only the active network is checked, so this is false while Wi-Fi is active even if mobile
    // data is also connected.
    return activeNetworkInfo != null && activeNetworkInfo.isConnected()
        && activeNetworkInfo.getType() == ConnectivityManager.TYPE_MOBILE;
  }

  /**
   * Returns true if a wifi connection is established and used.
   */
  public static boolean isConnectedWifi(Context context) {
    ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(
        Context.CONNECTIVITY_SERVICE);
    NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
    return activeNetworkInfo != null && activeNetworkInfo.isConnected()
        && activeNetworkInfo.getType() == ConnectivityManager.TYPE_WIFI;
  }

  /**
   * Activity is itself a ContextWrapper, so it must be tested first. Wrappers are unwrapped
   * recursively. An application context or any other non-wrapper yields null.
   */
  public static Activity getActivityContext(Context context) {
    if (context instanceof Activity) {
      return (Activity) context;
    } else if (context instanceof ContextWrapper) {
      return getActivityContext(((ContextWrapper) context).getBaseContext());
    }
    return null;
  }

  /**
   * Same as getActivityContext, but throws instead of returning null.
   */
  public static Activity contextToActivity(Context context) {
    Activity a = getActivityContext(context);
    if (a == null) {
      throw new ClassCastException("No Activity!");
    }
    return a;
  }

  /**
   * Closes the keyboard if opened.
   *
   * @param context the context which may has a running input service, usually the current
   *                Activity.
   * @param token   can be taken from any View
   * @return true if the keyboard was opened and is now closed, otherwise false.
   */
  public static boolean closeKeyboard(Context context, IBinder token) {
    InputMethodManager imm =
        (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
    return imm.hideSoftInputFromWindow(token, 0);
  }

  /**
   * Starts an Activity for a result and blocks until the result is delivered. For this, a
   * temporary Fragment is added to the contexts Activity on the main thread and removed
   * afterwards.
   *
   * @return the returned intent
   * @throws InterruptedException if the current thread is interrupted while waiting
   */
  @NotInMain
  public static Intent waitForActivity(Context context, Intent i, int requestCode)
      throws InterruptedException, ActivityLaunchFailedException {
    // Throws ClassCastException unless the context resolves to an AppCompatActivity.
    final AppCompatActivity activity = (AppCompatActivity) contextToActivity(context);
    ActivityLaunchFragment f = new ActivityLaunchFragment();
    // commitNow attaches the fragment before waiting starts. A random tag keeps concurrent calls
    // from colliding.
    main.run(() -> activity.getSupportFragmentManager().beginTransaction()
        .add(f, UUID.randomUUID().toString()).commitNow());
    try {
      return f.waitForActivityResult(i, requestCode);
    } finally {
      // Runs in finally, so the fragment is removed also on interruption or launch failure.
      main.run(() -> activity.getSupportFragmentManager().beginTransaction().remove(f).commitNow());
    }
  }

}
