/*
 * Backs the directory list with a cursor of users read from the users content provider, drawing
 * one row per user with a presence header, battery, phone, check and thumbnail state. Any call
 * that changes the filters goes through getFilter().filter(null), which runs
 * runQueryOnBackgroundThread to build the query from the current filter fields and hands the
 * result to changeCursor. When a non-empty search returns 50 or more rows, an extra search-limit
 * row takes position 0, and getCount, getItem, getItemViewType, isEnabled and getView all shift by
 * one for it. Checked users for group messages are kept in checkedJabberIds, which the query pass,
 * the thumbnail-independent toggles and the view binding share.
 */
package com.library.voaltecoreui.adapters;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.library.voaltecoreui.R;
import com.library.voaltecoreui.activity.DirectoryActivity;
import com.library.voaltecoreui.app.SytetixCoreApp;
import com.library.voaltecoreui.app.SytetixCoreConstants;
import com.library.voaltecoreui.app.SytetixCoreSharedPreferences;
import com.library.voaltecoreui.bean.SelectedItem;
import com.library.voaltecoreui.bean.UserUnit;
import com.library.voaltecoreui.util.ArrayListUniqueElements;
import com.library.voaltecoreui.util.Helper;
import com.alronex.imgcache.ImageCacheManager;
import com.alronex.imgcache.SingletonCache;
import com.sytetix.library.beans.SytetixPresence;
import com.sytetix.library.logging.Logger;
import com.sytetix.library.providers.columns.SytetixColumns;

import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * Users Cursor Adapter.
 */
public class UsersCursorAdapter extends CursorAdapter implements View.OnClickListener {
    /**
     * Tag for Logger calls from this adapter.
     */
    private static final String SOURCE = UsersCursorAdapter.class.getSimpleName();
    /**
     * Columns read from the user-detail query; getView looks columns up by name, so every name it
     * reads must appear here.
     */
    private static final String[] USERS_PROJECTION = new String[]{
	    "_id",
	    "displayName",
	    "jabberId",
	    "imageName",
	    "lowBattery",
	    "title",
	    "firstName",
	    "lastName",
	    "isFavorite",
	    "telephoneNumber",
	    "voip",
	    "presence",
	    "isQuickContact",
	    "capabilities",
	    "capabilitiesHash",
	    "unit",
	    "isSearchResult"
    };

    private final Context context;
    private final LayoutInflater inflater;
    /**
     * An empty string means no search; null makes getUsersCursor take its unit-only query instead
     * of the filtered one.
     */
    private String searchFilter;
    /**
     * Unit and building matched when there is no search term and neither favorites nor on-call
     * mode is set; null matches empty strings.
     */
    private UserUnit unitFilter;
    /**
     * Restricts results to online users and quick contacts, and turns on the phone-icon and
     * voice-capability tagging in getView.
     */
    private boolean onlyOnlineUsers;
    private boolean callTransfer;
    private boolean isFavorites;

    /**
     * Stays null if SingletonCache rejects the credentials, and getView then skips thumbnail
     * loading.
     */
    private ImageCacheManager cache;

    // holds the selected jabberId List
    private ArrayListUniqueElements checkedJabberIds = new ArrayListUniqueElements();
    /**
     * While true, each query pass refreshes the checked items from the cursor; switching it off
     * clears them.
     */
    private boolean showGroupListItemView = false;
    private boolean onCallUsers = false;

