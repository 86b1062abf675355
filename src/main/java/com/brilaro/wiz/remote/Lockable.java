package com.brilaro.wiz.remote;

import com.brilaro.wiz.exception.LockException;

/**
 * A remote that can be locked against concurrent writers.
 */
public interface Lockable {
    /**
     * @param force take the lock even if another holder has it
     */
    void lock(boolean force) throws LockException;

    void unlock() throws LockException;
}
