/*
 * Chooses between the two favorites request variants and passes every argument through unchanged.
 * isP2A true gives the user_data variant; false gives the pds variant.
 */
package com.sytetix.service.communication.framework.rest.requests;

import com.googlecode.tellenix.XmppAccount;
import com.sytetix.service.communication.framework.http.HttpAccount;
import com.sytetix.service.communication.framework.rest.listeners.PrivateDataListener;

import java.util.List;

public class SytetixFavoriteFactoryRequest {

    private SytetixFavoriteFactoryRequest(){
        //Do nothing
    }

    /**
     * Both results share the FavoriteRequest base, so callers can handle either through that type.
     */
    public final static FavoriteRequest createFavoriteRequest(boolean isP2A, HttpAccount httpAccount, XmppAccount xmppAccount, boolean sendFavorites, List<String> favorites, boolean ignoreFavorites, PrivateDataListener listener, boolean secure){
        return isP2A ? new FavoriteP2ARequest(httpAccount, xmppAccount, sendFavorites, favorites, ignoreFavorites, listener, secure) :
                new FavoriteP2BRequest(httpAccount, xmppAccount, sendFavorites, favorites, ignoreFavorites, listener, secure);
    }

}
