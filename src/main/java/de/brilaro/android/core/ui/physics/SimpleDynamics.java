package de.brilaro.android.core.ui.physics;

import android.content.Context;

/**
 * Dynamics with friction: the velocity decays exponentially.
 */
public class SimpleDynamics extends Dynamics {
    private final float mFrictionFactor;

    /**
     * @param friction how fast a fling slows down (per second)
     */
    public SimpleDynamics(Context context, float friction) {
        mFrictionFactor = friction;
    }

    @Override
    protected void onUpdate(float dt) {
        mPosition += mVelocity * dt;
        mVelocity *= (float) Math.exp(-mFrictionFactor * dt);
    }
}
