/*
 * Checked exception for rejected state switches, with factory methods that build the message from
 * state names.
 */
package de.brilaro.android.core.ui.lifecycle;

public class SwitchingException extends Exception
{
	private static final long	serialVersionUID	= -8519442747238336047L;

	public static SwitchingException AlreadySwitching(AbsUserInterfaceState fromState,
			AbsUserInterfaceState toState)
	{
		return new SwitchingException("Cannot switch from " + fromState.getName()
				+ " to " + toState.getName()
				+ ", because UIController is already switching between states.");
	}

	public static SwitchingException SameState(AbsUserInterfaceState state){
		return new SwitchingException("Cannot switch to the same user interface state: " + state.getName());
	}

	private final String mMsg;

	public SwitchingException(String msg)
	{
		this.mMsg = msg;
	}

	/**
	 * The superclass is built without a message, so this override supplies the stored one.
	 */
	@Override
	public String getMessage()
	{
		return mMsg;
	}


}
