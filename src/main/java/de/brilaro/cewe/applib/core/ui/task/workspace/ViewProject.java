/*
 * A list tile for one workspace project: a preview picture on the left, up to three text lines
 * beside it, an options or cancel button at the top right, a sync indicator under the third line,
 * and a bar that fills the background to show queue-job progress. setModel drives all of it. It
 * reads the job state from ServiceProjects, fills the texts and the picture, starts a remote
 * comparison for the indicator, and subscribes the progress listener on the message bus for the
 * model's project ids. Bus callbacks are filtered by project id and posted to the UI thread, where
 * populateProgress updates the status line, the bar and the button. Subclasses supply the primary
 * project id and may change the id list, the menu, the preview loading and the missing-picture
 * icon; destroy drops the bus subscriptions.
 */
package de.brilaro.cewe.applib.core.ui.task.workspace;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.DrawableContainer;
import android.graphics.drawable.StateListDrawable;
import android.support.v7.widget.AppCompatTextView;
import android.text.TextUtils;
import android.util.StateSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.brilaro.wiz.exception.LockException;
import com.brilaro.wiz.remote.RemoteStatus;
import com.brilaro.wdg.IBitmap;

import de.brilaro.android.core.ui.TextRes;
import de.brilaro.android.core.ui.UIProperties;
import de.brilaro.android.core.ui.dialogs.Dialog;
import de.brilaro.android.core.ui.dialogs.DialogBuilderFactory;
import de.brilaro.android.core.ui.dialogs.Dlg;
import de.brilaro.android.datasourceviewgetter.Utils;
import de.brilaro.android.views.FittingTextView;
import de.brilaro.android.views.ViewImage2;
import de.brilaro.cewe.applib.core.AbsActivityCewe;
import de.brilaro.cewe.applib.core.ProductData;
import de.brilaro.cewe.applib.core.R;
import de.brilaro.cewe.applib.core.analytics.AbsAnalyticsCewe;
import de.brilaro.cewe.applib.core.project.PhotoworldProjectType;
import de.brilaro.cewe.applib.core.service.projects.ProjectJob;
import de.brilaro.cewe.applib.core.service.projects.QueueJobKind;
import de.brilaro.cewe.applib.core.service.projects.QueueJobStatus;
import de.brilaro.cewe.applib.core.service.projects.ServiceProjectProgress;
import de.brilaro.cewe.applib.core.service.projects.ServiceProjects;
import de.brilaro.cewe.applib.core.ui.task.checkoutexpress.backend.ProjectType;
import de.brilaro.cewe.applib.core.utils.MFont;
import de.brilaro.cewe.project.CWProject;
import de.brilaro.cewe.project.DTArticles;
import de.brilaro.cewe.project.DTRemoteProjectId;
import de.brilaro.cewe.resources.ArticleCategory;
import de.brilaro.cewe.resources.CWResources;
import de.brilaro.cewe.resources.module.CWMResources;
import de.brilaro.cewe.xtci.EntityNotFoundException;
import de.brilaro.core.mbus.MessageBusFactory;
import de.brilaro.projectmanager.meta.DTProjectHealthStatus;
import de.brilaro.projectmanager.meta.DTProjectType;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.annotation.Nullable;

import org.slf4j.LoggerFactory;

import std.Destroyable;
import std.Err;
import std.Function;
import std.Lang;
import std.Optional;
import std.Panic;
import std.Result;
import std.concurrent.Exec;
import std.concurrent.Task;
import std.datasource.DSErr;
import std.datasource.DTO;
import std.datasource.abstractions.dao.DTDisplayName;
import std.datasource.abstractions.dao.DTId;
import std.datasource.abstractions.dao.DTLastMod;

/**
 * The tile measures and places its children itself in onMeasure and onLayout, so the children's
 * layout params play no part in their position or size.
 */
public abstract class ViewProject extends ViewGroup implements Destroyable {


    /**
     * Side of the square right button, in dip. createStateCancelDrawable also sizes the cancel
     * icon from it.
     */
    private static final int DIP_BTN_OPTIONS_SIZE = 42;



    /**
     * The id that delete and retry act on, and the only id that DELETE progress is matched
     * against. getProjectIds may return more ids than this one.
     */
    protected abstract String getPrimaryProjectId();

    /**
     * A plain view behind every other child that paints the queue progress as a filled rectangle
     * growing from the left edge.
     */
    private class ViewBackgroundProgress extends View {

        private Paint mPaint;

        public ViewBackgroundProgress(Context context) {
            super(context);
            mPaint = new Paint();
            mPaint.setColor(context.getResources().getColor(R.color.listview_selector_light));
            setWillNotDraw(false);

        }

        private float mProgress = 0;

        /**
         * Takes a percentage from 0 to 100, not a fraction, and redraws at once.
         */
        public void setProgress(float mProgress) {
            this.mProgress = mProgress;
            invalidate();
        }

        @Override
        protected void onDraw(Canvas canvas) {
            // The width is scaled from the percentage. For example, a progress of 20 on a 500 px
            // canvas fills 0 to 100 px, and 95 fills 475 px.
            canvas.drawRect(0, 0, mProgress / 100 * canvas.getWidth(), canvas.getHeight(), mPaint);
        }
    }

    /**
     * Chosen by determineTextLayoutKind from whether H2 has any text; onLayout places the lines
     * differently for each kind.
     */
    private enum TextLayoutKind {
        H1_H2_H3,
        H1_H3
    }

    public static final int DIP_ONLINE_STATUS_SIZE = 13;
    private static final int DIP_SEP_SIZE = 1;                 //<- scales with dpi, horizontal line (only one)
    private static final int DIP_INNER_PADDING = 12;
    private static final int DIP_HEIGHT_TABLET_BIG = 148;
    private static final int DIP_HEIGHT_TABLET_SMA = 128;
    private static final int DIP_HEIGHT_SMARTPHONE = 108;
    private static final int DIP_IMG_PREVIEW_SIZE_TABLET_BIG = 250;
    private static final int DIP_IMG_PREVIEW_SIZE_TABLET_SMA = 180;
    private static final int DIP_IMG_PREVIEW_SIZE_SMARTPHONE = 100;
    private static final int DIP_ICON_SIZE = 36;
    /**
     * The text of the button that opens the project's options (a vertical ellipsis).
     */
    static final String OPTIONS = "\u22EE";

    public static final int DIP_H1_SIZE = 18;
    public static final int DIP_H2_SIZE = 16;         //<- scales with dpi
    public static final int DIP_H3_SIZE = 16;         //<- scales with dpi

