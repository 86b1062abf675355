/*
 * Lays out a string as one positioned entry per Unicode code point, then draws it or sums its
 * width, keeping that layout between calls. drawText and measureText both hold the static sLock.
 * They reuse the cached ShapedChar entries when the same String object and paint settings come
 * back, and otherwise rebuild them through updateCache. updateCache turns the text into code
 * points with UTF32Sequence and maps them to glyphs. It lets the static BitmapGlyphStrategy swap
 * typefaces, hides variation selectors, assigns fallback fonts, measures each entry and advances
 * the pen. While drawing, the strategy decides per entry whether it is drawn directly or through
 * the upscaled BitmapGlyph buffer.
 */
package com.brilaro.wdg.skia;

import com.brilaro.wdg.FontStyle;
import com.brilaro.wdg.ITypeface;

import de.brilaro.core.lang.InterruptedRuntimeException;

import java.util.TreeSet;

import org.slf4j.LoggerFactory;

@SuppressWarnings({"unused"})
public final class TextShaper {
    private static final boolean DEBUG = false;
    // Starting capacity of the per-instance buffers; updateCache replaces them with larger ones
    // when a text has more code points.
    private static final int DEFAULT_SIZE = 16;

    // Code point blocks with inclusive bounds that the two range-based strategies treat as bitmap
    // glyphs.
    public static final UnicodeRange[] sBitmapRegions = new UnicodeRange[]{
            new UnicodeRange("Emoticons", 0x1F600, 0x1F64F),
            new UnicodeRange("Regional Indicator Symbols", 0x1F1E6, 0x1F1FF),
            new UnicodeRange("Miscellaneous Symbols and Pictographs", 0x1F300, 0x1F5FF),
            new UnicodeRange("Transport and Map Symbols", 0x1F680, 0x1F6FF), new
            UnicodeRange("Miscellaneous Symbols", 0x2600, 0x26FF),
            new UnicodeRange("Dingbats", 0x2700, 0x27BF), new UnicodeRange("Musical Symbols",
            0x1D100, 0x1D1FF),
            new UnicodeRange("Domino Tiles", 0x1F030, 0x1F09F),
            new UnicodeRange("Mahjong Tiles", 0x1F000, 0x1F02F),
            new UnicodeRange("Playing Cards", 0x1F0A0, 0x1F0FF),

    };
    // Code points in these blocks are laid out as invisible, zero-width entries.
    private static final UnicodeRange[] sVariantSelectors = new UnicodeRange[]{
            new UnicodeRange("Variation Selectors", 0xFE00, 0xFE0F),
            new UnicodeRange("Variation Selectors Supplement block", 0xE0100, 0xE01EF),
    };
    // Shared by all instances. Guarded by sLock, which drawText and measureText also hold.
    private static BitmapGlyphStrategy sStrategy = new StrategyFishyCharacters();
    // Static, so drawing and measuring are serialized across every TextShaper instance and against
    // strategy changes.
    private static final Object sLock = new Object();


    // Parallel buffers indexed by code point position; only the first mCharCount slots hold the
    // current layout.
    private int[] mChars = new int[DEFAULT_SIZE];
    private char[] mGlyphs = new char[DEFAULT_SIZE];
    private ShapedChar[] mShapedChars = new ShapedChar[DEFAULT_SIZE];
    private int mCharCount;
    // Compared by reference, so an equal but distinct String still forces a rebuild.
    private String mCurrentText;
    // Snapshot of the paint used for the last rebuild, compared by paintChanged.
    private float mCurrentX, mCurrentY;
    private float mCurrentTextSize;
    private int mCurrentColor;
    private int mCurrentFlags;
    private ITypeface mCurrentTypeface;
    private final BitmapGlyph mBitmapGlyph;
    // One-element scratch arrays for re-glyphing a single code point under an overridden typeface.
    private final char[] mSingleGlyph;
    private final int[] mSingleChar;


    // The new strategy applies to the next rebuild and to every later draw, but a cached layout is
    // not rebuilt just because the strategy changed.
    public static void setBitmapGlyphStrategy(BitmapGlyphStrategy strategy) {
        synchronized (sLock) {
            sStrategy = strategy;
        }
    }

