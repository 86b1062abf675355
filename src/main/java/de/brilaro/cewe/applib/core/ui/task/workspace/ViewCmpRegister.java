/*
 * A registration form for the photo cloud, whose fields and buttons are added in a fixed order in
 * the constructor. formValidates checks the input locally and marks each faulty field.
 * markInvalidFields marks the fields that the cloud's answer names and calls the error listener
 * for any other answer. The getters trim the text of every field except the password. The terms,
 * privacy and register buttons do nothing until their listeners are set from outside.
 */
package de.brilaro.cewe.applib.core.ui.task.workspace;

import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import de.brilaro.android.core.ui.UIProperties;
import de.brilaro.cewe.applib.core.R;
import de.brilaro.cewe.applib.core.sources.SourceCWCloud;
import de.brilaro.cewe.applib.core.ui.UIController;

import java.util.Locale;

/**
 * The registration form of the photo cloud: salutation, name, e-mail and password, links to the
 * terms and the privacy policy, and the register button.
 */
public class ViewCmpRegister extends LinearLayout {

    /** The shortest password the cloud accepts. */
    static final int MIN_PASSWORD_LENGTH = 8;

    /**
     * The language is fixed when the form is built and isn't changed afterwards.
     */
    private final String mLanguageTag;
    private final EditText mSalutation;
    private final EditText mFirstName;
    private final EditText mLastName;
    private final EditText mEmail;
    private final EditText mPassword;
    private final Button mAgb;
    private final Button mPrivacy;
    private final Button mRegister;
    /**
     * May be null; the unhandled answers in markInvalidFields then mark nothing.
     */
    private Runnable mOnError;

    /**
     * @param languageTag the language of the account's texts, or null for the device's language
     */
    public ViewCmpRegister(UIController controller, String languageTag) {
        super(controller.getContext());
        // For example, with a null tag on a device set to German (Germany), this gives "de-DE".
        mLanguageTag = languageTag != null ? languageTag : Locale.getDefault().toLanguageTag();
        setOrientation(VERTICAL);
        int padding = UIProperties.GetPadding();
        setPadding(3 * padding, 3 * padding, 3 * padding, padding);
        // addField combines the variation with TYPE_CLASS_TEXT.
        mSalutation = addField(R.string.checkout_cmp_salutation, InputType.TYPE_TEXT_VARIATION_PERSON_NAME);
        mFirstName = addField(R.string.checkout_address_first_name, InputType.TYPE_TEXT_VARIATION_PERSON_NAME);
        mLastName = addField(R.string.checkout_address_last_name, InputType.TYPE_TEXT_VARIATION_PERSON_NAME);
        mEmail = addField(R.string.form_register_entermail, InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        mPassword = addField(R.string.checkout_login_password, InputType.TYPE_TEXT_VARIATION_PASSWORD);
        mAgb = addButton(R.string.tabs_agb);
        mPrivacy = addButton(R.string.tabs_privacy_policy);
        mRegister = addButton(R.string.checkout_cmp_register);
    }

    private EditText addField(int hint, int variation) {
        EditText field = new EditText(getContext());
        field.setHint(hint);
        field.setSingleLine(true);
        field.setInputType(InputType.TYPE_CLASS_TEXT | variation);
        addView(field, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        return field;
    }

    private Button addButton(int text) {
        Button button = new Button(getContext());
        button.setText(text);
        addView(button, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        return button;
    }

    public void setAGBViewListener(View.OnClickListener listener) {
        mAgb.setOnClickListener(listener);
    }

    public void setPrivacyViewListener(View.OnClickListener listener) {
        mPrivacy.setOnClickListener(listener);
    }

    public void setRegisterButtonListener(View.OnClickListener listener) {
        mRegister.setOnClickListener(listener);
    }

    /**
     * What closes the registration after an error that the form can't recover from.
     */
    public void setOnErrorListener(Runnable onError) {
        mOnError = onError;
    }

    /**
     * True when every field is filled, the e-mail looks like one and the password is long
     * enough; otherwise the faulty fields are marked.
     */
    public boolean formValidates() {
        boolean valid = true;
        // Every field is checked without stopping at the first fault, so all faulty fields are
        // marked at once.
        for (EditText field : new EditText[]{mSalutation, mFirstName, mLastName}) {
            if (text(field).isEmpty()) {
                field.setError(getContext().getString(R.string.checkout_address_incomplete));
                valid = false;
            }
        }
        // Only the "@" is checked: "a@" passes, while "" and "a.b" fail.
        if (!getEmail().contains("@")) {
            mEmail.setError(getContext().getString(R.string.login_mail_invalid));
            valid = false;
        }
        // The untrimmed length counts, spaces included: "1234567" fails and "12345678" passes.
        if (getPassword().length() < MIN_PASSWORD_LENGTH) {
            mPassword.setError(getContext().getString(R.string.cmp_password_too_short));
            valid = false;
        }
        return valid;
    }

    /**
     * Marks the fields that the cloud refused.
     */
    public void markInvalidFields(SourceCWCloud.DlgType[] types) {
        // Each type sets its own mark. When two types hit the same field, the later message
        // replaces the earlier one; for example, LOGIN_ALREADY_TAKEN followed by EMAIL_INVALID
        // leaves the invalid e-mail message.
        for (SourceCWCloud.DlgType type : types) {
            switch (type) {
                case LOGIN_ALREADY_TAKEN:
                    mEmail.setError(getContext().getString(R.string.cmp_login_already_taken));
                    break;
                case EMAIL_INVALID:
                    mEmail.setError(getContext().getString(R.string.login_mail_invalid));
                    break;
                case PASSWORD_TOO_WEAK:
                    mPassword.setError(getContext().getString(R.string.cmp_password_too_short));
                    break;
                case NICKNAME_ALREADY_TAKEN:
                    // The cloud's nickname refusal is shown on the last name field.
                    mLastName.setError(getContext().getString(R.string.cmp_nickname_already_taken));
                    break;
                default:
                    // This runs once for each type that isn't handled above.
                    if (mOnError != null) {
                        mOnError.run();
                    }
            }
        }
    }

    /**
     * Used by every getter except the password getter, and by the empty-field check.
     */
    private static String text(EditText field) {
        return field.getText().toString().trim();
    }

    public String getSelectedLanguageTag() {
        return mLanguageTag;
    }

    public String getSelectedSalutation() {
        return text(mSalutation);
    }

    public String getFirstName() {
        return text(mFirstName);
    }

    public String getLastName() {
        return text(mLastName);
    }

    public String getEmail() {
        return text(mEmail);
    }

    public void setEmail(String email) {
        mEmail.setText(email == null ? "" : email);
    }

    public String getPassword() {
        // Not trimmed, the same as in the length check of formValidates.
        return mPassword.getText().toString();
    }

    public void setPassword(String password) {
        // A null value empties the field.
        mPassword.setText(password == null ? "" : password);
    }
}