    /**
     * Holds either the options glyph (OPTIONS) or the cancel icon, depending on the queue state;
     * populateProgress switches between the two.
     */
    private final TextView mRightButton;
    /**
     * Set on each ACTION_DOWN in onInterceptTouchEvent and kept until the next one.
     */
    private boolean mTouchOnButton;
    private final FittingTextView mTextH1;
    private final FittingTextView mTextH2;
    private final FittingTextView mTextH3;
    private final ViewImage2 mImagePreview;
    private ViewModel mModel;
    private final ServiceProjects mServiceProjects;
    /**
     * The DTO that was last shown. setModel compares the new DTO with it through equals to decide
     * whether the preview must be loaded again.
     */
    private DTO mModelLastDTO;
    private final View mSeparator;
    protected int mImagePreviewSize;
    protected final SimpleDateFormat mSdf;
    private final AbsAnalyticsCewe mAnalytics;
    private LinearLayout mOnlineStatusIndicator;
    /**
     * Bus subscription handles, one per subscribed project id. They are unsubscribed before every
     * new subscription and in destroy.
     */
    private final List<java.lang.Long> mProgressHandles = new ArrayList<>(1);
    /**
     * Starts as an empty settable task, so the interrupt in setModel has a task to act on before
     * any comparison has run.
     */
    Task mOnlineStateTask = Task.SettableTask.create();
    /**
     * Kept in a field for the view's whole life, so the listener passed to subscribeWeakly stays
     * reachable as long as the tile does.
     */
    private final ServiceProjectProgress mProgressListener;
    private ProjectsDataSet mDataSet;
    /**
     * Job progress as a fraction; populateProgress multiplies it by 100 and truncates, so 0.427
     * becomes 42.
     */
    private float mModelQueueProgress;
    private QueueJobStatus mQueueStatus;
    private QueueJobKind mQueueKind;

    private String mModelJobId;
    private final AdapterPageWorkspace.MobileWarningInfoProvider mMobileWarnerInfoProvider;

    private final ViewBackgroundProgress mBackgroundProgress;
    /**
     * Decoded once and shared by every tile in the process, because it is static and only loaded
     * while still null.
     */
    private static Bitmap sNoPreview;


    public ViewProject(Context context, AbsAnalyticsCewe analytics, ServiceProjects serviceProjects, AdapterPageWorkspace.MobileWarningInfoProvider mobileWarningInfoProvider, ProjectsDataSet dataSet) {
        super(context);

        // The background drawable is set first. mBackgroundProgress is then added as the first
        // child, so it draws behind every view added after it.
        setBackgroundDrawable(context.getResources().getDrawable(R.drawable.button_project_details_option));
        mMobileWarnerInfoProvider = mobileWarningInfoProvider;
        mDataSet = dataSet;
        mBackgroundProgress = new ViewBackgroundProgress(getContext());
        addView(mBackgroundProgress);

        mAnalytics = analytics;
        mImagePreview = new ViewImage2(getContext());
        mImagePreview.setLoadingColor(Color.TRANSPARENT);
        mImagePreview.setScaleTypeFitInsideAndFill(Color.TRANSPARENT);
        mImagePreview.setInfoButtonEnabled(false);
        addView(mImagePreview);

        // The right button uses the material icons typeface, so its text is drawn as icon glyphs
        // rather than letters.
        mRightButton = new AppCompatTextView(getContext());
        mRightButton.setTypeface(MFont.getMaterialIcons());
        mRightButton.setTextSize(DIP_ICON_SIZE);
        mRightButton.setTextColor(getResources().getColor(R.color.href));
        mRightButton.setGravity(Gravity.CENTER);
        mRightButton.setVisibility(GONE);
        addView(mRightButton);


        mTextH1 = new FittingTextView(getContext());
        mTextH1.setTextSize(DIP_H1_SIZE);
        mTextH1.setTextColor(getResources().getColor(R.color.href));
        mTextH1.setMaxLines(1);

        mTextH1.setFontSize(9, 18, DIP_H1_SIZE);
        addView(mTextH1);

        mTextH2 = new FittingTextView(getContext());
        mTextH2.setTextSize(DIP_H2_SIZE);
        mTextH2.setFontSize(8, 16, DIP_H2_SIZE);
        mTextH2.setTextColor(getResources().getColor(R.color.text));
        mTextH2.setMaxLines(1);
        addView(mTextH2);

        mTextH3 = new FittingTextView(getContext());
        mTextH3.setTextSize(DIP_H3_SIZE);
        mTextH3.setFontSize(8, 16, DIP_H3_SIZE);
        mTextH3.setTextColor(getResources().getColor(R.color.text_light));
        mTextH3.setMaxLines(1);
        addView(mTextH3);


        // Converted from the three preview sizes. onMeasure works out the same value again on its
        // own and does not read this field.
        mImagePreviewSize = UIProperties.dipToPix(DIP_IMG_PREVIEW_SIZE_TABLET_BIG, DIP_IMG_PREVIEW_SIZE_TABLET_SMA, DIP_IMG_PREVIEW_SIZE_SMARTPHONE);
        mOnlineStatusIndicator = new LinearLayout(getContext());
        mOnlineStatusIndicator.setOrientation(LinearLayout.HORIZONTAL);
        mOnlineStatusIndicator.setVisibility(GONE);
        addView(mOnlineStatusIndicator);

        mSeparator = new View(getContext());
        mSeparator.setBackgroundColor(getResources().getColor(R.color.background_section));
        addView(mSeparator);

        // An invalid localized pattern makes the SimpleDateFormat constructor throw
        // IllegalArgumentException. The error is logged and the default format is used instead, so
        // mSdf is never null.
        SimpleDateFormat sdf = null;
        try {
            sdf = new SimpleDateFormat(getContext().getString(R.string.pm_tile_lastsavedat_datepattern));
        } catch (IllegalArgumentException e) {
            LoggerFactory.getLogger(getClass()).error("the date pattern is wrong: " + getContext().getString(R.string.pm_tile_lastsavedat_datepattern));
            sdf = new SimpleDateFormat();
        }
        mSdf = sdf;

        if (sNoPreview == null) {
            sNoPreview = BitmapFactory.decodeResource(context.getResources(), R.drawable.global_project_no_image);
        }

        mServiceProjects = serviceProjects;

        // Job callbacks can arrive for any project subscribed on the bus. Each one is checked
        // against this tile's ids before any UI work is done.
        mProgressListener = new ServiceProjectProgress() {
            @Override
            public void onProgress(String projectId, QueueJobKind kind, float progress) {
                postOrIgnore(projectId, () -> ViewProject.this.showProgress(progress), kind);
            }

            @Override
            public void onStatusChanged(String projectId, QueueJobKind kind, QueueJobStatus status) {
                postOrIgnore(projectId, () -> ViewProject.this.updateQueueStatus(kind, status), kind);
            }

            // For DELETE only the primary id counts; every other kind matches any id from
            // getProjectIds. On a match, r is posted to the UI thread, where it runs only if a
            // model is still set. For example, a DELETE progress for a secondary id of the tile is
            // dropped even though the tile is subscribed to it.
            private void postOrIgnore(String projectId, Runnable r, QueueJobKind kind) {
                List<String> list = null;
                if (useOnlyPrimaryProjectIdForJobKind(kind)) {
                    list = new ArrayList<>(1);
                    list.add(getPrimaryProjectId());
                } else {
                    list = getProjectIds();
                }
                for (String s : list) {
                    if (projectId.equals(s)) {
                        List<String> finalList = list;
                        ViewProject.this.post(() -> {
                            for (String s1 : finalList) {
                                if (mModel == null) {
                                    //no
                                } else if (s1.equals(projectId)) {
                                    r.run();
                                    break;
                                }
                            }
                        });
                        // One match is enough; without this break the runnable could be posted
                        // once for each duplicate id in the list.
                        break;//the loop
                    }
                }
            }
        };


    }

