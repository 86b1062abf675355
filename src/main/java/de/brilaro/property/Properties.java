/*
 * Turns property interfaces into dynamic proxies and links them to the shared Json converter.
 * autoImplement creates a Handler and a proxy that implements both the interface and
 * PropertiesAccessor. init then asks define to build one DefinedProperty per qualifying method.
 * invoke answers later calls: accessor visits, Object methods, default methods, and property
 * getters, which return the stored property object. read and write wrap Json conversion in a
 * Result, turning runtime failures into SerializerErr. registerSerializer extends that same Json
 * instance.
 */
package de.brilaro.property;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Proxy;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import de.brilaro.core.json.JSONObject;
import de.brilaro.property.DefineBoolean.RangeBoolean;
import de.brilaro.property.range.RangeBool;
import de.brilaro.property.range.RangeDouble;
import de.brilaro.property.range.RangeFloat;
import de.brilaro.property.range.RangeInt;
import de.brilaro.property.range.RangeLong;
import de.brilaro.property.serializer.json.Json;
import de.brilaro.property.serializer.json.JsonConverter;

import std.Result;

/**
 * Implements property interfaces: each method without arguments that returns a property type
 * (PropertyRead, PropertyWrite, Property or PropertyList) gets its own property, named like the
 * method, with the default value and range its Define/Initial annotation gives. A value outside
 * the range is rejected with {@link OutOfRangeException}. The objects also implement
 * {@link PropertiesAccessor}, which {@link Json} uses to read and write them.
 */
public final class Properties {

	private Properties() {
	}

	/**
	 * Writes values of a type as JSON strings.
	 */
	public interface PropertyStringSerializer {
		String serialize(Object value);

		/**
		 * When called through registerSerializer's converter, clazz is always the serializer's own
		 * getType().
		 */
		Object deserialize(Class<?> clazz, String value);

		Class<?> getType();

		/**
		 * A name of the serializer.
		 */
		String getId();
	}

	/**
	 * Makes {@link Json} write values of the serializer's type as its strings.
	 */
	public static void registerSerializer(final PropertyStringSerializer serializer) {
		// The converter is added to the process-wide Json instance, so every later conversion
		// through Json can use it.
		Json.getInstance().addConverter(new JsonConverter() {
			@Override
			public List<Class<?>> getConvertibles() {
				return Collections.<Class<?>>singletonList(serializer.getType());
			}

			@Override
			public void toJson(Json parent, Property property, JSONObject current) {
				// The JSON key is the property name and the value is the serializer's string.
				current.put(property.getName(), serializer.serialize(property.get()));
			}

			@Override
			public void toProperty(Json parent, JSONObject current, Property property) {
				// Reads the string stored under the property name and sets the converted value, so
				// range interceptors still apply.
				property.set(serializer.deserialize(serializer.getType(), current.getString(property.getName())));
			}
		});
	}

	public static <T> T create(Class<T> type) {
		return autoImplement(type);
	}

