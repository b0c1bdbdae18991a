/*
 * Collects the call log entries of one group, taking the user from the first entry and the call
 * times from the first and last entries by list position, not by comparing timestamps. The
 * answered count is stored separately through setAnswered and is not worked out from the calls.
 */
package com.library.voaltecoreui.bean;

import com.sytetix.library.beans.SytetixUser;

import java.util.ArrayList;
import java.util.List;

public class CallLogGroup {
	private List<CallLogItem> calls = new ArrayList<CallLogItem>();
	private int answered;
	
	public List<CallLogItem> getCalls() {
		return this.calls;
	}
	/**
	 * Stores the given list itself, so later changes the caller makes to it show up here.
	 */
	public void setCalls(ArrayList<CallLogItem> calls) {
		this.calls = calls;
	}
	public void addCall(CallLogItem callItem){
		this.calls.add(callItem);
	}
	public int getNumberOfCalls(){
		return this.calls.size();
	}
	public SytetixUser getSytetixUser(){
		// Returns null for an empty group rather than throwing.
		return calls.size()>0?calls.get(0).getUserDetail():null;
	}	
	public int getAnswered() {
		return answered;
	}
	public void setAnswered(int answered) {
		this.answered = answered;
	}
	public long getFirstCallTime(){
		// An empty group gives 0 here instead of an exception.
		return calls.size()==0?0:calls.get(0).getCall().getTimeStamp().getTime();
	}
	public long getLastCallTime(){
		return calls.size()==0?0:calls.get(calls.size()-1).getCall().getTimeStamp().getTime();
	}
	
	/**
	 * These user getters have no empty guard, so on a group with no calls they throw
	 * IndexOutOfBoundsException.
	 */
	public int getUserPresence(){
		return this.calls.get(0).getUserDetail().getPresence();
	}
	public String getUserDisplayName(){
		return this.calls.get(0).getUserDetail().getDisplayName();
	}
	public int getUserBattery(){
		return this.calls.get(0).getUserDetail().getLowBattery();
	}
	/**
	 * Reads the same value as getLastCallTime but throws on an empty group instead of returning 0.
	 */
	public long getLastVoceTime(){
		return this.calls.get(calls.size()-1).getCall().getTimeStamp().getTime();
	}
	public ArrayList<Integer> getCallsIds(){
		ArrayList<Integer> callsId = new ArrayList<Integer>();
		for (CallLogItem call : calls){
			// Each call ID is narrowed with an int cast, in the same order as the calls.
			callsId.add((int)call.getCall().getId());
		}
		return callsId;
	}
}
