/*
 * Sends a keep-alive GET to the shared account's HTTP base followed by the device ID, and judges
 * success only by whether any status came back. If a listener is given, the failure hook tells it
 * when the resolver could not complete the request.
 */
package com.sytetix.service.communication.framework.http.requests;

import com.sytetix.library.logging.Logger;
import com.sytetix.service.comm.ApplicationEvents;
import com.sytetix.service.communication.framework.Response;
import com.sytetix.service.communication.framework.http.HttpAccount;
import com.sytetix.service.communication.framework.http.HttpConnector;
import com.sytetix.service.communication.framework.http.HttpRequest;
import com.sytetix.service.communication.framework.http.HttpResponseCode;
import com.sytetix.service.communication.framework.rest.listeners.KeepAliveListener;
import com.sytetix.service.communication.framework.util.HttpHelper;

import java.io.InputStream;
import java.util.Map;

public class KeepAliveRequest extends HttpRequest
{
	private static final String SOURCE = KeepAliveRequest.class.getSimpleName();

	private String 	deviceId;
	private boolean isSecure;
	private KeepAliveListener listener;

	public KeepAliveRequest(String deviceId, boolean isSecure, KeepAliveListener listener)
	{
		super(ApplicationEvents.KEEP_ALIVE);
		this.deviceId = deviceId;
		this.isSecure = isSecure;
		this.listener = listener;
	}

	@Override
	protected String getUrl()
	{
		// Needs HttpAccount.sInstance to be set; the device ID forms the whole path after the
		// base.
		String sb = HttpHelper.createtHttpBase(isSecure, HttpAccount.sInstance.getHttpDomain(),
				HttpAccount.sInstance.getHttpPort());
		sb += "/" + this.deviceId;
		Logger.info(SOURCE, "Url for keep-alive request is " + sb);
		return sb;
	}


	@Override
	protected String getRequestMethod()
	{
		return HttpConnector.REQUEST_METHOD_GET;
	}


	@Override
	public String getContentType()
	{
		return "application/dummy";
	}



	@Override
	public Response parseResponse(InputStream inputStream) throws Exception
	{
		int code = this.getConnector().getStatusCode();
		Logger.info(SOURCE, "Received code: " + code + " for keep alive request");
		// Only code 0 yields status -1. Any real code, even 503 or 404, yields status 0, and the
		// body is never read.
		return code == HttpResponseCode.HTTP_NO_RESPONSE ? new Response(-1, this) : new Response(0, this);
	}

	@Override
	public Response parseResponse(byte[] bytes) {
		return null;
	}

	@Override
	public Map<String, String> getParameters()
	{
		return null;
	}

	@Override
	public void handleUnkownError(){
		// The resolver calls this when connecting or parsing throws, so the listener hears of
		// network failures but not of error status codes.
		super.handleUnkownError();
		// Inform that the keep-alive ping failed
		if ( listener != null )
			listener.onError();
	}
}
