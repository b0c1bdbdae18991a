/*
 * Exposes login, presence, messaging, SIP call, sound, logging and contact-subscription operations
 * to the application by making one call on mInterface per method. mInterface is not declared here,
 * so it comes from SytetixServiceBase, which receives the interface type in the constructor. Every
 * call sits in a try block that catches Exception, so nothing thrown by the interface reaches the
 * caller; it is handed to Logger tagged with SOURCE instead. Methods that return a value start
 * from a fallback (null, false, -1, an empty string, or true for isRinging) and keep it when the
 * call fails. Apart from the SOURCE constant, the class holds no state of its own.
 */
package com.sytetix.library.comunication;

import android.content.Context;

import com.sytetix.library.events.SytetixServiceBase;
import com.sytetix.library.events.SytetixServiceListener;
import com.sytetix.library.logging.Level;
import com.sytetix.library.logging.Logger;
import com.sytetix.library.sip.MediaState;
import com.sytetix.library.sip.SipCallSession;

import java.util.List;
import java.util.Map;

/**
 * This class acts like a proxy of the actual communication service.
 * Every call is forwarded to the bound service interface; failures are logged
 * and a default value is returned instead.
 */
public class CommunicationService extends SytetixServiceBase<IComunicationService> implements SytetixServiceListener {
	/**
	 * Tag passed to every Logger.exception call, so logged failures from any method here carry the
	 * same source name.
	 */
	private static final String SOURCE = CommunicationService.class.getSimpleName();
    /**
     * Instantiates a new instance.
     * 
     * @param context The application context.
     * @param listener The listener instance.
     */
	public CommunicationService(Context context, SytetixServiceListener listener) {
		// The interface class object, context and listener all go to the base class; this
		// constructor does no setup of its own.
		super(IComunicationService.class, context, listener);
	}

	/**
	 * A failure is only logged, so the caller cannot tell whether the flag reached the service.
	 */
	public void setGcmEnabled(boolean enable) {	
		try {
			mInterface.setGcmEnabled(enable);
		} catch (Exception e) {
			Logger.exception(SOURCE, e);
		}
	}
	
	/**
	 * The sender id is passed through unchanged, with no check for null or empty values.
	 */
	public void setGcmSenderId(String senderId) {
		try {
			mInterface.setGcmSenderId(senderId);
		} catch (Exception e) {
			Logger.exception(SOURCE, e);
		}
	}
	
	/**
	 * To be used to login.
	 *
	 * @param user
	 * @param password
	 */
	public void login(String user, String password) {
		// Nothing is returned, so the outcome has to be read back later, for example through
		// isLoggedIn below.
		try {
			mInterface.login(user, password);
		} catch (Exception ex) {
			Logger.exception(SOURCE, ex);
		}
	}
	
	/**
	 * To be used to relogin.
	 *
	 * @param user
	 * @param password
	 */
	public void relogin(String user, String password) {
		// Same shape as login, but it calls the separate relogin method on the interface.
		try {
			mInterface.relogin(user, password);
		} catch (Exception ex) {
			Logger.exception(SOURCE, ex);
		}
	}

    /**
     * Sets the logging the <code>level</code>.
     *
     * @param level
     */
	public void setLoggingLevel(Level level) {
		// The Level value is forwarded as given; this proxy keeps no copy of the current level.
		try {
			mInterface.setLoggingLevel(level);
		} catch (Exception ex) {
			Logger.exception(SOURCE, ex);
		}
	};

	/**
	 * Enables the logging to file.
	 */
	public void enableFileLogging() {
		// The enable and disable methods for file, logcat and messenger logging are independent
		// calls, and nothing here tracks which outputs are on.
		try {
			mInterface.enableFileLogging();
		} catch (Exception ex) {
			Logger.exception(SOURCE, ex);
		}
	};

	/**
	 * Disables the logging to file.
	 */
	public void disableFileLogging() {
		try {
			mInterface.disableFileLogging();
		} catch (Exception ex) {
			Logger.exception(SOURCE, ex);
		}
	};
	
	/**
	 * Enables the logging to logcat.
	 */
	public void enableLogcatLogging() {		
		try {
			mInterface.enableLogcatLogging();
		} catch (Exception ex) {
			Logger.exception(SOURCE, ex);
		}
	};
	
