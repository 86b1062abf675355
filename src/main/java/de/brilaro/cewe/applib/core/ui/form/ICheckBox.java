package de.brilaro.cewe.applib.core.ui.form;

/**
 * A form element with a checked state.
 */
public interface ICheckBox {
    boolean isChecked();

    void setChecked(boolean checked);
}
