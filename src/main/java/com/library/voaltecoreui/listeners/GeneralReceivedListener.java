/*
 * Callbacks for a contact photo change, keyed by jid, and for favorites arriving.
 */
package com.library.voaltecoreui.listeners;

public interface GeneralReceivedListener {

	public void onPhotoChanged(String jabberId);
	public void onFavoritesReceived();
	

}