	/**
	 * Disables the logging to logcat.
	 */
	public void disableLogcatLogging() {		
		try {
			mInterface.disableLogcatLogging();
		} catch (Exception ex) {
			Logger.exception(SOURCE, ex);
		}
	};
	
	/**
	 * Enables messenger logging.
	 */
	public void enableMessengerLogging() {		
		try {
			mInterface.enableMessengerLogging();
		} catch (Exception ex) {
			Logger.exception(SOURCE, ex);
		}
	};	
	
	
	/**
	 * Disables messenger logging.
	 */
	public void disableMessengerLogging() {	
		try {
			mInterface.disableMessengerLogging();
		} catch (Exception ex) {
			Logger.exception(SOURCE, ex);
		}
	};
	
	/**
	 * Logout
	 */
	public void logout() {	
		try {
			// Like the other void methods, a failed logout is logged and then ignored, so callers
			// get no signal that it failed.
			mInterface.logout();
		} catch (Exception ex) {
			Logger.exception(SOURCE, ex);
		}
	};

	/**
	 * Sent quick message
	 */
	public void sendQuickMessage(List<String> message) {	
		try {
			// The first argument is fixed at 0, so callers supply only the message lines and
			// cannot choose that value.
			mInterface.quickMessage(0, message);
		} catch (Exception ex) {
			Logger.exception(SOURCE, ex);
		}
	}

	/**
	 * Sent favorites
	 */
	public void sendFavorites(boolean quickContact, String removedJid) {
		try {
			// quickContact and removedJid are forwarded in the same order.
			mInterface.sendFavorites(quickContact, removedJid);
		} catch (Exception ex) {
			Logger.exception(SOURCE, ex);
		}
	}
	
	/**
	 * Request quick message
	 */
	public void requestQuickMessage() {
		try {
			mInterface.requestQuickMessage();
		} catch (Exception ex) {
			Logger.exception(SOURCE, ex);
		}
	}
	
	/**
	 * Respond to alarm
	 */
	public void respondToAlarm(String iqAlarmContentId, int iqAlarmResponse, String MessageId, String alarmId) {
		try {
			// The four arguments go across unchanged and in the same order, including the
			// capitalised MessageId parameter.
			mInterface.respondToAlarm(iqAlarmContentId, iqAlarmResponse, MessageId, alarmId);
		} catch (Exception ex) {
			Logger.exception(SOURCE, ex);
		}
	}
	
	/**
	 * Change presence
	 */
	public void changePresence(String status, int presenceType) {
		try {
			// The public name differs from the interface method: changePresence forwards to
			// presence with the same two arguments.
			mInterface.presence(status, presenceType);
		} catch (Exception ex) {
			Logger.exception(SOURCE, ex);
		}
	}

	/**
	 * This proxy takes no action when notified of a service connection.
	 */
	@Override
	public void handleServiceConnected(String serviceClassName) {
		// do nothing
	}

	/**
	 * To be used to connect to the server.
	 *
	 */
	public void connect(String domain,
						String server,
						String xmppPort,
						String httpDomain,
						String httpPort,
						String pdsUrlPart,
						int applicationType,
						int serverTickleTimer,
						int configurationType,
						long xmppDisconnectdelayInMillis,
						boolean sendXmppBom) throws Exception
	{
		// The throws clause means callers must handle Exception, yet any exception from the
		// forwarded connect is caught and logged here.
		try {
			mInterface.connect(domain,
					server,
					xmppPort,
					httpDomain,
					httpPort,
					pdsUrlPart,
					applicationType,
					serverTickleTimer,
					configurationType,
					xmppDisconnectdelayInMillis,
					sendXmppBom);

		} catch (Exception ex) {
			Logger.exception(SOURCE, ex);
		}
	}

    /**
     * Sent feedback to the server
     */
	public void sendFeedback(String feedbackLog) {
		try {
			// The whole feedback log string is passed as a single argument.
			mInterface.sendFeedback(feedbackLog);
		} catch (Exception ex) {
			Logger.exception(SOURCE, ex);
		}
	}

    /**
     * Use to enable/disable the Ringer.
     * @param enable
     */
    public void enableRinger(boolean enable) {
		// Only forwards the flag; isRinging below reads the ringing state back from the interface.
		try {
			mInterface.enableRinger(enable);
		} catch (Exception ex) {
			Logger.exception(SOURCE, ex);
		}
	}

