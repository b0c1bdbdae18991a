package com.sytetix.service.statemachine;

import com.sytetix.library.logging.Logger;

import statemap.FSMContext;
import statemap.StateUndefinedException;

/**
 * Holds the current login state and turns each public event method into a call on that state
 * object. Each state handles only the events it overrides, and a transition may move into another
 * map's states.
 */
public class SytetixLoginStateMachineContext extends FSMContext
{
	
	private static final String SOURCE = SytetixLoginStateMachineContext.class.getSimpleName();

	/**
	 * Transient, so if the context is serialized the owner is left out and must be set again
	 * through setOwner.
	 */
	private transient SytetixLoginStateMachine _owner;

	public SytetixLoginStateMachineContext(SytetixLoginStateMachine owner)
	{
		// New contexts start in AuthenticationMap.Offline. The constructor does not run that
		// state's Entry; call enterStartState for that.
		super(AuthenticationMap.Offline);
		_owner = owner;
	}

	public SytetixLoginStateMachineContext(SytetixLoginStateMachine owner, SytetixLoginStateMachineState initState)
	{
		super(initState);
		_owner = owner;
	}

	/**
	 * Runs Entry of whatever state the context currently holds. Call it once after construction,
	 * before firing events.
	 */
	public void enterStartState()
	{
		getState().Entry(this);
	}

	/**
	 * Every event method follows this pattern. _transition carries the event name only while the
	 * state handles it and is reset on normal return. If the handler throws, the reset is skipped
	 * and the name stays set.
	 */
	public void AuthenticateUser()
	{
		_transition = "AuthenticateUser";
		getState().AuthenticateUser(this);
		_transition = "";
		return;
	}

	public void AuthenticationFailed()
	{
		_transition = "AuthenticationFailed";
		getState().AuthenticationFailed(this);
		_transition = "";
		return;
	}

	public void AuthenticationPassed()
	{
		_transition = "AuthenticationPassed";
		getState().AuthenticationPassed(this);
		_transition = "";
		return;
	}

	public void BuildingsFetched()
	{
		_transition = "BuildingsFetched";
		getState().BuildingsFetched(this);
		_transition = "";
		return;
	}

	public void CancelLoginSequence()
	{
		_transition = "CancelLoginSequence";
		getState().CancelLoginSequence(this);
		_transition = "";
		return;
	}

	public void CheckSID()
	{
		_transition = "CheckSID";
		getState().CheckSID(this);
		_transition = "";
		return;
	}

	public void CleanPersistantData()
	{
		_transition = "CleanPersistantData";
		getState().CleanPersistantData(this);
		_transition = "";
		return;
	}

	public void Connect()
	{
		_transition = "Connect";
		getState().Connect(this);
		_transition = "";
		return;
	}

	public void ConnectionFailure()
	{
		_transition = "ConnectionFailure";
		getState().ConnectionFailure(this);
		_transition = "";
		return;
	}

	public void DataCleaned()
	{
		_transition = "DataCleaned";
		getState().DataCleaned(this);
		_transition = "";
		return;
	}

	public void DeviceRegistrationError()
	{
		_transition = "DeviceRegistrationError";
		getState().DeviceRegistrationError(this);
		_transition = "";
		return;
	}

	public void DeviceRegistrationSuccess()
	{
		_transition = "DeviceRegistrationSuccess";
		getState().DeviceRegistrationSuccess(this);
		_transition = "";
		return;
	}

	public void DeviceSwitched()
	{
		_transition = "DeviceSwitched";
		getState().DeviceSwitched(this);
		_transition = "";
		return;
	}

	public void FailSID()
	{
		_transition = "FailSID";
		getState().FailSID(this);
		_transition = "";
		return;
	}

	public void FailedBuildingsFetch()
	{
		_transition = "FailedBuildingsFetch";
		getState().FailedBuildingsFetch(this);
		_transition = "";
		return;
	}

	public void FailedHierarchyFetch()
	{
		_transition = "FailedHierarchyFetch";
		getState().FailedHierarchyFetch(this);
		_transition = "";
		return;
	}

	public void FailedPrivateDataFetch()
	{
		_transition = "FailedPrivateDataFetch";
		getState().FailedPrivateDataFetch(this);
		_transition = "";
		return;
	}

	public void FailedProcessingFavorites()
	{
		_transition = "FailedProcessingFavorites";
		getState().FailedProcessingFavorites(this);
		_transition = "";
		return;
	}

	public void FailedUnitsFetch()
	{
		_transition = "FailedUnitsFetch";
		getState().FailedUnitsFetch(this);
		_transition = "";
		return;
	}

