/*
 * Shows a damaged project with a fixed message and three actions: send a report, repair, and
 * delete. setProject must run first, because it stores the DTO and the local and remote ids that
 * the click handlers log and use. Repair takes the project's local file and rebuilds it with
 * Repair into a new custom workspace project under a random UUID, on a background task. A progress
 * dialog stays up while it runs. On the main thread it then looks the new project up in the
 * workspace index and reports success only when its health status is OK.
 */
package de.brilaro.cewe.applib.core.ui.task.workspace;

import android.view.View;

import com.brilaro.wiz.Repair;

import de.brilaro.android.core.ui.dialogs.Dlg;
import de.brilaro.android.core.ui.dialogs.androidstandard.progress.ViewProgressTaskList;
import de.brilaro.cewe.applib.core.R;
import de.brilaro.cewe.applib.core.analytics.AbsAnalyticsCewe;
import de.brilaro.cewe.applib.core.service.projects.ServiceProjects;
import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.applib.core.ui.task.developercfg.ManagementTools;
import de.brilaro.projectmanager.meta.DTProjectHealthStatus;

import io.Files;

import java.io.File;
import java.io.IOException;
import java.util.UUID;

import javax.annotation.Nullable;

import org.slf4j.LoggerFactory;

import std.Optional;
import std.Result;
import std.concurrent.AsyncErr;
import std.concurrent.Exec;
import std.concurrent.Task;
import std.datasource.DS;
import std.datasource.DSErr;
import std.datasource.DTO;
import std.datasource.DataSource;
import std.datasource.abstractions.dao.DTId;
import std.datasource.abstractions.dao.DTLocalFile;
import std.datasource.abstractions.dao.Id;

public class ViewProjectDetailsDamaged extends ViewProjectDetails
{
	public ViewProjectDetailsDamaged(final UIController controller, ServiceProjects serviceProjects, AbsAnalyticsCewe abstractAnalyticsApi, AdapterPageWorkspace.MobileWarningInfoProvider mobileWarningInfoProvider)
	{
		super(controller, serviceProjects, abstractAnalyticsApi, mobileWarningInfoProvider);
		mPreview.setImageMissingResource(R.drawable.ic_error_outline_black_48dp);
	}

	@Override
	protected IOptions createOptions()
	{
		// Supplies the damaged-project action set in place of the base view's options.
		return new ErrorOptions();
	}

	protected class ErrorOptions extends OptionsBase
	{
		@Nullable
		private String mRemoteProjectId;
		@Nullable
		private String mLocalProjectId;

		private View mOptionSendReport;
		private View mOptionRepairProject;
		private View mOptionDelete;
		private DTO mDTO;


		@Override
		protected void createOptions()
		{
			// The returned option views are kept so setProject can make them visible once the
			// project is loaded.
			mOptionSendReport = super.option(R.string.pm_damaged_upload,this::onClickSendProject, null);
			mOptionRepairProject = super.option(R.string.pm_damaged_repair, this::onClickRepair, null);
			mOptionDelete = super.option(R.string.editor_contextmenu_delete, this::onClickDelete, null);
		}

		@Override
		public void setProject(DTO project) throws InterruptedException
		{
			mDTO = project;
			// The Id must be present, since assertOk is called on it. Its last segment is the
			// local id and segment 0 is the remote id when there are at least two. For example,
			// segments [r, l] give remote r and local l, while a single segment [l] gives local l
			// and remote null.
			Id id = project.get(DTId.class).assertOk().get();
			mLocalProjectId = id.getLastSegment();
			if (id.getSegmentCount() > 1)
				mRemoteProjectId = id.getSegment(0);
			else
				mRemoteProjectId = null;

			isLoaded();
			// Visibility and text changes go through post rather than being applied directly
			// inside setProject.
			post(() -> {
				mOptionSendReport.setVisibility(View.VISIBLE);
				mOptionRepairProject.setVisibility(View.VISIBLE);
				mOptionDelete.setVisibility(View.VISIBLE);

				setTextLine1(getContext().getString(R.string.pm_damaged_msg));
				setTextLine2(null);
			});
		}

		@Nullable
		private String getPrimaryProjectId()
		{
			// Prefers the remote id and falls back to the local id; the result is null only if
			// both are null.
			return mRemoteProjectId != null ? mRemoteProjectId : mLocalProjectId;
		}


