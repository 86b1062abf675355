/*
 * Checks, with Robolectric and a plain Application, that DataSourceAndroidRes reads a drawable
 * listed in the resource class it is given. It also checks that an unknown name, or a known name
 * under another kind, gives ResourceNotFound.
 */
package com.brilaro.datasource.androidresource;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.ByteArrayOutputStream;

import std.Result;
import std.datasource.DSErr;
import std.datasource.DataSource;
import std.datasource.abstractions.ds.DSIdRead;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * App resources are read by kind and name; unknown names are not found.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DataSourceAndroidResTest {

    /**
     * A nested class named like a resource kind: its field holds the drawable's id. The class is
     * handed to the data source in the test.
     */
    public static final class drawable {
        public static final int shadow_rect = de.brilaro.android.core.R.drawable.shadow_rect;
    }

    /**
     * Reads the whole resource through DSIdRead in a transaction without isolation. It gives ok
     * with the number of bytes read, or the read's error.
     */
    private static Result<Integer, DSErr> size(DataSourceAndroidRes ds, String kind, String name) {
        return ds.execute(DataSource.IsolationLevel.None, tx -> tx.getAbstraction(DSIdRead.class).get()
                .read(DataSourceAndroidRes.createId(kind, name), in -> {
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    byte[] buf = new byte[512];
                    // The loop ends when read() returns 0 or -1.
                    for (int n; (n = in.read(buf)) > 0; ) {
                        out.write(buf, 0, n);
                    }
                    return Result.ok(out.size());
                }));
    }

    @Test
    public void readsResourcesByKindAndName() {
        DataSourceAndroidRes ds = new DataSourceAndroidRes(RuntimeEnvironment.getApplication(), 7, "7", drawable.class);
        assertTrue(size(ds, "drawable", "shadow_rect").get() > 0);

        Result<Integer, DSErr> missing = size(ds, "drawable", "nothing_like_this");
        assertEquals(DSErr.DSErrType.ResourceNotFound, missing.getErr().getType());
        // An existing name asked for under the kind "raw" is still not found, so the kind is part
        // of the lookup.
        assertEquals(DSErr.DSErrType.ResourceNotFound, size(ds, "raw", "shadow_rect").getErr().getType());
    }
}
