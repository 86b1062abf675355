/*
 * Holds one MessageBus and one BroadcastingBus, both created when the class loads, and returns the
 * same instance on every call, so every caller shares their registrations.
 */
package de.brilaro.core.mbus;

/**
 * The process wide buses.
 */
public final class MessageBusFactory {
	private static final MessageBus STANDARD = new MessageBus();
	private static final BroadcastingBus BROADCASTING = new BroadcastingBus();

	private MessageBusFactory() {
	}

	public static MessageBus getStandardBus() {
		return STANDARD;
	}

	public static BroadcastingBus getStandardBroadcastingBus() {
		return BROADCASTING;
	}
}
