/*
 * Abstract UI state that shows the prints of a prints project as an editable list and ties that
 * list to rendering, pricing, saving and navigation. Both constructors end in initState. It makes
 * the project the working project, creates an empty model if none exists, fixes article ids and
 * seeds undo history. It then builds the list view with a callback bridge and creates the render
 * and preview engines. Subclasses supply article-id fixing, print formats, pricing and the
 * disclaimer choice. Back navigation trims photo-selection entries, may ask for confirmation and
 * can delete an empty project.
 */
package de.brilaro.cewe.applib.print.ui.task.b_listprints;

import android.os.Bundle;

import de.brilaro.android.core.app2.WDYActivity;
import de.brilaro.android.core.concurrent.main;
import de.brilaro.android.core.ui.dialogs.Dialog;
import de.brilaro.android.core.ui.dialogs.DialogMessage;
import de.brilaro.android.core.ui.dialogs.Dlg;
import de.brilaro.android.core.ui.dialogs.WaitingDialog;
import de.brilaro.android.core.ui.lifecycle.StandardActionbarConfigurator;
import de.brilaro.android.core.ui.lifecycle.SwitchingException;
import de.brilaro.android.core.ui.lifecycle.UIStates;
import de.brilaro.android.core.ui.lifecycle.UIViewGroup;
import de.brilaro.android.core.utils.UtilBundle;
import de.brilaro.android.core.utils.UtilOrientation;
import de.brilaro.android.sourcemanager.ISourceManager;
import de.brilaro.android.sourcemanager.SourceManager;
import de.brilaro.cewe.applib.core.AbsActivityCewe;
import de.brilaro.cewe.applib.core.Globals;
import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.applib.core.ui.model.PriceDisclaimer;
import de.brilaro.cewe.applib.core.ui.task.AbsUIS_Editor;
import de.brilaro.cewe.applib.core.ui.task.ProjectSpecifics;
import de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.AreaHelper;
import de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.render.PPE_Cewe;
import de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.render.PRE_Cewe;
import de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.render.previews.ImagePreviews;
import de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.render.renderelements.ImageController;
import de.brilaro.cewe.applib.core.ui.task.editor.projectengine.tasks.IProductPreviewEngine;
import de.brilaro.cewe.applib.core.ui.task.locfinder.UtilStoreLocation;
import de.brilaro.cewe.applib.core.ui.task.pricelist_new.PriceListCategories;
import de.brilaro.cewe.applib.print.R;
import de.brilaro.cewe.applib.print.model.PrintType;
import de.brilaro.cewe.applib.print.ui.task.a_selectprints.UIS_Photoselection;
import de.brilaro.cewe.applib.print.ui.task.c_editprints.all_settings.UIS_SettingsForAllPrints;
import de.brilaro.cewe.applib.print.ui.task.editor.enginetasks.render.PPE_CewePrint;
import de.brilaro.cewe.applib.print.util.UtilPrintInfo;
import de.brilaro.cewe.prints.CWProjectAbstractPrints;
import de.brilaro.cewe.prints.model.LastUsedSettings;
import de.brilaro.cewe.prints.model.Print;
import de.brilaro.cewe.prints.model.PrintCollection;
import de.brilaro.cewe.prints.model.PrintLowResolutionIssue;
import de.brilaro.cewe.project.CWProject;
import de.brilaro.cewe.project.check.issues.base.AccessIssue;
import de.brilaro.cewe.project.check.issues.base.Issue;
import de.brilaro.cewe.xtci.model.StoreLocation;
import de.brilaro.core.collections.Collections;
import de.brilaro.core.concurrent.ConditionalBoolean;
import de.brilaro.core.concurrent.ListenableFuture;
import de.brilaro.core.concurrent.PostFutureCallback;
import de.brilaro.core.i18n.Money;
import de.brilaro.core.log.Log;
import de.brilaro.history.History;
import de.brilaro.property.Property;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.jetbrains.annotations.NotNull;

import std.None;
import std.Optional;
import std.Result;
import std.annotations.NotInMain;
import std.concurrent.Task;
import std.datasource.DSErr;
import std.datasource.DataSourcePool;
import std.datasource.abstractions.dao.Path;

/**
 * UICtrl and Activity are passed through to AbsUIS_Editor, with PrintCollection fixed as the
 * edited model type.
 */
