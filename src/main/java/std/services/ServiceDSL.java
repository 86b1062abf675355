package std.services;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import std.Callable;
import std.Lang;
import std.Optional;

public class ServiceDSL {

	/**
	 * Holds only static members. The constructor throws, so even reflective instantiation fails.
	 */
	private ServiceDSL() {throw new InternalError();}

	/**
	 * Creates a condition on the status of an exported type.
	 * NOTE: only single condition.
	 */
	public static IfState ifExport(Class<?> type, ServiceContainer.ServiceStatus status) {
		return new IfState(type, status);
	}

	/**
	 * Optional import slot that the container fills through setValue.
	 */
	private static class ImportsWant implements DeclarationScanner.DeclarationWant {

		private final Class<?> mType;
		private Optional<?> mValue;

		ImportsWant(Class<?> type) {
			mType = type;
		}

		@Override
		public Class<?> getDeclaredType() {
			return mType;
		}

		@Override
		public Optional<?> getValue() {
			// Before setValue is called, an absent value is reported rather than null.
			if (mValue == null)
				return Optional.none();
			else
				return mValue;
		}

		@Override
		public Object getImportedValue() {
			// An absent value becomes null here, for callers that take a plain object.
			return getValue().isPresent() ? getValue().get()
					: null;
		}

		@Override
		public void setValue(Optional<?> value) {
			mValue = value;
		}

		@Override
		public DeclarationScanner.DeclarationType getType() {
			return DeclarationScanner.DeclarationType.Want;
		}

	}

	/**
	 * Mandatory import slot. getValue stays null until the container sets it.
	 */
	private static class ImportsRequire implements DeclarationScanner.DeclarationRequire {

		private final Class<?> mType;
		private Object mValue;

		ImportsRequire(Class<?> type) {
			mType = type;
		}

		@Override
		public Class<?> getDeclaredType() {
			return mType;
		}

		@Override
		public void setValue(Object value) {
			mValue = value;
		}

		@Override
		public Object getValue() {
			return mValue;
		}

		@Override
		public Object getImportedValue() {
			return mValue;
		}

		@Override
		public DeclarationScanner.DeclarationType getType() {
			return DeclarationScanner.DeclarationType.Require;
		}
	}

	/**
	 * Export of a fixed instance. The weak reference is always kept, while the hard reference
	 * exists only for non-weak exports and only until freeExport.
	 */
	private static class ImplExportsInstance implements DeclarationScanner.DeclarationExport {

		private final WeakReference<Object> mInstance;
		private final Callable<Object> mFunc;
		private Object mHardRef;

		/**
		 * Exports instance.
		 *
		 * @param weak setup for weak export: no hard reference to the
		 *             instance is kept, so the export instance is volatile.
		 */
		ImplExportsInstance(boolean weak, Object instance) {
			mInstance = new WeakReference<>(instance);
			if (!weak)
				mHardRef = instance;
			else
				mHardRef = null;
			// Reads through the weak reference, so the function yields null once the instance is
			// collected.
			mFunc = mInstance::get;
		}

		@Override
		public Callable<?> getExportFunction() {
			return mFunc;
		}

		@Override
		public Class<?> getDeclaredType() {
			Object instance = mInstance.get();
			// The declared type comes from the live instance, so it cannot be given after
			// collection.
			if (instance == null)
				throw new RuntimeException("instance already gone");
			return instance.getClass();
		}

		@Override
		public Object getExport() {
			return mInstance.get();
		}

		@Override
		public void freeExport() {
			// Drops the only strong reference held here. A weak export is unaffected, since it
			// never had one.
			mHardRef = null;
		}

		@Override
		public DeclarationScanner.DeclarationType getType() {
			return DeclarationScanner.DeclarationType.Export;
		}

		@Override
		public void createExport() throws Throwable {
			// no-op.
		}
	}

	/**
	 * Root declaration.
	 */
	public interface wants<T> {

		/**
		 * Tries to get an instance of {@link T} of a {@link Module}.
		 *
		 * @return promise of type {@link T}.
		 */
		Optional<T> want();
	}

	/**
	 * Root declaration.
	 */
	public interface require<T> {

		/**
		 * Tries to get an instance of {@link T} of a {@link Module}.
		 *
		 * @return instance of type {@link T}.
		 */
		T require();
	}

	public static class DeclRequire<T> implements require<T> {

		Class<T> requiredClass;

		public DeclRequire(Class<T> cls) {
			requiredClass = cls;
		}

		public Class<T> getRequiredClass() {
			return requiredClass;
		}

		@Override
		public T require() {
			return null;
		}
	}

	/**
	 * export function exports module's instance object.
	 */
	public interface export<T> extends Callable<T> {

	}

	/**
	 * Runnable custom DSL function
	 */
	public interface run extends Runnable {

		@Override
		void run();
	}

	/**
	 * DSL event function.
	 */
	public interface event extends DeclarationScanner.DeclarationEvent {

	}

	/**
	 * Tag class.
	 */
	public abstract static class Module {

	}

	public static class Events {

		private Events() {
		}

