/*
 * A property that carries an enabled flag which can be read and switched.
 */
package de.brilaro.core.beans.property;

@Deprecated
public interface SwitchableProperty<T> extends Property<T> {
	boolean isEnabled();

	void setEnabled(boolean enable);
}