    /**
     * Replaces every earlier subscription with one for each given id. Passing null, or an empty
     * list, only unsubscribes. A handle of 0 is skipped when unsubscribing. Synchronized together
     * with destroy, so the handle list is not changed by both at once.
     */
    protected synchronized void subscribeToProgress(List<String> projectsIds) {
        for (java.lang.Long l : mProgressHandles) {
            if (l != 0L) {
                MessageBusFactory.getStandardBroadcastingBus().unsubscribe(l);
            }
        }
        mProgressHandles.clear();
        if (projectsIds != null) {
            for (String projectId : projectsIds) {
                mProgressHandles.add(MessageBusFactory.getStandardBroadcastingBus().subscribeWeakly(getServiceProjects().getBroadcastingId(projectId), ServiceProjectProgress.class, mProgressListener));
            }
        }
    }

    protected AdapterPageWorkspace.MobileWarningInfoProvider getMobileWarnerInfoProvider() {
        return mMobileWarnerInfoProvider;
    }

    /**
     * DELETE acts on the primary project alone, so progress from the tile's other ids must not
     * update the tile for it.
     */
    private boolean useOnlyPrimaryProjectIdForJobKind(QueueJobKind kind) {
        return kind == QueueJobKind.DELETE;
    }

    /**
     * Runs on the UI thread through postOrIgnore. It keeps the fraction and redraws the status
     * from the current status and kind.
     */
    private void showProgress(float progress) {

        mModelQueueProgress = progress;
        populateProgress();
    }

    /**
     * A SUCCESS also runs setModel again with the same model. This reloads the job state and the
     * texts, and with an unchanged DTO it takes the branch that keeps the preview.
     */
    private void updateQueueStatus(QueueJobKind kind, QueueJobStatus status) {
        mQueueStatus = status;
        mQueueKind = kind;
        if (status == QueueJobStatus.SUCCESS) {
            populateProgress();
            setModel(getModel());
        } else {
            populateProgress();
        }
    }


    @Nullable
    protected ProjectType getProjectType() {
        // The project type is read with "" as the default, and the result may be null. A model
        // must be set, because getModel() is dereferenced here.
        return ProjectType.fromId(getModel().getDTO().get(DTProjectType.class, ""));
    }

    /**
     * Unsubscribes each handle; the handle list itself is kept.
     */
    @Override
    public synchronized void destroy() {
        for (Long handle : mProgressHandles) {
            MessageBusFactory.getStandardBroadcastingBus().unsubscribe(handle);
        }
    }

    public DTO getModelDTO() {
        return mModelLastDTO;
    }


    /**
     * Must run before populateProgress, because populateProgress switches on mQueueStatus. A
     * SUCCESS already stored is kept, so that its success title survives until a job or a
     * retryable state replaces it. The first project id that has a job supplies status, kind and
     * progress. A retryable primary project overrides all of this with FAILED. For example, a
     * queued job followed by a failure that can be retried ends as FAILED with kind UNKOWN.
     */
    protected void fetchQueueStatus() {
        if (mQueueStatus != QueueJobStatus.SUCCESS) {
            mQueueStatus = QueueJobStatus.UNKOWN;
            mQueueKind = QueueJobKind.UNKOWN;
        }
        for (String projectId : getProjectIds()) {
            Optional<ProjectJob> opt = getServiceProjects().getProjectJob(projectId);
            if (opt.isPresent()) {
                mQueueStatus = opt.get().getStatus();
                mQueueKind = opt.get().getKind();
                mModelQueueProgress = opt.get().getProgress();
                break;
            }
        }
        if (getServiceProjects().isRetryable(getPrimaryProjectId())) {
            mQueueStatus = QueueJobStatus.FAILED;
            mQueueKind = QueueJobKind.UNKOWN;
        }
    }

    protected AbsAnalyticsCewe getAnalytics() {
        return mAnalytics;
    }


    /**
     * The single entry point for showing a project. A null model clears the bus subscriptions and
     * leaves the views as they are.
     */
    public final void setModel(ViewModel data) {
        mModel = data;
        if (mModel != null) {
            fetchQueueStatus();
            if (data.getDTO().equals(mModelLastDTO)) {
                // same DTO: refresh the texts without reloading the preview
                populateView(false);
                updateButtonState();
                updateOnlineState();
                populateProgress();
            } else {
                // The current H3 text is passed as the postfix, so the new H3 line reads as
                // timestamp, " - ", then the old H3 text.
                mModelLastDTO = data.getDTO();
                if (getTextH3() != null && getTextH3().getText() != null) {
                    populateView(getTextH3().getText().toString());
                } else {
                    populateView();
                }
                populateProgress();
                mModelLastDTO = data.getDTO();
                // A comparison still running for the previous DTO is interrupted, and the
                // indicator is hidden before the new comparison starts.
                mOnlineStateTask.interrupt();
                setOnlineState(OnlineState.OS_NONE);
                updateOnlineState();

            }
            // Subscribing happens after the views are filled, for the ids of the model that was
            // just set.
            subscribeToProgress(getProjectIds());
        } else {
            subscribeToProgress(null);
        }

    }

    /**
     * The sync state of the local project against its remote copy. setOnlineState picks the dot
     * color and the label from it, and OS_NONE hides the indicator.
     */
    enum OnlineState {
        OS_NONE,
        OS_UNKNOWN,
        OS_LOCAL_BRANCH,
        OS_LOCAL_AHEAD,
        OS_LOCAL_BEHIND,
        OS_UP_TO_DATE
    }

