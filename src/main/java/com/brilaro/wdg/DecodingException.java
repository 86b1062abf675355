package com.brilaro.wdg;

/**
 * Thrown when an image cannot be decoded; unchecked like EncodingException. It may carry the name of the image and the image info,
 * as far as they were known when decoding failed.
 */
public class DecodingException extends RuntimeException {
    private String mImageName;
    private ImageInfo mImageInfo;

    public DecodingException(String message) {
        super(message);
    }

    public DecodingException(String message, Throwable cause) {
        super(message, cause);
    }

    public DecodingException(Throwable cause) {
        super(cause);
    }

    public String getImageName() {
        return mImageName;
    }

    public void setImageName(String imageName) {
        mImageName = imageName;
    }

    public ImageInfo getImageInfo() {
        return mImageInfo;
    }

    public void setImageInfo(ImageInfo imageInfo) {
        mImageInfo = imageInfo;
    }
}
