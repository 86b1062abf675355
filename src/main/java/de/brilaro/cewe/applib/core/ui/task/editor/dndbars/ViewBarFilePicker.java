package de.brilaro.cewe.applib.core.ui.task.editor.dndbars;

import android.content.Context;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.brilaro.wdg.IDestroyable;

import de.brilaro.android.core.app2.service.ServicePermissions;
import de.brilaro.android.core.concurrent.main;
import de.brilaro.android.core.ui.UIProperties;
import de.brilaro.android.core.ui.animation.ASlidable;
import de.brilaro.android.core.ui.animation.ASlide;
import de.brilaro.android.core.ui.mvw.modstate.MCSHPressed;
import de.brilaro.android.core.ui.mvw.widgets.MVW_BasicScrollList;
import de.brilaro.android.filepicker.ExpandedImageView;
import de.brilaro.android.filepicker.FilePickerBuilder;
import de.brilaro.android.filepicker.FilePickerSettings;
import de.brilaro.android.filepicker.IFilePicker;
import de.brilaro.android.fileselection.IFileSelection;
import de.brilaro.android.sourcemanager.ISourceManager;
import de.brilaro.android.sourcemanager.SourceManager;
import de.brilaro.android.views.ViewVideo;
import de.brilaro.cewe.applib.book.R2;
import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.applib.core.ui.task.editor.views.ViewBarTools;
import de.brilaro.core.concurrent.Forked;
import de.brilaro.core.concurrent.GCD;
import de.brilaro.core.concurrent.Interrupt;
import de.brilaro.core.concurrent.SimpleCondition;
import de.brilaro.core.concurrent.ThreadUtils;
import de.brilaro.core.lang.InterruptedRuntimeException;

import java.util.concurrent.atomic.AtomicReference;

import std.concurrent.FlatLock;
import std.datasource.DTO;
import std.datasource.abstractions.dao.DTId;
import std.datasource.abstractions.dao.Id;

/**
 * A drag-and-drop bar that hosts a file picker inside a sliding frame. Its layout, slide, expanded
 * image view and picker are built by separate background init tasks, and every accessor blocks in
 * waitFor until the part it needs has been set.
 */
public class ViewBarFilePicker extends FrameLayout implements IDestroyable, ASlidable, IBarDnD {
    private final UIController mController;
    /**
     * Set asynchronously during initialization; read through waitFor and written through set.
     */
    private AtomicReference<ASlide> mSlide = new AtomicReference<>();
    /**
     * Set once the builder has finished. Accessors, the back/settings click and destroy all block
     * on it.
     */
    private AtomicReference<IFilePicker> mFilePicker = new AtomicReference<>();
    private AtomicReference<ExpandedImageView> mExpandedImageView = new AtomicReference<>();
    /**
     * Initialization error; if set, waitFor rethrows it as a runtime exception.
     */
    private AtomicReference<Exception> mInitError = new AtomicReference<>();
    /**
     * Signaled once the layout of the filepicker bar is inflated.
     */
    private SimpleCondition mLayoutLoaded = new SimpleCondition();
    /**
     * If the back button of the filepicker bar is visible at all.
     */
    private boolean mBackButtonVisible = true;
    /**
     * Whether the bar has been marked as initialized.
     */
    private boolean mIsInitialized = false;
    /**
     * ThreadGroup for any thread within this FilePicker bar.
     */
    protected ThreadGroup mThreads = new ThreadGroup(Thread.currentThread().getThreadGroup(), "ViewBarFilepicker");
    /**
     * Held from a back/settings click until the go-up or the settings dialog call finishes. A
     * click that arrives while it is held is dropped.
     */
    private FlatLock mBackButtonLock = new FlatLock();

