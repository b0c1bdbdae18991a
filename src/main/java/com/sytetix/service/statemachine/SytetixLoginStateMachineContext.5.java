package com.sytetix.service.statemachine;

import com.sytetix.library.logging.Logger;

import statemap.FSMContext;

/**
 * Holds the current login state for a SytetixLoginStateMachine owner and dispatches events to it.
 * Each transition runs in a fixed order: Exit of the old state, clearState, the action, setState,
 * then Entry of the new state.
 */
public class SytetixLoginStateMachineContext extends FSMContext {

	private static final String SOURCE = SytetixLoginStateMachineContext.class.getSimpleName();

	/**
	 * Base for XmppLoginMap states. An event that a state does not override falls through to the
	 * handling inherited from SytetixLoginStateMachineState.
	 */
	protected static class XmppLoginMap_Default extends SytetixLoginStateMachineState {

		protected XmppLoginMap_Default(String name, int id) {
			super(name, id);
		}

	}

	/**
	 * Reached from Fetching_Hierarchy on HierarchyFetched. From here the fetch can go on to
	 * buildings or units, or drop to AuthenticationMap.Offline if the socket is lost.
	 */
	private static final class DirectoryFetchMap_Fetched_Hierarchy extends DirectoryFetchMap_Default {

		private DirectoryFetchMap_Fetched_Hierarchy(String name, int id) {
			super(name, id);
		}

		@Override
		protected void Entry(SytetixLoginStateMachineContext context) {
			SytetixLoginStateMachine ctxt = context.getOwner();
			ctxt.processHierarchyResponse();
		}

		@Override
		protected void FetchBuildings(SytetixLoginStateMachineContext context) {
			SytetixLoginStateMachine ctxt = context.getOwner();
			if (context.getDebugFlag()) {
				Logger.debug(SOURCE, "LEAVING STATE   : "+ "DirectoryFetchMap.Fetched_Hierarchy");
			}
			if (context.getDebugFlag()) {
				Logger.debug(SOURCE, "BEFORE EXIT     : "+ "DirectoryFetchMap.Fetched_Hierarchy.Exit(context)");
			}
			context.getState().Exit(context);
			if (context.getDebugFlag()) {
				Logger.debug(SOURCE, "AFTER EXIT      : "+ "DirectoryFetchMap.Fetched_Hierarchy.Exit(context)");
			}
			if (context.getDebugFlag()) {
				Logger.debug(SOURCE, "ENTER TRANSITION: "+ "DirectoryFetchMap.Fetched_Hierarchy.FetchBuildings()");
			}
			// The state is cleared before the action and only set again in the finally block. This
			// means Fetching_Buildings is still set and entered even if fetchBuildings throws.
			context.clearState();
			try {
				ctxt.fetchBuildings();
			} finally {
				if (context.getDebugFlag()) {
					Logger.debug(SOURCE, "EXIT TRANSITION : "+ "DirectoryFetchMap.Fetched_Hierarchy.FetchBuildings()");
				}
				context.setState(DirectoryFetchMap.Fetching_Buildings);
				if (context.getDebugFlag()) {
					Logger.debug(SOURCE, "BEFORE ENTRY    : "+ "DirectoryFetchMap.Fetching_Buildings.Entry(context)");
				}
				context.getState().Entry(context);
				if (context.getDebugFlag()) {
					Logger.debug(SOURCE, "AFTER ENTRY     : "+ "DirectoryFetchMap.Fetching_Buildings.Entry(context)");
				}
			}
		}

