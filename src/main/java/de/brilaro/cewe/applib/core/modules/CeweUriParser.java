package de.brilaro.cewe.applib.core.modules;

import android.content.Intent;
import android.net.Uri;

import de.brilaro.android.core.app2.service.ServiceActivityEvents;
import de.brilaro.android.core.ui.lifecycle.AbsUserInterfaceState;
import de.brilaro.android.core.ui.lifecycle.UIStates;
import de.brilaro.cewe.applib.core.AbsActivityCewe;
import de.brilaro.cewe.applib.core.ui.UIController;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import std.Procedure;

/**
 * Opens the screen that a link into the app names: the link that started the activity
 * ({@link #hasCustomFirstUIS()}, {@link #switchUIStateFromIntentUri}) and links that arrive while
 * the app runs (handed to the registered callbacks). Subclasses tell which links they know.
 */
public abstract class CeweUriParser {
    private final ServiceActivityEvents<AbsActivityCewe> mEvents;
    private final List<Procedure<Uri>>                   mCallbacks = new CopyOnWriteArrayList<>();

    public CeweUriParser(ServiceActivityEvents<AbsActivityCewe> events) {
        mEvents = events;
        events.register(new ServiceActivityEvents.AbsActivityEventCallback<AbsActivityCewe>() {
            @Override
            public void onNewIntent(AbsActivityCewe activity, Intent intent) {
                Uri uri = intent.getData();
                if (uri != null && isKnown(uri)) {
                    for (Procedure<Uri> callback : mCallbacks) {
                        callback.apply(uri);
                    }
                }
            }
        });
    }

    /**
     * The callback gets each known link that arrives after the start.
     */
    public void registerCallback(Procedure<Uri> callback) {
        mCallbacks.add(callback);
    }

    /**
     * @return the link of the activity's current intent, or null
     */
    public Uri getIntentUri() {
        Intent intent = mEvents.getActivity().getIntent();
        return intent == null ? null : intent.getData();
    }

    /**
     * @return true if the activity's intent names a screen that this parser knows
     */
    public boolean hasCustomFirstUIS() {
        Uri uri = getIntentUri();
        return uri != null && isKnown(uri);
    }

    /**
     * @return true if the link names a screen that this parser knows
     */
    protected boolean isKnown(Uri uri) {
        return createState(uri, null) != null;
    }

    /**
     * Shows the screen that the activity's intent names; nothing happens if there is none.
     */
    public void switchUIStateFromIntentUri(UIStates.UIDirection direction, UIController<?> controller) {
        Uri uri = getIntentUri();
        if (uri == null) {
            return;
        }
        AbsUserInterfaceState.OnSwitchState state = createState(uri, controller);
        if (state != null) {
            UIStates.setGoing(direction, controller, state);
        }
    }

    /**
     * @param controller null when only asked whether the link is known
     * @return what creates the screen that the link names, or null if the link is unknown
     */
    protected abstract AbsUserInterfaceState.OnSwitchState createState(Uri uri, UIController<?> controller);
}
