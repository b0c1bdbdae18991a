package com.sytetix.service.statemachine;

import com.sytetix.library.logging.Logger;

import statemap.FSMContext;

/**
 * Holds the states of the XMPP login map. Every transition below follows the same order: Exit on
 * the current state, then the action if there is one, then setState, then Entry on the new state.
 * Entry and Exit therefore always run on the state that is current at that moment.
 */
public class SytetixLoginStateMachineContext extends FSMContext {
    //---------------------------------------------------------------
    // Constants and Data Members
    //---------------------------------------------------------------
    private static final String SOURCE = SytetixLoginStateMachineContext.class.getSimpleName();

    //---------------------------------------------------------------
    // Inner classes.
    //---------------------------------------------------------------
    protected static class XmppLoginMap_Default
        extends SytetixLoginStateMachineState
    {
        /**
         * Base for every state in this map. An event that a state does not override falls through
         * to this class and its parent rather than to the state's own handlers.
         */
        protected XmppLoginMap_Default(String name, int id)
        {
            super(name, id);
        }
    }

    /**
     * The state reached after the quick message request fails. The user is told once, on entry.
     * After that, either the failure is ignored or the socket drops.
     */
    private static final class XmppLoginMap_QuickMessages_Failed
        extends XmppLoginMap_Default
    {
        private XmppLoginMap_QuickMessages_Failed(String name, int id)
        {
            super(name, id);
        }

        /**
         * This runs each time the state is entered, so re-entering it notifies the user again. No
         * transition is made here, and the state stays QuickMessages_Failed.
         */
        @Override
        protected void Entry(SytetixLoginStateMachineContext context)
        {
            SytetixLoginStateMachine ctxt = context.getOwner();
            ctxt.notifyUserQuickMessageFailure();
            return;
        }

        /**
         * Ignoring the failure leads to the same target as QuickMessagesSuccess. Code that depends
         * on QuickMessages_Fetched cannot assume the messages actually arrived.
         */
        @Override
        protected void IgnoreQuickMessageFailure(SytetixLoginStateMachineContext context)
        {
            if (context.getDebugFlag())
            {
                Logger.debug(SOURCE, "LEAVING STATE   : XmppLoginMap.QuickMessages_Failed");
            }
            if (context.getDebugFlag())
            {
                Logger.debug(SOURCE, "BEFORE EXIT     : XmppLoginMap.QuickMessages_Failed.Exit(context)");
            }

            // Exit is called while getState() still returns QuickMessages_Failed. Moving it after
            // setState would run the wrong state's Exit.
            context.getState().Exit(context);
            if (context.getDebugFlag())
            {
                Logger.debug(SOURCE, "AFTER EXIT      : XmppLoginMap.QuickMessages_Failed.Exit(context)");
            }
            if (context.getDebugFlag())
            {
                Logger.debug(SOURCE, "ENTER TRANSITION: XmppLoginMap.QuickMessages_Failed.IgnoreQuickMessageFailure()");
            }

            if (context.getDebugFlag())
            {
                Logger.debug(SOURCE, "EXIT TRANSITION : XmppLoginMap.QuickMessages_Failed.IgnoreQuickMessageFailure()");
            }

            // This transition has no action, so there is no clearState/try/finally step. The state
            // changes directly from Exit to the new state.
            context.setState(XmppLoginMap.QuickMessages_Fetched);
            if (context.getDebugFlag())
            {
                Logger.debug(SOURCE, "BEFORE ENTRY    : XmppLoginMap.QuickMessages_Fetched.Entry(context)");
            }

            // Entry is called after setState, so getState() now returns the target state.
            context.getState().Entry(context);
            if (context.getDebugFlag())
            {
                Logger.debug(SOURCE, "AFTER ENTRY     : XmppLoginMap.QuickMessages_Fetched.Entry(context)");
            }

            return;
            
        }

        /**
         * A dropped socket has two outcomes, decided by whether the user is still logged on. The
         * same rule is repeated in each state of this map that handles the event.
         */
        @Override
        protected void SocketWasDisconnected(SytetixLoginStateMachineContext context)
        {
            SytetixLoginStateMachine ctxt = context.getOwner();
            if (context.getDebugFlag())
            {
                Logger.debug(SOURCE, "LEAVING STATE   : XmppLoginMap.QuickMessages_Failed");
            }
            // When logged on, no action runs and the machine moves straight to Disconnected. The
            // user is not notified here, so any notice must come from Disconnected's own Entry.
            if (ctxt.isUserLoggedOn())
            {
                if (context.getDebugFlag())
                {
                    Logger.debug(SOURCE, "BEFORE EXIT     : XmppLoginMap.QuickMessages_Failed.Exit(context)");
                }
                context.getState().Exit(context);
                if (context.getDebugFlag())
                {
                    Logger.debug(SOURCE, "AFTER EXIT      : XmppLoginMap.QuickMessages_Failed.Exit(context)");
                }
                if (context.getDebugFlag())
                {
                    Logger.debug(SOURCE, "ENTER TRANSITION: XmppLoginMap.QuickMessages_Failed.SocketWasDisconnected()");
                }
                if (context.getDebugFlag())
                {
                    Logger.debug(SOURCE, "EXIT TRANSITION : XmppLoginMap.QuickMessages_Failed.SocketWasDisconnected()");
                }

                // The target belongs to AuthenticationMap, so this event leaves the XMPP login map
                // entirely.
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
                // When not logged on, the user gets a connection failure notice and the machine
                // ends in Offline.
                if (context.getDebugFlag())
                {
                    Logger.debug(SOURCE, "BEFORE EXIT     : XmppLoginMap.QuickMessages_Failed.Exit(context)");
                }
                context.getState().Exit(context);
                if (context.getDebugFlag())
                {
                    Logger.debug(SOURCE, "AFTER EXIT      : XmppLoginMap.QuickMessages_Failed.Exit(context)");
                }
                if (context.getDebugFlag())
                {
                    Logger.debug(SOURCE, "ENTER TRANSITION: XmppLoginMap.QuickMessages_Failed.SocketWasDisconnected()");
                }
                // The action runs with the state cleared, so the machine is between states while
                // the owner is called.
                context.clearState();
                // The try/finally means an exception from the action still sets Offline and runs
                // its Entry before the exception propagates. If that Entry also throws, its
                // exception replaces the one from the action.
                try
                {
                    ctxt.notifyUserOfConnectionFailure();
                }
                finally
                {
                    if (context.getDebugFlag())
                    {
                        Logger.debug(SOURCE, "EXIT TRANSITION : XmppLoginMap.QuickMessages_Failed.SocketWasDisconnected()");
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

    /**
     * The state that waits for the quick message request to answer. Success and failure both lead
     * back into the XMPP login map; only a socket drop leaves it.
     */
    private static final class XmppLoginMap_Requesting_QuickMessages
        extends XmppLoginMap_Default
    {
        private XmppLoginMap_Requesting_QuickMessages(String name, int id)
        {
            super(name, id);
        }

        /**
         * This action-free transition goes to QuickMessages_Failed, whose Entry is what notifies
         * the user of the failure.
         */
        @Override
        protected void QuickMessagesFailed(SytetixLoginStateMachineContext context)
        {
            if (context.getDebugFlag())
            {
                Logger.debug(SOURCE, "LEAVING STATE   : XmppLoginMap.Requesting_QuickMessages");
            }
            if (context.getDebugFlag())
            {
                Logger.debug(SOURCE, "BEFORE EXIT     : XmppLoginMap.Requesting_QuickMessages.Exit(context)");
            }
            context.getState().Exit(context);
            if (context.getDebugFlag())
            {
                Logger.debug(SOURCE, "AFTER EXIT      : XmppLoginMap.Requesting_QuickMessages.Exit(context)");
            }
            if (context.getDebugFlag())
            {
                Logger.debug(SOURCE, "ENTER TRANSITION: XmppLoginMap.Requesting_QuickMessages.QuickMessagesFailed()");
            }
            if (context.getDebugFlag())
            {
                Logger.debug(SOURCE, "EXIT TRANSITION : XmppLoginMap.Requesting_QuickMessages.QuickMessagesFailed()");
            }

            context.setState(XmppLoginMap.QuickMessages_Failed);
            if (context.getDebugFlag())
            {
                Logger.debug(SOURCE, "BEFORE ENTRY    : XmppLoginMap.QuickMessages_Failed.Entry(context)");
            }

            context.getState().Entry(context);
            if (context.getDebugFlag())
            {
                Logger.debug(SOURCE, "AFTER ENTRY     : XmppLoginMap.QuickMessages_Failed.Entry(context)");
            }

            return;
            
        }

        /**
         * The success path goes to the same state as IgnoreQuickMessageFailure, but it never
         * passes through QuickMessages_Failed.
         */
        @Override
        protected void QuickMessagesSuccess(SytetixLoginStateMachineContext context)
        {
            if (context.getDebugFlag())
            {
                Logger.debug(SOURCE, "LEAVING STATE   : XmppLoginMap.Requesting_QuickMessages");
            }
            if (context.getDebugFlag())
            {
                Logger.debug(SOURCE, "BEFORE EXIT     : XmppLoginMap.Requesting_QuickMessages.Exit(context)");
            }
            context.getState().Exit(context);
            if (context.getDebugFlag())
            {
                Logger.debug(SOURCE, "AFTER EXIT      : XmppLoginMap.Requesting_QuickMessages.Exit(context)");
            }
            if (context.getDebugFlag())
            {
                Logger.debug(SOURCE, "ENTER TRANSITION: XmppLoginMap.Requesting_QuickMessages.QuickMessagesSuccess()");
            }
            if (context.getDebugFlag())
            {
                Logger.debug(SOURCE, "EXIT TRANSITION : XmppLoginMap.Requesting_QuickMessages.QuickMessagesSuccess()");
            }

            context.setState(XmppLoginMap.QuickMessages_Fetched);
            if (context.getDebugFlag())
            {
                Logger.debug(SOURCE, "BEFORE ENTRY    : XmppLoginMap.QuickMessages_Fetched.Entry(context)");
            }

            context.getState().Entry(context);
            if (context.getDebugFlag())
            {
                Logger.debug(SOURCE, "AFTER ENTRY     : XmppLoginMap.QuickMessages_Fetched.Entry(context)");
            }

            return;
            
        }

        /**
         * This has the same logged-on split as the other states. Logged on leads to Disconnected
         * with no action; otherwise the user is notified and the machine goes to Offline.
         */
        @Override
        protected void SocketWasDisconnected(SytetixLoginStateMachineContext context)
        {
            SytetixLoginStateMachine ctxt = context.getOwner();
            if (context.getDebugFlag())
            {
                Logger.debug(SOURCE, "LEAVING STATE   : XmppLoginMap.Requesting_QuickMessages");
            }
            if (ctxt.isUserLoggedOn())
            {
                if (context.getDebugFlag())
                {
                    Logger.debug(SOURCE, "BEFORE EXIT     : XmppLoginMap.Requesting_QuickMessages.Exit(context)");
                }
                context.getState().Exit(context);
                if (context.getDebugFlag())
                {
                    Logger.debug(SOURCE, "AFTER EXIT      : XmppLoginMap.Requesting_QuickMessages.Exit(context)");
                }
                if (context.getDebugFlag())
                {
                    Logger.debug(SOURCE, "ENTER TRANSITION: XmppLoginMap.Requesting_QuickMessages.SocketWasDisconnected()");
                }
                if (context.getDebugFlag())
                {
                    Logger.debug(SOURCE, "EXIT TRANSITION : XmppLoginMap.Requesting_QuickMessages.SocketWasDisconnected()");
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
                    Logger.debug(SOURCE, "BEFORE EXIT     : XmppLoginMap.Requesting_QuickMessages.Exit(context)");
                }
                context.getState().Exit(context);
                if (context.getDebugFlag())
                {
                    Logger.debug(SOURCE, "AFTER EXIT      : XmppLoginMap.Requesting_QuickMessages.Exit(context)");
                }
                if (context.getDebugFlag())
                {
                    Logger.debug(SOURCE, "ENTER TRANSITION: XmppLoginMap.Requesting_QuickMessages.SocketWasDisconnected()");
                }
                // The state is cleared before notifyUserOfConnectionFailure. If the action raises
                // an event back into the machine, that event does not find
                // Requesting_QuickMessages current.
                context.clearState();
                try
                {
                    ctxt.notifyUserOfConnectionFailure();
                }
                finally
                {
                    if (context.getDebugFlag())
                    {
                        Logger.debug(SOURCE, "EXIT TRANSITION : XmppLoginMap.Requesting_QuickMessages.SocketWasDisconnected()");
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

    /**
     * This state is entered once the device is registered. From here the machine can request quick
     * messages or the roster, or it can fall back on a disconnect.
     */
    private static final class XmppLoginMap_Device_Registered
        extends XmppLoginMap_Default
    {
        private XmppLoginMap_Device_Registered(String name, int id)
        {
            super(name, id);
        }

        /**
         * checkETags runs on every entry into this state, not only the first one. No transition is
         * made here.
         */
        @Override
        protected void Entry(SytetixLoginStateMachineContext context)
        {
            SytetixLoginStateMachine ctxt = context.getOwner();
            ctxt.checkETags();
            return;
        }

        /**
         * The request is sent before the state becomes Requesting_QuickMessages. A reply delivered
         * on the same thread before setState would find no current state.
         */
        @Override
        protected void RequestQuickMessages(SytetixLoginStateMachineContext context)
        {
            SytetixLoginStateMachine ctxt = context.getOwner();
            if (context.getDebugFlag())
            {
                Logger.debug(SOURCE, "LEAVING STATE   : XmppLoginMap.Device_Registered");
            }
            if (context.getDebugFlag())
            {
                Logger.debug(SOURCE, "BEFORE EXIT     : XmppLoginMap.Device_Registered.Exit(context)");
            }
            context.getState().Exit(context);
            if (context.getDebugFlag())
            {
                Logger.debug(SOURCE, "AFTER EXIT      : XmppLoginMap.Device_Registered.Exit(context)");
            }
            if (context.getDebugFlag())
            {
                Logger.debug(SOURCE, "ENTER TRANSITION: XmppLoginMap.Device_Registered.RequestQuickMessages()");
            }
            // clearState comes after Exit and before the action, matching the order used by every
            // transition that has an action.
            context.clearState();
            try
            {
                ctxt.requestQuickMessage();
            }
            finally
            {
                if (context.getDebugFlag())
                {
                    Logger.debug(SOURCE, "EXIT TRANSITION : XmppLoginMap.Device_Registered.RequestQuickMessages()");
                }

                context.setState(XmppLoginMap.Requesting_QuickMessages);
                if (context.getDebugFlag())
                {
                    Logger.debug(SOURCE, "BEFORE ENTRY    : XmppLoginMap.Requesting_QuickMessages.Entry(context)");
                }

                context.getState().Entry(context);
                if (context.getDebugFlag())
                {
                    Logger.debug(SOURCE, "AFTER ENTRY     : XmppLoginMap.Requesting_QuickMessages.Entry(context)");
                }

            }
            
        }

        /**
         * This is shaped like RequestQuickMessages but targets Requesting_Roster. It has the same
         * rule: the request goes out while the machine is between states.
         */
        @Override
        protected void RequestRoster(SytetixLoginStateMachineContext context)
        {
            SytetixLoginStateMachine ctxt = context.getOwner();
            if (context.getDebugFlag())
            {
                Logger.debug(SOURCE, "LEAVING STATE   : XmppLoginMap.Device_Registered");
            }
            if (context.getDebugFlag())
            {
                Logger.debug(SOURCE, "BEFORE EXIT     : XmppLoginMap.Device_Registered.Exit(context)");
            }
            context.getState().Exit(context);
            if (context.getDebugFlag())
            {
                Logger.debug(SOURCE, "AFTER EXIT      : XmppLoginMap.Device_Registered.Exit(context)");
            }
            if (context.getDebugFlag())
            {
                Logger.debug(SOURCE, "ENTER TRANSITION: XmppLoginMap.Device_Registered.RequestRoster()");
            }
            context.clearState();
            try
            {
                ctxt.requestRoster();
            }
            finally
            {
                if (context.getDebugFlag())
                {
                    Logger.debug(SOURCE, "EXIT TRANSITION : XmppLoginMap.Device_Registered.RequestRoster()");
                }

                // If requestRoster throws, this still sets Requesting_Roster and runs its Entry,
                // and then the exception propagates.
                context.setState(XmppLoginMap.Requesting_Roster);
                if (context.getDebugFlag())
                {
                    Logger.debug(SOURCE, "BEFORE ENTRY    : XmppLoginMap.Requesting_Roster.Entry(context)");
                }

                context.getState().Entry(context);
                if (context.getDebugFlag())
                {
                    Logger.debug(SOURCE, "AFTER ENTRY     : XmppLoginMap.Requesting_Roster.Entry(context)");
                }

            }
            
        }

        /**
         * Logged on leads to Disconnected, and otherwise the machine goes to Offline after
         * notifyUserOfConnectionFailure. In both cases Device_Registered's Exit runs first.
         */
        @Override
        protected void SocketWasDisconnected(SytetixLoginStateMachineContext context)
        {
            SytetixLoginStateMachine ctxt = context.getOwner();
            if (context.getDebugFlag())
            {
                Logger.debug(SOURCE, "LEAVING STATE   : XmppLoginMap.Device_Registered");
            }
            if (ctxt.isUserLoggedOn())
            {
                if (context.getDebugFlag())
                {
                    Logger.debug(SOURCE, "BEFORE EXIT     : XmppLoginMap.Device_Registered.Exit(context)");
                }
                context.getState().Exit(context);
                if (context.getDebugFlag())
                {
                    Logger.debug(SOURCE, "AFTER EXIT      : XmppLoginMap.Device_Registered.Exit(context)");
                }
                if (context.getDebugFlag())
                {
                    Logger.debug(SOURCE, "ENTER TRANSITION: XmppLoginMap.Device_Registered.SocketWasDisconnected()");
                }
                if (context.getDebugFlag())
                {
                    Logger.debug(SOURCE, "EXIT TRANSITION : XmppLoginMap.Device_Registered.SocketWasDisconnected()");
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
                    Logger.debug(SOURCE, "BEFORE EXIT     : XmppLoginMap.Device_Registered.Exit(context)");
                }
                context.getState().Exit(context);
                if (context.getDebugFlag())
                {
                    Logger.debug(SOURCE, "AFTER EXIT      : XmppLoginMap.Device_Registered.Exit(context)");
                }
                if (context.getDebugFlag())
                {
                    Logger.debug(SOURCE, "ENTER TRANSITION: XmppLoginMap.Device_Registered.SocketWasDisconnected()");
                }
                context.clearState();
                try
                {
                    ctxt.notifyUserOfConnectionFailure();
                }
                finally
                {
                    if (context.getDebugFlag())
                    {
                        Logger.debug(SOURCE, "EXIT TRANSITION : XmppLoginMap.Device_Registered.SocketWasDisconnected()");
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
