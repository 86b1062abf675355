/*
 * Tests the Android backend of the graphics interfaces under Robolectric's legacy graphics mode.
 * Drawing calls must reach the underlying Canvas, as recorded by its shadow. A color value must
 * stay unchanged through getPixel and copy, and a JPEG with a large metadata segment must still
 * decode to the right size.
 */
package de.brilaro.wdg.android;

import android.graphics.Canvas;

import com.brilaro.wdg.IBitmap;
import com.brilaro.wdg.ICanvas;
import com.brilaro.wdg.IGraphics;
import com.brilaro.wdg.IPaint;
import com.brilaro.wdg.IPath;
import com.brilaro.wdg.ImageDecoderOptions;
import com.brilaro.wdg.UtilBitmap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCanvas;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import javax.imageio.ImageIO;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
@GraphicsMode(GraphicsMode.Mode.LEGACY)
public class AndroidGraphicsTest {
    @Test
    public void drawsShapesPathAndTextOnABitmap() {
        IGraphics g = AndroidGraphics.getInstance();
        IBitmap bmp = g.createBitmap(100, 50);
        ICanvas canvas = g.createCanvas(bmp);
        IPaint paint = g.createPaint();
        paint.setColor(0xFFFF0000);
        paint.setTextSize(12);

        canvas.drawRect(10, 10, 40, 30, paint);
        canvas.drawRoundRect(50, 10, 90, 30, 4, 4, paint);
        IPath path = g.createPath();
        path.moveTo(0, 0);
        path.lineTo(20, 40);
        path.cubicTo(30, 40, 40, 30, 50, 0);
        canvas.drawPath(path, paint);
        canvas.drawText("Hello", 5, 45, paint);

        // The shadow of the wrapped Canvas keeps a history of each draw call, so the test can
        // count them and read back the rectangle's edge, the paint color, the text and the text
        // size.
        ShadowCanvas shadow = Shadow.extract(((AndroidCanvas) canvas).getDelegate());
        assertEquals(1, shadow.getRectPaintHistoryCount());
        assertEquals(40f, shadow.getDrawnRect(0).right, 0f);
        assertEquals(0xFFFF0000, shadow.getDrawnRect(0).paint.getColor());
        assertEquals(1, shadow.getRoundRectPaintHistoryCount());
        assertEquals(1, shadow.getPathPaintHistoryCount());
        assertEquals(1, shadow.getTextHistoryCount());
        assertEquals("Hello", shadow.getDrawnTextEvent(0).text);
        assertEquals(12f, shadow.getDrawnTextEvent(0).paint.getTextSize(), 0f);

        canvas.destroy();
        bmp.destroy();
        assertTrue(bmp.isDestroyed());
    }

    @Test
    public void pixelDataKeepsTheChannelOrder() {
        IBitmap bmp = AndroidGraphics.getInstance().createBitmap(4, 3);
        // Every pixel is filled, so any coordinate inside the 4 by 3 bitmap must return the same
        // value; a swapped channel order would show as a different number.
        bmp.eraseColor(0xFF102030);
        assertEquals(0xFF102030, UtilBitmap.getPixel(bmp, 2, 1));

        IBitmap copy = UtilBitmap.copy(bmp);
        assertEquals(0xFF102030, copy.getPixel(3, 2));
        bmp.destroy();
        copy.destroy();
    }

    @Test
    public void decodesAPhotoWhoseMetadataIsLargerThanTheBuffer() throws Exception {
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        // An all-black 40 by 30 JPEG made with ImageIO serves as the plain image.
        ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "jpg", jpeg);
        byte[] plain = jpeg.toByteArray();
        // A camera-like 20 KB metadata segment between the start marker and the image header.
        int size = 20 * 1024;
        ByteArrayOutputStream photo = new ByteArrayOutputStream();
        // The first two bytes are the JPEG start-of-image marker, and the rest of the image
        // follows after the inserted segment.
        photo.write(plain, 0, 2);
        // 0xFF 0xFE starts a JPEG comment segment whose two-byte big-endian length counts itself,
        // hence size - 2 zero bytes follow.
        photo.write(new byte[]{(byte) 0xFF, (byte) 0xFE, (byte) (size >> 8), (byte) size});
        photo.write(new byte[size - 2]);
        photo.write(plain, 2, plain.length - 2);

        // Decoding must get past the 20 KB segment to reach the frame header and report a size of
        // 40 by 30.
        IBitmap bmp = AndroidGraphics.getInstance().decodeStream(new ByteArrayInputStream(photo.toByteArray()), ImageDecoderOptions.simple());
        assertEquals(40, bmp.getWidth());
        assertEquals(30, bmp.getHeight());
        bmp.destroy();
    }
}
