package com.sytetix.service.statemachine;

import com.sytetix.library.logging.Logger;

import statemap.FSMContext;

/**
 * The state transition context class for the login state machine.
 *
 */
public class SytetixLoginStateMachineContext extends FSMContext
{
  //////////////////////////////////////////////////////////////////////////////
  // CONSTANTS
  //////////////////////////////////////////////////////////////////////////////
  
  /** (Used in debug statements) */
  private static final String SOURCE = SytetixLoginStateMachineContext.class.getSimpleName();
  
  
  //////////////////////////////////////////////////////////////////////////////
  // TYPES
  //////////////////////////////////////////////////////////////////////////////  
  
  /**
   * This class is the base class for all states for the 
   * authentication map.
   */
  protected static class AuthenticationMap_Default extends SytetixLoginStateMachineState
  {
    /**
     * The constructor.
     * 
     * @param name The name of the state
     * @param id The numeric representation for the associated value.
     */
    protected AuthenticationMap_Default(String name, int id)
    {
      super(name, id);
    }
  }
  
  /**
   * This is the authentication failed state.  On entry the password
   * is cleared and the user is notified.  Cancelling the login
   * sequence moves to the Offline state.
   */
  private static final class AuthenticationMap_Authentication_Failed 
    extends AuthenticationMap_Default
  {

    /**
     * The constructor.
     * 
     * @param name The name of the state
     * @param id The numeric representation for the associated value.
     */
    private AuthenticationMap_Authentication_Failed(String name, int id)
    {
      super(name , id);
    }

    /**
     * The login failed state entry.  This clears the user password
     * and then notifies the user of the failure.
     * 
     * @param context the context
     */
    @Override
    protected void Entry(SytetixLoginStateMachineContext context)
    {
      // The password is cleared before the user is notified, so it is already gone even if the
      // notification throws.
      final SytetixLoginStateMachine ctxt = context.getOwner();
      ctxt.clearPassword();
      ctxt.notifyUserOfAuthenticationFailure();
    }
    
    /**
     * Cancelling from the failed state has no transition action, so the state is never cleared and
     * Offline is entered straight after Exit.
     */
    @Override
    protected void CancelLoginSequence(SytetixLoginStateMachineContext context)
    {
      if (context.getDebugFlag())
      {
        Logger.debug(SOURCE, "LEAVING STATE   : AuthenticationMap.Authentication_Failed");
      }
      if (context.getDebugFlag())
      {
        Logger.debug(SOURCE, "BEFORE EXIT     : AuthenticationMap.Authentication_Failed.Exit(context)");  
      }
      // Exit must run while the context still holds the state being left; after setState,
      // getState() returns the target instead.
      context.getState().Exit(context);
      if (context.getDebugFlag())
      {
        Logger.debug(SOURCE, "AFTER EXIT      : AuthenticationMap.Authentication_Failed.Exit(context)");
      }
      if (context.getDebugFlag())
      {
        Logger.debug(SOURCE, "ENTER TRANSITION: AuthenticationMap.Authentication_Failed.CancelLoginSequence()");
      }
      if (context.getDebugFlag())
      {
        Logger.debug(SOURCE, "EXIT TRANSITION : AuthenticationMap.Authentication_Failed.CancelLoginSequence()");
      }
      // setState has to come before the Entry call below, because that call goes through
      // getState() and must reach the Offline state.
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
  
    
  /** This is the state while the user is being authenticated. */
  private static final class AuthenticationMap_Authenticating_User 
    extends AuthenticationMap_Default
  {
    
    /**
     * The constructor.
     * 
     * @param name The name of the state
     * @param id The numeric representation for the associated value.
     */
    private AuthenticationMap_Authenticating_User(String name, int id)
    {
      super(name, id);
    }

    /**
     * A failed check moves to Authentication_Failed, whose Entry clears the password and tells the
     * user.
     */
    @Override
    protected void AuthenticationFailed(SytetixLoginStateMachineContext context)
    {
      if (context.getDebugFlag())
      {
        Logger.debug(SOURCE, "LEAVING STATE   : AuthenticationMap.Authenticating_User");
      }
      if (context.getDebugFlag())
      {
        Logger.debug(SOURCE, "BEFORE EXIT     : AuthenticationMap.Authenticating_User.Exit(context)");  
      }
      context.getState().Exit(context);
      if (context.getDebugFlag())
      {
        Logger.debug(SOURCE, "AFTER EXIT      : AuthenticationMap.Authenticating_User.Exit(context)");
      }
      if (context.getDebugFlag())
      {
        Logger.debug(SOURCE, "ENTER TRANSITION: AuthenticationMap.Authenticating_User.AuthenticationFailed()");
      }
      if (context.getDebugFlag())
      {
        Logger.debug(SOURCE, "EXIT TRANSITION : AuthenticationMap.Authenticating_User.AuthenticationFailed()");
      }
      context.setState(AuthenticationMap.Authentication_Failed);
      if (context.getDebugFlag())
      {
        Logger.debug(SOURCE, "BEFORE ENTRY    : AuthenticationMap.Authentication_Failed.Entry(context)");  
      }
      context.getState().Entry(context);
      if (context.getDebugFlag())
      {
        Logger.debug(SOURCE, "AFTER ENTRY     : AuthenticationMap.Authentication_Failed.Entry(context)");
      }
    }

    /**
     * A passed check moves to Authenticated with no action of its own; any work belongs to that
     * state's Entry.
     */
    @Override
    protected void AuthenticationPassed(SytetixLoginStateMachineContext context)
    {
      if (context.getDebugFlag())
      {
        Logger.debug(SOURCE, "LEAVING STATE   : AuthenticationMap.Authenticating_User");
      }
      if (context.getDebugFlag())
      {
        Logger.debug(SOURCE, "BEFORE EXIT     : AuthenticationMap.Authenticating_User.Exit(context)");  
      }
      context.getState().Exit(context);
      if (context.getDebugFlag())
      {
        Logger.debug(SOURCE, "AFTER EXIT      : AuthenticationMap.Authenticating_User.Exit(context)");
      }
      if (context.getDebugFlag())
      {
        Logger.debug(SOURCE, "ENTER TRANSITION: AuthenticationMap.Authenticating_User.AuthenticationPassed()");  
      }
      if (context.getDebugFlag())
      {
        Logger.debug(SOURCE, "EXIT TRANSITION : AuthenticationMap.Authenticating_User.AuthenticationPassed()");
      }
      context.setState(AuthenticationMap.Authenticated);
      if (context.getDebugFlag())
      {
        Logger.debug(SOURCE, "BEFORE ENTRY    : AuthenticationMap.Authenticated.Entry(context)");  
      }
      context.getState().Entry(context);
      if (context.getDebugFlag())
      {
        Logger.debug(SOURCE, "AFTER ENTRY     : AuthenticationMap.Authenticated.Entry(context)");
      }
    }
    
    /**
     * The target depends on isUserLoggedOn() at the moment of the disconnect. A logged-on user
     * goes quietly to Disconnected. Otherwise the user is told of the connection failure and the
     * machine drops to Offline.
     */
    @Override
    protected void SocketWasDisconnected(SytetixLoginStateMachineContext context)
    {
      final SytetixLoginStateMachine ctxt = context.getOwner();
      if (context.getDebugFlag())
      {
        Logger.debug(SOURCE, "LEAVING STATE   : AuthenticationMap.Authenticating_User");
      }
      
      // This check runs before Exit, so Exit of this state cannot change which branch is taken.
      if (ctxt.isUserLoggedOn())
      {
        if (context.getDebugFlag())
        {
          Logger.debug(SOURCE, "BEFORE EXIT     : AuthenticationMap.Authenticating_User.Exit(context)");  
        }
        context.getState().Exit(context);
        if (context.getDebugFlag())
        {
          Logger.debug(SOURCE, "AFTER EXIT      : AuthenticationMap.Authenticating_User.Exit(context)");
        }
        if (context.getDebugFlag())
        {
          Logger.debug(SOURCE, "ENTER TRANSITION: AuthenticationMap.Authenticating_User.SocketWasDisconnected()");
        }
        if (context.getDebugFlag())
        {
          Logger.debug(SOURCE, "EXIT TRANSITION : AuthenticationMap.Authenticating_User.SocketWasDisconnected()");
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
          Logger.debug(SOURCE, "BEFORE EXIT     : AuthenticationMap.Authenticating_User.Exit(context)");  
        }
        context.getState().Exit(context);
        if (context.getDebugFlag())
        {
          Logger.debug(SOURCE, "AFTER EXIT      : AuthenticationMap.Authenticating_User.Exit(context)");
        }
        if (context.getDebugFlag())
        {
          Logger.debug(SOURCE, "ENTER TRANSITION: AuthenticationMap.Authenticating_User.SocketWasDisconnected()");
        }
        // The context holds no current state while the owner's action runs, so the action cannot
        // act as if the machine were still in the state just left.
        context.clearState();
        // The finally block always sets Offline and runs its Entry, even if the notification
        // throws. The machine is never left without a state; the exception still propagates
        // afterwards.
        try
        {
          ctxt.notifyUserOfConnectionFailure();
        }
        finally
        {
          if (context.getDebugFlag())
          {
            Logger.debug(SOURCE, "EXIT TRANSITION : AuthenticationMap.Authenticating_User.SocketWasDisconnected()");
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
     * A timeout while authenticating is handled exactly like a socket disconnect. A logged-on user
     * goes to Disconnected; otherwise the user is notified and the machine goes to Offline.
     */
    @Override
    protected void Timeout(SytetixLoginStateMachineContext context)
    {
      final SytetixLoginStateMachine ctxt = context.getOwner();
      if (context.getDebugFlag())
      {
        Logger.debug(SOURCE, "LEAVING STATE   : AuthenticationMap.Authenticating_User");
      }
      
      if (ctxt.isUserLoggedOn())
      {
        if (context.getDebugFlag())
        {
          Logger.debug(SOURCE, "BEFORE EXIT     : AuthenticationMap.Authenticating_User.Exit(context)");  
        }
        context.getState().Exit(context);
        if (context.getDebugFlag())
        {
          Logger.debug(SOURCE, "AFTER EXIT      : AuthenticationMap.Authenticating_User.Exit(context)");
        }
        if (context.getDebugFlag())
        {
          Logger.debug(SOURCE, "ENTER TRANSITION: AuthenticationMap.Authenticating_User.Timeout()");
        }
        if (context.getDebugFlag())
        {
          Logger.debug(SOURCE, "EXIT TRANSITION : AuthenticationMap.Authenticating_User.Timeout()");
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
          Logger.debug(SOURCE, "BEFORE EXIT     : AuthenticationMap.Authenticating_User.Exit(context)");  
        }
        context.getState().Exit(context);
        if (context.getDebugFlag())
        {
          Logger.debug(SOURCE, "AFTER EXIT      : AuthenticationMap.Authenticating_User.Exit(context)");
        }
        if (context.getDebugFlag())
        {
          Logger.debug(SOURCE, "ENTER TRANSITION: AuthenticationMap.Authenticating_User.Timeout()");
        }
        // As with a disconnect, the state is cleared only around the notification action.
        context.clearState();
        try
        {
          ctxt.notifyUserOfConnectionFailure();
        }
        finally
        {
          if (context.getDebugFlag())
          {
            Logger.debug(SOURCE, "EXIT TRANSITION : AuthenticationMap.Authenticating_User.Timeout()");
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
   * This is the state where connection to the platform has been 
   * established.  It also marks the point where connection
   * monitoring is started.  From this state, the user can authenticate;
   * a socket disconnect leads to the Disconnected or Offline state.
   */
  private static final class AuthenticationMap_Connected 
    extends AuthenticationMap_Default
  {
    /**
     * Constructor.
     * 
     * @param name The name of the state
     * @param id The numeric representation for the associated value.
     */
    private AuthenticationMap_Connected(String name, int id)
    {
      super(name, id);
    }

    /**
     * Connection monitoring starts on every entry into Connected, not only the first.
     */
    @Override
    protected void Entry(SytetixLoginStateMachineContext context)
    {
      final SytetixLoginStateMachine ctxt = context.getOwner();
      
      ctxt.startConnectionMonitoring();
    }

    /**
     * authenticateUser() runs between this state's Exit and the next state's Entry, with the state
     * cleared while it runs.
     */
    @Override
    protected void AuthenticateUser(SytetixLoginStateMachineContext context)
    {
      final SytetixLoginStateMachine ctxt = context.getOwner();
      if (context.getDebugFlag())
      {
        Logger.debug(SOURCE, "LEAVING STATE   : AuthenticationMap.Connected");
      }
      if (context.getDebugFlag())
      {
        Logger.debug(SOURCE, "BEFORE EXIT     : AuthenticationMap.Connected.Exit(context)");  
      }
      context.getState().Exit(context);
      if (context.getDebugFlag())
      {
        Logger.debug(SOURCE, "AFTER EXIT      : AuthenticationMap.Connected.Exit(context)");
      }
      if (context.getDebugFlag())
      {
        Logger.debug(SOURCE, "ENTER TRANSITION: AuthenticationMap.Connected.AuthenticateUser()");
      }
      context.clearState();
      try
      {
        ctxt.authenticateUser();
      }
      finally
      {
        if (context.getDebugFlag())
        {
          Logger.debug(SOURCE, "EXIT TRANSITION : AuthenticationMap.Connected.AuthenticateUser()");
        }
        // This is set in finally, so the machine reaches Authenticating_User even when
        // authenticateUser() throws. That state must then receive a later AuthenticationFailed,
        // AuthenticationPassed, SocketWasDisconnected or Timeout to move on.
        context.setState(AuthenticationMap.Authenticating_User);
        if (context.getDebugFlag())
        {
          Logger.debug(SOURCE, "BEFORE ENTRY    : AuthenticationMap.Authenticating_User.Entry(context)");  
        }
        context.getState().Entry(context);
        if (context.getDebugFlag())
        {
          Logger.debug(SOURCE, "AFTER ENTRY     : AuthenticationMap.Authenticating_User.Entry(context)");
        }
      }
    }

    /**
     * This has the same split as Authenticating_User: a logged-on user goes to Disconnected
     * without notice; otherwise the user is notified and the machine ends in Offline.
     */
    @Override
    protected void SocketWasDisconnected(SytetixLoginStateMachineContext context)
    {
      final SytetixLoginStateMachine ctxt = context.getOwner();
      if (context.getDebugFlag())
      {
        Logger.debug(SOURCE, "LEAVING STATE   : AuthenticationMap.Connected");
      }
      
      if (ctxt.isUserLoggedOn())
      {
        if (context.getDebugFlag())
        {
          Logger.debug(SOURCE, "BEFORE EXIT     : AuthenticationMap.Connected.Exit(context)");  
        }
        context.getState().Exit(context);
        if (context.getDebugFlag())
        {
          Logger.debug(SOURCE, "AFTER EXIT      : AuthenticationMap.Connected.Exit(context)");
        }
        if (context.getDebugFlag())
        {
          Logger.debug(SOURCE, "ENTER TRANSITION: AuthenticationMap.Connected.SocketWasDisconnected()");
        }
        if (context.getDebugFlag())
        {
          Logger.debug(SOURCE, "EXIT TRANSITION : AuthenticationMap.Connected.SocketWasDisconnected()");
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
          Logger.debug(SOURCE, "BEFORE EXIT     : AuthenticationMap.Connected.Exit(context)");  
        }
        context.getState().Exit(context);
        if (context.getDebugFlag())
        {
          Logger.debug(SOURCE, "AFTER EXIT      : AuthenticationMap.Connected.Exit(context)");
        }
        if (context.getDebugFlag())
        {
          Logger.debug(SOURCE, "ENTER TRANSITION: AuthenticationMap.Connected.SocketWasDisconnected()");
        }
        context.clearState();
        try
        {
          // If this throws, the finally block still moves the machine to Offline before the
          // exception leaves the method.
          ctxt.notifyUserOfConnectionFailure();
        }
        finally
        {
          if (context.getDebugFlag())
          {
            Logger.debug(SOURCE, "EXIT TRANSITION : AuthenticationMap.Connected.SocketWasDisconnected()");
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
