/*
 * Builds JPEG and PNG test images with ImageIO and writes them to temporary files or byte streams.
 * It checks what ImageDecoder reads from them: header info, the EXIF orientation applied to the
 * pixels, exact PNG colours and alpha, and round trips through ImageEncoder and the own WDYR
 * codec. The last two tests expect a DecodingException, first for a header whose pixel count
 * overflows and then for bytes that are no image.
 */
package com.brilaro.wdg.skia;

import com.brilaro.wdg.ImageInfo;
import com.brilaro.wdg.ImageOrientation;
import com.brilaro.wdg.PixelFormat;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import javax.imageio.ImageIO;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class ImageDecoderTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * A width x height image, red in the left half and blue in the right half.
     */
    private static BufferedImage halves(int width, int height) {
        BufferedImage img = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                // For width 40, columns 0 to 19 are red and columns 20 to 39 are blue.
                img.setRGB(x, y, x < width / 2 ? 0xFF0000 : 0x0000FF);
            }
        }
        return img;
    }

    /**
     * Inserts an APP1 segment with an EXIF orientation tag (little endian TIFF) after the SOI.
     */
    private static byte[] withOrientation(byte[] jpeg, int orientation) {
        byte[] tiff = {'I', 'I', 42, 0, 8, 0, 0, 0, 1, 0, 0x12, 0x01, 3, 0, 1, 0, 0, 0, (byte) orientation, 0, 0, 0, 0, 0, 0, 0};
        // The segment length counts its own two bytes plus the six-byte Exif header and the TIFF
        // body: 2 + 6 + 26 = 34.
        int len = 2 + 6 + tiff.length;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The two-byte SOI marker is copied first so the new segment sits right after it; the APP1
        // marker follows, then the length with its high byte first.
        out.write(jpeg, 0, 2);
        out.write(0xFF);
        out.write(0xE1);
        out.write(len >> 8);
        out.write(len & 0xFF);
        out.write(new byte[]{'E', 'x', 'i', 'f', 0, 0}, 0, 6);
        out.write(tiff, 0, tiff.length);
        out.write(jpeg, 2, jpeg.length - 2);
        return out.toByteArray();
    }

    private File write(String name, byte[] data) throws IOException {
        File f = tmp.newFile(name);
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write(data);
        }
        return f;
    }

    private static int red(int argb) {
        return (argb >> 16) & 0xFF;
    }

    private static int blue(int argb) {
        return argb & 0xFF;
    }

    @Test
    public void decodesJpegUprightAndPngAndEncodesBack() throws Exception {
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        ImageIO.write(halves(40, 20), "jpg", jpeg);
        File jpegFile = write("photo.jpg", withOrientation(jpeg.toByteArray(), 6));

        ImageInfo info = ImageDecoder.decodeInfo(jpegFile);
        assertEquals(ImageOrientation.RightSideTop, info.getOrientation());
        assertEquals(40, info.getUnrotatedSize().getWidth());
        // Orientation 6 swaps the axes, so the unrotated 40x20 image is 20 wide once rotated.
        assertEquals(20, info.getRotatedSize().getWidth());

        // turned by 90 degrees clockwise: the left (red) half becomes the top half
        ImageBitmap photo = ImageDecoder.decodeFile(jpegFile);
        assertEquals(20, photo.getWidth());
        assertEquals(40, photo.getHeight());
        assertEquals(PixelFormat.PM_RGBA_8888, photo.getPixelFormat());
        // The loose thresholds absorb JPEG compression error, at samples taken well inside each
        // half.
        assertTrue(red(photo.getPixel(10, 5)) > 200 && blue(photo.getPixel(10, 5)) < 60);
        assertTrue(blue(photo.getPixel(10, 35)) > 200 && red(photo.getPixel(10, 35)) < 60);

        BufferedImage png = new BufferedImage(30, 10, BufferedImage.TYPE_INT_ARGB);
        png.setRGB(0, 0, 0xFF123456);
        png.setRGB(29, 9, 0x00000000);
        png.setRGB(5, 5, 0xFFFFFFFF);
        ByteArrayOutputStream pngBytes = new ByteArrayOutputStream();
        ImageIO.write(png, "png", pngBytes);
        ImageBitmap graphic = ImageDecoder.decodeFile(write("graphic.png", pngBytes.toByteArray()));
        assertEquals(30, graphic.getWidth());
        assertEquals(10, graphic.getHeight());
        // A PNG without EXIF data reports the upright orientation.
        assertEquals(ImageOrientation.TopLeftSide, ImageDecoder.decodeInfo(new ByteArrayInputStream(pngBytes.toByteArray())).getOrientation());
        assertEquals(0xFF123456, graphic.getPixel(0, 0));
        // PNG is lossless, so exact values hold, including the fully transparent corner.
        assertEquals(0, graphic.getPixel(29, 9));

        ByteArrayOutputStream encoded = new ByteArrayOutputStream();
        ImageEncoder.encodeStream(graphic, encoded, ImageFormat.PNG, 100);
        ImageBitmap again = ImageDecoder.decodeStream(new ByteArrayInputStream(encoded.toByteArray()));
        assertEquals(30, again.getWidth());
        assertEquals(0xFF123456, again.getPixel(0, 0));
        assertEquals(0xFFFFFFFF, again.getPixel(5, 5));

        ByteArrayOutputStream jpegAgain = new ByteArrayOutputStream();
        ImageEncoder.encodeStream(photo, jpegAgain, ImageFormat.JPEG, 90);
        // ImageIO.read does not apply EXIF orientation, so the 20x40 size shows that the encoder
        // stored the already rotated pixels.
        BufferedImage read = ImageIO.read(new ByteArrayInputStream(jpegAgain.toByteArray()));
        assertEquals(20, read.getWidth());
        assertEquals(40, read.getHeight());

        photo.destroy();
        graphic.destroy();
        again.destroy();
    }

    @Test
    public void fallsBackToTheCodecsForTheOwnFormat() {
        ImageBitmap bmp = ImageBitmap.createBitmap(7, 3);
        bmp.eraseColor(0x80FF8000);
        ByteArrayOutputStream wdyr = new ByteArrayOutputStream();
        SkiaGraphics.getInstance().encodeStream(bmp, wdyr, com.brilaro.wdg.IGraphics.IImageFormat.WDYR, 90);

        ImageBitmap decoded = ImageDecoder.decodeStream(new ByteArrayInputStream(wdyr.toByteArray()));
        assertEquals(7, decoded.getWidth());
        assertEquals(3, decoded.getHeight());
        // The decoded pixel is compared with what bmp itself reports, not with the
        // half-transparent literal, so the check does not depend on how the bitmap stores that
        // colour.
        assertEquals(bmp.getPixel(6, 2), decoded.getPixel(6, 2));
        bmp.destroy();
        decoded.destroy();
    }

    @Test(expected = com.brilaro.wdg.DecodingException.class)
    public void rejectsTheOwnFormatWhenItsPixelCountExceedsAnInt() throws Exception {
        // the header of a 65536 x 65536 image, whose pixel count wraps around to 0 as an int
        byte[] wdyr = {'W', 'D', 'Y', 'R', 0, 0, 0, 1, 0, 1, 0, 0, 0, 1, 0, 0};
        // The decoder must fail here instead of returning a bitmap for this header.
        ImageDecoder.decodeStream(new ByteArrayInputStream(wdyr));
    }

    @Test(expected = com.brilaro.wdg.DecodingException.class)
    public void rejectsBytesThatAreNoImage() throws Exception {
        // Plain text is no image format the decoder knows, so it must raise DecodingException.
        ImageDecoder.decodeStream(new ByteArrayInputStream("no image at all".getBytes("UTF-8")));
    }
}
