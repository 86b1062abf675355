/*
 * Shows one folder as a titled horizontal strip: a bold single-line title with the folder name, a
 * "show more" text on the right, a horizontally scrolling list of the folder's items below it, and
 * a loading overlay over the list. setFolder builds a DTOAdapter on a limited background executor,
 * then installs it on the main thread together with a fresh file-selection handler. mLastFolder
 * and mIsDestroyed decide whether a finished adapter is installed or destroyed at once. Adapter
 * load errors go to a shared JoinedErrorQueue, which shows an error dialog with retry and then
 * refreshes the installed adapter. Clicks and long presses on list children reach the registered
 * listeners as DTOs, and the first detach from the window tears everything down.
 */
package de.brilaro.android.filepicker;

import android.graphics.Rect;
import android.graphics.Typeface;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import de.brilaro.android.core.app2.service.ServicePermissions;
import de.brilaro.android.core.ui.UIProperties;
import de.brilaro.android.core.ui.dialogs.DialogBuilderError;
import de.brilaro.android.core.ui.dialogs.Dlg;
import de.brilaro.android.core.ui.mvw.modstate.MCSHLongPressed;
import de.brilaro.android.core.ui.mvw.widgets.MVW_ScrollListHorz;
import de.brilaro.android.datasourceviewgetter.IDataSourceViewGetter;
import de.brilaro.android.fileselection.IFileSelection;
import de.brilaro.android.sourcemanager.ContextProvider;
import de.brilaro.android.sourcemanager.ISourceManager;
import de.brilaro.core.concurrent.ListeningExecutorService;
import de.brilaro.core.log.Log;

import std.Err;
import std.Lang;
import std.Optional;
import std.Result;
import std.concurrent.Exec;
import std.concurrent.ExecutorService;
import std.concurrent.Task;
import std.datasource.DSErr;
import std.datasource.DTO;
import std.datasource.abstractions.dao.DTDisplayName;
import std.datasource.abstractions.dao.DTId;
import std.datasource.abstractions.dao.DTMimeType;
import std.datasource.abstractions.dao.Id;

class ViewFolderFlattenOut extends ViewGroup
{

    private static final boolean DEBUG = false;

    private final ContextProvider mContextProvider;
    private final IDataSourceViewGetter mViewGetter;
    private final IFileSelection mFileSelection;
    private final FilePickerSettings.ViewTypeFiles mViewType;
    private final ExecutorService mExecMain;
    private final ListeningExecutorService mVideoExecutorService;
    private final ServicePermissions<?> mServicePermissions;
    /**
     * Shared with other views; handleUnknownError enqueues every adapter load error here.
     */
    private JoinedErrorQueue mErrorQueue;
    /**
     * Id of the folder most recently requested in setFolder. It is set before the background build
     * starts, so a result that finishes late for an older folder can be recognised and discarded.
     */
    private Id mLastFolder;
    /**
     * Adapter currently installed in the list; null until the first background build completes.
     * setFolder destroys the previous one when replacing it.
     */
    private DTOAdapter mAdapter;
    private OnClickedFileListener mOnClickedFile;
    private OnLongPressFileListener mOnLongPressFileListener;
    /**
     * Selection handler attached to the list's modview and bound to the current adapter; it is
     * rebuilt whenever the adapter changes.
     */
    private MCSHFileSelection mMCSHFileSelection;

    /**
     * A null colour restores the fixed default, a partly transparent black.
     */
    public void setViewLoadingColor(@Nullable Integer color)
    {
        if (color != null)
        {
            mLoadingView.setBackgroundColor(color);
        }
        else
        {
            mLoadingView.setBackgroundColor(0xAA000000);
        }
    }

    /**
     * stringId is a string resource id; it replaces the text set in the constructor.
     */
    public void setButtonTextShowMore(int stringId)
    {
        mViewTextMore.setText(stringId);
    }