	public void FailedUserDetailsFetch()
	{
		_transition = "FailedUserDetailsFetch";
		getState().FailedUserDetailsFetch(this);
		_transition = "";
		return;
	}

	public void FailedUserUnitDetailsFetch()
	{
		_transition = "FailedUserUnitDetailsFetch";
		getState().FailedUserUnitDetailsFetch(this);
		_transition = "";
		return;
	}

	public void FetchBuildings()
	{
		_transition = "FetchBuildings";
		getState().FetchBuildings(this);
		_transition = "";
		return;
	}

	public void FetchDirectoryHierarchy()
	{
		_transition = "FetchDirectoryHierarchy";
		getState().FetchDirectoryHierarchy(this);
		_transition = "";
		return;
	}

	public void FetchUnits()
	{
		_transition = "FetchUnits";
		getState().FetchUnits(this);
		_transition = "";
		return;
	}

	public void FetchUserDetails()
	{
		_transition = "FetchUserDetails";
		getState().FetchUserDetails(this);
		_transition = "";
		return;
	}

	public void FetchUserUnitDetails()
	{
		_transition = "FetchUserUnitDetails";
		getState().FetchUserUnitDetails(this);
		_transition = "";
		return;
	}

	public void HierarchyFetched()
	{
		_transition = "HierarchyFetched";
		getState().HierarchyFetched(this);
		_transition = "";
		return;
	}

	public void IgnoreQuickMessageFailure()
	{
		_transition = "IgnoreQuickMessageFailure";
		getState().IgnoreQuickMessageFailure(this);
		_transition = "";
		return;
	}

	public void IgnoreSIDCheck()
	{
		_transition = "IgnoreSIDCheck";
		getState().IgnoreSIDCheck(this);
		_transition = "";
		return;
	}

	public void LoadPrivateData()
	{
		_transition = "LoadPrivateData";
		getState().LoadPrivateData(this);
		_transition = "";
		return;
	}

	public void LoginWithUsernameAndPassword()
	{
		_transition = "LoginWithUsernameAndPassword";
		getState().LoginWithUsernameAndPassword(this);
		_transition = "";
		return;
	}

	public void LogoutError()
	{
		_transition = "LogoutError";
		getState().LogoutError(this);
		_transition = "";
		return;
	}

	public void LogoutSuccess()
	{
		_transition = "LogoutSuccess";
		getState().LogoutSuccess(this);
		_transition = "";
		return;
	}

	public void LogoutUser()
	{
		_transition = "LogoutUser";
		getState().LogoutUser(this);
		_transition = "";
		return;
	}

	public void LostInternetConnection()
	{
		_transition = "LostInternetConnection";
		getState().LostInternetConnection(this);
		_transition = "";
		return;
	}

	public void MoveUserBackToDisconnected()
	{
		_transition = "MoveUserBackToDisconnected";
		getState().MoveUserBackToDisconnected(this);
		_transition = "";
		return;
	}

	public void MoveUserOnline()
	{
		_transition = "MoveUserOnline";
		getState().MoveUserOnline(this);
		_transition = "";
		return;
	}

	public void PassSID()
	{
		_transition = "PassSID";
		getState().PassSID(this);
		_transition = "";
		return;
	}

	public void PrivateDataFetched()
	{
		_transition = "PrivateDataFetched";
		getState().PrivateDataFetched(this);
		_transition = "";
		return;
	}

	public void ProcessFavorites()
	{
		_transition = "ProcessFavorites";
		getState().ProcessFavorites(this);
		_transition = "";
		return;
	}

	public void ProcessQuickContacts()
	{
		_transition = "ProcessQuickContacts";
		getState().ProcessQuickContacts(this);
		_transition = "";
		return;
	}

	public void ProcessRosterResponse()
	{
		_transition = "ProcessRosterResponse";
		getState().ProcessRosterResponse(this);
		_transition = "";
		return;
	}

	public void ProcessServerFeatures()
	{
		_transition = "ProcessServerFeatures";
		getState().ProcessServerFeatures(this);
		_transition = "";
		return;
	}

	public void ProcessedFavorites()
	{
		_transition = "ProcessedFavorites";
		getState().ProcessedFavorites(this);
		_transition = "";
		return;
	}

	public void QuickMessagesFailed()
	{
		_transition = "QuickMessagesFailed";
		getState().QuickMessagesFailed(this);
		_transition = "";
		return;
	}

	public void QuickMessagesSuccess()
	{
		_transition = "QuickMessagesSuccess";
		getState().QuickMessagesSuccess(this);
		_transition = "";
		return;
	}

