package com.brilaro.wdg;

/**
 * A fraction as stored in EXIF tags, e.g. an exposure time of 1/200.
 */
public final class RationalNumber {
    private final long mNumerator;
    private final long mDenominator;

    public RationalNumber(long numerator, long denominator) {
        mNumerator = numerator;
        mDenominator = denominator;
    }

    public long getNumerator() {
        return mNumerator;
    }

    public long getDenominator() {
        return mDenominator;
    }

    public double doubleValue() {
        return mDenominator == 0 ? 0 : (double) mNumerator / mDenominator;
    }

    /**
     * Parses "n/d", or a decimal number, which is kept with a denominator of 10000.
     *
     * @return the number, or fallback for null or unparsable text
     */
    public static RationalNumber optParse(String text, RationalNumber fallback) {
        if (text == null || text.trim().isEmpty()) {
            return fallback;
        }
        try {
            String t = text.trim();
            int slash = t.indexOf('/');
            if (slash >= 0) {
                return new RationalNumber(Long.parseLong(t.substring(0, slash).trim()), Long.parseLong(t.substring(slash + 1).trim()));
            }
            return new RationalNumber(Math.round(Double.parseDouble(t) * 10000), 10000);
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof RationalNumber)) {
            return false;
        }
        RationalNumber r = (RationalNumber) o;
        return mNumerator == r.mNumerator && mDenominator == r.mDenominator;
    }

    @Override
    public int hashCode() {
        return (int) (mNumerator * 31 + mDenominator);
    }

    @Override
    public String toString() {
        return mNumerator + "/" + mDenominator;
    }
}
