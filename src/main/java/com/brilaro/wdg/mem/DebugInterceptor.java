/*
 * Logs every allocation request and every free at debug level, and always lets the allocation
 * proceed.
 */
package com.brilaro.wdg.mem;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A no op which only calls the debug printer.
 */
public class DebugInterceptor implements IMallocInterceptor {
    private Logger mLogger = LoggerFactory.getLogger(getClass());

    @Override
    public Alloc beforeMalloc(long currentTotal, long alloc) {
        // Logs the total as it will be after this allocation, so a total of 100 plus an allocation
        // of 24 logs 124.
        mLogger.debug("mem: +{} => {}", alloc, currentTotal + alloc);
        return Alloc.ALLOW;
    }

    @Override
    public void afterFree(long currentTotal, long alloc) {
        mLogger.debug("mem: -{} => {}", alloc, currentTotal);
    }
}
