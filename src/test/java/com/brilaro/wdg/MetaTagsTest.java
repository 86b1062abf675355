package com.brilaro.wdg;

import org.junit.Test;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

public class MetaTagsTest {
    /**
     * A JPEG header with a big endian EXIF block: orientation in the first IFD, the EXIF sub-IFD
     * with the shot time and exposure time, then the start of the scan.
     */
    private static byte[] jpegWithExif() throws IOException {
        ByteArrayOutputStream tiff = new ByteArrayOutputStream();
        DataOutputStream t = new DataOutputStream(tiff);
        t.writeBytes("MM");
        t.writeShort(42);
        t.writeInt(8);
        // IFD0 at 8: two entries, then the next-IFD link
        t.writeShort(2);
        t.writeShort(0x0112);
        t.writeShort(3);
        t.writeInt(1);
        t.writeShort(8);
        t.writeShort(0);
        t.writeShort(0x8769);
        t.writeShort(4);
        t.writeInt(1);
        t.writeInt(38);
        t.writeInt(0);
        // EXIF IFD at 38: two entries, values behind them at 68 and 88
        t.writeShort(2);
        t.writeShort(0x9003);
        t.writeShort(2);
        t.writeInt(20);
        t.writeInt(68);
        t.writeShort(0x829A);
        t.writeShort(5);
        t.writeInt(1);
        t.writeInt(88);
        t.writeInt(0);
        t.write("2020:02:29 12:30:00\0".getBytes(StandardCharsets.US_ASCII));
        t.writeInt(1);
        t.writeInt(250);

        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        DataOutputStream j = new DataOutputStream(jpeg);
        j.writeShort(0xFFD8);
        j.writeShort(0xFFE1);
        j.writeShort(2 + 6 + tiff.size());
        j.write(new byte[]{'E', 'x', 'i', 'f', 0, 0});
        tiff.writeTo(j);
        j.writeShort(0xFFDA);
        return jpeg.toByteArray();
    }

    @Test
    public void readsTagsFromBigEndianExifAndItsSubIfd() throws Exception {
        MetaTags.Exif exif = MetaTags.loadFromStream(new ByteArrayInputStream(jpegWithExif()));
        assertEquals(ImageOrientation.LeftSideBottom, exif.getOrientation());
        assertEquals(new RationalNumber(1, 250), exif.getExposureTime());
        assertEquals(1582979400000L, exif.getDateTimeOriginal());
        assertEquals("8", MetaTags.loadOrientationFromStream(new ByteArrayInputStream(jpegWithExif())));
    }

    @Test
    public void keepsTheTagsReadBeforeADamagedTextCount() throws Exception {
        byte[] jpeg = jpegWithExif();
        // the count of the shot time entry (TIFF offset 44, behind the 12 byte JPEG and EXIF head)
        jpeg[56] = jpeg[57] = jpeg[58] = jpeg[59] = (byte) 0xFF;
        MetaTags.Exif exif = MetaTags.loadFromStream(new ByteArrayInputStream(jpeg));
        assertEquals(ImageOrientation.LeftSideBottom, exif.getOrientation());
    }

    @Test
    public void findsNoTagsInOtherFormats() throws Exception {
        byte[] png = {(byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10, 0, 0, 0, 0};
        assertNull(MetaTags.loadFromStream(new ByteArrayInputStream(png)).getOrientation());
        assertNull(MetaTags.loadOrientationFromStream(new ByteArrayInputStream(new byte[]{(byte) 0xFF, (byte) 0xD8})));
    }
}
