/*
 * A ListView whose adapter must be a UsersCursorAdapter, or the casts here throw
 * ClassCastException. In multiple-choice mode, a click first toggles the row's SelectedItem in the
 * adapter, taken from the tag of its name view, before normal click handling. Changing the choice
 * mode tells the adapter whether to show group list item views and refreshes it.
 */
package com.library.voaltecoreui.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ListView;

import com.library.voaltecoreui.R;
import com.library.voaltecoreui.adapters.UsersCursorAdapter;
import com.library.voaltecoreui.bean.SelectedItem;

public class UsersListView extends ListView {


    public UsersListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public UsersListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public boolean performItemClick(View view, int position, long id) {
        boolean result;
        if (getChoiceMode() != CHOICE_MODE_MULTIPLE) {
            result = super.performItemClick(view, position, id);
        } else {
            UsersCursorAdapter usersAdapter = (UsersCursorAdapter) getAdapter();
            Object tag = view.findViewById(R.id.text_view_name).getTag();

            // Rows whose name-view tag is not a SelectedItem still get the normal click but toggle
            // nothing.
            if (tag instanceof SelectedItem) {
                SelectedItem item = (SelectedItem) tag;
                usersAdapter.toggleJabberId(item);
            }
            result = super.performItemClick(view, position, id);
        }

        return result;
    }

    @Override
    public void setChoiceMode(int choiceMode) {
        super.setChoiceMode(choiceMode);
        UsersCursorAdapter usersAdapter = (UsersCursorAdapter) getAdapter();
        // If no adapter is set yet, only the list's own mode changes.
        if (usersAdapter != null) {
            if (choiceMode == CHOICE_MODE_MULTIPLE) {
                usersAdapter.setShowGroupListItemView(true);
            } else {
                usersAdapter.setShowGroupListItemView(false);
            }
            usersAdapter.notifyDataSetChanged();
        }
    }
}