		@Override
		protected void FetchUnits(SytetixLoginStateMachineContext context) {
			SytetixLoginStateMachine ctxt = context.getOwner();
			if (context.getDebugFlag()) {
				Logger.debug(SOURCE, "LEAVING STATE   : "+ "DirectoryFetchMap.Fetched_Hierarchy");
			}
			if (context.getDebugFlag()) {
				Logger.debug(SOURCE, "BEFORE EXIT     : "+ "DirectoryFetchMap.Fetched_Hierarchy.Exit(context)");
			}
			context.getState().Exit(context);
			if (context.getDebugFlag()) {
				Logger.debug(SOURCE, "AFTER EXIT      : "+ "DirectoryFetchMap.Fetched_Hierarchy.Exit(context)");
			}
			if (context.getDebugFlag()) {
				Logger.debug(SOURCE, "ENTER TRANSITION: "+ "DirectoryFetchMap.Fetched_Hierarchy.FetchUnits()");
			}
			context.clearState();
			try {
				ctxt.fetchUnits();
			} finally {
				if (context.getDebugFlag()) {
					Logger.debug(SOURCE, "EXIT TRANSITION : "+ "DirectoryFetchMap.Fetched_Hierarchy.FetchUnits()");
				}
				// As with FetchBuildings, the setState and Entry in finally make the move to
				// Fetching_Units happen even when fetchUnits throws.
				context.setState(DirectoryFetchMap.Fetching_Units);
				if (context.getDebugFlag()) {
					Logger.debug(SOURCE, "BEFORE ENTRY    : "+ "DirectoryFetchMap.Fetching_Units.Entry(context)");
				}
				context.getState().Entry(context);
				if (context.getDebugFlag()) {
					Logger.debug(SOURCE, "AFTER ENTRY     : "+ "DirectoryFetchMap.Fetching_Units.Entry(context)");
				}
			}
		}

		@Override
		protected void SocketWasDisconnected(SytetixLoginStateMachineContext context) {
			SytetixLoginStateMachine ctxt = context.getOwner();
			if (context.getDebugFlag()) {
				Logger.debug(SOURCE, "LEAVING STATE   : "+ "DirectoryFetchMap.Fetched_Hierarchy");
			}
			if (context.getDebugFlag()) {
				Logger.debug(SOURCE, "BEFORE EXIT     : "+ "DirectoryFetchMap.Fetched_Hierarchy.Exit(context)");
			}
			context.getState().Exit(context);
			if (context.getDebugFlag()) {
				Logger.debug(SOURCE, "AFTER EXIT      : "+ "DirectoryFetchMap.Fetched_Hierarchy.Exit(context)");
			}
			if (context.getDebugFlag()) {
				Logger.debug(SOURCE, "ENTER TRANSITION: "+ "DirectoryFetchMap.Fetched_Hierarchy.SocketWasDisconnected()");
			}
			context.clearState();
			try {
				// The user is notified before the switch to Offline. The finally block still moves
				// the machine to Offline if the notification throws.
				ctxt.notifyUserOfConnectionFailure();
			} finally {
				if (context.getDebugFlag()) {
					Logger.debug(SOURCE, "EXIT TRANSITION : "+ "DirectoryFetchMap.Fetched_Hierarchy.SocketWasDisconnected()");
				}
				context.setState(AuthenticationMap.Offline);
				if (context.getDebugFlag()) {
					Logger.debug(SOURCE, "BEFORE ENTRY    : "+ "AuthenticationMap.Offline.Entry(context)");
				}
				context.getState().Entry(context);
				if (context.getDebugFlag()) {
					Logger.debug(SOURCE, "AFTER ENTRY     : "+ "AuthenticationMap.Offline.Entry(context)");
				}
			}
		}

	}

	/**
	 * The first DirectoryFetchMap state (id 0). It is left on success, on fetch failure, or on
	 * socket loss, and it stays put on a timeout while the connection is still up.
	 */
	private static final class DirectoryFetchMap_Fetching_Hierarchy extends DirectoryFetchMap_Default {

		private DirectoryFetchMap_Fetching_Hierarchy(String name, int id) {
			super(name, id);
		}

		@Override
		protected void Entry(SytetixLoginStateMachineContext context) {
			// Drops all subscriptions on each entry. A Timeout retry does not re-enter this state,
			// so this does not run again on a retry.
			SytetixLoginStateMachine ctxt = context.getOwner();
			ctxt.unsubscribeAll();
		}

