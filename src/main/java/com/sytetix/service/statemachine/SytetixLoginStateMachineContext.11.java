package com.sytetix.service.statemachine;

import com.sytetix.library.logging.Logger;

import statemap.FSMContext;

/**
 * Context that holds the current login state and passes events to it. Each state object below
 * reaches the owning SytetixLoginStateMachine through getOwner() to run its actions.
 */
public class SytetixLoginStateMachineContext extends FSMContext
{
   private static final String    SOURCE                  = SytetixLoginStateMachineContext.class.getSimpleName();
   /**
    * Base for the AuthenticationMap states. It adds nothing to SytetixLoginStateMachineState, so
    * any event a subclass does not override takes the inherited handler.
    */
   protected static class AuthenticationMap_Default extends SytetixLoginStateMachineState
   {
      protected AuthenticationMap_Default(String name,
                                              int id)
      {
         super(name, id);
      }

   
   }
   /**
    * Waits after a device switch. The only transition it defines is LogoutSuccess to Logged_Off.
    */
   private static final class AuthenticationMap_Device_Switched extends AuthenticationMap_Default
   {
      private AuthenticationMap_Device_Switched(String name,
                                                    int id)
      {
         super(name, id);
      }

      /**
       * Runs each time this state is entered, including from Online.DeviceSwitched.
       */
      @Override
      protected void Entry(SytetixLoginStateMachineContext context)
      {
         SytetixLoginStateMachine ctxt = context.getOwner();
         ctxt.handleDeviceSwitched();

         return;
      }

      /**
       * A transition with no action keeps the order Exit, setState, Entry and never clears the
       * state.
       */
      @Override
      protected void LogoutSuccess(SytetixLoginStateMachineContext context)
      {
         if (context.getDebugFlag())
         {
            Logger.debug(SOURCE, "LEAVING STATE   : " + "AuthenticationMap.Device_Switched");
         }
         if (context.getDebugFlag())
         {
            Logger.debug(SOURCE, "BEFORE EXIT     : " + "AuthenticationMap.Device_Switched.Exit(context)");
         }
         // Exit runs on the state being left, so it must come before setState replaces it.
         context.getState().Exit(context);
         if (context.getDebugFlag())
         {
            Logger.debug(SOURCE, "AFTER EXIT      : " + "AuthenticationMap.Device_Switched.Exit(context)");
         }
         if (context.getDebugFlag())
         {
            Logger.debug(SOURCE, "ENTER TRANSITION: " + "AuthenticationMap.Device_Switched.LogoutSuccess()");
         }
         if (context.getDebugFlag())
         {
            Logger.debug(SOURCE, "EXIT TRANSITION : " + "AuthenticationMap.Device_Switched.LogoutSuccess()");
         }
         // Entry is read back through getState() after this call, so the new state must be set
         // first.
         context.setState(AuthenticationMap.Logged_Off);
         if (context.getDebugFlag())
         {
            Logger.debug(SOURCE, "BEFORE ENTRY    : " + "AuthenticationMap.Logged_Off.Entry(context)");
         }
         context.getState().Entry(context);
         if (context.getDebugFlag())
         {
            Logger.debug(SOURCE, "AFTER ENTRY     : " + "AuthenticationMap.Logged_Off.Entry(context)");
         }

         return;
      }
   }
   
   /**
    * Connected and logged-in state. It leaves on DeviceSwitched, LogoutUser or
    * SocketWasDisconnected.
    */
   static final class AuthenticationMap_Online extends AuthenticationMap_Default
   {
      private AuthenticationMap_Online(String name,
                                           int id)
      {
         super(name, id);
      }
      
      /**
       * Initial presence is sent before the logged-in notification on every entry into Online.
       */
      @Override
      protected void Entry(SytetixLoginStateMachineContext context)
      {
         SytetixLoginStateMachine ctxt = context.getOwner();
         ctxt.sendInitialPresence();
         ctxt.sendLoggedInNotification();
         
         return;
      }
      
