package com.brilaro.wdg.skia;

/**
 * UTF32Sequence is a facade which skimms through a CharSequence and produces a stream of
 * Unicode code points/code units
 */
@SuppressWarnings({"WeakerAccess", "unused"})
public class UTF32Sequence {
    private final int mUTF32Count;
    private final CharSequence mSeq;
    private final int mSeqOffset;
    private final int mSeqLength;

    // The length is counted once here. charAt and length rely on it.
    private UTF32Sequence(CharSequence seq) {
        this.mSeq = seq;
        this.mSeqOffset = 0;
        this.mSeqLength = seq.length();
        mUTF32Count = countCodePoints();
    }

    public static UTF32Sequence fromString(String text) {
        return new UTF32Sequence(text);
    }

    public static UTF32Sequence fromSequence(CharSequence text) {
        return new UTF32Sequence(text);
    }

    // A surrogate pair counts once. A high surrogate followed by any other char counts as two code
    // points, and a high surrogate at the end counts as one.
    private int countCodePoints() {
        final int endIndex = mSeqLength;
        final int beginIndex = mSeqOffset;
        int count = 0;
        for (int i = beginIndex; i < endIndex; ) {
            if (isHighSurrogate(mSeq.charAt(i++))) {// a possible surrogate pair
                if (i < endIndex) {
                    if (isLowSurrogate(mSeq.charAt(i))) {
                        ++i; // surrogate pair
                    }
                }
            }
            ++count;
        }
        return count;
    }


    /**
     * Returns the code point at the specified code point index in this range.
     *
     * @param index the zero-based index of the desired code point.
     * @return the code point at the specified index.
     * @throws IndexOutOfBoundsException if {@code index < 0} or {@code index >= length()}.
     */
    public int charAt(int index) {
        // The index is in code points, not chars.
        if (index >= mUTF32Count || index < 0)
            throw new IndexOutOfBoundsException(index + " from " + mUTF32Count);

        // the index in s with the requested character in the sequence
        int idx = offsetByCodePoints(mSeq, mSeqOffset, index);

        char c = mSeq.charAt(idx);

        //only last char
        if (idx == mSeqLength - 1)
            return c;

        //check surrogates
        char cc = mSeq.charAt(idx + 1);
        if (isSurrogatePair(c, cc)) {
            return toCodePoint(c, cc);
        }

        // Unpaired surrogates are returned as their raw char value.
        return c;
    }

    public int[] toCharArray() {
        int[] arr = new int[mUTF32Count];
        for (int i = 0; i < mUTF32Count; i++) {
            arr[i] = charAt(i);
        }
        return arr;
    }

    // Writes at most arr.length code points and returns how many were written. Entries beyond that
    // are left untouched.
    public int toCharArray(int[] arr) {
        int max = Math.min(arr.length, mUTF32Count);
        for (int i = 0; i < max; i++) {
            arr[i] = charAt(i);
        }

        return max;
    }


    /**
     * Returns the length of this character sequence.
     *
     * @return The number of code points in this character sequence.
     */
    public int length() {
        return mUTF32Count;
    }

    @Override
    public String toString() {
        return mSeq.toString();
    }

    /**
     * Calculates the index in the CharSequence which is offset <code>codePointOffset</code> code
     * points from <code>index</code>.
     *
     * @param seq             a CharSequence
     * @param index           the start index for the calculation
     * @param codePointOffset the number of code points to count
     * @return the index of the resulting code point
     * @throws NullPointerException           if <code>seq</code> is null
     * @throws IndexOutOfBoundsException      if <code>index</code> is not within the bounds of
     *                                        <code>seq</code> or the position <code>&lt;index
     *                                        +codePointOffset or &gt;index+codePointOffset</code> does
     *                                        not exist in <code>seq</code>
     * @see Character#codePointCount(CharSequence, int, int)
     * @see Character#codePointBefore(CharSequence, int)
     * @see Character#codePointAt(CharSequence, int)
     */
    public static int offsetByCodePoints(CharSequence seq, int index,
                                         int codePointOffset) {
        if (seq == null) {
            throw new NullPointerException("seq == null");
        }

        final int length = seq.length();
        if (index < 0 || index > length) {
            throw new IndexOutOfBoundsException();
        }

        // For "a", a surrogate pair, then "b", an offset of 2 from index 0 returns index 3.
        if (codePointOffset == 0) {
            return index;
        } else if (codePointOffset > 0) {
            while (codePointOffset > 0) {
                codePointOffset -= 1;
                if (index >= length) {
                    throw new IndexOutOfBoundsException();
                }
                if (isHighSurrogate(seq.charAt(index++))) { // a possible
                    // surrogate pair
                    if (index < length) {
                        if (isLowSurrogate(seq.charAt(index))) {
                            ++index; // surrogate pair
                        }
                    }
                }
            }
            return index;
        } else {
            // For a negative offset the loop walks backward, and a low surrogate preceded by a
            // high surrogate counts as one step.
            int counter = -codePointOffset;
            while (counter > 0) {
                counter -= 1;
                if (--index < 0) {
                    throw new IndexOutOfBoundsException();
                }
                if (isLowSurrogate(seq.charAt(index))) {
                    // a possible surrogate pair
                    if (index > 0) {
                        if (isHighSurrogate(seq.charAt(index - 1))) {
                            --index; // surrogate pair
                        }
                    }
                }
            }
            return index;
        }
    }

    public static boolean isSurrogatePair(char highSurrogate, char lowSurrogate) {
        return isHighSurrogate(highSurrogate) && isLowSurrogate(lowSurrogate);
    }

    public static final char MAX_SURROGATE = Character.MAX_SURROGATE;
    public static final char MIN_SURROGATE = Character.MIN_SURROGATE;
    public static final char MAX_LOW_SURROGATE = Character.MAX_LOW_SURROGATE;
    public static final char MIN_LOW_SURROGATE = Character.MIN_LOW_SURROGATE;
    public static final char MAX_HIGH_SURROGATE = Character.MAX_HIGH_SURROGATE;
    public static final char MIN_HIGH_SURROGATE = Character.MIN_HIGH_SURROGATE;

    public static boolean isHighSurrogate(char c) {
        return Character.isHighSurrogate(c);
    }

    public static boolean isLowSurrogate(char c) {
        return Character.isLowSurrogate(c);
    }

    public static boolean isSurrogate(char c) {
        return Character.isSurrogate(c);
    }

    public static int toCodePoint(char high, char low) {
        return Character.toCodePoint(high, low);
    }

}
