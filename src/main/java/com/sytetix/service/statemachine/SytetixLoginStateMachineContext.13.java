package com.sytetix.service.statemachine;

import com.sytetix.library.logging.Logger;

import statemap.FSMContext;

/**
 * Holds the current login state and the owner; every handler casts the owner to
 * SytetixLoginStateMachine, so any other owner type fails with a ClassCastException on the first
 * event.
 */
public class SytetixLoginStateMachineContext extends FSMContext {

	private static final String SOURCE = SytetixLoginStateMachineContext.class.getSimpleName();

	/**
	 * Base for the authentication states; events that a state does not override fall through to
	 * the inherited handling in SytetixLoginStateMachineState.
	 */
	protected static class AuthenticationMap_Default extends SytetixLoginStateMachineState {


		protected AuthenticationMap_Default(final String name, final int id) {
			super(name,id);
		}
		
		
	}

	final static private class AuthenticationMap_Valid_SID extends AuthenticationMap_Default {

		private AuthenticationMap_Valid_SID(final String name, final int id) {
			super(name,id);
		}

		/**
		 * Entering this state reacts to the valid SID response straight away.
		 */
		protected void Entry(SytetixLoginStateMachineContext context) {
 			SytetixLoginStateMachine
			ctxt = (SytetixLoginStateMachine) context.getOwner();
			
			ctxt.handleValidSIDResponse();
		}

		
		protected void Connect(SytetixLoginStateMachineContext context) {
 			SytetixLoginStateMachine
			ctxt = (SytetixLoginStateMachine) context.getOwner();
			
			if (context.getDebugFlag())
				Logger.debug(SOURCE, "LEAVING STATE   : AuthenticationMap.Valid_SID");
			// Without an internet connection the event is not taken here and falls back to the
			// inherited handling, so the state only advances when a connection is possible.
			if (ctxt.hasValidInternetConnection()) {
				if (context.getDebugFlag())
					Logger.debug(SOURCE, "BEFORE EXIT     : AuthenticationMap.Valid_SID.Exit(context)");
				// Exit must run while the state is still Valid_SID; calling it after setState
				// would exit the target state instead.
				context.getState().Exit(context);
				if (context.getDebugFlag())
					Logger.debug(SOURCE, "AFTER EXIT      : AuthenticationMap.Valid_SID.Exit(context)");
				if (context.getDebugFlag())
					Logger.debug(SOURCE, "ENTER TRANSITION: AuthenticationMap.Valid_SID.Connect()");

				if (context.getDebugFlag())
					Logger.debug(SOURCE, "EXIT TRANSITION : AuthenticationMap.Valid_SID.Connect()");

 				context.setState(AuthenticationMap.Connecting);
				if (context.getDebugFlag())
					Logger.debug(SOURCE, "BEFORE ENTRY    : AuthenticationMap.Connecting.Entry(context)");
				// getState now returns Connecting, so this Entry starts the server connection.
				context.getState().Entry(context);
				if (context.getDebugFlag())
					Logger.debug(SOURCE, "AFTER ENTRY     : AuthenticationMap.Connecting.Entry(context)");
			} else {
				super.Connect(context);
			}

		}

		
		/**
		 * Notifies the user of the connection failure and moves to the
		 * Disconnected state if the user is logged on, otherwise to the
		 * Offline state.
		 */
		protected void Default(SytetixLoginStateMachineContext context) {
 			SytetixLoginStateMachine
			ctxt = (SytetixLoginStateMachine) context.getOwner();
			
			if (context.getDebugFlag())
				Logger.debug(SOURCE, "LEAVING STATE   : AuthenticationMap.Valid_SID");
			if (ctxt.isUserLoggedOn()) {
				if (context.getDebugFlag())
					Logger.debug(SOURCE, "BEFORE EXIT     : AuthenticationMap.Valid_SID.Exit(context)");
				context.getState().Exit(context);
				if (context.getDebugFlag())
					Logger.debug(SOURCE, "AFTER EXIT      : AuthenticationMap.Valid_SID.Exit(context)");
				if (context.getDebugFlag())
					Logger.debug(SOURCE, "ENTER TRANSITION: AuthenticationMap.Valid_SID.Default()");

				// The state stays unset while the user is notified. The finally block sets and
				// enters the target state even if the notification throws, so the machine never
				// stays without a state.
				context.clearState();
				try {
					ctxt.notifyUserOfConnectionFailure();
				} finally {
					if (context.getDebugFlag())
						Logger.debug(SOURCE, "EXIT TRANSITION : AuthenticationMap.Valid_SID.Default()");
					context.setState(AuthenticationMap.Disconnected);
					if (context.getDebugFlag())
						Logger.debug(SOURCE, "BEFORE ENTRY    : AuthenticationMap.Disconnected.Entry(context)");
					context.getState().Entry(context);
					if (context.getDebugFlag())
						Logger.debug(SOURCE, "AFTER ENTRY     : AuthenticationMap.Disconnected.Entry(context)");
				}
			} else {

				if (context.getDebugFlag())
					Logger.debug(SOURCE, "BEFORE EXIT     : AuthenticationMap.Valid_SID.Exit(context)");
				context.getState().Exit(context);
				if (context.getDebugFlag())
					Logger.debug(SOURCE, "AFTER EXIT      : AuthenticationMap.Valid_SID.Exit(context)");
				if (context.getDebugFlag())
					Logger.debug(SOURCE, "ENTER TRANSITION: AuthenticationMap.Valid_SID.Default()");
					
				context.clearState();
				try {
					ctxt.notifyUserOfConnectionFailure();
				} finally {
					if (context.getDebugFlag())
						Logger.debug(SOURCE, "EXIT TRANSITION : AuthenticationMap.Valid_SID.Default()");
	 				context.setState(AuthenticationMap.Offline);
					if (context.getDebugFlag())
						Logger.debug(SOURCE, "BEFORE ENTRY    : AuthenticationMap.Offline.Entry(context)");
					context.getState().Entry(context);
					if (context.getDebugFlag())
						Logger.debug(SOURCE, "AFTER ENTRY     : AuthenticationMap.Offline.Entry(context)");
				}
			}


		}
		
	}

