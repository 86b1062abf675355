package de.brilaro.core.mbus;

import java.lang.ref.WeakReference;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import de.brilaro.core.mbus.meta.SignalInvocation;

/**
 * Services by name: {@link #getService(String, Class)} gives a proxy that calls whatever service
 * is registered under the name at the time of the call. Services are held weakly.
 */
public class MessageBus {
	private final Map<String, WeakReference<Object>> mServices = new ConcurrentHashMap<>();

	public <T> void registerServiceWeakly(String name, Class<T> type, T service) {
		mServices.put(name, new WeakReference<Object>(service));
	}

	/**
	 * A call of the proxy without a registered service fails with IllegalStateException, except
	 * for {@link SignalInvocation} methods, which then do nothing.
	 */
	@SuppressWarnings("unchecked")
	public <T> T getService(final String name, final Class<T> type) {
		return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (proxy, method, args) -> {
			if (method.getDeclaringClass() == Object.class) {
				return objectMethod(proxy, method, args, "service " + name);
			}
			WeakReference<Object> ref = mServices.get(name);
			Object service = ref == null ? null : ref.get();
			if (service == null) {
				if (method.isAnnotationPresent(SignalInvocation.class)) {
					return null;
				}
				throw new IllegalStateException("no service registered as " + name + " for " + method);
			}
			return invoke(service, method, args);
		});
	}

	static Object invoke(Object target, Method method, Object[] args) throws Throwable {
		try {
			return method.invoke(target, args);
		} catch (InvocationTargetException e) {
			throw e.getCause();
		}
	}

	static Object objectMethod(Object proxy, Method method, Object[] args, String name) {
		switch (method.getName()) {
			case "equals":
				return proxy == args[0];
			case "hashCode":
				return System.identityHashCode(proxy);
			default:
				return "proxy of " + name;
		}
	}
}
