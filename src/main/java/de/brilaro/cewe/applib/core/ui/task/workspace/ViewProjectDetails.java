package de.brilaro.cewe.applib.core.ui.task.workspace;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import de.brilaro.android.core.ui.TextRes;
import de.brilaro.android.core.ui.UIProperties;
import de.brilaro.android.core.ui.dialogs.Dialog;
import de.brilaro.android.core.ui.dialogs.DialogBuilderFactory;
import de.brilaro.cewe.applib.core.R;
import de.brilaro.cewe.applib.core.analytics.AbsAnalyticsCewe;
import de.brilaro.cewe.applib.core.service.projects.ServiceProjects;
import de.brilaro.cewe.applib.core.ui.UIController;

import java.util.concurrent.locks.ReentrantLock;

import javax.annotation.Nullable;

import de.brilaro.cewe.project.DTRemoteProjectId;

import std.datasource.DTO;
import std.datasource.abstractions.dao.DTDisplayName;
import std.datasource.abstractions.dao.DTId;
import std.datasource.abstractions.dao.Id;

/**
 * The details of one project with the actions on it: a header (preview, two text lines and a
 * third line that the options may fill) and a list of option buttons. What is shown depends on
 * the options ({@link #createOptions()}); they are created on first use, hidden, and shown by
 * {@link IOptions#setProject(DTO)}. {@link #parentCloseView()} closes the details.
 */
public abstract class ViewProjectDetails extends LinearLayout {

    /**
     * The options of the details for one kind of project.
     */
    public interface IOptions {
        /**
         * Shows the project; may run off the main thread (view changes are posted).
         */
        void setProject(DTO project) throws InterruptedException;
    }

    /**
     * Keeps repeated taps from running an action twice.
     */
    public static class DebounceLock {
        private final ReentrantLock mLock = new ReentrantLock();
        private long mLastRun;

        /**
         * Runs the action unless one ran less than the interval ago.
         */
        public synchronized void tryDebounced(long intervalMillis, Runnable action) {
            long now = SystemClock.elapsedRealtime();
            if (mLastRun != 0 && now - mLastRun < intervalMillis) {
                return;
            }
            mLastRun = now;
            action.run();
        }

        /**
         * Runs the action unless another one is running.
         */
        public void tryLocked(Runnable action) {
            if (!mLock.tryLock()) {
                return;
            }
            try {
                action.run();
            } finally {
                mLock.unlock();
            }
        }
    }

    /**
     * The preview of the project; shows the missing-image resource while there is none.
     */
    public static class PreviewImage extends ImageView {
        public PreviewImage(Context context) {
            super(context);
            setScaleType(ScaleType.FIT_CENTER);
        }

        public void setImageMissingResource(int resId) {
            if (getDrawable() == null) {
                setImageResource(resId);
            }
        }
    }

    /**
     * Options with option buttons below the header.
     */
    protected abstract class OptionsBase implements IOptions {

        /**
         * Creates the option buttons (with {@link #option}); called once, before the first
         * setProject.
         */
        protected abstract void createOptions();

        /**
         * Fills the third line of the header; by default it stays hidden.
         */
        protected void fillTextLine3Layout(LinearLayout layout) {
        }

        protected View option(int textRes, View.OnClickListener onClick, @Nullable Drawable icon) {
            return option(getContext().getString(textRes), onClick, icon);
        }

        /**
         * Asks whether to delete the project shown (with its cloud copy, if it has one), deletes it
         * on Yes and closes the details.
         */
        protected void onClickDelete(View view) {
            DTO project = mProject;
            if (project == null) {
                return;
            }
            Id id = project.get(DTId.class).get();
            boolean online = project.get(DTRemoteProjectId.class, null) != null || id.getSegmentCount() > 1;
            String name = project.get(DTDisplayName.class, "");
            String msg = getContext().getString(online ? R.string.pm_msg_reallydelete_on_cewe_myphotos : R.string.pm_msg_reallydelete, name);
            DialogBuilderFactory.showNoYesDialog(getContext(), null, TextRes.from(msg), Dialog::dismiss, dialog -> {
                dialog.dismiss();
                mDebounceLock.tryLocked(() -> mServiceProjects.delete(id.getLastSegment(), online));
                parentCloseView();
            });
        }

