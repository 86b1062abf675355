/*
 * Holds the drawing state for the skia canvas as plain fields: a packed flag word, a
 * non-premultiplied ARGB color, stroke settings, text size, and an optional typeface, shader,
 * transfer mode and color filter. Setters store values without checks, and the canvas reads them
 * back through getters, several of them package-private. Text measurement and glyph lookup go
 * through an AWT Font derived from the typeface at the current text size.
 */
package com.brilaro.wdg.skia;

import com.brilaro.wdg.FontFamily;
import com.brilaro.wdg.FontStyle;
import com.brilaro.wdg.IColorFilter;
import com.brilaro.wdg.IGraphics;
import com.brilaro.wdg.IPaint;
import com.brilaro.wdg.IShader;
import com.brilaro.wdg.ITypeface;
import com.brilaro.wdg.IXfermode;

import java.awt.Font;
import java.awt.font.FontRenderContext;
import java.awt.font.GlyphVector;

/**
 * How the skia canvas draws: color, style, stroke, text and the optional shader, transfer mode
 * and color filter. The flags have the same values as on Android.
 */
public class Paint implements IPaint {
    public static final int ANTI_ALIAS_FLAG = 0x01;
    public static final int FILTER_BITMAP_FLAG = 0x02;
    public static final int UNDERLINE_TEXT_FLAG = 0x08;
    public static final int SUBPIXEL_TEXT_FLAG = 0x80;

    /**
     * Antialiased and with fractional metrics, so measured advances are not rounded to whole
     * pixels; one context is shared by all paints.
     */
    private static final FontRenderContext FRC = new FontRenderContext(null, true, true);

    private int mFlags;
    /**
     * Opaque black by default.
     */
    private int mColor = 0xFF000000;
    private Style mStyle = Style.FILL;
    private float mStrokeWidth;
    private float mStrokeMiter = 4;
    private Join mJoin = Join.MITER;
    private float mTextSize = 12;
    private Typeface mTypeface;
    private Shader mShader;
    private Xfermode mXfermode;
    private ColorMatrixColorFilter mColorFilter;
    private TextShaper mShaper;
    private boolean mDestroyed;

    @Override
    public IGraphics getGraphics() {
        return SkiaGraphics.getInstance();
    }

    @Override
    public void destroy() {
        mDestroyed = true;
    }

    @Override
    public boolean isDestroyed() {
        return mDestroyed;
    }

    public int getFlags() {
        return mFlags;
    }

    public void setFlags(int flags) {
        mFlags = flags;
    }

    private void setFlag(int flag, boolean on) {
        // Sets or clears only the given bits and leaves the other flags as they are.
        mFlags = on ? mFlags | flag : mFlags & ~flag;
    }

    public boolean isAntiAlias() {
        return (mFlags & ANTI_ALIAS_FLAG) != 0;
    }

    @Override
    public void setAntiAlias(boolean b) {
        setFlag(ANTI_ALIAS_FLAG, b);
    }

    public boolean isFilterBitmap() {
        return (mFlags & FILTER_BITMAP_FLAG) != 0;
    }

    @Override
    public void setFilterBitmap(boolean filterBitmap) {
        setFlag(FILTER_BITMAP_FLAG, filterBitmap);
    }

    @Override
    public void setSubpixelText(boolean subpixelText) {
        setFlag(SUBPIXEL_TEXT_FLAG, subpixelText);
    }

    @Override
    public void setUnderlineText(boolean underlineText) {
        setFlag(UNDERLINE_TEXT_FLAG, underlineText);
    }

    public boolean isUnderlineText() {
        return (mFlags & UNDERLINE_TEXT_FLAG) != 0;
    }

    @Override
    public IColorFilter setColorFilter(IColorFilter f) {
        // Only ColorMatrixColorFilter is accepted; any other IColorFilter fails the cast, and null
        // clears the filter.
        mColorFilter = (ColorMatrixColorFilter) f;
        return f;
    }

    ColorMatrixColorFilter getColorFilter() {
        return mColorFilter;
    }

