/*
 * Backs a settings screen with the server connection values, an app version label and a phone
 * identifier. load() reads five connection strings from the app's shared preferences, each empty
 * when absent. It also builds the version label from the package version name and a commit hash,
 * and works out the phone identifier. The view then reads the getters, and edited values go back
 * through the setters before save(). save() writes only the five connection strings back, under
 * the same keys load reads, so the version and phone id are for display only.
 */
package com.library.voaltecoreui.activity.model;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.library.voaltecoreui.app.SytetixCoreSharedPreferences;
import com.library.voaltecoreui.util.Helper;
import com.sytetix.library.logging.Logger;

/**
 * A SytetixCore TS activity model is only used for
 * set up a controller and display values on view
 */
public class CommonSettingsActivityModel extends  BaseActivityModel{
	private static final String SOURCE = CommonSettingsActivityModel.class.getSimpleName();
	private String xmppDomain;
	private String server;
	private String restDomain;
	private String xmppPort;
	private String restPort;
	private String version;
	private String phoneId;
	/**
	 * Used for the package manager, the commit hash and system services, so load needs a valid
	 * context.
	 */
	private Context context;
	
	public CommonSettingsActivityModel(Context context) {
	   super();
		this.context = context;
	}

	/**
	 * Load previously saved preference to display it
	 * by the view
	 */
	public void load(){
		SytetixCoreSharedPreferences prefs = SytetixCoreSharedPreferences.getSharedPreferences();

		setXmppDomain(prefs.getString("domain",  NO_STRING_VALUE));
		setRestDomain(prefs.getString("httpDomain",  NO_STRING_VALUE));
		setServer(prefs.getString("server",  NO_STRING_VALUE));
		setXmppPort(prefs.getString("xmppPort",  NO_STRING_VALUE));
		setRestPort(prefs.getString("httpPort",  NO_STRING_VALUE));
		
		// Stays "Unknown" if the package lookup fails.
		String result = "Unknown";
		try {
			PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			result = packageInfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			Logger.exception(SOURCE, e);
		}

		String commitHash =  Helper.loadCommitHash(context);
		// An empty or missing commit hash is shown as "Unknown".
		if (TextUtils.isEmpty(commitHash) ) { commitHash = "Unknown"; }
		
		// For example, a version name X with an empty hash gives "X (Unknown)".
		result = result + " (" + commitHash + ")";
		setVersion(result);
		
		// The identifier is worked out again on every load and is not stored.
		setPhoneId(getUniqueSerialNumber());
	}
	
	/**
	 * Save into shared preference data from view
	 */
	public void save(){
		SytetixCoreSharedPreferences prefs = SytetixCoreSharedPreferences.getSharedPreferences();

		// Each key is committed with its own call, one after another.
		prefs.commitString("domain", getXmppDomain());
		prefs.commitString("httpDomain", getRestDomain());
		prefs.commitString("server", getServer());
		prefs.commitString("xmppPort", getXmppPort());
		prefs.commitString("httpPort", getRestPort());
	}

	/*----------------------------------
	|                                  |
	|               Getters and Setters|
	|                                  |
	-----------------------------------*/
	
	public String getXmppDomain() {
		return xmppDomain;
	}

	public void setXmppDomain(String xmppDomain) {
		this.xmppDomain = xmppDomain;
	}
	public String getServer() {
		return server;
	}
	public void setServer(String server) {
		this.server = server;
	}
	
	public String getRestDomain() {
	   return restDomain;
   }

	public void setRestDomain(String restDomain) {
	   this.restDomain = restDomain;
   }

	public String getXmppPort() {
	   return xmppPort;
   }

	public void setXmppPort(String xmppPort) {
	   this.xmppPort = xmppPort;
   }

	public String getRestPort() {
	   return restPort;
   }

	public void setRestPort(String restPort) {
	   this.restPort = restPort;
   }

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public String getPhoneId() {
		return phoneId;
	}

	public void setPhoneId(String phoneId) {
		this.phoneId = phoneId;
	}
	
	private boolean isEmulator() {
      // The device is treated as an emulator only when Build.MANUFACTURER is exactly "unknown".
      return Build.MANUFACTURER.equals("unknown");
   }

    /**
     * Look for a unique identifier and pad it
     * to an even length
     * @return the identifier to use
     */
    private String getUniqueSerialNumber() {
	    String serialNumber;

	    if(isEmulator()) {
	        // On an emulator this fixed value is returned as is, because the padding step is only
	        // in the other branch.
	        serialNumber = "3532f39e763400ec";
        } else {
            TelephonyManager tManager = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
            serialNumber = tManager.getDeviceId();
	        // Falls back in order: telephony device id, then Build.SERIAL, then the Wi-Fi MAC
	        // address.
	        if(TextUtils.isEmpty(serialNumber)) {
	                // no device id, get the serial number instead.
		            serialNumber = Build.SERIAL;		    
		            if(TextUtils.isEmpty(serialNumber)) {
		                // as a last resort we use the mac address
		                WifiManager wifiMan = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
		                WifiInfo info = wifiMan.getConnectionInfo();
		                serialNumber = info.getMacAddress();
		            }
		    }
		        
		    // Make the length even.
		    if(serialNumber.length() % 2 != 0) {
		        // An odd length such as 15 gets a trailing "0", giving 16. Even lengths are left
		        // unchanged.
		        serialNumber += "0";
		    }
        }

        return serialNumber;
    }
}
