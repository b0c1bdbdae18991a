package com.sytetix.service.statemachine;

import com.sytetix.library.logging.Logger;

import statemap.FSMContext;

/**
 * Holds the current login state and routes events to it. Each state object runs its own exit, the
 * transition action, and the next state's entry in that fixed order.
 */
public class SytetixLoginStateMachineContext extends FSMContext
{
    /**
     * Tag passed to every Logger.debug call in this file.
     */
    private static final String SOURCE = SytetixLoginStateMachineContext.class.getSimpleName();

    /**
     * Common base for the XmppLoginMap states. Any event a state class does not override falls
     * through to the handlers it inherits from here.
     */
    protected static class XmppLoginMap_Default extends SytetixLoginStateMachineState
    {
        protected XmppLoginMap_Default(String name,
                                    int id)
        {
            super(name,
                    id);
        }
    }

    /**
     * State reached once private data has been fetched. Its onward event is ProcessQuickContacts,
     * and it also handles a dropped socket.
     */
    private static final class XmppLoginMap_Fetched_PrivateData extends XmppLoginMap_Default
    {

        private XmppLoginMap_Fetched_PrivateData(String name,
                                                 int id)
        {
            super(name,
                    id);
        }

        /**
         * The private data is processed on entry to this state, not on the transition into it.
         * Every path that sets this state and calls Entry runs it.
         */
        protected void Entry(SytetixLoginStateMachineContext context)
        {
            SytetixLoginStateMachine ctxt = context.getOwner();

            ctxt.processPrivateData();
        }

        protected void ProcessQuickContacts(SytetixLoginStateMachineContext context)
        {
            SytetixLoginStateMachine ctxt = context.getOwner();

            // Every trace line is guarded by the debug flag, so the state log costs nothing when
            // debugging is off.
            if (context.getDebugFlag())
                Logger.debug(SOURCE, "LEAVING STATE   : XmppLoginMap.Fetched_PrivateData");

            if (context.getDebugFlag())
                Logger.debug(SOURCE, "BEFORE EXIT     : XmppLoginMap.Fetched_PrivateData.Exit(context)");
            // Exit is invoked on whatever state is current. When the event was dispatched to this
            // object, that is Fetched_PrivateData itself.
            context.getState().Exit(context);
            if (context.getDebugFlag())
                Logger.debug(SOURCE, "AFTER EXIT      : XmppLoginMap.Fetched_PrivateData.Exit(context)");

            if (context.getDebugFlag())
                Logger.debug(SOURCE, "ENTER TRANSITION: XmppLoginMap.Fetched_PrivateData.ProcessQuickContacts()");

            // The current state is cleared before the action runs, so while processQuickContacts
            // executes the context is in no state. Exit has already run and the next state has not
            // been entered yet.
            context.clearState();
            try
            {
                ctxt.processQuickContacts();
            }
            finally
            {
                if (context.getDebugFlag())
                    Logger.debug(SOURCE, "EXIT TRANSITION : XmppLoginMap.Fetched_PrivateData.ProcessQuickContacts()");
                // The target state is set and entered inside finally, so Processing_QuickContacts
                // is reached even if processQuickContacts throws. Any such exception propagates
                // only after Entry has run.
                context.setState(SytetixLoginStateMachineContext.XmppLoginMap.Processing_QuickContacts);
                if (context.getDebugFlag())
                    Logger.debug(SOURCE, "BEFORE ENTRY    : XmppLoginMap.Processing_QuickContacts.Entry(context)");
                context.getState().Entry(context);
                if (context.getDebugFlag())
                    Logger.debug(SOURCE, "AFTER ENTRY     : XmppLoginMap.Processing_QuickContacts.Entry(context)");
            }

        }

