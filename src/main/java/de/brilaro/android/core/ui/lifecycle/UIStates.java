package de.brilaro.android.core.ui.lifecycle;

import android.os.Handler;
import android.os.Looper;

import std.services.Services;

/**
 * Entry points to switch the user interface state of a {@link UIController}.
 */
public final class UIStates {

    private UIStates() {
    }

    /**
     * The direction of a state switch: forward puts the current state on the back stack,
     * backward returns to a state below it.
     */
    public enum UIDirection {
        Forward,
        Backward
    }

    /**
     * Builds a new state from two services.
     */
    public interface OnSwitchStateWith<A, B> {
        AbsUserInterfaceState<?> switchState(A a, B b) throws SwitchingException;
    }

    public static void setGoing(UIDirection direction, UIController<?> controller, AbsUserInterfaceState.OnSwitchState onSwitchState) {
        runInMain(() -> {
            if (direction == UIDirection.Backward) {
                controller.setGoingBackward(onSwitchState);
            } else {
                controller.setGoingForward(onSwitchState);
            }
        });
    }

    public static void setGoingForward(UIController<?> controller, AbsUserInterfaceState.OnSwitchState onSwitchState) {
        setGoing(UIDirection.Forward, controller, onSwitchState);
    }

    public static void setGoingBackward(UIController<?> controller, AbsUserInterfaceState.OnSwitchState onSwitchState) {
        setGoing(UIDirection.Backward, controller, onSwitchState);
    }

    /**
     * Waits until the services {@code typeA} and {@code typeB} of the owner's container run, then
     * switches forward to the state that {@code onSwitchState} builds from them. The controller
     * that switches is the owner itself if it is a {@link UIController}, else the first of the two
     * services that is one.
     *
     * @param owner an activity, application or controller with a service container
     */
    public static <A, B> void setGoingForward(Object owner, Class<A> typeA, Class<B> typeB, OnSwitchStateWith<A, B> onSwitchState) {
        Services.runOnce(owner, typeA, (A a) -> Services.runOnce(owner, typeB, (B b) -> {
            UIController<?> controller = findController(owner, a, b);
            setGoing(UIDirection.Forward, controller, () -> onSwitchState.switchState(a, b));
        }));
    }

    static UIController<?> findController(Object... candidates) {
        for (Object o : candidates) {
            if (o instanceof UIController) {
                return (UIController<?>) o;
            }
        }
        throw new IllegalArgumentException("no UIController among the owner and the requested services");
    }

    private static void runInMain(Runnable r) {
        if (Looper.getMainLooper().getThread() == Thread.currentThread()) {
            r.run();
        } else {
            new Handler(Looper.getMainLooper()).post(r);
        }
    }
}
