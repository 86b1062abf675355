/*
 * Registers five one-shot startup handlers on the activity, each guarded by a condition that a
 * given service be exported with Running status and each handed the service types listed before
 * its callback. Once CWMFinish runs, the first handler checks two legacy workspace layouts on
 * external storage and either queues the workspace-migration screen or provides a
 * WorkspaceMigrationDone marker. That marker gates a nested chain that also waits for the XTCI
 * service and prefetch completion before queuing resource cleanup or signalling the compacter. The
 * other handlers update analytics filter rules inside Forked.fork, queue partner selection while
 * setup is incomplete, and forward buffered activity resume and pause to analytics.
 */
package de.brilaro.cewe.cewefotowelt;

import android.app.Activity;
import android.os.Environment;
import android.util.Log;

import de.brilaro.android.core.app2.service.ServiceActivityEvents;
import de.brilaro.cewe.applib.core.AbsActivityCewe;
import de.brilaro.cewe.applib.core.analytics.AbsAnalyticsCewe;
import de.brilaro.cewe.applib.core.analytics.AnalyticsOmniture;
import de.brilaro.cewe.applib.core.modules.CWMConfiguration;
import de.brilaro.cewe.applib.core.modules.CWMCustomization;
import de.brilaro.cewe.applib.core.modules.CWMFinish;
import de.brilaro.cewe.applib.core.modules.CWMFonts;
import de.brilaro.cewe.applib.core.modules.CWMResources;
import de.brilaro.cewe.applib.core.modules.CWMSetup;
import de.brilaro.cewe.applib.core.modules.CWMWorkspace;
import de.brilaro.cewe.applib.core.modules.ResourcesWizCompacter;
import de.brilaro.cewe.applib.core.modules.ServicePrefetchDLC;
import de.brilaro.cewe.applib.core.ui.task.UIS_CleanupCeweResources;
import de.brilaro.cewe.applib.core.ui.task.UtilCountrySelection;
import de.brilaro.cewe.applib.core.ui.task.appsetup.UIS_PartnerChoose;
import de.brilaro.cewe.applib.core.ui.task.appsetup.UIS_WorkspaceMigrate;
import de.brilaro.cewe.cewefotowelt.ui.UIController;
import de.brilaro.cewe.project.CWWorkspace;
import de.brilaro.cewe.resources.provider.keyaccountgroupprovider.KeyaccountGroupProvider;
import de.brilaro.cewe.xtci.CWMXTCIService;
import de.brilaro.core.concurrent.Forked;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.slf4j.LoggerFactory;

import std.Lang;
import std.services.ServiceContainer;
import std.services.ServiceDSL;
import std.services.Services;

public class EventHandlerInitializer {

