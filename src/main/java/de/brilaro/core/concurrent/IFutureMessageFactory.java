/*
 * A deprecated contract for showing a progress dialog while a future runs. futureAttached returns
 * an ITaskControl, through which the client registers a TaskCallback and can cancel the task.
 * TaskCallback methods do nothing by default, so clients override only what they need.
 * BasicMessageOptions bundles the observable dialog settings: title, message, progress, maximum,
 * indeterminate mode and cancel behaviour.
 */
package de.brilaro.core.concurrent;

import de.brilaro.core.beans.property.ObjectProperty;
import de.brilaro.core.beans.property.Property;

import java.util.concurrent.Future;

/**
 * This interface represents the concept how a future operates with displaying a progress dialog to Users. Providing an
 * instance of this class forces the client consequently to handle callbacks properly. Adding dispatching behaviour
 * deeper to this interface is challenging.
 * 
 */
@Deprecated
public interface IFutureMessageFactory<Options> {

	abstract class TaskCallback<E> {
		public void onFinished() {
		}

		public void onFailure(Throwable t) {

		}

		public void onCanceled() {

		}

		/**
		 * Returns false unless overridden.
		 */
		public boolean handleFailure(Throwable t) {
			return false;
		}

		/**
		 * Unlike the other hooks, this one may throw a checked exception.
		 */
		public void onSuccess(E result) throws Exception {

		}
	}

	public interface ITaskControl<E> {
		void setTaskCallback(TaskCallback<E> callback);

		void cancel(boolean mayInterrupt);
	}

	public <E> ITaskControl<E> futureAttached(Future<E> object, Options title);

	public <E> ITaskControl<E> futureAttached(Future<E> object);

	class BasicMessageOptions {
		private final Property<Boolean> canceable;
		private final Property<String> message;
		private final Property<String> title;
		private final Property<Float> progress;
		private final Property<Integer> maximum;
		private final Property<Boolean> indeterminate;
		private final Property<Boolean> interruptWhenCancel;

		/**
		 * Defaults: not cancelable, no title or message, indeterminate, progress 0.0 of a maximum
		 * of 100, and no interrupt on cancel.
		 */
		public BasicMessageOptions() {
			canceable = new ObjectProperty<Boolean>(false);
			message = new ObjectProperty<String>(null);
			title = new ObjectProperty<String>(null);
			progress = new ObjectProperty<Float>(0.0f);
			maximum = new ObjectProperty<Integer>(100);
			indeterminate = new ObjectProperty<Boolean>(true);
			interruptWhenCancel = new ObjectProperty<Boolean>(false);
		}

		public Property<Integer> propertyMaximum() {
			return maximum;
		}

		public Property<Boolean> propertyCanceable() {
			return canceable;
		}

		public Property<String> propertyMessage() {
			return message;
		}

		public Property<java.lang.Float> propertyProgress() {
			return progress;
		}

		public Property<java.lang.Boolean> propertyIndeterminate() {
			return indeterminate;
		}

		public Property<String> propertyTitle() {
			return title;
		}

		/**
		 * Unboxes the property value, so that property must never hold null or this throws a
		 * NullPointerException.
		 */
		public boolean interruptWhenCancel() {
			return interruptWhenCancel.getValue();
		}

		public Property<Boolean> propertyInterruptWhenCancel() {
			return interruptWhenCancel;
		}
	}
}