    /**
     * Called from the list's click handler with the clicked child view and the DTO at that adapter
     * position.
     */
    public interface OnClickedFileListener
    {
        public void onClickedFile(View view, DTO item);
    }

    /**
     * Local mime-type restriction that redefineFilter merges with the source's filter; null means
     * no local restriction.
     */
    private DTMimeType.MimeType.Filter mMimeTypeFilter  = null;
    /**
     * Per-instance tag built from the identity hash, returned by getInternalID.
     */
    private String                mDebugTag             = "VFO_" + System.identityHashCode(this);
    // UI
    private TextView              mViewTextTitle;
    private TextView              mViewTextMore;
    /**
     * Overlay passed to each DTOAdapter. It is measured and laid out with the same bounds as the
     * list, so it covers the list exactly.
     */
    private final ViewFilePickerLoading mLoadingView;
    private MVW_ScrollListHorz<DTOAdapter> mViewScrollListHorz;

    /**
     * Exact pixel height given to the list and the loading view in onMeasure; the default is 100dp
     * converted to pixels.
     */
    private int     mHeightScrollViewPx  = UIProperties.dipToPix(100.0F);
    /**
     * Set by destroy(). The setFolder completion checks it and destroys adapters that finish after
     * detach. onDetachedFromWindow checks it so teardown runs only once.
     */
    private boolean mIsDestroyed         = false;

