/*
 * Builds the button's text from two parts kept in fields: a bold title and a description. setTitle
 * and setText each store their part and call compose, which joins them into one spannable and
 * hands it to the base setText. The mComposing flag lets that inner call pass through instead of
 * being taken as a new description.
 */
package de.brilaro.cewe.applib.core.ui.views;

import android.content.Context;
import android.graphics.Typeface;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.widget.RadioButton;

/**
 * A radio button whose text has a bold title line above it.
 */
public class RadioButtonWithTitle extends RadioButton {
    private CharSequence mTitle;
    private CharSequence mDescription;
    /**
     * True only while compose calls the base setText, so the override does not overwrite
     * mDescription with the joined text and recurse.
     */
    private boolean      mComposing;

    public RadioButtonWithTitle(Context context) {
        super(context);
    }

    public void setTitle(CharSequence title) {
        mTitle = title;
        compose(BufferType.NORMAL);
    }

    @Override
    public void setText(CharSequence text, BufferType type) {
        if (mComposing) {
            super.setText(text, type);
            return;
        }
        mDescription = text;
        compose(type);
    }

    private void compose(BufferType type) {
        SpannableStringBuilder b = new SpannableStringBuilder();
        if (mTitle != null && mTitle.length() > 0) {
            b.append(mTitle);
            b.setSpan(new StyleSpan(Typeface.BOLD), 0, b.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            // The newline goes in only when both parts are non-empty; e.g. title "A" with
            // description "" yields just a bold "A".
            if (mDescription != null && mDescription.length() > 0) {
                b.append('\n');
            }
        }
        if (mDescription != null) {
            b.append(mDescription);
        }
        mComposing = true;
        try {
            super.setText(b, type == null ? BufferType.NORMAL : type);
        } finally {
            // Reset in finally so an exception from the base setText does not leave later setText
            // calls bypassing mDescription.
            mComposing = false;
        }
    }
}
