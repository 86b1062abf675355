/*
 * Animation that linearly interpolates X and Y translation and X and Y scale between start and end
 * values. The results are written into the transformation matrix as a scale followed by a
 * translation. The eight values can be replaced through set without recreating the animation. Any
 * pair whose start and end are equal keeps its start value unchanged.
 */
package de.brilaro.android.core.ui.animation;

import android.graphics.Matrix;
import android.view.animation.Animation;
import android.view.animation.Transformation;

public class AnimationScaleTrans extends Animation {

  private float m_fromXDelta;
  private float m_toXDelta;
  private float m_fromYDelta;
  private float m_toYDelta;
  private float m_fromXScale;
  private float m_toXScale;
  private float m_fromYScale;
  private float m_toYScale;

  public AnimationScaleTrans(float fromXDelta, float toXDelta, float fromYDelta, float toYDelta, float fromXScale,
                             float toXScale, float fromYScale, float toYScale) {
    m_fromXDelta = fromXDelta;
    m_toXDelta = toXDelta;
    m_fromYDelta = fromYDelta;
    m_toYDelta = toYDelta;
    m_fromXScale = fromXScale;
    m_toXScale = toXScale;
    m_fromYScale = fromYScale;
    m_toYScale = toYScale;
  }


  /**
   * Replaces all eight values at once. It takes effect on the next frame and does not restart
   * timing.
   */
  public void set(float fromXDelta, float toXDelta, float fromYDelta, float toYDelta, float fromXScale,
                  float toXScale, float fromYScale, float toYScale) {
    m_fromXDelta = fromXDelta;
    m_toXDelta = toXDelta;
    m_fromYDelta = fromYDelta;
    m_toYDelta = toYDelta;
    m_fromXScale = fromXScale;
    m_toXScale = toXScale;
    m_fromYScale = fromYScale;
    m_toYScale = toYScale;
  }


  @Override
  protected void applyTransformation(float interpolatedTime, Transformation transformation) {
    // nur was sich ändert muß eingesetzt werden
    float newXDelta = m_fromXDelta;
    float newYDelta = m_fromYDelta;
    float newXScale = m_fromXScale;
    float newYScale = m_fromYScale;
    if (m_fromXDelta != m_toXDelta) {
      // For example, fromXDelta 0 and toXDelta 100 at an interpolated time of 0.5 give 50.
      newXDelta = m_fromXDelta + ((m_toXDelta - m_fromXDelta) * interpolatedTime);
    }
    if (m_fromYDelta != m_toYDelta) {
      newYDelta = m_fromYDelta + ((m_toYDelta - m_fromYDelta) * interpolatedTime);
    }
    if (m_fromXScale != m_toXScale) {
      // With fromXScale 1 and toXScale 2 at 0.5, the scale is 1.5.
      newXScale = m_fromXScale + ((m_toXScale - m_fromXScale) * interpolatedTime);
    }
    if (m_fromYScale != m_toYScale) {
      newYScale = m_fromYScale + ((m_toYScale - m_fromYScale) * interpolatedTime);
    }
    final Matrix matrix = transformation.getMatrix();
    // setScale replaces the whole matrix, so nothing from earlier frames accumulates.
    matrix.setScale(newXScale, newYScale);
    // Post-translating applies the shift after scaling, so the delta is in unscaled pixels. For
    // example, scale 1.5 followed by a shift of 50 moves the point (10, 0) to (65, 0).
    matrix.postTranslate(newXDelta, newYDelta);
  }

}
