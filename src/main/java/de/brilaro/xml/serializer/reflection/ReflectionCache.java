package de.brilaro.xml.serializer.reflection;

import java.lang.annotation.Annotation;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.ArrayDeque;
import java.util.Comparator;
import java.util.Deque;
import java.util.HashMap;
import java.util.Map;

/**
 * Caches what the annotations of a class say, per class: its {@link Root} and its annotated
 * fields. Fields of superclasses come first; then all are ordered by their order value (stable).
 */
public class ReflectionCache {

	private static final ReflectionCache INSTANCE = new ReflectionCache(new AnnotationScanProvider());

	private final AnnotationScanProvider mProvider;
	private final Map<Class<?>, ClassInformation> mClasses = new HashMap<>();

	private ReflectionCache(AnnotationScanProvider provider) {
		mProvider = provider;
	}

	/**
	 * The shared cache.
	 */
	public static ReflectionCache getInstance() {
		return INSTANCE;
	}

	public static ReflectionCache getNewInstance(AnnotationScanProvider provider) {
		return new ReflectionCache(provider);
	}

	/**
	 * Reads the class once; later calls do nothing.
	 */
	public synchronized void scan(Class<?> cl) {
		if (mClasses.containsKey(cl)) {
			return;
		}
		Deque<Class<?>> hierarchy = new ArrayDeque<>();
		for (Class<?> c = cl; c != null && c != Object.class; c = c.getSuperclass()) {
			hierarchy.push(c);
		}
		ArrayList<AnnotationInformation> fields = new ArrayList<>();
		for (Class<?> c : hierarchy) {
			for (Field f : c.getDeclaredFields()) {
				if (Modifier.isStatic(f.getModifiers())) {
					continue;
				}
				AnnotationInformation info = mProvider.scan(f);
				if (info != null) {
					f.setAccessible(true);
					fields.add(info);
				}
			}
		}
		fields.sort(Comparator.comparingInt(a -> a.order));
		mClasses.put(cl, new ClassInformation(cl.getAnnotation(Root.class), fields.isEmpty() ? null : new ReflectedFieldInformation(fields)));
	}

	/**
	 * The fields of a scanned class; null if it has none or was not scanned.
	 */
	public synchronized ReflectedFieldInformation getFieldInformation(Class<?> cl) {
		ClassInformation ci = mClasses.get(cl);
		return ci == null ? null : ci.mFields;
	}

	public synchronized ClassInformation getClassInformation(Class<?> cl) {
		return mClasses.get(cl);
	}

	public static class ClassInformation {
		private final Annotation mRoot;
		private final ReflectedFieldInformation mFields;

		ClassInformation(Annotation root, ReflectedFieldInformation fields) {
			mRoot = root;
			mFields = fields;
		}

		/**
		 * The class's {@link Root} annotation, or null.
		 */
		public Annotation getClassAnnotations() {
			return mRoot;
		}
	}
}
