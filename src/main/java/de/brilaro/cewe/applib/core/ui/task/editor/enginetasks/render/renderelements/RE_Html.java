/*
 * Renders a text area both into a pinned bitmap and into a high resolution canvas, with one shared
 * drawing routine for both. The routine fills the background colour, scales to the resolution,
 * applies the text's inner matrix, and lays out either the HTML markup in black or the hint text
 * in grey across the area's width. The render key folds the markup and background colour into the
 * parent key, so changing either gives a different key.
 */
package de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.render.renderelements;

import android.graphics.Canvas;
import android.text.Html;
import android.text.Layout;
import android.text.Spanned;
import android.text.StaticLayout;
import android.text.TextPaint;

import com.brilaro.wdg.IBitmap;
import com.brilaro.wdg.ICanvas;
import com.brilaro.wdg.IGraphics;

import de.brilaro.cewe.project.CWProject;
import de.brilaro.cewe.render.model.RHTML;
import de.brilaro.wdg.android.AndroidBitmap;
import de.brilaro.wdg.android.AndroidCanvas;

import org.w3c.dom.Document;

import java.util.HashMap;

/**
 * Renders a text area: its HTML markup laid out in the area's width on its background colour;
 * an empty text shows the hint text instead.
 */
public class RE_Html extends AbsRenderElementPinned<RHTML> {
    /**
     * Longest pinned side used instead of the parent's limit when the element was built with
     * fixedMaxRes.
     */
    private static final int MAX_RES_TEXT = 1024;

    private final String mEmptyStringText;
    private final boolean mFixedMaxRes;

    public RE_Html(IGraphics graphics, ImageCache renderCache, RHTML html, HashMap<String, Document> cacheHTML,
                   String emptyStringText, String emptyStringSignature, CWProject<?> project, boolean fixedMaxRes) {
        super(graphics, renderCache, html, null, project.getDSPool());
        mEmptyStringText = emptyStringText;
        mFixedMaxRes = fixedMaxRes;
    }

    /**
     * The text's inner matrix (scrolling/zoom of the text inside the area).
     */
    public void getInnerMatrix(float[] matrix) {
        getObject().getInnerMatrix(matrix);
    }

    @Override
    protected MaxResPinned getMaxResPinned() {
        return mFixedMaxRes ? new MaxResPinned(MAX_RES_TEXT) : super.getMaxResPinned();
    }

    @Override
    public boolean isRenderBufferTransparent() {
        // Tests the alpha byte of the ARGB colour: 0x80ffffff gives 0x80, so the buffer is treated
        // as transparent, while 0xffffffff gives 0xff and is opaque.
        return (getObject().getBackgroundColor() >>> 24) != 0xff;
    }

    @Override
    protected int getRenderKey() {
        String markup = getObject().getMarkup();
        // A null markup adds 0; the int arithmetic may overflow and wrap, which still yields a
        // usable key.
        return 31 * super.getRenderKey() + (markup == null ? 0 : markup.hashCode()) + getObject().getBackgroundColor();
    }

    @Override
    protected boolean needsEmptyPrepare(float resScale) {
        // Returns true even for an empty text, since renderText then draws the hint text.
        return true;
    }

    @Override
    protected void renderPinned(IBitmap bmp, float resScale) {
        renderText(new Canvas(((AndroidBitmap) bmp).getPlatformBitmap()), resScale);
    }

    @Override
    protected void renderHighResSpecific(ICanvas canvas, ResScaleHighRes res) {
        renderText(((AndroidCanvas) canvas).getDelegate(), res.get());
    }

    private void renderText(Canvas canvas, float resScale) {
        // Filled before scaling, so the colour covers the whole target whatever the scale.
        canvas.drawColor(getObject().getBackgroundColor());
        // Scaling first lets the inner matrix and the layout work in unscaled area units.
        canvas.scale(resScale, resScale);
        float[] inner = new float[9];
        getObject().getInnerMatrix(inner);
        android.graphics.Matrix m = new android.graphics.Matrix();
        m.setValues(inner);
        canvas.concat(m);
        TextPaint paint = new TextPaint(TextPaint.ANTI_ALIAS_FLAG);
        CharSequence text;
        if (getObject().isEmpty()) {
            paint.setColor(0xff9e9e9e);
            text = mEmptyStringText == null ? "" : mEmptyStringText;
        } else {
            paint.setColor(0xff000000);
            Spanned spanned = Html.fromHtml(getObject().getMarkup() == null ? "" : getObject().getMarkup());
            text = spanned;
        }
        // Text size is a sixth of the area height, at least 1; a height of 120 gives 20.
        paint.setTextSize(Math.max(1f, getHeight() / 6f));
        // Kept at least 1 so a zero-width area still yields a positive layout width.
        int width = Math.max(1, Math.round(getWidth()));
        StaticLayout layout = new StaticLayout(text, paint, width, Layout.Alignment.ALIGN_NORMAL, 1f, 0f, false);
        layout.draw(canvas);
    }
}