      /**
       * Moving to Device_Switched runs its Entry, which calls handleDeviceSwitched.
       */
      @Override
      protected void DeviceSwitched(SytetixLoginStateMachineContext context)
      {
         if (context.getDebugFlag())
         {
            Logger.debug(SOURCE, "LEAVING STATE   : " + "AuthenticationMap.Online");
         }
         if (context.getDebugFlag())
         {
            Logger.debug(SOURCE, "BEFORE EXIT     : " + "AuthenticationMap.Online.Exit(context)");
         }
         context.getState().Exit(context);
         if (context.getDebugFlag())
         {
            Logger.debug(SOURCE, "AFTER EXIT      : " + "AuthenticationMap.Online.Exit(context)");
         }
         if (context.getDebugFlag())
         {
            Logger.debug(SOURCE, "ENTER TRANSITION: " + "AuthenticationMap.Online.DeviceSwitched()");
         }
         if (context.getDebugFlag())
         {
            Logger.debug(SOURCE, "EXIT TRANSITION : " + "AuthenticationMap.Online.DeviceSwitched()");
         }
         context.setState(AuthenticationMap.Device_Switched);
         if (context.getDebugFlag())
         {
            Logger.debug(SOURCE, "BEFORE ENTRY    : " + "AuthenticationMap.Device_Switched.Entry(context)");
         }
         context.getState().Entry(context);
         if (context.getDebugFlag())
         {
            Logger.debug(SOURCE, "AFTER ENTRY     : " + "AuthenticationMap.Device_Switched.Entry(context)");
         }
         
         return;
      }
      
      /**
       * Guarded transition. It only leaves Online when hasValidInternetConnection() is true.
       */
      @Override
      protected void LogoutUser(SytetixLoginStateMachineContext context)
      {
         SytetixLoginStateMachine ctxt = context.getOwner();
         
         if (context.getDebugFlag())
         {
            Logger.debug(SOURCE, "LEAVING STATE   : " + "AuthenticationMap.Online");
         }
         // When the guard is false, nothing is exited here and the event goes to the inherited
         // handler.
         if (ctxt.hasValidInternetConnection())
         {
            if (context.getDebugFlag())
            {
               Logger.debug(SOURCE, "BEFORE EXIT     : " + "AuthenticationMap.Online.Exit(context)");
            }
            context.getState().Exit(context);
            if (context.getDebugFlag())
            {
               Logger.debug(SOURCE, "AFTER EXIT      : " + "AuthenticationMap.Online.Exit(context)");
            }
            if (context.getDebugFlag())
            {
               Logger.debug(SOURCE, "ENTER TRANSITION: " + "AuthenticationMap.Online.LogoutUser()");
            }
            // Clears the state for the duration of the action, so an event raised from inside
            // logoutFromServer finds no current state.
            context.clearState();
            try
            {
               ctxt.logoutFromServer();
            }
            finally
            {
               if (context.getDebugFlag())
               {
                  Logger.debug(SOURCE, "EXIT TRANSITION : " + "AuthenticationMap.Online.LogoutUser()");
               }
               // This sits in finally, so Logging_Off is set and entered even if logoutFromServer
               // throws. The exception still propagates after Entry.
               context.setState(AuthenticationMap.Logging_Off);
               if (context.getDebugFlag())
               {
                  Logger.debug(SOURCE, "BEFORE ENTRY    : " + "AuthenticationMap.Logging_Off.Entry(context)");
               }
               context.getState().Entry(context);
               if (context.getDebugFlag())
               {
                  Logger.debug(SOURCE, "AFTER ENTRY     : " + "AuthenticationMap.Logging_Off.Entry(context)");
               }
            }
         }
         else
         {
            // The state is unchanged; Online.Exit has not been called on this path.
            super.LogoutUser(context);
         }
         
         return;
      }
      
      /**
       * Leaving for Disconnected does not check isUserLoggedOn, unlike the same event in
       * Authenticated.
       */
      @Override
      protected void SocketWasDisconnected(SytetixLoginStateMachineContext context)
      {
         if (context.getDebugFlag())
         {
            Logger.debug(SOURCE, "LEAVING STATE   : " + "AuthenticationMap.Online");
         }
         if (context.getDebugFlag())
         {
            Logger.debug(SOURCE, "BEFORE EXIT     : " + "AuthenticationMap.Online.Exit(context)");
         }
         context.getState().Exit(context);
         if (context.getDebugFlag())
         {
            Logger.debug(SOURCE, "AFTER EXIT      : " + "AuthenticationMap.Online.Exit(context)");
         }
         if (context.getDebugFlag())
         {
            Logger.debug(SOURCE, "ENTER TRANSITION: " + "AuthenticationMap.Online.SocketWasDisconnected()");
         }
         if (context.getDebugFlag())
         {
            Logger.debug(SOURCE, "EXIT TRANSITION : " + "AuthenticationMap.Online.SocketWasDisconnected()");
         }
         context.setState(AuthenticationMap.Disconnected);
         if (context.getDebugFlag())
         {
            Logger.debug(SOURCE, "BEFORE ENTRY    : " + "AuthenticationMap.Disconnected.Entry(context)");
         }
         context.getState().Entry(context);
         if (context.getDebugFlag())
         {
            Logger.debug(SOURCE, "AFTER ENTRY     : " + "AuthenticationMap.Disconnected.Entry(context)");
         }
         
         return;
      }
   }
   
