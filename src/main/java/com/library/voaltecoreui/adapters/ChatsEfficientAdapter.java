/*
 * Binds chat messages to list rows. Each message's outbound state maps to one of thirteen row
 * types, and each type has a layout that is inflated once per recycled row. getView then fills in
 * the text, a read receipt or a callback button. A message in encryption state 0 always shows as
 * row type 0 with loading text, and state 2 shows a missing-data notice. Links come either from a
 * custom phone pattern with a digit-count filter, or from the platform Linkify limited to link
 * kinds some installed activity can open.
 */
package com.library.voaltecoreui.adapters;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Typeface;
import android.net.Uri;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.library.voaltecoreui.R;
import com.library.voaltecoreui.app.SytetixCoreConstants;
import com.library.voaltecoreui.util.Helper;
import com.library.voaltecoreui.util.Linkify;
import com.sytetix.library.SytetixLibraryConstants;
import com.sytetix.library.beans.SytetixMessage;

import java.util.List;
import java.util.regex.Pattern;

public class ChatsEfficientAdapter extends ArrayAdapter<SytetixMessage> {

	private LayoutInflater mInflater;
	/**
	 * Passed to setTextSize, so it is in scaled pixels; presence rows use it minus 4, and
	 * timestamp and callback rows leave the layout's size.
	 */
	private int textMessageSize = SytetixCoreConstants.DEFAULT_FONT_SIZE_VALUE;
	/**
	 * Attached to the callback button only when a callback row is first inflated, so rows created
	 * before setOnButtonClickListener keep the listener that was set at that time.
	 */
	private View.OnClickListener onButtonClickListener;
	private boolean isSytetixOne;
	/**
	 * Bit mask of platform Linkify kinds; computed only when isSytetixOne is false and read only
	 * on that path.
	 */
	private int linkifyFlag;

	/**
	 * Cached child views stored as the row's tag so recycled rows skip findViewById;
	 * textReadReceipt is set only for row types 1 to 3 and callbackButton only for type 12, so
	 * both stay null on other rows.
	 */
	static class ViewHolder {

		private TextView text;
		private TextView textReadReceipt;
		private Button callbackButton;
	}

	public ChatsEfficientAdapter(Context c, List<SytetixMessage> data, boolean isSytetixOne) {
		super(c, 0, data);
		mInflater = LayoutInflater.from(c);
		this.isSytetixOne = isSytetixOne;
		if (!isSytetixOne)
			linkifyFlag = gatherLinkyfiableApps(c);

	}

	public void setOnButtonClickListener(
			View.OnClickListener onButtonClickListener) {
		this.onButtonClickListener = onButtonClickListener;

	}

	@Override
	public int getViewTypeCount() {
		// Covers the values 0 through 12 that getItemViewType returns for known outbound states,
		// so the list recycles rows only between rows of the same type.
		return 13;
	}

	@Override
	public boolean isEnabled(int position) {
		// Quick-response rows (type 10) cannot be selected or clicked as list items.
		if (getItemViewType(position) == 10)
			return false;

		return super.isEnabled(position);
	}

