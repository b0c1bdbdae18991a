package com.sytetix.service.utils;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

public class NetworkUtils {
	
	
	/**
	 * This method returns the first non-loopback IPv4 address found on any
	 * network interface. Returns null if not found. 
	 */
	public static String getLocalIpAddress() {

		// A SocketException is swallowed and treated as no address found.
		try {
			for (Enumeration<NetworkInterface> en = NetworkInterface
					.getNetworkInterfaces(); en.hasMoreElements();) {
				NetworkInterface intf = en.nextElement();
				for (Enumeration<InetAddress> enumIpAddr = intf
						.getInetAddresses(); enumIpAddr.hasMoreElements();) {
					InetAddress inetAddress = enumIpAddr.nextElement();
					// Does it have an IPv4 address?
					if (!inetAddress.isLoopbackAddress()
							&& inetAddress.getAddress().length == 4) {
						// Returns the first match in interface enumeration order.
						return inetAddress.getHostAddress();
					}
				}
			}
		} catch (SocketException ex) {
		}
		return null;
	}

}