    /**
     * The back button; replaced by the settings button when the filepicker cannot go up.
     */
    @BindView(R2.id.fp_bar_back_button)
    protected View mBtnBack;
    /**
     * The settings button
     */
    @BindView(R2.id.fp_bar_settings_button)
    protected View mBtnSettings;
    /**
     * FrameView, which contains the filepicker view
     */
    @BindView(R2.id.fp_bar_picker_bar)
    protected ViewGroup mFpFrame;
    /**
     * Background for the fp view
     */
    @BindView(R2.id.fp_bar_settings_frame)
    protected ViewGroup mFrameImagebarBack;
    /**
     * Thread that applies the measured height to the slide.
     */
    Thread mMeasureThread;
    /**
     * Location id at which both back and settings buttons are hidden. While null, that check is
     * skipped.
     */
    private Id mUppermostId;

    /**
     * Initializes layout, slide, expanded image view and filepicker via UIController.asyncViewInit.
     */
    public ViewBarFilePicker(UIController controller, ServicePermissions<?> servicePermissions, FilePickerSettings.ViewTypeFiles viewTypeFiles) {
        super(controller.getContext());
        mController = controller;

        // Inflation and binding run on the init task. Only addView is handed to main, since the
        // view hierarchy must be changed on the UI thread.
        UIController.asyncViewInit(() -> {
            View layout = LayoutInflater.from(getContext()).inflate(de.brilaro.cewe.applib.core.R.layout.fp_bar_layout, null);
            ButterKnife.bind(this, layout);
            main.run(() -> {
                addView(layout, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
            });
            // Signaled after ButterKnife has bound the fields, so mBtnBack, mBtnSettings and
            // mFpFrame are non-null for anyone past await.
            mLayoutLoaded.signal();
        });

        UIController.asyncViewInit(() -> {
            // The measured height may still be 0 here. onMeasure later sets the translocation from
            // the real measured height.
            ASlide slide = new ASlide(this, 0, getMeasuredHeight(), false);
            slide.setDuration(UIProperties.GetAnimationDuration());
            set(mSlide, slide);
        });
        UIController.asyncViewInit(() -> {
            ExpandedImageView expandedImageView = new ExpandedImageView(mController);
            set(mExpandedImageView, expandedImageView);
        });
        UIController.asyncViewInit(() -> {
            try {
            FilePickerBuilder builder = new FilePickerBuilder(controller, servicePermissions);
            // A null viewTypeFiles falls back to a horizontal scroll list that starts at the end,
            // sorted by last-modified ascending.
            builder.setViewTypeFiles(viewTypeFiles != null ? viewTypeFiles : new FilePickerSettings.VTF_ScrollListHorz.Builder()
                    .setScrollStartMode(FilePickerSettings.VTF_Scroll.ScrollStartMode.End)
                    .setSorting(FilePickerSettings.Sorting.LastModifiedAscedning)
                    .create());
            builder.setViewTypeRoot(new FilePickerSettings.VTR_ScrollListHorz.Builder().create());
            final IFilePicker filePicker = builder.build();
            filePicker.getSelection().setSelectionType(IFileSelection.SelectionType.Mutliple);
            filePicker.registerOnLongPressListener(new IFilePicker.OnLongPressListener() {
                @Override
                public void onHasLongPressed(ISourceManager.ISource src, DTO dtoThumbnail, View viewOfTappedItem) {
                    // -1 means no frame index. Only ViewVideo items supply a current frame.
                    int index = -1;
                    if (viewOfTappedItem instanceof ViewVideo) {
                        ViewVideo viewVideo = (ViewVideo) viewOfTappedItem;
                        index = viewVideo.getCurrentFrameIndex();
                    }

                    // Zooms only when the thumbnail DTO carries an id abstraction; otherwise the
                    // long press does nothing.
                    if (dtoThumbnail != null && dtoThumbnail.getAbstraction(DTId.class).isOk()) {
                        getExpandedImageView().zoomImageFromThumb(viewOfTappedItem, dtoThumbnail.get(DTId.class).get(), index);
                    }
                }

                @Override
                public void onUpAfterLongPress(ISourceManager.ISource src, DTO dtoThumbnail, View viewOfTappedItem) {
                    getExpandedImageView().closeZoomedImage();
                }
            });
            // A double click zooms the same way as a long press.
            filePicker.registerOnDoubleClickListener((src, dtoThumbnail, viewOfTappedItem) -> {
                int index = -1;
                if (viewOfTappedItem instanceof ViewVideo) {
                    ViewVideo viewVideo = (ViewVideo) viewOfTappedItem;
                    index = viewVideo.getCurrentFrameIndex();
                }

                if (dtoThumbnail != null && dtoThumbnail.getAbstraction(DTId.class).isOk()) {
                    getExpandedImageView().zoomImageFromThumb(viewOfTappedItem, dtoThumbnail.get(DTId.class).get(), index);
                }
            });
            set(mFilePicker, filePicker);

            // The picker view can only go into mFpFrame after binding. Waiting on a forked thread
            // in mThreads keeps this init task from blocking and lets destroy interrupt the wait.
            // An interrupt silently skips attaching the view.
            Forked.forkInto(mThreads, () -> {
                try {
                    mLayoutLoaded.await();
                    main.run(() -> mFpFrame.addView(filePicker.getView(), new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)));
                } catch (InterruptedException e) {}
            });
            } catch (Exception e) {
                mInitError.set(e);
            }
        });

        // Runs on its own thread, which waits for both the picker and the layout, so calling it
        // before the init tasks finish is fine.
        initBackButton(controller.getContext());

    }

