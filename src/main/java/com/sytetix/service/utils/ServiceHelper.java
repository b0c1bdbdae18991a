/*
 * Derives a device identifier: a fixed value on emulators, otherwise the telephony device ID, then
 * the build serial, then the Wi-Fi MAC address, padded to an even length.
 */
package com.sytetix.service.utils;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.telephony.TelephonyManager;

import com.sytetix.service.SytetixService;

public class ServiceHelper {
	public static String getUniqueSerialNumber() {
		String result = null;
		if( isEmulator()) {
			result = "3532f39e763400ec";
		}else {
			TelephonyManager tManager = (TelephonyManager) SytetixService.getContext().getSystemService(Context.TELEPHONY_SERVICE);
			result = tManager.getDeviceId();
			// Fall back mechanism when there is no IMEI
			if( result == null || result.length() <= 0) {
				result = Build.SERIAL;
				if( result == null || result.length() <= 0) {
					WifiManager wifiMan = (WifiManager) SytetixService.getContext().getSystemService(Context.WIFI_SERVICE);
					WifiInfo wifiInf = wifiMan.getConnectionInfo();
					result = wifiInf.getMacAddress();
				}
			}
			// Pad to an even length
			if(result.length() % 2 != 0) {
				result = result + "0";
			}
		}
		
		return result;
	}
	
	public static boolean isEmulator() {
		// Emulators are recognised only by a manufacturer of unknown or Genymotion.
		return Build.MANUFACTURER.equals("unknown") || Build.MANUFACTURER.equals("Genymotion");
	}
}