    /**
     * Requires mModelLastDTO. Without a remote id the indicator is left as it is. A known remote
     * project shows OS_UNKNOWN while the comparison runs, and keeps it if the comparison fails.
     * The result is handled on the main thread. Example: 2 commits ahead and 0 behind gives
     * OS_LOCAL_AHEAD.
     */
    protected void updateOnlineState() {
        String rid = mModelLastDTO.get(DTRemoteProjectId.class, null);
        if (rid != null) {
            if (mDataSet.isRemoteProject(rid)) {
                setOnlineState(OnlineState.OS_UNKNOWN);
            }
            // The task is kept so that setModel can interrupt it when the tile is given another
            // project.
            mOnlineStateTask = getServiceProjects().compareWithRemote(mModelLastDTO).whenDone(Exec.inMain(), result -> {
                if (result.hasErr()) {
                    // A failure that happens while the id is not known as remote hides the
                    // indicator instead of showing OS_UNKNOWN.
                    setOnlineState(mDataSet.isRemoteProject(rid) ? OnlineState.OS_UNKNOWN : OnlineState.OS_NONE);
                    return result;
                }

                RemoteStatus status = result.get();
                int ahead = status.getAhead().size();
                int behind = status.getBehind().size();
                // Commits on both sides mean the histories have diverged; that case must be tested
                // before the one-sided cases.
                if (ahead > 0 && behind > 0) {
                    setOnlineState(OnlineState.OS_LOCAL_BRANCH);
                } else if (ahead > 0) {
                    setOnlineState(OnlineState.OS_LOCAL_AHEAD);
                } else if (behind > 0) {
                    setOnlineState(OnlineState.OS_LOCAL_BEHIND);
                } else {
                    setOnlineState(OnlineState.OS_UP_TO_DATE);
                }
                return result;
            });
        }
    }

    /**
     * Returns null when there is no model or the model has no DTO. Otherwise it returns the last
     * segment of the DTO's id.
     */
    protected final String getProjectId() {
        if (getModel() == null) {
            return null;
        }
        if (getModel().getDTO() == null) {
            return null;
        }
        return getModel().getDTO().get(DTId.class).assertOk().get().getLastSegment();
    }

    /**
     * Holds at most one id here, and is empty without a model. Bus subscription, job lookup and
     * cancel all go through this list, so an override widens all of them at once.
     */
    protected List<String> getProjectIds() {
        List<String> idList = new ArrayList<>(1);
        String id = getProjectId();
        if (id == null) {
            return idList;
        }
        idList.add(id);
        return idList;
    }

    protected final ViewModel getModel() {
        return mModel;
    }

    protected ServiceProjects getServiceProjects() {
        return mServiceProjects;
    }

    private void populateProgress() {


        // The fraction is turned into a whole percentage, truncated: 0.999 gives 99 and 1.0 gives
        // 100.
        int qp = (int) (mModelQueueProgress * 100);
        String title = null;
        boolean confirm = false;
        switch (mQueueStatus) {

            // FAILED and WAIT return early, so the options button is not restored and the texts
            // are not refilled.
            case FAILED:
                getTextH3().setText(getContext().getText(R.string.online_projects_queue_status_error_retry));
                setButtonRetry();
                mBackgroundProgress.setVisibility(INVISIBLE);
                return;
            case WAIT:
                // A waiting job has no progress yet, so the bar is shown filled to a fixed 10
                // percent.
                mBackgroundProgress.setProgress(10);
                mBackgroundProgress.setVisibility(VISIBLE);
                getTextH3().setText(R.string.online_projects_queue_status_wait);
                setButtonCancel();
                return;
            case SUCCESS:
                // A SUCCESS only picks a title here. Kinds not listed leave the title null, and
                // the H3 line then shows the timestamp alone.
                switch (mQueueKind) {
                    case PULL:
                        title = getContext().getString(R.string.online_projects_queue_job_pull_success);
                        break;
                    case RENAME:
                        title = getContext().getString(R.string.online_projects_queue_job_rename_success);
                        break;
                    case RESTORE:
                        title = getContext().getString(R.string.online_projects_queue_job_restore_success);
                        break;
                    case EXPORT:
                        title = getContext().getString(R.string.online_projects_queue_job_export_success);
                        break;
                    case CLONE:
                        title = getContext().getString(R.string.online_projects_queue_job_clone_success);
                        break;

                }
                break;
            // Every kind below sets the text and the button itself and returns. The kinds that
            // throw a Panic are not expected while a job is processing.
            case PROCESSING:
                switch (mQueueKind) {

                    case TERMINATE:
                        throw new Panic();
                    case IMPORT_ALL:
                        throw new Panic();
                    case UNKOWN:
                        throw new Panic();
                    case RESTORE:
                        getTextH3().setText(getContext().getText(R.string.online_projects_queue_job_restore));
                        confirm = true;
                        break;
                    case CLONE:
                        getTextH3().setText(getContext().getText(R.string.online_projects_queue_job_clone));

                        setButtonCancel();
                        confirm = true;
                        break;
                    case DELETE:
                        getTextH3().setText(getContext().getText(R.string.online_projects_queue_job_delete));
                        setButtonCancel();
                        confirm = true;
                        break;
                    case EXPORT:
                        // Export shows the bar only at the start; later progress only moves it, so
                        // the bar stays visible for as long as the export runs.
                        if (qp == 0) {
                            mBackgroundProgress.setVisibility(VISIBLE);
                        }
                        getTextH3().setText(getContext().getString(R.string.online_projects_queue_job_export, qp));
                        mBackgroundProgress.setProgress(qp);
                        confirm = true;
                        break;
                    case MERGE:
                        confirm = true;
                        break;
                    case PUSH:
                        // Push and pull share a scheme. At 0 percent the bar shows a fixed 20
                        // percent. From 96 to 100 percent it stays at 95, and 99 and 100 show the
                        // finishing text. In between, the bar follows the real percentage. For
                        // example, 0.5 shows 50 percent and a half-filled bar, while 0.97 shows 97
                        // in the text but a bar at 95.
                        if (qp == 0) {
                            //we only know, that we started the job
                            getTextH3().setText(R.string.online_projects_queue_job_prepare);
                            mBackgroundProgress.setProgress(20);
                            mBackgroundProgress.setVisibility(VISIBLE);
                        } else if (qp == 96 || qp == 97 || qp == 98) {
                            getTextH3().setText(getContext().getString(R.string.online_projects_queue_job_push, qp));
                            mBackgroundProgress.setProgress(95);
                        } else if (qp == 99) {
                            getTextH3().setText(R.string.online_projects_queue_job_finish);
                            mBackgroundProgress.setProgress(95);
                        } else if (qp == 100) {
                            getTextH3().setText(R.string.online_projects_queue_job_finish);
                            mBackgroundProgress.setProgress(95);
                        } else {
                            getTextH3().setText(getContext().getString(R.string.online_projects_queue_job_push, qp));
                            mBackgroundProgress.setProgress(qp);
                        }
                        // Push cannot be cancelled here: a disabled cancel button is also made
                        // invisible. confirm stays false, so the call after the inner switch keeps
                        // it that way.
                        setButtonCancel(false);
                        break;

                    case RENAME:
                        getTextH3().setText(getContext().getText(R.string.online_projects_queue_job_rename));
                        confirm = true;
                        break;
                    case PULL:
                        if (qp == 0) {
                            //we only know, that we started the job
                            getTextH3().setText(R.string.online_projects_queue_job_prepare);
                            mBackgroundProgress.setProgress(20);
                            mBackgroundProgress.setVisibility(VISIBLE);
                        } else if (qp == 96 || qp == 97 || qp == 98) {
                            getTextH3().setText(getContext().getString(R.string.online_projects_queue_job_pull, qp));
                            mBackgroundProgress.setProgress(95);
                        } else if (qp == 99) {
                            getTextH3().setText(R.string.online_projects_queue_job_finish);
                            mBackgroundProgress.setProgress(95);
                        } else if (qp == 100) {
                            getTextH3().setText(R.string.online_projects_queue_job_finish);
                            mBackgroundProgress.setProgress(95);

                        } else {
                            getTextH3().setText(getContext().getString(R.string.online_projects_queue_job_pull, qp));
                            mBackgroundProgress.setProgress(qp);
                        }
                        setButtonCancel(false);
                        break;
                    default:
                        throw new Panic();
                }
                // For the kinds that set confirm, this enables the cancel button and shows it,
                // unless the view mode hides it.
                setButtonCancel(confirm);
                return;
            case CANCELLED:
                break;
            case UNKOWN:
                break;
            default:
                throw new Panic();
        }


        // Reached only for SUCCESS, CANCELLED and UNKOWN: shows the options button, hides the bar, and
        // restores the texts without reloading the preview. The success title, if any, becomes the
        // H3 postfix.
        setButtonPopup();
        populateView(false, title);
        mBackgroundProgress.setVisibility(INVISIBLE);
    }

