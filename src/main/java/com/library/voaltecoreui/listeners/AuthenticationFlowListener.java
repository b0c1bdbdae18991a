/*
 * Callback that receives an event during the authentication flow.
 */
package com.library.voaltecoreui.listeners;

import com.sytetix.library.events.SytetixEvent;

public interface AuthenticationFlowListener {

	void notifyEvent(SytetixEvent sytetixEvent);

}
