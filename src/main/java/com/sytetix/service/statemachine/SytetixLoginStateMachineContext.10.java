package com.sytetix.service.statemachine;

import com.sytetix.library.logging.Logger;

import statemap.FSMContext;

/**
 * Context that routes events to the current login state and runs each transition's exit, action
 * and entry steps. Every state object is a single static instance shared by all contexts, so
 * per-login data has to live in the owner returned by getOwner(), never in a state.
 */
@SuppressWarnings("all")
public class SytetixLoginStateMachineContext extends FSMContext
{
	/**
	 * Tag for every debug line this class writes. Those lines are emitted only while the context's
	 * debug flag is set.
	 */
	private static final String SOURCE = SytetixLoginStateMachineContext.class.getSimpleName();
	
	/**
	 * Base for the authentication states. An event that a state below does not override is handled
	 * by this class's inherited handler.
	 */
	protected static class AuthenticationMap_Default extends SytetixLoginStateMachineState
	{
		protected AuthenticationMap_Default(String name, int id)
		{
			super(name, id);
		}
	}
	
	/**
	 * Final step of the logout cleanup chain. Entering it reports completion to the owner, and
	 * TakeUserOffline then moves to Offline.
	 */
	private static final class AuthenticationMap_Database_Cleaned extends AuthenticationMap_Default
	{
		private AuthenticationMap_Database_Cleaned(String name, int id)
		{
			super(name, id);
		}
		
		/**
		 * Runs on every entry to this state, after setState has already made it current.
		 */
		@Override
		protected void Entry(SytetixLoginStateMachineContext context)
		{
			SytetixLoginStateMachine ctxt = context.getOwner();
			ctxt.handleDatabaseCleaned();
		}
		
		/**
		 * A transition with no action runs Exit, setState and Entry in that order without clearing
		 * the state. The old state's Exit must run while it is still current.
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
	 * Waits for DataCleaned after clearDatabase has run. Only that event moves on to
	 * Database_Cleaned.
	 */
	private static final class AuthenticationMap_Cleaning_Data extends AuthenticationMap_Default
	{
		private AuthenticationMap_Cleaning_Data(String name, int id)
		{
			super(name, id);
		}
		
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
	 * Entered after a successful logout. Entry calls cleanUserData, and CleanPersistantData
	 * continues the chain through Cleaning_Data and Database_Cleaned to Offline.
	 */
	private static final class AuthenticationMap_Logged_Off extends AuthenticationMap_Default
	{
		private AuthenticationMap_Logged_Off(String name, int id)
		{
			super(name, id);
		}
		
		@Override
		protected void Entry(SytetixLoginStateMachineContext context)
		{
			SytetixLoginStateMachine ctxt = context.getOwner();
			ctxt.cleanUserData();
		}
		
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
			
			// From here until setState in the finally block, the context has no current state
			// while the action runs.
			context.clearState();
			
			// The finally block always moves the machine to Cleaning_Data and runs its Entry, even
			// if clearDatabase throws. The exception still propagates after that Entry has run.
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
	 * Waiting for the outcome of a logout. Success goes to Logged_Off, an error goes back to
	 * Online, and a dropped socket goes to Disconnected.
	 */
	private static final class AuthenticationMap_Logging_Off extends AuthenticationMap_Default
	{
		private AuthenticationMap_Logging_Off(String name, int id)
		{
			super(name, id);
		}
		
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
			
			// The context has no state while the owner is notified. The finally block restores
			// Online even if the notification throws.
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
			
			// Entering Logged_Off calls cleanUserData, so the cleanup chain starts as soon as this
			// transition finishes.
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
			
			// A disconnect during logout notifies the owner in the same way as LogoutError, but it
			// ends in Disconnected instead of Online.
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
	 * Base for the XMPP login states. Its states can also move into AuthenticationMap states, as
	 * Requesting_Features does on disconnect.
	 */
	protected static class XmppLoginMap_Default extends SytetixLoginStateMachineState
	{
		protected XmppLoginMap_Default(String name, int id)
		{
			super(name, id);
		}
	}
	
	private static final class XmppLoginMap_Requesting_Features extends XmppLoginMap_Default
	{
		private XmppLoginMap_Requesting_Features(String name, int id)
		{
			super(name, id);
		}
		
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
		
		@Override
		protected void SocketWasDisconnected(SytetixLoginStateMachineContext context)
		{
			SytetixLoginStateMachine ctxt = context.getOwner();
			
			if (context.getDebugFlag())
			{
				Logger.debug(SOURCE, "LEAVING STATE   : XmppLoginMap.Requesting_Features");
			}
			
			// The guard is checked after the LEAVING log line but before Exit. A logged-on user
			// goes to Disconnected with no notification. Otherwise the owner is told of a
			// connection failure and the machine goes Offline.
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
				
				// If notifyUserOfConnectionFailure throws, the finally block still sets Offline
				// and runs its Entry before the exception propagates.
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
	 * Holds one shared instance of each XMPP login state, built when the class loads. The first
	 * string matches the state names used in the debug log lines. The ids run from 0 to 12.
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
		/**
		 * Default uses id -1, so it never shares an id with the states above.
		 */
		private static final XmppLoginMap_Default Default = new XmppLoginMap_Default("XmppLoginMap.Default", -1);
	}
}