	@Override
	public int getItemViewType(int position) {
		// Stays -1 when the outbound value matches none of the cases.
		int result = -1;
		final SytetixMessage originMessage = getItem(position);
		// Messages still being processed use the plain message row
		if (getItem(position).getEncryptionState() == 0) {
			return 0;
		}
		switch (originMessage.getOutbound()) {
		case SytetixLibraryConstants.OUTBOUND_CHAT_SENT:
			result = 0;
			break;
		case SytetixLibraryConstants.OUTBOUND_CHAT_DELIVERY_RECEIVED:
			result = 2;
			break;
		case SytetixLibraryConstants.OUTBOUND_CHAT_RECEIVED:
			result = 4;
			break;
		case SytetixLibraryConstants.OUTBOUND_CHAT_TIMESTAMP:
			result = 5;
			break;
		case SytetixLibraryConstants.OUTBOUND_CHAT_GROUP_MESSAGE:
			result = 6;
			break;
		case SytetixLibraryConstants.OUTBOUND_CHAT_SERVER_RECEIVED:
			result = 1;
			break;
		case SytetixLibraryConstants.OUTBOUND_CHAT_SENT_SELECTED:
			result = 7;
			break;
		case SytetixLibraryConstants.OUTBOUND_CHAT_RECEIVED_SELECTED:
			result = 8;
			break;
		case SytetixLibraryConstants.OUTBOUND_CHAT_PRESENCE_RECEIVED:
			result = 9;
			break;
		case SytetixLibraryConstants.OUTBOUND_CHAT_SERVER_QUICK_RESPONCE_RECEIVED:
			result = 10;
			break;
		case SytetixLibraryConstants.OUTBOUND_SYSTEM_MESSAGE_RECEIVED:
			result = 11;
			break;
		case SytetixLibraryConstants.OUTBOUND_CHAT_READ_RECEIPT_RECEIVED:
			result = 3;
			break;
		case SytetixLibraryConstants.OUTBOUND_CHAT_CALLBACK_TYPE:
			result = 12;
			break;
		}
		return result;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;

		int rowType = getItemViewType(position);

		// A new row is inflated for its type and its child views cached; inflateView returns null
		// for an unmapped type, and then no holder is tagged.
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = inflateView(position);
			if(convertView != null){
				holder.text = (TextView) convertView
							.findViewById(R.id.text_view_chat_message);
				
				if (rowType == 1 || rowType == 2 || rowType == 3) {
					holder.textReadReceipt = (TextView) convertView.findViewById(R.id.text_view_chat_message_read_receipt);
				}
				if (rowType == 12){
					holder.callbackButton = (Button) convertView.findViewById(R.id.button_callback);
					// The listener is bound once here; later binds only change the button's label
					// and its tag, which carries the callback URL to the listener.
					holder.callbackButton.setOnClickListener(onButtonClickListener);
	
				}
				convertView.setTag(holder);
			}
		} else {
			// A recycled row may still carry link handling from an earlier message, so auto-link,
			// movement method and both listeners are cleared before rebinding.
			holder = (ViewHolder) convertView.getTag();
			if(holder.text != null){
				holder.text.setAutoLinkMask(0);
				holder.text.setMovementMethod(null);
				holder.text.setOnTouchListener(null);
				holder.text.setOnLongClickListener(null);
			}
		}
		SytetixMessage.ChatState chatState = getItem(position).getState();

