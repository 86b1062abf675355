/*
 * Builds and shows a developer console: a list of coded actions that inspect or change
 * configuration, cart, projects, data sources and debug flags. createModel assembles the Action
 * list for one UIController. showAsDialog puts a ViewManagementConsole into a scrolling dialog and
 * passes in a close callback that the actions use to dismiss it. setModel stores the list, and
 * rebuild draws one panel with an Execute button for each action. Static fields hold toggles that
 * other code reads through the static getters. Static hooks let other code add style rendering and
 * event toggling, and they must be assigned before the model is built or the matching action runs.
 */
package de.brilaro.cewe.applib.core.ui.task.developercfg;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PermissionInfo;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Environment;
import android.support.v4.content.FileProvider;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.brilaro.wiz.Wiz;
import com.brilaro.wiz.connector.datasource.DSWizDB;
import com.brilaro.wiz.relational.WizDBTransaction;

import de.brilaro.android.core.concurrent.main;
import de.brilaro.android.core.geo.Locatiety;
import de.brilaro.android.core.ui.TextRes;
import de.brilaro.android.core.ui.UIProperties;
import de.brilaro.android.core.ui.dialogs.Dialog;
import de.brilaro.android.core.ui.dialogs.DialogBuilderContent;
import de.brilaro.android.core.ui.dialogs.Dlg;
import de.brilaro.android.core.ui.dialogs.WaitingDialog;
import de.brilaro.android.core.ui.dialogs.androidstandard.progress.ViewProgressTaskList;
import de.brilaro.android.core.utils.UtilsAndroid;
import de.brilaro.cewe.applib.core.AbsActivityCewe;
import de.brilaro.cewe.applib.core.AbsApplicationCewe;
import de.brilaro.cewe.applib.core.AppLibSpecificsFactory;
import de.brilaro.cewe.applib.core.analytics.AnalyticsOmniture;
import de.brilaro.cewe.applib.core.analytics.actions.MiscAction;
import de.brilaro.cewe.applib.core.modules.AbsCWMWorkspace;
import de.brilaro.cewe.applib.core.modules.CWCCustomization;
import de.brilaro.cewe.applib.core.modules.CWMAnalytics;
import de.brilaro.cewe.applib.core.modules.CWMCache;
import de.brilaro.cewe.applib.core.modules.CWMCart;
import de.brilaro.cewe.applib.core.modules.CWMConfiguration;
import de.brilaro.cewe.applib.core.modules.CWMConfiguration.CWCConfigPhotoworld;
import de.brilaro.cewe.applib.core.modules.CWMCustomization;
import de.brilaro.cewe.applib.core.modules.CWMSetup;
import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.applib.core.ui.task.appsetup.UIS_WorkspaceMigrate;
import de.brilaro.cewe.applib.core.ui.task.developercfg.ViewManagementConsole.Action.ActionRunnable;
import de.brilaro.cewe.applib.core.ui.task.editor.UIS_Editor;
import de.brilaro.cewe.applib.core.ui.task.editor.views.flownavigation.ViewFlowVectorNavPage;
import de.brilaro.cewe.applib.core.ui.task.ordersuccess.UIS_OrderSuccess;
import de.brilaro.cewe.applib.core.ui.views.ViewPanelBevel;
import de.brilaro.cewe.applib.core.utils.UtilFaceDetection;
import de.brilaro.cewe.applib.core.utils.XTCIUtils;
import de.brilaro.cewe.applib.core.utils.googlePhotosMigration.GooglePhotosMigration;
import de.brilaro.cewe.applib.core.utils.push.PushNotificationManager;
import de.brilaro.cewe.cart.UtilCheck;
import de.brilaro.cewe.project.CWWorkspace;
import de.brilaro.cewe.resources.layout.FilterEnum;
import de.brilaro.cewe.resources.module.CWMResources;
import de.brilaro.cewe.xtci.CWCXTCIService;
import de.brilaro.cewe.xtci.CWMXTCIService;
import de.brilaro.cewe.xtci.XTCIKeyaccount;
import de.brilaro.cewe.xtci.XTCIServerData;
import de.brilaro.cewe.xtci.XTCIService;
import de.brilaro.cewe.xtci.model.CouponData;
import de.brilaro.core.collections.TypedMap;
import de.brilaro.core.concurrent.GCD;
import de.brilaro.core.concurrent.PostFutureCallback;
import de.brilaro.core.lang.HardReference;
import de.brilaro.core.log.Log;
import de.brilaro.slf4jandroidlogback.Logback;

import io.Streams;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;

import org.jetbrains.annotations.NotNull;
import org.slf4j.LoggerFactory;

import std.Function;
import std.Functions;
import std.Lang;
import std.Optional;
import std.Procedure;
import std.Result;
import std.concurrent.AsyncErr;
import std.concurrent.Exec;
import std.concurrent.Task;
import std.concurrent.TaskWithProgress;
import std.datasource.DS;
import std.datasource.DSErr;
import std.datasource.DTO;
import std.datasource.DataSource;
import std.datasource.DataSourceTransaction;
import std.datasource.VFS;
import std.datasource.abstractions.dao.DTBlobSize;
import std.datasource.abstractions.dao.DTEntryType;
import std.datasource.abstractions.dao.DTId;
import std.datasource.abstractions.dao.Id;
import std.datasource.abstractions.dao.Path;
import std.datasource.abstractions.ds.DSLogout;
import std.datasource.implementations.DataSourceCache;
import std.services.Services;

/**
 * A vertical LinearLayout whose only instance state is mActions. Every feature toggle lives in
 * static fields shared by all instances, so closing and reopening the console keeps them.
 */
public class ViewManagementConsole extends LinearLayout {
    /**
     * Codes are shown next to each action and listed in the cheat-code table. Actions created with
     * a null code still appear in the console but are left out of that table.
     */
    private static final String CODE_SHOW_DLGENVCHECK = "device.check";
    private static final String CODE_SHOW_DLGSERVICESCHECK = "services.check";

    private static final String CODE_SHOW_SCREEN_SIZE = "device.screen";
    /**
     * Public, unlike most codes here, so code outside this class can refer to it. Its action
     * clears cart properties and the setup-complete flag.
     */
    public static final String CODE_RESET_MCPARTNER = "1001";
    private static final String CODE_CRASH = "report.send";
    private static final String CODE_REMOVE_ALL_CART = "cart.clear";
    private static final String CODE_LOGGER_FILE_MAIL = "logfile.send";
    private static final String CODE_SMB_ON = "smb.on";
    private static final String CODE_SMB_OFF = "smb.off";
    private static final String CODE_DROPBOX_ON = "dropbox.on";
    private static final String CODE_DROPBOX_OFF = "dropbox.off";
    private static final String CODE_DLNA_ON = "dlna.on";
    private static final String CODE_DLNA_OFF = "dlna.off";
    private static final String CODE_SHOW_PERMISSIONS = "showpermissions";
    private static final String CODE_SHOW_ANDROID = "android";
    private static final String CODE_MYPHOTOS_ON = "cewemyphotos.on";
    private static final String CODE_MYPHOTOS_OFF = "cewemyphotos.off";
    private static final String CODE_ROTATE_SCREEN = "rotate.screen";
    private static final String MODE_LIVE = "mode.live";
    private static final String MODE_TEST = "mode.test";
    private static final String DISABLE_NEW_STYLES = "newstyles.off";
    private static final String ENABLE_NEW_STYLES = "newstyles.on";
    private static final String ENABLE_FEATURE_CHANGE_PHOTOBOOK_SETTINGS = "pbsettings.on";
    private static final String CODE_SHOW_CAMPAIGN = "campaign.show";
    private static final String CODE_ADJUST_FORGET = "campaign.clear";
    private static final String CODE_FULFILLMENT_PREVIEW_ON = "fulpreview.on";
    private static final String CODE_FULFILLMENT_PREVIEW_OFF = "fulpreview.off";
    private static final String CODE_SECRET_DEVMODE = "c3w3secret";
    private static final String CODE_PHOTOKINA = "photokina";
    private static final String CODE_PHOTOKINA_CARD = "photokinacard";
    private static final String CODE_BLACKLIST_ON = "blacklist.on";
    private static final String CODE_BLACKLIST_OFF = "blacklist.off";
    private static final String CODE_PUSH_ON = "push.on";
    private static final String CODE_PUSH_OFF = "push.off";
    public static final String DEACTIVATE_CMP_ADVERTISEMENT = "cmp_ad.off";
    private static final String OMNITURE_FILTER_DEBUG = "omniture.debug";
    private static final String CODE_MIGRATE_LEGACY = "1008";
    private static final String BACKUP_PROJECTS = "projects.backup";
    private static final String PROJECT_CHECK = "projects.check";
    private static final String RESTORE_PROJECTS = "projects.restore";
    private static final String EXPORT_WORKSPACE = "workspace.export";
    private static final String OBSERVE_THREADS = "threads.observe";
    private static final String TRUNCPACK = "truncpack";
    private static final String BENCH_LAYOUTLOAD = "bench_layout_load";
    private static final String BENCH_WIZDB_FILTER = "bench_wizdb_filter";
    private static final String ENABLE_DYNAMIC_HELP = "help.show";
    private static final String SET_COM_THREADS = "request.threads";
    private static final String USE_STORE_TEST_VERSION_CHECK = "storeversion.test";
    private static final String USE_STORE_CEWE_VERSION_CHECK = "storeversion.cewe";
    private static final String TOGGLE_PPM_MCF_EXPORT = "ppm.export.mcf";
    private static final String DISABLE_DYNAMIC_HELP = "help.hide";
    private static final String RENDER_CALENDAR_STYLE_PREVIEWS = "calstyles.render";
    private static final String RENDER_POSTCARD_STYLE_PREVIEWS = "pcstyles.render";
    private static final String DISABLE_NEW_STORYBOARD = "storyboard.off";
    private static final String SET_STORYBOARD_SPEED = "storyboard.speed";
    private static final String ENABLE_NEW_STORYBOARD = "storyboard.on";
    private static final String ENABLE_FD = "facedetect";
    private static final String ENABLE_FC = "facecrop";
    private static final String USE_ANDROID_FACE_DETECT = "facedetect.android";
    private static final String CODE_CHEAD_CODES = "ch3atcodes";
    private static final String USE_UNICODE_RANGE_FOR_BITMAP_FALLBACK = "unicode.on";
    private static final String LOG_DATA_USAGE = "data.log";

