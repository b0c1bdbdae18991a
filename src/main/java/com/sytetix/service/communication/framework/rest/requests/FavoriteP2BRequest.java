/*
 * Reads or writes a user's private data through a REST pds endpoint; the factory picks this
 * variant when its flag is false. The constructor fixes the path once from the service setting,
 * and getUrl appends the jid to it. parseResponse maps the HTTP status and the reply's
 * "status_text" to a parsed Response and a listener notification. handleUnkownError also ends in a
 * false notification when the listener wants one.
 */
package com.sytetix.service.communication.framework.rest.requests;

import com.googlecode.tellenix.XmppAccount;
import com.sytetix.library.logging.Logger;
import com.sytetix.service.SytetixService;
import com.sytetix.service.communication.framework.http.HttpAccount;
import com.sytetix.service.communication.framework.http.HttpResponseCode;
import com.sytetix.service.communication.framework.rest.listeners.PrivateDataListener;
import com.sytetix.service.communication.framework.util.HttpHelper;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.List;

import org.json.JSONObject;

public class FavoriteP2BRequest extends FavoriteRequest {

    private static final String REST_PATH = "/rest/1.0";
    private static final String DEFAULT_PDS_PATH = "/pds/";
    private static final String SOURCE = FavoriteP2BRequest.class.getSimpleName();
    private String pdsPath;

    public FavoriteP2BRequest(HttpAccount httpAccount, XmppAccount xmppAccount, boolean sendFavorites, List<String> favorites, boolean ignoreFavorites, PrivateDataListener listener, boolean secure) {
        super(httpAccount, xmppAccount, sendFavorites, favorites, ignoreFavorites, listener, secure);
        // A null or blank setting falls back to "/rest/1.0/pds/". Otherwise the untrimmed setting
        // is appended to "/rest/1.0", so "/data/" becomes "/rest/1.0/data/". The blank check
        // trims, but the stored path does not.
        pdsPath = SytetixService.getPdsUrlPath();
        if(pdsPath == null || "".equalsIgnoreCase(pdsPath.trim())){
            pdsPath = REST_PATH+DEFAULT_PDS_PATH;
        }else{
            pdsPath = REST_PATH+pdsPath;
        }
    }

    @Override
    protected String getUrl() {
        String baseUrl = HttpHelper.createtHttpBase(secure, httpAccount.getHttpDomain(), httpAccount.getHttpPort());
        // The jid is appended straight after the path with no separator. The default path ends in
        // "/" and gives base + "/rest/1.0/pds/a@b" for jid "a@b".
        return baseUrl + pdsPath + xmppAccount.getJid() ;
    }

    @Override
    public FavoriteRequest.Response parseResponse(InputStream inpustream) throws Exception {
        Response quickContactsFavoriteResponse = null;
        Logger.debug(SOURCE, "Favorites response is " + getConnector().getStatusCode()+" sendFavorites = "+sendFavorites);
        if (!sendFavorites) {
            // In this branch the body is read only after a success code; other codes leave the
            // stream unread.
            if (getConnector().getStatusCode() == HttpResponseCode.HTTP_RESPONSE_SUCCESS) {
                Logger.debug(SOURCE, "Favorites response is " + this.response);
                BufferedReader r = new BufferedReader(new InputStreamReader(inpustream));
                StringBuilder response = new StringBuilder(inpustream.available());
                String line = "";
                while (null != (line = r.readLine())) {
                    response.append(line);
                }
                JSONObject object = new JSONObject(response.toString());
                String status = object.getJSONObject("head").getString("status_text");
                Logger.debug(SOURCE, "Status text is " + status);
                if (status.equalsIgnoreCase("ok")){
                    quickContactsFavoriteResponse =  processFavorites(object);
                    if (listener != null && listener.shouldNotify())
                        listener.onFavoriteDataReceived(true);
                }else{
                    if (listener != null && listener.shouldNotify())
                        listener.onFavoriteDataReceived(false);
                }
            }else if(getConnector().getStatusCode() == HttpResponseCode.HTTP_RESPONSE_NOT_FOUND){
                if(listener != null && listener.shouldNotify()) {
                    listener.onFavoriteDataReceived(true);
                }
            }else
            if(listener != null && listener.shouldNotify())
                listener.onFavoriteDataReceived(false);
        }else if (inpustream != null) {
            BufferedReader r = new BufferedReader(new InputStreamReader(inpustream));
            StringBuilder response = new StringBuilder(inpustream.available());
            String line = "";
            while ((line = r.readLine()) != null) {
                response.append(line);
            }
            if ( getConnector().getStatusCode() == HttpResponseCode.HTTP_RESPONSE_SUCCESS){
                Logger.debug(SOURCE, "Favorites response is " + response);
            }
        }

        return quickContactsFavoriteResponse;
    }

    @Override
    public void handleUnkownError() {
        // Runs the base handling first, then reports failure to the listener if it wants
        // notifications.
        super.handleUnkownError();
        if(listener != null && listener.shouldNotify())
            listener.onFavoriteDataReceived(false);
    }
}
