/*
 * Shows a project in an error state with retry, report and unlock actions. setProject splits the
 * project Id into local and remote ids, and caches the last failure for the preferred id. Retry
 * hands that cached failure to ViewProject.onRetry. Send report asks for confirmation, then runs a
 * background task that submits a silent crash report through ServiceAndroidCrashUI and waits for
 * its result. The main thread then shows the tracking ids, or a failure message.
 */
package de.brilaro.cewe.applib.core.ui.task.workspace;

import android.view.View;

import de.brilaro.android.core.app2.service.ServiceAndroidCrashUI;
import de.brilaro.android.core.ui.dialogs.DialogBuilderMessage;
import de.brilaro.android.core.ui.dialogs.Dlg;
import de.brilaro.android.core.ui.dialogs.androidstandard.progress.ViewProgressTaskList;
import de.brilaro.cewe.applib.core.R;
import de.brilaro.cewe.applib.core.analytics.AbsAnalyticsCewe;
import de.brilaro.cewe.applib.core.service.projects.ServiceProjects;
import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.core.concurrent.SettableFuture;

import java.util.List;
import java.util.concurrent.ExecutionException;

import javax.annotation.Nullable;

import std.Optional;
import std.Result;
import std.concurrent.Exec;
import std.concurrent.Task;
import std.concurrent.TaskWithProgress;
import std.datasource.DSErr;
import std.datasource.DTO;
import std.datasource.abstractions.dao.DTId;
import std.datasource.abstractions.dao.Id;
import std.services.Services;

public class ViewProjectDetailsError extends ViewProjectDetails
{
	public ViewProjectDetailsError(UIController controller, ServiceProjects serviceProjects, AbsAnalyticsCewe abstractAnalyticsApi, AdapterPageWorkspace.MobileWarningInfoProvider mobileWarningInfoProvider)
	{
		super(controller, serviceProjects, abstractAnalyticsApi, mobileWarningInfoProvider);
	}

	@Override
	protected IOptions createOptions()
	{
		return new ErrorOptions();
	}

	protected class ErrorOptions extends OptionsBase
	{
		@Nullable
		private String mRemoteProjectId;
		@Nullable
		private String mLocalProjectId;
		@Nullable
		private Throwable mFailReason;

		private View mOptionRetry;
		private View mOptionSendReport;
		private View mOptionUnlock;

		@Override
		public void setProject(DTO project) throws InterruptedException
		{
			Id id = project.get(DTId.class).assertOk().get();
			mLocalProjectId = id.getLastSegment();
			if (id.getSegmentCount() > 1)
				mRemoteProjectId = id.getSegment(0);
			else
				mRemoteProjectId = null;

			// The failure is read once, at load time, and this snapshot is what retry later passes
			// on.
			mFailReason = mServiceProjects.getLastFailure(getPrimaryProjectId()).asNullable();
			isLoaded();
			post(() -> {
				mOptionRetry.setVisibility(View.VISIBLE);
				mOptionSendReport.setVisibility(View.VISIBLE);
				mOptionUnlock.setVisibility(View.VISIBLE);

				setTextLine1(getContext().getString(R.string.editor_contextmenu_error));
				setTextLine2(null);
			});
		}

		@Nullable
		private String getPrimaryProjectId()
		{
			// The remote id is preferred, and the local id is used when there is no remote
			// segment.
			return mRemoteProjectId != null ? mRemoteProjectId : mLocalProjectId;
		}

		@Override
		protected void createOptions()
		{
			mOptionRetry = super.option(R.string.editor_contextmenu_error_retry, this::onClickRetry, null);
			mOptionSendReport = super.option(R.string.editor_contextmenu_error_send, this::onClickSendReport, null);
			mOptionUnlock = super.option(R.string.editor_contextmenu_error_unlock, this::onClickUnlock, null);

		}

		private void onClickRetry(View view)
		{
			mDebounceLock.tryDebounced(500, () -> {
				// Retry uses the cached failure from setProject, not a fresh lookup, and then
				// closes the view.
				ViewProject.onRetry(getContext(), mServiceProjects, getPrimaryProjectId(), mFailReason);
				parentCloseView();
			});
		}

