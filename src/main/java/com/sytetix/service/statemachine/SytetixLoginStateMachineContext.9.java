package com.sytetix.service.statemachine;

import com.sytetix.library.logging.Logger;

import statemap.FSMContext;

/**
 * Holds the login state objects and moves between them. Every transition runs the same order: Exit
 * on the current state, setState to the target, then Entry on the target. The debug lines bracket
 * each step only when the debug flag is set.
 */
public class SytetixLoginStateMachineContext extends FSMContext
  {
    //// Source
    private static final String SOURCE = SytetixLoginStateMachineContext.class.getSimpleName();

    ////////////////////////////////////////////////////////////////////////
    //// State Machines
    ////////////////////////////////////////////////////////////////////////

    protected static class XmppLoginMap_Default extends SytetixLoginStateMachineState
    {
        /**
         * Base of the XMPP login states. It passes name and id through to
         * SytetixLoginStateMachineState unchanged.
         */
        protected XmppLoginMap_Default(String name, int id)
          {
            super(name, id);
        }
    }

    /**
     * Terminal state for a failed registration in the XMPP login map. It is left only by
     * CancelLoginSequence or SocketWasDisconnected. Other events fall through to
     * XmppLoginMap_Default.
     */
    private static final class XmppLoginMap_Device_Registration_Failed extends XmppLoginMap_Default
    {

        private XmppLoginMap_Device_Registration_Failed(String name, int id)
          {
            super(name, id);
        }

        @Override
        protected void Entry(SytetixLoginStateMachineContext ctxt)
          {
            // Entry tells the owner about the registration error each time this state is entered.
            // Reaching it through DeviceRegistrationError therefore produces exactly one
            // notification per failure.
            SytetixLoginStateMachine owner = ctxt.getOwner();
            owner.notifyUserDeviceRegistrationError();
        }

        @Override
        protected void CancelLoginSequence(SytetixLoginStateMachineContext ctxt)
          {
            if (ctxt.getDebugFlag())
              {
                Logger.debug(SOURCE, "LEAVING STATE   : XmppLoginMap.Device_Registration_Failed");
            }

            if (ctxt.getDebugFlag())
              {
                Logger.debug(SOURCE, "BEFORE EXIT     : XmppLoginMap.Device_Registration_Failed.Exit(context)");
            }

            // Exit must run while the context still holds the state being left. Moving it after
            // setState would run the target's Exit instead.
            ctxt.getState().Exit(ctxt);
            if (ctxt.getDebugFlag())
              {
                Logger.debug(SOURCE, "AFTER EXIT      : XmppLoginMap.Device_Registration_Failed.Exit(context)");
            }

            if (ctxt.getDebugFlag())
              {
                Logger.debug(SOURCE, "ENTER TRANSITION: XmppLoginMap.Device_Registration_Failed.CancelLoginSequence()");
            }

            if (ctxt.getDebugFlag())
              {
                Logger.debug(SOURCE, "EXIT TRANSITION : XmppLoginMap.Device_Registration_Failed.CancelLoginSequence()");
            }

            // Cancelling from here always ends in AuthenticationMap.Offline, whether or not the
            // user is logged on.
            ctxt.setState(AuthenticationMap.Offline);
            if (ctxt.getDebugFlag())
              {
                Logger.debug(SOURCE, "BEFORE ENTRY    : AuthenticationMap.Offline.Entry(context)");
            }

            ctxt.getState().Entry(ctxt);
            if (ctxt.getDebugFlag())
              {
                Logger.debug(SOURCE, "AFTER ENTRY     : AuthenticationMap.Offline.Entry(context)");
            }
        }

        /*
         * The connection was lost. If the user was logged on, go to the
         * Disconnected state. Otherwise notify the user of the connection
         * failure and go Offline.
         */
        @Override
        protected void SocketWasDisconnected(SytetixLoginStateMachineContext ctxt)
          {
            SytetixLoginStateMachine owner = ctxt.getOwner();
            if (ctxt.getDebugFlag())
              {
                Logger.debug(SOURCE, "LEAVING STATE   : XmppLoginMap.Device_Registration_Failed");
            }

            // A logged-on user goes to Disconnected with no user notification. Only a user who is
            // not logged on is told of the connection failure and sent Offline.
            if (owner.isUserLoggedOn())
              {
                if (ctxt.getDebugFlag())
                  {
                    Logger.debug(SOURCE, "BEFORE EXIT     : XmppLoginMap.Device_Registration_Failed.Exit(context)");
                }

                ctxt.getState().Exit(ctxt);
                if (ctxt.getDebugFlag())
                  {
                    Logger.debug(SOURCE, "AFTER EXIT      : XmppLoginMap.Device_Registration_Failed.Exit(context)");
                }

                if (ctxt.getDebugFlag())
                  {
                    Logger.debug(SOURCE, "ENTER TRANSITION: XmppLoginMap.Device_Registration_Failed.SocketWasDisconnected()");
                }

                if (ctxt.getDebugFlag())
                  {
                    Logger.debug(SOURCE, "EXIT TRANSITION : XmppLoginMap.Device_Registration_Failed.SocketWasDisconnected()");
                }

                // The logged-on branch has no try/finally and no clearState. If Disconnected Entry
                // throws, the context already holds Disconnected.
                ctxt.setState(AuthenticationMap.Disconnected);
                if (ctxt.getDebugFlag())
                  {
                    Logger.debug(SOURCE, "BEFORE ENTRY    : AuthenticationMap.Disconnected.Entry(context)");
                }

                ctxt.getState().Entry(ctxt);
                if (ctxt.getDebugFlag())
                  {
                    Logger.debug(SOURCE, "AFTER ENTRY     : AuthenticationMap.Disconnected.Entry(context)");
                }
            } else
              {
                if (ctxt.getDebugFlag())
                  {
                    Logger.debug(SOURCE, "BEFORE EXIT     : XmppLoginMap.Device_Registration_Failed.Exit(context)");
                }

                ctxt.getState().Exit(ctxt);
                if (ctxt.getDebugFlag())
                  {
                    Logger.debug(SOURCE, "AFTER EXIT      : XmppLoginMap.Device_Registration_Failed.Exit(context)");
                }

                if (ctxt.getDebugFlag())
                  {
                    Logger.debug(SOURCE, "ENTER TRANSITION: XmppLoginMap.Device_Registration_Failed.SocketWasDisconnected()");
                }

                // The current state is cleared before the user callback. The new state is set only
                // in the finally block, so Offline is entered and its Entry runs even if
                // notifyUserOfConnectionFailure throws. The exception then still propagates. If
                // Offline Entry throws as well, that exception replaces the first one.
                ctxt.clearState();

                try
                  {
                    owner.notifyUserOfConnectionFailure();
            } finally
                  {
                    if (ctxt.getDebugFlag())
                      {
                        Logger.debug(SOURCE, "EXIT TRANSITION : XmppLoginMap.Device_Registration_Failed.SocketWasDisconnected()");
                    }

                    ctxt.setState(AuthenticationMap.Offline);
                    if (ctxt.getDebugFlag())
                      {
                        Logger.debug(SOURCE, "BEFORE ENTRY    : AuthenticationMap.Offline.Entry(context)");
                    }

                    ctxt.getState().Entry(ctxt);
                    if (ctxt.getDebugFlag())
                      {
                        Logger.debug(SOURCE, "AFTER ENTRY     : AuthenticationMap.Offline.Entry(context)");
                    }
                }
            }
        }
    }

    /**
     * Waiting for the result of device registration. The outcome arrives as
     * DeviceRegistrationError or DeviceRegistrationSuccess.
     */
    private static final class XmppLoginMap_Registering_Device extends XmppLoginMap_Default
    {

        private XmppLoginMap_Registering_Device(String name, int id)
          {
            super(name, id);
        }

        @Override
        protected void Entry(SytetixLoginStateMachineContext ctxt)
          {
            // Registration is started from Entry, so every entry into this state issues a new
            // registerDevice call.
            SytetixLoginStateMachine owner = ctxt.getOwner();
            owner.registerDevice();
        }

        @Override
        protected void DeviceRegistrationError(SytetixLoginStateMachineContext ctxt)
          {
            if (ctxt.getDebugFlag())
              {
                Logger.debug(SOURCE, "LEAVING STATE   : XmppLoginMap.Registering_Device");
            }

            if (ctxt.getDebugFlag())
              {
                Logger.debug(SOURCE, "BEFORE EXIT     : XmppLoginMap.Registering_Device.Exit(context)");
            }

            ctxt.getState().Exit(ctxt);
            if (ctxt.getDebugFlag())
              {
                Logger.debug(SOURCE, "AFTER EXIT      : XmppLoginMap.Registering_Device.Exit(context)");
            }

            if (ctxt.getDebugFlag())
              {
                Logger.debug(SOURCE, "ENTER TRANSITION: XmppLoginMap.Registering_Device.DeviceRegistrationError()");
            }

            if (ctxt.getDebugFlag())
              {
                Logger.debug(SOURCE, "EXIT TRANSITION : XmppLoginMap.Registering_Device.DeviceRegistrationError()");
            }

            // The error is reported to the user by Device_Registration_Failed.Entry, not here.
            ctxt.setState(XmppLoginMap.Device_Registration_Failed);
            if (ctxt.getDebugFlag())
              {
                Logger.debug(SOURCE, "BEFORE ENTRY    : XmppLoginMap.Device_Registration_Failed.Entry(context)");
            }

            ctxt.getState().Entry(ctxt);
            if (ctxt.getDebugFlag())
              {
                Logger.debug(SOURCE, "AFTER ENTRY     : XmppLoginMap.Device_Registration_Failed.Entry(context)");
            }
        }

        @Override
        protected void DeviceRegistrationSuccess(SytetixLoginStateMachineContext ctxt)
          {
            if (ctxt.getDebugFlag())
              {
                Logger.debug(SOURCE, "LEAVING STATE   : XmppLoginMap.Registering_Device");
            }

            if (ctxt.getDebugFlag())
              {
                Logger.debug(SOURCE, "BEFORE EXIT     : XmppLoginMap.Registering_Device.Exit(context)");
            }

            ctxt.getState().Exit(ctxt);
            if (ctxt.getDebugFlag())
              {
                Logger.debug(SOURCE, "AFTER EXIT      : XmppLoginMap.Registering_Device.Exit(context)");
            }

            if (ctxt.getDebugFlag())
              {
                Logger.debug(SOURCE, "ENTER TRANSITION: XmppLoginMap.Registering_Device.DeviceRegistrationSuccess()");
            }

            if (ctxt.getDebugFlag())
              {
                Logger.debug(SOURCE, "EXIT TRANSITION : XmppLoginMap.Registering_Device.DeviceRegistrationSuccess()");
            }

            // On success the login continues in Device_Registered. Its Entry runs after this
            // state's Exit.
            ctxt.setState(XmppLoginMap.Device_Registered);
            if (ctxt.getDebugFlag())
              {
                Logger.debug(SOURCE, "BEFORE ENTRY    : XmppLoginMap.Device_Registered.Entry(context)");
            }

            ctxt.getState().Entry(ctxt);
            if (ctxt.getDebugFlag())
              {
                Logger.debug(SOURCE, "AFTER ENTRY     : XmppLoginMap.Device_Registered.Entry(context)");
            }
        }

        /*
         * The connection was lost. If the user was logged on, go to the
         * Disconnected state. Otherwise notify the user of the connection
         * failure and go Offline.
         */
        @Override
        protected void SocketWasDisconnected(SytetixLoginStateMachineContext ctxt)
          {
            SytetixLoginStateMachine owner = ctxt.getOwner();
            if (ctxt.getDebugFlag())
              {
                Logger.debug(SOURCE, "LEAVING STATE   : XmppLoginMap.Registering_Device");
            }

            // The branch depends on owner.isUserLoggedOn() at the moment of the disconnect, not on
            // how far registration got.
            if (owner.isUserLoggedOn())
              {
                if (ctxt.getDebugFlag())
                  {
                    Logger.debug(SOURCE, "BEFORE EXIT     : XmppLoginMap.Registering_Device.Exit(context)");
                }

                ctxt.getState().Exit(ctxt);
                if (ctxt.getDebugFlag())
                  {
                    Logger.debug(SOURCE, "AFTER EXIT      : XmppLoginMap.Registering_Device.Exit(context)");
                }

                if (ctxt.getDebugFlag())
                  {
                    Logger.debug(SOURCE, "ENTER TRANSITION: XmppLoginMap.Registering_Device.SocketWasDisconnected()");
                }

                if (ctxt.getDebugFlag())
                  {
                    Logger.debug(SOURCE, "EXIT TRANSITION : XmppLoginMap.Registering_Device.SocketWasDisconnected()");
                }

                ctxt.setState(AuthenticationMap.Disconnected);
                if (ctxt.getDebugFlag())
                  {
                    Logger.debug(SOURCE, "BEFORE ENTRY    : AuthenticationMap.Disconnected.Entry(context)");
                }

                ctxt.getState().Entry(ctxt);
                if (ctxt.getDebugFlag())
                  {
                    Logger.debug(SOURCE, "AFTER ENTRY     : AuthenticationMap.Disconnected.Entry(context)");
                }
            } else
              {
                if (ctxt.getDebugFlag())
                  {
                    Logger.debug(SOURCE, "BEFORE EXIT     : XmppLoginMap.Registering_Device.Exit(context)");
                }

                ctxt.getState().Exit(ctxt);
                if (ctxt.getDebugFlag())
                  {
                    Logger.debug(SOURCE, "AFTER EXIT      : XmppLoginMap.Registering_Device.Exit(context)");
                }

                if (ctxt.getDebugFlag())
                  {
                    Logger.debug(SOURCE, "ENTER TRANSITION: XmppLoginMap.Registering_Device.SocketWasDisconnected()");
                }

                // The current state is cleared before the callback and set again in finally. This
                // way the machine always lands in Offline even when notifyUserOfConnectionFailure
                // throws.
                ctxt.clearState();

                try
                  {
                    owner.notifyUserOfConnectionFailure();
            } finally
                  {
                    if (ctxt.getDebugFlag())
                      {
                        Logger.debug(SOURCE, "EXIT TRANSITION : XmppLoginMap.Registering_Device.SocketWasDisconnected()");
                    }

                    ctxt.setState(AuthenticationMap.Offline);
                    if (ctxt.getDebugFlag())
                      {
                        Logger.debug(SOURCE, "BEFORE ENTRY    : AuthenticationMap.Offline.Entry(context)");
                    }

                    ctxt.getState().Entry(ctxt);
                    if (ctxt.getDebugFlag())
                      {
                        Logger.debug(SOURCE, "AFTER ENTRY     : AuthenticationMap.Offline.Entry(context)");
                    }
                }
            }
        }
    }

    /**
     * Reached once server features are received. From here only RegisterDevice and
     * SocketWasDisconnected are handled. Other events fall through to XmppLoginMap_Default.
     */
    private static final class XmppLoginMap_Features_Recieved extends XmppLoginMap_Default
    {

        private XmppLoginMap_Features_Recieved(String name, int id)
        {
            super(name, id);
        }

        @Override
        protected void RegisterDevice(SytetixLoginStateMachineContext ctxt)
          {
            if (ctxt.getDebugFlag())
              {
                Logger.debug(SOURCE, "LEAVING STATE   : XmppLoginMap.Features_Recieved");
            }

            if (ctxt.getDebugFlag())
              {
                Logger.debug(SOURCE, "BEFORE EXIT     : XmppLoginMap.Features_Recieved.Exit(context)");
            }

            ctxt.getState().Exit(ctxt);
            if (ctxt.getDebugFlag())
              {
                Logger.debug(SOURCE, "AFTER EXIT      : XmppLoginMap.Features_Recieved.Exit(context)");
            }

            if (ctxt.getDebugFlag())
              {
                Logger.debug(SOURCE, "ENTER TRANSITION: XmppLoginMap.Features_Recieved.RegisterDevice()");
            }

            if (ctxt.getDebugFlag())
              {
                Logger.debug(SOURCE, "EXIT TRANSITION : XmppLoginMap.Features_Recieved.RegisterDevice()");
            }

            // Entering Registering_Device is what starts the registration, because its Entry calls
            // owner.registerDevice().
            ctxt.setState(XmppLoginMap.Registering_Device);
            if (ctxt.getDebugFlag())
              {
                Logger.debug(SOURCE, "BEFORE ENTRY    : XmppLoginMap.Registering_Device.Entry(context)");
            }

            ctxt.getState().Entry(ctxt);
            if (ctxt.getDebugFlag())
              {
                Logger.debug(SOURCE, "AFTER ENTRY     : XmppLoginMap.Registering_Device.Entry(context)");
            }
        }

        /*
         * The connection was lost. If the user was logged on, go to the
         * Disconnected state. Otherwise notify the user of the connection
         * failure and go Offline.
         */
        @Override
        protected void SocketWasDisconnected(SytetixLoginStateMachineContext ctxt)
          {
            SytetixLoginStateMachine owner = ctxt.getOwner();
            if (ctxt.getDebugFlag())
              {
                Logger.debug(SOURCE, "LEAVING STATE   : XmppLoginMap.Features_Recieved");
            }

            // Losing the socket after features were received is handled like the later login
            // states. A logged-on user goes to Disconnected, anyone else goes Offline with a
            // notification.
            if (owner.isUserLoggedOn())
              {
                if (ctxt.getDebugFlag())
                  {
                    Logger.debug(SOURCE, "BEFORE EXIT     : XmppLoginMap.Features_Recieved.Exit(context)");
                }

                ctxt.getState().Exit(ctxt);
                if (ctxt.getDebugFlag())
                  {
                    Logger.debug(SOURCE, "AFTER EXIT      : XmppLoginMap.Features_Recieved.Exit(context)");
                }

                if (ctxt.getDebugFlag())
                  {
                    Logger.debug(SOURCE, "ENTER TRANSITION: XmppLoginMap.Features_Recieved.SocketWasDisconnected()");
                }

                if (ctxt.getDebugFlag())
                  {
                    Logger.debug(SOURCE, "EXIT TRANSITION : XmppLoginMap.Features_Recieved.SocketWasDisconnected()");
                }

                ctxt.setState(AuthenticationMap.Disconnected);
                if (ctxt.getDebugFlag())
                  {
                    Logger.debug(SOURCE, "BEFORE ENTRY    : AuthenticationMap.Disconnected.Entry(context)");
                }

                ctxt.getState().Entry(ctxt);
                if (ctxt.getDebugFlag())
                  {
                    Logger.debug(SOURCE, "AFTER ENTRY     : AuthenticationMap.Disconnected.Entry(context)");
                }
            } else
              {
                if (ctxt.getDebugFlag())
                  {
                    Logger.debug(SOURCE, "BEFORE EXIT     : XmppLoginMap.Features_Recieved.Exit(context)");
                }

                ctxt.getState().Exit(ctxt);
                if (ctxt.getDebugFlag())
                  {
                    Logger.debug(SOURCE, "AFTER EXIT      : XmppLoginMap.Features_Recieved.Exit(context)");
                }

                if (ctxt.getDebugFlag())
                  {
                    Logger.debug(SOURCE, "ENTER TRANSITION: XmppLoginMap.Features_Recieved.SocketWasDisconnected()");
                }

                // Same clear, then notify, then finally-set sequence as the other disconnect
                // handlers. Offline Entry runs whether or not the notification throws.
                ctxt.clearState();

                try
                  {
                    owner.notifyUserOfConnectionFailure();
            } finally
                  {
                    if (ctxt.getDebugFlag())
                      {
                        Logger.debug(SOURCE, "EXIT TRANSITION : XmppLoginMap.Features_Recieved.SocketWasDisconnected()");
                    }

                    ctxt.setState(AuthenticationMap.Offline);
                    if (ctxt.getDebugFlag())
                      {
                        Logger.debug(SOURCE, "BEFORE ENTRY    : AuthenticationMap.Offline.Entry(context)");
                    }

                    ctxt.getState().Entry(ctxt);
                    if (ctxt.getDebugFlag())
                      {
                        Logger.debug(SOURCE, "AFTER ENTRY     : AuthenticationMap.Offline.Entry(context)");
                    }
                }
            }
        }
    }

}
