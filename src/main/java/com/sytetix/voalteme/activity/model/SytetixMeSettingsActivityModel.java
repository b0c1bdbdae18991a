package com.sytetix.voalteme.activity.model;

import com.library.voaltecoreui.activity.model.BaseActivityModel;
import com.library.voaltecoreui.app.SytetixCoreSharedPreferences;

/**
 * Subclass of base activity model.
 */
public class SytetixMeSettingsActivityModel extends BaseActivityModel {

    /**
     * Socket timeout value for SytetixMe
     */
    private int socketTimeout;

    /**
     * Gets the socket timeout value.
     *
     * @return Returns socket timeout in minutes.
     */
    public int getSocketTimeout() {
        return socketTimeout;
    }

    /**
     * Sets the socket timeout value.
     *
     * @param socketTimeout - Socket timeout value
     */
    public void setSocketTimeout(int socketTimeout) {
        this.socketTimeout = socketTimeout;
    }

    /**
     * Method to load socket timeout value
     */
    public void load() {
        SytetixCoreSharedPreferences sharedPreference = SytetixCoreSharedPreferences
                .getSharedPreferences();
        // NO_INT_VALUE marks a missing key and is passed through without conversion.
        int timeout = sharedPreference.getInt("SytetixXmppDisconnectTime",
                NO_INT_VALUE);
        // Stored in milliseconds, shown in minutes
        if (timeout != NO_INT_VALUE) {
            // Integer division truncates: 300000 ms gives 5, 90000 ms gives 1, and anything under
            // 60000 ms gives 0.
            timeout = timeout / 60 / 1000;
        }
        setSocketTimeout(timeout);
    }
}