		@Override
		protected void FailedHierarchyFetch(SytetixLoginStateMachineContext context) {
			SytetixLoginStateMachine ctxt = context.getOwner();
			if (context.getDebugFlag()) {
				Logger.debug(SOURCE, "LEAVING STATE   : "+ "DirectoryFetchMap.Fetching_Hierarchy");
			}
			if (context.getDebugFlag()) {
				Logger.debug(SOURCE, "BEFORE EXIT     : "+ "DirectoryFetchMap.Fetching_Hierarchy.Exit(context)");
			}
			context.getState().Exit(context);
			if (context.getDebugFlag()) {
				Logger.debug(SOURCE, "AFTER EXIT      : "+ "DirectoryFetchMap.Fetching_Hierarchy.Exit(context)");
			}
			if (context.getDebugFlag()) {
				Logger.debug(SOURCE, "ENTER TRANSITION: "+ "DirectoryFetchMap.Fetching_Hierarchy.FailedHierarchyFetch()");
			}
			context.clearState();
			try {
				ctxt.notifyUserOfHierarchyFetchError();
			} finally {
				if (context.getDebugFlag()) {
					Logger.debug(SOURCE, "EXIT TRANSITION : "+ "DirectoryFetchMap.Fetching_Hierarchy.FailedHierarchyFetch()");
				}
				// A failed hierarchy fetch ends the login attempt in Offline rather than retrying.
				context.setState(AuthenticationMap.Offline);
				if (context.getDebugFlag()) {
					Logger.debug(SOURCE, "BEFORE ENTRY    : "+ "AuthenticationMap.Offline.Entry(context)");
				}
				context.getState().Entry(context);
				if (context.getDebugFlag()) {
					Logger.debug(SOURCE, "AFTER ENTRY     : "+ "AuthenticationMap.Offline.Entry(context)");
				}
			}
		}

		@Override
		protected void HierarchyFetched(SytetixLoginStateMachineContext context) {
			if (context.getDebugFlag()) {
				Logger.debug(SOURCE, "LEAVING STATE   : "+ "DirectoryFetchMap.Fetching_Hierarchy");
			}
			if (context.getDebugFlag()) {
				Logger.debug(SOURCE, "BEFORE EXIT     : "+ "DirectoryFetchMap.Fetching_Hierarchy.Exit(context)");
			}
			context.getState().Exit(context);
			if (context.getDebugFlag()) {
				Logger.debug(SOURCE, "AFTER EXIT      : "+ "DirectoryFetchMap.Fetching_Hierarchy.Exit(context)");
			}
			if (context.getDebugFlag()) {
				Logger.debug(SOURCE, "ENTER TRANSITION: "+ "DirectoryFetchMap.Fetching_Hierarchy.HierarchyFetched()");
			}
			if (context.getDebugFlag()) {
				Logger.debug(SOURCE, "EXIT TRANSITION : "+ "DirectoryFetchMap.Fetching_Hierarchy.HierarchyFetched()");
			}
			context.setState(DirectoryFetchMap.Fetched_Hierarchy);
			if (context.getDebugFlag()) {
				Logger.debug(SOURCE, "BEFORE ENTRY    : "+ "DirectoryFetchMap.Fetched_Hierarchy.Entry(context)");
			}
			context.getState().Entry(context);
			if (context.getDebugFlag()) {
				Logger.debug(SOURCE, "AFTER ENTRY     : "+ "DirectoryFetchMap.Fetched_Hierarchy.Entry(context)");
			}
		}

		@Override
		protected void SocketWasDisconnected(SytetixLoginStateMachineContext context) {
			SytetixLoginStateMachine ctxt = context.getOwner();
			if (context.getDebugFlag()) {
				Logger.debug(SOURCE, "LEAVING STATE   : "+ "DirectoryFetchMap.Fetching_Hierarchy");
			}
			if (context.getDebugFlag()) {
				Logger.debug(SOURCE, "BEFORE EXIT     : "+ "DirectoryFetchMap.Fetching_Hierarchy.Exit(context)");
			}
			context.getState().Exit(context);
			if (context.getDebugFlag()) {
				Logger.debug(SOURCE, "AFTER EXIT      : "+ "DirectoryFetchMap.Fetching_Hierarchy.Exit(context)");
			}
			if (context.getDebugFlag()) {
				Logger.debug(SOURCE, "ENTER TRANSITION: "+ "DirectoryFetchMap.Fetching_Hierarchy.SocketWasDisconnected()");
			}
			context.clearState();
			try {
				ctxt.notifyUserOfConnectionFailure();
			} finally {
				if (context.getDebugFlag()) {
					Logger.debug(SOURCE, "EXIT TRANSITION : "+ "DirectoryFetchMap.Fetching_Hierarchy.SocketWasDisconnected()");
				}
				context.setState(AuthenticationMap.Offline);
				if (context.getDebugFlag()) {
					Logger.debug(SOURCE, "BEFORE ENTRY    : "+ "AuthenticationMap.Offline.Entry(context)");
				}
				context.getState().Entry(context);
				if (context.getDebugFlag()) {
					Logger.debug(SOURCE, "AFTER ENTRY     : "+ "AuthenticationMap.Offline.Entry(context)");
				}
			}
		}