    /**
     * Users cursor adapter for users list
     *
     * @param context        current context
     * @param unitFilter     unit filter
     * @param favoriteUsers  check and show favorite users
     * @param onCallUsers    show only users that are on call
     * @param groupMessage   true if it is a group message otherwise false
     * @param onlineUsers    display only online users
     * @param callTransfer   if this directory is for call transfer
     */
    public UsersCursorAdapter(Context context, UserUnit unitFilter, boolean favoriteUsers, boolean onCallUsers, boolean groupMessage, boolean onlineUsers, boolean callTransfer) {
	// Starts with no cursor; the first cursor arrives through the filter call below.
	super(context, null);
	this.context = context;
	inflater = LayoutInflater.from(context);
	searchFilter = "";
	this.unitFilter = unitFilter;
	onlyOnlineUsers = onlineUsers;
	this.callTransfer = callTransfer;
	isFavorites = favoriteUsers;
	this.onCallUsers = onCallUsers;
	setShowGroupListItemView(groupMessage);
	// Starts the first asynchronous query; the filter runs runQueryOnBackgroundThread and passes
	// the result to changeCursor.
	getFilter().filter(null);

	// The image cache is opened with the communication service's current credentials; the
	// thumbnail code in getView depends on it.
	String username = SytetixCoreApp.getInstance().getCommunicationService().getUsername();
	String password = SytetixCoreApp.getInstance().getCommunicationService().getPassword();
	try {
	    cache = SingletonCache.getDefaultCache(username, password, context);
	} catch (InvalidParameterException e) {
	    Logger.exception(SOURCE, e);
	}
    }

    /**
     * Rows are disabled while the directory activity reports a search in progress, and so is the
     * search-limit row (view type 0). The context must be a DirectoryActivity, or the cast fails.
     */
    @Override
    public boolean isEnabled(int position) {
	return !((DirectoryActivity) context).isCurrentlySearching() && getItemViewType(position) != 0 && super.isEnabled(position);
    }

    /**
     * Initialize directory with the new unit and the new search term
     *
     * @param unitFilter the new unit
     * @param filter     the new search term
     */
    public void init(UserUnit unitFilter, String filter) {
	// Both values are stored before the requery so the background query builds its where clause
	// from the new pair.
	this.unitFilter = unitFilter;
	searchFilter = filter;
	getFilter().filter(null);
    }

    /**
     * Obtain the current search term
     *
     * @return the search term
     */
    public String getSearchFilter() {
	return searchFilter;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
	return null;
    }

    /**
     * Type 0 is the search-limit row, which exists only at position 0 and only when searchExceeded
     * is true; every other row is a user row.
     */
    @Override
    public int getItemViewType(int position) {
	return searchExceeded() && position == 0 ? 0 : 1;
    }

    @Override
    public int getViewTypeCount() {
	return 2;
    }

    /**
     * Maps list positions to cursor rows. When the limit row is present, list position 1 reads
     * cursor row 0.
     */
    @Override
    public Cursor getItem(int position) {
	return (Cursor) super.getItem(searchExceeded() ? position - 1 : position);
    }