	public void RegainedInternet()
	{
		_transition = "RegainedInternet";
		getState().RegainedInternet(this);
		_transition = "";
		return;
	}

	public void RegisterDevice()
	{
		_transition = "RegisterDevice";
		getState().RegisterDevice(this);
		_transition = "";
		return;
	}

	public void RequestQuickMessages()
	{
		_transition = "RequestQuickMessages";
		getState().RequestQuickMessages(this);
		_transition = "";
		return;
	}

	public void RequestRoster()
	{
		_transition = "RequestRoster";
		getState().RequestRoster(this);
		_transition = "";
		return;
	}

	public void RequestServerFeatures()
	{
		_transition = "RequestServerFeatures";
		getState().RequestServerFeatures(this);
		_transition = "";
		return;
	}

	public void SocketConnected()
	{
		_transition = "SocketConnected";
		getState().SocketConnected(this);
		_transition = "";
		return;
	}

	public void SocketWasDisconnected()
	{
		_transition = "SocketWasDisconnected";
		getState().SocketWasDisconnected(this);
		_transition = "";
		return;
	}

	public void TakeUserOffline()
	{
		_transition = "TakeUserOffline";
		getState().TakeUserOffline(this);
		_transition = "";
		return;
	}

	public void Timeout()
	{
		_transition = "Timeout";
		getState().Timeout(this);
		_transition = "";
		return;
	}

	public void UnitsFetched()
	{
		_transition = "UnitsFetched";
		getState().UnitsFetched(this);
		_transition = "";
		return;
	}

	public void UserDetailsFetched()
	{
		_transition = "UserDetailsFetched";
		getState().UserDetailsFetched(this);
		_transition = "";
		return;
	}

	public void UserIsDisconnected()
	{
		_transition = "UserIsDisconnected";
		getState().UserIsDisconnected(this);
		_transition = "";
		return;
	}

	public void UserUnitDetailsFetched()
	{
		_transition = "UserUnitDetailsFetched";
		getState().UserUnitDetailsFetched(this);
		_transition = "";
		return;
	}

	/**
	 * Throws rather than returning null. _state is null while a transition action runs (see
	 * Processed_Favorites.RequestRoster), so an event fired from inside such an action fails here.
	 */
	public SytetixLoginStateMachineState getState() throws StateUndefinedException
	{
		if (_state == null)
		{
			throw new StateUndefinedException();
		}
		return (SytetixLoginStateMachineState) _state;
	}

	protected SytetixLoginStateMachine getOwner()
	{
		return _owner;
	}

	/**
	 * Rejects null here, though the constructors store whatever owner they are given.
	 */
	public void setOwner(SytetixLoginStateMachine owner)
	{
		if (owner == null)
		{
			throw new NullPointerException("null owner");
		}
		_owner = owner;
	}

	/**
	 * Singleton states of this map. Each state is one shared instance with no per-context data, so
	 * the same objects serve every context. Ids 0 and 1 are the real states; Default uses -1.
	 */
	abstract static class WaitingMap
	{
		public static final WaitingMap_Waiting_For_Internet Waiting_For_Internet = new WaitingMap_Waiting_For_Internet("WaitingMap.Waiting_For_Internet", 0);
		public static final WaitingMap_Regained_Internet Regained_Internet = new WaitingMap_Regained_Internet("WaitingMap.Regained_Internet", 1);
		private static final WaitingMap_Default Default = new WaitingMap_Default("WaitingMap.Default", -1);
	}

	/**
	 * Base for this map's states. Events a state does not override fall through to
	 * SytetixLoginStateMachineState.
	 */
	protected static class WaitingMap_Default extends SytetixLoginStateMachineState
	{
		protected WaitingMap_Default(String name, int id)
		{
			super(name, id);
		}
	}

	static final class WaitingMap_Waiting_For_Internet extends SytetixLoginStateMachineContext.WaitingMap_Default
	{
		private WaitingMap_Waiting_For_Internet(String name, int id)
		{
			super(name, id);
		}

