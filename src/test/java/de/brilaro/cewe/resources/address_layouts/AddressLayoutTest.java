package de.brilaro.cewe.resources.address_layouts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.brilaro.wiz.connector.datasource.WIZDataSource;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Random;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import std.datasource.DataSource;
import std.datasource.abstractions.dao.Id;
import std.datasource.abstractions.ds.DSPathMkDir;

public class AddressLayoutTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test(timeout = 10000)
    public void aBrokenDownloadKeepsTheLayoutsImportedBefore() throws Exception {
        WIZDataSource ds = WIZDataSource.open("cw", tmp.newFolder("cw"));
        Id basepath = Id.create("cw", "address_layouts");
        ds.execute(DataSource.IsolationLevel.Default, tx -> tx.getAbstraction(DSPathMkDir.class).ifOk(m -> m.mkdir(basepath.toPath()))).assertOk();
        AddressLayout.Cache cache = new AddressLayout.Cache(ds, basepath);
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(zip)) {
            out.putNextEntry(new ZipEntry(AddressLayout.COUNTRIES_FILE));
            byte[] data = new byte[8192];
            new Random(1).nextBytes(data);
            out.write(data);
        }
        cache.streamZIPToDisk(new ByteArrayInputStream(zip.toByteArray()), 1000L);
        try {
            cache.streamZIPToDisk(new ByteArrayInputStream(Arrays.copyOf(zip.toByteArray(), 4000)), 2000L);
            fail("a cut zip was taken");
        } catch (IOException expected) {
            // the cut download
        }
        assertEquals(1000L, cache.getOnDiskTimestamp());
        cache.awaitLoaded();
    }
}
