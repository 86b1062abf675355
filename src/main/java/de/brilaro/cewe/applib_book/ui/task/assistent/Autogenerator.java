/*
 * Builds photo books from assistant settings and renders small preview bitmaps of them, running
 * each job as a progress-reporting task submitted to Globals.UIExecutor. generatePreview trims the
 * photo selection to a five-page sample, runs autoGenerateProject without full generation, renders
 * the resulting hidden book into a bitmap and then removes that book from the workspace.
 * autoGenerateProject creates the workspace project and, for full generation only, builds image
 * previews in parallel and asks the user when some photos fail. It then derives wizard items and
 * lays out the book, removing any partial book on failure or abort. Progress is reported as a 0..1
 * fraction split into sub-intervals, and ErrorCallback reports download failures whose cause chain
 * mentions 404.
 */
package de.brilaro.cewe.applib_book.ui.task.assistent;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;

import de.brilaro.android.core.concurrent.main;
import de.brilaro.android.core.ui.TextRes;
import de.brilaro.android.core.ui.dialogs.Dialog;
import de.brilaro.android.core.ui.dialogs.Dlg;
import de.brilaro.cewe.applib.book.R;
import de.brilaro.cewe.applib.core.Globals;
import de.brilaro.cewe.applib.core.modules.CWMWorkspace;
import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.applib.core.ui.task.ProjectSpecifics;
import de.brilaro.cewe.applib.core.ui.task.assistent.model.InfoAssistent;
import de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.render.PPE_Cewe;
import de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.render.previews.ImagePreviews;
import de.brilaro.cewe.applib.core.utils.PerfCtr;
import de.brilaro.cewe.book.BookAssistent;
import de.brilaro.cewe.book.CWProjectBook;
import de.brilaro.cewe.book.cluster.model.WizardImageItem;
import de.brilaro.cewe.cart.UtilCheck;
import de.brilaro.cewe.resources.designstyle.V2.model.DesignStyleV2;
import de.brilaro.cewe.resources.designstyle.V2.util.UtilDownload;
import de.brilaro.cewe.resources.dlp.DLCManager;
import de.brilaro.cewe.resources.module.CWMResources;
import de.brilaro.cewe.xtci.EntityNotFoundException;
import de.brilaro.core.concurrent.FutureProgressCallback;
import de.brilaro.core.concurrent.ListenableFuture;
import de.brilaro.core.concurrent.ListenableFutureTask;
import de.brilaro.core.concurrent.ListenableProgressFuture;
import de.brilaro.core.concurrent.PostFutureCallback;
import de.brilaro.core.concurrent.ProgressCallable;
import de.brilaro.core.lang.ComposedProgress;
import de.brilaro.core.lang.ProgressCallback;
import de.brilaro.core.lang.RefBoolean;
import de.brilaro.core.log.Log;
import de.brilaro.projectmanager.meta.DTProjectStatus;
import de.brilaro.wdg.android.AndroidBitmap;
import de.brilaro.wdg.android.AndroidGraphics;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.LoggerFactory;

import std.concurrent.AsyncErr;
import std.concurrent.Exec;
import std.concurrent.ExecutorService;
import std.concurrent.Task;
import std.datasource.DataSource;
import std.datasource.abstractions.dao.Id;
import std.datasource.abstractions.dao.Path;

public class Autogenerator {

