package com.sytetix.service.statemachine;

import com.sytetix.library.logging.Logger;

import statemap.FSMContext;

// Nested state classes for the directory fetch phase: processing favorites, fetching user unit
// details, and the timeouts and disconnects that can happen meanwhile.
public class SytetixLoginStateMachineContext extends FSMContext {
    private static final String SOURCE = SytetixLoginStateMachineContext.class.getSimpleName();

    /**
     * Base for every state in this phase. Any event a subclass does not override is handled by the
     * behavior inherited from SytetixLoginStateMachineState.
     */
    protected static class DirectoryFetchMap_Default extends SytetixLoginStateMachineState {
        protected DirectoryFetchMap_Default(String name, int id) {
            super(name, id);
        }
    }

    /**
     * Favorites are processed when the state is entered. Success moves on to Processed_Favorites,
     * while failure or a lost socket ends in AuthenticationMap.Offline.
     */
    private static final class DirectoryFetchMap_Processing_Favorites extends DirectoryFetchMap_Default {
        private DirectoryFetchMap_Processing_Favorites(String name, int id) {
            super(name, id);
        }

        /**
         * Runs on every entry into this state, so each entry starts a new processFavorites call.
         * The timeout retry below calls it directly, because that transition never re-enters the
         * state.
         */
        @Override
        protected void Entry(SytetixLoginStateMachineContext context) {
            SytetixLoginStateMachine ctxt = context.getOwner();
            ctxt.processFavorites();
        }

        /**
         * Failure path. Exit of this state has already run before the user is told, and Offline is
         * entered only after the notification returns.
         */
        @Override
        protected void FailedProcessingFavorites(SytetixLoginStateMachineContext context) {
            SytetixLoginStateMachine ctxt = context.getOwner();
            {
                if (context.getDebugFlag()) {
                    Logger.debug(SOURCE, "LEAVING STATE   : DirectoryFetchMap.Processing_Favorites");
                }

                // Perform the 'exit' behavior for the current state.
                if (context.getDebugFlag()) {
                    Logger.debug(SOURCE, "BEFORE EXIT     : DirectoryFetchMap.Processing_Favorites.Exit(context)");
                }

                context.getState().Exit(context);

                if (context.getDebugFlag()) {
                    Logger.debug(SOURCE, "AFTER EXIT      : DirectoryFetchMap.Processing_Favorites.Exit(context)");
                }

                {
                    if (context.getDebugFlag()) {
                        Logger.debug(SOURCE, "ENTER TRANSITION: DirectoryFetchMap.Processing_Favorites.FailedProcessingFavorites()");
                    }

                    // The state is cleared only while a transition action runs. If
                    // notifyUserOfFavoritesError throws, the finally block still sets Offline and
                    // runs its Entry before the exception propagates.
                    context.clearState();
                    try {
                        // Perform the transition action.
                        ctxt.notifyUserOfFavoritesError();
                    } finally {
                        if (context.getDebugFlag()) {
                            Logger.debug(SOURCE, "EXIT TRANSITION : DirectoryFetchMap.Processing_Favorites.FailedProcessingFavorites()");
                        }

                        // Change state.
                        context.setState(AuthenticationMap.Offline);

                        // Perform the 'entry' behavior for the current state.
                        if (context.getDebugFlag()) {
                            Logger.debug(SOURCE, "BEFORE ENTRY    : AuthenticationMap.Offline.Entry(context)");
                        }

                        context.getState().Entry(context);

                        if (context.getDebugFlag()) {
                            Logger.debug(SOURCE, "AFTER ENTRY     : AuthenticationMap.Offline.Entry(context)");
                        }
                    }
                }

                return;
            }
        }

