/*
 * Pairs one call with the user details shown for it. Both fields start as fresh empty objects, so
 * the getters return non-null until a setter is given null.
 */
package com.library.voaltecoreui.bean;

import com.sytetix.library.beans.SytetixCall;
import com.sytetix.library.beans.SytetixUser;

public class CallLogItem {
	private SytetixCall call = new SytetixCall();
	private SytetixUser userDetail = new SytetixUser();
	
	public SytetixCall getCall() {
		return call;
	}
	public void setCall(SytetixCall call) {
		this.call = call;
	}
	public SytetixUser getUserDetail() {
		return userDetail;
	}
	public void setUserDetail(SytetixUser userDetail) {
		this.userDetail = userDetail;
	}
	/**
	 * Builds a one-line summary from the call's fields only; userDetail is not read.
	 */
	public String toString(){
		StringBuilder sb = new StringBuilder();
		sb.append(" name = ").append(this.call.getCallerIDName());
		sb.append(" timestamp = ").append(call.getTimeStamp().getTime());
		sb.append(" answered = ").append(call.getAnswered());
		sb.append(" incomming= ").append(call.getIncoming());
		sb.append(" JID=").append(call.getCallerJabberId());
		sb.append(" UUI ").append(call.getSipUUID());
		return sb.toString();
	}
}