        /**
         * A hidden option button, added to the option list (on the main thread).
         */
        protected View option(String text, View.OnClickListener onClick, @Nullable Drawable icon) {
            Button button = new Button(getContext());
            button.setText(text);
            button.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
            button.setCompoundDrawablesWithIntrinsicBounds(icon, null, null, null);
            button.setOnClickListener(onClick);
            button.setVisibility(GONE);
            post(() -> mOptionsLayout.addView(button, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)));
            return button;
        }
    }

    protected final UIController mController;
    protected final ServiceProjects mServiceProjects;
    protected final AbsAnalyticsCewe mAnalytics;
    protected final AdapterPageWorkspace.MobileWarningInfoProvider mMobileWarningInfoProvider;
    protected final DebounceLock mDebounceLock = new DebounceLock();
    protected final PreviewImage mPreview;
    protected final LinearLayout mOptionsLayout;
    private final TextView mTextLine1;
    private final TextView mTextLine2;
    private final LinearLayout mTextLine3;
    private final ProgressBar mWait;
    private IOptions mOptions;
    private volatile DTO mProject;

    public ViewProjectDetails(UIController controller, ServiceProjects serviceProjects, AbsAnalyticsCewe analytics,
                              @Nullable AdapterPageWorkspace.MobileWarningInfoProvider mobileWarningInfoProvider) {
        super(controller.getContext());
        mController = controller;
        mServiceProjects = serviceProjects;
        mAnalytics = analytics;
        mMobileWarningInfoProvider = mobileWarningInfoProvider;
        setOrientation(VERTICAL);
        int padding = UIProperties.GetPadding();
        setPadding(padding, padding, padding, padding);

        LinearLayout header = new LinearLayout(getContext());
        header.setOrientation(HORIZONTAL);
        mPreview = new PreviewImage(getContext());
        int previewSize = UIProperties.dipToPix(96);
        header.addView(mPreview, new LayoutParams(previewSize, previewSize));
        LinearLayout texts = new LinearLayout(getContext());
        texts.setOrientation(VERTICAL);
        texts.setPadding(padding, 0, 0, 0);
        mTextLine1 = new TextView(getContext());
        mTextLine2 = new TextView(getContext());
        mTextLine3 = new LinearLayout(getContext());
        mTextLine3.setOrientation(VERTICAL);
        mTextLine3.setVisibility(GONE);
        texts.addView(mTextLine1);
        texts.addView(mTextLine2);
        texts.addView(mTextLine3);
        header.addView(texts, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
        addView(header, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        mWait = new ProgressBar(getContext());
        mWait.setIndeterminate(true);
        mWait.setVisibility(GONE);
        addView(mWait, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

        mOptionsLayout = new LinearLayout(getContext());
        mOptionsLayout.setOrientation(VERTICAL);
        addView(mOptionsLayout, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    protected abstract IOptions createOptions();

    public UIController getController() {
        return mController;
    }

    /**
     * Creates the options (once); true when they exist.
     */
    protected synchronized boolean isLoaded() {
        if (mOptions == null) {
            IOptions options = createOptions();
            if (options instanceof OptionsBase) {
                ((OptionsBase) options).createOptions();
                post(() -> ((OptionsBase) options).fillTextLine3Layout(mTextLine3));
            }
            mOptions = options;
        }
        return true;
    }

    /**
     * Drops the options, so the next project gets new ones.
     */
    public synchronized void resetCurrent() {
        mOptions = null;
        post(() -> {
            mOptionsLayout.removeAllViews();
            mTextLine3.removeAllViews();
            mTextLine3.setVisibility(GONE);
        });
    }

    public void setProject(DTO project) throws InterruptedException {
        IOptions options;
        synchronized (this) {
            isLoaded();
            options = mOptions;
            mProject = project;
        }
        options.setProject(project);
    }

    protected void setTextLine1(@Nullable String text) {
        setLine(mTextLine1, text);
    }

    protected void setTextLine2(@Nullable String text) {
        setLine(mTextLine2, text);
    }

    private static void setLine(TextView line, @Nullable String text) {
        line.setText(text);
        line.setVisibility(text == null || text.isEmpty() ? GONE : VISIBLE);
    }

    protected void showWait() {
        mWait.setVisibility(VISIBLE);
    }

    protected void hideWait() {
        mWait.setVisibility(GONE);
    }

    /**
     * Closes the details: removes them from their parent.
     */
    public void parentCloseView() {
        ViewParent parent = getParent();
        if (parent instanceof ViewGroup) {
            ((ViewGroup) parent).removeView(this);
        }
    }
}
