/*
 * Collects fixed values shared across the service: numeric and string defaults, plus the string
 * keys under which settings and session values are saved and read back. Because an interface can
 * hold only constants here, each field is implicitly public, static and final, and callers read it
 * either qualified by the interface name or unqualified by implementing it. All of them are
 * compile-time constants, so javac copies their values into calling classes, and changing one
 * means recompiling every user, not just this file.
 */
package com.sytetix.service.utils;

/**
 * Common class for global constants
 *
 *
 */
public interface SytetixServiceConstants {
    /**
     * These defaults keep MIN (40) ≤ INITIAL (60) ≤ MAX (80); keep that ordering if any one of
     * them is changed.
     */
    int DEFAULT_JB_MAX_PREFETCH = 80;
    int DEFAULT_JB_MIN_PREFETCH = 40;
    int DEFAULT_JB_MAX_DELAY = 100;
    int DEFAULT_JB_INITIAL_PREFETCH = 60;

    /**
     * Each key's string value, not the constant's name, is what gets stored, so changing a value
     * leaves anything saved under the old string unreachable through the new one.
     */
    String KEY_JB_MIN_PRE = "KEY_JB_MIN_PRE";
    String KEY_JB_MAX_PRE = "KEY_JB_MAX_PRE";
    String KEY_JB_MAX = "KEY_JB_MAX";

    /**
     * Unlike its neighbours, the stored string drops the KEY_ prefix that the constant name
     * carries.
     */
    String KEY_SET_EC_TAIL_LEN = "SET_EC_TAIL_LEN";
    /**
     * This key is package-qualified, unlike the plain keys around it, so it cannot clash with
     * them.
     */
    String KEY_DEFAULT_INCOMING_CALL_RINGTONE = "com.sytetix.defaultIncomingCallRingtone";

    String KEY_QUALITY = "KEY_QUALITY";
    String KEY_PTIME = "KEY_PTIME";
    String KEY_AUDIO_FRAME_PTIME = "KEY_AUDIO_FRAME_PTIME";

    String KEY_UPLINK_CODEC = "KEY_UPLINK_CODEC";

    String KEY_VAD = "KEY_VAD";

    String KEY_SND_REC_LATENCY = "KEY_SND_REC_LATENCY";
    String KEY_SND_PLAY_LATENCY = "KEY_SND_PLAY_LATENCY";

    String KEY_JB_INIT = "KEY_JB_INIT";
    String KEY_HAS_IOQUEUE = "KEY_HAS_IOQUEUE";

    String KEY_PREFERENCES_APPLICATION_STATE = "key_preferences_application_state";
    String KEY_PREFERENCES_APPLICATION_TYPE = "key_preferences_application_type";
    String KEY_PREFERENCES_AUDIO_INITIAL_AUDIO_MODE = "key_preferences_audio_initial_audio_mode";
    String KEY_PREFERENCES_AUDIO_SPEAKER_ON = "key_preferences_audio_speaker_on";
    String KEY_PREFERENCES_AUDIO_RINGER_MODE = "key_preferences_audio_ringer_mode";
    String KEY_PREFERENCES_AUDIO_VIBRATE_TYPE_RINGER_SETTING = "key_preferences_audio_vibrate_type_ringer_setting";
    String KEY_PREFERENCES_AUDIO_VIBRATE_TYPE_NOTIFICATION_SETTING = "key_preferences_audio_vibrate_type_notification_setting";
    String KEY_PREFERENCES_AUDIO_SETTINGS_SET = "key_preferences_audio_settings_set";
    String KEY_PREFERENCES_AUDIO_WIFI_SLEEP_POLICY = "key_preferences_audio_wifi_sleep_policy";
    String KEY_PREFERENCES_AUDIO_VOLUME_LEVEL = "key_preferences_audio_volume_level";
    String KEY_PREFERENCES_APP_VERSION_CODE = "key_preferences_app_version_code";
    /**
     * The stored string is "key_preferences_application_status_state", so a search for the
     * constant's name will not find data saved under this key.
     */
    String KEY_PREFERENCES_STATUS_STATE = "key_preferences_application_status_state";
    String KEY_PREFERENCES_ENABLE_SOUND = "key_preferences_enable_sound";
    String KEY_PREFERENCES_RANDOM_PASSWORD = "key_preferences_application_random_password";
    String KEY_PREFERENCES_RANDOM_PASSWORD_HEX = "YOUR_RANDOM_PASSWORD_HEX";

