/*
 * Shows one conversation and sends what the user types: a one-to-one chat, a group chat when the
 * launching intent carries more than one id, or the system-message thread. onCreate and
 * onNewIntent both run loadChatData. It fills allMessages from the retained instance or from the
 * app-wide per-thread cache keyed by chatThreadId, wraps it in a ChatsEfficientAdapter and sets up
 * the header for the chat type. Sent, received, presence and callback rows are appended to
 * allMessages (and, for sends, to the cached list too), then the adapter is refreshed. The
 * message, decryption and service listeners registered in setListeners are removed in onDestroy.
 * Three Timer fields drive the composing/paused chat-state exchange and repeated pings, while
 * ChatHandler turns codes posted from any thread into dialogs on the UI thread.
 */
package com.library.voaltecoreui.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.FloatMath;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.library.voaltecoreui.R;
import com.library.voaltecoreui.adapters.ChatsEfficientAdapter;
import com.library.voaltecoreui.app.SytetixCoreApp;
import com.library.voaltecoreui.app.SytetixCoreConstants;
import com.library.voaltecoreui.app.SytetixCoreSharedPreferences;
import com.library.voaltecoreui.listeners.GeneralReceivedListener;
import com.library.voaltecoreui.listeners.MessageReceivedListener;
import com.library.voaltecoreui.listeners.SytetixServiceConnectedListener;
import com.library.voaltecoreui.receivers.GeneralReceiver;
import com.library.voaltecoreui.receivers.MessageReceiver;
import com.library.voaltecoreui.ui.LinearLayoutSoftKeyboardDetector;
import com.library.voaltecoreui.ui.PleaseRotateDialog;
import com.library.voaltecoreui.util.ArrayListMessages;
import com.library.voaltecoreui.util.Helper;
import com.sytetix.library.SytetixLibraryConstants;
import com.sytetix.library.beans.SytetixMessage;
import com.sytetix.library.beans.SytetixMessage.ChatState;
import com.sytetix.library.beans.SytetixPresence;
import com.sytetix.library.beans.SytetixUser;
import com.sytetix.library.crypto.BeanDecryptionManager;
import com.sytetix.library.crypto.Crypto;
import com.sytetix.library.events.SytetixEventAuthentication;
import com.sytetix.library.listeners.DecryptionListener;
import com.sytetix.library.logging.Logger;
import com.sytetix.library.providers.columns.SytetixColumns;
import com.sytetix.service.newpersistence.DbUtilHelper;
import com.sytetix.service.utils.DBUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class ChatActivity extends BaseListActivity implements LinearLayoutSoftKeyboardDetector.SoftKeyboardShowListener, MessageReceivedListener,
	GeneralReceivedListener, TextWatcher, DecryptionListener, View.OnTouchListener, View.OnClickListener, AbsListView.OnScrollListener,
	SytetixServiceConnectedListener {

    /**
     * Tag passed to Logger for every exception and debug line written by this screen.
     */
    private static final String SOURCE = ChatActivity.class.getSimpleName();
    /**
     * Thirty seconds without typing before PAUSED is sent; the cleanup of received composing rows
     * waits this plus 10 s, that is 40 000 ms.
     */
    private static final long PAUSED_CHAT_STATE_TIMER = 30000L;

    /**
     * handleSendKeyPressed treats trimmed input as a ping only when it is exactly "/ping" or
     * starts with "/ping " followed by more text; "/pingx" is sent as an ordinary message.
     */
    private static final String PING_X_COMMAND = "/ping";

    /**
     * Values of the mode field used by onTouch; ZOOM also stops onCreateContextMenu from opening a
     * menu during a pinch.
     */
    private static final int NONE = 0;
    private static final int SCROLL = 1;
    private static final int ZOOM = 2;

    /**
     * Filled in ReadUserInformationAsyncTask.onPostExecute from the user-detail provider and null
     * until that query finds a row; addPresenceMessage reads it without a check.
     */
    protected SytetixUser userDetail;
    protected EditText chatInput;
    protected Button btClear;
    protected Button btAddToFavorites;
    protected Button btCall;

    // Group Message
    protected String chatThreadId;

    private ProgressBar pgBar;
    private TextView pgTitle;
    private TextView tvTitle, tvGroupChat;
    private Button btSend, btInfo;
    private PleaseRotateDialog pleaseRotateDialog;

    /**
     * Parsed from the "voip" column with Boolean.parseBoolean, so any text other than "true" in
     * any letter case, or a null value, yields false.
     */
    protected boolean clientSupportsVoIP;

    // For contextual menu
    private boolean touchDown;
    /**
     * True from onCreateContextMenu until onContextMenuClosed; while set, onTouch returns at once
     * so a pinch cannot start under an open menu.
     */
    private boolean contextMenuUp;
    private Button btMessageCounter;

    /**
     * Gesture state for onTouch: set to SCROLL on first finger down, to ZOOM once a second finger
     * lands more than 10 px away, and back to NONE on any finger up.
     */
    private int mode = NONE;
    /**
     * Becomes true at the first scroll-state change; from then on onMessageDecryption stops
     * scrolling to the bottom after a decrypted message is shown.
     */
    private boolean isUserScrolling = false;

    /**
     * Distances between the two first pointers, in pixels; startDist is the reference that each
     * font step is measured from and is moved to the new distance after every step.
     */
    private float oldDist = 1f;
    private float startDist = 1f;

    /**
     * Counts ACTION_MOVE events so that onTouch processes only every second one.
     */
    private int touchCount = 0;
    /**
     * Y of the first pointer where downward scroll tracking starts; it is lowered whenever the
     * finger moves up.
     */
    private float startScrollYPoint = 0f;
    private LinearLayout llChatButtons;
    private View headerView;
    private LinearLayout llChatlistHeader;
    private static final String ADD_PRESENCE = "addPresence";
    private static final String ADD_PRESENCE_NOT = "addPresenceNot";
    private static final String CLIPBOARD_TEXT_LABEL = "Chat Text";
    private ImageView ivQuickmessages;
    private LinearLayoutSoftKeyboardDetector mainLayout;
    /**
     * Replaced by the intent's id list in loadChatData; this empty list is only seen before that
     * call or when onCreate finishes early.
     */
    private ArrayList<CharSequence> chatJabberIds = new ArrayList<CharSequence>();
    /**
     * Columns read for titles and group names; USERS_PROJECTION_IN_CHAT supplies what
     * DBUtils.readSytetixUser and the voip flag need.
     */
    private static final String[] USERS_PROJECTION = new String[] { "displayName", "jabberId" };
    private static final String[] USERS_PROJECTION_IN_CHAT = new String[] { "displayName", "_id", "presence", "telephoneNumber", "voip" };
    /**
     * Timer that removes received composing rows; recreated by scheduleRemoveChatState and nulled
     * by cancelReceivedPausedChatState.
     */
    private Timer receivePauseChatStateTimer;
    /**
     * Timer that sends PAUSED after 30 s of no typing; replaced on every keystroke while
     * composing.
     */
    private Timer sendPauseChatStateTimer;
    /**
     * Single timer shared by all ping tasks of this screen; cancelled in onDestroy.
     */
    private Timer pingTimer;
    /**
     * Registered once, on the first successful user lookup, for that user's row; unregistered in
     * onDestroy.
     */
    private ChangeObserver changeObserver;

    private String groupKey;
    private String currentTextContent;
    /**
     * Static handle set in onCreate and cleared in onDestroy; click listeners pass it to the
     * Helper animation calls.
     */
    public static ChatActivity instance;

    /**
     * The list the adapter shows. It is a separate ArrayListMessages from the cached per-thread
     * list, so sends add to both. onNewIntent sets it to null to force a rebuild.
     */
    private List<SytetixMessage> allMessages = new ArrayListMessages();
    /**
     * Keyboard state at the last onPause, copied from currentKeyboardExpanded; onResume reopens
     * the keyboard when it was open.
     */
    private boolean hasBeenKeyboardExpanded = false;
    private boolean currentKeyboardExpanded = false;
    /**
     * Set from the intent extra in onCreate and consumed by the next onResume.
     */
    private boolean expandKeyboardOnDemand = false;
    private Intent forwardIntent;
    /**
     * Kept current by onScroll; new rows scroll the list to the bottom only when the user was
     * already looking at the last row.
     */
    private boolean isLastListItemDisplayed = false;
    /**
     * Pending one-to-one sends; incremented per send, rewritten from the undelivered-message count
     * in a worker thread, and zeroed when a delivery receipt arrives.
     */
    private int unsentMessages = 0;
    /**
     * Shown on the message-counter button; written by worker threads in setUnreadMessages and
     * incremented in onMessageReceived for other chats.
     */
    private int unreadMessagesCount = 0;
    /**
     * Shared between the progress-animation thread and the UI; reset to 0 before each send and on
     * receipt.
     */
    private int progressStatus = 0;

    /**
     * Input of 1024 characters or more shows the maximum-size dialog; the context menu refuses
     * texts longer than 1024 for quick messages.
     */
    private static final int MAXIM_MESSAGE_LENGHT = 1024;

    /**
     * True while the quick-response row has been removed because the user started typing;
     * afterTextChanged puts the row back when the input becomes empty again.
     */
    private boolean showQuickResponse = false;
    /**
     * True when the only id is the system-message thread; hides the header buttons and the input
     * footer.
     */
    private boolean isSystemMessage = false;
    /**
     * True between onPause and onResume; received messages get a read receipt only while false.
     */
    private boolean isOnPause = false;

    /**
     * onResume reloads the saved draft only while true; onActivityResult clears it so a pasted
     * quick message or forward is not overwritten, and onPause sets it again.
     */
    private boolean shouldDisplayDraft = true;
    private SytetixCoreSharedPreferences sharedPreferences;
    /**
     * -1 means no presence has been read yet, so the first lookup only records the value and adds
     * no presence row.
     */
    private int previousPresence = -1;
    /**
     * True after COMPOSING was sent and until ACTIVE or PAUSED; onTextChanged uses it to restart
     * the timer instead of resending COMPOSING.
     */
    private boolean isComposingSent = false;
    /**
     * Set to false just before the input is cleared after a send, so that change neither sends a
     * chat state; afterTextChanged sets it back to true.
     */
    private boolean shouldConsiderTextChanges = true;
    /**
     * Odd codes are posted to ChatHandler and even codes are dialog ids: 1 opens dialog 2, 3 opens
     * 4, 5 opens 6.
     */
    private static final int SHOW_GROUP_MESSAGE_OFFLINE_MODE = 1;
    private static final int SHOW_GROUP_MESSAGE_OFFLINE_DIALOG = 2;
    private static final int SHOW_MESSAGE_FULL_QUEUE_MODE = 3;
    private static final int SHOW_MESSAGE_FULL_QUEUE_DIALOG = 4;

    private static final int SHOW_MESSAGE_MAX_LENGHT = 5;
    private static final int SHOW_MESSAGE_MAX_LENGHT_DIALOG = 6;

    /**
     * Created first in onCreate because the text watcher, send paths and timers post to it.
     */
    private ChatHandler mHandler;
    /**
     * Font size from the server setting, or 0 when none was valid; onPause sends the current size
     * to the server only when it differs from this.
     */
    protected int chatTextSizeFromServer = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);
	// Set before the connection check; when the screen finishes at once, onDestroy still clears
	// it.
	instance = this;
	mHandler = new ChatHandler(this);

	setContentView(R.layout.chat_screen);
	// Without a connected service the screen closes before any view is bound or listener
	// registered, so the rest of onCreate does not run.
	if (!SytetixCoreApp.getInstance().getCommunicationService().isConnected()) {
	    finish();
	    return;
	}
	// Starting in landscape gets the same full-screen, bottom-stacked list that
	// onConfigurationChanged applies on later rotations.
	if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
	    WindowManager.LayoutParams attrs = getWindow().getAttributes();
	    attrs.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
	    getWindow().setAttributes(attrs);
	    getListView().setStackFromBottom(true);
	}
	// The flag is read once and then cleared on the intent, so the keyboard is forced open only by
	// the resume that follows this launch.
	expandKeyboardOnDemand = getIntent().getBooleanExtra("sytetixExtraShowKeyboard", false);
	getIntent().putExtra("sytetixExtraShowKeyboard", false);

	// setupUi must run first because loadChatData writes to the header views and buttons it binds.
	setupUi();
	loadChatData(true);

	// Send stays disabled until afterTextChanged sees text in the input.
	btSend.setEnabled(false);

    }

    @Override
    public void finish() {
	super.finish();
	// The exit animation is applied after finish so it covers the transition out of this screen.
	Helper.animateExitActivity(this);
    }

    private void setupUi() {

	final LayoutInflater inflater = (LayoutInflater) ChatActivity.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	// The header scrolls with the list as its first row, which is why onCreateContextMenu
	// subtracts one from list positions.
	headerView = inflater.inflate(R.layout.chat_list_header, null, false);
	// we need to hide header and its elements for the landscape view
	llChatButtons = (LinearLayout) headerView.findViewById(R.id.relative_layout_chat_buttons);
	mainLayout = (LinearLayoutSoftKeyboardDetector) findViewById(R.id.main);

	llChatlistHeader = (LinearLayout) headerView.findViewById(R.id.linear_layout_chat_list_header);
	tvGroupChat = (TextView) headerView.findViewById(R.id.text_view_group_users);
	btClear = (Button) headerView.findViewById(R.id.button_clear);
	btAddToFavorites = (Button) headerView.findViewById(R.id.button_add_to_favorites);
	btCall = (Button) headerView.findViewById(R.id.button_call);

	// Subclass hook; it is called again from setButtonsVisibility and after user details load, so
	// overrides must tolerate repeated calls.
	setupActionButtons();

	btInfo = (Button) findViewById(R.id.button_info);

	pgBar = (ProgressBar) findViewById(R.id.progress_bar);
	pgTitle = (TextView) findViewById(R.id.progress_bar_title);

	ivQuickmessages = (ImageView) findViewById(R.id.image_view_quick_messages);
	btSend = (Button) findViewById(R.id.button_send);

	pgBar.setVisibility(View.GONE);
	pgTitle.setVisibility(View.GONE);

	tvTitle = (TextView) findViewById(R.id.text_view_title_text);

	btMessageCounter = (Button) findViewById(R.id.linear_layout_text);
	chatInput = (EditText) findViewById(R.id.chat_input);

	// The header is added before loadChatData sets the adapter, an order ListView required on
	// older platform versions.
	getListView().addHeaderView(headerView);
	setListeners();

    }

    /**
     * Empty hook for subclasses to set up extra header buttons; the base class adds none.
     */
    protected void setupActionButtons() {
	// virtual method
    }

    @SuppressWarnings("unchecked")
    private void loadChatData(boolean checkLastNonConfigurationData) {

	// The intent must carry sytetixMyChatIds with at least one id. The code below calls size() and
	// get(0) on it without checks. One id means a one-to-one chat; more than one means a group.
	chatJabberIds = getIntent().getCharSequenceArrayListExtra("sytetixMyChatIds");

	// groupKey is compared in onNewIntent to decide whether to rebuild the list; chatThreadId keys
	// the message cache, the stored rows, group drafts and the clear action.
	groupKey = getIntent().getStringExtra("sytetixMyMessageKey");
	chatThreadId = getIntent().getStringExtra("sytetixJabberUidList");
	// Holds the list returned by onRetainNonConfigurationInstance when the activity was recreated,
	// otherwise null.
	final Object lastNonConfigurationData = getLastNonConfigurationInstance();

	// The system-message thread is recognised only by a single id equal to that exact text.
	if (chatJabberIds.size() == 1 && "System Message".equals(chatJabberIds.get(0).toString())) {
	    isSystemMessage = true;
	}

	if (chatJabberIds.size() == 1 && !isSystemMessage) {
	    // Presence subscription for the chat partner; onDestroy may undo it when no real chat
	    // message exists.
	    SytetixCoreApp.getInstance().getCommunicationService().subscribeToUser(chatJabberIds.get(0).toString());
	}

	// Finish the directory screen
	if (DirectoryActivity.getInstance() != null) {
	    // The directory screen is closed so going back leaves the chat rather than returning to
	    // the directory.
	    DirectoryActivity.getInstance().finish();
	}

	// Only onCreate passes true. onNewIntent passes false, so the current list stays unless it was
	// set to null.
	if (checkLastNonConfigurationData) {
	    if (lastNonConfigurationData == null) {
		// Every per-thread list in this class comes from this same cache accessor called with the
		// same argument.
		if (SytetixCoreApp.getUserMessagesWithoutOutbound(SytetixLibraryConstants.OUTBOUND_CHAT_PRESENCE_RECEIVED).get(chatThreadId) != null) {
		    // A copy is shown so the cached list and allMessages are separate objects that the
		    // send paths update one by one.
		    allMessages = new ArrayListMessages(SytetixCoreApp.getUserMessagesWithoutOutbound(SytetixLibraryConstants.OUTBOUND_CHAT_PRESENCE_RECEIVED).get(
			    chatThreadId));
		}
	    } else {
		// The retained list is copied too, so the new adapter does not share the old instance's
		// list object.
		allMessages = new ArrayListMessages((List<SytetixMessage>) lastNonConfigurationData);
	    }

	}
	// allMessages is null only when onNewIntent switched to a different group key. In that case
	// the list is rebuilt from the cache for the new chatThreadId, or starts empty, and is cached,
	// when that thread has none yet.
	if (allMessages == null) {
	    List<SytetixMessage> cachedMessages = SytetixCoreApp.getUserMessagesWithoutOutbound(SytetixLibraryConstants.OUTBOUND_CHAT_PRESENCE_RECEIVED).get(chatThreadId);
	    allMessages = cachedMessages == null ? new ArrayListMessages() : new ArrayListMessages(cachedMessages);
	    if (cachedMessages == null) {
		SytetixCoreApp.getUserMessagesWithoutOutbound(SytetixLibraryConstants.OUTBOUND_CHAT_PRESENCE_RECEIVED).put(chatThreadId, new ArrayListMessages(allMessages));
	    }
	}

	// Messages still in encryption state 0 are queued for decryption; results come back through
	// onMessageDecryption.
	decryptMessages();

	sharedPreferences = SytetixCoreSharedPreferences.getSharedPreferences();
	// The adapter is handed allMessages itself, so later additions appear after
	// notifyDataSetChanged.
	this.setListAdapter(new ChatsEfficientAdapter(this, allMessages, isSytetixOne()));
	((ChatsEfficientAdapter) getListAdapter()).setOnButtonClickListener(this);

	// A positive server font size wins over the local setting. A text that is not a number makes
	// Integer.parseInt throw out of loadChatData; an empty or non-positive one falls back to the
	// stored percentage.
	String chatTextSizeFromServer = SytetixCoreApp.getInstance().getCommunicationService().getSettingOption("font-size");
	if (chatTextSizeFromServer != null && !"".equalsIgnoreCase(chatTextSizeFromServer) && Integer.parseInt(chatTextSizeFromServer) > 0) {
	    this.chatTextSizeFromServer = Integer.parseInt(chatTextSizeFromServer);
	    ((ChatsEfficientAdapter) getListAdapter()).setTextMessageSize(this.chatTextSizeFromServer);
	} else if (sharedPreferences != null) {
	    // With no stored preference, percentage 0 is passed to Helper.calculateTextSize.
	    int chatTextSizePercentage = sharedPreferences.getInt("defaultTextSize", 0);
	    ((ChatsEfficientAdapter) getListAdapter()).setTextMessageSize(Helper.calculateTextSize(chatTextSizePercentage));
	}

	// Only the newest message can add a quick-response row when the screen opens.
	if (allMessages.size() > 0) {
	    SytetixMessage lastMessage = allMessages.get(allMessages.size() - 1);
	    checkForQuickResponse(lastMessage);
	}

	getListView().setTextFilterEnabled(true);

	// Get the unsent messages from the database
	unsentMessages = 0;
	// For one-to-one chats, marking messages read also recounts unread messages on a worker
	// thread; group chats only recount.
	setUnreadMessagesBar();
	// Counts undelivered messages on a worker thread, so the sending title set below may still use
	// the zero written just before.
	setUnsentMessages();
	// Scrolls to the last row once the list has laid out.
	scrollToDown();

	// Set the button for add or remove from favorites
	String[] favoritesArray = SytetixCoreApp.getInstance().getCommunicationService().getFavorites();
	// Here the button text only changes to "remove"; onResume later sets either label through
	// updateFavoritesUI.
	if (favoritesArray != null) {
	    final String chatJid = chatJabberIds.get(0).toString();

	    for (int i = 0; i < favoritesArray.length; i++) {
		if (chatJid.equalsIgnoreCase(favoritesArray[i])) {
		    btAddToFavorites.setText(getResources().getString(R.string.remove_favorites));
		    break;
		}
	    }
	}

	// Set the title text of the sending bar
	if (unsentMessages > 0) {
	    // A positive count selects the plural title, formatted with the count.
	    pgTitle.setText(String.format(getResources().getString(R.string.sending_messages), unsentMessages));
	} else {
	    pgTitle.setText(getResources().getString(R.string.sending_message));
	}

	// Set the title text of the top bar
	if (chatJabberIds.size() > 1) {
	    // Group chats show the member names in the header and hide the info button.
	    tvGroupChat.setVisibility(View.VISIBLE);
	    btInfo.setVisibility(View.INVISIBLE);
	    tvGroupChat.setFocusable(true);
	    setGroupNames();
	} else if (isSystemMessage) {
	    // The system-message thread hides the header buttons and the input footer, so nothing can
	    // be typed or sent.
	    llChatButtons.setVisibility(View.GONE);
	    tvGroupChat.setVisibility(View.VISIBLE);
	    btInfo.setVisibility(View.INVISIBLE);
	    tvGroupChat.setFocusable(true);
	    ((LinearLayout) findViewById(R.id.footer)).setVisibility(View.GONE);
	    tvGroupChat.setText(R.string.system_message_chat);

	} else {
	    // One-to-one chats load the partner's details in the background; ADD_PRESENCE_NOT keeps
	    // this first lookup from adding a presence row.
	    llChatButtons.setVisibility(View.VISIBLE);
	    tvGroupChat.setVisibility(View.GONE);
	    btInfo.setVisibility(View.VISIBLE);
	    tvGroupChat.setFocusable(false);
	    new ReadUserInformationAsyncTask().execute(chatJabberIds.get(0).toString(), ADD_PRESENCE_NOT);
	}
	// Uses the provider's display name for one-to-one chats, or a fixed text for system and group
	// chats.
	setTitleName();

	chatInput.requestFocus();

	// With history present the keyboard starts hidden; onResume still opens it when the last pause
	// had it open or the intent requested it.
	if (allMessages != null && allMessages.size() > 0) {
	    btClear.setEnabled(true);
	    getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
	} else {
	    btClear.setEnabled(false);
	}

	setButtonsVisibility();
	// ACTIVE is sent to every id in chatJabberIds when the chat opens, and any pending paused
	// timer is cancelled.
	sendChatStateMessage(ChatState.ACTIVE);

	// Starts the 40 s timer that removes composing rows, so a stale "typing" row from the cache
	// does not stay on screen.
	scheduleRemoveChatState();

    }

    protected boolean isSytetixOne() {
	// The result tells the adapter which of two display variants to use.
	return SytetixCoreApp.getInstance().getConfiguration().getApplicationType() == SytetixLibraryConstants.APPLICATION_SYTETIX_ONE;
    }


    @Override
    public Object onRetainNonConfigurationInstance() {
	// Returns the live list; the next instance copies it in loadChatData, so unsaved rows such as
	// presence messages survive rotation.
	return allMessages;
    }


    /**
     * Encryption state 0 marks a message that still needs decryption. Elsewhere in this class 1 is
     * shown as plain text and 2 as a data-missing placeholder.
     */
    private boolean isDecryptionNeeded(List<SytetixMessage> messages) {
	boolean result = false;
	for (SytetixMessage sytetixMessage : messages) {
	    if (sytetixMessage.getEncryptionState() == 0) {
		result = true;
		break;
	    }
	}

	return result;
    }

    private void scrollToDown() {
	// The count includes the header row, so more than one means at least one message; the
	// selection runs 100 ms later, after the list has laid out its new rows.
	if (getListView().getAdapter().getCount() > 1) {
	    getListView().postDelayed(new Runnable() {

		@Override
		public void run() {
		    getListView().setSelection(getListView().getAdapter().getCount() - 1);
		}
	    }, 100);
	}
    }

    @Override
    protected void onResume() {
	// The keyboard listener is attached only while resumed; onPause detaches it.
	mainLayout.setListener(this);
	// The keyboard opens for an empty chat, when it was open at the last pause, or once when the
	// intent asked for it.
	if (allMessages == null || allMessages.size() <= 0 || hasBeenKeyboardExpanded || expandKeyboardOnDemand) {
	    expandKeyboardOnDemand = false;
	    showKeyboard();
	}
	if (chatJabberIds.size() == 1) {
	    // One-to-one chats send a chat-level read receipt each time the screen resumes.
	    SytetixCoreApp.getInstance().getCommunicationService().sendReadReceipt(chatJabberIds.get(0).toString());
	}

	// General broadcasts reach this screen only between onResume and onPause.
	GeneralReceiver.addGeneralListener(this);
	isOnPause = false;

	// Refreshes the favorites label in case the list changed while the screen was away.
	updateFavoritesUI();

	if (chatJabberIds.size() == 1) {
	    markMessageAsRead(chatJabberIds.get(0).toString());
	}

	if (shouldDisplayDraft) {
	    // Restores the saved draft unless onActivityResult has just put a quick message or nothing
	    // should overwrite the input.
	    new ReadAndDecryptDraftTask().execute();

	}

	super.onResume();
    }

    private void setButtonsVisibility() {
	// In landscape all header controls are hidden; the header itself stays only for group chats,
	// where it carries the member names.
	if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
	    btInfo.setVisibility(View.GONE);
	    // here we hide header elements for the landscape view
	    btCall.setVisibility(View.GONE);
	    btAddToFavorites.setVisibility(View.GONE);
	    llChatButtons.setVisibility(View.GONE);
	    btMessageCounter.setVisibility(View.GONE);
	    if (chatJabberIds.size() <= 1) {
		headerView.setVisibility(View.GONE);
		llChatlistHeader.setVisibility(View.GONE);
	    }

	} else {
	    // In portrait, call and favorites buttons exist only for one-to-one chats; the info button
	    // keeps its space but is invisible otherwise.
	    if (isSystemMessage || chatJabberIds.size() > 1) {
		btInfo.setVisibility(View.INVISIBLE);
		btCall.setVisibility(View.GONE);
		btAddToFavorites.setVisibility(View.GONE);
	    } else {
		btInfo.setVisibility(View.VISIBLE);
		btCall.setVisibility(View.VISIBLE);
		btAddToFavorites.setVisibility(View.VISIBLE);
	    }
	    btClear.setVisibility(View.VISIBLE);
	    llChatlistHeader.setVisibility(View.VISIBLE);
	    headerView.setVisibility(View.VISIBLE);
	    btMessageCounter.setVisibility(View.VISIBLE);
	    llChatButtons.setVisibility(View.VISIBLE);

	}

	// The hook runs before the group override below, so a subclass cannot show call or favorites
	// buttons in a group chat.
	setupActionButtons();

	if (chatJabberIds.size() > 1) {
	    btCall.setVisibility(View.GONE);
	    btAddToFavorites.setVisibility(View.GONE);
	    // With call and favorites gone, a weight sum of 1 lets the remaining buttons fill the bar.
	    llChatButtons.setWeightSum((float) 1.0);
	    llChatButtons.invalidate();
	}
    }

    private void setListeners() {
	// This activity is one text watcher; a second anonymous watcher below checks the length, and
	// both run on every change.
	chatInput.addTextChangedListener(this);
	getListView().setOnTouchListener(this);
	getListView().setOverscrollFooter(null);
	// The context menu is registered on the whole list; onCreateContextMenu filters rows that
	// should not get one.
	registerForContextMenu(getListView());
	// These three registrations are removed in onDestroy.
	MessageReceiver.addMessageListener(this);
	BeanDecryptionManager.addDecryptionListener(this);
	SytetixCoreApp.getInstance().addSytetixServiceConnectedListener(this);
	
	// The keyboard's send action sends the trimmed input, the "previous" action is swallowed, and
	// any other action is passed on.
	chatInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {

	    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		boolean result = true;

	        if (actionId == EditorInfo.IME_ACTION_PREVIOUS) {
	            //Do nothing
	        } else if (actionId == EditorInfo.IME_ACTION_SEND) {
	        	// Returning false when the input is hidden lets the system handle the action.
	        	if (!chatInput.isShown()){
	        		result = false;
	        	}else{
	        		handleSendKeyPressed(chatInput.getText().toString().trim());
	        	}
	        } else {
	            result = false;
	        }
	        
		return result;
	    }
	});
	// Enter sends the trimmed input, as the send action and the send button do.
	chatInput.setOnKeyListener(new View.OnKeyListener() {
	    @Override
	    public boolean onKey(View v, int keyCode, KeyEvent event) {
		// Send on the "enter" button
		boolean handled = false;
		if ((keyCode == KeyEvent.KEYCODE_ENTER)) {
		    if (!chatInput.isShown()) {
			// The input may be disabled
			return false;
		    }

		    handleSendKeyPressed(chatInput.getText().toString().trim());
		    handled = true;
		}
		return handled;
	    }
	});

	// Posting to the handler shows the maximum-size dialog from the UI loop once the text reaches
	// 1024 characters.
	chatInput.addTextChangedListener(new TextWatcher() {

	    @Override
	    public void onTextChanged(CharSequence s, int start, int before, int count) {
		// nothing to do

	    }

	    @Override
	    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		// nothing to do

	    }

	    @Override
	    public void afterTextChanged(Editable s) {
		if (s.length() >= MAXIM_MESSAGE_LENGHT) {
		    mHandler.sendMessage(mHandler.obtainMessage(SHOW_MESSAGE_MAX_LENGHT, null));
		}

	    }
	});

	// Opens the configured user-detail screen for the first id, naming this screen as the previous
	// one.
	btInfo.setOnClickListener(new View.OnClickListener() {
	    public void onClick(View v) {
		Intent intent = new Intent(ChatActivity.this, SytetixCoreApp.getInstance().getConfiguration().getUserDetailScreen());
		intent.putExtra("sytetixExtraJabberId", chatJabberIds.get(0));
		intent.putExtra("sytetixExtraPreviousActivity", ChatActivity.class.toString());
		startActivity(intent);
		Helper.animateEnterActivity(instance);
	    }
	});
	// Handled by onClick, which calls messageCounterButtonPressed.
	btMessageCounter.setOnClickListener(this);

	// Clearing empties the cached per-thread list, the adapter and the stored rows for
	// chatThreadId, then resets the sending indicators.
	btClear.setOnClickListener(new View.OnClickListener() {
	    public void onClick(View v) {
		// Reset chat window
		final InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(chatInput.getWindowToken(), 0);

		if (SytetixCoreApp.getUserMessages().get(chatThreadId) != null) {
		    SytetixCoreApp.getUserMessages().get(chatThreadId).clear();
		}
		((ChatsEfficientAdapter) getListAdapter()).clear();

		// Removes every stored message row with this chatThreadId.
		getContentResolver().delete(SytetixColumns.UserMessageColumns.CONTENT_URI, "chatThreadId = ? ",
			new String[] { chatThreadId });
		btClear.setEnabled(false);
		pgBar.setVisibility(View.GONE);
		pgTitle.setVisibility(View.GONE);
		tvTitle.setVisibility(View.VISIBLE);
	    }
	});

	btCall.setOnClickListener(this);

	// Sends the favorites update to the server and refreshes the label.
	btAddToFavorites.setOnClickListener(new View.OnClickListener() {
	    public void onClick(View v) {
		serverUpdateIsFavorite();
	    }

	});

	// The chosen text comes back through onActivityResult with REQUEST_GET_QUICK_MESSAGE.
	ivQuickmessages.setOnClickListener(new View.OnClickListener() {
	    public void onClick(View v) {
		// Open the quick messages screen
		Intent intent = new Intent(ChatActivity.this, SytetixCoreApp.getInstance().getConfiguration().getQuickMessagesActivity());
		startActivityForResult(intent, SytetixCoreConstants.REQUEST_GET_QUICK_MESSAGE);
		Helper.animatePullUp(instance);
	    }

	});

	btSend.setOnClickListener(new View.OnClickListener() {
	    public void onClick(View v) {
		handleSendKeyPressed(chatInput.getText().toString().trim());
	    }
	});

	// onScroll keeps isLastListItemDisplayed current, and any scroll-state change sets
	// isUserScrolling.
	getListView().setOnScrollListener(this);
    }

    private void handleSendKeyPressed(String input) {
	// Because input is trimmed, "/ping   " matches the bare-command case; "/ping 5 hi" goes to
	// processPingCommand, and "/pinghello" is sent as text.
	if (input.startsWith(PING_X_COMMAND + " ") || input.startsWith(PING_X_COMMAND) && input.length() == PING_X_COMMAND.length()) {
	    processPingCommand(input);
	} else {
	    // sendChatMessage returns false only for empty input; then ACTIVE is sent so a pending
	    // composing state is cancelled.
	    if (!sendChatMessage(input)) {
		sendChatStateMessage(ChatState.ACTIVE);
	    }
	}
	// Set just before clearing so the clear sends no chat state; afterTextChanged resets it.
	shouldConsiderTextChanges = false;
	chatInput.setText("");
    }

    /**
     * Pause handler.
     */
    protected void onPause() {

	// Remembered so onResume can reopen the keyboard if it was open now.
	hasBeenKeyboardExpanded = currentKeyboardExpanded;
	if (chatJabberIds.size() == 1) {
	    // One-to-one messages that arrived while the screen was open are marked read in storage.
	    markMessageAsRead(chatJabberIds.get(0).toString());
	}

	mainLayout.setListener(null);

	// The keyboard is hidden only while the screen is on.
	PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
	if (powerManager.isScreenOn()) {
	    // Hide the keyboard
	    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
	    imm.hideSoftInputFromWindow(chatInput.getWindowToken(), 0);
	}

	GeneralReceiver.removeGeneralListener(this);

	// A pending composing state is closed with ACTIVE before the screen goes away.
	if (isComposingSent) {
	    sendChatStateMessage(ChatState.ACTIVE);
	}

	isOnPause = true;

	// Example: if Helper.calculateTextSize turns the current percentage into 16 and the server
	// value was 14, 16 is sent to the server.
	int currentChatTextSize = Helper.calculateTextSize(getCurrentTextSizePercentage());
	if (currentChatTextSize != this.chatTextSizeFromServer) {
	    Helper.sendTextSizeSettingsToServer(currentChatTextSize);
	}

	// Whatever the input holds is saved, so pausing with an empty input replaces an older draft
	// for this thread.
	new EncryptAndSaveDraftTask().execute(chatInput.getText().toString());
	// The next onResume restores the draft unless an activity result clears this flag first.
	shouldDisplayDraft = true;
	super.onPause();

    }

    /**
     * Destroy handler.
     */
    protected void onDestroy() {
	if (changeObserver != null) {
	    getContentResolver().unregisterContentObserver(changeObserver);
	}

	// Stops the composing-cleanup timer and the ping timer so neither runs after the screen is
	// gone.
	cancelReceivedPausedChatState();
	if (pingTimer != null) {
	    pingTimer.cancel();
	}

	// Unsubscribe from user presence notification from the server
	if (!hasChatMessage(this.allMessages) && chatJabberIds.size() == 1) {
	    // One-to-one chats with no real chat message drop the presence subscription;
	    // unsubscribeFromUser adds the favorite and stored-text checks.
	    unsubscribeFromUser(chatJabberIds.get(0).toString());
	}
	// Cleared before the listeners are removed.
	instance = null;
	MessageReceiver.removeMessageListener(this);
	BeanDecryptionManager.removeDecryptionListener(this);
	SytetixCoreApp.getInstance().removeSytetixServiceConnectedListener(this);
	super.onDestroy();
    }

    /**
     * True when any message has one of the listed outbound kinds: sent, received, delivered, read
     * or server-received. Timestamp, presence and callback rows do not count.
     */
    private boolean hasChatMessage(List<SytetixMessage> messages) {
	for (SytetixMessage message : messages) {
	    int outbound = message.getOutbound();
	    if (outbound == SytetixLibraryConstants.OUTBOUND_CHAT_DELIVERY_RECEIVED || outbound == SytetixLibraryConstants.OUTBOUND_CHAT_RECEIVED || outbound == SytetixLibraryConstants.OUTBOUND_CHAT_RECEIVED_SELECTED || outbound == SytetixLibraryConstants.OUTBOUND_CHAT_SENT || outbound == SytetixLibraryConstants.OUTBOUND_CHAT_READ_RECEIPT_RECEIVED || outbound == SytetixLibraryConstants.OUTBOUND_CHAT_DELIVERY_RECEIVED || outbound == SytetixLibraryConstants.OUTBOUND_CHAT_SENT_SELECTED
		    || outbound == SytetixLibraryConstants.OUTBOUND_CHAT_SERVER_RECEIVED) {
		return true;
	    }
	}

	return false;
    }

    /**
     * Returns true as soon as the input is non-empty, before anything is sent. The actual send
     * happens later in onPostExecute on the UI thread, and empty input sends nothing.
     */
    public boolean sendChatMessage(final String input) {
	boolean sent = false;

	if (!"".equals(input)) {
	    // Cancels the paused timer and clears isComposingSent, because a sent message ends
	    // composing.
	    cancelScheduledSendPausedChatState();
	    showQuickResponse = false;

	    new AsyncTask<Void, Void, Void>() {
		@Override
		protected Void doInBackground(Void... params) {
		    // Creating the cached list here is required because both send methods call add on it
		    // without a null check.
		    if (SytetixCoreApp.getUserMessagesWithoutOutbound(SytetixLibraryConstants.OUTBOUND_CHAT_PRESENCE_RECEIVED).get(chatThreadId) == null) {
			ArrayListMessages list = new ArrayListMessages();
			SytetixCoreApp.getUserMessagesWithoutOutbound(SytetixLibraryConstants.OUTBOUND_CHAT_PRESENCE_RECEIVED).put(chatThreadId, list);
		    }

		    // Runs before the user's message is built, so a callback row from the intent comes
		    // before it in the list.
		    insertCallbackMessage();
		    return null;
		}

		@Override
		protected void onPostExecute(Void result) {
		    SytetixMessage message = new SytetixMessage();
		    message.setContent(input);

		    Date localCurrentDate = SytetixCoreApp.getDeviceCurrentDate();
		    // The uuid is the current time in milliseconds; receipts and decryption results are
		    // matched to messages by this value.
		    message.setUuid(String.valueOf(System.currentTimeMillis()));
		    message.setMessageTimeStamp(localCurrentDate);
		    message.setChatThreadId(chatThreadId);
		    message.setOutbound(SytetixLibraryConstants.OUTBOUND_CHAT_SENT);

		    // One id means a one-to-one send; more than one means a group send.
		    if (chatJabberIds.size() == 1) {
			sendSingleChatMessage(message, localCurrentDate);
		    } else {
			sendGroupChatMessage(message, localCurrentDate);
		    }

		    // Keeps the keyboard visible after sending.
		    showKeyboard();
		}

	    }.execute();

	    sent = true;
	}

	return sent;
    }

    /**
     * Adds a callback row only when both sytetixButtonLabel and sytetixCallbackUrl are non-empty.
     * The extras are cleared at the end, so later sends do not add it again.
     */
    private void insertCallbackMessage() {
	String buttonLabel = getIntent().getStringExtra("sytetixButtonLabel");
	String callbackUrl = getIntent().getStringExtra("sytetixCallbackUrl");

	if (TextUtils.isEmpty(buttonLabel) || TextUtils.isEmpty(callbackUrl)) {
	    return;
	}

	final SytetixMessage callbackMessage = new SytetixMessage();
	callbackMessage.setContent(buttonLabel);

	Date localCurrentDate = SytetixCoreApp.getDeviceCurrentDate();
	callbackMessage.setUuid(String.valueOf(System.currentTimeMillis()));
	callbackMessage.setMessageTimeStamp(localCurrentDate);
	callbackMessage.setChatThreadId(chatThreadId);
	callbackMessage.setOutbound(SytetixLibraryConstants.OUTBOUND_CHAT_CALLBACK_TYPE);
	// For a group chat this is the first id of the list.
	callbackMessage.setCommunicator((String) chatJabberIds.get(0));
	callbackMessage.setButtonLabel(buttonLabel);
	callbackMessage.setCallbackUrl(callbackUrl);

	// The caller has just made sure this cached list exists.
	SytetixCoreApp.getUserMessagesWithoutOutbound(SytetixLibraryConstants.OUTBOUND_CHAT_PRESENCE_RECEIVED).get(chatThreadId).add(callbackMessage);

	// This runs in a background task, so the shown list is changed on the UI thread.
	runOnUiThread(new Runnable() {
	    @Override
	    public void run() {
		// Changed on the UI thread because the adapter shows this list.
		allMessages.add(callbackMessage);
	    }
	});

	ContentValues values = new ContentValues();

	values.put("chatThreadId", callbackMessage.getChatThreadId());
	values.put("outbound", callbackMessage.getOutbound());
	values.put("communicator", callbackMessage.getCommunicator());
	values.put("timestamp", callbackMessage.getMessageTimeStamp().getTime());
	// Stored as state 1, the value this class treats as already readable text.
	values.put("encryptionState", 1);
	values.put("buttonLabel", callbackMessage.getButtonLabel());
	values.put("callbackUrl", callbackMessage.getCallbackUrl());

	getContentResolver().insert(SytetixColumns.UserMessageColumns.CONTENT_URI, values);

	// The extras are blanked rather than removed; TextUtils.isEmpty treats both the same on the
	// next send.
	getIntent().putExtra("sytetixButtonLabel", "");
	getIntent().putExtra("sytetixCallbackUrl", "");

    }

    private void sendGroupChatMessage(final SytetixMessage message, Date localCurrentDate) {
	// When the service is not logged in, the message is not added anywhere and only the offline
	// dialog is shown.
	final int serviceState = SytetixCoreApp.getInstance().getCommunicationService().getServiceState();

	if (SytetixEventAuthentication.LOGIN_SUCCESSFUL != serviceState) {
	    mHandler.sendMessage(mHandler.obtainMessage(SHOW_GROUP_MESSAGE_OFFLINE_MODE, null));
	} else {
	    // Added to both the cached list and the shown list before the service call.
	    SytetixCoreApp.getUserMessagesWithoutOutbound(SytetixLibraryConstants.OUTBOUND_CHAT_PRESENCE_RECEIVED).get(chatThreadId).add(message);
	    allMessages.add(message);

	    btClear.setEnabled(true);
	    ((ChatsEfficientAdapter) ChatActivity.this.getListAdapter()).notifyDataSetChanged();
	    scrollToDown();

	    // The recipients go as a comma-separated list of every id in the chat.
	    SytetixCoreApp.getInstance()
		    .getCommunicationService()
		    .sendGroupMessage(message.getContent(), Helper.createJabberCSV(chatJabberIds), message.getUuid(), chatThreadId,
			    localCurrentDate.getTime());
	    // The outbound value is changed only after the service call, and before the message is
	    // handed to SytetixCoreApp.addMessage.
	    message.setOutbound(SytetixLibraryConstants.OUTBOUND_CHAT_GROUP_MESSAGE);
	    // The message goes to SytetixCoreApp.addMessage with the group outbound value set just
	    // above.
	    SytetixCoreApp.addMessage(message);
	}
    }

    private void sendSingleChatMessage(final SytetixMessage message, Date localCurrentDate) {
	// Unlike the group path there is no login check; the message is listed and handed to the
	// service at once.
	SytetixCoreApp.getUserMessagesWithoutOutbound(SytetixLibraryConstants.OUTBOUND_CHAT_PRESENCE_RECEIVED).get(chatThreadId).add(message);
	allMessages.add(message);

	btClear.setEnabled(true);
	((ChatsEfficientAdapter) ChatActivity.this.getListAdapter()).notifyDataSetChanged();
	scrollToDown();

	// Set after listing; the same object sits in both lists, so both see the communicator.
	message.setCommunicator((String) chatJabberIds.get(0));

	pgBar.setVisibility(View.VISIBLE);
	pgTitle.setVisibility(View.VISIBLE);
	tvTitle.setVisibility(View.GONE);

	// Example: a first send gives 1 and the singular title; a second before any receipt gives 2
	// and "sending" formatted with 2.
	unsentMessages++;

	if (unsentMessages > 1) {
	    pgTitle.setText(String.format(getResources().getString(R.string.sending_messages), unsentMessages));
	} else {
	    pgTitle.setText(getResources().getString(R.string.sending_message));
	}

	// Fills the bar in eight steps of 10, one every 100 ms, reaching 80 in about 0.8 s;
	// onReceiptReceived sets 100 and hides it.
	progressStatus = 0;
	// Advance the progress bar up to 80% in a background thread
	new Thread(new Runnable() {
	    public void run() {
		// Reads and writes the shared progressStatus; a new send resets it to 0, which lengthens a
		// loop that is already running.
		while (progressStatus < 80) {
		    progressStatus += 10;
		    try {
			Thread.sleep(100);
		    } catch (final InterruptedException e) {
		    }
		    // Update the progress bar
		    mHandler.post(new Runnable() {
			public void run() {
			    // Runs on the handler's thread, the UI thread, because views may not be touched
			    // from this worker.
			    pgBar.setProgress(progressStatus);
			}
		    });
		}
	    }
	}).start();

	// The message's uuid, thread id and device timestamp go with the content so receipts can be
	// matched back.
	SytetixCoreApp.getInstance()
		.getCommunicationService()
		.sendMessage(message.getContent(), (String) chatJabberIds.get(0), message.getUuid(), message.getChatThreadId(),
			localCurrentDate.getTime());
	message.setOutbound(SytetixLibraryConstants.OUTBOUND_CHAT_SENT);
	SytetixCoreApp.addMessage(message);

    }

    /**
     * Sends one copy to the recipients picked on the forward screen. A single recipient uses
     * groupKey as thread id; several get a fresh time-based thread id. The copy is shown here only
     * when it goes to this chat's own partner.
     */
    private void forwardMessage(ArrayList<CharSequence> jabberIds, String groupKey, String messageToForward) {

	Date localCurrentDate = SytetixCoreApp.getDeviceCurrentDate();

	SytetixMessage message = new SytetixMessage();
	// Example: forwarding at 1700000000000 ms to two people uses that number as thread id and,
	// within the same millisecond, as uuid too.
	String localChatThreadId = String.valueOf(System.currentTimeMillis());

	message.setContent(messageToForward);
	message.setUuid(String.valueOf(System.currentTimeMillis()));
	message.setMessageTimeStamp(localCurrentDate);
	message.setOutbound(SytetixLibraryConstants.OUTBOUND_CHAT_SENT);
	message.setCommunicator(groupKey);
	if (jabberIds.size() == 1) {
	    localChatThreadId = groupKey;
	}
	message.setChatThreadId(localChatThreadId);

	// The cached list for the target thread is created if missing, because add is called on it
	// next.
	if (SytetixCoreApp.getUserMessagesWithoutOutbound(SytetixLibraryConstants.OUTBOUND_CHAT_PRESENCE_RECEIVED).get(localChatThreadId) == null) {
	    ArrayListMessages list = new ArrayListMessages();
	    SytetixCoreApp.getUserMessagesWithoutOutbound(SytetixLibraryConstants.OUTBOUND_CHAT_PRESENCE_RECEIVED).put(localChatThreadId, list);
	}

	SytetixCoreApp.getUserMessagesWithoutOutbound(SytetixLibraryConstants.OUTBOUND_CHAT_PRESENCE_RECEIVED).get(localChatThreadId).add(message);
	if (jabberIds.size() == 1) {

	    SytetixCoreApp.getInstance().getCommunicationService()
		    .sendMessage(messageToForward, groupKey, message.getUuid(), localChatThreadId, localCurrentDate.getTime());
	    message.setOutbound(SytetixLibraryConstants.OUTBOUND_CHAT_SENT);
	    // Shown only when the single recipient key equals this screen's first id.
	    if (chatJabberIds.get(0).equals(message.getCommunicator())) {
		btClear.setEnabled(true);
		allMessages.add(message);
		((ChatsEfficientAdapter) this.getListAdapter()).notifyDataSetChanged();
	    }
	} else {

	    final int serviceState = SytetixCoreApp.getInstance().getCommunicationService().getServiceState();

	    // An offline group forward stays in the cache with SENT status; only the dialog is shown.
	    if (SytetixEventAuthentication.LOGIN_SUCCESSFUL != serviceState) {
		mHandler.sendMessage(mHandler.obtainMessage(SHOW_GROUP_MESSAGE_OFFLINE_MODE, null));
	    } else {

		SytetixCoreApp.getInstance().getCommunicationService()
			.sendGroupMessage(messageToForward, groupKey, message.getUuid(), localChatThreadId, localCurrentDate.getTime());
		// The group outbound value is set only after the service call succeeds in returning.
		message.setOutbound(SytetixLibraryConstants.OUTBOUND_CHAT_GROUP_MESSAGE);
	    }
	}

    }

    private void setTitleName() {
	// Titles come from the provider's displayName, then the communicator of the first real
	// message, then the raw id.
	if (isSystemMessage) {
	    tvTitle.setText("System Message");
	} else if (chatJabberIds.size() == 1) {
	    Cursor cursor = null;
	    try {
		cursor = getContentResolver().query(SytetixColumns.UsersColumns.CONTENT_URI, USERS_PROJECTION, "jabberId = ? ",
			new String[] { String.valueOf(chatJabberIds.get(0)) }, null);
		if (cursor != null && cursor.getCount() > 0) {
		    cursor.moveToFirst();
		    this.tvTitle.setText(cursor.getString(cursor.getColumnIndex("displayName")));
		} else {
		    if (this.allMessages.size() > 0) {
			// getCommunicatorJabberId returns "" when every message is a timestamp or system row,
			// which leaves the title blank.
			String jabberId = getCommunicatorJabberId();
			this.tvTitle.setText(jabberId);
		    } else {
			this.tvTitle.setText(chatJabberIds.get(0));
		    }
		}
	    } catch (Exception e) {
		Logger.exception(SOURCE, e);
	    } finally {
		// The cursor is closed on every path, including after an exception.
		DbUtilHelper.closeCursor(cursor);
	    }
	} else {
	    // Group chats use a fixed title; member names go to tvGroupChat instead.
	    this.tvTitle.setText(getResources().getString(R.string.group_message));
	}

    }

    private void setGroupNames() {

	// The cache key keeps the intent's order, so the same members in a different order, for
	// example "a,b" and "b,a", are cached as two groups.
	StringBuilder groupKeyStringBuilder = new StringBuilder(chatJabberIds.get(0));
	for (int i = 1; i < chatJabberIds.size(); i++) {
	    groupKeyStringBuilder.append(",").append(chatJabberIds.get(i));
	}

	// Look up the cached display names of the group
	final String localGroupKey = groupKeyStringBuilder.toString();
	StringBuilder usernames = SytetixCoreApp.getGroupMessageDisplayName().get(localGroupKey);

	if (usernames == null) {
	    // Builds one placeholder per id; three ids give " ( ? , ? , ? ) " with the ids bound as
	    // arguments.
	    String[] args = new String[chatJabberIds.size()];
	    StringBuilder inClause = new StringBuilder();
	    inClause.append(" ( ? ");
	    args[0] = (String) chatJabberIds.get(0);
	    for (int i = 1; i < chatJabberIds.size(); i++) {
		inClause.append(", ? ");
		args[i] = (String) chatJabberIds.get(i);
	    }
	    inClause.append(" ) ");
	    // Get the database cursor

	    Cursor cursor = null;
	    try {
		cursor = getContentResolver().query(SytetixColumns.UsersColumns.CONTENT_URI, USERS_PROJECTION, "jabberId IN " + inClause,
			args, null);
		// SytetixCoreApp.sortedUsers turns the cursor into the name text; if the query throws,
		// usernames stays null and null is what gets cached.
		usernames = SytetixCoreApp.sortedUsers(cursor);
	    } catch (Exception e) {
		Logger.exception(SOURCE, e);
	    } finally {
		DbUtilHelper.closeCursor(cursor);
	    }
	    // Later group screens with the same key reuse these names without querying.
	    SytetixCoreApp.putGroupMessageDisplayName(localGroupKey, usernames);
	}

	tvGroupChat.setText(String.format(getString(R.string.people_in_this_group), usernames));
    }

    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
	// Only the chat list opens a menu, and not during a pinch.
	if (v.getId() == getListView().getId() && this.mode != ZOOM) {
	    AdapterView.AdapterContextMenuInfo info;
	    try {
		// Any other menu-info type ends the call without a menu.
		info = (AdapterView.AdapterContextMenuInfo) menuInfo;
	    } catch (ClassCastException e) {
		return;
	    }

	    if (getListAdapter() instanceof ArrayAdapter<?>) {

		// Position 0 is the header view, so list position 3 maps to adapter item 2.
		if (info.position < 1) {
		    closeContextMenu();
		    return;
		}

		SytetixMessage message = (SytetixMessage) getListAdapter().getItem(info.position - 1);
		// Timestamp rows, presence rows and composing placeholders get no menu.
		if (message.getOutbound() == SytetixLibraryConstants.OUTBOUND_CHAT_TIMESTAMP || message.getOutbound() == SytetixLibraryConstants.OUTBOUND_CHAT_PRESENCE_RECEIVED
			|| message.getState() == ChatState.COMPOSING) {
		    closeContextMenu();
		    return;
		}

		currentTextContent = message.getContent();
		// State 2 content is replaced with the data-missing text, so that text is what gets
		// copied.
		if (message.getEncryptionState() == 2) {
		    currentTextContent = getString(R.string.data_missing_message);
		}
	    }

	    // Blocks onTouch until onContextMenuClosed.
	    contextMenuUp = true;
	    menu.setHeaderTitle(getString(R.string.operations));

	    MenuInflater inflater = getMenuInflater();
	    inflater.inflate(R.menu.message_context_menu, menu);
	}
    }

    @Override
    public void onContextMenuClosed(Menu menu) {
	contextMenuUp = false;
	super.onContextMenuClosed(menu);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {

	if (item.getItemId() == R.id.menu_copy) {
	    // Copy the string to clipboard
	    ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
	    // Copies the content captured when the menu opened.
	    ClipData clipData = ClipData.newPlainText(CLIPBOARD_TEXT_LABEL, currentTextContent);
	    clipboard.setPrimaryClip(clipData);
	} else if (item.getItemId() == R.id.menu_create_quick_message) {

	    // Empty content changes no quick messages.
	    if (TextUtils.isEmpty(currentTextContent)) {
		return super.onContextItemSelected(item);
	    }

	    // Texts over the limit show the maximum-size dialog instead of being saved.
	    if (currentTextContent.length() > MAXIM_MESSAGE_LENGHT) {
		mHandler.sendMessage(mHandler.obtainMessage(SHOW_MESSAGE_MAX_LENGHT, null));
		return super.onContextItemSelected(item);
	    }

	    // Here is where we add the text to the quick messages...
	    if (!SytetixCoreApp.getUserQuickMessages().contains(currentTextContent)) {
		// Not in the quick messages, so add to the front
		SytetixCoreApp.getUserQuickMessages().add(0, currentTextContent);
		// The whole reordered list goes to the service after the new text is put at the front.
		SytetixCoreApp.getInstance().getCommunicationService().sendQuickMessage(SytetixCoreApp.getUserQuickMessages());
	    } else {
		// It is in the quick messages, so remove it and add to the
		// front again
		SytetixCoreApp.getUserQuickMessages().remove(currentTextContent);
		SytetixCoreApp.getUserQuickMessages().add(0, currentTextContent);
		// An existing entry is moved to the front, so the list keeps one copy of the text.
		SytetixCoreApp.getInstance().getCommunicationService().sendQuickMessage(SytetixCoreApp.getUserQuickMessages());
	    }
	}
	return super.onContextItemSelected(item);
    }

    private void sendChatStateMessage(ChatState chatState) {
	// ACTIVE and PAUSED stop the paused timer and clear isComposingSent; COMPOSING starts a new 30
	// s timer and sets it.
	if (chatState == ChatState.ACTIVE || chatState == ChatState.PAUSED) {
	    cancelScheduledSendPausedChatState();
	} else if (chatState == ChatState.COMPOSING) {
	    scheduleSendPausedChatState();
	}

	// Iterate over the list of Jabber recipient
	for (CharSequence jabberId : chatJabberIds) {
	    // One state message per recipient, so a group of three gets three sends.
	    SytetixCoreApp.getInstance().getCommunicationService().sendChatState(chatState.toString(), jabberId.toString());
	}
    }

    public boolean onTouch(View v, MotionEvent event) {
	// Returns true only to consume moves while zooming; all other touches reach the list so it can
	// scroll and open menus.
	boolean handled = false;

	if (contextMenuUp) {
	    return handled;
	}

	// handle multitouch events
	if ((event.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_MOVE) {
	    // Counting from 0, moves 1, 3, 5 are processed and moves 2, 4, 6 are dropped; while
	    // zooming, dropped moves are still consumed.
	    if (touchCount % 2 != 0) {
		// only every second move event is handled, so pinching in
		// and out makes no problems
		touchCount += 1;
		if (mode == ZOOM) {
		    // Consume the event
		    handled = true;
		}
		return handled;
	    }
	    touchCount += 1;
	}

	switch (event.getAction() & MotionEvent.ACTION_MASK) {

	case MotionEvent.ACTION_DOWN: {
	    // Every gesture starts as a scroll from the first pointer's y.
	    mode = SCROLL;

	    startScrollYPoint = event.getY(0);
	    touchDown = true;
	    break;
	}

	case MotionEvent.ACTION_POINTER_DOWN:
	    touchDown = false;
	    // A second finger closer than 10 px to the first does not start zooming.
	    oldDist = spacing(event);
	    if (oldDist > 10f) {
		startDist = oldDist;
		mode = ZOOM;
	    }

	    break;

	case MotionEvent.ACTION_UP:
	    // Lifting any finger ends the gesture, so a pinch stops when either finger leaves.
	    touchDown = false;
	    mode = NONE;
	    break;

	case MotionEvent.ACTION_POINTER_UP:
	    touchDown = false;
	    mode = NONE;
	    break;

	case MotionEvent.ACTION_MOVE:

	    if (mode == ZOOM) {
		// pinch zooming
		float newDist = spacing(event);

		// Growth of more than 10 px raises the font by one step, capped at the maximum. Example:
		// startDist 200 and newDist 215 give a step up, and 215 becomes the new reference.
		if ((newDist - startDist > 10f)) {
		    int newSize = Math.min(((ChatsEfficientAdapter) getListAdapter()).getTextMessageSize() + SytetixCoreConstants.FONT_SIZE_INCREASE, SytetixCoreConstants.MAX_FONT_SIZE_VALUE);
		    ((ChatsEfficientAdapter) getListAdapter()).setTextMessageSize(newSize);

		    // The list redraws all rows with the new size.
		    runOnUiThread(new Runnable() {
			@Override
			public void run() {
			    ((ChatsEfficientAdapter) getListAdapter()).notifyDataSetInvalidated();
			}
		    });

		    startDist = newDist;
		} else if (Math.abs(newDist - startDist) > 10f) {
		    int newSize = Math.max(((ChatsEfficientAdapter) getListAdapter()).getTextMessageSize() - SytetixCoreConstants.FONT_SIZE_INCREASE, SytetixCoreConstants.MIN_FONT_SIZE_VALUE);
		    ((ChatsEfficientAdapter) getListAdapter()).setTextMessageSize(newSize);
		    runOnUiThread(new Runnable() {
			@Override
			public void run() {
			    ((ChatsEfficientAdapter) getListAdapter()).notifyDataSetInvalidated();
			}
		    });
		    startDist = newDist;
		}

		// Consume the event
		handled = true;
	    } else if (mode == SCROLL) {
		// Upward moves lower the reference. A move more than 10 px down from it ends scroll mode;
		// from 300 up to 280 and back to 295 is 15 px, so mode becomes NONE.
		if (event.getY(0) - startScrollYPoint < 0) {
		    startScrollYPoint = event.getY(0);
		}
		if (event.getY(0) - startScrollYPoint > 10) {
		    mode = NONE;
		}
	    } else if (!touchDown) {
		// No down event was seen, so set the values here if we are
		// still not in a down-move-state
		touchDown = true;

		// A move with no prior down event starts tracking here; several pointers start zooming,
		// one starts scrolling.
		startScrollYPoint = event.getY(0);

		// more than one pointer means zooming
		mode = (event.getPointerCount() != 1) ? ZOOM : SCROLL;
	    }

	}

	return handled;
    }

    private float spacing(MotionEvent event) {
	// Straight-line distance between the first two pointers; points (0,0) and (30,40) give 50.
	float x = event.getX(0) - event.getX(1);
	float y = event.getY(0) - event.getY(1);
	return FloatMath.sqrt(x * x + y * y);
    }

    // Return the percentage of the current text size
    private int getCurrentTextSizePercentage() {
	// Maps 20 font units onto 0 to 100 with integer division; a size 10 above the minimum gives
	// 50, and 7 above gives 35.
	return ((((ChatsEfficientAdapter) getListAdapter()).getTextMessageSize()) - SytetixCoreConstants.MIN_FONT_SIZE_VALUE) * 100 / 20;
    }

    public void onReceiptReceived(SytetixMessage message) {
	Logger.debug(SOURCE, "On receipt received");

	for (SytetixMessage tempMessage : allMessages) {
	    // Uuids are compared ignoring case, only in one-to-one chats, and the loop does not stop,
	    // so every message with that uuid is updated.
	    if (tempMessage.getUuid() != null && tempMessage.getUuid().equalsIgnoreCase(message.getUuid()) && chatJabberIds.size() == 1) {
		tempMessage.setReadTimeStamp(message.getReadTimeStamp());
		tempMessage.setOutbound(message.getOutbound());

		// A receipt from the partner only updates the row. A receipt from any other communicator
		// also ends the sending display: the bar is filled and hidden, the title returns, and the
		// pending count is re-read.
		if (message.getCommunicator().equals(chatJabberIds.get(0))) {
		    tempMessage.setReceiptClient(0);
		    ((ChatsEfficientAdapter) this.getListAdapter()).notifyDataSetChanged();
		} else {
		    ((ChatsEfficientAdapter) this.getListAdapter()).notifyDataSetChanged();

		    progressStatus = 0;
		    pgBar.setProgress(100);
		    pgBar.setVisibility(View.GONE);
		    pgTitle.setVisibility(View.GONE);
		    tvTitle.setVisibility(View.VISIBLE);

		    unsentMessages = 0;
		    setUnsentMessages();

		    // The scroll is posted so it runs after the list applies the change.
		    runOnUiThread(new Runnable() {
			public void run() {
			    if (isLastListItemDisplayed) {
				scrollToDown();
			    }
			}
		    });
		}
	    }
	}
    }

    public void onReadReceiptReceived(SytetixMessage message) {
	Logger.debug(SOURCE, "On read receipt received ");

	for (SytetixMessage tempMessage : allMessages) {
	    if (tempMessage.getUuid() != null && tempMessage.getUuid().equalsIgnoreCase(message.getUuid()) && chatJabberIds.size() == 1) {
		// Only the partner's read receipt marks the row; the loop stops at the first match.
		if (message.getCommunicator().equals(chatJabberIds.get(0))) {
		    tempMessage.setReadTimeStamp(message.getReadTimeStamp());
		    tempMessage.setOutbound(SytetixLibraryConstants.OUTBOUND_CHAT_READ_RECEIPT_RECEIVED);
		    ((ChatsEfficientAdapter) this.getListAdapter()).notifyDataSetChanged();
		    break;
		}
	    }
	}

    }

    private void setUnreadMessagesBar() {
	// One-to-one chats mark rows read, which then recounts unread; groups only recount.
	if (chatJabberIds.size() == 1) {
	    markMessageAsRead(chatJabberIds.get(0).toString());
	} else {
	    setUnreadMessages();
	}
    }

    // Get all the unsent messages for the chat
    private void setUnsentMessages() {
	// Only one-to-one chats count pending messages; the partner id is the only query argument.
	if (chatJabberIds.size() == 1) {
	    unsentMessages = 0;

	    Thread thread = new Thread(new Runnable() {
		public void run() {
		    Cursor cursor = null;
		    try {
			cursor = getContentResolver().query(SytetixColumns.UserMessageColumns.CONTENT_URI_NOT_DELIVERED_MESSAGE_COUNTER, null, null,
				new String[] { chatJabberIds.get(0).toString() }, null);
			if (cursor != null) {
			    // The pending count is the number of rows returned.
			    unsentMessages = cursor.getCount();
			}
		    } catch (Exception e) {
			Logger.exception(SOURCE, e);
		    } finally {
			DbUtilHelper.closeCursor(cursor);
		    }

		    if (unsentMessages > 0) {
			runOnUiThread(new Runnable() {
			    public void run() {
				// Display the progress bar
				if (!pgBar.isShown()) {
				    // If the bar is not already showing, it starts at 80%, matching where the send
				    // animation stops.
				    pgBar.setVisibility(View.VISIBLE);
				    pgBar.setProgress(80);
				    tvTitle.setVisibility(View.GONE);
				    pgTitle.setVisibility(View.VISIBLE);
				    pgTitle.setText(String.format(getResources().getString(R.string.sending_messages), unsentMessages));
				}
			    }
			});
		    }

		}
	    });

	    thread.start();
	}
    }

    private void setUnreadMessages() {
	Thread thread = new Thread(new Runnable() {
	    public void run() {
		// Display the unread messages number
		Cursor cursor = null;
		try {
		    // The provider returns the count in the first column of its first row.
		    cursor = getContentResolver().query(SytetixColumns.UserMessageColumns.CONTENT_URI_UNREAD_MESSAGE_COUNTER, null, null, null, null);
		    if (cursor != null && cursor.getCount() > 0) {
			cursor.moveToFirst();
			unreadMessagesCount = cursor.getInt(0);
		    }
		} catch (Exception e) {
		    Logger.exception(SOURCE, e);
		} finally {
		    DbUtilHelper.closeCursor(cursor);
		}

		if (unreadMessagesCount >= 0) {
		    runOnUiThread(new Runnable() {
			public void run() {
			    String textNumberString;
			    // Label rule: 0 gives the plain text, 1 to 99 add the number in brackets, 100 or
			    // more add "(99+)", so 150 shows as 99+.
			    if (unreadMessagesCount == 0) {
				textNumberString = getString(R.string.text);
			    } else {
				if (unreadMessagesCount < 100) {
				    textNumberString = getString(R.string.text) + " (" + unreadMessagesCount + ")";
				} else {
				    textNumberString = getString(R.string.text) + " (99+)";
				}
			    }

			    btMessageCounter.setText(textNumberString);

			}
		    });

		}
	    }
	});
	thread.start();

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	// See which child activity is calling us back.
	if (requestCode == SytetixCoreConstants.REQUEST_GET_QUICK_MESSAGE && resultCode == RESULT_OK) {
	    // Paste what came from the quick messages to the chat window
	    String quickMessage = data.getStringExtra("sytetixExtraGetQuickMessage");
	    chatInput.setText(quickMessage);
	    final InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
	    // Display the keyboard
	    inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
	    chatInput.requestFocus();
	    shouldDisplayDraft = false;

	} else if (requestCode == SytetixCoreConstants.REQUEST_FORWARD_MESSAGE && resultCode == RESULT_OK) {

	    @SuppressWarnings("unchecked")
	    ArrayList<CharSequence> jabberIds = data
		    .getCharSequenceArrayListExtra("sytetixMyChatIds");
	    String localGroupKey = data.getStringExtra("sytetixMyMessageKey");

	    String messageToForward = data.getStringExtra("sytetixExtraMessage");
	    forwardMessage(jabberIds, localGroupKey, messageToForward);
	    Toast.makeText(this, getString(R.string.message_forwarded), Toast.LENGTH_LONG).show();
	    shouldDisplayDraft = false;
	}

	// Moves the cursor to the end after any result, including a cancelled one.
	chatInput.setSelection(chatInput.getText().length());

	super.onActivityResult(requestCode, resultCode, data);
    }

    private void markMessageAsRead(final String jabberId) {

	Thread thread = new Thread(new Runnable() {
	    public void run() {
		final ContentValues values = new ContentValues();
		// Rows of this thread whose read column is 1 are set to 0, and the unread count is then
		// refreshed from another worker thread.
		values.put("read", 0);

		getContentResolver().update(SytetixColumns.UserMessageColumns.CONTENT_URI, values, "chatThreadId = ? and read = ? ",
			new String[] { jabberId, String.valueOf(1) });

		setUnreadMessages();
	    }
	});
	thread.start();

    }

    public void onFavoritesReceived() {
	// Posted so the label changes on the thread that owns the views.
	mHandler.post(new Runnable() {
	    public void run() {
		updateFavoritesUI();
	    }
	});
    }

    private void updateFavoritesUI() {
	String[] favoritesArray = SytetixCoreApp.getInstance().getCommunicationService().getFavorites();

	// With no favorites list the label is left as it is; ids are compared ignoring case.
	if (favoritesArray != null) {
	    final String chatJid = chatJabberIds.get(0).toString();
	    boolean isFavorite = false;

	    for (int i = 0; i < favoritesArray.length; i++) {
		if (chatJid.equalsIgnoreCase(favoritesArray[i])) {
		    isFavorite = true;
		    break;
		}

	    }
	    if (isFavorite) {
		btAddToFavorites.setText(getResources().getString(R.string.remove_favorites));
	    } else {
		btAddToFavorites.setText(getResources().getString(R.string.add_favorites));
	    }
	}

    }

    public void addPresenceMessage() {
	SytetixMessage message = new SytetixMessage();

	message.setMessageTimeStamp(SytetixCoreApp.getDeviceCurrentDate());
	message.setOutbound(SytetixLibraryConstants.OUTBOUND_CHAT_PRESENCE_RECEIVED);

	String presenceMessage;
	// Busy users get their own format; every other presence uses the shared online/offline format,
	// both filled with the name and the presence text.
	if (userDetail.getPresence() == SytetixPresence.BUSY.getPresenceId()) {
	    presenceMessage = String.format(getString(R.string.presence_message_busy), userDetail.getDisplayName(),
		    Helper.getPresenceStringByPresenceID(userDetail.getPresence(), getApplicationContext()));

	} else {

	    presenceMessage = String.format(getString(R.string.presence_message_online_offline), userDetail.getDisplayName(),
		    Helper.getPresenceStringByPresenceID(userDetail.getPresence(), getApplicationContext()));

	}
	message.setContent(presenceMessage);
	message.setUuid(String.valueOf(System.currentTimeMillis()));

	// Presence rows go only into the shown list, not the cache, so they do not come back after the
	// screen is rebuilt from the cache.
	allMessages.add(message);

	((ChatsEfficientAdapter) this.getListAdapter()).notifyDataSetChanged();
	if (isLastListItemDisplayed) {
	    scrollToDown();
	}

	// The adapter is not empty at this point, so Clear becomes usable.
	if (!getListAdapter().isEmpty()) {
	    btClear.setEnabled(true);
	}
    }

    public void processPingCommand(String command) {
	// Splits on single spaces; a numeric second token is the interval in seconds, anything else is
	// part of the text.
	String[] commandParameters = command.split(" ");

	StringBuilder message = new StringBuilder("");

	int messageParameterPosition = 1;
	long pingInterval = 1000; // Default ping interval is one second
	if (commandParameters.length == 1) {

	    message.append(getResources().getString(R.string.default_ping_command_message));
	} else if (commandParameters.length > 1) {

	    try {
		// Example: "/ping 5 hello" gives 5000 ms and text "hello ", so each tick sends "hello  1",
		// "hello  2" and so on.
		pingInterval = Integer.parseInt(commandParameters[1]) * 1000;

		messageParameterPosition = 2;
	    } catch (NumberFormatException e) {
		// nothing to do here
	    }
	}

	// "/ping hi" fails the number parse, keeps 1000 ms and starts the text at "hi".
	for (int x = messageParameterPosition; x < commandParameters.length; x++) {
	    message.append(commandParameters[x] + " ");
	}

	// "/ping 3" has no words after the number, so the default text is sent every 3000 ms.
	if (message.length() == 0) {
	    message.append(getResources().getString(R.string.default_ping_command_message));
	}

	// One timer runs every ping of this screen and is cancelled in onDestroy.
	if (pingTimer == null) {
	    pingTimer = new Timer();
	}
	// The first ping runs at once. Each further "/ping" adds another task to the same timer, and
	// all run until onDestroy.
	pingTimer.schedule(new PingTimerTask(message.toString()), 0, pingInterval);
    }

    public void onMessageReceived(SytetixMessage message) {
	showQuickResponse = false;

	// Check if the message is from the current user we are chatting with
	if (chatJabberIds.get(0).equals(message.getCommunicator()) && chatJabberIds.size() == 1) {
	    final ChatState chatState = message.getState();

	    // A message from the partner cancels the pending cleanup; a new COMPOSING state starts a
	    // fresh 40 s timer.
	    cancelReceivedPausedChatState();
	    if (chatState != null && chatState.equals(ChatState.COMPOSING)) {
		scheduleRemoveChatState();
	    }

	    // A null state marks a real message, which makes Clear usable.
	    if (chatState == null) {
		// receive message
		btClear.setEnabled(true);
	    }
	    // Chat-state messages are added as rows too, which is how the "typing" row appears.
	    allMessages.add(message);

	    ((ChatsEfficientAdapter) this.getListAdapter()).notifyDataSetChanged();

	    if (isLastListItemDisplayed) {
		scrollToDown();
	    }

	    // Messages arriving while paused get no read receipt here; onResume and onPause mark them
	    // read later.
	    if (!isOnPause) {
		// If the chat box is in foreground send read receipt
		SytetixCoreApp.getInstance().getCommunicationService().sendReadReceiptForMessage(message.getCommunicator(), message.getUuid());
	    }

	} else {
	    // We need here an increment of 1 to the Text button
	    if (message.getState() == null) {
		// Only real messages, those with no chat state, raise the counter, using the same 99+ rule
		// as setUnreadMessages.
		unreadMessagesCount++;
		String textNumberString;
		if (unreadMessagesCount < 100) {
		    textNumberString = getString(R.string.text) + " (" + unreadMessagesCount + ")";
		} else {
		    textNumberString = getString(R.string.text) + " (99+)";
		}
		btMessageCounter.setText(textNumberString);
	    }

	}

    }

    private class PingTimerTask extends TimerTask {
	String message;
	/**
	 * Per-task counter appended to each ping, starting at 1.
	 */
	int counter;

	PingTimerTask(String pingMessage) {
	    this.message = pingMessage;
	    this.counter = 0;
	}

	@Override
	public void run() {
	    counter++;

	    runOnUiThread(new Runnable() {
		@Override
		public void run() {
		    // Posted to the UI thread because sendChatMessage starts an AsyncTask and touches
		    // views.
		    if (!sendChatMessage(message + " " + counter)) {
			sendChatStateMessage(ChatState.ACTIVE);
		    }
		}
	    });

	}
    }

    private void showKeyboard() {
	// Changes the window's soft-input mode rather than calling the input method directly.
	getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
    }

    // Remove the quick response from the chat list
    public void closeQuickResponseFromChatScreen() {
	((ArrayListMessages) this.allMessages).removeQuickResponseMessage();
	((ChatsEfficientAdapter) this.getListAdapter()).notifyDataSetChanged();
    }

    /**
     * The cached copy is looked up by chatThreadId, the key it is filled under.
     */
    public void closeQuickResponse() {
	// Removes the quick-response row from the shown list and from the cached list under
	// chatThreadId.
	closeQuickResponseFromChatScreen();
	((ArrayListMessages) SytetixCoreApp.getUserMessagesWithoutOutbound(SytetixLibraryConstants.OUTBOUND_CHAT_PRESENCE_RECEIVED).get(chatThreadId))
		.removeQuickResponseMessage();
    }

    public void afterTextChanged(Editable s) {
	// Typing into an empty input removes the quick-response row when the list says it should go;
	// emptying the input puts it back and scrolls if the user was at the bottom.
	if (showQuickResponse == false && s.length() > 0
		&& ((ArrayListMessages) allMessages).needRemoveQuickResponseMessage() == true) {
	    showQuickResponse = true;
	    closeQuickResponseFromChatScreen();
	} else if (s.length() == 0 && showQuickResponse == true) {
	    showQuickResponse = false;
	    ((ArrayListMessages) allMessages).addQuickResponseMessage();
	    ((ChatsEfficientAdapter) this.getListAdapter()).notifyDataSetChanged();

	    if (isLastListItemDisplayed) {
		scrollToDown();
	    }
	}

	if (shouldConsiderTextChanges) {
	    // Emptying the input after composing sends ACTIVE; a programmatic clear just resets the
	    // flag.
	    if (isComposingSent && s.length() == 0) {
		sendChatStateMessage(ChatState.ACTIVE);
	    }
	} else {
	    shouldConsiderTextChanges = true;
	}

	// Send is enabled exactly when the input holds text.
	if (chatInput.getText().length() > 0) {
	    btSend.setEnabled(true);
	} else {
	    btSend.setEnabled(false);
	}

    }

    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	// Nothing to do here

    }

    public void onTextChanged(CharSequence s, int start, int before, int count) {
	// The first keystroke sends COMPOSING, which starts the timer; each later one restarts the 30
	// s countdown to PAUSED.
	if (shouldConsiderTextChanges) {
	    if (!isComposingSent) {
		sendChatStateMessage(ChatState.COMPOSING);
	    } else {
		scheduleSendPausedChatState();
	    }
	}
    }

    private void scheduleSendPausedChatState() {
	// A Timer cannot be reused after cancel, so a new one is built for every reschedule.
	if (sendPauseChatStateTimer != null) {

	    sendPauseChatStateTimer.cancel();
	    sendPauseChatStateTimer.purge();
	}
	isComposingSent = true;
	sendPauseChatStateTimer = new Timer();
	sendPauseChatStateTimer.schedule(new TimerTask() {
	    @Override
	    public void run() {
		// Runs on the timer's thread and sends PAUSED from there.
		isComposingSent = false;
		sendChatStateMessage(ChatState.PAUSED);
	    }
	}, PAUSED_CHAT_STATE_TIMER);
    }

    private void cancelScheduledSendPausedChatState() {
	if (sendPauseChatStateTimer != null) {
	    sendPauseChatStateTimer.cancel();
	    sendPauseChatStateTimer.purge();
	}
	// Cleared even when no timer was set, so the next keystroke sends COMPOSING again.
	isComposingSent = false;
    }

    private void scheduleRemoveChatState() {
	// Only one cleanup timer is pending at a time.
	cancelReceivedPausedChatState();
	receivePauseChatStateTimer = new Timer();
	receivePauseChatStateTimer.schedule(new TimerTask() {
	    @Override
	    public void run() {
		// The removal and refresh run on the UI thread because the adapter shows this list.
		runOnUiThread(new Runnable() {
		    @Override
		    public void run() {
			((ArrayListMessages) allMessages).removeComposingStates();
			((ChatsEfficientAdapter) ChatActivity.this.getListAdapter()).notifyDataSetChanged();
		    }
		});
	    }
	}, PAUSED_CHAT_STATE_TIMER + 10000);
    }

    private void cancelReceivedPausedChatState() {
	if (receivePauseChatStateTimer != null) {
	    receivePauseChatStateTimer.cancel();
	    receivePauseChatStateTimer.purge();
	    // Nulled so a second cancel, as in onDestroy, does nothing.
	    receivePauseChatStateTimer = null;
	}
    }

    private void unsubscribeFromUser(String jid) {
	// If the user is a favorite, we don't unsubscribe
	String[] favorites = SytetixCoreApp.getInstance().getCommunicationService().getFavorites();
	// When the favorites list is null, nothing is unsubscribed.
	if (favorites != null) {
	    for (int i = 0; i < favorites.length; i++) {
		if (jid.equalsIgnoreCase(favorites[i])) {
		    return;
		}
	    }

	    Cursor cursor = null;
	    try {
		// Any stored text for this user keeps the subscription.
		cursor = getContentResolver().query(SytetixColumns.UserMessageColumns.CONTENT_URI_TEXT_FOR_USER, null, "communicator = ? ",
			new String[] { jid }, null);
		if (cursor != null && cursor.getCount() > 0) {
		    return;
		}
	    } finally {
		DbUtilHelper.closeCursor(cursor);
	    }

	    SytetixCoreApp.getInstance().getCommunicationService().unsubscribeFromUser(jid);
	}
    }

    public String getCommunicatorJabberId() {
	String communicator;
	for (SytetixMessage allMessage : this.allMessages) {
	    // Skips timestamp and system-message rows and returns the first other communicator, or ""
	    // when none is found.
	    if (allMessage.getOutbound() != SytetixLibraryConstants.OUTBOUND_CHAT_TIMESTAMP
		    && allMessage.getOutbound() != SytetixLibraryConstants.OUTBOUND_SYSTEM_MESSAGE_RECEIVED) {
		communicator = allMessage.getCommunicator();
		return communicator;
	    }
	}
	communicator = "";
	return communicator;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
	// Runs only for changes the activity declares it handles; otherwise the activity is recreated
	// and the list returns through onRetainNonConfigurationInstance.
	super.onConfigurationChanged(newConfig);

	if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
	    WindowManager.LayoutParams attrs = getWindow().getAttributes();
	    attrs.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
	    getWindow().setAttributes(attrs);
	    getListView().setStackFromBottom(true);

	} else {
	    WindowManager.LayoutParams attrs = getWindow().getAttributes();
	    // Portrait removes full screen and stacks the list from the top again.
	    attrs.flags &= ~WindowManager.LayoutParams.FLAG_FULLSCREEN;
	    getWindow().setAttributes(attrs);
	    getListView().setStackFromBottom(false);

	}
	findViewById(R.id.main).invalidate();

	// A pending rotate dialog is dismissed and the forward screen is started with forwardIntent.
	if (pleaseRotateDialog != null && pleaseRotateDialog.isShowing()) {
	    pleaseRotateDialog.dismiss();
	    pleaseRotateDialog = null;
	    startActivityForResult(forwardIntent, SytetixCoreConstants.REQUEST_FORWARD_MESSAGE);
	}

	// Rebuilds the header for the new orientation and chat type.
	setButtonsVisibility();

	if (isLastListItemDisplayed) {
	    scrollToDown();
	}

    }

    private void serverUpdateIsFavorite() {
	final String removedUserId = chatJabberIds.get(0).toString();

	// Sends the update with false and the first id, then refreshes the label; onFavoritesReceived
	// refreshes it again when the server answers.
	SytetixCoreApp.getInstance().getCommunicationService().sendFavorites(false, removedUserId);
	updateFavoritesUI();
    }

    @Override
    protected void onNewIntent(Intent newIntent) {
	super.onNewIntent(newIntent);
	// Later getIntent calls, including those in loadChatData, read the new intent.
	setIntent(newIntent);

	String oldGroupKey = groupKey;
	groupKey = getIntent().getStringExtra("sytetixMyMessageKey");
	// The first intent seen here, or a different key ignoring case, drops the list so loadChatData
	// rebuilds it from the cache.
	if (oldGroupKey == null || !groupKey.equalsIgnoreCase(oldGroupKey)) {
	    this.allMessages = null;
	}

	// The retained instance is not used on this path; the same group keeps its current list but
	// gets a new adapter and header state.
	loadChatData(false);

    }

    @Override
    public void onPhotoChanged(String url) {
	// nothing to do

    }

    @Override
    protected Dialog onCreateDialog(int id, Bundle args) {
	Dialog dialog;
	// Ids without a dialog return null. Managed dialogs are built once per id, so the full-queue
	// message keeps the title read the first time.
	switch (id) {
	case SHOW_GROUP_MESSAGE_OFFLINE_DIALOG:
	    dialog = createOfflineMessageDialog();
	    break;
	case SHOW_MESSAGE_FULL_QUEUE_DIALOG:
	    dialog = createFullMessageQueueDialog();
	    break;
	case SHOW_MESSAGE_MAX_LENGHT_DIALOG:
	    dialog = createMaxMessageLenghtDialog();
	    break;
	default:
	    dialog = null;
	}

	return dialog;

    }

    private Dialog createOfflineMessageDialog() {
	return new AlertDialog.Builder(ChatActivity.this)
		.setMessage(String.format(getString(R.string.multiple_message_in_offline_mode), getString(R.string.app_name)))
		.setTitle(getString(R.string.no_connection)).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

		    public void onClick(DialogInterface dialog, int whichButton) {
			dialog.cancel();

		    }
		}).create();

    }

    private Dialog createFullMessageQueueDialog() {
	// The message names the current chat title.
	return new AlertDialog.Builder(ChatActivity.this).setMessage(String.format(getString(R.string.chat_message_full_queue_error_message),
		tvTitle.getText())).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

	    public void onClick(DialogInterface dialog, int whichButton) {
		dialog.cancel();

	    }
	}).create();

    }

    private Dialog createMaxMessageLenghtDialog() {
	return new AlertDialog.Builder(ChatActivity.this).setMessage(getString(R.string.chat_message_maximum_size))
		.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

		    public void onClick(DialogInterface dialog, int whichButton) {
			dialog.cancel();
		    }
		}).setCancelable(false).create();

    }

    public void onShowSoftKeyboard() {
	currentKeyboardExpanded = true;

	// Opening the keyboard over existing text sends COMPOSING once, unless it is already pending.
	if (!isComposingSent && allMessages.size() >= 0 && chatInput.getText().length() > 0) {
	    sendChatStateMessage(ChatState.COMPOSING);
	}

	if (isLastListItemDisplayed) {
	    scrollToDown();
	}
    }

    public void onHideSoftKeyboard() {
	currentKeyboardExpanded = false;

	// Hiding the keyboard while composing sends ACTIVE.
	if (isComposingSent) {
	    sendChatStateMessage(ChatState.ACTIVE);
	}
    }

    public void onClick(View v) {
	final int viewId = v.getId();
	if (viewId == R.id.button_call) {
	    callButtonPressed();
	} else if (viewId == R.id.linear_layout_text) {
	    messageCounterButtonPressed();
	} else if (viewId == R.id.button_callback) {
	    try {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setData(Uri.parse((String) v.getTag()));
		startActivity(intent);
	    } catch (ActivityNotFoundException e) {
		Logger.exception(SOURCE, e);
	    }
	}
    }

    /**
     * Empty hook; subclasses start calls here.
     */
    protected void callButtonPressed() {
	// virtual method

    }

    protected void messageCounterButtonPressed() {
	// The counter button leaves the chat, returning to the previous screen.
	this.finish();
    }

    public void onScrollStateChanged(AbsListView view, int scrollState) {
	isUserScrolling = true;
    }

    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
	switch (view.getId()) {
	case android.R.id.list:
	    final int lastItem = firstVisibleItem + visibleItemCount;
	    // The header counts as a row; first 5, visible 10 and total 15 means the last row is
	    // shown.
	    isLastListItemDisplayed = (lastItem == totalItemCount);
	    break;
	default:
	    break;
	}
    }

    public void onAlarmDecryption(String id, HashMap<String, String> decryptedMap) {

    }

    /**
     * Called off the UI thread, so the quick-response check and the list refresh are posted. Only
     * the newest message is checked for a quick-response prompt.
     */
    public void onMessageDecryption(String id, HashMap<String, String> decryptedMap) {
	for (final SytetixMessage message : allMessages) {
	    // Uuids are matched exactly here, unlike receipts, which ignore case; only the first match
	    // is handled.
	    if (!TextUtils.isEmpty(message.getUuid()) && message.getUuid().contentEquals(id)) {
		runOnUiThread(new Runnable() {

		    @Override
		    public void run() {
			// Only the newest message can add a quick-response row once it is readable.
			if (allMessages.indexOf(message) == allMessages.size() - 1) {
			    checkForQuickResponse(message);
			}
			((ChatsEfficientAdapter) getListAdapter()).notifyDataSetChanged();
			// Auto-scroll stops once the user has scrolled at all.
			if (!isUserScrolling && isLastListItemDisplayed) {
			    scrollToDown();
			}
		    }
		});
		break;
	    }
	}

    }

    public void connected() {
	// After the service reconnects, messages still in state 0 are queued again.
	this.decryptMessages();
    }

    private void decryptMessages() {
	// Nothing is queued without a decryption manager; each state-0 message goes in under its uuid
	// with its cipher text.
	if (isDecryptionNeeded(this.allMessages) && SytetixCoreApp.getBeanDecryptionManager() != null) {
	    for (SytetixMessage message : allMessages) {
		if (message.getEncryptionState() == 0) {
		    SytetixCoreApp.getBeanDecryptionManager().addMessageForDecryption(message.getUuid(), message.getCipherText());
		}
	    }
	}
    }

    private class ReadAndDecryptDraftTask extends AsyncTask<Void, Void, String> {

	@Override
	protected String doInBackground(Void... params) {
	    String threadId = null;
	    String draftMessage = null;
	    // One-to-one drafts are stored under the partner's id and group drafts under chatThreadId;
	    // an empty id list leaves the thread id null.
	    if (chatJabberIds.size() == 1) {
		threadId = chatJabberIds.get(0).toString();
	    } else if (chatJabberIds.size() > 1) {
		threadId = chatThreadId;
	    }

	    String cipherText = getEncryptedDraftForThreadId(threadId);

	    String password = SytetixCoreApp.getInstance().getCommunicationService().getPassword();
	    // With no stored draft or no password the input is left unchanged.
	    if (!TextUtils.isEmpty(cipherText) && !TextUtils.isEmpty(password)) {
		draftMessage = Crypto.decryptStringUsingPbkdf2(cipherText, password);
	    }
	    return draftMessage;

	}

	@Override
	protected void onPostExecute(String result) {
	    super.onPostExecute(result);
	    // A non-empty draft replaces the input and puts the cursor at its end.
	    if (!TextUtils.isEmpty(result)) {
		chatInput.setText(result);
		chatInput.setSelection(result.length());
	    }
	}
    }

    private class EncryptAndSaveDraftTask extends AsyncTask<String, Void, Void> {

	@Override
	protected Void doInBackground(String... params) {
	    // Exactly one argument, the input text, is expected.
	    if (params == null || params.length < 1) {
		throw new RuntimeException("Invalid input");
	    }

	    if (SytetixCoreApp.getInstance().getCommunicationService() != null) {
		String password = SytetixCoreApp.getInstance().getCommunicationService().getPassword();

		// With no service or password, nothing is saved.
		if (!TextUtils.isEmpty(password)) {
		    String cipherText = Crypto.encrypt(params[0], password);
		    String threadId = null;
		    if (chatJabberIds.size() == 1) {
			threadId = chatJabberIds.get(0).toString();
		    } else if (chatJabberIds.size() > 1) {
			threadId = chatThreadId;
		    }

		    String existingCipherText = ChatActivity.this.getEncryptedDraftForThreadId(threadId);
		    ContentValues values = new ContentValues();
		    values.put("draftContent", cipherText);
		    values.put("chatThreadId", threadId);

		    // An existing non-empty draft is updated in place; otherwise a new row is inserted.
		    if (!TextUtils.isEmpty(existingCipherText)) {
			getContentResolver().update(SytetixColumns.DraftMessageColumns.CONTENT_URI, values, "chatThreadId=?",
				new String[] { threadId });
		    } else {
			getContentResolver().insert(SytetixColumns.DraftMessageColumns.CONTENT_URI, values);
		    }

		}
	    }
	    return null;
	}

    }

    private String getEncryptedDraftForThreadId(String threadId) {
	String draft = null;
	Cursor cursor = null;
	try {
	    cursor = getContentResolver().query(SytetixColumns.DraftMessageColumns.CONTENT_URI, null, "chatThreadId=?",
		    new String[] { threadId }, null);
	    // Returns the first row's draft or null when there is none.
	    if (cursor.moveToFirst()) {
		draft = cursor.getString(cursor.getColumnIndex("draftContent"));
	    }

	} finally {
	    if (cursor != null) {
		cursor.close();
	    }
	}

	return draft;
    }

    private class ChangeObserver extends ContentObserver {

	public ChangeObserver() {
	    // The Handler binds to the constructing thread's looper; this observer is built in
	    // onPostExecute on the UI thread, so onChange runs there.
	    super(new Handler());

	}

	@Override
	public void onChange(boolean selfChange) {
	    // Re-reads the user with ADD_PRESENCE so a presence change adds a row to the chat.
	    new ReadUserInformationAsyncTask().execute(chatJabberIds.get(0).toString(), ADD_PRESENCE);

	}

    }

    private class ReadUserInformationAsyncTask extends AsyncTask<String, Integer, Cursor> {

	private String shouldDisplayPresenceFlag;

	@Override
	protected Cursor doInBackground(String... params) {
	    StringBuilder whereClause = new StringBuilder();
	    // params[0] is the user id and params[1] chooses whether a presence change adds a row.
	    shouldDisplayPresenceFlag = params[1];
	    if (params.length > 0) {
		whereClause.append("jabberId").append("= ? ");

	    }
	    Cursor cursor = null;
	    try {
		// A failed query is logged and yields a null cursor, which onPostExecute treats like no
		// user found.
		cursor = getContentResolver().query(SytetixColumns.UsersColumns.CONTENT_URI_USER_DETAIL, USERS_PROJECTION_IN_CHAT,
			whereClause.toString(), new String[] { params[0] }, null);
	    } catch (Exception e) {
		Logger.exception(SOURCE, e);
	    }

	    return cursor;
	}

	@Override
	protected void onProgressUpdate(Integer... values) {
	}

	@Override
	protected void onPostExecute(Cursor cursor) {
	    if (cursor != null) {
		try {
		    // Only the first row is read, on the UI thread, and the cursor is closed afterwards.
		    if (cursor.moveToFirst()) {
			userDetail = DBUtils.readSytetixUser(cursor);
			clientSupportsVoIP = Boolean.parseBoolean(cursor.getString(cursor.getColumnIndex("voip")));
		    }
		} finally {
		    DbUtilHelper.closeCursor(cursor);

		}
	    }

	    if (userDetail != null) {
		// The observer watches only this user's row and is registered once.
		if (changeObserver == null) {
		    changeObserver = new ChangeObserver();
		    getContentResolver().registerContentObserver(
			    ContentUris.withAppendedId(SytetixColumns.UsersColumns.CONTENT_URI, userDetail.getId()), false, changeObserver);
		}

		final int serviceState = SytetixCoreApp.getInstance().getCommunicationService().getServiceState();
		// A presence row is added only for a change-triggered read, with a known earlier presence
		// that differs, while logged in; a move from 1 to 2 seen by the observer adds one.
		if (ADD_PRESENCE.equals(shouldDisplayPresenceFlag) && previousPresence != userDetail.getPresence() && previousPresence != -1
			&& SytetixEventAuthentication.LOGIN_SUCCESSFUL == serviceState) {
		    addPresenceMessage();
		}

		previousPresence = userDetail.getPresence();
		// remove the composing message when the user is offline
		if (previousPresence == SytetixPresence.OFFLINE.getPresenceId()) {
		    ((ArrayListMessages) allMessages).removeChatStateMessage();
		}

		if (chatJabberIds.size() == 1) {
		    // The title switches to the provider's display name once it is known.
		    mHandler.post(new Runnable() {
			public void run() {
			    tvTitle.setText(userDetail.getDisplayName());
			}
		    });
		}

		// The subclass hook runs again now that userDetail and the voip flag are set.
		setupActionButtons();

	    } else {
		// While the user is missing and no observer exists yet, the lookup is retried every 200 ms
		// until it succeeds.
		if (changeObserver == null) {
		    mHandler.postDelayed(new Runnable() {

			@Override
			public void run() {
			    new ReadUserInformationAsyncTask().execute(chatJabberIds.get(0).toString(), ADD_PRESENCE_NOT);
			}
		    }, 200);

		}

	    }

	}
    }

    public void onMessageWaitReceived(SytetixMessage message) {
	// A full-queue notice for this chat's partner shows the dialog; notices for other users and
	// for group or system chats are ignored.
	if (chatJabberIds.size() == 1 && !isSystemMessage) {
	    if (chatJabberIds.get(0).toString().equals(message.getCommunicator())) {
		mHandler.sendMessage(mHandler.obtainMessage(SHOW_MESSAGE_FULL_QUEUE_MODE, null));
	    }
	}

    }

    private void checkForQuickResponse(SytetixMessage message) {
	// A received, already readable message ending in "?" adds the quick-response row; "Are you
	// free?" qualifies, "Free now." does not.
	if (message.getOutbound() == SytetixLibraryConstants.OUTBOUND_CHAT_RECEIVED && message.getEncryptionState() == 1
		&& message.getContent().endsWith("?")) {
	    showQuickResponse = false;
	    ((ArrayListMessages) allMessages).addQuickResponseMessage();
	}
    }

    static class ChatHandler extends Handler {
	/**
	 * A weak reference, so pending messages do not keep a finished activity; messages arriving
	 * after it is collected are dropped.
	 */
	private final WeakReference<ChatActivity> parent;

	ChatHandler(ChatActivity activity) {
	    parent = new WeakReference<ChatActivity>(activity);
	}

	@Override
	public void handleMessage(Message msg) {
	    ChatActivity target = parent.get();
	    if (target != null) {
		// Codes posted from worker or timer threads end up here on the UI thread, where showDialog
		// may be called.
		switch (msg.what) {
		case SHOW_GROUP_MESSAGE_OFFLINE_MODE:
		    target.showDialog(SHOW_GROUP_MESSAGE_OFFLINE_DIALOG, null);
		    break;
		case SHOW_MESSAGE_FULL_QUEUE_MODE:
		    target.showDialog(SHOW_MESSAGE_FULL_QUEUE_DIALOG, null);
		    break;
		case SHOW_MESSAGE_MAX_LENGHT:
		    target.showDialog(SHOW_MESSAGE_MAX_LENGHT_DIALOG, null);
		    break;
		}
	    }
	}
    }

}