    @Override
    public int getCount() {
	// Counts cursor rows, then adjusts for the placeholder rows.
	int countRez = super.getCount();

	// When searching, show one item if there are no results
	if (((DirectoryActivity) context).isCurrentlySearching() && countRez == 0) {
	    // The single row here is the empty layout drawn by getView.
	    countRez = 1;
	}
	// When a search filter is applied and the limit is reached, add the search limit item
	else if (!(searchFilter == null || "".equals(searchFilter)) && countRez >= 50) {
	    // For example, 50 matching rows give a count of 51, and position 0 becomes the
	    // search-limit row.
	    countRez += 1;
	}

	return countRez;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
	// When searching, show one item if there are no results
	if (((DirectoryActivity) context).isCurrentlySearching() && super.getCount() == 0) {
	    // A search with no matches gets the empty layout.
	    return inflater.inflate(R.layout.empty_layout, null);
	}

	ViewHolder holder;
	// A view without a holder tag cannot be reused, so a new one is inflated. The limit row is
	// returned untagged and is therefore never rebound as a user row.
	if (convertView == null || convertView.getTag() == null) {
	    // Add info if there are more users
	    if (getItemViewType(position) == 0) {
		return inflater.inflate(R.layout.list_item_search_limit, null);
	    } else if (getItemViewType(position) == 1) {
		convertView = inflater.inflate(R.layout.list_item_directory, null);
	    }
	    holder = new ViewHolder();
	    holder.userThumbnail = (ImageView) convertView.findViewById(R.id.image_view_picture);
	    holder.userName = (TextView) convertView.findViewById(R.id.text_view_name);
	    holder.title = (TextView) convertView.findViewById(R.id.text_view_title);
	    holder.presenceTag = (TextView) convertView.findViewById(R.id.text_view_presence_header);
	    holder.batteryIcon = (ImageView) convertView.findViewById(R.id.image_view_battery);
	    holder.checkedIcon = (ImageView) convertView.findViewById(R.id.image_view_checked);
	    holder.phoneIcon = (ImageView) convertView.findViewById(R.id.image_view_phone);
	    holder.infoContainer = (LinearLayout) convertView.findViewById(R.id.info_containter);
	    convertView.setTag(holder);
	} else {
	    holder = (ViewHolder) convertView.getTag();
	}
	// Get position on the cursor.
	Cursor userCursor = getItem(position);

	// Get user parameters
	String displayName = userCursor.getString(userCursor.getColumnIndex("displayName"));
	int userId = userCursor.getInt(userCursor.getColumnIndex("_id"));
	String jibberId = userCursor.getString(userCursor.getColumnIndex("jabberId"));
	String title = userCursor.getString(userCursor.getColumnIndex("title"));
	String unit = userCursor.getString(userCursor.getColumnIndex("unit"));
	String imageUrl = userCursor.getString(userCursor.getColumnIndex("imageName"));
	String extension = userCursor.getString(userCursor.getColumnIndex("telephoneNumber"));
	int battery = userCursor.getInt(userCursor.getColumnIndex("lowBattery"));
	int presence = userCursor.getInt(userCursor.getColumnIndex("presence"));
	int favorite = userCursor.getInt(userCursor.getColumnIndex("isFavorite"));
	int search = userCursor.getInt(userCursor.getColumnIndex("isSearchResult"));
	int quickContact = userCursor.getInt(userCursor.getColumnIndex("isQuickContact"));
	boolean hasVoiceCapabilities = Boolean.parseBoolean(userCursor.getString(userCursor.getColumnIndex("voip")));
	Logger.debug(SOURCE, "user: " + displayName + " voice cap: " + " jabberId: " + jibberId);

	// If user is offline, set grayed color for username
	if (presence == SytetixPresence.OFFLINE.getPresenceId()) {
	    holder.userName.setTextColor(context.getResources().getColor(R.color.gray_text));
	} else {
	    holder.userName.setTextColor(context.getResources().getColor(R.color.black));
	}

	// The same SelectedItem is used for check-state lookup and for thumbnail clicks, so equality
	// in checkedJabberIds follows its fields.
	SelectedItem selectedItem = new SelectedItem(userId, jibberId, unit, presence, favorite, search, extension);

	holder.userName.setText(displayName);
	holder.userName.setTag(selectedItem);
	holder.title.setText(title);

	// Index of the first user row: 0 normally, or 1 when the search-limit row occupies position 0.
	int presencePosition = 0;
	if (searchExceeded()) {
	    presencePosition += 1;
	}

	// Quick contacts have their info container hidden.
	if (quickContact == 1) {
	    holder.infoContainer.setVisibility(View.GONE);
	} else {
	    holder.infoContainer.setVisibility(View.VISIBLE);
	}

	// For example, an online user with voip "true" has the phone icon hidden and the view tagged
	// true. An offline user with the same capability has the icon shown and the tag set to false.
	if (onlyOnlineUsers) {
	    // Hide the phone icon for online users with voice capability and for quick contacts
	    if ((hasVoiceCapabilities && presence != SytetixPresence.OFFLINE.getPresenceId()) || quickContact == 1) {
		holder.phoneIcon.setVisibility(View.GONE);
		convertView.setTag(R.id.HAS_VOICE_CAPABILITY, true);
	    } else {
		holder.phoneIcon.setVisibility(View.VISIBLE);
		convertView.setTag(R.id.HAS_VOICE_CAPABILITY, false);
	    }
	}

	// The first user row always shows the presence header.
	if (position == presencePosition) {
	    setPresenceHeader(holder.presenceTag, presence, true);
	} else {
	    // For the other rows, show the header only if the presence differs from the previous row.
	    int prevPresence = getItem(position - 1).getInt(userCursor
		    .getColumnIndex("presence"));
	    if (prevPresence != presence) {
		setPresenceHeader(holder.presenceTag, presence, true);

	    } else {
		setPresenceHeader(holder.presenceTag, presence, false);
	    }
	}

	// The battery icon shows only when lowBattery is non-zero and the user is not offline.
	if (battery == 0 || (presence == SytetixPresence.OFFLINE.getPresenceId())) {
	    holder.batteryIcon.setVisibility(View.GONE);
	} else {
	    holder.batteryIcon.setVisibility(View.VISIBLE);
	}

	// Set checked icon if the user is in the list
	if (this.checkedJabberIds.contains(selectedItem)) {
	    holder.checkedIcon.setVisibility(View.VISIBLE);
	} else {
	    holder.checkedIcon.setVisibility(View.GONE);
	}

	// The plain tag holds the image URL for the image cache, and the keyed tag holds the
	// SelectedItem that onClick reads.
	holder.userThumbnail.setTag(imageUrl);
	holder.userThumbnail.setTag(R.id.image_view_picture, selectedItem);
	holder.userThumbnail.setOnClickListener(this);

	// Get thumbnail.
	if (cache == null) {
	    return convertView;
	}
	Bitmap b = cache.getCachedImageFromMemory(imageUrl, ImageCacheManager.Scaling.SCALE_NONE);
	if (b != null) {
	    holder.userThumbnail.setImageBitmap(b);
	} else {
	    // A placeholder is shown while setImage fetches the picture into this view. The view's
	    // plain tag holds the URL it was given.
	    holder.userThumbnail.setImageResource(R.drawable.contacts);
	    cache.setImage(imageUrl, holder.userThumbnail);
	}
	return convertView;
    }

