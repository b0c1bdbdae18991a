package com.sytetix.service.statemachine;

import com.sytetix.library.logging.Logger;

import statemap.FSMContext;

/*
 * Nested directory-fetch state classes of the login state machine. They react to
 * fetch results, disconnects and timeouts and move the machine to the next state,
 * with debug logging around each step.
 */
public class SytetixLoginStateMachineContext extends FSMContext {

	/**
	 * Simple class name, used as the log tag by every debug line here.
	 */
	private static final String SOURCE = SytetixLoginStateMachineContext.class
			.getSimpleName();
	/**
     * This is the default state for {@link DirectoryFetchMap}.
     */
	protected static class DirectoryFetchMap_Default
			extends SytetixLoginStateMachineState {

		protected DirectoryFetchMap_Default(String name, int id) {
			super(name, id);
		}
	}

	/**
	 * Entering this state processes the buildings, and the state then waits for FetchUnits. A
	 * disconnect while waiting sends the machine Offline.
	 */
	private static final class DirectoryFetchMap_Fetched_Buildings
			extends DirectoryFetchMap_Default {

		private DirectoryFetchMap_Fetched_Buildings(String name, int id) {
			super(name, id);
		}

		/**
		 * Runs every time this state is entered, which happens after BuildingsFetched arrives in
		 * Fetching_Buildings.
		 */
		@Override
		protected void Entry(SytetixLoginStateMachineContext context) {
			SytetixLoginStateMachine ctxt = context.getOwner();
			ctxt.processBuildings();
		}

		/**
		 * Moves to Fetching_Units with fetchUnits as the transition action. A Timeout in
		 * Fetching_Units while connected calls fetchUnits again.
		 */
		@Override
		protected void FetchUnits(SytetixLoginStateMachineContext context) {
			SytetixLoginStateMachine ctxt = context.getOwner();
			// These blocks only log. With the debug flag off, the transition takes the same steps
			// in the same order.
			if (context.getDebugFlag()) {
				Logger.debug(SOURCE,
						"LEAVING STATE   : DirectoryFetchMap.Fetched_Buildings");
			}

			if (context.getDebugFlag()) {
				Logger.debug(SOURCE,
						"BEFORE EXIT     : DirectoryFetchMap.Fetched_Buildings.Exit(context)");

			}

			// Exit runs on the state being left before the transition action and before the state
			// is cleared, so getState still returns Fetched_Buildings here.
			context.getState().Exit(context);

			if (context.getDebugFlag()) {
				Logger.debug(SOURCE,
						"AFTER EXIT      : DirectoryFetchMap.Fetched_Buildings.Exit(context)");

			}
			if (context.getDebugFlag()) {
				Logger.debug(SOURCE,
						"ENTER TRANSITION: DirectoryFetchMap.Fetched_Buildings.FetchUnits()");

			}
			// The context holds no current state between clearState and the setState in the
			// finally, and fetchUnits runs inside that gap. The finally still sets and enters
			// Fetching_Units if fetchUnits throws, and the exception then goes on to the caller.
			context.clearState();
			try {
				ctxt.fetchUnits();
			} finally {
				if (context.getDebugFlag()) {
					Logger.debug(SOURCE,
							"EXIT TRANSITION : DirectoryFetchMap.Fetched_Buildings.FetchUnits()");

				}
				context.setState(DirectoryFetchMap.Fetching_Units);

				if (context.getDebugFlag()) {
					Logger.debug(SOURCE,
							"BEFORE ENTRY    : DirectoryFetchMap.Fetching_Units.Entry(context)");

				}
				context.getState().Entry(context);

				if (context.getDebugFlag()) {
					Logger.debug(SOURCE,
							"AFTER ENTRY     : DirectoryFetchMap.Fetching_Units.Entry(context)");

				}
			}
		}

		/**
		 * As in the other directory-fetch states, a disconnect tells the user and then drops the
		 * machine to AuthenticationMap.Offline.
		 */
		@Override
		protected void SocketWasDisconnected(
				SytetixLoginStateMachineContext context) {
			SytetixLoginStateMachine ctxt = context.getOwner();
			if (context.getDebugFlag()) {
				Logger.debug(SOURCE,
						"LEAVING STATE   : DirectoryFetchMap.Fetched_Buildings");
			}

			if (context.getDebugFlag()) {
				Logger.debug(SOURCE,
						"BEFORE EXIT     : DirectoryFetchMap.Fetched_Buildings.Exit(context)");

			}

			context.getState().Exit(context);

			if (context.getDebugFlag()) {
				Logger.debug(SOURCE,
						"AFTER EXIT      : DirectoryFetchMap.Fetched_Buildings.Exit(context)");

			}
			if (context.getDebugFlag()) {
				Logger.debug(
						SOURCE,
						"ENTER TRANSITION: DirectoryFetchMap.Fetched_Buildings.SocketWasDisconnected()");

			}
			context.clearState();
			try {
				ctxt.notifyUserOfConnectionFailure();
			} finally {
				if (context.getDebugFlag()) {
					Logger.debug(SOURCE,
							"EXIT TRANSITION : DirectoryFetchMap.Fetched_Buildings.SocketWasDisconnected()");

				}
				context.setState(AuthenticationMap.Offline);
				if (context.getDebugFlag()) {
					Logger.debug(SOURCE,
							"BEFORE ENTRY    : AuthenticationMap.Offline.Entry(context)");

				}
				// Offline's Entry runs inside the finally. If it throws, that exception replaces
				// any exception from notifyUserOfConnectionFailure.
				context.getState().Entry(context);
				if (context.getDebugFlag()) {
					Logger.debug(SOURCE,
							"AFTER ENTRY     : AuthenticationMap.Offline.Entry(context)");

				}
			}
		}
	}