		private void onClickSendReport(View view)
		{
			mDebounceLock.tryDebounced(500, () -> {
				DialogBuilderMessage msg = Dlg.buildMessage(getContext());
				msg.setMessage(getContext().getResources().getString(R.string.online_projects_error_report_dialog_msg));
				// The confirmation dialog is dismissed before the submission task starts.
				msg.addButton(getContext().getString(R.string.libwdy1_CrashHandler_send_now), dialog -> {
					dialog.dismiss();
					Task<List<ServiceAndroidCrashUI.Submission>> tsk = submitSilently();
					// Results are handled on the main thread because they open dialogs.
					tsk.whenDone(Exec.inMain(), result -> {
						if (result.isOk())
						{
							List<ServiceAndroidCrashUI.Submission> list = result.get();
							StringBuilder b = new StringBuilder();
							// Submission ids are joined with ", ". For example, ids A and B give
							// "A, B", and an empty list gives an empty string.
							for (int i = 0; i < list.size(); i++)
							{
								if (i > 0)
								{
									b.append(", ");
								}
								b.append(list.get(i).getId());
							}
							DialogBuilderMessage msg2 = Dlg.buildMessage(getContext());
							msg2.setMessage(getContext().getResources().getString(R.string.libwdy1_CrashHandler_sendSuccesful_trackingNumber, b.toString()));
							msg2.addButtonClose(dialog1 -> {
								dialog1.dismiss();
							}).create().show();

						} else
						{
							DialogBuilderMessage msg2 = Dlg.buildMessage(getContext());
							msg2.setMessage(getContext().getString(de.brilaro.android.core.R.string.libwdy1_CrashHandler_sendUnsuccesful));
							msg2.addButtonClose(dialog1 -> {
								dialog1.dismiss();
							}).create().show();

						}
						return Result.none();
					});
					// The progress dialog is shown after the completion handler is registered, and
					// it cannot be cancelled.
					Dlg.showTask(getContext(), Optional.none(), ViewProgressTaskList.TaskType.NOT_CANCELABLE, tsk);
				}).create().show();
			});
		}

		private void onClickUnlock(View view)
		{
			mDebounceLock.tryLocked(() -> {
				// Calls forceLock and then cancel, both on the preferred id, before closing the
				// view.
				mServiceProjects.forceLock(getPrimaryProjectId());
				mServiceProjects.cancel(getPrimaryProjectId());
				parentCloseView();

			});
		}

		private Task<List<ServiceAndroidCrashUI.Submission>> submitSilently()
		{
			// Bridges the callback-style crash service to a blocking result. The service callback
			// starts the submission, and its completion fills res while this background thread
			// waits on res.get().
			return TaskWithProgress.create(Exec.inBackground(), () -> {
				SettableFuture<List<ServiceAndroidCrashUI.Submission>> res = SettableFuture.create();
				Services.runOnce(mController, ServiceAndroidCrashUI.class, crashUI -> {
					Task<List<ServiceAndroidCrashUI.Submission>> tsk = crashUI
							.submitSilently(Thread.currentThread(), new RuntimeException("Crashed to submit information on locked project"));

					tsk.whenDone(Exec.inBackground(), result2 -> {

						if (result2.isOk())
						{
							res.set(result2.get());
						} else
						{

							// null marks a failed submission and is turned into an
							// IllegalStateException error below.
							res.set(null);
						}

						return result2;
					});
				});

				try
				{
					List<ServiceAndroidCrashUI.Submission> submissions = res.get();
					if (submissions == null)
						return Result.err(DSErr.auto(new IllegalStateException("Crash report submission failed")));
					return Result.ok(submissions);
				} catch (InterruptedException | ExecutionException e)
				{
					// Interruption or an execution failure while waiting is wrapped as the task's
					// error.
					return Result.err(DSErr.auto(e));
				}
			});
		}
	}
}
