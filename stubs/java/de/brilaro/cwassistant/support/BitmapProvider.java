// Stand-in for the image access of the native photo assistant: holds the pool, keeps no caches.
package de.brilaro.cwassistant.support;

import std.datasource.DataSourcePool;

public final class BitmapProvider {
    private static volatile DataSourcePool sPool;

    private BitmapProvider() {
    }

    public static void setDataSourcePool(DataSourcePool pool) {
        sPool = pool;
    }

    public static void cleanEvaluatorCache() {
    }

    public static void cleanImageCache() {
    }
}
