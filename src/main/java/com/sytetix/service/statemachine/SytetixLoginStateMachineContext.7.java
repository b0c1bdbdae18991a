package com.sytetix.service.statemachine;

import com.sytetix.library.logging.Logger;

import statemap.FSMContext;

/*
 * State machine context for the Sytetix login. Holds the state classes of the XMPP login map,
 * with their transitions and debug logging.
 */
public class SytetixLoginStateMachineContext
    extends FSMContext
{
    //-------------------------------------------------------------------------
    // Member data.
    //-------------------------------------------------------------------------

    private final static String  SOURCE = SytetixLoginStateMachineContext.class.getSimpleName();

    //-------------------------------------------------------------------------
    // State classes.
    //-------------------------------------------------------------------------

    // Base of the XmppLoginMap states; transitions not handled by a state fall back here.
    protected static class XmppLoginMap_Default extends SytetixLoginStateMachineState
    {
        //---------------------------------------------------------------------
        // Construction.
        //---------------------------------------------------------------------

        protected XmppLoginMap_Default(String name, int id)
        {
            super(name, id);
        }
    }

    /**
     * Loading_PrivateData is current while a private data request is outstanding. It reacts to
     * success, failure, socket loss and timeout.
     */
    private static final class XmppLoginMap_Loading_PrivateData extends XmppLoginMap_Default
    {
        //---------------------------------------------------------------------
        // Construction.
        //---------------------------------------------------------------------

        private XmppLoginMap_Loading_PrivateData(String name, int id)
        {
            super(name, id);
        }

        //---------------------------------------------------------------------
        // Interface Implementation.
        //---------------------------------------------------------------------

        protected void FailedPrivateDataFetch(SytetixLoginStateMachineContext context)
        {
            // The owner supplies the guards and actions. The context itself only tracks the
            // current state.
            SytetixLoginStateMachine ctxt = context.getOwner();

            // Every debug line is written only when the context debug flag is set. The flag does
            // not change any transition.
            if (context.getDebugFlag())
            {
                Logger.debug(SOURCE, "LEAVING STATE   : XmppLoginMap.Loading_PrivateData");
            }

            // The guard is read before Exit runs, so it sees the owner as it was in
            // Loading_PrivateData.
            if (ctxt.isUserLoggedOn())
            {
                if (context.getDebugFlag())
                {
                    Logger.debug(SOURCE, "BEFORE EXIT     : XmppLoginMap.Loading_PrivateData.Exit(context)");
                }

                // Exit must run while getState still returns Loading_PrivateData. Calling it after
                // clearState would find no current state.
                context.getState().Exit(context);

                if (context.getDebugFlag())
                {
                    Logger.debug(SOURCE, "AFTER EXIT      : XmppLoginMap.Loading_PrivateData.Exit(context)");
                }

                if (context.getDebugFlag())
                {
                    Logger.debug(SOURCE, "ENTER TRANSITION: XmppLoginMap.Loading_PrivateData.FailedPrivateDataFetch()");
                }

                // clearState leaves the context without a current state while the user is
                // notified. The finally block is what guarantees a state is set again, so the
                // notify call must stay inside the try.
                context.clearState();

                try
                {
                    ctxt.notifyUserOfPrivateDataFailure();
                }
                finally
                {
                    if (context.getDebugFlag())
                    {
                        Logger.debug(SOURCE, "EXIT TRANSITION : XmppLoginMap.Loading_PrivateData.FailedPrivateDataFetch()");
                    }

                    // A logged-on user whose private data fetch fails goes to
                    // AuthenticationMap.Disconnected. The else branch sends a user who is not
                    // logged on to Offline. Both paths notify the user first.
                    context.setState(AuthenticationMap.Disconnected);

                    if (context.getDebugFlag())
                    {
                        Logger.debug(SOURCE, "BEFORE ENTRY    : AuthenticationMap.Disconnected.Entry(context)");
                    }

                    // Entry runs on the state just set, which is Disconnected here, not the state
                    // that was left.
                    context.getState().Entry(context);

                    if (context.getDebugFlag())
                    {
                        Logger.debug(SOURCE, "AFTER ENTRY     : AuthenticationMap.Disconnected.Entry(context)");
                    }
                }
            }
            else
            {
                if (context.getDebugFlag())
                {
                    Logger.debug(SOURCE, "BEFORE EXIT     : XmppLoginMap.Loading_PrivateData.Exit(context)");
                }

                context.getState().Exit(context);

                if (context.getDebugFlag())
                {
                    Logger.debug(SOURCE, "AFTER EXIT      : XmppLoginMap.Loading_PrivateData.Exit(context)");
                }

                if (context.getDebugFlag())
                {
                    Logger.debug(SOURCE, "ENTER TRANSITION: XmppLoginMap.Loading_PrivateData.FailedPrivateDataFetch()");
                }

                context.clearState();

                try
                {
                    ctxt.notifyUserOfPrivateDataFailure();
                }
                finally
                {
                    if (context.getDebugFlag())
                    {
                        Logger.debug(SOURCE, "EXIT TRANSITION : XmppLoginMap.Loading_PrivateData.FailedPrivateDataFetch()");
                    }

                    context.setState(AuthenticationMap.Offline);

                    if (context.getDebugFlag())
                    {
                        Logger.debug(SOURCE, "BEFORE ENTRY    : AuthenticationMap.Offline.Entry(context)");
                    }

                    context.getState().Entry(context);

                    if (context.getDebugFlag())
                    {
                        Logger.debug(SOURCE, "AFTER ENTRY     : AuthenticationMap.Offline.Entry(context)");
                    }
                }
            }
        }

        /**
         * A successful fetch has no transition action. Exit, setState and Entry run directly, with
         * nothing to protect by clearState.
         */
        protected void PrivateDataFetched(SytetixLoginStateMachineContext context)
        {
            if (context.getDebugFlag())
            {
                Logger.debug(SOURCE, "LEAVING STATE   : XmppLoginMap.Loading_PrivateData");
            }

            if (context.getDebugFlag())
            {
                Logger.debug(SOURCE, "BEFORE EXIT     : XmppLoginMap.Loading_PrivateData.Exit(context)");
            }

            context.getState().Exit(context);

            if (context.getDebugFlag())
            {
                Logger.debug(SOURCE, "AFTER EXIT      : XmppLoginMap.Loading_PrivateData.Exit(context)");
            }

            if (context.getDebugFlag())
            {
                Logger.debug(SOURCE, "ENTER TRANSITION: XmppLoginMap.Loading_PrivateData.PrivateDataFetched()");
            }

            if (context.getDebugFlag())
            {
                Logger.debug(SOURCE, "EXIT TRANSITION : XmppLoginMap.Loading_PrivateData.PrivateDataFetched()");
            }

            // Fetched_PrivateData becomes current before its Entry runs, so Entry sees the new
            // state through getState.
            context.setState(XmppLoginMap.Fetched_PrivateData);

            if (context.getDebugFlag())
            {
                Logger.debug(SOURCE, "BEFORE ENTRY    : XmppLoginMap.Fetched_PrivateData.Entry(context)");
            }

            context.getState().Entry(context);

            if (context.getDebugFlag())
            {
                Logger.debug(SOURCE, "AFTER ENTRY     : XmppLoginMap.Fetched_PrivateData.Entry(context)");
            }
        }

        protected void SocketWasDisconnected(SytetixLoginStateMachineContext context)
        {
            SytetixLoginStateMachine ctxt = context.getOwner();

            if (context.getDebugFlag())
            {
                Logger.debug(SOURCE, "LEAVING STATE   : XmppLoginMap.Loading_PrivateData");
            }

            // A logged-on user is moved straight to Disconnected with no transition action, so
            // there is no clearState and no try/finally here. Only the not-logged-on branch
            // notifies the user of the connection failure.
            if (ctxt.isUserLoggedOn())
            {
                if (context.getDebugFlag())
                {
                    Logger.debug(SOURCE, "BEFORE EXIT     : XmppLoginMap.Loading_PrivateData.Exit(context)");
                }

                context.getState().Exit(context);

                if (context.getDebugFlag())
                {
                    Logger.debug(SOURCE, "AFTER EXIT      : XmppLoginMap.Loading_PrivateData.Exit(context)");
                }

                if (context.getDebugFlag())
                {
                    Logger.debug(SOURCE, "ENTER TRANSITION: XmppLoginMap.Loading_PrivateData.SocketWasDisconnected()");
                }

                if (context.getDebugFlag())
                {
                    Logger.debug(SOURCE, "EXIT TRANSITION : XmppLoginMap.Loading_PrivateData.SocketWasDisconnected()");
                }

                context.setState(AuthenticationMap.Disconnected);

                if (context.getDebugFlag())
                {
                    Logger.debug(SOURCE, "BEFORE ENTRY    : AuthenticationMap.Disconnected.Entry(context)");
                }

                context.getState().Entry(context);

                if (context.getDebugFlag())
                {
                    Logger.debug(SOURCE, "AFTER ENTRY     : AuthenticationMap.Disconnected.Entry(context)");
                }
            }
            else
            {
                if (context.getDebugFlag())
                {
                    Logger.debug(SOURCE, "BEFORE EXIT     : XmppLoginMap.Loading_PrivateData.Exit(context)");
                }

                context.getState().Exit(context);

                if (context.getDebugFlag())
                {
                    Logger.debug(SOURCE, "AFTER EXIT      : XmppLoginMap.Loading_PrivateData.Exit(context)");
                }

                if (context.getDebugFlag())
                {
                    Logger.debug(SOURCE, "ENTER TRANSITION: XmppLoginMap.Loading_PrivateData.SocketWasDisconnected()");
                }

                // The state is cleared only because an action follows. If
                // notifyUserOfConnectionFailure throws, the finally block still lands the machine
                // in Offline and runs its Entry.
                context.clearState();

                try
                {
                    ctxt.notifyUserOfConnectionFailure();
                }
                finally
                {
                    if (context.getDebugFlag())
                    {
                        Logger.debug(SOURCE, "EXIT TRANSITION : XmppLoginMap.Loading_PrivateData.SocketWasDisconnected()");
                    }

                    context.setState(AuthenticationMap.Offline);

                    if (context.getDebugFlag())
                    {
                        Logger.debug(SOURCE, "BEFORE ENTRY    : AuthenticationMap.Offline.Entry(context)");
                    }

                    context.getState().Entry(context);

                    if (context.getDebugFlag())
                    {
                        Logger.debug(SOURCE, "AFTER ENTRY     : AuthenticationMap.Offline.Entry(context)");
                    }
                }
            }
        }

        /**
         * A timeout here is an internal transition. With a valid internet connection it only
         * repeats the loadPrivateData request and stays in Loading_PrivateData, without running
         * Exit or Entry. Without one, the event goes to the inherited Timeout handler instead.
         */
        protected void Timeout(SytetixLoginStateMachineContext context)
        {
            SytetixLoginStateMachine ctxt = context.getOwner();

            if (context.getDebugFlag())
            {
                Logger.debug(SOURCE, "LEAVING STATE   : XmppLoginMap.Loading_PrivateData");
            }

            if (ctxt.hasValidInternetConnection())
            {
                // The current state must be captured before clearState, because it is the state
                // restored after the action. Only setState is called afterwards, so Entry does not
                // run again.
                SytetixLoginStateMachineState endState = context.getState();

                if (context.getDebugFlag())
                {
                    Logger.debug(SOURCE, "ENTER TRANSITION: XmppLoginMap.Loading_PrivateData.Timeout()");
                }

                context.clearState();

                try
                {
                    ctxt.loadPrivateData();
                }
                finally
                {
                    if (context.getDebugFlag())
                    {
                        Logger.debug(SOURCE, "EXIT TRANSITION : XmppLoginMap.Loading_PrivateData.Timeout()");
                    }

                    // Restoring the same state in finally keeps the machine in Loading_PrivateData
                    // even if loadPrivateData throws. The exception still propagates to the
                    // caller.
                    context.setState(endState);
                }
            }
            else
            {
                super.Timeout(context);
            }
        }
    }

    /**
     * QuickMessages_Fetched is the state from which LoadPrivateData starts the private data
     * request.
     */
    private static final class XmppLoginMap_QuickMessages_Fetched extends XmppLoginMap_Default
    {
        //---------------------------------------------------------------------
        // Construction.
        //---------------------------------------------------------------------

        private XmppLoginMap_QuickMessages_Fetched(String name, int id)
        {
            super(name, id);
        }

        //---------------------------------------------------------------------
        // Interface Implementation.
        //---------------------------------------------------------------------

        protected void LoadPrivateData(SytetixLoginStateMachineContext context)
        {
            SytetixLoginStateMachine ctxt = context.getOwner();

            if (context.getDebugFlag())
            {
                Logger.debug(SOURCE, "LEAVING STATE   : XmppLoginMap.QuickMessages_Fetched");
            }

            if (context.getDebugFlag())
            {
                Logger.debug(SOURCE, "BEFORE EXIT     : XmppLoginMap.QuickMessages_Fetched.Exit(context)");
            }

            context.getState().Exit(context);

            if (context.getDebugFlag())
            {
                Logger.debug(SOURCE, "AFTER EXIT      : XmppLoginMap.QuickMessages_Fetched.Exit(context)");
            }

            if (context.getDebugFlag())
            {
                Logger.debug(SOURCE, "ENTER TRANSITION: XmppLoginMap.QuickMessages_Fetched.LoadPrivateData()");
            }

            // From here until setState the context has no current state.
            context.clearState();

            try
            {
                ctxt.loadPrivateData();
            }
            finally
            {
                if (context.getDebugFlag())
                {
                    Logger.debug(SOURCE, "EXIT TRANSITION : XmppLoginMap.QuickMessages_Fetched.LoadPrivateData()");
                }

                context.setState(XmppLoginMap.Loading_PrivateData);

                if (context.getDebugFlag())
                {
                    Logger.debug(SOURCE, "BEFORE ENTRY    : XmppLoginMap.Loading_PrivateData.Entry(context)");
                }

                context.getState().Entry(context);

                if (context.getDebugFlag())
                {
                    Logger.debug(SOURCE, "AFTER ENTRY     : XmppLoginMap.Loading_PrivateData.Entry(context)");
                }
            }
        }

        /**
         * Same guard and targets as SocketWasDisconnected in Loading_PrivateData. Logged on leads
         * to Disconnected with no action; otherwise the user is notified and the machine goes to
         * Offline.
         */
        protected void SocketWasDisconnected(SytetixLoginStateMachineContext context)
        {
            SytetixLoginStateMachine ctxt = context.getOwner();

            if (context.getDebugFlag())
            {
                Logger.debug(SOURCE, "LEAVING STATE   : XmppLoginMap.QuickMessages_Fetched");
            }

            if (ctxt.isUserLoggedOn())
            {
                if (context.getDebugFlag())
                {
                    Logger.debug(SOURCE, "BEFORE EXIT     : XmppLoginMap.QuickMessages_Fetched.Exit(context)");
                }

                context.getState().Exit(context);

                if (context.getDebugFlag())
                {
                    Logger.debug(SOURCE, "AFTER EXIT      : XmppLoginMap.QuickMessages_Fetched.Exit(context)");
                }

                if (context.getDebugFlag())
                {
                    Logger.debug(SOURCE, "ENTER TRANSITION: XmppLoginMap.QuickMessages_Fetched.SocketWasDisconnected()");
                }

                if (context.getDebugFlag())
                {
                    Logger.debug(SOURCE, "EXIT TRANSITION : XmppLoginMap.QuickMessages_Fetched.SocketWasDisconnected()");
                }

                context.setState(AuthenticationMap.Disconnected);

                if (context.getDebugFlag())
                {
                    Logger.debug(SOURCE, "BEFORE ENTRY    : AuthenticationMap.Disconnected.Entry(context)");
                }

                context.getState().Entry(context);

                if (context.getDebugFlag())
                {
                    Logger.debug(SOURCE, "AFTER ENTRY     : AuthenticationMap.Disconnected.Entry(context)");
                }
            }
            else
            {
                if (context.getDebugFlag())
                {
                    Logger.debug(SOURCE, "BEFORE EXIT     : XmppLoginMap.QuickMessages_Fetched.Exit(context)");
                }

                context.getState().Exit(context);

                if (context.getDebugFlag())
                {
                    Logger.debug(SOURCE, "AFTER EXIT      : XmppLoginMap.QuickMessages_Fetched.Exit(context)");
                }

                if (context.getDebugFlag())
                {
                    Logger.debug(SOURCE, "ENTER TRANSITION: XmppLoginMap.QuickMessages_Fetched.SocketWasDisconnected()");
                }

                // The state is cleared only on this branch, since only this branch runs an action.
                context.clearState();

                try
                {
                    ctxt.notifyUserOfConnectionFailure();
                }
                finally
                {
                    if (context.getDebugFlag())
                    {
                        Logger.debug(SOURCE, "EXIT TRANSITION : XmppLoginMap.QuickMessages_Fetched.SocketWasDisconnected()");
                    }

                    context.setState(AuthenticationMap.Offline);

                    if (context.getDebugFlag())
                    {
                        Logger.debug(SOURCE, "BEFORE ENTRY    : AuthenticationMap.Offline.Entry(context)");
                    }

                    context.getState().Entry(context);

                    if (context.getDebugFlag())
                    {
                        Logger.debug(SOURCE, "AFTER ENTRY     : AuthenticationMap.Offline.Entry(context)");
                    }
                }
            }
        }
    }

}