    TextShaper() {
        for (int r = 0; r < DEFAULT_SIZE; r++) {
            // Entries are preallocated so that texts of up to DEFAULT_SIZE code points never
            // allocate in updateCache.
            mShapedChars[r] = new ShapedChar();
        }

        mBitmapGlyph = new BitmapGlyph();
        mSingleChar = new int[1];
        mSingleGlyph = new char[1];
    }

    public void drawText(Canvas canvas, String text, float x, float y, Paint paint) {
        synchronized (sLock) {
            // Computed before the fields are overwritten below, because afterwards they would
            // always compare equal.
            final boolean isUnequal = !(this.mCurrentText == text && x == this.mCurrentX && y == this.mCurrentY);

            // Empty input returns before the cache is touched, so the previous layout stays valid.
            if (text == null || text.length() == 0) {
                return;
            }

            mCurrentText = text;
            mCurrentX = x;
            mCurrentY = y;

            if (isUnequal || paintChanged(paint)) {
                updateCache(mCurrentText, mCurrentX, mCurrentY, paint);
            }

            for (int r = 0; r < mCharCount; r++) {
                // Checked once per entry, so an interrupt stops drawing partway and leaves the
                // remaining entries undrawn.
                if (Thread.currentThread().isInterrupted()) {
                    throw new InterruptedRuntimeException();
                }

                ShapedChar sc = mShapedChars[r];
                // The strategy is asked at draw time, after the entry's final typeface and pointer
                // were set in updateCache.
                if (sStrategy.drawAsBitmap(sc)) {
                    mBitmapGlyph.draw(canvas, sc);
                } else {
                    sc.draw(canvas);
                }
            }
        }
    }

    public float measureText(String text, Paint paint) {
        synchronized (sLock) {
            float width = 0f;
            // Besides the paint, only identity is checked because the width does not depend on
            // the position.
            final boolean isUnequal = !(this.mCurrentText == text);

            if (text == null || text.length() == 0) {
                return width;
            }

            // Unlike drawText, a cache hit here ignores the position, because widths do not change
            // when the whole line moves.
            mCurrentText = text;

            if (isUnequal || paintChanged(paint)) {
                //the cache is laid out at the origin now
                mCurrentX = 0;
                mCurrentY = 0;
                updateCache(mCurrentText, 0, 0, paint);
            }

            for (int r = 0; r < mCharCount; r++) {
                if (Thread.currentThread().isInterrupted()) {
                    throw new InterruptedRuntimeException();
                }
                ShapedChar sc = mShapedChars[r];
                // Hidden entries have width 0, so for "ab" with widths 7 and 8 the result is 15
                // regardless of any variation selector between them.
                width += sc.mWidth;
            }

            return width;
        }
    }

