/*
 * Shows editable quick-message strings as rows with the message text plus remove and move icons,
 * for a list driven by SwipeTouchDetector. Each row's holder records its current position so the
 * detector can map a touched view back to its item. Every row is draggable and reports group 0.
 */
package com.library.voaltecoreui.adapters;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.library.voaltecoreui.R;
import com.library.voaltecoreui.ui.StableArrayAdapter;
import com.library.voaltecoreui.ui.SwipeTouchDetector;

import java.util.ArrayList;
import java.util.List;

public class EditQuickMessageAdapter extends StableArrayAdapter<String>
		implements SwipeTouchDetector.SwipeAdapterInterface {

	public EditQuickMessageAdapter(Context context, List<String> objects) {
		super(context, objects);
	}

	@Override
	public boolean isCellDraggable(int position) {
		return true;
	}

	@SuppressLint("InflateParams")
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		QuickMessageEditRowHolder quickMessageEditRow;
		// The tag type is checked before reuse, so a view with any other tag is replaced by a
		// freshly inflated row.
		if (convertView != null
				&& convertView.getTag() instanceof QuickMessageEditRowHolder) {
			quickMessageEditRow = (QuickMessageEditRowHolder) convertView
					.getTag();
		} else {
			quickMessageEditRow = new QuickMessageEditRowHolder();
			convertView = layoutInflater.inflate(
					R.layout.row_quick_message_edit, parent, false);
			quickMessageEditRow.tvQuickMessageText = (TextView) convertView
					.findViewById(R.id.quick_message);
			quickMessageEditRow.ivRemoveMessage = (ImageView) convertView
					.findViewById(R.id.remove_quick_message);
			quickMessageEditRow.ivMoveMessage = (ImageView) convertView
					.findViewById(R.id.move_quick_message);

			convertView.setTag(quickMessageEditRow);
		}
		// Position is refreshed on every bind because a recycled row can now stand for a different
		// item.
		quickMessageEditRow.position = position;
		quickMessageEditRow.tvQuickMessageText.setText(getItem(position));

		return convertView;
	}

	@Override
	public int getChildPositionForView(View listItemView) {
		// Views without this adapter's holder map to -1.
		int result = -1;
		if (listItemView.getTag() instanceof QuickMessageEditRowHolder) {
			result = ((QuickMessageEditRowHolder) listItemView.getTag()).position;
		}
		return result;
	}

	@Override
	public int getGroupPositionForView(View listItemView) {
		return 0;
	}

	/**
	 * Copies the items in current order into a new list, so items added or removed in the adapter
	 * afterwards do not change the returned list.
	 */
	public List<String> getItems() {
		List<String> result = new ArrayList<String>();

		int size = getCount();
		for (int i = 0; i < size; i++) {
			result.add(getItem(i));
		}
		return result;
	}

	private class QuickMessageEditRowHolder {
		TextView tvQuickMessageText;
		ImageView ivRemoveMessage;
		ImageView ivMoveMessage;
		int position;
	}
}
