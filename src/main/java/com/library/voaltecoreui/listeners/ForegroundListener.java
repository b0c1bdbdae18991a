/*
 * Callback told which activity class is now current.
 */
package com.library.voaltecoreui.listeners;

public interface ForegroundListener {

	public abstract void stateChanged(Class currentActivity);

}
