/*
 * Holds the application's named event types as shared constants, each created once when the class
 * is first initialized. The private constructor stops instances, so only the static fields are
 * used. Each constant gets its id from EventType.newEventType in declaration order, after
 * EventType's own INTERNAL_DISPATCH, which is created when EventType initializes. The description
 * string repeats the field name and appears only in toString output.
 */
package com.sytetix.service.comm;

public class ApplicationEvents {

    /**
     * The class is never instantiated; it only serves as a namespace for the static event
     * constants below.
     */
    private ApplicationEvents(){}

    /**
     * Ids are handed out one by one as these initializers run top to bottom, so inserting or
     * moving a line shifts the id of every later constant. For example, if no other code created
     * event types first, INTERNAL_DISPATCH takes 1 and this one takes 2.
     */
    public static final EventType ROSTER_RECEIVED = EventType.newEventType("ROSTER_RECEIVED");
    public static final EventType LOGIN_SUCCEDED = EventType.newEventType("LOGIN_SUCCEDED");
    public static final EventType DEVICE_MAP_SUCCEDED = EventType.newEventType("DEVICE_MAP_SUCCEDED");
    public static final EventType LOGOUT_SUCCEDED = EventType.newEventType("LOGOUT_SUCCEDED");
    public static final EventType PRESENCE_SENT = EventType.newEventType("PRESENCE_SENT");
    public static final EventType PHOTO_RECEIVED = EventType.newEventType("PHOTO_RECEIVED");
    public static final EventType DISCOVERY_SOLVED = EventType.newEventType("DISCOVERY_SOLVED");
    public static final EventType MESSAGE_SENT = EventType.newEventType("MESSAGE_SENT");
    public static final EventType CAPABILITIES_SENT = EventType.newEventType("CAPABILITIES_SENT");
    public static final EventType CONNECTIVITY_CHANGED = EventType.newEventType("CONNECTIVITY_CHANGED");
    public static final EventType CHECK_SID = EventType.newEventType("CHECK_SID");
    public static final EventType SERVER_TIME_RECEIVED = EventType.newEventType("SERVER_TIME_RECEIVED");
    public static final EventType FEEDBACK_SENT = EventType.newEventType("FEEDBACK_SENT");
    public static final EventType QUICK_MESSAGES_SUCCEDED = EventType.newEventType("QUICK_MESSAGES_SUCCEDED");
    public static final EventType FAVORITES_RECEIVED = EventType.newEventType("FAVORITES_RECEIVED");
    public static final EventType ALARM_DELIVERY_SUCCEDED = EventType.newEventType("ALARM_DELIVERY_SUCCEDED");
    public static final EventType ALARM_RESPONDED = EventType.newEventType("ALARM_RESPONDED");
    public static final EventType ALARM_READ = EventType.newEventType("ALARM_READ");
    public static final EventType LOG_SENT = EventType.newEventType("LOG_SENT");
    public static final EventType INCOMING_CALL_HANDLED = EventType.newEventType("INCOMING_CALL_HANDLED");
    public static final EventType CONFIRMED_CALL_HANDLED = EventType.newEventType("CONFIRMED_CALL_HANDLED");
    public static final EventType DECLINED_CALL_HANDLED = EventType.newEventType("DECLINED_CALL_HANDLED");
    public static final EventType CALL_RATED = EventType.newEventType("CALL_RATED");

    /**
     * These take ids after the 23 constants above, so code that keeps raw ids rather than constant
     * references would see these values move whenever an earlier constant is added.
     */
    public static final EventType HIERARCHY_RECEIVED = EventType.newEventType("HIERARCHY_RECEIVED");
    public static final EventType USER_DETAIL_RECEIVED = EventType.newEventType("USER_DETAIL_RECEIVED");
    public static final EventType BUILDINGS_RECEIVED = EventType.newEventType("BUILDINGS_RECEIVED");
    public static final EventType UNITS_FOR_BUILDING_RECIEVED = EventType.newEventType("UNITS_FOR_BUILDING_RECIEVED");
    public static final EventType UNIT_SUBSCRIBE_RECIEVED = EventType.newEventType("UNIT_SUBSCRIBE_RECIEVED");
    public static final EventType USER_SUBSCRIBE_RECIEVED = EventType.newEventType("USER_SUBSCRIBE_RECIEVED");
    public static final EventType QUICK_MESSAGES_RECEIVED = EventType.newEventType("QUICK_MESSAGES_RECEIVED");
    public static final EventType FILTER_DETAIL_RECEIVED = EventType.newEventType("FILTER_DETAIL_RECEIVED");
    public static final EventType SEARCH_RESPONSE_RECEIVED = EventType.newEventType("SEARCH_RESPONSE_RECEIVED");
    public static final EventType ON_CALL_RECEIVED = EventType.newEventType("ON_CALL_RECEIVED");
    public static final EventType ON_CLIENT_PRESENCE_STATE_RECEIVED = EventType.newEventType("ON_CLIENT_PRESENCE_STATE_RECEIVED");

    /**
     * The last three constants take the highest ids in this class; a new constant appended after
     * them keeps every existing id unchanged.
     */
    public static final EventType KEEP_ALIVE = EventType.newEventType("KEEP_ALIVE");
    public static final EventType PING_XMPP_REQUEST = EventType.newEventType("PING_XMPP_REQUEST");
    public static final EventType UPDATE_GCM_REGISTRATION_REQUEST = EventType.newEventType("UPDATE_GCM_REGISTRATION_REQUEST");
}
