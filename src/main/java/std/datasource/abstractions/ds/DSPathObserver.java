/*
 * Lets callers watch a Path for entry events: registerObserver takes an Observer, the path and the
 * event kinds wanted, and returns an ObserverKey. The key is Destroyable and accepts status
 * listeners, which onDestroyed tells about the key's end, with an error if there was one.
 */
package std.datasource.abstractions.ds;

import std.Destroyable;
import std.Optional;
import std.datasource.DSErr;
import std.datasource.abstractions.dao.Path;

public interface DSPathObserver {

    ObserverKey registerObserver(Observer observer, Path p, ObserverEventKind... kinds);

    /**
     * May be one of the implementation specific kinds or StandardObserverEventKinds
     */
    interface ObserverEventKind {

    }

    enum StandardObserverEventKinds implements ObserverEventKind {
        EntryCreate,
        EntryDelete,
        EntryModify
    }

    interface ObserverKeyStatusListener {
        void onDestroyed(ObserverKey key, Optional<DSErr> error);
    }

    interface ObserverKey extends Destroyable {
        void unregisterStatusListener(ObserverKeyStatusListener l);

        void registerStatusListener(ObserverKeyStatusListener l);
    }

    interface Observer {
        void onEvent(ObserverEventKind kind, Path p);
    }
}