    private void updateCache(CharSequence text, float x, float y, Paint paint) {
        // The paint snapshot is taken first so paintChanged reports no change on the next call
        // with the same paint.
        mCurrentTextSize = paint.getTextSize();
        mCurrentColor = paint.getColor();
        mCurrentFlags = paint.getFlags();
        mCurrentTypeface = paint.getTypeface();
        //decompose into UTF-32 sequence
        UTF32Sequence seq = UTF32Sequence.fromSequence(text);


        // Counts code points, not chars: "a" followed by an emoji stored as a surrogate pair is 3
        // chars but 2 entries.
        mCharCount = seq.length();
        //always grow and never shrink
        if (mShapedChars.length < mCharCount) {
            // The three buffers are only replaced when too small, so their length can exceed
            // mCharCount.
            mChars = new int[mCharCount];
            mGlyphs = new char[mCharCount];
            mShapedChars = new ShapedChar[mCharCount];
            for (int r = 0; r < mCharCount; r++) {
                mShapedChars[r] = new ShapedChar();
            }
        }

        //copy the code points into the buffer
        seq.toCharArray(mChars);

        //glyphify
        paint.textToGlyphs(mChars, mGlyphs, mCharCount);

        //look for the right typeface and update positions and stuff

        for (int i = 0; i < mCharCount; i++) {
            // Every reused field is reset because the entry may still hold state from a previous,
            // different text.
            final ShapedChar sc = mShapedChars[i];
            sc.mVisible = true;
            sc.mChar[0] = mChars[i];
            sc.mPaint.setFlags(paint.getFlags());
            sc.mPaint.setColor(paint.getColor());
            sc.mPaint.setTextSize(paint.getTextSize());
            sc.mIsFallback = false;

            final ITypeface originalTypeface = paint.getTypeface();
            // The override sees the paint's typeface and this code point; returning the same
            // object keeps the normal glyph path.
            ITypeface typeface = sStrategy.overrideTypeface(originalTypeface, sc.mChar[0]);
            sc.mPaint.setTypeface(typeface);

            //variation selectors are never drawn
            boolean isVariantSelector = false;
            for (UnicodeRange r : sVariantSelectors) {
                if (r.inRange(sc.mChar[0])) {
                    isVariantSelector = true;
                    break;
                }
            }

            // Hidden selectors skip both branches, so they never get a fallback font or a
            // re-glyph.
            if (isVariantSelector) {
                sc.mVisible = false;
            } else if (typeface == originalTypeface) {
                //test if this font supports this glyph
                if (mGlyphs[i] == 0) {
                    sc.mIsFallback = true;
                }
            } else {
                // An overridden typeface needs its own glyph lookup; if it also lacks the glyph,
                // the entry is hidden instead of falling back.
                mSingleChar[0] = sc.mChar[0];
                sc.mPaint.textToGlyphs(mSingleChar, mSingleGlyph, 1);
                mGlyphs[i] = mSingleGlyph[0];

                if (mGlyphs[i] == 0) {
                    sc.mVisible = false;
                }
            }

            if (sc.mIsFallback) {
                // Only reached when the typeface was not overridden, so the style comes from the
                // paint's own typeface; a null result leaves the entry with no typeface.
                sc.mPaint.setTypeface(getFallbackFont(typeface, mChars[i]));
            }

            // A null typeface is recorded as pointer 0, which StrategyFishyCharacters compares
            // against its detected font pointers.
            sc.mTypefacePointer = sc.mPaint.getTypeface() == null ? 0 : getTypefacePointer(
                    (Typeface) sc.mPaint.getTypeface());
            // Measured only after the typeface is final, so the width matches the font that is
            // actually drawn.
            sc.measure();

            sc.mPos[0] = x;
            sc.mPos[1] = y;
            // Pen advance: starting at x = 10 with widths 6 and 9, the entries sit at 10 and 16,
            // and x ends at 25.
            x += sc.mWidth;
        }
    }

    private boolean paintChanged(Paint paint) {
        // The typeface is compared by reference, so an equivalent but distinct typeface object
        // forces a rebuild.
        return paint.getTextSize() != mCurrentTextSize || paint.getColor() != mCurrentColor
                || paint.getFlags() != mCurrentFlags || paint.getTypeface() != mCurrentTypeface;
    }

    private Typeface getFallbackFont(ITypeface typeface, int c) {
        Typeface fallbackFont;
        if (typeface != null) {
            fallbackFont = Typeface.fallbackMatchStyleCharacter(typeface.getFontStyle(), c);
        } else {
            fallbackFont = Typeface.fallbackMatchStyleCharacter(FontStyle.DEFAULT, c);
        }

        if (fallbackFont == null) {
            // A failed lookup is only logged; the null is returned and becomes the entry's
            // typeface.
            LoggerFactory.getLogger(getClass()).warn("failed to get fallback font for {}", c);
        }
        return fallbackFont;
    }

    // overrideTypeface runs once per code point during layout; drawAsBitmap runs once per entry on
    // every draw.
    public interface BitmapGlyphStrategy {
        boolean drawAsBitmap(ShapedChar sc);

        ITypeface overrideTypeface(ITypeface oldTypeface, int c);

    }


    // Draws every entry directly with its own typeface.
    public static class StrategyDefault implements BitmapGlyphStrategy {

