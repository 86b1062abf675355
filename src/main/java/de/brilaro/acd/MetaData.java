/*
 * Parses a node's metadata JSON into content type, MD5 hash, size and, for images, EXIF values.
 * The constructor reads contentProperties and, when it holds an image object, fills a
 * MetaTags.Exif from its optional fields using the session's parsers. Whether that image object
 * was present is exactly what isImage reports. When the session simulates pre-rotation, a parsed
 * orientation is reset to TopLeftSide.
 */
package de.brilaro.acd;

import com.brilaro.wdg.ImageOrientation;
import com.brilaro.wdg.MetaTags;
import com.brilaro.wdg.RationalNumber;

import de.brilaro.core.json.JSONObject;

import std.Optional;

public class MetaData {
    private final Session mSession;
    private final String mContentType;
    private final String mHashMD5;
    private final long mSize;
    private final Optional<MetaTags.IExifRead> mExif;

    MetaData(Session session, JSONObject jsonObject) {
        mSession = session;
        // contentType, md5 and size come from contentProperties through plain getters, unlike the
        // optional image fields below.
        JSONObject contentProperties = jsonObject.getJSONObject("contentProperties");
        mContentType = contentProperties.getString("contentType");
        mHashMD5 = contentProperties.getString("md5");
        mSize = contentProperties.getLong("size");

        JSONObject image = contentProperties.optJSONObject("image");
	        if (image !=null){
                MetaTags.Exif exif = new MetaTags.Exif();
	            // Absent or unparsable rational values fall back to null.
	            exif.setAperture(RationalNumber.optParse(image.optString("apertureValue"),null));
                exif.setExposureTime(RationalNumber.optParse(image.optString("exposureTime"),null));
                exif.setSoftware(image.optString("software"));
                // A missing or unreadable date becomes 0.
                exif.setDateTimeOriginal(mSession.parseDateOptAsLong(image.optString("dateTimeOriginal"),0L));
                String destValue = image.optString("orientation");
                // Only an orientation that is present is parsed; text that does not parse as an
                // integer falls back to the TopLeftSide EXIF value.
                if(destValue!=null){
                    exif.setOrientation(ImageOrientation.fromExif(getSession().parseIntOpt(destValue,ImageOrientation.TopLeftSide.getEXIFOrientationValue())));
                }
                exif.setFlash(MetaTags.Flash.parse(image.optString("flash")));
                exif.setFocalLength(RationalNumber.optParse(image.optString("focalLength"),null));

                exif.setImageWidth(image.optInt("width"));
                exif.setImageHeight(image.optInt("height"));
                // Runs after every field is set, so a parsed orientation is replaced, while an
                // image with no orientation keeps null.
                if (getSession().isOptionSimulateImagePreRotate() && exif.getOrientation() !=null) {
                    exif.setOrientation(ImageOrientation.TopLeftSide);
                }

                mExif = Optional.some(exif);

	        }else{
	            mExif = Optional.none();
            }
    }

    public boolean isImage(){
        // True exactly when the JSON carried an image object.
        return mExif.isPresent();
    }

    public Session getSession() {
        return mSession;
    }

    public String getContentType() {
        return mContentType;
    }

    public String getHashMD5() {
        return mHashMD5;
    }

    public Optional<MetaTags.IExifRead> getExif() {
        return mExif;
    }

    public long getSize() {
        return mSize;
    }

    @Override
    public String toString() {
        return "MetaData{" +
                ", mContentType='" + mContentType + '\'' +
                ", mHashMD5='" + mHashMD5 + '\'' +
                ", mExif=" + mExif +
                ", mSize=" + mSize +
                '}';
    }
}
