package com.library.voaltecoreui.managers.external;

import android.content.Context;
import android.database.Cursor;

import com.library.voaltecoreui.app.SytetixCoreApp;
import com.library.voaltecoreui.app.SytetixCoreSharedPreferences;
import com.library.voaltecoreui.bean.ExternalUriInfo;
import com.library.voaltecoreui.listeners.SearchResponseListener;
import com.library.voaltecoreui.receivers.SearchResponseReceived;
import com.sytetix.service.communication.framework.http.HttpResponseCode;
import com.sytetix.service.newpersistence.SytetixUsersDb;

import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 
 * It allows to check if an action can be executed using a strategy pattern and 
 * delegates the search of a valid jid to the broadcast receiver SearchResponseReceived.
 *
 */
public abstract class ActionStrategy implements SearchResponseListener{

	protected StrategyListener listener;
	
	protected ExternalUriInfo info;
	
	protected Context context;
	
	//The executor service is needed because we perform a db query on another thread.
	private ExecutorService executorService = Executors.newSingleThreadExecutor();
	
	/**
	 * Only the application context is kept, so a strategy that outlives the caller's activity does
	 * not hold on to it.
	 */
	public ActionStrategy(Context appContext, ExternalUriInfo info, StrategyListener listener){
		this.info = info;
		this.listener = listener;
		this.context = appContext.getApplicationContext();
	}
	
	public abstract boolean canExecute();
	
	public abstract void executeStrategy();
	
	protected abstract ExternalUriInfo buildInfoFromCursor(Cursor c, ExternalUriInfo info);
	
	/**
	 * The listener is registered before the query is sent, so a quick response cannot arrive
	 * before anyone is listening. Only the part before "@" is searched: "nurse@host" becomes
	 * "nurse", and an argument without "@" is sent unchanged.
	 */
	protected void startSearchingJid(){
		if(info.getArgument() == null){
			listener.onActionPerformed(false,info);
			return;
		}
		SearchResponseReceived.addSearchListener(this);
		String argument = info.getArgument().indexOf("@") == -1 ? info.getArgument() : info.getArgument().substring(0,info.getArgument().indexOf("@"));
		SytetixCoreApp.getInstance().getCommunicationService().searchUsersWithOutSubscribe(argument);
	}
	@Override
	public void onSearchResponseReceived(final String searchString, int responseCode){
		// The listener is removed on the first search response, whatever its search string, so
		// each started search is answered once.
		SearchResponseReceived.removeSearchListener(this);
		if(HttpResponseCode.HTTP_RESPONSE_SUCCESS == responseCode){
			//search a Sytetix User with a jid that match search result
			executorService.execute(new Runnable(){

				@Override
				public void run() {
					Cursor cursor = null;
					String sytetixDomain = "";
					String argument;
					SytetixCoreSharedPreferences sytetixSharedpreferences = SytetixCoreSharedPreferences.getSharedPreferences();
					if (sytetixSharedpreferences != null){
						// The domain is lowercased with Locale.US so the jid does not depend on
						// the device locale. It stays empty when there are no preferences.
						sytetixDomain = sytetixSharedpreferences.getString("domain", "").toLowerCase(Locale.US);
					}
					argument = searchString.indexOf("@") == -1 ? searchString : searchString.substring(0,searchString.indexOf("@"));
					cursor = context.getContentResolver().query(SytetixUsersDb.CONTENT_URI_USER_DETAIL,
							null, "jabberId =?", new String[]{argument+"@"+sytetixDomain}, null);
					try{
						if(cursor.moveToFirst()){
							ExternalUriInfo newInfo = buildInfoFromCursor(cursor, info);
							// This callback runs on the executor thread, not the main thread.
							listener.onActionPerformed(true, newInfo);
						}else{
							listener.onActionPerformed(false,info);
						}
					}finally{
						cursor.close();
					}
				}
			});
		}else{
			// Any other code, including -1 when the broadcast carried no status, reports failure
			// with the unchanged info.
			listener.onActionPerformed(false,info);
		}
	}

	/**
	 * Allows to be notified when an action is started and individually for each action
	 */
	public interface StrategyListener{
		
		/**
		 * Called when an action start to be executed.
		 */
		public void onActionStarted();
		
		/**
		 * Called when an action is performed, successful action will return the new info bean which
		 * a valid jid in the argument field.
		 * @param success
		 * @param info
		 */
		public void onActionPerformed(boolean success, ExternalUriInfo info);
		
	}
}