    /**
     * True when a search term is set and getCount exceeds 50. Because getCount adds the limit row
     * at 50 rows, this holds once the cursor has 50 or more rows.
     */
    private boolean searchExceeded() {
	return searchFilter != null && !"".equals(searchFilter) && getCount() > 50;
    }

    /**
     * Shows or hides the header above a row. Presence values other than the four handled here
     * leave the text and colors as the recycled view had them.
     */
    private void setPresenceHeader(TextView presenceTag, int presence, boolean showHeader) {
	if (showHeader) {
	    presenceTag.setVisibility(View.VISIBLE);
	    if (presence == SytetixPresence.AVAILABLE.getPresenceId()) {
		presenceTag.setText(context.getString(R.string.available));
		presenceTag.setTextColor(Color.WHITE);
		presenceTag.setBackgroundResource(R.drawable.background_presence_online);
	    } else if (presence == SytetixPresence.BUSY.getPresenceId()) {
		presenceTag.setText(context.getString(R.string.busy));
		presenceTag.setTextColor(Color.WHITE);
		presenceTag.setBackgroundResource(R.drawable.background_presence_online);
	    } else if (presence == SytetixPresence.OFFLINE.getPresenceId()) {
		presenceTag.setText(context.getString(R.string.offline));
		presenceTag.setTextColor(Color.DKGRAY);
		presenceTag.setBackgroundResource(R.drawable.background_presence_offline);
	    } else if (presence == SytetixPresence.QC_AVAILABLE.getPresenceId()) {
		presenceTag.setText(context.getString(R.string.quickContacts));
		presenceTag.setTextColor(Color.DKGRAY);
		presenceTag.setBackgroundResource(R.drawable.background_presence_offline);
	    }
	} else {
	    presenceTag.setVisibility(View.GONE);
	}
    }

    @Override
    public Cursor runQueryOnBackgroundThread(CharSequence constraint) {
	Cursor cursor;
	if (getFilterQueryProvider() != null) {
	    cursor = getFilterQueryProvider().runQuery(constraint);
	} else {
	    long dif = System.currentTimeMillis();
	    cursor = getUsersCursor();
	    Logger.debug(SOURCE, "RunQueryOnBackgroundThread " + (System.currentTimeMillis() - dif) + " ms");
	}

	return cursor;
    }

