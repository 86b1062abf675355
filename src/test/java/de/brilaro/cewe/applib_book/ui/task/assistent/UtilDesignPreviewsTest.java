/*
 * Tests UtilDesignPreviews against a DLCManager and DesignStyleMeta objects built as reflection
 * proxies that answer only the methods listed. Preview files are written to a temporary folder
 * that VFSUnix serves as the data source "local". The tests check which styles offer a preview
 * (visible, supporting the article, having the orientation, with the file present), that styles
 * come highest score first, that a JSON color filter narrows the list, and that findMetaForId maps
 * a preview back to its style only in the orientation it belongs to.
 */
package de.brilaro.cewe.applib_book.ui.task.assistent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import de.brilaro.cewe.resources.dlp.DLCManager;
import de.brilaro.ds.onlineassets.DataSourceOnlineAssetsTransaction.PreviewOrientation;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import std.datasource.DTO;
import std.datasource.DataSourcePool;
import std.datasource.abstractions.dao.DTId;
import std.datasource.abstractions.dao.Id;
import std.datasource.implementations.VFSUnix;

public class UtilDesignPreviewsTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * With onDisk true, writes a one-byte file so the preview exists; with false, returns the Id
     * without any file. The Id's "previews" path matches the folder created under the VFS root.
     */
    private Id preview(String name, boolean onDisk) throws Exception {
        if (onDisk) {
            File f = new File(tmp.getRoot(), "previews/" + name);
            f.getParentFile().mkdirs();
            Files.write(f.toPath(), new byte[]{1});
        }
        return Id.create("local", "previews", name);
    }

    private static DLCManager.DesignStyleMeta style(String id, long score, boolean visible, String color, int article,
                                                    PreviewOrientation orientation, Id... previews) {
        // Each style has previews for only one orientation.
        Map<PreviewOrientation, List<Id>> map = new HashMap<>();
        map.put(orientation, Arrays.asList(previews));
        return (DLCManager.DesignStyleMeta) Proxy.newProxyInstance(UtilDesignPreviewsTest.class.getClassLoader(),
                new Class<?>[]{DLCManager.DesignStyleMeta.class}, (p, m, a) -> {
                    // Any method not listed throws, so a test fails loudly if the code under test
                    // calls something these styles do not provide.
                    switch (m.getName()) {
                        case "getDesignElementId": return id;
                        case "getScore": return score;
                        case "isVisible": return visible;
                        case "getColor": return color;
                        case "getSupportedArticles": return Collections.singletonList(article);
                        case "getStylePreviews": return map;
                        // Returning the id from toString makes assertion messages show which style
                        // was involved.
                        case "toString": return id;
                        default: throw new UnsupportedOperationException(m.getName());
                    }
                });
    }

    private static DLCManager dlc(DLCManager.DesignStyleMeta... styles) {
        return (DLCManager) Proxy.newProxyInstance(UtilDesignPreviewsTest.class.getClassLoader(),
                new Class<?>[]{DLCManager.class}, (p, m, a) -> {
                    // getAllLocallyPresentDesignStyles is the only call answered; any other
                    // throws.
                    if (m.getName().equals("getAllLocallyPresentDesignStyles")) {
                        return styles;
                    }
                    throw new UnsupportedOperationException(m.getName());
                });
    }

    /**
     * Pulls the DTId from each DTO, keeping the list's order.
     */
    private static List<Id> ids(List<DTO> dtos) {
        List<Id> ids = new ArrayList<>();
        for (DTO dto : dtos) {
            ids.add(dto.get(DTId.class).get());
        }
        return ids;
    }

    @Test
    public void offlinePreviewsAreTheArticlesVisibleStylesBestFirst() throws Exception {
        DataSourcePool pool = DataSourcePool.create(new VFSUnix("local", tmp.getRoot()));
        Id a = preview("a.png", true);
        Id a2 = preview("a2.png", true);
        Id b = preview("b.png", true);
        // styleA has two previews, a and a2; only a appears in the expected list, so each style
        // offers one preview, its first.
        DLCManager.DesignStyleMeta styleA = style("A", 5, true, "red", 42, PreviewOrientation.PORTRAIT, a, a2);
        // Each of the last four styles outscores A and B, yet none is listed: one is hidden, one
        // supports article 7, one has only landscape previews and one has no file on disk.
        DLCManager dlc = dlc(styleA,
                style("B", 9, true, "blue", 42, PreviewOrientation.PORTRAIT, b),
                style("hidden", 20, false, "red", 42, PreviewOrientation.PORTRAIT, preview("c.png", true)),
                style("otherArticle", 30, true, "red", 7, PreviewOrientation.PORTRAIT, preview("d.png", true)),
                style("landscapeOnly", 40, true, "red", 42, PreviewOrientation.LANDSCAPE, preview("e.png", true)),
                style("previewMissing", 50, true, "red", 42, PreviewOrientation.PORTRAIT, preview("f.png", false)));

        // B with score 9 comes before A with score 5.
        assertEquals(Arrays.asList(b, a), ids(UtilDesignPreviews.getOfflineDesignPreviews(dlc, pool, 42,
                PreviewOrientation.PORTRAIT, null).get().getFiles()));
        // The filter value "RED" matches the style color "red", and blue style B drops out.
        assertEquals(Collections.singletonList(a), ids(UtilDesignPreviews.getOfflineDesignPreviews(dlc, pool, 42,
                PreviewOrientation.PORTRAIT, "{\"COLOR\":\"RED\"}").get().getFiles()));

        // a tapped preview leads back to its style, in the orientation it was shown in
        assertSame(styleA, UtilDesignPreviews.findMetaForId(dlc, PreviewOrientation.PORTRAIT, a2));
        // a is a portrait preview, so a lookup in landscape finds no style.
        assertNull(UtilDesignPreviews.findMetaForId(dlc, PreviewOrientation.LANDSCAPE, a));
    }
}
