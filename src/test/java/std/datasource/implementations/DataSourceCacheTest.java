/*
 * Checks DataSourceCache.updateId when the source file's revision changes. The cached DTO follows
 * the new revision, and content cached for the old revision is removed.
 */
package std.datasource.implementations;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import std.datasource.DS;
import std.datasource.DTO;
import std.datasource.abstractions.dao.DTRevision;
import std.datasource.abstractions.dao.Id;
import std.datasource.abstractions.dao.Path;

public class DataSourceCacheTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void changedRevisionDropsTheCachedContentAndCachesTheNewDTO() throws Exception {
        VFSUnix source = new VFSUnix("src", tmp.newFolder("src"));
        VFSUnix cache = new VFSUnix("cache", tmp.newFolder("cache"));
        Path file = Path.create("a.txt");
        Id id = file.toId("src");
        assertTrue(DS.write(source, file, new byte[]{1}).isOk());
        // Seeds the cache with the DTO of a.txt as first written.
        assertTrue(DataSourceCache.updateId(cache, source, id).isOk());

        // the entry changes while no content of it is cached
        assertTrue(DS.write(source, file, new byte[]{1, 2}).isOk());
        // The second write changes the revision. updateId returns and stores a DTO with the new
        // revision even though no content is cached.
        String revision = DS.get(source, id).get().get(DTRevision.class, null);
        DTO updated = DataSourceCache.updateId(cache, source, id).get();
        assertEquals(revision, updated.get(DTRevision.class, null));
        assertEquals(revision, DataSourceCache.getDTO(cache, id).get().get(DTRevision.class, null));

        // the entry changes again, now with content cached
        assertTrue(DS.write(cache, DataSourceCache.getCachePath(id), new byte[]{7}).isOk());
        assertTrue(DS.write(source, file, new byte[]{1, 2, 3}).isOk());
        assertTrue(DataSourceCache.updateId(cache, source, id).isOk());
        assertFalse(DS.exists(cache, DataSourceCache.getCachePath(id)).get());
    }
}
