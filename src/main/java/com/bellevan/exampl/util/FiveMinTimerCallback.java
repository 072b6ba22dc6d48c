/*
 * Callback with a single method and no arguments.
 */
package com.bellevan.exampl.util;

public interface FiveMinTimerCallback {
	void On5m();
}