		public static event startIf(Class<?> type,
		                            ServiceContainer.ServiceStatus status) {
			return new ServiceDSL.event() {

				@Override
				public DeclarationScanner.EventAction onStatusChanged(ServiceContainer.DeclaredModule source,
						Class<?> exportType,
						ServiceContainer.DeclaredModule module) {
					DeclarationScanner.EventAction ret;
					// Matches any export type assignable to the given type, and only when the
					// source has reached exactly that status. Otherwise the event is ignored and
					// nothing starts.
					if ((type.isAssignableFrom(exportType))
							&& source.getStatus() == status) {
						Lang.println(
								"Event: starting module {}, because {} reached {}",
								module,
								exportType.getName(),
								status);
						module.start();
						ret = DeclarationScanner.EventAction.Processed;
					} else {
						ret = DeclarationScanner.EventAction.Ignored;
					}
					return ret;
				}

				@Override
				public DeclarationScanner.DeclarationType getType() {
					return DeclarationScanner.DeclarationType.Event;
				}
			};
		}

	}

	public static class DependencyNotDeclaredException extends Exception {

		public DependencyNotDeclaredException(String message) {
			super(message);
		}

	}

	public static class ImportsBuilder {

		private final List<DeclarationScanner.Declaration> mImports = new ArrayList<>();

		ImportsBuilder() {
		}

		public ImportsBuilder require(Class<?>... requires) {
			for (Class<?> type : requires) {
				mImports.add(new ImportsRequire(type));
			}
			return this;
		}

		public ImportsBuilder want(Class<?>... wants) {
			for (Class<?> type : wants) {
				mImports.add(new ImportsWant(type));
			}
			return this;
		}

		public Imports create() {
			// Copied, so further builder calls do not change the Imports already created.
			return new Imports(Collections.unmodifiableList(
					new ArrayList<>(mImports)));
		}
	}

	public static class Imports {

		private final List<DeclarationScanner.Declaration> mImports;

		public static ImportsBuilder define() {
			return new ImportsBuilder();
		}

		private Imports(List<DeclarationScanner.Declaration> impl) {
			mImports = impl;
		}

		/**
		 * Returns a wanted import by class {@code cls}.
		 *
		 * @param cls class type to get. Can be any higher in import hierarchy, like
		 *            {@link Object}.
		 * @param <T> actual type to return.
		 * @return optional value.
		 * @throws DependencyNotDeclaredException if no matching wanted import is declared.
		 */
		public <T> Optional<T> getOptional(Class<T> cls) throws
				DependencyNotDeclaredException {
			// Only Want entries are searched, in declaration order. The first whose declared type
			// is assignable to cls wins, so a broad cls such as Object returns the first want.
			for (DeclarationScanner.Declaration imp : mImports) {
				if (imp.getType() == DeclarationScanner.DeclarationType.Want) {
					DeclarationScanner.DeclarationWant w = (DeclarationScanner.DeclarationWant) imp;
					if (cls.isAssignableFrom(
							w.getDeclaredType())) {
						//noinspection unchecked
						return (Optional<T>) w.getValue();
					}
				}
			}
			throw new DependencyNotDeclaredException(cls.getName());
		}

		/**
		 * Returns a required import by class {@code cls}.
		 *
		 * @param cls class type to get. Can be any higher in import hierarchy, like
		 *               {@link Object}.
		 * @param <T>    actual type to return. Same as {@code cls}.
		 * @return value.
		 * @throws DependencyNotDeclaredException if no matching required import is declared.
		 */
		@SuppressWarnings("unchecked")
		public <T> T get(Class<T> cls) throws DependencyNotDeclaredException {
			// Same lookup over Require entries. The returned value may be null if the container
			// has not filled it yet.
			for (DeclarationScanner.Declaration i : mImports) {
				if (i.getType() == DeclarationScanner.DeclarationType.Require) {
					DeclarationScanner.DeclarationRequire w = (DeclarationScanner.DeclarationRequire) i;
					if (cls.isAssignableFrom(w.getDeclaredType()))
						return (T) w.getValue();
				}
			}
			throw new DependencyNotDeclaredException(cls.getName());
		}

		/**
		 * Returns all set up and declared imports.
		 */
		public List<DeclarationScanner.Declaration> getDeclarations() {
			return mImports;
		}
	}

	public static class Exports {

		private final List<DeclarationScanner.Declaration> mExports;

		private Exports(List<DeclarationScanner.Declaration> impl) {
			mExports = impl;
		}

		public static Exports provide(Object... instances) {
			List<DeclarationScanner.Declaration> exports = new ArrayList<>();
			// Strong exports: each instance stays reachable until freeExport is called.
			for (Object inst : instances)
				exports.add(new ImplExportsInstance(false, inst));
			return new Exports(exports);
		}

		public static Exports provideWeakly(Object... instances) {
			List<DeclarationScanner.Declaration> exports = new ArrayList<>();
			// Weak exports: the instance may be collected while exported, after which getExport
			// returns null.
			for (Object inst : instances)
				exports.add(new ImplExportsInstance(true, inst));
			return new Exports(exports);
		}

		/**
		 * Returns declared exports
		 */
		public List<DeclarationScanner.Declaration> getDeclarations() {
			return mExports;
		}
	}

	public static class IfState {

		private final Class<?> mWhat;
		private final ServiceContainer.ServiceStatus mStatus;

		private IfState(Class<?> what, ServiceContainer.ServiceStatus status) {
			mWhat = what;
			mStatus = status;
		}

		public ServiceContainer.ServiceStatus getStatus() {
			return mStatus;
		}

		public Class<?> getWhat() {
			return mWhat;
		}
	}

	@Retention(RetentionPolicy.RUNTIME)
	public @interface After {

		/**
		 * Module class types.
		 */
		Class<?>[] value();
	}

	@Retention(RetentionPolicy.RUNTIME)
	public @interface DeclarationOffset {

		/**
		 * Declaration offset.
		 */
		int value();
	}

}
