package com.brilaro.wdg;

import de.brilaro.core.json.JSONObject;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;

import std.Optional;

/**
 * Reads the EXIF tags of JPEG images: the APP1 segment holds a TIFF structure whose first IFD
 * and EXIF sub-IFD carry the tags. Streams of other formats have no tags.
 */
public final class MetaTags {
    private static final int TAG_ORIENTATION = 0x0112;
    private static final int TAG_SOFTWARE = 0x0131;
    private static final int TAG_EXIF_IFD = 0x8769;
    private static final int TAG_EXPOSURE_TIME = 0x829A;
    private static final int TAG_DATE_TIME_ORIGINAL = 0x9003;
    private static final int TAG_APERTURE = 0x9202;
    private static final int TAG_FLASH = 0x9209;
    private static final int TAG_FOCAL_LENGTH = 0x920A;
    private static final int TAG_PIXEL_X = 0xA002;
    private static final int TAG_PIXEL_Y = 0xA003;

    private MetaTags() {
    }

    /**
     * The tags of an image, read only.
     */
    public interface IExifRead {
        /**
         * @return the orientation, or null if the image has none
         */
        ImageOrientation getOrientation();

        RationalNumber getAperture();

        RationalNumber getExposureTime();

        RationalNumber getFocalLength();

        String getSoftware();

        /**
         * @return the time of the shot in milliseconds since the epoch (UTC), 0 if unknown
         */
        long getDateTimeOriginal();

        Flash getFlash();

        int getImageWidth();

        int getImageHeight();
    }

    /**
     * The EXIF flash value: bit 0 tells whether the flash fired, the other bits how.
     */
    public static final class Flash {
        private final int mValue;

        public Flash(int value) {
            mValue = value;
        }

        public int getValue() {
            return mValue;
        }

        public boolean isFired() {
            return (mValue & 1) != 0;
        }

        /**
         * @return the flash of a number as text, or null for null or other text
         */
        public static Flash parse(String text) {
            if (text == null) {
                return null;
            }
            try {
                return new Flash(Integer.parseInt(text.trim()));
            } catch (NumberFormatException e) {
                return null;
            }
        }
    }

    /**
     * Mutable tags.
     */
    public static class Exif implements IExifRead {
        private ImageOrientation mOrientation;
        private RationalNumber mAperture;
        private RationalNumber mExposureTime;
        private RationalNumber mFocalLength;
        private String mSoftware;
        private long mDateTimeOriginal;
        private Flash mFlash;
        private int mImageWidth;
        private int mImageHeight;

        public Exif() {
        }

        public Exif(IExifRead other) {
            mOrientation = other.getOrientation();
            mAperture = other.getAperture();
            mExposureTime = other.getExposureTime();
            mFocalLength = other.getFocalLength();
            mSoftware = other.getSoftware();
            mDateTimeOriginal = other.getDateTimeOriginal();
            mFlash = other.getFlash();
            mImageWidth = other.getImageWidth();
            mImageHeight = other.getImageHeight();
        }

        public IExifRead toExifRead() {
            return new Exif(this);
        }

        @Override
        public ImageOrientation getOrientation() {
            return mOrientation;
        }

        public void setOrientation(ImageOrientation orientation) {
            mOrientation = orientation;
        }

        @Override
        public RationalNumber getAperture() {
            return mAperture;
        }

        public void setAperture(RationalNumber aperture) {
            mAperture = aperture;
        }

        @Override
        public RationalNumber getExposureTime() {
            return mExposureTime;
        }

        public void setExposureTime(RationalNumber exposureTime) {
            mExposureTime = exposureTime;
        }

        @Override
        public RationalNumber getFocalLength() {
            return mFocalLength;
        }

        public void setFocalLength(RationalNumber focalLength) {
            mFocalLength = focalLength;
        }

        @Override
        public String getSoftware() {
            return mSoftware;
        }

        public void setSoftware(String software) {
            mSoftware = software;
        }

        @Override
        public long getDateTimeOriginal() {
            return mDateTimeOriginal;
        }

        public void setDateTimeOriginal(long dateTimeOriginal) {
            mDateTimeOriginal = dateTimeOriginal;
        }

        @Override
        public Flash getFlash() {
            return mFlash;
        }

        public void setFlash(Flash flash) {
            mFlash = flash;
        }

