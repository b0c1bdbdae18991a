/*
 * Callback reporting whether a scrolled view has reached its end.
 */
package com.library.voaltecoreui.listeners;

public interface ScrollReachedEndListener {
	void onReachedEnd(boolean reachedEnd);
}
