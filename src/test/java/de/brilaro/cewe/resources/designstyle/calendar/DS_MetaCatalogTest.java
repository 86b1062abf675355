package de.brilaro.cewe.resources.designstyle.calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import std.datasource.DataSourcePool;
import std.datasource.abstractions.dao.Id;
import std.datasource.implementations.VFSUnix;

public class DS_MetaCatalogTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void aStyleOfACatalogFileInAnyOrderIsNotAddedTwice() throws Exception {
        Files.write(new File(tmp.getRoot(), DS_MetaCatalog.DEFAULT_FILENAME).toPath(),
                ("<StyleCatalog><Style id=\"b\" name=\"B\"/><Style id=\"c\" name=\"C\"/>"
                        + "<Style id=\"a\" name=\"A\"/></StyleCatalog>").getBytes(StandardCharsets.UTF_8));
        DS_MetaCatalog catalog = new DS_MetaCatalog();
        catalog.load(DataSourcePool.create(new VFSUnix("local", tmp.getRoot())), Id.create("local", DS_MetaCatalog.DEFAULT_FILENAME));

        DS_MetaData a = new DS_MetaData();
        a.setId("a");
        assertFalse(catalog.addEntry(a));
        assertEquals(3, catalog.getAllStyles().length);
    }
}
