/*
 * Callback giving a search request's tag and its status code.
 */
package com.library.voaltecoreui.listeners;

public interface SearchResponseListener {
	public void onSearchResponseReceived(String requestTag, int statusCode);
}
