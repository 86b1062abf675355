// Stand-in for the result of the native photo assistant: the chosen photos and the cover photos.
package de.brilaro.cwassistant.jni;

import java.util.List;

public final class CWAssistantResult {
    private final List<String> mSelected;
    private final List<String> mCoverImages;

    public CWAssistantResult(List<String> selected, List<String> coverImages) {
        mSelected = selected;
        mCoverImages = coverImages;
    }

    public List<String> getSelected() {
        return mSelected;
    }

    public List<String> getCoverImages() {
        return mCoverImages;
    }
}
