/*
 * Drives the client's login, directory load, logout and reconnect sequence as a set of singleton
 * state objects grouped into four maps: AuthenticationMap, XmppLoginMap, DirectoryFetchMap and
 * WaitingMap. A caller fires an event through one of the context's public methods, which records
 * the event name in mTransition and forwards to the current state's handler. The handler checks
 * guards on the owner, runs the old state's Exit, optionally clears the state while it calls an
 * owner action, then sets the new state and runs that state's Entry. A new context starts in
 * AuthenticationMap.Offline, or in a given state, and enterStartState must then be called once to
 * run that state's Entry. An event a state does not handle reaches Default, which throws
 * TransitionUndefinedException unless the state overrides Default.
 */
package com.sytetix.service.statemachine;

import com.sytetix.library.logging.Logger;

import statemap.FSMContext;
import statemap.StateUndefinedException;
import statemap.State;
import statemap.TransitionUndefinedException;

/**
 * The nested state classes declare no fields, and each state is one static instance shared by
 * every context in the process. Only the context carries per-login data: mState and mTransition
 * from FSMContext, plus the owner reference. Anything a handler must remember between events
 * therefore lives in the owner, which also supplies every guard used here, such as
 * hasValidInternetConnection, isUserLoggedOn, hasUserSid, isSytetixMeClient and
 * hasValidUsernameAndPassword, and every action a transition or Entry performs.
 */
public class SytetixLoginStateMachineContext extends FSMContext
{
	
	/**
	 * Tag passed to Logger.debug by every debug line in the state classes. Because it is the outer
	 * class's simple name, all four maps log under one tag, and the message text carries the map
	 * and state name, for example "BEFORE ENTRY    : AuthenticationMap.Offline.Entry(context)".
	 */
	private static final String SOURCE = SytetixLoginStateMachineContext.class.getSimpleName();

	/**
	 * Receiver of every guard, action and Entry call that the state handlers make through
	 * getOwner. Handlers dereference it without a null check, so it must be set before the first
	 * event. Being transient, it is skipped if the context is serialized, and setOwner must then
	 * supply it again before any further event is fired.
	 */
	private transient SytetixLoginStateMachine _owner;

	/**
	 * Installs AuthenticationMap.Offline as the current state without running Offline's Entry. The
	 * caller must follow with enterStartState so that Offline's Entry runs resetInternetStatus and
	 * then checkIfUserWasOnline on this owner. The owner is stored as given, with no null check.
	 */
	public SytetixLoginStateMachineContext(SytetixLoginStateMachine owner)
	{
		super(AuthenticationMap.Offline);
		_owner = owner;
	}

	/**
	 * Lets a caller begin in any state object from the four maps, for example
	 * AuthenticationMap.Disconnected. As with the other constructor, no Entry runs here. A later
	 * enterStartState runs initState's Entry, which for Disconnected would call
	 * checkInternetConnection on the owner.
	 */
	public SytetixLoginStateMachineContext(SytetixLoginStateMachine owner, SytetixLoginStateMachineState initState)
	{
		super(initState);
		_owner = owner;
	}

	/**
	 * Runs Entry on whichever state the constructor installed; call it once before the first
	 * event. A second call repeats that Entry, so from Offline the owner would see
	 * resetInternetStatus and checkIfUserWasOnline twice. mTransition is not set here, so any
	 * exception raised by the Entry reports no event name.
	 */
	public void enterStartState()
	{
		getState().Entry(this);
	}

	/**
	 * Every event method follows this pattern. mTransition carries the event name only while the
	 * state handles it and is reset on normal return. If the handler throws, the reset is skipped
	 * and the name stays set.
	 */
	public void AuthenticateUser()
	{
		mTransition = "AuthenticateUser";
		// Only AuthenticationMap.Connected handles AuthenticateUser; it calls authenticateUser and
		// moves to Authenticating_User. In any other state the base handler calls Default. Offline
		// and Disconnected log the event and ignore it; Authenticated, Valid_SID and Connecting
		// run their own Default transitions; every other state throws TransitionUndefinedException
		// naming the state and this event. The same fallback rule applies to every event method
		// below.
		getState().AuthenticateUser(this);
		mTransition = "";
		return;
	}

	public void AuthenticationFailed()
	{
		mTransition = "AuthenticationFailed";
		// Only Authenticating_User handles this event. It moves to Authentication_Failed, whose
		// Entry clears the password and then notifies the user. Fired in Connected, for example,
		// the event throws TransitionUndefinedException, because Connected keeps the base Default.
		getState().AuthenticationFailed(this);
		mTransition = "";
		return;
	}

	public void AuthenticationPassed()
	{
		mTransition = "AuthenticationPassed";
		// Only Authenticating_User handles this event. It moves to Authenticated, whose Entry
		// calls clearOldUserDataAsynchronously, restoreUserContact and checkETags in that order.
		// An AuthenticationPassed that arrives after a Timeout has already moved the machine to
		// Disconnected is swallowed by Disconnected's Default.
		getState().AuthenticationPassed(this);
		mTransition = "";
		return;
	}

	public void BuildingsFetched()
	{
		mTransition = "BuildingsFetched";
		// Only Fetching_Buildings handles this event. It moves to Fetched_Buildings, whose Entry
		// calls processBuildings. No other DirectoryFetchMap state overrides Default, so a
		// duplicate BuildingsFetched that arrives after the move throws
		// TransitionUndefinedException.
		getState().BuildingsFetched(this);
		mTransition = "";
		return;
	}

	public void CancelLoginSequence()
	{
		mTransition = "CancelLoginSequence";
		// Authentication_Failed and Device_Registration_Failed handle this event. Both go straight
		// to Offline with no transition action. Offline then swallows a repeated cancel through
		// its Default.
		getState().CancelLoginSequence(this);
		mTransition = "";
		return;
	}

	public void CheckSID()
	{
		mTransition = "CheckSID";
		// Two states handle this event. Disconnected always calls validateSID and moves to
		// Validating_SID. Offline does the same only when hasUserSid is true; otherwise it calls
		// notifyUserOfSIDFailure and re-enters Offline, running Offline's Entry a second time.
		getState().CheckSID(this);
		mTransition = "";
		return;
	}

	public void CleanPersistantData()
	{
		mTransition = "CleanPersistantData";
		// Only Logged_Off handles this event. clearDatabase runs while the state is cleared, and
		// then Cleaning_Data is installed to wait for DataCleaned.
		getState().CleanPersistantData(this);
		mTransition = "";
		return;
	}

	public void Connect()
	{
		mTransition = "Connect";
		// Only Valid_SID handles Connect. With a valid internet connection it enters Connecting,
		// whose Entry calls connectToServerInternal. Without a connection it falls through to
		// Valid_SID's Default, which notifies the user and moves to Disconnected or Offline.
		getState().Connect(this);
		mTransition = "";
		return;
	}

	public void ConnectionFailure()
	{
		mTransition = "ConnectionFailure";
		// Only Connecting handles this event. It always calls notifyUserOfConnectionFailure, then
		// enters Disconnected if isUserLoggedOn is true and Offline otherwise.
		getState().ConnectionFailure(this);
		mTransition = "";
		return;
	}

	public void DataCleaned()
	{
		mTransition = "DataCleaned";
		// Only Cleaning_Data handles this event. It moves to Database_Cleaned, whose Entry calls
		// handleDatabaseCleaned.
		getState().DataCleaned(this);
		mTransition = "";
		return;
	}

	public void DeviceRegistrationError()
	{
		mTransition = "DeviceRegistrationError";
		// Only Registering_Device handles this event. It moves to Device_Registration_Failed,
		// whose Entry calls notifyUserDeviceRegistrationError; the machine then waits there for
		// CancelLoginSequence or a socket drop.
		getState().DeviceRegistrationError(this);
		mTransition = "";
		return;
	}

	public void DeviceRegistrationSuccess()
	{
		mTransition = "DeviceRegistrationSuccess";
		// Only Registering_Device handles this event. It moves to Device_Registered, whose Entry
		// calls checkETags; the machine then waits for RequestQuickMessages or RequestRoster.
		getState().DeviceRegistrationSuccess(this);
		mTransition = "";
		return;
	}

	public void DeviceSwitched()
	{
		mTransition = "DeviceSwitched";
		// Only Online handles this event. It moves to Device_Switched, whose Entry calls
		// handleDeviceSwitched. That state accepts only LogoutSuccess; any other event fired there
		// throws TransitionUndefinedException.
		getState().DeviceSwitched(this);
		mTransition = "";
		return;
	}

	public void FailSID()
	{
		mTransition = "FailSID";
		// Only Validating_SID handles this event. notifyUserOfSIDFailure runs, and the machine
		// enters Offline whatever isUserLoggedOn would return.
		getState().FailSID(this);
		mTransition = "";
		return;
	}

	public void FailedBuildingsFetch()
	{
		mTransition = "FailedBuildingsFetch";
		// Only Fetching_Buildings handles this event. It calls notifyUserOfBuildingsFetchError and
		// drops to Offline, which abandons the rest of the directory load.
		getState().FailedBuildingsFetch(this);
		mTransition = "";
		return;
	}

	public void FailedHierarchyFetch()
	{
		mTransition = "FailedHierarchyFetch";
		// Only Fetching_Hierarchy handles this event. It calls notifyUserOfHierarchyFetchError and
		// enters Offline.
		getState().FailedHierarchyFetch(this);
		mTransition = "";
		return;
	}

	public void FailedPrivateDataFetch()
	{
		mTransition = "FailedPrivateDataFetch";
		// Only Loading_PrivateData handles this event. It always calls
		// notifyUserOfPrivateDataFailure, then enters Disconnected when isUserLoggedOn is true and
		// Offline otherwise.
		getState().FailedPrivateDataFetch(this);
		mTransition = "";
		return;
	}

	public void FailedProcessingFavorites()
	{
		mTransition = "FailedProcessingFavorites";
		// Only Processing_Favorites handles this event. It calls notifyUserOfFavoritesError and
		// enters Offline.
		getState().FailedProcessingFavorites(this);
		mTransition = "";
		return;
	}

	public void FailedUnitsFetch()
	{
		mTransition = "FailedUnitsFetch";
		// Only Fetching_Units handles this event. It calls notifyUserOfUnitsFetchError and enters
		// Offline.
		getState().FailedUnitsFetch(this);
		mTransition = "";
		return;
	}

	public void FailedUserDetailsFetch()
	{
		mTransition = "FailedUserDetailsFetch";
		// Only Fetching_User_Details handles this event. It calls
		// notifyUserOfUserDetailsFetchError and enters Offline.
		getState().FailedUserDetailsFetch(this);
		mTransition = "";
		return;
	}

	public void FailedUserUnitDetailsFetch()
	{
		mTransition = "FailedUserUnitDetailsFetch";
		// Only Fetching_User_Unit_Details handles this event. It calls
		// notifyUserOfUserUnitDetailsFetchError and enters Offline.
		getState().FailedUserUnitDetailsFetch(this);
		mTransition = "";
		return;
	}

	public void FetchBuildings()
	{
		mTransition = "FetchBuildings";
		// Only Fetched_Hierarchy handles this event. It calls fetchBuildings while the state is
		// cleared, then enters Fetching_Buildings to wait for BuildingsFetched,
		// FailedBuildingsFetch, Timeout or a socket drop.
		getState().FetchBuildings(this);
		mTransition = "";
		return;
	}

	public void FetchDirectoryHierarchy()
	{
		mTransition = "FetchDirectoryHierarchy";
		// Only Processing_QuickContacts handles this event. fetchDirectoryHierarchy runs first,
		// and only afterwards is Fetching_Hierarchy entered, so that state's Entry call to
		// unsubscribeAll comes after the hierarchy request has been issued.
		getState().FetchDirectoryHierarchy(this);
		mTransition = "";
		return;
	}

	public void FetchUnits()
	{
		mTransition = "FetchUnits";
		// Fetched_Buildings and Fetched_Hierarchy handle this event; the second path skips the
		// buildings step. Both call fetchUnits and then enter Fetching_Units.
		getState().FetchUnits(this);
		mTransition = "";
		return;
	}

	public void FetchUserDetails()
	{
		mTransition = "FetchUserDetails";
		// Fetched_Units handles this event, and so does Processing_QuickContacts, which skips the
		// hierarchy, buildings and units steps. Both call fetchUserDetails and enter
		// Fetching_User_Details.
		getState().FetchUserDetails(this);
		mTransition = "";
		return;
	}

	public void FetchUserUnitDetails()
	{
		mTransition = "FetchUserUnitDetails";
		// Only Fetched_User_Details handles this event. It calls fetchUserUnitDetails and enters
		// Fetching_User_Unit_Details.
		getState().FetchUserUnitDetails(this);
		mTransition = "";
		return;
	}

	public void HierarchyFetched()
	{
		mTransition = "HierarchyFetched";
		// Only Fetching_Hierarchy handles this event. It moves to Fetched_Hierarchy, whose Entry
		// calls processHierarchyResponse.
		getState().HierarchyFetched(this);
		mTransition = "";
		return;
	}

	public void IgnoreQuickMessageFailure()
	{
		mTransition = "IgnoreQuickMessageFailure";
		// Only QuickMessages_Failed handles this event. It moves to QuickMessages_Fetched, so the
		// login continues with LoadPrivateData exactly as if the quick messages had arrived.
		getState().IgnoreQuickMessageFailure(this);
		mTransition = "";
		return;
	}

	public void IgnoreSIDCheck()
	{
		mTransition = "IgnoreSIDCheck";
		// Two states handle this event. Disconnected always moves to Valid_SID; Offline does so
		// only for a SytetixMe client. Either way validateSID is never called, and Valid_SID's
		// Entry runs handleValidSIDResponse directly.
		getState().IgnoreSIDCheck(this);
		mTransition = "";
		return;
	}

	public void LoadPrivateData()
	{
		mTransition = "LoadPrivateData";
		// Only QuickMessages_Fetched handles this event. It calls loadPrivateData and enters
		// Loading_PrivateData.
		getState().LoadPrivateData(this);
		mTransition = "";
		return;
	}

	public void LoginWithUsernameAndPassword()
	{
		mTransition = "LoginWithUsernameAndPassword";
		// Only Offline handles this event. With hasValidUsernameAndPassword true it enters
		// Connecting, whose Entry calls connectToServerInternal. Otherwise Offline's Default only
		// logs, the machine stays Offline, and the caller gets no exception.
		getState().LoginWithUsernameAndPassword(this);
		mTransition = "";
		return;
	}

	public void LogoutError()
	{
		mTransition = "LogoutError";
		// Only Logging_Off handles this event. notifyUserLogoutError runs and Online is entered
		// again, so Online's Entry sends the initial presence and the logged-in notification a
		// second time.
		getState().LogoutError(this);
		mTransition = "";
		return;
	}

	public void LogoutSuccess()
	{
		mTransition = "LogoutSuccess";
		// Logging_Off and Device_Switched handle this event. Both move to Logged_Off, whose Entry
		// calls cleanUserData.
		getState().LogoutSuccess(this);
		mTransition = "";
		return;
	}

	public void LogoutUser()
	{
		mTransition = "LogoutUser";
		// Only Online handles this event. With an internet connection it calls logoutFromServer
		// and enters Logging_Off. Without one, Online has no Default of its own, so the base
		// Default throws TransitionUndefinedException back to this caller.
		getState().LogoutUser(this);
		mTransition = "";
		return;
	}

	public void LostInternetConnection()
	{
		mTransition = "LostInternetConnection";
		// Disconnected and Regained_Internet handle this event. Disconnected enters
		// WaitingMap.Waiting_For_Internet, and Regained_Internet falls back to
		// Waiting_For_Internet.
		getState().LostInternetConnection(this);
		mTransition = "";
		return;
	}

	public void MoveUserBackToDisconnected()
	{
		mTransition = "MoveUserBackToDisconnected";
		// Only Regained_Internet handles this event. It returns to Disconnected, whose Entry calls
		// checkInternetConnection.
		getState().MoveUserBackToDisconnected(this);
		mTransition = "";
		return;
	}

	public void MoveUserOnline()
	{
		mTransition = "MoveUserOnline";
		// Only Roster_Fetched handles this event. It enters Online, whose Entry calls
		// sendInitialPresence and then sendLoggedInNotification.
		getState().MoveUserOnline(this);
		mTransition = "";
		return;
	}

	public void PassSID()
	{
		mTransition = "PassSID";
		// Only Validating_SID handles this event. It moves to Valid_SID, whose Entry calls
		// handleValidSIDResponse.
		getState().PassSID(this);
		mTransition = "";
		return;
	}

	public void PrivateDataFetched()
	{
		mTransition = "PrivateDataFetched";
		// Only Loading_PrivateData handles this event. It moves to Fetched_PrivateData, whose
		// Entry calls processPrivateData.
		getState().PrivateDataFetched(this);
		mTransition = "";
		return;
	}

	public void ProcessFavorites()
	{
		mTransition = "ProcessFavorites";
		// Only Fetched_User_Unit_Details handles this event. It enters Processing_Favorites, whose
		// Entry calls processFavorites.
		getState().ProcessFavorites(this);
		mTransition = "";
		return;
	}

	public void ProcessQuickContacts()
	{
		mTransition = "ProcessQuickContacts";
		// Only Fetched_PrivateData handles this event. It calls processQuickContacts and enters
		// Processing_QuickContacts.
		getState().ProcessQuickContacts(this);
		mTransition = "";
		return;
	}

	public void ProcessRosterResponse()
	{
		mTransition = "ProcessRosterResponse";
		// Only Requesting_Roster handles this event. It enters Roster_Fetched, whose Entry calls
		// processRosterResponse on the owner.
		getState().ProcessRosterResponse(this);
		mTransition = "";
		return;
	}

	public void ProcessServerFeatures()
	{
		mTransition = "ProcessServerFeatures";
		// Only Requesting_Features handles this event. It moves to Features_Recieved with no
		// action of its own.
		getState().ProcessServerFeatures(this);
		mTransition = "";
		return;
	}

	public void ProcessedFavorites()
	{
		mTransition = "ProcessedFavorites";
		// Only Processing_Favorites handles this event. It moves to Processed_Favorites, which
		// does no Entry work and waits for RequestRoster.
		getState().ProcessedFavorites(this);
		mTransition = "";
		return;
	}

	public void QuickMessagesFailed()
	{
		mTransition = "QuickMessagesFailed";
		// Only Requesting_QuickMessages handles this event. It enters QuickMessages_Failed, whose
		// Entry calls notifyUserQuickMessageFailure.
		getState().QuickMessagesFailed(this);
		mTransition = "";
		return;
	}

	public void QuickMessagesSuccess()
	{
		mTransition = "QuickMessagesSuccess";
		// Only Requesting_QuickMessages handles this event. It enters QuickMessages_Fetched, which
		// does no Entry work.
		getState().QuickMessagesSuccess(this);
		mTransition = "";
		return;
	}

	public void RegainedInternet()
	{
		mTransition = "RegainedInternet";
		// Only Waiting_For_Internet handles this event. It enters Regained_Internet. A second
		// RegainedInternet fired while already in Regained_Internet throws
		// TransitionUndefinedException.
		getState().RegainedInternet(this);
		mTransition = "";
		return;
	}

	public void RegisterDevice()
	{
		mTransition = "RegisterDevice";
		// Features_Recieved handles this event, and so does Authenticated, which skips the
		// server-features step. Both enter Registering_Device, whose Entry calls registerDevice.
		getState().RegisterDevice(this);
		mTransition = "";
		return;
	}

	public void RequestQuickMessages()
	{
		mTransition = "RequestQuickMessages";
		// Only Device_Registered handles this event. It calls requestQuickMessage and enters
		// Requesting_QuickMessages.
		getState().RequestQuickMessages(this);
		mTransition = "";
		return;
	}

	public void RequestRoster()
	{
		mTransition = "RequestRoster";
		// Authenticated, Device_Registered, Fetched_User_Unit_Details and Processed_Favorites
		// handle this event. Each calls requestRoster while the state is cleared and then enters
		// XmppLoginMap.Requesting_Roster.
		getState().RequestRoster(this);
		mTransition = "";
		return;
	}