    /**
     * Assigned only by setModel, and rebuild iterates it, so rebuild must not run before a model
     * is set.
     */
    private List<Action> mActions;


    /**
     * The action with this code is added only if sToggleMaicEvents is non-null at the moment
     * createModel runs.
     */
    private static final String TOGGLE_EVENTS_ON = "events.o";

    private static final String TOGGLE_ORDERINFO = "status.o";
    public static boolean sTestDesignStyles = false;
    /**
     * Hooks assigned by other code. The styles and card-styles actions check them for null first,
     * so leaving them unset turns those actions into no-ops.
     */
    public static Services.Procedure2<UIController,String> sStylesTest;
    public static Services.Procedure2<UIController, String> sCardStylesTest;
    /**
     * The two render actions call these hooks without a null check, so these hooks must be
     * assigned before those actions are executed.
     */
    public static Procedure<UIController> sRenderCalendarStyles;
    public static Procedure<UIController> sRenderPostcardStyles;
    public static Procedure<UIController> sClearDownloadableResources;
    /**
     * Read once in createModel, so assigning it after a model is built does not add the toggle to
     * that model.
     */
    public static Procedure<UIController> sToggleMaicEvents;
    /**
     * ARGB colour used for the bevel of every action panel.
     */
    static final int COLOR_BORDER = 0xff79bfe9;
    public static final String ACTION_STRING_IDS = "string.id";
    public static final String ACTION_TEST_CARD_STYLES = "cards.test";
    public static final String ACTION_TEST_STYLES_PREFIX = "styles.test";
    /**
     * Process-wide toggles read through the static getters near the end of the class. Nothing
     * persists them, so they return to these defaults in a new process.
     */
    protected static boolean mPBNewStylesLock = true;
    protected static boolean mEnableFD = false;
    protected static boolean mEnableFC = false;
    protected static boolean mEnableFeatureChangePhotobookSettings = false;

    /**
     * Immutable console entry. A null code hides the entry from the cheat-code table and drops the
     * code suffix from its panel text.
     */
    public static class Action {
        private final String code;
        private final ActionRunnable action;
        private final String title;
        private final String description;

        /**
         * Wraps a plain Runnable in an ActionRunnable that ignores the argument, so argument-free
         * actions can be written as lambdas or Runnables.
         */
        private Action(String code, String title, String description, Runnable action) {
            this(code, title, description, new ActionRunnable() {
                @Override
                public void run(String arg) {
                    action.run();
                }
            });
        }

        private Action(String code, String title, String description, ActionRunnable action) {
            this.code = code;
            this.action = action;
            this.title = title;
            this.description = description;
        }

        public String getCode() {
            return code;
        }

        public ActionRunnable getAction() {
            return action;
        }

        /**
         * arg carries extra text for an action. Both the console buttons and the cheat-code
         * buttons pass null, so only code calling getAction().run directly can supply a string.
         */
        public static interface ActionRunnable {
            public void run(String arg);
        }
    }

