// Stand-in for the support library's dynamic animation (support-dynamic-animation is not served here): a fling whose speed decays by friction, run on a ValueAnimator.
package android.support.animation;

import android.animation.ValueAnimator;
import android.view.animation.LinearInterpolator;

public final class FlingAnimation
{
   // Decay rate per second at friction 1, and the speed (property units per second) under which
   // the fling counts as stopped, as in the support library for a property changing by 1 unit.
   private static final float DEFAULT_FRICTION = -4.2f;
   private static final float VELOCITY_THRESHOLD = 62.5f;

   private final Object mObject;
   @SuppressWarnings("rawtypes")
   private final FloatPropertyCompat mProperty;
   private float mVelocity;
   private float mFriction = DEFAULT_FRICTION;
   private ValueAnimator mAnimator;

   public <K> FlingAnimation(K object, FloatPropertyCompat<K> property)
   {
      mObject = object;
      mProperty = property;
   }

   public FlingAnimation setStartVelocity(float startVelocity)
   {
      mVelocity = startVelocity;
      return this;
   }

   public FlingAnimation setFriction(float friction)
   {
      if (friction <= 0)
      {
         throw new IllegalArgumentException("Friction must be positive");
      }
      mFriction = friction * DEFAULT_FRICTION;
      return this;
   }

   /**
    * The value follows start + v0 / k * (e^(k t) - 1) with k the negative decay rate, until the
    * speed v0 * e^(k t) falls below the threshold.
    */
   @SuppressWarnings("unchecked")
   public void start()
   {
      cancel();
      final float v0 = mVelocity;
      if (Math.abs(v0) <= VELOCITY_THRESHOLD)
      {
         return;
      }
      final float k = mFriction;
      final float start = mProperty.getValue(mObject);
      final double seconds = Math.log(VELOCITY_THRESHOLD / Math.abs(v0)) / k;
      mAnimator = ValueAnimator.ofFloat(0f, (float) seconds);
      mAnimator.setDuration(Math.max(1, Math.round(seconds * 1000)));
      mAnimator.setInterpolator(new LinearInterpolator());
      mAnimator.addUpdateListener(animation -> {
         float t = (float) animation.getAnimatedValue();
         mProperty.setValue(mObject, start + (float) (v0 / k * (Math.exp(k * t) - 1)));
      });
      mAnimator.start();
   }

   public void cancel()
   {
      if (mAnimator != null)
      {
         mAnimator.cancel();
         mAnimator = null;
      }
   }
}
