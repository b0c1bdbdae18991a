/*
 * Base for listeners with a notify flag, on by default and settable by callers, plus a required
 * communication-timeout callback.
 */
package com.sytetix.service.communication.framework.rest.listeners;

public abstract class LoginStateListener {

    boolean shouldNotify = true;

    public void setShouldNotify(boolean shouldNotify)
    {
	this.shouldNotify = shouldNotify;
    }

    public boolean shouldNotify()
    {
	return shouldNotify;
    }

    public abstract void onCommunicationTimeout();
}