public abstract class AbsUIS_PrintList<UICtrl extends UIController<?>, Activity extends WDYActivity>
        extends AbsUIS_Editor<UICtrl, Activity, PrintCollection> {


    /**
     * Created only in initState after a project exists, so it stays null until then; onLayout,
     * onMeasure, back handling and setIconActionButton all guard against that.
     */
    private ViewPrintListAdvanced mView;
    private PRE_Cewe mEngineRender;
    private PPE_Cewe mPreviewEngine;
    /**
     * Snackbar settings are buffered here because the view applies them only inside its onInit
     * callback.
     */
    private boolean mEnableSnackbar;
    private String mSnackbarText;

    private boolean disableUndoFlag = true;

    private ImagePreviews mImagePreviews;

    /**
     * Reported by needsSave; starts true and can be switched off through setNeedsSave.
     */
    private boolean mNeedsSave = true;

    /**
     * create with bundle (deserialization)
     */
    public AbsUIS_PrintList(UICtrl controller, @NotNull Bundle bundle) throws SwitchingException {
        // Runs the other constructor with no project, so newProject is true; initState returns
        // early if no project results, and the real project is attached below.
        this(controller, (CWProjectAbstractPrints) null);
        // The project id comes from the bundle written by onSaveInstanceState. The loaded project
        // is handed to initState through main.runNow because initState builds views. If the lookup
        // returns null, the state stays without a project.
        WaitingDialog.forRunnable(getContext(), false, null, () -> {
            String id = bundle.getString("projectId");
            CWProjectAbstractPrints prj = (CWProjectAbstractPrints) AbsActivityCewe.getOrLoadWorkingProject(getContext(), id);

            main.runNow(() -> {
                if (prj != null) {
                    try {
                        initState(prj, false);
                    } catch (SwitchingException e) {
                        // The lambda cannot throw a checked exception, so the SwitchingException
                        // is rethrown unchecked.
                        throw new RuntimeException(e);
                    }
                }
            });
        });
    }

    /**
     * create with existing project (previous UIS passes project here)
     */
    public AbsUIS_PrintList(UICtrl controller, CWProjectAbstractPrints project) throws SwitchingException {
        super(controller, AbsUIS_PrintList.class.getName(), project, false);
        // A null project is treated as a new project.
        initState(project, project == null);
    }

    protected abstract void fixArticleId(Property<String> defaultArticleId);

    /**
     * Runs the default article id from the last used settings and each print's article id through
     * the subclass's fixArticleId. Nothing happens without a project or model.
     */
    protected void fixProject(CWProjectAbstractPrints prj) {
        // fix invalid articleIds
        if (prj != null && prj.getModel().isPresent()) {
            Property<String> articleId = prj.getModel().get().lastUsedSettings().get().defaultArticleId();
            fixArticleId(articleId);
            for (Print p : prj.getModel().get().prints()) {
                fixArticleId(p.articleId());
            }
        }
    }

    /**
     * The order matters: the base binding runs first, and everything after it relies on
     * getProject() being non-null.
     */
    protected void initState(CWProject<PrintCollection> prj, boolean newProject) throws SwitchingException {
        initWithProject(prj, newProject);
        if (getProject() == null) {
            return;
        }

        // Registers the project so a later bundle restore can find it again by id.
        AbsActivityCewe.setWorkingProject(getContext(), getProject());

        CWProjectAbstractPrints project = (CWProjectAbstractPrints) getProject();
        if (!getProject().getModel().isPresent()) {
            try {
                // An empty model with no prints is created so that the later getModel().get()
                // calls succeed; any failure is rethrown unchecked.
                project.initEmpty(getProject().getDisplayName(), new ArrayList<>(), null);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }


        fixProject(project);
        History h = project.getHistoryProvider(project);
        // The loaded state is pushed as the base version only when history has no current entry,
        // so re-entering does not add a second "LOAD" version.
        if (h.getCurrent() == null) {
            h.pushVersion(project.getModel().get(), "LOAD");
        }

        // The anonymous IPrintListUpdate forwards view actions back to this state. getPrintFormats
        // is passed as a method reference for the view to call.
        mView = new ViewPrintListAdvanced(this, project, new IPrintListUpdate() {

            @Override
            public void setUndoEnabled(boolean enabled) {
                disableUndoFlag = enabled;
            }

            @Override
            public void goBack() {
                goBackToPriorUIState();
            }

            @Override
            public void goToNextState() {
                order(getProject());
            }

            @Override
            public void goToPriceList() {
                // The price list opens on the first article category of PHOTOS for this project.
                ProjectSpecifics.switchToUISPriceList(UIStates.UIDirection.Forward, mController, "", mController.getPriceListCategoriesForStandardSideMenu(), PriceListCategories.PHOTOS.getArticleCategories()[0], project);
            }

            @Override
            public Task<Money> getPrice(Collection<Print> prints) {
                return calculatePrice(prints);
            }

            @Override
            public boolean showPriceDisclaimer() {
                return AbsUIS_PrintList.this.showPriceDisclaimer();
            }

        }, this::getPrintFormats);
        mView.setDisclaimer(getDisclaimer());

        // Forces the activity to rebuild its options menu for this state.
        mController.getActivity().invalidateOptionsMenu();

        setBackgroundColor(mContext.getResources().getColor(R.color.light_background), false);
        setActionbarTitle(mContext.getString(R.string.uis_printlist_title));
        addView(mView);

        // Previews are kept in the project's data under the "previews" path.
        mImagePreviews = ImagePreviews.create(project.getData(),
                Path.create("previews"));

        // Images are resolved from the project's data source pool merged with the controller's
        // global pool.
        ImageController ctrl = ImageController.create(mController.getGraphicsForEngines(), DataSourcePool.merge(project.getDSPool(), mController.getGlobalVFSPool()));

        mEngineRender = new PRE_Cewe(mController, ctrl, AreaHelper.CreateWithoutProject(), mImagePreviews);
        // The preview engine draws through the render engine; it is what getProductPreviewEngine
        // returns to the base editor.
        mPreviewEngine = new PPE_CewePrint(mController, mEngineRender, project);

        // The buffered snackbar settings and cached actions are applied only once the view has
        // finished its own initialisation.
        mView.onInit(() -> {
            mView.enableSnackBar(mEnableSnackbar, mSnackbarText);
            checkCachedActions();
        });
    }

    /**
     * Landscape gets the full price disclaimer; any other orientation gets the short one.
     */
    protected String getDisclaimer() {
        // full disclaimer in landscape, short one otherwise
        if (UtilOrientation.isDeviceInLandscapeMode(getContext())) {
            return PriceDisclaimer.getPriceDisclaimer(mController, PriceDisclaimer.DisclaimerType.NORMAL, false);
        } else {
            return PriceDisclaimer.getShortDisclaimer(getContext(), PriceDisclaimer.DisclaimerType.NORMAL, false);

        }
    }

    protected abstract boolean showPriceDisclaimer();

    /**
     * Callback contract the list view uses to ask this state for navigation, undo state, prices
     * and the disclaimer setting.
     */
    interface IPrintListUpdate {
        void goToNextState();

        void goBack();

        void setUndoEnabled(boolean enabled);

        void goToPriceList();

        Task<Money> getPrice(Collection<Print> prints);

        boolean showPriceDisclaimer();
    }

    @Override
    public Bundle onSaveInstanceState() {
        // Without a project only the base state is saved. Otherwise the project id is added, and
        // the project is registered as working project so the bundle constructor can load it back.
        if (getProject() == null) {
            return super.onSaveInstanceState();
        }
        AbsActivityCewe.setWorkingProject(getContext(), getProject());
        return new UtilBundle
                .BundleBuilder(super.onSaveInstanceState())
                .putString("projectId", getProject().getId())
                .getBundle();
    }

    @Override
    protected boolean shouldSaveNewPreview() {
        return true;
    }

    @Override
    protected void onAppear() {
        super.onAppear();
    }

    @Override
    public void onLayout(boolean changed, int left, int top, int right, int bottom) {
        if (mView != null) {
            mView.layout(left, top, right, bottom);
        }
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (mView != null) {
            mView.measure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    @Override
    protected void release() {
        super.release();
    }

    @Override
    public boolean dispatchBackButtonClick() {
        // The view gets the first chance to consume the back press. Otherwise this state navigates
        // back, so the press is always reported as handled.
        if (mView != null && mView.onBackButtonPress()) {
            return true;
        }

        goBackToPriorUIState();
        return true;
    }


    /**
     * Loads the main menu into the action bar, adds two actions, enables the standard side menu,
     * and applies the configuration last. The title parameter appears only in the log message.
     */
    private void setActionbarTitle(String title) {
        Log.w(getClass(), "Setting ActionBarCustomViewTitle from AbsUISShoppingcart! (Title: " + title + ")");
        StandardActionbarConfigurator conf = getActionbarConfigurator().setActionbarMenu(R.menu.menu_main);

        conf.addAction(R.id.action_settings_all_prints, (item) ->
                UIStates.setGoing(UIStates.UIDirection.Forward, getController(), () -> {
                    // Opens the state that edits settings for all prints of this project.
                    return new UIS_SettingsForAllPrints(getController(), (CWProjectAbstractPrints) getProject());
                }));
        conf.addAction(R.id.action_add_photo, (item) ->
                UIStates.setGoing(UIStates.UIDirection.Forward, getController(), () -> {
                    // Photo selection starts with the default article id from the last used
                    // settings, so a model must be present here.
                    UIS_Photoselection photoSel = new UIS_Photoselection<>(getController(), "adding photos", this.getClass(), (CWProjectAbstractPrints) getProject(), ((CWProjectAbstractPrints) getProject()).getModel().get().lastUsedSettings().get().defaultArticleId().get());
                    // Leaving photo selection backwards does not update the project.
                    photoSel.setUpdateProjectOnBackAction(false);
                    return photoSel;
                }));

        conf.enableSideMenu(getStandardSideMenu(true, getProject()));

        conf.apply();
    }

    @Override
    protected boolean needsSave() {
        return mNeedsSave;
    }

    public void setNeedsSave(boolean needsSave) {
        this.mNeedsSave = needsSave;
    }


    @Override
    protected IProductPreviewEngine getProductPreviewEngine() {
        return mPreviewEngine;
    }


    @Override
    protected CWProject getProjectManager() {
        return getProject();
    }

    @Override
    protected
    @NotInMain
    Result<None, DSErr> doSave(CWProject.SafeKind reason) throws InterruptedException {
        // Saving needs a project; without one, Result.none() is returned and nothing is written.
        if (getProject() != null) {
            return getProject().save(reason);
        }
        return Result.none();
    }


    protected
    @NotInMain
    abstract List<PrintType> getPrintFormats() throws Exception;

    protected abstract Task<Money> calculatePrice(Collection<Print> prints);

    /**
     * Collects the distinct data source ids of all AccessIssues into a sorted set, then logs in to
     * each matching source in turn, waiting for each login. It stops at the first id with no
     * matching source or with a failed login, so later sources stay unhandled. For example, issues
     * on "a", "a" and "b" give the set {a, b}: login a, then login b.
     */
    protected @NotInMain
    void fixAccessIssues(List<Issue> issues) {
        Set<String> fixedDs = new TreeSet<>();
        for (Issue iss : issues) {
            if (iss instanceof AccessIssue) {
                String ds = ((AccessIssue) iss).getDataSourceId().getDataSourceId();
                if (!fixedDs.contains(ds)) {
                    fixedDs.add(ds);
                }
            }
        }
        for (String ds : fixedDs) {
            Optional<ISourceManager.ISource> optSrc = SourceManager.get().guessSourceByDataSourceId(ds);
            if (optSrc.isPresent()) {
                if (optSrc.get().login(getController()).await().hasErr()) {
                    // abort here if err
                    return;
                }
            } else {
                return;
            }
        }
    }

    @Override
    protected void onIssuesAction(List<Issue> issues) {
        // Resolution issues take priority: the list scrolls to the print of the first one, and no
        // repair is attempted.
        if (Collections.any(issues, (i) -> {
            return UtilPrintInfo.isPrintResolutionIssue(i);
        })) {
            PrintLowResolutionIssue r = (PrintLowResolutionIssue) Collections.first(issues, (i) -> {
                return UtilPrintInfo.isPrintResolutionIssue(i);
            });
            mView.scrollToPrint(r.getPrint());
        } else {
            // Otherwise the logins and the project repair run behind a waiting dialog, and the
            // view is refreshed on the main thread afterwards. An interrupt skips both the rest of
            // the repair and the refresh.
            WaitingDialog.forRunnable(getContext(), false, null, () -> {
                try {
                    fixAccessIssues(issues);
                    getProject().repair(issues);

                    main.runNow(() -> {
                        mView.updateView();
                    });
                } catch (InterruptedException ignored) {
                }
            });
        }
    }

    protected void removeProject() {
        // get() blocks until the workspace has removed the project, so this must not run on the
        // main thread; releasePriorStateChange calls it on MiscExecutor.
        mController.getWorkspace().remove(getProject().getId()).get();
    }

    public StoreLocation getCurrentStore() {
        return UtilStoreLocation.getStoreLocation(getProject());
    }

    @Override
    protected boolean releasePriorStateChange(Runnable proceedRelease) {
        // A missing project is a hard error here.
        if (getProject() == null) {
            throw new IllegalStateException();
        }
        // an empty project entered from the main start screen is removed when leaving backwards
        if ((getProject().getModel().isPresent() && !getProject().getModel().get().prints().isEmpty()) || mController.isGoingForward() || !getController().getLastStateFromHistory().getName().contains("UIS_MainStart")) {
            return super.releasePriorStateChange(proceedRelease);
        }

        // The removal runs off the main thread and yields true on success. Any Throwable is
        // printed and yields false.
        ListenableFuture fReg = Globals.MiscExecutor.submit(() -> {
            try {
                removeProject();
                return true;
            } catch (Throwable e) {
                e.printStackTrace();
            }
            return false;
        });

        mController.handleFuture(fReg).addCallback(new PostFutureCallback<Boolean>() {
            @Override
            public void onFinished() {
                super.onFinished();
                // Release continues whether or not removal succeeded, since onFinished runs on
                // completion.
                proceedRelease.run();
            }
        });

        // True is returned at once, while the actual release is deferred to proceedRelease.
        return true;
    }


    /**
     * Only stores the values; the view picks them up in its onInit callback, so calls after that
     * point do not reach the view in this code.
     */
    public void enableSnackBar(boolean enable, String message) {
        mEnableSnackbar = enable;
        mSnackbarText = message;
    }


    protected void setIconActionButton(int iconId) {
        if (mView != null) {
            mView.setIconActionButton(iconId);
        }
    }


    @Override
    protected void goBackToPriorUIState() {
        List stack = getController().getBackStack();
        // If the stack ends with [..., this state's class, UIS_Photoselection], both entries are
        // popped so going back skips them.
        if (stack.size() >= 2) { // coming back from UIS_Photoselection: remove the photo selection and this state from the back stack
            if (((UIViewGroup.StackEntry) stack.get(stack.size() - 1)).getStateClass().equals(UIS_Photoselection.class) && ((UIViewGroup.StackEntry) stack.get(stack.size() - 2)).getStateClass().equals(getClass())) {
                getController().getBackStack().pop();
                getController().getBackStack().pop();
            }
        }
        // When the last history state is UIS_SettingsForAllPrints or a subclass, the user must
        // confirm before navigating back.
        if (UIS_SettingsForAllPrints.class.isAssignableFrom(this.getController().getLastStateFromHistory())) {
            ConditionalBoolean cond = new ConditionalBoolean();
            DialogMessage dlg = Dlg.buildMessage(getContext())
                    .setMessage(R.string.uis_printlist_go_back_to_settings_question)
                    .addButton(R.string.cancel, (dialog) -> {
                        cond.set(false);
                        dialog.dismiss();
                    })
                    .addButton(R.string.button_ok, (dialog) -> {
                        cond.set(true);
                        dialog.dismiss();
                    })
                    .create()
                    .show();

            dlg.setOnDismissListener(new Dialog.ListenerOnDismiss<DialogMessage>() {
                @Override
                public void onDismiss(DialogMessage dialog, boolean cancelled) {
                    // Only OK sets the flag to true. Cancel sets false, and a dismissal without a
                    // button leaves it unset, so in both cases the user stays on the list.
                    if (cond.isSet() && cond.getUninterruptibly()) {
                        AbsUIS_PrintList.super.goBackToPriorUIState();
                    }
                }

            });
        } else {
            super.goBackToPriorUIState();
        }

    }


}