        /**
         * This transition has no action, so the state is never cleared here. Exit and Entry
         * bracket a direct state change.
         */
        @Override
        protected void ProcessedFavorites(SytetixLoginStateMachineContext context) {
            if (context.getDebugFlag()) {
                Logger.debug(SOURCE, "LEAVING STATE   : DirectoryFetchMap.Processing_Favorites");
            }

            // Perform the 'exit' behavior for the current state.
            if (context.getDebugFlag()) {
                Logger.debug(SOURCE, "BEFORE EXIT     : DirectoryFetchMap.Processing_Favorites.Exit(context)");
            }

            context.getState().Exit(context);

            if (context.getDebugFlag()) {
                Logger.debug(SOURCE, "AFTER EXIT      : DirectoryFetchMap.Processing_Favorites.Exit(context)");
            }

            {
                if (context.getDebugFlag()) {
                    Logger.debug(SOURCE, "ENTER TRANSITION: DirectoryFetchMap.Processing_Favorites.ProcessedFavorites()");
                }

                if (context.getDebugFlag()) {
                    Logger.debug(SOURCE, "EXIT TRANSITION : DirectoryFetchMap.Processing_Favorites.ProcessedFavorites()");
                }

                // Change state.
                context.setState(DirectoryFetchMap.Processed_Favorites);

                // Perform the 'entry' behavior for the current state.
                if (context.getDebugFlag()) {
                    Logger.debug(SOURCE, "BEFORE ENTRY    : DirectoryFetchMap.Processed_Favorites.Entry(context)");
                }

                context.getState().Entry(context);

                if (context.getDebugFlag()) {
                    Logger.debug(SOURCE, "AFTER ENTRY     : DirectoryFetchMap.Processed_Favorites.Entry(context)");
                }
            }

            return;
        }

        /**
         * Unlike the disconnect in Fetching_User_Unit_Details, this one sends no notification.
         * Only Offline's Entry runs after this state's Exit.
         */
        @Override
        protected void SocketWasDisconnected(SytetixLoginStateMachineContext context) {
            if (context.getDebugFlag()) {
                Logger.debug(SOURCE, "LEAVING STATE   : DirectoryFetchMap.Processing_Favorites");
            }

            // Perform the 'exit' behavior for the current state.
            if (context.getDebugFlag()) {
                Logger.debug(SOURCE, "BEFORE EXIT     : DirectoryFetchMap.Processing_Favorites.Exit(context)");
            }

            context.getState().Exit(context);

            if (context.getDebugFlag()) {
                Logger.debug(SOURCE, "AFTER EXIT      : DirectoryFetchMap.Processing_Favorites.Exit(context)");
            }

            {
                if (context.getDebugFlag()) {
                    Logger.debug(SOURCE, "ENTER TRANSITION: DirectoryFetchMap.Processing_Favorites.SocketWasDisconnected()");
                }

                if (context.getDebugFlag()) {
                    Logger.debug(SOURCE, "EXIT TRANSITION : DirectoryFetchMap.Processing_Favorites.SocketWasDisconnected()");
                }

                // Change state.
                context.setState(AuthenticationMap.Offline);

                // Perform the 'entry' behavior for the current state.
                if (context.getDebugFlag()) {
                    Logger.debug(SOURCE, "BEFORE ENTRY    : AuthenticationMap.Offline.Entry(context)");
                }

                context.getState().Entry(context);

                if (context.getDebugFlag()) {
                    Logger.debug(SOURCE, "AFTER ENTRY     : AuthenticationMap.Offline.Entry(context)");
                }
            }

            return;
        }

