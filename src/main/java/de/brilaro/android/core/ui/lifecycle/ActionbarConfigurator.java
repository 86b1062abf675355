package de.brilaro.android.core.ui.lifecycle;

import android.app.Activity;

/**
 * does some basic configuration
 *
 */
public interface ActionbarConfigurator
{
	/**
	 * Implementations apply their action bar setup to the given activity.
	 */
	public void applyConfiguration(Activity activity);
}