		/**
		 * A plain transition with no action. Exit runs while the old state is still current, and
		 * Entry runs only after setState, so each hook sees its own state.
		 */
		protected void RegainedInternet(SytetixLoginStateMachineContext context)
		{
			if (context.getDebugFlag() == true)
			{
				Logger.debug(SOURCE,"LEAVING STATE   : WaitingMap.Waiting_For_Internet");
			}
			if (context.getDebugFlag() == true)
			{
				Logger.debug(SOURCE,"BEFORE EXIT     : WaitingMap.Waiting_For_Internet.Exit(context)");
			}
			// The current state here is this state, so this runs its own Exit.
			context.getState().Exit(context);
			if (context.getDebugFlag() == true)
			{
				Logger.debug(SOURCE,"AFTER EXIT      : WaitingMap.Waiting_For_Internet.Exit(context)");
			}
			if (context.getDebugFlag() == true)
			{
				Logger.debug(SOURCE,"ENTER TRANSITION: WaitingMap.Waiting_For_Internet.RegainedInternet()");
			}

			if (context.getDebugFlag() == true)
			{
				Logger.debug(SOURCE,"EXIT TRANSITION : WaitingMap.Waiting_For_Internet.RegainedInternet()");
			}
			// The transition sets no state between Exit and setState, so nothing runs in that gap.
			context.setState(WaitingMap.Regained_Internet);
			if (context.getDebugFlag() == true)
			{
				Logger.debug(SOURCE,"BEFORE ENTRY    : WaitingMap.Regained_Internet.Entry(context)");
			}
			context.getState().Entry(context);
			if (context.getDebugFlag() == true)
			{
				Logger.debug(SOURCE,"AFTER ENTRY     : WaitingMap.Regained_Internet.Entry(context)");
			}
			return;
		}
	}

	private static final class WaitingMap_Regained_Internet extends WaitingMap_Default
	{
		private WaitingMap_Regained_Internet(String name, int id)
		{
			super(name, id);
		}

		/**
		 * Goes back to waiting. Repeated losses and regains just toggle between these two states.
		 */
		protected void LostInternetConnection(SytetixLoginStateMachineContext context)
		{
			if (context.getDebugFlag() == true)
			{
				Logger.debug(SOURCE,"LEAVING STATE   : WaitingMap.Regained_Internet");
			}
			if (context.getDebugFlag() == true)
			{
				Logger.debug(SOURCE,"BEFORE EXIT     : WaitingMap.Regained_Internet.Exit(context)");
			}
			context.getState().Exit(context);
			if (context.getDebugFlag() == true)
			{
				Logger.debug(SOURCE,"AFTER EXIT      : WaitingMap.Regained_Internet.Exit(context)");
			}
			if (context.getDebugFlag() == true)
			{
				Logger.debug(SOURCE,"ENTER TRANSITION: WaitingMap.Regained_Internet.LostInternetConnection()");
			}
			if (context.getDebugFlag() == true)
			{
				Logger.debug(SOURCE,"EXIT TRANSITION : WaitingMap.Regained_Internet.LostInternetConnection()");
			}
			context.setState(WaitingMap.Waiting_For_Internet);
			if (context.getDebugFlag() == true)
			{
				Logger.debug(SOURCE,"BEFORE ENTRY    : WaitingMap.Waiting_For_Internet.Entry(context)");
			}
			context.getState().Entry(context);
			if (context.getDebugFlag() == true)
			{
				Logger.debug(SOURCE,"AFTER ENTRY     : WaitingMap.Waiting_For_Internet.Entry(context)");
			}
			return;
		}

		/**
		 * Leaves WaitingMap for AuthenticationMap.Disconnected, so later events are handled by
		 * that map's states.
		 */
		protected void MoveUserBackToDisconnected(SytetixLoginStateMachineContext context)
		{
			if (context.getDebugFlag() == true)
			{
				Logger.debug(SOURCE,"LEAVING STATE   : WaitingMap.Regained_Internet");
			}
			if (context.getDebugFlag() == true)
			{
				Logger.debug(SOURCE,"BEFORE EXIT     : WaitingMap.Regained_Internet.Exit(context)");
			}
			context.getState().Exit(context);
			if (context.getDebugFlag() == true)
			{
				Logger.debug(SOURCE,"AFTER EXIT      : WaitingMap.Regained_Internet.Exit(context)");
			}
			if (context.getDebugFlag() == true)
			{
				Logger.debug(SOURCE,"ENTER TRANSITION: WaitingMap.Regained_Internet.MoveUserBackToDisconnected()");
			}
			if (context.getDebugFlag() == true)
			{
				Logger.debug(SOURCE,"EXIT TRANSITION : WaitingMap.Regained_Internet.MoveUserBackToDisconnected()");
			}
			context.setState(AuthenticationMap.Disconnected);
			if (context.getDebugFlag() == true)
			{
				Logger.debug(SOURCE,"BEFORE ENTRY    : AuthenticationMap.Disconnected.Entry(context)");
			}
			context.getState().Entry(context);
			if (context.getDebugFlag() == true)
			{
				Logger.debug(SOURCE,"AFTER ENTRY     : AuthenticationMap.Disconnected.Entry(context)");
			}
			return;
		}
	}

