/*
 * Handles the "text" action by asking for a user search on the argument; once a matching user row
 * is found, the argument is replaced with that row's jabberId before success is reported.
 */
package com.library.voaltecoreui.managers.external;

import android.content.Context;
import android.database.Cursor;

import com.library.voaltecoreui.bean.ExternalUriInfo;

/**
 * 
 * Strategy for the "text" action: it searches a valid jid for the argument.
 *
 */
public class TextStrategy extends ActionStrategy{

	
	public TextStrategy(Context appContext, ExternalUriInfo info,
			StrategyListener listener) {
		super(appContext, info, listener);
	}

	@Override
	public boolean canExecute() {
		return "text".equals(info.getAction());
	}

	@Override
	public void executeStrategy() {
		startSearchingJid();
	}
	
	@Override
	protected ExternalUriInfo buildInfoFromCursor(Cursor c, ExternalUriInfo info){
		// getColumnIndexOrThrow throws if the cursor has no jabberId column; the passed bean is
		// changed in place and returned.
		String username = c.getString(c.getColumnIndexOrThrow("jabberId"));
		info.setArgument(username);
		return info;
	}

}