        /**
         * Internal transition. The state object stays the same, so neither Exit nor Entry runs,
         * and only the retry action repeats.
         */
        @Override
        protected void Timeout(SytetixLoginStateMachineContext context) {
            SytetixLoginStateMachine ctxt = context.getOwner();
            {
                if (context.getDebugFlag()) {
                    Logger.debug(SOURCE, "LEAVING STATE   : DirectoryFetchMap.Processing_Favorites");
                }

                // Retry only while connected; otherwise fall back to the default handling.
                if (ctxt.hasValidInternetConnection()) {
                    // Save the current state for restoration later.
                    SytetixLoginStateMachineState endState = context.getState();

                    {
                        if (context.getDebugFlag()) {
                            Logger.debug(SOURCE, "ENTER TRANSITION: DirectoryFetchMap.Processing_Favorites.Timeout()");
                        }

                        // The state captured above is restored in the finally block. Even if
                        // processFavorites throws, the context ends in Processing_Favorites rather
                        // than with no state.
                        context.clearState();
                        try {
                            // Perform the transition action.
                            ctxt.processFavorites();
                        } finally {
                            if (context.getDebugFlag()) {
                                Logger.debug(SOURCE, "EXIT TRANSITION : DirectoryFetchMap.Processing_Favorites.Timeout()");
                            }

                            // Change state.
                            context.setState(endState);
                        }
                    }
                } else {
                    // Without a connection the timeout goes to the inherited handler, which
                    // decides the next state. This branch returns before any retry is attempted.
                    super.Timeout(context);
                    return;
                }

                return;
            }
        }
    }

    /**
     * Reached after unit details arrive, and Entry processes them. The next event chooses between
     * favorites processing and the roster request, and a disconnect goes to Offline.
     */
    private static final class DirectoryFetchMap_Fetched_User_Unit_Details extends DirectoryFetchMap_Default {
        private DirectoryFetchMap_Fetched_User_Unit_Details(String name, int id) {
            super(name, id);
        }

        @Override
        protected void Entry(SytetixLoginStateMachineContext context) {
            SytetixLoginStateMachine ctxt = context.getOwner();
            ctxt.processUserUnitDetails();
        }

        /**
         * Entering Processing_Favorites runs its Entry, which starts processFavorites. That is why
         * this transition needs no action of its own.
         */
        @Override
        protected void ProcessFavorites(SytetixLoginStateMachineContext context) {
            if (context.getDebugFlag()) {
                Logger.debug(SOURCE, "LEAVING STATE   : DirectoryFetchMap.Fetched_User_Unit_Details");
            }

            // Perform the 'exit' behavior for the current state.
            if (context.getDebugFlag()) {
                Logger.debug(SOURCE, "BEFORE EXIT     : DirectoryFetchMap.Fetched_User_Unit_Details.Exit(context)");
            }

            context.getState().Exit(context);

            if (context.getDebugFlag()) {
                Logger.debug(SOURCE, "AFTER EXIT      : DirectoryFetchMap.Fetched_User_Unit_Details.Exit(context)");
            }

            {
                if (context.getDebugFlag()) {
                    Logger.debug(SOURCE, "ENTER TRANSITION: DirectoryFetchMap.Fetched_User_Unit_Details.ProcessFavorites()");
                }

                if (context.getDebugFlag()) {
                    Logger.debug(SOURCE, "EXIT TRANSITION : DirectoryFetchMap.Fetched_User_Unit_Details.ProcessFavorites()");
                }

                // Change state.
                context.setState(DirectoryFetchMap.Processing_Favorites);

                // Perform the 'entry' behavior for the current state.
                if (context.getDebugFlag()) {
                    Logger.debug(SOURCE, "BEFORE ENTRY    : DirectoryFetchMap.Processing_Favorites.Entry(context)");
                }

                context.getState().Entry(context);

                if (context.getDebugFlag()) {
                    Logger.debug(SOURCE, "AFTER ENTRY     : DirectoryFetchMap.Processing_Favorites.Entry(context)");
                }
            }

            return;
        }