		// A received message in the composing state shows an empty thought bubble at size 14 and
		// skips the rest of the binding; otherwise the normal bubble is set again, because a
		// recycled row may still show the thought bubble.
		if (rowType == 4) {
			if (chatState != null
					&& chatState.equals(SytetixMessage.ChatState.COMPOSING)) {
				holder.text
						.setBackgroundResource(R.drawable.thought_bubble);
				holder.text.setTextSize(14);
				holder.text.setText("");

				return convertView;
			} else {

				holder.text.setBackgroundResource(R.drawable.left_pink_bubble);
			}
		}
		// Quick-response rows get no binding and are returned as inflated.
		if (rowType != 10) {
			{
				if (rowType == 9) {
					holder.text.setTextSize(textMessageSize - 4);
				} else {
					if (rowType != 5 && rowType != 12) {
						holder.text.setTextSize(textMessageSize);
					}
				}
				if (rowType == 0) {
					holder.text.setText(getItem(position).getContent() + " ");
					if (isSytetixOne) {
						Linkify.addLinks(holder.text, PHONE, "tel:",
								sPhoneNumberMatchFilter, null);
					} else {
						android.text.util.Linkify.addLinks(holder.text,
								linkifyFlag);
						adjustViewsForLongClick(holder.text);
					}
					// Every message in encryption state 0 lands here, since getItemViewType forces
					// type 0, so its content is replaced by the loading text after linking.
					if (getItem(position).getEncryptionState() == 0)
						holder.text.setText(R.string.loading_text);
				} else {
					if (getItem(position).getEncryptionState() == 0)
						holder.text.setText(R.string.loading_text);
					else if (getItem(position).getEncryptionState() == 2) {
						holder.text
								.setText(getContext().getString(
										R.string.data_missing_message));
					} else {
						// Callback rows show the button label and store the callback URL as the
						// button's tag; their text view is not set.
						if (rowType == 12){
							holder.callbackButton.setText(getItem(position).getButtonLabel());
							holder.callbackButton.setTag(getItem(position).getCallbackUrl());
						}else{
							holder.text.setText(getItem(position).getContent());
							// Timestamp rows (type 5) are shown without links.
							if (rowType != 5) {
								if (isSytetixOne) {
									Linkify.addLinks(holder.text, PHONE,
											"tel:", sPhoneNumberMatchFilter,
											null);
								} else {
									android.text.util.Linkify.addLinks(
											holder.text, linkifyFlag);
									adjustViewsForLongClick(holder.text);
								}
							}
						}
					}
					// The read timestamp is formatted and put into the sent, delivered or read
					// string; the typeface is reset to normal first because a recycled row may
					// still be bold.
					if (rowType == 1 || rowType == 2 || rowType == 3) {
						String date = Helper.getTimeFormatted(getContext(),
								getItem(position).getReadTimeStamp());

						holder.textReadReceipt.setTypeface(null,
								Typeface.NORMAL);
						switch (rowType) {
						case 1:
							holder.textReadReceipt.setText(String.format(
									getContext().getString(R.string.sent), date));
							break;
						case 2:
							holder.textReadReceipt.setText(String.format(
									getContext().getString(R.string.delivered),
									date));
							break;
						case 3:
							holder.textReadReceipt.setText(String.format(
									getContext().getString(R.string.read), date));
							// Only the last read-receipt row in the list is bold.
							if (isLastReadMessage(position))
								holder.textReadReceipt.setTypeface(null,
										Typeface.BOLD);
						}
						holder.textReadReceipt.setVisibility(View.VISIBLE);
					} else {
						// Other row types hide the receipt line when their layout has one.
						if (holder.textReadReceipt != null)
							holder.textReadReceipt.setVisibility(View.GONE);

					}

				}
			}
		}