	public void RequestServerFeatures()
	{
		mTransition = "RequestServerFeatures";
		// Only Authenticated handles this event. With an internet connection it calls
		// requestServerFeatures and enters Requesting_Features. Without one, Authenticated's
		// Default moves to Disconnected, or notifies the user and moves to Offline.
		getState().RequestServerFeatures(this);
		mTransition = "";
		return;
	}

	public void SocketConnected()
	{
		mTransition = "SocketConnected";
		// Only Connecting handles this event. It enters Connected, whose Entry calls
		// startConnectionMonitoring.
		getState().SocketConnected(this);
		mTransition = "";
		return;
	}

	public void SocketWasDisconnected()
	{
		mTransition = "SocketWasDisconnected";
		// Connected, Authenticating_User, Authenticated and every XmppLoginMap state except
		// Roster_Fetched go to Disconnected when isUserLoggedOn is true, and otherwise notify the
		// user and go to Offline; Connecting and Validating_SID add their own branches.
		// DirectoryFetchMap states go to Offline, while Online, Roster_Fetched and Logging_Off go
		// to Disconnected. Offline and Disconnected ignore it through Default, and Valid_SID
		// handles it in Default. In Logged_Off, Cleaning_Data, Database_Cleaned, Device_Switched,
		// Authentication_Failed and both WaitingMap states it throws TransitionUndefinedException.
		getState().SocketWasDisconnected(this);
		mTransition = "";
		return;
	}

	public void TakeUserOffline()
	{
		mTransition = "TakeUserOffline";
		// Only Database_Cleaned handles this event. It ends the logout chain in Offline, whose
		// Entry calls resetInternetStatus and checkIfUserWasOnline.
		getState().TakeUserOffline(this);
		mTransition = "";
		return;
	}

	public void Timeout()
	{
		mTransition = "Timeout";
		// The six DirectoryFetchMap fetching and processing states, Loading_PrivateData,
		// Connecting and Validating_SID handle this event by retrying in place while
		// hasValidInternetConnection is true. Authenticating_User handles it without ever
		// retrying. In a state with no Timeout handler, that state's Default decides what happens.
		getState().Timeout(this);
		mTransition = "";
		return;
	}

	public void UnitsFetched()
	{
		mTransition = "UnitsFetched";
		// Only Fetching_Units handles this event. It enters Fetched_Units, whose Entry calls
		// processUnits.
		getState().UnitsFetched(this);
		mTransition = "";
		return;
	}

	public void UserDetailsFetched()
	{
		mTransition = "UserDetailsFetched";
		// Only Fetching_User_Details handles this event. It enters Fetched_User_Details, whose
		// Entry calls processUserDetails.
		getState().UserDetailsFetched(this);
		mTransition = "";
		return;
	}

	public void UserIsDisconnected()
	{
		mTransition = "UserIsDisconnected";
		// Only Offline handles this event. It calls startConnectionMonitoring, restoreUserContact
		// and restorePresence in that order while the state is cleared, then enters Disconnected.
		getState().UserIsDisconnected(this);
		mTransition = "";
		return;
	}

	public void UserUnitDetailsFetched()
	{
		mTransition = "UserUnitDetailsFetched";
		// Only Fetching_User_Unit_Details handles this event. It enters Fetched_User_Unit_Details,
		// whose Entry calls processUserUnitDetails.
		getState().UserUnitDetailsFetched(this);
		mTransition = "";
		return;
	}

	/**
	 * Throws rather than returning null. mState is null while a transition action runs (see
	 * Processed_Favorites.RequestRoster), so an event fired from inside such an action fails here.
	 */
	public SytetixLoginStateMachineState getState() throws StateUndefinedException
	{
		if (mState == null)
		{
			throw new StateUndefinedException();
		}
		// The cast holds because every state object in this file extends
		// SytetixLoginStateMachineState, and setState is only ever given those objects.
		return (SytetixLoginStateMachineState) mState;
	}

	/**
	 * Handlers call this afresh on every event instead of keeping the owner, so an owner replaced
	 * through setOwner is used from the next event on.
	 */
	protected SytetixLoginStateMachine getOwner()
	{
		return _owner;
	}

	/**
	 * Replaces the owner for every later handler, for example after serialization has dropped the
	 * transient field. A null argument raises NullPointerException and leaves the current owner in
	 * place.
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
	 * Holds the two states used while the device has no internet. Disconnected's
	 * LostInternetConnection enters Waiting_For_Internet, and RegainedInternet moves on to
	 * Regained_Internet. From there, MoveUserBackToDisconnected returns to
	 * AuthenticationMap.Disconnected, or LostInternetConnection goes back to waiting.
	 */
	abstract static class WaitingMap
	{
		/**
		 * Ids start at 0 inside each map, so Waiting_For_Internet shares id 0 with
		 * AuthenticationMap.Offline, XmppLoginMap.Requesting_Features and
		 * DirectoryFetchMap.Fetching_Hierarchy. The name string, which carries the map prefix, is
		 * what tells them apart in logs and in Default's exception message.
		 */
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

	/**
	 * Parks the machine until connectivity returns. The class does no Entry or Exit work and
	 * handles only RegainedInternet. Any other event, including SocketWasDisconnected and Timeout,
	 * reaches the base Default and throws TransitionUndefinedException.
	 */
	static final class WaitingMap_Waiting_For_Internet extends SytetixLoginStateMachineContext.WaitingMap_Default
	{
		private WaitingMap_Waiting_For_Internet(String name, int id)
		{
			super(name, id);
		}