        /**
         * Leaves the directory phase for XmppLoginMap.Requesting_Roster. requestRoster runs after
         * this state's Exit and before the new state's Entry.
         */
        @Override
        protected void RequestRoster(SytetixLoginStateMachineContext context) {
            SytetixLoginStateMachine ctxt = context.getOwner();
            {
                if (context.getDebugFlag()) {
                    Logger.debug(SOURCE, "LEAVING STATE   : DirectoryFetchMap.Fetched_User_Unit_Details");
                }

                // Perform the 'exit' behavior for the current state.
                if (context.getDebugFlag()) {
                    Logger.debug(SOURCE, "BEFORE EXIT     : DirectoryFetchMap.Fetched_User_Unit_Details.Exit(context)");
                }

                context.getState().Exit(context);

                if (context.getDebugFlag()) {
                    Logger.debug(SOURCE, "AFTER EXIT      : DirectoryFetchMap.Fetched_User_Unit_Details.Exit(context)");
                }

                {
                    if (context.getDebugFlag()) {
                        Logger.debug(SOURCE, "ENTER TRANSITION: DirectoryFetchMap.Fetched_User_Unit_Details.RequestRoster()");
                    }

                    // If requestRoster throws, the finally block still sets Requesting_Roster and
                    // runs its Entry before the exception propagates.
                    context.clearState();
                    try {
                        // Perform the transition action.
                        ctxt.requestRoster();
                    } finally {
                        if (context.getDebugFlag()) {
                            Logger.debug(SOURCE, "EXIT TRANSITION : DirectoryFetchMap.Fetched_User_Unit_Details.RequestRoster()");
                        }

                        // Change state.
                        context.setState(XmppLoginMap.Requesting_Roster);

                        // Perform the 'entry' behavior for the current state.
                        if (context.getDebugFlag()) {
                            Logger.debug(SOURCE, "BEFORE ENTRY    : XmppLoginMap.Requesting_Roster.Entry(context)");
                        }

                        context.getState().Entry(context);

                        if (context.getDebugFlag()) {
                            Logger.debug(SOURCE, "AFTER ENTRY     : XmppLoginMap.Requesting_Roster.Entry(context)");
                        }
                    }
                }

                return;
            }
        }

        /**
         * A disconnect here goes straight to Offline without telling the user.
         */
        @Override
        protected void SocketWasDisconnected(SytetixLoginStateMachineContext context) {
            if (context.getDebugFlag()) {
                Logger.debug(SOURCE, "LEAVING STATE   : DirectoryFetchMap.Fetched_User_Unit_Details");
            }

            // Perform the 'exit' behavior for the current state.
            if (context.getDebugFlag()) {
                Logger.debug(SOURCE, "BEFORE EXIT     : DirectoryFetchMap.Fetched_User_Unit_Details.Exit(context)");
            }

            context.getState().Exit(context);

            if (context.getDebugFlag()) {
                Logger.debug(SOURCE, "AFTER EXIT      : DirectoryFetchMap.Fetched_User_Unit_Details.Exit(context)");
            }

            {
                if (context.getDebugFlag()) {
                    Logger.debug(SOURCE, "ENTER TRANSITION: DirectoryFetchMap.Fetched_User_Unit_Details.SocketWasDisconnected()");
                }

                if (context.getDebugFlag()) {
                    Logger.debug(SOURCE, "EXIT TRANSITION : DirectoryFetchMap.Fetched_User_Unit_Details.SocketWasDisconnected()");
                }

                // Change state.
                context.setState(AuthenticationMap.Offline);

                // Perform the 'entry' behavior for the current state.
                if (context.getDebugFlag()) {
                    Logger.debug(SOURCE, "BEFORE ENTRY    : AuthenticationMap.Offline.Entry(context)");
                }

                context.getState().Entry(context);

                if (context.getDebugFlag()) {
                    Logger.debug(SOURCE, "AFTER ENTRY     : AuthenticationMap.Offline.Entry(context)");
                }
            }

            return;
        }
    }

    /**
     * Waiting for unit details. A timeout retries while connected. A failure or a disconnect
     * notifies the user and ends in Offline.
     */
    static final class DirectoryFetchMap_Fetching_User_Unit_Details extends DirectoryFetchMap_Default {
        private DirectoryFetchMap_Fetching_User_Unit_Details(String name, int id) {
            super(name, id);
        }

