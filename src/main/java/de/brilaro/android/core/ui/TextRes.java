package de.brilaro.android.core.ui;

import android.content.Context;

/**
 * A text given either directly or as a string resource, resolved when a context is at hand.
 */
public final class TextRes {
    private final CharSequence mText;
    private final int mResId;

    private TextRes(CharSequence text, int resId) {
        mText = text;
        mResId = resId;
    }

    public static TextRes from(int resId) {
        return new TextRes(null, resId);
    }

    public static TextRes from(CharSequence text) {
        return new TextRes(text, 0);
    }

    public CharSequence getText(Context context) {
        return mText != null ? mText : context.getText(mResId);
    }

    @Override
    public String toString() {
        return mText != null ? mText.toString() : "@" + mResId;
    }
}
