/*
 * Animation that moves one float linearly from a start to an end value and stores it as the
 * transformation's alpha, changing neither bounds nor matrix. The range can be replaced or swapped
 * without restarting.
 */
package de.brilaro.android.core.ui.animation;

import android.view.animation.Animation;
import android.view.animation.Transformation;

public class AnimationAlpha extends Animation {

  private float mToAlpha, mFromAlpha;
  private boolean mInverted = false;

  public AnimationAlpha(float from, float to) {
    mFromAlpha = from;
    mToAlpha = to;
    // Initializing with zero sizes lets the animation be sampled without being attached to a view.
    initialize(0, 0, 0, 0);
  }

  public void set(float from, float to) {
    mFromAlpha = from;
    mToAlpha = to;
  }

  public float getFromAlpha() {
    return mFromAlpha;
  }

  public float getToAlpha() {
    return mToAlpha;
  }

  public void invert() {
    float tmp = mToAlpha;
    mToAlpha = mFromAlpha;
    mFromAlpha = tmp;
    // Tracks the swap so that two inverts restore the original orientation.
    mInverted = !mInverted;
  }

  public boolean isInverted() {
    return mInverted;
  }


  @Override
  protected void applyTransformation(float interpolatedTime, Transformation trans) {
    float alpha = mFromAlpha;
    // With from 0, to 200 and an interpolated time of 0.25, the alpha is 50.
    trans.setAlpha(alpha + ((mToAlpha - mFromAlpha) * interpolatedTime));
  }


  @Override
  public boolean willChangeBounds() {
    return false;
  }

  @Override
  public boolean willChangeTransformationMatrix() {
    return false;
  }


}
