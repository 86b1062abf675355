package com.brilaro.wiz;

/**
 * How pull and push join two heads that have moved apart.
 */
public enum MergeStrategy {
    /**
     * Only a fast forward is accepted; diverged heads fail.
     */
    FAST_FORWARD_ONLY,
    /**
     * Diverged heads are merged into a new commit with both parents; where both sides hold an
     * entry, the incoming side wins.
     */
    AUTO_MERGE_OVERWRITE
}
