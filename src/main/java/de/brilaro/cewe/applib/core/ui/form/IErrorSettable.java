package de.brilaro.cewe.applib.core.ui.form;

/**
 * A form element that can show an error (null clears it).
 */
public interface IErrorSettable {
    void setError(CharSequence error);
}
