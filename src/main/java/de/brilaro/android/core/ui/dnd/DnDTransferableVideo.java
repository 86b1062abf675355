package de.brilaro.android.core.ui.dnd;

import std.datasource.DTO;

/**
 * A dragged video, with the moment of it that was shown.
 */
public class DnDTransferableVideo extends AbsDnDTransferable<DTO> {
    public static final DataFlavor VIDEO_FLAVOR = new DataFlavor(DTO.class, "video");
    private float mTimestamp;

    public DnDTransferableVideo() {
        super(VIDEO_FLAVOR);
    }

    /**
     * @param timestamp the shown moment as a fraction of the video, 0..1
     */
    public void set(DTO video, DnDView view, float timestamp) {
        set(video, view);
        mTimestamp = timestamp;
    }

    public float getTimestamp() {
        return mTimestamp;
    }
}