    /**
     * This method waits for a specific object to get set in an AtomicReference.
     * This is used for call aware initialization of an object.
     * If an error is set in the exception reference while waiting, it gets thrown as a RuntimeException instead
     */
    public static <T> T waitFor(AtomicReference<T> mSlide, AtomicReference<? extends Throwable> exceptionAtomicReference) {
        // Fast path: a value that is already set is returned without taking the monitor.
        T slideCurrent = mSlide.get();
        // If immediately available return and do not lock anything.
        if (slideCurrent != null)
            return slideCurrent;
        // Locks the reference itself, which is the same monitor that set() notifies.
        synchronized (mSlide) {
            T tmp;
            while ((tmp = mSlide.get()) == null) {
                // With a null exception reference, this waits until a value is set, however long
                // that takes.
                if (exceptionAtomicReference != null) {
                    Throwable throwable = exceptionAtomicReference.get();
                    if (throwable != null) {
                        throw new RuntimeException(throwable);
                    }
                }

                try {
                    // The 20 ms timeout re-checks the error reference even when no notify arrives.
                    // An error stored without calling set() is therefore noticed within about 20
                    // ms.
                    mSlide.wait(20);
                } catch (InterruptedException e) {
                    throw new InterruptedRuntimeException();
                }
            }
            return tmp;
        }
    }

    /**
     * Set's an object in an Atomic Reference, after that it notifies everyone who's waiting on the object with waitFor.
     *
     * @param fieldToChange Which where you previousely waited for in waitFor
     * @param value         Which is the object set in the atomic reference
     */
    public static void set(AtomicReference fieldToChange, Object value) {
        // Must lock the same object waitFor waits on. notifyAll without holding that monitor
        // throws IllegalMonitorStateException.
        synchronized (fieldToChange) {
            fieldToChange.set(value);
            fieldToChange.notifyAll();
        }
    }

    public void setBackButtonVisibility(int visibility) {
        // Recorded before the wait so the change listener sees it. While false, the listener stops
        // swapping back and settings.
        mBackButtonVisible = visibility == View.VISIBLE;
        // Blocks until the layout is bound, because the buttons are null before that.
        mLayoutLoaded.awaitUninterruptibly();
        mBtnSettings.setVisibility(visibility);
        mBtnBack.setVisibility(visibility);
    }

    public void load(@Nullable IFilePicker.LocationSettings fileLocation) {
        waitFor(mFilePicker, mInitError).load(fileLocation);
    }

    public ExpandedImageView getExpandedImageView() {
        return waitFor(mExpandedImageView, mInitError);
    }

    public IFilePicker getFilePicker() {
        return waitFor(mFilePicker, mInitError);
    }

    /**
     * Scroll list of the filepicker used for drag and drop.
     */
    public MVW_BasicScrollList getScrollList() {
        return waitFor(mFilePicker, mInitError).getScrollListForDnD();
    }

    /**
     * Currently pressed view of the scroll list.
     */
    public View getPressedView() {
        return getScrollList().getPressedView();
    }

