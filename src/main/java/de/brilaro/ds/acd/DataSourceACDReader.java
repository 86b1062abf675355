/*
 * Serves the content of cloud drive files to the data source framework, either whole or as a
 * rendition scaled into a square box. Both read methods hand a transfer function to readFile.
 * readFile needs a signed-in session from the data source and an id with exactly one segment that
 * resolves to a file node. It then runs the transfer and maps the drive's errors to data source
 * errors. mapSize turns a requested size into a mapping whose id is the box size, and the
 * thumbnail read later uses that id to choose one of the service's box sizes.
 */
package de.brilaro.ds.acd;

import de.brilaro.acd.ACDErr;
import de.brilaro.acd.File;
import de.brilaro.acd.Node;
import de.brilaro.acd.Session;

import java.io.IOException;
import java.io.InputStream;

import std.ExceptionalFunction;
import std.Function;
import std.Optional;
import std.Result;
import std.datasource.DSErr;
import std.datasource.abstractions.dao.Id;
import std.datasource.abstractions.ds.DSIdRead;
import std.datasource.abstractions.ds.DSImageThumbnails;

/**
 * Reads the content of a file (id: its node id), whole or as the service's rendition scaled into a
 * square box (the mapping id is the box size).
 */
public class DataSourceACDReader implements DSIdRead, DSImageThumbnails {
    private final DataSourceACD mDataSource;

    public DataSourceACDReader(DataSourceACD dataSource) {
        mDataSource = dataSource;
    }

    @Override
    public <Res> Result<Res, DSErr> read(Id id, ExceptionalFunction<Result<Res, DSErr>, InputStream, IOException> func) {
        return readFile(id, file -> file.transfer(func));
    }

    @Override
    public Optional<ThumbnailMapping> mapSize(int width, int height) {
        // The box is the larger side, so a 300x200 request maps to a box of 300. A zero or
        // negative larger side gives none, so no thumbnail mapping is offered.
        int box = Math.max(width, height);
        return box > 0 ? Optional.some(ThumbnailMapping.createWithId(box)) : Optional.<ThumbnailMapping>none();
    }

    @Override
    public <Res> Result<Res, DSErr> read(Id id, ThumbnailMapping thumbnailMapping, ExceptionalFunction<Result<Res, DSErr>, InputStream, IOException> func) {
        // the smallest of the service's box sizes that holds the requested one
        File.ViewBoxSize size = File.ViewBoxSize.FULL;
        // Starts from FULL and keeps any size that both holds the requested box and is smaller
        // than the one kept so far. If no size passes both tests, FULL is used.
        for (File.ViewBoxSize s : File.ViewBoxSize.values()) {
            if (s.getSize() >= thumbnailMapping.getId() && s.getSize() < size.getSize()) {
                size = s;
            }
        }
        // Copied into a final local so that the lambda below can capture it.
        final File.ViewBoxSize box = size;
        return readFile(id, file -> file.transferThumbnail(File.ViewBox.SCALE, box, func));
    }

    private <Res> Result<Res, DSErr> readFile(Id id, Function<Result<Result<Res, DSErr>, ACDErr>, File> transfer) {
        Session session = mDataSource.getSession();
        // Without a session no call to the service is made, and the caller gets an authentication
        // error.
        if (session == null) {
            return Result.err(new DSErr(DSErr.DSErrType.AuthenticationDenied, "not signed in to the cloud drive"));
        }
        // Ids with more or fewer than one segment are reported as not found before the service is
        // asked.
        if (id.getSegmentCount() != 1) {
            return Result.err(new DSErr(DSErr.DSErrType.ResourceNotFound, "not a file: " + id));
        }
        Result<Node, ACDErr> node = session.getNode(id.getSegment(0));
        if (!node.isOk()) {
            return Result.err(DataSourceACD.toDSErr(node.getErr()));
        }
        // Folders and other non-file nodes are also reported as not found.
        if (!(node.get() instanceof File)) {
            return Result.err(new DSErr(DSErr.DSErrType.ResourceNotFound, "not a file: " + id));
        }
        // The result is nested: the outer error is a drive failure during the transfer, and the
        // inner result is the caller's own, which is returned unchanged.
        Result<Result<Res, DSErr>, ACDErr> result = transfer.apply((File) node.get());
        return result.isOk() ? result.get() : Result.err(DataSourceACD.toDSErr(result.getErr()));
    }
}
