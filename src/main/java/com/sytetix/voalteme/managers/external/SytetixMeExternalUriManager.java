/*
 * Configures the core external-URI handling so that this app registers only a text strategy for
 * incoming URIs.
 */
package com.sytetix.voalteme.managers.external;

import android.content.Context;
import android.net.Uri;

import com.library.voaltecoreui.bean.ExternalUriInfo;
import com.library.voaltecoreui.managers.external.ActionStrategy;
import com.library.voaltecoreui.managers.external.ExternalUriManager;
import com.library.voaltecoreui.managers.external.TextStrategy;

public class SytetixMeExternalUriManager extends ExternalUriManager{

    public SytetixMeExternalUriManager(Context context, Uri uri, ActionStrategy.StrategyListener listener) {
        super(context, uri, listener);
    }

    @Override
    protected void createStrategies(ExternalUriInfo externalUriInfo) {
        // Only the text strategy is added, and it shares the context and listener held by the base
        // manager.
        strategies.add(new TextStrategy(context, externalUriInfo, listener));
    }
}
