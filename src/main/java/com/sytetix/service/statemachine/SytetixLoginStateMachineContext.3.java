package com.sytetix.service.statemachine;

import com.sytetix.library.logging.Logger;

import statemap.FSMContext;

/**
 * Holds the current login state. Each nested class is one state, and each override handles one
 * event in a fixed order: the old state's Exit, then the transition action, then the new state's
 * Entry.
 */
public class SytetixLoginStateMachineContext
        extends FSMContext {

    /**
     * Tag for every debug line. These lines are written only while the context's debug flag is
     * set.
     */
    private static final String SOURCE = SytetixLoginStateMachineContext.class.getSimpleName();

    /**
     * Base for the DirectoryFetchMap states. An event that a state does not override falls through
     * to SytetixLoginStateMachineState.
     */
    protected static class DirectoryFetchMap_Default
            extends SytetixLoginStateMachineState {
        protected DirectoryFetchMap_Default(String name, int id) {
            super(name, id);
        }
    }

    /**
     * Reached once user details have arrived. From here the next step is fetching the user's unit
     * details; a disconnect goes to Offline instead.
     */
    private final static class DirectoryFetchMap_Fetched_User_Details
            extends DirectoryFetchMap_Default {
        private DirectoryFetchMap_Fetched_User_Details(String name, int id) {
            super(name, id);
        }

        @Override
        protected void Entry(SytetixLoginStateMachineContext context) {
            // Runs on every entry into this state and processes the fetched user details.
            SytetixLoginStateMachine ctxt = context.getOwner();

            ctxt.processUserDetails();
        }

        @Override
        protected void FetchUserUnitDetails(SytetixLoginStateMachineContext context) {
            SytetixLoginStateMachine ctxt = context.getOwner();

            if (context.getDebugFlag()) {
                Logger.debug(SOURCE, "LEAVING STATE   : DirectoryFetchMap.Fetched_User_Details");
            }

            if (context.getDebugFlag()) {
                Logger.debug(SOURCE, "BEFORE EXIT     : DirectoryFetchMap.Fetched_User_Details.Exit(context)");
            }

            // Exit runs while the old state is still current, before the state is cleared.
            context.getState().Exit(context);

            if (context.getDebugFlag()) {
                Logger.debug(SOURCE, "AFTER EXIT      : DirectoryFetchMap.Fetched_User_Details.Exit(context)");
            }

            if (context.getDebugFlag()) {
                Logger.debug(SOURCE, "ENTER TRANSITION: DirectoryFetchMap.Fetched_User_Details.FetchUserUnitDetails()");
            }

            // The state is cleared before the action runs. While fetchUserUnitDetails executes
            // there is no current state, so an event raised from inside it is not handled as if
            // still in Fetched_User_Details.
            context.clearState();
            try {
                ctxt.fetchUserUnitDetails();
            }
            finally {
                if (context.getDebugFlag()) {
                    Logger.debug(SOURCE, "EXIT TRANSITION : DirectoryFetchMap.Fetched_User_Details.FetchUserUnitDetails()");
                }

                context.setState(DirectoryFetchMap.Fetching_User_Unit_Details);

                if (context.getDebugFlag()) {
                    Logger.debug(SOURCE, "BEFORE ENTRY    : DirectoryFetchMap.Fetching_User_Unit_Details.Entry(context)");
                }

                context.getState().Entry(context);

                if (context.getDebugFlag()) {
                    Logger.debug(SOURCE, "AFTER ENTRY     : DirectoryFetchMap.Fetching_User_Unit_Details.Entry(context)");
                }

            }
        }

        @Override
        protected void SocketWasDisconnected(SytetixLoginStateMachineContext context) {
            SytetixLoginStateMachine ctxt = context.getOwner();

            if (context.getDebugFlag()) {
                Logger.debug(SOURCE, "LEAVING STATE   : DirectoryFetchMap.Fetched_User_Details");
            }

            if (context.getDebugFlag()) {
                Logger.debug(SOURCE, "BEFORE EXIT     : DirectoryFetchMap.Fetched_User_Details.Exit(context)");
            }

            context.getState().Exit(context);

            if (context.getDebugFlag()) {
                Logger.debug(SOURCE, "AFTER EXIT      : DirectoryFetchMap.Fetched_User_Details.Exit(context)");
            }

            if (context.getDebugFlag()) {
                Logger.debug(SOURCE, "ENTER TRANSITION: DirectoryFetchMap.Fetched_User_Details.SocketWasDisconnected()");
            }

            // The state stays cleared while the user is notified. Offline is entered in finally,
            // even if the notification throws.
            context.clearState();
            try {
                ctxt.notifyUserOfConnectionFailure();
            }
            finally {
                if (context.getDebugFlag()) {
                    Logger.debug(SOURCE, "EXIT TRANSITION : DirectoryFetchMap.Fetched_User_Details.SocketWasDisconnected()");
                }

                // Every disconnect in this map ends in AuthenticationMap.Offline after the user
                // has been told.
                context.setState(AuthenticationMap.Offline);

                if (context.getDebugFlag()) {
                    Logger.debug(SOURCE, "BEFORE ENTRY    : AuthenticationMap.Offline.Entry(context)");
                }

                context.getState().Entry(context);

                if (context.getDebugFlag()) {
                    Logger.debug(SOURCE, "AFTER ENTRY     : AuthenticationMap.Offline.Entry(context)");
                }

            }
        }
    }

    /**
     * Waits for user details. Success leads to Fetched_User_Details, and a failure or disconnect
     * leads to AuthenticationMap.Offline. A timeout retries while a connection exists.
     */
    final static class DirectoryFetchMap_Fetching_User_Details
            extends DirectoryFetchMap_Default {
        private DirectoryFetchMap_Fetching_User_Details(String name, int id) {
            super(name, id);
        }

        @Override
        protected void UserDetailsFetched(SytetixLoginStateMachineContext context) {
            if (context.getDebugFlag()) {
                Logger.debug(SOURCE, "LEAVING STATE   : DirectoryFetchMap.Fetching_User_Details");
            }

            if (context.getDebugFlag()) {
                Logger.debug(SOURCE, "BEFORE EXIT     : DirectoryFetchMap.Fetching_User_Details.Exit(context)");
            }

            context.getState().Exit(context);

            if (context.getDebugFlag()) {
                Logger.debug(SOURCE, "AFTER EXIT      : DirectoryFetchMap.Fetching_User_Details.Exit(context)");
            }

            if (context.getDebugFlag()) {
                Logger.debug(SOURCE, "ENTER TRANSITION: DirectoryFetchMap.Fetching_User_Details.UserDetailsFetched()");
            }

            // This transition has no action, so it needs no clearState or try block. Exit is
            // followed directly by the next state's Entry.
            if (context.getDebugFlag()) {
                Logger.debug(SOURCE, "EXIT TRANSITION : DirectoryFetchMap.Fetching_User_Details.UserDetailsFetched()");
            }

            context.setState(DirectoryFetchMap.Fetched_User_Details);

            if (context.getDebugFlag()) {
                Logger.debug(SOURCE, "BEFORE ENTRY    : DirectoryFetchMap.Fetched_User_Details.Entry(context)");
            }

            // Entering Fetched_User_Details runs processUserDetails, so the details are processed
            // only after the state has been set.
            context.getState().Entry(context);

            if (context.getDebugFlag()) {
                Logger.debug(SOURCE, "AFTER ENTRY     : DirectoryFetchMap.Fetched_User_Details.Entry(context)");
            }

        }

        @Override
        protected void FailedUserDetailsFetch(SytetixLoginStateMachineContext context) {
            SytetixLoginStateMachine ctxt = context.getOwner();

            if (context.getDebugFlag()) {
                Logger.debug(SOURCE, "LEAVING STATE   : DirectoryFetchMap.Fetching_User_Details");
            }

            if (context.getDebugFlag()) {
                Logger.debug(SOURCE, "BEFORE EXIT     : DirectoryFetchMap.Fetching_User_Details.Exit(context)");
            }

            context.getState().Exit(context);

            if (context.getDebugFlag()) {
                Logger.debug(SOURCE, "AFTER EXIT      : DirectoryFetchMap.Fetching_User_Details.Exit(context)");
            }

            if (context.getDebugFlag()) {
                Logger.debug(SOURCE, "ENTER TRANSITION: DirectoryFetchMap.Fetching_User_Details.FailedUserDetailsFetch()");
            }

            // If reporting the error throws, the finally block still moves the machine to Offline.
            context.clearState();
            try {
                ctxt.notifyUserOfUserDetailsFetchError();
            }
            finally {
                if (context.getDebugFlag()) {
                    Logger.debug(SOURCE, "EXIT TRANSITION : DirectoryFetchMap.Fetching_User_Details.FailedUserDetailsFetch()");
                }

                context.setState(AuthenticationMap.Offline);

                if (context.getDebugFlag()) {
                    Logger.debug(SOURCE, "BEFORE ENTRY    : AuthenticationMap.Offline.Entry(context)");
                }

                context.getState().Entry(context);

                if (context.getDebugFlag()) {
                    Logger.debug(SOURCE, "AFTER ENTRY     : AuthenticationMap.Offline.Entry(context)");
                }

            }
        }

        @Override
        protected void SocketWasDisconnected(SytetixLoginStateMachineContext context) {
            SytetixLoginStateMachine ctxt = context.getOwner();

            if (context.getDebugFlag()) {
                Logger.debug(SOURCE, "LEAVING STATE   : DirectoryFetchMap.Fetching_User_Details");
            }

            if (context.getDebugFlag()) {
                Logger.debug(SOURCE, "BEFORE EXIT     : DirectoryFetchMap.Fetching_User_Details.Exit(context)");
            }

            context.getState().Exit(context);

            if (context.getDebugFlag()) {
                Logger.debug(SOURCE, "AFTER EXIT      : DirectoryFetchMap.Fetching_User_Details.Exit(context)");
            }

            if (context.getDebugFlag()) {
                Logger.debug(SOURCE, "ENTER TRANSITION: DirectoryFetchMap.Fetching_User_Details.SocketWasDisconnected()");
            }

            context.clearState();
            try {
                ctxt.notifyUserOfConnectionFailure();
            }
            finally {
                if (context.getDebugFlag()) {
                    Logger.debug(SOURCE, "EXIT TRANSITION : DirectoryFetchMap.Fetching_User_Details.SocketWasDisconnected()");
                }

                context.setState(AuthenticationMap.Offline);

                if (context.getDebugFlag()) {
                    Logger.debug(SOURCE, "BEFORE ENTRY    : AuthenticationMap.Offline.Entry(context)");
                }

                context.getState().Entry(context);

                if (context.getDebugFlag()) {
                    Logger.debug(SOURCE, "AFTER ENTRY     : AuthenticationMap.Offline.Entry(context)");
                }

            }
        }

        @Override
        protected void Timeout(SytetixLoginStateMachineContext context) {
            SytetixLoginStateMachine ctxt = context.getOwner();

            if (context.getDebugFlag()) {
                Logger.debug(SOURCE, "LEAVING STATE   : DirectoryFetchMap.Fetching_User_Details");
            }

            // This is a guarded transition. With a connection, Timeout retries the fetch and stays
            // in Fetching_User_Details; without one, the inherited Timeout handling applies
            // instead.
            if (ctxt.hasValidInternetConnection()) {
                // The state is saved before clearState so the same state object can be put back.
                // This loopback runs neither Exit nor Entry, so a retry does not repeat entry
                // work.
                SytetixLoginStateMachineContext.SytetixLoginStateMachineState endState = context.getState();

                if (context.getDebugFlag()) {
                    Logger.debug(SOURCE, "ENTER TRANSITION: DirectoryFetchMap.Fetching_User_Details.Timeout()");
                }

                context.clearState();
                try {
                    ctxt.fetchUserDetails();
                }
                finally {
                    if (context.getDebugFlag()) {
                        Logger.debug(SOURCE, "EXIT TRANSITION : DirectoryFetchMap.Fetching_User_Details.Timeout()");
                    }

                    // The state is restored even if fetchUserDetails throws, so a failed retry
                    // never leaves the state cleared.
                    context.setState(endState);
                }
            } else
                super.Timeout(context);
        }
    }

    private final static class DirectoryFetchMap_Fetched_Units
            extends DirectoryFetchMap_Default {
        private DirectoryFetchMap_Fetched_Units(String name, int id) {
            super(name, id);
        }

        @Override
        protected void Entry(SytetixLoginStateMachineContext context) {
            SytetixLoginStateMachine ctxt = context.getOwner();

            ctxt.processUnits();
        }

        /**
         * This leaves Fetched_Units and starts the user-details fetch. The fetch order is units,
         * then user details, then user unit details.
         */
        @Override
        protected void FetchUserDetails(SytetixLoginStateMachineContext context) {
            SytetixLoginStateMachine ctxt = context.getOwner();

            if (context.getDebugFlag()) {
                Logger.debug(SOURCE, "LEAVING STATE   : DirectoryFetchMap.Fetched_Units");
            }

            if (context.getDebugFlag()) {
                Logger.debug(SOURCE, "BEFORE EXIT     : DirectoryFetchMap.Fetched_Units.Exit(context)");
            }

            context.getState().Exit(context);

            if (context.getDebugFlag()) {
                Logger.debug(SOURCE, "AFTER EXIT      : DirectoryFetchMap.Fetched_Units.Exit(context)");
            }

            if (context.getDebugFlag()) {
                Logger.debug(SOURCE, "ENTER TRANSITION: DirectoryFetchMap.Fetched_Units.FetchUserDetails()");
            }

            context.clearState();
            try {
                ctxt.fetchUserDetails();
            }
            finally {
                if (context.getDebugFlag()) {
                    Logger.debug(SOURCE, "EXIT TRANSITION : DirectoryFetchMap.Fetched_Units.FetchUserDetails()");
                }

                // Fetching_User_Details is entered after the fetch has been started. Its handlers
                // then wait for UserDetailsFetched, FailedUserDetailsFetch, SocketWasDisconnected
                // or Timeout.
                context.setState(DirectoryFetchMap.Fetching_User_Details);

                if (context.getDebugFlag()) {
                    Logger.debug(SOURCE, "BEFORE ENTRY    : DirectoryFetchMap.Fetching_User_Details.Entry(context)");
                }

                context.getState().Entry(context);

                if (context.getDebugFlag()) {
                    Logger.debug(SOURCE, "AFTER ENTRY     : DirectoryFetchMap.Fetching_User_Details.Entry(context)");
                }

            }
        }

        @Override
        protected void SocketWasDisconnected(SytetixLoginStateMachineContext context) {
            SytetixLoginStateMachine ctxt = context.getOwner();

            if (context.getDebugFlag()) {
                Logger.debug(SOURCE, "LEAVING STATE   : DirectoryFetchMap.Fetched_Units");
            }

            if (context.getDebugFlag()) {
                Logger.debug(SOURCE, "BEFORE EXIT     : DirectoryFetchMap.Fetched_Units.Exit(context)");
            }

            context.getState().Exit(context);

            if (context.getDebugFlag()) {
                Logger.debug(SOURCE, "AFTER EXIT      : DirectoryFetchMap.Fetched_Units.Exit(context)");
            }

            if (context.getDebugFlag()) {
                Logger.debug(SOURCE, "ENTER TRANSITION: DirectoryFetchMap.Fetched_Units.SocketWasDisconnected()");
            }

            context.clearState();
            try {
                ctxt.notifyUserOfConnectionFailure();
            }
            finally {
                if (context.getDebugFlag()) {
                    Logger.debug(SOURCE, "EXIT TRANSITION : DirectoryFetchMap.Fetched_Units.SocketWasDisconnected()");
                }

                context.setState(AuthenticationMap.Offline);

                if (context.getDebugFlag()) {
                    Logger.debug(SOURCE, "BEFORE ENTRY    : AuthenticationMap.Offline.Entry(context)");
                }

                context.getState().Entry(context);

                if (context.getDebugFlag()) {
                    Logger.debug(SOURCE, "AFTER ENTRY     : AuthenticationMap.Offline.Entry(context)");
                }

            }
        }
    }
}
