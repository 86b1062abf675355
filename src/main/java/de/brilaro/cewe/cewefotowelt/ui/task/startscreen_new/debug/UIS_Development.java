/*
 * Builds a developer screen from a ViewBastel and binds each of its action setters to a handler
 * that runs later, on click. Some handlers switch the UI state or open dialogs directly. Most "new
 * project" handlers share one path: a TaskWithProgress on the limited background executor calls
 * workspace.create and then the project's init method. Progress and completion are handled on the
 * main executor, which either switches to the project's editor or shows an exception dialog. The
 * "open editor" handlers instead query the workspace index for normal projects and open the first
 * one of a given type. All handlers reach shared state through the captured controler and the
 * inherited mController and mContext.
 */
package de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.debug;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Toast;

import de.brilaro.android.core.ui.dialogs.Dialog;
import de.brilaro.android.core.ui.dialogs.Dlg;
import de.brilaro.android.core.ui.lifecycle.AbsUserInterfaceState;
import de.brilaro.android.core.ui.lifecycle.SwitchingException;
import de.brilaro.android.core.ui.lifecycle.UIStates;
import de.brilaro.cewe.adventcalendar.CWProjectAdventCalendar;
import de.brilaro.cewe.applib.core.AbsApplicationCewe;
import de.brilaro.cewe.applib.core.modules.CWMWorkspace;
import de.brilaro.cewe.applib.core.service.projects.ServiceProjects;
import de.brilaro.cewe.applib.core.ui.task.ProjectSpecifics;
import de.brilaro.cewe.applib.core.ui.task.appsetup.SetupProgress;
import de.brilaro.cewe.applib.core.ui.task.checkoutexpress.UIS_CheckoutExpress;
import de.brilaro.cewe.applib.core.ui.task.developercfg.ViewManagementConsole;
import de.brilaro.cewe.applib.core.ui.task.info.licenses.license.InfoBundle;
import de.brilaro.cewe.applib.core.ui.task.locfinder.LocationFinderFactory;
import de.brilaro.cewe.applib.core.ui.task.locfinder.LocationQuery;
import de.brilaro.cewe.applib.core.ui.task.pricelist_new.PriceListCategories;
import de.brilaro.cewe.applib.core.ui.task.shoppingcart.UIS_Shoppingcart;
import de.brilaro.cewe.applib.core.ui.task.startscreen.debug.AbsUISDevelopment;
import de.brilaro.cewe.applib.core.ui.task.workspace.UIS_Workspace;
import de.brilaro.cewe.applib.core.ui.views.future.DefaultFutureManager;
import de.brilaro.cewe.applib.core.utils.DesignCategory;
import de.brilaro.cewe.book.CWProjectBook;
import de.brilaro.cewe.calendar.CWProjectCalendar;
import de.brilaro.cewe.calendar.CalendariumSettings;
import de.brilaro.cewe.card.CWProjectCard;
import de.brilaro.cewe.card.designs.Design;
import de.brilaro.cewe.cewefotowelt.R;
import de.brilaro.cewe.cewefotowelt.service.ServicePrefetchDLC;
import de.brilaro.cewe.cewefotowelt.ui.UIController;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.products.photos.UtilPhoto;
import de.brilaro.cewe.cewefotowelt.ui.task.photodesk.UIS_XTCIPrintList;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.products.cards.design_chooser.UIS_DesignChooser;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.products.cards.design_chooser.ViewDesignChooser;
import de.brilaro.cewe.photoscreen.CWProjectPhotoscreen;
import de.brilaro.cewe.postcard.CWProjectPostcard;
import de.brilaro.cewe.poster.CWProjectPoster;
import de.brilaro.cewe.poster.CWProjectWallDeco;
import de.brilaro.cewe.printcreative.CWProjectPrintCreative;
import de.brilaro.cewe.prints.CWProjectAbstractPrints;
import de.brilaro.cewe.project.CWProject;
import de.brilaro.cewe.project.CWWorkspace;
import de.brilaro.cewe.resources.CWResources;
import de.brilaro.cewe.resources.CWResourcesFactory;
import de.brilaro.cewe.resources.designstyle.V2.model.DesignStyleV2;
import de.brilaro.cewe.resources.designstyle.V2.util.UtilDownload;
import de.brilaro.cewe.resources.dlp.DLCManager;
import de.brilaro.cewe.resources.module.CWMResources;
import de.brilaro.cewe.resources.provider.designsprovider.DesignsProvider;
import de.brilaro.cewe.wdyppm.v1.UtilWDYPPM;
import de.brilaro.cewe.xtci.CWMXTCIService;
import de.brilaro.core.concurrent.GCD;
import de.brilaro.core.json.JSONArray;
import de.brilaro.core.json.JSONObject;
import de.brilaro.projectmanager.meta.DTProjectStatus;
import de.brilaro.projectmanager.meta.DTProjectType;
import de.brilaro.renreria.model.Drawing;
import de.brilaro.renreria.model.PenSettings;
import de.brilaro.renreria.ui.DrawingAreas;
import de.brilaro.renreria.ui.DrawingToolbar;
import de.brilaro.renreria.ui.IDrawingArea;

import java.text.DateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;

import org.slf4j.LoggerFactory;

import std.Lang;
import std.Optional;
import std.Panic;
import std.Result;
import std.concurrent.Exec;
import std.concurrent.Task;
import std.concurrent.TaskWithProgress;
import std.datasource.AsyncIterator;
import std.datasource.DSErr;
import std.datasource.DTO;
import std.datasource.DataSource;
import std.datasource.abstractions.dao.DTId;
import std.datasource.abstractions.dao.DTLastMod;
import std.datasource.abstractions.dao.Id;
import std.datasource.abstractions.dao.Path;
import std.datasource.abstractions.ds.DSQuery;
import std.services.ServiceContainer;

/**
 * Besides wiring actions in its constructor, the class overrides three hooks of AbsUISDevelopment:
 * the price list categories, back button handling and the state name.
 */