    /** Flag to indicate if the Ringer is ringing or not
     *
     * @return true if ringing or if the state could not be read, false otherwise.
     */
    public boolean isRinging() {
        // There is no initial value; each path below assigns result before the return.
        boolean result;
        try {
            result = mInterface.isRinging();
        } catch (Exception ex) {
            Logger.exception(SOURCE, ex);
            // Unlike the other boolean queries, which fall back to false, a failure reports
            // ringing as true, so an unreachable service looks as if it is still ringing.
            result = true;
        }
        return result;
    }


    /**
	 * Use to make an outgoing call
	 * @param destination
	 */
	public void makeCall(String destination) {
		try {
			// No call id comes back from this call; getCalls is how the resulting session can be
			// read afterwards.
			mInterface.makeCall(destination);
		} catch (Exception ex) {
			Logger.exception(SOURCE, ex);
		}
	}

    /**
     * Use to report that the call is missed
     * @param callId
     */
	public void missedCall(int callId) {
		try {
			// callId is an int, the same kind of id that hangUpCall, answerCall, hold and reinvite
			// take.
			mInterface.missedCall(callId);
		} catch (Exception ex) {
			Logger.exception(SOURCE, ex);
		}
	}

    /**
     * Use to hang up a SIP call.
     *
     * @param callId
     * @param callStatus
     */
	public void hangUpCall(int callId, int callStatus) {
		try {
			// callId and callStatus are forwarded in that order.
			mInterface.hangUpCall(callId, callStatus);
		} catch (Exception ex) {
			Logger.exception(SOURCE, ex);
		}
	}

    /**
     * Use to answer a SIP call.
     *
     * @param callId
     * @param statusCode
     */
	public void answerCall(int callId, int statusCode) {
		try {
			// callId and statusCode are forwarded in that order.
			mInterface.answerCall(callId, statusCode);
		} catch (Exception ex) {
			Logger.exception(SOURCE, ex);
		}
	}

    /**
     * Use to put a call on hold.
     *
     * @param callId
     */
	public void hold(int callId) {
        try {
            // Takes only the call id; no hold state is kept or returned here.
            mInterface.hold(callId);
        } catch (Exception ex) {
            Logger.exception(SOURCE, ex);
        }
	}

    /**
     * Use to reinvite on a call.
     *
     * @param callId
     */
	public void reinvite(int callId) {
		try {
			mInterface.reinvite(callId);
		} catch (Exception ex) {
			Logger.exception(SOURCE, ex);
		}
	}

	
	/**
	 * Transfers the call to the given destination.
	 *
	 * @param callId
	 * @param destination
	 */
	public void callXfer(int callId, String destination) {
		try {
			// Forwards the call id and destination string together.
			mInterface.callXfer(callId, destination);
		} catch (Exception ex) {
			Logger.exception(SOURCE, ex);
		}
		
	}
	
	/**
	 * Still forwards to the interface despite the deprecation mark.
	 */
	@Deprecated
	public void callXferReplace(int callId, int otherCallId, int options) {
		try {
			mInterface.callXferReplace(callId, otherCallId, options);
		} catch (Exception ex) {
			Logger.exception(SOURCE, ex);
		}
	}
	
	public void sendDtmf(int callId, int keypadNumber) {
		try {
			// The keypad number is sent as an int, with no range check in this proxy.
			mInterface.sendDtmf(callId, keypadNumber);
		} catch (Exception ex) {
			Logger.exception(SOURCE, ex);
		}
	}
	
	public void setMicrophoneMute(boolean mute) {
		try {
			mInterface.setMicrophoneMute(mute);
		} catch (Exception ex) {
			Logger.exception(SOURCE, ex);
		}
	}
	
	public void setSpeakerphoneOn(boolean on) {
		try {
			mInterface.setSpeakerphoneOn(on);
		} catch (Exception ex) {
			Logger.exception(SOURCE, ex);
		}
	}

    public List<SipCallSession> getCalls() {
        // Starts as null and stays null if the call throws, so callers must check for null before
        // iterating.
        List<SipCallSession> result = null;
        try {
            result = mInterface.getCalls();
        } catch (Exception ex) {
            Logger.exception(SOURCE, ex);
        }
        return result;
    }