   /**
    * Reached after authentication. It hands off to XmppLoginMap states for device registration,
    * roster and server features.
    */
   static final class AuthenticationMap_Authenticated extends AuthenticationMap_Default
   {
      private AuthenticationMap_Authenticated(String name,
                                                  int id)
      {
         super(name, id);
      }
      
      /**
       * The order of these three calls is fixed on every entry. Old user data is cleared
       * asynchronously, so it may still be running when restoreUserContact and checkETags start.
       */
      @Override
      protected void Entry(SytetixLoginStateMachineContext context)
      {
         SytetixLoginStateMachine ctxt = context.getOwner();
         ctxt.clearOldUserDataAsynchronously();
         ctxt.restoreUserContact();
         ctxt.checkETags();
         
         return;
      }
      
      /**
       * Default transition. isUserLoggedOn() picks the target: Disconnected with no action if the
       * user is logged on, otherwise Offline after notifying the user.
       */
      @Override
      protected void Default(SytetixLoginStateMachineContext context)
      {
         SytetixLoginStateMachine ctxt = context.getOwner();
         
         if (context.getDebugFlag())
         {
            Logger.debug(SOURCE, "LEAVING STATE   : " + "AuthenticationMap.Authenticated");
         }
         // Both branches call Exit, so Authenticated is always left, whichever target is chosen.
         if (ctxt.isUserLoggedOn())
         {
            if (context.getDebugFlag())
            {
               Logger.debug(SOURCE, "BEFORE EXIT     : " + "AuthenticationMap.Authenticated.Exit(context)");
            }
            context.getState().Exit(context);
            if (context.getDebugFlag())
            {
               Logger.debug(SOURCE, "AFTER EXIT      : " + "AuthenticationMap.Authenticated.Exit(context)");
            }
            if (context.getDebugFlag())
            {
               Logger.debug(SOURCE, "ENTER TRANSITION: " + "AuthenticationMap.Authenticated.Default()");
            }
            if (context.getDebugFlag())
            {
               Logger.debug(SOURCE, "EXIT TRANSITION : " + "AuthenticationMap.Authenticated.Default()");
            }
            context.setState(AuthenticationMap.Disconnected);
            if (context.getDebugFlag())
            {
               Logger.debug(SOURCE, "BEFORE ENTRY    : " + "AuthenticationMap.Disconnected.Entry(context)");
            }
            context.getState().Entry(context);
            if (context.getDebugFlag())
            {
               Logger.debug(SOURCE, "AFTER ENTRY     : " + "AuthenticationMap.Disconnected.Entry(context)");
            }
         }
         else
         {
            if (context.getDebugFlag())
            {
               Logger.debug(SOURCE, "BEFORE EXIT     : " + "AuthenticationMap.Authenticated.Exit(context)");
            }
            context.getState().Exit(context);
            if (context.getDebugFlag())
            {
               Logger.debug(SOURCE, "AFTER EXIT      : " + "AuthenticationMap.Authenticated.Exit(context)");
            }
            if (context.getDebugFlag())
            {
               Logger.debug(SOURCE, "ENTER TRANSITION: " + "AuthenticationMap.Authenticated.Default()");
            }
            // The state stays cleared while notifyUserOfConnectionFailure runs. It is restored in
            // finally, so a throw from the notification still ends in Offline.
            context.clearState();
            try
            {
               ctxt.notifyUserOfConnectionFailure();
            }
            finally
            {
               if (context.getDebugFlag())
               {
                  Logger.debug(SOURCE, "EXIT TRANSITION : " + "AuthenticationMap.Authenticated.Default()");
               }
               context.setState(AuthenticationMap.Offline);
               if (context.getDebugFlag())
               {
                  Logger.debug(SOURCE, "BEFORE ENTRY    : " + "AuthenticationMap.Offline.Entry(context)");
               }
               context.getState().Entry(context);
               if (context.getDebugFlag())
               {
                  Logger.debug(SOURCE, "AFTER ENTRY     : " + "AuthenticationMap.Offline.Entry(context)");
               }
            }
         }
         
         return;
      }
      
