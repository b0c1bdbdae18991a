/*
 * Manages a QoS traffic stream for calls through the Spectralink QoS library. The constructor
 * takes the library's WifiManagerSlnk singleton. startTrafficStream builds a TrafficStream from
 * the inherited NetworkParams and registers it, and stopTrafficStream clears every stream
 * registered under the params' app id. It asks for a high-performance Wi-Fi lock.
 */
package com.sytetix.service.sytetix.sip.api.network;

import android.net.wifi.WifiManager;

import com.spectralink.qos.lib.TrafficStream;
import com.spectralink.qos.lib.WifiManagerSlnk;
import com.sytetix.library.logging.Logger;

/**
 * Spectralink device network config. Is using the library from
 * com.spectralink.qos.lib to start and stop the stream. The wifi lock type is set
 * to WifiManager.WIFI_MODE_FULL_HIGH_PERF type
 * 
 */
public class SLNetworkConfig extends AbstractNetworkConfig {
	private static final String SOURCE = SLNetworkConfig.class.getSimpleName();

	/**
	 * Spectralink wifi manager
	 */
	private WifiManagerSlnk wifiMgrSlnk;
	/**
	 * QoS traffic stream
	 */
	private TrafficStream trafficStream;

	public SLNetworkConfig(NetworkParams networkParams) {
		super(networkParams);
		this.wifiMgrSlnk = WifiManagerSlnk.getInstance();
	}

	@Override
	public int getWifiLockType() {
		return WifiManager.WIFI_MODE_FULL_HIGH_PERF;
	}

	@Override
	public void startTrafficStream() {
		super.startTrafficStream();
		// Params are required here. A null value throws before any stream is touched.
		if (networkParams == null) {
			throw new RuntimeException("The network params are not set");
		}
		// Streams for this app id are cleared first, so repeated starts leave a single new stream
		// instead of adding another.
		stopTrafficStream();

		// create the new traffic stream
		trafficStream = new TrafficStream(networkParams.getAppId(), networkParams.getDscpTag(), networkParams.getAccessCategory(), networkParams.getStreamType(), networkParams.getRxStreamingPeriod(), networkParams.getTxTimeout(), networkParams.getMbr());
		wifiMgrSlnk.startTrafficStream(trafficStream);
		Logger.debug(SOURCE, "Created a new trafic stream for the call " + trafficStream.toString());
	}

	@Override
	public void stopTrafficStream() {
		super.stopTrafficStream();
		wifiMgrSlnk.clearTrafficStreams(networkParams.getAppId());
		Logger.debug(SOURCE, "Stopping the traffic stream for the current app");
	}

}
