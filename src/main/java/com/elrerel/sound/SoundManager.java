package com.elrerel.sound;

/**
 * Sound state of the app, reset when an activity replaces the current one.
 */
public class SoundManager {

	/**
	 * Stops what is playing. The app plays no sounds of its own between screens (push sounds go
	 * through the notifications), so there is nothing to stop.
	 */
	public static void reset() {
	}
}
