/*
 * Unpacks the resource database named by Version into a temporary folder through
 * CWResourcesFactory. It then follows the path from the offline previews for article 1002 in
 * landscape to the style meta and the DesignStyleV2 it names. It also checks that article 2001 in
 * portrait gets no preview. The factory is destroyed in a finally block, so it is released even
 * when an assertion fails.
 */
package de.brilaro.cewe.applib_book.ui.task.assistent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import de.brilaro.android.filelist.FileList;
import de.brilaro.cewe.resources.CWResourcesFactory;
import de.brilaro.cewe.resources.Version;
import de.brilaro.cewe.resources.designstyle.V2.model.DesignStyleV2;
import de.brilaro.cewe.resources.designstyle.V2.model.OrientationEnum;
import de.brilaro.cewe.resources.dlp.DLCManager;
import de.brilaro.cewe.resources.dlp.DLCManagerImpl;
import de.brilaro.cewe.resources.module.CWMResources;
import de.brilaro.core.collections.TypedMap;
import de.brilaro.ds.onlineassets.DataSourceOnlineAssetsTransaction.PreviewOrientation;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import std.datasource.DTO;
import std.datasource.DataSourcePool;
import std.datasource.abstractions.dao.DTId;
import std.datasource.abstractions.dao.Id;

/**
 * The product data ships a design style for the photo books: the style step of the book assistant
 * lists its preview for a book article, the preview leads to the style, and the style can be read.
 */
public class ShippedDesignStyleTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void styleStepOffersTheShippedStyleForABook() throws Exception {
        // The database file name, checksum and sizes all come from Version, and H2Filesystem.FILE
        // keeps the database in files under the temporary folder.
        CWResourcesFactory factory = new CWResourcesFactory(tmp.newFolder(),
                new CWMResources.ResourceDatabase(Version.getZipFilename(), Version.getDatabaseFilename(),
                        Version.getDatabaseMD5(), Version.getDatabaseSize(), Version.getDatabaseCompressedSize()),
                CWResourcesFactory.H2Filesystem.FILE, null, new TypedMap(), null);
        try {
            DLCManager dlc = new DLCManagerImpl(factory, null);
            DataSourcePool pool = DataSourcePool.create(factory.getResources());
            FileList<DTO> previews = UtilDesignPreviews.getOfflineDesignPreviews(dlc, pool, 1002, PreviewOrientation.LANDSCAPE, null)
                    .get();
            assertEquals(1, previews.getCount());
            // The Id of the only preview, which is what a tap on it would pass on.
            Id preview = previews.get(0).get(DTId.class).get();
            // The lookup must use the orientation the preview was listed in;
            // UtilDesignPreviewsTest shows another orientation gives null.
            DLCManager.DesignStyleMeta meta = UtilDesignPreviews.findMetaForId(dlc, PreviewOrientation.LANDSCAPE, preview);
            assertEquals("Plain", meta.getName());
            DesignStyleV2 style = dlc.getDesignStyle(meta.getDesignElementId());
            assertEquals("plain", style.getId());
            assertNotNull(style.getOrientation(OrientationEnum.LANDSCAPE));
            assertEquals(0, UtilDesignPreviews.getOfflineDesignPreviews(dlc, pool, 2001, PreviewOrientation.PORTRAIT, null)
                    .get().getCount());
        } finally {
            factory.destroy();
        }
    }
}