	/**
	 * Waits for the building fetch. Success leads to Fetched_Buildings, and failure or a
	 * disconnect leads to AuthenticationMap.Offline. A timeout retries while a connection exists.
	 */
	private static final class DirectoryFetchMap_Fetching_Buildings
			extends DirectoryFetchMap_Default {

		private DirectoryFetchMap_Fetching_Buildings(String name, int id) {
			super(name, id);
		}

		@Override
		protected void BuildingsFetched(SytetixLoginStateMachineContext context) {
			if (context.getDebugFlag()) {
				Logger.debug(SOURCE,
						"LEAVING STATE   : DirectoryFetchMap.Fetching_Buildings");
			}

			if (context.getDebugFlag()) {
				Logger.debug(SOURCE,
						"BEFORE EXIT     : DirectoryFetchMap.Fetching_Buildings.Exit(context)");

			}

			context.getState().Exit(context);

			if (context.getDebugFlag()) {
				Logger.debug(SOURCE,
						"AFTER EXIT      : DirectoryFetchMap.Fetching_Buildings.Exit(context)");

			}
			if (context.getDebugFlag()) {
				Logger.debug(SOURCE,
						"ENTER TRANSITION: DirectoryFetchMap.Fetching_Buildings.BuildingsFetched()");

			}

			// This transition has no action, so the state is never cleared and no try/finally is
			// needed. The machine moves straight to Fetched_Buildings, whose Entry runs
			// processBuildings.
			if (context.getDebugFlag()) {
				Logger.debug(SOURCE,
						"EXIT TRANSITION : DirectoryFetchMap.Fetching_Buildings.BuildingsFetched()");

			}
			context.setState(DirectoryFetchMap.Fetched_Buildings);
			if (context.getDebugFlag()) {
				Logger.debug(SOURCE,
						"BEFORE ENTRY    : DirectoryFetchMap.Fetched_Buildings.Entry(context)");

			}
			context.getState().Entry(context);
			if (context.getDebugFlag()) {
				Logger.debug(SOURCE,
						"AFTER ENTRY     : DirectoryFetchMap.Fetched_Buildings.Entry(context)");

			}
		}

		/**
		 * The user is told of the failure, and the machine then goes Offline even if the
		 * notification throws.
		 */
		@Override
		protected void FailedBuildingsFetch(
				SytetixLoginStateMachineContext context) {
			SytetixLoginStateMachine ctxt = context.getOwner();
			if (context.getDebugFlag()) {
				Logger.debug(SOURCE,
						"LEAVING STATE   : DirectoryFetchMap.Fetching_Buildings");
			}

			if (context.getDebugFlag()) {
				Logger.debug(SOURCE,
						"BEFORE EXIT     : DirectoryFetchMap.Fetching_Buildings.Exit(context)");

			}

			context.getState().Exit(context);

			if (context.getDebugFlag()) {
				Logger.debug(SOURCE,
						"AFTER EXIT      : DirectoryFetchMap.Fetching_Buildings.Exit(context)");

			}
			if (context.getDebugFlag()) {
				Logger.debug(
						SOURCE,
						"ENTER TRANSITION: DirectoryFetchMap.Fetching_Buildings.FailedBuildingsFetch()");

			}
			context.clearState();
			try {
				ctxt.notifyUserOfBuildingsFetchError();
			} finally {
				if (context.getDebugFlag()) {
					Logger.debug(
							SOURCE,
							"EXIT TRANSITION : DirectoryFetchMap.Fetching_Buildings.FailedBuildingsFetch()");

				}
				context.setState(AuthenticationMap.Offline);
				if (context.getDebugFlag()) {
					Logger.debug(SOURCE,
							"BEFORE ENTRY    : AuthenticationMap.Offline.Entry(context)");

				}
				context.getState().Entry(context);
				if (context.getDebugFlag()) {
					Logger.debug(SOURCE,
							"AFTER ENTRY     : AuthenticationMap.Offline.Entry(context)");

				}
			}
		}

		@Override
		protected void SocketWasDisconnected(
				SytetixLoginStateMachineContext context) {
			SytetixLoginStateMachine ctxt = context.getOwner();
			if (context.getDebugFlag()) {
				Logger.debug(SOURCE,
						"LEAVING STATE   : DirectoryFetchMap.Fetching_Buildings");
			}

			if (context.getDebugFlag()) {
				Logger.debug(SOURCE,
						"BEFORE EXIT     : DirectoryFetchMap.Fetching_Buildings.Exit(context)");

			}

			context.getState().Exit(context);

			if (context.getDebugFlag()) {
				Logger.debug(SOURCE,
						"AFTER EXIT      : DirectoryFetchMap.Fetching_Buildings.Exit(context)");

			}
			if (context.getDebugFlag()) {
				Logger.debug(
						SOURCE,
						"ENTER TRANSITION: DirectoryFetchMap.Fetching_Buildings.SocketWasDisconnected()");

			}
			context.clearState();
			try {
				ctxt.notifyUserOfConnectionFailure();
			} finally {
				if (context.getDebugFlag()) {
					Logger.debug(
							SOURCE,
							"EXIT TRANSITION : DirectoryFetchMap.Fetching_Buildings.SocketWasDisconnected()");

				}
				context.setState(AuthenticationMap.Offline);
				if (context.getDebugFlag()) {
					Logger.debug(SOURCE,
							"BEFORE ENTRY    : AuthenticationMap.Offline.Entry(context)");

				}
				context.getState().Entry(context);
				if (context.getDebugFlag()) {
					Logger.debug(SOURCE,
							"AFTER ENTRY     : AuthenticationMap.Offline.Entry(context)");

				}
			}
		}

		@Override
		protected void Timeout(SytetixLoginStateMachineContext context) {
			SytetixLoginStateMachine ctxt = context.getOwner();
			if (context.getDebugFlag()) {
				Logger.debug(SOURCE,
						"LEAVING STATE   : DirectoryFetchMap.Fetching_Buildings");
			}

			// With a connection, retry the fetch and stay in this state.
			if (ctxt.hasValidInternetConnection()) {
				// clearState drops the current state, so it is kept here and restored in the
				// finally. The machine stays in Fetching_Buildings even if fetchBuildings throws.
				SytetixLoginStateMachineState endState = context.getState();
				if (context.getDebugFlag()) {
					Logger.debug(SOURCE,
							"ENTER TRANSITION: DirectoryFetchMap.Fetching_Buildings.Timeout()");

				}
				// Neither Exit nor Entry runs on this retry path, so only fetchBuildings repeats
				// and nothing in this state's Entry is redone.
				context.clearState();

				try {
					ctxt.fetchBuildings();
				} finally {
					if (context.getDebugFlag()) {
						Logger.debug(SOURCE,
								"EXIT TRANSITION : DirectoryFetchMap.Fetching_Buildings.Timeout()");

					}
					context.setState(endState);
				}
			} else {
				// Without a connection the event goes to the inherited Timeout handler.
				// DirectoryFetchMap_Default overrides no events, so that handler is the one in
				// SytetixLoginStateMachineState.
				super.Timeout(context);
			}
		}
	}

