/*
 * Adds a mutable enabled flag to an object property. The flag is kept apart from the value: it is
 * stored and read only here, while value handling stays with the parent class.
 */
package de.brilaro.core.beans.property;

@Deprecated
public class SwitchableObjectProperty<T> extends ObjectProperty<T>
		implements
		SwitchableProperty<T> {
	private boolean enabled;

	/**
	 * The no-argument constructor leaves enabled at its default of false.
	 */
	public SwitchableObjectProperty() {
		super();
	}

	public SwitchableObjectProperty(Object bean, String name,
			boolean pEnabled) {
		super(bean, name);
		this.enabled = pEnabled;
	}

	public SwitchableObjectProperty(Object bean, String name, T value,
			boolean pEnabled) {
		super(bean, name, value);
		this.enabled = pEnabled;
	}

	public SwitchableObjectProperty(T value, boolean pEnabled) {
		super(value);
		this.enabled = pEnabled;
	}

	@Override
	public boolean isEnabled() {
		return this.enabled;
	}

	@Override
	public void setEnabled(boolean pEnabled) {
		this.enabled = pEnabled;
	}

}
