package de.brilaro.android.core.ui.physics;

/**
 * A position along one axis that moves on by its velocity after a fling and is held between a
 * minimum and a maximum.
 */
public abstract class Dynamics {
    protected float mPosition;
    protected float mVelocity;
    protected float mMinPosition = -Float.MAX_VALUE;
    protected float mMaxPosition = Float.MAX_VALUE;
    private long mLastTime;

    public void setState(float position, float velocity, long now) {
        mPosition = position;
        mVelocity = velocity;
        mLastTime = now;
    }

    public float getPosition() {
        return mPosition;
    }

    public float getVelocity() {
        return mVelocity;
    }

    public float getMinPosition() {
        return mMinPosition;
    }

    public float getMaxPosition() {
        return mMaxPosition;
    }

    public void setMinPosition(float min) {
        mMinPosition = min;
        clamp();
    }

    public void setMaxPosition(float max) {
        mMaxPosition = max;
        clamp();
    }

    /**
     * Moves the position and, for this once, keeps it within the limits.
     */
    public void offset(float delta) {
        mPosition += delta;
        clamp();
    }

    private void clamp() {
        // if the content is smaller than the room, the maximum wins
        if (mPosition < mMinPosition) {
            mPosition = mMinPosition;
        }
        if (mPosition > mMaxPosition) {
            mPosition = mMaxPosition;
        }
    }

    /**
     * @return true while the position still moves
     */
    public boolean isAtRest(float velocityTolerance) {
        return Math.abs(mVelocity) < velocityTolerance;
    }

    /**
     * Moves the position on to the given time.
     */
    public void update(long now) {
        float dt = Math.min(now - mLastTime, 50) / 1000f;
        onUpdate(dt);
        mLastTime = now;
        if (mPosition < mMinPosition || mPosition > mMaxPosition) {
            clamp();
            mVelocity = 0;
        }
    }

    protected abstract void onUpdate(float dt);
}