		return convertView;


	}

	/**
	 * Pairs the two listeners below, so links are active from a touch down until a long press
	 * removes the movement method.
	 */
	private void adjustViewsForLongClick(TextView v) {
		
		v.setOnLongClickListener(disableLinksLongClickListener);
		v.setOnTouchListener(enableLinksTouchListener);

	}

	private View.OnLongClickListener disableLinksLongClickListener = new View.OnLongClickListener() {

		@Override
		public boolean onLongClick(View v) {
			// Clearing the movement method keeps the long press from also following a link;
			// returning false lets the default long-click handling run.
			TextView tv = (TextView) v;
			tv.setMovementMethod(null);
			return false;
		}
	};

	private View.OnTouchListener enableLinksTouchListener = new View.OnTouchListener() {

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			// Turns link clicks back on at the start of each touch; returning false leaves the
			// touch to the TextView's own handling.
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				TextView tv = (TextView) v;
				tv.setMovementMethod(LinkMovementMethod.getInstance());
			}
			return false;
		}
	};

	/**
	 * Scans from the last item back to just after position and returns false at the first
	 * read-receipt row (type 3). With 5 items and position 2, a type 3 at index 4 gives false; if
	 * indexes 3 and 4 are other types it gives true.
	 */
	private boolean isLastReadMessage(int position) {
		int itemMax = getCount();
		boolean result = true;
		for (int i = itemMax - 1; i > position; i--) {
			if (getItemViewType(i) == 3) {
				result = false;
				break;
			}
		}
		return result;
	}

	/**
	 * Several types share a layout: 1, 2, 3 and 6 use the delivery layout, and 4 and 11 the
	 * received layout. Inflation passes a null parent, and an unmapped type returns null.
	 */
	private View inflateView(int position) {
		View result = null;
		switch (getItemViewType(position)) {
		case 0:
			result = mInflater.inflate(R.layout.list_item_my_chat_message, null);
			break;
		case 1:
		case 2:
		case 3:
		case 6:
			result = mInflater.inflate(
					R.layout.list_item_my_chat_messsage_delivery_received,
					null);
			break;
		case 4:
		case 11:
			result = mInflater.inflate(R.layout.list_item_received_chat_mesasge,
					null);
			break;
		case 5:
			result = mInflater.inflate(R.layout.list_item_my_chat_timestamp,
					null);
			break;
		case 7:
			result = mInflater.inflate(R.layout.list_item_sent_selected, null);
			break;
		case 8:
			result = mInflater.inflate(R.layout.list_item_received_selected,
					null);
			break;
		case 9:
			result = mInflater.inflate(R.layout.list_item_my_chat_presence, null);
			break;
		case 10:
			result = mInflater.inflate(R.layout.quick_response, null);
			break;
		case 12:
			result = mInflater.inflate(R.layout.list_item_chat_message_callback, null);
			break;
		}

		return result;
	}

	public void setTextMessageSize(int size) {
		textMessageSize = size;
	}

	public int getTextMessageSize() {
		return textMessageSize;
	}

	/**
	 * Matches runs of seven or more digits, seven digits split by a dash, and ten digits with
	 * optional spaces, a dash or a parenthesised area code, such as 555-1234 or (555) 123 4567.
	 */
	public static final Pattern PHONE = Pattern
			.compile(
					 "\\d{7,}|\\d{3}-\\d{4}|\\d{3}\\s*\\d{7,}|" +
					 "\\d{3}\\s*\\d{3}\\s*\\d{4}|\\d{3}\\s*\\d{3}-\\d{4}|" +
					 "\\(\\d{3}\\)\\s*\\d{3}\\s*\\d{4}|\\(\\d{3}\\)\\s*\\d{3}-\\d{4}");
	public static final Linkify.MatchFilter sPhoneNumberMatchFilter = new Linkify.MatchFilter() {
		// Counts digits in the match and accepts as soon as the seventh is seen; "555-1234" is
		// accepted at its last digit, and a match with fewer than seven digits returns false.
		public final boolean acceptMatch(CharSequence s, int start, int end) {
			int digitCount = 0;

			for (int i = start; i < end; i++) {
				if (Character.isDigit(s.charAt(i))) {
					digitCount++;
					if (digitCount >= 7) {
						return true;
					}
				}
			}

			return false;
		}
	};

	/**
	 * Queries the package manager with ACTION_VIEW intents for http, mailto and tel URIs. It sets
	 * the web, email or phone bit only when at least one activity resolves, so the mask is 0 when
	 * none do.
	 */
	private int gatherLinkyfiableApps(Context context) {
		int result = 0;
		Intent i = new Intent(Intent.ACTION_VIEW).setData(Uri
				.parse("http://"));
		PackageManager pm = context.getPackageManager();
		List<ResolveInfo> apps = pm.queryIntentActivities(i, 0);
		if (apps.size() > 0)
			result |= android.text.util.Linkify.WEB_URLS;
		i.setData(Uri.parse("mailto:"));
		apps = pm.queryIntentActivities(i, 0);
		if (apps.size() > 0)
			result |= android.text.util.Linkify.EMAIL_ADDRESSES;
		i.setData(Uri.parse("tel:"));
		apps = pm.queryIntentActivities(i, 0);
		if (apps.size() > 0)
			result |= android.text.util.Linkify.PHONE_NUMBERS;
		return result;
	}
}
