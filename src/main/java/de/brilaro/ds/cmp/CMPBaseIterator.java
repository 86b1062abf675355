/*
 * Holds a snapshot list of the items one supplied request returned, plus a cursor into it.
 * Subclasses only turn an item into a data object. Until revalidate runs the list is empty, so the
 * size hint is zero and getCurrent reports NoData. revalidate re-runs the request, replaces the
 * list and puts the cursor back before the first item.
 */
package de.brilaro.ds.cmp;

import java.util.ArrayList;
import java.util.List;

import std.Result;
import std.Supplier;
import std.datasource.DSErr;
import std.datasource.DTO;
import std.datasource.Iterator;

/**
 * An iterator over the answer of one request to the photo cloud: the request runs on
 * {@link #revalidate()}, each item becomes a data object through {@link #asDTO}.
 */
abstract class CMPBaseIterator<T> implements Iterator<DTO> {
    private final Supplier<Result<List<T>, DSErr>> mRequest;
    private List<T> mItems = new ArrayList<>();
    /**
     * -1 means before the first item; the valid positions run from 0 to size minus 1.
     */
    private int mPosition = -1;

    CMPBaseIterator(Supplier<Result<List<T>, DSErr>> request) {
        mRequest = request;
    }

    protected abstract Result<DTO, DSErr> asDTO(T item);

    @Override
    public Result<Long, DSErr> getSizeHint() {
        return Result.ok((long) mItems.size());
    }

    @Override
    public Result<DTO, DSErr> getCurrent() {
        if (mPosition < 0 || mPosition >= mItems.size()) {
            return Result.err(new DSErr(DSErr.DSErrType.NoData));
        }
        // The conversion runs on every call, so reading the same position twice converts the item
        // twice.
        return asDTO(mItems.get(mPosition));
    }

    @Override
    public Result<Long, DSErr> move(long offset) {
        // The target is clamped to the range -1 to size minus 1. For example, with 3 items at
        // position 0, move(5) stops at 2 and reports 2 steps, and move(-10) stops at -1 and
        // reports 1.
        long target = Math.max(-1, Math.min(mItems.size() - 1, mPosition + offset));
        long moved = Math.abs(target - mPosition);
        mPosition = (int) target;
        return Result.ok(moved);
    }

    @Override
    public Result<Iterator<DTO>, DSErr> revalidate() {
        Result<List<T>, DSErr> r = mRequest.get();
        // On a failed request the old items and position stay as they were.
        if (r.hasErr()) {
            return Result.err(r.getErr());
        }
        // A new list is built from the answer, so later changes to the request's list do not reach
        // this iterator.
        mItems = new ArrayList<>(r.get());
        mPosition = -1;
        return Result.ok(this);
    }
}
