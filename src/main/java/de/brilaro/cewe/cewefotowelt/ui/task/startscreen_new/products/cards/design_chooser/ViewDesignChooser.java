package de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.products.cards.design_chooser;

import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import de.brilaro.android.core.concurrent.main;
import de.brilaro.android.core.ui.dialogs.WaitingDialog;
import de.brilaro.android.core.ui.lifecycle.UIStates;
import de.brilaro.cewe.applib.core.AbsActivityCewe;
import de.brilaro.cewe.applib.core.dlc.DLCManagerFactory;
import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.applib.core.ui.task.ProjectSpecifics;
import de.brilaro.cewe.applib.core.ui.views.future.DefaultFutureManager;
import de.brilaro.cewe.project.CWProject;
import de.brilaro.cewe.resources.dlp.DLCManager;
import de.brilaro.cewe.resources.module.CWMResources;
import de.brilaro.cewe.resources.provider.designsprovider.DesignsProvider;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import std.datasource.DTO;
import std.datasource.abstractions.dao.DTDisplayName;
import std.datasource.abstractions.dao.DTId;

import std.Result;
import std.datasource.DSErr;

/**
 * Lists the card designs of a category; choosing one brings its content onto the device, creates
 * a project with the design and opens it in the editor.
 */
public class ViewDesignChooser extends FrameLayout {

    /**
     * Creates the project for the chosen design.
     */
    public interface IProjectDataProvider {
        Result<? extends CWProject, DSErr> createProjectWithDesign(DesignsProvider.DesignDefinition designDefinition);
    }

    private final UIController<?> mController;
    private final DLCManager mDlcManager;
    private final int mArticleId;
    private final boolean mSkipAvailabilityCheck;
    private final IProjectDataProvider mProjectDataProvider;
    private final LinearLayout mList;

    /**
     * @param skipAvailabilityCheck false to offer only the designs whose fonts the content manager
     *                              has
     */
    public ViewDesignChooser(UIController<?> controller, DLCManager dlcManager, int articleId, boolean skipAvailabilityCheck,
                             IProjectDataProvider projectDataProvider) {
        super(controller.getContext());
        mController = controller;
        mDlcManager = dlcManager;
        mArticleId = articleId;
        mSkipAvailabilityCheck = skipAvailabilityCheck;
        mProjectDataProvider = projectDataProvider;
        mList = new LinearLayout(getContext());
        mList.setOrientation(LinearLayout.VERTICAL);
        ScrollView scroll = new ScrollView(getContext());
        scroll.addView(mList);
        addView(scroll, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    /**
     * Offers the designs (design elements of the design element server, by their names), each with
     * the fonts that the article's product data lists for it (none for a design it does not list).
     */
    public void setDesigns(List<DTO> designs) {
        List<String> availableFonts = mSkipAvailabilityCheck ? null : mDlcManager.getAvailable(DLCManager.DLCType.FONT);
        Map<String, List<String>> requiredFonts = new HashMap<>();
        for (DesignsProvider.DesignDefinition known : mController.getCEWE().getModule(CWMResources.class)
                .getFactory().getDesignsProvider().getDesigns(mArticleId)) {
            requiredFonts.put(known.getId(), known.getRequiredFonts());
        }
        for (DTO dto : designs) {
            String id = dto.get(DTId.class).get().getLastSegment();
            DesignsProvider.DesignDefinition design = new DesignsProvider.DesignDefinition(
                    id, requiredFonts.getOrDefault(id, new ArrayList<>()));
            if (availableFonts == null || availableFonts.containsAll(design.getRequiredFonts())) {
                TextView name = (TextView) inflate(getContext(), android.R.layout.simple_list_item_1, null);
                name.setText(dto.get(DTDisplayName.class).get().toString());
                name.setOnClickListener(v -> choose(design));
                mList.addView(name);
            }
        }
    }

    /**
     * Brings the design's content onto the device and creates the project behind a waiting dialog,
     * then opens its editor; a failure is shown.
     */
    void choose(DesignsProvider.DesignDefinition design) {
        WaitingDialog.forRunnable(getContext(), false, null, () -> {
            Result<String, ?> content = mDlcManager.ensureDesign(DLCManagerFactory.createCWClient(mController), design.getId()).await();
            Result<? extends CWProject, DSErr> project = content.hasErr()
                    ? Result.err(new DSErr(DSErr.DSErrType.ResourceNotFound, content.getErr().toString()))
                    : mProjectDataProvider.createProjectWithDesign(design);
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
