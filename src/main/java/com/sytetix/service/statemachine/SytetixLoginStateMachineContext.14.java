package com.sytetix.service.statemachine;

import com.sytetix.library.logging.Logger;

import statemap.FSMContext;

/**
 * A {@link FSMContext} which interfaces with the Sytetix login state machine.
 */
public class SytetixLoginStateMachineContext extends FSMContext {
  private static final String SOURCE = SytetixLoginStateMachineContext.class.getSimpleName();

  /**
   * These are shared singleton state instances. Their ids are 0 and 1, and the private Default
   * uses -1.
   */
  abstract static class WaitingMap {
    public static final WaitingMap_Waiting_For_Internet Waiting_For_Internet = new WaitingMap_Waiting_For_Internet(
        "WaitingMap.Waiting_For_Internet",
        0);
    public static final WaitingMap_Regained_Internet Regained_Internet = new WaitingMap_Regained_Internet(
        "WaitingMap.Regained_Internet",
        1);
    /**
     * This instance is private, so it cannot be set as a state from outside this class.
     */
    private static final WaitingMap_Default Default = new WaitingMap_Default("WaitingMap.Default", -1);
  }

  /**
   * Base for the authentication states. Events that a subclass does not override fall through to
   * the handlers inherited here.
   */
  protected static class AuthenticationMap_Default extends SytetixLoginStateMachineState {
    protected AuthenticationMap_Default(String name, int id) {
      super(name, id);
    }
  }

  /**
   * This state is waiting for the outcome of SID validation. Pass leads to Valid_SID, failure to
   * Offline, and a timeout retries or falls back depending on connectivity and login.
   */
  private static final class AuthenticationMap_Validating_SID extends AuthenticationMap_Default {
    private AuthenticationMap_Validating_SID(String name, int id) {
      super(name, id);
    }

    /**
     * A failed SID always ends in Offline after the user is notified, whatever the connection
     * state.
     */
    @Override
    protected void FailSID(SytetixLoginStateMachineContext context) {
      SytetixLoginStateMachine ctxt = context.getOwner();

      if (context.getDebugFlag()) {
        Logger.debug(SOURCE, "LEAVING STATE   : AuthenticationMap.Validating_SID");
      }

      if (context.getDebugFlag()) {
        Logger.debug(SOURCE, "BEFORE EXIT     : AuthenticationMap.Validating_SID.Exit(context)");
      }
      context.getState()
          .Exit(context);
      if (context.getDebugFlag()) {
        Logger.debug(SOURCE, "AFTER EXIT      : AuthenticationMap.Validating_SID.Exit(context)");
      }

      if (context.getDebugFlag()) {
        Logger.debug(SOURCE, "ENTER TRANSITION: AuthenticationMap.Validating_SID.FailSID()");
      }
      // The state is cleared while the action runs, and the target is set in the finally block
      // below. Offline is reached and entered even if notifyUserOfSIDFailure throws.
      context.clearState();
      try {
        ctxt.notifyUserOfSIDFailure();
      } finally {
        if (context.getDebugFlag()) {
          Logger.debug(SOURCE, "EXIT TRANSITION : AuthenticationMap.Validating_SID.FailSID()");
        }

        // Order matters here. The state is set before Entry, because Entry is called on getState()
        // and would otherwise run on the cleared state.
        context.setState(AuthenticationMap.Offline);
        if (context.getDebugFlag()) {
          Logger.debug(SOURCE, "BEFORE ENTRY    : AuthenticationMap.Offline.Entry(context)");
        }

        context.getState()
            .Entry(context);
        if (context.getDebugFlag()) {
          Logger.debug(SOURCE, "AFTER ENTRY     : AuthenticationMap.Offline.Entry(context)");
        }
      }
    }

