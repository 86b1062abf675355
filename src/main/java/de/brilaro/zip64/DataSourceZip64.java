/*
 * Exposes a zip archive as a DataSource by wrapping it in a Zip64 and declaring what queries,
 * isolation levels, abstractions and projections it supports. Every execute call that passes the
 * isolation check gets the same transaction object, built once in the constructor. That
 * transaction holds a reference to this source and can reach the archive through getZip64. A
 * ZipException from opening the archive is thrown out of the constructor, so no instance exists
 * without a Zip64.
 */
package de.brilaro.zip64;

import java.io.File;

import net.lingala.zip4j.exception.ZipException;

import std.Function;
import std.Result;
import std.datasource.DSErr;
import std.datasource.DataSource;
import std.datasource.DataSourceTransaction;
import std.datasource.abstractions.dao.DTEntryType;
import std.datasource.abstractions.dao.DTId;
import std.datasource.abstractions.dao.DTLastMod;
import std.datasource.abstractions.dao.DTParentId;
import std.datasource.abstractions.dao.DTParentPath;
import std.datasource.abstractions.dao.DTPath;
import std.datasource.abstractions.dao.DTRevision;
import std.datasource.abstractions.ds.DSIdRead;
import std.datasource.abstractions.ds.DSIdWrite;
import std.datasource.abstractions.ds.DSPathDelete;
import std.datasource.abstractions.ds.DSPathMkDir;
import std.datasource.abstractions.ds.DSPathMove;
import std.datasource.abstractions.ds.DSPathRead;
import std.datasource.abstractions.ds.DSPathWrite;
import std.datasource.abstractions.ds.DSPathWriteDeflate;
import std.datasource.cts.Capabilities;
import std.datasource.cts.queries.Queries;
import std.datasource.cts.queries.QueryByFilterId;
import std.datasource.cts.queries.QueryByFilterIdChildren;
import std.datasource.cts.queries.QueryByFilterPath;
import std.datasource.cts.queries.QueryByFilterPathChildren;

public class DataSourceZip64 implements DataSource {

    /**
     * Returned unchanged by getId.
     */
    public final static String ID = "DataSourceZip64";


    private Zip64 zip;
    private final Capabilities capabilities;
    private final DataSourceZip64Transaction transaction;

    public DataSourceZip64(File zipFile) throws ZipException {
        this.zip = new Zip64(zipFile);
        // Each entry is declared guaranteed; callers can read this set through getCapabilities to
        // learn which query types, abstractions and entry projections the zip source handles.
        capabilities = Capabilities.CapabilitiesBuilder.declare()
                .addQuery(Capabilities.Cap.guaranteed(Queries.getMaster(QueryByFilterId.class)))
                .addQuery(Capabilities.Cap.guaranteed(Queries.getMaster(QueryByFilterIdChildren.class)))
                .addQuery(Capabilities.Cap.guaranteed(Queries.getMaster(QueryByFilterPath.class)))
                .addQuery(Capabilities.Cap.guaranteed(Queries.getMaster(QueryByFilterPathChildren.class)))
                .addIsolation(Capabilities.Cap.guaranteed(IsolationLevel.Default))
                .addIsolation(Capabilities.Cap.guaranteed(IsolationLevel.Best))
                .addAbstraction(Capabilities.Cap.guaranteed(DSIdRead.class))
                .addAbstraction(Capabilities.Cap.guaranteed(DSPathRead.class))
                .addAbstraction(Capabilities.Cap.guaranteed(DSIdWrite.class))
                .addAbstraction(Capabilities.Cap.guaranteed(DSPathWrite.class))
                .addAbstraction(Capabilities.Cap.guaranteed(DSPathWriteDeflate.class))
                .addAbstraction(Capabilities.Cap.guaranteed(DSPathDelete.class))
                .addAbstraction(Capabilities.Cap.guaranteed(DSPathMove.class))
                .addAbstraction(Capabilities.Cap.guaranteed(DSPathMkDir.class))
                .addProjection(Capabilities.Cap.guaranteed(DTId.class))
                .addProjection(Capabilities.Cap.guaranteed(DTParentId.class))
                .addProjection(Capabilities.Cap.guaranteed(DTParentPath.class))
                .addProjection(Capabilities.Cap.guaranteed(DTPath.class))
                .addProjection(Capabilities.Cap.guaranteed(DTLastMod.class))
                .addProjection(Capabilities.Cap.guaranteed(DTEntryType.class))
                .addProjection(Capabilities.Cap.guaranteed(DTRevision.class))
                .create();
        // Built last, so the zip and capabilities fields are already assigned when the transaction
        // receives this.
        transaction = new DataSourceZip64Transaction(this);
    }
    
    @Override
    public String getId() {
        return ID;
    }

    @Override
    public <T> Result<T, DSErr> execute(IsolationLevel isolationLevel, Function<Result<T, DSErr>, DataSourceTransaction> function) {
        // Only None, Default and Best pass; any other level returns an error without running the
        // function.
        if (isolationLevel != IsolationLevel.None && isolationLevel != IsolationLevel.Default && isolationLevel != IsolationLevel.Best) {
            return Result.err(DSErr.invalidIsolationLevel(isolationLevel));
        }
        // No new transaction is made per call; the function's result is returned as is.
        return function.apply(transaction);
    }

    public Capabilities getCapabilities() {
        return capabilities;
    }

    /**
     * Wraps the archive in a Result so callers get a ProtocolError instead of a null.
     */
    protected Result<Zip64, DSErr> getZip64() {
        if (zip != null)
            return Result.ok(zip);
        return Result.err(new DSErr(DSErr.DSErrType.ProtocolError, "Zip64 is null"));
    }

}