    private void setButtonRetry() {
    }

    /**
     * The button must be enabled before updateButtonState runs, because in NORMAL mode that method
     * shows the button only when it is enabled.
     */
    private void setButtonPopup() {
        mRightButton.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
        mRightButton.setText(OPTIONS);
        mRightButton.setEnabled(true);
        updateButtonState();
        mRightButton.setOnClickListener(this::showOptionsMenu);
    }

    /**
     * @return whether the touch going on began on the row's own button (options or cancel), whose
     * tap is the button's, not the row's
     */
    public boolean isTouchOnButton() {
        return mTouchOnButton;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // The check runs only on ACTION_DOWN, with the button's hit rectangle in this view's
        // coordinates. A hidden button never counts. The event is still passed on to the default
        // handling, so the tile itself does not take the touch.
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            Rect button = new Rect();
            mRightButton.getHitRect(button);
            mTouchOnButton = mRightButton.isShown() && button.contains((int) event.getX(), (int) event.getY());
        }
        return super.onInterceptTouchEvent(event);
    }

    /**
     * Subclasses fill the menu in onOpenMenu before it is shown; with the default, empty hook the
     * menu has no items.
     */
    private void showOptionsMenu(View v) {
        PopupMenu menu = new PopupMenu(getContext(), mRightButton);
        onOpenMenu(menu);
        menu.show();
    }

    protected void onOpenMenu(PopupMenu menu) {
    }

    private void setButtonCancel() {
        setButtonCancel(true);
    }

    /**
     * The icon replaces the options text and gets 5 dip of padding on each side. A tap cancels the
     * jobs of every id from getProjectIds, not only the primary one.
     */
    private void setButtonCancel(boolean enabled) {
        int pad = UIProperties.dipToPix(5);
        DrawableContainer d = createStateCancelDrawable(pad);
        mRightButton.setCompoundDrawablesWithIntrinsicBounds(d, null, null, null);
        mRightButton.setText(null);
        mRightButton.setPadding(pad, pad, pad, pad);
        if (!enabled) {
            mRightButton.setVisibility(INVISIBLE);
        } else {
            updateButtonState();
        }
        mRightButton.setEnabled(enabled);
        mRightButton.setOnClickListener((view) -> {
            for (String projectId : getProjectIds()) {
                getServiceProjects().cancel(projectId);
            }
        });
    }

    /**
     * Both icons are scaled to the button side minus the padding on both sides. For example, if
     * dipToPix(42) gives 84 and pad is 10, each icon is 64 px square. StateListDrawable uses the
     * first state that matches, so the pressed entry must come before the enabled entry and the
     * wildcard entry. The light gray icon shows only while the button is pressed.
     */
    protected DrawableContainer createStateCancelDrawable(int pad) {
        StateListDrawable stateListDrawable = new StateListDrawable();
        Bitmap bm = Utils.colorBitmap(getContext(), R.drawable.ic_cancel_white, Color.LTGRAY);
        BitmapDrawable bgDrawableL = new BitmapDrawable(getResources(), Bitmap.createScaledBitmap(bm, UIProperties.dipToPix(DIP_BTN_OPTIONS_SIZE) - pad * 2, UIProperties.dipToPix(DIP_BTN_OPTIONS_SIZE) - pad * 2, true));

        bm = Utils.colorBitmap(getContext(), R.drawable.ic_cancel_white, getContext().getResources().getColor(R.color.cd_selection));
        BitmapDrawable bgDrawableLL = new BitmapDrawable(getResources(), Bitmap.createScaledBitmap(bm, UIProperties.dipToPix(DIP_BTN_OPTIONS_SIZE) - pad * 2, UIProperties.dipToPix(DIP_BTN_OPTIONS_SIZE) - pad * 2, true));
        stateListDrawable.addState(new int[]{android.R.attr.state_pressed}, bgDrawableL);
        stateListDrawable.addState(new int[]{android.R.attr.state_enabled}, bgDrawableLL);
        stateListDrawable.addState(StateSet.WILD_CARD, bgDrawableLL);

        return stateListDrawable;
    }

    /**
     * Retries the project's job at once, unless the error matches a LockException. In that case a
     * dialog that cannot be cancelled asks first: yes forces the lock and then retries, and no
     * only closes the dialog.
     */
    static void onRetry(Context context, ServiceProjects projects, String projectId, @Nullable Throwable error) {
        Lang.matchTrace(error, Lang.unmatched(o -> {
            projects.retry(projectId);
            return Result.none();
        }), Lang.is(LockException.class, lockException -> {
            // the project is locked: ask whether the lock should be taken over
            Dlg.buildMessage(context).setMessage(context.getString(R.string.online_projects_forcelock))
                    .addButtonYes(dialog -> {
                        projects.forceLock(projectId);
                        projects.retry(projectId);
                        dialog.dismiss();
                    }).addButtonNo(Dialog::dismiss).setCancelable(false).create().show();
            return Result.none();
        }));
    }

    /**
     * Fills the texts and loads the picture, with no postfix.
     */
    protected void populateView() {
        populateView(true);
    }

    /**
     * Fills the texts with the given postfix after the timestamp and loads the picture.
     */
    protected void populateView(String postFix) {
        populateView(true, postFix);
    }

    /**
     * Fills the texts with no postfix; false keeps the current picture.
     */
    private void populateView(boolean setImage) {
        populateView(setImage, null);
    }

    /**
     * Requires a model. An empty display name becomes the unnamed title. H3 shows the last
     * modification time, followed by " - " and the postfix if one is given. setImage loads the
     * preview's picture, showing the loading state meanwhile.
     */
    private void populateView(boolean setImage, String postFix) {
        DTO dto = getModel().getDTO();

        updateButtonState();

        String displayName = dto.get(DTDisplayName.class, "");
        if (displayName.isEmpty()) {
            displayName = getContext().getString(R.string.as_title_project_unnamed);
        }
        getTextH1().setText(displayName);
        // A DTO without a modification time falls back to 0, the epoch, which is formatted like
        // any other time.
        long ts = dto.get(DTLastMod.class, 0L);

        if (postFix == null) {
            getTextH3().setText(formatTimestamp(new Date(ts)));
        } else {
            getTextH3().setText(formatTimestamp(new Date(ts)) + " - " + postFix);
        }

        // H2 is filled last. An empty description makes onLayout switch to the H1_H3 layout on the
        // next pass.
        getTextH2().setText(getProjectDescription(dto));

        if (setImage) {
            mImagePreview.setLoading();
            loadImagePreview();
        }
    }

    /**
     * The preview lets its picture go when it leaves the window (as the list does on a change of
     * tab), so the tile loads it again when it comes back, unless it is loading it still.
     */
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Without a model there is no project to load. A tile that is already loading is left
        // alone, so the same picture is not requested twice.
        if (getModel() != null && mImagePreview.getState() != ViewImage2.State.LOADING) {
            loadImagePreview();
        }
    }

    /**
     * Shows the project's teaser once it is loaded; a project without one, or one that cannot be
     * loaded, shows the picture of getImageMissingRes.
     */
    private void loadImagePreview() {
        String id = getProjectId();
        // The teaser is read on a background executor, and the result is applied on the main
        // thread, where views may be changed.
        Task.<IBitmap>create(Exec.inBackground(), () -> loadPreview(id)).whenDone(Exec.inMain(), (Function<Result<?, ?>, Result<IBitmap, Err<?>>>) teaser -> {
            // the list reuses its tiles: one that shows another project by now keeps that picture
            if (id.equals(getProjectId())) {
                if (teaser.isOk()) {
                    mImagePreview.setImage(teaser.get());
                } else {
                    mImagePreview.setImage(getImageMissingRes());
                }
            }
            return teaser;
        });
    }

    /**
     * The project's teaser as the workspace holds it; called in the background.
     */
    protected Result<IBitmap, ?> loadPreview(String id) {
        Result<CWProject, DSErr> project = getServiceProjects().getWorkspace().load(id);
        // A failed workspace load is passed on as the error of the result; otherwise the teaser is
        // loaded from the project.
        return project.isOk() ? project.get().loadExtraImage(CWProject.EXTRA_IMAGE_TEASER_ID) : Result.castErr(project);
    }

    /**
     * Uses the enabled state of the right button as the flag for showing it; setButtonPopup and
     * setButtonCancel set it.
     */
    private boolean isVisibleInNormalViewMode() {
        return mRightButton.isEnabled();
    }

    /**
     * Requires a model. In MULTISELECT mode the button is always hidden; any other view mode
     * throws a Panic.
     */
    private void updateButtonState() {

        switch (getModel().getViewMode()) {
            case NORMAL:
                mRightButton.setVisibility(isVisibleInNormalViewMode() ? View.VISIBLE : View.INVISIBLE);
                break;
            case MULTISELECT:
                mRightButton.setVisibility(View.INVISIBLE);
                break;
            default:
                throw new Panic();
        }
    }

    protected String formatTimestamp(Date ts) {
        return formatTimestamp(mSdf, ts);
    }

    /**
     * Static, so that code without a tile instance can format with a given pattern.
     */
    protected static String formatTimestamp(SimpleDateFormat sdf, Date ts) {
        return sdf.format(ts);
    }

    /**
     * The text views are returned as TextView, so callers cannot reach the FittingTextView
     * settings.
     */
    protected final TextView getTextH1() {
        return mTextH1;
    }

    protected final TextView getTextH2() {
        return mTextH2;
    }

    protected final TextView getTextH3() {
        return mTextH3;
    }


    protected final ViewImage2 getImagePreview() {
        return mImagePreview;
    }

    /**
     * AT_MOST and EXACTLY both take the full size offered. Without a limit, the width falls back
     * to 200 dip and the height to the tile height constants. The preview is as tall as the tile
     * minus the top and bottom padding. The text lines get the width left after the preview and
     * four paddings. For example, with a width of 1080 px, a preview of 300 px and padding of 36
     * px, each text line is 1080 minus 444, which is 636 px wide.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int childViewWidthSpec;
        int childViewHeightSpec;
        int requestedWidth;
        int requestedHeight;

        // Get request width and height from the system
        switch (MeasureSpec.getMode(widthMeasureSpec)) {
            case MeasureSpec.AT_MOST:
                requestedWidth = MeasureSpec.getSize(widthMeasureSpec);
                break;
            case MeasureSpec.EXACTLY:
                requestedWidth = MeasureSpec.getSize(widthMeasureSpec);
                break;
            case MeasureSpec.UNSPECIFIED:
                requestedWidth = UIProperties.dipToPix(200);
                break;
            default:
                throw new Panic("unknown mode: " + MeasureSpec.getMode(widthMeasureSpec));
        }

        switch (MeasureSpec.getMode(heightMeasureSpec)) {
            case MeasureSpec.AT_MOST:
                requestedHeight = MeasureSpec.getSize(heightMeasureSpec);
                break;
            case MeasureSpec.EXACTLY:
                requestedHeight = MeasureSpec.getSize(heightMeasureSpec);
                break;
            case MeasureSpec.UNSPECIFIED:
                requestedHeight = UIProperties.dipToPix(DIP_HEIGHT_TABLET_BIG, DIP_HEIGHT_TABLET_SMA, DIP_HEIGHT_SMARTPHONE);
                break;
            default:
                throw new Panic("unknown mode: " + MeasureSpec.getMode(widthMeasureSpec));
        }

        int textWidthSpec = 0;
        int textHeightSpec = 0;

        int dipPadding = UIProperties.dipToPix(DIP_INNER_PADDING);
        int dipPreview = UIProperties.dipToPix(DIP_IMG_PREVIEW_SIZE_TABLET_BIG, DIP_IMG_PREVIEW_SIZE_TABLET_SMA, DIP_IMG_PREVIEW_SIZE_SMARTPHONE);

        // Compute the children's attributes for the preview image
        childViewWidthSpec = MeasureSpec.makeMeasureSpec(dipPreview,
                MeasureSpec.EXACTLY);
        childViewHeightSpec = MeasureSpec.makeMeasureSpec(requestedHeight - (2 * dipPadding),
                MeasureSpec.EXACTLY);
        mImagePreview.measure(childViewWidthSpec, childViewHeightSpec);

        childViewWidthSpec = MeasureSpec.makeMeasureSpec(UIProperties.dipToPix(DIP_BTN_OPTIONS_SIZE),
                MeasureSpec.EXACTLY);
        childViewHeightSpec = childViewWidthSpec;
        mRightButton.measure(childViewWidthSpec, childViewHeightSpec);

        // Compute the text views widths
        textWidthSpec = MeasureSpec.makeMeasureSpec(requestedWidth
                        - (dipPreview + 2 * dipPadding + 2 * dipPadding),
                MeasureSpec.EXACTLY);

        // An UNSPECIFIED height lets each text line take its own height; onLayout stacks the lines
        // by those heights.
        textHeightSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);

        mTextH1.measure(textWidthSpec, textHeightSpec);
        mTextH2.measure(textWidthSpec, textHeightSpec);
        mTextH3.measure(textWidthSpec, textHeightSpec);
        // A GONE indicator is skipped here, and onLayout skips it too, so its old measure is never
        // used.
        if (mOnlineStatusIndicator.getVisibility() != GONE) {
            mOnlineStatusIndicator.measure(textWidthSpec, textHeightSpec);
        }
        // Measure the separator
        mSeparator.measure(MeasureSpec.makeMeasureSpec(requestedWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(UIProperties.dipToPix(DIP_SEP_SIZE), MeasureSpec.EXACTLY));
        // The progress view spans the whole tile, so the fill in its onDraw is measured against
        // the full width.
        mBackgroundProgress.measure(MeasureSpec.makeMeasureSpec(requestedWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(requestedHeight, MeasureSpec.EXACTLY));

        setMeasuredDimension(requestedWidth, requestedHeight);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int dipPadding = UIProperties.dipToPix(DIP_INNER_PADDING);
        mBackgroundProgress.layout(0, 0, getMeasuredWidth(), getMeasuredHeight());
        // The preview sits at the padding from the top-left corner, at the size that onMeasure
        // gave it.
        mImagePreview.layout(dipPadding, dipPadding, dipPadding
                + mImagePreview.getMeasuredWidth(), dipPadding
                + mImagePreview.getMeasuredHeight());


        // the text views are placed right of the preview image
        int offsetXToImage = mImagePreview.getRight() + dipPadding;

        TextLayoutKind textLayoutKind = determineTextLayoutKind();
        switch (textLayoutKind) {
            case H1_H2_H3: {
                // three text lines stacked from the top
                int y0 = dipPadding;
                int y1 = y0 + mTextH1.getMeasuredHeight();
                int y2 = y1 + mTextH2.getMeasuredHeight();
                mTextH1.layout(offsetXToImage, y0, offsetXToImage + mTextH1.getMeasuredWidth(), y1);
                mTextH2.layout(offsetXToImage, y1, offsetXToImage + mTextH2.getMeasuredWidth(), y2);
                mTextH3.layout(offsetXToImage, y2, offsetXToImage + mTextH3.getMeasuredWidth(), y2 + mTextH3.getMeasuredHeight());

                break;
            }
            case H1_H3: {
                // no H2 text: H1 at the top, H3 aligned to the bottom of the preview image
                int offsetYTopMargin = mImagePreview.getTop() + dipPadding;
                int offsetYBottomMargin = mImagePreview.getBottom() - dipPadding;
                int offsetXLeftMargin = offsetXToImage;
                int h1bottom = offsetYTopMargin + mTextH1.getMeasuredHeight();
                mTextH1.layout(offsetXLeftMargin, offsetYTopMargin,
                        offsetXLeftMargin + mTextH1.getMeasuredWidth(),
                        h1bottom);

                mTextH3.layout(offsetXLeftMargin,
                        offsetYBottomMargin - mTextH3.getMeasuredHeight() + dipPadding,
                        offsetXLeftMargin + mTextH3.getMeasuredWidth(), offsetYBottomMargin + dipPadding);
                break;
            }

            default:
                throw new Panic();

        }

        if (mOnlineStatusIndicator.getVisibility() != GONE) {
            // The indicator goes right under H3, whichever layout placed H3.
            mOnlineStatusIndicator.layout(offsetXToImage, mTextH3.getBottom(), offsetXToImage + mOnlineStatusIndicator.getMeasuredWidth(), mTextH3.getBottom() + mOnlineStatusIndicator.getMeasuredHeight());
        }
        // The button sits flush with the top-right corner, with no padding, and the separator runs
        // along the bottom edge.
        int left = getMeasuredWidth() - mRightButton.getMeasuredWidth();
        mRightButton.layout(left, 0, left + mRightButton.getMeasuredWidth(), mRightButton.getMeasuredHeight());
        mSeparator.layout(0, getMeasuredHeight() - mSeparator.getMeasuredHeight(), mSeparator.getMeasuredWidth(), getMeasuredHeight());
    }

    @Override
    public void setSelected(boolean selected) {
        super.setSelected(selected);
        // Only a tile without a model toggles its button on selection; with a model,
        // populateProgress and updateButtonState decide whether it shows.
        if (getModel() == null) {
            mRightButton.setVisibility(selected ? INVISIBLE : VISIBLE);
        }
    }

    private TextLayoutKind determineTextLayoutKind() {
        // Checks the current text of H2, so populateView must have run for the layout kind to
        // match the project.
        if (mTextH2.getText().length() == 0) {
            return TextLayoutKind.H1_H3;
        } else {
            return TextLayoutKind.H1_H2_H3;
        }
    }

    /**
     * Rebuilds the indicator from scratch on each call: a dot, then a label. OS_NONE hides it with
     * GONE, so it takes no space in measure or layout.
     */
    public void setOnlineState(final OnlineState state) {
        mOnlineStatusIndicator.removeAllViews();
        if (state == OnlineState.OS_NONE) {
            mOnlineStatusIndicator.setVisibility(GONE);
            return;
        }

        mOnlineStatusIndicator.setVisibility(VISIBLE);
        mOnlineStatusIndicator.setGravity(Gravity.FILL_VERTICAL);
        mOnlineStatusIndicator.setBaselineAligned(false);
        LinearLayout.LayoutParams lparam = null;
        int dotSize = UIProperties.dipToPix(8);
        // The dot view is 8 dip wide and as tall as the indicator row; its onDraw centers the
        // circle vertically.
        lparam = new LinearLayout.LayoutParams(dotSize, LinearLayout.LayoutParams.MATCH_PARENT);
        lparam.gravity = Gravity.CENTER;
        View cv = new View(getContext()) {
            Paint p = new Paint();

            {
                // OS_UNKNOWN and OS_UP_TO_DATE each get their own color, and the other three
                // states share a third.
                switch (state) {
                    case OS_UNKNOWN:
                        p.setColor(Color.argb(255, 192, 192, 0));
                        break;
                    case OS_UP_TO_DATE:
                        p.setColor(Color.argb(255, 0, 192, 0));
                        break;
                    default:
                        p.setColor(Color.argb(255, 192, 0, 0));
                        break;
                }
            }

            @Override
            protected void onDraw(Canvas canvas) {

                super.onDraw(canvas);

                Rect r = canvas.getClipBounds();

                // The circle is centered vertically and then moved down by a quarter of the
                // margin. For example, a clip 40 px tall with a 24 px dot gives a margin of 8, so
                // the oval runs from 10 to 34.
                int pad = (r.height() - dotSize) / 2;
                RectF rf = new RectF(r.left, r.top + pad + pad / 4, r.right, r.bottom - pad + pad / 4);
                canvas.drawArc(rf, 0, 360, true, p);

            }
        };

        FittingTextView tv = new FittingTextView(getContext());
        tv.setFontSize(6, 13, 13);
        tv.setSingleLine();
        tv.setPadding(UIProperties.GetPadding(), 0, 0, 0);
        tv.setTextColor(getContext().getResources().getColor(R.color.text_light));
        tv.setEllipsize(TextUtils.TruncateAt.END);
        tv.setGravity(Gravity.TOP);

        // OS_NONE has already returned above, so only the five remaining states reach this switch
        // and each of them sets a label.
        switch (state) {
            case OS_LOCAL_AHEAD:
                tv.setText(getContext().getResources().getText(R.string.online_projects_state_local_ahead));
                break;
            case OS_LOCAL_BEHIND:
                tv.setText(getContext().getResources().getText(R.string.online_projects_state_local_behind));
                break;
            case OS_LOCAL_BRANCH:
                tv.setText(getContext().getResources().getText(R.string.online_projects_state_branch));
                break;
            case OS_UNKNOWN:
                tv.setText(getContext().getResources().getText(R.string.online_projects_state_unkown));
                break;
            case OS_UP_TO_DATE:
                tv.setText(getContext().getResources().getText(R.string.online_projects_state_up_to_date));

                break;
        }
        mOnlineStatusIndicator.addView(cv, lparam);
        lparam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);

        lparam.gravity = Gravity.TOP;
        mOnlineStatusIndicator.addView(tv, lparam);
    }


    protected String getProjectDescription(DTO dto) {
        return getProjectDescription(getContext(), dto);
    }

    /**
     * The context must be an AbsActivityCewe, because it is cast to reach the resources module.
     * Only the first article counts. If its id is numeric and any of its categories is one of the
     * four listed materials, that material's name is returned. An article id that is not a number,
     * or that is not found, falls through to the project type. A missing type gives the last
     * segment of the project id instead.
     */
    public static String getProjectDescription(Context context, DTO dto) {
        String result = "";

        DTArticles.CWArticles dt = dto.get(DTArticles.class, DTArticles.CWArticles.empty());
        if (!dt.getArticles().isEmpty()) {
            final CWMResources cwma = ((AbsActivityCewe) context).getWDYApplication().getCEWEModuleManager().getModule(CWMResources.class);
            final CWResources cwResources = cwma.getFactory();

            try {
                int articleId = Integer.parseInt(dt.getArticles().get(0).getId());
                List<ArticleCategory> cats = cwResources.getArticleProvider().getArticleCategories(articleId);

                for (ArticleCategory cat : cats) {
                    if (ArticleCategory.isMaterialCategory(cat)) {
                        switch (cat) {
                            case MaterialAcrylGlass:
                                return context.getResources().getString(R.string.pl_product_acryl_glass_print);
                            case MaterialHardFoam:
                                return context.getResources().getString(R.string.pl_product_hard_foam_print);
                            case MaterialAluDibond:
                                return context.getResources().getString(R.string.pl_product_alu_dibond_print);
                            case MaterialSelfAdhesive:
                                return context.getResources().getString(R.string.pl_product_self_adhesive_print);
                            default:
                                break;
                        }

                    }
                }
            } catch (EntityNotFoundException e) {
                e.printStackTrace();
            } catch (NumberFormatException e) {}
        }

        PhotoworldProjectType type = PhotoworldProjectType.fromId(dto.get(DTProjectType.class, ""));
        if (type == null) {
            result = dto.get(DTId.class).assertOk().get().getLastSegment();
        } else {
            result = getLocalizedProjectType(context, type);
        }

        return result;
    }

    /**
     * The confirmation text depends on deleteOnline, and a missing name is inserted as "".
     * Confirming deletes the primary project through the service; cancelling only closes the
     * dialog.
     */
    protected void onDelete(boolean deleteOnline) {
        String name = getModel().getDTO().get(DTDisplayName.class, "");
        String msg = null;
        if (deleteOnline) {
            msg = getContext().getString(R.string.pm_msg_reallydelete_on_cewe_myphotos, name);
        } else {
            msg = getContext().getString(R.string.pm_msg_reallydelete, name);
        }

        DialogBuilderFactory.showNoYesDialog(getContext(), null, TextRes.from(msg), dialogInterface -> dialogInterface.dismiss(), (dialog) -> {
            dialog.dismiss();
            ViewProject.this.getServiceProjects().delete(getPrimaryProjectId(), true);
        });
    }

    /**
     * A type with no name of its own gets the unknown text followed by the enum's string form.
     */
    public static String getLocalizedProjectType(Context context, PhotoworldProjectType type) {
        switch (type) {
            case PHOTODESK_XTCI:
                return ProductData.getPhotoprintProductName(context);
            case PHOTODESK_OMS:
                return context.getString(R.string.st_tile_title_photos_instant);
            case POSTCARD:
                return context.getString(R.string.postcard);
            case CALENDAR:
                return context.getString(R.string.productgroup_calendar);
            case PHOTOBOOK:
                return context.getString(R.string.pl_product_photobook);
            case PUREBOOK:
                return context.getString(R.string.pl_product_photobook_pure);
            case MOBILECASE:
                return context.getString(R.string.productgroup_mobilecase);
            case POSTER:
                return context.getString(R.string.pl_product_premium_poster);
            case PRINTCREATIVE:
                return context.getString(R.string.pl_product_creative_photo);
            case PHOTOSCREEN:
                return context.getString(R.string.pl_product_photoscreens);
            case GREETING_CARD:
                return context.getString(R.string.product_greeting_card);
            case ADVENT_CALENDAR:
                return context.getString(R.string.pl_product_adventcalendar);
            default:
                return context.getString(R.string.other_unknown) + type;
        }
    }

    /**
     * A DTO without a health status counts as OK. Only DAMAGED gets the error icon; every other
     * status gets the plain picture icon. The last shown DTO is read, so setModel must have run
     * with a model.
     */
    protected int getImageMissingRes() {

        boolean isDamaged = getModelDTO().get(DTProjectHealthStatus.class).get(DTProjectHealthStatus.ProjectHealthStatus.OK) == DTProjectHealthStatus.ProjectHealthStatus.DAMAGED;
        if (isDamaged) {
            return R.drawable.ic_error_outline_black_48dp;
        } else {
            return R.drawable.ic_crop_original_black_48dp;
        }
    }


}
