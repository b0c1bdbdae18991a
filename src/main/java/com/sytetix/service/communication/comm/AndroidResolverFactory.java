package com.sytetix.service.communication.comm;

import com.sytetix.service.communication.comm.http.DefaultHttpConnector;
import com.sytetix.service.communication.framework.Request;
import com.sytetix.service.communication.framework.RequestResolver;
import com.sytetix.service.communication.framework.ResolverFactory;
import com.sytetix.service.communication.framework.http.HttpRequest;
import com.sytetix.service.communication.framework.http.HttpRequestResolver;
import com.sytetix.service.communication.xmpp.XMPPRequestResolver;
import com.sytetix.service.communication.xmpp.request.XMPPRequest;

/**
 * The default android resolver factory.
 * 
 * 
 *
 */
public class AndroidResolverFactory implements ResolverFactory {

	/**
	 * Returns a resolver based on the type of request.
	 */
	@Override
	public RequestResolver getResolverFor(Request request) {
		
		// XMPP requests all share one resolver instance, but each HTTP request gets a new resolver
		// and connector. Any other request type gets null, which callers must handle.
		if (request instanceof XMPPRequest) {
			return XMPPRequestResolver.getInstance();
		} else if(request instanceof HttpRequest) {
			return new HttpRequestResolver(new DefaultHttpConnector());
		}
		// for any other type of request return null;
		return null;
	}

}
