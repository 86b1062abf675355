/*
 * Screen state that applies one format, aspect ratio and quantity to every print of a prints
 * project. The constructor builds the settings view and the action bar. The project is then
 * attached off the main thread inside a waiting dialog, either passed in or reloaded from the id
 * kept in the saved bundle. Its available print types are looked up before the view is filled.
 * Tapping next writes the chosen values into each print and into the last-used defaults, saves the
 * project and switches to the print list, with a confirmation first when the prior state was a
 * print list. Leaving the state first renders and saves a project preview on a forked task.
 */
package de.brilaro.cewe.applib.print.ui.task.c_editprints.all_settings;

import android.os.Bundle;

import de.brilaro.android.core.concurrent.main;
import de.brilaro.android.core.ui.dialogs.Dialog;
import de.brilaro.android.core.ui.dialogs.Dlg;
import de.brilaro.android.core.ui.dialogs.WaitingDialog;
import de.brilaro.android.core.ui.lifecycle.SwitchingException;
import de.brilaro.android.core.ui.lifecycle.UIStates;
import de.brilaro.android.core.utils.UtilBundle;
import de.brilaro.cewe.applib.core.AbsActivityCewe;
import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.applib.core.ui.task.AbsUIS;
import de.brilaro.cewe.applib.core.ui.task.ProjectSpecifics;
import de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.AreaHelper;
import de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.render.PRE_Cewe;
import de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.render.previews.ImagePreviews;
import de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.render.renderelements.ImageController;
import de.brilaro.cewe.applib.core.utils.UtilProject;
import de.brilaro.cewe.applib.print.R;
import de.brilaro.cewe.applib.print.model.PrintType;
import de.brilaro.cewe.applib.print.ui.task.b_listprints.AbsUIS_PrintList;
import de.brilaro.cewe.applib.print.ui.task.editor.enginetasks.render.PPE_CewePrint;
import de.brilaro.cewe.applib.print.util.UtilPrintTypes;
import de.brilaro.cewe.prints.CWProjectAbstractPrints;
import de.brilaro.cewe.prints.CWProjectXTCIPrints;
import de.brilaro.cewe.prints.model.LastUsedSettings;
import de.brilaro.cewe.prints.model.Print;
import de.brilaro.cewe.project.CWProject;
import de.brilaro.core.concurrent.Forked;
import de.brilaro.core.concurrent.Interrupt;
import de.brilaro.core.log.Log;

import java.util.Collections;
import java.util.List;

import std.annotations.NotInMain;
import std.datasource.DataSourcePool;
import std.datasource.abstractions.dao.Path;

public class UIS_SettingsForAllPrints extends AbsUIS {

    /**
     * Null until setData runs inside the waiting dialog's runnable; onSaveInstanceState and
     * releasePriorStateChange both check for that.
     */
    CWProjectAbstractPrints project;
    ViewSettingsForAllPhotos content;

    public UIS_SettingsForAllPrints(UIController controller) throws SwitchingException {
        super(controller, UIS_SettingsForAllPrints.class.getName());

        // The settings view fills this state; onLayout and onMeasure hand it the full area.
        content = new ViewSettingsForAllPhotos(controller.getContext());
        addView(content);

        // Up navigation in the action bar does the same as the back button and returns to the
        // prior UI state.
        getActionbarConfigurator().clear().setTitle(R.string.settings_for_all_prints).setHierarchyUpAction(menuItem -> goBackToPriorUIState()).apply();

        content.setOnClickNext(this::onClickNext);

    }

    public CWProjectAbstractPrints getProject(){
        return project;
    }

    /**
     * The print types for the given project are loaded inside a waiting dialog, so the view stays
     * empty until setData finishes.
     */
    public UIS_SettingsForAllPrints(UIController controller, CWProjectAbstractPrints prints) throws SwitchingException {
        this(controller);
        WaitingDialog.forRunnable(getContext(), false, null, ()->{
            try{
                setData(prints);
            }catch (InterruptedException e){

            }
        });

    }


    public UIS_SettingsForAllPrints(final UIController controller, Bundle savedState) throws SwitchingException {
        this(controller);
        WaitingDialog.forRunnable(getContext(), false, null, ()->{
            // Reads the same "projectId" key that onSaveInstanceState writes, then gets the
            // working project or loads it from that id.
            CWProjectAbstractPrints prj = (CWProjectAbstractPrints) AbsActivityCewe.getOrLoadWorkingProject(controller.getContext(), savedState.getString("projectId"));
            try{
                setData(prj);
            }catch (InterruptedException e){

            }
        });
    }

    @Override
    public Bundle onSaveInstanceState() {
        // Before a project is attached there is no id to store, so no state is saved.
        if(getProject() == null){
            return null;
        }
       return new UtilBundle.BundleBuilder(super.onSaveInstanceState()).putString("projectId",getProject().getId()).getBundle();
    }