	protected static class DirectoryFetchMap_Default extends SytetixLoginStateMachineState
	{
		protected DirectoryFetchMap_Default(String name, int id)
		{
			super(name, id);
		}
	}

	/**
	 * State reached after favorites are processed. From here the login either goes on to the
	 * roster request or drops offline when the socket closes.
	 */
	private static final class DirectoryFetchMap_Processed_Favorites extends DirectoryFetchMap_Default
	{
		private DirectoryFetchMap_Processed_Favorites(String name, int id)
		{
			super(name, id);
		}

		/**
		 * Unlike the plain transitions, this one runs an owner action between Exit and the new
		 * state.
		 */
		protected void RequestRoster(SytetixLoginStateMachineContext context)
		{
			// Fetched before Exit so the action uses the same owner even if Exit changes the
			// context.
			SytetixLoginStateMachine ctxt = context.getOwner();
			if (context.getDebugFlag() == true)
			{
				Logger.debug(SOURCE,"LEAVING STATE   : DirectoryFetchMap.Processed_Favorites");
			}
			if (context.getDebugFlag() == true)
			{
				Logger.debug(SOURCE,"BEFORE EXIT     : DirectoryFetchMap.Processed_Favorites.Exit(context)");
			}
			context.getState().Exit(context);
			if (context.getDebugFlag() == true)
			{
				Logger.debug(SOURCE,"AFTER EXIT      : DirectoryFetchMap.Processed_Favorites.Exit(context)");
			}
			if (context.getDebugFlag() == true)
			{
				Logger.debug(SOURCE,"ENTER TRANSITION: DirectoryFetchMap.Processed_Favorites.RequestRoster()");
			}
			// Clears the state while requestRoster runs. Any event the owner fires from inside
			// that call hits a null state and getState throws.
			context.clearState();
			try
			{
				ctxt.requestRoster();
			}
			finally
			{
				if (context.getDebugFlag() == true)
				{
					Logger.debug(SOURCE,"EXIT TRANSITION : DirectoryFetchMap.Processed_Favorites.RequestRoster()");
				}
				context.setState(XmppLoginMap.Requesting_Roster);
				if (context.getDebugFlag() == true)
				{
					Logger.debug(SOURCE,"BEFORE ENTRY    : XmppLoginMap.Requesting_Roster.Entry(context)");
				}
				context.getState().Entry(context);
				if (context.getDebugFlag() == true)
				{
					Logger.debug(SOURCE,"AFTER ENTRY     : XmppLoginMap.Requesting_Roster.Entry(context)");
				}
			}
			return;
		}

		/**
		 * A lost socket here sends the login back to Offline, the same state new contexts start
		 * in, instead of to a waiting state.
		 */
		protected void SocketWasDisconnected(SytetixLoginStateMachineContext context)
		{
			if (context.getDebugFlag() == true)
			{
				Logger.debug(SOURCE,"LEAVING STATE   : DirectoryFetchMap.Processed_Favorites");
			}
			if (context.getDebugFlag() == true)
			{
				Logger.debug(SOURCE,"BEFORE EXIT     : DirectoryFetchMap.Processed_Favorites.Exit(context)");
			}
			context.getState().Exit(context);
			if (context.getDebugFlag() == true)
			{
				Logger.debug(SOURCE,"AFTER EXIT      : DirectoryFetchMap.Processed_Favorites.Exit(context)");
			}
			if (context.getDebugFlag() == true)
			{
				Logger.debug(SOURCE,"ENTER TRANSITION: DirectoryFetchMap.Processed_Favorites.SocketWasDisconnected()");
			}
			if (context.getDebugFlag() == true)
			{
				Logger.debug(SOURCE,"EXIT TRANSITION : DirectoryFetchMap.Processed_Favorites.SocketWasDisconnected()");
			}
			// Offline's Entry runs below, so whatever it does on a fresh start also happens after
			// this disconnect.
			context.setState(AuthenticationMap.Offline);
			if (context.getDebugFlag() == true)
			{
				Logger.debug(SOURCE,"BEFORE ENTRY    : AuthenticationMap.Offline.Entry(context)");
			}
			context.getState().Entry(context);
			if (context.getDebugFlag() == true)
			{
				Logger.debug(SOURCE,"AFTER ENTRY     : AuthenticationMap.Offline.Entry(context)");
			}
			return;
		}
	}

}
