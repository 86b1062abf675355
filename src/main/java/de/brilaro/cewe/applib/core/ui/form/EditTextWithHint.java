package de.brilaro.cewe.applib.core.ui.form;

import android.content.Context;
import android.support.annotation.StringRes;
import android.support.v7.widget.AppCompatEditText;
import android.support.v7.widget.AppCompatTextView;
import android.text.Spanned;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A form field: its name (the hint) as a label above the text, and a secondary hint that the
 * empty text field shows. Errors show at the text field.
 */
public class EditTextWithHint extends LinearLayout implements IErrorSettable {

    protected final TextView mHintText;
    protected final EditText mEditText;

    public EditTextWithHint(Context context) {
        super(context);
        setOrientation(VERTICAL);
        mHintText = new AppCompatTextView(context);
        addView(mHintText);
        mEditText = new AppCompatEditText(context);
        addView(mEditText, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    public void setHint(CharSequence hint) {
        mHintText.setText(hint);
    }

    public void setSecondaryHint(@StringRes int hint) {
        mEditText.setHint(hint);
    }

    public void setText(String text) {
        mEditText.setText(text);
    }

    public void setText(Spanned text) {
        mEditText.setText(text);
    }

    public String getText() {
        return mEditText.getText().toString();
    }

    public void setTextColor(int color) {
        mEditText.setTextColor(color);
    }

    /**
     * A field with a click action is filled by that action: the text field passes its taps on and
     * takes no typing.
     */
    @Override
    public void setOnClickListener(OnClickListener listener) {
        super.setOnClickListener(listener);
        mEditText.setFocusable(listener == null);
        mEditText.setOnClickListener(listener == null ? null : v -> listener.onClick(this));
    }

    /**
     * Null clears the error.
     */
    @Override
    public void setError(CharSequence error) {
        mEditText.setError(error);
    }
}