      /**
       * Crosses into XmppLoginMap. No action runs, so the state is never cleared.
       */
      @Override
      protected void RegisterDevice(SytetixLoginStateMachineContext context)
      {
         if (context.getDebugFlag())
         {
            Logger.debug(SOURCE, "LEAVING STATE   : " + "AuthenticationMap.Authenticated");
         }
         if (context.getDebugFlag())
         {
            Logger.debug(SOURCE, "BEFORE EXIT     : " + "AuthenticationMap.Authenticated.Exit(context)");
         }
         context.getState().Exit(context);
         if (context.getDebugFlag())
         {
            Logger.debug(SOURCE, "AFTER EXIT      : " + "AuthenticationMap.Authenticated.Exit(context)");
         }
         if (context.getDebugFlag())
         {
            Logger.debug(SOURCE, "ENTER TRANSITION: " + "AuthenticationMap.Authenticated.RegisterDevice()");
         }
         if (context.getDebugFlag())
         {
            Logger.debug(SOURCE, "EXIT TRANSITION : " + "AuthenticationMap.Authenticated.RegisterDevice()");
         }
         context.setState(XmppLoginMap.Registering_Device);
         if (context.getDebugFlag())
         {
            Logger.debug(SOURCE, "BEFORE ENTRY    : " + "XmppLoginMap.Registering_Device.Entry(context)");
         }
         context.getState().Entry(context);
         if (context.getDebugFlag())
         {
            Logger.debug(SOURCE, "AFTER ENTRY     : " + "XmppLoginMap.Registering_Device.Entry(context)");
         }
         
         return;
      }
      
      /**
       * requestRoster runs between Exit and setState, with the state cleared. Requesting_Roster is
       * then entered even if requestRoster throws.
       */
      @Override
      protected void RequestRoster(SytetixLoginStateMachineContext context)
      {
         SytetixLoginStateMachine ctxt = context.getOwner();
         
         if (context.getDebugFlag())
         {
            Logger.debug(SOURCE, "LEAVING STATE   : " + "AuthenticationMap.Authenticated");
         }
         if (context.getDebugFlag())
         {
            Logger.debug(SOURCE, "BEFORE EXIT     : " + "AuthenticationMap.Authenticated.Exit(context)");
         }
         context.getState().Exit(context);
         if (context.getDebugFlag())
         {
            Logger.debug(SOURCE, "AFTER EXIT      : " + "AuthenticationMap.Authenticated.Exit(context)");
         }
         if (context.getDebugFlag())
         {
            Logger.debug(SOURCE, "ENTER TRANSITION: " + "AuthenticationMap.Authenticated.RequestRoster()");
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
               Logger.debug(SOURCE, "EXIT TRANSITION : " + "AuthenticationMap.Authenticated.RequestRoster()");
            }
            context.setState(XmppLoginMap.Requesting_Roster);
            if (context.getDebugFlag())
            {
               Logger.debug(SOURCE, "BEFORE ENTRY    : " + "XmppLoginMap.Requesting_Roster.Entry(context)");
            }
            context.getState().Entry(context);
            if (context.getDebugFlag())
            {
               Logger.debug(SOURCE, "AFTER ENTRY     : " + "XmppLoginMap.Requesting_Roster.Entry(context)");
            }
         }
         
         return;
      }
      
