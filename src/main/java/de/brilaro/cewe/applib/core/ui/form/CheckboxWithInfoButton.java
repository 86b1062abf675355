/*
 * Puts a checkbox and an info button in one centred horizontal row inside a frame, and passes the
 * checked state, label and enabled state on to the inner views. The info button stays hidden until
 * a click listener is set. Each change of the checked state runs an optional action kept in a
 * field, so that action can be swapped or removed at any time.
 */
package de.brilaro.cewe.applib.core.ui.form;

import android.content.Context;
import android.graphics.Color;
import android.support.annotation.Nullable;
import android.support.v7.widget.AppCompatCheckBox;
import android.support.v7.widget.AppCompatImageButton;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import de.brilaro.cewe.applib.core.R;

/**
 * A CheckBox with its label and, once a listener is set, an info button beside it that explains
 * the option.
 */
public class CheckboxWithInfoButton extends FrameLayout implements ICheckBox {

    private final CheckBox mCheckBox;
    private final ImageButton mInfoButton;
    private Runnable mCheckedChangedAction;

    public CheckboxWithInfoButton(Context context) {
        this(context, null);
    }

    public CheckboxWithInfoButton(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);

        LinearLayout layout = new LinearLayout(context);
        layout.setGravity(Gravity.CENTER_VERTICAL);

        mCheckBox = new AppCompatCheckBox(context);
        // The field is read on every change, so setCheckedChangedAction takes effect at once. A
        // setChecked call from code that changes the value runs the action too.
        mCheckBox.setOnCheckedChangeListener((cb, checked) -> {
            if (mCheckedChangedAction != null) {
                mCheckedChangedAction.run();
            }
        });
        // Width 0 with weight 1 gives the checkbox all the width the button leaves, which keeps
        // the button at the right end.
        layout.addView(mCheckBox, new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));

        mInfoButton = new AppCompatImageButton(context);
        mInfoButton.setImageResource(R.drawable.icon_info);
        mInfoButton.setBackgroundColor(Color.TRANSPARENT);
        // GONE takes no space, so the checkbox spans the whole row until setInfoButtonListener
        // shows the button.
        mInfoButton.setVisibility(GONE);
        layout.addView(mInfoButton, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

        addView(layout);
    }

    public void setHint(CharSequence hint) {
        mCheckBox.setText(hint);
    }

    /**
     * Shows the info button; a tap on it calls the listener.
     */
    public void setInfoButtonListener(OnClickListener listener) {
        mInfoButton.setOnClickListener(listener);
        mInfoButton.setVisibility(VISIBLE);
    }

    /**
     * Set action which is called if the CheckBox value is changed (null removes it).
     */
    public void setCheckedChangedAction(@Nullable Runnable runnable) {
        mCheckedChangedAction = runnable;
    }

    @Override
    public boolean isChecked() {
        return mCheckBox.isChecked();
    }

    @Override
    public void setChecked(boolean checked) {
        mCheckBox.setChecked(checked);
    }

    /**
     * Both inner views are set as well, because disabling the frame alone leaves its children
     * tappable.
     */
    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        mCheckBox.setEnabled(enabled);
        mInfoButton.setEnabled(enabled);
    }
}