	@SuppressWarnings("unchecked")
	public static <T> T autoImplement(Class<T> type) {
		// java.lang.reflect.Proxy can implement only interfaces, so classes are rejected up front
		// with a clear message.
		if (!type.isInterface()) {
			throw new IllegalArgumentException(type + " is not an interface");
		}
		Handler handler = new Handler(type);
		// The interface's class loader must also be able to see PropertiesAccessor.
		T proxy = (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type, PropertiesAccessor.class}, handler);
		// init runs after the proxy exists because each property keeps the proxy as its parent.
		handler.init(proxy);
		return proxy;
	}

	public static <T> Result<T, SerializerErr> read(Class<T> type, JSONObject json) {
		try {
			return Result.ok(Json.getInstance().create(type, json));
		} catch (RuntimeException e) {
			return Result.err(new SerializerErr(SerializerErr.SerializerErrType.Format, "cannot read " + type.getName(), e));
		}
	}

	/**
	 * @param format the form to write to; JSONObject is supported
	 */
	public static <T, F> Result<F, SerializerErr> write(Class<T> type, T value, Class<F> format) {
		if (format != JSONObject.class) {
			return Result.err(new SerializerErr(SerializerErr.SerializerErrType.Unkown, "unsupported format " + format, null));
		}
		try {
			// format is JSONObject.class at this point, so the cast checks that Json returned a
			// JSONObject.
			return Result.ok(format.cast(Json.getInstance().toJson(value)));
		} catch (RuntimeException e) {
			return Result.err(new SerializerErr(SerializerErr.SerializerErrType.Format, "cannot write " + type.getName(), e));
		}
	}

	private static final class Handler implements InvocationHandler {
		private final Class<?> mType;
		/**
		 * Keyed by method name and kept in insertion order, which is the order Class.getMethods
		 * returned; visitors and toString follow that order.
		 */
		private final Map<String, DefinedProperty<?>> mProperties = new LinkedHashMap<>();

		Handler(Class<?> type) {
			mType = type;
		}

		void init(Object proxy) {
			for (Method m : mType.getMethods()) {
				// Only abstract instance methods without parameters whose return type is a
				// PropertyRead become properties. When two methods share a name, the later one
				// replaces the earlier in the map.
				if (m.getParameterCount() == 0 && !Modifier.isStatic(m.getModifiers()) && !m.isDefault()
						&& PropertyRead.class.isAssignableFrom(m.getReturnType())) {
					mProperties.put(m.getName(), define(proxy, m));
				}
			}
		}

		@Override
		public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
			// Any method declared by PropertiesAccessor is treated as a visit. args[0] is the
			// visitor, and properties are offered in map order until visit returns false.
			if (method.getDeclaringClass() == PropertiesAccessor.class) {
				PropertiesAccessor.Visitor v = (PropertiesAccessor.Visitor) args[0];
				for (DefinedProperty<?> p : mProperties.values()) {
					if (!v.visit(p)) {
						break;
					}
				}
				return null;
			}
			if (method.getDeclaringClass() == Object.class) {
				// Proxies forward only equals, hashCode and toString from Object. equals and
				// hashCode use identity, and toString gives the simple interface name followed by
				// the property list.
				switch (method.getName()) {
					case "equals":
						return proxy == args[0];
					case "hashCode":
						return System.identityHashCode(proxy);
					default:
						return mType.getSimpleName() + mProperties.values();
				}
			}
			if (method.isDefault()) {
				// Runs the interface's default body on the proxy, so a default method can call
				// property getters that come back through invoke.
				return InvocationHandler.invokeDefault(proxy, method, args);
			}
			DefinedProperty<?> p = mProperties.get(method.getName());
			// Because properties are looked up by name only, the argument check keeps an overload
			// such as x(int) from returning property x.
			if (p == null || (args != null && args.length > 0)) {
				throw new UnsupportedOperationException(method.toString());
			}
			// The same property object is returned on every call, so values set on it persist.
			return p;
		}
	}

	@SuppressWarnings({"unchecked", "rawtypes"})
	private static DefinedProperty<?> define(Object parent, Method m) {
		// A raw return type without type arguments falls back to Object.
		Type declared = Object.class;
		Type ret = m.getGenericReturnType();
		if (ret instanceof ParameterizedType) {
			// Takes the first type argument, e.g. Property<Integer> gives Integer.
			declared = ((ParameterizedType) ret).getActualTypeArguments()[0];
		}
		if (PropertyList.class.isAssignableFrom(m.getReturnType())) {
			// PropertyList<String> becomes the declared type List<String>, whose raw class is
			// List.
			declared = new ListOf(declared);
		}
		Class<?> raw = rawClass(declared);
		Object initial = null;
		Range range = new UnboundRange();
		boolean unmodifiable = false;
		// Annotations are checked in this order and only the first one present counts. A method
		// with none gets a null initial value and an unbound range.
		try {
			if (m.isAnnotationPresent(DefineString.class)) {
				initial = m.getAnnotation(DefineString.class).value();
			} else if (m.isAnnotationPresent(DefineEnum.class)) {
				// The annotation holds a constant name. A name that does not match throws
				// IllegalArgumentException, which is not caught here and escapes from
				// autoImplement.
				initial = Enum.valueOf((Class) raw, m.getAnnotation(DefineEnum.class).value());
			} else if (m.isAnnotationPresent(DefineObject.class)) {
				DefineObject d = m.getAnnotation(DefineObject.class);
				// If the class is an enum, its first constant supplies the initial object;
				// otherwise a new instance made with the no-argument constructor does. The range
				// class is also built that way.
				initial = d.value().isEnum() ? d.value().getEnumConstants()[0].createObject()
						: d.value().getDeclaredConstructor().newInstance().createObject();
				range = d.range().getDeclaredConstructor().newInstance();
			} else if (m.isAnnotationPresent(DefineDouble.class)) {
				DefineDouble d = m.getAnnotation(DefineDouble.class);
				initial = d.value();
				// The annotation's min and max bound later values.
				range = new RangeDouble(d.min(), d.max());
			} else if (m.isAnnotationPresent(DefineFloat.class)) {
				DefineFloat d = m.getAnnotation(DefineFloat.class);
				initial = d.value();
				range = new RangeFloat(d.min(), d.max());
			} else if (m.isAnnotationPresent(DefineInteger.class)) {
				DefineInteger d = m.getAnnotation(DefineInteger.class);
				initial = d.value();
				range = new RangeInt(d.min(), d.max());
			} else if (m.isAnnotationPresent(DefineLong.class)) {
				DefineLong d = m.getAnnotation(DefineLong.class);
				initial = d.value();
				range = new RangeLong(d.min(), d.max());
			} else if (m.isAnnotationPresent(DefineBoolean.class)) {
				DefineBoolean d = m.getAnnotation(DefineBoolean.class);
				initial = d.value();
				range = new RangeBool(d.range());
			} else if (m.isAnnotationPresent(DefineCollection.class)) {
				DefineCollection d = m.getAnnotation(DefineCollection.class);
				unmodifiable = d.unmodifiable();
				// With notNull the list starts empty and the range rejects null. Without it the
				// initial value is null and every value, null included, is in range.
				if (d.notNull()) {
					initial = Collections.emptyList();
					range = value -> value != null;
				}
			} else if (m.isAnnotationPresent(InitialBoolean.class)) {
				// Initial annotations give only a default value; the range stays unbound.
				initial = m.getAnnotation(InitialBoolean.class).value();
			} else if (m.isAnnotationPresent(InitialDouble.class)) {
				initial = m.getAnnotation(InitialDouble.class).value();
			} else if (m.isAnnotationPresent(InitialFloat.class)) {
				initial = m.getAnnotation(InitialFloat.class).value();
			} else if (m.isAnnotationPresent(InitialInteger.class)) {
				initial = m.getAnnotation(InitialInteger.class).value();
			} else if (m.isAnnotationPresent(InitialLong.class)) {
				initial = m.getAnnotation(InitialLong.class).value();
			}
		} catch (ReflectiveOperationException e) {
			// A missing constructor or a failed instantiation is rethrown unchecked, naming the
			// method.
			throw new IllegalStateException("cannot define " + m, e);
		}
		if (PropertyList.class.isAssignableFrom(m.getReturnType())) {
			// List properties need DefinedListProperty so the getter result implements
			// PropertyList and can be iterated; the initial value, e.g. the empty list from
			// DefineCollection, is cast to List.
			return new DefinedListProperty(parent, m.getName(), (List) initial, range, declared, unmodifiable);
		}
		return new DefinedProperty(parent, m.getName(), initial, range, declared, unmodifiable);
	}

	/**
	 * Example: Map<String,Integer> gives Map. Type variables, wildcards and generic array types
	 * give Object.
	 */
	static Class<?> rawClass(Type t) {
		if (t instanceof Class) {
			return (Class<?>) t;
		}
		if (t instanceof ParameterizedType) {
			return (Class<?>) ((ParameterizedType) t).getRawType();
		}
		return Object.class;
	}

	/**
	 * The type List&lt;E&gt; of a PropertyList&lt;E&gt;.
	 */
	private static final class ListOf implements ParameterizedType {
		private final Type mElement;

		ListOf(Type element) {
			mElement = element;
		}

		@Override
		public Type[] getActualTypeArguments() {
			return new Type[]{mElement};
		}

		@Override
		public Type getRawType() {
			return List.class;
		}

		@Override
		public Type getOwnerType() {
			// ListOf describes a top-level type, so it has no owner.
			return null;
		}
	}

	/**
	 * A property with a default value and a range; values outside the range are rejected.
	 */
	private static class DefinedProperty<T> extends ObjectProperty<T> implements Property<T>, PropertyWithRange<T>, PropertyWithType<T> {
		private final T mDefault;
		private final Range mRange;
		private final Type mType;

		DefinedProperty(Object parent, String name, T initial, Range range, Type type, boolean unmodifiable) {
			super(parent, name, initial);
			// Keeps the initial value for getDefaultValue, whatever is set later.
			mDefault = initial;
			mRange = range;
			mType = type;
			// Runs on every set: an out-of-range value is rejected. For unmodifiable lists a
			// read-only copy is stored, so if a caller sets [a,b] and then adds c to its own list,
			// the property still holds [a,b].
			addInterceptor((property, oldValue, newValue) -> {
				if (!mRange.inRange(newValue)) {
					return PropertyInterceptor.InterceptionResult.reject();
				}
				if (unmodifiable && newValue instanceof List) {
					return PropertyInterceptor.InterceptionResult.accept(Collections.unmodifiableList(new ArrayList<>((List<?>) newValue)));
				}
				return PropertyInterceptor.InterceptionResult.accept(newValue);
			});
		}

		@Override
		public Range getRange() {
			return mRange;
		}

		@Override
		public T getDefaultValue() {
			return mDefault;
		}

		@Override
		public Class<?> getDeclaredClass() {
			// Worked out from the declared type on each call, e.g. List for a list property.
			return rawClass(mType);
		}

		@Override
		public Type getDeclaredType() {
			return mType;
		}
	}

	private static final class DefinedListProperty<E> extends DefinedProperty<List<E>> implements PropertyList<E> {
		DefinedListProperty(Object parent, String name, List<E> initial, Range range, Type type, boolean unmodifiable) {
			super(parent, name, initial, range, type, unmodifiable);
		}

		@Override
		public java.util.Iterator<E> iterator() {
			List<E> l = get();
			// An unset (null) list iterates as empty, so for-each works before any value is set.
			return l == null ? Collections.<E>emptyIterator() : l.iterator();
		}
	}
}