    /**
     * ASlidable implementation
     *
     * @return if the slidable work hist end
     */
    @Override
    public boolean slidingHadEnded() {
        return waitFor(mSlide, mInitError).animHasEnded();
    }

    /**
     * See interface <code>ASlidable</code> for explaination why this exists
     */
    @Override
    public boolean open() {
        return waitFor(mSlide, mInitError).open();
    }

    /**
     * See interface <code>ASlidable</code> for explaination why this exists
     */
    @Override
    public boolean close() {
        return waitFor(mSlide, mInitError).close();
    }

    /**
     * See interface <code>ASlidable</code> for explaination why this exists
     */
    @Override
    public void openClose() {
        waitFor(mSlide, mInitError).openClose();
    }

    /**
     * See interface <code>ASlidable</code> for explaination why this exists
     */
    @Override
    public int getSlidePosition() {
        return waitFor(mSlide, mInitError).getPositionOffset();
    }

    /**
     * See interface <code>ASlidable</code> for explaination why this exists
     */
    @Override
    public boolean isOpenOrOpening() {
        return waitFor(mSlide, mInitError).isOpenOrOpening();
    }

    /**
     * See interface <code>ASlidable</code> for explaination why this exists
     */
    @Override
    public boolean isCloseOrClosing() {
        return waitFor(mSlide, mInitError).isCloseOrClosing();
    }

    /**
     * See interface <code>ASlidable</code> for explaination why this exists
     */
    @Override
    public void setSlideListener(ASlide.SlideListener slideListener) {
        waitFor(mSlide, mInitError).setSlideListener(slideListener);
    }

    /**
     * See interface <code>ASlidable</code> for explaination why this exists
     */
    @Override
    public void setIsChangeVisibility(boolean isChangeVisibility) {
        waitFor(mSlide, mInitError).setChangeVisibility(isChangeVisibility);
    }

    /**
     * See interface <code>ASlidable</code> for explaination why this exists
     */
    @Override
    public boolean isClosing() {
        return waitFor(mSlide, mInitError).isClosing();
    }

    /**
     * See interface <code>ASlidable</code> for explaination why this exists
     */
    @Override
    public boolean isOpening() {
        return waitFor(mSlide, mInitError).isOpening();
    }

    /**
     * See interface <code>IBarDnD</code> for explaination why this exists.
     */
    @Override
    public Adapter getAdapter() {
        return getScrollList().getAdapter();
    }

    /**
     * See interface <code>IBarDnD</code> for explaination why this exists
     */
    @Override
    public MCSHPressed getPressedHandler() {
        return getScrollList().getPressedHandler();
    }

    @Override
    public boolean isInitialized() {
        return mIsInitialized;
    }

    @Override
    public boolean isInitializing() {
        return mIsInitialized;
    }

    @Override
    public void setToInitializing() {

    }

    @Override
    public void setToInitialized() {
        mIsInitialized = true;
    }

    @Override
    public Class<? extends ViewBarTools.ToolType> getBarType() {
        // Basically we state there that this is the filepicker bar class
        return AbsBarController.TT_FilePicker.class;
    }

    @Override
    public int getTitleResId() {
        return de.brilaro.cewe.applib.core.R.string.fp_fotos;
    }

    /**
     * Forwards the touch listener to the scroll list of the filepicker.
     */
    @Override
    public void setOnTouchListener(OnTouchListener onTouchListener) {
        // Goes to the picker's scroll list, not to this FrameLayout. This view itself gets no
        // listener, and the call blocks until the picker exists.
        getScrollList().getThis().setOnTouchListener(onTouchListener);
    }

