/*
 * Presents a list of DTOs, fetched by a callable, as a cursor that starts before the first element
 * and steps by clamped offsets. The constructor loads the list once through revalidate and keeps
 * any load error, so getSizeHint and move can report it. revalidate can be called again to reload
 * the list and reset the cursor.
 */
package de.brilaro.zip64;

import java.util.List;

import std.Callable;
import std.Result;
import std.datasource.DSErr;
import std.datasource.DTO;
import std.datasource.Iterator;

public class DTOListIterator implements Iterator<DTO> {

    private List<DTO> dataList;
    /**
     * -1 means the cursor sits before the first element, so getCurrent fails until the first move.
     */
    private long position = -1;
    private Callable<Result<List<DTO>, DSErr>> dataCallable;
    /**
     * The error of the first load; the cursor reports it until a load succeeds.
     */
    private DSErr loadErr;

    public DTOListIterator(Callable<Result<List<DTO>, DSErr>> dataCallable) {
        this.dataCallable = dataCallable;
        // A failed load leaves dataList null, so getSizeHint and move return this error.
        loadErr = revalidate().match(it -> null, err -> err);
    }

    @Override
    public Result<Long, DSErr> getSizeHint() {
        if (dataList == null)
            return loadErr != null ? Result.err(loadErr) : Result.ok(0L);
        return Result.ok((long) dataList.size());
    }

    @Override
    public Result<DTO, DSErr> getCurrent() {
        if (dataCallable == null)
            return Result.err(new DSErr(DSErr.DSErrType.ProtocolError, "No Data Callable"));
        // The cursor can lie outside the list: it is -1 before the first move and stays -1 after a
        // move on an empty list.
        if (dataList == null || dataList.size() <= position || position < 0)
            return Result.err(new DSErr(DSErr.DSErrType.NoData, "empty list or out of bounds"));

        return Result.ok(dataList.get((int) position));
    }

    @Override
    public Result<Long, DSErr> move(long i) {
        if (dataList == null && loadErr != null)
            return Result.err(loadErr);
        long overflow = 0;
        if (dataList != null) {
            if (i > 0) {
                long startPosition = position;
                // The result is the distance actually moved, not the requested one: with 3
                // elements at -1, move(5) stops at 2 and returns 3.
                if (position + i >= (dataList.size())) {
                    position = dataList.size() - 1;
                } else {
                    position += i;
                }
                overflow = position - startPosition;
            }
            if (i < 0) {
                long startPosition = position;
                // Moving back stops at 0, or stays at -1 if not yet started: at 2, move(-5) lands
                // on 0 and returns -2, while at -1 any backward move returns 0.
                if (position + i <= 0) {
                    position = Math.min(position, 0);
                } else {
                    position += i;
                }
                overflow = position - startPosition;
            }
        }
        return Result.ok(overflow);
    }

    @Override
    public Result<Iterator<DTO>, DSErr> revalidate() {
        if (dataCallable == null)
            return Result.err(new DSErr(DSErr.DSErrType.ProtocolError, "No Data Callable"));
        Result<List<DTO>, DSErr> result = dataCallable.call();
        if (result.isOk()) {
            // A successful reload puts the cursor back before the first element of the new list.
            position = -1;
            dataList = result.get();
            return Result.ok(this);
        }
        return Result.err(result.getErr());
    }


}
