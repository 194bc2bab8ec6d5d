package com.elrerel.listeners;

/**
 * Receives the server's response per action from the CallCollector. Both methods are called on a
 * background thread.
 */
public interface CallCollectorListener
{
	/**
	 * status is the per-action status string from the server, e.g. "ok".
	 */
	void onActionResponse(String action, String status, Object data);

	void noInternetConnection();
}