    /**
     * The order of the add calls below is the display order in both the console and the cheat-code
     * table. closeAction is run unchecked by the live, test and blacklist actions, so callers must
     * pass a non-null Runnable. Only the setup helper guards against null.
     */
    @SuppressWarnings("Convert2Lambda")
    public static List<ViewManagementConsole.Action> createModel(final UIController controller, final Runnable closeAction) {
        // The cheat-code action captures this list and reads it when clicked, so its table also
        // contains every action added after it.
        final List<Action> actions = new ArrayList<Action>();
        // Captured once for the push and migration-status actions. The other actions call
        // controller.getContext() each time they run.
        final Context context = controller.getContext();
        actions.add(new Action(null, "Configuration", "View and change the global configuration.", new Action.ActionRunnable() {
            @Override
            public void run(String arg) {
                ViewDeveloperConfigEditor.showAsDialog(controller.getContext(), controller.getCEWE().getModule(CWMConfiguration.class));
            }
        }));
        actions.add(new ViewManagementConsole.Action(CODE_CHEAD_CODES, "Cheat-Codes", "Show all available cheat codes.",
                new ViewManagementConsole.Action.ActionRunnable() {
                    @Override
                    public void run(String arg) {
                        showCheatCodes(controller.getContext(), actions);
                    }
                }));

        actions.add(new ViewManagementConsole.Action(CODE_REMOVE_ALL_CART, "Clear cart", "Remove all elements on cart", new ActionRunnable() {
            @Override
            public void run(String arg) {
                // handleFuture binds the removal future to the controller. The toast appears only
                // from onCompleted, after the cart has been cleared.
                controller.handleFuture(new ManagementTools(controller).removeAllCart()).addCallback(new PostFutureCallback() {
                    @Override
                    protected void onCompleted(Object o) {
                        Toast.makeText(controller.getContext(), "Cart empty!", Toast.LENGTH_SHORT).show();
                    }
                });
            }
        }));
        actions.add(new ViewManagementConsole.Action(CODE_CRASH, "Crash", "Provokes a crash right now.",
                new ViewManagementConsole.Action.ActionRunnable() {
                    @Override
                    public void run(String arg) {
                        throw new RuntimeException("Forced crash by user");
                    }
                }));
        actions.add(new ViewManagementConsole.Action(ACTION_STRING_IDS, "Shows ids instead of strings or reverts this", "Shows ids instead of strings or reverts this",
                new ViewManagementConsole.Action.ActionRunnable() {
                    @Override
                    public void run(String arg) {
                        // Only activities derived from AbsActivityCewe support resource wrapping.
                        // For any other context the action does nothing, not even show a toast.
                        Activity act = UtilsAndroid.contextToActivity(controller.getContext());
                        if (act instanceof AbsActivityCewe) {
                            boolean b = ((AbsActivityCewe) act).toggleWrapResources();
                            Toast.makeText(controller.getContext(), b ? "now showing IDs" : "reverted to show strings", Toast.LENGTH_SHORT).show();
                        }
                    }
                }));
        actions.add(new ViewManagementConsole.Action(CODE_ROTATE_SCREEN, "ROTATE_SCREEN", "Enables screen rotation.",
                new ViewManagementConsole.Action.ActionRunnable() {
                    @Override
                    public void run(String arg) {
                        // Flips the rotation flag in the customization configuration. No commit is
                        // issued here.
                        CWCCustomization cfg = controller.getCEWE().getModule(CWMCustomization.class).getConfiguration();
                        boolean b = !cfg.isScreenRotatable();
                        cfg.setScreenRotatable(b);
                        Toast.makeText(controller.getContext(), b ? "switched to rotatable orientation" : "switched to fixed orientation",
                                Toast.LENGTH_SHORT).show();
                    }
                }));

        actions.add(new ViewManagementConsole.Action(MODE_LIVE, "Mode Live Server", "Set the configuration so that live server orderport01 is used",
                new ViewManagementConsole.Action.ActionRunnable() {
                    @Override
                    public void run(String arg) {
                        // Switches only if something differs. For example, live server data
                        // combined with a remaining dlp override still triggers the switch, which
                        // then clears both overrides.
                        CWMConfiguration configuration = controller.getCEWE().getModule(CWMConfiguration.class);
                        CWCXTCIService xtci = new CWCXTCIService(configuration.getConfiguration());
                        CWCConfigPhotoworld photoworldConfiguration = configuration.getPhotoworldConfiguration();
                        if (!xtci.getXTCIServerData().isLive() || photoworldConfiguration.getDlpServer() != null) {
                            xtci.setXTCIServerData(XTCIServerData.createLive());
                            photoworldConfiguration.setDlpServer(null);
                            photoworldConfiguration.setCmpApiUrlOverride(null);
                            try {
                                // The commit comes before resetApplication so the restarted
                                // modules read the new server. A commit failure throws before any
                                // reset, close or toast.
                                configuration.commit();
                            } catch (IOException e) {
                                throw new RuntimeException(e);
                            }
                            // Reset comes first, then the dialog is dismissed and the toast shown.
                            controller.resetApplication();
                            closeAction.run();
                            Toast.makeText(controller.getContext(), "switched to live server", Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(controller.getContext(), "already on live server", Toast.LENGTH_SHORT).show();
                        }
                    }
                }));

        actions.add(new ViewManagementConsole.Action("txtci01", "txtci01", "Use txtci01",
                new ViewManagementConsole.Action.ActionRunnable() {
                    @Override
                    public void run(String arg) {
                        // Unlike the mode actions, this sets the server data without checking the
                        // current one, leaves the photoworld overrides alone and does not close
                        // the dialog.
                        CWMConfiguration configuration = controller.getCEWE().getModule(CWMConfiguration.class);
                        CWCXTCIService xtci = new CWCXTCIService(configuration.getConfiguration());
                        xtci.setXTCIServerData(XTCIUtils.createTxtci01(controller.getContext()));
                        try {
                            configuration.commit();
                        } catch (IOException e) {
                            throw new RuntimeException(e);
                        }
                        controller.resetApplication();
                    }
                }));

        actions.add(new ViewManagementConsole.Action("txtci02", "txtci02", "Use txtci02",
                new ViewManagementConsole.Action.ActionRunnable() {
                    @Override
                    public void run(String arg) {
                        // Same steps as the previous action, differing only in the server data
                        // factory used.
                        CWMConfiguration configuration = controller.getCEWE().getModule(CWMConfiguration.class);
                        CWCXTCIService xtci = new CWCXTCIService(configuration.getConfiguration());
                        xtci.setXTCIServerData(XTCIUtils.createTxtci02(controller.getContext()));
                        try {
                            configuration.commit();
                        } catch (IOException e) {
                            throw new RuntimeException(e);
                        }
                        controller.resetApplication();
                    }
                }));

        actions.add(new ViewManagementConsole.Action(MODE_TEST, "Mode Test Server", "Set the configuration so that test server orderporttest is used",
                new ViewManagementConsole.Action.ActionRunnable() {
                    @Override
                    public void run(String arg) {
                        // Mirror of the live check: it switches when the server is live or no dlp
                        // override exists, then sets test server data and both API overrides
                        // together.
                        CWMConfiguration configuration = controller.getCEWE().getModule(CWMConfiguration.class);
                        CWCXTCIService xtci = new CWCXTCIService(configuration.getConfiguration());
                        CWCConfigPhotoworld photoworldConfiguration = configuration.getPhotoworldConfiguration();
                        if (xtci.getXTCIServerData().isLive() || photoworldConfiguration.getDlpServer() == null) {
                            xtci.setXTCIServerData(XTCIServerData.createTest());
                            photoworldConfiguration.setDlpServer("https://test2.print.example/web/70000000/dlp/api/");
                            photoworldConfiguration.setCmpApiUrlOverride("https://test.print.example/api/2.0/api");
                            try {
                                configuration.commit();
                            } catch (IOException e) {
                                throw new RuntimeException(e);
                            }
                            controller.resetApplication();
                            closeAction.run();
                            Toast.makeText(controller.getContext(), "switched to test server", Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(controller.getContext(), "already on test server", Toast.LENGTH_SHORT).show();
                        }
                    }
                }));

        actions.add(new ViewManagementConsole.Action(CODE_SHOW_DLGENVCHECK, "Check environment", "Show a dialog with the environment information.",
                new ViewManagementConsole.Action.ActionRunnable() {
                    @Override
                    public void run(String arg) {
                        // A new ManagementTools is created per click. The actions that use it
                        // share no state through it.
                        new ManagementTools(controller).checkEnvironment();
                    }
                }));
        actions.add(new ViewManagementConsole.Action(CODE_SHOW_DLGSERVICESCHECK, "Check services",
                "Show a dialog with the services information (Picasa, Dropbox, etc.).",
                new ViewManagementConsole.Action.ActionRunnable() {
                    @Override
                    public void run(String arg) {
                        new ManagementTools(controller).checkServices();
                    }
                }));
        actions.add(new ViewManagementConsole.Action(CODE_SHOW_SCREEN_SIZE, "Screen Info", "Shows screen size, density and its type",
                new ViewManagementConsole.Action.ActionRunnable() {
                    @Override
                    public void run(String arg) {
                        Dlg.showMessage(controller.getContext(), "Screen Information", UIProperties.GetDebugScreenSize(controller.getContext()));
                    }
                }));

        actions.add(new ViewManagementConsole.Action(ENABLE_NEW_STYLES, "New PB styles on",
                "Enable new photobook styles", new ViewManagementConsole.Action.ActionRunnable() {
            @Override
            public void run(String arg) {
                // Changes only the static lock read by areNewPBStylesLocked. Nothing is stored, so
                // the locked default returns in a new process.
                mPBNewStylesLock = false;
            }
        }));

        actions.add(new ViewManagementConsole.Action(DISABLE_NEW_STYLES, "New PB styles off",
                "Disable new photobook styles", new ViewManagementConsole.Action.ActionRunnable() {
            @Override
            public void run(String arg) {
                // Restores the locked default. The action after a restart is equivalent to this
                // one.
                mPBNewStylesLock = true;
            }
        }));

        actions.add(new ViewManagementConsole.Action(BENCH_WIZDB_FILTER, "bench wiz db filter",
                "benches the relational wiz db stuff", arg -> {
            // The query runs on a background executor inside a pool transaction. The result is
            // reported on the main executor through a dialog.
            Task task = Task.create(Exec.inBackground(),
                    () -> {
                        // Start time taken before the data source is fetched, so the measurement
                        // includes opening the transaction.
                        long t = System.currentTimeMillis();
                        DataSource pool = controller.getCEWE().getModule(CWMResources.class).getFactory().getResources();
                        pool.execute(DataSource.IsolationLevel.Default, transaction -> {
                            try {
                                DSWizDB db = transaction.getAbstraction(DSWizDB.class).get();
                                WizDBTransaction t1 = db.getTransaction();
                                // Selects the id of each layout row whose page-type column equals
                                // the given value, and prints only the number of matches.
                                Lang.println("found {} results", t1.query(t1.select().from("layouts").where(FilterEnum.PageType.getName()).is("fullcover"), entry -> entry.getString("id")).size());
                            } catch (IOException e) {
                                // Checked IO failures become unchecked so they escape the
                                // transaction lambda. assertOk then surfaces a failed transaction
                                // result.
                                throw new RuntimeException(e);
                            }
                            return Result.none();
                        }).assertOk();

                        // duration is in milliseconds and is shown as whole seconds by integer
                        // division. For example, 2500 ms prints "2sec".
                        class Stats {
                            long duration;
                            long layouts;

                            @Override
                            public String toString() {
                                return "duration: " + duration / 1000 + "sec\n" +
                                        "layouts loaded: " + layouts + "\n";
                            }

                        }

                        Stats stats = new Stats();
                        stats.duration = System.currentTimeMillis() - t;
                        stats.layouts = 100;
                        return Result.ok(stats);
                    });

            // Runs on the main executor once the task finishes and shows the Result's string form,
            // whether it holds the stats or an error.
            task.whenDone(Exec.inMain(), (Function<Result, Result>) result -> {
                Dlg.showMessage(controller.getContext(), result.toString());
                return Result.none();
            });
            // The callback is registered before the dialog is shown. The progress dialog is not
            // cancelable, so it stays until the task ends.
            Dlg.showTask(controller.getContext(), Optional.some("benching wiz layout read"), ViewProgressTaskList.TaskType.NOT_CANCELABLE, task);

        }));

        actions.add(new ViewManagementConsole.Action(BENCH_LAYOUTLOAD, "bench layout",
                "benches a layout load", arg -> {
            // Reads the same layout entry 100 times and copies each stream into a null output
            // stream. The elapsed time therefore covers reading only.
            Task task = Task.create(Exec.inBackground(),
                    () -> {
                        DataSource pool = controller.getCEWE().getModule(CWMResources.class).getFactory().getResources();
                        long t = System.currentTimeMillis();
                        for (int i = 0; i < 100; i++) {
                            // assertOk on each iteration stops the loop at the first failed read.
                            DS.read(pool, Path.parse("/cw/layouts/cover_schema_portrait_032").get(), intake -> {
                                return Result.ok(Streams.transfer(intake, new Streams.NullOutputStream()));
                            }).assertOk();
                        }

                        class Stats {
                            long duration;
                            long layouts;

                            @Override
                            public String toString() {
                                return "duration: " + duration / 1000 + "sec\n" +
                                        "layouts loaded: " + layouts + "\n";
                            }

                        }

                        Stats stats = new Stats();
                        stats.duration = System.currentTimeMillis() - t;
                        stats.layouts = 100;
                        return Result.ok(stats);
                    });

            task.whenDone(Exec.inMain(), (Function<Result, Result>) result -> {
                Dlg.showMessage(controller.getContext(), result.toString());
                return Result.none();
            });
            Dlg.showTask(controller.getContext(), Optional.some("benching wiz layout read"), ViewProgressTaskList.TaskType.NOT_CANCELABLE, task);
        }));

        actions.add(new ViewManagementConsole.Action(TRUNCPACK, "truncpack", "truncates and repacks the resource repository",
                new ActionRunnable() {
                    @Override
                    public void run(String arg) {
                        // Float progress type: the task context is handed to truncpack so it can
                        // report progress to the progress dialog.
                        TaskWithProgress task = TaskWithProgress.create(Exec.inBackground(),
                                Float.class,
                                context -> {
                                    Wiz wiz = controller.getCEWE().getModule(CWMResources.class).getFactory().getResources().getWiz();
                                    long t = System.currentTimeMillis();
                                    try {
                                        // Failure is returned as an AsyncErr rather than thrown,
                                        // so whenDone still runs and shows the error.
                                        wiz.truncpack(context);
                                    } catch (IOException e) {
                                        return AsyncErr.failed(DSErr.auto(e));
                                    }

                                    class Stats {
                                        long duration;
                                        long size;

                                        @Override
                                        public String toString() {
                                            // size is in bytes and converted with float division.
                                            // For example, 52428800 bytes prints 50.0MiB.
                                            return "duration: " + duration / 1000 + "sec\n" +
                                                    "size: " + ((float) size / 1024 / 1024) + "MiB\n";
                                        }

                                    }

                                    Stats stats = new Stats();
                                    stats.duration = System.currentTimeMillis() - t;
                                    // Size is read after truncpack, so it reports the repository
                                    // size after repacking.
                                    stats.size = wiz.getSize();
                                    return Result.ok(stats);
                                });

                        task.whenDone(Exec.inMain(), (Function<Result, Result>) result -> {
                            Dlg.showMessage(controller.getContext(), result.toString());
                            return Result.none();
                        });
                        Dlg.showTaskWithProgress(controller.getContext(), Optional.some("truncpacking"), ViewProgressTaskList.TaskType.NOT_CANCELABLE, task);
                    }
                }));

        actions.add(new Action(CODE_FULFILLMENT_PREVIEW_ON, "FULFILLMENT_PREVIEW_ON", "Enables the Fulfillment Preview", new ActionRunnable() {
            @Override
            public void run(String arg) {
                CWMCustomization cfg = controller.getCEWE().getModule(CWMCustomization.class);
                // Sets the flag in memory only. No configuration commit follows.
                cfg.getConfiguration().setFulFillmentPreviewEnabled(true);
            }
        }));
        actions.add(new Action(CODE_FULFILLMENT_PREVIEW_OFF, "FULFILLMENT_PREVIEW_OFF", "Disables the Fulfillment Preview", new ActionRunnable() {
            @Override
            public void run(String arg) {
                CWMCustomization cfg = controller.getCEWE().getModule(CWMCustomization.class);
                cfg.getConfiguration().setFulFillmentPreviewEnabled(false);
            }
        }));

        actions.add(new Action(OMNITURE_FILTER_DEBUG, "OMNITURE_FILTER_DEBUG",
                "Toggles usage of the debug rule file of the omniture filter", new ActionRunnable() {
            @Override
            public void run(String arg) {
                CWMCustomization cws = controller.getCEWE().getModule(CWMCustomization.class);
                // Flips the debug-rule flag, then asks the analytics filter to reload its rule
                // file against the updated configuration.
                boolean b = !cws.getConfiguration().doDebugOmnitureFilter();
                cws.getConfiguration().setDebugOmnitureFilter(b);
                Toast.makeText(controller.getContext(), "Omniture debug rules " + (b ? "on" : "off"), Toast.LENGTH_SHORT).show();
                AnalyticsOmniture.FilterRuleFile.manageOmnitureRules(controller.getApplication(), cws.getConfiguration(), true);
            }
        }));

        actions.add(new Action(CODE_PUSH_ON, "PUSH_ON", "Register app on Push Service by sending Push-ID per XTCI Session Request", () -> {
            // Push state is read from a static accessor. The branch avoids writing the same value
            // again and reports the no-change case.
            if (PushNotificationManager.isPushEnabled()) {
                Toast.makeText(controller.getContext(), "already enabled", Toast.LENGTH_SHORT).show();
            } else {
                PushNotificationManager.setPushEnabled(context, true);
                Toast.makeText(controller.getContext(), "switched to push ON", Toast.LENGTH_SHORT).show();
            }
        }));
        actions.add(new Action(CODE_PUSH_OFF, "PUSH_OFF", "Disable sending Push-ID per XTCI Session Request", () -> {
            // Mirror of the previous action, setting the flag to false.
            if (!PushNotificationManager.isPushEnabled()) {
                Toast.makeText(controller.getContext(), "already disabled", Toast.LENGTH_SHORT).show();
            } else {
                PushNotificationManager.setPushEnabled(context, false);
                Toast.makeText(controller.getContext(), "switched to push OFF", Toast.LENGTH_SHORT).show();
            }
        }));


        actions.add(new Action(CODE_BLACKLIST_ON, "BLACKLIST_ON", "Enables the Blacklist, blocking the default Articles", new ActionRunnable() {
            @Override
            public void run(final String arg) {
                // Copies the customization's default deactivated-article list into the
                // deactivatedArticles entry. If no default exists (null), nothing is written and
                // the dialog stays open.
                final TypedMap typedMap = controller.getCEWE().getModule(CWMConfiguration.class).getConfigurationAbstraction().getTypedMap();
                final String defaultDeactivatedArticles = controller.getCEWE().getModule(CWMCustomization.class).getCustomization().getDefaultDeactivatedArticles();
                if (defaultDeactivatedArticles != null) {
                    typedMap.getEntry("deactivatedArticles").setValue(defaultDeactivatedArticles);
                    try {
                        // A failed commit is only logged. The dialog is still closed and the app
                        // reset with whatever state is in memory.
                        typedMap.commit();
                    } catch (IOException e) {
                        LoggerFactory.getLogger(ViewManagementConsole.class).warn("failed to update TypedMap for Blacklist", e);
                    }
                    closeAction.run();
                    controller.resetApplication();
                }
            }
        }));

        actions.add(new Action(CODE_BLACKLIST_OFF, "BLACKLIST_OFF", "Removes all currently blocked Articles from the Blacklist", new ActionRunnable() {
            @Override
            public void run(final String arg) {
                final TypedMap typedMap = controller.getCEWE().getModule(CWMConfiguration.class).getConfigurationAbstraction().getTypedMap();
                // Writes "0" rather than removing the entry. It then follows the same commit,
                // close and reset order as the action above.
                typedMap.getEntry("deactivatedArticles").setValue("0");
                try {
                    typedMap.commit();
                } catch (IOException e) {
                    LoggerFactory.getLogger(ViewManagementConsole.class).warn("failed to update TypedMap for Blacklist", e);
                }
                closeAction.run();
                controller.resetApplication();
            }
        }));


        actions.add(new Action(CODE_SHOW_CAMPAIGN, "Campaign Information", "Show the campaign information", new ActionRunnable() {
            @Override
            public void run(String arg) {
                new ManagementTools(controller).showCampaignInfo();
            }
        }));

        actions.add(new Action(CODE_ADJUST_FORGET, "Adjust Fingerprint", "Remove the Adjust FingerPrint from the device", new ActionRunnable() {
            @Override
            public void run(String arg) {
                // Removes the stored analytics fingerprint from the device. There is no toast and
                // no reset.
                CWMAnalytics.removeAdjustFingerPrintForTesting(controller.getContext());
            }
        }));

        actions.add(new Action(CODE_LOGGER_FILE_MAIL, "Logger: Remote", "Send the log file by email", new Action.ActionRunnable() {

            @Override
            public void run(String arg) {
                // Services.runOnce resolves the Logback service for the controller and runs the
                // procedure with it. Only the first file returned by getLogs is sent.
                Services.runOnce(controller, Logback.class, new Procedure<Logback>() {
                    @Override
                    public void apply(Logback appLibLog) {
                        List<File> logs = appLibLog.getLogs();
                        // An empty log list does nothing, not even a toast. A first entry that is
                        // null or missing on disk shows "no log file".
                        if (logs.size() > 0) {
                            File f = logs.get(0);
                            if (f != null && f.exists()) {
                                // ACTION_SEND with text/plain lets the user pick any sending app.
                                // The recipient, subject and build text are prefilled.
                                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                                sendIntent.setType("text/plain");
                                sendIntent.putExtra(Intent.EXTRA_EMAIL, new String[] {"service@vendor.example"});
                                sendIntent.putExtra(Intent.EXTRA_SUBJECT, "log file - ");
                                sendIntent.putExtra(Intent.EXTRA_TEXT, AppLibSpecificsFactory.getAppSpecifics().getBuild().toString());
                                Environment.getExternalStorageDirectory();
                                // The mail app reads the log through the app's FileProvider.
                                sendIntent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(controller.getContext(), controller.getContext().getPackageName() + ".provider", f));
                                // Without this flag the receiving app could not open the content
                                // URI that wraps the log file.
                                sendIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                // The chooser makes Android show the app picker instead of
                                // silently using a default handler.
                                controller.getContext().startActivity(Intent.createChooser(sendIntent, "Send email..."));
                            } else {
                                Toast.makeText(controller.getContext(), "no log file", Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                });
            }
        }));


        actions.add(new Action(CODE_SECRET_DEVMODE, "Developer Mode", "Toggles between developer Mode and normal Mode.", new ActionRunnable() {
            @Override
            public void run(String arg) {
                CWMConfiguration cfg = controller.getCEWE().getModule(CWMConfiguration.class);
                // The new value is the negation of the current one, so each run toggles
                // development mode.
                boolean b = cfg.getPhotoworldConfiguration().isDevelopmentMode();

                cfg.getPhotoworldConfiguration().setDevelopmentMode(!b);
                try {
                    // A commit failure is only printed. The toast still reports the toggled
                    // in-memory value.
                    cfg.commit();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                Toast.makeText(controller.getContext(), "Dev Mode is set to: " + !b, Toast.LENGTH_SHORT).show();

            }
        }));

        actions.add(new Action(CODE_RESET_MCPARTNER, "Reset partner",
                "Shortcut to 'SETUP_COMPLETE_FLAG=false' and reload.",
                new ActionRunnable() {
                    @Override
                    public void run(String arg) {
                        // Order: clear cart properties, reset the setup-complete flag, commit the
                        // configuration, record a retailer-change event, then reset the app. The
                        // dialog is not closed here.
                        CWMCart cart = controller.getCEWE().getModule(CWMCart.class);
                        cart.clearAllProperties();
                        controller.getCEWE().getModule(CWMSetup.class).getConfiguration().setSetupComplete(false);
                        try {
                            // Only the configuration module is committed. A failure throws before
                            // the analytics event and the reset.
                            controller.getCEWE().getModule(CWMConfiguration.class).commit();
                        } catch (IOException e) {
                            throw new RuntimeException(e);
                        }
                        controller.getCEWE().getModule(CWMAnalytics.class).getAnalytics().eventMisc(MiscAction.RETAILER_CHANGE);
                        controller.resetApplication();
                    }
                }));

        actions.add(new Action(null, "Reload",
                "Reloads all ModuleManagers (App, CW, Activity) which is logical equal to a user driven App restart.",
                new Action.ActionRunnable() {
                    @Override
                    public void run(String arg) {
                        // Null code, so this action is reachable only from the console panels, not
                        // the cheat-code table.
                        controller.resetApplication();
                    }
                }));

        actions.add(new Action(null, "Save", "Saves the current configuration. This happens usually automatically.",
                new Action.ActionRunnable() {
                    @Override
                    public void run(String arg) {
                        try {
                            // Commit failures are rethrown unchecked and end the click handler.
                            controller.getCEWE().getModule(CWMConfiguration.class).commit();
                        } catch (IOException e) {
                            throw new RuntimeException(e);
                        }
                    }
                }));

        actions.add(new Action(BACKUP_PROJECTS, "Backup Projects",
                "Backups the current 'my cewe projects'-folder into a zip-file at the same location.",
                new Action.ActionRunnable() {
                    @Override
                    public void run(String arg) {
                        new ManagementTools(controller).backupMyCeweProjects();
                    }
                }));

        // the project check (file system check of a project's store)
        actions.add(new Action(PROJECT_CHECK, "Project check",
                "Checks the files of the project changed last in the 'my cewe projects'-folder.",
                new Action.ActionRunnable() {
                    @Override
                    public void run(String arg) {
                        // Picks the most recently modified folder that the workspace also knows by
                        // name. For example, known A at time 100 and unknown B at time 200 gives
                        // A. With no match nothing is shown.
                        File newest = null;
                        File[] folders = new ManagementTools(controller).getProjectDir().listFiles();
                        // listFiles returns null when the directory cannot be listed, which is
                        // treated here as an empty folder list.
                        for (File folder : folders == null ? new File[0] : folders) {
                            if (controller.getWorkspace().has(folder.getName()).get()
                                    && (newest == null || folder.lastModified() > newest.lastModified())) {
                                newest = folder;
                            }
                        }
                        if (newest != null) {
                            DialogProjectFSCHK.show(controller.getContext(), newest);
                        }
                    }
                }));

        actions.add(new Action(RESTORE_PROJECTS, "Restore Projects",
                "Restore the current 'my cewe projects'-folder from a zip-file to the directory.",
                new Action.ActionRunnable() {
                    @Override
                    public void run(String arg) {
                        new ManagementTools(controller).restoreMyCeweProjects();
                    }
                }));

        actions.add(new Action(null, "Remove Projects",
                "Deletes all projects in the the current 'my cewe projects'-folder.",
                new Action.ActionRunnable() {
                    @Override
                    public void run(String arg) {
                        // Null code, so project deletion is offered only as a console panel, not
                        // in the cheat-code table.
                        new ManagementTools(controller).deleteAllCeweProjects();
                    }
                }));

        actions.add(new Action(null, "Location",
                "Show a dialog with your net and GPS location",
                new Action.ActionRunnable() {
                    @Override
                    public void run(String arg) {
                        Locatiety.showLocation(controller.getContext());
                    }
                }));

        actions.add(new Action(CODE_MIGRATE_LEGACY, "Migrate Legacy",
                "Invokes the migration for legacy projects contained in 'My CEWE projects' into the current workspace",
                new ActionRunnable() {
                    @Override
                    public void run(String arg) {
                        // Both legacy workspace kinds are passed, so the migration screen
                        // considers projects of either format.
                        List<CWWorkspace.LegacyWorkspace> legacyWorkspaces = new ArrayList<CWWorkspace.LegacyWorkspace>();
                        legacyWorkspaces.add(CWWorkspace.LegacyWorkspace.MPS_2014);
                        legacyWorkspaces.add(CWWorkspace.LegacyWorkspace.MPS_2x);
                        // Queues the migration screen as the next forward step. The migration runs
                        // there, not inside this click handler.
                        controller.setGoingForward(() -> new UIS_WorkspaceMigrate(controller,
                                controller.getCEWE().getModule(CWMSetup.class),
                                controller.getCEWE().getModule(AbsCWMWorkspace.class).getWorkspace(),
                                legacyWorkspaces));
                    }
                }));

        actions.add(new Action(CODE_PHOTOKINA, "Photokina Setup",
                "Does a lot of stuff to setup a photokina configuration, e.g. restores projects, set keyaccount, user, coupon code, clears cache, clears cart, sSPENJustScreenRes = true",
                new ActionRunnable() {
                    @Override
                    public void run(String arg) {
                        // Clears the four share entries so a previous card setup leaves nothing
                        // behind, then runs the shared setup helper with a fixed key account id.
                        TypedMap typedMap = controller.getCEWE().getModule(CWMConfiguration.class).getConfiguration();
                        typedMap.remove("PHOTOKINA_GREENBOX_URI");
                        typedMap.remove("PHOTOKINA_GREENBOX_PWD");
                        typedMap.remove("PHOTOKINA_GREENBOX_USR");
                        typedMap.remove("PHOTOKINA_GREENBOX_UNC");
                        doPhotokinaAction(controller, closeAction, 10422);
                    }
                }));
        actions.add(new Action(CODE_PHOTOKINA_CARD, "Photokina Setup for the postcard",
                "Just like Photokina Setup but also sets additional smb data for the Greenbox",
                new ActionRunnable() {
                    @Override
                    public void run(String arg) {
                        // Puts the share entries into the configuration map before the helper
                        // runs. The helper's commit persists them together with the key account.
                        TypedMap typedMap = controller.getCEWE().getModule(CWMConfiguration.class).getConfiguration();
                        typedMap.put("PHOTOKINA_GREENBOX_URI", "cifs///vfs://cifs/smb://share.example/fotos/");
                        typedMap.put("PHOTOKINA_GREENBOX_USR", "demo-user");
                        typedMap.put("PHOTOKINA_GREENBOX_PWD", "PASSWORD_PLACEHOLDER");
                        typedMap.put("PHOTOKINA_GREENBOX_UNC", "smb://share.example/fotos/");
                        doPhotokinaAction(controller, closeAction, XTCIKeyaccount.DE_SC_OFS.getId());
                    }
                }));

        actions.add(new Action(null, "Clear caches of VFS", "Clears the caches of all supported VFS implementations (typically remote VFS).",
                new ActionRunnable() {
                    @Override
                    public void run(String arg) {
                        // Clears the cache only when the pool has one. Without a cache the action
                        // does nothing.
                        Optional<DataSource> cache = controller.getApplication().getVFSPool().getCache();
                        if (cache.isPresent()) {
                            DataSourceCache.clear(cache.get());
                        }
                    }
                }));

        actions.add(new Action(null, "Logout VFS", "Logouts of all supported VFS implementations (typically remote VFS).",
                new ActionRunnable() {
                    @Override
                    public void run(String arg) {
                        // Each source runs a logout inside a transaction only if it offers the
                        // DSLogout abstraction. Errors are logged per source and do not stop the
                        // loop.
                        for (DataSource vfs : controller.getApplication().getVFSPool().getDataSources()) {
                            //noinspection Convert2MethodRef
                            vfs.execute(DataSource.IsolationLevel.None, t -> t.getAbstraction(DSLogout.class).ifOk(logout -> logout.logout())).logErr();
                        }
                    }
                }));

        actions.add(new Action(null, "Deeplink", "Show deeplink info.",
                new ActionRunnable() {
                    @Override
                    public void run(String arg) {
                        Intent i = controller.getContext().getIntent();
                        String msg;
                        // Only an ACTION_VIEW intent counts as a deep link. A null intent or any
                        // other action shows the fallback message.
                        if (i != null && Intent.ACTION_VIEW.equals(i.getAction())) {
                            msg = "Deeplink: " + i.getData();
                        } else {
                            msg = "There is no deeplink data! If you want to test it, goto http://www.vendor.example/test/link.html";
                        }
                        Dlg.showMessage(controller.getContext(), msg);
                    }
                }));

        actions.add(new Action(SET_STORYBOARD_SPEED, "Set storyboard speed",
                "Set the storyboard delay! A value of 1 means fulls speed. Increasing the value increases the delay. Standard-Value = 5",
                new Runnable() {
                    @Override
                    public void run() {
                        // Plain Runnable, so the speed is chosen in the dialog rather than passed
                        // as an argument.
                        ViewFlowVectorNavPage.showSetSpeedDialog(controller.getContext());
                    }
                }));

        actions.add(new Action(CODE_SHOW_PERMISSIONS, "Show permissions", "Shows the permissions the app needs!",
                new Runnable() {
                    @Override
                    public void run() {
                        Context context = controller.getContext();
                        // Returns an empty iterable when the package or its permissions cannot be
                        // resolved, which produces an empty message.
                        Iterable<PermissionInfo> permissions = ViewManagementConsole.getPermissionsForPackage(context.getPackageManager(),
                                context.getPackageName());
                        StringBuilder sb = new StringBuilder();
                        for (PermissionInfo permInf : permissions) {
                            // Entries are separated by a blank line. The text is whatever
                            // PermissionInfo.toString returns.
                            sb.append(permInf.toString() + "\n\n");
                        }
                        Dlg.showMessage(context, "Permissions", sb.toString());
                    }
                }));

        actions.add(new Action(CODE_SHOW_ANDROID, "Show Android info", "Show android version",
                new Runnable() {
                    @Override
                    public void run() {
                        Dlg.showMessage(controller.getContext(), "Android API level: " + Build.VERSION.SDK_INT);
                    }
                }));

        actions.add(new Action(ENABLE_NEW_STORYBOARD, "Enable fancy storyboard", "Enable fancy storyboard",
                new Runnable() {
                    @Override
                    public void run() {
                        // Sets the flag in memory without a commit and confirms it with a toast.
                        controller.getCEWE().getModule(CWMCustomization.class).getConfiguration().setFancyStoryboardEnabled(true);
                        Toast.makeText(controller.getContext(), "Storyboard enabled", Toast.LENGTH_SHORT).show();
                    }
                }));

        actions.add(new Action(DISABLE_NEW_STORYBOARD, "Disable fancy storyboard", "Disable fancy storyboard",
                new Runnable() {
                    @Override
                    public void run() {
                        controller.getCEWE().getModule(CWMCustomization.class).getConfiguration().setFancyStoryboardEnabled(false);
                        Toast.makeText(controller.getContext(), "Storyboard disabled", Toast.LENGTH_SHORT).show();
                    }
                }));

        actions.add(new Action(EXPORT_WORKSPACE, "Export and send workspace to devs",
                "Backups the current 'my cewe projects'-folder into a zip-file at the same location and sends it to the developers.",
                new Runnable() {
                    @Override
                    public void run() {
                        // Creates the zip of the project folders and prepares it for the
                        // crash-report path.
                        new ManagementTools(controller).prepareProjectDirsZipForCrashReport();
                    }
                }));

        actions.add(new Action(OBSERVE_THREADS, "Observe threads for lock",
                "Oberserves the main-thread for a potential deadlock.",
                new Runnable() {
                    @Override
                    public void run() {
                        // Starts the observer from a GCD background job rather than on the thread
                        // handling the click.
                        GCD.submit("observing", new Callable<Object>() {
                            @Override
                            public Object call() throws Exception {
                                ThreadObserver2.getInstance().startObserving(controller);
                                return null;
                            }
                        });
                    }
                }));

        actions.add(new Action(ENABLE_DYNAMIC_HELP, "Enable dynamic help", "Enables the dynamic help.",
                new Runnable() {
                    @Override
                    public void run() {
                        // Static debug flag read by the editor. It is not persisted.
                        UIS_Editor.DEBUG_DYNAMIC_HELP = true;
                    }
                }));

        actions.add(new Action(DISABLE_DYNAMIC_HELP, "Disable dynamic help", "Disables the dynamic help.",
                new Runnable() {
                    @Override
                    public void run() {
                        UIS_Editor.DEBUG_DYNAMIC_HELP = false;
                    }
                }));

        actions.add(new Action(SET_COM_THREADS, "Sets num of com threads (needs arg)", "Sets the number of threads used simultaneously for communication",
                new ActionRunnable() {
                    @Override
                    public void run(String arg) {
                        try {
                            // Takes everything after the first space. For example,
                            // "request.threads 4" sets 4, and without a space the whole string is
                            // parsed. Parse errors, a null arg or values below 1 leave the count
                            // unchanged.
                            int num = Integer.parseInt(arg.substring(arg.indexOf(' ') + 1));
                            if (num >= 1) {
                                UtilCheck.NUM_CHECK_THREADS = num;
                                Toast.makeText(controller.getContext(), "Num of Threads: " + num, Toast.LENGTH_SHORT).show();
                            }
                        } catch (Exception e) {
                            //leave it as is
                        }
                    }
                }));

        actions.add(new Action(USE_STORE_TEST_VERSION_CHECK, "Use test_version_check.json for StoreVersionCheck",
                "Use test_version_check.json for StoreVersionCheck",
                new Runnable() {
                    @Override
                    public void run() {
                        // Sets the flag in memory only. The companion action below sets it back.
                        controller.getCEWE().getModule(CWMCustomization.class).getConfiguration().setUseTestVersionCheck(true);
                        Toast.makeText(controller.getContext(), "Using test_version_check.json", Toast.LENGTH_SHORT).show();
                    }
                }
        ));

        actions.add(new Action(USE_STORE_CEWE_VERSION_CHECK, "Use cewe_version_check.json for StoreVersionCheck",
                "Use cewe_version_check.json for StoreVersionCheck",
                new Runnable() {
                    @Override
                    public void run() {
                        controller.getCEWE().getModule(CWMCustomization.class).getConfiguration().setUseTestVersionCheck(false);
                        Toast.makeText(controller.getContext(), "Using cewe_version_check.json", Toast.LENGTH_SHORT).show();
                    }
                }
        ));

        actions.add(new Action(ENABLE_FD, "Enable face detection",
                "Enable face detection",
                new Runnable() {
                    @Override
                    public void run() {
                        // Toggles on each run, so running it twice restores the previous state.
                        mEnableFD = !mEnableFD;
                    }
                }));

        actions.add(new Action(ENABLE_FC, "Crop to faces",
                "Crop faces",
                new Runnable() {
                    @Override
                    public void run() {
                        // Toggles the crop flag the same way and is independent of the detection
                        // flag.
                        mEnableFC = !mEnableFC;
                    }
                }));

        actions.add(new Action(RENDER_CALENDAR_STYLE_PREVIEWS, "Render calendar previews",
                "Render calendar style previews for the next year (saves onto sdcard)",
                () -> sRenderCalendarStyles.apply(controller)));

        actions.add(new Action(RENDER_POSTCARD_STYLE_PREVIEWS, "Render postcard previews",
                "Render postcard style previews for the next year (saves onto sdcard)",
                () -> sRenderPostcardStyles.apply(controller)));

        actions.add(new Action(USE_ANDROID_FACE_DETECT, "Use android face detection",
                "Use android face detection instead of wdg",
                new Runnable() {
                    @Override
                    public void run() {
                        // Only ever sets the static flag to true. No action here sets it back to
                        // false.
                        UtilFaceDetection.USE_ANDROID_FACE_DETECTION = true;
                    }
                }));

        actions.add(new Action(ENABLE_FEATURE_CHANGE_PHOTOBOOK_SETTINGS, "Enable changing photobook settings in the editor",
                "Enable changing photobook settings in the editor!",
                new Runnable() {
                    @Override
                    public void run() {
                        // Toggled on each run and read through
                        // featureChangePhotobookSettingsEnabled.
                        mEnableFeatureChangePhotobookSettings = !mEnableFeatureChangePhotobookSettings;
                    }
                }));

        actions.add(new Action(DEACTIVATE_CMP_ADVERTISEMENT, "Deactivate the cmp ad after checkout",
                "Deactivate the cmp ad after checkout",
                new Runnable() {
                    @Override
                    public void run() {
                        // One-way switch of a static flag. Only a new process restores the
                        // default.
                        UIS_OrderSuccess.ACTIVATE_CMP_ADVERTISEMENT = false;
                    }
                }));

        actions.add(new Action(ACTION_TEST_STYLES_PREFIX, "", "", new Action.ActionRunnable() {
            @Override
            public void run(String arg) {
                if (sStylesTest != null) {
                    // The only action here that passes its arg to a hook. From the console or the
                    // cheat-code table, the hook receives null.
                    sStylesTest.apply(controller, arg);
                }
            }
        }));

        actions.add(new Action(ACTION_TEST_CARD_STYLES, "", "", new Action.ActionRunnable() {
            @Override
            public void run(String arg) {
                if (sCardStylesTest != null) {
                    // Always passes null as the hook's string argument, whatever arg was given.
                    sCardStylesTest.apply(controller, null);
                }
            }
        }));
        actions.add(new Action(TOGGLE_ORDERINFO, "toggles orderinfo", "toggles orderinfo", new Action.ActionRunnable() {
            @Override
            public void run(String arg) {
                try {
                    // If the commit fails, the reset and toast are skipped because both follow the
                    // commit inside the try.
                    CWCConfigPhotoworld pwc = controller.getCEWE().getModule(CWMConfiguration.class).getPhotoworldConfiguration();
                    boolean newstatus = !pwc.getOrderinfoEnabled();
                    controller.getCEWE().getModule(CWMConfiguration.class).getPhotoworldConfiguration().setOrderinfoEnabled
                            (newstatus);
                    controller.getCEWE().getModule(CWMConfiguration.class).commit();
                    controller.resetApplication();
                    Toast.makeText(controller.getContext(), "Show OrderInfo in SideMenu set to: " + newstatus, Toast.LENGTH_SHORT).show();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }));

        actions.add(new Action(TOGGLE_PPM_MCF_EXPORT, "Toggles PPM2MCF Export", "Toggles PPM2MCF Export in Project Details",
                new Action.ActionRunnable() {
                    @Override
                    public void run(String arg) {
                        CWCConfigPhotoworld pwc = controller.getCEWE().getModule(CWMConfiguration.class).getPhotoworldConfiguration();
                        // Despite its name, newstatus holds the old value. The toast reads the
                        // flag back after it has been flipped.
                        boolean newstatus = pwc.isPPM2MCFExportEnabled();
                        pwc.setPPM2MCFExportEnabled(!newstatus);
                        Toast.makeText(controller.getContext(), "PPM2MCF Converter set to: " + pwc.isPPM2MCFExportEnabled(), Toast.LENGTH_SHORT).show();
                    }
                }
        ));

        actions.add(new Action("gpmig", "Google Photos Mirgration", "Status", new Action.ActionRunnable() {
            @Override
            public void run(String arg) {
                // The status is gathered inside the waiting dialog's runnable. The result dialog
                // is posted with main.runLater so it is shown from the main thread.
                WaitingDialog.forRunnable(context, true, null, () -> {
                    try {

                        GooglePhotosMigration mig = new GooglePhotosMigration(context, AbsApplicationCewe.getDatasourcePool(context), false);

                        StringBuilder sb = new StringBuilder();
                        boolean hasPicasaPaths = mig.getMapper().hasPicasaPaths();
                        Set<Id> missingPicasaFiles = mig.loadRequiredPicasaFiles();
                        // A null set of required files prints "unknown yet" instead of a count.
                        sb.append("Picasa-ids in projects: " + (missingPicasaFiles != null ? missingPicasaFiles.size() : "unknown yet"));
                        sb.append("\nMetadata missing: " + mig.getMissingMetadataCount());
                        if (hasPicasaPaths) {
                            sb.append("\nCollection finished at least once");
                        } else {
                            sb.append("\nCollection has not yet finished once");
                        }

                        main.runLater(() -> {
                            Dlg.buildMessage(context)
                                    .setMessage(sb.toString())
                                    .addButtonOk(new de.brilaro.android.core.ui.dialogs.OnClickListener() {
                                        @Override
                                        public void onClick(Dialog dialog) {
                                            dialog.dismiss();
                                        }
                                    })
                                    .create().show();

                        });
                    } catch (Exception e) {
                        // Any failure while collecting is only logged, so no result dialog
                        // appears.
                        Log.e(getClass(), e);
                    }
                });
            }
        }));

        actions.add(new Action(LOG_DATA_USAGE, "Log data usage", "Log data disk usage",
                new ActionRunnable() {
                    @Override
                    public void run(String arg) {

                        // One record per file or directory: its id text and size in bytes.
                        // Directories store the total of everything below them.
                        class DiskUsage {
                            String path;
                            long size;

                            DiskUsage(String path, long length) {
                                this.path = path;
                                this.size = length;
                            }
                        }

                        // sums up the sizes below the given id recursively and records every file and directory
                        Functions.Function3<Long, DataSourceTransaction, Id, Collection<DiskUsage>> collect = new Functions.Function3<Long, DataSourceTransaction, Id, Collection<DiskUsage>>() {

                            @Override
                            public Long apply(DataSourceTransaction t, Id id, Collection<DiskUsage> diskUsages) {
                                // Example: a directory holding files of 10 and 20 bytes and a
                                // subdirectory whose files total 5 records 10, 20, then the
                                // subdirectory with 5, then itself with 35.
                                long sum = 0;
                                // If listing fails, sum stays 0 and the directory is still
                                // recorded with size 0.
                                Result<List<DTO>, DSErr> list = DS.list(t, id);
                                if (list.isOk()) {
                                    for (DTO e : list.get()) {
                                        // Only regular files and directories count. Other entry
                                        // types match no case and are skipped.
                                        switch (e.get(DTEntryType.class).get()) {
                                            case Regular:

                                                // A missing or failed blob size is counted as 0
                                                // instead of failing the walk.
                                                long x = e.get(DTBlobSize.class).ifErr(new Function<Result<Long, DSErr>, DSErr>() {
                                                    @Override
                                                    public Result<Long, DSErr> apply(DSErr err) {
                                                        return Result.ok(0L);
                                                    }
                                                }).get();
                                                sum += x;

                                                // Additions are synchronized on the collection, so
                                                // several walkers could share one collection.
                                                synchronized (diskUsages) {
                                                    String a = e.get(DTId.class).get().toString();
                                                    diskUsages.add(new DiskUsage(a, x));
                                                }
                                                break;
                                            case Directory:
                                                // Recursion adds the subtree total to this sum and
                                                // records the subtree entries first.
                                                sum += apply(t, e.get(DTId.class).get(), diskUsages);
                                                break;
                                        }
                                    }
                                }

                                // The directory's own record is added after all its children.
                                synchronized (diskUsages) {
                                    String a = id.toString();
                                    diskUsages.add(new DiskUsage(a, sum));
                                }
                                return sum;
                            }
                        };

                        Procedure<Collection<DiskUsage>> logit = new Procedure<Collection<DiskUsage>>() {
                            @Override
                            public void apply(@NotNull Collection<DiskUsage> diskUsages) {
                                for (DiskUsage usage : diskUsages) {
                                    // %60s right-aligns each id in 60 columns. Longer ids push the
                                    // size further right.
                                    Log.d(getClass(), String.format("%60s - %d", usage.path, usage.size));
                                }
                            }
                        };

                        // Pairs a data source with a start path. An empty path means the source's
                        // root.
                        class DUR {
                            DataSource ds;
                            String startPath;

                            public DUR(DataSource ds, String startPath) {
                                this.ds = ds;
                                this.startPath = startPath;
                            }
                        }

                        // Two walks run one after the other on the calling thread: the resource
                        // pool from its root and the default VFS from the app's files directory.
                        for (DUR dur : new DUR[]{
                                new DUR(controller.getCEWE().getModule(CWMResources.class).getFactory().getResources(), ""),
                                new DUR(VFS.getDefault(), controller.getContext().getFilesDir().getAbsolutePath())}) {

                            DS.executeTransaction(dur.ds, DataSource.IsolationLevel.Default, t -> {

                                List<DiskUsage> arr = new LinkedList<>();

                                // An empty start path becomes an empty id for the source's root.
                                // Otherwise the path is parsed and bound to that source's id.
                                collect.apply(t, dur.startPath.isEmpty() ? Id.createEmpty(dur.ds.getId()) : Path.parse(dur.startPath).get().toId(dur.ds.getId()), arr);

                                logit.apply(arr);

                                // The walk always returns none, so a failed listing never aborts
                                // the transaction.
                                return Result.none();
                            });
                        }

                        // The toast appears only after both walks have finished.
                        Toast.makeText(controller.getContext(), "Disk usage logged", Toast.LENGTH_SHORT).show();
                    }
                }));


        // Checked once at model creation. The action appears only if the hook was assigned before
        // createModel ran.
        if (sToggleMaicEvents != null) {
            actions.add(new Action(TOGGLE_EVENTS_ON, "Toggle MAIC events", "MAIC event view on/off", new Action.ActionRunnable() {
                @Override
                public void run(String arg) {
                    sToggleMaicEvents.apply(controller);
                }
            }));
        }


        return actions;
    }

    public static Dialog showAsDialog(final UIController controller) {
        // The close callback is created before the dialog exists. The reference is filled at
        // dlg.set, so the callback works only after showAsDialog has created the dialog.
        final HardReference<Dialog> dlg = new HardReference<Dialog>();
        ViewManagementConsole vmc = new ViewManagementConsole(controller.getContext());
        vmc.setModel(ViewManagementConsole.createModel(controller, new Runnable() {
            @Override
            public void run() {
                dlg.get().dismiss();
            }
        }));
        DialogBuilderContent db = Dlg.buildContent(controller.getContext());
        db.setTitle(TextRes.from("Management console"));

        ScrollView sc = new ScrollView(controller.getContext());
        // The ScrollView lets the tall action list scroll inside the dialog.
        sc.addView(vmc);
        db.setContent(sc, Gravity.FILL);
        db.setSizeSpec(DialogBuilderContent.SizeSpecDlg.weightWidth(UIProperties.pt(0.7f, 0.8f, 0.9f)));
        db.addButton(TextRes.from("Ok"), new de.brilaro.android.core.ui.dialogs.OnClickListener() {
            @Override
            public void onClick(Dialog dialog) {
                dialog.dismiss();
            }
        });
        // The dialog is stored before show, so the close callback can reach it as soon as it is
        // visible.
        dlg.set(db.create());
        return dlg.get().show();
    }

    /**
     * Replaces the list and redraws at once. The constructor adds no children, so an unset model
     * shows an empty view.
     */
    public void setModel(List<Action> actions) {
        mActions = actions;
        rebuild();
    }

    public ViewManagementConsole(Context context) {
        super(context);
    }

    /**
     * removeAllViews comes first, so calling setModel again replaces the panels instead of
     * duplicating them.
     */
    private void rebuild() {
        setOrientation(LinearLayout.VERTICAL);
        removeAllViews();
        for (final Action action : mActions) {
            addEntry(action);
        }
    }

    private void addEntry(final Action action) {
        final LinearLayout layout = new LinearLayout(getContext());
        layout.setOrientation(LinearLayout.VERTICAL);
        TextView tv = new TextView(getContext());
        tv.setTypeface(null, Typeface.ITALIC);
        // Example: description "Remove all elements on cart" with code "cart.clear" shows "Remove
        // all elements on cart (code: 'cart.clear')". A null code adds nothing.
        tv.setText(action.description + (action.code != null ? " (code: '" + action.code + "')" : ""));

        layout.addView(tv);
        Button button = new Button(getContext());
        button.setText("Execute");
        button.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // Always passes null, so actions that read arg get no argument from the console.
                action.action.run(null);
            }
        });
        layout.addView(button, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup
                .LayoutParams.WRAP_CONTENT));

        ViewPanelBevel vpb = new ViewPanelBevel(getContext());
        vpb.setCaption(action.title);
        vpb.addView(layout);
        vpb.setBevelColor(COLOR_BORDER);
        vpb.setCaptionColor(0xff000000);
        vpb.setCaptionSize(UIProperties.dipToPix(14));
        addView(vpb);
    }

    /**
     * Builds a three-column table of code, description and Execute button, skipping actions
     * without a code. Clicking runs the action and then dismisses the table dialog.
     */
    private static void showCheatCodes(Context context, List<Action> actions) {
        TableLayout.LayoutParams params = new TableLayout.LayoutParams(TableLayout.LayoutParams.WRAP_CONTENT,
                TableLayout.LayoutParams.WRAP_CONTENT);
        TableRow.LayoutParams paramsCol = new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT,
                TableRow.LayoutParams.WRAP_CONTENT);
        // The text columns get weight 1 and the button column weight 0, so spare width goes to the
        // text.
        paramsCol.rightMargin = UIProperties.dipToPix(10);
        paramsCol.weight = 1;


        TableRow.LayoutParams paramsColBtn = new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT,
                TableRow.LayoutParams.WRAP_CONTENT);
        paramsColBtn.weight = 0;


        TableLayout tl = new TableLayout(context);
        tl.setLayoutParams(params);
        int padding = UIProperties.GetPadding();
        tl.setPadding(padding, padding, padding, padding);
        // Filled after the dialog is created below. Each Execute button reads it when clicked.
        final HardReference<Dialog> dlg = new HardReference<Dialog>();
        for (final Action a : actions) {
            if (a.getCode() == null) {
                continue;
            }
            TableRow tr = new TableRow(context);
            tr.setLayoutParams(params);

            TextView code = new TextView(context);
            code.setText(a.getCode());
            tr.addView(code, paramsCol);

            TextView text = new TextView(context);
            text.setText(a.description);
            text.setMaxWidth(UIProperties.dipToPix(300, 250, 200));
            tr.addView(text, paramsCol);

            Button button = new Button(context);
            button.setText("Execute");
            button.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    // If the action throws, the dismiss line is not reached and the table stays
                    // open.
                    a.getAction().run(null);
                    dlg.get().dismiss();
                }
            });
            tr.addView(button, paramsColBtn);

            tl.addView(tr);
        }


