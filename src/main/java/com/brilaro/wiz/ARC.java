package com.brilaro.wiz;

import java.util.LinkedHashMap;
import java.util.Map;

import javax.annotation.Nullable;

/**
 * A small cache of recently used nodes by hash, evicting the least recently used.
 */
public final class ARC {
    private final Map<Hash, Node> nodes;

    public ARC(int capacity) {
        nodes = new LinkedHashMap<Hash, Node>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<Hash, Node> eldest) {
                return size() > capacity;
            }
        };
    }

    public synchronized void offer(Node node) {
        nodes.put(node.getHash(), node);
    }

    @Nullable
    public synchronized Node get(Hash hash) {
        return nodes.get(hash);
    }
}
