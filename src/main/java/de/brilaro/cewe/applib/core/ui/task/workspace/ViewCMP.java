/*
 * Shows the photo cloud's row from a view model: setModel reads the remote state and the project
 * count from the model's entry and picks the text and the button's action for that state. Each
 * setModel replaces the button's click listener. Both the login and the retry button end in
 * mAdapter.refresh(false, true), which reloads only the cloud list.
 */
package de.brilaro.cewe.applib.core.ui.task.workspace;

import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.brilaro.android.core.ui.UIProperties;
import de.brilaro.android.sourcemanager.ContextProvider;
import de.brilaro.android.sourcemanager.ISourceManager;
import de.brilaro.android.sourcemanager.SM;
import de.brilaro.cewe.applib.core.R;
import de.brilaro.cewe.applib.core.sources.SourceCWCloud;

import std.Optional;
import std.Result;
import std.concurrent.Exec;
import std.datasource.abstractions.dao.DTCount;
import std.datasource.abstractions.dao.ImmutableDataTransfer;

/**
 * The row of the photo cloud below the cloud projects: how many projects are there and a logout
 * button, or a login button when not logged in, or a retry button when loading failed.
 */
public class ViewCMP extends LinearLayout {

    /**
     * DTO field: how far the photo cloud could be asked.
     */
    public static class DTHeadlineState extends ImmutableDataTransfer<ProjectsDataSet.RemoteState> {
        public DTHeadlineState(ProjectsDataSet.RemoteState value) {
            super(value);
        }

        /**
         * Returns a new field holding the value; this one keeps its old value.
         */
        @Override
        public DTHeadlineState setValue(ProjectsDataSet.RemoteState value) {
            return new DTHeadlineState(value);
        }
    }

    private final ContextProvider mContextProvider;
    private final AdapterProjects mAdapter;
    private final TextView mText;
    private final Button mButton;
    /**
     * May stay null; the logout button then does nothing.
     */
    private Runnable mOnClickLogout;

    public ViewCMP(ContextProvider contextProvider, AdapterProjects adapter) {
        super(contextProvider.getContext());
        mContextProvider = contextProvider;
        mAdapter = adapter;
        setOrientation(VERTICAL);
        int padding = UIProperties.GetPadding();
        setPadding(padding, padding, padding, padding);
        mText = new TextView(getContext());
        addView(mText, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        mButton = new Button(getContext());
        addView(mButton, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
    }

    public void setOnClickLogout(Runnable onClickLogout) {
        mOnClickLogout = onClickLogout;
    }

    public void setModel(ViewModel model) {
        // An entry without a state counts as UNKOWN, so it shows the unknown text and no button; a
        // missing count counts as 0.
        ProjectsDataSet.RemoteState state = model.getDTO().get(DTHeadlineState.class, ProjectsDataSet.RemoteState.UNKOWN);
        long count = model.getDTO().get(DTCount.class, 0L);
        // The button is shown first because the default case hides it; otherwise a later model
        // with a known state would keep it hidden.
        mButton.setVisibility(VISIBLE);
        switch (state) {
            case LOGGED_IN:
                // The count is passed as an int format argument, so for example 3 fills the
                // string's placeholder with 3.
                mText.setText(getContext().getString(R.string.workspace_cmp_logged_in, (int) count));
                mButton.setText(R.string.sc_button_logout);
                mButton.setOnClickListener(v -> {
                    if (mOnClickLogout != null) {
                        mOnClickLogout.run();
                    }
                });
                break;
            case LOGGED_OUT:
                mText.setText(R.string.workspace_cmp_logged_out);
                mButton.setText(R.string.button_login);
                mButton.setOnClickListener(v -> login());
                break;
            case FAILED:
                mText.setText(R.string.workspace_cmp_failed);
                mButton.setText(R.string.online_projects_queue_status_error_retry);
                // A retry reloads only the cloud list; the device list stays as it is.
                mButton.setOnClickListener(v -> mAdapter.refresh(false, true));
                break;
            default:
                mText.setText(R.string.online_projects_state_unkown);
                mButton.setVisibility(GONE);
                break;
        }
    }

    /**
     * Logs in to the photo cloud and loads its projects afterwards.
     */
    private void login() {
        // Without a cloud source the login button does nothing.
        Optional<ISourceManager.ISource> source = SM.get().getSourceBySourceId(SourceCWCloud.ID);
        if (!source.isPresent()) {
            return;
        }
        // The cloud list is reloaded on the main thread after the login ends, whatever its result,
        // so a failed or cancelled login also refreshes the row.
        source.get().login(mContextProvider).whenDone(Exec.inMain(), result -> {
            mAdapter.refresh(false, true);
            return Result.none();
        });
    }
}