        protected void SocketWasDisconnected(SytetixLoginStateMachineContext context)
        {
            SytetixLoginStateMachine ctxt = context.getOwner();

            if (context.getDebugFlag())
                Logger.debug(SOURCE, "LEAVING STATE   : XmppLoginMap.Fetched_PrivateData");

            // A dropped socket is handled two ways. A logged-on user goes straight to
            // AuthenticationMap.Disconnected with no action. Otherwise the user is notified and
            // the machine rests in AuthenticationMap.Offline.
            if (ctxt.isUserLoggedOn())
            {
                if (context.getDebugFlag())
                    Logger.debug(SOURCE, "BEFORE EXIT     : XmppLoginMap.Fetched_PrivateData.Exit(context)");
                context.getState().Exit(context);
                if (context.getDebugFlag())
                    Logger.debug(SOURCE, "AFTER EXIT      : XmppLoginMap.Fetched_PrivateData.Exit(context)");

                if (context.getDebugFlag())
                    Logger.debug(SOURCE, "ENTER TRANSITION: XmppLoginMap.Fetched_PrivateData.SocketWasDisconnected()");
                if (context.getDebugFlag())
                    Logger.debug(SOURCE, "EXIT TRANSITION : XmppLoginMap.Fetched_PrivateData.SocketWasDisconnected()");
                // This branch has no action, so the state is never cleared. Exit is followed
                // directly by setState.
                context.setState(SytetixLoginStateMachineContext.AuthenticationMap.Disconnected);
                if (context.getDebugFlag())
                    Logger.debug(SOURCE, "BEFORE ENTRY    : AuthenticationMap.Disconnected.Entry(context)");
                context.getState().Entry(context);
                if (context.getDebugFlag())
                    Logger.debug(SOURCE, "AFTER ENTRY     : AuthenticationMap.Disconnected.Entry(context)");
            }
            else
            {
                if (context.getDebugFlag())
                    Logger.debug(SOURCE, "BEFORE EXIT     : XmppLoginMap.Fetched_PrivateData.Exit(context)");
                context.getState().Exit(context);
                if (context.getDebugFlag())
                    Logger.debug(SOURCE, "AFTER EXIT      : XmppLoginMap.Fetched_PrivateData.Exit(context)");

                if (context.getDebugFlag())
                    Logger.debug(SOURCE, "ENTER TRANSITION: XmppLoginMap.Fetched_PrivateData.SocketWasDisconnected()");

                // The state is cleared only around the notification action, matching every other
                // transition that carries an action.
                context.clearState();
                try
                {
                    ctxt.notifyUserOfConnectionFailure();
                }
                finally
                {
                    if (context.getDebugFlag())
                        Logger.debug(SOURCE, "EXIT TRANSITION : XmppLoginMap.Fetched_PrivateData.SocketWasDisconnected()");
                    // Offline is entered from the finally block, so a failing notification still
                    // leaves the machine in a defined state.
                    context.setState(SytetixLoginStateMachineContext.AuthenticationMap.Offline);
                    if (context.getDebugFlag())
                        Logger.debug(SOURCE, "BEFORE ENTRY    : AuthenticationMap.Offline.Entry(context)");
                    context.getState().Entry(context);
                    if (context.getDebugFlag())
                        Logger.debug(SOURCE, "AFTER ENTRY     : AuthenticationMap.Offline.Entry(context)");
                }
            }

        }

    }

    /**
     * State in which quick contacts are processed. It branches into DirectoryFetchMap either by
     * fetching the hierarchy or by fetching user details.
     */
    private static final class XmppLoginMap_Processing_QuickContacts extends XmppLoginMap_Default
    {

        private XmppLoginMap_Processing_QuickContacts(String name,
                                                      int id)
        {
            super(name,
                    id);
        }