    @Override
    public void changeCursor(Cursor cursor) {
	super.changeCursor(cursor);
	notifyDataSetChanged();
    }

    /**
     * Build the users cursor.
     *
     * @return the users cursor
     */
    public Cursor getUsersCursor() {
	Cursor cursor;
	// A non-null searchFilter selects the user-detail query, filtered by createWhereClause and
	// sorted so that rows with higher presence values come first, then by name without regard to
	// case.
	if (searchFilter != null) {
	    ArrayList<String> whereClauseArgs = new ArrayList<String>();
	    String whereClause = createWhereClause(whereClauseArgs);
	    String sortOrder = "presence DESC, lower(displayName) ASC, _id";

	    cursor = context.getContentResolver().query(SytetixColumns.UsersColumns.CONTENT_URI_USER_DETAIL,
		    USERS_PROJECTION, whereClause, whereClauseArgs.toArray(
			    new String[whereClauseArgs.size()]), sortOrder);
	    // only runs through onlineUsers so that we show accurate unchecked and checked state for all online users
	    while (cursor.moveToNext()) {
		int presence = getIntValue(cursor, "presence");
		// if showing ItemView for group messages
		if (showGroupListItemView) {
		    int favorite = getIntValue(cursor, "isFavorite");
		    int search = getIntValue(cursor, "isSearchResult");
		    String unit = getStringValue(cursor, "unit", "");
		    String jabberId = getStringValue(cursor, "jabberId", "");
		    String extension = getStringValue(cursor, "telephoneNumber", "");
		    SelectedItem selectedItem = new SelectedItem(0, jabberId, unit, presence, favorite, search, extension);

		    checkedJabberIds.updateElement(selectedItem);
		}

		if (presence == SytetixPresence.OFFLINE.getPresenceId()) {
		    break;
		}
	    }
	    // Puts the cursor back on the first row after the scan.
	    cursor.moveToFirst();
	} else {
	    cursor = context.getContentResolver().query(SytetixColumns.UsersColumns.CONTENT_URI,
		    new String[]{"_id", "unit"},
		    "unit = ? AND unit != ? ",
		    new String[]{"", ""}, null);
	}

	return cursor;
    }

    /**
     * Returns 0 when the column is absent from the cursor.
     */
    private static int getIntValue(Cursor cursor, String column) {
	int columnIndex = cursor.getColumnIndex(column);
	// return 0 as value if it is not found
	return (columnIndex == -1) ? 0 : cursor.getInt(columnIndex);
    }

    /**
     * Add remove selected item
     *
     * @param selectedItem user to be added or remove
     */
    public void toggleJabberId(SelectedItem selectedItem) {
	// Toggling follows SelectedItem equality, and the notify call redraws the check icons at once.
	if (!checkedJabberIds.contains(selectedItem)) {
	    checkedJabberIds.add(selectedItem);
	} else {
	    checkedJabberIds.remove(selectedItem);
	}

	notifyDataSetChanged();
    }

    /**
     * Remove all checked item
     */
    public void clearCheckedItems() {
	// No redraw happens here; the caller must refresh the list for the check icons to clear.
	checkedJabberIds.clear();
    }

    /**
     * Get a list of users JabberId checked
     *
     * @return an unordered list of users checked
     */
    public ArrayList<SelectedItem> getCheckedItemsJabberIds() {
	// Returns the adapter's own list, so changes made by the caller change the checked state
	// directly.
	return checkedJabberIds;
    }

    /**
     * Get a sorted list of users JabberId checked
     *
     * @return a sorted list of users checked
     */
    public ArrayList<SelectedItem> getCheckedItemsJabberIdsSorted() {
	// Sorts the shared list in place, so getCheckedItemsJabberIds also sees the sorted order
	// afterwards.
	Collections.sort(checkedJabberIds);
	return checkedJabberIds;
    }