        @Override
        public int getImageWidth() {
            return mImageWidth;
        }

        public void setImageWidth(int imageWidth) {
            mImageWidth = imageWidth;
        }

        @Override
        public int getImageHeight() {
            return mImageHeight;
        }

        public void setImageHeight(int imageHeight) {
            mImageHeight = imageHeight;
        }
    }

    /**
     * Tags which can be written to and read from JSON, below the key "exif".
     */
    public static class TypedExif extends Exif {
        private static final String KEY = "exif";

        public TypedExif(IExifRead other) {
            super(other);
        }

        public void toJson(JSONObject target) {
            JSONObject json = new JSONObject();
            if (getOrientation() != null) {
                json.put("orientation", getOrientation().getEXIFOrientationValue());
            }
            putRational(json, "aperture", getAperture());
            putRational(json, "exposureTime", getExposureTime());
            putRational(json, "focalLength", getFocalLength());
            if (getSoftware() != null) {
                json.put("software", getSoftware());
            }
            json.put("dateTimeOriginal", getDateTimeOriginal());
            if (getFlash() != null) {
                json.put("flash", getFlash().getValue());
            }
            json.put("width", getImageWidth());
            json.put("height", getImageHeight());
            target.put(KEY, json);
        }

        private static void putRational(JSONObject json, String key, RationalNumber r) {
            if (r != null) {
                json.put(key, r.toString());
            }
        }

        /**
         * @return the tags stored by toJson in the given object, or none
         */
        public static Optional<Exif> fromJson(JSONObject source) {
            JSONObject json = source == null ? null : source.optJSONObject(KEY);
            if (json == null) {
                return Optional.none();
            }
            Exif exif = new Exif();
            if (json.has("orientation")) {
                exif.setOrientation(ImageOrientation.fromExif(json.optInt("orientation")));
            }
            exif.setAperture(RationalNumber.optParse(json.optString("aperture", null), null));
            exif.setExposureTime(RationalNumber.optParse(json.optString("exposureTime", null), null));
            exif.setFocalLength(RationalNumber.optParse(json.optString("focalLength", null), null));
            exif.setSoftware(json.optString("software", null));
            exif.setDateTimeOriginal(json.optLong("dateTimeOriginal", 0));
            if (json.has("flash")) {
                exif.setFlash(new Flash(json.optInt("flash")));
            }
            exif.setImageWidth(json.optInt("width", 0));
            exif.setImageHeight(json.optInt("height", 0));
            return Optional.some(exif);
        }
    }

    /**
     * Reads the tags from the beginning of the stream; a stream without EXIF data gives empty
     * tags. The stream is read up to the EXIF segment.
     */
    public static Exif loadFromStream(InputStream in) throws IOException {
        Exif exif = new Exif();
        ByteBuffer tiff = readExifSegment(in);
        if (tiff != null) {
            parseTiff(tiff, exif);
        }
        return exif;
    }

    /**
     * @return the EXIF orientation value as text, or null if the stream has none
     */
    public static String loadOrientationFromStream(InputStream in) throws IOException {
        ImageOrientation o = loadFromStream(in).getOrientation();
        return o == null ? null : String.valueOf(o.getEXIFOrientationValue());
    }

    /**
     * @return the TIFF structure of the APP1 "Exif" segment of a JPEG stream, or null
     */
    private static ByteBuffer readExifSegment(InputStream stream) throws IOException {
        DataInputStream in = new DataInputStream(stream);
        try {
            if (in.readUnsignedShort() != 0xFFD8) {
                return null;
            }
            while (true) {
                int marker = in.readUnsignedShort();
                // markers without length, or the start of the image data, end the header
                if ((marker & 0xFF00) != 0xFF00 || marker == 0xFFDA || marker == 0xFFD9) {
                    return null;
                }
                int len = in.readUnsignedShort() - 2;
                if (len < 0) {
                    return null;
                }
                byte[] data = new byte[len];
                in.readFully(data);
                if (marker == 0xFFE1 && len > 6 && data[0] == 'E' && data[1] == 'x' && data[2] == 'i' && data[3] == 'f'
                        && data[4] == 0 && data[5] == 0) {
                    return ByteBuffer.wrap(data, 6, len - 6).slice();
                }
            }
        } catch (EOFException e) {
            return null;
        }
    }

