/*
 * Shows one row per conversation, holding its last message, its sender or recipient and its unread
 * count, read from the user-message content provider. A content observer on the message and user
 * tables debounces changes through a Timer; the timer task starts
 * RefreshLastSytetixMessageAsyncTask. That task reads the cursor in the background and, on the
 * main thread, fills in decrypted text or queues decryption, then refills the static list and
 * creates or refreshes the adapter. The screen also drives the presence icon through
 * UpdateHandler, the status and logout dialogs, deleting one conversation from the context menu,
 * and deleting history while keeping conversations with unread messages. onCreate registers
 * observers and listeners, onResume refreshes now or waits for connected(), and onDestroy
 * unregisters them and cancels the timer.
 */
package com.library.voaltecoreui.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.library.voaltecoreui.R;
import com.library.voaltecoreui.adapters.TextHistoryArrayAdapter;
import com.library.voaltecoreui.app.SytetixCoreApp;
import com.library.voaltecoreui.bean.SytetixMessageHistory;
import com.library.voaltecoreui.dialogs.StatusDialog;
import com.library.voaltecoreui.listeners.MessageReceivedListener;
import com.library.voaltecoreui.listeners.StatusDialogListener;
import com.library.voaltecoreui.listeners.UserProfileListener;
import com.library.voaltecoreui.listeners.SytetixServiceConnectedListener;
import com.library.voaltecoreui.receivers.MessageReceiver;
import com.library.voaltecoreui.util.ArrayListMessages;
import com.library.voaltecoreui.util.Helper;
import com.sytetix.library.beans.SytetixMessage;
import com.sytetix.library.beans.SytetixPresence;
import com.sytetix.library.beans.SytetixUser;
import com.sytetix.library.crypto.BeanDecryptionManager;
import com.sytetix.library.events.SytetixEvent;
import com.sytetix.library.events.SytetixEventAuthentication;
import com.sytetix.library.listeners.DecryptionListener;
import com.sytetix.library.logging.Logger;
import com.sytetix.library.providers.columns.SytetixColumns;
import com.sytetix.service.newpersistence.DbUtilHelper;
import com.sytetix.service.utils.DBUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Class used for display the last text message received from or sent to each user.
 *
 */
