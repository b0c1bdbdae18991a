/*
 * Feeds a ListView-style widget with quick messages copied from the caller's list, using two row
 * layouts: message rows and title rows (items of type 2). Each message row gets a background
 * chosen by whether it is the first, last, only or a middle item among the type 0 items or among
 * the type 1 items, so calculateMessagesPositions must rerun after changes to the list. The add
 * and remove methods do this before notifyDataSetChanged, and the scans start at index 1, leaving
 * index 0 outside every group.
 */
package com.library.voaltecoreui.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.library.voaltecoreui.R;
import com.library.voaltecoreui.bean.QuickMessage;

import java.util.ArrayList;
import java.util.List;

public class QuickMessageAdapter extends BaseAdapter {

	private List<QuickMessage> messages;
	private LayoutInflater mInflater;
	/**
	 * Indices of the first and last type 0 and type 1 items, counted from index 1; -1 means no
	 * such item.
	 */
	private int firstMyQuickMessagePosition = -1;
	private int lastMyQuickMessagePosition = -1;
	private int firstSystemQuickMessagePosition = -1;
	private int lastSystemQuickMessagePosition = -1;

	static class ViewHolder {
		private TextView text;
		private LinearLayout llText;
	}

	public QuickMessageAdapter(Context context, List<QuickMessage> messages) {
		mInflater = LayoutInflater.from(context);
		this.messages = new ArrayList<QuickMessage>(messages);
		calculateMessagesPositions();
	}

	@Override
	public int getCount() {
		return messages.size();
	}

	@Override
	public int getItemViewType(int position) {
		// Type 2 items map to view type 1 (title layout) and every other type maps to view type 0,
		// keeping both below getViewTypeCount.
		return getItem(position).getType() == 2 ? 1 : 0;
	}

	@Override
	public int getViewTypeCount() {
		return 2;
	}

	@Override
	public QuickMessage getItem(int position) {
		return messages.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;

		if (convertView == null) {
			switch (getItemViewType(position)) {
			case 0:
				convertView = mInflater.inflate(
						R.layout.list_item_quick_messages, null);
				break;
			case 1:
				convertView = mInflater.inflate(
						R.layout.list_item_quick_message_title, null);
				break;
			default:
				break;
			}
			// The holder is tagged on the new view so a recycled convertView of the same view type
			// can reuse its looked-up children.
			holder = new ViewHolder();
			if (convertView != null) {
				holder.text = (TextView) convertView
						.findViewById(R.id.text_view_quick_mesasge);
				holder.llText = (LinearLayout) convertView
						.findViewById(R.id.linear_layout_quick_mesasge);
				convertView.setTag(holder);
			}
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		QuickMessage qm = getItem(position);

		// Only message rows get a group background; title rows keep their layout's own.
		if (getItemViewType(position) == 0) {
			holder.llText.setBackgroundResource(getBackgroundResource(qm,
					position));
		}
		holder.text.setText(qm.getMessage());

		return convertView;
	}

	@Override
	public boolean isEnabled(int position) {
		// Title rows cannot be selected.
		return getItemViewType(position) == 0;
	}

	private int getBackgroundResource(QuickMessage quickMessage, int position) {
		int rez;
		switch (quickMessage.getType()) {
		case 2:
			rez = R.color.transparent;
			break;
		default:
			// A group of one item gets the full shape; e.g. with type 0 items only at index 3,
			// first and last are both 3, so position 3 gets qm_background_full instead of the up
			// shape.
			if (firstMyQuickMessagePosition == lastMyQuickMessagePosition
					&& firstMyQuickMessagePosition == position) {
				rez = R.drawable.qm_background_full;
			} else if (firstSystemQuickMessagePosition == lastSystemQuickMessagePosition
					&& firstSystemQuickMessagePosition == position) {
				rez = R.drawable.qm_background_full;
			} else if (position == firstMyQuickMessagePosition
					|| position == firstSystemQuickMessagePosition) {
				rez = R.drawable.qm_background_up;
			} else if (position == lastMyQuickMessagePosition
					|| position == lastSystemQuickMessagePosition) {
				rez = R.drawable.qm_background_down;
			} else {
				rez = R.drawable.qm_background_middle;
			}
			break;
		}
		return rez;
	}

	public void add(int position, QuickMessage object) {
		messages.add(position, object);
		calculateMessagesPositions();
		notifyDataSetChanged();
	}

	public void addToBegin(QuickMessage object) {
		// Inserts just after index 0, which the position scan never counts.
		messages.add(1, object);
		calculateMessagesPositions();
		notifyDataSetChanged();
	}

	public QuickMessage remove(int position) {
		QuickMessage rez = messages.remove(position);
		calculateMessagesPositions();
		notifyDataSetChanged();
		return rez;
	}

	public void remove(QuickMessage object) {
		messages.remove(object);
		calculateMessagesPositions();
		notifyDataSetChanged();
	}

	public void remove(String object) {
		// Starts at 1 and removes only the first type 0 item whose text matches; if none matches,
		// the list is unchanged but listeners are still notified.
		for (int i = 1; i < messages.size(); i++) {
			if (messages.get(i).getType() == 0 && messages.get(i).getMessage().equals(object)) {
				messages.remove(i);
				break;
			}
		}
		calculateMessagesPositions();
		notifyDataSetChanged();
	}

	private void calculateMessagesPositions() {
		firstMyQuickMessagePosition = -1;
		lastMyQuickMessagePosition = -1;
		firstSystemQuickMessagePosition = -1;
		lastSystemQuickMessagePosition = -1;
		// One pass from index 1; e.g. types [2,0,0,1] give type 0 first 1 and last 2, and type 1
		// first and last 3.
		for (int i = 1; i < messages.size(); i++) {
			
			if (firstMyQuickMessagePosition == -1
					&& messages.get(i).getType() == 0) {
				firstMyQuickMessagePosition = i;
			}
			if (messages.get(i).getType() == 0) {
				lastMyQuickMessagePosition = i;
			} 
			if (firstSystemQuickMessagePosition == -1
					&& messages.get(i).getType() == 1) {
				firstSystemQuickMessagePosition = i;
			} 
			if(messages.get(i).getType() == 1){
				lastSystemQuickMessagePosition = i;
			}
		}
	}

	public int getFirstMyQuickMessagePosition() {
		return firstMyQuickMessagePosition;
	}

	public int getLastMyQuickMessagePosition() {
		return lastMyQuickMessagePosition;
	}

	/**
	 * Reinserts the item one index earlier; at position 0 the insert index is -1 and add throws
	 * IndexOutOfBoundsException.
	 */
	public QuickMessage moveUp(int position) {
		QuickMessage obj = messages.remove(position);
		messages.add(position - 1, obj);
		notifyDataSetChanged();
		return obj;
	}

	/**
	 * After the removal the list is one shorter, so position must be below size minus one or the
	 * insert throws.
	 */
	public QuickMessage moveDown(int position) {
		QuickMessage obj = messages.remove(position);
		messages.add(position + 1, obj);
		notifyDataSetChanged();
		return obj;
	}
}