    @NotInMain
    protected void setData(CWProjectAbstractPrints project) throws InterruptedException {
        try {
            // XTCI projects use the XTCI format list; every other project gets the Dfm formats for
            // that project.
            setData(project, project instanceof CWProjectXTCIPrints ? UtilPrintTypes.getXTCIPrintFormats(getContext()) : UtilPrintTypes.getDfmPrintFormats(getContext(), project));
        } catch (Throwable ex) {
            // Any failure lands here, is logged and is handled like an empty format list.
            // Interrupt.check runs before the log call.
            Interrupt.check();
            Log.e(getClass(), ex);
            setData(project, Collections.emptyList());
        }
    }

    public void setData(final CWProjectAbstractPrints project, List<PrintType> availablePrintTypes) {
        // The project is stored before the empty check, so saving state and the preview on leave
        // still work when no format is offered.
        this.project = project;
        if (availablePrintTypes.isEmpty()) {
            // This method is reached from a background runnable, so the dialog is built on the
            // main thread; dismissing it in any way leaves the state.
            main.runNow(() -> {
                Dlg.buildMessage(getContext())
                        .setMessage(R.string.dfm_product_unsupported)
                        .addButton(R.string.button_okay, Dialog::dismiss)
                        .setOnDismissListener((dialogInterface, b) -> goBackToPriorUIState())
                        .create().show();
            });
        } else {
            content.setData(project, availablePrintTypes);
        }
    }

    @Override
    public void onLayout(boolean changed, int l, int t, int r, int b) {
        content.layout(l, t, r, b);
    }

    @Override
    public void onMeasure(int parentWidthMeasureSpec, int parentHeightMeasureSpec) {
        content.measure(parentWidthMeasureSpec, parentHeightMeasureSpec);
    }

    @Override
    protected boolean releasePriorStateChange(Runnable update) {

           // The preview render and save run on a forked task. The update is posted back to the
           // controller afterwards in every case, including a null project or an interrupted save.
           Forked.fork(() -> {
              if(project != null){
                    ImagePreviews myPreviews = ImagePreviews.create(project.getData(), Path.create("previews"));
                    // Images are read from the project's pool merged with the controller's global
                    // pool.
                    ImageController myImageController = ImageController.create(getController().getGraphicsForEngines(), DataSourcePool.merge(project.getDSPool(), getController().getGlobalVFSPool()));
                    PRE_Cewe myPRE = new PRE_Cewe(getController(), myImageController, AreaHelper.CreateWithoutProject(), myPreviews);
                    PPE_CewePrint myPPE = new PPE_CewePrint(getController(), myPRE, project);
                  try {
                      UtilProject.savePreview(getController(), myPPE, project);
                  } catch (InterruptedException e) {
                      // ignored
                  }
              }
            getController().post(update);

        });
        return true;
    }



    protected void onClickNext() {

        // When the previous state is a print list, the settings already on its prints will be
        // overwritten, so the user confirms first.
        if (AbsUIS_PrintList.class.isAssignableFrom(getController().getLastStateFromHistory())) {
            Dlg.buildMessage(getContext())
                    .setMessage(R.string.apply_settings_reset_old_settings_info)
                    .addButtonOk(dialog -> {
                        dialog.dismiss();
                        WaitingDialog.forRunnable(getContext(), true, null, ()->{
                            try{
                                saveProject();
                                // This state leaves the back stack before the switch, so going
                                // back from the print list skips it.
                                setIsBackStackNode(false);
                                getController().getBackStack().pop();
                                goToPrintList();
                            }catch (InterruptedException e){

                            }
                        });
                    })
                    .addButtonCancel(dialog -> dialog.dismiss())
                    .create()
                    .show();
        } else {
            // With no print list behind this state, saving and switching happen directly on the
            // calling thread.
            try {
                saveProject();
                goToPrintList();
            } catch (InterruptedException e) {

            }
        }
    }

    private void goToPrintList() {
        // Sets the working project and moves forward to the project's next state through main.run.
        main.run(() -> {
            AbsActivityCewe.setWorkingProject(getContext(), project);
            ProjectSpecifics.switchToUIS(UIStates.UIDirection.Forward, getController(), "coming from " + UIS_SettingsForAllPrints.class.getSimpleName(), project, false);
        });
    }

    private void saveProject() throws InterruptedException {
        ViewEditPrintSettings.Data data = content.getData();
        // The cast through a raw List reads the model's prints as Print without a type check. Each
        // print gets the same quantity, article id and aspect ratio, so quantity 2 applied to
        // three prints gives every one of them quantity 2.
        for (Print p : (List<Print>) (List) project.getModel().get().prints().get()) {
            p.quantity().set(data.quantity);
            p.articleId().set(data.format.getId());
            p.aspectRatio().set(data.aspectRatio);
        }
        // The same values become the project's defaults, and one Auto save then stores prints and
        // defaults together.
        LastUsedSettings lastUsedSettings = project.getModel().get().lastUsedSettings().get();
        lastUsedSettings.defaultArticleId().set(data.getFormat().getId());
        lastUsedSettings.defaultAspectRatio().set(data.getAspectRatio());
        lastUsedSettings.defaultQuantity().set(data.getQuantity());
        project.save(CWProject.SafeKind.Auto);
    }

    @Override
    public boolean dispatchBackButtonClick() {
        // Back returns to the prior UI state, and the click is reported as handled.
        goBackToPriorUIState();
        return true;
    }
}
