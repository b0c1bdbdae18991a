/*
 * Stand-in for com.spectralink.qos.lib.WifiManagerSlnk of the Spectralink Wi-Fi QoS SDK (a vendor library not
 * served by any package registry). It only records the traffic streams it is given, per app id; no Wi-Fi QoS
 * request reaches the radio.
 */
package com.spectralink.qos.lib;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class WifiManagerSlnk {
	private static WifiManagerSlnk instance;

	private final List<TrafficStream> streams = new ArrayList<TrafficStream>();

	private WifiManagerSlnk() {
	}

	public static synchronized WifiManagerSlnk getInstance() {
		if (instance == null) {
			instance = new WifiManagerSlnk();
		}
		return instance;
	}

	public synchronized void startTrafficStream(TrafficStream trafficStream) {
		streams.add(trafficStream);
	}

	/**
	 * Drops every stream recorded for appId.
	 */
	public synchronized void clearTrafficStreams(String appId) {
		Iterator<TrafficStream> it = streams.iterator();
		while (it.hasNext()) {
			TrafficStream stream = it.next();
			if (appId == null ? stream.appId == null : appId.equals(stream.appId)) {
				it.remove();
			}
		}
	}
}
