package com.brilaro.wiz.tree;

/**
 * Outcome of comparing an entry of two trees.
 */
public enum TreeEntryStatus {
    Added,
    Removed,
    Modified
}
