/*
 * Fallback setup for unmatched devices, with a full Wi-Fi lock, no params and the inherited no-op
 * stream methods.
 */
package com.sytetix.service.sytetix.sip.api.network;

import android.net.wifi.WifiManager;

/**
 * Class that is used on standard devices. This will be returned for the
 * standard devices
 * 
 */
public class DefaultNetworkConfig extends AbstractNetworkConfig {

	/**
	 * Constructor
	 */
	public DefaultNetworkConfig() {
		super(null);
	}

	@Override
	public int getWifiLockType() {
		return WifiManager.WIFI_MODE_FULL;
	}

}
