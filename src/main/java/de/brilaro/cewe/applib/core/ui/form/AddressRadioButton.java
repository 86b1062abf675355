/*
 * Lays out a radio button beside a vertical column that holds a multiline description and an
 * optional checkbox. Setting an address fills the description from its street, zip and city.
 * Toggling the checkbox writes the trusted flag back into that AddressRecommendation. The checkbox
 * stays hidden until a hint is set. Its red error background is restored to the captured default
 * whenever the checkbox toggles or setChecked or setEnabled is called.
 */
package de.brilaro.cewe.applib.core.ui.form;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.support.v4.widget.CompoundButtonCompat;
import android.support.v7.widget.AppCompatCheckBox;
import android.support.v7.widget.AppCompatRadioButton;
import android.text.method.MovementMethod;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import de.brilaro.android.core.ui.UIProperties;
import de.brilaro.cewe.applib.core.R;

/**
 * Radiobutton with a longer and multiline description text.
 * <p>
 * Also covers the special case of an adress with the option to trust the address.
 */
public class AddressRadioButton extends LinearLayout {

    private RadioButton mRadioButton;
    private TextView mDescription;
    private CheckBox mCheckBox;

    /**
     * Stays null until setAddressData is called; the checkbox listener skips the write-back while
     * it is null.
     */
    private DialogAddressRecommendations.AddressRecommendation mAddressData;

    private Drawable mDefaultButtonDrawable;
    private Drawable mDefaultCheckboxBackground;

    public AddressRadioButton(Context context) {
        super(context);

        // Used on the left, right and bottom of the description.
        int safetyMargin = UIProperties.GetPadding();
        setOrientation(HORIZONTAL);
        mRadioButton = new AppCompatRadioButton(context);
        addView(mRadioButton);

        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(VERTICAL);

        mDescription = new TextView(context);
        mDescription.setTextColor(context.getResources().getColor(de.brilaro.cewe.applib.core.R.color.dialog_description_color));
        mDescription.setPadding(safetyMargin, 0, safetyMargin, safetyMargin);
        layout.addView(mDescription);

        mCheckBox = new AppCompatCheckBox(context);
        layout.addView(mCheckBox);

        // Any toggle clears the error highlight, so an error shows only until the user reacts to
        // it.
        mCheckBox.setOnCheckedChangeListener((compoundButton, isChecked) -> {
            if (mAddressData != null) {
                mAddressData.setTrusted(isChecked);
            }
            setCheckBoxToNormal();
        });
        mCheckBox.setVisibility(GONE);
        // These defaults are captured before any error color is applied or the drawable is hidden,
        // so setCheckBoxToNormal and showRadioButtonDrawable can restore them.
        mDefaultCheckboxBackground = mCheckBox.getBackground();
        mDefaultButtonDrawable = CompoundButtonCompat.getButtonDrawable(mRadioButton);

        addView(layout);

        // The description sits outside the radio button, so taps on it are forwarded to select the
        // button.
        mDescription.setOnClickListener(view -> {
            mRadioButton.setChecked(true);
        });
    }

    public void setText(String text) {
        mDescription.setText(text);
    }

    /**
     * Applies to the radio button's own text, not to the description view.
     */
    public void setMovementMethod(MovementMethod movementMethod) {
        mRadioButton.setMovementMethod(movementMethod);
    }

    public void setOnCheckedChangeListener(CompoundButton.OnCheckedChangeListener onCheckedChangeListener) {
        mRadioButton.setOnCheckedChangeListener(onCheckedChangeListener);
    }

    /**
     * Shows the default radio button drawable (true) or hides it and indents the button instead (false).
     */
    public void showRadioButtonDrawable(boolean showRadioButton) {
        if (!showRadioButton) {
            mRadioButton.setButtonDrawable(R.color.transparent);
            // setPadding takes raw pixels, and 31 is not converted from dip, so the indent varies
            // with screen density.
            mRadioButton.setPadding(31, 0, 0, 0);
        } else {
            mRadioButton.setButtonDrawable(mDefaultButtonDrawable);
            mRadioButton.setPadding(0, 0, 0, 0);
        }
    }

    public void setSingleLine(boolean singleLine) {
        mRadioButton.setSingleLine(singleLine);
    }

    /**
     * The trust checkbox is usable only for the selected address: checking enables it, unchecking
     * disables it, and any error highlight is cleared either way.
     */
    public void setChecked(boolean checked) {
        mRadioButton.setChecked(checked);
        mCheckBox.setEnabled(checked);
        setCheckBoxToNormal();
    }

    public boolean isChecked() {
        return mRadioButton.isChecked();
    }

    public void setCheckBoxHint(String hint) {
        // Setting a hint is the only thing that makes the checkbox visible, since it starts GONE.
        mCheckBox.setVisibility(VISIBLE);
        mCheckBox.setHint(hint);
    }

    @Override
    public void setEnabled(boolean enabled) {
        mRadioButton.setEnabled(enabled);
        mCheckBox.setEnabled(enabled);
        setCheckBoxToNormal();
        super.setEnabled(enabled);
    }

    public DialogAddressRecommendations.AddressRecommendation getAddressData() {
        return mAddressData;
    }

    /**
     * adressData is dereferenced, so it must not be null. For example, street "Main 1", zip
     * "12345" and city "Town" display as "Main 1" on one line and "12345 Town" on the next.
     */
    public void setAddressData(DialogAddressRecommendations.AddressRecommendation adressData) {
        mAddressData = adressData;
        setText(adressData.getStreet() + "\n" + adressData.getZip() + " " + adressData.getCity());
    }

    /**
     * Changes the CheckBox to red.
     */
    public void setCheckBoxToError() {
        // Alpha 150 of 255 gives a translucent red. It stays until the next toggle or call to
        // setChecked or setEnabled.
        mCheckBox.setBackgroundColor(Color.argb(150, 255, 51, 51));
    }


    private void setCheckBoxToNormal() {
        mCheckBox.setBackground(mDefaultCheckboxBackground);
    }
}
