package de.brilaro.core.mbus;

import java.lang.ref.WeakReference;
import java.lang.reflect.Proxy;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import org.slf4j.LoggerFactory;

/**
 * Channels by id: {@link #publish(String, Class)} gives a proxy whose void calls reach every
 * listener subscribed to the id at the time of the call. Listeners are held weakly; a failing
 * listener is logged and does not stop the others.
 */
public class BroadcastingBus {
	private static final class Subscription {
		final String id;
		final Class<?> type;
		final WeakReference<Object> listener;

		Subscription(String id, Class<?> type, Object listener) {
			this.id = id;
			this.type = type;
			this.listener = new WeakReference<>(listener);
		}
	}

	private final AtomicLong mNextHandle = new AtomicLong(1);
	private final Map<Long, Subscription> mSubscriptions = new ConcurrentHashMap<>();

	/**
	 * @return the handle to unsubscribe with
	 */
	public <T> long subscribeWeakly(String id, Class<T> type, T listener) {
		long handle = mNextHandle.getAndIncrement();
		mSubscriptions.put(handle, new Subscription(id, type, listener));
		return handle;
	}

	public void unsubscribe(long handle) {
		mSubscriptions.remove(handle);
	}

	@SuppressWarnings("unchecked")
	public <T> T publish(final String id, final Class<T> type) {
		return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (proxy, method, args) -> {
			if (method.getDeclaringClass() == Object.class) {
				return MessageBus.objectMethod(proxy, method, args, "channel " + id);
			}
			for (Map.Entry<Long, Subscription> e : mSubscriptions.entrySet()) {
				Subscription s = e.getValue();
				Object l = s.listener.get();
				if (l == null) {
					mSubscriptions.remove(e.getKey());
				} else if (s.id.equals(id) && s.type == type) {
					try {
						MessageBus.invoke(l, method, args);
					} catch (Throwable t) {
						LoggerFactory.getLogger(BroadcastingBus.class).error("listener of " + id + " failed", t);
					}
				}
			}
			return null;
		});
	}
}