    /**
     * There is no transition action, so Valid_SID is entered directly after Exit.
     */
    @Override
    protected void PassSID(SytetixLoginStateMachineContext context) {
      if (context.getDebugFlag()) {
        Logger.debug(SOURCE, "LEAVING STATE   : AuthenticationMap.Validating_SID");
      }

      if (context.getDebugFlag()) {
        Logger.debug(SOURCE, "BEFORE EXIT     : AuthenticationMap.Validating_SID.Exit(context)");
      }
      context.getState()
          .Exit(context);
      if (context.getDebugFlag()) {
        Logger.debug(SOURCE, "AFTER EXIT      : AuthenticationMap.Validating_SID.Exit(context)");
      }

      if (context.getDebugFlag()) {
        Logger.debug(SOURCE, "ENTER TRANSITION: AuthenticationMap.Validating_SID.PassSID()");
      }
      if (context.getDebugFlag()) {
        Logger.debug(SOURCE, "EXIT TRANSITION : AuthenticationMap.Validating_SID.PassSID()");
      }

      context.setState(AuthenticationMap.Valid_SID);
      if (context.getDebugFlag()) {
        Logger.debug(SOURCE, "BEFORE ENTRY    : AuthenticationMap.Valid_SID.Entry(context)");
      }

      context.getState()
          .Entry(context);
      if (context.getDebugFlag()) {
        Logger.debug(SOURCE, "AFTER ENTRY     : AuthenticationMap.Valid_SID.Entry(context)");
      }
    }

    @Override
    protected void SocketWasDisconnected(SytetixLoginStateMachineContext context) {
      SytetixLoginStateMachine ctxt = context.getOwner();

      if (context.getDebugFlag()) {
        Logger.debug(SOURCE, "LEAVING STATE   : AuthenticationMap.Validating_SID");
      }

      // A dropped socket moves to Disconnected only for a logged-on user. Otherwise the base
      // state's handler decides.
      if (ctxt.isUserLoggedOn()) {
        if (context.getDebugFlag()) {
          Logger.debug(SOURCE, "BEFORE EXIT     : AuthenticationMap.Validating_SID.Exit(context)");
        }
        context.getState()
            .Exit(context);
        if (context.getDebugFlag()) {
          Logger.debug(SOURCE, "AFTER EXIT      : AuthenticationMap.Validating_SID.Exit(context)");
        }

        if (context.getDebugFlag()) {
          Logger.debug(SOURCE, "ENTER TRANSITION: AuthenticationMap.Validating_SID.SocketWasDisconnected()");
        }
        if (context.getDebugFlag()) {
          Logger.debug(SOURCE, "EXIT TRANSITION : AuthenticationMap.Validating_SID.SocketWasDisconnected()");
        }

        context.setState(AuthenticationMap.Disconnected);
        if (context.getDebugFlag()) {
          Logger.debug(SOURCE, "BEFORE ENTRY    : AuthenticationMap.Disconnected.Entry(context)");
        }

        context.getState()
            .Entry(context);
        if (context.getDebugFlag()) {
          Logger.debug(SOURCE, "AFTER ENTRY     : AuthenticationMap.Disconnected.Entry(context)");
        }
      } else {
        super.SocketWasDisconnected(context);
      }
    }