        /**
         * Leaves XmppLoginMap for DirectoryFetchMap.Fetching_Hierarchy. The fetch is started while
         * no state is current.
         */
        protected void FetchDirectoryHierarchy(SytetixLoginStateMachineContext context)
        {
            SytetixLoginStateMachine ctxt = context.getOwner();

            if (context.getDebugFlag())
                Logger.debug(SOURCE, "LEAVING STATE   : XmppLoginMap.Processing_QuickContacts");

            if (context.getDebugFlag())
                Logger.debug(SOURCE, "BEFORE EXIT     : XmppLoginMap.Processing_QuickContacts.Exit(context)");
            context.getState().Exit(context);
            if (context.getDebugFlag())
                Logger.debug(SOURCE, "AFTER EXIT      : XmppLoginMap.Processing_QuickContacts.Exit(context)");

            if (context.getDebugFlag())
                Logger.debug(SOURCE, "ENTER TRANSITION: XmppLoginMap.Processing_QuickContacts.FetchDirectoryHierarchy()");

            // The state is cleared so that fetchDirectoryHierarchy runs between states, as with
            // the other transitions that carry an action.
            context.clearState();
            try
            {
                ctxt.fetchDirectoryHierarchy();
            }
            finally
            {
                if (context.getDebugFlag())
                    Logger.debug(SOURCE, "EXIT TRANSITION : XmppLoginMap.Processing_QuickContacts.FetchDirectoryHierarchy()");
                // Set in finally, so Fetching_Hierarchy is entered even if the fetch call throws.
                context.setState(SytetixLoginStateMachineContext.DirectoryFetchMap.Fetching_Hierarchy);
                if (context.getDebugFlag())
                    Logger.debug(SOURCE, "BEFORE ENTRY    : DirectoryFetchMap.Fetching_Hierarchy.Entry(context)");
                context.getState().Entry(context);
                if (context.getDebugFlag())
                    Logger.debug(SOURCE, "AFTER ENTRY     : DirectoryFetchMap.Fetching_Hierarchy.Entry(context)");
            }
        }

        /**
         * The alternative to FetchDirectoryHierarchy. It fetches user details and enters
         * DirectoryFetchMap.Fetching_User_Details.
         */
        protected void FetchUserDetails(SytetixLoginStateMachineContext context)
        {
            SytetixLoginStateMachine ctxt = context.getOwner();

            if (context.getDebugFlag())
                Logger.debug(SOURCE, "LEAVING STATE   : XmppLoginMap.Processing_QuickContacts");

            if (context.getDebugFlag())
                Logger.debug(SOURCE, "BEFORE EXIT     : XmppLoginMap.Processing_QuickContacts.Exit(context)");
            context.getState().Exit(context);
            if (context.getDebugFlag())
                Logger.debug(SOURCE, "AFTER EXIT      : XmppLoginMap.Processing_QuickContacts.Exit(context)");

            if (context.getDebugFlag())
                Logger.debug(SOURCE, "ENTER TRANSITION: XmppLoginMap.Processing_QuickContacts.FetchUserDetails()");

            context.clearState();
            try
            {
                ctxt.fetchUserDetails();
            }
            finally
            {
                if (context.getDebugFlag())
                    Logger.debug(SOURCE, "EXIT TRANSITION : XmppLoginMap.Processing_QuickContacts.FetchUserDetails()");
                // Set in finally, so Fetching_User_Details is entered even if fetchUserDetails
                // throws.
                context.setState(SytetixLoginStateMachineContext.DirectoryFetchMap.Fetching_User_Details);
                if (context.getDebugFlag())
                    Logger.debug(SOURCE, "BEFORE ENTRY    : DirectoryFetchMap.Fetching_User_Details.Entry(context)");
                context.getState().Entry(context);
                if (context.getDebugFlag())
                    Logger.debug(SOURCE, "AFTER ENTRY     : DirectoryFetchMap.Fetching_User_Details.Entry(context)");
            }
        }

