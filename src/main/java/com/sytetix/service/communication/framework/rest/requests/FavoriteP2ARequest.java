/*
 * Reads a user's private data (favorites, quick contacts, past statuses, settings) from a
 * versioned user_data endpoint. The factory picks this variant when its flag is true. The base
 * class builds the request and parses the JSON body. This class supplies the URL and decides what
 * to return and what to tell the listener, from the HTTP status and the "status_text" in the reply
 * head.
 */
package com.sytetix.service.communication.framework.rest.requests;

import com.googlecode.tellenix.XmppAccount;
import com.sytetix.library.logging.Logger;
import com.sytetix.service.communication.framework.http.HttpAccount;
import com.sytetix.service.communication.framework.http.HttpResponseCode;
import com.sytetix.service.communication.framework.rest.listeners.PrivateDataListener;
import com.sytetix.service.communication.framework.util.HttpHelper;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.List;

import org.json.JSONObject;

public class FavoriteP2ARequest extends FavoriteRequest{

    private static final String FAVORITES_URL = "/vds1_4/user_data?type=private&user=";
    private static final String SOURCE = FavoriteP2ARequest.class.getSimpleName();

    public FavoriteP2ARequest(HttpAccount httpAccount, XmppAccount xmppAccount, boolean sendFavorites, List<String> favorites, boolean ignoreFavorites, PrivateDataListener listener, boolean secure) {
        super(httpAccount, xmppAccount, sendFavorites, favorites, ignoreFavorites, listener, secure);
    }

    @Override
    protected String getUrl() {
        String baseUrl = HttpHelper.createtHttpBase(secure, httpAccount.getHttpDomain(), httpAccount.getHttpPort());
        // The user is the XMPP jid of the passed account, but the server value comes from the
        // shared HttpAccount instance, not from the httpAccount field. Example: jid "a@b" gives
        // base + "/vds1_4/user_data?type=private&user=a@b&server=" + that domain.
        return baseUrl + FAVORITES_URL + xmppAccount.getJid() + "&server=" + HttpAccount.sInstance.getDomain();
    }

    @Override
    public FavoriteRequest.Response parseResponse(InputStream inpustream) throws Exception {
        Response quickContactsFavoriteResponse = null;
        // When favorites are being sent, the body is neither read nor parsed, so a POST always
        // returns null here.
        if (!sendFavorites) {
            BufferedReader r = new BufferedReader(new InputStreamReader(inpustream));
            StringBuilder response = new StringBuilder(inpustream.available());
            String line = "";
            while ((line = r.readLine()) != null) {
                response.append(line);
            }

            // Non-success HTTP codes fall through with no listener call and return null.
            if (getConnector().getStatusCode() == HttpResponseCode.HTTP_RESPONSE_SUCCESS) {
                Logger.debug(SOURCE, "Favorites response is " + response);
                JSONObject object = new JSONObject(response.toString());
                String status = object.getJSONObject("head").getString("status_text");
                Logger.debug(SOURCE, "Status text is " + status);
                if (status.equalsIgnoreCase("ok")) {
                    quickContactsFavoriteResponse = processFavorites(object);
                    if(listener != null && listener.shouldNotify())
                        listener.onFavoriteDataReceived(true);
                }else if (status.equalsIgnoreCase("User not found")){
                    if(listener != null && listener.shouldNotify())
                        listener.onFavoriteDataReceived(true);
                }else{
                    if(listener != null && listener.shouldNotify())
                        listener.onFavoriteDataReceived(false);
                }
            }
        }
        return quickContactsFavoriteResponse;
    }
}