    /**
     * Add selected items
     *
     * @param ids users to be added
     */
    public void setCheckedItemsJabberIds(List<SelectedItem> ids) {
	// Adds to the items already checked rather than replacing them, and does not redraw the list.
	checkedJabberIds.addAll(ids);
    }

    @Override
    public void onClick(View v) {
	SelectedItem selectedItem = (SelectedItem) v.getTag(R.id.image_view_picture);
	Intent intent = new Intent(context, SytetixCoreApp.getInstance().getConfiguration().getUserDetailScreen());
	intent.putExtra("sytetixExtraJabberId", selectedItem.getJabberId());
	intent.putExtra("sytetixExtraUserId", selectedItem.getUserId());
	intent.putExtra("sytetixExtraPhoneNumber", selectedItem.getExtension());
	intent.putExtra("sytetixExtraPreviousActivity", UsersCursorAdapter.class.toString());

	// In call-transfer mode with an Activity context, the screen starts with the transfer request
	// code and returns before the enter animation. Otherwise the context is cast to Activity for
	// the detail request code.
	if (callTransfer) {
	    intent.putExtra("sytetixTransferCall", true);
	    if (context instanceof Activity) {
		((Activity) context).startActivityForResult(intent, SytetixCoreConstants.REQUEST_GET_TRANSFERED_CALL);
		return;
	    }
	}

	((Activity) context).startActivityForResult(intent, SytetixCoreConstants.REQUEST_USER_DETAIL_VIEW);
	Helper.animateEnterActivity((Activity) context);
    }

    /**
     * Set favorite flag
     *
     * @param isFavorites favorite flag, true if only favorites
     */
    public void setFavorites(boolean isFavorites) {
	// Only stores the flag; it takes effect in the where clause on the next requery.
	this.isFavorites = isFavorites;
    }

    /**
     * Set showGroupListItemView
     *
     * @param groupMessage true to show the group message selection view
     */
    public void setShowGroupListItemView(boolean groupMessage) {
	// Turning group mode off drops all checked users.
	this.showGroupListItemView = groupMessage;
	//	now that we are not showing group message view hide all checkbox and clear previously checked jabberIds
	if (!this.showGroupListItemView) {
	    checkedJabberIds.clear();
	}
    }

