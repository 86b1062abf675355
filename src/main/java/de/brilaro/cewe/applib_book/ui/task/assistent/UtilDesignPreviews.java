package de.brilaro.cewe.applib_book.ui.task.assistent;

import de.brilaro.android.filelist.FileList;
import de.brilaro.cewe.applib.core.modules.CWMResources;
import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.applib.core.utils.DesignCategory;
import de.brilaro.cewe.applib.core.utils.UtilDesignCategories;
import de.brilaro.cewe.resources.CWResourcesFactory;
import de.brilaro.cewe.resources.dlp.DLCManager;
import de.brilaro.cewe.resources.provider.constructionmanualsprovider.productdefinition.book.ConstructionManualPhotobook;
import de.brilaro.cewe.wdyppm.v1.PlaneType;
import de.brilaro.cewe.xtci.EntityNotFoundException;
import com.brilaro.wdg.RectF;
import de.brilaro.core.json.JSONObject;
import de.brilaro.core.log.Log;
import de.brilaro.ds.onlineassets.DataSourceOnlineAssets;
import de.brilaro.ds.onlineassets.DataSourceOnlineAssetsTransaction.PreviewOrientation;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import std.None;
import std.Result;
import std.annotations.NotInMain;
import std.datasource.DS;
import std.datasource.DSErr;
import std.datasource.DTO;
import std.datasource.DataSourcePool;
import std.datasource.abstractions.dao.Id;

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
        DLCManager dlc = factory(ui).getDlcManager();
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

    /**
     * Told when a request has to go over the network, so the caller can show that it waits.
     */
    public interface OnHeavyIOListener {
        void onHeavyIO();
    }

    /**
     * The orientation of the previews that fit the pages of the book article: landscape for wide,
     * portrait for tall and square for pages whose sides differ by less than 2 percent. A book
     * without construction manual gets portrait previews.
     */
    public static PreviewOrientation getPreviewOrientation(UIController ui, int articleId) {
        try {
            ConstructionManualPhotobook book = factory(ui).getConstructionManualsProvider().getConstructionManualPhotobook(articleId);
            RectF page = book.getPPMManual().getBoundsDoublePage(PlaneType.LeftPageCut);
            return orientationOf(page.width(), page.height());
        } catch (EntityNotFoundException e) {
            return PreviewOrientation.PORTRAIT;
        }
    }

    static PreviewOrientation orientationOf(float width, float height) {
        if (Math.abs(width - height) < 0.02f * Math.max(width, height)) {
            return PreviewOrientation.SQUARE;
        }
        return width > height ? PreviewOrientation.LANDSCAPE : PreviewOrientation.PORTRAIT;
    }

    /**
     * The design elements of the online assets for the article, the categories in the order the
     * server gives them. The tag (e.g. {"COLOR":"blue"}) narrows every category.
     */
    @NotInMain
    public static Result<FileList<DTO>, DSErr> getOnlineDesignPreviews(UIController ui, int articleId, String tag,
                                                                       OnHeavyIOListener listener) throws InterruptedException {
        String product;
        try {
            product = factory(ui).getArticleProvider().getArticleById(articleId).getType();
        } catch (EntityNotFoundException e) {
            return Result.err(new DSErr(DSErr.DSErrType.ResourceNotFound, "article " + articleId));
        }
        if (listener != null) {
            listener.onHeavyIO();
        }
        Result<List<DesignCategory>, DSErr> categories = UtilDesignCategories.getDesignCategories(ui, articleId);
        if (categories.hasErr()) {
            return Result.err(categories.getErr());
        }
        List<DTO> all = new ArrayList<>();
        for (DesignCategory category : categories.get()) {
            Id id = tag != null
                    ? Id.create(DataSourceOnlineAssets.ID, tag, category.getId(), product)
                    : Id.create(DataSourceOnlineAssets.ID, category.getId(), product);
            Result<List<DTO>, DSErr> designs = DS.list(ui.getGlobalVFSPool(), id);
            if (designs.hasErr()) {
                return Result.err(designs.getErr());
            }
            all.addAll(designs.get());
        }
        return Result.ok(new FileList<>(all));
    }

    /**
     * The first preview of each design style present on the device that is made for the article
     * and visible, highest score first; styles whose preview cannot be read are left out. A tag
     * with a colour (e.g. {"COLOR":"blue"}) keeps the styles of that colour.
     */
    @NotInMain
    public static Result<FileList<DTO>, DSErr> getOfflineDesignPreviews(UIController ui, int articleId, String tag) {
        return getOfflineDesignPreviews(factory(ui).getDlcManager(), ui.getGlobalVFSPool(), articleId,
                getPreviewOrientation(ui, articleId), tag);
    }

    static Result<FileList<DTO>, DSErr> getOfflineDesignPreviews(DLCManager dlc, DataSourcePool pool, int articleId,
                                                                 PreviewOrientation orientation, String tag) {
        String color = null;
        if (tag != null) {
            color = new JSONObject(tag).optString("COLOR", null);
        }
        List<DLCManager.DesignStyleMeta> metas;
        try {
            metas = new ArrayList<>(Arrays.asList(dlc.getAllLocallyPresentDesignStyles()));
        } catch (DLCManager.DLCManagerException e) {
            return Result.err(new DSErr(DSErr.DSErrType.ResourceNotFound, e));
        }
        Collections.sort(metas, new Comparator<DLCManager.DesignStyleMeta>() {
            @Override
            public int compare(DLCManager.DesignStyleMeta a, DLCManager.DesignStyleMeta b) {
                return Long.compare(b.getScore(), a.getScore());
            }
        });
        List<DTO> previews = new ArrayList<>();
        for (DLCManager.DesignStyleMeta meta : metas) {
            if (!meta.isVisible() || !meta.getSupportedArticles().contains(articleId)
                    || (color != null && !color.equalsIgnoreCase(meta.getColor()))) {
                continue;
            }
            List<Id> ids = meta.getStylePreviews().get(orientation);
            if (ids == null || ids.isEmpty()) {
                continue;
            }
            Result<DTO, DSErr> dto = DS.get(pool, ids.get(0));
            if (dto.hasErr()) {
                // a style whose preview is not (yet) on the device is left out
                Log.w(UtilDesignPreviews.class, "no preview of " + meta.getDesignElementId(), dto.getErr().asException());
                continue;
            }
            previews.add(dto.get());
        }
        return Result.ok(new FileList<>(previews));
    }

    /**
     * The locally present design style that has the preview among its previews of the
     * orientation, or null.
     */
    public static DLCManager.DesignStyleMeta findMetaForId(UIController ui, PreviewOrientation orientation, Id previewId) {
        return findMetaForId(factory(ui).getDlcManager(), orientation, previewId);
    }

    static DLCManager.DesignStyleMeta findMetaForId(DLCManager dlc, PreviewOrientation orientation, Id previewId) {
        try {
            for (DLCManager.DesignStyleMeta meta : dlc.getAllLocallyPresentDesignStyles()) {
                List<Id> ids = meta.getStylePreviews().get(orientation);
                if (ids != null && ids.contains(previewId)) {
                    return meta;
                }
            }
        } catch (DLCManager.DLCManagerException e) {
            return null;
        }
        return null;
    }

    private static CWResourcesFactory factory(UIController ui) {
        return ui.getCEWE().getModule(CWMResources.class).getFactory();
    }
}