        @Override
        public boolean drawAsBitmap(ShapedChar sc) {
            return false;
        }

        @Override
        public ITypeface overrideTypeface(ITypeface oldTypeface, int c) {
            return oldTypeface;
        }
    }

    // For code points in sBitmapRegions, swaps in the given font and draws them through the bitmap
    // buffer.
    public final static class StrategyReplaceUnicodeRangeWithGivenFont implements BitmapGlyphStrategy {
        private final Typeface mFont;

        public StrategyReplaceUnicodeRangeWithGivenFont(Typeface bitmapFont) {
            mFont = bitmapFont;
        }

        @Override
        public boolean drawAsBitmap(ShapedChar sc) {
            for (UnicodeRange r : sBitmapRegions) {
                if (r.inRange(sc.mChar[0])) {
                    return true;
                }
            }
            return false;
        }

        @Override
        public ITypeface overrideTypeface(ITypeface oldTypeface, int c) {
            for (UnicodeRange r : sBitmapRegions) {
                if (r.inRange(c)) {
                    return mFont;
                }
            }

            return oldTypeface;
        }

    }

    // Routes code points in sBitmapRegions through the bitmap buffer but keeps the normal typeface
    // and fallback path.
    public final static class StrategyEntireUnicodeRange implements BitmapGlyphStrategy {

        @Override
        public boolean drawAsBitmap(ShapedChar sc) {
            for (UnicodeRange r : sBitmapRegions) {
                if (r.inRange(sc.mChar[0])) {
                    return true;
                }
            }

            return false;
        }

        @Override
        public ITypeface overrideTypeface(ITypeface oldTypeface, int c) {
            return oldTypeface;
        }

    }

    // Decides by resolved font rather than by code point: an entry goes through the bitmap buffer
    // when its typeface pointer matches a font the fallback lookup chose for emoji.
    public final static class StrategyFishyCharacters implements BitmapGlyphStrategy {

        /**
         * Sorted, duplicate-free pointers collected in the constructor; it runs when TextShaper is
         * initialized, because sStrategy is created in a static field initializer.
         */
        private final long[] sBitmapFonts;

        public StrategyFishyCharacters() {
            //get those mappings
            int[] testChars = new int[]{0x1F600, 0x1F459, 0x1F31F, 0x1F49B};
            TreeSet<Long> r = new TreeSet<>();
            for (int c : testChars) {
                Typeface fallBack = Typeface.fallbackMatchStyleCharacter(FontStyle.DEFAULT, c);
                if (fallBack != null) {
                    long skTypePtr = getTypefacePointer(fallBack);
                    r.add(skTypePtr);
                }
            }

            // Scans code points from 0x1F600 up to, but not including, 0x1F64F to catch every font
            // the fallback lookup picks in that span.
            for (int c = 0x1F600; c < 0x1F64F; c++) {
                Typeface fallBack = Typeface.fallbackMatchStyleCharacter(FontStyle.DEFAULT, c);
                if (fallBack != null) {
                    long skTypePtr = getTypefacePointer(fallBack);
                    r.add(skTypePtr);
                }
            }
            LoggerFactory.getLogger(TextShaper.class).info("detected {} fallback fonts", r.size());

            sBitmapFonts = new long[r.size()];
            int i = 0;
            for (Long l : r) {
                sBitmapFonts[i++] = l.longValue();
            }
        }

        @Override
        public boolean drawAsBitmap(ShapedChar sc) {
            for (long ptr : sBitmapFonts) {
                if (ptr == sc.mTypefacePointer) {
                    return true;
                }
            }

            return false;
        }

        @Override
        public ITypeface overrideTypeface(ITypeface oldTypeface, int c) {
            return oldTypeface;
        }
    }

    // One code point with its own paint, baseline position, width and typeface pointer, filled in
    // by updateCache.
    public static class ShapedChar {
        public final int[] mChar = new int[1];
        public final float[] mPos = new float[2];
        public boolean mVisible;
        public float mWidth;
        public boolean mIsFallback;
        public long mTypefacePointer;
        public final Paint mPaint = new Paint();