    /**
     * Create where clause based on filter options
     *
     * @param whereClauseArgs array with where clause values
     * @return the object that represents it
     */
    private String createWhereClause(ArrayList<String> whereClauseArgs) {
	String whereClause;

	SytetixCoreSharedPreferences sharedPreferences = SytetixCoreSharedPreferences.getSharedPreferences();
	// Without shared preferences both stay empty, and the value excluded as the own jabberId
	// becomes "@".
	String username = "";
	String domain = "";
	if (sharedPreferences != null) {
	    username = SytetixCoreApp.getInstance().getCommunicationService().getUsername();
	    domain = sharedPreferences.getString("domain", "").toLowerCase(Locale.US);
	}

	StringBuilder whereClauseBuilder = new StringBuilder();

	// The search branch excludes the user's own jabberId and matches the term anywhere in seven
	// columns. For example, the term ann becomes %ann% for each LIKE. The parentheses keep the OR
	// group under the leading AND.
	if (!"".equals(searchFilter)) {
	    whereClauseBuilder.append("jabberId").append(" <> ?")
		    .append(" AND ( ")
		    .append("displayName").append(" LIKE ?").append(" OR ")
		    .append("unit").append(" LIKE ?").append(" OR ")
		    .append("firstName").append(" LIKE ?").append(" OR ")
		    .append("lastName").append(" LIKE ?").append(" OR ")
		    .append("telephoneNumber").append(" LIKE ?").append(" OR ")
		    .append("jabberId").append(" LIKE ?").append(" OR ")
		    .append("title").append(" LIKE ?").append(" ) ");

	    whereClauseArgs.add(username + "@" + domain);
	    whereClauseArgs.add("%" + searchFilter + "%");
	    whereClauseArgs.add("%" + searchFilter + "%");
	    whereClauseArgs.add("%" + searchFilter + "%");
	    whereClauseArgs.add("%" + searchFilter + "%");
	    whereClauseArgs.add("%" + searchFilter + "%");
	    whereClauseArgs.add("%" + searchFilter + "%");
	    whereClauseArgs.add("%" + searchFilter + "%");

	    // Offline searches keep only search results that are not quick contacts; online-only
	    // searches keep quick contacts or search results.
	    if (!onlyOnlineUsers) {
		whereClauseBuilder.append(" and ").append("isQuickContact")
			.append(" = ?").append(" and ")
			.append("isSearchResult").append(" = ?");
		whereClauseArgs.add(String.valueOf(0));
		whereClauseArgs.add(String.valueOf(1));
	    }
	    // Related to quick contacts
	    else {
		whereClauseBuilder.append(" and (").append("isQuickContact")
			.append(" = ?").append(" or ")
			.append("isSearchResult").append(" = ?)");
		whereClauseArgs.add(String.valueOf(1));
		whereClauseArgs.add(String.valueOf(1));
	    }
	} else if (isFavorites) {
	    // Favorites mode matches favorites or quick contacts when online-only, and favorites that
	    // are not quick contacts otherwise.
	    whereClauseBuilder.append(" ( ").append("isFavorite").append(" = ?");
	    whereClauseArgs.add(String.valueOf(1));

	    if (onlyOnlineUsers) {
		whereClauseBuilder.append(" OR ").append("isQuickContact")
			.append(" = ? )");
		whereClauseArgs.add(String.valueOf(1));
	    } else {
		whereClauseBuilder.append(" AND ").append("isQuickContact")
			.append(" = ? ) ");
		whereClauseArgs.add(String.valueOf(0));
	    }
	} else if (onCallUsers) {
	    // The onCall column is compared with the string "true", and the user's own jabberId is
	    // excluded.
	    whereClauseBuilder.append(" ").append("onCall").append(" = ? ")
		    .append(" AND ")
		    .append("jabberId").append(" <> ? ");
	    whereClauseArgs.add("true");
	    whereClauseArgs.add(username + "@" + domain);
	} else {
	    // The default branch matches the unit filter's unit and building, excluding the user's own
	    // jabberId.
	    whereClauseBuilder.append("unit").append(" = ? and ")
		    .append("building").append(" = ? ").append(" and ")
		    .append("jabberId").append(" <> ? ");

	    whereClauseArgs.add((unitFilter == null) ? "" : unitFilter.getUnit());
	    whereClauseArgs.add((unitFilter == null) ? "" : unitFilter.getBuilding());
	    whereClauseArgs.add(username + "@" + domain);

	    // Online-only in this branch also drops offline users. The isFavorites check here is
	    // always true, because the favorites branch above runs first whenever isFavorites is set.
	    if (onlyOnlineUsers && !isFavorites) {
		whereClauseBuilder.append(" and ").append("presence").append(
			"<> ? ");
		whereClauseArgs.add(String.valueOf(SytetixPresence.OFFLINE.getPresenceId()));
	    }
	}

	whereClause = whereClauseBuilder.toString();

	return whereClause;
    }

    /**
     * Returns defaultValue only when the column is absent; a present column with a null value
     * still returns null.
     */
    private static String getStringValue(Cursor cursor, String column, String defaultValue) {
	int columnIndex = cursor.getColumnIndex(column);
	// return passed default if stringValue is not found for column index
	return (columnIndex != -1) ? cursor.getString(columnIndex) : defaultValue;
    }

    /**
     * Caches the row's child views; getView stores it as the row's plain tag so recycled rows skip
     * findViewById.
     */
    static class ViewHolder {
	private ImageView userThumbnail;
	private TextView userName;
	private TextView title;
	private TextView presenceTag;
	private ImageView batteryIcon;
	private ImageView checkedIcon;
	private ImageView phoneIcon;
	private LinearLayout infoContainer;
    }
}
