package com.elrerel.listeners;

/**
 * Broadcast by the OAuthHandler when a token request has finished.
 */
public interface OAuthListener
{
	/**
	 * canProceed and shouldStop end a Download's wait for a token.
	 */
	void canProceed();

	void shouldStop();

	void shouldForceLogout();
}