		private void onClickSendProject(View view)
		{
			mDebounceLock.tryDebounced(500, () -> {
				LoggerFactory.getLogger(getClass()).warn("customer has a broken project and wants to submit it to the service:");
				logDetails();
				// Details are logged before the zip is prepared, so the log holds the ids, the
				// last failure and the location alongside the report.
				new ManagementTools(getController())
						.prepareProjectDirsZipForCrashReport();

			});
		}

		private void onClickRepair(View view)
		{
			mDebounceLock.tryDebounced(500, () -> {
				LoggerFactory.getLogger(getClass()).warn("customer has a broken project and wants to repair it:");
				logDetails();

				// A repair is started only when the DTO has a local file; otherwise the click does
				// nothing beyond logging.
				File f = mDTO.get(DTLocalFile.class, null);
				// A fresh random id makes the repaired copy a new project, separate from the
				// damaged one.
				String projectId = UUID.randomUUID().toString();
				if (f != null)
				{
					Task<Boolean> task = Task.create(Exec.inBackground(), () -> {
						File folder = null;
						try
						{
							folder = mServiceProjects.getWorkspace().startCustomProject(projectId,true);
							LoggerFactory.getLogger(getClass()).warn("restoring project into: {}", projectId);
							// Reads the damaged file f and writes the rebuilt project into the new
							// folder, using default V1 options and full history rebuild mode.
							new Repair(f, folder)
									.repair(com.brilaro.wiz.Options.OptionsBuilder.createDefaultV1().create(), Repair.RepairMode.FULL_HISTORY_REBUILD);
							// The custom project is stopped here only after a successful repair;
							// the failure path stops it separately, after deleting the folder.
							mServiceProjects.getWorkspace().stopCustomProject(projectId);
							return Result.ok(true);
						} catch (IOException e)
						{
							// Only IOException is caught here. A failed folder delete is printed
							// and ignored, and the task still returns a Failed error.
							e.printStackTrace();
							if (folder!= null)
							{
								try
								{
									Files.delete(folder);
								} catch (IOException e2)
								{
									e2.printStackTrace();
								}
								// After the delete, so the index does not take up the half-restored copy.
								mServiceProjects.getWorkspace().stopCustomProject(projectId);
							}
							return Result.err(new AsyncErr(AsyncErr.AsyncErrType.Failed, e));
						}
					});

					// The progress dialog cannot be cancelled, so the user waits for the repair to
					// finish.
					Dlg.showTask(getContext(), Optional.none(), ViewProgressTaskList.TaskType.NOT_CANCELABLE, task);

					task.whenDone(Exec.inMain(), result -> {
						if(result.hasErr()){
							Dlg.showMessage(getContext(), R.string.editor_msg_project_not_repaired);
						}else{
							Result<DataSource, DSErr> ds = mServiceProjects.getWorkspace().getIndex();
							// dto stays null when the index is unavailable. The check below tests
							// ds.isOk() first, so the null is never dereferenced.
							Result<DTO, DSErr> dto = ds.isOk() ? DS.get(ds.get(), Id.create(ds.get().getId(),projectId)) : null;

							if(ds.isOk() && dto.isOk()){
								DTO ctr = dto.get();
								// The success message needs the new project to be found in the
								// index with status OK. A missing status or any other value counts
								// as not repaired.
								if(ctr.getAbstraction(DTProjectHealthStatus.class).isOk() &&
									ctr.getAbstraction(DTProjectHealthStatus.class).get().getValue() == DTProjectHealthStatus.ProjectHealthStatus.OK){
									Dlg.showMessage(getContext(), R.string.editor_msg_project_repaired);
								}else{
									Dlg.showMessage(getContext(), R.string.editor_msg_project_not_repaired);
								}
							}else {
								Dlg.showMessage(getContext(), R.string.editor_msg_project_not_repaired);
							}

						}
						// The view closes on every outcome, and the result is passed on unchanged.
						parentCloseView();
						return result;
					});
				}
			});
		}

		private void logDetails(){
			LoggerFactory.getLogger(getClass()).warn("local project id: {}", mLocalProjectId);
			LoggerFactory.getLogger(getClass()).warn("remote project id: {}", mRemoteProjectId);
			LoggerFactory.getLogger(getClass()).warn("last failure: {}", mServiceProjects.getLastFailure(getPrimaryProjectId()));
			LoggerFactory.getLogger(getClass()).warn("location: {}", (Object) mDTO.get(DTLocalFile.class, null));

		}
	}
}
