package de.brilaro.cewe.applib.core.ui.form;

import android.content.Context;
import android.support.annotation.Nullable;
import android.support.design.widget.TextInputEditText;
import android.support.design.widget.TextInputLayout;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.widget.EditText;
import android.widget.TextView;

/**
 * A text field whose hint (android:hint) stays above it as its label, with room for an error
 * below. The input type (android:inputType) applies to the field.
 */
public class TextInputWithHint extends TextInputLayout implements IErrorSettable {

    private final EditText mEditText;

    public TextInputWithHint(Context context) {
        this(context, null);
    }

    public TextInputWithHint(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        mEditText = new TextInputEditText(getContext());
        if (attrs != null) {
            int inputType = attrs.getAttributeIntValue("http://schemas.android.com/apk/res/android", "inputType", -1);
            if (inputType != -1) {
                mEditText.setInputType(inputType);
            }
        }
        addView(mEditText, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    /**
     * @return the entered text
     */
    public String getText() {
        return mEditText.getText().toString();
    }

    public void setText(String text) {
        mEditText.setText(text);
    }

    /**
     * Shows the message below the field; null clears it.
     */
    @Override
    public void setError(@Nullable CharSequence error) {
        super.setError(error);
        setErrorEnabled(error != null);
    }

    public void setOnEditorActionListener(TextView.OnEditorActionListener listener) {
        mEditText.setOnEditorActionListener(listener);
    }

    public void addTextChangedListener(TextWatcher watcher) {
        mEditText.addTextChangedListener(watcher);
    }

    @Override
    public boolean requestFocus(int direction, android.graphics.Rect previouslyFocusedRect) {
        return mEditText.requestFocus(direction, previouslyFocusedRect);
    }
}
