/*
 * Lets the user shrink a photo selection to fit a chosen page count. setModel loads the article
 * and its default images per page, seeds the sliders and starts a background reduction. Slider
 * changes come back through onSlidersNewConfig and lead to new reductions and price updates. Each
 * reduction runs CWAssistant.filter over the selected ids, then setFiles stores the result and
 * rebuilds a list of all selected photos in which the dropped ones are grayed out. The shared
 * state sits in the DerivedData held by mData, which onSlidersNewConfig and setFiles replace with
 * edited copies under the view's lock; detaching interrupts the thread group the background jobs
 * are started with.
 */
package de.brilaro.cewe.applib_book.PhotoReduction;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.brilaro.wdg.Dimension;
import com.brilaro.wdg.ImageInfo;
import com.brilaro.wdg.UtilBitmap;

import de.brilaro.android.core.concurrent.main;
import de.brilaro.android.core.ui.mvw.widgets.MVW_BasicScrollList;
import de.brilaro.android.datasourceviewgetter.IDataSourceViewGetter;
import de.brilaro.android.filelist.FileList;
import de.brilaro.android.filelistview.IViewFileList;
import de.brilaro.android.filelistview.ViewFileListBuilder;
import de.brilaro.android.views.ViewImage2;
import de.brilaro.cewe.applib.book.R;
import de.brilaro.cewe.applib.book.R2;
import de.brilaro.cewe.applib.core.AbsApplicationCewe;
import de.brilaro.cewe.applib.core.ui.Asterisks;
import de.brilaro.cewe.applib.core.ui.Formatter;
import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.applib.core.ui.task.assistent.model.InfoAssistent;
import de.brilaro.cewe.applib.core.ui.views.LoadingFrame;
import de.brilaro.cewe.applib_book.utils.UtilPhotobook;
import de.brilaro.cewe.resources.ArticleProvider;
import de.brilaro.cewe.resources.CWResources;
import de.brilaro.cewe.xtci.EntityNotFoundException;
import de.brilaro.cewe.xtci.model.Article;
import de.brilaro.core.concurrent.Interrupt;
import de.brilaro.core.concurrent.ListeningExecutorService;
import de.brilaro.core.concurrent.ThreadUtils;
import de.brilaro.core.concurrent.TriggerCondition;
import de.brilaro.core.i18n.Money;
import de.brilaro.cwassistant.jni.CWAssistant;
import de.brilaro.cwassistant.jni.CWAssistantLib;
import de.brilaro.cwassistant.jni.CWAssistantResult;
import de.brilaro.cwassistant.support.BitmapProvider;
import de.brilaro.dsError.UtilDSError;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import std.Collections;
import std.Optional;
import std.datasource.DTO;
import std.datasource.abstractions.dao.DTId;
import std.datasource.abstractions.dao.Id;

/**
 * Lets the user choose a page count, reduces the selected photos to fit it and shows the reduced selection
 * together with the resulting price.
 */
public class ViewReducePhotos extends LoadingFrame {
    static {
        // Runs once at class initialisation, so the assistant library is loaded before any
        // instance can call CWAssistant.filter.
        CWAssistantLib.load();
    }

    @BindView(R2.id.selection_frame)
    LoadingFrame mSelectionFrame; // frame for photo-selection

    @BindView(R2.id.sliders)
    ViewPhotoReductionSliders mSliders;

    /**
     * Signalled by init once the layout is inflated and bound. onLoad and setOnClickDisclaimer
     * queue callbacks on it, and the jobs in setModel and setFiles block on it so they never reach
     * mSliders or mSelectionFrame while those are still null.
     */
    TriggerCondition mLoaded = new TriggerCondition(main::runNow);

    /**
     * Child group named after this class; the jobs of setModel, updatePriceText, startReducePhotos
     * and setFiles are started with it, so onDetachedFromWindow can interrupt all of them with one
     * call.
     */
    ThreadGroup mThreads = new ThreadGroup(Thread.currentThread().getThreadGroup(), ViewReducePhotos.class.getName());

