/*
 * Holds preference keys and a default delay used across the app. Some of these strings are also
 * written as literals elsewhere, so their values must stay the same.
 */
package com.sytetix.voalteme.util;

public class SytetixMeConstants {

    // Preferences
    public static final String KEY_PREFERENCES_APP_VERSION = "sytetixAppVersion";
    public static final String KEY_PREFERENCES_IVR_NUMBER = "sytetixIVRNUmber";
    public static final String KEY_PREFERENCES_LOGIN_USERNAME = "sytetixLoginUsername";
    public static final String KEY_PREFERENCES_SERVER_URL = "sytetixMeServerURL";
    /**
     * The status dialog reads this key directly and treats its absence as no PIN being set.
     */
    public static final String KEY_PREFERENCES_PIN_LOCK = "sytetixPinLock";
    public static final String KEY_PIN_LOCK_ENABLED = "sytetixPinLockEnabled";

    public static final int DEFAULT_XMPP_DISCONNECT_DELAY_MIN = 5;
}