    private static void parseTiff(ByteBuffer tiff, Exif exif) {
        try {
            if (tiff.get(0) == 'I' && tiff.get(1) == 'I') {
                tiff.order(ByteOrder.LITTLE_ENDIAN);
            } else if (tiff.get(0) == 'M' && tiff.get(1) == 'M') {
                tiff.order(ByteOrder.BIG_ENDIAN);
            } else {
                return;
            }
            if ((tiff.getShort(2) & 0xFFFF) != 42) {
                return;
            }
            int exifIfd = parseIfd(tiff, tiff.getInt(4), exif);
            if (exifIfd > 0) {
                parseIfd(tiff, exifIfd, exif);
            }
        } catch (IndexOutOfBoundsException e) {
            // a truncated structure keeps the tags read so far
        }
    }

    /**
     * Reads the known tags of one IFD.
     *
     * @return the offset of the EXIF sub-IFD if this IFD points to one, else 0
     */
    private static int parseIfd(ByteBuffer tiff, int offset, Exif exif) {
        int count = tiff.getShort(offset) & 0xFFFF;
        int subIfd = 0;
        for (int i = 0; i < count; i++) {
            int e = offset + 2 + i * 12;
            int tag = tiff.getShort(e) & 0xFFFF;
            int type = tiff.getShort(e + 2) & 0xFFFF;
            int n = tiff.getInt(e + 4);
            switch (tag) {
                case TAG_ORIENTATION:
                    exif.setOrientation(ImageOrientation.fromExif(intValue(tiff, e, type)));
                    break;
                case TAG_EXIF_IFD:
                    subIfd = intValue(tiff, e, type);
                    break;
                case TAG_FLASH:
                    exif.setFlash(new Flash(intValue(tiff, e, type)));
                    break;
                case TAG_PIXEL_X:
                    exif.setImageWidth(intValue(tiff, e, type));
                    break;
                case TAG_PIXEL_Y:
                    exif.setImageHeight(intValue(tiff, e, type));
                    break;
                case TAG_SOFTWARE:
                    exif.setSoftware(ascii(tiff, e, n));
                    break;
                case TAG_DATE_TIME_ORIGINAL:
                    exif.setDateTimeOriginal(parseDate(ascii(tiff, e, n)));
                    break;
                case TAG_EXPOSURE_TIME:
                    exif.setExposureTime(rational(tiff, e));
                    break;
                case TAG_APERTURE:
                    exif.setAperture(rational(tiff, e));
                    break;
                case TAG_FOCAL_LENGTH:
                    exif.setFocalLength(rational(tiff, e));
                    break;
                default:
                    break;
            }
        }
        return subIfd;
    }

    /**
     * SHORT (3) values sit in the first two bytes of the value field, LONG (4) values fill it.
     */
    private static int intValue(ByteBuffer tiff, int entry, int type) {
        return type == 3 ? tiff.getShort(entry + 8) & 0xFFFF : tiff.getInt(entry + 8);
    }

    private static RationalNumber rational(ByteBuffer tiff, int entry) {
        int off = tiff.getInt(entry + 8);
        return new RationalNumber(tiff.getInt(off) & 0xFFFFFFFFL, tiff.getInt(off + 4) & 0xFFFFFFFFL);
    }

    /**
     * Texts of up to four bytes sit in the value field itself, longer ones at its offset.
     */
    private static String ascii(ByteBuffer tiff, int entry, int count) {
        if (count < 0 || count > tiff.limit()) {
            throw new IndexOutOfBoundsException();
        }
        int off = count <= 4 ? entry + 8 : tiff.getInt(entry + 8);
        byte[] b = new byte[count];
        for (int i = 0; i < count; i++) {
            b[i] = tiff.get(off + i);
        }
        int len = 0;
        while (len < count && b[len] != 0) {
            len++;
        }
        return new String(b, 0, len, StandardCharsets.US_ASCII);
    }

    /**
     * EXIF dates read "yyyy:MM:dd HH:mm:ss" without a time zone; they are taken as UTC.
     */
    private static long parseDate(String text) {
        SimpleDateFormat f = new SimpleDateFormat("yyyy:MM:dd HH:mm:ss", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        try {
            return f.parse(text).getTime();
        } catch (ParseException e) {
            return 0;
        }
    }
}
