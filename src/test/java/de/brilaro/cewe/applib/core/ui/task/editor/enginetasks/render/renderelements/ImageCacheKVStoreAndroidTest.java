/*
 * Checks that ImageCacheKVStoreAndroid clears a store that an older version had already filled. An
 * entry is first written straight through SessionManager under the store's name. The cache must
 * not report that entry. An entry written through a new session after the cache exists must then
 * be reported.
 */
package de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.render.renderelements;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import de.brilaro.jkvc.Entry;
import de.brilaro.jkvc.Session;
import de.brilaro.jkvc.SessionManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class ImageCacheKVStoreAndroidTest {

    /** A store filled by an older version is emptied on the first access; what is cached after that stays. */
    @Test
    public void olderStoreIsEmptiedOnceAndNewEntriesStay() {
        Session old = SessionManager.createSession("cache-of-older-version");
        old.put("page", new Entry().setLong("lastModified", 1));
        old.close();
        ImageCacheKVStoreAndroid cache = new ImageCacheKVStoreAndroid("cache-of-older-version");
        // The first access by the cache empties the store, so the entry written earlier is gone.
        assertFalse(cache.hasImage("page", null));

        Session current = SessionManager.createSession("cache-of-older-version");
        current.put("page", new Entry().setLong("lastModified", 2));
        current.close();
        // The store is not emptied again on this later access, so the entry written after the
        // cache was created is still found.
        assertTrue(cache.hasImage("page", null));
    }
}
