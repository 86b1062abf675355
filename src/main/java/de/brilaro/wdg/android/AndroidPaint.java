/*
 * Adapts an Android Paint to the IPaint interface so shared drawing code can style strokes, fills
 * and text without touching platform types. Nearly every method forwards straight to the one
 * wrapped Paint, which holds all drawing state. The IPaint-typed overloads translate: portable
 * style and join enums are switched onto the Android enums, and shader, color filter, xfermode and
 * typeface wrappers are unpacked with getDelegate before the Android setter of the same name is
 * called. Only the portable typeface wrapper is kept alongside the Paint, so getTypeface can hand
 * back the object the caller set.
 */
package de.brilaro.wdg.android;

import android.graphics.ColorFilter;
import android.graphics.MaskFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathEffect;
import android.graphics.Rasterizer;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.Xfermode;

import com.brilaro.wdg.IColorFilter;
import com.brilaro.wdg.IGraphics;
import com.brilaro.wdg.IPaint;
import com.brilaro.wdg.IShader;
import com.brilaro.wdg.ITypeface;
import com.brilaro.wdg.IXfermode;

import java.util.Locale;

public class AndroidPaint implements IPaint
{
    /**
     * The single Paint that every call reads and writes; it is assigned only in the constructor,
     * so getDelegate always returns the same instance.
     */
    private Paint mPaint;
    /**
     * Last portable typeface passed to setTypeface(ITypeface), null until then; the Android-typed
     * setTypeface, set and reset do not touch it, so afterwards it can differ from the Paint's
     * actual typeface.
     */
    private ITypeface mTypeface;

    public AndroidPaint()
    {
        // Starts from a Paint with Android's default settings.
        this(new Paint());
    }

    /**
     * The given Paint is wrapped, not copied, so changes made through this object and through the
     * caller's reference act on the same Paint.
     */
    public AndroidPaint(Paint paint)
    {
        mPaint = paint;
    }

    /**
     * Restores the Paint's defaults but leaves mTypeface as it was.
     */
    public void reset()
    {
        mPaint.reset();
    }

    /**
     * Counts how many characters from start toward end, or backwards from end when measureForwards
     * is false, fit within maxWidth; if measuredWidth is non-null, its first slot receives the
     * width of that run.
     */
    public int breakText(CharSequence text, int start, int end, boolean measureForwards, float maxWidth, float[] measuredWidth)
    {
        return mPaint.breakText(text, start, end, measureForwards, maxWidth, measuredWidth);
    }

    public float getFontSpacing()
    {
        return mPaint.getFontSpacing();
    }

    public Rasterizer getRasterizer()
    {
        return mPaint.getRasterizer();
    }

    public int getFlags()
    {
        return mPaint.getFlags();
    }

    public void setTextScaleX(float scaleX)
    {
        mPaint.setTextScaleX(scaleX);
    }

    public int getTextWidths(String text, int start, int end, float[] widths)
    {
        return mPaint.getTextWidths(text, start, end, widths);
    }

    public void getTextPath(char[] text, int index, int count, float x, float y, Path path)
    {
        mPaint.getTextPath(text, index, count, x, y, path);
    }

    public void setStrikeThruText(boolean strikeThruText)
    {
        mPaint.setStrikeThruText(strikeThruText);
    }

    /**
     * Fills metrics in place and returns the font's recommended line spacing, the same value
     * getFontSpacing gives.
     */
    public float getFontMetrics(Paint.FontMetrics metrics)
    {
        return mPaint.getFontMetrics(metrics);
    }

    public void getTextPath(String text, int start, int end, float x, float y, Path path)
    {
        mPaint.getTextPath(text, start, end, x, y, path);
    }

    public void setHinting(int mode)
    {
        mPaint.setHinting(mode);
    }

    public Typeface setTypeface(Typeface typeface)
    {
        return mPaint.setTypeface(typeface);
    }

    public Shader setShader(Shader shader)
    {
        return mPaint.setShader(shader);
    }

    public Paint.Style getStyle()
    {
        return mPaint.getStyle();
    }

    public Paint.Cap getStrokeCap()
    {
        return mPaint.getStrokeCap();
    }

    /**
     * Copies every attribute of src into the wrapped Paint, while the stored portable typeface
     * stays unchanged.
     */
    public void set(Paint src)
    {
        mPaint.set(src);
    }

    public void setLinearText(boolean linearText)
    {
        mPaint.setLinearText(linearText);
    }

    public float getTextScaleX()
    {
        return mPaint.getTextScaleX();
    }

    public boolean isFakeBoldText()
    {
        return mPaint.isFakeBoldText();
    }

    public ColorFilter setColorFilter(ColorFilter filter)
    {
        return mPaint.setColorFilter(filter);
    }

    public PathEffect setPathEffect(PathEffect effect)
    {
        return mPaint.setPathEffect(effect);
    }

    public void setTextSkewX(float skewX)
    {
        mPaint.setTextSkewX(skewX);
    }

    public void getTextBounds(char[] text, int index, int count, Rect bounds)
    {
        mPaint.getTextBounds(text, index, count, bounds);
    }

