/*
 * Removes content held by the DLC manager that no project in the workspace still depends on:
 * designs, design styles, fonts, cliparts, backgrounds and layout collections. The one method
 * reads the workspace index and builds a combined dependency set. That set starts from the
 * manager's defaults and the bundled background list, then takes each project's stored version-1
 * entry or gathers a fresh one from the loaded project document and writes it back. Design styles
 * that are still referenced then add their own dependencies, and every content type is swept
 * against the final set. Afterwards the UI moves on to resource compaction or signals completion,
 * even when the cleanup fails.
 */
package de.brilaro.cewe.applib.core.modules;

import de.brilaro.android.core.ui.lifecycle.UIStates;
import de.brilaro.cewe.applib.core.R;
import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.applib.core.ui.task.appsetup.UIS_CompactResources;
import de.brilaro.cewe.applib.core.utils.PerfCtr;
import de.brilaro.cewe.project.CWProject;
import de.brilaro.cewe.project.CWProjectIndex;
import de.brilaro.cewe.project.CWWorkspace;
import de.brilaro.cewe.resources.dlp.DLCManager;
import de.brilaro.cewe.wdyppm.v1.DTDependencies;
import de.brilaro.cewe.wdyppm.v1.ProjectDocument;
import de.brilaro.core.lang.ComposedProgress;
import de.brilaro.core.lang.Objects;
import de.brilaro.core.lang.ProgressCallback;
import de.brilaro.core.log.Log;
import de.brilaro.projectmanager.meta.DTProjectType;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import org.slf4j.LoggerFactory;

import std.Function;
import std.Lang;
import std.Result;
import std.concurrent.AsyncErr;
import std.concurrent.Exec;
import std.concurrent.Progress;
import std.datasource.DS;
import std.datasource.DSErr;
import std.datasource.DTO;
import std.datasource.DataSource;
import std.datasource.abstractions.dao.DTId;
import std.datasource.abstractions.ds.DSQuery;