	static final class AuthenticationMap_Connecting extends AuthenticationMap_Default {

		private AuthenticationMap_Connecting(final String name, final int id) {
			super(name,id);
		}

		/**
		 * Every entry into Connecting starts a connection attempt, so a transition that re-enters
		 * this state also reconnects.
		 */
		protected void Entry(SytetixLoginStateMachineContext context) {
 			SytetixLoginStateMachine
			ctxt = (SytetixLoginStateMachine) context.getOwner();
			
			ctxt.connectToServerInternal();
		}

		/**
		 * Notifies the user of the connection failure, then moves to the
		 * {@link AuthenticationMap_Disconnected} state if the user is still logged on,
		 * otherwise to the Offline state.
		 */
		protected void ConnectionFailure(SytetixLoginStateMachineContext context) {
 			SytetixLoginStateMachine
			ctxt = (SytetixLoginStateMachine) context.getOwner();

			if (context.getDebugFlag())
				Logger.debug(SOURCE, "LEAVING STATE   : AuthenticationMap.Connecting");
			// Both branches notify the user; they differ only in the target state, Disconnected
			// when logged on and Offline otherwise.
			if (ctxt.isUserLoggedOn()) {
				if (context.getDebugFlag())
					Logger.debug(SOURCE, "BEFORE EXIT     : AuthenticationMap.Connecting.Exit(context)");
				context.getState().Exit(context);
				if (context.getDebugFlag())
					Logger.debug(SOURCE, "AFTER EXIT      : AuthenticationMap.Connecting.Exit(context)");
				if (context.getDebugFlag())
					Logger.debug(SOURCE, "ENTER TRANSITION: AuthenticationMap.Connecting.ConnectionFailure()");

				// The state stays unset during the notification; the finally block still completes
				// the transition if it throws.
				context.clearState();
				try {
					ctxt.notifyUserOfConnectionFailure();
				} finally {
					if (context.getDebugFlag())
						Logger.debug(SOURCE, "EXIT TRANSITION : AuthenticationMap.Connecting.ConnectionFailure()");
					context.setState(AuthenticationMap.Disconnected);
					if (context.getDebugFlag())
						Logger.debug(SOURCE, "BEFORE ENTRY    : AuthenticationMap.Disconnected.Entry(context)");
					context.getState().Entry(context);
					if (context.getDebugFlag())
						Logger.debug(SOURCE, "AFTER ENTRY     : AuthenticationMap.Disconnected.Entry(context)");
				}
			} else {
				if (context.getDebugFlag())
					Logger.debug(SOURCE, "BEFORE EXIT     : AuthenticationMap.Connecting.Exit(context)");
				context.getState().Exit(context);
				if (context.getDebugFlag())
					Logger.debug(SOURCE, "AFTER EXIT      : AuthenticationMap.Connecting.Exit(context)");
				if (context.getDebugFlag())
					Logger.debug(SOURCE, "ENTER TRANSITION: AuthenticationMap.Connecting.ConnectionFailure()");

				context.clearState();
				try {
					ctxt.notifyUserOfConnectionFailure();
				} finally {
					if (context.getDebugFlag())
						Logger.debug(SOURCE, "EXIT TRANSITION : AuthenticationMap.Connecting.ConnectionFailure()");
	 				context.setState(AuthenticationMap.Offline);
					if (context.getDebugFlag())
						Logger.debug(SOURCE, "BEFORE ENTRY    : AuthenticationMap.Offline.Entry(context)");
					context.getState().Entry(context);
					if (context.getDebugFlag())
						Logger.debug(SOURCE, "AFTER ENTRY     : AuthenticationMap.Offline.Entry(context)");
				}
			}

		}

