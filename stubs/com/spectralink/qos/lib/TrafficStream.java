/*
 * Stand-in for com.spectralink.qos.lib.TrafficStream of the Spectralink Wi-Fi QoS SDK (a vendor library not served
 * by any package registry). The parameters of one QoS traffic stream for WifiManagerSlnk.
 */
package com.spectralink.qos.lib;

public class TrafficStream {
	final String appId;
	final int dscpTag;
	final int accessCategory;
	final int streamType;
	final int rxStreamingPeriod;
	final int txTimeout;
	final int mbr;

	public TrafficStream(String appId, int dscpTag, int accessCategory, int streamType, int rxStreamingPeriod,
			int txTimeout, int mbr) {
		this.appId = appId;
		this.dscpTag = dscpTag;
		this.accessCategory = accessCategory;
		this.streamType = streamType;
		this.rxStreamingPeriod = rxStreamingPeriod;
		this.txTimeout = txTimeout;
		this.mbr = mbr;
	}

	@Override
	public String toString() {
		return "TrafficStream[appId=" + appId + ", dscpTag=" + dscpTag + ", accessCategory=" + accessCategory
				+ ", streamType=" + streamType + ", rxStreamingPeriod=" + rxStreamingPeriod + ", txTimeout="
				+ txTimeout + ", mbr=" + mbr + "]";
	}
}