		/**
		 * A plain transition with no action, so the state is never cleared. Exit runs on this
		 * state, setState points at Regained_Internet, and that state's inherited empty Entry
		 * runs. The visible effect is the state change plus the debug lines.
		 */
		protected void RegainedInternet(SytetixLoginStateMachineContext context)
		{
			// getDebugFlag is checked before each log line, so with debugging off a transition
			// costs only the state calls. The messages follow the same order the code takes:
			// leaving, exit, transition, entry.
			if (context.getDebugFlag() == true)
			{
				Logger.debug(SOURCE,"LEAVING STATE   : WaitingMap.Waiting_For_Internet");
			}
			if (context.getDebugFlag() == true)
			{
				Logger.debug(SOURCE,"BEFORE EXIT     : WaitingMap.Waiting_For_Internet.Exit(context)");
			}
			// Exit is called through getState rather than on this object, so it reaches whatever
			// mState holds, which at this point is still the state being left. No state declared
			// in this file overrides Exit, so each such call currently runs the empty base method.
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
			// Changing state before the next line matters: getState then returns the new state, so
			// Regained_Internet's Entry runs, not this state's.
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

	/**
	 * Connectivity is back, but the machine has not resumed the login yet. The owner decides what
	 * follows, firing MoveUserBackToDisconnected to continue from Disconnected, or
	 * LostInternetConnection if the link drops again.
	 */
	private static final class WaitingMap_Regained_Internet extends WaitingMap_Default
	{
		private WaitingMap_Regained_Internet(String name, int id)
		{
			super(name, id);
		}

		/**
		 * Returns to Waiting_For_Internet with no action. As the link flaps, Waiting_For_Internet
		 * and Regained_Internet can alternate any number of times, each step running only the
		 * empty Exit and Entry.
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
		 * Crosses from WaitingMap back into AuthenticationMap. Entering Disconnected runs its
		 * Entry, which calls checkInternetConnection on the owner; Disconnected then waits for
		 * CheckSID, IgnoreSIDCheck or LostInternetConnection.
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


	/**
	 * The last DirectoryFetchMap state: favorites are done, and the machine waits for
	 * RequestRoster to hand over to XmppLoginMap.Requesting_Roster. The class has no Entry, so
	 * arriving here does nothing beyond the state change.
	 */
	private static final class DirectoryFetchMap_Processed_Favorites extends DirectoryFetchMap_Default
	{
		private DirectoryFetchMap_Processed_Favorites(String name, int id)
		{
			super(name, id);
		}

		/**
		 * A transition with an action. Exit runs first, then clearState empties mState while
		 * requestRoster runs. The finally block always installs Requesting_Roster and runs its
		 * Entry, even when requestRoster throws, and the exception then propagates to whoever
		 * fired RequestRoster.
		 */
		protected void RequestRoster(SytetixLoginStateMachineContext context)
		{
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
			// While the state is cleared, the next event the roster path expects,
			// ProcessRosterResponse, can only be handled once requestRoster has returned and
			// Requesting_Roster is current.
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
				// Because this runs in finally, a throwing requestRoster cannot leave mState null;
				// the machine ends in Requesting_Roster either way.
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
		 * Drops straight to Offline with no notification call, unlike the directory states from
		 * Fetching_User_Unit_Details back to Fetching_Hierarchy, which first call
		 * notifyUserOfConnectionFailure. Offline's Entry then runs resetInternetStatus and
		 * checkIfUserWasOnline.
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


    /**
     * Entered from Fetched_User_Unit_Details on ProcessFavorites. Entry starts processFavorites,
     * and the state then waits for ProcessedFavorites, FailedProcessingFavorites, a Timeout retry
     * or a socket drop.
     */
    private static final class DirectoryFetchMap_Processing_Favorites extends DirectoryFetchMap_Default {
        private DirectoryFetchMap_Processing_Favorites(String name, int id) {
            super(name, id);
        }

        /**
         * Runs on each real entry but not on a Timeout retry, because that handler restores the
         * state with setState alone. The retry therefore calls processFavorites itself.
         */
        @Override
        protected void Entry(SytetixLoginStateMachineContext context) {
            SytetixLoginStateMachine ctxt = context.getOwner();
            ctxt.processFavorites();
        }

        /**
         * Abandons the load. The notification runs while the state is cleared, and the finally
         * block makes sure Offline is installed and its Entry runs even if
         * notifyUserOfFavoritesError throws.
         */
        @Override
        protected void FailedProcessingFavorites(SytetixLoginStateMachineContext context) {
            SytetixLoginStateMachine ctxt = context.getOwner();
            {
                if (context.getDebugFlag()) {
                    Logger.debug(SOURCE, "LEAVING STATE   : DirectoryFetchMap.Processing_Favorites");
                }

                // Perform the 'exit' behavior for the current state.
                if (context.getDebugFlag()) {
                    Logger.debug(SOURCE, "BEFORE EXIT     : DirectoryFetchMap.Processing_Favorites.Exit(context)");
                }

                context.getState().Exit(context);

                if (context.getDebugFlag()) {
                    Logger.debug(SOURCE, "AFTER EXIT      : DirectoryFetchMap.Processing_Favorites.Exit(context)");
                }

                {
                    if (context.getDebugFlag()) {
                        Logger.debug(SOURCE, "ENTER TRANSITION: DirectoryFetchMap.Processing_Favorites.FailedProcessingFavorites()");
                    }

                    // From here until the finally block, getState throws StateUndefinedException,
                    // so the notification must not fire events on this context.
                    context.clearState();
                    try {
                        // Perform the transition action.
                        ctxt.notifyUserOfFavoritesError();
                    } finally {
                        if (context.getDebugFlag()) {
                            Logger.debug(SOURCE, "EXIT TRANSITION : DirectoryFetchMap.Processing_Favorites.FailedProcessingFavorites()");
                        }

                        // Change state.
                        context.setState(AuthenticationMap.Offline);

                        // Perform the 'entry' behavior for the current state.
                        if (context.getDebugFlag()) {
                            Logger.debug(SOURCE, "BEFORE ENTRY    : AuthenticationMap.Offline.Entry(context)");
                        }

                        context.getState().Entry(context);

                        if (context.getDebugFlag()) {
                            Logger.debug(SOURCE, "AFTER ENTRY     : AuthenticationMap.Offline.Entry(context)");
                        }
                    }
                }

                return;
            }
        }

        /**
         * A plain transition with no action and no clearState. Processed_Favorites has no Entry of
         * its own, so nothing runs on arrival, and progress depends on a later RequestRoster
         * event.
         */
        @Override
        protected void ProcessedFavorites(SytetixLoginStateMachineContext context) {
            if (context.getDebugFlag()) {
                Logger.debug(SOURCE, "LEAVING STATE   : DirectoryFetchMap.Processing_Favorites");
            }

            // Perform the 'exit' behavior for the current state.
            if (context.getDebugFlag()) {
                Logger.debug(SOURCE, "BEFORE EXIT     : DirectoryFetchMap.Processing_Favorites.Exit(context)");
            }

            context.getState().Exit(context);

            if (context.getDebugFlag()) {
                Logger.debug(SOURCE, "AFTER EXIT      : DirectoryFetchMap.Processing_Favorites.Exit(context)");
            }

            {
                if (context.getDebugFlag()) {
                    Logger.debug(SOURCE, "ENTER TRANSITION: DirectoryFetchMap.Processing_Favorites.ProcessedFavorites()");
                }

                if (context.getDebugFlag()) {
                    Logger.debug(SOURCE, "EXIT TRANSITION : DirectoryFetchMap.Processing_Favorites.ProcessedFavorites()");
                }

                // Change state.
                context.setState(DirectoryFetchMap.Processed_Favorites);

                // Perform the 'entry' behavior for the current state.
                if (context.getDebugFlag()) {
                    Logger.debug(SOURCE, "BEFORE ENTRY    : DirectoryFetchMap.Processed_Favorites.Entry(context)");
                }

                context.getState().Entry(context);

                if (context.getDebugFlag()) {
                    Logger.debug(SOURCE, "AFTER ENTRY     : DirectoryFetchMap.Processed_Favorites.Entry(context)");
                }
            }

            return;
        }

        /**
         * Goes to Offline without calling notifyUserOfConnectionFailure, so the only work done is
         * Offline's Entry.
         */
        @Override
        protected void SocketWasDisconnected(SytetixLoginStateMachineContext context) {
            if (context.getDebugFlag()) {
                Logger.debug(SOURCE, "LEAVING STATE   : DirectoryFetchMap.Processing_Favorites");
            }

            // Perform the 'exit' behavior for the current state.
            if (context.getDebugFlag()) {
                Logger.debug(SOURCE, "BEFORE EXIT     : DirectoryFetchMap.Processing_Favorites.Exit(context)");
            }

            context.getState().Exit(context);

            if (context.getDebugFlag()) {
                Logger.debug(SOURCE, "AFTER EXIT      : DirectoryFetchMap.Processing_Favorites.Exit(context)");
            }

            {
                if (context.getDebugFlag()) {
                    Logger.debug(SOURCE, "ENTER TRANSITION: DirectoryFetchMap.Processing_Favorites.SocketWasDisconnected()");
                }

                if (context.getDebugFlag()) {
                    Logger.debug(SOURCE, "EXIT TRANSITION : DirectoryFetchMap.Processing_Favorites.SocketWasDisconnected()");
                }

                // Change state.
                context.setState(AuthenticationMap.Offline);

                // Perform the 'entry' behavior for the current state.
                if (context.getDebugFlag()) {
                    Logger.debug(SOURCE, "BEFORE ENTRY    : AuthenticationMap.Offline.Entry(context)");
                }

                context.getState().Entry(context);

                if (context.getDebugFlag()) {
                    Logger.debug(SOURCE, "AFTER ENTRY     : AuthenticationMap.Offline.Entry(context)");
                }
            }

            return;
        }

        /**
         * An in-place retry: the state is saved, cleared while processFavorites runs again, and
         * restored in finally. Exit and Entry are both skipped, so Entry's own processFavorites
         * call is not repeated and the machine simply remains in Processing_Favorites, where
         * ProcessedFavorites is still accepted.
         */
        @Override
        protected void Timeout(SytetixLoginStateMachineContext context) {
            SytetixLoginStateMachine ctxt = context.getOwner();
            {
                if (context.getDebugFlag()) {
                    Logger.debug(SOURCE, "LEAVING STATE   : DirectoryFetchMap.Processing_Favorites");
                }

                // Retry only while connected; otherwise fall back to the default handling.
                if (ctxt.hasValidInternetConnection()) {
                    // Save the current state for restoration later.
                    SytetixLoginStateMachineState endState = context.getState();

                    {
                        if (context.getDebugFlag()) {
                            Logger.debug(SOURCE, "ENTER TRANSITION: DirectoryFetchMap.Processing_Favorites.Timeout()");
                        }

                        context.clearState();
                        try {
                            // Perform the transition action.
                            ctxt.processFavorites();
                        } finally {
                            if (context.getDebugFlag()) {
                                Logger.debug(SOURCE, "EXIT TRANSITION : DirectoryFetchMap.Processing_Favorites.Timeout()");
                            }

                            // Change state.
                            context.setState(endState);
                        }
                    }
                } else {
                    // Neither this class nor DirectoryFetchMap_Default overrides Default, so the
                    // base Timeout reaches the base Default and throws
                    // TransitionUndefinedException with the message "State:
                    // DirectoryFetchMap.Processing_Favorites, Transition: Timeout".
                    super.Timeout(context);
                    return;
                }

                return;
            }
        }
    }

    /**
     * Holds the user's unit details once fetched. Entry hands them to processUserUnitDetails, and
     * the owner then fires either ProcessFavorites to continue the directory load or RequestRoster
     * to skip favorites.
     */
    private static final class DirectoryFetchMap_Fetched_User_Unit_Details extends DirectoryFetchMap_Default {
        private DirectoryFetchMap_Fetched_User_Unit_Details(String name, int id) {
            super(name, id);
        }

        /**
         * Runs after setState, so unlike a transition action it sees a current state, and an event
         * fired from inside processUserUnitDetails is dispatched normally.
         */
        @Override
        protected void Entry(SytetixLoginStateMachineContext context) {
            SytetixLoginStateMachine ctxt = context.getOwner();
            ctxt.processUserUnitDetails();
        }

        /**
         * The transition itself runs no action. The favorites work starts in Processing_Favorites'
         * Entry, after setState, so processFavorites runs with the machine already in
         * Processing_Favorites.
         */
        @Override
        protected void ProcessFavorites(SytetixLoginStateMachineContext context) {
            if (context.getDebugFlag()) {
                Logger.debug(SOURCE, "LEAVING STATE   : DirectoryFetchMap.Fetched_User_Unit_Details");
            }

            // Perform the 'exit' behavior for the current state.
            if (context.getDebugFlag()) {
                Logger.debug(SOURCE, "BEFORE EXIT     : DirectoryFetchMap.Fetched_User_Unit_Details.Exit(context)");
            }

            context.getState().Exit(context);

            if (context.getDebugFlag()) {
                Logger.debug(SOURCE, "AFTER EXIT      : DirectoryFetchMap.Fetched_User_Unit_Details.Exit(context)");
            }

            {
                if (context.getDebugFlag()) {
                    Logger.debug(SOURCE, "ENTER TRANSITION: DirectoryFetchMap.Fetched_User_Unit_Details.ProcessFavorites()");
                }

                if (context.getDebugFlag()) {
                    Logger.debug(SOURCE, "EXIT TRANSITION : DirectoryFetchMap.Fetched_User_Unit_Details.ProcessFavorites()");
                }

                // Change state.
                context.setState(DirectoryFetchMap.Processing_Favorites);

                // Perform the 'entry' behavior for the current state.
                if (context.getDebugFlag()) {
                    Logger.debug(SOURCE, "BEFORE ENTRY    : DirectoryFetchMap.Processing_Favorites.Entry(context)");
                }

                context.getState().Entry(context);

                if (context.getDebugFlag()) {
                    Logger.debug(SOURCE, "AFTER ENTRY     : DirectoryFetchMap.Processing_Favorites.Entry(context)");
                }
            }

            return;
        }

        /**
         * Skips favorites: requestRoster runs while the state is cleared, and the machine lands in
         * XmppLoginMap.Requesting_Roster, the same target Processed_Favorites uses.
         */
        @Override
        protected void RequestRoster(SytetixLoginStateMachineContext context) {
            SytetixLoginStateMachine ctxt = context.getOwner();
            {
                if (context.getDebugFlag()) {
                    Logger.debug(SOURCE, "LEAVING STATE   : DirectoryFetchMap.Fetched_User_Unit_Details");
                }

                // Perform the 'exit' behavior for the current state.
                if (context.getDebugFlag()) {
                    Logger.debug(SOURCE, "BEFORE EXIT     : DirectoryFetchMap.Fetched_User_Unit_Details.Exit(context)");
                }

                context.getState().Exit(context);

                if (context.getDebugFlag()) {
                    Logger.debug(SOURCE, "AFTER EXIT      : DirectoryFetchMap.Fetched_User_Unit_Details.Exit(context)");
                }

                {
                    if (context.getDebugFlag()) {
                        Logger.debug(SOURCE, "ENTER TRANSITION: DirectoryFetchMap.Fetched_User_Unit_Details.RequestRoster()");
                    }

                    context.clearState();
                    try {
                        // Perform the transition action.
                        ctxt.requestRoster();
                    } finally {
                        if (context.getDebugFlag()) {
                            Logger.debug(SOURCE, "EXIT TRANSITION : DirectoryFetchMap.Fetched_User_Unit_Details.RequestRoster()");
                        }

                        // Change state.
                        context.setState(XmppLoginMap.Requesting_Roster);

                        // Perform the 'entry' behavior for the current state.
                        if (context.getDebugFlag()) {
                            Logger.debug(SOURCE, "BEFORE ENTRY    : XmppLoginMap.Requesting_Roster.Entry(context)");
                        }

                        context.getState().Entry(context);

                        if (context.getDebugFlag()) {
                            Logger.debug(SOURCE, "AFTER ENTRY     : XmppLoginMap.Requesting_Roster.Entry(context)");
                        }
                    }
                }

                return;
            }
        }

        /**
         * Goes to Offline without notifying the user, as Processing_Favorites and
         * Processed_Favorites also do.
         */
        @Override
        protected void SocketWasDisconnected(SytetixLoginStateMachineContext context) {
            if (context.getDebugFlag()) {
                Logger.debug(SOURCE, "LEAVING STATE   : DirectoryFetchMap.Fetched_User_Unit_Details");
            }

            // Perform the 'exit' behavior for the current state.
            if (context.getDebugFlag()) {
                Logger.debug(SOURCE, "BEFORE EXIT     : DirectoryFetchMap.Fetched_User_Unit_Details.Exit(context)");
            }

            context.getState().Exit(context);

            if (context.getDebugFlag()) {
                Logger.debug(SOURCE, "AFTER EXIT      : DirectoryFetchMap.Fetched_User_Unit_Details.Exit(context)");
            }

            {
                if (context.getDebugFlag()) {
                    Logger.debug(SOURCE, "ENTER TRANSITION: DirectoryFetchMap.Fetched_User_Unit_Details.SocketWasDisconnected()");
                }

                if (context.getDebugFlag()) {
                    Logger.debug(SOURCE, "EXIT TRANSITION : DirectoryFetchMap.Fetched_User_Unit_Details.SocketWasDisconnected()");
                }

                // Change state.
                context.setState(AuthenticationMap.Offline);

                // Perform the 'entry' behavior for the current state.
                if (context.getDebugFlag()) {
                    Logger.debug(SOURCE, "BEFORE ENTRY    : AuthenticationMap.Offline.Entry(context)");
                }

                context.getState().Entry(context);

                if (context.getDebugFlag()) {
                    Logger.debug(SOURCE, "AFTER ENTRY     : AuthenticationMap.Offline.Entry(context)");
                }
            }

            return;
        }
    }

    /**
     * Waits for the unit-details reply that Fetched_User_Details requested. The class has no
     * Entry: the fetch is issued as the action of the transition that led here, and again by
     * Timeout while a connection exists.
     */
    static final class DirectoryFetchMap_Fetching_User_Unit_Details extends DirectoryFetchMap_Default {
        private DirectoryFetchMap_Fetching_User_Unit_Details(String name, int id) {
            super(name, id);
        }

        /**
         * Notifies the user while the state is cleared, then installs Offline in finally, so even
         * a throwing notifyUserOfUserUnitDetailsFetchError leaves the machine Offline with
         * Offline's Entry already run.
         */
        @Override
        protected void FailedUserUnitDetailsFetch(SytetixLoginStateMachineContext context) {
            SytetixLoginStateMachine ctxt = context.getOwner();
            {
                if (context.getDebugFlag()) {
                    Logger.debug(SOURCE, "LEAVING STATE   : DirectoryFetchMap.Fetching_User_Unit_Details");
                }

                // Perform the 'exit' behavior for the current state.
                if (context.getDebugFlag()) {
                    Logger.debug(SOURCE, "BEFORE EXIT     : DirectoryFetchMap.Fetching_User_Unit_Details.Exit(context)");
                }

                context.getState().Exit(context);

                if (context.getDebugFlag()) {
                    Logger.debug(SOURCE, "AFTER EXIT      : DirectoryFetchMap.Fetching_User_Unit_Details.Exit(context)");
                }

                {
                    if (context.getDebugFlag()) {
                        Logger.debug(SOURCE, "ENTER TRANSITION: DirectoryFetchMap.Fetching_User_Unit_Details.FailedUserUnitDetailsFetch()");
                    }

                    context.clearState();
                    try {
                        // Perform the transition action.
                        ctxt.notifyUserOfUserUnitDetailsFetchError();
                    } finally {
                        if (context.getDebugFlag()) {
                            Logger.debug(SOURCE, "EXIT TRANSITION : DirectoryFetchMap.Fetching_User_Unit_Details.FailedUserUnitDetailsFetch()");
                        }

                        // Change state.
                        context.setState(AuthenticationMap.Offline);

                        // Perform the 'entry' behavior for the current state.
                        if (context.getDebugFlag()) {
                            Logger.debug(SOURCE, "BEFORE ENTRY    : AuthenticationMap.Offline.Entry(context)");
                        }

                        context.getState().Entry(context);

                        if (context.getDebugFlag()) {
                            Logger.debug(SOURCE, "AFTER ENTRY     : AuthenticationMap.Offline.Entry(context)");
                        }
                    }
                }

                return;
            }
        }

        /**
         * This state and every earlier directory state back to Fetching_Hierarchy call
         * notifyUserOfConnectionFailure before entering Offline. The directory states never move
         * to Disconnected, whatever isUserLoggedOn would return.
         */
        @Override
        protected void SocketWasDisconnected(SytetixLoginStateMachineContext context) {
            SytetixLoginStateMachine ctxt = context.getOwner();
            {
                if (context.getDebugFlag()) {
                    Logger.debug(SOURCE, "LEAVING STATE   : DirectoryFetchMap.Fetching_User_Unit_Details");
                }

                // Perform the 'exit' behavior for the current state.
                if (context.getDebugFlag()) {
                    Logger.debug(SOURCE, "BEFORE EXIT     : DirectoryFetchMap.Fetching_User_Unit_Details.Exit(context)");
                }

                context.getState().Exit(context);

                if (context.getDebugFlag()) {
                    Logger.debug(SOURCE, "AFTER EXIT      : DirectoryFetchMap.Fetching_User_Unit_Details.Exit(context)");
                }

                {
                    if (context.getDebugFlag()) {
                        Logger.debug(SOURCE, "ENTER TRANSITION: DirectoryFetchMap.Fetching_User_Unit_Details.SocketWasDisconnected()");
                    }

                    context.clearState();
                    try {
                        // Perform the transition action.
                        ctxt.notifyUserOfConnectionFailure();
                    } finally {
                        if (context.getDebugFlag()) {
                            Logger.debug(SOURCE, "EXIT TRANSITION : DirectoryFetchMap.Fetching_User_Unit_Details.SocketWasDisconnected()");
                        }

                        // Change state.
                        context.setState(AuthenticationMap.Offline);

                        // Perform the 'entry' behavior for the current state.
                        if (context.getDebugFlag()) {
                            Logger.debug(SOURCE, "BEFORE ENTRY    : AuthenticationMap.Offline.Entry(context)");
                        }

                        context.getState().Entry(context);

                        if (context.getDebugFlag()) {
                            Logger.debug(SOURCE, "AFTER ENTRY     : AuthenticationMap.Offline.Entry(context)");
                        }
                    }
                }

                return;
            }
        }

        /**
         * With a connection, fetchUserUnitDetails is sent again while the state is cleared, and
         * the same state object is restored afterwards without Exit or Entry. Without one, the
         * base Default throws TransitionUndefinedException, and that exception reaches whoever
         * fired Timeout.
         */
        @Override
        protected void Timeout(SytetixLoginStateMachineContext context) {
            SytetixLoginStateMachine ctxt = context.getOwner();
            {
                if (context.getDebugFlag()) {
                    Logger.debug(SOURCE, "LEAVING STATE   : DirectoryFetchMap.Fetching_User_Unit_Details");
                }

                // Retry only while connected; otherwise fall back to the default handling.
                if (ctxt.hasValidInternetConnection()) {
                    // Save the current state for restoration later.
                    SytetixLoginStateMachineState endState = context.getState();

                    {
                        if (context.getDebugFlag()) {
                            Logger.debug(SOURCE, "ENTER TRANSITION: DirectoryFetchMap.Fetching_User_Unit_Details.Timeout()");
                        }

                        context.clearState();
                        try {
                            // Perform the transition action.
                            ctxt.fetchUserUnitDetails();
                        } finally {
                            if (context.getDebugFlag()) {
                                Logger.debug(SOURCE, "EXIT TRANSITION : DirectoryFetchMap.Fetching_User_Unit_Details.Timeout()");
                            }

                            // Change state.
                            context.setState(endState);
                        }
                    }
                } else {
                    super.Timeout(context);
                    return;
                }

                return;
            }
        }

        /**
         * Moves to Fetched_User_Unit_Details. Its Entry calls processUserUnitDetails with the new
         * state already current, so an event fired from inside that call is dispatched normally,
         * unlike one fired from a transition action.
         */
        @Override
        protected void UserUnitDetailsFetched(SytetixLoginStateMachineContext context) {
            if (context.getDebugFlag()) {
                Logger.debug(SOURCE, "LEAVING STATE   : DirectoryFetchMap.Fetching_User_Unit_Details");
            }

            // Perform the 'exit' behavior for the current state.
            if (context.getDebugFlag()) {
                Logger.debug(SOURCE, "BEFORE EXIT     : DirectoryFetchMap.Fetching_User_Unit_Details.Exit(context)");
            }

            context.getState().Exit(context);

            if (context.getDebugFlag()) {
                Logger.debug(SOURCE, "AFTER EXIT      : DirectoryFetchMap.Fetching_User_Unit_Details.Exit(context)");
            }

            {
                if (context.getDebugFlag()) {
                    Logger.debug(SOURCE, "ENTER TRANSITION: DirectoryFetchMap.Fetching_User_Unit_Details.UserUnitDetailsFetched()");
                }

                if (context.getDebugFlag()) {
                    Logger.debug(SOURCE, "EXIT TRANSITION : DirectoryFetchMap.Fetching_User_Unit_Details.UserUnitDetailsFetched()");
                }

                // Change state.
                context.setState(DirectoryFetchMap.Fetched_User_Unit_Details);

                // Perform the 'entry' behavior for the current state.
                if (context.getDebugFlag()) {
                    Logger.debug(SOURCE, "BEFORE ENTRY    : DirectoryFetchMap.Fetched_User_Unit_Details.Entry(context)");
                }

                context.getState().Entry(context);

                if (context.getDebugFlag()) {
                    Logger.debug(SOURCE, "AFTER ENTRY     : DirectoryFetchMap.Fetched_User_Unit_Details.Entry(context)");
                }
            }

            return;
        }
    }


    /**
     * Entry passes the fetched details to processUserDetails. The only forward step is
     * FetchUserUnitDetails; a socket drop goes to Offline, and every other event throws
     * TransitionUndefinedException.
     */
    private final static class DirectoryFetchMap_Fetched_User_Details
            extends DirectoryFetchMap_Default {
        private DirectoryFetchMap_Fetched_User_Details(String name, int id) {
            super(name, id);
        }

        @Override
        protected void Entry(SytetixLoginStateMachineContext context) {
            SytetixLoginStateMachine ctxt = context.getOwner();

            ctxt.processUserDetails();
        }

        /**
         * Calls fetchUserUnitDetails while the state is cleared, then installs
         * Fetching_User_Unit_Details in finally. That state has no Entry, so the request made here
         * is the only one until a Timeout retry.
         */
        @Override
        protected void FetchUserUnitDetails(SytetixLoginStateMachineContext context) {
            SytetixLoginStateMachine ctxt = context.getOwner();

            if (context.getDebugFlag()) {
                Logger.debug(SOURCE, "LEAVING STATE   : DirectoryFetchMap.Fetched_User_Details");
            }

            if (context.getDebugFlag()) {
                Logger.debug(SOURCE, "BEFORE EXIT     : DirectoryFetchMap.Fetched_User_Details.Exit(context)");
            }

            context.getState().Exit(context);

            if (context.getDebugFlag()) {
                Logger.debug(SOURCE, "AFTER EXIT      : DirectoryFetchMap.Fetched_User_Details.Exit(context)");
            }

            if (context.getDebugFlag()) {
                Logger.debug(SOURCE, "ENTER TRANSITION: DirectoryFetchMap.Fetched_User_Details.FetchUserUnitDetails()");
            }

            context.clearState();
            try {
                ctxt.fetchUserUnitDetails();
            }
            finally {
                if (context.getDebugFlag()) {
                    Logger.debug(SOURCE, "EXIT TRANSITION : DirectoryFetchMap.Fetched_User_Details.FetchUserUnitDetails()");
                }

                context.setState(DirectoryFetchMap.Fetching_User_Unit_Details);

                if (context.getDebugFlag()) {
                    Logger.debug(SOURCE, "BEFORE ENTRY    : DirectoryFetchMap.Fetching_User_Unit_Details.Entry(context)");
                }

                context.getState().Entry(context);

                if (context.getDebugFlag()) {
                    Logger.debug(SOURCE, "AFTER ENTRY     : DirectoryFetchMap.Fetching_User_Unit_Details.Entry(context)");
                }

            }
        }

        /**
         * Notifies the user of the connection failure and then enters Offline, regardless of
         * whether the user is logged on.
         */
        @Override
        protected void SocketWasDisconnected(SytetixLoginStateMachineContext context) {
            SytetixLoginStateMachine ctxt = context.getOwner();

            if (context.getDebugFlag()) {
                Logger.debug(SOURCE, "LEAVING STATE   : DirectoryFetchMap.Fetched_User_Details");
            }

            if (context.getDebugFlag()) {
                Logger.debug(SOURCE, "BEFORE EXIT     : DirectoryFetchMap.Fetched_User_Details.Exit(context)");
            }

            context.getState().Exit(context);

            if (context.getDebugFlag()) {
                Logger.debug(SOURCE, "AFTER EXIT      : DirectoryFetchMap.Fetched_User_Details.Exit(context)");
            }

            if (context.getDebugFlag()) {
                Logger.debug(SOURCE, "ENTER TRANSITION: DirectoryFetchMap.Fetched_User_Details.SocketWasDisconnected()");
            }

            context.clearState();
            try {
                ctxt.notifyUserOfConnectionFailure();
            }
            finally {
                if (context.getDebugFlag()) {
                    Logger.debug(SOURCE, "EXIT TRANSITION : DirectoryFetchMap.Fetched_User_Details.SocketWasDisconnected()");
                }

                context.setState(AuthenticationMap.Offline);

                if (context.getDebugFlag()) {
                    Logger.debug(SOURCE, "BEFORE ENTRY    : AuthenticationMap.Offline.Entry(context)");
                }

                context.getState().Entry(context);

                if (context.getDebugFlag()) {
                    Logger.debug(SOURCE, "AFTER ENTRY     : AuthenticationMap.Offline.Entry(context)");
                }

            }
        }
    }

    /**
     * Waits for the user-details reply. It is reached either from Fetched_Units or from
     * Processing_QuickContacts, which skips the hierarchy, buildings and units steps.
     */
    final static class DirectoryFetchMap_Fetching_User_Details
            extends DirectoryFetchMap_Default {
        private DirectoryFetchMap_Fetching_User_Details(String name, int id) {
            super(name, id);
        }

        /**
         * No action in this transition; processing of the reply happens in Fetched_User_Details'
         * Entry via processUserDetails.
         */
        @Override
        protected void UserDetailsFetched(SytetixLoginStateMachineContext context) {
            if (context.getDebugFlag()) {
                Logger.debug(SOURCE, "LEAVING STATE   : DirectoryFetchMap.Fetching_User_Details");
            }

            if (context.getDebugFlag()) {
                Logger.debug(SOURCE, "BEFORE EXIT     : DirectoryFetchMap.Fetching_User_Details.Exit(context)");
            }

            context.getState().Exit(context);

            if (context.getDebugFlag()) {
                Logger.debug(SOURCE, "AFTER EXIT      : DirectoryFetchMap.Fetching_User_Details.Exit(context)");
            }

            if (context.getDebugFlag()) {
                Logger.debug(SOURCE, "ENTER TRANSITION: DirectoryFetchMap.Fetching_User_Details.UserDetailsFetched()");
            }

            if (context.getDebugFlag()) {
                Logger.debug(SOURCE, "EXIT TRANSITION : DirectoryFetchMap.Fetching_User_Details.UserDetailsFetched()");
            }

            context.setState(DirectoryFetchMap.Fetched_User_Details);

            if (context.getDebugFlag()) {
                Logger.debug(SOURCE, "BEFORE ENTRY    : DirectoryFetchMap.Fetched_User_Details.Entry(context)");
            }

            context.getState().Entry(context);

            if (context.getDebugFlag()) {
                Logger.debug(SOURCE, "AFTER ENTRY     : DirectoryFetchMap.Fetched_User_Details.Entry(context)");
            }

        }

        /**
         * notifyUserOfUserDetailsFetchError runs while the state is cleared. The finally block
         * installs Offline and runs its Entry even if the notification throws.
         */
        @Override
        protected void FailedUserDetailsFetch(SytetixLoginStateMachineContext context) {
            SytetixLoginStateMachine ctxt = context.getOwner();

            if (context.getDebugFlag()) {
                Logger.debug(SOURCE, "LEAVING STATE   : DirectoryFetchMap.Fetching_User_Details");
            }

            if (context.getDebugFlag()) {
                Logger.debug(SOURCE, "BEFORE EXIT     : DirectoryFetchMap.Fetching_User_Details.Exit(context)");
            }

            context.getState().Exit(context);

            if (context.getDebugFlag()) {
                Logger.debug(SOURCE, "AFTER EXIT      : DirectoryFetchMap.Fetching_User_Details.Exit(context)");
            }

            if (context.getDebugFlag()) {
                Logger.debug(SOURCE, "ENTER TRANSITION: DirectoryFetchMap.Fetching_User_Details.FailedUserDetailsFetch()");
            }

            context.clearState();
            try {
                ctxt.notifyUserOfUserDetailsFetchError();
            }
            finally {
                if (context.getDebugFlag()) {
                    Logger.debug(SOURCE, "EXIT TRANSITION : DirectoryFetchMap.Fetching_User_Details.FailedUserDetailsFetch()");
                }

                context.setState(AuthenticationMap.Offline);

                if (context.getDebugFlag()) {
                    Logger.debug(SOURCE, "BEFORE ENTRY    : AuthenticationMap.Offline.Entry(context)");
                }

                context.getState().Entry(context);

                if (context.getDebugFlag()) {
                    Logger.debug(SOURCE, "AFTER ENTRY     : AuthenticationMap.Offline.Entry(context)");
                }

            }
        }

        /**
         * Same handling as the other early directory states: notifyUserOfConnectionFailure, then
         * Offline.
         */
        @Override
        protected void SocketWasDisconnected(SytetixLoginStateMachineContext context) {
            SytetixLoginStateMachine ctxt = context.getOwner();

            if (context.getDebugFlag()) {
                Logger.debug(SOURCE, "LEAVING STATE   : DirectoryFetchMap.Fetching_User_Details");
            }

            if (context.getDebugFlag()) {
                Logger.debug(SOURCE, "BEFORE EXIT     : DirectoryFetchMap.Fetching_User_Details.Exit(context)");
            }

            context.getState().Exit(context);

            if (context.getDebugFlag()) {
                Logger.debug(SOURCE, "AFTER EXIT      : DirectoryFetchMap.Fetching_User_Details.Exit(context)");
            }

            if (context.getDebugFlag()) {
                Logger.debug(SOURCE, "ENTER TRANSITION: DirectoryFetchMap.Fetching_User_Details.SocketWasDisconnected()");
            }

            context.clearState();
            try {
                ctxt.notifyUserOfConnectionFailure();
            }
            finally {
                if (context.getDebugFlag()) {
                    Logger.debug(SOURCE, "EXIT TRANSITION : DirectoryFetchMap.Fetching_User_Details.SocketWasDisconnected()");
                }

                context.setState(AuthenticationMap.Offline);

                if (context.getDebugFlag()) {
                    Logger.debug(SOURCE, "BEFORE ENTRY    : AuthenticationMap.Offline.Entry(context)");
                }

                context.getState().Entry(context);

                if (context.getDebugFlag()) {
                    Logger.debug(SOURCE, "AFTER ENTRY     : AuthenticationMap.Offline.Entry(context)");
                }

            }
        }

        /**
         * The same in-place retry as the other fetching states, this time re-sending
         * fetchUserDetails. The else branch has no braces and holds only super.Timeout, which
         * throws TransitionUndefinedException through the base Default when there is no
         * connection.
         */
        @Override
        protected void Timeout(SytetixLoginStateMachineContext context) {
            SytetixLoginStateMachine ctxt = context.getOwner();

            if (context.getDebugFlag()) {
                Logger.debug(SOURCE, "LEAVING STATE   : DirectoryFetchMap.Fetching_User_Details");
            }

            if (ctxt.hasValidInternetConnection()) {
                // The saved object is this very singleton, so restoring it leaves
                // Fetching_User_Details current and UserDetailsFetched still accepted.
                SytetixLoginStateMachineContext.SytetixLoginStateMachineState endState = context.getState();

                if (context.getDebugFlag()) {
                    Logger.debug(SOURCE, "ENTER TRANSITION: DirectoryFetchMap.Fetching_User_Details.Timeout()");
                }

                context.clearState();
                try {
                    ctxt.fetchUserDetails();
                }
                finally {
                    if (context.getDebugFlag()) {
                        Logger.debug(SOURCE, "EXIT TRANSITION : DirectoryFetchMap.Fetching_User_Details.Timeout()");
                    }

                    context.setState(endState);
                }
            } else
                super.Timeout(context);
        }
    }

    /**
     * Entry passes the fetched units to processUnits. FetchUserDetails is the only forward step,
     * and a socket drop goes to Offline after notifying the user.
     */
    private final static class DirectoryFetchMap_Fetched_Units
            extends DirectoryFetchMap_Default {
        private DirectoryFetchMap_Fetched_Units(String name, int id) {
            super(name, id);
        }

        @Override
        protected void Entry(SytetixLoginStateMachineContext context) {
            SytetixLoginStateMachine ctxt = context.getOwner();

            ctxt.processUnits();
        }

        /**
         * Calls fetchUserDetails while the state is cleared, then installs Fetching_User_Details
         * in finally, whether or not the call throws.
         */
        @Override
        protected void FetchUserDetails(SytetixLoginStateMachineContext context) {
            SytetixLoginStateMachine ctxt = context.getOwner();

            if (context.getDebugFlag()) {
                Logger.debug(SOURCE, "LEAVING STATE   : DirectoryFetchMap.Fetched_Units");
            }

            if (context.getDebugFlag()) {
                Logger.debug(SOURCE, "BEFORE EXIT     : DirectoryFetchMap.Fetched_Units.Exit(context)");
            }

            context.getState().Exit(context);

            if (context.getDebugFlag()) {
                Logger.debug(SOURCE, "AFTER EXIT      : DirectoryFetchMap.Fetched_Units.Exit(context)");
            }

            if (context.getDebugFlag()) {
                Logger.debug(SOURCE, "ENTER TRANSITION: DirectoryFetchMap.Fetched_Units.FetchUserDetails()");
            }

            context.clearState();
            try {
                ctxt.fetchUserDetails();
            }
            finally {
                if (context.getDebugFlag()) {
                    Logger.debug(SOURCE, "EXIT TRANSITION : DirectoryFetchMap.Fetched_Units.FetchUserDetails()");
                }

                context.setState(DirectoryFetchMap.Fetching_User_Details);

                if (context.getDebugFlag()) {
                    Logger.debug(SOURCE, "BEFORE ENTRY    : DirectoryFetchMap.Fetching_User_Details.Entry(context)");
                }

                context.getState().Entry(context);

                if (context.getDebugFlag()) {
                    Logger.debug(SOURCE, "AFTER ENTRY     : DirectoryFetchMap.Fetching_User_Details.Entry(context)");
                }

            }
        }

        /**
         * notifyUserOfConnectionFailure, then Offline; the finally block guarantees the state
         * change even if the notification throws.
         */
        @Override
        protected void SocketWasDisconnected(SytetixLoginStateMachineContext context) {
            SytetixLoginStateMachine ctxt = context.getOwner();

            if (context.getDebugFlag()) {
                Logger.debug(SOURCE, "LEAVING STATE   : DirectoryFetchMap.Fetched_Units");
            }

            if (context.getDebugFlag()) {
                Logger.debug(SOURCE, "BEFORE EXIT     : DirectoryFetchMap.Fetched_Units.Exit(context)");
            }

            context.getState().Exit(context);

            if (context.getDebugFlag()) {
                Logger.debug(SOURCE, "AFTER EXIT      : DirectoryFetchMap.Fetched_Units.Exit(context)");
            }

            if (context.getDebugFlag()) {
                Logger.debug(SOURCE, "ENTER TRANSITION: DirectoryFetchMap.Fetched_Units.SocketWasDisconnected()");
            }

            context.clearState();
            try {
                ctxt.notifyUserOfConnectionFailure();
            }
            finally {
                if (context.getDebugFlag()) {
                    Logger.debug(SOURCE, "EXIT TRANSITION : DirectoryFetchMap.Fetched_Units.SocketWasDisconnected()");
                }

                context.setState(AuthenticationMap.Offline);

                if (context.getDebugFlag()) {
                    Logger.debug(SOURCE, "BEFORE ENTRY    : AuthenticationMap.Offline.Entry(context)");
                }

                context.getState().Entry(context);

                if (context.getDebugFlag()) {
                    Logger.debug(SOURCE, "AFTER ENTRY     : AuthenticationMap.Offline.Entry(context)");
                }

            }
        }
    }

	/**
	 * Entry passes the fetched buildings to processBuildings. The machine then waits for
	 * FetchUnits, or for a socket drop, which goes to Offline after notifying the user.
	 */
	private static final class DirectoryFetchMap_Fetched_Buildings
			extends DirectoryFetchMap_Default {

		private DirectoryFetchMap_Fetched_Buildings(String name, int id) {
			super(name, id);
		}

		/**
		 * Runs after Fetched_Buildings is current, so an event fired from inside processBuildings,
		 * such as FetchUnits, is dispatched normally.
		 */
		@Override
		protected void Entry(SytetixLoginStateMachineContext context) {
			SytetixLoginStateMachine ctxt = context.getOwner();
			ctxt.processBuildings();
		}

		/**
		 * Calls fetchUnits while the state is cleared and then installs Fetching_Units, which has
		 * no Entry and waits for UnitsFetched, FailedUnitsFetch, Timeout or a socket drop.
		 */
		@Override
		protected void FetchUnits(SytetixLoginStateMachineContext context) {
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
				Logger.debug(SOURCE,
						"ENTER TRANSITION: DirectoryFetchMap.Fetched_Buildings.FetchUnits()");

			}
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
		 * notifyUserOfConnectionFailure runs while the state is cleared, then Offline is installed
		 * and entered in finally.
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
				context.getState().Entry(context);
				if (context.getDebugFlag()) {
					Logger.debug(SOURCE,
							"AFTER ENTRY     : AuthenticationMap.Offline.Entry(context)");

				}
			}
		}
	}

	/**
	 * Waits for the buildings reply requested from Fetched_Hierarchy. The class has no Entry; the
	 * fetch is issued as the transition action that led here, and again on each connected Timeout.
	 */
	private static final class DirectoryFetchMap_Fetching_Buildings
			extends DirectoryFetchMap_Default {

		private DirectoryFetchMap_Fetching_Buildings(String name, int id) {
			super(name, id);
		}

		/**
		 * No action here; Fetched_Buildings' Entry processes the reply after setState.
		 */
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
		 * Abandons the directory load: notifyUserOfBuildingsFetchError runs while the state is
		 * cleared, then Offline is installed and entered in finally.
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

		/**
		 * notifyUserOfConnectionFailure runs, then Offline; the user's login status is not
		 * consulted.
		 */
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

		/**
		 * endState is the same singleton this method runs on, so restoring it leaves
		 * Fetching_Buildings current and a later BuildingsFetched is still accepted. The fetch may
		 * be retried any number of times, one attempt per Timeout event.
		 */
		@Override
		protected void Timeout(SytetixLoginStateMachineContext context) {
			SytetixLoginStateMachine ctxt = context.getOwner();
			if (context.getDebugFlag()) {
				Logger.debug(SOURCE,
						"LEAVING STATE   : DirectoryFetchMap.Fetching_Buildings");
			}

			// With a connection, retry the fetch and stay in this state.
			if (ctxt.hasValidInternetConnection()) {
				SytetixLoginStateMachineState endState = context.getState();
				if (context.getDebugFlag()) {
					Logger.debug(SOURCE,
							"ENTER TRANSITION: DirectoryFetchMap.Fetching_Buildings.Timeout()");

				}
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
	 * Waits for the units reply, which is requested either from Fetched_Buildings or straight from
	 * Fetched_Hierarchy. The class has no Entry; the request comes from the incoming transition's
	 * action or from a Timeout retry.
	 */
	private static final class DirectoryFetchMap_Fetching_Units
			extends DirectoryFetchMap_Default {

		private DirectoryFetchMap_Fetching_Units(String name, int id) {
			super(name, id);
		}

		/**
		 * notifyUserOfUnitsFetchError runs while the state is cleared; Offline is installed and
		 * entered in finally.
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

		/**
		 * notifyUserOfConnectionFailure, then Offline, regardless of whether the user is logged
		 * on.
		 */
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

		/**
		 * With a connection, fetchUnits is re-sent and Fetching_Units is restored without Exit or
		 * Entry, so UnitsFetched is still accepted afterwards.
		 */
		@Override
		protected void Timeout(SytetixLoginStateMachineContext context) {
			SytetixLoginStateMachine ctxt = context.getOwner();
			if (context.getDebugFlag()) {
				Logger.debug(SOURCE,
						"LEAVING STATE   : DirectoryFetchMap.Fetching_Units");
			}

			// With a connection, retry the fetch and stay in this state.
			if (ctxt.hasValidInternetConnection()) {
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
				// With no connection, this reaches the base Default and throws
				// TransitionUndefinedException naming DirectoryFetchMap.Fetching_Units and
				// Timeout.
				super.Timeout(context);
			}
		}

		/**
		 * No action; Fetched_Units' Entry calls processUnits once the new state is current.
		 */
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


	/**
	 * Entry passes the hierarchy reply to processHierarchyResponse. The owner then picks
	 * FetchBuildings for the full load, or FetchUnits to skip buildings.
	 */
	private static final class DirectoryFetchMap_Fetched_Hierarchy extends DirectoryFetchMap_Default {

		private DirectoryFetchMap_Fetched_Hierarchy(String name, int id) {
			super(name, id);
		}

		/**
		 * Runs with Fetched_Hierarchy already current, so the FetchBuildings or FetchUnits event
		 * can be fired from inside processHierarchyResponse.
		 */
		@Override
		protected void Entry(SytetixLoginStateMachineContext context) {
			SytetixLoginStateMachine ctxt = context.getOwner();
			ctxt.processHierarchyResponse();
		}

		/**
		 * Calls fetchBuildings while the state is cleared and then installs Fetching_Buildings in
		 * finally, whether or not the call throws.
		 */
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

		/**
		 * The shortcut past buildings: fetchUnits runs and the machine lands in Fetching_Units,
		 * the same state Fetched_Buildings' FetchUnits reaches.
		 */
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

		/**
		 * notifyUserOfConnectionFailure, then Offline; the finally block makes the move happen
		 * even if the notification throws.
		 */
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
	 * First DirectoryFetchMap state, entered from Processing_QuickContacts after
	 * fetchDirectoryHierarchy has been called. It waits for HierarchyFetched,
	 * FailedHierarchyFetch, Timeout or a socket drop.
	 */
	private static final class DirectoryFetchMap_Fetching_Hierarchy extends DirectoryFetchMap_Default {

		private DirectoryFetchMap_Fetching_Hierarchy(String name, int id) {
			super(name, id);
		}

		/**
		 * Entry calls unsubscribeAll rather than starting the fetch; the fetch itself is the
		 * incoming transition's action, which has already run by the time this Entry executes.
		 */
		@Override
		protected void Entry(SytetixLoginStateMachineContext context) {
			SytetixLoginStateMachine ctxt = context.getOwner();
			ctxt.unsubscribeAll();
		}

		/**
		 * notifyUserOfHierarchyFetchError runs while the state is cleared; Offline is installed
		 * and entered in finally.
		 */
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

		/**
		 * No action; Fetched_Hierarchy's Entry calls processHierarchyResponse after setState.
		 */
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

		/**
		 * notifyUserOfConnectionFailure, then Offline, regardless of whether the user is logged
		 * on.
		 */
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

		/**
		 * A connected Timeout re-sends fetchDirectoryHierarchy and restores this state without
		 * Exit or Entry, so unsubscribeAll is not called again on a retry. With no connection, the
		 * base Default throws TransitionUndefinedException.
		 */
		@Override
		protected void Timeout(SytetixLoginStateMachineContext context) {
			SytetixLoginStateMachine ctxt = context.getOwner();
			if (context.getDebugFlag()) {
				Logger.debug(SOURCE, "LEAVING STATE   : "+ "DirectoryFetchMap.Fetching_Hierarchy");
			}
			if (ctxt.hasValidInternetConnection()) {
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
	 * Holds the twelve directory-load states in their usual order, ids 0 to 11: hierarchy,
	 * buildings, units, user details, user unit details, then favorites, with each fetch paired
	 * with its Fetched state. Ids restart at 0 here, so Fetching_Hierarchy and
	 * AuthenticationMap.Offline both carry 0.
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
		private static final DirectoryFetchMap_Default Default = new DirectoryFetchMap_Default("DirectoryFetchMap.Default", -1);

	}

	/**
	 * Entry passes the roster reply to processRosterResponse. MoveUserOnline then completes the
	 * login into AuthenticationMap.Online.
	 */
	private static final class XmppLoginMap_Roster_Fetched extends XmppLoginMap_Default {

		private XmppLoginMap_Roster_Fetched(String name, int id) {
			super(name, id);
		}

		/**
		 * Runs after Roster_Fetched is current, so MoveUserOnline can be fired from inside
		 * processRosterResponse.
		 */
		@Override
		protected void Entry(SytetixLoginStateMachineContext context) {
			SytetixLoginStateMachine ctxt = context.getOwner();
			ctxt.processRosterResponse();
		}

		/**
		 * A plain transition with no action; Online's Entry then calls sendInitialPresence and
		 * sendLoggedInNotification in that order.
		 */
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

		/**
		 * Unlike the other XmppLoginMap states, a socket drop here goes to Disconnected without
		 * checking isUserLoggedOn and without notifying the user.
		 */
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

    /**
     * Entry passes the loaded private data to processPrivateData. ProcessQuickContacts is the only
     * forward step.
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
         * Called after setState, so the machine is already in Fetched_PrivateData while
         * processPrivateData runs.
         */
        protected void Entry(SytetixLoginStateMachineContext context)
        {
            SytetixLoginStateMachine ctxt = context.getOwner();

            ctxt.processPrivateData();
        }

        /**
         * Calls processQuickContacts while the state is cleared, then installs
         * Processing_QuickContacts in finally, whether or not the call throws.
         */
        protected void ProcessQuickContacts(SytetixLoginStateMachineContext context)
        {
            SytetixLoginStateMachine ctxt = context.getOwner();

            if (context.getDebugFlag())
                Logger.debug(SOURCE, "LEAVING STATE   : XmppLoginMap.Fetched_PrivateData");

            if (context.getDebugFlag())
                Logger.debug(SOURCE, "BEFORE EXIT     : XmppLoginMap.Fetched_PrivateData.Exit(context)");
            context.getState().Exit(context);
            if (context.getDebugFlag())
                Logger.debug(SOURCE, "AFTER EXIT      : XmppLoginMap.Fetched_PrivateData.Exit(context)");

            if (context.getDebugFlag())
                Logger.debug(SOURCE, "ENTER TRANSITION: XmppLoginMap.Fetched_PrivateData.ProcessQuickContacts()");

            // Cleared so that the action runs with no current state; any event fired from inside
            // processQuickContacts would throw StateUndefinedException.
            context.clearState();
            try
            {
                ctxt.processQuickContacts();
            }
            finally
            {
                if (context.getDebugFlag())
                    Logger.debug(SOURCE, "EXIT TRANSITION : XmppLoginMap.Fetched_PrivateData.ProcessQuickContacts()");
                context.setState(SytetixLoginStateMachineContext.XmppLoginMap.Processing_QuickContacts);
                if (context.getDebugFlag())
                    Logger.debug(SOURCE, "BEFORE ENTRY    : XmppLoginMap.Processing_QuickContacts.Entry(context)");
                context.getState().Entry(context);
                if (context.getDebugFlag())
                    Logger.debug(SOURCE, "AFTER ENTRY     : XmppLoginMap.Processing_QuickContacts.Entry(context)");
            }

        }

        /**
         * One guard picks between two transitions. Both run Exit, but only the not-logged-on
         * branch has an action and therefore clears the state.
         */
        protected void SocketWasDisconnected(SytetixLoginStateMachineContext context)
        {
            SytetixLoginStateMachine ctxt = context.getOwner();

            if (context.getDebugFlag())
                Logger.debug(SOURCE, "LEAVING STATE   : XmppLoginMap.Fetched_PrivateData");

            // A logged-on user goes to Disconnected with no notification. Otherwise
            // notifyUserOfConnectionFailure runs and the machine goes to Offline, whose Entry
            // resets the internet status.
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

                context.clearState();
                try
                {
                    ctxt.notifyUserOfConnectionFailure();
                }
                finally
                {
                    if (context.getDebugFlag())
                        Logger.debug(SOURCE, "EXIT TRANSITION : XmppLoginMap.Fetched_PrivateData.SocketWasDisconnected()");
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
     * Reached from Fetched_PrivateData. The owner chooses between FetchDirectoryHierarchy for the
     * full directory load and FetchUserDetails to skip straight to user details.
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
         * Hands over to DirectoryFetchMap: fetchDirectoryHierarchy runs while the state is
         * cleared, then Fetching_Hierarchy is installed and its Entry calls unsubscribeAll.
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

            context.clearState();
            try
            {
                ctxt.fetchDirectoryHierarchy();
            }
            finally
            {
                if (context.getDebugFlag())
                    Logger.debug(SOURCE, "EXIT TRANSITION : XmppLoginMap.Processing_QuickContacts.FetchDirectoryHierarchy()");
                context.setState(SytetixLoginStateMachineContext.DirectoryFetchMap.Fetching_Hierarchy);
                if (context.getDebugFlag())
                    Logger.debug(SOURCE, "BEFORE ENTRY    : DirectoryFetchMap.Fetching_Hierarchy.Entry(context)");
                context.getState().Entry(context);
                if (context.getDebugFlag())
                    Logger.debug(SOURCE, "AFTER ENTRY     : DirectoryFetchMap.Fetching_Hierarchy.Entry(context)");
            }
        }

        /**
         * Skips the hierarchy, buildings and units steps: fetchUserDetails runs and the machine
         * lands in Fetching_User_Details.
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
                context.setState(SytetixLoginStateMachineContext.DirectoryFetchMap.Fetching_User_Details);
                if (context.getDebugFlag())
                    Logger.debug(SOURCE, "BEFORE ENTRY    : DirectoryFetchMap.Fetching_User_Details.Entry(context)");
                context.getState().Entry(context);
                if (context.getDebugFlag())
                    Logger.debug(SOURCE, "AFTER ENTRY     : DirectoryFetchMap.Fetching_User_Details.Entry(context)");
            }
        }

        /**
         * Disconnected when isUserLoggedOn is true; otherwise the user is notified and the machine
         * goes to Offline.
         */
        protected void SocketWasDisconnected(SytetixLoginStateMachineContext context)
        {
            SytetixLoginStateMachine ctxt = context.getOwner();

            if (context.getDebugFlag())
                Logger.debug(SOURCE, "LEAVING STATE   : XmppLoginMap.Processing_QuickContacts");

            // The guard is read before Exit runs, so the choice reflects the owner's view at the
            // moment the event arrives.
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
     * Waits for the roster reply. Requesting_Roster is reached from Authenticated,
     * Device_Registered, Fetched_User_Unit_Details or Processed_Favorites, each of which calls
     * requestRoster as the action of the transition.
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
         * No action here; Roster_Fetched's Entry calls processRosterResponse with the new state
         * already current.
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
            context.setState(SytetixLoginStateMachineContext.XmppLoginMap.Roster_Fetched);
            if (context.getDebugFlag())
                Logger.debug(SOURCE, "BEFORE ENTRY    : XmppLoginMap.Roster_Fetched.Entry(context)");
            context.getState().Entry(context);
            if (context.getDebugFlag())
                Logger.debug(SOURCE, "AFTER ENTRY     : XmppLoginMap.Roster_Fetched.Entry(context)");
        }


        /**
         * Disconnected for a logged-on user; otherwise notifyUserOfConnectionFailure and then
         * Offline.
         */
        protected void SocketWasDisconnected(SytetixLoginStateMachineContext context)
        {
            SytetixLoginStateMachine ctxt = context.getOwner();

            if (context.getDebugFlag())
                Logger.debug(SOURCE, "LEAVING STATE   : XmppLoginMap.Requesting_Roster");

            // Unlike Roster_Fetched, this state consults isUserLoggedOn before choosing the
            // target.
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

    //-------------------------------------------------------------------------
    // State classes.
    //-------------------------------------------------------------------------

    private static final class XmppLoginMap_Loading_PrivateData extends XmppLoginMap_Default
    {
        //---------------------------------------------------------------------
        // Construction.
        //---------------------------------------------------------------------

        private XmppLoginMap_Loading_PrivateData(String name, int id)
        {
            super(name, id);
        }

        //---------------------------------------------------------------------
        // Interface Implementation.
        //---------------------------------------------------------------------

        protected void FailedPrivateDataFetch(SytetixLoginStateMachineContext context)
        {
            // Both branches call notifyUserOfPrivateDataFailure; only the target differs,
            // Disconnected when isUserLoggedOn is true and Offline otherwise. A failed
            // private-data load never retries here, unlike a Timeout.
            SytetixLoginStateMachine ctxt = context.getOwner();

            if (context.getDebugFlag())
            {
                Logger.debug(SOURCE, "LEAVING STATE   : XmppLoginMap.Loading_PrivateData");
            }

            // Checked once, before Exit, and not re-read after the notification has run.
            if (ctxt.isUserLoggedOn())
            {
                if (context.getDebugFlag())
                {
                    Logger.debug(SOURCE, "BEFORE EXIT     : XmppLoginMap.Loading_PrivateData.Exit(context)");
                }

                context.getState().Exit(context);

                if (context.getDebugFlag())
                {
                    Logger.debug(SOURCE, "AFTER EXIT      : XmppLoginMap.Loading_PrivateData.Exit(context)");
                }

                if (context.getDebugFlag())
                {
                    Logger.debug(SOURCE, "ENTER TRANSITION: XmppLoginMap.Loading_PrivateData.FailedPrivateDataFetch()");
                }

                context.clearState();

                try
                {
                    ctxt.notifyUserOfPrivateDataFailure();
                }
                finally
                {
                    if (context.getDebugFlag())
                    {
                        Logger.debug(SOURCE, "EXIT TRANSITION : XmppLoginMap.Loading_PrivateData.FailedPrivateDataFetch()");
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
            }
            else
            {
                if (context.getDebugFlag())
                {
                    Logger.debug(SOURCE, "BEFORE EXIT     : XmppLoginMap.Loading_PrivateData.Exit(context)");
                }

                context.getState().Exit(context);

                if (context.getDebugFlag())
                {
                    Logger.debug(SOURCE, "AFTER EXIT      : XmppLoginMap.Loading_PrivateData.Exit(context)");
                }

                if (context.getDebugFlag())
                {
                    Logger.debug(SOURCE, "ENTER TRANSITION: XmppLoginMap.Loading_PrivateData.FailedPrivateDataFetch()");
                }

                context.clearState();

                try
                {
                    ctxt.notifyUserOfPrivateDataFailure();
                }
                finally
                {
                    if (context.getDebugFlag())
                    {
                        Logger.debug(SOURCE, "EXIT TRANSITION : XmppLoginMap.Loading_PrivateData.FailedPrivateDataFetch()");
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
         * No action; Fetched_PrivateData's Entry calls processPrivateData once the new state is
         * current.
         */
        protected void PrivateDataFetched(SytetixLoginStateMachineContext context)
        {
            if (context.getDebugFlag())
            {
                Logger.debug(SOURCE, "LEAVING STATE   : XmppLoginMap.Loading_PrivateData");
            }

            if (context.getDebugFlag())
            {
                Logger.debug(SOURCE, "BEFORE EXIT     : XmppLoginMap.Loading_PrivateData.Exit(context)");
            }

            context.getState().Exit(context);

            if (context.getDebugFlag())
            {
                Logger.debug(SOURCE, "AFTER EXIT      : XmppLoginMap.Loading_PrivateData.Exit(context)");
            }

            if (context.getDebugFlag())
            {
                Logger.debug(SOURCE, "ENTER TRANSITION: XmppLoginMap.Loading_PrivateData.PrivateDataFetched()");
            }

            if (context.getDebugFlag())
            {
                Logger.debug(SOURCE, "EXIT TRANSITION : XmppLoginMap.Loading_PrivateData.PrivateDataFetched()");
            }

            context.setState(XmppLoginMap.Fetched_PrivateData);

            if (context.getDebugFlag())
            {
                Logger.debug(SOURCE, "BEFORE ENTRY    : XmppLoginMap.Fetched_PrivateData.Entry(context)");
            }

            context.getState().Entry(context);

            if (context.getDebugFlag())
            {
                Logger.debug(SOURCE, "AFTER ENTRY     : XmppLoginMap.Fetched_PrivateData.Entry(context)");
            }
        }

        /**
         * A logged-on user goes to Disconnected silently; otherwise the connection failure is
         * reported and the machine goes to Offline.
         */
        protected void SocketWasDisconnected(SytetixLoginStateMachineContext context)
        {
            SytetixLoginStateMachine ctxt = context.getOwner();

            if (context.getDebugFlag())
            {
                Logger.debug(SOURCE, "LEAVING STATE   : XmppLoginMap.Loading_PrivateData");
            }

            // The logged-on branch has no action, so it never clears the state and the only calls
            // are Exit and Disconnected's Entry.
            if (ctxt.isUserLoggedOn())
            {
                if (context.getDebugFlag())
                {
                    Logger.debug(SOURCE, "BEFORE EXIT     : XmppLoginMap.Loading_PrivateData.Exit(context)");
                }

                context.getState().Exit(context);

                if (context.getDebugFlag())
                {
                    Logger.debug(SOURCE, "AFTER EXIT      : XmppLoginMap.Loading_PrivateData.Exit(context)");
                }

                if (context.getDebugFlag())
                {
                    Logger.debug(SOURCE, "ENTER TRANSITION: XmppLoginMap.Loading_PrivateData.SocketWasDisconnected()");
                }

                if (context.getDebugFlag())
                {
                    Logger.debug(SOURCE, "EXIT TRANSITION : XmppLoginMap.Loading_PrivateData.SocketWasDisconnected()");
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
                    Logger.debug(SOURCE, "BEFORE EXIT     : XmppLoginMap.Loading_PrivateData.Exit(context)");
                }

                context.getState().Exit(context);

                if (context.getDebugFlag())
                {
                    Logger.debug(SOURCE, "AFTER EXIT      : XmppLoginMap.Loading_PrivateData.Exit(context)");
                }

                if (context.getDebugFlag())
                {
                    Logger.debug(SOURCE, "ENTER TRANSITION: XmppLoginMap.Loading_PrivateData.SocketWasDisconnected()");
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
                        Logger.debug(SOURCE, "EXIT TRANSITION : XmppLoginMap.Loading_PrivateData.SocketWasDisconnected()");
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
         * While connected, loadPrivateData is re-sent and Loading_PrivateData restored without
         * Exit or Entry, so PrivateDataFetched is still accepted afterwards.
         */
        protected void Timeout(SytetixLoginStateMachineContext context)
        {
            SytetixLoginStateMachine ctxt = context.getOwner();

            if (context.getDebugFlag())
            {
                Logger.debug(SOURCE, "LEAVING STATE   : XmppLoginMap.Loading_PrivateData");
            }

            // Only connectivity is checked here. A logged-on user without a connection still
            // reaches the fallback below, which does not consult isUserLoggedOn.
            if (ctxt.hasValidInternetConnection())
            {
                SytetixLoginStateMachineState endState = context.getState();

                if (context.getDebugFlag())
                {
                    Logger.debug(SOURCE, "ENTER TRANSITION: XmppLoginMap.Loading_PrivateData.Timeout()");
                }

                context.clearState();

                try
                {
                    ctxt.loadPrivateData();
                }
                finally
                {
                    if (context.getDebugFlag())
                    {
                        Logger.debug(SOURCE, "EXIT TRANSITION : XmppLoginMap.Loading_PrivateData.Timeout()");
                    }

                    context.setState(endState);
                }
            }
            else
            {
                // XmppLoginMap_Default overrides no event, so this reaches the base Default and
                // throws TransitionUndefinedException naming XmppLoginMap.Loading_PrivateData and
                // Timeout.
                super.Timeout(context);
            }
        }
    }

    /**
     * Reached after the quick messages arrive or after their failure has been ignored. The class
     * has no Entry, and LoadPrivateData is the only forward step.
     */
    private static final class XmppLoginMap_QuickMessages_Fetched extends XmppLoginMap_Default
    {
        //---------------------------------------------------------------------
        // Construction.
        //---------------------------------------------------------------------

        private XmppLoginMap_QuickMessages_Fetched(String name, int id)
        {
            super(name, id);
        }

        //---------------------------------------------------------------------
        // Interface Implementation.
        //---------------------------------------------------------------------

        protected void LoadPrivateData(SytetixLoginStateMachineContext context)
        {
            // Calls loadPrivateData while the state is cleared, then installs Loading_PrivateData
            // in finally, whether or not the call throws.
            SytetixLoginStateMachine ctxt = context.getOwner();

            if (context.getDebugFlag())
            {
                Logger.debug(SOURCE, "LEAVING STATE   : XmppLoginMap.QuickMessages_Fetched");
            }

            if (context.getDebugFlag())
            {
                Logger.debug(SOURCE, "BEFORE EXIT     : XmppLoginMap.QuickMessages_Fetched.Exit(context)");
            }

            context.getState().Exit(context);

            if (context.getDebugFlag())
            {
                Logger.debug(SOURCE, "AFTER EXIT      : XmppLoginMap.QuickMessages_Fetched.Exit(context)");
            }

            if (context.getDebugFlag())
            {
                Logger.debug(SOURCE, "ENTER TRANSITION: XmppLoginMap.QuickMessages_Fetched.LoadPrivateData()");
            }

            context.clearState();

            try
            {
                ctxt.loadPrivateData();
            }
            finally
            {
                if (context.getDebugFlag())
                {
                    Logger.debug(SOURCE, "EXIT TRANSITION : XmppLoginMap.QuickMessages_Fetched.LoadPrivateData()");
                }

                context.setState(XmppLoginMap.Loading_PrivateData);

                if (context.getDebugFlag())
                {
                    Logger.debug(SOURCE, "BEFORE ENTRY    : XmppLoginMap.Loading_PrivateData.Entry(context)");
                }

                context.getState().Entry(context);

                if (context.getDebugFlag())
                {
                    Logger.debug(SOURCE, "AFTER ENTRY     : XmppLoginMap.Loading_PrivateData.Entry(context)");
                }
            }
        }

        /**
         * Disconnected when isUserLoggedOn is true; otherwise notifyUserOfConnectionFailure and
         * then Offline.
         */
        protected void SocketWasDisconnected(SytetixLoginStateMachineContext context)
        {
            SytetixLoginStateMachine ctxt = context.getOwner();

            if (context.getDebugFlag())
            {
                Logger.debug(SOURCE, "LEAVING STATE   : XmppLoginMap.QuickMessages_Fetched");
            }

            if (ctxt.isUserLoggedOn())
            {
                if (context.getDebugFlag())
                {
                    Logger.debug(SOURCE, "BEFORE EXIT     : XmppLoginMap.QuickMessages_Fetched.Exit(context)");
                }

                context.getState().Exit(context);

                if (context.getDebugFlag())
                {
                    Logger.debug(SOURCE, "AFTER EXIT      : XmppLoginMap.QuickMessages_Fetched.Exit(context)");
                }

                if (context.getDebugFlag())
                {
                    Logger.debug(SOURCE, "ENTER TRANSITION: XmppLoginMap.QuickMessages_Fetched.SocketWasDisconnected()");
                }

                if (context.getDebugFlag())
                {
                    Logger.debug(SOURCE, "EXIT TRANSITION : XmppLoginMap.QuickMessages_Fetched.SocketWasDisconnected()");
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
                    Logger.debug(SOURCE, "BEFORE EXIT     : XmppLoginMap.QuickMessages_Fetched.Exit(context)");
                }

                context.getState().Exit(context);

                if (context.getDebugFlag())
                {
                    Logger.debug(SOURCE, "AFTER EXIT      : XmppLoginMap.QuickMessages_Fetched.Exit(context)");
                }

                if (context.getDebugFlag())
                {
                    Logger.debug(SOURCE, "ENTER TRANSITION: XmppLoginMap.QuickMessages_Fetched.SocketWasDisconnected()");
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
                        Logger.debug(SOURCE, "EXIT TRANSITION : XmppLoginMap.QuickMessages_Fetched.SocketWasDisconnected()");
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

    //---------------------------------------------------------------
    // Inner classes.
    //---------------------------------------------------------------

    private static final class XmppLoginMap_QuickMessages_Failed
        extends XmppLoginMap_Default
    {
        private XmppLoginMap_QuickMessages_Failed(String name, int id)
        {
            super(name, id);
        }

        /**
         * Entered from Requesting_QuickMessages on QuickMessagesFailed. Entry tells the user, and
         * the state then waits for IgnoreQuickMessageFailure or a socket drop; any other event
         * throws TransitionUndefinedException.
         */
        @Override
        protected void Entry(SytetixLoginStateMachineContext context)
        {
            SytetixLoginStateMachine ctxt = context.getOwner();
            ctxt.notifyUserQuickMessageFailure();
            return;
        }

        /**
         * Continues the login past the failure by moving to QuickMessages_Fetched. That state has
         * no Entry, so nothing is retried and the next step is LoadPrivateData.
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
         * Disconnected for a logged-on user; otherwise notifyUserOfConnectionFailure and then
         * Offline.
         */
        @Override
        protected void SocketWasDisconnected(SytetixLoginStateMachineContext context)
        {
            SytetixLoginStateMachine ctxt = context.getOwner();
            if (context.getDebugFlag())
            {
                Logger.debug(SOURCE, "LEAVING STATE   : XmppLoginMap.QuickMessages_Failed");
            }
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
                context.clearState();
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
     * Waits for the quick-message reply requested from Device_Registered. The class has no Entry
     * and no Timeout handler, so a Timeout here throws TransitionUndefinedException.
     */
    private static final class XmppLoginMap_Requesting_QuickMessages
        extends XmppLoginMap_Default
    {
        private XmppLoginMap_Requesting_QuickMessages(String name, int id)
        {
            super(name, id);
        }

        /**
         * No action in the transition; QuickMessages_Failed's Entry calls
         * notifyUserQuickMessageFailure after setState.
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
         * Moves on to QuickMessages_Fetched, which has no Entry; the owner must then fire
         * LoadPrivateData for the login to progress.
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
         * Disconnected for a logged-on user; otherwise notifyUserOfConnectionFailure and then
         * Offline.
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
     * Reached from Registering_Device on success. Entry calls checkETags, and the owner then
     * chooses RequestQuickMessages for the full XMPP sequence or RequestRoster to go straight to
     * the roster.
     */
    private static final class XmppLoginMap_Device_Registered
        extends XmppLoginMap_Default
    {
        private XmppLoginMap_Device_Registered(String name, int id)
        {
            super(name, id);
        }

        /**
         * Runs with Device_Registered already current, so RequestQuickMessages or RequestRoster
         * can be fired from inside checkETags.
         */
        @Override
        protected void Entry(SytetixLoginStateMachineContext context)
        {
            SytetixLoginStateMachine ctxt = context.getOwner();
            ctxt.checkETags();
            return;
        }

        /**
         * Calls requestQuickMessage, singular, on the owner while the state is cleared, then
         * installs Requesting_QuickMessages in finally.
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
         * Skips quick messages, private data, quick contacts and the directory load: requestRoster
         * runs and the machine lands in Requesting_Roster.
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
         * Disconnected for a logged-on user; otherwise notifyUserOfConnectionFailure and then
         * Offline.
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


    ////////////////////////////////////////////////////////////////////////
    //// State Machines
    ////////////////////////////////////////////////////////////////////////

    private static final class XmppLoginMap_Device_Registration_Failed extends XmppLoginMap_Default
    {

        /**
         * The login stops here after a device registration error. Entry reports the error, and
         * only CancelLoginSequence or a socket drop lead out; other events throw
         * TransitionUndefinedException.
         */
        private XmppLoginMap_Device_Registration_Failed(String name, int id)
          {
            super(name, id);
        }

        /**
         * The parameter is named ctxt in this class and the owner is named owner, the reverse of
         * most other classes here; ctxt is the context and owner is the SytetixLoginStateMachine.
         */
        @Override
        protected void Entry(SytetixLoginStateMachineContext ctxt)
          {
            SytetixLoginStateMachine owner = ctxt.getOwner();
            owner.notifyUserDeviceRegistrationError();
        }

        /**
         * A plain transition to Offline with no action; Offline's Entry then resets the internet
         * status and checks whether the user was online.
         */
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
            // The owner is fetched before the guard, and isUserLoggedOn is read once to choose the
            // branch.
            SytetixLoginStateMachine owner = ctxt.getOwner();
            if (ctxt.getDebugFlag())
              {
                Logger.debug(SOURCE, "LEAVING STATE   : XmppLoginMap.Device_Registration_Failed");
            }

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
     * Entered from Features_Recieved or directly from Authenticated on RegisterDevice. Entry calls
     * registerDevice, and the state waits for DeviceRegistrationSuccess, DeviceRegistrationError
     * or a socket drop.
     */
    private static final class XmppLoginMap_Registering_Device extends XmppLoginMap_Default
    {

        private XmppLoginMap_Registering_Device(String name, int id)
          {
            super(name, id);
        }

        /**
         * The registration request is made in Entry, after setState, so a reply event fired from
         * inside registerDevice is dispatched to this state normally.
         */
        @Override
        protected void Entry(SytetixLoginStateMachineContext ctxt)
          {
            SytetixLoginStateMachine owner = ctxt.getOwner();
            owner.registerDevice();
        }

        /**
         * No action; the error report happens in Device_Registration_Failed's Entry.
         */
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

        /**
         * No action; Device_Registered's Entry calls checkETags once the new state is current.
         */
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
            // Same two-way choice as the other XmppLoginMap states, with owner read before the
            // guard.
            SytetixLoginStateMachine owner = ctxt.getOwner();
            if (ctxt.getDebugFlag())
              {
                Logger.debug(SOURCE, "LEAVING STATE   : XmppLoginMap.Registering_Device");
            }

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
     * Reached from Requesting_Features on ProcessServerFeatures. The class has no Entry, and
     * RegisterDevice is the only forward step.
     */
    private static final class XmppLoginMap_Features_Recieved extends XmppLoginMap_Default
    {

        private XmppLoginMap_Features_Recieved(String name, int id)
        {
            super(name, id);
        }

        /**
         * No action in the transition; Registering_Device's Entry calls registerDevice after
         * setState.
         */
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
            // Disconnected for a logged-on user; otherwise notifyUserOfConnectionFailure and then
            // Offline.
            SytetixLoginStateMachine owner = ctxt.getOwner();
            if (ctxt.getDebugFlag())
              {
                Logger.debug(SOURCE, "LEAVING STATE   : XmppLoginMap.Features_Recieved");
            }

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

	
	/**
	 * Last step before Offline in the logout chain. Entry calls handleDatabaseCleaned, and
	 * TakeUserOffline is the only event accepted here.
	 */
	private static final class AuthenticationMap_Database_Cleaned extends AuthenticationMap_Default
	{
		private AuthenticationMap_Database_Cleaned(String name, int id)
		{
			super(name, id);
		}
		
		/**
		 * Runs with Database_Cleaned already current, so TakeUserOffline can be fired from inside
		 * handleDatabaseCleaned.
		 */
		@Override
		protected void Entry(SytetixLoginStateMachineContext context)
		{
			SytetixLoginStateMachine ctxt = context.getOwner();
			ctxt.handleDatabaseCleaned();
		}
		
		/**
		 * A plain transition to Offline. Offline's Entry runs resetInternetStatus and
		 * checkIfUserWasOnline, which completes the logout chain Logging_Off, Logged_Off,
		 * Cleaning_Data, Database_Cleaned, Offline.
		 */
		@Override
		protected void TakeUserOffline(SytetixLoginStateMachineContext context)
		{
			if (context.getDebugFlag())
			{
				Logger.debug(SOURCE, "LEAVING STATE   : AuthenticationMap.Database_Cleaned");
			}
			
			if (context.getDebugFlag())
			{
				Logger.debug(SOURCE, "BEFORE EXIT     : AuthenticationMap.Database_Cleaned.Exit(context)");
			}
			
			context.getState().Exit(context);
			
			if (context.getDebugFlag())
			{
				Logger.debug(SOURCE, "AFTER EXIT      : AuthenticationMap.Database_Cleaned.Exit(context)");
			}
			
			if (context.getDebugFlag())
			{
				Logger.debug(SOURCE, "ENTER TRANSITION: AuthenticationMap.Database_Cleaned.TakeUserOffline()");
			}
			
			if (context.getDebugFlag())
			{
				Logger.debug(SOURCE, "EXIT TRANSITION : AuthenticationMap.Database_Cleaned.TakeUserOffline()");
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
	
	/**
	 * Waits for DataCleaned after Logged_Off has called clearDatabase. The class has no Entry and
	 * handles nothing else; even a socket drop throws TransitionUndefinedException here.
	 */
	private static final class AuthenticationMap_Cleaning_Data extends AuthenticationMap_Default
	{
		private AuthenticationMap_Cleaning_Data(String name, int id)
		{
			super(name, id);
		}
		
		/**
		 * No action; Database_Cleaned's Entry calls handleDatabaseCleaned once that state is
		 * current.
		 */
		@Override
		protected void DataCleaned(SytetixLoginStateMachineContext context)
		{
			if (context.getDebugFlag())
			{
				Logger.debug(SOURCE, "LEAVING STATE   : AuthenticationMap.Cleaning_Data");
			}
			
			if (context.getDebugFlag())
			{
				Logger.debug(SOURCE, "BEFORE EXIT     : AuthenticationMap.Cleaning_Data.Exit(context)");
			}
			
			context.getState().Exit(context);
			
			if (context.getDebugFlag())
			{
				Logger.debug(SOURCE, "AFTER EXIT      : AuthenticationMap.Cleaning_Data.Exit(context)");
			}
			
			if (context.getDebugFlag())
			{
				Logger.debug(SOURCE, "ENTER TRANSITION: AuthenticationMap.Cleaning_Data.DataCleaned()");
			}
			
			if (context.getDebugFlag())
			{
				Logger.debug(SOURCE, "EXIT TRANSITION : AuthenticationMap.Cleaning_Data.DataCleaned()");
			}
			
			context.setState(AuthenticationMap.Database_Cleaned);
			
			if (context.getDebugFlag())
			{
				Logger.debug(SOURCE, "BEFORE ENTRY    : AuthenticationMap.Database_Cleaned.Entry(context)");
			}
			
			context.getState().Entry(context);
			
			if (context.getDebugFlag())
			{
				Logger.debug(SOURCE, "AFTER ENTRY     : AuthenticationMap.Database_Cleaned.Entry(context)");
			}
		}
	}
	
	/**
	 * Reached after a successful logout or a device switch. Entry calls cleanUserData, and
	 * CleanPersistantData then moves on to clear the database.
	 */
	private static final class AuthenticationMap_Logged_Off extends AuthenticationMap_Default
	{
		private AuthenticationMap_Logged_Off(String name, int id)
		{
			super(name, id);
		}
		
		/**
		 * Runs after setState, so CleanPersistantData can be fired from inside cleanUserData.
		 */
		@Override
		protected void Entry(SytetixLoginStateMachineContext context)
		{
			SytetixLoginStateMachine ctxt = context.getOwner();
			ctxt.cleanUserData();
		}
		
		/**
		 * clearDatabase is the transition action, so it runs while the state is cleared;
		 * DataCleaned can be handled only after clearDatabase returns and Cleaning_Data is
		 * current.
		 */
		@Override
		protected void CleanPersistantData(SytetixLoginStateMachineContext context)
		{
			SytetixLoginStateMachine ctxt = context.getOwner();
			
			if (context.getDebugFlag())
			{
				Logger.debug(SOURCE, "LEAVING STATE   : AuthenticationMap.Logged_Off");
			}
			
			if (context.getDebugFlag())
			{
				Logger.debug(SOURCE, "BEFORE EXIT     : AuthenticationMap.Logged_Off.Exit(context)");
			}
			
			context.getState().Exit(context);
			
			if (context.getDebugFlag())
			{
				Logger.debug(SOURCE, "AFTER EXIT      : AuthenticationMap.Logged_Off.Exit(context)");
			}
			
			if (context.getDebugFlag())
			{
				Logger.debug(SOURCE, "ENTER TRANSITION: AuthenticationMap.Logged_Off.CleanPersistantData()");
			}
			
			// Cleared so that clearDatabase runs with no current state; an event fired from inside
			// it would throw StateUndefinedException.
			context.clearState();
			
			try
			{
				ctxt.clearDatabase();
			}
			finally
			{
				if (context.getDebugFlag())
				{
					Logger.debug(SOURCE, "EXIT TRANSITION : AuthenticationMap.Logged_Off.CleanPersistantData()");
				}
				
				context.setState(AuthenticationMap.Cleaning_Data);
				
				if (context.getDebugFlag())
				{
					Logger.debug(SOURCE, "BEFORE ENTRY    : AuthenticationMap.Cleaning_Data.Entry(context)");
				}
				
				context.getState().Entry(context);
				
				if (context.getDebugFlag())
				{
					Logger.debug(SOURCE, "AFTER ENTRY     : AuthenticationMap.Cleaning_Data.Entry(context)");
				}
			}
		}
	}
	
	/**
	 * Waits for the server's answer to logoutFromServer, which Online called on LogoutUser. The
	 * class has no Entry and no Timeout handler.
	 */
	private static final class AuthenticationMap_Logging_Off extends AuthenticationMap_Default
	{
		private AuthenticationMap_Logging_Off(String name, int id)
		{
			super(name, id);
		}
		
		/**
		 * A failed logout returns to Online after notifyUserLogoutError. Re-entering Online
		 * repeats its Entry, so presence and the logged-in notification are sent again.
		 */
		@Override
		protected void LogoutError(SytetixLoginStateMachineContext context)
		{
			SytetixLoginStateMachine ctxt = context.getOwner();
			
			if (context.getDebugFlag())
			{
				Logger.debug(SOURCE, "LEAVING STATE   : AuthenticationMap.Logging_Off");
			}
			
			if (context.getDebugFlag())
			{
				Logger.debug(SOURCE, "BEFORE EXIT     : AuthenticationMap.Logging_Off.Exit(context)");
			}
			
			context.getState().Exit(context);
			
			if (context.getDebugFlag())
			{
				Logger.debug(SOURCE, "AFTER EXIT      : AuthenticationMap.Logging_Off.Exit(context)");
			}
			
			if (context.getDebugFlag())
			{
				Logger.debug(SOURCE, "ENTER TRANSITION: AuthenticationMap.Logging_Off.LogoutError()");
			}
			
			context.clearState();
			
			try
			{
				ctxt.notifyUserLogoutError();
			}
			finally
			{
				if (context.getDebugFlag())
				{
					Logger.debug(SOURCE, "EXIT TRANSITION : AuthenticationMap.Logging_Off.LogoutError()");
				}
				
				context.setState(AuthenticationMap.Online);
				
				if (context.getDebugFlag())
				{
					Logger.debug(SOURCE, "BEFORE ENTRY    : AuthenticationMap.Online.Entry(context)");
				}
				
				context.getState().Entry(context);
				
				if (context.getDebugFlag())
				{
					Logger.debug(SOURCE, "AFTER ENTRY     : AuthenticationMap.Online.Entry(context)");
				}
			}
		}
		
		/**
		 * No action; Logged_Off's Entry calls cleanUserData once that state is current.
		 */
		@Override
		protected void LogoutSuccess(SytetixLoginStateMachineContext context)
		{
			if (context.getDebugFlag())
			{
				Logger.debug(SOURCE, "LEAVING STATE   : AuthenticationMap.Logging_Off");
			}
			
			if (context.getDebugFlag())
			{
				Logger.debug(SOURCE, "BEFORE EXIT     : AuthenticationMap.Logging_Off.Exit(context)");
			}
			
			context.getState().Exit(context);
			
			if (context.getDebugFlag())
			{
				Logger.debug(SOURCE, "AFTER EXIT      : AuthenticationMap.Logging_Off.Exit(context)");
			}
			
			if (context.getDebugFlag())
			{
				Logger.debug(SOURCE, "ENTER TRANSITION: AuthenticationMap.Logging_Off.LogoutSuccess()");
			}
			
			if (context.getDebugFlag())
			{
				Logger.debug(SOURCE, "EXIT TRANSITION : AuthenticationMap.Logging_Off.LogoutSuccess()");
			}
			
			context.setState(AuthenticationMap.Logged_Off);
			
			if (context.getDebugFlag())
			{
				Logger.debug(SOURCE, "BEFORE ENTRY    : AuthenticationMap.Logged_Off.Entry(context)");
			}
			
			context.getState().Entry(context);
			
			if (context.getDebugFlag())
			{
				Logger.debug(SOURCE, "AFTER ENTRY     : AuthenticationMap.Logged_Off.Entry(context)");
			}
		}
		
		/**
		 * A socket drop during logout is reported with the same notifyUserLogoutError used for
		 * LogoutError, and the machine then moves to Disconnected, not Offline.
		 */
		@Override
		protected void SocketWasDisconnected(SytetixLoginStateMachineContext context)
		{
			SytetixLoginStateMachine ctxt = context.getOwner();
			
			if (context.getDebugFlag())
			{
				Logger.debug(SOURCE, "LEAVING STATE   : AuthenticationMap.Logging_Off");
			}
			
			if (context.getDebugFlag())
			{
				Logger.debug(SOURCE, "BEFORE EXIT     : AuthenticationMap.Logging_Off.Exit(context)");
			}
			
			context.getState().Exit(context);
			
			if (context.getDebugFlag())
			{
				Logger.debug(SOURCE, "AFTER EXIT      : AuthenticationMap.Logging_Off.Exit(context)");
			}
			
			if (context.getDebugFlag())
			{
				Logger.debug(SOURCE, "ENTER TRANSITION: AuthenticationMap.Logging_Off.SocketWasDisconnected()");
			}
			
			context.clearState();
			
			try
			{
				ctxt.notifyUserLogoutError();
			}
			finally
			{
				if (context.getDebugFlag())
				{
					Logger.debug(SOURCE, "EXIT TRANSITION : AuthenticationMap.Logging_Off.SocketWasDisconnected()");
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
		}
	}
	
	/**
	 * Base for the XmppLoginMap states. It overrides no event, so anything a subclass leaves
	 * unhandled reaches the base Default and throws TransitionUndefinedException.
	 */
	protected static class XmppLoginMap_Default extends SytetixLoginStateMachineState
	{
		protected XmppLoginMap_Default(String name, int id)
		{
			super(name, id);
		}
	}
	
	/**
	 * First XmppLoginMap state, entered from Authenticated after requestServerFeatures has been
	 * called. It waits for ProcessServerFeatures or a socket drop and has no Entry or Timeout
	 * handler.
	 */
	private static final class XmppLoginMap_Requesting_Features extends XmppLoginMap_Default
	{
		private XmppLoginMap_Requesting_Features(String name, int id)
		{
			super(name, id);
		}
		
		/**
		 * No action; the machine moves to Features_Recieved, which has no Entry and waits for
		 * RegisterDevice.
		 */
		@Override
		protected void ProcessServerFeatures(SytetixLoginStateMachineContext context)
		{
			if (context.getDebugFlag())
			{
				Logger.debug(SOURCE, "LEAVING STATE   : XmppLoginMap.Requesting_Features");
			}
			
			if (context.getDebugFlag())
			{
				Logger.debug(SOURCE, "BEFORE EXIT     : XmppLoginMap.Requesting_Features.Exit(context)");
			}
			
			context.getState().Exit(context);
			
			if (context.getDebugFlag())
			{
				Logger.debug(SOURCE, "AFTER EXIT      : XmppLoginMap.Requesting_Features.Exit(context)");
			}
			
			if (context.getDebugFlag())
			{
				Logger.debug(SOURCE, "ENTER TRANSITION: XmppLoginMap.Requesting_Features.ProcessServerFeatures()");
			}
			
			if (context.getDebugFlag())
			{
				Logger.debug(SOURCE, "EXIT TRANSITION : XmppLoginMap.Requesting_Features.ProcessServerFeatures()");
			}
			
			context.setState(XmppLoginMap.Features_Recieved);
			
			if (context.getDebugFlag())
			{
				Logger.debug(SOURCE, "BEFORE ENTRY    : XmppLoginMap.Features_Recieved.Entry(context)");
			}
			
			context.getState().Entry(context);
			
			if (context.getDebugFlag())
			{
				Logger.debug(SOURCE, "AFTER ENTRY     : XmppLoginMap.Features_Recieved.Entry(context)");
			}
		}
		
		/**
		 * Disconnected for a logged-on user; otherwise notifyUserOfConnectionFailure and then
		 * Offline.
		 */
		@Override
		protected void SocketWasDisconnected(SytetixLoginStateMachineContext context)
		{
			SytetixLoginStateMachine ctxt = context.getOwner();
			
			if (context.getDebugFlag())
			{
				Logger.debug(SOURCE, "LEAVING STATE   : XmppLoginMap.Requesting_Features");
			}
			
			if (ctxt.isUserLoggedOn())
			{
				
				if (context.getDebugFlag())
				{
					Logger.debug(SOURCE, "BEFORE EXIT     : XmppLoginMap.Requesting_Features.Exit(context)");
				}
				
				context.getState().Exit(context);
				
				if (context.getDebugFlag())
				{
					Logger.debug(SOURCE, "AFTER EXIT      : XmppLoginMap.Requesting_Features.Exit(context)");
				}
				
				if (context.getDebugFlag())
				{
					Logger.debug(SOURCE, "ENTER TRANSITION: XmppLoginMap.Requesting_Features.SocketWasDisconnected()");
				}
				
				if (context.getDebugFlag())
				{
					Logger.debug(SOURCE, "EXIT TRANSITION : XmppLoginMap.Requesting_Features.SocketWasDisconnected()");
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
					Logger.debug(SOURCE, "BEFORE EXIT     : XmppLoginMap.Requesting_Features.Exit(context)");
				}
				
				context.getState().Exit(context);
				
				if (context.getDebugFlag())
				{
					Logger.debug(SOURCE, "AFTER EXIT      : XmppLoginMap.Requesting_Features.Exit(context)");
				}
				
				if (context.getDebugFlag())
				{
					Logger.debug(SOURCE, "ENTER TRANSITION: XmppLoginMap.Requesting_Features.SocketWasDisconnected()");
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
						Logger.debug(SOURCE, "EXIT TRANSITION : XmppLoginMap.Requesting_Features.SocketWasDisconnected()");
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
	 * Holds the thirteen XmppLoginMap states with ids 0 to 12, in the order the full login visits
	 * them: server features, device registration, quick messages, private data, quick contacts,
	 * then roster. Ids restart at 0 in this map.
	 */
	abstract static class XmppLoginMap
	{
		public static final XmppLoginMap_Requesting_Features Requesting_Features = new XmppLoginMap_Requesting_Features("XmppLoginMap.Requesting_Features", 0);
		public static final XmppLoginMap_Features_Recieved Features_Recieved = new XmppLoginMap_Features_Recieved("XmppLoginMap.Features_Recieved", 1);
		public static final XmppLoginMap_Registering_Device Registering_Device = new XmppLoginMap_Registering_Device("XmppLoginMap.Registering_Device", 2);
		public static final XmppLoginMap_Device_Registration_Failed Device_Registration_Failed = new XmppLoginMap_Device_Registration_Failed("XmppLoginMap.Device_Registration_Failed", 3);
		public static final XmppLoginMap_Device_Registered Device_Registered = new XmppLoginMap_Device_Registered("XmppLoginMap.Device_Registered", 4);
		public static final XmppLoginMap_Requesting_QuickMessages Requesting_QuickMessages = new XmppLoginMap_Requesting_QuickMessages("XmppLoginMap.Requesting_QuickMessages", 5);
		public static final XmppLoginMap_QuickMessages_Failed QuickMessages_Failed = new XmppLoginMap_QuickMessages_Failed("XmppLoginMap.QuickMessages_Failed", 6);
		public static final XmppLoginMap_QuickMessages_Fetched QuickMessages_Fetched = new XmppLoginMap_QuickMessages_Fetched("XmppLoginMap.QuickMessages_Fetched", 7);
		public static final XmppLoginMap_Loading_PrivateData Loading_PrivateData = new XmppLoginMap_Loading_PrivateData("XmppLoginMap.Loading_PrivateData", 8);
		public static final XmppLoginMap_Fetched_PrivateData Fetched_PrivateData = new XmppLoginMap_Fetched_PrivateData("XmppLoginMap.Fetched_PrivateData", 9);
		public static final XmppLoginMap_Processing_QuickContacts Processing_QuickContacts = new XmppLoginMap_Processing_QuickContacts("XmppLoginMap.Processing_QuickContacts", 10);
		public static final XmppLoginMap_Requesting_Roster Requesting_Roster = new XmppLoginMap_Requesting_Roster("XmppLoginMap.Requesting_Roster", 11);
		public static final XmppLoginMap_Roster_Fetched Roster_Fetched = new XmppLoginMap_Roster_Fetched("XmppLoginMap.Roster_Fetched", 12);
		private static final XmppLoginMap_Default Default = new XmppLoginMap_Default("XmppLoginMap.Default", -1);
	}
   /**
    * Entered from Online on DeviceSwitched. Entry calls handleDeviceSwitched, and only
    * LogoutSuccess leads out, to Logged_Off.
    */
   private static final class AuthenticationMap_Device_Switched extends AuthenticationMap_Default
   {
      private AuthenticationMap_Device_Switched(String name,
                                                    int id)
      {
         super(name, id);
      }

      /**
       * Runs with Device_Switched already current, so LogoutSuccess can be fired from inside
       * handleDeviceSwitched.
       */
      @Override
      protected void Entry(SytetixLoginStateMachineContext context)
      {
         SytetixLoginStateMachine ctxt = context.getOwner();
         ctxt.handleDeviceSwitched();

         return;
      }

      /**
       * Joins the ordinary logout chain at Logged_Off, whose Entry calls cleanUserData, without
       * passing through Logging_Off.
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
    * The logged-in state. Entry announces presence, and the state handles DeviceSwitched,
    * LogoutUser and SocketWasDisconnected. It has no Default override, so any other event throws
    * TransitionUndefinedException.
    */
   static final class AuthenticationMap_Online extends AuthenticationMap_Default
   {
      private AuthenticationMap_Online(String name,
                                           int id)
      {
         super(name, id);
      }
      
      /**
       * Order matters to the owner: presence goes out before the logged-in notification. Both
       * calls are repeated every time Online is re-entered, for example after LogoutError.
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
       * A plain transition with no action; Device_Switched's Entry calls handleDeviceSwitched.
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
       * Logout needs the network: with a connection, logoutFromServer runs while the state is
       * cleared and Logging_Off is entered. Without one, the else branch below throws.
       */
      @Override
      protected void LogoutUser(SytetixLoginStateMachineContext context)
      {
         SytetixLoginStateMachine ctxt = context.getOwner();
         
         if (context.getDebugFlag())
         {
            Logger.debug(SOURCE, "LEAVING STATE   : " + "AuthenticationMap.Online");
         }
         // Read once, before Exit runs; if it is false, Online's Exit is not called at all.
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
            // Online does not override Default, so the base LogoutUser calls the base Default,
            // which throws TransitionUndefinedException with "State: AuthenticationMap.Online,
            // Transition: LogoutUser".
            super.LogoutUser(context);
         }
         
         return;
      }
      
      /**
       * A plain move to Disconnected with no guard and no notification; Disconnected's Entry calls
       * checkInternetConnection.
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
    * Reached on AuthenticationPassed. Entry starts the post-login work, and the owner then picks
    * RequestServerFeatures, RegisterDevice or RequestRoster to enter the XMPP sequence. Any other
    * event reaches this state's Default and leaves it.
    */
   static final class AuthenticationMap_Authenticated extends AuthenticationMap_Default
   {
      private AuthenticationMap_Authenticated(String name,
                                                  int id)
      {
         super(name, id);
      }
      
      /**
       * Calls clearOldUserDataAsynchronously, restoreUserContact and checkETags in that order,
       * with Authenticated already current.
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
       * Catches every event Authenticated does not handle, such as Timeout, a repeated
       * AuthenticationPassed, or RequestServerFeatures without a connection. No event is ignored
       * here: a logged-on user goes to Disconnected silently, and otherwise the user is notified
       * and the machine goes to Offline.
       */
      @Override
      protected void Default(SytetixLoginStateMachineContext context)
      {
         SytetixLoginStateMachine ctxt = context.getOwner();
         
         if (context.getDebugFlag())
         {
            Logger.debug(SOURCE, "LEAVING STATE   : " + "AuthenticationMap.Authenticated");
         }
         // isUserLoggedOn decides the branch, just as in SocketWasDisconnected below, so a stray
         // event and a socket drop end the same way.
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
       * A plain transition that skips server features and goes straight to Registering_Device,
       * whose Entry calls registerDevice.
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
       * Skips the device and XMPP setup steps: requestRoster runs while the state is cleared and
       * the machine lands in Requesting_Roster.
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
       * Starts the full XmppLoginMap sequence. requestServerFeatures runs while the state is
       * cleared, then Requesting_Features is installed in finally.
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
            // The base RequestServerFeatures calls Default, and Authenticated overrides Default,
            // so a missing connection leads to Disconnected or Offline rather than an exception.
            super.RequestServerFeatures(context);
         }
         
         return;
      }
      
      /**
       * Same outcome as Default: Disconnected for a logged-on user, otherwise
       * notifyUserOfConnectionFailure and then Offline.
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
  
  //////////////////////////////////////////////////////////////////////////////
  // TYPES
  //////////////////////////////////////////////////////////////////////////////  
  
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
      // Instances are created only by the AuthenticationMap holder, which gives this state id 7.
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
      final SytetixLoginStateMachine ctxt = context.getOwner();
      ctxt.clearPassword();
      ctxt.notifyUserOfAuthenticationFailure();
    }
    
    /**
     * A plain transition back to Offline, where the user can retry with
     * LoginWithUsernameAndPassword; the password was already cleared on entry here.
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
      // Created only by the AuthenticationMap holder, with id 6. The state has no Entry; the
      // authentication request comes from Connected's AuthenticateUser action.
      super(name, id);
    }

    /**
     * No action; Authentication_Failed's Entry clears the password and notifies the user once that
     * state is current.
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
     * No action; Authenticated's Entry starts the post-login work after setState.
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
     * Disconnected for a logged-on user; otherwise notifyUserOfConnectionFailure and then Offline.
     */
    @Override
    protected void SocketWasDisconnected(SytetixLoginStateMachineContext context)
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
        context.clearState();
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
     * Unlike the fetching states, a Timeout here never retries authenticateUser. It leaves the
     * state: Disconnected for a logged-on user, otherwise a connection-failure notice and Offline.
     */
    @Override
    protected void Timeout(SytetixLoginStateMachineContext context)
    {
      final SytetixLoginStateMachine ctxt = context.getOwner();
      if (context.getDebugFlag())
      {
        Logger.debug(SOURCE, "LEAVING STATE   : AuthenticationMap.Authenticating_User");
      }
      
      // Connectivity is not consulted; only the login status picks the target.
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
      // Created only by the AuthenticationMap holder, with id 5.
      super(name, id);
    }

    /**
     * Monitoring starts on each entry into Connected. Offline's UserIsDisconnected also calls
     * startConnectionMonitoring, as a transition action.
     */
    @Override
    protected void Entry(SytetixLoginStateMachineContext context)
    {
      final SytetixLoginStateMachine ctxt = context.getOwner();
      
      ctxt.startConnectionMonitoring();
    }

    /**
     * authenticateUser runs while the state is cleared, so AuthenticationPassed or
     * AuthenticationFailed can be handled only after it returns and Authenticating_User is
     * current.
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
      // Cleared before the action; getState would throw StateUndefinedException if the owner fired
      // an event from inside authenticateUser.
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
     * Disconnected for a logged-on user; otherwise notifyUserOfConnectionFailure and then Offline.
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

	/**
	 * Reached from Validating_SID on PassSID, or from Disconnected or Offline on IgnoreSIDCheck.
	 * Entry reports the valid session, and Connect moves on; every other event goes to this
	 * class's Default.
	 */
	final static private class AuthenticationMap_Valid_SID extends AuthenticationMap_Default {

		private AuthenticationMap_Valid_SID(final String name, final int id) {
			super(name,id);
		}

		/**
		 * Runs with Valid_SID already current, so Connect can be fired from inside
		 * handleValidSIDResponse.
		 */
		protected void Entry(SytetixLoginStateMachineContext context) {
 			SytetixLoginStateMachine
			ctxt = context.getOwner();
			
			ctxt.handleValidSIDResponse();
		}

		
		/**
		 * Connect works only with a network: it then enters Connecting, whose Entry calls
		 * connectToServerInternal. Otherwise the base Connect calls this class's Default.
		 */
		protected void Connect(SytetixLoginStateMachineContext context) {
 			SytetixLoginStateMachine
			ctxt = context.getOwner();
			
			if (context.getDebugFlag())
				Logger.debug(SOURCE, "LEAVING STATE   : AuthenticationMap.Valid_SID");
			// Read before Exit; when false, Exit is not run here, and Default below runs it
			// instead.
			if (ctxt.hasValidInternetConnection()) {
				if (context.getDebugFlag())
					Logger.debug(SOURCE, "BEFORE EXIT     : AuthenticationMap.Valid_SID.Exit(context)");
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
				context.getState().Entry(context);
				if (context.getDebugFlag())
					Logger.debug(SOURCE, "AFTER ENTRY     : AuthenticationMap.Connecting.Entry(context)");
			} else {
				// Goes through the base Connect to Valid_SID's Default, so an offline Connect
				// notifies the user and leaves for Disconnected or Offline.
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
			ctxt = context.getOwner();
			
			if (context.getDebugFlag())
				Logger.debug(SOURCE, "LEAVING STATE   : AuthenticationMap.Valid_SID");
			// Both branches notify the user of a connection failure; the login status only chooses
			// between Disconnected and Offline. For example, SocketWasDisconnected or Timeout in
			// this state for a logged-on user ends in Disconnected after one notification.
			if (ctxt.isUserLoggedOn()) {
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

	/**
	 * Entered from Valid_SID on Connect or from Offline on LoginWithUsernameAndPassword. Entry
	 * opens the server connection, and the state waits for SocketConnected, ConnectionFailure,
	 * SocketWasDisconnected or Timeout; anything else goes to this class's Default.
	 */
	static final class AuthenticationMap_Connecting extends AuthenticationMap_Default {

		private AuthenticationMap_Connecting(final String name, final int id) {
			super(name,id);
		}

		/**
		 * The connection attempt starts in Entry, so every entry into Connecting starts one;
		 * Timeout retries call retryConnection instead, without re-entering.
		 */
		protected void Entry(SytetixLoginStateMachineContext context) {
 			SytetixLoginStateMachine
			ctxt = context.getOwner();
			
			ctxt.connectToServerInternal();
		}

		/**
		 * Notifies the user of the connection failure, then moves to the
		 * {@link AuthenticationMap_Disconnected} state if the user is still logged on,
		 * otherwise to the Offline state.
		 */
		protected void ConnectionFailure(SytetixLoginStateMachineContext context) {
 			SytetixLoginStateMachine
			ctxt = context.getOwner();

			if (context.getDebugFlag())
				Logger.debug(SOURCE, "LEAVING STATE   : AuthenticationMap.Connecting");
			// Both branches notify; isUserLoggedOn only picks between Disconnected and Offline.
			if (ctxt.isUserLoggedOn()) {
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

		/**
		 * Catches events this state does not handle, and the SocketWasDisconnected and Timeout
		 * fallbacks. A logged-on user goes to Disconnected without a notification; otherwise the
		 * user is notified and the machine goes to Offline.
		 */
		protected void Default(SytetixLoginStateMachineContext context) {
 			SytetixLoginStateMachine
			ctxt = context.getOwner();

			if (context.getDebugFlag())
				Logger.debug(SOURCE, "LEAVING STATE   : AuthenticationMap.Connecting");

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
		 * A plain transition; Connected's Entry starts connection monitoring.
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
			ctxt = context.getOwner();

			if (context.getDebugFlag())
				Logger.debug(SOURCE, "LEAVING STATE   : AuthenticationMap.Connecting");
			
			// Three cases. Logged on with a network: retryConnection runs while the state is
			// cleared, then the machine moves to Disconnected. Logged on without a network:
			// straight to Disconnected. Not logged on: Default, which notifies the user and goes
			// to Offline.
			if (ctxt.isUserLoggedOn() && ctxt.hasValidInternetConnection()) {
				if (context.getDebugFlag())
					Logger.debug(SOURCE, "BEFORE EXIT     : AuthenticationMap.Connecting.Exit(context)");
				context.getState().Exit(context);
				if (context.getDebugFlag())
					Logger.debug(SOURCE, "AFTER EXIT      : AuthenticationMap.Connecting.Exit(context)");
				if (context.getDebugFlag())
					Logger.debug(SOURCE, "ENTER TRANSITION: AuthenticationMap.Connecting.SocketWasDisconnected()");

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
				// No action in this branch, so the state is never cleared; only Exit and
				// Disconnected's Entry run.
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
				// Reaches the base SocketWasDisconnected, which calls Connecting's own Default;
				// with isUserLoggedOn false there, that Default notifies the user and goes to
				// Offline.
				super.SocketWasDisconnected(context);
			}
		}

		/**
		 * With an internet connection, retries the connection and stays in this state;
		 * otherwise falls back to the default handling.
		 */
		protected void Timeout(SytetixLoginStateMachineContext context) {
 			// vls is the owner, named differently from ctxt in the other handlers; it is only used
 			// for the connectivity guard and retryConnection.
 			SytetixLoginStateMachine vls = context.getOwner();

			if (context.getDebugFlag())
				Logger.debug(SOURCE, "LEAVING STATE   : AuthenticationMap.Connecting");

			if (vls.hasValidInternetConnection()) {
				// The same singleton is restored after retryConnection, so Connecting stays
				// current without re-running Entry, and connectToServerInternal is not called
				// again.
				SytetixLoginStateMachineState endState = context.getState();
				if (context.getDebugFlag())
					Logger.debug(SOURCE, "ENTER TRANSITION: AuthenticationMap.Connecting.Timeout()");

				context.clearState();
				try {
					vls.retryConnection();
				} finally {
					if (context.getDebugFlag())
						Logger.debug(SOURCE, "EXIT TRANSITION : AuthenticationMap.Connecting.Timeout()");
					// Runs in finally, so even a throwing retryConnection leaves the machine in
					// Connecting.
					context.setState(endState);
				}
			
			} else {
				super.Timeout(context);
			}
		}

	}

  /**
   * Waits for the outcome of validateSID, called by Disconnected or Offline on CheckSID. The class
   * has no Entry; PassSID, FailSID, SocketWasDisconnected and Timeout are handled, and other
   * events throw TransitionUndefinedException.
   */
  private static final class AuthenticationMap_Validating_SID extends AuthenticationMap_Default {
    private AuthenticationMap_Validating_SID(String name, int id) {
      super(name, id);
    }

    /**
     * Always ends in Offline after notifyUserOfSIDFailure, even for a logged-on user, so a
     * rejected SID leaves no Disconnected state to reconnect from.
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
      context.clearState();
      try {
        ctxt.notifyUserOfSIDFailure();
      } finally {
        if (context.getDebugFlag()) {
          Logger.debug(SOURCE, "EXIT TRANSITION : AuthenticationMap.Validating_SID.FailSID()");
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

    /**
     * No action; Valid_SID's Entry calls handleValidSIDResponse once that state is current.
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

    /**
     * Only the logged-on case is handled here, with a silent move to Disconnected.
     */
    @Override
    protected void SocketWasDisconnected(SytetixLoginStateMachineContext context) {
      SytetixLoginStateMachine ctxt = context.getOwner();

      if (context.getDebugFlag()) {
        Logger.debug(SOURCE, "LEAVING STATE   : AuthenticationMap.Validating_SID");
      }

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
        // Validating_SID does not override Default, so for a user who is not logged on this
        // reaches the base Default and throws TransitionUndefinedException naming
        // AuthenticationMap.Validating_SID and SocketWasDisconnected.
        super.SocketWasDisconnected(context);
      }
    }

    /**
     * Three cases, checked in order. With a network, validateSID is re-sent and the state restored
     * without Exit or Entry. Without one, a logged-on user moves silently to Disconnected.
     * Otherwise the user is notified and the machine goes to Offline.
     */
    @Override
    protected void Timeout(SytetixLoginStateMachineContext context) {
      SytetixLoginStateMachine ctxt = context.getOwner();

      if (context.getDebugFlag()) {
        Logger.debug(SOURCE, "LEAVING STATE   : AuthenticationMap.Validating_SID");
      }

      // Connectivity is tested first, so a logged-on user with a network retries rather than
      // dropping to Disconnected.
      if (ctxt.hasValidInternetConnection()) {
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

          context.setState(endState);
        }
      } else if (ctxt.isUserLoggedOn()) {
        // Without a network and with the user logged on, a plain move to Disconnected follows;
        // Disconnected's Entry calls checkInternetConnection.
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
        // Neither condition held, so this branch notifies the user while the state is cleared and
        // installs Offline in finally.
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
   * Holding state for a logged-on user who lost the server connection. Entry checks connectivity,
   * and the owner then fires CheckSID, IgnoreSIDCheck or LostInternetConnection; every other event
   * is swallowed by this class's Default.
   */
  static final class AuthenticationMap_Disconnected extends AuthenticationMap_Default {
    private AuthenticationMap_Disconnected(String name, int id) {
      super(name, id);
    }

    /**
     * Runs on every entry into Disconnected, including those from Online, Roster_Fetched,
     * Logging_Off and WaitingMap's MoveUserBackToDisconnected.
     */
    @Override
    protected void Entry(SytetixLoginStateMachineContext context) {
      SytetixLoginStateMachine ctxt = context.getOwner();
      ctxt.checkInternetConnection();
    }

    /**
     * Unlike Offline's CheckSID, there is no hasUserSid guard here: validateSID always runs while
     * the state is cleared, and the machine then enters Validating_SID.
     */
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
     * Swallows every event Disconnected does not handle, such as Timeout, SocketWasDisconnected or
     * a late AuthenticationPassed, without calling Exit or Entry. The machine stays in
     * Disconnected, and the caller gets no exception.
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
     * A plain transition to Valid_SID with no guard; Valid_SID's Entry calls
     * handleValidSIDResponse, skipping validation entirely.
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

    /**
     * Hands over to WaitingMap. Waiting_For_Internet has no Entry, so this move does nothing
     * beyond the state change and the empty Exit.
     */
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

    /**
     * The resting state and default start. Entry resets internet status, and the state accepts
     * CheckSID, IgnoreSIDCheck, LoginWithUsernameAndPassword and UserIsDisconnected; every other
     * event is swallowed by this class's Default.
     */
    static final class AuthenticationMap_Offline
        extends SytetixLoginStateMachineContext.AuthenticationMap_Default {

        private AuthenticationMap_Offline(String name, int id) {
            super(name, id);
        }

        /**
         * Runs on every entry into Offline. Because many failure paths end here,
         * resetInternetStatus and checkIfUserWasOnline run after each of them, and also on a
         * CheckSID that finds no SID.
         */
        @Override
        protected void Entry(SytetixLoginStateMachineContext context) {
            final SytetixLoginStateMachine ctxt = context.getOwner();
            ctxt.resetInternetStatus();
            ctxt.checkIfUserWasOnline();
        }

        /**
         * The branch depends on hasUserSid. With a SID, validateSID runs and the machine enters
         * Validating_SID. Without one, the user is told of the SID failure and Offline is left and
         * re-entered.
         */
        @Override
        protected void CheckSID(SytetixLoginStateMachineContext context) {
            final SytetixLoginStateMachine ctxt = context.getOwner();
            if (context.getDebugFlag()) {
                Logger.debug(SOURCE, "LEAVING STATE   : AuthenticationMap.Offline");
            }
            // The guard is checked before Exit, so when it is false the else branch below runs
            // Exit instead.
            if (ctxt.hasUserSid()) {
                if (context.getDebugFlag()) {
                    Logger.debug(SOURCE, "BEFORE EXIT     : AuthenticationMap.Offline.Exit(context)");
                }
                context.getState().Exit(context);
                if (context.getDebugFlag()) {
                    Logger.debug(SOURCE, "AFTER EXIT      : AuthenticationMap.Offline.Exit(context)");
                }
                if (context.getDebugFlag()) {
                    Logger.
                        debug(SOURCE, "ENTER TRANSITION: AuthenticationMap.Offline.CheckSID()");
                }
                context.clearState();
                try {
                    ctxt.validateSID();
                } finally {
                    if (context.getDebugFlag()) {
                        Logger.
                            debug(SOURCE,
                                "EXIT TRANSITION : AuthenticationMap.Offline.CheckSID()");
                    }
                    context.setState(AuthenticationMap.Validating_SID);
                    if (context.getDebugFlag()) {
                        Logger.
                            debug(SOURCE,
                                "BEFORE ENTRY    : AuthenticationMap.Validating_SID.Entry(context)");
                    }
                    context.getState().Entry(context);
                    if (context.getDebugFlag()) {
                        Logger.
                            debug(SOURCE,
                                "AFTER ENTRY     : AuthenticationMap.Validating_SID.Entry(context)");
                    }
                }

            } else {
                if (context.getDebugFlag()) {
                    Logger.debug(SOURCE, "BEFORE EXIT     : AuthenticationMap.Offline.Exit(context)");
                }
                context.getState().Exit(context);
                if (context.getDebugFlag()) {
                    Logger.debug(SOURCE, "AFTER EXIT      : AuthenticationMap.Offline.Exit(context)");
                }
                if (context.getDebugFlag()) {
                    Logger.
                        debug(SOURCE, "ENTER TRANSITION: AuthenticationMap.Offline.CheckSID()");
                }
                context.clearState();
                try {
                    ctxt.notifyUserOfSIDFailure();
                } finally {
                    if (context.getDebugFlag()) {
                        Logger.
                            debug(SOURCE,
                                "EXIT TRANSITION : AuthenticationMap.Offline.CheckSID()");
                    }
                    // Offline is both source and target here. Exit and Entry therefore both run on
                    // Offline, so its Entry repeats resetInternetStatus and checkIfUserWasOnline.
                    context.setState(AuthenticationMap.Offline);
                    if (context.getDebugFlag()) {
                        Logger.
                            debug(SOURCE,
                                "BEFORE ENTRY    : AuthenticationMap.Offline.Entry(context)");
                    }
                    context.getState().Entry(context);
                    if (context.getDebugFlag()) {
                        Logger.
                            debug(SOURCE,
                                "AFTER ENTRY     : AuthenticationMap.Offline.Entry(context)");
                    }
                }
            }
        }

        /**
         * Swallows every event Offline does not handle, including SocketWasDisconnected and
         * Timeout, and the LoginWithUsernameAndPassword and IgnoreSIDCheck fallbacks. No Exit or
         * Entry runs, and the machine stays Offline.
         */
        @Override
        protected void Default(SytetixLoginStateMachineContext context) {
            if (context.getDebugFlag()) {
                Logger.debug(SOURCE, "LEAVING STATE   : AuthenticationMap.Offline");
            }
            if (context.getDebugFlag()) {
                Logger.debug(SOURCE,
                    "ENTER TRANSITION: AuthenticationMap.Offline.Default()");
            }
            if (context.getDebugFlag()) {
                Logger.debug(SOURCE,
                    "EXIT TRANSITION : AuthenticationMap.Offline.Default()");
            }
        }

        /**
         * For a non-SytetixMe client, the super call reaches the base IgnoreSIDCheck. That
         * dispatches to Offline's Default, so the event is silently ignored and the machine stays
         * Offline.
         */
        @Override
        protected void IgnoreSIDCheck(SytetixLoginStateMachineContext context) {
            // The client type, not SID state, is the only guard; no SID validation happens on this
            // path.
            final SytetixLoginStateMachine ctxt = context.getOwner();
            if (context.getDebugFlag()) {
                Logger.debug(SOURCE, "LEAVING STATE   : AuthenticationMap.Offline");
            }
            if (ctxt.isSytetixMeClient()) {
                // A SytetixMe client skips the SID check and treats the SID as valid.
                if (context.getDebugFlag()) {
                    Logger.debug(SOURCE,
                        "BEFORE EXIT     : AuthenticationMap.Offline.Exit(context)");
                }
                context.getState().Exit(context);
                if (context.getDebugFlag()) {
                    Logger.debug(SOURCE,
                        "AFTER EXIT      : AuthenticationMap.Offline.Exit(context)");
                }
                if (context.getDebugFlag()) {
                    Logger.debug(SOURCE,
                        "ENTER TRANSITION: AuthenticationMap.Offline.IgnoreSIDCheck()");
                }

                if (context.getDebugFlag()) {
                    Logger.
                        debug(SOURCE,
                            "EXIT TRANSITION : AuthenticationMap.Offline.IgnoreSIDCheck()");
                }
                context.setState(AuthenticationMap.Valid_SID);
                if (context.getDebugFlag()) {
                    Logger.
                        debug(SOURCE,
                            "BEFORE ENTRY    : AuthenticationMap.Valid_SID.Entry(context)");
                }
                context.getState().Entry(context);
                if (context.getDebugFlag()) {
                    Logger.
                        debug(SOURCE,
                            "AFTER ENTRY     : AuthenticationMap.Valid_SID.Entry(context)");
                }
            } else {
                // Any other client falls back to the default handling
                super.IgnoreSIDCheck(context);
            }
        }

        /**
         * The only way from Offline toward a fresh login. It needs hasValidUsernameAndPassword,
         * and then enters Connecting with no transition action; the connection itself starts in
         * Connecting's Entry.
         */
        @Override
        protected void LoginWithUsernameAndPassword(SytetixLoginStateMachineContext context) {
            final SytetixLoginStateMachine ctxt = context.getOwner();
            if (context.getDebugFlag()) {
                Logger.debug(SOURCE, "LEAVING STATE   : AuthenticationMap.Offline");
            }
            // Checked before Exit; when it is false, Offline's Exit is never called.
            if (ctxt.hasValidUsernameAndPassword()) {
                if (context.getDebugFlag()) {
                    Logger.debug(SOURCE,
                        "BEFORE EXIT     : AuthenticationMap.Offline.Exit(context)");
                }
                context.getState().Exit(context);
                if (context.getDebugFlag()) {
                    Logger.debug(SOURCE,
                        "AFTER EXIT      : AuthenticationMap.Offline.Exit(context)");
                }
                if (context.getDebugFlag()) {
                    Logger.debug(SOURCE,
                        "ENTER TRANSITION: AuthenticationMap.Offline.LoginWithUsernameAndPassword()");
                }

                if (context.getDebugFlag()) {
                    Logger.
                        debug(SOURCE,
                            "EXIT TRANSITION : AuthenticationMap.Offline.LoginWithUsernameAndPassword()");
                }
                context.setState(AuthenticationMap.Connecting);
                if (context.getDebugFlag()) {
                    Logger.
                        debug(SOURCE,
                            "BEFORE ENTRY    : AuthenticationMap.Connecting.Entry(context)");
                }
                context.getState().Entry(context);
                if (context.getDebugFlag()) {
                    Logger.
                        debug(SOURCE,
                            "AFTER ENTRY     : AuthenticationMap.Connecting.Entry(context)");
                }
            } else {
                // The base handler calls Offline's Default, which only logs. Missing credentials
                // therefore leave the machine Offline, and the caller gets no exception and no
                // notification.
                super.LoginWithUsernameAndPassword(context);
            }
        }

        /**
         * Restores a previous session without logging in again. The three owner calls run as the
         * transition action, in the order startConnectionMonitoring, restoreUserContact,
         * restorePresence, and then Disconnected is entered.
         */
        @Override
        protected void UserIsDisconnected(SytetixLoginStateMachineContext context) {
            final SytetixLoginStateMachine ctxt = context.getOwner();
            if (context.getDebugFlag()) {
                Logger.debug(SOURCE, "LEAVING STATE   : AuthenticationMap.Offline");
            }
            if (context.getDebugFlag()) {
                Logger.debug(SOURCE, "BEFORE EXIT     : AuthenticationMap.Offline.Exit(context)");
            }
            context.getState().Exit(context);
            if (context.getDebugFlag()) {
                Logger.debug(SOURCE, "AFTER EXIT      : AuthenticationMap.Offline.Exit(context)");
            }
            if (context.getDebugFlag()) {
                Logger.
                    debug(SOURCE,
                        "ENTER TRANSITION: AuthenticationMap.Offline.UserIsDisconnected()");
            }
            // All three calls run with the state cleared. If one throws, the later ones are
            // skipped, but the finally block still installs Disconnected and runs its Entry.
            context.clearState();
            try {
                ctxt.startConnectionMonitoring();
                ctxt.restoreUserContact();
                ctxt.restorePresence();
            } finally {
                if (context.getDebugFlag()) {
                    Logger.
                        debug(SOURCE,
                            "EXIT TRANSITION : AuthenticationMap.Offline.UserIsDisconnected()");
                }
                context.setState(AuthenticationMap.Disconnected);
                if (context.getDebugFlag()) {
                    Logger.
                        debug(SOURCE,
                            "BEFORE ENTRY    : AuthenticationMap.Disconnected.Entry(context)");
                }
                context.getState().Entry(context);
                if (context.getDebugFlag()) {
                    Logger.
                        debug(SOURCE,
                            "AFTER ENTRY     : AuthenticationMap.Disconnected.Entry(context)");
                }
            }
        }
    }

    /**
     * Base for the AuthenticationMap states. It overrides no event; only Offline, Disconnected,
     * Valid_SID, Connecting and Authenticated override Default in this map.
     */
    protected static class AuthenticationMap_Default
        extends SytetixLoginStateMachineState {

        protected AuthenticationMap_Default(String name, int id) {
            super(name, id);
        }
    }

    /**
     * Holds the fifteen AuthenticationMap states with ids 0 to 14. Offline, id 0, is the
     * constructor's default start state, and the ids restart at 0 in each other map, so a state is
     * identified by its object or its name, not by its id alone.
     */
    abstract static class AuthenticationMap {

        /**
         * Referenced by the one-argument constructor, and the target of most failure paths in
         * every map.
         */
        public static final AuthenticationMap_Offline Offline = new AuthenticationMap_Offline(
            "AuthenticationMap.Offline", 0);

        public static final AuthenticationMap_Disconnected Disconnected = new AuthenticationMap_Disconnected(
            "AuthenticationMap.Disconnected", 1);

        public static final AuthenticationMap_Validating_SID Validating_SID = new AuthenticationMap_Validating_SID(
            "AuthenticationMap.Validating_SID", 2);

        public static final AuthenticationMap_Valid_SID Valid_SID = new AuthenticationMap_Valid_SID(
            "AuthenticationMap.Valid_SID", 3);

        public static final AuthenticationMap_Connecting Connecting = new AuthenticationMap_Connecting(
            "AuthenticationMap.Connecting", 4);

        public static final AuthenticationMap_Connected Connected = new AuthenticationMap_Connected(
            "AuthenticationMap.Connected", 5);

        public static final AuthenticationMap_Authenticating_User Authenticating_User = new AuthenticationMap_Authenticating_User(
            "AuthenticationMap.Authenticating_User", 6);

        public static final AuthenticationMap_Authentication_Failed Authentication_Failed = new AuthenticationMap_Authentication_Failed(
            "AuthenticationMap.Authentication_Failed", 7);

        public static final AuthenticationMap_Authenticated Authenticated = new AuthenticationMap_Authenticated(
            "AuthenticationMap.Authenticated", 8);

        public static final AuthenticationMap_Online Online = new AuthenticationMap_Online(
            "AuthenticationMap.Online", 9);

        public static final AuthenticationMap_Device_Switched Device_Switched = new AuthenticationMap_Device_Switched(
            "AuthenticationMap.Device_Switched", 10);

        public static final AuthenticationMap_Logging_Off Logging_Off = new AuthenticationMap_Logging_Off(
            "AuthenticationMap.Logging_Off", 11);

        public static final AuthenticationMap_Logged_Off Logged_Off = new AuthenticationMap_Logged_Off(
            "AuthenticationMap.Logged_Off", 12);

        public static final AuthenticationMap_Cleaning_Data Cleaning_Data = new AuthenticationMap_Cleaning_Data(
            "AuthenticationMap.Cleaning_Data", 13);

        public static final AuthenticationMap_Database_Cleaned Database_Cleaned = new AuthenticationMap_Database_Cleaned(
            "AuthenticationMap.Database_Cleaned", 14);

        /**
         * Its id of -1 lies outside the 0-to-14 range used by the real states of this map.
         */
        private static final AuthenticationMap_Default Default =
            new AuthenticationMap_Default("AuthenticationMap.Default", -1);

    }

    /**
     * Root of every state class. It declares one handler per event, each forwarding to Default,
     * plus empty Entry and Exit. A subclass reacts to an event by overriding its handler, and
     * changes the fallback for all unhandled events by overriding Default.
     */
    public abstract static class SytetixLoginStateMachineState
        extends State {

        protected SytetixLoginStateMachineState(String name, int id) {
            super(name, id);
        }

        /**
         * Empty, so a state without its own Entry, such as Processed_Favorites or
         * Requesting_Roster, does nothing when entered.
         */
        protected void Entry(SytetixLoginStateMachineContext context) {
        }

        /**
         * Empty, and no state in this file overrides it, so every Exit call made by the handlers
         * currently has no effect.
         */
        protected void Exit(SytetixLoginStateMachineContext context) {
        }

        /**
         * Default is virtual, so the subclass's Default runs when one exists. For example,
         * AuthenticateUser fired in Offline logs and returns, while the same event fired in Online
         * throws TransitionUndefinedException.
         */
        protected void AuthenticateUser(SytetixLoginStateMachineContext context) {
            Default(context);
        }

        protected void AuthenticationFailed(SytetixLoginStateMachineContext context) {
            Default(context);
        }

        protected void AuthenticationPassed(SytetixLoginStateMachineContext context) {
            Default(context);
        }

        protected void BuildingsFetched(SytetixLoginStateMachineContext context) {
            Default(context);
        }

        protected void CancelLoginSequence(SytetixLoginStateMachineContext context) {
            Default(context);
        }

        protected void CheckSID(SytetixLoginStateMachineContext context) {
            Default(context);
        }

        protected void CleanPersistantData(SytetixLoginStateMachineContext context) {
            Default(context);
        }

        protected void Connect(SytetixLoginStateMachineContext context) {
            Default(context);
        }

        protected void ConnectionFailure(SytetixLoginStateMachineContext context) {
            Default(context);
        }

        protected void DataCleaned(SytetixLoginStateMachineContext context) {
            Default(context);
        }

        protected void DeviceRegistrationError(SytetixLoginStateMachineContext context) {
            Default(context);
        }

        protected void DeviceRegistrationSuccess(SytetixLoginStateMachineContext context) {
            Default(context);
        }

        protected void DeviceSwitched(SytetixLoginStateMachineContext context) {
            Default(context);
        }

        protected void FailSID(SytetixLoginStateMachineContext context) {
            Default(context);
        }

        protected void FailedBuildingsFetch(SytetixLoginStateMachineContext context) {
            Default(context);
        }

        protected void FailedHierarchyFetch(SytetixLoginStateMachineContext context) {
            Default(context);
        }

        protected void FailedPrivateDataFetch(SytetixLoginStateMachineContext context) {
            Default(context);
        }

        protected void FailedProcessingFavorites(SytetixLoginStateMachineContext context) {
            Default(context);
        }

        protected void FailedUnitsFetch(SytetixLoginStateMachineContext context) {
            Default(context);
        }

        protected void FailedUserDetailsFetch(SytetixLoginStateMachineContext context) {
            Default(context);
        }

        protected void FailedUserUnitDetailsFetch(SytetixLoginStateMachineContext context) {
            Default(context);
        }

        protected void FetchBuildings(SytetixLoginStateMachineContext context) {
            Default(context);
        }

        protected void FetchDirectoryHierarchy(SytetixLoginStateMachineContext context) {
            Default(context);
        }

        protected void FetchUnits(SytetixLoginStateMachineContext context) {
            Default(context);
        }

        protected void FetchUserDetails(SytetixLoginStateMachineContext context) {
            Default(context);
        }

        protected void FetchUserUnitDetails(SytetixLoginStateMachineContext context) {
            Default(context);
        }

        protected void HierarchyFetched(SytetixLoginStateMachineContext context) {
            Default(context);
        }

        protected void IgnoreQuickMessageFailure(SytetixLoginStateMachineContext context) {
            Default(context);
        }

        protected void IgnoreSIDCheck(SytetixLoginStateMachineContext context) {
            Default(context);
        }

        protected void LoadPrivateData(SytetixLoginStateMachineContext context) {
            Default(context);
        }

        protected void LoginWithUsernameAndPassword(SytetixLoginStateMachineContext context) {
            Default(context);
        }

        protected void LogoutError(SytetixLoginStateMachineContext context) {
            Default(context);
        }

        protected void LogoutSuccess(SytetixLoginStateMachineContext context) {
            Default(context);
        }

        protected void LogoutUser(SytetixLoginStateMachineContext context) {
            Default(context);
        }

        protected void LostInternetConnection(SytetixLoginStateMachineContext context) {
            Default(context);
        }

        protected void MoveUserBackToDisconnected(SytetixLoginStateMachineContext context) {
            Default(context);
        }

        protected void MoveUserOnline(SytetixLoginStateMachineContext context) {
            Default(context);
        }

        protected void PassSID(SytetixLoginStateMachineContext context) {
            Default(context);
        }

        protected void PrivateDataFetched(SytetixLoginStateMachineContext context) {
            Default(context);
        }

        protected void ProcessFavorites(SytetixLoginStateMachineContext context) {
            Default(context);
        }

        protected void ProcessQuickContacts(SytetixLoginStateMachineContext context) {
            Default(context);
        }

        protected void ProcessRosterResponse(SytetixLoginStateMachineContext context) {
            Default(context);
        }

        protected void ProcessServerFeatures(SytetixLoginStateMachineContext context) {
            Default(context);
        }

        protected void ProcessedFavorites(SytetixLoginStateMachineContext context) {
            Default(context);
        }

        protected void QuickMessagesFailed(SytetixLoginStateMachineContext context) {
            Default(context);
        }

        protected void QuickMessagesSuccess(SytetixLoginStateMachineContext context) {
            Default(context);
        }

        protected void RegainedInternet(SytetixLoginStateMachineContext context) {
            Default(context);
        }

        protected void RegisterDevice(SytetixLoginStateMachineContext context) {
            Default(context);
        }

        protected void RequestQuickMessages(SytetixLoginStateMachineContext context) {
            Default(context);
        }

        protected void RequestRoster(SytetixLoginStateMachineContext context) {
            Default(context);
        }

        protected void RequestServerFeatures(SytetixLoginStateMachineContext context) {
            Default(context);
        }

        protected void SocketConnected(SytetixLoginStateMachineContext context) {
            Default(context);
        }

        /**
         * Reached only by states without their own SocketWasDisconnected; for Offline and
         * Disconnected that means the event is dropped.
         */
        protected void SocketWasDisconnected(SytetixLoginStateMachineContext context) {
            Default(context);
        }

        protected void TakeUserOffline(SytetixLoginStateMachineContext context) {
            Default(context);
        }

        /**
         * Reached only by states without their own Timeout; in Authenticated, Valid_SID and
         * Connecting it leaves the state through their Default.
         */
        protected void Timeout(SytetixLoginStateMachineContext context) {
            Default(context);
        }

        protected void UnitsFetched(SytetixLoginStateMachineContext context) {
            Default(context);
        }

        protected void UserDetailsFetched(SytetixLoginStateMachineContext context) {
            Default(context);
        }

        protected void UserIsDisconnected(SytetixLoginStateMachineContext context) {
            Default(context);
        }

        protected void UserUnitDetailsFetched(SytetixLoginStateMachineContext context) {
            Default(context);
        }

        /**
         * The fallback for any unhandled event in a state with no Default override. The state
         * stays as it was: mState is untouched and no Exit or Entry runs, because the exception is
         * thrown before any transition step.
         */
        protected void Default(SytetixLoginStateMachineContext context) {
            if (context.getDebugFlag()) {
                Logger.debug(SOURCE, "TRANSITION   : Default");
            }

            // getTransition returns the event name the public event method stored, so Timeout
            // fired in Fetching_Units yields "State: DirectoryFetchMap.Fetching_Units, Transition:
            // Timeout". The exception leaves the event method before it resets mTransition.
            throw (new TransitionUndefinedException(
                "State: " + context.getState().getName() +
                    ", Transition: " + context.getTransition()));
        }
    }
}