		@Override
		protected void Timeout(SytetixLoginStateMachineContext context) {
			SytetixLoginStateMachine ctxt = context.getOwner();
			if (context.getDebugFlag()) {
				Logger.debug(SOURCE, "LEAVING STATE   : "+ "DirectoryFetchMap.Fetching_Hierarchy");
			}
			if (ctxt.hasValidInternetConnection()) {
				// The current state is saved before clearState nulls it, so that it can be put
				// back in finally even if fetchDirectoryHierarchy throws.
				SytetixLoginStateMachineState endState = context.getState();
				if (context.getDebugFlag()) {
					Logger.debug(SOURCE, "ENTER TRANSITION: "+ "DirectoryFetchMap.Fetching_Hierarchy.Timeout()");
				}
				context.clearState();
				try {
					ctxt.fetchDirectoryHierarchy();
				} finally {
					if (context.getDebugFlag()) {
						Logger.debug(SOURCE, "EXIT TRANSITION : "+ "DirectoryFetchMap.Fetching_Hierarchy.Timeout()");
					}
					context.setState(endState);
				}
			} else {
				// Without a valid internet connection the Timeout event gets the inherited default
				// handling instead of a retry.
				super.Timeout(context);
			}
		}

	}

	/**
	 * Base for DirectoryFetchMap states. Events that a state does not override use the handling
	 * inherited from SytetixLoginStateMachineState.
	 */
	protected static class DirectoryFetchMap_Default extends SytetixLoginStateMachineState {

		protected DirectoryFetchMap_Default(String name, int id) {
			super(name, id);
		}

	}

	/**
	 * Holds one shared instance per state. The ids run 0 to 11 in declaration order, and Default
	 * uses -1 so that it never clashes with a real state.
	 */
	abstract static class DirectoryFetchMap {

		public static final DirectoryFetchMap_Fetching_Hierarchy Fetching_Hierarchy = new DirectoryFetchMap_Fetching_Hierarchy("DirectoryFetchMap.Fetching_Hierarchy", 0);
		public static final DirectoryFetchMap_Fetched_Hierarchy Fetched_Hierarchy = new DirectoryFetchMap_Fetched_Hierarchy("DirectoryFetchMap.Fetched_Hierarchy", 1);
		public static final DirectoryFetchMap_Fetching_Buildings Fetching_Buildings = new DirectoryFetchMap_Fetching_Buildings("DirectoryFetchMap.Fetching_Buildings", 2);
		public static final DirectoryFetchMap_Fetched_Buildings Fetched_Buildings = new DirectoryFetchMap_Fetched_Buildings("DirectoryFetchMap.Fetched_Buildings", 3);
		public static final DirectoryFetchMap_Fetching_Units Fetching_Units = new DirectoryFetchMap_Fetching_Units("DirectoryFetchMap.Fetching_Units", 4);
		public static final DirectoryFetchMap_Fetched_Units Fetched_Units = new DirectoryFetchMap_Fetched_Units("DirectoryFetchMap.Fetched_Units", 5);
		public static final DirectoryFetchMap_Fetching_User_Details Fetching_User_Details = new DirectoryFetchMap_Fetching_User_Details("DirectoryFetchMap.Fetching_User_Details", 6);
		public static final DirectoryFetchMap_Fetched_User_Details Fetched_User_Details = new DirectoryFetchMap_Fetched_User_Details("DirectoryFetchMap.Fetched_User_Details", 7);
		public static final DirectoryFetchMap_Fetching_User_Unit_Details Fetching_User_Unit_Details = new DirectoryFetchMap_Fetching_User_Unit_Details("DirectoryFetchMap.Fetching_User_Unit_Details", 8);
		public static final DirectoryFetchMap_Fetched_User_Unit_Details Fetched_User_Unit_Details = new DirectoryFetchMap_Fetched_User_Unit_Details("DirectoryFetchMap.Fetched_User_Unit_Details", 9);
		public static final DirectoryFetchMap_Processing_Favorites Processing_Favorites = new DirectoryFetchMap_Processing_Favorites("DirectoryFetchMap.Processing_Favorites", 10);
		public static final DirectoryFetchMap_Processed_Favorites Processed_Favorites = new DirectoryFetchMap_Processed_Favorites("DirectoryFetchMap.Processed_Favorites", 11);
		/**
		 * Private and not a reachable state. It only exists so that the map has a Default instance
		 * alongside its states.
		 */
		private static final DirectoryFetchMap_Default Default = new DirectoryFetchMap_Default("DirectoryFetchMap.Default", -1);

	}

