/*
 * Callbacks for a presence change and for opening the feedback screen.
 */
package com.library.voaltecoreui.listeners;

import com.sytetix.library.beans.SytetixPresence;

public interface StatusDialogListener {
	public void onPresenceChange(SytetixPresence presence);
	public void startFeedbackScreen();
}
