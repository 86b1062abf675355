package com.brilaro.wdg.bitmap;

import std.datasource.DTO;
import std.datasource.abstractions.dao.ImmutableDataTransfer;

/**
 * The field of a data object which stands for one frame of a video: the index of the frame.
 */
public class VideoFrameDTO extends ImmutableDataTransfer<VideoCreatorQueue.VideoFrameIndex> {
    public VideoFrameDTO(VideoCreatorQueue.VideoFrameIndex value) {
        super(value);
    }

    @Override
    public VideoFrameDTO setValue(VideoCreatorQueue.VideoFrameIndex value) {
        return new VideoFrameDTO(value);
    }

    /**
     * @return the frame index, or null if the data object is no video frame
     */
    public static VideoCreatorQueue.VideoFrameIndex extractFrameIndex(DTO dto) {
        return dto.get(VideoFrameDTO.class).getOrNull();
    }
}