      /**
       * Guarded by hasValidInternetConnection(). Without a connection, the event falls to the
       * inherited handler and Authenticated is neither exited nor re-entered.
       */
      @Override
      protected void RequestServerFeatures(SytetixLoginStateMachineContext context)
      {
         SytetixLoginStateMachine ctxt = context.getOwner();
         
         if (context.getDebugFlag())
         {
            Logger.debug(SOURCE, "LEAVING STATE   : " + "AuthenticationMap.Authenticated");
         }
         if (ctxt.hasValidInternetConnection())
         {
            if (context.getDebugFlag())
            {
               Logger.debug(SOURCE, "BEFORE EXIT     : " + "AuthenticationMap.Authenticated.Exit(context)");
            }
            context.getState().Exit(context);
            if (context.getDebugFlag())
            {
               Logger.debug(SOURCE, "AFTER EXIT      : " + "AuthenticationMap.Authenticated.Exit(context)");
            }
            if (context.getDebugFlag())
            {
               Logger.debug(SOURCE, "ENTER TRANSITION: " + "AuthenticationMap.Authenticated.RequestServerFeatures()");
            }
            context.clearState();
            try
            {
               // An event raised from inside requestServerFeatures sees a cleared state.
               // Requesting_Features is only set afterwards, in finally.
               ctxt.requestServerFeatures();
            }
            finally
            {
               if (context.getDebugFlag())
               {
                  Logger.debug(SOURCE, "EXIT TRANSITION : " + "AuthenticationMap.Authenticated.RequestServerFeatures()");
               }
               context.setState(XmppLoginMap.Requesting_Features);
               if (context.getDebugFlag())
               {
                  Logger.debug(SOURCE, "BEFORE ENTRY    : " + "XmppLoginMap.Requesting_Features.Entry(context)");
               }
               context.getState().Entry(context);
               if (context.getDebugFlag())
               {
                  Logger.debug(SOURCE, "AFTER ENTRY     : " + "XmppLoginMap.Requesting_Features.Entry(context)");
               }
            }
         }
         else
         {
            super.RequestServerFeatures(context);
         }
         
         return;
      }
      
      /**
       * Same branching as Default: a logged-on user goes to Disconnected silently, anyone else
       * gets a failure notice and ends in Offline.
       */
      @Override
      protected void SocketWasDisconnected(SytetixLoginStateMachineContext context)
      {
         SytetixLoginStateMachine ctxt = context.getOwner();
         
         if (context.getDebugFlag())
         {
            Logger.debug(SOURCE, "LEAVING STATE   : " + "AuthenticationMap.Authenticated");
         }
         if (ctxt.isUserLoggedOn())
         {
            if (context.getDebugFlag())
            {
               Logger.debug(SOURCE, "BEFORE EXIT     : " + "AuthenticationMap.Authenticated.Exit(context)");
            }
            context.getState().Exit(context);
            if (context.getDebugFlag())
            {
               Logger.debug(SOURCE, "AFTER EXIT      : " + "AuthenticationMap.Authenticated.Exit(context)");
            }
            if (context.getDebugFlag())
            {
               Logger.debug(SOURCE, "ENTER TRANSITION: " + "AuthenticationMap.Authenticated.SocketWasDisconnected()");
            }
            if (context.getDebugFlag())
            {
               Logger.debug(SOURCE, "EXIT TRANSITION : " + "AuthenticationMap.Authenticated.SocketWasDisconnected()");
            }
            context.setState(AuthenticationMap.Disconnected);
            if (context.getDebugFlag())
            {
               Logger.debug(SOURCE, "BEFORE ENTRY    : " + "AuthenticationMap.Disconnected.Entry(context)");
            }
            context.getState().Entry(context);
            if (context.getDebugFlag())
            {
               Logger.debug(SOURCE, "AFTER ENTRY     : " + "AuthenticationMap.Disconnected.Entry(context)");
            }
         }
         else
         {
            if (context.getDebugFlag())
            {
               Logger.debug(SOURCE, "BEFORE EXIT     : " + "AuthenticationMap.Authenticated.Exit(context)");
            }
            context.getState().Exit(context);
            if (context.getDebugFlag())
            {
               Logger.debug(SOURCE, "AFTER EXIT      : " + "AuthenticationMap.Authenticated.Exit(context)");
            }
            if (context.getDebugFlag())
            {
               Logger.debug(SOURCE, "ENTER TRANSITION: " + "AuthenticationMap.Authenticated.SocketWasDisconnected()");
            }
            // Only this branch has an action, so only this branch clears the state. The logged-on
            // branch switches directly.
            context.clearState();
            try
            {
               ctxt.notifyUserOfConnectionFailure();
            }
            finally
            {
               if (context.getDebugFlag())
               {
                  Logger.debug(SOURCE, "EXIT TRANSITION : " + "AuthenticationMap.Authenticated.SocketWasDisconnected()");
               }
               // Set in finally so that a failing notification cannot leave the context without a
               // state.
               context.setState(AuthenticationMap.Offline);
               if (context.getDebugFlag())
               {
                  Logger.debug(SOURCE, "BEFORE ENTRY    : " + "AuthenticationMap.Offline.Entry(context)");
               }
               context.getState().Entry(context);
               if (context.getDebugFlag())
               {
                  Logger.debug(SOURCE, "AFTER ENTRY     : " + "AuthenticationMap.Offline.Entry(context)");
               }
            }
         }
         
         return;
      }
   }
}
