package de.brilaro.cewe.resources.provider.assetprovider;

import static org.junit.Assert.assertEquals;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import std.None;
import std.Result;
import std.datasource.DSErr;
import std.datasource.DataSource;
import std.datasource.abstractions.dao.Id;
import std.datasource.abstractions.ds.DSIdRead;

public class VFSReadZipResourcesTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void withoutIndexAnEntryIsNotFound() {
        VFSReadZipResources vfs = new VFSReadZipResources(tmp.getRoot());
        Result<None, DSErr> read = vfs.execute(DataSource.IsolationLevel.None, t -> t.getAbstraction(DSIdRead.class)
                .ifOk(r -> r.read(Id.create("assets", "fonts", "a.ttf"), in -> Result.none())));
        assertEquals(DSErr.DSErrType.ResourceNotFound, read.getErr().getType());
    }
}