    /**
     * Children are added as list, title, more text, loading view. Because the loading view is
     * added last, it is drawn above the list it overlaps.
     */
    public ViewFolderFlattenOut(ContextProvider contextProvider,
                                ServicePermissions<?> servicePermissions,
                                ExecutorService execMain,
                                ListeningExecutorService videoExecutorService,
                                IFileSelection fileSelection,
                                FilePickerSettings.ViewTypeFiles viewType,
                                IDataSourceViewGetter viewGetter,
                                JoinedErrorQueue errorQueue)
    {
        super(contextProvider.getContext());
        mErrorQueue = errorQueue;
        mContextProvider = contextProvider;
        mViewGetter = viewGetter;
        mServicePermissions = servicePermissions;
        mExecMain = execMain;
        mVideoExecutorService = videoExecutorService;
        mFileSelection = fileSelection;
        mViewType = viewType;
        // HORIZONTAL LIST
        mViewScrollListHorz = new MVW_ScrollListHorz<>(mContextProvider.getContext());
        mViewScrollListHorz.setPaddingBetweenChildreen(UIProperties.dipToPix(1.0F));
        mViewScrollListHorz.setBackgroundColor(mContextProvider.getContext().getResources().getColor(R.color.filepicker_background_color));
        mViewScrollListHorz.setPadding(0, UIProperties.dipToPix(1.0F), 0, UIProperties.dipToPix(1.0F));
        mViewScrollListHorz.setGravity(Gravity.FILL);
        mViewScrollListHorz.setPaddingLayout(UIProperties.GetPadding(), 0, UIProperties.GetPadding(), 0);
        // The item is looked up in the adapter at click time, so clicks always map to the adapter
        // currently installed; nothing happens while no listener is set.
        mViewScrollListHorz.getClickedHandler().registerListner((view, position) ->
        {
            if (mOnClickedFile != null)
            {
                DTO item = mViewScrollListHorz.getAdapter().getItem(position);
                mOnClickedFile.onClickedFile(view, item);
            }
        });
        addView(mViewScrollListHorz);

        mViewTextTitle = new TextView(mContextProvider.getContext());
        mViewTextTitle.setMaxLines(1);
        mViewTextTitle.setSingleLine(true);
        mViewTextTitle.setTypeface(Typeface.DEFAULT_BOLD);
        // Long names are cut in the middle, so the start and the end of the name stay visible.
        mViewTextTitle.setEllipsize(TextUtils.TruncateAt.MIDDLE);
        addView(mViewTextTitle);

        mViewTextMore = new TextView(mContextProvider.getContext());
        mViewTextMore.setText(R.string.fp_flattenout_showmore);
        mViewTextMore.setTypeface(Typeface.DEFAULT_BOLD);
        mViewTextMore.setTextColor(0xff1b8c30);
        addView(mViewTextMore);

        mLoadingView = new ViewFilePickerLoading(mContextProvider.getContext());
        // The MATCH_PARENT params are replaced in practice by onMeasure and onLayout, which give
        // the overlay exactly the list's rectangle.
        addView(mLoadingView, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
    }

    private String getInternalID()
    {
        return mDebugTag;
    }

    /**
     * Throws NullPointerException for a null source. dto must carry a DTId. Asking again for the
     * folder already shown only notifies the current adapter; any other folder starts a new
     * background adapter build.
     */
    public void setFolder(final ISourceManager.ISource source, final DTO dto)
    {
        if (source == null)
        {
            throw new NullPointerException("Source can't be null!");
        }
        if (mLastFolder != null && mLastFolder.equals(dto.get(DTId.class).get()))
        {
            // the adapter may still be loading for this folder
            if (mAdapter != null)
            {
                // mAdapter can still be null here if the first build for this folder has not
                // finished yet.
                mAdapter.notifyDataSetChanged();
            }
        }
        else
        {
            // Example: setFolder(A) and then setFolder(B) before A's adapter is ready leaves
            // mLastFolder at B, so A's result fails the check below and is destroyed instead of
            // installed.
            mLastFolder = dto.get(DTId.class).get();
            // The title changes right away, while the list still shows the previous adapter until
            // the new one arrives.
            mViewTextTitle.setText(dto.get(DTDisplayName.class).get("no folder name"));
            // initDTOAdapter runs off the main thread. The result is handled on the main thread
            // because it touches views and the shared fields.
            Task.create(Exec.inLimitedBackground(), () -> Result.ok(initDTOAdapter(source, dto.get(DTId.class).get())))
                .whenDone(Exec.inMain(), (result) ->
                {
                    // If the build failed, nothing changes and the previous adapter stays
                    // installed.
                    if (result.isOk())
                    {
                        // The adapter is destroyed, not just dropped, when it is stale or the view
                        // is gone, so a discarded result holds on to nothing.
                        if (mIsDestroyed || !dto.get(DTId.class).get().equals(mLastFolder))
                        {
                            result.get().destroy();
                            return Result.none();
                        }
                        // The old adapter is destroyed only now, once its replacement is ready.
                        if (mAdapter != null)
                        {
                            mAdapter.destroy();
                        }
                        mAdapter = result.get();
                        mViewScrollListHorz.setAdapter(mAdapter);
                        // Starts loading the new folder's contents into the list.
                        mAdapter.refresh(null);

                        // The old handler is bound to the previous adapter, so it is detached and
                        // destroyed before a new one is made.
                        if (mMCSHFileSelection != null)
                        {
                            mViewScrollListHorz.getModview().removeChildrenStateHandler(mMCSHFileSelection);
                            mMCSHFileSelection.destroy();
                            mMCSHFileSelection = null;
                        }
                        mMCSHFileSelection = new MCSHFileSelection(mViewScrollListHorz.getModview(),
                                                                   result.get(),
                                                                   mFileSelection);
                        mViewScrollListHorz.getModview().addChildrenStateHandler(mMCSHFileSelection);

                    }
                    return Result.none();
                });
        }
    }

    /**
     * mAdapter is destroyed but keeps its reference. Later results from setFolder are discarded
     * through mIsDestroyed.
     */
    private void destroy()
    {
        if (mAdapter != null)
        {
            mAdapter.destroy();
        }
        mOnClickedFile = null;
        if (mMCSHFileSelection != null)
        {
            mViewScrollListHorz.getModview().removeChildrenStateHandler(mMCSHFileSelection);
            mMCSHFileSelection.destroy();
            mMCSHFileSelection = null;
        }
        mIsDestroyed = true;
    }

    /**
     * Teardown runs on the first detach only; a later detach logs an error. Because mIsDestroyed
     * stays true, setFolder results after that are never installed.
     */
    @Override
    protected void onDetachedFromWindow()
    {
        super.onDetachedFromWindow();
        if (mIsDestroyed)
        {
            Log.e(this.getClass(),
                  "Class " +
                          ViewFolderFlattenOut.class.getName() +
                          " has been already destroyed!");
        }
        else
        {
            destroy();
        }
    }

    /**
     * Called from initDTOAdapter on the background thread. It hands the merged filter to the view
     * getter as well as returning it, so directory views and the adapter use the same filter.
     */
    private DTMimeType.MimeType.Filter updateFilter(DTMimeType.MimeType.Filter mimeTypeFilter)
    {
        DTMimeType.MimeType.Filter f = redefineFilter(mimeTypeFilter);
        mViewGetter.setViewDirectoryMimeTypeFilter(f);
        return f;
    }

    /**
     * Tries to merge the filter provided by the source with the locally defined filter.
     *
     * @param mimeTypeFilter the filter to be merged/extended, provided by the source
     * @return the merged/extended {@link DTMimeType.MimeType.Filter}, or null iff the local filter and the
     * given filter are null
     */
    private DTMimeType.MimeType.Filter redefineFilter(DTMimeType.MimeType.Filter mimeTypeFilter)
    {
        if (mMimeTypeFilter == null)
        {
            if (mimeTypeFilter == null)
            {
                // both null
                return null;
            }
            else
            {
                // local null
                return mimeTypeFilter;
            }
        }
        else if (mimeTypeFilter == null)
        {
            // given is null, but local not
            return mMimeTypeFilter;
        }
        else
        {
            // both not null
            return mMimeTypeFilter.and(mimeTypeFilter);
        }
    }

    /**
     * The dialog's retry button calls doRetry on the shared queue, and its close action does
     * nothing. The final callback reloads whichever adapter is in mAdapter at that time.
     */
    private void handleUnknownError(ISourceManager.ISource source, DTOAdapter adapter, Err<?> error)
    {
        mErrorQueue.enqueue(error.asException(), () ->
        {
            Dlg.fixShowError(getContext(), error, new Runnable()
            {

                @Override
                public void run()
                {
                    mErrorQueue.doRetry();
                }

            }, new DialogBuilderError.RunClose()
            {

                @Override
                public void run(boolean retry)
                {
                }

            }, Optional.none());
        }, (aVoid1, loginOk) ->
        {
            mAdapter.refresh(null);
        });
    }

    /**
     * Runs on a background executor. The default sort is last-modified descending unless the view
     * type is VTF_Scroll, which supplies its own order.
     */
    private DTOAdapter initDTOAdapter(ISourceManager.ISource source, Id folder)
    {

        FilePickerSettings.Sorting sort = FilePickerSettings.Sorting.LastModifiedDescending;
        if (mViewType instanceof FilePickerSettings.VTF_Scroll)
        {
            sort = ((FilePickerSettings.VTF_Scroll) mViewType).mSorting;
        }
        // Every branch of the error matcher (unmatched errors, interrupts and each listed DSErr
        // type) ends in handleUnknownError with the original error, so all load failures share one
        // dialog-and-retry path.
        DTOAdapter adapter = new DTOAdapter(mContextProvider,
                                            source,
                                            mViewGetter,
                                            folder,
                                            mLoadingView,
                                            (adapter1, error) -> Lang.matchTrace(error,
                                                                       Lang.unmatched(e ->
                                                                       {
                                                                           handleUnknownError(source,
                                                                                              adapter1,
                                                                                              error);
                                                                           return Result.none();
                                                                       }),
                                                                       Lang.isInterrupt(e ->
                                                                                   {
                                                                                       handleUnknownError(source,
                                                                                                          adapter1,
                                                                                                          error);
                                                                                       return Result.none();
                                                                                   }),
                                                                       Lang.is(DSErr.class,
                                                                          DSErr.DSErrType.AuthenticationDenied,
                                                                          e ->
                                                                          {
                                                                              handleUnknownError(source,
                                                                                                 adapter1,
                                                                                                 error);
                                                                              return Result.none();
                                                                          }),
                                                                       Lang.is(DSErr.class,
                                                                          DSErr.DSErrType.PermissionDenied,
                                                                          e ->
                                                                          {
                                                                              handleUnknownError(source,
                                                                                                 adapter1,
                                                                                                 error);
                                                                              return Result.none();
                                                                          }),
                                                                       Lang.is(DSErr.class,
                                                                          DSErr.DSErrType.AccountExpired,
                                                                          e ->
                                                                          {
                                                                              handleUnknownError(source,
                                                                                                 adapter1,
                                                                                                 error);
                                                                              return Result.none();
                                                                          }),
                                                                       Lang.is(DSErr.class,
                                                                          DSErr.DSErrType.ResourceNotFound,
                                                                          e ->
                                                                          {
                                                                              handleUnknownError(source,
                                                                                                 adapter1,
                                                                                                 error);
                                                                              return Result.none();
                                                                          }),
                                                                       Lang.is(DSErr.DSDownErr.class,
                                                                          DSErr.DSDownErrType.Throttle,
                                                                          e ->
                                                                          {
                                                                              handleUnknownError(source,
                                                                                                 adapter1,
                                                                                                 error);
                                                                              return Result.none();
                                                                          }),
                                                                       Lang.is(DSErr.class,
                                                                          DSErr.DSErrType.ServiceUnavailable,
                                                                          e ->
                                                                          {
                                                                              handleUnknownError(source,
                                                                                                 adapter1,
                                                                                                 error);
                                                                              return Result.none();
                                                                          })),
                                            updateFilter(source.getFilterMimeType().asNullable()),
                                            mExecMain,
                                            mVideoExecutorService,
                                            sort);
        adapter.setPrepareViewsEnabled(true);
        // The adapter is told it needs the external-storage read permission, through the shared
        // ServicePermissions.
        adapter.requireFeatures(mServicePermissions, ServicePermissions.Feature.ReadExternalStorage);
        return adapter;
    }

    /**
     * The more text is measured first, because the title's maximum width depends on it. The list
     * and the overlay get the parent width and mHeightScrollViewPx exactly. The returned width is
     * always the parent's size.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        int sizeParentX = MeasureSpec.getSize(widthMeasureSpec);
        int sizeParentY = MeasureSpec.getSize(heightMeasureSpec);
        int margin = UIProperties.GetMargin();
        int sizeX = sizeParentX;

        int metricMeasureSpec = MeasureSpec.makeMeasureSpec(sizeParentX, MeasureSpec.AT_MOST);
        int metricMeasureSpecY = MeasureSpec.makeMeasureSpec(sizeParentY, MeasureSpec.UNSPECIFIED);
        mViewTextMore.measure(metricMeasureSpec, metricMeasureSpecY);
        // Example: width 1080, padding 16, more-text width 200 gives a title maximum of 1080 - 112
        // - 200 = 768. onLayout puts the title at x = 32 (ending by 800) and the more text at 1080
        // - 64 - 200 = 816, leaving a gap of at least one padding.
        metricMeasureSpec = MeasureSpec.makeMeasureSpec(sizeParentX -
                                                                4 * UIProperties.GetPadding() -
                                                                3 * UIProperties.GetPadding() -
                                                                mViewTextMore.getMeasuredWidth(),
                                                        MeasureSpec.AT_MOST);
        mViewTextTitle.measure(metricMeasureSpec, metricMeasureSpecY);
        metricMeasureSpec = MeasureSpec.makeMeasureSpec(sizeParentX, MeasureSpec.EXACTLY);
        metricMeasureSpecY = MeasureSpec.makeMeasureSpec(mHeightScrollViewPx, MeasureSpec.EXACTLY);
        mViewScrollListHorz.measure(metricMeasureSpec, metricMeasureSpecY);

        // Uses the list's exact specs, so the overlay matches the list size.
        mLoadingView.measure(metricMeasureSpec, metricMeasureSpecY);

        // Height = title + list + margin + two minimum margins, which is where onLayout puts the
        // bottom of the list. The parent's height spec is not applied here.
        setMeasuredDimension(sizeX,
                             mViewTextTitle.getMeasuredHeight() +
                                     mViewScrollListHorz.getMeasuredHeight() +
                                     margin +
                                     UIProperties.GetMarginMin() +
                                     UIProperties.GetMarginMin());
    }

    public void setHeightScrollViewPx(int h)
    {
        mHeightScrollViewPx = h;
    }

    /**
     * The title and the more text share the top row at margin + minimum margin. The list starts
     * one minimum margin below the title, and the overlay takes the list's rectangle.
     */
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b)
    {
        int margin = UIProperties.GetMargin();
        int x = 0;
        int y = margin + UIProperties.GetMarginMin();
        int left = 2 * UIProperties.GetPadding();
        mViewTextTitle.layout(left, y, left + mViewTextTitle.getMeasuredWidth(), y + mViewTextTitle.getMeasuredHeight
            ());
        left = getMeasuredWidth() - 2 * UIProperties.GetPadding() - 2 * UIProperties.GetPadding() - mViewTextMore
                .getMeasuredWidth();
        mViewTextMore.layout(left, y, left + mViewTextMore.getMeasuredWidth(), y + mViewTextMore.getMeasuredHeight());
        y += mViewTextTitle.getMeasuredHeight() + UIProperties.GetMarginMin();
        mViewScrollListHorz.layout(x, y, x + mViewScrollListHorz.getMeasuredWidth(), y + mViewScrollListHorz
            .getMeasuredHeight());
        mLoadingView.layout(x, y, x + mLoadingView.getMeasuredWidth(), y + mLoadingView.getMeasuredHeight());
    }

