package de.brilaro.cewe.cewefotowelt.ui.task.editor.dndbars.photobook;

import de.brilaro.cewe.applib.core.modules.CWMResources;
import de.brilaro.cewe.applib.core.ui.task.editor.dndbars.layout_filter.FilterOption;
import de.brilaro.cewe.book.DesignStyleV2.PageProperties;
import de.brilaro.cewe.book.DesignStyleV2.exceptions.ApplicationException;
import de.brilaro.cewe.resources.CWResources;
import de.brilaro.cewe.resources.designstyle.V2.model.DesignStyleV2;
import de.brilaro.cewe.resources.designstyle.V2.model.Orientation;
import de.brilaro.cewe.resources.dlp.DLCManager;
import de.brilaro.cewe.wdyppm.v1.GroupId;
import de.brilaro.cewe.wdyppm.v1.PlaneType;
import de.brilaro.cewe.xtci.model.InnerElementString;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * The layout filter's choice of a photo book's design style: the layout collections the style
 * names for the orientation of the current page, rebuilt when the page changes.
 */
class FilterOptionPhotobook extends FilterOption {
    private final BarControllerPhotobook mBarController;
    private final String mDesignStyleId;
    private String[] mCollections;

    FilterOptionPhotobook(BarControllerPhotobook barController, String name, String designStyleId,
            String... layoutCollections) {
        super(name, layoutCollections);
        mBarController = barController;
        mDesignStyleId = designStyleId;
        mCollections = layoutCollections;
    }

    void setLayoutCollections(String[] layoutCollections) {
        mCollections = layoutCollections;
    }

    @Override
    public String[] getLayoutCollections() {
        return mCollections;
    }

    /**
     * The collections of the style for the left and right page of the current group (each
     * collection once, left page first); those of all orientations where the group has neither
     * page (e.g. the cover).
     */
    String[] getLayoutCollectionsForCurrentPage(String designStyleId)
            throws InterruptedException, DLCManager.DLCManagerException {
        mBarController.isConstructed();
        CWResources resources = mBarController.getEditor().getCEWE().getModule(CWMResources.class).getFactory();
        DesignStyleV2 style = resources.getDlcManager().getDesignStyle(designStyleId);
        GroupId group = mBarController.getPrjGrpId();
        Set<String> collections = new LinkedHashSet<>();
        boolean found = false;
        for (PlaneType plane : new PlaneType[]{PlaneType.LeftPageBleed, PlaneType.RightPageBleed}) {
            if (group == null || !mBarController.getBookEditor().getDocument().getGroup(group).hasPlane(plane)) {
                continue;
            }
            Orientation orientation;
            try {
                orientation = PageProperties.findMatchingOrientation(style,
                        mBarController.getBookEditor().getDocument(), resources, group, plane);
            } catch (ApplicationException e) {
                continue;
            }
            found = true;
            if (orientation.getEffectiveRuleset().getLayoutCollections() != null) {
                for (InnerElementString c : orientation.getEffectiveRuleset().getLayoutCollections()) {
                    collections.add(c.getValue());
                }
            }
        }
        return found ? collections.toArray(new String[0]) : style.gatherRequiredLayoutCollections(null);
    }

    @Override
    public boolean needsRedefineAfterGroupChange() {
        return true;
    }

    /**
     * The option for the new current page; this one where the style cannot be read.
     */
    @Override
    public FilterOption redefineAfterGroupChange() {
        try {
            FilterOptionPhotobook option = mBarController.getFilterOptionForCurrentPage(mDesignStyleId);
            return option != null ? option : this;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return this;
        }
    }
}