    ViewGroup mContent;
    /**
     * The current reduction job; getUpdatedModel joins it so the returned model holds the finished
     * result.
     */
    Thread mReducer;

    protected Runnable mOnClickNext;
    /**
     * Snapshot of the article, page count, density and reduced photos. onSlidersNewConfig and
     * setFiles copy it before editing and then swap the reference, so a reader holding an older
     * instance does not see it change.
     */
    DerivedData mData = new DerivedData();

    /**
     * Job started by setModel; the next setModel hands it to ThreadUtils.switchThread as the job
     * being replaced.
     */
    Thread mSetter;

    IViewFileList mViewFileList;
    Thread mSetFiles;
    FileList mFileList;
    /**
     * Incremented by every setFiles call; a finished file list is shown only if the number its job
     * captured is still the latest, so a slower, older load cannot overwrite a newer list.
     */
    AtomicInteger mSetFilesSeq = new AtomicInteger();

    OnNewFiles mOnNewFiles;
    InfoAssistent mModel;

    /**
     * background job computing the price for the current page count
     */
    Thread mPriceCalc;

    public ViewReducePhotos(@NonNull Context context) {
        this(context, null);
    }

    public ViewReducePhotos(@NonNull Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ViewReducePhotos(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    protected void init() {
        // The slider callbacks are wired before mLoaded is signalled, so anything waiting on
        // mLoaded finds them in place.
        UIController.asyncViewInit(() -> {
            mContent = (ViewGroup) LayoutInflater.from(getContext()).inflate(R.layout.view_reduce_photos, this, false);
            ButterKnife.bind(this, mContent);
            mSliders.setOnConfigChanged(this::onSlidersNewConfig);
            mSliders.setOnClickActionButton(this::onClickNext);

            // Attaching the content is posted to the main thread because it changes the view
            // hierarchy.
            main.run(() -> switchToView(mContent, null));
            mLoaded.signal();
        });
    }

    public void onLoad(Runnable r) {
        mLoaded.then(r);
    }

    public void setOnClickDisclaimer(Runnable r) {
        // Deferred because mSliders stays null until the layout is bound.
        mLoaded.then(() -> mSliders.setOnClickDisclaimer(r));
    }

    /**
     * Clamps a value into the article's page range and rounds it up to the next step above the
     * minimum. With min 24, max 96 and step 2, an input of 31 gives 31-24=7 and ceil(7/2)*2=8, so
     * 32; 20 gives 24 and 120 gives 96. It reads mData.article, so setModel must have set it
     * first.
     */
    public int snapToValidPageCount(float numPhotos) {
        DerivedData data = mData;
        if (numPhotos < data.article.getMinPages()) {
            return data.article.getMinPages();
        }
        if (numPhotos > data.article.getMaxPages()) {
            return data.article.getMaxPages();
        }

        // round up to the next valid page step above the minimum
        numPhotos -= data.article.getMinPages();
        numPhotos = (int) (Math.ceil(numPhotos / data.article.getPageStep()) * data.article.getPageStep());

        return data.article.getMinPages() + (int) numPhotos;

    }

    /**
     * Stores the model at once, then loads the article data on a background job that replaces any
     * earlier setModel job and first waits until the layout is bound.
     */
    public synchronized void setModel(InfoAssistent assistent) {
        mModel = assistent;
        mSetter = ThreadUtils.switchThread(mThreads, mSetter, () -> {
            try {
                mLoaded.await();
            } catch (InterruptedException e) {
                return;
            }
            try {
                final DerivedData tmpData = new DerivedData();
                CWResources res = AbsApplicationCewe.getCeweResources(getContext());
                try {
                    tmpData.article = res.getArticleProvider().getArticleById(assistent.getIdArticle());
                    tmpData.defaultImagesPerPage = res.getConstructionManualsProvider().getConstructionManualPhotobook(assistent.getIdArticle()).getDesign().getAssistent().getImagesPerPage().getDefaultImages();
                    mData = tmpData; // needed by snapToValidPageCount

                    // Page count at the default density: 50 photos at 2.5 per page is 20, which is
                    // raised to a minimum of 24. A positive page count already stored in the model
                    // wins over this value.
                    int numPages = snapToValidPageCount(mModel.getSelectedPhotos().size() / tmpData.defaultImagesPerPage);
                    if (mModel.getNumTotalPages() > 0) {
                        numPages = mModel.getNumTotalPages();
                    }
                    // The upper slider limit assumes one photo per page, so 50 photos with a
                    // maximum of 96 allow 50 pages, snapped onto the step grid.
                    int maxPages = snapToValidPageCount(((float) mModel.getSelectedPhotos().size()) / 1.f);
                    int minPages = tmpData.article.getMinPages();
                    tmpData.numPages = numPages;

                    // Updating the sliders and starting the reduction run on the main thread under
                    // the view's lock, so onSlidersNewConfig cannot interleave with them.
                    main.run(() -> {
                        synchronized (ViewReducePhotos.this) {
                            mData = tmpData;
                            mSliders.setPageRange(minPages, maxPages, tmpData.article.getPageStep());
                            mSliders.setPageCount(tmpData.numPages);
                            updatePriceText(tmpData.numPages);
                            // The target photo count is the page count times the default images
                            // per page, rounded up; for example, 24 pages at 2.5 gives 60.
                            startReducePhotos((int) Math.ceil(tmpData.numPages * tmpData.defaultImagesPerPage));
                        }
                    });
                } catch (EntityNotFoundException e) {
                    // A missing article or construction manual ends the job with an unchecked
                    // exception.
                    throw new RuntimeException(e);
                }

            } catch (InterruptedException ignored) {
            }
        });
    }

    /**
     * Interruption is passed through unchanged so a superseded price job can stop; any other
     * failure is wrapped in a RuntimeException.
     */
    protected Money computePrice(int numPages) throws InterruptedException {
        CWResources res = AbsApplicationCewe.getCeweResources(getContext());
        ArticleProvider provider = res.getArticleProvider();
        try {
            return UtilPhotobook.computeArticlePrice(
                    provider, mModel.getIdArticle(), numPages);
        } catch (Exception e) {
            if (e instanceof InterruptedException) {
                throw (InterruptedException) e;
            }
            throw new RuntimeException(e);
        }

    }

    public void setOnClickNext(Runnable r) {
        mOnClickNext = r;
    }

    protected void onClickNext() {
        if (mOnClickNext != null) {
            mOnClickNext.run();
        }
    }

    protected void updatePriceText(int numPages) {
        // The price is computed and formatted off the main thread, and only the finished text is
        // posted to the sliders; an interrupted job posts nothing.
        mPriceCalc = ThreadUtils.switchThread(mThreads, mPriceCalc, () -> {
            try {
                Money price = computePrice(numPages);
                String txt = Formatter.formatMoney(getContext(), price, Asterisks.LEVEL_ONE);
                main.run(() -> {
                    mSliders.setPriceText(txt);
                });
            } catch (InterruptedException ignored) {

            }

        });
    }

    /**
     * Called by the sliders with their page count, photo count and whether to reduce now. A
     * changed page count replaces the given photo count with the density-based value.
     */
    protected void onSlidersNewConfig(int numPages, int numPhotos, boolean reduceNow) {
        synchronized (ViewReducePhotos.this) {
            boolean pageCountChanged = false;
            DerivedData data;
            synchronized (this) {
                data = mData;
                if (data.numPages != numPages) {
                    pageCountChanged = true;
                }
                // only if the number of pages changed, JUST the number may have changed
                // but not the number of photos
                if (pageCountChanged) {
                    data = new DerivedData(mData);
                    data.numPages = numPages;
                    mData = data;
                    // For example, 21 pages at 2.5 per page gives ceil(52.5)=53 photos, capped to
                    // 50 when only 50 are selected.
                    numPhotos = (int) Math.ceil(mData.defaultImagesPerPage * numPages);
                    if (numPhotos > mModel.getSelectedPhotos().size()) {
                        numPhotos = mModel.getSelectedPhotos().size();
                    }
                }
            }

            if (reduceNow) {
                // A reduction starts only when the wanted count differs from the current result,
                // so repeated events with the same count do nothing.
                if (data.reducedPhotos.size() != numPhotos) {
                    startReducePhotos(numPhotos);
                }
            }
            if (pageCountChanged) {
                // The price depends only on the page count, so it is recomputed only when that
                // count changed.
                updatePriceText(numPages);
            }

        }
    }


    /**
     * Shows the loading view and disables the action button until a result is stored. The model is
     * captured now, so the job works on the selection that is current at this call.
     */
    protected synchronized void startReducePhotos(final int numPic) {
        mSelectionFrame.switchToLoadingView();
        InfoAssistent assistentModel = mModel;
        mSliders.setActionButtonEnabled(false);
        mReducer = ThreadUtils.switchThread(mThreads, mReducer, () -> {
            try {
                // If the job is interrupted during this short pause, it ends before the costly
                // filter runs.
                Thread.sleep(50);
            } catch (InterruptedException ignored) {
                return; // dont perform more expensive work
            }
            // The filter takes ids as strings; its selected and cover results are parsed back into
            // Id values below.
            String[] in = new String[assistentModel.getSelectedPhotos().size()];
            for (int i = 0; i < in.length; i++) {
                Id id = assistentModel.getSelectedPhotos().get(i);
                in[i] = id.toString();
            }

            try {
                // BitmapProvider is given the application's VFS pool before filtering starts.
                BitmapProvider.setDataSourcePool(((AbsApplicationCewe) getContext().getApplicationContext()).getVFSPool());

                // Reduces the selection to numPic ids and passes twice the processor count. Errors
                // go through UtilDSError, and interruption surfaces as InterruptedException.
                CWAssistantResult res = UtilDSError.handleErrorsOrInterrupt(getContext(), () -> CWAssistant.filter(in, numPic, Runtime.getRuntime().availableProcessors() * 2));

                List<Id> ids = new ArrayList<>(res.getSelected().size());
                for (String str : res.getSelected()) {
                    ids.add(Id.parse(str).get());
                }

                // The selected ids are stored and the list is rebuilt before the action button is
                // enabled again.
                setFiles(ids, Collections.map(res.getCoverImages(), cover -> Id.parse(cover).get()));
                main.run(() -> mSliders.setActionButtonEnabled(true));
            } catch (InterruptedException ignored) {

            }

        });
    }

    /**
     * Reads whichever DerivedData is current, without taking the lock.
     */
    public int getCurrentNumPages() {
        return mData.numPages;
    }

    /**
     * Returns null before any model is set. Otherwise it blocks the calling thread until the
     * running reduction ends, then returns a copy of the model with the reduced photos, the chosen
     * page count, the cover photos and a per-page maximum of 10.
     */
    public InfoAssistent getUpdatedModel() throws InterruptedException {
        if (mModel == null) {
            return null;
        }
        if (mReducer != null) {
            mReducer.join();
        }
        synchronized (ViewReducePhotos.this) {
            InfoAssistent ass = new InfoAssistent(mModel);
            ass.setSelectedPhotos(mData.reducedPhotos);
            ass.setNumTotalPages(mData.numPages);
            ass.setMaxPhotosPerPage(10);
            ass.setCoverPhotos(mData.coverPhotos);
            return ass;
        }
    }

    public void setOnNewFileList(OnNewFiles onNewFiles) {
        mOnNewFiles = onNewFiles;
    }

    /**
     * Stores the new result in a fresh DerivedData and notifies mOnNewFiles on the main thread. It
     * then rebuilds the list on a background job that first ends the previous one.
     */
    protected synchronized void setFiles(final List<Id> files, final List<Id> coverImages) {
        final int seq = mSetFilesSeq.incrementAndGet();
        Thread oldJob = mSetFiles;
        // save with the files to show, the reduced and stripped coverimages
        DerivedData data = new DerivedData(mData);
        data.reducedPhotos = files;
        data.coverPhotos = coverImages;
        mData = data;

        if (mOnNewFiles != null) {
            // The listener receives the reduced ids before the list view is rebuilt.
            main.run(() -> mOnNewFiles.onNewFiles(files));
        }
        InfoAssistent model = mModel;
        mSetFiles = UIController.asyncViewInit(mThreads, () -> {
            try {
                if (oldJob != null) {
                    Interrupt.killThread(oldJob);
                }
                mLoaded.await();

                main.run(() -> mSelectionFrame.switchToLoadingView());
            } catch (InterruptedException e) {
                return;
            }

            try {
                // The list is built from all selected photos of the captured model, not only the
                // reduced ones; the reduced ids only decide which entries are grayed out.
                mFileList = UtilDSError.handleErrorsOrInterrupt(getContext(), () -> {
                    FileList fl = new FileList();
                    fl.setFiles(model.getSelectedPhotos()).await().get();
                    return fl;
                });


                main.run(() -> {
                    // store current scroll position
                    final int y = mViewFileList != null ? mViewFileList.getView().getScrollY() : 0;

                    // dont show something old, when a view about to scroll has actually finished and returns
                    if (seq != mSetFilesSeq.get()) {
                        return;
                    }
                    // but if its still actual, build a fresh view
                    mViewFileList = new ViewFileListBuilder<>(getContext(), mFileList).setViewTypeExperienceVert().setViewCreator(new MyViewCreator()).build();

                    synchronized (mData) {
                        // The listener gets its own copy of the reduced ids; photos missing from
                        // it get a visible gray decoration.
                        mViewFileList.registerListener(new MyFileListListener(getContext(), new ArrayList<>(files)));
                    }
                    // Restores the scroll offset read from the previous list, so the replacement
                    // does not jump to the top.
                    mViewFileList.scrollTo(0 ,y);

                    MVW_BasicScrollList scrollList = (MVW_BasicScrollList) mViewFileList.getView();
                    // Children are made non-clickable, so the list only displays the result.
                    scrollList.setChildrenClickable(false);

                    IViewFileList inner = mViewFileList;

                    // The new list fills the selection frame, replacing the loading view shown by
                    // the job.
                    mSelectionFrame.switchToView(inner.getView(), new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
                    // request another layout pass after the view has been switched in
                    main.run(() -> inner.getView().requestLayout());
                });
            } catch (InterruptedException ignored) {
            }
        });
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Interrupts every job started with mThreads, then clears BitmapProvider's static image
        // caches.
        mThreads.interrupt();

        BitmapProvider.cleanEvaluatorCache();
        BitmapProvider.cleanImageCache();
    }

    interface OnNewFiles {
        void onNewFiles(List<Id> ids);
    }

    /**
     * Overlay view filled with the black_70percent_opaque colour; it dims a photo when its image's
     * decorations are made visible.
     */
    static class GrayOutDecoration extends View {

        public GrayOutDecoration(Context context) {
            super(context);
            setBackgroundColor(context.getResources().getColor(R.color.black_70percent_opaque));
        }
    }

    static class MyFileListListener implements IDataSourceViewGetter.OnViewCreatedListener<View, View, View, View, View> {

        List<Id> selectedFiles;
        Context context;

        public MyFileListListener(Context context, List<Id> allFiles) {
            this.selectedFiles = allFiles;
            this.context = context;
        }


        /**
         * Shows the decorations when id is not in files and hides them otherwise, so a photo
         * dropped by the reduction appears grayed out. When a DTO is given, its rotated dimension
         * becomes the image info, and any existing layout params are reset to wrap content.
         */
        public static void setupViewImage2(ViewImage2 viewImage2, final Id id, List<Id> files, @Nullable DTO view) {
            boolean availableImage = files.contains(id);
            if (!availableImage) {
                viewImage2.setDecorationsVisibility(View.VISIBLE);
            } else {
                viewImage2.setDecorationsVisibility(View.GONE);
            }

            if (view != null) {

                Dimension size = UtilBitmap.getRotatedDimension(view);
                final ImageInfo imageInfo = new ImageInfo(size);
                viewImage2.setImageInfo(imageInfo);
            }
            ViewGroup.LayoutParams p = viewImage2.getLayoutParams();
            if (p != null) {
                p.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                p.width = ViewGroup.LayoutParams.WRAP_CONTENT;
            }
        }

        /**
         * Each newly created image view gets one GrayOutDecoration; reuse only toggles its
         * visibility, so it is not added twice.
         */
        @Override
        public void onCreatedViewImage(View viewImage, int pos, Optional<DTO> file, boolean isSticky) {
            ViewImage2 viewImage2 = (ViewImage2) viewImage;

            // Assumes the entry is present and carries a DTId.
            final Id id = file.get().get(DTId.class).get();
            viewImage2.addDecoration(new GrayOutDecoration(viewImage.getContext()));
            setupViewImage2(viewImage2, id, selectedFiles, file.asNullable());
        }

        /**
         * Sticky views keep their current setup, but every reused view is still laid out and
         * redrawn.
         */
        @Override
        public void onReusingViewImage(View viewImage, int pos, Optional<DTO> optionalFile, boolean isSticky) {
            ViewImage2 viewImage2 = (ViewImage2) viewImage;

            if (!isSticky) {
                Id file = optionalFile.get().get(DTId.class).get();
                setupViewImage2(viewImage2, file, selectedFiles, optionalFile.asNullable());
            }

            viewImage.requestLayout();
            viewImage.invalidate();
        }

        @Override
        public void onCreatedViewVideo(View viewGroup, int pos, DTO file, boolean isSticky) {

        }

        @Override
        public void onCreatedViewDirectory(View viewGroup, int pos, DTO file, boolean isSticky) {

        }

        @Override
        public void onCreatedViewRegular(View viewGroup, int pos, DTO file, boolean isSticky) {

        }

        @Override
        public void onCreatedViewLoadingPage(View viewGroup, boolean isSticky) {

        }
    }

    /**
     * Only image entries get a view; every other kind returns null.
     */
    private static class MyViewCreator implements IDataSourceViewGetter.ViewCreator {

        @Override
        public View createViewImage(Context ctx) {
            return new ViewImage2(ctx);
        }

        @Override
        public View createViewLoadingPage(Context context) {
            return null;
        }

        @Override
        public View createViewVideo(Context context, ListeningExecutorService threadpool) {
            return null;
        }

        @Override
        public View createViewDirectory(Context context, ListeningExecutorService threadpool) {
            return null;
        }

        @Override
        public View createViewRegular(Context context) {
            return null;
        }
    }

    static class DerivedData {
        List<Id> reducedPhotos = new ArrayList<>(); // the reduced selected ids
        List<Id> coverPhotos = new ArrayList<>();

        float defaultImagesPerPage; // from construction manual

        Article article;
        /**
         * The chosen page count; onSlidersNewConfig compares against it to detect a change.
         */
        int numPages;

        DerivedData() {

        }

        /**
         * Both lists are copied, so edits to the copy leave the original's lists untouched; a null
         * coverPhotos stays null.
         */
        DerivedData(DerivedData other) {
            reducedPhotos = new ArrayList<>(other.reducedPhotos);
            coverPhotos = other.coverPhotos != null ? new ArrayList<>(other.coverPhotos) : null;

            defaultImagesPerPage = other.defaultImagesPerPage;
            article = other.article;
            numPages = other.numPages;
        }
    }
}