    /**
     * Goes up one level if the filepicker can, otherwise shows the settings dialog.
     */
    @OnClick({R2.id.fp_bar_back_button, R2.id.fp_bar_settings_button})
    protected void onClickBackOrSettings(final View view) {
        // Runs off the UI thread because waitFor and goUp().await() block.
        GCD.submit("goUpAction", () -> {
            // Drops repeated clicks while a go-up or the settings dialog is still in progress.
            if (!mBackButtonLock.tryLock())
                return null;

            IFilePicker filePicker = ViewBarFilePicker.waitFor(mFilePicker, mInitError);
            boolean hasToGoUp = false;
            try {
                hasToGoUp = filePicker.canGoUp();
            } catch (Throwable t) {
                mBackButtonLock.unlock();
                throw t;
            }


            if (hasToGoUp) {
                try {
                    // The lock stays held until navigation completes, so one level is climbed per
                    // click.
                    filePicker.goUp().await();
                } finally {
                    mBackButtonLock.unlock();
                }

            } else {
                // The dialog is shown on the UI thread. The lock is released there, after the
                // dialog call returns.
                post(() -> {
                    try {
                        SourceManager.showSettingsDialog(mController, view);
                    } finally {
                        mBackButtonLock.unlock();
                    }
                });
            }
            return null;
        });

    }


    /**
     * Configures the back/setting Button functionality to show back button when it can go up and settings otherwise
     */
    private void initBackButton(Context context) {
        // Forked into mThreads so destroy can kill it. A null error reference means init errors do
        // not end this wait.
        Forked.forkInto(mThreads, () -> {
            IFilePicker filePicker = ViewBarFilePicker.waitFor(mFilePicker, null);
            try {
                mLayoutLoaded.await();
            } catch (InterruptedException e) {return;}
            main.run(() -> {
                IFilePicker.OnChangeIdListener onChangeIdListener = (source, idAsync) -> {
                    // At the uppermost id both buttons are hidden; any other present id shows
                    // them. A null mUppermostId or an absent id skips this.
                    if (idAsync.isPresent() && mUppermostId != null) {
                        if (mUppermostId.equals(idAsync.get()))
                            setBackButtonVisibility(View.GONE);
                        else
                            setBackButtonVisibility(View.VISIBLE);
                        postInvalidate();
                    }
                    // While visible, exactly one of back and settings is shown: back if the picker
                    // can go up, settings otherwise. INVISIBLE keeps the button's space in the
                    // layout.
                    if (mBackButtonVisible) {
                        if (filePicker.canGoUp()) {
                            mBtnBack.setVisibility(View.VISIBLE);
                            mBtnSettings.setVisibility(View.INVISIBLE);
                        } else {
                            mBtnBack.setVisibility(View.INVISIBLE);
                            mBtnSettings.setVisibility(View.VISIBLE);
                        }
                    }

                };
                filePicker.registerOnChangeIdListener(onChangeIdListener);
                // Called once with the current location so the buttons are correct before the
                // first id change. The source is null here.
                onChangeIdListener.onHasChangedId(null, filePicker.getCurrentLocation());

            });
        });
    }

    /**
     * Handle sildable measurement
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // Applies the measured height to the slide on a separate thread
        mMeasureThread = ThreadUtils.switchThread(mThreads, mMeasureThread, () -> {
            try {
                waitFor(mSlide, mInitError).setTranslocation(-getMeasuredHeight(), 0);
            } catch (Exception e) {
                e.printStackTrace();
            }
        });


    }

    /**
     * Destroys the fp in child threadgroup
     */
    @Override
    public void destroy() {
        try {
            // Blocks until the picker exists or its init failed. The picker is destroyed before
            // the bar's threads are killed.
            IFilePicker filePicker = null;
            try {
                filePicker = ViewBarFilePicker.waitFor(mFilePicker, mInitError);
            } catch (RuntimeException e) {
                if (mInitError.get() == null)
                    throw e;
            }
            if (filePicker != null)
                filePicker.destroy();
            Interrupt.killThreadGroup(mThreads);
        } catch (InterruptedException e) { }
    }

    @Override
    public boolean isDestroyed() {
        return mThreads.isDestroyed();
    }

    public void setUppermostId(Id uppermostId) {
        mUppermostId = uppermostId;
    }

    @Override
    public View getView() {
        return this;
    }

    @Override
    public void setAdapter(BaseAdapter adapter) {
        // Do nothing, as it uses its own adapter!
    }

    @Override
    public void notifyOrientationChanged() {
    }
}
