/*
 * Chooses and builds the per-device network setup used around calls. createNetworkConfigForDevice
 * reads the manufacturer and build string, then returns either an SLNetworkConfig, which drives
 * QoS traffic streams from the stored NetworkParams, or a DefaultNetworkConfig, which holds no
 * params. Callers read getWifiLockType to get the Wi-Fi lock mode, and they bracket a call with
 * startTrafficStream and stopTrafficStream. Those two methods do nothing here and are overridden
 * only where streams are supported. NetworkParams is a holder fixed at construction, and
 * subclasses read it through the protected field.
 */
package com.sytetix.service.sytetix.sip.api.network;

import android.os.Build;

import com.sytetix.library.logging.Logger;

import java.util.Locale;

/**
 * Base network configuration, used to pick the device specific setup
 */
public abstract class AbstractNetworkConfig {
	private static final String SOURCE = AbstractNetworkConfig.class.getSimpleName();
	/**
	 * The network params
	 */
	protected NetworkParams networkParams;

	/**
	 * This class is used to store the params that are used starting the QOS
	 * stream
	 * 
	 */
	public static class NetworkParams {
		/**
		 * See TrafficStream class from the spectraLink library
		 */
		private String appId;
		/**
		 * See TrafficStream class from the spectraLink library
		 */
		private int dscpTag;
		/**
		 * See TrafficStream class from the spectraLink library
		 */
		private int accessCategory;
		/**
		 * See TrafficStream class from the spectraLink library
		 */
		private int streamType;
		/**
		 * See TrafficStream class from the spectraLink library
		 */
		private int rxStreamingPeriod;
		/**
		 * See TrafficStream class from the spectraLink library
		 */
		private int txTimeout;
		/**
		 * See TrafficStream class from the spectraLink library
		 */
		private int mbr;

		/**
		 * Empty constructor
		 */
		public NetworkParams() {
		}

		/**
		 * Network params
		 * 
		 */
		public NetworkParams(String appId, int dscpTag, int accessCategory, int streamType, int rxStreamingPeriod, int txTimeout, int mbr) {
			// Values are stored as given, with no range or null checks. The empty constructor
			// leaves appId null and every int field at 0.
			super();
			this.appId = appId;
			this.dscpTag = dscpTag;
			this.accessCategory = accessCategory;
			this.streamType = streamType;
			this.rxStreamingPeriod = rxStreamingPeriod;
			this.txTimeout = txTimeout;
			this.mbr = mbr;
		}

		/**
		 * @return the accessCategory
		 */
		public int getAccessCategory() {
			return accessCategory;
		}

		/**
		 * @return the appId
		 */
		public String getAppId() {
			return appId;
		}

		/**
		 * @return the dscpTag
		 */
		public int getDscpTag() {
			return dscpTag;
		}

		/**
		 * @return the mbr
		 */
		public int getMbr() {
			return mbr;
		}

		/**
		 * @return the rxStreamingPeriod
		 */
		public int getRxStreamingPeriod() {
			return rxStreamingPeriod;
		}

		/**
		 * @return the streamType
		 */
		public int getStreamType() {
			return streamType;
		}

		/**
		 * @return the txTimeout
		 */
		public int getTxTimeout() {
			return txTimeout;
		}
	}

	/**
	 * Constructor
	 * 
	 * @param networkParams the network params
	 */
	public AbstractNetworkConfig(NetworkParams networkParams) {
		super();
		// The params may be null, as DefaultNetworkConfig passes. Only a subclass that
		// dereferences them needs them set.
		this.networkParams = networkParams;
	}

	/**
	 * Returns the wifi lock type
	 * 
	 * @return The wifi lock type
	 */
	public abstract int getWifiLockType();

	/**
	 * Start the traffic stream for the current call
	 */
	public void startTrafficStream() {
	}

	/**
	 * Stop the traffic stream for the current call
	 */
	public void stopTrafficStream() {
	}

	/**
	 * Return the proper network config for the device.
	 * 
	 * @param networkParams network params
	 * @return Check what is the manufacturer and create the SLNetworkConfig if
	 *         is SL device
	 */
	public static AbstractNetworkConfig createNetworkConfigForDevice(NetworkParams networkParams) {
		Logger.debug(SOURCE, "Found manufacturer " + Build.MANUFACTURER + ". Build version " + Build.VERSION.INCREMENTAL);
		AbstractNetworkConfig networkConfig;
		// The manufacturer check is a case-insensitive substring match. It lowercases with
		// Locale.US so the result does not depend on the device's default locale.
		if (Build.MANUFACTURER.toLowerCase(Locale.US).contains("spectralink")) {
			// All non-digit characters are removed and the remaining digit groups are joined. For
			// example, an incremental of A7.9 gives 79, which is below the threshold and selects
			// the default config.
			String buildDigits = Build.VERSION.INCREMENTAL.replaceAll("[^0-9]", "");
			try {
				// parseInt throws when no digits remain or when the joined digits exceed the int
				// range. The catch below then logs the error and falls back to the default config.
				int buildNumber = Integer.parseInt(buildDigits);
				// Only builds whose joined digits reach this value get the traffic-stream config.
				// Every other path, including parse failure and other manufacturers, gets
				// DefaultNetworkConfig.
				if (buildNumber >= 7897) {
					Logger.debug(SOURCE, "Found proper Spectralink device. Creating the SL network config");
					networkConfig = new SLNetworkConfig(networkParams);
				} else {
					Logger.debug(SOURCE, "Creating default network config");
					networkConfig = new DefaultNetworkConfig();
				}
			} catch (Exception error) {
				Logger.exception(SOURCE, error);
				Logger.debug(SOURCE, "Creating default network config");
				networkConfig = new DefaultNetworkConfig();
			}
		} else {
			Logger.debug(SOURCE, "Creating default network config");
			networkConfig = new DefaultNetworkConfig();
		}
		return networkConfig;
	}
}
