package de.brilaro.android.core.utils;

import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.MediaStore.Images.ImageColumns;

import de.brilaro.android.core.api.API;

import java.io.File;

/**
 * The following class is an implementation of best practices for handling MediaScanner Changes.
 * Applications that really creates a visible media file have to add and moreover remove them here.
 */
public class UtilsMediaScanner {

  /**
   * Adds the given files to the system media scanner with no callback object. Unfortunately,
   * because the MediaScanner is an Async Service, it should be taken care about that the context
   * will be still be up to date, even if it is finished later.
   */
  public static void add(Context app, File ... files) {
    // A null array is ignored, but a null element would throw.
    if (files == null) {
      return;
    }
    String[] paths = new String[files.length];
    for (int i = 0; i < files.length; i++) {
      paths[i] = files[i].getAbsolutePath();
    }
    // The application context is passed because the scan completes asynchronously, possibly after
    // the caller is finished. Null MIME types let the scanner infer them, and there is no
    // callback.
    MediaScannerConnection.scanFile(app.getApplicationContext(), paths, null, null);
  }

  /**
   * Rudeley tries to remove the entry in the media table, if the given file is recognized
   * and returns success if the deletion was processed.
   *
   * @param context the context
   * @param files   the Files to remove
   * @return true if all files were successfull recognized and removed into the database.
   */
  public static boolean remove(Context context, File ... files) {
    // Every file is tried even after a failure, and the result is false if any single removal
    // failed.
    boolean result = true;
    for (File f : files) {
      if (!remove(context, f)) {
        result = false;
      }
    }
    return result;
  }

  /**
   * Rudely tries to remove the entry in the media table, if the given file is recognized
   * and returns success if the deletion was processed.
   *
   * @param context the context
   * @param file    the File to remove
   * @return true if the media file has been found in the database and hopefully removed
   */
  public static boolean remove(Context context, File file) {
    // Only the external images table is searched, so other media types at the path are never
    // found.
    boolean result = false;
    String[] projection = { ImageColumns._ID };

    // match on the file path
    String selection = ImageColumns.DATA + "=?";
    String[] selectionArgs = new String[] { file.getAbsolutePath() };

    // query for the id
    Cursor cursor =
        context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection,
            selection, selectionArgs, null);
    if (cursor == null || cursor.getCount() == 0) {
      if (cursor != null) {
        cursor.close();
      }
      return false;
    }

    // move to first row
    cursor.moveToFirst();

    // get the id
    int id = cursor.getInt(cursor.getColumnIndex(ImageColumns._ID));
    cursor.close();
    Uri uri = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, id);
    int deleted = context.getContentResolver().delete(uri, null, null);
    if (deleted > 0) {
      result = true;
    }

    return result;
  }

  /**
   * Initiates a Media Scan Broadcast Intent, which is only a valid use case for older APIs below 19.
   */
  public static void scanAllImages(Context app) {
    // Sent only below KitKat; on newer versions this does nothing. Failures are swallowed.
    if (API.SDK_CURRENT < Build.VERSION_CODES.KITKAT) {
      try {
        Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_MOUNTED);
        Uri uri = Uri.parse("file://" + Environment.getExternalStorageDirectory());
        mediaScanIntent.setData(uri);
        app.sendBroadcast(mediaScanIntent);
      } catch (Exception ignore) {
      } // cannot make guarantee that the broadcast works as documented
    }
  }
}