        ScrollView sc = new ScrollView(context);
        sc.addView(tl);

        dlg.set(Dlg.buildContent(context).setContent(sc, Gravity.FILL)
                .setSizeSpec(DialogBuilderContent.SizeSpecDlg.weightWidth(UIProperties.pt(0.7f, 0.8f, 0.9f)))
                .setTitle("Cheat codes")
                .addButtonOk(new de.brilaro.android.core.ui.dialogs.OnClickListener() {
                    @Override
                    public void onClick(Dialog dialog) {
                        dialog.dismiss();
                    }
                }).create());
        dlg.get().show();
    }

    /**
     * returns all queried PermissionInfos for the given package
     *
     * @param pm          PackageManager
     * @param packageName packagename
     * @return list of PermissionInfos
     */
    public static final Iterable<PermissionInfo> getPermissionsForPackage(PackageManager pm, String packageName) {
        // A permission name that cannot be resolved is skipped on its own. An unknown package is
        // logged and yields an empty list.
        List<PermissionInfo> result = new ArrayList<PermissionInfo>();
        try {
            PackageInfo packageInfo = pm
                    .getPackageInfo(packageName,
                                    PackageManager.GET_PERMISSIONS);
            // requestedPermissions is null when the package requests none, so the loop is skipped.
            if (packageInfo.requestedPermissions != null) {
                for (String permName : packageInfo.requestedPermissions) {
                    try {
                        result.add(pm.getPermissionInfo(permName, PackageManager.GET_META_DATA));
                    } catch (PackageManager.NameNotFoundException e) {
                        // This can safely be ignored because
                        // we only use this for output.
                    }
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(ViewManagementConsole.class, "That's odd package: " + packageName + " should be here but isn't");
        }
        return result;
    }


    /**
     * Read by photobook style code. Returns true until the new-styles action runs in this process.
     */
    public static boolean areNewPBStylesLocked() {
        return mPBNewStylesLock;
    }

    /**
     * Reflects the face-detection toggle, which starts false.
     */
    public static boolean facedetectorEnabled() {
        return mEnableFD;
    }

    /**
     * Reflects the face-crop toggle, which starts false.
     */
    public static boolean facecropEnabled() {
        return mEnableFC;
    }

    /**
     * Reflects the photobook-settings toggle, which starts false.
     */
    public static boolean featureChangePhotobookSettingsEnabled() {
        return mEnableFeatureChangePhotobookSettings;
    }

    /**
     * Runs on the calling thread and blocks on the project deletion and the coupon job. The class
     * monitor keeps two setups from interleaving. Order: clear the VFS cache and log out, delete
     * then restore projects, set the resolution flag and key account and commit, reset the cart,
     * fetch the coupon, keep the voucher, commit again, clear the module cache, reset, close.
     */
    private static void doPhotokinaAction(final UIController controller, Runnable closeAction, int keyaccountId) {
        synchronized (ViewManagementConsole.class) {
            Optional<DataSource> cache = controller.getApplication().getVFSPool().getCache();
            if (cache.isPresent()) {
                DataSourceCache.clear(cache.get());
            }
            for (DataSource ds : controller.getApplication().getVFSPool().getDataSources()) {
                //noinspection Convert2MethodRef
                ds.execute(DataSource.IsolationLevel.None, t -> t.getAbstraction(DSLogout.class).ifOk(logout -> logout.logout())).logErr();
            }

            ManagementTools tools = new ManagementTools(controller);
            try {
                // Waits for deletion to finish so the restore below does not overlap it. Any
                // failure aborts the whole setup unchecked.
                tools.deleteAllCeweProjects().get();
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
            tools.restoreMyCeweProjects();
            final TypedMap typedMap = controller.getCEWE().getModule(CWMConfiguration.class).getConfiguration();

            controller.getCEWE().getModule(CWMConfiguration.class).getPhotoworldConfiguration().setSPENJustScreenResolution(true);

            // The key account is written into the configuration map, and the commit below persists
            // it.
            new CWCXTCIService(typedMap).setKeyaccount(keyaccountId);

            // A save failure is only logged, and the setup continues with the in-memory values.
            try {
                typedMap.commit();
            } catch (IOException e) {
                LoggerFactory.getLogger(ViewManagementConsole.class).error("failed to save", e);
            }

            final CWMCart cart = controller.getCEWE().getModule(CWMCart.class);
            // Clears the cart, its password, the cart manager's cart and the cart manager's
            // properties before the login is remembered.
            cart.clear();
            cart.clearPassword();
            cart.getCartmanager().resetCart();
            cart.getCartmanager().resetProperties();
            cart.rememberLogin("fair-demo@shop.example " );

            try {
                // get() blocks until the background job ends. Errors inside the job are only
                // logged and leave the coupons untouched, while a failure of the wait itself
                // clears them.
                GCD.submit("coupoin", new Callable<Object>() {
                    @Override
                    public Object call() throws Exception {
                        try {
                            XTCIService xtci = controller.getCEWE().getModule(CWMXTCIService.class).getXTCI();

                            // Checks the coupon code first, then loads its data using the check
                            // result, and stores it as the only coupon.
                            CouponData couponData = xtci.getCouponData("free", xtci.checkCoupon("free"));
                            List<CouponData> coupons = new ArrayList<CouponData>();
                            coupons.add(couponData);
                            cart.getProperties().setCouponData(coupons);
                        } catch (Exception e) {
                            LoggerFactory.getLogger(ViewManagementConsole.class).error("failed to get coupon", e);
                        }
                        return null;
                    }
                }).get();
            } catch (Exception e) {
                LoggerFactory.getLogger(ViewManagementConsole.class).error("failed to wait", e);
                cart.getProperties().setCouponData(null);
            }
            // Commits the cart after the coupon step, so the cart is saved with or without a
            // coupon.
            cart.commit();

            controller.getCEWE().getModule(CWMConfiguration.class).getPhotoworldConfiguration().setAlwaysKeepVoucher(true);

            try {
                // The second commit persists the keep-voucher flag set after the first commit.
                typedMap.commit();
            } catch (IOException e) {
                LoggerFactory.getLogger(ViewManagementConsole.class).error("failed to save", e);
            }

            controller.getCEWE().getModule(CWMCache.class).clearCache();
            controller.resetApplication();
            // The only place where closeAction is null-checked. The reset above always runs first.
            if (closeAction != null) {
                closeAction.run();
            }
        }
    }
}
