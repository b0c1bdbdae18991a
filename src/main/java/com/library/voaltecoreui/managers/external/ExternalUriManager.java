/*
 * Turns an incoming Uri into an ExternalUriInfo and runs the first strategy that accepts it.
 * decodeAndProcessUri reads the action, arg, callBackURL and buttonLabel query parameters into one
 * bean. It hands that bean to the subclass's createStrategies to fill the strategies list, then
 * walks that list in order.
 */
package com.library.voaltecoreui.managers.external;

import android.content.Context;
import android.net.Uri;

import com.library.voaltecoreui.bean.ExternalUriInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * It allows to decode the Uri and performs an action according to 
 * what Strategy of action matches the action field in the Uri.
 */
public abstract class ExternalUriManager  {
	
	protected Context context;
	protected Uri uri;
	protected List<ActionStrategy> strategies;
	protected ActionStrategy.StrategyListener listener;
	
	public ExternalUriManager(Context context, Uri uri, ActionStrategy.StrategyListener listener){
		this.context = context;
		this.uri = uri;
		this.strategies = new ArrayList<ActionStrategy>();
		this.listener = listener;
	}
	

	
	/**
	 * Subclasses add ActionStrategy instances to strategies here; the order they are added in
	 * decides which one runs when several can execute.
	 */
	protected abstract void createStrategies(ExternalUriInfo info);
	
	private void parseUri(){
		if(uri != null){
			String action = uri.getQueryParameter("action");
			// With a null uri or no action parameter, no strategies are created, so
			// decodeAndProcessUri does nothing and the listener is never called.
			if(action != null){
				String argument = uri.getQueryParameter("arg");
				String callbackURL = uri.getQueryParameter("callBackURL");
				String buttonLabel = uri.getQueryParameter("buttonLabel");
				
				ExternalUriInfo info = new ExternalUriInfo();
				info.setAction(action);
				info.setArgument(argument);
				info.setButtonLabel(buttonLabel);
				info.setCallbackUrl(callbackURL);
				
				createStrategies(info);
			}
		}
	}
	/**
	 * Performs an action on the Uri.
	 */
	public void decodeAndProcessUri(){
		parseUri();
		// Only the first strategy whose canExecute returns true runs, and onActionStarted fires
		// just before it.
		for(ActionStrategy strategy : strategies){
			if(strategy.canExecute()){
				listener.onActionStarted();
				strategy.executeStrategy();
				break;
			}
		}
	}
}