    /**
     * The reported hit rectangle is shortened by the list's height, so it covers only the header
     * area above the list.
     */
    @Override
    public void getHitRect(Rect outRect)
    {
        super.getHitRect(outRect);
        outRect.bottom -= mViewScrollListHorz.getMeasuredHeight();
    }

    /**
     * A null listener turns click callbacks off; destroy() also clears it.
     */
    public void setOnClickedFileListener(OnClickedFileListener onClickedFile)
    {
        mOnClickedFile = onClickedFile;
    }

    /**
     * Earlier long-press listeners on the list are cleared first, so only the newest listener gets
     * events. listener must not be null, because both callbacks call it directly.
     */
    public void setOnLongPressFileListener(final OnLongPressFileListener listener)
    {
        mOnLongPressFileListener = listener;
        mViewScrollListHorz.getLongPressedHandler().clearListener();
        mViewScrollListHorz.getLongPressedHandler().registerListner(new MCSHLongPressed.MCSHLongPressedAndRelasedListener()
        {

            @Override
            public void onLongPressRelease(View view, int index)
            {
                DTO item = mViewScrollListHorz.getAdapter().getItem(index);
                listener.onLongPressReleaseFile(view, item);
            }

            @Override
            public void onLongPressed(View view, int index)
            {
                DTO item = mViewScrollListHorz.getAdapter().getItem(index);
                listener.onLongPressedFile(view, item);
            }
        });
    }

    /**
     * onLongPressedFile is called when a long press is recognised and onLongPressReleaseFile when
     * it is released; both receive the DTO at the pressed index.
     */
    public interface OnLongPressFileListener
    {
        public void onLongPressedFile(View view, DTO item);

        public void onLongPressReleaseFile(View view, DTO item);
    }

}