		protected void Default(SytetixLoginStateMachineContext context) {
 			SytetixLoginStateMachine
			ctxt = (SytetixLoginStateMachine) context.getOwner();

			if (context.getDebugFlag())
				Logger.debug(SOURCE, "LEAVING STATE   : AuthenticationMap.Connecting");

			// When logged on, this moves to Disconnected without notifying the user. Only the
			// logged-off branch below notifies the user and goes Offline.
			if (ctxt.isUserLoggedOn()) {
				if (context.getDebugFlag())
					Logger.debug(SOURCE, "BEFORE EXIT     : AuthenticationMap.Connecting.Exit(context)");
				context.getState().Exit(context);
				if (context.getDebugFlag())
					Logger.debug(SOURCE, "AFTER EXIT      : AuthenticationMap.Connecting.Exit(context)");
				if (context.getDebugFlag())
					Logger.debug(SOURCE, "ENTER TRANSITION: AuthenticationMap.Connecting.Default()");

				if (context.getDebugFlag())
					Logger.debug(SOURCE, "EXIT TRANSITION : AuthenticationMap.Connecting.Default()");

				context.setState(AuthenticationMap.Disconnected);
				if (context.getDebugFlag())
					Logger.debug(SOURCE, "BEFORE ENTRY    : AuthenticationMap.Disconnected.Entry(context)");
				context.getState().Entry(context);
				if (context.getDebugFlag())
					Logger.debug(SOURCE, "AFTER ENTRY     : AuthenticationMap.Disconnected.Entry(context)");
			} else {
				if (context.getDebugFlag())
					Logger.debug(SOURCE, "BEFORE EXIT     : AuthenticationMap.Connecting.Exit(context)");
				context.getState().Exit(context);
				if (context.getDebugFlag())
					Logger.debug(SOURCE, "AFTER EXIT      : AuthenticationMap.Connecting.Exit(context)");
				if (context.getDebugFlag())
					Logger.debug(SOURCE, "ENTER TRANSITION: AuthenticationMap.Connecting.Default()");

				context.clearState();
				try {
					ctxt.notifyUserOfConnectionFailure();
				} finally {
					if (context.getDebugFlag())
						Logger.debug(SOURCE, "EXIT TRANSITION : AuthenticationMap.Connecting.Default()");
	 				context.setState(AuthenticationMap.Offline);
					if (context.getDebugFlag())
						Logger.debug(SOURCE, "BEFORE ENTRY    : AuthenticationMap.Offline.Entry(context)");
					context.getState().Entry(context);
					if (context.getDebugFlag())
						Logger.debug(SOURCE, "AFTER ENTRY     : AuthenticationMap.Offline.Entry(context)");
				}
			}

		}

		/**
		 * This transition takes no condition or action; it always moves to Connected.
		 */
		protected void SocketConnected(SytetixLoginStateMachineContext context) {
			if (context.getDebugFlag())
				Logger.debug(SOURCE, "LEAVING STATE   : AuthenticationMap.Connecting");
			if (context.getDebugFlag())
				Logger.debug(SOURCE, "BEFORE EXIT     : AuthenticationMap.Connecting.Exit(context)");
			context.getState().Exit(context);
			if (context.getDebugFlag())
				Logger.debug(SOURCE, "AFTER EXIT      : AuthenticationMap.Connecting.Exit(context)");
			if (context.getDebugFlag())
				Logger.debug(SOURCE, "ENTER TRANSITION: AuthenticationMap.Connecting.SocketConnected()");

			if (context.getDebugFlag())
				Logger.debug(SOURCE, "EXIT TRANSITION : AuthenticationMap.Connecting.SocketConnected()");

			context.setState(AuthenticationMap.Connected);
			if (context.getDebugFlag())
				Logger.debug(SOURCE, "BEFORE ENTRY    : AuthenticationMap.Connected.Entry(context)");
			context.getState().Entry(context);
			if (context.getDebugFlag())
				Logger.debug(SOURCE, "AFTER ENTRY     : AuthenticationMap.Connected.Entry(context)");

			
		}