        /**
         * The error notification runs between this state's Exit and Offline's Entry.
         */
        @Override
        protected void FailedUserUnitDetailsFetch(SytetixLoginStateMachineContext context) {
            SytetixLoginStateMachine ctxt = context.getOwner();
            {
                if (context.getDebugFlag()) {
                    Logger.debug(SOURCE, "LEAVING STATE   : DirectoryFetchMap.Fetching_User_Unit_Details");
                }

                // Perform the 'exit' behavior for the current state.
                if (context.getDebugFlag()) {
                    Logger.debug(SOURCE, "BEFORE EXIT     : DirectoryFetchMap.Fetching_User_Unit_Details.Exit(context)");
                }

                context.getState().Exit(context);

                if (context.getDebugFlag()) {
                    Logger.debug(SOURCE, "AFTER EXIT      : DirectoryFetchMap.Fetching_User_Unit_Details.Exit(context)");
                }

                {
                    if (context.getDebugFlag()) {
                        Logger.debug(SOURCE, "ENTER TRANSITION: DirectoryFetchMap.Fetching_User_Unit_Details.FailedUserUnitDetailsFetch()");
                    }

                    // If the notification throws, Offline is still set and entered in the finally
                    // block.
                    context.clearState();
                    try {
                        // Perform the transition action.
                        ctxt.notifyUserOfUserUnitDetailsFetchError();
                    } finally {
                        if (context.getDebugFlag()) {
                            Logger.debug(SOURCE, "EXIT TRANSITION : DirectoryFetchMap.Fetching_User_Unit_Details.FailedUserUnitDetailsFetch()");
                        }

                        // Change state.
                        context.setState(AuthenticationMap.Offline);

                        // Perform the 'entry' behavior for the current state.
                        if (context.getDebugFlag()) {
                            Logger.debug(SOURCE, "BEFORE ENTRY    : AuthenticationMap.Offline.Entry(context)");
                        }

                        context.getState().Entry(context);

                        if (context.getDebugFlag()) {
                            Logger.debug(SOURCE, "AFTER ENTRY     : AuthenticationMap.Offline.Entry(context)");
                        }
                    }
                }

                return;
            }
        }

        /**
         * Unlike the disconnect handlers of the other two states here, this one notifies the user
         * of the connection failure before going Offline.
         */
        @Override
        protected void SocketWasDisconnected(SytetixLoginStateMachineContext context) {
            SytetixLoginStateMachine ctxt = context.getOwner();
            {
                if (context.getDebugFlag()) {
                    Logger.debug(SOURCE, "LEAVING STATE   : DirectoryFetchMap.Fetching_User_Unit_Details");
                }

                // Perform the 'exit' behavior for the current state.
                if (context.getDebugFlag()) {
                    Logger.debug(SOURCE, "BEFORE EXIT     : DirectoryFetchMap.Fetching_User_Unit_Details.Exit(context)");
                }

                context.getState().Exit(context);

                if (context.getDebugFlag()) {
                    Logger.debug(SOURCE, "AFTER EXIT      : DirectoryFetchMap.Fetching_User_Unit_Details.Exit(context)");
                }

                {
                    if (context.getDebugFlag()) {
                        Logger.debug(SOURCE, "ENTER TRANSITION: DirectoryFetchMap.Fetching_User_Unit_Details.SocketWasDisconnected()");
                    }

                    // Offline is set and entered in the finally block even when
                    // notifyUserOfConnectionFailure throws.
                    context.clearState();
                    try {
                        // Perform the transition action.
                        ctxt.notifyUserOfConnectionFailure();
                    } finally {
                        if (context.getDebugFlag()) {
                            Logger.debug(SOURCE, "EXIT TRANSITION : DirectoryFetchMap.Fetching_User_Unit_Details.SocketWasDisconnected()");
                        }

                        // Change state.
                        context.setState(AuthenticationMap.Offline);

                        // Perform the 'entry' behavior for the current state.
                        if (context.getDebugFlag()) {
                            Logger.debug(SOURCE, "BEFORE ENTRY    : AuthenticationMap.Offline.Entry(context)");
                        }

                        context.getState().Entry(context);

                        if (context.getDebugFlag()) {
                            Logger.debug(SOURCE, "AFTER ENTRY     : AuthenticationMap.Offline.Entry(context)");
                        }
                    }
                }

                return;
            }
        }