    String KEY_PREFERENCES_USERNAME = "key_preferences_username";
    /**
     * The constant is named PASSWORD, but the key string it stores under is
     * "key_preferences_hash".
     */
    String KEY_PREFERENCES_PASSWORD = "key_preferences_hash";

    String KEY_PREFERENCES_SERVER = "key_preferences_server";
    String KEY_PREFERENCES_DOMAIN = "key_preferences_domain";
    String KEY_PREFERENCES_SIP_SERVER = "key_preferences_sip_server";
    String KEY_PREFERENCES_SIP_PORT = "key_preferences_sip_port";
    String KEY_PREFERENCES_XMPP_PORT = "key_preferences_xmpp_port";
    String KEY_PREFERENCES_HTTP_PORT = "key_preferences_http_port";
    String KEY_PREFERENCES_HTTP_DOMAIN = "key_preferences_http_domain";
    /**
     * The key string does not follow the key_preferences_ pattern of the keys around it.
     */
    String KEY_PREFERENCES_PDS_URL = "key_pds_url_server";
    String KEY_PREFERENCES_IS_CONNECTION_SECURE = "key_preferences_is_connection_secure";

    String KEY_PREFERENCES_ENABLE_GCM = "key_preferences_enable_gcm";
    String KEY_PREFERENCES_GCM_SENDER_ID = "key_preferences_gcm_sender_id";
    String KEY_PREFERENCES_GCM_REGISTRATION_ID = "key_preferences_gcm_registration_id";
    String KEY_PREFERENCES_VLFW_URL = "key_preferences_vlfw_url";
    String KEY_PREFERENCES_DISCONNECT_EVENT = "key_preferences_disconnect_event";
    String KEY_PREFERENCES_XMPP_DISCONNECT_DELAY = "key_preferences_xmpp_disconnect_delay";
    String KEY_PREFERENCES_CONFIGURATION_TYPE = "key_preferences_configuration_type";
    String KEY_PREFERENCES_AUTO_CORRECT = "key_preferences_auto_correct";
    String KEY_PREFERENCES_SEND_XMPP_BOM = "key_preferences_send_xmpp_bom";
    String KEY_PREFERENCES_SERVER_TICKLE_TIMER = "key_preferences_server_tickle_timer";

    /**
     * These two keys use camelCase strings, a separate naming style from the key_preferences_
     * keys.
     */
    String PREFERENCES_KEY_LAST_SUBSCRIBED_BUILDING = "lastSubscribedBuilding";
    String PREFERENCES_KEY_LAST_SUBSCRIBED_UNIT = "lastSubscribedUnit";

    String BROADCAST_RECEIVER_PERMISION = "com.sytetix.library.permission.ACCESS_SYTETIX_RECEIVERS";
    String SYTETIX_GCM_SENDER_ID = "YOUR_GCM_SENDER_ID";

    /**
     * The remaining keys are short camelCase strings, so a new key must not reuse any of these
     * exact values or it will overwrite the existing entry.
     */
    String SHARED_PREFERENCES_KEY = "SytetixPref";
    String LOGGING_LEVEL_SHARED_PREFERENCES_KEY = "loggingLevel";
    String NO_RECONNECT_SHARED_PREFERENCES_KEY = "reconnects";

    String NO_DISCONNECT_SHARED_PREFERENCES_KEY = "userDisconnect";

    String SESSION_ID_SHARED_PREFERENCES = "sessionId";

    String VERIFICATION_STRING = "verificationString";
    String PRESENCE_AT_LOGIN = "loginPresence";
    String XML_DISCO = "xmlDisco";

    String IS_LOGGED_SHARED_PREFERENCES_KEY = "isLogged";

    /**
     * Defaults from here on are used as plain values, not as keys, so editing them changes
     * behaviour rather than where data is stored.
     */
    String DEFAULT_ITTIAM_STATE = "ON";
    String DEFAULT_PJSIP_ECHO_CANCELER = "Echo Suppressor";
    String DEFAULT_VERIFICATION_STRING_VALUE = "";
    String SPLUNK_MINT_API_KEY = "YOUR_SPLUNK_MINT_API_KEY";
    String SPLUNK_MINT_KEY_DOMAIN = "Domain";
    int SPLUNK_MINT_LOG_LINES = 100;
    String DEFAULT_UPLINK_CODEC = "SILK/8000";
    int DEFAULT_ECHO_TAIL_LENGTH = 0;
    int DEFAULT_QUALITY = 5;
}