    /**
     * Returns the current media state.
     *
     * @return MediaState current media state, or null if it could not be read.
     */
    public MediaState getCurrentMediaState() {
        // null is the failure value, as the existing doc notes, so callers must check for it
        // before use.
        MediaState result = null;
        try {
            result = mInterface.getCurrentMediaState();
        } catch (Exception ex) {
            Logger.exception(SOURCE, ex);
        }
        return result;
    }
	
	public void sendMessage(String content, String receiver, String messageId,String threadId,  long timeStamp) {
		try {
			// messageId, threadId and timeStamp come from the caller, so this proxy creates no ids
			// or times of its own.
			mInterface.sendMessage(content, receiver, messageId, threadId, timeStamp);
		} catch (Exception ex) {
			Logger.exception(SOURCE, ex);
		}
	}

    public void sendMessageWithMetadata(String content, String recipients, String metadata, String messageId,String threadId,  long timeStamp) {
        try {
            // recipients and metadata are each a single String; their format is left to the
            // interface.
            mInterface.sendMessageWithMetadata(content, recipients, metadata, messageId, threadId, timeStamp);
        } catch (Exception ex) {
            Logger.exception(SOURCE, ex);
        }
    }
	    
	public void sendGroupMessage(String content, String jabberIds, String messageId,String threadId,  long timeStamp) {
        try {
            // All receivers travel in the single jabberIds string rather than as a list.
            mInterface.sendGroupMessage(content, jabberIds, messageId, threadId, timeStamp);
        } catch (Exception ex) {
            Logger.exception(SOURCE, ex);
        }
    }

    /**
     * @return always false
     */
	public boolean makeCallAndInitiateTransfer(String destination, int callId) {
		try {
			// Whatever the interface returns is discarded.
			mInterface.makeCallAndInitiateTransfer(destination, callId);
		} catch (Exception ex) {
			Logger.exception(SOURCE, ex);
		}
		
		return false;
	}

	public boolean isTransferInitiate() {
		try {
			// Returns the interface's own answer; the false below is reached only after an
			// exception.
			return mInterface.isTransferInitiate();
		} catch (Exception ex) {
			Logger.exception(SOURCE, ex);
		}
		
		return false;
	}

    /**
	 * @return always false
	 */
	public boolean transfer() {
		// Any result from the interface is discarded.
		try {
			mInterface.transfer();
		} catch (Exception ex) {
			Logger.exception(SOURCE, ex);
		}
		
		return false;
	}

	/**
	 * Like transfer, this returns false after both success and failure, so the return value says
	 * nothing about the outcome.
	 */
	public boolean abortTransfer() {
		try {
			mInterface.abortTransfer();
		} catch (Exception ex) {
			Logger.exception(SOURCE, ex);
		}
		
		return false;
	}

    public void setPresenceAtLogin(int presenceType) {
        try {
            mInterface.setPresenceAtLogin(presenceType);
        } catch (Exception ex) {
            Logger.exception(SOURCE, ex);
        }
    }
    
    public int playBeepTone(int type) {
    	try {
    		// The interface's value is returned directly; the -1 below is used only when the call
    		// throws, so a -1 from the interface looks the same as a failure.
    		return mInterface.playBeepTone(type);
    	} catch (Exception ex) {
			Logger.exception(SOURCE, ex);
		}
    	
    	return -1;
    }
    
    public void stopAnnouncing() {
    	try {
			// Stops announcing on the interface side; nothing here tracks whether an announcement
			// is playing.
			mInterface.stopAnnouncing();
    	} catch (Exception ex) {
			Logger.exception(SOURCE, ex);
		}
    }

	public void requestUsersFromUnit(String buildingName, String unitName) {
    	 try {
             // Building and unit names are forwarded as given; getLastSubscribedUnit below reads
             // state from the interface.
             mInterface.requestUsersFromUnit(buildingName, unitName);
         } catch (Exception ex) {
             Logger.exception(SOURCE, ex);
         }
	}

    public void unsubscribeFromLastUnit() {
        try {
            // Takes no arguments; the interface decides which unit was last.
            mInterface.unsubscribeFromLastUnit();
        } catch (Exception ex) {
            Logger.exception(SOURCE, ex);
        }
	}

