package de.brilaro.cewe.applib_book.ui.task.assistent;

import de.brilaro.cewe.applib.core.modules.CWMResources;
import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.resources.dlp.DLCManager;

import java.util.List;

import std.None;
import std.Result;
import std.datasource.DSErr;

/**
 * Helpers for the design previews of the photo book assistant.
 */
public final class UtilDesignPreviews {

    private UtilDesignPreviews() {
    }

    /**
     * Removes all downloaded content (everything but the defaults of each kind), so a later use
     * has to get it again. Failures are logged and the removal goes on.
     */
    public static void clearDownloadableResources(UIController ui) {
        DLCManager dlc = ui.getCEWE().getModule(CWMResources.class).getFactory().getDlcManager();
        for (DLCManager.DLCType type : DLCManager.DLCType.values()) {
            List<String> defaults = dlc.getDefault(type);
            for (String id : dlc.getAvailable(type)) {
                if (!defaults.contains(id)) {
                    remove(dlc, type, id).logErr();
                }
            }
        }
    }

    private static Result<None, DSErr> remove(DLCManager dlc, DLCManager.DLCType type, String id) {
        switch (type) {
            case FONT:
                return dlc.removeFont(id);
            case CLIPART:
                return dlc.removeClipart(id);
            case BACKGROUND:
                return dlc.removeBackground(id);
            case LAYOUT_COLLECTION:
                return dlc.removeLayoutCollection(id);
            case DESIGN_STYLE:
                return dlc.removeDesignStyle(id);
            default:
                return dlc.removeDesign(id);
        }
    }
}
