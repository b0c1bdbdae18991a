/*
 * Defines the UI flow event codes, from 20001 to 20010; each divided by 10000 gives 2, so events
 * built from them get Category.UI_FLOW. Like the authentication events, it adds no fields and is
 * parceled as a plain SytetixEvent.
 */
package com.sytetix.library.events;

/**
 * UI flow events, which concern the interaction between the UI of the device and the user
 * and are not related to authentication.
 */
public class SytetixEventUIFlow extends SytetixEvent {

    private static final int UIFLOW_EVENT_OFFSET = 20000;

    public static final int USER_DISCONNECTED = 20001;
    public static final int REPLACED_BY_NEW_CONNECTION = 20002;
    public static final int NO_USERS_IN_UNIT = 20005;
    public static final int USER_UNIT_CHANGED = 20006;
    public static final int USER_BUILDING_CHANGED = 20007;
    public static final int USER_PASSWORD_CHANGED = 20008;
    public static final int USER_SYTETIX_TYPE_CHANGED = 20009;
    public static final int ADMIN_DISCONNECTED_USER = 20010;

    public SytetixEventUIFlow(int eventCode, long info) {
        super(eventCode, info);
    }
}
