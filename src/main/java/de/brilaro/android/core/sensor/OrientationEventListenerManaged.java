/*
 * Wraps Android's orientation listener so that its callbacks reach a plain
 * OrientationEventListener, and ties the wrapper's lifetime to a DestroyableContext. The
 * addListener factory builds the wrapper and registers it with the manager through track before
 * returning it. enable and disable forward to the Android listener. destroy disables sensing,
 * detaches the forwarded listener and drops both references. After destroy, enable and disable
 * throw IllegalStateException, and finalize also calls destroy.
 */
package de.brilaro.android.core.sensor;

import android.content.Context;

import de.brilaro.core.lang.Destroyable;
import de.brilaro.core.lang.DestroyableContext;

public class OrientationEventListenerManaged implements Destroyable
{

    /**
     * Android-side listener that does the actual sensing; it is set to null by destroy.
     */
    private MyOrientImpl                mAndroidEventListener;
    private OrientationEventListener    mListener;
    private boolean                     mDestroyed;

    /**
     * Ctor declared private intentional, always use
     * {@link #addListener(android.content.Context, de.brilaro.core.lang.DestroyableContext, int, OrientationEventListener)}
     * , which enforces the instance to be destroyable.
     */

    private OrientationEventListenerManaged(Context context, OrientationEventListener listener, int rate)
    {
        mListener = listener;
        mAndroidEventListener = new MyOrientImpl(context, mListener, rate);
    }

    public void enable()
    {
        // The guard is needed because destroy nulls mAndroidEventListener, which would otherwise
        // be dereferenced below.
        if (mDestroyed)
        {
            throw new IllegalStateException("already destroyed");
        }
        mAndroidEventListener.enable();

    }

    public void disable()
    {
        if (mDestroyed)
        {
            throw new IllegalStateException("already destroyed");
        }
        mAndroidEventListener.disable();
    }

    public boolean canDetectOrientation()
    {
        return mAndroidEventListener.canDetectOrientation();
    }

    @Override
    public synchronized void destroy() throws Exception
    {
        // The early return makes a second destroy, for example from finalize after an explicit
        // call, a no-op; without it, disable would throw because the flag is already set.
        if (isDestroyed()) return;

        // disable must run before mDestroyed is set to true, since disable itself throws once the
        // flag is set.
        disable();
        // Detaches the forwarded listener so that a callback still arriving from Android is
        // dropped instead of delivered.
        mAndroidEventListener.clear();
        mAndroidEventListener = null;
        mListener = null;
        mDestroyed = true;
    }

    @Override
    public synchronized boolean isDestroyed()
    {
        return mDestroyed;
    }

    @Override
    public synchronized void finalize() throws Throwable {
        destroy();
        super.finalize();
    }

    /**
     * The factory to create the listener.
     */
    public static OrientationEventListenerManaged addListener(Context c, DestroyableContext manager, int rate,
                                                              final OrientationEventListener l) {
        OrientationEventListenerManaged r = new OrientationEventListenerManaged(c, l, rate);
        // Registered before the instance is returned, so the caller never holds an instance the
        // manager does not track.
        manager.track(r);
        return r;
    }


    /**
     * Adapter between Android's abstract listener and the plain interface; callbacks are forwarded
     * only while mListener is set.
     */
    private static class MyOrientImpl extends android.view.OrientationEventListener
    {
        private OrientationEventListener mListener;

        public MyOrientImpl(Context context,
                            OrientationEventListener listener,
                            int rate)
        {
            super(context, rate);
            mListener = listener;
        }

        public void onOrientationChanged(int orientation)
        {
            // mListener is null after clear, so late callbacks are ignored.
            if (mListener != null)
            {
                mListener.onOrientationChanged(orientation);
            }
        }

        private void clear()
        {
            mListener = null;
        }
    }

}
