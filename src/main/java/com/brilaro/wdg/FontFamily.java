package com.brilaro.wdg;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * All typefaces of one family name which a font manager knows, in the styles they were imported
 * with.
 */
public class FontFamily {
    private final String mName;
    private final List<WrappedTypeface> mTypefaces = new ArrayList<>();

    public FontFamily(String name) {
        mName = name;
    }

    public String getName() {
        return mName;
    }

    synchronized void add(WrappedTypeface typeface) {
        mTypefaces.add(typeface);
    }

    public synchronized List<WrappedTypeface> getTypefaces() {
        return Collections.unmodifiableList(new ArrayList<>(mTypefaces));
    }

    /**
     * @return the typeface with the same slant and the nearest weight, else the nearest weight of
     * any slant; null if the family is empty
     */
    public synchronized ITypeface getTypeface(FontStyle.Weight weight, FontStyle.Slant slant) {
        WrappedTypeface best = null;
        int bestScore = Integer.MAX_VALUE;
        for (WrappedTypeface t : mTypefaces) {
            FontStyle s = t.getFontStyle();
            int score = Math.abs(s.getWeight().getValue() - weight.getValue()) + (s.getSlant() == slant ? 0 : 10000);
            if (score < bestScore) {
                bestScore = score;
                best = t;
            }
        }
        return best;
    }

    /**
     * A typeface of a font manager: the platform's own typeface object together with the
     * renderer typeface loaded from the same font file.
     */
    public static class WrappedTypeface implements ITypeface {
        private final Object mPlatformTypeface;
        private final ITypeface mHiddenTypeface;

        public WrappedTypeface(Object platformTypeface, ITypeface hiddenTypeface) {
            mPlatformTypeface = platformTypeface;
            mHiddenTypeface = hiddenTypeface;
        }

        public Object getPlatformTypeface() {
            return mPlatformTypeface;
        }

        public ITypeface getHiddenTypeface() {
            return mHiddenTypeface;
        }

        @Override
        public String getFamilyName() {
            return mHiddenTypeface.getFamilyName();
        }

        @Override
        public FontStyle getFontStyle() {
            return mHiddenTypeface.getFontStyle();
        }

        @Override
        public Map<Locale, String> getFamilyNames() {
            return mHiddenTypeface.getFamilyNames();
        }
    }
}
