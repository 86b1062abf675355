package de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.products.cards.design_chooser;

import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ListView;

import de.brilaro.android.core.concurrent.main;
import de.brilaro.android.core.ui.dialogs.WaitingDialog;
import de.brilaro.android.core.ui.lifecycle.UIStates;
import de.brilaro.cewe.applib.core.AbsActivityCewe;
import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.applib.core.ui.task.ProjectSpecifics;
import de.brilaro.cewe.applib.core.ui.views.future.DefaultFutureManager;
import de.brilaro.cewe.project.CWProject;
import de.brilaro.cewe.resources.dlp.DLCManager;
import de.brilaro.cewe.resources.provider.designsprovider.DesignsProvider;

import java.util.ArrayList;
import java.util.List;

import std.Result;
import std.datasource.DSErr;

/**
 * Lists the card designs of an article; choosing one creates a project with the design and opens
 * it in the editor.
 */
public class ViewDesignChooser extends FrameLayout {

    /**
     * Creates the project for the chosen design.
     */
    public interface IProjectDataProvider {
        Result<? extends CWProject, DSErr> createProjectWithDesign(DesignsProvider.DesignDefinition designDefinition);
    }

    private final UIController<?> mController;
    private final IProjectDataProvider mProjectDataProvider;
    private final List<DesignsProvider.DesignDefinition> mDesigns = new ArrayList<>();

    /**
     * @param skipAvailabilityCheck false to offer only the designs whose fonts the content manager
     *                              has
     */
    public ViewDesignChooser(UIController<?> controller, List<DesignsProvider.DesignDefinition> designs, DLCManager dlcManager,
                             boolean skipAvailabilityCheck, IProjectDataProvider projectDataProvider) {
        super(controller.getContext());
        mController = controller;
        mProjectDataProvider = projectDataProvider;
        List<String> availableFonts = skipAvailabilityCheck ? null : dlcManager.getAvailable(DLCManager.DLCType.FONT);
        List<String> names = new ArrayList<>();
        for (DesignsProvider.DesignDefinition design : designs) {
            if (availableFonts == null || availableFonts.containsAll(design.getRequiredFonts())) {
                mDesigns.add(design);
                names.add(design.getId());
            }
        }
        ListView list = new ListView(getContext());
        list.setAdapter(new ArrayAdapter<>(getContext(), android.R.layout.simple_list_item_1, names));
        list.setOnItemClickListener((parent, view, position, id) -> choose(mDesigns.get(position)));
        addView(list, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    /**
     * The designs offered, in order.
     */
    public List<DesignsProvider.DesignDefinition> getDesigns() {
        return mDesigns;
    }

    /**
     * Creates the project behind a waiting dialog and opens its editor; a failure is shown.
     */
    void choose(DesignsProvider.DesignDefinition design) {
        WaitingDialog.forRunnable(getContext(), false, null, () -> {
            Result<? extends CWProject, DSErr> project = mProjectDataProvider.createProjectWithDesign(design);
            main.run(() -> {
                if (project.hasErr()) {
                    DefaultFutureManager.showExceptionDialog(mController, project.getErr().asException(), null, null, null);
                    return;
                }
                AbsActivityCewe.setWorkingProject(getContext(), project.get());
                ProjectSpecifics.switchToUIS(UIStates.UIDirection.Forward, mController, design.getId(), (CWProject) project.get(), false);
            });
        });
    }
}