        /**
         * Same disconnect handling as in Fetched_PrivateData. The login check decides between
         * Disconnected and Offline.
         */
        protected void SocketWasDisconnected(SytetixLoginStateMachineContext context)
        {
            SytetixLoginStateMachine ctxt = context.getOwner();

            if (context.getDebugFlag())
                Logger.debug(SOURCE, "LEAVING STATE   : XmppLoginMap.Processing_QuickContacts");

            if (ctxt.isUserLoggedOn())
            {
                if (context.getDebugFlag())
                    Logger.debug(SOURCE, "BEFORE EXIT     : XmppLoginMap.Processing_QuickContacts.Exit(context)");
                context.getState().Exit(context);
                if (context.getDebugFlag())
                    Logger.debug(SOURCE, "AFTER EXIT      : XmppLoginMap.Processing_QuickContacts.Exit(context)");

                if (context.getDebugFlag())
                    Logger.debug(SOURCE, "ENTER TRANSITION: XmppLoginMap.Processing_QuickContacts.SocketWasDisconnected()");
                if (context.getDebugFlag())
                    Logger.debug(SOURCE, "EXIT TRANSITION : XmppLoginMap.Processing_QuickContacts.SocketWasDisconnected()");
                context.setState(SytetixLoginStateMachineContext.AuthenticationMap.Disconnected);
                if (context.getDebugFlag())
                    Logger.debug(SOURCE, "BEFORE ENTRY    : AuthenticationMap.Disconnected.Entry(context)");
                context.getState().Entry(context);
                if (context.getDebugFlag())
                    Logger.debug(SOURCE, "AFTER ENTRY     : AuthenticationMap.Disconnected.Entry(context)");
            }
            else
            {
                if (context.getDebugFlag())
                    Logger.debug(SOURCE, "BEFORE EXIT     : XmppLoginMap.Processing_QuickContacts.Exit(context)");
                context.getState().Exit(context);
                if (context.getDebugFlag())
                    Logger.debug(SOURCE, "AFTER EXIT      : XmppLoginMap.Processing_QuickContacts.Exit(context)");

                if (context.getDebugFlag())
                    Logger.debug(SOURCE, "ENTER TRANSITION: XmppLoginMap.Processing_QuickContacts.SocketWasDisconnected()");

                context.clearState();
                try
                {
                    ctxt.notifyUserOfConnectionFailure();
                }
                finally
                {
                    if (context.getDebugFlag())
                        Logger.debug(SOURCE, "EXIT TRANSITION : XmppLoginMap.Processing_QuickContacts.SocketWasDisconnected()");
                    context.setState(SytetixLoginStateMachineContext.AuthenticationMap.Offline);
                    if (context.getDebugFlag())
                        Logger.debug(SOURCE, "BEFORE ENTRY    : AuthenticationMap.Offline.Entry(context)");
                    context.getState().Entry(context);
                    if (context.getDebugFlag())
                        Logger.debug(SOURCE, "AFTER ENTRY     : AuthenticationMap.Offline.Entry(context)");
                }
            }

        }

    }

    /**
     * State waiting for the roster reply. Only ProcessRosterResponse and a dropped socket are
     * handled here.
     */
    private static final class XmppLoginMap_Requesting_Roster extends XmppLoginMap_Default
    {

        private XmppLoginMap_Requesting_Roster(String name,
                                               int id)
        {
            super(name,
                    id);
        }

