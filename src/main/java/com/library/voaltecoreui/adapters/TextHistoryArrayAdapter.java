package com.library.voaltecoreui.adapters;

import android.content.Context;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.library.voaltecoreui.R;
import com.library.voaltecoreui.app.SytetixCoreApp;
import com.library.voaltecoreui.bean.SytetixMessageHistory;
import com.sytetix.library.beans.SytetixMessage;
import com.sytetix.library.beans.SytetixPresence;

import java.util.ArrayList;
import java.util.List;

public class TextHistoryArrayAdapter extends
		ArrayAdapter<SytetixMessageHistory> {

	private List<SytetixMessageHistory> items = new ArrayList<SytetixMessageHistory>();
	private LayoutInflater inflater;
	private boolean showPresenceIcon = true;

	static class ViewHolder {
		public TextView jabberId;
		public TextView textMessage;
		public TextView textUnreadIndicator;
		public ImageView groupMessage;
		public ImageView presenceStatus;
		public ImageView batteryIcon;
	}

	public TextHistoryArrayAdapter(Context context,
			List<SytetixMessageHistory> items) {
		// Rows live in this class's own items list, not ArrayAdapter's, which is why getCount,
		// getItem and clear are overridden.
		super(context, 0);
		inflater = LayoutInflater.from(context);
		this.items.addAll(items);
	}

	@Override
	public void clear() {
		items.clear();
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public SytetixMessageHistory getItem(int position) {
		return items.get(position);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;

		if (convertView == null) {
			convertView = inflater.inflate(R.layout.list_item_text, null);
			holder = new ViewHolder();
			holder.jabberId = (TextView) convertView
					.findViewById(R.id.text_view_name);
			holder.textMessage = (TextView) convertView
					.findViewById(R.id.text_view_message_type);
			holder.groupMessage = (ImageView) convertView
					.findViewById(R.id.group_message_view);
			holder.presenceStatus = (ImageView) convertView
					.findViewById(R.id.image_view_presence);
			holder.batteryIcon = (ImageView) convertView
					.findViewById(R.id.imageView1);
			holder.textUnreadIndicator = (TextView) convertView
					.findViewById(R.id.text_view_unread_indicator);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		SytetixMessageHistory sytetixMessageHistory = getItem(position);
		SytetixMessage message = sytetixMessageHistory.getMessage();
		String jabberId = message.getCommunicator();
		int outboundMessage = message.getOutbound();
		int textIndicator = sytetixMessageHistory.getUnreadMessagesNumber();
		String displayName = "";
		String preparedLastMessage = "";

		// Encryption state 0 shows "loading", 2 shows "data missing", and 1 shows the content.
		// When a decrypted copy is cached, the message itself is updated here, so later binds skip
		// this lookup.
		if (message.getEncryptionState() == 0) { // <-- don't change the number
			String decryptedText = SytetixCoreApp.getDecryptedMessage(message.getUuid());
			if (!TextUtils.isEmpty(decryptedText)) {
				message.setContent(decryptedText);
				message.setEncryptionState(1); // <-- don't change the number
			}
		}

		// A name in the group map marks a group conversation. Without one, the row is a direct
		// chat with presence and battery icons.
		if (SytetixCoreApp.getGroupMessageDisplayName().get(jabberId) == null) {
			holder.groupMessage.setVisibility(View.GONE);
			// Rows are recycled, so each visibility is set on every bind. Battery is made visible
			// first, then hidden again when not needed.
			holder.batteryIcon.setVisibility(View.VISIBLE);
			if (showPresenceIcon) {
				holder.presenceStatus.setVisibility(View.VISIBLE);
			} else {
				holder.presenceStatus.setVisibility(View.GONE);
			}
			displayName = sytetixMessageHistory.getUser().getDisplayName();
			displayName = displayName == null ? jabberId : displayName;
			int lowBattery = sytetixMessageHistory.getUser().getLowBattery();
			int presence = sytetixMessageHistory.getUser().getPresence();
			// The battery icon shows only when lowBattery is nonzero and the user is not offline.
			if (lowBattery == 0
					|| presence == SytetixPresence.OFFLINE.getPresenceId()) {
				holder.batteryIcon.setVisibility(View.GONE);
			}

			if (presence == SytetixPresence.AVAILABLE.getPresenceId()) {
				holder.presenceStatus.setImageDrawable(getContext()
						.getResources().getDrawable(R.drawable.greenball));
			} else if (presence == SytetixPresence.BUSY.getPresenceId()) {
				holder.presenceStatus.setImageDrawable(getContext()
						.getResources().getDrawable(R.drawable.redball));
			} else {
				holder.presenceStatus.setImageDrawable(getContext()
						.getResources().getDrawable(R.drawable.grayball));
			}

			// INVISIBLE rather than GONE keeps the icon's space, so the name stays aligned.
			if ("System Message".equals(jabberId)) {
				holder.presenceStatus.setVisibility(View.INVISIBLE);
			}
		} else {
			holder.groupMessage.setVisibility(View.VISIBLE);
			holder.batteryIcon.setVisibility(View.GONE);
			holder.presenceStatus.setVisibility(View.GONE);
			if (SytetixCoreApp.getGroupMessageDisplayName().get(jabberId) != null) {
				displayName = SytetixCoreApp.getGroupMessageDisplayName()
						.get(jabberId).toString();
			}
		}
		holder.jabberId.setText(displayName);

		// Outbound value 0 is shown in italics.
		if (outboundMessage == 0) { // <-- don't change the number
			holder.textMessage.setTypeface(Typeface.defaultFromStyle(Typeface.ITALIC), Typeface.ITALIC);
		} else {
			holder.textMessage.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL), Typeface.NORMAL);
		}
		int encryptionState = message.getEncryptionState();
		if (encryptionState == 2) {
			holder.textMessage.setText(getContext().getString(R.string.data_missing_message));
		} else if (encryptionState == 0) { // <-- don't change the number
			holder.textMessage.setText(getContext().getString(R.string.loading));
		} else {
			preparedLastMessage = message.getContent();
			holder.textMessage.setText(preparedLastMessage);
		}

		if (textIndicator > 0) {
			holder.textUnreadIndicator.setVisibility(View.VISIBLE);
			holder.textUnreadIndicator.setText(String.valueOf(textIndicator));
		} else {
			holder.textUnreadIndicator.setVisibility(View.GONE);
		}

		return convertView;
	}

	public void refreshData(List<SytetixMessageHistory> array,
			boolean showPrecenceIcon) {
		this.items.clear();
		this.items.addAll(array);
		this.showPresenceIcon = showPrecenceIcon;
		notifyDataSetChanged();
	}

	/**
	 * Matches the uuid ignoring case and updates only the first match. The list is notified even
	 * if no id matches.
	 */
	public void refreshDecryptedData(String id, String message) {
		for (SytetixMessageHistory item : items) {
			if (item.getMessage().getUuid().equalsIgnoreCase(id)) {
				item.getMessage().setContent(message);
				item.getMessage().setEncryptionState(1); // <-- don't change the number
				break;
			}
		}
		notifyDataSetChanged();
	}

	/**
	 * Returns the live list, so changes made by the caller affect the rows without any
	 * notification.
	 */
	public List<SytetixMessageHistory> getItems() {
		return items;
	}

	public void setPresenceIconStatus(boolean showPrecenceIcon) {
		this.showPresenceIcon = showPrecenceIcon;
		notifyDataSetChanged();
	}
}
