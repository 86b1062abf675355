/*
 * Callback contract that receives an orientation value whenever it changes.
 */
package de.brilaro.android.core.sensor;

public interface OrientationEventListener {
    public void onOrientationChanged(int orientation);
}
