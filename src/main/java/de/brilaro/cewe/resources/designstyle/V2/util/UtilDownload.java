package de.brilaro.cewe.resources.designstyle.V2.util;

import de.brilaro.cewe.resources.designstyle.V2.model.DesignStyleV2;
import de.brilaro.cewe.resources.dlp.DLCManager;
import de.brilaro.cewe.resources.dlp.DLCManager.DLCManagerException;
import de.brilaro.core.concurrent.Forked;
import de.brilaro.core.log.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

/** This util class provides functionalities, which download necessary files for the style */
@SuppressWarnings("WeakerAccess")
public class UtilDownload {
  
  /** Errorcallback, which will be called every time a file could not be loaded from the dlc manager. */
  public interface ErrorCallback {
    /**
     * 
     * @param type - file type (layoutcollection, clipart etc.)
     * @param resource - resource name
     * @param t - Exception
     */
    void onError(String type, String resource, Throwable t);
  }
  
  /**
   * Switches the per-file debug and error logging of every download job.
   */
  protected static boolean sVerbose = true;
  
  // --------------------------------------------------------------------------------------------------------------------

  private static Forked.Job dlcFuture(final AtomicReference<DLCManagerException> firstEx, final boolean failFatal,
                                      final DLCJob job) {
    // Wraps a download so that its DLCManagerException is recorded instead of thrown. Only the
    // first failure across all jobs is kept; compareAndSet drops later ones.
    return () -> {
      try {
        job.run();
      } catch(DLCManagerException ex) {
        firstEx.compareAndSet(null, ex);
        // A fatal job leaves as an InterruptedException, not the DLCManagerException. The cause
        // stays in firstEx for the caller to rethrow.
        if (failFatal) throw new InterruptedException();
      }
    };
  }
  interface DLCJob {
    void run() throws DLCManagerException, InterruptedException;
  }

  // --------------------------------------------------------------------------------------------------------------------
  
  /**
   * Downloads all necessary files for a style
   * @param dlcManager
   * @param style
   * @param parallelDownloads number of parallel downloads
   * @throws InterruptedException, when an exception occurs in Forked
   * @throws DLCManagerException, when DLCManager could not download files
   */
  public static void downloadStyleDependencies(final DLCManager dlcManager, 
    final DesignStyleV2 style, int parallelDownloads,
    final ErrorCallback callback) 
    throws InterruptedException, DLCManagerException{
    /*
     * download everything required, if something fails we stop fast
     */
    List<Forked.Job> questions = new ArrayList<>(16);
    // Shared by all jobs. It holds the first DLCManagerException from any of them, or null when
    // every file loaded.
    final AtomicReference<DLCManagerException> firstEx = new AtomicReference<>();
    
    String[] layoutCollections = style.gatherRequiredLayoutCollections(null);
    for (final String layouts : layoutCollections) {
      questions.add(dlcFuture(firstEx, true, () -> {
        try {
          dlcManager.getLayoutCollection(layouts);
          if (sVerbose) Log.d(UtilDownload.class, "Loaded layoutCollection " + layouts);
        } catch(Exception e) {
          if (sVerbose) Log.e(UtilDownload.class, "Failed layoutCollection " + layouts);
          if (callback != null) {
            callback.onError("layoutCollection", layouts, e);
          }
          // By precise rethrow, e can only be a DLCManagerException, an InterruptedException or an
          // unchecked exception. Only the first kind is recorded in firstEx. The other categories
          // wrap every Throwable instead.
          throw e;
        }
      }));
    }
    
    String[] cliparts = style.gatherRequiredCliparts();
    for (final String cp : cliparts) {
      questions.add(dlcFuture(firstEx, true, () -> {
        try {
          dlcManager.getClipart(cp).await().get();
          if (sVerbose) Log.d(UtilDownload.class, "Loaded clipart " + cp);
        } catch(Throwable t) {
          if (sVerbose) Log.e(UtilDownload.class, "Failed clipart " + cp, t);
          if (callback != null) {
            callback.onError("clipart", cp, t);
          }
          // Every Throwable, including an interruption from await or get, is wrapped so that it
          // reaches firstEx.
          throw new DLCManagerException(t);
        }
      }));
    }

    String[] passepartouts = style.gatherRequiredPassepartouts();
    for (final String pp : passepartouts) {
      questions.add(dlcFuture(firstEx, true, () -> {
        try {
          // Passepartouts are fetched through the clipart call.
          dlcManager.getClipart(pp).await().get();
          if (sVerbose) Log.d(UtilDownload.class, "Loaded passepartout " + pp);
        } catch(Throwable t) {
          if (sVerbose) Log.e(UtilDownload.class, "Failed passepartout " + pp, t);
          if (callback != null) {
            callback.onError("passepartout", pp, t);
          }
          throw new DLCManagerException(t);
        }
      }));
    }
  
    String[] fonts = style.gatherRequiredFonts();
    for (final String font : fonts) {
      // Fonts are not fatal. A failed font does not end the job early, but its exception is still
      // recorded and, if it came first, thrown below.
      questions.add(dlcFuture(firstEx, false, () -> {
        try {
          dlcManager.ensureFont(font).await().get();
          if (sVerbose) Log.d(UtilDownload.class, "Loaded font " + font);
        } catch(Throwable t) {
          if (sVerbose) Log.e(UtilDownload.class, "Failed font " + font, t);
          if (callback != null) {
            callback.onError("font", font, t);
          }
          throw new DLCManagerException(t);
        }
      }));
    }

    String[] backgrounds = style.gatherRequiredBackgrounds();
    for (final String background : backgrounds) {
      questions.add(dlcFuture(firstEx, true, () -> {
        try {
          dlcManager.getBackground(background).await().get();
          if (sVerbose) Log.d(UtilDownload.class, "Loaded background " + background);
        } catch(Throwable t) {
          if (sVerbose) Log.e(UtilDownload.class, "Failed background " + background, t);
          if (callback != null) {
            callback.onError("background", background, t);
          }
          throw new DLCManagerException(t);
        }
      }));
    }
    Forked.forked(questions, parallelDownloads);
    // When forked returns, the first recorded failure from any category is rethrown here. A font
    // failure alone therefore also makes this call fail.
    if (firstEx.get() != null) {
      throw firstEx.get();
    }
  }

  /**
   * Downloads all necessary files for a style
   * @param dlcManager
   * @param style
   * @param parallelDownloads number of parallel downloads
   * @throws InterruptedException, when an exception occurs in Forked
   * @throws DLCManagerException, when DLCManager could not download files
   */
  public static void downloadStyleDependencies(final DLCManager dlcManager, final DesignStyleV2 style,
                                               int parallelDownloads)
    throws InterruptedException, DLCManagerException{
    // A null callback skips error reporting. Every job checks for null before calling it.
    downloadStyleDependencies(dlcManager, style, parallelDownloads, null);
  }

}
