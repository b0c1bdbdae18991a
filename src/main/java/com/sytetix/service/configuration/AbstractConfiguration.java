/*
 * Base for policies on how the service behaves when the app moves to the background.
 * createConfiguration picks a subclass from an integer type. The background flag is kept in
 * preferences, so a new instance starts from the last stored value. Subclasses override the lock
 * hooks and extend handleAppBackground, calling the base version first to record the flag.
 */
package com.sytetix.service.configuration;

import android.content.Context;

import com.sytetix.library.logging.Logger;
import com.sytetix.service.ServicePreferencesManager;
import com.sytetix.service.communication.xmpp.XMPPRequestResolver;
import com.sytetix.service.sytetix.sip.api.network.AbstractNetworkConfig;

public abstract class AbstractConfiguration {

    protected static final String SOURCE = AbstractConfiguration.class.getSimpleName();

    public interface ConfigurationInterface {
        XMPPRequestResolver getXmpp();
    }

    protected Context context;
    protected long delayTime;
    protected boolean isAppInBackground;
    protected ServicePreferencesManager manager;

    protected AbstractNetworkConfig networkConfig;

    public AbstractConfiguration(Context context, long delayTime, AbstractNetworkConfig networkConfig) {
        // With a null context the field stays null, while ServicePreferencesManager still receives
        // the argument as passed.
        if (context != null) {
            this.context = context.getApplicationContext();
        }
        this.delayTime = delayTime;
        this.manager = new ServicePreferencesManager(context);
        // Starts from the flag that handleAppBackground last committed under the same key.
        this.isAppInBackground = manager.getBoolean("key_preferences_application_state");
        this.networkConfig = networkConfig;
    }

    /**
     * No-op hooks; EnableLocksConfiguration overrides both to hold and drop its locks.
     */
    public void aquireLocks() {
    }

    public void releaseLocks() {
    }

    public abstract boolean shouldReconnectInBackground();

    /**
     * The base only stores and persists the flag; subclasses use configInterface to reach the XMPP
     * resolver.
     */
    public void handleAppBackground(boolean isInBackground, ConfigurationInterface configInterface) {
        this.isAppInBackground = isInBackground;
        manager.commitBoolean("key_preferences_application_state", this.isAppInBackground);
    }

    public boolean isAppInBackground() {
        return isAppInBackground;
    }

    /**
     * Returns a new instance on each call. Type 1 ignores networkConfig, and any other value, e.g.
     * 2, is logged and then thrown as a RuntimeException.
     */
    public static final AbstractConfiguration createConfiguration(Context context, int type, long delayTime, AbstractNetworkConfig networkConfig) {

        AbstractConfiguration configuration = null;
        // 3: keep wifi/cpu locks, 1: disconnect XMPP in background
        if (type == 3) {
            configuration = new EnableLocksConfiguration(context, delayTime, networkConfig);
        } else if (type == 1) {
            configuration = new DisableXMPPConfiguration(context, delayTime);
        } else {
            String err = "Invalid configuration type: " + type;
            Logger.error(SOURCE, err);
            throw new RuntimeException(err);
        }
        return configuration;
    }
}