    public void unsubscribeFromUser(String contactId) {
        try {
            // subscribeToUser and unsubscribeFromUser both take the same contactId string.
            mInterface.unsubscribeFromUser(contactId);
        } catch (Exception ex) {
            Logger.exception(SOURCE, ex);
        }
	}

    public void subscribeToUser(String contactId) {
        try {
          mInterface.subscribeToUser(contactId);
        } catch (Exception ex) {
            Logger.exception(SOURCE, ex);
        }
	}

    public void filterPhone(String phoneNumber) {
        try {
            // The phone number is forwarded with no formatting or validation.
            mInterface.filterPhone(phoneNumber);
        } catch (Exception ex) {
            Logger.exception(SOURCE, ex);
        }
    }

    public void searchUsers(String searchString) {
        try {
            // searchUsers and searchUsersWithOutSubscribe forward the same search string to two
            // different interface methods.
            mInterface.searchUsers(searchString);
        } catch (Exception ex) {
            Logger.exception(SOURCE, ex);
        }
    }

    public void searchUsersWithOutSubscribe(String searchString) {
        try {
            mInterface.searchUsersWithOutSubscribe(searchString);
        } catch (Exception ex) {
            Logger.exception(SOURCE, ex);
        }
    }

    public void unsubscribeFromSearchUsers() {
        try {
            // Takes no arguments, so it applies to whatever search state the interface holds.
            mInterface.unsubscribeFromSearchUsers();
        } catch (Exception ex) {
            Logger.exception(SOURCE, ex);
        }
    }

    public void sendReadReceiptForMessage(String jid, String chatMessageId) {
        try {
            // jid and chatMessageId are passed in that order.
            mInterface.sendReadReceiptForMessage(jid, chatMessageId);
        } catch (Exception ex) {
            Logger.exception(SOURCE, ex);
        }
    }

    public void sendReadReceipt(String jid) {
        try {
            // Takes only jid; no message id is sent.
            mInterface.sendReadReceipt(jid);
        } catch (Exception ex) {
            Logger.exception(SOURCE, ex);
        }
    }

    public String getSettingOption(String optionKey) {
        String result = null;
        try {
            // A failure leaves result null, which looks the same as a null value returned by the
            // interface.
            result = mInterface.getSettingOption(optionKey);
        } catch (Exception ex) {
            Logger.exception(SOURCE, ex);
        }
        return result;
    }

    public void playSoundWithPriority(String uriPath, int priority) {
        try {
             // The uri path and priority are forwarded unchanged.
             mInterface.playSoundWithPriority(uriPath, priority);
         } catch (Exception ex) {
             Logger.exception(SOURCE, ex);
         }
    }

    public void playCustomSoundWithPriority(String uriPath, int priority, boolean useAlarmStream, int temporaryVolume) {
        try {
            // Extends playSoundWithPriority with a stream flag and a temporary volume, all four
            // forwarded in order.
            mInterface.playCustomSoundWithPriority(uriPath, priority, useAlarmStream, temporaryVolume);
        } catch (Exception ex) {
            Logger.exception(SOURCE, ex);
        }
    }

    public void stopPlayingSound() {
        try {
             // Takes no arguments; nothing here tracks which sound is playing.
             mInterface.stopPlayingSound();
         } catch (Exception ex) {
             Logger.exception(SOURCE, ex);
         }
    }

    public void sendChatState(String chatState, String jabberId) {
        try {
            // chatState is passed as a free-form String with no check here.
            mInterface.sendChatState(chatState, jabberId);
        } catch (Exception ex) {
            Logger.exception(SOURCE, ex);
        }
    }

    public void sendSettings(int fontSize) {
        try {
             // fontSize is the only setting this method sends.
             mInterface.sendSettings(fontSize);
        } catch (Exception ex) {
            Logger.exception(SOURCE, ex);
        }
    }

    public String getLastSubscribedUnit() {
        String result = null;
        try {
            // null on failure, as with the other String queries except getUsername and
            // getPassword.
            result = mInterface.getLastSubscribedUnit();
        } catch (Exception ex) {
            Logger.exception(SOURCE, ex);
        }
        return result;
    }

    public void setApplicationState(boolean isInBackground) {
        try {
            // The background flag is forwarded; this proxy keeps no copy of the application state.
            mInterface.setApplicationState(isInBackground);
        } catch (Exception ex) {
            Logger.exception(SOURCE, ex);
        }
    }