        /**
         * Same retry pattern as Processing_Favorites: fetchUserUnitDetails is called again with no
         * Exit or Entry.
         */
        @Override
        protected void Timeout(SytetixLoginStateMachineContext context) {
            SytetixLoginStateMachine ctxt = context.getOwner();
            {
                if (context.getDebugFlag()) {
                    Logger.debug(SOURCE, "LEAVING STATE   : DirectoryFetchMap.Fetching_User_Unit_Details");
                }

                // Retry only while connected; otherwise fall back to the default handling.
                if (ctxt.hasValidInternetConnection()) {
                    // Save the current state for restoration later.
                    SytetixLoginStateMachineState endState = context.getState();

                    {
                        if (context.getDebugFlag()) {
                            Logger.debug(SOURCE, "ENTER TRANSITION: DirectoryFetchMap.Fetching_User_Unit_Details.Timeout()");
                        }

                        // endState is restored in the finally block. A fetch that throws leaves
                        // the state unchanged rather than cleared.
                        context.clearState();
                        try {
                            // Perform the transition action.
                            ctxt.fetchUserUnitDetails();
                        } finally {
                            if (context.getDebugFlag()) {
                                Logger.debug(SOURCE, "EXIT TRANSITION : DirectoryFetchMap.Fetching_User_Unit_Details.Timeout()");
                            }

                            // Change state.
                            context.setState(endState);
                        }
                    }
                } else {
                    // With no connection the inherited timeout handling applies, and no fetch is
                    // retried.
                    super.Timeout(context);
                    return;
                }

                return;
            }
        }

        /**
         * On success this state's Exit runs first. Entry of Fetched_User_Unit_Details follows,
         * which calls processUserUnitDetails.
         */
        @Override
        protected void UserUnitDetailsFetched(SytetixLoginStateMachineContext context) {
            if (context.getDebugFlag()) {
                Logger.debug(SOURCE, "LEAVING STATE   : DirectoryFetchMap.Fetching_User_Unit_Details");
            }

            // Perform the 'exit' behavior for the current state.
            if (context.getDebugFlag()) {
                Logger.debug(SOURCE, "BEFORE EXIT     : DirectoryFetchMap.Fetching_User_Unit_Details.Exit(context)");
            }

            context.getState().Exit(context);

            if (context.getDebugFlag()) {
                Logger.debug(SOURCE, "AFTER EXIT      : DirectoryFetchMap.Fetching_User_Unit_Details.Exit(context)");
            }

            {
                if (context.getDebugFlag()) {
                    Logger.debug(SOURCE, "ENTER TRANSITION: DirectoryFetchMap.Fetching_User_Unit_Details.UserUnitDetailsFetched()");
                }

                if (context.getDebugFlag()) {
                    Logger.debug(SOURCE, "EXIT TRANSITION : DirectoryFetchMap.Fetching_User_Unit_Details.UserUnitDetailsFetched()");
                }

                // Change state.
                context.setState(DirectoryFetchMap.Fetched_User_Unit_Details);

                // Perform the 'entry' behavior for the current state.
                if (context.getDebugFlag()) {
                    Logger.debug(SOURCE, "BEFORE ENTRY    : DirectoryFetchMap.Fetched_User_Unit_Details.Entry(context)");
                }

                context.getState().Entry(context);

                if (context.getDebugFlag()) {
                    Logger.debug(SOURCE, "AFTER ENTRY     : DirectoryFetchMap.Fetched_User_Unit_Details.Entry(context)");
                }
            }

            return;
        }
    }

}
