package com.sytetix.service.statemachine;

import com.sytetix.library.logging.Logger;

import statemap.FSMContext;
import statemap.State;
import statemap.TransitionUndefinedException;

/**
 * Context for the login state machine. Each event is dispatched to the current state object, which
 * either runs a transition or falls through to Default.
 */
public class SytetixLoginStateMachineContext
    extends FSMContext {

    private static final String SOURCE = SytetixLoginStateMachineContext.class.getSimpleName();

    /**
     * The Offline state. It overrides Default so that events it does not handle are logged and
     * dropped rather than thrown.
     */
    static final class AuthenticationMap_Offline
        extends SytetixLoginStateMachineContext.AuthenticationMap_Default {

        private AuthenticationMap_Offline(String name, int id) {
            super(name, id);
        }

        /**
         * Runs on every entry into Offline, including the re-entry when CheckSID finds no SID. So
         * both owner calls repeat each time that happens.
         */
        @Override
        protected void Entry(SytetixLoginStateMachineContext context) {
            final SytetixLoginStateMachine ctxt = context.getOwner();
            ctxt.resetInternetStatus();
            ctxt.checkIfUserWasOnline();
        }

        /**
         * With a SID, the machine moves to Validating_SID while validateSID runs. Without one, it
         * loops back to Offline after notifying the user, which re-runs Offline's Entry.
         */
        @Override
        protected void CheckSID(SytetixLoginStateMachineContext context) {
            final SytetixLoginStateMachine ctxt = context.getOwner();
            if (context.getDebugFlag()) {
                Logger.debug(SOURCE, "LEAVING STATE   : AuthenticationMap.Offline");
            }
            if (ctxt.hasUserSid()) {
                if (context.getDebugFlag()) {
                    Logger.debug(SOURCE, "BEFORE EXIT     : AuthenticationMap.Offline.Exit(context)");
                }
                // Exit of the old state must run before clearState, because Exit is reached
                // through getState().
                context.getState().Exit(context);
                if (context.getDebugFlag()) {
                    Logger.debug(SOURCE, "AFTER EXIT      : AuthenticationMap.Offline.Exit(context)");
                }
                if (context.getDebugFlag()) {
                    Logger.
                        debug(SOURCE, "ENTER TRANSITION: AuthenticationMap.Offline.CheckSID()");
                }
                // Clearing the state marks the machine as mid-transition while the action runs.
                // The target state is set only afterwards.
                context.clearState();
                try {
                    ctxt.validateSID();
                } finally {
                    if (context.getDebugFlag()) {
                        Logger.
                            debug(SOURCE,
                                "EXIT TRANSITION : AuthenticationMap.Offline.CheckSID()");
                    }
                    // This is in the finally block, so the machine reaches Validating_SID and runs
                    // its Entry even if validateSID throws. The exception still propagates once
                    // Entry returns.
                    context.setState(AuthenticationMap.Validating_SID);
                    if (context.getDebugFlag()) {
                        Logger.
                            debug(SOURCE,
                                "BEFORE ENTRY    : AuthenticationMap.Validating_SID.Entry(context)");
                    }
                    context.getState().Entry(context);
                    if (context.getDebugFlag()) {
                        Logger.
                            debug(SOURCE,
                                "AFTER ENTRY     : AuthenticationMap.Validating_SID.Entry(context)");
                    }
                }

            } else {
                if (context.getDebugFlag()) {
                    Logger.debug(SOURCE, "BEFORE EXIT     : AuthenticationMap.Offline.Exit(context)");
                }
                context.getState().Exit(context);
                if (context.getDebugFlag()) {
                    Logger.debug(SOURCE, "AFTER EXIT      : AuthenticationMap.Offline.Exit(context)");
                }
                if (context.getDebugFlag()) {
                    Logger.
                        debug(SOURCE, "ENTER TRANSITION: AuthenticationMap.Offline.CheckSID()");
                }
                // The loopback still goes through a full Exit, clear, action and Entry cycle. It
                // is not treated as staying in place.
                context.clearState();
                try {
                    ctxt.notifyUserOfSIDFailure();
                } finally {
                    if (context.getDebugFlag()) {
                        Logger.
                            debug(SOURCE,
                                "EXIT TRANSITION : AuthenticationMap.Offline.CheckSID()");
                    }
                    // The target is Offline again, so Offline.Entry runs once more after the
                    // failure notice.
                    context.setState(AuthenticationMap.Offline);
                    if (context.getDebugFlag()) {
                        Logger.
                            debug(SOURCE,
                                "BEFORE ENTRY    : AuthenticationMap.Offline.Entry(context)");
                    }
                    context.getState().Entry(context);
                    if (context.getDebugFlag()) {
                        Logger.
                            debug(SOURCE,
                                "AFTER ENTRY     : AuthenticationMap.Offline.Entry(context)");
                    }
                }
            }
        }

        /**
         * This replaces the throwing Default of the base state. Any event Offline does not
         * override, and any guarded branch that calls super, ends here without a state change and
         * without Exit or Entry.
         */
        @Override
        protected void Default(SytetixLoginStateMachineContext context) {
            if (context.getDebugFlag()) {
                Logger.debug(SOURCE, "LEAVING STATE   : AuthenticationMap.Offline");
            }
            if (context.getDebugFlag()) {
                Logger.debug(SOURCE,
                    "ENTER TRANSITION: AuthenticationMap.Offline.Default()");
            }
            if (context.getDebugFlag()) {
                Logger.debug(SOURCE,
                    "EXIT TRANSITION : AuthenticationMap.Offline.Default()");
            }
        }

        /**
         * For a non-SytetixMe client, the super call reaches the base IgnoreSIDCheck. That
         * dispatches to Offline's Default, so the event is silently ignored and the machine stays
         * Offline.
         */
        @Override
        protected void IgnoreSIDCheck(SytetixLoginStateMachineContext context) {
            final SytetixLoginStateMachine ctxt = context.getOwner();
            if (context.getDebugFlag()) {
                Logger.debug(SOURCE, "LEAVING STATE   : AuthenticationMap.Offline");
            }
            if (ctxt.isSytetixMeClient()) {
                // A SytetixMe client skips the SID check and treats the SID as valid.
                if (context.getDebugFlag()) {
                    Logger.debug(SOURCE,
                        "BEFORE EXIT     : AuthenticationMap.Offline.Exit(context)");
                }
                // Exit still runs even though this transition has no action.
                context.getState().Exit(context);
                if (context.getDebugFlag()) {
                    Logger.debug(SOURCE,
                        "AFTER EXIT      : AuthenticationMap.Offline.Exit(context)");
                }
                if (context.getDebugFlag()) {
                    Logger.debug(SOURCE,
                        "ENTER TRANSITION: AuthenticationMap.Offline.IgnoreSIDCheck()");
                }

                if (context.getDebugFlag()) {
                    Logger.
                        debug(SOURCE,
                            "EXIT TRANSITION : AuthenticationMap.Offline.IgnoreSIDCheck()");
                }
                // The state is set directly, with no clearState, because there is no action that
                // could throw between Exit and Entry.
                context.setState(AuthenticationMap.Valid_SID);
                if (context.getDebugFlag()) {
                    Logger.
                        debug(SOURCE,
                            "BEFORE ENTRY    : AuthenticationMap.Valid_SID.Entry(context)");
                }
                context.getState().Entry(context);
                if (context.getDebugFlag()) {
                    Logger.
                        debug(SOURCE,
                            "AFTER ENTRY     : AuthenticationMap.Valid_SID.Entry(context)");
                }
            } else {
                // Any other client falls back to the default handling
                super.IgnoreSIDCheck(context);
            }
        }

        /**
         * Only a valid username and password move Offline to Connecting. Otherwise the event is
         * ignored through Offline's Default.
         */
        @Override
        protected void LoginWithUsernameAndPassword(SytetixLoginStateMachineContext context) {
            final SytetixLoginStateMachine ctxt = context.getOwner();
            if (context.getDebugFlag()) {
                Logger.debug(SOURCE, "LEAVING STATE   : AuthenticationMap.Offline");
            }
            if (ctxt.hasValidUsernameAndPassword()) {
                if (context.getDebugFlag()) {
                    Logger.debug(SOURCE,
                        "BEFORE EXIT     : AuthenticationMap.Offline.Exit(context)");
                }
                // The same Exit, set state and Entry order is used here. With no action in
                // between, nothing can interrupt the change.
                context.getState().Exit(context);
                if (context.getDebugFlag()) {
                    Logger.debug(SOURCE,
                        "AFTER EXIT      : AuthenticationMap.Offline.Exit(context)");
                }
                if (context.getDebugFlag()) {
                    Logger.debug(SOURCE,
                        "ENTER TRANSITION: AuthenticationMap.Offline.LoginWithUsernameAndPassword()");
                }

                if (context.getDebugFlag()) {
                    Logger.
                        debug(SOURCE,
                            "EXIT TRANSITION : AuthenticationMap.Offline.LoginWithUsernameAndPassword()");
                }
                context.setState(AuthenticationMap.Connecting);
                if (context.getDebugFlag()) {
                    Logger.
                        debug(SOURCE,
                            "BEFORE ENTRY    : AuthenticationMap.Connecting.Entry(context)");
                }
                context.getState().Entry(context);
                if (context.getDebugFlag()) {
                    Logger.
                        debug(SOURCE,
                            "AFTER ENTRY     : AuthenticationMap.Connecting.Entry(context)");
                }
            } else {
                // This reaches Offline's non-throwing Default, so invalid credentials leave the
                // state unchanged.
                super.LoginWithUsernameAndPassword(context);
            }
        }

        /**
         * This transition has no guard. Offline always moves to Disconnected on this event.
         */
        @Override
        protected void UserIsDisconnected(SytetixLoginStateMachineContext context) {
            final SytetixLoginStateMachine ctxt = context.getOwner();
            if (context.getDebugFlag()) {
                Logger.debug(SOURCE, "LEAVING STATE   : AuthenticationMap.Offline");
            }
            if (context.getDebugFlag()) {
                Logger.debug(SOURCE, "BEFORE EXIT     : AuthenticationMap.Offline.Exit(context)");
            }
            context.getState().Exit(context);
            if (context.getDebugFlag()) {
                Logger.debug(SOURCE, "AFTER EXIT      : AuthenticationMap.Offline.Exit(context)");
            }
            if (context.getDebugFlag()) {
                Logger.
                    debug(SOURCE,
                        "ENTER TRANSITION: AuthenticationMap.Offline.UserIsDisconnected()");
            }
            context.clearState();
            try {
                // These run in this order. If one throws, the later ones are skipped, but the
                // finally block still moves the machine to Disconnected and runs its Entry.
                ctxt.startConnectionMonitoring();
                ctxt.restoreUserContact();
                ctxt.restorePresence();
            } finally {
                if (context.getDebugFlag()) {
                    Logger.
                        debug(SOURCE,
                            "EXIT TRANSITION : AuthenticationMap.Offline.UserIsDisconnected()");
                }
                // Disconnected is set even when an action above failed, so the machine never stays
                // with its state cleared.
                context.setState(AuthenticationMap.Disconnected);
                if (context.getDebugFlag()) {
                    Logger.
                        debug(SOURCE,
                            "BEFORE ENTRY    : AuthenticationMap.Disconnected.Entry(context)");
                }
                context.getState().Entry(context);
                if (context.getDebugFlag()) {
                    Logger.
                        debug(SOURCE,
                            "AFTER ENTRY     : AuthenticationMap.Disconnected.Entry(context)");
                }
            }
        }
    }

    /**
     * Shared parent for the map's states. It adds nothing to the base state, so unhandled events
     * reach the throwing Default unless a subclass overrides it.
     */
    protected static class AuthenticationMap_Default
        extends SytetixLoginStateMachineState {

        protected AuthenticationMap_Default(String name, int id) {
            super(name, id);
        }
    }

    /**
     * Singleton instances of every state in the map. The ids run 0 to 14 and each state has its
     * own id.
     */
    abstract static class AuthenticationMap {

        public static final AuthenticationMap_Offline Offline = new AuthenticationMap_Offline(
            "AuthenticationMap.Offline", 0);

        public static final AuthenticationMap_Disconnected Disconnected = new AuthenticationMap_Disconnected(
            "AuthenticationMap.Disconnected", 1);

        public static final AuthenticationMap_Validating_SID Validating_SID = new AuthenticationMap_Validating_SID(
            "AuthenticationMap.Validating_SID", 2);

        public static final AuthenticationMap_Valid_SID Valid_SID = new AuthenticationMap_Valid_SID(
            "AuthenticationMap.Valid_SID", 3);

        public static final AuthenticationMap_Connecting Connecting = new AuthenticationMap_Connecting(
            "AuthenticationMap.Connecting", 4);

        public static final AuthenticationMap_Connected Connected = new AuthenticationMap_Connected(
            "AuthenticationMap.Connected", 5);

        public static final AuthenticationMap_Authenticating_User Authenticating_User = new AuthenticationMap_Authenticating_User(
            "AuthenticationMap.Authenticating_User", 6);

        public static final AuthenticationMap_Authentication_Failed Authentication_Failed = new AuthenticationMap_Authentication_Failed(
            "AuthenticationMap.Authentication_Failed", 7);

        public static final AuthenticationMap_Authenticated Authenticated = new AuthenticationMap_Authenticated(
            "AuthenticationMap.Authenticated", 8);

        public static final AuthenticationMap_Online Online = new AuthenticationMap_Online(
            "AuthenticationMap.Online", 9);

        public static final AuthenticationMap_Device_Switched Device_Switched = new AuthenticationMap_Device_Switched(
            "AuthenticationMap.Device_Switched", 10);

        public static final AuthenticationMap_Logging_Off Logging_Off = new AuthenticationMap_Logging_Off(
            "AuthenticationMap.Logging_Off", 11);

        public static final AuthenticationMap_Logged_Off Logged_Off = new AuthenticationMap_Logged_Off(
            "AuthenticationMap.Logged_Off", 12);

        public static final AuthenticationMap_Cleaning_Data Cleaning_Data = new AuthenticationMap_Cleaning_Data(
            "AuthenticationMap.Cleaning_Data", 13);

        public static final AuthenticationMap_Database_Cleaned Database_Cleaned = new AuthenticationMap_Database_Cleaned(
            "AuthenticationMap.Database_Cleaned", 14);

        /**
         * Default sits outside the 0 to 14 range used by the real states, with id -1.
         */
        private static final AuthenticationMap_Default Default =
            new AuthenticationMap_Default("AuthenticationMap.Default", -1);

    }

    /**
     * Base for all states. Every event defaults to Default, and Default throws, so a state must
     * override an event to accept it.
     */
    public abstract static class SytetixLoginStateMachineState
        extends State {

        protected SytetixLoginStateMachineState(String name, int id) {
            super(name, id);
        }

        /**
         * Entry and Exit are no-ops unless a state overrides them, as Offline does for Entry.
         */
        protected void Entry(SytetixLoginStateMachineContext context) {
        }

        protected void Exit(SytetixLoginStateMachineContext context) {
        }

        /**
         * Each event handler below only forwards to Default. Dispatch is virtual, so a state that
         * overrides Default changes the outcome of every event it does not handle itself.
         */
        protected void AuthenticateUser(SytetixLoginStateMachineContext context) {
            Default(context);
        }

        protected void AuthenticationFailed(SytetixLoginStateMachineContext context) {
            Default(context);
        }

        protected void AuthenticationPassed(SytetixLoginStateMachineContext context) {
            Default(context);
        }

        protected void BuildingsFetched(SytetixLoginStateMachineContext context) {
            Default(context);
        }

        protected void CancelLoginSequence(SytetixLoginStateMachineContext context) {
            Default(context);
        }

        protected void CheckSID(SytetixLoginStateMachineContext context) {
            Default(context);
        }

        protected void CleanPersistantData(SytetixLoginStateMachineContext context) {
            Default(context);
        }

        protected void Connect(SytetixLoginStateMachineContext context) {
            Default(context);
        }

        protected void ConnectionFailure(SytetixLoginStateMachineContext context) {
            Default(context);
        }

        protected void DataCleaned(SytetixLoginStateMachineContext context) {
            Default(context);
        }

        protected void DeviceRegistrationError(SytetixLoginStateMachineContext context) {
            Default(context);
        }

        protected void DeviceRegistrationSuccess(SytetixLoginStateMachineContext context) {
            Default(context);
        }

        protected void DeviceSwitched(SytetixLoginStateMachineContext context) {
            Default(context);
        }

        protected void FailSID(SytetixLoginStateMachineContext context) {
            Default(context);
        }

        protected void FailedBuildingsFetch(SytetixLoginStateMachineContext context) {
            Default(context);
        }

        protected void FailedHierarchyFetch(SytetixLoginStateMachineContext context) {
            Default(context);
        }

        protected void FailedPrivateDataFetch(SytetixLoginStateMachineContext context) {
            Default(context);
        }

        protected void FailedProcessingFavorites(SytetixLoginStateMachineContext context) {
            Default(context);
        }

        protected void FailedUnitsFetch(SytetixLoginStateMachineContext context) {
            Default(context);
        }

        protected void FailedUserDetailsFetch(SytetixLoginStateMachineContext context) {
            Default(context);
        }

        protected void FailedUserUnitDetailsFetch(SytetixLoginStateMachineContext context) {
            Default(context);
        }

        protected void FetchBuildings(SytetixLoginStateMachineContext context) {
            Default(context);
        }

        protected void FetchDirectoryHierarchy(SytetixLoginStateMachineContext context) {
            Default(context);
        }

        protected void FetchUnits(SytetixLoginStateMachineContext context) {
            Default(context);
        }

        protected void FetchUserDetails(SytetixLoginStateMachineContext context) {
            Default(context);
        }

        protected void FetchUserUnitDetails(SytetixLoginStateMachineContext context) {
            Default(context);
        }

        protected void HierarchyFetched(SytetixLoginStateMachineContext context) {
            Default(context);
        }

        protected void IgnoreQuickMessageFailure(SytetixLoginStateMachineContext context) {
            Default(context);
        }

        protected void IgnoreSIDCheck(SytetixLoginStateMachineContext context) {
            Default(context);
        }

        protected void LoadPrivateData(SytetixLoginStateMachineContext context) {
            Default(context);
        }

        protected void LoginWithUsernameAndPassword(SytetixLoginStateMachineContext context) {
            Default(context);
        }

        protected void LogoutError(SytetixLoginStateMachineContext context) {
            Default(context);
        }

        protected void LogoutSuccess(SytetixLoginStateMachineContext context) {
            Default(context);
        }

        protected void LogoutUser(SytetixLoginStateMachineContext context) {
            Default(context);
        }

        protected void LostInternetConnection(SytetixLoginStateMachineContext context) {
            Default(context);
        }

        protected void MoveUserBackToDisconnected(SytetixLoginStateMachineContext context) {
            Default(context);
        }

        protected void MoveUserOnline(SytetixLoginStateMachineContext context) {
            Default(context);
        }

        protected void PassSID(SytetixLoginStateMachineContext context) {
            Default(context);
        }

        protected void PrivateDataFetched(SytetixLoginStateMachineContext context) {
            Default(context);
        }

        protected void ProcessFavorites(SytetixLoginStateMachineContext context) {
            Default(context);
        }

        protected void ProcessQuickContacts(SytetixLoginStateMachineContext context) {
            Default(context);
        }

        protected void ProcessRosterResponse(SytetixLoginStateMachineContext context) {
            Default(context);
        }

        protected void ProcessServerFeatures(SytetixLoginStateMachineContext context) {
            Default(context);
        }

        protected void ProcessedFavorites(SytetixLoginStateMachineContext context) {
            Default(context);
        }

        protected void QuickMessagesFailed(SytetixLoginStateMachineContext context) {
            Default(context);
        }

        protected void QuickMessagesSuccess(SytetixLoginStateMachineContext context) {
            Default(context);
        }

        protected void RegainedInternet(SytetixLoginStateMachineContext context) {
            Default(context);
        }

        protected void RegisterDevice(SytetixLoginStateMachineContext context) {
            Default(context);
        }

        protected void RequestQuickMessages(SytetixLoginStateMachineContext context) {
            Default(context);
        }

        protected void RequestRoster(SytetixLoginStateMachineContext context) {
            Default(context);
        }

        protected void RequestServerFeatures(SytetixLoginStateMachineContext context) {
            Default(context);
        }

        protected void SocketConnected(SytetixLoginStateMachineContext context) {
            Default(context);
        }

        protected void SocketWasDisconnected(SytetixLoginStateMachineContext context) {
            Default(context);
        }

        protected void TakeUserOffline(SytetixLoginStateMachineContext context) {
            Default(context);
        }

        protected void Timeout(SytetixLoginStateMachineContext context) {
            Default(context);
        }

        protected void UnitsFetched(SytetixLoginStateMachineContext context) {
            Default(context);
        }

        protected void UserDetailsFetched(SytetixLoginStateMachineContext context) {
            Default(context);
        }

        protected void UserIsDisconnected(SytetixLoginStateMachineContext context) {
            Default(context);
        }

        protected void UserUnitDetailsFetched(SytetixLoginStateMachineContext context) {
            Default(context);
        }

        /**
         * Reached when the current state has no transition for the event. The state is not cleared
         * at this point, so getState() still names it.
         */
        protected void Default(SytetixLoginStateMachineContext context) {
            if (context.getDebugFlag()) {
                Logger.debug(SOURCE, "TRANSITION   : Default");
            }

            // The message carries the current state name and the transition name, so an undefined
            // event can be traced to the state it was fired in.
            throw (new TransitionUndefinedException(
                "State: " + context.getState().getName() +
                    ", Transition: " + context.getTransition()));
        }
    }
}