    @Override
    protected void Timeout(SytetixLoginStateMachineContext context) {
      SytetixLoginStateMachine ctxt = context.getOwner();

      if (context.getDebugFlag()) {
        Logger.debug(SOURCE, "LEAVING STATE   : AuthenticationMap.Validating_SID");
      }

      // An available connection takes precedence over the logged-on check. Validation is simply
      // retried in place, and only a missing connection leads to Disconnected or Offline.
      if (ctxt.hasValidInternetConnection()) {
        // This is a loopback. The current state is saved and restored without running Exit or
        // Entry, so Validating_SID's entry actions do not repeat on each retry.
        SytetixLoginStateMachineState endState = context.getState();

        if (context.getDebugFlag()) {
          Logger.debug(SOURCE, "ENTER TRANSITION: AuthenticationMap.Validating_SID.Timeout()");
        }
        context.clearState();
        try {
          ctxt.validateSID();
        } finally {
          if (context.getDebugFlag()) {
            Logger.debug(SOURCE, "EXIT TRANSITION : AuthenticationMap.Validating_SID.Timeout()");
          }

          // This runs in finally, so the state is restored even when validateSID throws. Without
          // it the machine would be left with its state cleared.
          context.setState(endState);
        }
      } else if (ctxt.isUserLoggedOn()) {
        // With no connection, a logged-on user goes to Disconnected rather than Offline, and no
        // failure notice is sent.
        if (context.getDebugFlag()) {
          Logger.debug(SOURCE, "BEFORE EXIT     : AuthenticationMap.Validating_SID.Exit(context)");
        }
        context.getState()
            .Exit(context);
        if (context.getDebugFlag()) {
          Logger.debug(SOURCE, "AFTER EXIT      : AuthenticationMap.Validating_SID.Exit(context)");
        }

        if (context.getDebugFlag()) {
          Logger.debug(SOURCE, "ENTER TRANSITION: AuthenticationMap.Validating_SID.Timeout()");
        }
        if (context.getDebugFlag()) {
          Logger.debug(SOURCE, "EXIT TRANSITION : AuthenticationMap.Validating_SID.Timeout()");
        }

        context.setState(AuthenticationMap.Disconnected);
        if (context.getDebugFlag()) {
          Logger.debug(SOURCE, "BEFORE ENTRY    : AuthenticationMap.Disconnected.Entry(context)");
        }

        context.getState()
            .Entry(context);
        if (context.getDebugFlag()) {
          Logger.debug(SOURCE, "AFTER ENTRY     : AuthenticationMap.Disconnected.Entry(context)");
        }
      } else {
        // With no connection and no logged-on user, the user is notified and the machine falls to
        // Offline. Offline is entered even if the notification throws.
        if (context.getDebugFlag()) {
          Logger.debug(SOURCE, "BEFORE EXIT     : AuthenticationMap.Validating_SID.Exit(context)");
        }
        context.getState()
            .Exit(context);
        if (context.getDebugFlag()) {
          Logger.debug(SOURCE, "AFTER EXIT      : AuthenticationMap.Validating_SID.Exit(context)");
        }

        if (context.getDebugFlag()) {
          Logger.debug(SOURCE, "ENTER TRANSITION: AuthenticationMap.Validating_SID.Timeout()");
        }
        context.clearState();
        try {
          ctxt.notifyUserOfConnectionFailure();
        } finally {
          if (context.getDebugFlag()) {
            Logger.debug(SOURCE, "EXIT TRANSITION : AuthenticationMap.Validating_SID.Timeout()");
          }

          context.setState(AuthenticationMap.Offline);
          if (context.getDebugFlag()) {
            Logger.debug(SOURCE, "BEFORE ENTRY    : AuthenticationMap.Offline.Entry(context)");
          }

          context.getState()
              .Entry(context);
          if (context.getDebugFlag()) {
            Logger.debug(SOURCE, "AFTER ENTRY     : AuthenticationMap.Offline.Entry(context)");
          }
        }
      }
    }
  }

  /**
   * The authentication map's state while connectivity is being rechecked. It waits for a SID
   * check, a skip, or a lost connection.
   */
  static final class AuthenticationMap_Disconnected extends AuthenticationMap_Default {
    private AuthenticationMap_Disconnected(String name, int id) {
      super(name, id);
    }

    /**
     * Every entry into Disconnected starts a connection check. Its outcome is expected to come
     * back as a later event such as CheckSID or LostInternetConnection.
     */
    @Override
    protected void Entry(SytetixLoginStateMachineContext context) {
      SytetixLoginStateMachine ctxt = context.getOwner();
      ctxt.checkInternetConnection();
    }

    @Override
    protected void CheckSID(SytetixLoginStateMachineContext context) {
      SytetixLoginStateMachine ctxt = context.getOwner();

      if (context.getDebugFlag()) {
        Logger.debug(SOURCE, "LEAVING STATE   : AuthenticationMap.Disconnected");
      }

      if (context.getDebugFlag()) {
        Logger.debug(SOURCE, "BEFORE EXIT     : AuthenticationMap.Disconnected.Exit(context)");
      }
      context.getState()
          .Exit(context);
      if (context.getDebugFlag()) {
        Logger.debug(SOURCE, "AFTER EXIT      : AuthenticationMap.Disconnected.Exit(context)");
      }

      if (context.getDebugFlag()) {
        Logger.debug(SOURCE, "ENTER TRANSITION: AuthenticationMap.Disconnected.CheckSID()");
      }
      context.clearState();
      try {
        ctxt.validateSID();
      } finally {
        if (context.getDebugFlag()) {
          Logger.debug(SOURCE, "EXIT TRANSITION : AuthenticationMap.Disconnected.CheckSID()");
        }

        // validateSID runs before Validating_SID is entered, and Validating_SID is entered even if
        // the call throws.
        context.setState(AuthenticationMap.Validating_SID);
        if (context.getDebugFlag()) {
          Logger.debug(SOURCE, "BEFORE ENTRY    : AuthenticationMap.Validating_SID.Entry(context)");
        }

        context.getState()
            .Entry(context);
        if (context.getDebugFlag()) {
          Logger.debug(SOURCE, "AFTER ENTRY     : AuthenticationMap.Validating_SID.Entry(context)");
        }
      }
    }

