/*
 * Keeps call log entries in groups, with the newest group at index 0. An incoming item joins the
 * front group only when it has the same user id, the same telephone number (ignoring case) and a
 * matching answered kind, and arrives within ten minutes of that group's last call. Otherwise it
 * starts a new group at the front.
 */
package com.library.voaltecoreui.util;

import com.library.voaltecoreui.bean.CallLogGroup;
import com.library.voaltecoreui.bean.CallLogItem;

import java.util.ArrayList;
import java.util.Collection;

public class ArrayListCallLog extends ArrayList<CallLogGroup> {
	private static final long serialVersionUID = 8954560154354235429L;
	/**
	 * Ten minutes in milliseconds: 1000 * 60 * 10 = 600000.
	 */
	private static final long GROUP_TIME_DIFFERENCE = 1000 * 60 * 10;

	public ArrayListCallLog() { 
		super(); 
	}

	public ArrayListCallLog(Collection<? extends CallLogGroup> collection) {
		super(collection);
	}

	public boolean addCallLogItem(CallLogItem callItem) {
		boolean added = false;

		if (this.size() == 0) {
			CallLogGroup newGroup = new CallLogGroup();
			newGroup.addCall(callItem);
			newGroup.setAnswered(callItem.getCall().getAnswered());
			super.add(0, newGroup);
			added = true;

		} else {
			// Only the front group is tried, because new groups are always inserted at index 0.
			CallLogGroup lastGroupItem = this.get(0);
			long lastGroupId = lastGroupItem.getSytetixUser().getId();

			if (lastGroupId == callItem.getUserDetail().getId() && lastGroupItem.getCalls().get(0).getCall().getTelephoneNumber().equalsIgnoreCase(callItem.getCall().getTelephoneNumber())) {
				// An unanswered (0) call merges only into an unanswered group, and any two nonzero
				// answered values merge with each other. Example: a call at 10:05 joins a group
				// whose last call was at 10:00, since 300000 ms <= 600000.
				if (lastGroupItem.getAnswered() == 0 && lastGroupItem.getAnswered() == callItem.getCall().getAnswered()) {
					if (callItem.getCall().getTimeStamp().getTime() - lastGroupItem.getLastCallTime() <= GROUP_TIME_DIFFERENCE) {
						lastGroupItem.addCall(callItem);
						added = true;
					}
				} else if (lastGroupItem.getAnswered() != 0  && callItem.getCall().getAnswered() != 0) {
					if (callItem.getCall().getTimeStamp().getTime() - lastGroupItem.getLastCallTime() <= GROUP_TIME_DIFFERENCE) {
						lastGroupItem.addCall(callItem);
						added = true;
					}
				}

			}

			// Any mismatch, including a gap over ten minutes, opens a new group, so this method
			// always returns true.
			if (!added)  {
				CallLogGroup newGroup = new CallLogGroup();
				newGroup.addCall(callItem);
				newGroup.setAnswered(callItem.getCall().getAnswered());
				super.add(0, newGroup);
				added = true;
			} 
		}

		return added;
	}
}