        /**
         * The transition carries no action, so the state is not cleared. The owner object is not
         * needed and is not fetched.
         */
        protected void ProcessRosterResponse(SytetixLoginStateMachineContext context)
        {
            if (context.getDebugFlag())
                Logger.debug(SOURCE, "LEAVING STATE   : XmppLoginMap.Requesting_Roster");

            if (context.getDebugFlag())
                Logger.debug(SOURCE, "BEFORE EXIT     : XmppLoginMap.Requesting_Roster.Exit(context)");
            context.getState().Exit(context);
            if (context.getDebugFlag())
                Logger.debug(SOURCE, "AFTER EXIT      : XmppLoginMap.Requesting_Roster.Exit(context)");

            if (context.getDebugFlag())
                Logger.debug(SOURCE, "ENTER TRANSITION: XmppLoginMap.Requesting_Roster.ProcessRosterResponse()");
            if (context.getDebugFlag())
                Logger.debug(SOURCE, "EXIT TRANSITION : XmppLoginMap.Requesting_Roster.ProcessRosterResponse()");
            // Roster_Fetched's Entry runs immediately after this state's Exit.
            context.setState(SytetixLoginStateMachineContext.XmppLoginMap.Roster_Fetched);
            if (context.getDebugFlag())
                Logger.debug(SOURCE, "BEFORE ENTRY    : XmppLoginMap.Roster_Fetched.Entry(context)");
            context.getState().Entry(context);
            if (context.getDebugFlag())
                Logger.debug(SOURCE, "AFTER ENTRY     : XmppLoginMap.Roster_Fetched.Entry(context)");
        }


        /**
         * Same disconnect handling as the other XmppLoginMap states, with this state's Exit run on
         * both branches.
         */
        protected void SocketWasDisconnected(SytetixLoginStateMachineContext context)
        {
            SytetixLoginStateMachine ctxt = context.getOwner();

            if (context.getDebugFlag())
                Logger.debug(SOURCE, "LEAVING STATE   : XmppLoginMap.Requesting_Roster");

            if (ctxt.isUserLoggedOn())
            {
                if (context.getDebugFlag())
                    Logger.debug(SOURCE, "BEFORE EXIT     : XmppLoginMap.Requesting_Roster.Exit(context)");
                context.getState().Exit(context);
                if (context.getDebugFlag())
                    Logger.debug(SOURCE, "AFTER EXIT      : XmppLoginMap.Requesting_Roster.Exit(context)");

                if (context.getDebugFlag())
                    Logger.debug(SOURCE, "ENTER TRANSITION: XmppLoginMap.Requesting_Roster.SocketWasDisconnected()");
                if (context.getDebugFlag())
                    Logger.debug(SOURCE, "EXIT TRANSITION : XmppLoginMap.Requesting_Roster.SocketWasDisconnected()");
                context.setState(SytetixLoginStateMachineContext.AuthenticationMap.Disconnected);
                if (context.getDebugFlag())
                    Logger.debug(SOURCE, "BEFORE ENTRY    : AuthenticationMap.Disconnected.Entry(context)");
                context.getState().Entry(context);
                if (context.getDebugFlag())
                    Logger.debug(SOURCE, "AFTER ENTRY     : AuthenticationMap.Disconnected.Entry(context)");
            }
            else
            {
                if (context.getDebugFlag())
                    Logger.debug(SOURCE, "BEFORE EXIT     : XmppLoginMap.Requesting_Roster.Exit(context)");
                context.getState().Exit(context);
                if (context.getDebugFlag())
                    Logger.debug(SOURCE, "AFTER EXIT      : XmppLoginMap.Requesting_Roster.Exit(context)");

                if (context.getDebugFlag())
                    Logger.debug(SOURCE, "ENTER TRANSITION: XmppLoginMap.Requesting_Roster.SocketWasDisconnected()");

                context.clearState();
                try
                {
                    ctxt.notifyUserOfConnectionFailure();
                }
                finally
                {
                    if (context.getDebugFlag())
                        Logger.debug(SOURCE, "EXIT TRANSITION : XmppLoginMap.Requesting_Roster.SocketWasDisconnected()");
                    context.setState(SytetixLoginStateMachineContext.AuthenticationMap.Offline);
                    if (context.getDebugFlag())
                        Logger.debug(SOURCE, "BEFORE ENTRY    : AuthenticationMap.Offline.Entry(context)");
                    context.getState().Entry(context);
                    if (context.getDebugFlag())
                        Logger.debug(SOURCE, "AFTER ENTRY     : AuthenticationMap.Offline.Entry(context)");
                }
            }

        }

    }

}
