package com.brilaro.datasource.androidresource;

import android.content.Context;
import android.content.res.Resources;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.Map;

import std.ExceptionalFunction;
import std.Function;
import std.Result;
import std.datasource.DSErr;
import std.datasource.DataSource;
import std.datasource.DataSourceTransaction;
import std.datasource.abstractions.dao.Id;
import std.datasource.abstractions.ds.DSIdRead;

/**
 * The app's own drawables and raw files as a read-only data source. An object's id is
 * {@code <ID>:/<kind>/<name>} with kind "drawable" or "raw" and the resource name, e.g.
 * {@code android-res:/raw/address_field_mappings}. The version tells cached copies of older
 * app versions apart.
 */
public class DataSourceAndroidRes implements DataSource {
    public static final String ID = "android-res";

    private final Context mContext;
    private final int mVersionCode;
    private final String mVersion;
    private final Map<String, Map<String, Integer>> mResources = new HashMap<>();

    /**
     * @param resourceClasses the R classes of the kinds to offer (R.drawable.class, R.raw.class, ...);
     *                        the simple name of each is its kind
     */
    public DataSourceAndroidRes(Context context, int versionCode, String version, Class<?>... resourceClasses) {
        mContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        mVersionCode = versionCode;
        mVersion = version;
        for (Class<?> c : resourceClasses) {
            Map<String, Integer> names = new HashMap<>();
            for (Field f : c.getFields()) {
                if (Modifier.isStatic(f.getModifiers()) && f.getType() == int.class) {
                    try {
                        names.put(f.getName(), f.getInt(null));
                    } catch (IllegalAccessException e) {
                        throw new IllegalStateException(e);
                    }
                }
            }
            mResources.put(c.getSimpleName(), names);
        }
    }

    @Override
    public String getId() {
        return ID;
    }

    public int getVersionCode() {
        return mVersionCode;
    }

    public String getVersion() {
        return mVersion;
    }

    /**
     * @return the id of a resource of this data source
     */
    public static Id createId(String kind, String name) {
        return Id.create(ID, kind, name);
    }

    /**
     * @return the android resource id of the object, or an error if there is none
     */
    public Result<Integer, DSErr> getResourceId(Id id) {
        if (!ID.equals(id.getDataSourceId()) || id.getSegmentCount() != 2) {
            return Result.err(new DSErr(DSErr.DSErrType.ResourceNotFound, "not an app resource: " + id));
        }
        Map<String, Integer> names = mResources.get(id.getSegment(0));
        Integer res = names == null ? null : names.get(id.getSegment(1));
        if (res == null) {
            return Result.err(new DSErr(DSErr.DSErrType.ResourceNotFound, "no such app resource: " + id));
        }
        return Result.ok(res);
    }

    private final DSIdRead mRead = new DSIdRead() {
        @Override
        public <Res> Result<Res, DSErr> read(Id id, ExceptionalFunction<Result<Res, DSErr>, InputStream, IOException> func) {
            Result<Integer, DSErr> res = getResourceId(id);
            if (res.hasErr()) {
                return Result.castErr(res);
            }
            try (InputStream in = mContext.getResources().openRawResource(res.get())) {
                return func.apply(in);
            } catch (Resources.NotFoundException | IOException e) {
                return Result.err(new DSErr(DSErr.DSErrType.ChannelError, "cannot read " + id, e));
            }
        }
    };

    @Override
    public <T> Result<T, DSErr> execute(IsolationLevel isolationLevel, Function<Result<T, DSErr>, DataSourceTransaction> function) {
        return function.apply(new DataSourceTransaction() {
            @Override
            @SuppressWarnings("unchecked")
            public <A> Result<A, DSErr> getAbstraction(Class<A> abstractionType) {
                if (abstractionType == DSIdRead.class) {
                    return Result.ok((A) mRead);
                }
                return Result.err(new DSErr(DSErr.DSErrType.AbstractionNotAvailable, abstractionType.getName()));
            }
        });
    }
}
