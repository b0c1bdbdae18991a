package com.library.voaltecoreui.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.library.voaltecoreui.listeners.SearchResponseListener;

import java.util.ArrayList;
import java.util.List;

/**
 * 
 * It allows to receive a response from a search user query
 *
 */
public class SearchResponseReceived extends BroadcastReceiver {
	
	private static final List<SearchResponseListener> listeners = new ArrayList<SearchResponseListener>();

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if(action.equalsIgnoreCase("com.sytetix.library.extra.searchUsersAction")){
			// A missing status gives -1, which ActionStrategy treats as a failed search.
			int statusCode = intent.getIntExtra("com.sytetix.library.extraResponseStatusCode", -1);
			String stringSearch = intent.getStringExtra("com.sytetix.library.intentExtraSearchUsersString");
			
			// A listener may remove itself when called (ActionStrategy does), so a copy is walked.
			for (SearchResponseListener l : new ArrayList<SearchResponseListener>(listeners)) {
				l.onSearchResponseReceived(stringSearch, statusCode);
			}
		}
	}
	
	/**
	 * Duplicates are allowed: a listener added twice is called twice, and each remove drops one
	 * occurrence.
	 */
	public static void addSearchListener(SearchResponseListener listener){
		listeners.add(listener);
	}
	
	public static void removeSearchListener(SearchResponseListener listener){
		listeners.remove(listener);
	}

}