public class UIS_Development extends AbsUISDevelopment {

	/**
	 * The constructor only sets the content view and registers Runnables; none of them runs here.
	 * Each captures controler or the inherited fields and runs only when its button in ViewBastel
	 * is pressed.
	 */
	public UIS_Development(UIController controler) throws SwitchingException {
		super(controler);

		SetupProgress.stopOperation();
		ViewBastel bastelView = new ViewBastel(controler);
		// The view is set as content before any action setter is called, so every handler below is
		// attached to the instance that is actually shown.
		setContentView(bastelView);

		bastelView.setActionCrashFuture(new Runnable() {
			@Override
			public void run() {
				// The RuntimeException is raised inside the callable that GCD runs under the label
				// "crash provoke", not in this click handler. The returned future is prepared and
				// attached through the controller's future manager, so that manager sees a failed
				// future.
				mController.getFutureManager().prepare(GCD.submit("crash provoke", new Callable<Object>() {
					@Override
					public Object call() throws Exception {
						throw new RuntimeException("provoked crash");
					}
				})).attach();
			}
		});

		bastelView.setActionShowServiceDialog(new Runnable() {
			@Override
			public void run() {
				// Opens the management console as a dialog on top of this screen, without leaving
				// the current UI state.
				ViewManagementConsole.showAsDialog(controler);
			}
		});

		bastelView.setActionWorkspace(() -> {
			// The fully qualified applib UIController is needed here because the imported
			// UIController is the app's own type of the same simple name. UIS_Workspace::new
			// supplies the constructor for the new state.
			UIStates.setGoingForward(getController(), de.brilaro.cewe.applib.core.ui.UIController.class,
					  ServiceProjects.class,
					  UIS_Workspace::new);
		});

		bastelView.setActionAssistent(new Runnable() {
			@Override
			public void run() {
			}
		});

		bastelView.setActionPhotodesk(new Runnable() {
			@Override
			public void run() {
				setGoingForward(new OnSwitchState() {
					@Override
					public AbsUserInterfaceState switchState() throws SwitchingException {
						// Casting null to CWProjectAbstractPrints gives the argument a static
						// type, so the call binds to the constructor that takes that parameter
						// type.
						return new UIS_XTCIPrintList(controler, (CWProjectAbstractPrints) null);
					}
				});
			}
		});

		// Instant prints are printed at a store's photo machine: the store finder (stores with one),
		// then the photo selection for a new print project of the chosen store, on to UIS_DFMPrintList.
		bastelView.setActionDFM(new Runnable() {
			@Override
			public void run() {
				// The store dialog API is called with the applib controller type, so the inherited
				// mController is cast to it rather than using controler.
				de.brilaro.cewe.applib.core.ui.UIController appController = (de.brilaro.cewe.applib.core.ui.UIController) mController;
				// The flag is true here and false in the plain store finder below. The search
				// lambda builds a printer query from the XTCI module's configuration, while the
				// store finder uses queryStores on the same configuration.
				LocationFinderFactory.getInstance().showDialogSelectStore(appController, true,
						  finder -> finder.search(LocationQuery.queryPrinters(appController.getCEWE().getModule(CWMXTCIService.class).getConfigurationAbstraction())),
						  (store, cancelled) -> {
							  // A cancelled dialog or an empty Optional both end the action
							  // silently; only a confirmed, present store moves on to photo
							  // selection.
							  if (!cancelled && store.isPresent()) {
								  UtilPhoto.goToInstantPrintPhotoselection(getContext(), store.get());
							  }
						  });
			}
		});

		bastelView.setActionLocFinder(new Runnable() {
			@Override
			public void run() {
				de.brilaro.cewe.applib.core.ui.UIController appController = (de.brilaro.cewe.applib.core.ui.UIController) mController;
				LocationFinderFactory factory = LocationFinderFactory.getInstance();
				// Unlike the print flow, the result callback ignores the cancelled flag and always
				// logs the selection, so a cancel is logged as well.
				factory.showDialogSelectStore(appController,
						  false,
						  finder -> finder.search(LocationQuery.queryStores(appController.getCEWE().getModule(CWMXTCIService.class).getConfigurationAbstraction())),
						  (selected, cancelled) -> LoggerFactory.getLogger(getClass()).info("selected {}", selected));

			}
		});

		bastelView.setActionCart(new Runnable() {
			@Override
			public void run() {
				setGoingForward(new OnSwitchState() {
					@Override
					public AbsUserInterfaceState switchState() throws SwitchingException {
						return new UIS_Shoppingcart<>(controler);
					}
				});
			}
		});

		bastelView.setActionEditorPostcard(new Runnable() {
			@Override
			public void run() {
				// Opens an existing postcard in its editor. First the workspace index is fetched
				// asynchronously; its progress values are only printed, and the result is handled
				// on the main executor.
				CWMWorkspace workspaceModule = controler.getCEWE().getModule(CWMWorkspace.class);
				CWWorkspace workspace = workspaceModule.getWorkspace();
				workspace.getIndexAsync().withProgress(Exec.inMain(), (interruptible, f) -> {
					Lang.println("{} ", f);
				}).whenDone(Exec.inMain(), result -> {
					// Errors are checked first and shown in an exception dialog. If the result is
					// neither an error nor ok, nothing happens, and the callback still returns
					// Result.none().
					if (result.hasErr()) {
						DefaultFutureManager.showExceptionDialog((UIController) mController, result.getErr(), null, null, null);
					} else if (result.isOk()) {
						DataSource source = result.get();
						// The query keeps all projections, keeps only projects with status Normal,
						// and sorts by last modification, ascending. The loop below therefore
						// meets the least recently modified project first. For example, postcard A
						// modified at time 1 and postcard B at time 5 yields A.
						AsyncIterator<DTO> iterator = AsyncIterator.withEntries(Exec.inMain(), source, DSQuery.Query.create(DSQuery.ProjectionBuilder.all(), DSQuery.FilterBuilder.declare().where(DTProjectStatus.class).is(DTProjectStatus.ProjectStatus.Normal).finish(), DSQuery.SortingBuilder.declare().sortBy(DTLastMod.class, DSQuery.SortingDirection.Ascending).finish()));
						// The observer is registered before update() is called, so the first data
						// set event cannot be missed.
						iterator.registerDataSetObserver(new AsyncIterator.DataSetObserver() {
							@Override
							public void onDataSetChanged(AsyncIterator.DataSetChangedEvent changedEvent) {
								// Only NoChanges is acted on. Appended, Failed and Invalidated are
								// ignored, and any other event type throws Panic.
								switch (changedEvent.getType()) {
									case Appended:
										break;
									case Failed:
										break;
									case Invalidated:
										break;
									case NoChanges:
										// Assumes the event carries entries; the unchecked cast
										// treats them as a List of DTO.
										List<DTO> entries = (List<DTO>) changedEvent.getEntries().get();
										for (DTO dto : entries) {
											// Every entry must carry a project type abstraction,
											// because get() is called on it without a check. The
											// type is compared with the literal "cwpostcard".
											if (dto.getAbstraction(DTProjectType.class).get().getValue().equals("cwpostcard")) {
												// The project is loaded by the last segment of its
												// DTId path. If loading fails, the loop moves on to
												// the next matching project instead of stopping.
												final Result<CWProject, DSErr> loadResult = workspace.load(dto.get(DTId.class).get().getLastSegment());
												if (loadResult.isOk()) {
													ProjectSpecifics.switchToUIS(UIStates.UIDirection.Forward, controler, "clicking on bastelmenu", loadResult.get(), false);
													// This break leaves only the for loop, so at most
													// one project is opened; the break after the loop
													// then leaves the switch.
													break;
												}
											}
										}
										break;
									default:
										throw new Panic();
								}
							}
						});
						// provideIndex with Long.MAX_VALUE asks the iterator to cover every index,
						// and update() then starts the query whose outcome arrives in
						// onDataSetChanged above.
						iterator.provideIndex(Long.MAX_VALUE);
						iterator.update();
					}

					return Result.none();
				});
			}
		});

		bastelView.setActionEditorBook(new Runnable() {
			@Override
			public void run() {
				// Same index lookup as the postcard action: Normal status, oldest modification
				// first, open the first project that loads.
				CWMWorkspace workspaceModule = controler.getCEWE().getModule(CWMWorkspace.class);
				CWWorkspace workspace = workspaceModule.getWorkspace();
				workspace.getIndexAsync().withProgress(Exec.inMain(), (interruptible, f) -> {
					Lang.println("{} ", f);
				}).whenDone(Exec.inMain(), result -> {
					if (result.hasErr()) {
						DefaultFutureManager.showExceptionDialog((UIController) mController, result.getErr(), null, null, null);
					} else if (result.isOk()) {
						DataSource source = result.get();
						AsyncIterator<DTO> iterator = AsyncIterator.withEntries(Exec.inMain(), source, DSQuery.Query.create(DSQuery.ProjectionBuilder.all(), DSQuery.FilterBuilder.declare().where(DTProjectStatus.class).is(DTProjectStatus.ProjectStatus.Normal).finish(), DSQuery.SortingBuilder.declare().sortBy(DTLastMod.class, DSQuery.SortingDirection.Ascending).finish()));
						iterator.registerDataSetObserver(new AsyncIterator.DataSetObserver() {
							@Override
							public void onDataSetChanged(AsyncIterator.DataSetChangedEvent changedEvent) {
								switch (changedEvent.getType()) {
									case Appended:
										break;
									case Failed:
										break;
									case Invalidated:
										break;
									case NoChanges:
										List<DTO> entries = (List<DTO>) changedEvent.getEntries().get();
										for (DTO dto : entries) {
											// Matches the literal type "cwbook" instead of
											// "cwpostcard"; the rest of the scan and break logic
											// is the same as above.
											if (dto.getAbstraction(DTProjectType.class).get().getValue().equals("cwbook")) {
												final Result<CWProject, DSErr> loadResult = workspace.load(dto.get(DTId.class).get().getLastSegment());
												if (loadResult.isOk()) {
													ProjectSpecifics.switchToUIS(UIStates.UIDirection.Forward, controler, "clicking on bastelmenu", loadResult.get(), false);

													break;
												}
											}
										}
										break;
									default:
										throw new Panic();
								}
							}
						});
						iterator.provideIndex(Long.MAX_VALUE);
						iterator.update();

					}

					return Result.none();
				});
			}
		});

		bastelView.setActionStartScreen(new Runnable() {
			@Override
			public void run() {
				// Switches forward to the start screen state, with "new Startscreen" passed as the
				// reason string.
				ProjectSpecifics.switchToUISStart(UIStates.UIDirection.Forward, controler, "new Startscreen");
			}
		});

		bastelView.setActionOldStartScreen(new Runnable() {
			@Override
			public void run() {
				// Shows a long toast only; no state switch happens.
				Toast.makeText(getContext(), "Already removed! :O", Toast.LENGTH_LONG).show();
			}
		});

		bastelView.setActionNewPostcard52(new Runnable() {
			@Override
			public void run() {
				// The name is built on the main thread before the task starts, from
				// R.string.sc_created_at and the current date in the device's short date format.
				// It must be final because the background lambda captures it.
				final DateFormat df = android.text.format.DateFormat.getDateFormat(mContext);
				final String projectName = getRString(R.string.sc_created_at, df.format(new Date()));

				// The work runs on the limited background executor. A workspace.create error is
				// passed on unchanged, and any exception thrown by init is turned into a DSErr
				// through DSErr.auto.
				TaskWithProgress<Float, CWProjectPostcard, DSErr> task = TaskWithProgress.create(Exec.inLimitedBackground(), Float.class, (progressMonitor) -> {

					CWMWorkspace workspaceModule = getCEWE().getModule(CWMWorkspace.class);
					CWWorkspace workspace = workspaceModule.getWorkspace();

					// The status Normal means the new project also matches the Normal filter used
					// by the "open editor" actions above.
					Result<CWProjectPostcard, DSErr> res = workspace.create(CWProjectPostcard.class, projectName, DTProjectStatus.ProjectStatus.Normal);
					if (res.isOk()) {
						final CWProjectPostcard cwProjectPostcard = res.get();

						try {
							int activityId = 8838;
							// initEmpty gets a fixed activity id, the generated name and two null
							// arguments.
							cwProjectPostcard.initEmpty(activityId, projectName, null, null);

							return Result.ok(cwProjectPostcard);
						} catch (Exception e) {

							e.printStackTrace();
							return Result.err(DSErr.auto(e));
						}

					} else {
						return Result.err(res.getErr());
					}
				});

				// Progress values are only printed to the console. whenDone runs on the main
				// executor, where switching UI state and showing dialogs is done.
				task.withProgress(Exec.inMain(), (interruptible, f) -> {
					Lang.println("{} ", f);
				}).whenDone(Exec.inMain(), result -> {

					if (result.isOk()) {

						final CWProjectPostcard projectPostcard = result.get();
						// New projects are opened with the last argument true, while the "open
						// existing" paths pass false.
						ProjectSpecifics.switchToUIS(UIStates.UIDirection.Forward, controler, "clicking on bastelmenu", projectPostcard, true);


					} else {
						//show error
						DefaultFutureManager.showExceptionDialog((UIController) mController, result.getErr(), null, null, new Dialog.ListenerOnDismiss() {
							@Override
							public void onDismiss(Dialog dlg, boolean cancel) {
							}
						});
					}

					return Result.none();
				});
			}
		});

		// Runs the same steps as the previous action, with the same activity id and the same
		// date-based name.
		bastelView.setActionNewPostcard53(new Runnable() {
			@Override
			public void run() {
				final DateFormat df = android.text.format.DateFormat.getDateFormat(mContext);
				final String projectName = getRString(R.string.sc_created_at, df.format(new Date()));

				TaskWithProgress<Float, CWProjectPostcard, DSErr> task = TaskWithProgress.create(Exec.inLimitedBackground(), Float.class, (progressMonitor) -> {

					CWMWorkspace workspaceModule = getCEWE().getModule(CWMWorkspace.class);
					CWWorkspace workspace = workspaceModule.getWorkspace();

					Result<CWProjectPostcard, DSErr> res = workspace.create(CWProjectPostcard.class, projectName, DTProjectStatus.ProjectStatus.Normal);
					if (res.isOk()) {
						final CWProjectPostcard cwProjectPostcard = res.get();

						try {

							int activityId = 8838;
							cwProjectPostcard.initEmpty(activityId, projectName, null, null);


							return Result.ok(cwProjectPostcard);
						} catch (Exception e) {

							e.printStackTrace();
							return Result.err(DSErr.auto(e));
						}

					} else {
						return Result.err(res.getErr());
					}
				});

				task.withProgress(Exec.inMain(), (interruptible, f) -> {
					Lang.println("{} ", f);
				}).whenDone(Exec.inMain(), result -> {

					if (result.isOk()) {

						final CWProjectPostcard projectPostcard = result.get();
						ProjectSpecifics.switchToUIS(UIStates.UIDirection.Forward, controler, "clicking on bastelmenu", projectPostcard, true);


					} else {
						//show error
						DefaultFutureManager.showExceptionDialog((UIController) mController, result.getErr(), null, null, new Dialog.ListenerOnDismiss() {
							@Override
							public void onDismiss(Dialog dlg, boolean cancel) {
							}
						});
					}

					return Result.none();
				});
			}
		});

		bastelView.setActionNewBook(new Runnable() {
			@Override
			public void run() {
				// Every book gets the fixed name "Super Urlaub" instead of the date-based name
				// used elsewhere.
				final String projectName = "Super Urlaub";

				TaskWithProgress<Float, CWProjectBook, DSErr> task = TaskWithProgress.create(Exec.inLimitedBackground(), Float.class, (progressMonitor) -> {

					CWMWorkspace workspaceModule = getCEWE().getModule(CWMWorkspace.class);
					CWWorkspace workspace = workspaceModule.getWorkspace();

					Result<CWProjectBook, DSErr> res = workspace.create(CWProjectBook.class, projectName, DTProjectStatus.ProjectStatus.Normal);
					if (res.isOk()) {
						final CWProjectBook cwProjectBook = res.get();

						try {
							// The design style is looked up by a fixed id through the DLC manager
							// of the resources module's factory, all before the book is
							// initialized.
							CWResources factory = getCEWE().getModule(CWMResources.class).getFactory();

							String designId = "125105";
							final DesignStyleV2 designStyle = factory.getDlcManager().getDesignStyle(designId);

							// A failure to get previews is only logged under the
							// ServicePrefetchDLC logger, and book creation goes on. Both caught
							// exception types are handled the same way.
							try {
								factory.getDlcManager().ensureDesignStylePreviews(designId);
							} catch (DLCManager.DLCManagerException e) {
								LoggerFactory.getLogger(ServicePrefetchDLC.class).error("Could not ensure previews", e);
							} catch (InterruptedException e) {
								LoggerFactory.getLogger(ServicePrefetchDLC.class).error("Could not ensure previews", e);
							}

							// Style dependencies are downloaded before initEmpty, which receives
							// the same designStyle. An exception here skips initEmpty and ends as
							// a DSErr through the outer catch.
							UtilDownload.downloadStyleDependencies(factory.getDlcManager(), designStyle, 4);

							int activityId = 8068;
							String pageSizeOrientation = "testbuch";
							int amtOfPages = 26;

							// The book is created with a fixed activity id, the page size and
							// orientation key "testbuch", 26 pages and the loaded design style.
							cwProjectBook.initEmpty(activityId, pageSizeOrientation, projectName, amtOfPages, designStyle);

							return Result.ok(cwProjectBook);
						} catch (Exception e) {

							e.printStackTrace();
							return Result.err(DSErr.auto(e));
						}

					} else {
						return Result.err(res.getErr());
					}
				});

				task.withProgress(Exec.inMain(), (interruptible, f) -> {
					Lang.println("{} ", f);
				}).whenDone(Exec.inMain(), result -> {

					if (result.isOk()) {

						final CWProjectBook projectBook = result.get();
						ProjectSpecifics.switchToUIS(UIStates.UIDirection.Forward, controler, "clicking on bastelmenu", projectBook, true);


					} else {
						//show error
						DefaultFutureManager.showExceptionDialog((UIController) mController, result.getErr(), null, null, new Dialog.ListenerOnDismiss() {
							@Override
							public void onDismiss(Dialog dlg, boolean cancel) {
							}
						});
					}

					return Result.none();
				});
			}
		});

		bastelView.setActionNewCalendar(new Runnable() {
			@Override
			public void run() {

				// The settings are filled on the main thread and then captured by the background
				// lambda: a fixed design id, January of 2014 as the start, holidays off and the
				// German locale.
				final CalendariumSettings settings = new CalendariumSettings();
				settings.setDesignId("488-CAL11-SF");
				settings.setStartMonth(CalendariumSettings.Month.JANUARY);
				settings.setStartYear(2014);
				settings.setHolidays(false);
				settings.setLocale(Locale.GERMANY);

				TaskWithProgress<Float, CWProjectCalendar, DSErr> task = TaskWithProgress.create(Exec.inLimitedBackground(), Float.class, (progressMonitor) -> {

					CWMWorkspace workspaceModule = getCEWE().getModule(CWMWorkspace.class);

					CWWorkspace workspace = workspaceModule.getWorkspace();

					// The literal name is used both as the project name and, below, as
					// projectDesignIdentifier.
					Result<CWProjectCalendar, DSErr> res = workspace.create(CWProjectCalendar.class, "dein superkalenderjahr", DTProjectStatus.ProjectStatus.Normal);
					if (res.isOk()) {
						final CWProjectCalendar projectCalendar = res.get();

						try {


							int activityId = 9286;
							String pageSizeOrientation = "calendar";
							String projectDesignIdentifier = "dein superkalenderjahr";

							// This calendar initEmpty takes the settings built above and a
							// trailing true.
							projectCalendar.initEmpty(activityId, pageSizeOrientation, projectDesignIdentifier, settings, true);


							return Result.ok(projectCalendar);
						} catch (Exception e) {

							e.printStackTrace();
							return Result.err(DSErr.auto(e));
						}

					} else {
						return Result.err(res.getErr());
					}
				});

				task.withProgress(Exec.inMain(), (interruptible, f) -> {
					Lang.println("{} ", f);
				}).whenDone(Exec.inMain(), result -> {

					if (result.isOk()) {

						final CWProjectCalendar projectCalendar = result.get();
						ProjectSpecifics.switchToUIS(UIStates.UIDirection.Forward, controler, "clicking on bastelmenu", projectCalendar, true);


					} else {
						//show error
						DefaultFutureManager.showExceptionDialog((UIController) mController, result.getErr(), null, null, new Dialog.ListenerOnDismiss() {
							@Override
							public void onDismiss(Dialog dlg, boolean cancel) {
							}
						});
					}

					return Result.none();
				});
			}
		});

		bastelView.setActionPriceList(new Runnable() {
			@Override
			public void run() {
				// The categories come from getCategoriesToPricelist, which this class overrides to
				// return every category.
				ProjectSpecifics.switchToUISPriceList(UIStates.UIDirection.Forward, getController(), "Coming from assistant", getCategoriesToPricelist(), null, null);

			}
		});

		bastelView.setActionLicenses(new Runnable() {
			@Override
			public void run() {
				// The license lookup runs inside switchState, and its result is shown as a short
				// toast through the list's string form.
				setGoingForward(new OnSwitchState() {
					@Override
					public AbsUserInterfaceState switchState() throws SwitchingException {
						List<?> licensesList = InfoBundle.getXMLBundles();
						Toast.makeText(mContext, "Licenses: " + licensesList, Toast.LENGTH_SHORT).show();

						return null;
					}
				});
			}
		});

		bastelView.setActionExpressCheckout(new Runnable() {
			@Override
			public void run() {
				setGoingForward(new OnSwitchState() {
					@Override
					public AbsUserInterfaceState switchState() throws SwitchingException {
						// Opens express checkout with its boolean flag set to true.
						return new UIS_CheckoutExpress<>(controler, true);
					}
				});
			}
		});

		bastelView.setActionWallDeco(new Runnable() {
			@Override
			public void run() {
				// Same create-then-init pattern as the postcard actions, but the name comes from
				// getProjectName, which is called again for initEmpty.
				TaskWithProgress<Float, CWProjectWallDeco, DSErr> task = TaskWithProgress.create(Exec.inLimitedBackground(), Float.class, (progressMonitor) -> {
					CWMWorkspace workspaceModule = getCEWE().getModule(CWMWorkspace.class);
					CWWorkspace workspace = workspaceModule.getWorkspace();
					Result<CWProjectWallDeco, DSErr> res = workspace.create(CWProjectWallDeco.class, getProjectName(),
							  DTProjectStatus.ProjectStatus.Normal);
					if (res.isOk()) {
						final CWProjectWallDeco cwProjectWallDeco = res.get();
						try {
							int activityId = 8192;
							// Wall decoration is initialized with its own fixed activity id and
							// the default orientation.
							cwProjectWallDeco.initEmpty(activityId, getProjectName(), UtilWDYPPM.Orientation.DEFAULT);
							return Result.ok(cwProjectWallDeco);
						} catch (Exception e) {
							e.printStackTrace();
							return Result.err(DSErr.auto(e));
						}
					} else {
						return Result.err(res.getErr());
					}
				});

				task.withProgress(Exec.inMain(), (interruptible, f) -> {
					Lang.println("{} ", f);
				}).whenDone(Exec.inMain(), result -> {
					if (result.isOk()) {
						final CWProjectWallDeco projectPostcard = result.get();
						// Uses getController() here, where the earlier actions pass the captured
						// controler.
						ProjectSpecifics.switchToUIS(UIStates.UIDirection.Forward, getController(), "clicking on bastelmenu", projectPostcard, true);
					} else {
						//show error
						DefaultFutureManager.showExceptionDialog((UIController) mController, result.getErr(), null, null, new Dialog.ListenerOnDismiss() {
							@Override
							public void onDismiss(Dialog dlg, boolean cancel) {
							}
						});
					}
					return Result.none();
				});
			}
		});

		bastelView.setActionPoster(new Runnable() {
			@Override
			public void run() {
				// Poster creation follows the wall decoration flow exactly, with a different
				// project class and activity id.
				TaskWithProgress<Float, CWProjectPoster, DSErr> task = TaskWithProgress.create(Exec.inLimitedBackground(), Float.class, (progressMonitor) -> {
					CWMWorkspace workspaceModule = getCEWE().getModule(CWMWorkspace.class);
					CWWorkspace workspace = workspaceModule.getWorkspace();
					Result<CWProjectPoster, DSErr> res = workspace.create(CWProjectPoster.class, getProjectName(),
							  DTProjectStatus.ProjectStatus.Normal);
					if (res.isOk()) {
						final CWProjectPoster cwProjectPoster = res.get();
						try {
							int activityId = 7074;
							cwProjectPoster.initEmpty(activityId, getProjectName(), UtilWDYPPM.Orientation.DEFAULT);
							return Result.ok(cwProjectPoster);
						} catch (Exception e) {
							e.printStackTrace();
							return Result.err(DSErr.auto(e));
						}
					} else {
						return Result.err(res.getErr());
					}
				});

				task.withProgress(Exec.inMain(), (interruptible, f) -> {
					Lang.println("{} ", f);
				}).whenDone(Exec.inMain(), result -> {
					if (result.isOk()) {
						final CWProjectPoster projectPostcard = result.get();
						ProjectSpecifics.switchToUIS(UIStates.UIDirection.Forward, getController(), "clicking on bastelmenu", projectPostcard, true);
					} else {
						//show error
						DefaultFutureManager.showExceptionDialog((UIController) mController, result.getErr(), null, null,
								  new Dialog.ListenerOnDismiss() {
									  @Override
									  public void onDismiss(Dialog dlg, boolean cancel) {
									  }
								  });
					}
					return Result.none();
				});
			}
		});

		bastelView.setActionNewAdventCalendar(new Runnable() {
			@Override
			public void run() {
				// Advent calendar creation uses the same create, initEmpty and switch sequence,
				// with its own activity id and the default orientation.
				TaskWithProgress<Float, CWProjectAdventCalendar, DSErr> task =
						  TaskWithProgress.create(Exec.inLimitedBackground(),
						  Float.class,
						  (progressMonitor) -> {
							  CWMWorkspace workspaceModule = getCEWE().getModule(CWMWorkspace.class);
							  CWWorkspace workspace = workspaceModule.getWorkspace();
							  Result<CWProjectAdventCalendar, DSErr> res = workspace.create(CWProjectAdventCalendar.class,
									  getProjectName(),
									  DTProjectStatus.ProjectStatus.Normal);
							  if (res.isOk()) {
								  final CWProjectAdventCalendar cwProjectAdventCalendar = res.get();
								  try {
									  int activityId = 7723;
									  cwProjectAdventCalendar.initEmpty(activityId, getProjectName(), UtilWDYPPM.Orientation.DEFAULT);
									  return Result.ok(cwProjectAdventCalendar);
								  } catch (Exception e) {
									  e.printStackTrace();
									  return Result.err(DSErr.auto(e));
								  }
							  } else {
								  return Result.err(res.getErr());
							  }
						  });

				task.withProgress(Exec.inMain(),
						(interruptible, f) -> {
							Lang.println("{} ", f);
						})
						  .whenDone(Exec.inMain(), result -> {
							  if (result.isOk()) {
								  final CWProjectAdventCalendar projectAdventCalendar = result.get();
								  ProjectSpecifics.switchToUIS(UIStates.UIDirection.Forward,
										  getController(),
										  "clicking on bastelmenu",
										  projectAdventCalendar,
										  true);
							  } else {
								  //show error
								  DefaultFutureManager.showExceptionDialog((UIController) mController, result.getErr(), null, null,
										  new Dialog.ListenerOnDismiss() {
											  @Override
											  public void onDismiss(Dialog dlg, boolean cancel) {
											  }
										  });
							  }
							  return Result.none();
						  });
			}
		});


		bastelView.setActionPrintCreative(new Runnable() {
			@Override
			public void run() {
				TaskWithProgress<Float, CWProjectPrintCreative, DSErr> task = TaskWithProgress.create(Exec.inLimitedBackground(), Float.class, (progressMonitor) -> {

					CWMWorkspace workspaceModule = getCEWE().getModule(CWMWorkspace.class);
					CWWorkspace workspace = workspaceModule.getWorkspace();

					Result<CWProjectPrintCreative, DSErr> res = workspace.create(CWProjectPrintCreative.class, getProjectName(), DTProjectStatus.ProjectStatus.Normal);
					if (res.isOk()) {
						final CWProjectPrintCreative cwProjectPrintCreative = res.get();

						try {
							// This initEmpty takes only the name, with no activity id or
							// orientation.
							cwProjectPrintCreative.initEmpty(getProjectName());

							return Result.ok(cwProjectPrintCreative);
						} catch (Exception e) {

							e.printStackTrace();
							return Result.err(DSErr.auto(e));
						}

					} else {
						return Result.err(res.getErr());
					}
				});

				task.withProgress(Exec.inMain(), (interruptible, f) -> {
					Lang.println("{} ", f);
				}).whenDone(Exec.inMain(), result -> {


					if (result.isOk()) {

						final CWProjectPrintCreative projectPrintCreative = result.get();
						// This new project is opened with false as the last argument, unlike the
						// other newly created projects, which pass true.
						ProjectSpecifics.switchToUIS(UIStates.UIDirection.Forward, getController(), "clicking on bastelmenu", projectPrintCreative, false);
					} else {
						//show error
						DefaultFutureManager.showExceptionDialog((UIController) mController, result.getErr(), null, null, new Dialog.ListenerOnDismiss() {
							@Override
							public void onDismiss(Dialog dlg, boolean cancel) {
							}
						});
					}

					return Result.none();
				});
			}
		});


		bastelView.setActionNewPhotoscreen(new Runnable() {
			@Override
			public void run() {
				// The literal "testLeinwand" is used both as the workspace name and as the name
				// passed to initEmpty.
				TaskWithProgress<Float, CWProjectPhotoscreen, DSErr> task = TaskWithProgress.create(Exec.inLimitedBackground(),
						  Float.class, (progressMonitor) -> {
					CWMWorkspace workspaceModule = getCEWE().getModule(CWMWorkspace.class);
					CWWorkspace workspace = workspaceModule.getWorkspace();
					Result<CWProjectPhotoscreen, DSErr> res = workspace.create(CWProjectPhotoscreen.class,
							  "testLeinwand",
							  DTProjectStatus.ProjectStatus.Normal);
					if (res.isOk()) {
						final CWProjectPhotoscreen cwProjectPhotoscreen = res.get();
						try {
							int activityID = 9082;
							cwProjectPhotoscreen.initEmpty(activityID, "testLeinwand", UtilWDYPPM.Orientation.DEFAULT);
							return Result.ok(cwProjectPhotoscreen);
						} catch (Exception e) {
							e.printStackTrace();
							return Result.err(DSErr.auto(e));
						}
					} else {
						return Result.err(res.getErr());
					}
				});

				task.withProgress(Exec.inMain(), (interruptible, f) -> {
					Lang.println("{} ", f);
				}).whenDone(Exec.inMain(), result -> {
					if (result.isOk()) {
						final CWProjectPhotoscreen cwProjectPhotoscreen = result.get();
						ProjectSpecifics.switchToUIS(UIStates.UIDirection.Forward, getController(), "clicking on bastelmenu", cwProjectPhotoscreen, true);
					} else {
						//show error
						DefaultFutureManager.showExceptionDialog((UIController) mController, result.getErr(), null, null, new Dialog.ListenerOnDismiss() {
							@Override
							public void onDismiss(Dialog dlg, boolean cancel) {
							}
						});

					}
					return Result.none();
				});
			}
		});


		bastelView.setActionGoToCardDesignChooser(new Runnable() {
			@Override
			public void run() {
				// The new state is built inside the switch lambda, so the category, the factory
				// and the DLC manager are only created when the switch runs.
				mController.setGoingForward(() -> {
					//we need a category entity:
					final JSONObject jsonObject = new JSONObject();
					// A minimal category JSON is built by hand: an id and three empty arrays. It
					// is wrapped in a DesignCategory together with an empty string.
					jsonObject.put("id", "category-wedding");
					jsonObject.put("representatives", new JSONArray());
					jsonObject.put("priceClasses", new JSONArray());
					jsonObject.put("subCategories", new JSONArray());
					DesignCategory category = new DesignCategory(jsonObject, "");

					CWResources factory = controler.getCEWE().getModule(CWMResources.class).getFactory();
					DLCManager dlcManager = factory.getDlcManager();
					// The number 9101 passed here is also used as emsId when a card is created
					// below; both values must stay in step.
					return new UIS_DesignChooser<>((UIController) mController,
							  "coming from ScreenGreetingCards to UIS_DesignChooser",
							  category,
							  9101,
							  factory.getArticleProvider(),
							  dlcManager,
							  false,
							  new ViewDesignChooser.IProjectDataProvider() {

								  /**
								   * Creates a new card project containing the given design definition
								   */
								  @Override
								  public Result<? extends CWProject, DSErr> createProjectWithDesign(DesignsProvider.DesignDefinition designDefinition) {
									  // The design chooser calls this when a design is picked. It
									  // creates a card named "testKarte", builds a Design from the
									  // definition and creates the card from it. Any failure comes
									  // back as a DSErr instead of an exception.
									  CWMWorkspace workspaceModule = getController().getCEWE().getModule(CWMWorkspace.class);
									  CWWorkspace workspace = workspaceModule.getWorkspace();
									  Result<CWProjectCard, DSErr> res = workspace.create(CWProjectCard.class, "testKarte", DTProjectStatus.ProjectStatus.Normal);
									  if (res.isOk()) {
										  final CWProjectCard cwProjectCard = res.get();
										  try {
											  // This local factory is a CWResourcesFactory and is
											  // separate from the CWResources factory of the
											  // enclosing lambda. dlcManager is still the one
											  // captured from outside.
											  CWResourcesFactory factory = getController().getCEWE().getModule(CWMResources.class).getFactory();
											  final Design design = new Design(factory, designDefinition);
											  for (String fontId : design.getRequiredFonts()) {
												  // Fonts are ensured one at a time, and await blocks
												  // until each is ready. Every required font is
												  // therefore present before createWithDesign, and a
												  // failed await ends in the catch.
												  dlcManager.ensureFont(fontId).await();
											  }
											  int emsId = 9101;
											  String projectName = getProjectName();
											  cwProjectCard.createWithDesign(factory, emsId, projectName, design);
											  return Result.ok(cwProjectCard);
										  } catch (Exception e) {
											  e.printStackTrace();
											  return Result.err(DSErr.auto(e));
										  }
									  } else {
										  return Result.err(res.getErr());
									  }
								  }
							  });
				});
			}
		});


		bastelView.setActionNewCard(new Runnable() {
			@Override
			public void run() {
				// Creates a blank card without going through the design chooser.
				TaskWithProgress<Float, CWProjectCard, DSErr> task = TaskWithProgress.create(Exec.inLimitedBackground(), Float.class, (progressMonitor) -> {
					CWMWorkspace workspaceModule = getCEWE().getModule(CWMWorkspace.class);
					CWWorkspace workspace = workspaceModule.getWorkspace();
					Result<CWProjectCard, DSErr> res = workspace.create(CWProjectCard.class, "testKarte", DTProjectStatus.ProjectStatus.Normal);
					if (res.isOk()) {
						final CWProjectCard cwProjectCard = res.get();
						try {
							CWResources factory = getCEWE().getModule(CWMResources.class).getFactory();
							// createEmpty receives the resources factory, a fixed id and the same
							// name used for workspace.create.
							cwProjectCard.createEmpty(factory, 7235, "testKarte");
							return Result.ok(cwProjectCard);
						} catch (Exception e) {
							e.printStackTrace();
							return Result.err(DSErr.auto(e));
						}
					} else {
						return Result.err(res.getErr());
					}
				});

				task.withProgress(Exec.inMain(), (interruptible, f) -> {
					Lang.println("{} ", f);
				}).whenDone(Exec.inMain(), result -> {
					if (result.isOk()) {
						final CWProjectCard projectCard = result.get();
						ProjectSpecifics.switchToUIS(UIStates.UIDirection.Forward, getController(), "clicking on bastelmenu", projectCard, true);
					} else {
						//show error
						DefaultFutureManager.showExceptionDialog((UIController) mController, result.getErr(), null, null, new Dialog.ListenerOnDismiss() {
							@Override
							public void onDismiss(Dialog dlg, boolean cancel) {
							}
						});
					}
					return Result.none();
				});
			}
		});

		bastelView.setActionDrawingSettings(new Runnable() {
			@Override
			public void run() {
				// Builds a throwaway dialog for the drawing tools: a vertical layout with the
				// toolbar on top and a texture-view drawing area below, shown in an AlertDialog.
				LinearLayout layout = new LinearLayout(getContext());
				layout.setOrientation(LinearLayout.VERTICAL);
				Drawing d = new Drawing();
				PenSettings ps = new PenSettings();
				DrawingToolbar dt = new DrawingToolbar(getContext(), ps);
				// The area is given the toolbar instance, and the toolbar was built with the
				// PenSettings, so pen changes reach the area through the toolbar. Smoothing is
				// turned on for the whole area.
				IDrawingArea da = DrawingAreas.createTextureViewArea(getContext(), new Drawing(), dt);
				da.setSmoothAll(true);
				layout.setDrawingCacheEnabled(false);
				layout.setMinimumWidth(800);
				// The toolbar is fixed at 1000 px wide with wrapping height, and the drawing area
				// then fills the remaining space. The layout also has a minimum width of 800 px.
				layout.addView(dt.getMainLayout(), new LinearLayout.LayoutParams(1000, ViewGroup.LayoutParams.WRAP_CONTENT));

				layout.addView(da.getMainView(), new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
				AlertDialog.Builder adb = new AlertDialog.Builder(getContext());
				adb.setView(layout);
				// The only button just dismisses the dialog; no drawing is kept.
				adb.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
				adb.create().show();

			}
		});
		bastelView.setActionLeakDetection(() -> {
			// Assumes the application context is an AbsApplicationCewe, since the cast would fail
			// otherwise.
			AbsApplicationCewe app = (AbsApplicationCewe) getActivity().getApplicationContext();
			LoggerFactory.getLogger(getClass()).info("LEAK REPORT");
			// Only trackings that report a leak are logged, each followed by a blank line, between
			// the "LEAK REPORT" and "END" markers. With three trackings of which one leaked, the
			// log reads LEAK REPORT, that tracking, a blank line, END.
			for (ServiceContainer.ModuleTrackings t : app.getServiceContainer().getTrackings()) {
				if (!t.hasLeaked()) {
					continue;
				}
				LoggerFactory.getLogger(getClass()).info(t.toString());
				LoggerFactory.getLogger(getClass()).info("  ");
			}
			LoggerFactory.getLogger(getClass()).info("END");
		});

		// The dialog is built in a body given to Task.create with the main executor. The error is
		// a ServiceUnavailable DSErr whose id is an empty Id for "dropbox", and both dialog
		// callbacks are no-ops.
		bastelView.setActionTestInternetDialog(() -> Task.create(Exec.inMain(), () -> {
			Dialog d;
			DSErr err = new DSErr(DSErr.DSErrType.ServiceUnavailable);
			err.setId(Id.createEmpty("dropbox"));
			d = DefaultFutureManager.getDialogErrorInternet(getController(), false, () -> {
			}, () -> {
			}, err.asException(), null);
			d.show();
			return Result.none();
		}));

		// Shows the local channel error dialog for a ServiceUnavailable DSErr on data source
		// "local-fs" with a sample path. No extra option is passed to fixShowError.
		bastelView.setActionTestLocalChannelErrorDialog(() -> Task.create(Exec.inMain(), () -> {
			Dialog d;
			DSErr err = new DSErr(DSErr.DSErrType.ServiceUnavailable);
			err.setDataSourceId("local-fs");
			err.setPath(Path.create("local-fs", "test", "test.jpg"));
			d = Dlg.fixShowError(getController().getContext(), err, Optional.none());
			d.show();
			return Result.none();
		}));
	}

	/**
	 * The price list action above uses this, so it shows every category that PriceListCategories
	 * provides.
	 */
	@Override
	protected List<PriceListCategories> getCategoriesToPricelist() {
		return PriceListCategories.allCategories();
	}

	/**
	 * Returns a project name containing the current date.
	 */
	private String getProjectName() {
		// Formats the current date in the device's short date format and inserts it into the
		// sc_created_at string. Each call reads the date anew.
		final DateFormat df = android.text.format.DateFormat.getDateFormat(mContext);
		return getRString(R.string.sc_created_at, df.format(new Date()));
	}

	@Override
	public boolean dispatchBackButtonClick() {
		return false;

	}

	@Override
	public String getName() {
		return "startscreen";
	}
}