    /**
     * Works on a new InfoAssistent built from settings, whose selection and page count are then
     * replaced for the sample. Generation is mapped to 0..0.7 of the progress and rendering to
     * 0.7..1. Returns null when the thread is interrupted or generation yields no book.
     */
    public static ListenableProgressFuture<Float, Bitmap> generatePreview(final UIController uiController, InfoAssistent settings, final int width, final int height) {
        final InfoAssistent copy = new InfoAssistent(settings);
        return Globals.UIExecutor.submit(new ProgressCallable<Float, Bitmap>() {
            @Override
            public Bitmap call() throws Exception {
                // reduce selected photos for preview
                float photosPerPage = Math.max(1, (float) copy.getSelectedPhotos().size() / copy.getNumTotalPages());
                // Keeps about five pages' worth of photos plus one, capped by the selection size.
                // For 100 photos on 20 pages with a maximum of 4 per page: photosPerPage is 5,
                // min(4, 5) * 5 + 1 = 21, and min(21, 100) keeps the first 21. For 3 photos on 20
                // pages the rate 0.15 is raised to 1, giving 6, which is capped to 3.
                int photosPerPageReduced = Math.min((int) (Math.min(copy.getMaxPhotosPerPage(), photosPerPage) * 5 + 1), copy.getSelectedPhotos().size());
                List<Id> selectedPhotosReduced = new ArrayList<>(photosPerPageReduced);
                for (int i = 0; i < photosPerPageReduced; i++) {
                    selectedPhotosReduced.add(copy.getSelectedPhotos().get(i));
                }
                copy.setSelectedPhotos(selectedPhotosReduced);
                // The page count matches the five-page factor used for the photo count above.
                copy.setNumTotalPages(5);
                // An interrupt before generation starts yields a null bitmap rather than an
                // exception.
                if (Thread.currentThread().isInterrupted()) {
                    return null;
                }
                AndroidBitmap bitmap = null;
                ListenableFuture<CWProjectBook> future = null;
                CWProjectBook book = null;
                try {
                    // Sub-generation progress (0..1) is scaled onto the first 70 percent of this
                    // task's progress.
                    ProgressCallback<Float> generatorProgress = ComposedProgress.interval(this, 0f, 0.7f);
                    // Passing false creates a hidden project with no image-preview building and no
                    // user dialogs.
                    future = autoGenerateProject(uiController, copy, false);
                    // Progress is forwarded only when the future is a ListenableFutureTask;
                    // otherwise the bar skips from 0 straight to the rendering range.
                    if (future instanceof ListenableFutureTask) {
                        ((ListenableFutureTask<Float, CWProjectBook>) future).addCallbackProgress(new FutureProgressCallback<Float, CWProjectBook>() {
                            @Override
                            public void onProgressUpdate(Float progress) {
                                generatorProgress.notifyProgress(progress);
                            }

                            @Override
                            public void onFailure(Throwable t) {

                            }

                            @Override
                            public void onSuccess(CWProjectBook result) {

                            }
                        });
                    }
                    // Blocks this task until generation finishes; the result can be null, for
                    // example when no photos remain.
                    book = future.get();
                } catch (Throwable e) {
                    // On failure or interrupt, a callback is registered that removes the book once
                    // the generator completes or is cancelled, so the hidden project does not stay
                    // in the workspace. The generator is then cancelled and the error is rethrown.
                    if (future != null) {
                        future.addCallback(new PostFutureCallback<CWProjectBook>() {
                            @Override
                            protected void onCompleted(CWProjectBook result) {
                                super.onCompleted(result);
                                uiController.getCEWE().getModule(CWMWorkspace.class).getWorkspace().remove(result.getId());
                            }

                            @Override
                            protected void onCancelled(CWProjectBook result) {
                                super.onCancelled(result);
                                // A cancelled generation may not have created a book, so the null
                                // result is skipped.
                                if (result != null) {
                                    uiController.getCEWE().getModule(CWMWorkspace.class).getWorkspace().remove(result.getId());
                                }
                            }
                        });
                        future.cancel(true);
                    }
                    throw e;
                }
                // No book means nothing to render and nothing to clean up.
                if (book == null) {
                    return null;
                }
                Log.d(Autogenerator.class, "Rendering preview");
                // The finally block removes the hidden book whether rendering succeeds or throws;
                // only the bitmap outlives it.
                try {
                    PPE_Cewe renderer = ProjectSpecifics.createProductPreviewEngine(uiController, null, book);
                    bitmap = AndroidBitmap.create(width, height);
                    renderer.render(AndroidGraphics.getInstance().createCanvas(bitmap), width, height, ComposedProgress.interval(this, 0.7f, 1f));
                } finally {
                    uiController.getCEWE().getModule(CWMWorkspace.class).getWorkspace().remove(book.getId());
                }
                // An interrupt during rendering discards the bitmap and returns null.
                if (Thread.currentThread().isInterrupted()) {
                    return null;
                }
                notifyProgress(1f);
                return bitmap != null ? bitmap.unwrap() : null;
            }
        });
    }

    /**
     * Generates a book full product through assistent infos
     * @param uiController the ui controller for ui thread stuff
     * @param settings the assistent infos
     * @return a filled Cewe book
     * @throws EntityNotFoundException
     */
    public static ListenableProgressFuture<Float, CWProjectBook> autoGenerateProject(final UIController uiController, InfoAssistent settings) throws EntityNotFoundException {
        // Full generation: a normal, visible project with image previews and user dialogs.
        return autoGenerateProject(uiController, settings, true);
    }

