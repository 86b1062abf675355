package de.brilaro.cewe.applib.core.ui.form;

import android.content.Context;
import android.widget.LinearLayout;

/**
 * Base of the app's input forms.
 */
public abstract class BaseFormView extends LinearLayout {

    /**
     * What an e-mail address entered in a form must match: a local part, "@", and a domain with a
     * top level of at least two letters, e.g. "anna.m+fotos@example.co.uk".
     */
    public static final String EMAIL_VALIDATION_REGEX = "[A-Za-z0-9._%+-]+@[A-Za-z0-9-]+(\\.[A-Za-z0-9-]+)*\\.[A-Za-z]{2,}";

    public BaseFormView(Context context) {
        super(context);
    }
}