public class CEWEResourcesCleaner {
	public void cleanupCWResources(UIController controller,
			CWWorkspace workspace,
			CWMResources resources,
			@Nullable Progress<Float> progress) {


		// Adapts the nullable progress into a callback; with a null progress, reports are dropped.
		// It ignores interrupt and always reports not interrupted, so nothing can cancel the
		// cleanup through it.
		ProgressCallback<Float> progressCallback = new ProgressCallback<Float>() {
			@Override
			public void notifyProgress(Float value) {
				if (progress != null)
					progress.publishProgress(value);
			}

			@Override
			public void interrupt() {

			}

			@Override
			public boolean isInterrupted() {
				return false;
			}
		};

		// Progress budget: loading the index takes 0 to 0.2 of the total, projects take 0.2 to
		// 0.5, and design and resource removal take 0.5 to 1.
		ProgressCallback workspaceCallback = ComposedProgress.interval(progressCallback, 0f, 0.2f);
		long time = PerfCtr.startMeasure();
		try {
			long start = PerfCtr.startMeasure();
			// Waits for the index; the index's own progress reports are forwarded into the first
			// 0.2 slice through the main executor.
			Result<DataSource, AsyncErr> indexOrError = workspace.getIndexAsync().withProgress(Exec.inMain(), (interruptible, aProgress) -> workspaceCallback.notifyProgress(aProgress)).await();
			workspaceCallback.notifyProgress(1f);
			PerfCtr.stopMeasure("get index", start);

			DLCManager manager = resources.getFactory().getDlcManager();

			// Errors here and in the listing below become exceptions, so they end in the catch
			// block, which still advances the UI before rethrowing.
			if (!indexOrError.isOk()) {
				throw indexOrError.getErr().asException();
			}
			DataSource index = indexOrError.get();

			start = PerfCtr.startMeasure();
			Result<List<DTO>, DSErr> dtos = DS.list(index, DSQuery.Query.create(DSQuery.ProjectionBuilder.all(), DSQuery.FilterBuilder.none(), DSQuery.SortingBuilder.none()));
			PerfCtr.stopMeasure("list project index", start);

			if (!dtos.isOk()) {
				throw dtos.getErr().asException();
			}

			// The combined set starts with the manager's default dependencies, so default content
			// is never treated as unused.
			DTDependencies.CCWDependencies ccwDependencies = new DTDependencies.CCWDependencies(manager.getDefaultDependencies());
			// backgrounds always are needed
			ccwDependencies.addBackgrounds(controller.getContext().getResources().getStringArray(R.array.backgrounds));
			// A float count makes curProject / progressCount a fraction. With 4 projects, the
			// second one (curProject 1) gets the slice 0.25 to 0.5 of the projects range.
			float progressCount = dtos.get().size();
			ProgressCallback projectsCallback = ComposedProgress.interval(progressCallback, 0.2f, 0.5f);
			int curProject = 0;
			for (DTO projectDTO : dtos.get()) {

				ProgressCallback projectCallback = ComposedProgress.interval(projectsCallback, curProject / progressCount, (curProject+1) / (progressCount));
				// Passing null as the fallback means a project without a stored dependency entry
				// takes the gathering branch below.
				DTDependencies.CWDependencies projectDepEntry = projectDTO.get(DTDependencies.class, null);
				// Only entries with version 1 are reused; any other version is gathered again from
				// the project.
				if(projectDepEntry != null && projectDepEntry.getVersion() == 1) {
					// we can reuse this one
					ccwDependencies.add(projectDepEntry);
					projectCallback.notifyProgress(0.5f);
				} else {
					ProgressCallback dependenciesCallback = ComposedProgress.interval(projectCallback, 0.0f, 0.5f);
					// we have to collect them manually
					Result<String, DSErr> type = projectDTO.get(DTProjectType.class);

					// A project whose type has no model kind in the workspace is skipped entirely:
					// nothing is written and nothing is added to the combined set.
					if (workspace.getProjectModelKinds().get(type.get("")) == null) {
						// in case of unknown project types we cannot do any handling
						continue;
					}

					DTDependencies.CCWDependencies projectDependencies;
					Log.d(getClass(), String.format("Generating dependency entry for project '%s'", projectDTO.get(DTId.class).get()));
					Result<CWProject,DSErr> pOrError = workspace
							.load(projectDTO.get(DTId.class).get().getLastSegment()).logErr();

					if (pOrError.isOk()) {
						// asNullable lets a missing model fall through to the else branch, which
						// writes empty dependencies.
						if (pOrError.get().getModel().asNullable() instanceof ProjectDocument) {
							DTDependencies.CCWDependencies dependencies = new DTDependencies.CCWDependencies();
							((ProjectDocument) pOrError.get().getModel().get()).gatherDependencies(dependencies);
							projectDependencies = dependencies;

							// Each design style named by the document also adds its own
							// dependencies to the project set. Each success advances the first
							// half of the project slice. With 3 styles, the first success reports
							// 1/3.
							String[] designStyles = projectDependencies.getDesignStyles();
							// counts only the design styles whose dependencies could be gathered
							int gathered = 0;
							projectDependencyIteration:
							for (int i = 0, designStylesLength = designStyles.length; i < designStylesLength; i++) {
								String designStyle = designStyles[i];
								try {
									projectDependencies.add(manager.getDesignStyle(designStyle).gatherAllDependencies());
									dependenciesCallback.notifyProgress((gathered + 1f) / (float) designStylesLength);
									gathered++;
								} catch (DLCManager.DLCManagerException e) {
									// Only a manager failure whose trace mentions ResourceNotFound
									// is skipped. Any other failure propagates out of the loop and
									// aborts the whole cleanup through the outer catch.
									if (Objects.traceContainsMessage(e, "ResourceNotFound")) {
										// if the resource isn't available, we cannot gather it obviously
										LoggerFactory.getLogger(getClass()).error("Skipped style because it is not available", e);
										continue projectDependencyIteration;
									}
									throw e;
								}
							}
							// write the result to db
							final DTDependencies.CCWDependencies projectDependenciesFinal = projectDependencies;
							// The gathered set is wrapped as a DTDependencies entry and stored in
							// the project's own data source. Storage errors are only logged.
							DTDependencies wrappedDependencies = new DTDependencies(projectDependenciesFinal);
							pOrError.get().getData().execute(DataSource.IsolationLevel.None, txDs -> {
								CWProjectIndex.writeProjectDependencies(txDs, wrappedDependencies).logErr();
								return Result.none();
							});
							// add to the global ones
							ccwDependencies.add(projectDependenciesFinal);
							dependenciesCallback.notifyProgress(1f);
						}else{
							// Projects whose model is not a ProjectDocument get an empty
							// dependency entry, so they keep no content alive.
							String projectName = projectDTO.get(DTId.class).get().getLastSegment();
							Log.d(getClass(), String.format("Project '%s' is no ProjectDocument. Writing empty deps", projectName));
							DTDependencies.CCWDependencies dependencies = new DTDependencies.CCWDependencies();
							final DTDependencies dependenciesDTO = new DTDependencies(dependencies);
							Result<DataSource, DSErr> result = workspace.loadProjectDataSource(projectName);
							if(result.isOk()){
								result.get().execute(DataSource.IsolationLevel.None, txDs -> {
									CWProjectIndex.writeProjectDependencies(txDs, dependenciesDTO).logErr();
									return Result.none();
								}).logErr();
							}else{
								// Without a data source nothing can be written; the error is
								// logged and the loop continues with the next project.
								Log.e(getClass(), String.format("Project '%s' is seriously damaged! No DataSource available. Consider deleting (or moving to quarantine).", projectName), result.getErr().asException());
							}
							projectCallback.notifyProgress(0.5f);
						}
					} else {
						DSErr dsErr = pOrError.getErr();
						String projectName = projectDTO.get(DTId.class).get().getLastSegment();
						// A load failure caused by an unsupported project type leaves that project
						// untouched. Any other load failure records empty dependencies, as for
						// non-document projects.
						if(!Lang.traceContains(dsErr.asException(), CWWorkspace.UnsupportedProjectTypeException.class)){
							Log.d(getClass(), String.format("Project '%s' is damaged - writing empty dependencies", projectName));
							DTDependencies.CCWDependencies dependencies = new DTDependencies.CCWDependencies();
							final DTDependencies dependenciesDTO = new DTDependencies(dependencies);
							Result<DataSource, DSErr> result = workspace.loadProjectDataSource(projectName);
							if(result.isOk()){
								result.get().execute(DataSource.IsolationLevel.None, txDs -> {
									CWProjectIndex.writeProjectDependencies(txDs, dependenciesDTO).logErr();
									return Result.none();
								}).logErr();
							}else{
								Log.e(getClass(), String.format("Project '%s' is seriously damaged! No DataSource available. Consider deleting (or moving to quarantine).", projectName), result.getErr().asException());
							}
							projectCallback.notifyProgress(0.5f);
						}else{
							Log.d(getClass(), String.format("Project '%s' is unsupported - leaving as is", projectName));
							continue;
						}
					}
				}
				// Only branches that did not continue reach this point; they mark their project
				// slice as complete.
				projectCallback.notifyProgress(1f);
				++curProject;
			}

			// resources now should contain all "needed" elements
			ProgressCallback designsCallback = ComposedProgress.interval(progressCallback, 0.5f, 1f);
			long cleanupStart = PerfCtr.startMeasure();
			// remove designs no project depends on
			for (String design : manager.getAvailable(DLCManager.DLCType.DESIGN)) {
				// Designs are removed first, using only what the projects reference directly.
				if (!DTDependencies.Type.DT_DESIGN.contain(ccwDependencies, design)) {
					manager.removeDesign(design).logErr();
				}
			}
			designsCallback.notifyProgress(0.6f);

			start = PerfCtr.startMeasure();
			DLCManager.DesignStyleMeta[] designStyleMetas = manager.getAllLocallyPresentDesignStyles();
			PerfCtr.stopMeasure("pcMeta", start);
			for (DLCManager.DesignStyleMeta pcMeta : designStyleMetas) {
				// Locally present design styles that are still referenced add their dependencies,
				// so the fonts, cliparts and other items they use survive the per-type sweep
				// below.
				if (DTDependencies.Type.DT_DESIGNSTYLE.contain(ccwDependencies, pcMeta.getDesignElementId())) {
					ccwDependencies.add(pcMeta.getDependencies());
				}
			}
			designsCallback.notifyProgress(0.75f);

			ProgressCallback cleanupCallback = ComposedProgress.interval(designsCallback, 0.75f, 1f);
			start = PerfCtr.startMeasure();
			int n = 0;
			// Pairs a content type with the manager call that removes one item of that type, so
			// one loop can sweep every type.
			class DlcRemover {
				DLCManager.DLCType dlcType;
				Function<Result, String> remover;

				public DlcRemover(DLCManager.DLCType dlcType, Function<Result, String> remover) {
					this.dlcType = dlcType;
					this.remover = remover;
				}
			}
			List<DlcRemover> toRemove = new ArrayList<>();
			toRemove.add(new DlcRemover(DLCManager.DLCType.FONT, name -> manager.removeFont(name)));
			toRemove.add(new DlcRemover(DLCManager.DLCType.CLIPART, name -> manager.removeClipart(name)));
			toRemove.add(new DlcRemover(DLCManager.DLCType.BACKGROUND, name -> manager.removeBackground(name)));
			toRemove.add(new DlcRemover(DLCManager.DLCType.LAYOUT_COLLECTION, name -> manager.removeLayoutCollection(name)));
			toRemove.add(new DlcRemover(DLCManager.DLCType.DESIGN_STYLE, name -> manager.removeDesignStyle(name)));
			toRemove.add(new DlcRemover(DLCManager.DLCType.DESIGN, name -> manager.removeDesign(name)));

			// Each of the 6 types advances the cleanup slice by one sixth; after fonts, it reports
			// 1/6.
			int countRemoving = toRemove.size();
			for (DlcRemover e : toRemove) {

				for (String av : manager.getAvailable(e.dlcType)) {
					// An item is kept if the combined set contains it under the type's dependency
					// kind, or if it is among the manager's defaults for that type.
					if (!e.dlcType.getDepType().contain(ccwDependencies, av) && !manager.getDefault(e.dlcType).contains(av)) {
						e.remover.apply(av);
					}
				}
				cleanupCallback.notifyProgress((n + 1f) / countRemoving);
				n++;
			}

			PerfCtr.stopMeasure("cleanup rest", cleanupStart);
			PerfCtr.stopMeasure("remove unneeded resources", start);
			start = PerfCtr.startMeasure();
			// When the resources need compaction, the UI moves forward to the compaction state;
			// otherwise completion is signalled directly.
			if (ResourcesWizCompacter.isCompactingNeeded(resources.getFactory().getResources())) {
				UIStates.setGoingForward(controller, () -> new UIS_CompactResources(controller));
			} else {
				ResourcesWizCompacter.signalCompletion(controller);
			}
			PerfCtr.stopMeasure("compact wiz", start);
		} catch (Exception e) {
			// let the compaction step run before failing
			if (ResourcesWizCompacter.isCompactingNeeded(resources.getFactory().getResources())) {
				UIStates.setGoingForward(controller, () -> new UIS_CompactResources(controller));
			} else {
				ResourcesWizCompacter.signalCompletion(controller);
			}
			// Every failure, checked or not, is rethrown wrapped in a RuntimeException.
			e.printStackTrace();
			throw new RuntimeException(e);

		} finally {
			// Records the total cleanup time on every exit, including the failure path.
			PerfCtr.stopMeasure("cleanup Resources", time);
		}
	}
}
