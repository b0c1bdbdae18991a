/*
 * Callback contract for reporting a change in reachability as a single boolean.
 */
package com.sytetix.service.listeners;

public interface ReachabilityListener {
	public void onReachabilityChange(boolean isReachable);
}
