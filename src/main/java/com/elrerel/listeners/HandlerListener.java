package com.elrerel.listeners;

/**
 * Reports the outcome of a handler's server action to the UI.
 */
public interface HandlerListener
{
	/**
	 * success is false for a "nok" status, as FrameworkTest expects for action 8.
	 */
	void onActionCompleted(String action, String status, boolean success, Object data);

	void noInternetConnection(String action);
}