	/**
	 * Waits for the unit fetch. Success leads to Fetched_Units, and failure or a disconnect leads
	 * to AuthenticationMap.Offline. A timeout retries while a connection exists.
	 */
	private static final class DirectoryFetchMap_Fetching_Units
			extends DirectoryFetchMap_Default {

		private DirectoryFetchMap_Fetching_Units(String name, int id) {
			super(name, id);
		}

		/**
		 * The user is told of the failure, and the machine then goes Offline even if the
		 * notification throws.
		 */
		@Override
		protected void FailedUnitsFetch(SytetixLoginStateMachineContext context) {
			SytetixLoginStateMachine ctxt = context.getOwner();
			if (context.getDebugFlag()) {
				Logger.debug(SOURCE,
						"LEAVING STATE   : DirectoryFetchMap.Fetching_Units");
			}

			if (context.getDebugFlag()) {
				Logger.debug(SOURCE,
						"BEFORE EXIT     : DirectoryFetchMap.Fetching_Units.Exit(context)");

			}

			context.getState().Exit(context);

			if (context.getDebugFlag()) {
				Logger.debug(SOURCE,
						"AFTER EXIT      : DirectoryFetchMap.Fetching_Units.Exit(context)");

			}
			if (context.getDebugFlag()) {
				Logger.debug(SOURCE,
						"ENTER TRANSITION: DirectoryFetchMap.Fetching_Units.FailedUnitsFetch()");

			}
			context.clearState();

			try {
				ctxt.notifyUserOfUnitsFetchError();
			} finally {
				if (context.getDebugFlag()) {
					Logger.debug(
							SOURCE,
							"EXIT TRANSITION : DirectoryFetchMap.Fetching_Units.FailedUnitsFetch()");

				}
				context.setState(AuthenticationMap.Offline);
				if (context.getDebugFlag()) {
					Logger.debug(SOURCE,
							"BEFORE ENTRY    : AuthenticationMap.Offline.Entry(context)");

				}
				context.getState().Entry(context);
				if (context.getDebugFlag()) {
					Logger.debug(SOURCE,
							"AFTER ENTRY     : AuthenticationMap.Offline.Entry(context)");

				}
			}
		}

		@Override
		protected void SocketWasDisconnected(
				SytetixLoginStateMachineContext context) {
			SytetixLoginStateMachine ctxt = context.getOwner();
			if (context.getDebugFlag()) {
				Logger.debug(SOURCE,
						"LEAVING STATE   : DirectoryFetchMap.Fetching_Units");
			}

			if (context.getDebugFlag()) {
				Logger.debug(SOURCE,
						"BEFORE EXIT     : DirectoryFetchMap.Fetching_Units.Exit(context)");

			}

			context.getState().Exit(context);

			if (context.getDebugFlag()) {
				Logger.debug(SOURCE,
						"AFTER EXIT      : DirectoryFetchMap.Fetching_Units.Exit(context)");

			}
			if (context.getDebugFlag()) {
				Logger.debug(
						SOURCE,
						"ENTER TRANSITION: DirectoryFetchMap.Fetching_Units.SocketWasDisconnected()");

			}
			context.clearState();

			try {
				ctxt.notifyUserOfConnectionFailure();
			} finally {
				if (context.getDebugFlag()) {
					Logger.debug(
							SOURCE,
							"EXIT TRANSITION : DirectoryFetchMap.Fetching_Units.SocketWasDisconnected()");

				}
				context.setState(AuthenticationMap.Offline);
				if (context.getDebugFlag()) {
					Logger.debug(SOURCE,
							"BEFORE ENTRY    : AuthenticationMap.Offline.Entry(context)");

				}
				context.getState().Entry(context);
				if (context.getDebugFlag()) {
					Logger.debug(SOURCE,
							"AFTER ENTRY     : AuthenticationMap.Offline.Entry(context)");

				}
			}
		}

		@Override
		protected void Timeout(SytetixLoginStateMachineContext context) {
			SytetixLoginStateMachine ctxt = context.getOwner();
			if (context.getDebugFlag()) {
				Logger.debug(SOURCE,
						"LEAVING STATE   : DirectoryFetchMap.Fetching_Units");
			}

			// With a connection, retry the fetch and stay in this state.
			if (ctxt.hasValidInternetConnection()) {
				// Kept for the same reason as in Fetching_Buildings: clearState drops it, and the
				// finally puts it back so the machine stays in Fetching_Units.
				SytetixLoginStateMachineState endState = context.getState();
				if (context.getDebugFlag()) {
					Logger.debug(SOURCE,
							"ENTER TRANSITION: DirectoryFetchMap.Fetching_Units.Timeout()");

				}
				context.clearState();

				try {
					ctxt.fetchUnits();
				} finally {
					if (context.getDebugFlag()) {
						Logger.debug(SOURCE,
								"EXIT TRANSITION : DirectoryFetchMap.Fetching_Units.Timeout()");

					}
					context.setState(endState);
				}
			} else {
				// Without a connection the inherited Timeout handler takes the event, as in
				// Fetching_Buildings.
				super.Timeout(context);
			}
		}

		@Override
		protected void UnitsFetched(SytetixLoginStateMachineContext context) {
			if (context.getDebugFlag()) {
				Logger.debug(SOURCE,
						"LEAVING STATE   : DirectoryFetchMap.Fetching_Units");
			}

			if (context.getDebugFlag()) {
				Logger.debug(SOURCE,
						"BEFORE EXIT     : DirectoryFetchMap.Fetching_Units.Exit(context)");

			}

			context.getState().Exit(context);

			if (context.getDebugFlag()) {
				Logger.debug(SOURCE,
						"AFTER EXIT      : DirectoryFetchMap.Fetching_Units.Exit(context)");

			}
			if (context.getDebugFlag()) {
				Logger.debug(SOURCE,
						"ENTER TRANSITION: DirectoryFetchMap.Fetching_Units.UnitsFetched()");

			}

			// There is no action here either, so the machine moves straight to Fetched_Units
			// without clearing the state.
			if (context.getDebugFlag()) {
				Logger.debug(SOURCE,
						"EXIT TRANSITION : DirectoryFetchMap.Fetching_Units.UnitsFetched()");

			}
			context.setState(DirectoryFetchMap.Fetched_Units);
			if (context.getDebugFlag()) {
				Logger.debug(SOURCE,
						"BEFORE ENTRY    : DirectoryFetchMap.Fetched_Units.Entry(context)");

			}
			context.getState().Entry(context);
			if (context.getDebugFlag()) {
				Logger.debug(SOURCE,
						"AFTER ENTRY     : DirectoryFetchMap.Fetched_Units.Entry(context)");

			}
		}
	}

}
