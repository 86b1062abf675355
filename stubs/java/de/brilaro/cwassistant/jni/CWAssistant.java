// Stand-in for the native photo assistant: picks the photos spread evenly over the selection.
package de.brilaro.cwassistant.jni;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class CWAssistant {
    private CWAssistant() {
    }

    /**
     * Chooses count of the given photos, keeping their order, spread evenly over the whole list;
     * the first chosen photo is the cover. The thread count is not used.
     */
    public static CWAssistantResult filter(String[] ids, int count, int threads) {
        List<String> selected = new ArrayList<>();
        int n = Math.max(0, Math.min(count, ids.length));
        for (int i = 0; i < n; i++) {
            selected.add(ids[(int) ((long) i * ids.length / n)]);
        }
        List<String> covers = selected.isEmpty() ? Collections.<String>emptyList() : Collections.singletonList(selected.get(0));
        return new CWAssistantResult(selected, covers);
    }
}