public class TextListActivity extends BaseListActivity implements AdapterView.OnItemClickListener, MessageReceivedListener, DecryptionListener,
		StatusDialogListener, UserProfileListener, SytetixServiceConnectedListener {

	/**
	 * Tag passed to every Logger call in this class.
	 */
	private static final String SOURCE = TextListActivity.class.getSimpleName();

	/**
	 * The instance.
	 */
	public static TextListActivity instance;

	/**
	 * Saved-state key for notificationInfoRemoved, so a recreated activity knows the notification
	 * extras were already consumed.
	 */
	private static final String STATE_NOTIFICATION_INFO_REMOVED = "notification_info_removed";

	/**
	 * Message code handled by UpdateHandler, where the object is the SytetixPresence to show on
	 * the status button.
	 */
	private static final int UPDATE_PRESENCE_ICON = 100;

	/**
	 * Message code posted by notifyUpdateTextHeader with the new header text as its object.
	 */
	private static final int SETUP_HEADER_TEXT = 102;

	/**
	 * Message code posted by notifyUpdatePresenceIcon with no object.
	 */
	private static final int SETUP_PRESENCE_ICON = 103;

	/**
	 * Milliseconds used both as the debounce window in MessageChangeObserver and as the age limit
	 * for resetting a message's encryption state in onPostExecute.
	 */
	private static final int QUERY_DELAY = 1000;

	/**
	 * Message and user columns share one row: readSytetixMessage and readSytetixUser both read from
	 * the same cursor position, and unread_message is looked up by name.
	 */
	private static final String[] MESSAGE_PROJECTION = { "_id",
			"chatThreadId", "communicator",
			"outbound", "encryptionState",
			"cipherText", "timestamp",
			"lowBattery", "presence",
			"firstName", "lastName",
			"displayName", "unread_message", };

	/**
	 * Runs UpdateListTask on its own thread. It is cancelled in onDestroy, and scheduling on a
	 * cancelled Timer throws IllegalStateException.
	 */
	private Timer timerUpdate = new Timer("timerUpdate");

	/** The presence handler fixes asynchronous updates of the ball */
	private UpdateHandler handler;

	/** The images button for showing the status dialog. */
	private ImageButton ibStatus;

	/** The button used to start a new text. */
	private Button btRight;

	/**
	 * Top bar that opens the popup menu on a long press, but only on devices without a permanent
	 * menu key.
	 */
	protected RelativeLayout rrTopBar;

	/** The communicator of the conversation selected for deletion. Set in onCreateContextMenu and used in onContextItemSelected. */
	private String contextMenuSelectedJid;

	/**
	 * Chat thread id of the row chosen for the context menu, set together with
	 * contextMenuSelectedJid.
	 */
	private String contextMenuSelectedChatThread;

	/**
	 * Set once manageViewFromNotification has opened the chat and removed the notification extras.
	 * It is saved and restored across recreation.
	 */
	private boolean notificationInfoRemoved = false;

	/**
	 * Created by createStatusDialog the first time dialog 1 is shown, and null until then. Its
	 * users check for null, except the logout alert's cancel button.
	 */
	protected StatusDialog statusDialog;

	/**
	 * Own profile, read from the app in onResume and replaced by onUserProfileChanged.
	 */
	protected SytetixUser myUserProfile;

	/**
	 * Observer changes are ignored while this is true. onResume runs a refresh itself, or does so
	 * later through connected().
	 */
	private boolean isPaused = false;

	/**
	 * Whether the reconnect notification is hidden. It is passed to the adapter to turn the
	 * presence icons on or off.
	 */
	private boolean isLoggedIn = true;

	/**
	 * Records that onResume added the service-connected listener, so onPause removes it only in
	 * that case.
	 */
	private boolean isServiceConnectionRegistered = false;

	// The last message of each conversation, together with its number of
	// unread messages, as shown in the list.
	private static List<SytetixMessageHistory> userMessages;

	/**
	 * Restores the notification flag, handles a launching notification, builds the UI, and
	 * registers the content observers once.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Logger.trace(SOURCE, ">> onCreate()");
		super.onCreate(savedInstanceState);

		instance = this;

		// On recreation after the chat was already opened from the notification, the extras are
		// stripped so the read below returns -1 and the chat is not opened a second time.
		if (savedInstanceState != null) {
			notificationInfoRemoved = savedInstanceState.getBoolean(STATE_NOTIFICATION_INFO_REMOVED);
			if (notificationInfoRemoved) {
				getIntent().removeExtra("sytetixMyMessageKey");
				getIntent().removeExtra("sytetixExtraNotificationType");
			}
		}
		// The handler must exist before onResume posts presence messages to it.
		handler = new UpdateHandler(this);
		int notificationType = getIntent().getIntExtra("sytetixExtraNotificationType", -1);
		Logger.debug(SOURCE, "notificationType: " + notificationType);
		// -1 is the default for an intent with no notification; manageViewFromNotification acts
		// only on type 1.
		if (notificationType != -1) {
			manageViewFromNotification(notificationType);
		}
		setContentView(com.library.voaltecoreui.R.layout.text_screen);

		// The static list gets a new instance on each creation. The refresh task clears and
		// refills this same object.
		userMessages = new ArrayList<SytetixMessageHistory>();
		setupUI();

		// Both URIs are observed with descendants included. A change to a user row, such as
		// presence or a name, therefore refreshes the list just as a new message does.
		if (messageChangeObserver == null) {
			messageChangeObserver = new MessageChangeObserver();
			getContentResolver().registerContentObserver(SytetixColumns.UserMessageColumns.CONTENT_URI, true, messageChangeObserver);
			getContentResolver().registerContentObserver(SytetixColumns.UsersColumns.CONTENT_URI, true, messageChangeObserver);
		}
		Logger.trace(SOURCE, "<< onCreate()");
	}

	private void setupUI() {
		// Removes the list's overscroll footer drawable.
		getListView().setOverscrollFooter(null);
		getListView().setOnItemClickListener(this);

		// A long press on a row leads to onCreateContextMenu, which records the row's communicator
		// and chat thread.
		registerForContextMenu(getListView());
		ibStatus = (ImageButton) findViewById(com.library.voaltecoreui.R.id.button_status);
		btRight = (Button) findViewById(com.library.voaltecoreui.R.id.button_call);
		btRight.setText(R.string.new_text);
		rrTopBar = (RelativeLayout) findViewById(com.library.voaltecoreui.R.id.top_bar_relative_layout);
		addListeners();
	}

	/**
	 * Add the listeners.
	 */
	protected void addListeners() {

		// Static registrations with MessageReceiver and BeanDecryptionManager; onDestroy removes
		// both.
		MessageReceiver.addMessageListener(this);
		// BEAN ENCRYPTION MANAGER
		BeanDecryptionManager.addDecryptionListener(this);

		ibStatus.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Shows dialog 1 (status) only while the service state is LOGIN_SUCCESSFUL, and
				// otherwise dialog 2 (reachability). Both are built in onCreateDialog.
				if (SytetixCoreApp.getInstance().getCommunicationService().getServiceState() == SytetixEventAuthentication.LOGIN_SUCCESSFUL) {
					showDialog(1);
				} else {
					showDialog(2);
				}
			}

		});

		btRight.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Opens the directory so the user can pick whom to text.
				Intent intent = new Intent(TextListActivity.this, DirectoryActivity.class);
				startActivity(intent);
				Helper.animatePullUp(TextListActivity.instance.getParent());
			}
		});

		// Without a hardware menu key, the top bar's long press stands in for the options menu,
		// and the title gets the tab title color list.
		if (!ViewConfiguration.get(getApplicationContext()).hasPermanentMenuKey()) {

			TextView textView = (TextView) findViewById(com.library.voaltecoreui.R.id.text_view_text);
			textView.setTextColor(getResources().getColorStateList(R.color.tab_title_text));

			rrTopBar.setOnLongClickListener(new View.OnLongClickListener() {

				@Override
				public boolean onLongClick(View v) {
					createPopUpMenu(rrTopBar);
					// Returning false reports the long click as not consumed.
					return false;
				}
			});
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		isPaused = true;
		// The profile listener is held only between onResume and onPause.
		SytetixCoreApp.getInstance().removeUserProfilechangeListener(this);
		if (isServiceConnectionRegistered) {
			SytetixCoreApp.getInstance().removeSytetixServiceConnectedListener(this);
			isServiceConnectionRegistered = false;
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Refreshes now if the service is connected. Otherwise connected() runs the same task once
		// the connection is made.
		if (SytetixCoreApp.getInstance().getCommunicationService().isConnected()) {
			new RefreshLastSytetixMessageAsyncTask().execute();
		} else {
			// registered as listener
			isServiceConnectionRegistered = true;
			SytetixCoreApp.getInstance().addSytetixServiceConnectedListener(this);
		}

		SytetixCoreApp.getInstance().addUserProfileChangeListener(this);

		myUserProfile = SytetixCoreApp.getInstance().getMyProfile();

		// Pushes the fresh profile into the status dialog if it has already been created.
		updateInformationAboutUser();

		isPaused = false;

		// Presence is reduced to two values: any stored id other than AVAILABLE shows the red ball
		// and is written back as BUSY. For example, a stored OFFLINE id becomes BUSY here.
		if (isPresenceAvailable()) {
			Message message = handler.obtainMessage(UPDATE_PRESENCE_ICON, SytetixPresence.AVAILABLE);
			handler.sendMessage(message);
			Helper.setPresence(SytetixPresence.AVAILABLE);
		} else {
			Message message = handler.obtainMessage(UPDATE_PRESENCE_ICON, SytetixPresence.BUSY);
			handler.sendMessage(message);
			Helper.setPresence(SytetixPresence.BUSY);
		}
	}

	/**
	 * @see <code>android.widget.AdapterView.OnItemClickListener#onItemClick(AdapterView
	 *      <?> adapterView, View view, int position, long id)</code>
	 */
	@Override
	public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {

		// get the selected text
		SytetixMessageHistory sytetixMessageHistory = ((TextHistoryArrayAdapter) getListAdapter()).getItem(position);
		SytetixMessage currentMessage = sytetixMessageHistory.getMessage();
		// The communicator may hold several comma-separated ids for a group conversation.
		String groupKey = currentMessage.getCommunicator();
		String chatThreadId = currentMessage.getChatThreadId();
		String[] ids = groupKey.split(",");

		Intent intent = new Intent(this, SytetixCoreApp.getInstance().getConfiguration().getChatActivity());
		ArrayList<CharSequence> jabberIds = new ArrayList<CharSequence>(Arrays.asList(ids));
		// For a one-to-one conversation the single id replaces the chat thread id as the key. For
		// example, "a" is keyed by "a", while "a,b" keeps its chatThreadId.
		if (jabberIds.size() == 1) {
			chatThreadId = ids[0];
		}
		intent.putExtra("sytetixJabberUidList", chatThreadId);
		intent.putCharSequenceArrayListExtra("sytetixMyChatIds", jabberIds);
		// Makes sure the app-level cache has a list under the key before the chat screen opens.
		ArrayListMessages allMessages = (ArrayListMessages) SytetixCoreApp.getUserMessages().get(chatThreadId);
		if (allMessages == null) {
			ArrayListMessages newAllMessages = new ArrayListMessages();
			SytetixCoreApp.getUserMessages().put(chatThreadId, newAllMessages);
		}
		// The message key extra is the full communicator string, commas included.
		intent.putExtra("sytetixMyMessageKey", groupKey);
		startActivity(intent);
		Helper.animateEnterActivity(getParent());
	}

	@Override
	protected void onDestroy() {
		// One unregister call covers both URIs the observer was registered for.
		if (messageChangeObserver != null) {
			getContentResolver().unregisterContentObserver(messageChangeObserver);
		}
		MessageReceiver.removeMessageListener(this);
		// BEAN ENCRYPTION MANAGER
		SytetixCoreApp.getBeanDecryptionManager();
		BeanDecryptionManager.removeDecryptionListener(this);

		// Clears the static reference only if no newer instance has replaced it.
		if (instance == this) {
			instance = null;
		}

		// cancel stops any pending refresh, and purge drops the cancelled tasks from the timer's
		// queue.
		if (timerUpdate != null) {
			timerUpdate.cancel();
			timerUpdate.purge();
		}
		super.onDestroy();
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		// Only the conversation list gets this menu.
		if (v.getId() == getListView().getId()) {
			menu.setHeaderTitle(getString(com.library.voaltecoreui.R.string.operations));
			MenuInflater inflater = getMenuInflater();
			inflater.inflate(R.menu.text_content_menu, menu);
			AdapterView.AdapterContextMenuInfo info;
			// If the menu info is not an adapter one, the menu is still inflated, but the
			// selection fields keep their earlier values.
			try {
				info = (AdapterView.AdapterContextMenuInfo) menuInfo;
			} catch (ClassCastException e) {
				return;
			}
			SytetixMessageHistory sytetixMessageHistory = (SytetixMessageHistory) getListAdapter().getItem(info.position);
			contextMenuSelectedJid = sytetixMessageHistory.getMessage().getCommunicator();
			contextMenuSelectedChatThread = sytetixMessageHistory.getMessage().getChatThreadId();
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int itemId = item.getItemId();
		// The conversation is removed from the cache by chat thread, and also by communicator for
		// a one-to-one conversation. It is removed from the store by chat thread and unsubscribed
		// by communicator. Both fields are cleared afterwards.
		if (itemId == R.id.menu_delete_conversation) {
			SytetixCoreApp.getUserMessages().remove(contextMenuSelectedChatThread);
			// A communicator without a comma is a one-to-one conversation, which is also cached
			// under the communicator itself.
			if (!contextMenuSelectedJid.contains(",")) {
				SytetixCoreApp.getUserMessages().remove(contextMenuSelectedJid);
			}

			getContentResolver().delete(SytetixColumns.UserMessageColumns.CONTENT_URI, "chatThreadId = ? ",
					new String[] { contextMenuSelectedChatThread });
			// The full communicator string is passed, and unsubscribeFromUser leaves favorites
			// subscribed.
			unsubscribeFromUser(contextMenuSelectedJid);

			// Cleared so a later menu action cannot reuse a stale selection.
			contextMenuSelectedJid = null;
			contextMenuSelectedChatThread = null;
		}
		// super is called for every item, including the delete.
		return super.onContextItemSelected(item);
	}

	public void createPopUpMenu(View anchor) {
		// The popup is shown when there is no adapter yet or the list has rows. This is the same
		// rule onPrepareOptionsMenu uses to show the delete item.
		if (this.getListAdapter() == null || this.getListAdapter().getCount() != 0) {
			PopupMenu popupMenu = new PopupMenu(getApplicationContext(), anchor);
			popupMenu.inflate(R.menu.text_menu);
			popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
				@Override
				public boolean onMenuItemClick(MenuItem item) {
					if (item.getItemId() == R.id.menu_delete_text_history) {
						deleteHistory();
						return true;
					} else {
						return false;
					}
				}
			});
			popupMenu.show();
		}

	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Rebuilt on every prepare so the delete item's visibility follows the current list size.
		menu.clear();
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.text_menu, menu);

		// The delete-history item is hidden only when an adapter exists and holds no rows.
		if (this.getListAdapter() != null && this.getListAdapter().getCount() == 0) {
			menu.findItem(R.id.menu_delete_text_history).setVisible(false);
			invalidateOptionsMenu();
		} else {
			menu.findItem(R.id.menu_delete_text_history).setVisible(true);
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * @see com.library.voaltecoreui.activity.BaseListActivity#onMenuItemSelected(int, android.view.MenuItem)
	 */
	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		// Options-menu route to deleteHistory; the popup menu in createPopUpMenu is the other
		// route.
		int itemId = item.getItemId();
		if (itemId == R.id.menu_delete_text_history) {
			deleteHistory();
		}
		return super.onMenuItemSelected(featureId, item);
	}

	private void deleteHistory() {

		// Iterates a shallow copy of the adapter's items, so a refresh changing that list cannot
		// disturb the loop.
		@SuppressWarnings("unchecked")
		ArrayList<SytetixMessageHistory> messages = (ArrayList<SytetixMessageHistory>) ((ArrayList<SytetixMessageHistory>) ((TextHistoryArrayAdapter) getListView()
				.getAdapter()).getItems()).clone();
		List<String> jidsToRemain = new ArrayList<String>();
		List<String> jidsToBeDeleted = new ArrayList<String>();
		for (SytetixMessageHistory sytetixMessageHistory : messages) {
			// Conversations with unread messages stay; all others are deleted from the store and
			// the cache.
			if (sytetixMessageHistory.getUnreadMessagesNumber() > 0) {
				jidsToRemain.add(sytetixMessageHistory.getMessage().getCommunicator());
			} else {
				jidsToBeDeleted.add(sytetixMessageHistory.getMessage().getCommunicator());
			}
		}

		StringBuilder where = null;
		ArrayList<String> whereClauseArgs = null;

		// Builds one placeholder per kept id. For example, three kept ids give "communicator NOT
		// IN (?,?,?)" with three arguments. With none kept, the selection and arguments stay null
		// and the provider receives no filter.
		if (jidsToRemain.size() > 0) {
			where = new StringBuilder("communicator NOT IN (");
			whereClauseArgs = new ArrayList<String>();
			whereClauseArgs.add(jidsToRemain.get(0));
			where.append('?');
			for (int i = 1; i < jidsToRemain.size(); i++) {
				whereClauseArgs.add(jidsToRemain.get(i));
				where.append(",?");
			}
			where.append(")");
		}

		getContentResolver().delete(SytetixColumns.UserMessageColumns.CONTENT_URI, where == null ? null : where.toString(),
				whereClauseArgs == null ? null : whereClauseArgs.toArray(new String[] {}));

		// This local variable hides the static field of the same name; it is the app-level per-key
		// message cache.
		Hashtable<String, List<SytetixMessage>> userMessages = SytetixCoreApp.getUserMessages();
		for (String jid : jidsToBeDeleted) {
			userMessages.remove(jid);
			// Group keys, which contain commas, are removed from the cache but not unsubscribed.
			if (!jid.contains(",")) {
				unsubscribeFromUser(jid);
			}
		}
	}

	/**
	 * Unsubscribes from the id unless it matches a favorite, compared case-insensitively.
	 */
	public void unsubscribeFromUser(String jid) {

		// The loop reads the favorites array's length, so the service must return a non-null array
		// here.
		String[] buildingsArray = SytetixCoreApp.getInstance().getCommunicationService().getFavorites();
		for (int i = 0; i < buildingsArray.length; i++) {
			if (jid.equalsIgnoreCase(buildingsArray[i])) {
				return;
			}
		}
		SytetixCoreApp.getInstance().getCommunicationService().unsubscribeFromUser(jid);
	}

	/**
	 * Notify update.
	 * 
	 * @param newText
	 *            the new text
	 */
	public void notifyUpdateTextHeader(String newText) {
		// Posts the text to the handler under SETUP_HEADER_TEXT.
		Message message = handler.obtainMessage(SETUP_HEADER_TEXT, newText);
		handler.sendMessage(message);
	}

	public void notifyUpdatePresenceIcon() {
		// Posts SETUP_PRESENCE_ICON with a null object.
		Message message = handler.obtainMessage(SETUP_PRESENCE_ICON, null);
		handler.sendMessage(message);
	}

	private boolean isPresenceAvailable() {
		// Any stored id other than AVAILABLE's counts as not available.
		int presenceId = Helper.getPresence();
		return presenceId == SytetixPresence.AVAILABLE.getPresenceId();
	}

	private void manageViewFromNotification(int notificationType) {
		// Type 1 opens the chat for the sender named in the extras. When the notification carries
		// no id list, a one-element list with the sender is used.
		if (notificationType != -1) {
			switch (notificationType) {
			case 1:
				CharSequence senderId = getIntent().getStringExtra("sytetixMyMessageKey");
				if (senderId == null) {
					break;
				}
				Intent intent = new Intent(this, SytetixCoreApp.getInstance().getConfiguration().getChatActivity());
				ArrayList<CharSequence> jabberIds = getIntent().getCharSequenceArrayListExtra("sytetixMyChatIds");
				if (jabberIds == null) {
					jabberIds = new ArrayList<CharSequence>();
					jabberIds.add(senderId);
				}
				intent.putCharSequenceArrayListExtra("sytetixMyChatIds", jabberIds);
				intent.putExtra("sytetixMyMessageKey", senderId);
				intent.putExtra("sytetixJabberUidList", senderId);
				startActivity(intent);
				// Consumes the extras and sets the flag, so a recreated activity does not open the
				// chat again.
				getIntent().removeExtra("sytetixMyMessageKey");
				getIntent().removeExtra("sytetixExtraNotificationType");
				notificationInfoRemoved = true;
				break;
			default:
				break;
			}
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Lets onCreate know, after recreation, that the notification was already handled.
		outState.putBoolean(STATE_NOTIFICATION_INFO_REMOVED, notificationInfoRemoved);
	}

	/**
	 * @see com.library.voaltecoreui.listeners.MessageReceivedListener#onMessageReceived(com.sytetix.library.beans.SytetixMessage)
	 */
	@Override
	public void onMessageReceived(SytetixMessage message) {
		// A received message with a null state closes any open context menu on this screen.
		if (message.getState() == null) {
			closeContextMenu();
		}
	}

	/**
	 * @see com.library.voaltecoreui.listeners.MessageReceivedListener#onReceiptReceived(com.sytetix.library.beans.SytetixMessage)
	 */
	@Override
	public void onReceiptReceived(SytetixMessage message) {
	}

	/**
	 * @see com.library.voaltecoreui.listeners.MessageReceivedListener#onReadReceiptReceived(com.sytetix.library.beans.SytetixMessage)
	 */
	@Override
	public void onReadReceiptReceived(SytetixMessage message) {
		// Read receipts are not handled here.
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// Id 1 is the status dialog and id 2 the reachability alert; any other id yields null.
		Dialog dialog = null;
		switch (id) {
		case 1:
			dialog = createStatusDialog(this);
			break;
		case 2:
			dialog = createReachabilityDialog(this);
			break;
		default:
			break;
		}
		return dialog;
	}

	private Dialog createReachabilityDialog(TextListActivity textListActivity) {
		// A cancelable alert whose OK button only closes it.
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(getString(R.string.reachability_message)).setCancelable(true)
				.setPositiveButton(getString(com.library.voaltecoreui.R.string.ok), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int id) {
						// do nothing, it closes the dialog
					}
				});
		AlertDialog alert = builder.create();
		return alert;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		switch (id) {
		// Each time the status dialog is shown, its radio buttons are set from the stored
		// presence. statusDialog was assigned by createStatusDialog before the first prepare.
		case 1:
			if (isPresenceAvailable()) {
				statusDialog.checkAvailableRadioButton(true);
			} else {
				statusDialog.checkBusyRadioButton(true);
			}
			break;
		default:
			break;
		}
		super.onPrepareDialog(id, dialog);
	}

	/**
	 * Creates the status dialog.
	 * 
	 * @param activity
	 *            the activity
	 * @return the dialog
	 */
	public Dialog createStatusDialog(Activity activity) {
		// Kept in a field so onPrepareDialog, notifyEvent and the logout alert can reach it. It is
		// built with the profile current at creation time.
		statusDialog = new StatusDialog(activity, R.style.StatusDialogStyle, myUserProfile);
		statusDialog.setStatusDialogListener(this);
		return statusDialog;
	}

	@Override
	public void notifyEvent(SytetixEvent sytetixEvent) {
		super.notifyEvent(sytetixEvent);
		// Any event other than LOGIN_SUCCESSFUL closes a visible status dialog.
		if (sytetixEvent.getEventCode() != SytetixEventAuthentication.LOGIN_SUCCESSFUL && statusDialog != null && statusDialog.isShowing()) {
			statusDialog.dismiss();
		}
	}

	private void updateInformationAboutUser() {
		// Does nothing until both the dialog and the profile exist.
		if (statusDialog != null && myUserProfile != null) {
			statusDialog.updateInformationAboutUser(myUserProfile);
		}
	}

	@Override
	public void onPresenceChange(SytetixPresence presence) {
		// AVAILABLE and BUSY are sent to the server only while connected, but the icon and the
		// stored presence are updated either way. OFFLINE changes nothing and asks for logout
		// confirmation instead.
		if (presence.getPresenceId() == SytetixPresence.AVAILABLE.getPresenceId()) {
			Message message = handler.obtainMessage(UPDATE_PRESENCE_ICON, SytetixPresence.AVAILABLE);
			if (SytetixCoreApp.getInstance().getCommunicationService().isConnected()) {
				String presenceMessage = "available";
				SytetixCoreApp.getInstance().getCommunicationService().changePresence(presenceMessage, SytetixPresence.AVAILABLE.getPresenceId());
			}
			handler.sendMessage(message);
			Helper.setPresence(SytetixPresence.AVAILABLE);
		} else if (presence.getPresenceId() == SytetixPresence.BUSY.getPresenceId()) {
			Message message = handler.obtainMessage(UPDATE_PRESENCE_ICON, SytetixPresence.BUSY);
			if (SytetixCoreApp.getInstance().getCommunicationService().isConnected()) {
				String presenceMessage = "busy";
				SytetixCoreApp.getInstance().getCommunicationService().changePresence(presenceMessage, SytetixPresence.BUSY.getPresenceId());
			}
			handler.sendMessage(message);
			Helper.setPresence(SytetixPresence.BUSY);
		} else if (presence.getPresenceId() == SytetixPresence.OFFLINE.getPresenceId()) {
			showLogoutAlert();
		}
	}

	/**
	 * Start feedback screen.
	 */
	@Override
	public void startFeedbackScreen() {
		// Opens the feedback activity named by the app configuration.
		Intent statusScreenIntent = new Intent(this, SytetixCoreApp.getInstance().getConfiguration().getFeedbackActivity());
		startActivity(statusScreenIntent);
	}

	/**
	 * Shows the log out alert.
	 */
	public void showLogoutAlert() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		// Not cancelable, so one of the two buttons must be chosen. The positive button, labelled
		// cancel, sets the status dialog's radio button back to the stored presence.
		builder.setMessage(getString(R.string.logout_dialog_message)).setCancelable(false)
				.setPositiveButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int id) {
						dialogInterface.dismiss();
						if (isPresenceAvailable()) {
							statusDialog.checkAvailableRadioButton(false);
						} else {
							statusDialog.checkBusyRadioButton(false);
						}
					}
				}).setNegativeButton(getString(R.string.logout), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int id) {
						dialogInterface.dismiss();
						// Logs out only while logged in; otherwise it shows the reachability
						// dialog.
						if (SytetixCoreApp.getInstance().getCommunicationService().getServiceState() == SytetixEventAuthentication.LOGIN_SUCCESSFUL) {
							performLogout();
						} else {
							showDialog(2);
						}
					}
				});
		AlertDialog alert = builder.create();
		alert.show();
	}

	/**
	 * Logs the user out, clears local data and opens the login screen.
	 */
	private void performLogout() {
		// The login intent is built first. Then presence and custom status are reset, the service
		// is logged out, app data is cleared, and the login screen is started.
		Intent intent = new Intent(this, SytetixCoreApp.getInstance().getConfiguration().getLoginScreen());
		intent.putExtra("intentMessage", getString(R.string.logging_off));
		intent.putExtra("sytetixLogout", true);

		Helper.setPresence(SytetixPresence.OFFLINE);
		Helper.setCustomStatus("");

		SytetixCoreApp.getInstance().getCommunicationService().logout();
		SytetixCoreApp.getInstance().clearAll();
		startActivity(intent);
		// Clear all the tabs from the stack
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.library.voaltecoreui.ACTION_CLEAR_STACK");
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
		if (instance != null) {
			instance.finish();
		}
		// Overwrites the primary clip with empty plain text, so copied text does not stay on the
		// clipboard after logout.
		ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
		ClipData clip = ClipData.newPlainText("", "");
		clipboard.setPrimaryClip(clip);
		SytetixCoreApp.getInstance().removeImagesFromDisk();
		finish();

		// The logger's user name is cleared as the last step.
		Logger.setUserName("");
	}

	@Override
	public void onUserProfileChanged(SytetixUser myProfile) {
		// Called only while resumed, since the listener is removed in onPause.
		myUserProfile = myProfile;
		updateInformationAboutUser();
	}

	@Override
	protected void checkReconnectState(int eventCode) {
		super.checkReconnectState(eventCode);
		// Counts as logged in when the reconnect notification would be GONE. The adapter is
		// updated only when that changes, and on the UI thread.
		boolean tempIsLoggedIn = (Helper.getReconnectNotificationVisibility(eventCode) == View.GONE);
		if (tempIsLoggedIn != isLoggedIn) {
			isLoggedIn = tempIsLoggedIn;
			this.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (getListAdapter() != null) {
						((TextHistoryArrayAdapter) getListView().getAdapter()).setPresenceIconStatus(isLoggedIn);
					}
				}
			});
		}
	}

	/**
	 * Null until onCreate registers it, and unregistered in onDestroy.
	 */
	private MessageChangeObserver messageChangeObserver;

	/**
	 * Time in milliseconds of the most recently scheduled refresh; 0 means none has been scheduled
	 * yet.
	 */
	private long nextUpdate;

	@Override
	public void onAlarmDecryption(String id, HashMap<String, String> map) {
	}

	@Override
	public void onMessageDecryption(String id, HashMap<String, String> decryptedMap) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (getListView() != null && getListView().getAdapter() != null) {
					((TextHistoryArrayAdapter) getListView().getAdapter()).notifyDataSetChanged();
				}
			}
		});
	}

	/**
	 * Static and holding a WeakReference, so queued messages do not keep a destroyed activity
	 * alive. Messages that arrive after the activity is collected are dropped.
	 */
	static class UpdateHandler extends Handler {

		private final WeakReference<TextListActivity> parent;

		UpdateHandler(TextListActivity activity) {
			parent = new WeakReference<TextListActivity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			TextListActivity target = parent.get();
			if (target != null) {
				switch (msg.what) {
				case UPDATE_PRESENCE_ICON:
					// AVAILABLE shows the green ball and BUSY the red ball; any other presence or
					// object leaves the icon as it is.
					if (msg.obj instanceof SytetixPresence) {
						SytetixPresence presence = (SytetixPresence) msg.obj;

						if (presence.getPresenceId() == SytetixPresence.AVAILABLE.getPresenceId()) {
							target.ibStatus.setImageDrawable(target.getResources().getDrawable(R.drawable.greenball));
						} else if (presence.getPresenceId() == SytetixPresence.BUSY.getPresenceId()) {
							target.ibStatus.setImageDrawable(target.getResources().getDrawable(R.drawable.redball));
						}
					}
					break;
				default:
					break;
				}
			}
		}
	}

	/**
	 * Called after onResume registered for the connection because the service was not yet
	 * connected.
	 */
	@Override
	public void connected() {
		// update the text list icon about the online/offline status when it is not registered as a listener as
		// service is not connected at that time, now the service is connected
		new RefreshLastSytetixMessageAsyncTask().execute();
	}

	/**
	 * Reads the conversation rows off the main thread, then publishes them to the list on the main
	 * thread.
	 */
	private class RefreshLastSytetixMessageAsyncTask extends AsyncTask<Void, Integer, List<SytetixMessageHistory>> {

		@Override
		protected List<SytetixMessageHistory> doInBackground(Void... nothing) {
			Cursor c = null;
			List<SytetixMessageHistory> tempUserMessages = new ArrayList<SytetixMessageHistory>();
			try {
				// No selection or sort order is given, so rows come in the provider's order. A
				// null cursor or any read failure is logged, and the rows read so far are
				// returned.
				c = getContentResolver().query(SytetixColumns.UserMessageColumns.CONTENT_URI, MESSAGE_PROJECTION, null, null, null);
				while (c.moveToNext()) {
					SytetixMessage message = DBUtils.readSytetixMessage(c);
					SytetixUser user = DBUtils.readSytetixUser(c);
					int unreadMessages = c.getInt(c.getColumnIndex("unread_message"));
					// Each cursor row yields one history entry that joins the message, its user,
					// and the unread count.
					tempUserMessages.add(new SytetixMessageHistory(message, user, unreadMessages));
				}
			} catch (Exception e) {
				Logger.exception(SOURCE, e);
			} finally {
				DbUtilHelper.closeCursor(c);
			}
			return tempUserMessages;
		}

		@Override
		protected void onProgressUpdate(Integer... progress) {
		}

		@Override
		protected void onPostExecute(List<SytetixMessageHistory> dbList) {

			Logger.trace(SOURCE, "onPostExecuted list size " + dbList.size());

			for (SytetixMessageHistory history : dbList) {

				SytetixMessage dbmessage = history.getMessage();

				// Cached decrypted text takes priority: it becomes the content and the state is
				// set to 1. A state-0 message with no cached text is queued for decryption, and
				// onMessageDecryption redraws when it is done.
				String decryptedText = SytetixCoreApp.getDecryptedMessage(dbmessage.getUuid());

				if (!TextUtils.isEmpty(decryptedText)) {
					dbmessage.setContent(decryptedText);
					dbmessage.setEncryptionState(1);
				} else if (dbmessage.getEncryptionState() == 0) {
					SytetixCoreApp.getBeanDecryptionManager().addMessageForDecryption(dbmessage.getUuid(), dbmessage.getCipherText());
				} else if (System.currentTimeMillis() - dbmessage.getMessageTimeStamp().getTime() < QUERY_DELAY) {
					dbmessage.setEncryptionState(0);
				}
			}
			// Refills the same list object in place, and that object is what both adapter branches
			// below receive.
			userMessages.clear();
			if (!dbList.isEmpty()) {
				userMessages.addAll(dbList);
			}
			// The first result creates the adapter; later results refresh it with the new rows and
			// login state.
			if (getListAdapter() == null) {

				setListAdapter(new TextHistoryArrayAdapter(TextListActivity.this, userMessages));
				((TextHistoryArrayAdapter) getListAdapter()).setPresenceIconStatus(isLoggedIn);
			} else {
				((TextHistoryArrayAdapter) getListAdapter()).refreshData(userMessages, isLoggedIn);
			}
		}
	}

	/**
	 * Runs on the timer thread and skips the refresh once the activity is finishing.
	 */
	private class UpdateListTask extends TimerTask {

		@Override
		public void run() {
			if (!isFinishing()) {
				new RefreshLastSytetixMessageAsyncTask().execute();
			}
		}
	}

	private class MessageChangeObserver extends ContentObserver {

		/**
		 * Constructor.
		 */
		public MessageChangeObserver() {
			// The Handler is bound to the thread that builds the observer, the main thread in
			// onCreate, so onChange runs there.
			super(new Handler());
		}

		/**
		 * @see <code>android.database.ContentObserver#onChange(boolean selfChange)</code>
		 */
		@Override
		public void onChange(boolean selfChange) {
			// Debounce trace with QUERY_DELAY 1000. A first change at t=10000 schedules 11000. A
			// change at 10500 adds nothing, since the pending run covers it. A change at 11200
			// schedules 12200. With nextUpdate 12200, a change at 13500 is more than 1000 ms late,
			// so it runs immediately. A pending time more than 5000 ms ahead is moved to now+1000.
			if (!isPaused) {
				Logger.debug(SOURCE, "On change text activity .... init adapter");
				long now = System.currentTimeMillis();
				long newNextUpdate = now + QUERY_DELAY;
				if (nextUpdate == 0) {
					UpdateListTask task = new UpdateListTask();
					nextUpdate = newNextUpdate;
					timerUpdate.schedule(task, new Date(nextUpdate));
				} else if (now > nextUpdate) {
					UpdateListTask task = new UpdateListTask();
					if (now > nextUpdate + QUERY_DELAY) {
						// very old update now
						nextUpdate = now;
					} else {
						nextUpdate = newNextUpdate;
					}
					try {
						timerUpdate.schedule(task, new Date(nextUpdate));
					} catch (IllegalStateException e) {
						Logger.exception(SOURCE, e);
					} catch (Exception e) {
						Logger.exception(SOURCE, e);
					}
				} else if (nextUpdate - now > 5000) {
					UpdateListTask task = new UpdateListTask();
					nextUpdate = newNextUpdate;
					timerUpdate.schedule(task, new Date(nextUpdate));
				}
			}
		}
	}

	@Override
	public void onMessageWaitReceived(SytetixMessage message) {
	}
}