        void measure() {
            if (mVisible) {
                // Hidden entries get width 0, so they neither advance the pen nor add to
                // measureText.
                mWidth = mPaint.measureChar(mChar[0]);
            } else {
                mWidth = 0f;
            }
        }

        void draw(Canvas canvas) {
            if (mVisible) {
                canvas.drawPosTextUTF32(mChar, mPos, 1, mPaint);
            }
        }
    }

    public static final class UnicodeRange {
        final String name;
        final int min;
        final int max;

        public UnicodeRange(String name, int min, int max) {
            this.name = name;
            this.min = min;
            this.max = max;
        }

        public final boolean inRange(int c) {
            return min <= c && c <= max;
        }


    }

    // Draws one glyph at mUpscale times its size into a reused offscreen bitmap, then draws that
    // bitmap scaled back down onto the target canvas.
    private static final class BitmapGlyph {
        final float[] mZeroPos = new float[]{0, 0};
        final Paint mPaint = new Paint();
        ImageBitmap mBitmap;
        Canvas mCanvas;
        float mClampFactor;
        float mDestBaseLineHeight;

        final float mUpscale = 3;

        BitmapGlyph() {
            mPaint.setFilterBitmap(true);
        }

        private void drawCharToBuffer(ShapedChar sc) {
            if (sc.mVisible) {
                // With text size 20 the buffer size is 60 and the clamp is 1; with size 100 it
                // becomes 300, clamped to 256, giving a factor of 256/300.
                mDestBaseLineHeight = sc.mPaint.getTextSize() * mUpscale;
                final float maxTexSize = 256;
                final float newTextSize = Math.min(mDestBaseLineHeight, maxTexSize);
                mClampFactor = newTextSize / mDestBaseLineHeight;


                //we have refine with 1/mUpscale later on
                final int width = (int) (sc.mWidth * mUpscale * mClampFactor);
                // The 1.4 factor leaves room below the baseline, which is placed at newTextSize.
                final int height = (int) (1.4f * newTextSize);

                // The bitmap only grows; the old canvas and bitmap are destroyed before being
                // replaced.
                if (mBitmap == null || mBitmap.getWidth() < width || mBitmap.getHeight() < height) {
                    if (mBitmap != null) {
                        mCanvas.destroy();
                        mBitmap.destroy();
                    }

                    mBitmap = ImageBitmap.createBitmap(width, height);
                    mCanvas = new Canvas(mBitmap);
                }
                // Cleared every time because the reused, possibly larger bitmap still holds the
                // previous glyph.
                mBitmap.eraseColor(0);

                final float oldTextSize = sc.mPaint.getTextSize();
                final int oldFlags = sc.mPaint.getFlags();

                // The entry's paint is borrowed temporarily; its size and flags are restored below
                // so later measuring and direct drawing are unaffected.
                sc.mPaint.setTextSize(newTextSize);
                sc.mPaint.setSubpixelText(true);
                sc.mPaint.setAntiAlias(true);

                mZeroPos[1] = newTextSize;
                mCanvas.drawPosTextUTF32(sc.mChar, mZeroPos, 1, sc.mPaint);

                sc.mPaint.setTextSize(oldTextSize);
                sc.mPaint.setFlags(oldFlags);

            }
        }

        void draw(Canvas canvas, ShapedChar sc) {
            if (sc.mVisible) {
                drawCharToBuffer(sc);
                canvas.save();
                float f = mClampFactor * mUpscale;
                // With size 20 the factor is 3, and an entry at (10, 50) is drawn at (30, 150 - 60
                // = 90) in scaled space. The buffer's baseline at 60 then lands at 150, which is
                // 50 after scaling.
                canvas.scale(1 / f, 1 / f);

                canvas.drawBitmap(mBitmap, sc.mPos[0] * f, sc.mPos[1] * f -
                        (mDestBaseLineHeight * mClampFactor), mPaint);
                canvas.restore();
            }
        }

    }


    /**
     * @return the address of SkTypeface
     */
    public static long getTypefacePointer(Typeface typeface) {
        // The value serves as an identity key when typefaces are compared by pointer.
        return typeface.getSkTypeface();
    }


}