    /**
     * Typefaces of a font manager are unwrapped to the skia typeface they hold.
     */
    @Override
    public ITypeface setTypeface(ITypeface typeface) {
        if (typeface instanceof FontFamily.WrappedTypeface) {
            typeface = ((FontFamily.WrappedTypeface) typeface).getHiddenTypeface();
        }
        mTypeface = (Typeface) typeface;
        return typeface;
    }

    @Override
    public ITypeface getTypeface() {
        return mTypeface;
    }

    @Override
    public void setTextSize(float textSize) {
        mTextSize = textSize;
    }

    @Override
    public float getTextSize() {
        return mTextSize;
    }

    @Override
    public void setColor(int color) {
        mColor = color;
    }

    @Override
    public int getColor() {
        return mColor;
    }

    @Override
    public void setAlpha(int a) {
        // Only the low 8 bits of a are kept, so 256 becomes 0 instead of spilling into other bits;
        // the RGB bits are unchanged.
        mColor = (mColor & 0x00FFFFFF) | ((a & 0xFF) << 24);
    }

    @Override
    public int getAlpha() {
        // The unsigned shift keeps the result in 0..255, whereas a signed shift would turn an
        // alpha of 0xFF into -1.
        return mColor >>> 24;
    }

    @Override
    public void setStyle(Style style) {
        mStyle = style;
    }

    public Style getStyle() {
        return mStyle;
    }

    @Override
    public IXfermode setXfermode(IXfermode xfermode) {
        mXfermode = (Xfermode) xfermode;
        return xfermode;
    }

    Xfermode getXfermode() {
        return mXfermode;
    }

    @Override
    public void setStrokeWidth(float width) {
        mStrokeWidth = width;
    }

    public float getStrokeWidth() {
        return mStrokeWidth;
    }

    @Override
    public float getStrokeMiter() {
        return mStrokeMiter;
    }

    @Override
    public void setStrokeMiter(float miter) {
        mStrokeMiter = miter;
    }

    @Override
    public Join getStrokeJoin() {
        return mJoin;
    }

    @Override
    public void setStrokeJoin(Join join) {
        mJoin = join;
    }

    @Override
    public void setShader(IShader shader) {
        mShader = (Shader) shader;
    }

    Shader getShader() {
        return mShader;
    }

    /**
     * The font at the text size; the default sans serif font if no typeface is set.
     */
    Font getFont() {
        // When no typeface is set, the sans serif fallback is created again on every call.
        Font base = mTypeface != null ? mTypeface.getFont() : Typeface.create(Font.SANS_SERIF, FontStyle.DEFAULT).getFont();
        return base.deriveFont(mTextSize);
    }

    @Override
    public float descent() {
        // Measured on "x" with the shared context; AWT reports descent as a positive distance
        // below the baseline.
        return getFont().getLineMetrics("x", FRC).getDescent();
    }

    @Override
    public float measureText(String text) {
        // The shaper is created on first use and then kept for this paint.
        if (mShaper == null) {
            mShaper = new TextShaper();
        }
        return mShaper.measureText(text, this);
    }

    /**
     * @return the advance of one code point
     */
    public float measureChar(int codePoint) {
        // The width of the single-character string's bounds serves as its advance.
        return (float) getFont().getStringBounds(new String(Character.toChars(codePoint)), FRC).getWidth();
    }

    /**
     * Looks up the glyph of each code point in the current font; 0 means the font has none.
     */
    public void textToGlyphs(int[] codePoints, char[] glyphs, int count) {
        Font font = getFont();
        for (int i = 0; i < count; i++) {
            int c = codePoints[i];
            if (!font.canDisplay(c)) {
                glyphs[i] = 0;
                continue;
            }
            GlyphVector gv = font.createGlyphVector(FRC, new String(Character.toChars(c)));
            int code = gv.getNumGlyphs() > 0 ? gv.getGlyphCode(0) : 0;
            // Glyph codes are clamped to 1..65535, so a found glyph never reads as 0, the value
            // that marks a missing one; both arrays must hold at least count entries.
            glyphs[i] = (char) Math.max(1, Math.min(code, Character.MAX_VALUE));
        }
    }
}
