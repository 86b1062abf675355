/*
 * Imports dropped images, videos, effects, font settings, areas and texts into the project through
 * the engine controller, choosing the call by the transferable's concrete type. Images and videos
 * are wrapped with their flavor, an area drop becomes a swap, and the other kinds pass their
 * payload straight to setContent. Any exception, including an unmatched type, is printed, shown in
 * an exception dialog, and reported as false.
 */
package de.brilaro.cewe.applib.core.ui.task.editor.dnd;

import de.brilaro.android.core.ui.dnd.DataFlavor;
import de.brilaro.android.core.ui.dnd.DnDTransferableImage;
import de.brilaro.android.core.ui.dnd.DnDTransferableVideo;
import de.brilaro.android.core.ui.dnd.DragSource;
import de.brilaro.android.core.ui.dnd.DropTarget;
import de.brilaro.android.core.ui.dnd.ImportHandler;
import de.brilaro.android.core.ui.dnd.Transferable;
import de.brilaro.cewe.applib.core.analytics.actions.EditorAction;
import de.brilaro.cewe.applib.core.ui.task.editor.cwprjenginectrl.AbsPrjEngineCtrl;
import de.brilaro.cewe.applib.core.ui.task.editor.projectengine.tasks.IProjectEditEngine;
import de.brilaro.cewe.applib.core.ui.views.future.DefaultFutureManager;

import std.datasource.DTO;

public class DnDIHandlerPrjEngine extends ImportHandler {
    /**
     * Each flavor here has a matching branch in importData; a flavor added without a branch ends
     * in the unsupported-type error.
     */
    public static final DataFlavor[] FLAVORS = {
            DnDTransferableImage.PICTURE_FLAVOR,
            DnDTransferableVideo.VIDEO_FLAVOR,
            DnDTransferableEffect.EFFECT_FLAVOR,
            DnDTransferableFontSettings.FONTSETTINGS_FLAVOR,
            DnDTransferableArea.AREA_FLAVOR,
            DnDTransferableText.TEXT_FLAVOR};
    private final AbsPrjEngineCtrl mPrjEngineController;


    public DnDIHandlerPrjEngine(AbsPrjEngineCtrl prjEngineCtrl) {
        mPrjEngineController = prjEngineCtrl;
    }

    @Override
    public DataFlavor[] getSupportedDataFlavors() {
        return FLAVORS;
    }

    @Override
    public boolean importData(DragSource dragSource, DropTarget dropTarget, Transferable transferable) {
        try {
            // The engine's content section is cleared first on every import, so a section stored
            // by an earlier drop does not carry over; this runs even if the import later fails.
            mPrjEngineController.getEngineEdit().setContentSection(null);

            if (transferable instanceof DnDTransferableImage) {

                // The picture DTO is paired with its flavor so the engine gets the media kind
                // together with the data; the video branch below does the same with the video
                // flavor.
                return mPrjEngineController.setContent(new IProjectEditEngine.VirtualDataObjectWithType(
                        (DTO) transferable.getTransferData(DnDTransferableImage.PICTURE_FLAVOR),
                        DnDTransferableImage.PICTURE_FLAVOR));
            } else if (transferable instanceof DnDTransferableFontSettings) {

                return mPrjEngineController.setContent(transferable.getTransferData(DnDTransferableFontSettings.FONTSETTINGS_FLAVOR));
            } else if (transferable instanceof DnDTransferableEffect) {

                return mPrjEngineController.setContent(transferable.getTransferData(DnDTransferableEffect.EFFECT_FLAVOR));
            } else if (transferable instanceof DnDTransferableArea) {

                // An area drop carries a string, which is passed to swapAreaOrContent instead of
                // setContent and recorded under the long-press photo-swap action.
                return mPrjEngineController.swapAreaOrContent((String) transferable.getTransferData(DnDTransferableArea.AREA_FLAVOR), EditorAction.PHOTO_SWAP_LONGPRESS);
            } else if (transferable instanceof DnDTransferableVideo) {

                return mPrjEngineController.setContent(new IProjectEditEngine.VirtualDataObjectWithType(
                        (DTO) transferable.getTransferData(DnDTransferableVideo.VIDEO_FLAVOR),
                        DnDTransferableVideo.VIDEO_FLAVOR));
            } else if (transferable instanceof DnDTransferableText) {
                return mPrjEngineController.setContent(transferable.getTransferData(DnDTransferableText.TEXT_FLAVOR));
            }

            // Reached only when no branch matches; the exception falls into the catch below like
            // any other failure.
            throw new UnsupportedOperationException("unsupported transferable: " + transferable.toString());
        } catch (Exception e) {
            e.printStackTrace();
            DefaultFutureManager.showExceptionDialog(mPrjEngineController.getController(), e, null, null, null);
            return false;
        }
    }
}