    /**
     * Unhandled events in Disconnected are absorbed. They only log and leave the state unchanged,
     * with no Exit or Entry run.
     */
    @Override
    protected void Default(SytetixLoginStateMachineContext context) {
      if (context.getDebugFlag()) {
        Logger.debug(SOURCE, "LEAVING STATE   : AuthenticationMap.Disconnected");
      }

      if (context.getDebugFlag()) {
        Logger.debug(SOURCE, "ENTER TRANSITION: AuthenticationMap.Disconnected.Default()");
      }
      if (context.getDebugFlag()) {
        Logger.debug(SOURCE, "EXIT TRANSITION : AuthenticationMap.Disconnected.Default()");
      }
    }

    /**
     * This reaches Valid_SID without calling validateSID.
     */
    @Override
    protected void IgnoreSIDCheck(SytetixLoginStateMachineContext context) {
      if (context.getDebugFlag()) {
        Logger.debug(SOURCE, "LEAVING STATE   : AuthenticationMap.Disconnected");
      }

      if (context.getDebugFlag()) {
        Logger.debug(SOURCE, "BEFORE EXIT     : AuthenticationMap.Disconnected.Exit(context)");
      }
      context.getState()
          .Exit(context);
      if (context.getDebugFlag()) {
        Logger.debug(SOURCE, "AFTER EXIT      : AuthenticationMap.Disconnected.Exit(context)");
      }

      if (context.getDebugFlag()) {
        Logger.debug(SOURCE, "ENTER TRANSITION: AuthenticationMap.Disconnected.IgnoreSIDCheck()");
      }
      if (context.getDebugFlag()) {
        Logger.debug(SOURCE, "EXIT TRANSITION : AuthenticationMap.Disconnected.IgnoreSIDCheck()");
      }

      context.setState(AuthenticationMap.Valid_SID);
      if (context.getDebugFlag()) {
        Logger.debug(SOURCE, "BEFORE ENTRY    : AuthenticationMap.Valid_SID.Entry(context)");
      }

      context.getState()
          .Entry(context);
      if (context.getDebugFlag()) {
        Logger.debug(SOURCE, "AFTER ENTRY     : AuthenticationMap.Valid_SID.Entry(context)");
      }
    }

    @Override
    protected void LostInternetConnection(SytetixLoginStateMachineContext context) {
      if (context.getDebugFlag()) {
        Logger.debug(SOURCE, "LEAVING STATE   : AuthenticationMap.Disconnected");
      }

      if (context.getDebugFlag()) {
        Logger.debug(SOURCE, "BEFORE EXIT     : AuthenticationMap.Disconnected.Exit(context)");
      }
      context.getState()
          .Exit(context);
      if (context.getDebugFlag()) {
        Logger.debug(SOURCE, "AFTER EXIT      : AuthenticationMap.Disconnected.Exit(context)");
      }

      if (context.getDebugFlag()) {
        Logger.debug(SOURCE, "ENTER TRANSITION: AuthenticationMap.Disconnected.LostInternetConnection()");
      }
      if (context.getDebugFlag()) {
        Logger.debug(SOURCE, "EXIT TRANSITION : AuthenticationMap.Disconnected.LostInternetConnection()");
      }

      // This transition crosses from AuthenticationMap into WaitingMap. Disconnected's Exit has
      // already run, so Waiting_For_Internet's Entry sees a fully left state.
      context.setState(WaitingMap.Waiting_For_Internet);
      if (context.getDebugFlag()) {
        Logger.debug(SOURCE, "BEFORE ENTRY    : WaitingMap.Waiting_For_Internet.Entry(context)");
      }

      context.getState()
          .Entry(context);
      if (context.getDebugFlag()) {
        Logger.debug(SOURCE, "AFTER ENTRY     : WaitingMap.Waiting_For_Internet.Entry(context)");
      }
    }
  }
}
