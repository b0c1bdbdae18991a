/*
 * Handles three broadcast actions, matched case-insensitively. Quick message lists are stored in
 * the app state. Favorites are read into the custom statuses and announced to listeners. A photo
 * refresh evicts the cached image named in the extra, clears images on disk and tells each
 * listener. Listeners sit in one static list shared by every instance.
 */
package com.library.voaltecoreui.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.library.voaltecoreui.app.SytetixCoreApp;
import com.library.voaltecoreui.listeners.GeneralReceivedListener;
import com.alronex.imgcache.ImageCacheManager;
import com.alronex.imgcache.SingletonCache;
import com.sytetix.library.beans.CustomStatus;

import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.List;

/**
 * Will be used for all kind of received commands (quick messages, favorites and photo refreshes)
 */
public class GeneralReceiver extends BroadcastReceiver {

	private static final List<GeneralReceivedListener> listeners = new ArrayList<GeneralReceivedListener>();
	
	@Override
	public void onReceive(Context context, Intent intent) {
		String action  = intent.getAction();
		if(action.equalsIgnoreCase("com.sytetix.library.quickMessageReceived")){
			ArrayList<String> userQuickMessages = null; 
			ArrayList<String> organizationQuickMessages = null;
			ArrayList<String> unitQuickMessages = null;
			// systemQuickMessages starts empty rather than null, so setQuickMessages always gets a
			// list for it even when neither the unit nor the organization extra is present;
			// userQuickMessages may still be null.
			ArrayList<String> systemQuickMessages = new ArrayList<String>();

			userQuickMessages = intent.getStringArrayListExtra("com.sytetix.library.userQuickMessageList"); 
			organizationQuickMessages = intent.getStringArrayListExtra("com.sytetix.library.orgQuickMessageList");
			unitQuickMessages = intent.getStringArrayListExtra("com.sytetix.library.unitQuickMessageList"); 
			
			// Unit messages are added before organization messages, so a unit list ["a"] and an
			// organization list ["b"] give ["a","b"].
			if(unitQuickMessages != null){
				systemQuickMessages.addAll(unitQuickMessages);
			}
			
			if(organizationQuickMessages != null){
				systemQuickMessages.addAll(organizationQuickMessages);
			}
			
			SytetixCoreApp.setQuickMessages(userQuickMessages, systemQuickMessages);
		}else if(action.equalsIgnoreCase("com.sytetix.library.favoritesReceived")){
			 ArrayList<CustomStatus> customStatuses = null;
			 // customStatuses is null if the extra is absent.
			 customStatuses = intent.getParcelableArrayListExtra("com.sytetix.library.customStatusesList"); 
			 SytetixCoreApp.readCustomStatusesFromParcelable(customStatuses);
			 
			 for (GeneralReceivedListener l : listeners) {
				 l.onFavoritesReceived();
			 }
		}else if(action.equalsIgnoreCase("com.sytetix.library.photoRefreshReceived")){
			ImageCacheManager imageManager = null;
			String username = SytetixCoreApp.getInstance().getCommunicationService().getUsername();
			String password = SytetixCoreApp.getInstance().getCommunicationService().getPassword();
			try {
				// The image cache is opened with the communication service's credentials.
				imageManager = SingletonCache.getDefaultCache(username , password, context);
			} catch (InvalidParameterException e) {
				// When the cache cannot be opened, only the memory eviction is skipped; disk
				// images are still removed and listeners still notified.
				imageManager = null;
			}
			String extra = intent.getStringExtra("com.sytetix.library.photoExtraReceived");
			if(imageManager != null){
				// Only the unscaled entry for this key is evicted from memory.
				imageManager.removeCachedImageFromMemory(extra, ImageCacheManager.Scaling.SCALE_NONE);
			}
			SytetixCoreApp.getInstance().removeImagesFromDisk();
			for (GeneralReceivedListener list : listeners) {
				list.onPhotoChanged(extra);
			}
		}
	}
	
	/**
	 * A listener stays registered until removeGeneralListener is called, and adding it twice gives
	 * two callbacks.
	 */
	public static void addGeneralListener(GeneralReceivedListener listener){
		listeners.add(listener);
	}
	
	public static void removeGeneralListener(GeneralReceivedListener listener){
		listeners.remove(listener);
	}
}