	/**
	 * Reached after the roster is fetched. MoveUserOnline finishes the XMPP login in
	 * AuthenticationMap.Online.
	 */
	private static final class XmppLoginMap_Roster_Fetched extends XmppLoginMap_Default {

		private XmppLoginMap_Roster_Fetched(String name, int id) {
			super(name, id);
		}

		@Override
		protected void Entry(SytetixLoginStateMachineContext context) {
			SytetixLoginStateMachine ctxt = context.getOwner();
			// Runs on each entry, so the roster response is processed once every time this state
			// is entered.
			ctxt.processRosterResponse();
		}

		@Override
		protected void MoveUserOnline(SytetixLoginStateMachineContext context) {
			if (context.getDebugFlag()) {
				Logger.debug(SOURCE, "LEAVING STATE   : "+ "XmppLoginMap.Roster_Fetched");
			}
			if (context.getDebugFlag()) {
				Logger.debug(SOURCE, "BEFORE EXIT     : "+ "XmppLoginMap.Roster_Fetched.Exit(context)");
			}
			context.getState().Exit(context);
			if (context.getDebugFlag()) {
				Logger.debug(SOURCE, "AFTER EXIT      : "+ "XmppLoginMap.Roster_Fetched.Exit(context)");
			}
			if (context.getDebugFlag()) {
				Logger.debug(SOURCE, "ENTER TRANSITION: "+ "XmppLoginMap.Roster_Fetched.MoveUserOnline()");
			}
			if (context.getDebugFlag()) {
				Logger.debug(SOURCE, "EXIT TRANSITION : "+ "XmppLoginMap.Roster_Fetched.MoveUserOnline()");
			}
			context.setState(AuthenticationMap.Online);
			if (context.getDebugFlag()) {
				Logger.debug(SOURCE, "BEFORE ENTRY    : "+ "AuthenticationMap.Online.Entry(context)");
			}
			context.getState().Entry(context);
			if (context.getDebugFlag()) {
				Logger.debug(SOURCE, "AFTER ENTRY     : "+ "AuthenticationMap.Online.Entry(context)");
			}
		}

		@Override
		protected void SocketWasDisconnected(SytetixLoginStateMachineContext context) {
			if (context.getDebugFlag()) {
				Logger.debug(SOURCE, "LEAVING STATE   : "+ "XmppLoginMap.Roster_Fetched");
			}
			if (context.getDebugFlag()) {
				Logger.debug(SOURCE, "BEFORE EXIT     : "+ "XmppLoginMap.Roster_Fetched.Exit(context)");
			}
			context.getState().Exit(context);
			if (context.getDebugFlag()) {
				Logger.debug(SOURCE, "AFTER EXIT      : "+ "XmppLoginMap.Roster_Fetched.Exit(context)");
			}
			if (context.getDebugFlag()) {
				Logger.debug(SOURCE, "ENTER TRANSITION: "+ "XmppLoginMap.Roster_Fetched.SocketWasDisconnected()");
			}
			if (context.getDebugFlag()) {
				Logger.debug(SOURCE, "EXIT TRANSITION : "+ "XmppLoginMap.Roster_Fetched.SocketWasDisconnected()");
			}
			context.setState(AuthenticationMap.Disconnected);
			if (context.getDebugFlag()) {
				Logger.debug(SOURCE, "BEFORE ENTRY    : "+ "AuthenticationMap.Disconnected.Entry(context)");
			}
			context.getState().Entry(context);
			if (context.getDebugFlag()) {
				Logger.debug(SOURCE, "AFTER ENTRY     : "+ "AuthenticationMap.Disconnected.Entry(context)");
			}
		}

	}
}