		/**
		 * Retry our connection and move to the Disconnected state if we've been disconnected
		 * from the server while logged on and we still have an internet connection.
		 * If logged on without an internet connection, just move to the Disconnected state.
		 * Otherwise, fall back to the default handling.
		 */
		protected void SocketWasDisconnected(SytetixLoginStateMachineContext context) {
 			SytetixLoginStateMachine
			ctxt = (SytetixLoginStateMachine) context.getOwner();

			if (context.getDebugFlag())
				Logger.debug(SOURCE, "LEAVING STATE   : AuthenticationMap.Connecting");
			
			// The retry only happens while logged on with an internet connection. Logged on
			// without one, the state moves to Disconnected with no retry.
			if (ctxt.isUserLoggedOn() && ctxt.hasValidInternetConnection()) {
				if (context.getDebugFlag())
					Logger.debug(SOURCE, "BEFORE EXIT     : AuthenticationMap.Connecting.Exit(context)");
				context.getState().Exit(context);
				if (context.getDebugFlag())
					Logger.debug(SOURCE, "AFTER EXIT      : AuthenticationMap.Connecting.Exit(context)");
				if (context.getDebugFlag())
					Logger.debug(SOURCE, "ENTER TRANSITION: AuthenticationMap.Connecting.SocketWasDisconnected()");

				// The state stays unset while retryConnection runs; the finally block still
				// reaches Disconnected if it throws.
				context.clearState();
				try {
					ctxt.retryConnection();
				} finally {
					if (context.getDebugFlag())
						Logger.debug(SOURCE, "EXIT TRANSITION : AuthenticationMap.Connecting.SocketWasDisconnected()");
					context.setState(AuthenticationMap.Disconnected);
					if (context.getDebugFlag())
						Logger.debug(SOURCE, "BEFORE ENTRY    : AuthenticationMap.Disconnected.Entry(context)");
					context.getState().Entry(context);
					if (context.getDebugFlag())
						Logger.debug(SOURCE, "AFTER ENTRY     : AuthenticationMap.Disconnected.Entry(context)");
				}

			} else if (ctxt.isUserLoggedOn()) {
				if (context.getDebugFlag())
					Logger.debug(SOURCE, "BEFORE EXIT     : AuthenticationMap.Connecting.Exit(context)");
				context.getState().Exit(context);
				if (context.getDebugFlag())
					Logger.debug(SOURCE, "AFTER EXIT      : AuthenticationMap.Connecting.Exit(context)");
				if (context.getDebugFlag())
					Logger.debug(SOURCE, "ENTER TRANSITION: AuthenticationMap.Connecting.SocketWasDisconnected()");

				
				if (context.getDebugFlag())
					Logger.debug(SOURCE, "EXIT TRANSITION : AuthenticationMap.Connecting.SocketWasDisconnected()");
				context.setState(AuthenticationMap.Disconnected);
				if (context.getDebugFlag())
					Logger.debug(SOURCE, "BEFORE ENTRY    : AuthenticationMap.Disconnected.Entry(context)");
				context.getState().Entry(context);
				if (context.getDebugFlag())
					Logger.debug(SOURCE, "AFTER ENTRY     : AuthenticationMap.Disconnected.Entry(context)");

			} else {
				// Logged off, the event is handled by the inherited default.
				super.SocketWasDisconnected(context);
			}
		}

		/**
		 * With an internet connection, retries the connection and stays in this state;
		 * otherwise falls back to the default handling.
		 */
		protected void Timeout(SytetixLoginStateMachineContext context) {
 			SytetixLoginStateMachine vls = (SytetixLoginStateMachine) context.getOwner();

			if (context.getDebugFlag())
				Logger.debug(SOURCE, "LEAVING STATE   : AuthenticationMap.Connecting");

			if (vls.hasValidInternetConnection()) {
				// The current state is captured before clearState, because getState can no longer
				// return it afterwards. It is put back in the finally block.
				SytetixLoginStateMachineState endState = (SytetixLoginStateMachineState)context.getState();
				if (context.getDebugFlag())
					Logger.debug(SOURCE, "ENTER TRANSITION: AuthenticationMap.Connecting.Timeout()");

				// There is no Exit call before this and no Entry call after setState, so the
				// state's entry and exit actions do not run. Connecting.Entry does not start a
				// second connection; retryConnection does the retry instead.
				context.clearState();
				try {
					vls.retryConnection();
				} finally {
					if (context.getDebugFlag())
						Logger.debug(SOURCE, "EXIT TRANSITION : AuthenticationMap.Connecting.Timeout()");
					// This restores Connecting even if retryConnection throws.
					context.setState(endState);
				}
			
			} else {
				// With no internet connection, the timeout falls back to the inherited handling
				// instead of retrying.
				super.Timeout(context);
			}
		}

	}
}