	public int getServiceState() {
		// -1 is kept when the interface call throws.
		int result = -1;
        try {
            result = mInterface.getServiceState();
        } catch (Exception ex) {
            Logger.exception(SOURCE, ex);
        }
        return result;
	}

	public String getUsername() {
		// Falls back to an empty string rather than null, so a failure looks the same as an empty
		// username.
		String result = "";
		try {
            result = mInterface.getUsername();
        } catch (Exception ex) {
            Logger.exception(SOURCE, ex);
        }
        return result;
	}

	public String getPassword() {
		// Same fallback as getUsername: an empty string, never null, when the call throws.
		String result = "";
		try {
            result = mInterface.getPassword();
        } catch (Exception ex) {
            Logger.exception(SOURCE, ex);
        }
        return result;
	}
	
	public void cancelLogin() {
		try {
			// Nothing is returned, so success cannot be confirmed from this call.
			mInterface.cancelLogin();
		} catch (Exception ex) {
            Logger.exception(SOURCE, ex);
        }
	}

	public String[] getFavorites() {
		// null when the call throws; callers must check before reading the array.
		String[] result = null;
		try {
			result = mInterface.getFavorites();
		} catch (Exception ex) {
            Logger.exception(SOURCE, ex);
        }
		return result;
	}

	public boolean isLoggedIn() {
		// A failure reads as not logged in.
		boolean result = false;
		try {
			result = mInterface.isLoggedIn();
		} catch (Exception ex) {
            Logger.exception(SOURCE, ex);
        }
		return result;
	}

	public void sendAlarmsReadReceipt() {
		try {
			// Takes no id; alarmId is accepted only by sendAlarmReadReceipt below.
			mInterface.sendAlarmsReadReceipt();
		} catch (Exception ex) {
            Logger.exception(SOURCE, ex);
        }
	}

	public void sendAlarmReadReceipt(String alarmId) {
		try {
			mInterface.sendAlarmReadReceipt(alarmId);
		} catch (Exception ex) {
            Logger.exception(SOURCE, ex);
        }
	}

    public Map<String, Object> getPjsipSettings() {
        Map<String, Object> result = null;
		try {
			// The settings map is returned as obtained from the interface, or null on failure.
			result = mInterface.getPjsipSettings();
		} catch (Exception ex) {
            Logger.exception(SOURCE, ex);
        }
		return result;
    }

    public void setPjsipSettings(Map<String, Object> settings) {
		try {
			// The map is passed straight through, so key names and value types are set by the
			// interface.
			mInterface.setPjsipSettings(settings);
		} catch (Exception ex) {
            Logger.exception(SOURCE, ex);
        }
	}

    public void setCallsAsSeen(String[] callIds) {
        try {
            // All ids go in one array in a single call.
            mInterface.setCallsAsSeen(callIds);
        } catch (Exception ex) {
            Logger.exception(SOURCE, ex);
        }
    }

    public boolean haveIncomingCalls() {
        // With a false fallback here and in the next three queries, a failed call reads as no
        // calls of that kind.
        boolean result = false;
        try {
            result = mInterface.haveIncomingCalls();
        } catch (Exception ex) {
            Logger.exception(SOURCE, ex);
        }
        return result;
    }

    public boolean haveOutgoingCalls() {
        boolean result = false;
        try {
            result = mInterface.haveOutgoingCalls();
        } catch (Exception ex) {
            Logger.exception(SOURCE, ex);
        }
        return result;
    }

    public boolean haveActiveCalls() {
        boolean result = false;
        try {
            result = mInterface.haveActiveCalls();
        } catch (Exception ex) {
            Logger.exception(SOURCE, ex);
        }
        return result;
    }

    public boolean areCallsInProgress() {
        boolean result = false;
        try {
            result = mInterface.areCallsInProgress();
        } catch (Exception ex) {
            Logger.exception(SOURCE, ex);
        }
        return result;
    }

    public int getDisconnectEvent() {
        // Like getServiceState, -1 is kept when the interface call throws.
        int result = -1;
        try {
            result = mInterface.getDisconnectEvent();
        } catch (Exception ex) {
            Logger.exception(SOURCE, ex);
        }
        return result;
    }
}