	/**
	 * Each runOnce call takes the activity, a Running-status condition, the service types to
	 * resolve, and a callback whose parameters follow those types in the same order.
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public void init(final AbsActivityCewe cewe) {
		Services
		.runOnce(
				cewe,
				ServiceDSL.ifExport(CWMFinish.class, ServiceContainer.ServiceStatus.Running),
				UIController.class,
				CWMFinish.class,
				(controller, finish) -> {
					// only migrate workspace when some older versions are available
					CWMSetup setup = controller.getCEWE().getModule(CWMSetup.class);
					CWMWorkspace ws = controller.getCEWE().getModule(CWMWorkspace.class);

					// Becomes true as soon as any legacy layout on external storage still needs
					// importing.
					boolean needReMigrate = false;

					// The same candidate list is later passed to the migration screen, so it works
					// with exactly these two layouts.
					List<CWWorkspace.LegacyWorkspace> testWorkspaces = new ArrayList<CWWorkspace.LegacyWorkspace>();
					testWorkspaces.add(CWWorkspace.LegacyWorkspace.MPS_2014);
					testWorkspaces.add(CWWorkspace.LegacyWorkspace.MPS_2x);
					final File externalStorage = Environment.getExternalStorageDirectory();
					// Without external storage no layout is checked and the stored
					// migrate-complete flag alone decides below.
					if (externalStorage != null) {
						for (CWWorkspace.LegacyWorkspace lwspace : testWorkspaces) {
							// The loop stops at the first hit; for example, if MPS_2014 needs
							// import, MPS_2x is not checked.
							if (ws.getWorkspace().doesWorkspaceNeedImport(lwspace, externalStorage)) {
								needReMigrate = true;
								break;
							}
						}
						if (!needReMigrate
								&& !setup.getConfiguration().isWorkspaceMigrateComplete()) {
							// fix the persistent state to complete, otherwise
							// the dialog to choose the old workspace will be
							// shown
							setup.getConfiguration().setWorkspaceMigrateComplete(true);
							// A failed commit is only logged and startup continues.
							try {
								setup.commit();
							} catch (IOException e) {
								Log.e(AbsActivityCewe.class.getSimpleName(),
										"Not able to commit config!");
							}
						}
					}

					// Migration is needed only while the flag is false, that is when a legacy
					// layout was found or the flag was never set.
					boolean migrateWS = !setup.getConfiguration().isWorkspaceMigrateComplete();
					if (migrateWS) {
						// The screen is passed as a supplier, so the migration screen object is
						// built only when that supplier is invoked.
						controller.setGoingForward(() -> new UIS_WorkspaceMigrate(controller, setup,
								ws.getWorkspace(), testWorkspaces));
					} else {
						// Providing this marker is what satisfies the WorkspaceMigrationDone
						// condition of the cleanup chain registered below.
						Services.provide(controller,
								new UIS_WorkspaceMigrate.WorkspaceMigrationDone()).start();
					}
				});

		// When analytics runs, a second wait is registered for customization, and the Omniture
		// filter rules are then managed inside Forked.fork with the customization configuration.
		Services
				.runOnce(
						cewe,
						ServiceDSL.ifExport(AbsAnalyticsCewe.class,
								ServiceContainer.ServiceStatus.Running),
								() -> Services
										.runOnce(
												cewe,
												ServiceDSL.ifExport(CWMCustomization.class,
														ServiceContainer.ServiceStatus.Running), CWMCustomization.class,
												customization -> Forked.fork(() ->
														AnalyticsOmniture.FilterRuleFile.manageOmnitureRules(cewe.getApplicationContext(), customization.getConfiguration()))));

		// Cleanup chain of nested waits: finish, then migration done, then XTCI, then prefetch
		// done, each inner callback using the services captured by the outer levels.
		Services
				.runOnce(
						cewe,
						ServiceDSL.ifExport(CWMFinish.class, ServiceContainer.ServiceStatus.Running),
						CWMFinish.class,
						finish -> {
							// The catch covers only the registration of the inner wait and logs
							// IllegalStateException at info level, since the activity may already
							// be gone.
							try {
								Services
								.runOnce(
										cewe,
										ServiceDSL.ifExport(
												UIS_WorkspaceMigrate.WorkspaceMigrationDone.class,
												ServiceContainer.ServiceStatus.Running),
												UIController.class, CWMConfiguration.class,
												CWMFinish.class,
												(controller, configuration, finishModule) -> Services
														.runOnce(
																cewe,
																ServiceDSL.ifExport(
																		CWMXTCIService.class,
																		ServiceContainer.ServiceStatus.Running),
																		CWWorkspace.class,
																		CWMFonts.class,
																		CWMXTCIService.class,
																		CWMResources.class,
																		(workspace, fonts, xtciService, resources) -> Services
																				.runOnce(
																						cewe,
																						ServiceDSL.ifExport(
																								ServicePrefetchDLC.PrefetchingDone.class,
																								ServiceContainer.ServiceStatus.Running),
																								() -> {
																									// The static check keeps cleanup to one run per app
																									// start; later passes go straight to signalling
																									// completion through ResourcesWizCompacter.
																									if (!UIS_CleanupCeweResources
																											.hasAlreadyRunDuringAppStart()) {
																										controller
																										.setGoingForward(() -> new UIS_CleanupCeweResources(
																												controller,
																												workspace,
																												resources));
																									} else {
																										// signals that the
																										// cleanup already
																										// happened
																										ResourcesWizCompacter
																										.signalCompletion(controller);
																									}
																								})));
							} catch (IllegalStateException e) {
								LoggerFactory.getLogger(AbsActivityCewe.class).info(
										"activity is already gone, which may be normal: ", e);
							}
						});

		// Once customization runs, the partner chooser is queued for as long as setup is not
		// complete.
		Services
		.runOnce(
				cewe,
				ServiceDSL.ifExport(CWMCustomization.class,
						ServiceContainer.ServiceStatus.Running),

						UIController.class,
						CWMCustomization.class,
						CWMConfiguration.class,
						(controller, customization, configuration) -> {
							// execute when customization is done
							Lang.println("###### customization is done");

							// Setup completion is read through a CWCSetup view over the shared
							// configuration, not through the CWMSetup module.
							CWMSetup.CWCSetup setupcfg = new CWMSetup.CWCSetup(configuration.getConfiguration());

							Locale startlocale = null;
							KeyaccountGroupProvider.Entry startEntry = null;

							// show the partner selection as long as the setup is not complete
							if (!setupcfg.isSetupComplete()) {
								// The default locale comes from the key-account group minus the
								// deactivated countries and is then used to pick the preselected
								// entry.
								startlocale = UtilCountrySelection.getDefaultLocaleForPartnerSelection(
										controller,
										customization.getConfiguration().getKeyaccountGroup(),
										customization.getCustomization()
												.getDeactivatedCountries());
								startEntry = UtilCountrySelection
										.getDefaultEntryForPartnerSelection(customization.getConfiguration()
												.getKeyaccountGroup(), controller, startlocale);

								// Effectively final copy so the supplier lambda can capture the
								// chosen entry.
								final KeyaccountGroupProvider.Entry finalStartEntry = startEntry;
								controller
										.setGoingForward(() -> new UIS_PartnerChoose(
												controller,
												finalStartEntry,
												customization.getConfiguration()
														.getKeyaccountGroup(),
												customization
														.getCustomization()
														.getDeactivatedCountries(), null));
							}
						});

		// Once analytics runs, buffered activity lifecycle callbacks are bridged to its resume and
		// pause events.
		Services
		.runOnce(cewe, ServiceDSL.ifExport(AbsAnalyticsCewe.class, ServiceContainer.ServiceStatus.Running), AbsAnalyticsCewe.class, ServiceActivityEvents.class,
				(analytics, serviceActivityEvents) -> serviceActivityEvents.register(new ServiceActivityEvents.AbsActivityEventCallback() {
					@Override
					public void onBufferedResume(Activity activity) {
						analytics.eventActivityResume(activity);
					}

					@Override
					public void onBufferedPause(Activity activity) {
						analytics.eventActivityPause(activity);
					}
				}));
	}
}
