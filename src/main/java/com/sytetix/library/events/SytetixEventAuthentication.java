/*
 * Defines the authentication event codes, all from 10001 to 10037, and a constructor that passes a
 * code and info to SytetixEvent. Each code divided by 10000 is 1, so every event built from them
 * gets Category.AUTHENTICATION. The class adds no fields and does not override writeToParcel, so
 * it is written with the plain marker and read back as a SytetixEvent with the same code, info and
 * category.
 */
package com.sytetix.library.events;

/**
 * Holds all types of authentication events that we can get
 */
public class SytetixEventAuthentication extends SytetixEvent {

    private static final int AUTHENTICATION_EVENTS_OFFSET = 10000;

    public SytetixEventAuthentication(int eventCode, long info) {
        super(eventCode, info);
    }

    /**
     * Codes must stay between 10000 and 19999 to keep the derived category AUTHENTICATION; a code
     * of 20000 or more would fall into UI_FLOW.
     */
    public static final int LOGIN_SUCCESSFUL = 10001;
    public static final int LOGIN_AUTHENTICATION = 10002;
    public static final int LOGIN_INVALID_CREDENTIALS = 10003;
    public static final int LOGIN_CONNECTING = 10004;
    public static final int LOGIN_FETCHING_DIRECTORY = 10005;
    public static final int LOGIN_PROCESSING_DIRECTORY = 10006;
    public static final int LOGIN_SERVER_NOT_FOUND = 10007;
    public static final int LOGIN_VALIDATING = 10008;
    public static final int LOGIN_INVALID_DOMAIN = 10009;
    public static final int VALIDATING_SESSION = 10010;
    public static final int AUTOMATIC_LOGIN_FAILED = 10011;
    public static final int UNABLE_TO_CONNECT = 10012;
    public static final int LOGOUT_SUCCESSFUL = 10013;
    public static final int LOGIN_NOT_STARTED = 10014;
    public static final int WAITING_FOR_WIFI = 10015;
    public static final int SERVER_NOT_REACHABLE = 10016;
    public static final int DEVICE_ID_FAILED = 10017;
    public static final int LOGIN_REQUEST_FEATURES = 10018;
    public static final int LOGIN_FETCHING_HIERARCHY = 10019;
    public static final int LOGIN_FETCHING_BUILDINGS = 10020;
    public static final int LOGIN_FETCHING_UNITS = 10021;
    public static final int LOGIN_FETCHING_USER = 10022;
    public static final int LOGIN_FETCHING_ROSTER = 10023;
    public static final int LOGIN_LOADING_QUICK_MESSAGES = 10024;
    public static final int LOGIN_LOADING_REGISTER_DEVICE = 10025;
    public static final int INVALID_USER_DETAILS = 10026;
    public static final int LOGGING_OFF = 10027;
    public static final int INVALID_SERVER_SETTINGS = 10028;
    public static final int PRIVATE_DATA_FAILED = 10029;
    public static final int CLIENT_TYPE_FAILURE = 10030;
    public static final int HIERARCHY_FETCH_FAILED = 10031;
    public static final int BUILDING_FETCH_FAILED = 10032;
    public static final int UNITS_FETCH_FAILED = 10033;
    public static final int USER_UNIT_FETCH_FAILED = 10034;
    public static final int FAVORITES_FAILED = 10035;
    public static final int SERVER_ERROR = 10036;
    public static final int SERVER_FEATURES_FAILED = 10037;
}