    /**
     * Generates a book through assistent infos
     *
     * @param uiController   the ui controller for ui thread stuff
     * @param settings       the assistent infos
     * @param fullGeneration true for a full generation, otherwise false. False creates a hidden
     *                       project without image previews and user dialogs
     * @return a filled Cewe book
     * @throws EntityNotFoundException
     */
    public static ListenableProgressFuture<Float, CWProjectBook> autoGenerateProject(final UIController uiController, InfoAssistent settings, final boolean fullGeneration) throws EntityNotFoundException {
        // Face detection is switched off through the static config setter before the task is
        // submitted.
        BookAssistent.AutoGeneratorConfig config = new BookAssistent.AutoGeneratorConfig();
        config.bUseFaceDetection = false;
        BookAssistent.setAutoGeneratorConfig(config);
        int photoCount = settings.getSelectedPhotos().size();
        int pageCount = settings.getNumTotalPages();
        int photosPerPage = settings.getMaxPhotosPerPage();
        Log.d(Autogenerator.class, "Generating book: " + photoCount + "/" + pageCount + " <" + photosPerPage);
        // copy refers to settings itself, not to a new InfoAssistent, so the steps below work on
        // the caller's object.
        final InfoAssistent copy = settings;
        return Globals.UIExecutor.submit(new ProgressCallable<Float, CWProjectBook>() {
            @Override
            public CWProjectBook call() throws Exception {
                CWProjectBook book = null;
                try {
                    // Drops photos from the end until at most maxPhotosPerPage * numTotalPages
                    // remain. For example, 4 per page on 20 pages allows 80, so with 95 selected
                    // the last 15 are removed and the order of the rest is kept.
                    int maxPhotos = copy.getMaxPhotosPerPage() * copy.getNumTotalPages();
                    while (copy.getSelectedPhotos().size() > maxPhotos) {
                        copy.getSelectedPhotos().remove(copy.getSelectedPhotos().size() - 1);
                    }
                    DLCManager m = uiController.getCEWE().getModule(CWMResources.class).getFactory().getDlcManager();
                    DesignStyleV2 designStyle = m.getDesignStyle(copy.getStyle());
                    // A failure to ensure style previews is only logged; generation continues
                    // without them.
                    try {
                        m.ensureDesignStylePreviews(copy.getStyle());
                    } catch (DLCManager.DLCManagerException | InterruptedException e) {
                        LoggerFactory.getLogger(Autogenerator.class).error("Could not ensure previews", e);
                    }
                    // Download errors go to ErrorCallback, which shows a message only for 404
                    // causes.
                    UtilDownload.downloadStyleDependencies(m, designStyle, 4, new ErrorCallback(uiController.getContext()));
                    final int fillthreads = UtilCheck.NUM_CHECK_THREADS;

                    TreeMap<String, BookAssistent.PhotoEntry> map = new TreeMap<>();
                    // Hidden status for preview runs, normal status for full generation; get()
                    // blocks until the project exists.
                    std.Result<CWProjectBook, ?> future = uiController.getCEWE().getModule(CWMWorkspace.class).getWorkspace().create(CWProjectBook.class, copy.getTitle(), fullGeneration ? DTProjectStatus.ProjectStatus.Normal : DTProjectStatus.ProjectStatus.Hidden);
                    book = future.get();
                    // Each interrupt check turns the thread's interrupt flag into an
                    // InterruptedException, so the outer catch removes the partial book.
                    if (Thread.currentThread().isInterrupted()) {
                        throw new InterruptedException();
                    }
                    {
                        // Set when waiting for the preview tasks fails, so worker loops stop at
                        // their next photo.
                        final AtomicBoolean aborted = new AtomicBoolean(false);
                        float initProgress = 0;
                        if (fullGeneration) {
                            // Image previews take the first 70 percent of the progress in full
                            // generation.
                            ProgressCallback<Float> progressCallback = ComposedProgress.interval(this, 0, 0.7f);

                            final ExecutorService pool = Exec.newFixedThreadPool(fillthreads, new ThreadFactory() {

                                // Worker threads are grouped under the main looper thread's group
                                // and share one name.
                                ThreadGroup group = new ThreadGroup(Looper.getMainLooper().getThread().getThreadGroup(), "autogen");

                                @Override
                                public Thread newThread(Runnable r) {
                                    return new Thread(group, r, "book-autogenerator");
                                }
                            });
                            final CWProjectBook previewBook = book;
                            final ImagePreviews previews = ImagePreviews.create(book.getData(), Path.create("previews"));
                            // Captured so workers can stop when the generating thread is
                            // interrupted.
                            final Thread thread = Thread.currentThread();
                            ArrayList<Task<?>> tasks = new ArrayList<>(128);
                            final AtomicInteger count = new AtomicInteger(0);
                            // Ceiling division of the photos over the pool threads, capped at 50
                            // per task. With 130 photos and 4 threads, parts is 33, giving the
                            // ranges [0,33), [33,66), [66,99) and [99,130). With 400 photos the
                            // cap of 50 yields 8 tasks. With no photos the step is 0, but the loop
                            // condition is false at once.
                            final int parts = (copy.getSelectedPhotos().size() + (fillthreads - 1)) / fillthreads;
                            final int maxNumPartsPerTask = Math.min(50, parts);
                            for (int i = 0; i < copy.getSelectedPhotos().size(); i += maxNumPartsPerTask) {
                                final int first = i;
                                final int last = Math.min((i + maxNumPartsPerTask), copy.getSelectedPhotos().size());
                                Task<?> task = Task.create(pool, () -> {
                                    // Each task handles its whole range inside a single execution
                                    // on the preview data source.
                                    previews.getPreviewSource().execute(DataSource.IsolationLevel.Default, t -> {
                                        for (int j = first; j < last; j++) {
                                            // Checked before every photo, so an interrupt or abort
                                            // leaves the rest of the range unprocessed.
                                            if (thread.isInterrupted() || aborted.get()) {
                                                return std.Result.none();
                                            }
                                            previews.addOrUpdatePreviewOf(t, previewBook.getDSPool(), copy.getSelectedPhotos().get(j));
                                            // The lock keeps the shared count and the progress
                                            // notifications in step across tasks; progress is the
                                            // number of photos processed so far divided by the
                                            // selection size.
                                            synchronized (count) {
                                                progressCallback.notifyProgress(count.incrementAndGet() * 1f / copy.getSelectedPhotos().size());
                                            }
                                        }
                                        return std.Result.none();
                                    });
                                    return std.Result.none();
                                });
                                tasks.add(task);
                            }
                            // An already-completed task keeps the task list non-empty when no
                            // photo ranges were created.
                            tasks.add(Task.create(std.Result.none()));

                            std.Result<?, AsyncErr> res = null;
                            try {
                                // Waits for every task; an Interrupted error from the join is
                                // rethrown as InterruptedException.
                                res = Task.withAll(Exec.inBackground(), (results) -> {
                                    return std.Result.none();
                                }, tasks.toArray(new Task[tasks.size()])).await();
                                if (res.hasErr() && res.getErr().getType() == AsyncErr.AsyncErrType.Interrupted) {
                                    throw new InterruptedException();
                                }
                            } catch (Throwable e) {
                                // On any error the flag stops running loops and every task is
                                // interrupted before rethrowing.
                                aborted.set(true);
                                for (Task task : tasks) {
                                    task.interrupt();
                                }
                                throw e;
                            }
                            // After previews, the wizard-item interval below runs from 0.7 to 0.7
                            // and so reports no further movement; without full generation it spans
                            // 0..0.7.
                            initProgress = 0.7f;
                        }
                        if (Thread.currentThread().isInterrupted()) {
                            throw new InterruptedException();
                        }
                        Log.d(Autogenerator.class, "Generating wizard items");
                        ProgressCallback<Float> progressCallback = ComposedProgress.interval(this, initProgress, 0.7f);
                        progressCallback.notifyProgress(0f);
                        List<WizardImageItem> wizardImageItems;
                        // The wizard-item step is timed under "pc_items".
                        long pcToken = PerfCtr.startMeasure();
                        try {
                            wizardImageItems = book.getWizardItems(copy.getIdArticle(), copy.getTitle(), copy.getNumTotalPages(),
                                    designStyle,
                                    uiController.getGlobalVFSPool(),
                                    copy.getSelectedPhotos(),
                                    copy.getNumTotalPages(),
                                    copy.getMaxPhotosPerPage(),
                                    progressCallback
                                    , map);
                        } finally {
                            PerfCtr.stopMeasure("pc_items", pcToken);
                        }
                        if (Thread.currentThread().isInterrupted()) {
                            throw new InterruptedException();
                        }
                        // Photos that produced no wizard item; for example, 80 selected and 77
                        // items gives 3.
                        int failedImages = copy.getSelectedPhotos().size() - wizardImageItems.size();
                        if (fullGeneration && failedImages > 0) {
                            Log.d(Autogenerator.class, "User choice for " + failedImages + " missing items");
                            // Handshake with the UI: this thread holds result's lock while posting
                            // the dialog, and wait() releases it. A button handler therefore
                            // cannot notify before the wait has begun. The dialog is not
                            // cancelable, so only Ok or Cancel ends the wait.
                            final RefBoolean result = new RefBoolean(false);
                            synchronized (result) {
                                uiController.post(() -> {
                                    String text = String.format(uiController.getContext().getString(R.string.book_x_images_failed), failedImages);
                                    Dlg.buildMessage(uiController.getContext())
                                            .setMessage(TextRes.from(text))
                                            .addButtonOk((Dialog dialog) -> {
                                                synchronized (result) {
                                                    result.set(true);
                                                    result.notify();
                                                    dialog.dismiss();
                                                }
                                            }).addButtonCancel((Dialog dialog) -> {
                                                synchronized (result) {
                                                    result.set(false);
                                                    result.notify();
                                                    dialog.dismiss();
                                                }
                                            }).setCancelable(false).create().show();
                                });
                                result.wait();
                            }
                            // Cancel removes the book and returns null instead of throwing, so
                            // callers get no book and no error.
                            if (!result.get()) {
                                Log.d(Autogenerator.class, "Aborting due to user choice");
                                uiController.getCEWE().getModule(CWMWorkspace.class).getWorkspace().remove(book.getId());
                                return null;
                            }
                        }
                        if (Thread.currentThread().isInterrupted()) {
                            throw new InterruptedException();
                        }
                        // Layout needs at least one photo; otherwise the empty book is removed and
                        // null is returned.
                        if (copy.getSelectedPhotos().size() >= 1) {
                            Log.d(Autogenerator.class, "Layouting book");
                            // Layout takes the last 30 percent of the progress in both modes.
                            progressCallback = ComposedProgress.interval(this, 0.7f, 1f);
                            CWProjectBook.AutoGeneratorParams autoParams = copy.toAutoGeneratorParams()
                                    .setMetaMap(map)
                                    .setWizardImageItems(wizardImageItems)
                                    .setProgress(progressCallback)
                                    .setDesignStyle(designStyle);

                            book.autoGenerateProduct(autoParams);
                            if (Thread.currentThread().isInterrupted()) {
                                throw new InterruptedException();
                            }
                            Log.d(Autogenerator.class, "Generated book");
                        } else {
                            if (fullGeneration) {
                                // The empty-project message is shown only for full generation;
                                // preview runs stay silent.
                                main.run(() -> {
                                    Dlg.buildMessage(uiController.getContext())
                                            .setMessage(R.string.check_empty_project)
                                            .create().show();
                                });
                            }
                            uiController.getCEWE().getModule(CWMWorkspace.class).getWorkspace().remove(book.getId());
                            book = null;
                        }
                    }
                } catch (Throwable t) {
                    // Any failure, including an interrupt, removes the partial book, marks the
                    // current thread interrupted, prints the trace and rethrows the original
                    // throwable.
                    String exClass = t.toString();
                    Log.e(Autogenerator.class, "Caught " + exClass);
                    // on failure, remove the partially generated book
                    if (book != null) {
                        uiController.getCEWE().getModule(CWMWorkspace.class).getWorkspace().remove(book.getId());
                    }
                    Thread.currentThread().interrupt();
                    t.printStackTrace();
                    throw t;
                }
                return book;
            }
        });
    }

    /**
     * Download error handler that tells the user about missing style resources, using the context
     * given at construction.
     */
    public static class ErrorCallback implements UtilDownload.ErrorCallback {
        Context context;

        public ErrorCallback(
                final Context context) {
            this.context = context;
        }

        @Override
        public void onError(String name, String revision, Throwable t) {
            // Walks the cause chain until it ends or a throwable is its own cause, and stops at
            // the first message containing "404". For a wrapper whose cause says "HTTP 404", it
            // shows "Missing <name> <revision>" on the main looper. Errors without such a message
            // are ignored.
            Throwable last = null;
            while (t != null && t != last) {
                if (t.getMessage() != null && t.getMessage().contains("404")) {
                    new Handler(Looper.getMainLooper()).post(() -> Dlg.showMessage(context, String.format("Missing %s %s", name, revision)));
                    return;
                }
                last = t;
                t = t.getCause();
            }
        }
    }
}
