/*
 * Decides which parts of a creative print a drag from each bar tool can land on. The base
 * controller passes in the tool type, the current group and the dragged data. Images go to image
 * areas and texts to HTML areas. Layouts and backgrounds go to the group's planes that are both
 * cut and full. Effects go to image areas that are already filled.
 */
package de.brilaro.cewe.cewefotowelt.ui.task.editor.dndbars.print_creative;

import de.brilaro.android.core.ui.dnd.DnDContext;
import de.brilaro.android.core.ui.dnd.DnDViewLayer;
import de.brilaro.android.core.ui.dnd.Transferable;
import de.brilaro.cewe.applib.core.ui.task.editor.UIS_Editor;
import de.brilaro.cewe.applib.core.ui.task.editor.dndbars.AbsBarController;
import de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.touch.SelectionFilterArea;
import de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.touch.SelectionFilterPlane;
import de.brilaro.cewe.applib.core.ui.task.editor.projectengine.tasks.ISelectionFilter;
import de.brilaro.cewe.applib.core.ui.task.editor.views.ViewBarTools;
import de.brilaro.cewe.wdyppm.v1.AreaType;
import de.brilaro.cewe.wdyppm.v1.EditorSettings;
import de.brilaro.cewe.wdyppm.v1.GroupId;
import de.brilaro.cewe.wdyppm.v1.PlaneCategory;
import de.brilaro.cewe.wdyppm.v1.PlaneType;

/**
 * Editor bar controller for creative prints: every print is a single page, so layouts and
 * backgrounds go onto its full cut plane.
 */
public class BarControllerPrintCreative extends AbsBarController {

    public BarControllerPrintCreative(UIS_Editor editor, DnDViewLayer dndLayer, ViewBarTools viewBarTools,
                                      DnDContext dndCtx, EditorSettings editorSettings) {
        super(editor, dndLayer, viewBarTools, dndCtx, editorSettings);
    }

    @Override
    protected ISelectionFilter getSelectionFilter(Class<? extends ViewBarTools.ToolType> toolType, GroupId prjGrpId,
                                                  Transferable data) {
        // Tool types are matched by class identity, so a subclass of one of these tool types does
        // not match and reaches the exception.
        if (toolType == TT_FilePicker.class) {
            return new SelectionFilterArea(AreaType.Image);
        } else if (toolType == TT_Layouts.class || toolType == TT_Backgrounds.class) {
            // Keeps only the plane types that are in both the CUT and the FULL category. If the
            // group has no such plane, the filter gets an empty array.
            return new SelectionFilterPlane(getData().getGroup(prjGrpId)
                    .filterPlaneTypes(t -> t.is(PlaneCategory.CUT) && t.is(PlaneCategory.FULL))
                    .toArray(new PlaneType[0]));
        } else if (toolType == TT_Texts.class) {
            return new SelectionFilterArea(AreaType.Html);
        } else if (toolType == TT_Effects.class) {
            // Empty placeholders are excluded, so an effect can only be dropped on an image area
            // that holds an image.
            return new SelectionFilterArea(AreaType.Image).setIsEmptyPlaceholderAllowed(false);
        }
        // Thrown for every tool type not listed above; the data argument plays no part in the
        // choice.
        throw new UnsupportedOperationException();
    }
}