    public PathEffect getPathEffect()
    {
        return mPaint.getPathEffect();
    }

    public void setStyle(Paint.Style style)
    {
        mPaint.setStyle(style);
    }

    public boolean isFilterBitmap()
    {
        return mPaint.isFilterBitmap();
    }

    public boolean isUnderlineText()
    {
        return mPaint.isUnderlineText();
    }

    public Rasterizer setRasterizer(Rasterizer rasterizer)
    {
        return mPaint.setRasterizer(rasterizer);
    }

    public Paint.Align getTextAlign()
    {
        return mPaint.getTextAlign();
    }

    public float measureText(CharSequence text, int start, int end)
    {
        return mPaint.measureText(text, start, end);
    }

    public int getTextWidths(char[] text, int index, int count, float[] widths)
    {
        return mPaint.getTextWidths(text, index, count, widths);
    }

    public Xfermode setXfermode(Xfermode xfermode)
    {
        return mPaint.setXfermode(xfermode);
    }

    public int getFontMetricsInt(Paint.FontMetricsInt fmi)
    {
        return mPaint.getFontMetricsInt(fmi);
    }

    /**
     * Replaces the whole flag set, so a flag such as anti-alias that was set earlier is cleared
     * unless flags includes it.
     */
    public void setFlags(int flags)
    {
        mPaint.setFlags(flags);
    }

    public boolean isDither()
    {
        return mPaint.isDither();
    }

    public MaskFilter setMaskFilter(MaskFilter maskfilter)
    {
        return mPaint.setMaskFilter(maskfilter);
    }

    public void setTextAlign(Paint.Align align)
    {
        mPaint.setTextAlign(align);
    }

    public int breakText(char[] text, int index, int count, float maxWidth, float[] measuredWidth)
    {
        return mPaint.breakText(text, index, count, maxWidth, measuredWidth);
    }

    public void getTextBounds(String text, int start, int end, Rect bounds)
    {
        mPaint.getTextBounds(text, start, end, bounds);
    }

    public boolean isAntiAlias()
    {
        return mPaint.isAntiAlias();
    }

    public Paint.FontMetrics getFontMetrics()
    {
        return mPaint.getFontMetrics();
    }

    public Locale getTextLocale()
    {
        return mPaint.getTextLocale();
    }

    public Xfermode getXfermode()
    {
        return mPaint.getXfermode();
    }

    public float measureText(char[] text, int index, int count)
    {
        return mPaint.measureText(text, index, count);
    }

    public int breakText(String text, boolean measureForwards, float maxWidth, float[] measuredWidth)
    {
        return mPaint.breakText(text, measureForwards, maxWidth, measuredWidth);
    }

    /**
     * Writes into dst the outline that drawing src with this paint's style and stroke settings
     * would cover; true means dst should be filled, false means it should be drawn as a hairline.
     */
    public boolean getFillPath(Path src, Path dst)
    {
        return mPaint.getFillPath(src, dst);
    }

    public void setStrokeCap(Paint.Cap cap)
    {
        mPaint.setStrokeCap(cap);
    }

    public void setFakeBoldText(boolean fakeBoldText)
    {
        mPaint.setFakeBoldText(fakeBoldText);
    }

    public void clearShadowLayer()
    {
        mPaint.clearShadowLayer();
    }

    public int getTextWidths(String text, float[] widths)
    {
        return mPaint.getTextWidths(text, widths);
    }

    public float measureText(String text, int start, int end)
    {
        return mPaint.measureText(text, start, end);
    }

    public float getTextSkewX()
    {
        return mPaint.getTextSkewX();
    }

    public void setDither(boolean dither)
    {
        mPaint.setDither(dither);
    }

    public void setShadowLayer(float radius, float dx, float dy, int shadowColor)
    {
        mPaint.setShadowLayer(radius, dx, dy, shadowColor);
    }

    public boolean isLinearText()
    {
        return mPaint.isLinearText();
    }

    public MaskFilter getMaskFilter()
    {
        return mPaint.getMaskFilter();
    }

    public int getTextWidths(CharSequence text, int start, int end, float[] widths)
    {
        return mPaint.getTextWidths(text, start, end, widths);
    }

    public boolean isSubpixelText()
    {
        return mPaint.isSubpixelText();
    }

    public void setTextLocale(Locale locale)
    {
        mPaint.setTextLocale(locale);
    }

    public float getStrokeWidth()
    {
        return mPaint.getStrokeWidth();
    }

    public int getHinting()
    {
        return mPaint.getHinting();
    }

    /**
     * Each component is expected in the range 0 to 255.
     */
    public void setARGB(int a, int r, int g, int b)
    {
        mPaint.setARGB(a, r, g, b);
    }

    public boolean isStrikeThruText()
    {
        return mPaint.isStrikeThruText();
    }

    @Override
    public void setAntiAlias(boolean aa)
    {
        mPaint.setAntiAlias(aa);
    }

    @Override
    public void setSubpixelText(boolean subpixelText)
    {
        mPaint.setSubpixelText(subpixelText);
    }

    @Override
    public void setStrokeWidth(float width)
    {
        mPaint.setStrokeWidth(width);
    }

    public Shader getShader()
    {
        return mPaint.getShader();
    }

    @Override
    public void setFilterBitmap(boolean filter)
    {
        mPaint.setFilterBitmap(filter);
    }

    @Override
    public float getTextSize()
    {
        return mPaint.getTextSize();
    }

    @Override
    public void setTextSize(float textSize)
    {
        mPaint.setTextSize(textSize);
    }

    public Paint.FontMetricsInt getFontMetricsInt()
    {
        return mPaint.getFontMetricsInt();
    }

    @Override
    public float descent()
    {
        return mPaint.descent();
    }

    @Override
    public float measureText(String text)
    {
        return mPaint.measureText(text);
    }

    /**
     * Records the wrapper first, then installs its platform typeface; a null argument clears both,
     * because getDelegate maps null to null. The argument itself is returned.
     */
    @Override
    public ITypeface setTypeface(ITypeface typeface)
    {
        mTypeface = typeface;
        setTypeface(AndroidTypeface.getDelegate(typeface));
        return typeface;
    }

    /**
     * Maps each portable style onto the Android constant of the same name through the
     * Android-typed overload; a constant not listed throws InternalError.
     */
    @Override
    public void setStyle(IPaint.Style style)
    {
        switch (style)
        {
            case FILL_AND_STROKE:
                setStyle(Paint.Style.FILL_AND_STROKE);
                break;
            case STROKE:
                setStyle(Paint.Style.STROKE);
                break;
            case FILL:
                setStyle(Paint.Style.FILL);
                break;
            default:
                throw new InternalError();
        }
    }

    @Override
    public float getStrokeMiter()
    {
        return mPaint.getStrokeMiter();
    }

    @Override
    public void setStrokeMiter(float miter)
    {
        mPaint.setStrokeMiter(miter);
    }

    /**
     * The argument must be a non-null AndroidShader or the cast or getDelegate call fails; the
     * Paint receives the wrapped Shader.
     */
    @Override
    public void setShader(IShader shader)
    {
        setShader(((AndroidShader) shader).getDelegate());
    }

    public float ascent()
    {
        return mPaint.ascent();
    }

    @Override
    public void setAlpha(int alpha)
    {
        mPaint.setAlpha(alpha);
    }

    @Override
    public void setStrokeJoin(IPaint.Join join)
    {
        switch (join)
        {
            case BEVEL:
                mPaint.setStrokeJoin(Paint.Join.BEVEL);
                break;
            case MITER:
                mPaint.setStrokeJoin(Paint.Join.MITER);
                break;
            case ROUND:
                mPaint.setStrokeJoin(Paint.Join.ROUND);
                break;
            default:
                throw new InternalError();
        }
    }

    @Override
    public int getColor()
    {
        return mPaint.getColor();
    }

    @Override
    public void setUnderlineText(boolean underlineText)
    {
        mPaint.setUnderlineText(underlineText);
    }

    @Override
    public void setColor(int color)
    {
        mPaint.setColor(color);
    }

    /**
     * Same unwrapping rule with AndroidColorFilter; the argument is handed back rather than the
     * Paint's return value.
     */
    @Override
    public IColorFilter setColorFilter(IColorFilter filter)
    {
        mPaint.setColorFilter(((AndroidColorFilter) filter).getDelegate());
        return filter;
    }

    /**
     * The overload taking an Android Xfermode is chosen by the static type of getDelegate's
     * result.
     */
    @Override
    public IXfermode setXfermode(IXfermode xfermode)
    {
        setXfermode(((AndroidXfermode) xfermode).getDelegate());
        return xfermode;
    }

    /**
     * Reverse of setStrokeJoin, mapping the Android join to the portable value of the same name,
     * so a join set either way reads back the same.
     */
    @Override
    public IPaint.Join getStrokeJoin()
    {
        Paint.Join j = mPaint.getStrokeJoin();
        switch (j)
        {
            case BEVEL:
                return IPaint.Join.BEVEL;
            case MITER:
                return IPaint.Join.MITER;
            case ROUND:
                return IPaint.Join.ROUND;
            default:
                throw new InternalError();
        }
    }

    /**
     * Returns the stored wrapper without inspecting the Paint, so a typeface set through
     * setTypeface(Typeface) does not show up here.
     */
    @Override
    public ITypeface getTypeface()
    {
        return mTypeface;
    }

    /**
     * Returns the AndroidGraphics singleton rather than any per-paint value.
     */
    @Override
    public IGraphics getGraphics()
    {
        return AndroidGraphics.getInstance();
    }

    @Override
    public int getAlpha()
    {
        return mPaint.getAlpha();
    }

    /**
     * destroy does nothing, so this stays false and the paint remains usable after destroy.
     */
    @Override
    public boolean isDestroyed()
    {
        return false;
    }

    @Override
    public void destroy()
    {

    }

    /**
     * Exposes the live Paint for Android canvas calls; edits made to it show through this wrapper.
     */
    public Paint getDelegate()
    {
        return mPaint;
    }
}
