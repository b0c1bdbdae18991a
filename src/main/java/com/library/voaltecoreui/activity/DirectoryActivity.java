/*
 * Shows a cursor-backed directory of users that the user can scope to their own unit, to favorites
 * or to another picked unit, and can filter through an in-screen search bar. onCreate reads the
 * launch extras and setupUi picks the starting unit from shared preferences. The segmented tabs,
 * the unit picker's result and requestUnitSelection then change the shared `unit` field and
 * re-initialise the adapter. Another unit loads asynchronously: the screen is locked behind a
 * loading panel until unitRequestReceiver reports success or failure. Typed searches of three or
 * more characters are debounced and sent to the communication service, and replies arrive through
 * onSearchResponseReceived. Tapping a row opens a chat, starts a call, offers a transfer or builds
 * a group selection, depending on the extras the screen was opened with.
 */
package com.library.voaltecoreui.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.RemoteException;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.library.voaltecoreui.R;
import com.library.voaltecoreui.adapters.UsersCursorAdapter;
import com.library.voaltecoreui.app.SytetixCoreApp;
import com.library.voaltecoreui.app.SytetixCoreConstants;
import com.library.voaltecoreui.app.SytetixCoreSharedPreferences;
import com.library.voaltecoreui.app.SytetixOneAppEventListener;
import com.library.voaltecoreui.app.SytetixOneAppEventManager;
import com.library.voaltecoreui.bean.SelectedItem;
import com.library.voaltecoreui.bean.UserUnit;
import com.library.voaltecoreui.listeners.SearchResponseListener;
import com.library.voaltecoreui.receivers.SearchResponseReceived;
import com.library.voaltecoreui.ui.DirectorySegmentedRadioGroup;
import com.library.voaltecoreui.util.ArrayListMessages;
import com.library.voaltecoreui.util.Helper;
import com.sytetix.library.SytetixLibraryConstants;
import com.sytetix.library.events.SytetixEvent;
import com.sytetix.library.events.SytetixEventUIFlow;
import com.sytetix.library.logging.Logger;
import com.sytetix.library.providers.columns.SytetixColumns;
import com.sytetix.service.communication.framework.http.HttpResponseCode;
import com.sytetix.service.newpersistence.DbUtilHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Timer;
import java.util.TimerTask;

/**
 * The activity is its own item-click, text-change, search-response and scroll listener, so those
 * callbacks all act on the fields below.
 */
public class DirectoryActivity extends BaseListActivity implements
		AdapterView.OnItemClickListener, TextWatcher, SearchResponseListener,
		AbsListView.OnScrollListener{
	
	/**
	 * Sentinel unit name that marks the favorites tab, both in `unit` and in the
	 * "sytetixMySelectedUnit" preference. It is compared case-insensitively everywhere it is read.
	 */
	private static final String FAVORITES_UNIT = "Favorites";
	private static final String SOURCE = DirectoryActivity.class.getSimpleName();
	/**
	 * Set in onCreate and cleared in onDestroy. getInstance, onCancel and the forward branch of
	 * onItemClick read it.
	 */
	private static DirectoryActivity instance = null;
	private DirectorySegmentedRadioGroup dSegmentedRadioGroup;
	private LinearLayout llEmptyDirectory, llEmptyDirectoryFavorite, llEmptyDirectorySearch;
	private ImageButton ibSearch;
	private Button btBack, btKeypad, btGroup, btCancelSearch;
	private EditText edSearch;
	private ViewSwitcher viewSwitcher;
	private SytetixCoreSharedPreferences sharedPreferences;
	private SytetixOneAppEventManager eventManager;
	private TextView tvUnit, tvProgressBar;
	private UsersCursorAdapter usersCursorAdapter;
	/**
	 * `unit` is the unit the list currently shows. Tab changes edit it in place, while
	 * requestUnitSelection and setupUi replace the object. `receivedUserUnitError` keeps the unit
	 * whose loading failed so the retry dialog can request it again.
	 */
	private UserUnit unit = new UserUnit(), receivedUserUnitError;
	/**
	 * `searchTimer` holds the pending debounced search request, and `timer` holds the delayed
	 * hiding of the unit-loading panel.
	 */
	private Timer searchTimer, timer;
	protected ChangeObserver changeObserver;
	protected boolean transferCall = false;
	/**
	 * `lastFavoritesButtonState` is captured when the unit picker opens and restored once the
	 * requested unit finishes or fails loading. `isCurrentlySearching` is true only while another
	 * unit is loading, not during a text search.
	 */
	private boolean calledFromVoice, groupChat, isCurrentlySearching,
			lastFavoritesButtonState; 
	private LinearLayout rlLoading;
	/**
	 * Recognised values are "favorites", "last" and anything containing "home". Any other value,
	 * including this default, leaves the normal unit selection in place.
	 */
	private String urgentCallMode = "none";
	private boolean onUrgentCall = false;
	private String messageToForward;
	/**
	 * Set by the keyboard search action and by retrySearch, so a reply for a query shorter than
	 * the three-character limit is still accepted. Typing resets it.
	 */
	private boolean isManualSearch = false;
	/**
	 * Captured on ACTION_DOWN so onItemClick can check that the tap was released on the same row
	 * it started on.
	 */
	private String lastSelectedUserJabberId = "";
	/**
	 * Written by RefreshFavoritesButtonAsyncTask, and read to decide whether the empty-favorites
	 * placeholder is shown.
	 */
	private boolean hasFavorites = false;
	
	// Segmented button
	private int lastCheckedSegmentId = -1;
	
	// Handler used to post UI updates from background tasks
	private Handler mHandler = new Handler();
	/**
	 * onCreate can finish before registering the receiver, so onDestroy checks this flag before
	 * unregistering.
	 */
	private boolean isUnitRequestReceiverRegistered = false;
	
 	// error dialog
 	protected static final int DIALOG_SHOW_TRANSFER_OPTION = 1;
 	/**
 	 * Ids for showDialog. onCreateDialog builds the search-failed and directory-error dialogs
 	 * here, and passes the transfer-option id to the superclass.
 	 */
 	protected static final int DIALOG_SHOW_SEARCH_FAILED = 2;
 	protected static final int DIALOG_SHOW_ERROR_DIRECTORY = 3;

	// TABS
	protected static final int TAB_MY_UNIT = 0;
	/**
	 * The code itself addresses the favorites button as child index 1 of the segmented group
	 * rather than through these constants.
	 */
	protected static final int TAB_FAVORITES = 1;
	protected static final int TAB_UNITS = 2;

	/**
	 * Minimun quantity of character that should be inputed to trigger the search
	 */
	private static final int SEARCH_CHARACTER_START_LIMIT = 3;
	
	
	/**
	 * Listener for app-wide events, subscribed with code 2 once the event manager connects and
	 * unsubscribed with the same code in onDestroy.
	 */
	private SytetixOneAppEventListener mUIListener = new SytetixOneAppEventListener() {

		@Override
		public void onSytetixEventManagerConnected(boolean success) {
			// The subscription happens only on a successful connect. A failure is logged and
			// swallowed, so the directory keeps working without these events.
			if (success)
				try {
					eventManager.getApi().subscribe(2, this);
				} catch (Exception e) {
					Logger.exception(SOURCE, e);
				}
		}

		@Override
		public void notifyEvent(SytetixEvent event) throws RemoteException {
			Logger.info(SOURCE, "notifyEvent " + event.getEventCode());
			switch (event.getEventCode()) {
				// Only the "no users in unit" event is handled; other codes are logged and
				// ignored. The UI work is posted with runOnUiThread because this callback may not
				// run on the main thread.
				case SytetixEventUIFlow.NO_USERS_IN_UNIT: 
					runOnUiThread(new Runnable(){
						@Override
						public void run() {
							createAlert().show();
							hideLoadingDialog();
						}
					});
					break;
			}
		}
	};

	/**
	 * Builds the dialog shown when a unit has no users. It cannot be cancelled with back and has
	 * only an OK button.
	 */
	public AlertDialog createAlert() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		builder.setMessage(getString(R.string.no_users_alert))
				.setCancelable(false)
				.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
							@Override
							public void onClick(final DialogInterface dialog, final int id) {
								dialog.cancel();
							}
						});

		return builder.create();
	}
	
	/**
	 * The Retry button requests `receivedUserUnitError` again. unitRequestReceiver sets that field
	 * just before showing this dialog.
	 */
	private Dialog createRetryErrorDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		
		builder.setMessage(getString(R.string.retry_unit_loading_dialog_message))
			.setCancelable(true)
			.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.dismiss();
				}
			})
			.setNegativeButton(getString(R.string.retry), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.dismiss();					
					// Retry unit selection
					requestUnitSelection(receivedUserUnitError);
				}
			});
		
		return builder.create();
	}
	

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Without a connected communication service the activity finishes before any view is
		// inflated, so nothing below runs.
		if (!SytetixCoreApp.getInstance().getCommunicationService().isConnected()) {
			finish();
			return;
		} else {
			setContentView(R.layout.directory_screen);
			
			instance = this;

			// Extract extras
			calledFromVoice = getIntent().getBooleanExtra("sytetixDirectoryCalledFromVoice", false);
			transferCall = getIntent().getBooleanExtra("sytetixTransferCall", false);
			messageToForward = getIntent().getStringExtra("sytetixDirectoryForwardMessage");
			if (getIntent().hasExtra("sytetixUrgentCallFromLockScreen")) {
				urgentCallMode = getIntent().getStringExtra("sytetixUrgentCallFromLockScreen");
				// Example: "favorites" or "last" gives true, "home" or any mode containing it
				// gives true, and "none" gives false.
				onUrgentCall = (urgentCallMode.contentEquals("favorites")
						|| urgentCallMode.contentEquals("last") || urgentCallMode
						.contains("home"));
			}

			Logger.debug(DirectoryActivity.class.getSimpleName(),
					"onCreate with voice " + calledFromVoice
							+ " | transfer " + transferCall + " | forward message " + messageToForward + " | urgent " + urgentCallMode);

			// Preferences must be loaded before setupUi, which reads the stored unit selections.
			sharedPreferences = SytetixCoreSharedPreferences.getSharedPreferences();

			// setupUi must run before the observer is registered, because ChangeObserver.onChange
			// uses edSearch and usersCursorAdapter, which setupUi creates.
			setupUi();
						
			changeObserver = new ChangeObserver();
			getContentResolver().registerContentObserver(SytetixColumns.UsersColumns.CONTENT_URI, true, changeObserver);
			
			// For receiving Unit requests
			registerReceiver(unitRequestReceiver, new IntentFilter("com.sytetix.library.userFromUnitReceived"), "com.sytetix.library.permission.ACCESS_SYTETIX_RECEIVERS", null);
			isUnitRequestReceiverRegistered = true;
			
			// The scroll listener hides the soft keyboard when the user starts dragging the list.
			getListView().setOnScrollListener(this);
		}
	}
	
	@Override
	protected void onPause() {
		// close keyboard if opened
		InputMethodManager inputMgr = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		// Hides the soft keyboard before the activity leaves the foreground.
		inputMgr.hideSoftInputFromWindow(edSearch.getWindowToken(), 0);
		
		super.onPause();
	}

	@Override
	protected void onResume() {
		// Exit the directory when on a call that is not being transferred
		if (calledFromVoice && !transferCall && SytetixCoreApp.getInstance().getCommunicationService().haveActiveCalls()) {
			Logger.debug(SOURCE, "Exit call directory when on call and no transfer");
			finish();
		}
		Logger.debug(SOURCE, "onResume search bar displayed " + isSearchBarDisplayed());
		// While the search bar is visible, the keyboard is requested again after 200 ms and the
		// back button stays hidden, matching the state showSearchBar sets.
		if (isSearchBarDisplayed()) {
			edSearch.postDelayed(new Runnable() {
				@Override
				public void run() {
					InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.showSoftInput(edSearch, 0);
				}
			}, 200);
			btBack.setVisibility(View.INVISIBLE);
		} else {
			btBack.setVisibility(View.VISIBLE);		
		}

		super.onResume();
		// Re-checks on every resume whether favorites exist, which enables or disables the
		// favorites segment and may force the My Unit tab.
		new RefreshFavoritesButtonAsyncTask().execute(calledFromVoice);
	}

	@Override
	public void finish() {
		// Every finish path, including the ones in listeners, gets the slide-down exit animation.
		super.finish();
		
		Helper.animateSlideDown(this);
	}

	private void setupUi() {
		dSegmentedRadioGroup = (DirectorySegmentedRadioGroup) findViewById(R.id.segment_directory);

		viewSwitcher = (ViewSwitcher) findViewById(R.id.view_switcher_search);
		
		// layout displayed when requesting a unit other then your default
		rlLoading = (LinearLayout) findViewById(R.id.loading_layout);
		tvProgressBar = (TextView) findViewById(R.id.text_view_progress_bar);
		rlLoading.setVisibility(View.GONE);
		
		TextView tvDirectoryType = (TextView) findViewById(R.id.text_view_text_directory_type);
		tvUnit = (TextView) findViewById(R.id.text_view_text_unit);
		llEmptyDirectory = (LinearLayout) findViewById(R.id.empty_directory);
		llEmptyDirectorySearch = (LinearLayout) findViewById(R.id.empty_directory_search);
		llEmptyDirectoryFavorite = (LinearLayout) findViewById(R.id.empty_favorite);
		
		boolean isFavorite = false;
		// An urgent call from the lock screen overrides the stored selection. "favorites" forces
		// the favorites tab, and "home" blanks the unit so the check below falls back to the
		// user's own unit.
		if (urgentCallMode.contentEquals("favorites")) {
			Logger.debug(SOURCE, "urgent call set to favorites");
			unit.setUnit(FAVORITES_UNIT);

		} else if (urgentCallMode.contentEquals("home")) {
			Logger.debug(SOURCE, "urgent call set to home");
			unit.setUnit("");

		} else {
			unit.setUnit(sharedPreferences.getString(
					"sytetixMySelectedUnit", ""));
		}
		
		// The stored building is applied in every mode, even when the unit was set to Favorites.
		unit.setBuilding(sharedPreferences.getString("sytetixMySelectedBuilding", ""));

		UserUnit myUnit = new UserUnit(
				sharedPreferences.getString("sytetixMyUnit", ""),
				sharedPreferences.getString("sytetixMyBuilding", ""));		

		// Each check() here runs before addListeners attaches the change listener, so it only
		// marks the segment and does not reload anything. If the unit is neither Favorites nor the
		// user's own unit, no segment is checked and lastCheckedSegmentId stays -1.
		if (FAVORITES_UNIT.equalsIgnoreCase(unit.getUnit())) {
			isFavorite = true;
			dSegmentedRadioGroup.check(R.id.radio_button_favorites);
			lastCheckedSegmentId = R.id.radio_button_favorites;
		} else if (myUnit.getFullUserUnit().equalsIgnoreCase(unit.getFullUserUnit()) 
			|| "".equalsIgnoreCase(unit.getUnit()) 
			|| "".equalsIgnoreCase(unit.getBuilding())) {
				
			// Example: a stored unit of "" (or an empty building) makes `unit` the user's own unit
			// from "sytetixMyUnit" and "sytetixMyBuilding".
			unit = myUnit;
			dSegmentedRadioGroup.check(R.id.radio_button_myunit);
			lastCheckedSegmentId = R.id.radio_button_myunit;
		}
		tvUnit.setText(unit.getUnit());

		// Remove the footer (overscroll footer)
		getListView().setOverscrollFooter(null);
		
		usersCursorAdapter = new UsersCursorAdapter(this, unit, isFavorite, false, false, calledFromVoice, transferCall);
		setListAdapter(usersCursorAdapter);

		// Buttons
		btGroup = (Button) findViewById(R.id.button_group);
		btBack = (Button) findViewById(R.id.button_back);
		btKeypad = (Button) findViewById(R.id.button_keypad);
		btCancelSearch = (Button) findViewById(R.id.button_cancel_search);

		// Search bar
		edSearch = (EditText) findViewById(R.id.edit_text_search);
		ibSearch = (ImageButton) findViewById(R.id.image_button_search);

		// When opened from a voice call, the keypad button replaces the group button and the title
		// switches to the call directory text.
		if (calledFromVoice) {
			btKeypad.setVisibility(View.VISIBLE);
			btGroup.setVisibility(View.GONE);
			tvDirectoryType.setText(getString(R.string.directory_call_title));
		}

		if (SytetixCoreApp.getInstance().getConfiguration().getApplicationType() == SytetixLibraryConstants.APPLICATION_SYTETIX_ME) {
			tvDirectoryType.setVisibility(View.GONE);
			tvUnit.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
		}

		// Runs last so every view looked up above already exists when listeners are attached.
		addListeners();
	}

	/**
	 * Remove the loading dialog used to toggle the tabs
	 */
	private void removeLoadingDialog(final String unitReceivedName) {
		// Keeps the loading panel up for 3 s after a unit reports success. After that, it clears
		// it only if the current unit name ends with the received name, so a late broadcast for a
		// unit the user already left changes nothing. The TimerTask runs on the Timer's thread, so
		// the view changes are posted through mHandler. Example: received "ICU" with current unit
		// "North ICU" matches.
		TimerTask removeLoading = new TimerTask() {

			@Override
			public void run() {
				if (unit != null && unit.getUnit().endsWith(unitReceivedName)) {
					mHandler.post(new Runnable() {
						@Override
						public void run() {
							rlLoading.setVisibility(View.GONE);
							isCurrentlySearching = false;							
							usersCursorAdapter.notifyDataSetChanged();
							toggleButtonsOnUnitSearch(true);
							// The favorites button is set back to the state saved before the
							// picker opened instead of being re-enabled unconditionally, because
							// toggleButtonsOnUnitSearch(true) just enabled it.
							dSegmentedRadioGroup.getChildAt(1).setEnabled(lastFavoritesButtonState);
						}
					});
				}
			}
		};

		timer = new Timer();
		timer.schedule(removeLoading, 3000);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean handled;
		// Back first closes the search bar. Only when the bar is hidden does it reach the default
		// handling that leaves the screen.
		if (keyCode == KeyEvent.KEYCODE_BACK && isSearchBarDisplayed()) {
			hideSearchBar();
			btBack.setVisibility(View.VISIBLE);
			handled = true;
		} else {
			handled = super.onKeyDown(keyCode, event);
		}

		return handled;
	}
	
	

	private void addListeners() {
		// Connects to the event manager. mUIListener subscribes once the connection callback
		// reports success.
		eventManager = SytetixCoreApp.getInstance().getEventManager();
		eventManager.connect(mUIListener);

		edSearch.addTextChangedListener(this);
		edSearch.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				boolean handled = true;
				// The keyboard search action marks the search as manual, so the reply is accepted
				// even below three characters. The keyboard is hidden only when there is text to
				// search.
				if (actionId == EditorInfo.IME_ACTION_SEARCH) {
					isManualSearch = true; 
					final String searchString = edSearch.getText().toString();
					startSearching(searchString);
					if (!searchString.equals("")) {
						InputMethodManager inputMgr = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
						inputMgr.hideSoftInputFromWindow(edSearch.getWindowToken(), 0);
					}
				} else {
					handled = false;
				}
				
				return handled;
			}
		});
		
		ibSearch.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onSearchRequested();
			}
		});

		btCancelSearch.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				hideSearchBar();
				btBack.setVisibility(View.VISIBLE);
			}
		});

		// Each tab branch sets the matching empty-state placeholder, points the adapter at the new
		// scope, persists the selection and records lastCheckedSegmentId for later restores.
		dSegmentedRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

							@Override
							public void onCheckedChanged(RadioGroup group, int checkedId) {

								if (checkedId == R.id.radio_button_myunit) {
									llEmptyDirectory.setVisibility(View.VISIBLE);
									llEmptyDirectoryFavorite.setVisibility(View.GONE);
									llEmptyDirectorySearch.setVisibility(View.GONE);
									// My Unit always reloads from the user's own unit preferences
									// rather than the last selected unit.
									unit.setUnit(sharedPreferences.getString("sytetixMyUnit", ""));
									unit.setBuilding(sharedPreferences.getString("sytetixMyBuilding", ""));
									// The "keyPreferencesSelectedUnit" preference is written false
									// for My Unit and for a picked unit, and true for Favorites.
									sharedPreferences.commitBoolean("keyPreferencesSelectedUnit", false);
									
									usersCursorAdapter.setFavorites(false);
									usersCursorAdapter.init(unit, "");
									tvUnit.setText(unit.getUnit());
									sharedPreferences.commitString("sytetixMySelectedUnit", unit.getUnit());
									sharedPreferences.commitString("sytetixMySelectedBuilding", unit.getBuilding());
									// Leaving another unit for My Unit or Favorites unsubscribes
									// from the unit last requested through the service.
									SytetixCoreApp.getInstance().getCommunicationService().unsubscribeFromLastUnit();
									
									lastCheckedSegmentId = R.id.radio_button_myunit;
									
								} else if (checkedId == R.id.radio_button_favorites) {
									llEmptyDirectory.setVisibility(View.GONE);
									// hasFavorites is set by
									// RefreshFavoritesButtonAsyncTask
									if (!hasFavorites) {
										llEmptyDirectoryFavorite.setVisibility(View.VISIBLE);
									}
									llEmptyDirectorySearch.setVisibility(View.GONE);
									sharedPreferences.commitBoolean("keyPreferencesSelectedUnit", true);
									
									usersCursorAdapter.setFavorites(true);
									usersCursorAdapter.init(unit, "");
									// `unit` becomes the Favorites sentinel with an empty
									// building, and that is what gets persisted as the selection.
									unit.setUnit(FAVORITES_UNIT);
									unit.setBuilding("");
									
									tvUnit.setText(unit.getUnit());
									sharedPreferences.commitString("sytetixMySelectedUnit", unit.getUnit());
									sharedPreferences.commitString("sytetixMySelectedBuilding", unit.getBuilding());
									
									lastCheckedSegmentId = R.id.radio_button_favorites;
									SytetixCoreApp.getInstance().getCommunicationService().unsubscribeFromLastUnit();
									
								} else if (checkedId == R.id.radio_button_units) {
									Intent intent = new Intent(DirectoryActivity.this, SelectUnitExpandableActivity.class);
									
									// Save the current state of the favorites button
									lastFavoritesButtonState = dSegmentedRadioGroup.getChildAt(1).isEnabled();
														
									llEmptyDirectory.setVisibility(View.VISIBLE);
									llEmptyDirectoryFavorite.setVisibility(View.GONE);
									llEmptyDirectorySearch.setVisibility(View.GONE);

									String unitSelection = "";
									String buildingSelection = "";

									// Favorites is not a real unit, so when coming from it the
									// picker is pre-selected with the user's own unit instead.
									if (lastCheckedSegmentId == R.id.radio_button_favorites) {
										unitSelection = sharedPreferences.getString("sytetixMyUnit", "");
										buildingSelection = sharedPreferences.getString("sytetixMyBuilding", "");
									} else {
										unitSelection = unit.getUnit();
										buildingSelection = unit.getBuilding();
									}

									intent.putExtra("sytetixMySelectedUserUnit", unitSelection);
									intent.putExtra("sytetixMySelectedUserBuilding", buildingSelection);
									startActivityForResult(intent, SytetixCoreConstants.REQUEST_UNIT_SELECTION);
									Helper.animateEnterActivity(DirectoryActivity.instance);
									
									// Clears the Units segment so it does not stay checked. This
									// fires the listener with -1, which matches no branch, and the
									// picker's result later re-checks a segment.
									group.clearCheck();

								}
							}
						});

		btGroup.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Group mode switches the list to multiple choice. The keypad button is reused as
				// a disabled Done button until onItemClick sees at least one checked row.
				getListView().setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
				btGroup.setVisibility(View.GONE);
				btKeypad.setVisibility(View.VISIBLE);
				btKeypad.setEnabled(false);
				btKeypad.setText(getString(R.string.done));
				groupChat = true;
			}
		});

		btBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onCancel();
			}
		});

		btKeypad.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// In voice mode the button goes to the subclass hook. Otherwise it sends the group
				// chat and restores single-selection mode.
				if (calledFromVoice) {
					keypadButtonPressed();
				} else {
					groupMessageSend();
					btGroup.setVisibility(View.VISIBLE);
					btKeypad.setVisibility(View.GONE);
					btKeypad.setEnabled(true);
					groupChat = false;
					getListView().setChoiceMode(ListView.CHOICE_MODE_NONE);
				}
			}
		});

		getListView().setOnItemClickListener(this);
		getListView().setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {		
				int position;
				int x;
				int y;
				// Records the jabber id under the finger on touch-down, for the same-row check in
				// onItemClick.
				int action = event.getAction();
				switch (action) {				
					case MotionEvent.ACTION_DOWN:
						x = (int) event.getX();
						y = (int) event.getY();
						position = getListView().pointToPosition(x, y);
						lastSelectedUserJabberId = getUserJabberId(position); 					
						break;
					
					default:
						break;
				}				
				// Returning true consumes all list touches while another unit is loading, which
				// freezes the list until loading ends.
				return isCurrentlySearching; 
			}
		});
	}

	/**
	 * Nothing happens when no rows are checked. The chat ids are sorted so the message key does
	 * not depend on the order rows were checked in. A single recipient reuses the CSV as the uid
	 * list and opens the keyboard. Two or more get the current time in milliseconds as a new uid
	 * list. The message key is the CSV in both cases.
	 */
	private void groupMessageSend() {
		ArrayList<SelectedItem> jabberIds = ((UsersCursorAdapter) getListView().getAdapter()).getCheckedItemsJabberIdsSorted();

		if (jabberIds.size() > 0) {
			Intent intent = new Intent(this, SytetixCoreApp.getInstance().getConfiguration().getChatActivity());
			ArrayList<CharSequence> sortedjabberIds = new ArrayList<CharSequence>();
			
			for (SelectedItem item: jabberIds) {
				sortedjabberIds.add(item.getJabberId());
			}
			Collections.sort(sortedjabberIds, new Helper.CharSequenceComparator());
			
			String jabberIdsCSV = Helper.createJabberCSV(sortedjabberIds);
				
			String uniqueStamp = String.valueOf(System.currentTimeMillis());
			
			intent.putCharSequenceArrayListExtra("sytetixMyChatIds", sortedjabberIds);
			if(sortedjabberIds.size() == 1) {
				// for the one to one chat we always reuse the same message key to continue the previous conversation
				intent.putExtra("sytetixJabberUidList", jabberIdsCSV);				
				intent.putExtra("sytetixExtraShowKeyboard", true);				
			} else {
				// for the group chat a new time based key is used
				intent.putExtra("sytetixJabberUidList", uniqueStamp);
			}
			
			intent.putExtra("sytetixMyMessageKey", jabberIdsCSV);
			
			startActivity(intent);
			// The directory closes once the chat activity has been started.
			finish();
			Helper.animateEnterActivity(this);
		}
	}

	@Override
	protected void onDestroy() {
		// Tears down in reverse of onCreate. Stopping both timers keeps a pending search or
		// loading task from touching this destroyed activity, and instance is cleared so
		// getInstance returns null.
		if(changeObserver != null){
			getContentResolver().unregisterContentObserver(changeObserver);
		}
		
		SytetixCoreApp.getInstance().getCommunicationService().unsubscribeFromSearchUsers();
		SearchResponseReceived.removeSearchListener(this);
		instance = null;
		
		super.onDestroy();

		// Skipped when onCreate finished early without registering the receiver.
		if(unitRequestReceiver != null && isUnitRequestReceiverRegistered){
			unregisterReceiver(unitRequestReceiver);
		}
		if (searchTimer != null) {
			searchTimer.cancel();
			searchTimer.purge();
			searchTimer = null;
		}
		if(timer != null){
			timer.cancel();
			timer.purge();
			timer = null;
		}
		if (eventManager != null) {
			eventManager.getApi().unsubscribe(
					2, mUIListener);
		}
	}
	
	/**
	 * Get the user's jabberId from the list using the position of the item selected
	 * @param position position of the touched item in the list
	 * @return the jabberId, or an empty string if none was found
	 */
	private String getUserJabberId(int position) {
		String jabberId = "";
		// If the user touch is on the header of the list view, do nothing
		if(position >= 0){
			Cursor cursor = ((UsersCursorAdapter)getListAdapter()).getItem(position);
			
			if (cursor != null) {
				jabberId = cursor.getString(cursor.getColumnIndex("jabberId"));				
			}
		}
		
		return jabberId;
	}
	
	
	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		
		// A confirmed unit pick is loaded through requestUnitSelection, which takes care of the
		// tabs, the adapter and the stored selection.
		if (requestCode == SytetixCoreConstants.REQUEST_UNIT_SELECTION && resultCode == RESULT_OK) {
			Logger.debug(SOURCE, "onActivityResult Request Unit Selection");
			UserUnit receivedUserUnit = new UserUnit(data.getStringExtra("sytetixMySelectedUserUnit"), data.getStringExtra("sytetixMySelectedUserBuilding"));
			
			requestUnitSelection(receivedUserUnit);

		} else if (requestCode == SytetixCoreConstants.REQUEST_GET_TRANSFERED_CALL) {
			// A confirmed transfer target is copied from the result into this activity's own
			// launch intent, which is returned to the caller. A cancelled one only sets
			// RESULT_CANCELED, and the screen stays open.
			if (resultCode == RESULT_OK) {
				Logger.debug(SOURCE, "onActivityResult request get transferred call");
				String phoneNumber = data.getStringExtra("sytetixExtraExtension");
				int transferType = data.getIntExtra("sytetixExtraTransferType", 0);
				Intent intent = getIntent();
				intent.putExtra("sytetixExtraExtension", phoneNumber);
				intent.putExtra("sytetixExtraTransferType", transferType);
				setResult(RESULT_OK, intent);
				finish();
			} else {
				setResult(RESULT_CANCELED, getIntent());
			}
		} else if (requestCode == SytetixCoreConstants.REQUEST_UNIT_SELECTION && resultCode == RESULT_CANCELED) {
			Logger.debug(SOURCE, "onActivityResult cancelled request unit selection");
			// Re-checks the segment that was active before the Units tab was tapped and then
			// cleared. The listener reloads that scope, and an id of -1 leaves nothing checked.
			dSegmentedRadioGroup.check(lastCheckedSegmentId);
		} 
		else if (requestCode == SytetixCoreConstants.REQUEST_USER_DETAIL_VIEW 
					&& data != null
					&& data.getBooleanExtra("sytetixExtraDismissActivity", false)) {
			
			Logger.debug(SOURCE, "onActivityResult request user detail view");
			finish();
		}
			
		
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * A null unit name does nothing. Otherwise the users of the unit are always requested from the
	 * service, even when it is already shown, and the segment memory is reset. The list, loading
	 * panel and stored selection change only when the unit differs from the current one, compared
	 * case-insensitively on the full unit string.
	 */
	private void requestUnitSelection(UserUnit receivedUserUnit) {
		
		if (receivedUserUnit.getUnit() != null) {
			 
			SytetixCoreApp.getInstance().getCommunicationService().requestUsersFromUnit(
					receivedUserUnit.getBuilding(),
					receivedUserUnit.getUnit());
			
			lastCheckedSegmentId = -1;
			
			sharedPreferences.commitBoolean("keyPreferencesSelectedUnit", false);
			
			// If the requested Unit is different from the current Unit
			if (!unit.getFullUserUnit().equalsIgnoreCase(receivedUserUnit.getFullUserUnit())) {

				UserUnit myUnit = new UserUnit(
						sharedPreferences.getString("sytetixMyUnit", ""),
						sharedPreferences.getString("sytetixMyBuilding", ""));

				// If the requested Unit is "My Unit", just check the button
				if (receivedUserUnit.getFullUserUnit().equalsIgnoreCase(myUnit.getFullUserUnit())) {
					// The received unit is the user's own, so checking My Unit lets the tab
					// listener reload it from preferences without the loading panel.
					dSegmentedRadioGroup.check(R.id.radio_button_myunit);
					lastCheckedSegmentId = R.id.radio_button_myunit;
				
				} else {
					// Otherwise, show the loading dialog to toggle other tabs
					rlLoading.setVisibility(View.VISIBLE);
					tvProgressBar.setText(getString(R.string.fetching_unit));

					// Until unitRequestReceiver reports success or failure, the tabs and buttons
					// are disabled and list touches are consumed.
					isCurrentlySearching = true;
					toggleButtonsOnUnitSearch(false);
				}
				unit = receivedUserUnit;
				tvUnit.setText(unit.getUnit());
				usersCursorAdapter.setFavorites(false);

				// With the search bar open and an empty query, the existing adapter is
				// re-initialised. In the other cases a new adapter is built for the new unit.
				if (isSearchBarDisplayed()) {
					if(edSearch.getText().toString().equals("")){
						usersCursorAdapter.init(unit, null);
					} else {
						ArrayList<SelectedItem> checkedJabberIds = null;
						
						// In group mode the checked rows are carried over into the new adapter so
						// the selection survives the unit change.
						if (groupChat && usersCursorAdapter != null) {
							checkedJabberIds = usersCursorAdapter.getCheckedItemsJabberIds();
						}
						
						usersCursorAdapter = new UsersCursorAdapter(this, unit, false, false, groupChat, calledFromVoice, transferCall);
						
						if (checkedJabberIds != null) {
							usersCursorAdapter.setCheckedItemsJabberIds(checkedJabberIds); // saves in the populated list the checkedItems
						}
						
						setListAdapter(usersCursorAdapter);
					}
				} else {
					ArrayList<SelectedItem> checkedJabberIds = null;
					
					if (groupChat && usersCursorAdapter != null) {
						checkedJabberIds = usersCursorAdapter.getCheckedItemsJabberIds();
					}
					
					usersCursorAdapter = new UsersCursorAdapter(this, unit, false, false, groupChat, calledFromVoice, transferCall);
					
					if (checkedJabberIds != null) {
						usersCursorAdapter.setCheckedItemsJabberIds(checkedJabberIds); // saves in the populated list the checkedItems
					}
					
					setListAdapter(usersCursorAdapter);
				}
				// Scrolls back to the first row after the header so the new unit is shown from the
				// top.
				getListView().setSelectionAfterHeaderView();

				if (sharedPreferences != null) {
					sharedPreferences.commitString("sytetixMySelectedUnit", unit.getUnit());
					sharedPreferences.commitString("sytetixMySelectedBuilding", unit.getBuilding());
				}
			}
		} 


	}

	@Override
	public boolean onSearchRequested() {
		if (isSearchBarDisplayed()) {
			hideSearchBar();
			btBack.setVisibility(View.VISIBLE);
		} else {
			showSearchBar();
			btBack.setVisibility(View.INVISIBLE);
		}
		// Returning true reports the request as handled after toggling the in-screen search bar.
		return true;
	}

	@Override
	public void startSearch(final String initialQuery, boolean selectInitialQuery, Bundle appSearchData, boolean globalSearch) {
		if (!isSearchBarDisplayed()) {
			showSearchBar();
			btBack.setVisibility(View.INVISIBLE);
		}
		
		// Requests for the framework search UI open the in-screen bar instead and pre-fill it,
		// with the cursor placed at the end.
		edSearch.setText(initialQuery);
		edSearch.setSelection(edSearch.getText().length());
	}

	private boolean isSearchBarDisplayed() {
		// The search bar counts as displayed when the ViewSwitcher's current child is the search
		// child.
		return viewSwitcher.getCurrentView().getId() == R.id.view_switcher_child_search;
	}

	private void hideSearchBar() {
		// The response listener is removed first so a late search reply is ignored once the bar is
		// closed.
		SearchResponseReceived.removeSearchListener(this);
		hideLoadingDialog();
		
		// Clearing the text triggers afterTextChanged, which resets the filter. updateList("")
		// then re-initialises the adapter for the restored unit.
		edSearch.setText("");
		previousView();
		tvUnit.setText(unit.getUnit());
		
		updateList("");
		
		// The placeholder matches the active tab: the favorites placeholder only when favorites is
		// active and none exist, otherwise the general one.
		if(lastCheckedSegmentId == R.id.radio_button_favorites){
			llEmptyDirectory.setVisibility(View.GONE);
			if(!hasFavorites){
				llEmptyDirectoryFavorite.setVisibility(View.VISIBLE);
			}
		} else {
			llEmptyDirectory.setVisibility(View.VISIBLE);
			llEmptyDirectoryFavorite.setVisibility(View.GONE);
		}
		llEmptyDirectorySearch.setVisibility(View.GONE);
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(edSearch.getWindowToken(), 0, null);
		
	}
	
	/**
	 * Remove loading UI
	 */
	public void hideLoadingDialog(){
		// Runs on the UI thread so it can be called from timer tasks and listener callbacks. It
		// also puts the panel back to centered with no margins, undoing the top offset
		// startSearching applies.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				rlLoading.setVisibility(View.GONE);
				FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
						FrameLayout.LayoutParams.WRAP_CONTENT,
						FrameLayout.LayoutParams.WRAP_CONTENT, 
						Gravity.CENTER);
				params.setMargins(0, 0, 0, 0);
				rlLoading.setLayoutParams(params);				
			}
		});
		
	}

	private void showSearchBar() {
		// Registers for search replies before the bar appears. The title becomes "search" and the
		// filter is cleared until a query is typed.
		SearchResponseReceived.addSearchListener(this);
		nextView();
		edSearch.requestFocus();
		llEmptyDirectory.setVisibility(View.GONE);
		llEmptyDirectoryFavorite.setVisibility(View.GONE);
		llEmptyDirectorySearch.setVisibility(View.VISIBLE);
		tvUnit.setText(getString(R.string.search));
		updateList(null);
		edSearch.postDelayed(new Runnable() {
			@Override
			public void run() {
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.showSoftInput(edSearch, 0);
			}
		}, 200);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Selection of users
		if (!groupChat) {
			final TextView tvName = (TextView) view.findViewById(R.id.text_view_name);
			final SelectedItem selectedItem = (SelectedItem) tvName.getTag(); 

			// Hand free transfer call option
			if (transferCall) {
				Logger.debug(SOURCE, "onItemClick transferCall");
				// A transfer is offered only when the row is tagged voice-capable. The extension
				// is passed to the dialog in its args bundle.
				if (view.getTag(R.id.HAS_VOICE_CAPABILITY) instanceof Boolean
								&& ((Boolean) (view.getTag(R.id.HAS_VOICE_CAPABILITY)))) {
					Bundle args = new Bundle();
					args.putString("sytetixExtraExtension", selectedItem.getExtension());
					showDialog(DIALOG_SHOW_TRANSFER_OPTION, args);
				}

			} else if (TextUtils.isEmpty(selectedItem.getJabberId()) 
					|| selectedItem.getJabberId().equals(lastSelectedUserJabberId)) {				
				
				if (calledFromVoice) {
					Logger.debug(SOURCE, "onItemClick calledFromVoice");
					Intent intent = new Intent("com.sytetix.library.phone.action.INCALL");
					intent.putExtra("sytetixExtraExtension", selectedItem.getExtension());

					// A call is started and the directory closed only for voice-capable rows.
					// Other rows do nothing.
					if (view.getTag(R.id.HAS_VOICE_CAPABILITY) instanceof Boolean
								&& ((Boolean) (view.getTag(R.id.HAS_VOICE_CAPABILITY)))) {
						startActivity(intent);
						finish();
					}
				} else {
					Intent intent = new Intent(this, SytetixCoreApp.getInstance().getConfiguration().getChatActivity());
					ArrayList<CharSequence> jabberIds = new ArrayList<CharSequence>();
					jabberIds.add(selectedItem.getJabberId());
					
					// adding the selected jabberId to the chat
					intent.putCharSequenceArrayListExtra("sytetixMyChatIds", jabberIds);
					
					// get the list of jabberIds
					String jabberIdsCSV = Helper.createJabberCSV(jabberIds);
					// Makes sure the shared message map has an entry under this recipient's CSV
					// key before the chat opens.
					ArrayListMessages messages = (ArrayListMessages) SytetixCoreApp.getUserMessages().get(jabberIdsCSV);
					
					// create entry in the messages table if was not existing
					if (messages == null) {
						messages = new ArrayListMessages();
						SytetixCoreApp.getUserMessages().put(jabberIdsCSV, messages);
					}
					
					intent.putExtra("sytetixMyMessageKey", jabberIdsCSV);
					intent.putExtra("sytetixJabberUidList", jabberIdsCSV);
					intent.putExtra("sytetixExtraShowKeyboard", true);

					// In forward mode no chat is started here. The chat ids, message key and
					// forwarded text are returned to the caller as this activity's result.
					if (messageToForward != null) {
						Intent intentForward = DirectoryActivity.getInstance().getIntent();
						intentForward.putCharSequenceArrayListExtra("sytetixMyChatIds", jabberIds);
						intentForward.putExtra("sytetixMyMessageKey", jabberIdsCSV);
						intentForward.putExtra("sytetixExtraMessage", messageToForward);
						setResult(RESULT_OK, intentForward);
						finish();
					} else {
						startActivity(intent);
					}

					Helper.animateEnterActivity(this);
				}
				// Group message option	
			}
		} else {
			// In group mode a tap only re-evaluates whether Done can be pressed: enabled with one
			// or more checked rows, disabled with none.
			if (((UsersCursorAdapter) getListView().getAdapter()).getCheckedItemsJabberIds().size() > 0) {
				btKeypad.setEnabled(true);
			} else {
				btKeypad.setEnabled(false);
			}
		}
	}

	@Override
	public void afterTextChanged(Editable editable) {
		String searchString = edSearch.getText().toString();
		isManualSearch = false;
		// Example: "ab" clears the filter, while "abc" starts a debounced search. The manual flag
		// is reset so a typed short query's reply is not accepted.
		if (searchString.equals("") || searchString.length() < SEARCH_CHARACTER_START_LIMIT) {
			updateList(null);
		} else {
			startSearching(searchString);
		}
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {/* Unused intentionnaly */}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {/* Unused intentionnaly */}

	/**
	 * Does nothing once the activity is finishing. With no adapter yet, one is created, in
	 * favorites mode when the unit is the Favorites sentinel. Otherwise the current unit is
	 * re-initialised with the given filter, passed through as given, whether null or "".
	 */
	public void updateList(final String textFilter) {
		if (!DirectoryActivity.this.isFinishing()) {
			if (getListAdapter() == null) {
				boolean favoriteUsers = false;
				
				if (unit.getUnit().equalsIgnoreCase(FAVORITES_UNIT)) {
					favoriteUsers = true;
				}
				
				usersCursorAdapter = new UsersCursorAdapter(this, unit, favoriteUsers, false, groupChat, calledFromVoice, transferCall);
				setListAdapter(usersCursorAdapter);
				
			} else {
				usersCursorAdapter.init(unit, textFilter);
			}
		}
	}
	
	private class ChangeObserver extends ContentObserver {
		
		public ChangeObserver() {
			// The Handler is created in onCreate, so change callbacks are delivered on the main
			// thread and may touch views directly.
			super(new Handler());
		}
		
		@Override
		public void onChange(final boolean selfChange) {
			

			// Example: the adapter's filter is "abc" and the bar now holds "ab". The new text is
			// different and too short, so the refresh is skipped. An empty bar reloads with no
			// filter, and any other case uses the trimmed text.
			String searchString = edSearch.getText().toString().trim();
			// Skip the refresh while a new search text is still too short
			if (isSearchBarDisplayed() && !searchString.equals(usersCursorAdapter.getSearchFilter())
					&& searchString.length() < SEARCH_CHARACTER_START_LIMIT){
				return;
			}
			
			if (isSearchBarDisplayed() && (searchString.equals("") || searchString.length() == 0)) {
				usersCursorAdapter.init(unit, null); 
			} else {
				usersCursorAdapter.init(unit, edSearch.getText().toString().trim());
			}

		}
	}

	private void previousView() {
		// Both switches set their own animation pair before moving, so search open and search
		// close each use their own fade.
		viewSwitcher.setInAnimation(this, R.anim.animate_fade_in);
		viewSwitcher.setOutAnimation(this, R.anim.animate_fade_out);
		viewSwitcher.showPrevious();
	}

	private void nextView() {
		viewSwitcher.setInAnimation(this, R.anim.animate_fade_in_next);
		viewSwitcher.setOutAnimation(this, R.anim.animate_fade_out_next);
		viewSwitcher.showNext();
	}

	@Override
	public void onSearchResponseReceived(final String response, final int resultCode) {
		// The reply is judged by the current bar text, not by its payload. It counts only when the
		// text is not empty and is either at least three characters long or from a manual search.
		String s = edSearch.getText().toString().trim();
		if (!s.equals("") && (s.length() >= SEARCH_CHARACTER_START_LIMIT || isManualSearch)) {
			// A failed reply shows the retry dialog, but the list is still refreshed with the
			// current filter.
			if (resultCode != HttpResponseCode.HTTP_RESPONSE_SUCCESS) {
				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						showDialog(DIALOG_SHOW_SEARCH_FAILED);						
					}
				});
				
			}
			updateList(s);		
			hideLoadingDialog();
		} else {
			// A reply that no longer matches the text resets the adapter with a null unit and
			// filter.
			usersCursorAdapter.init(null, null);
			hideLoadingDialog();
		}
	}

	/**
	 * Getting an instance of the activity to use in another thread
	 * 
	 * @return an instance of the activity, null if not started
	 */
	public static DirectoryActivity getInstance() {
		return instance;
	}

	@Override
	protected Dialog onCreateDialog(int id, Bundle args) {
		Dialog dialog;

		// The search-failed dialog offers Retry (retrySearch) or Cancel (cancelSearch). The
		// directory error dialog comes from createRetryErrorDialog, and other ids go to the
		// superclass.
		switch (id) {
			case DIALOG_SHOW_SEARCH_FAILED:
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
								
				builder.setMessage(R.string.search_failed_message)
				.setPositiveButton(
						R.string.retry,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								retrySearch();
							}
						})
				.setNegativeButton(R.string.cancel,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
										int id) {
								dialog.cancel();
								DirectoryActivity.this.cancelSearch();
							}
						});

				dialog = builder.create();
				
				break;
			case DIALOG_SHOW_ERROR_DIRECTORY:
				dialog = createRetryErrorDialog();
				break;
			default:
				dialog = super.onCreateDialog(id, args);
				
		}
		
		return dialog;
	}
	
	private void toggleButtonsOnUnitSearch(boolean areEnabled) {
		// Disables or enables all three segments plus the search, group and keypad buttons
		// together. Callers restore the favorites button on their own afterwards.
		dSegmentedRadioGroup.getChildAt(1).setEnabled(areEnabled);			
		dSegmentedRadioGroup.getChildAt(0).setEnabled(areEnabled);			
		dSegmentedRadioGroup.getChildAt(2).setEnabled(areEnabled);			
		ibSearch.setEnabled(areEnabled);
		btGroup.setEnabled(areEnabled);
		btKeypad.setEnabled(areEnabled);
	}
	
	/**
	 * Retry the search.
	 */
	public void retrySearch() {
		// Marked manual so the reply is accepted even when the stored text is shorter than the
		// limit.
		isManualSearch = true;
		final String searchString = edSearch.getText().toString();
		startSearching(searchString);
		
	}


	/**
	 * Cancel a search
	 */
	public void cancelSearch() {
		// Stops any pending debounced request. Clearing the text also triggers afterTextChanged
		// before the filter is reset.
		if (searchTimer != null) {
			searchTimer.cancel();
			searchTimer.purge();
		}
		if (edSearch != null){
			edSearch.getText().clear();
		}
		updateList(null);

	}

	private void startSearching(final String searchString) {
		if (!DirectoryActivity.this.isFinishing()) {
			// An empty query clears the filter and shows no loading panel.
			if (searchString.equals("")) {
				updateList(null);
			} else {
				tvProgressBar.setText(getString(R.string.searching));
				rlLoading.setVisibility(View.VISIBLE);
				
				// put the position of the loading adjusting the position according to the parent height
				FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
						FrameLayout.LayoutParams.WRAP_CONTENT,
						FrameLayout.LayoutParams.WRAP_CONTENT, 
						Gravity.TOP | Gravity.CENTER_HORIZONTAL);
				// The panel sits one fifth of the way down its FrameLayout parent, or 100 px down
				// otherwise. Example: a parent 800 px tall gives a 160 px top margin.
				int margin = 100;
				if (rlLoading.getParent() instanceof FrameLayout) {
					FrameLayout parent = (FrameLayout) rlLoading.getParent();
					margin = parent.getHeight()/5;
				}
				params.setMargins(0, margin, 0, 0);
				rlLoading.setLayoutParams(params);
				rlLoading.invalidate();
				updateList(null);

				// Delay the request to avoid a search at every fast typed character
				if (searchTimer != null) {
					searchTimer.cancel();
					searchTimer.purge();
				}
				searchTimer = new Timer();
				searchTimer.schedule(new TimerTask() {
					public void run() {
						// Send search to the server if we have connectivity
						if(Helper.isConnected()){
							// Results come back through onSearchResponseReceived, because
							// showSearchBar registered this activity with SearchResponseReceived.
							SytetixCoreApp.getInstance().getCommunicationService().searchUsers(searchString);
						} else {
							// Without connectivity no request is sent. The loading panel is
							// removed and the retry dialog shown instead.
							hideLoadingDialog();
							// Show dialog for no connection
							runOnUiThread(new Runnable() {

								@Override
								public void run() {
									showDialog(DIALOG_SHOW_SEARCH_FAILED);
								}
							});
						}
					};
				}, 1000);
			}
		}
	}

	
	/**
	 * Hook for the keypad button in voice mode. It does nothing here and is protected so
	 * subclasses can override it.
	 */
	protected void keypadButtonPressed() {
		// Do nothing
	}

	public boolean isCurrentlySearching() {
		// True only while another unit is loading, not during a text search.
		return isCurrentlySearching;
	}
	
	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// Hides the keyboard as soon as the user starts dragging the list, so it does not cover
		// the rows.
		if (scrollState == SCROLL_STATE_TOUCH_SCROLL) {
			// close keyboard if opened
			InputMethodManager inputMgr = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			inputMgr.hideSoftInputFromWindow(edSearch.getWindowToken(), 0);	
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, 
			int visibleItemCount, int totalItemCount) {
	}
	
	protected void onCancel() {
		// Finishes through the static instance. While this activity is alive, that instance is
		// this object.
		if(instance != null){
			instance.finish();
		}
	}
	
	/**
	 * Verify if this directory was opened for an urgent call from the lock screen
	 * 
	 * @return true if opened for an urgent call; false otherwise
	 */
	public boolean isOnUrgentCall() {
		return onUrgentCall;
	}
	
	/**
	 * The receiver for the users of a requested unit
	 */
	private BroadcastReceiver unitRequestReceiver = new BroadcastReceiver() {

		// Action type 4 means the unit's users arrived: the text switches to loading presence and
		// the panel is cleared after the delay. Action type 5 means loading failed. Other types
		// are ignored.
		public void onReceive(Context context, Intent intent) {

			if (intent.getAction().equals("com.sytetix.library.userFromUnitReceived")) {
				final String unitReceivedName = intent.getStringExtra("com.sytetix.library.extraUnitName");
				final String buildingReceivedName = intent.getStringExtra("com.sytetix.library.extraBuildingName");
				int actionType = intent.getIntExtra("com.sytetix.library.extraActionType", -1);
			
				if (actionType == 4) {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							tvProgressBar.setText(getString(R.string.loading_presence));
						}
					});
					removeLoadingDialog(unitReceivedName);

				} 
				
				// Loading the unit failed

				else if (actionType == 5) {
					// A failure counts only for the unit still being shown. The UI is unlocked,
					// the failed unit is kept for Retry and the error dialog is shown.
					if(unit.getUnit().endsWith(unitReceivedName)){
					mHandler.post(new Runnable() {
						@Override
						public void run() {
							rlLoading.setVisibility(View.GONE);
							isCurrentlySearching = false;
							usersCursorAdapter.notifyDataSetChanged();
							toggleButtonsOnUnitSearch(true);		
							dSegmentedRadioGroup.getChildAt(1).setEnabled(lastFavoritesButtonState);
						}
					});
					receivedUserUnitError = new UserUnit(unitReceivedName, buildingReceivedName);
					showDialog(DIALOG_SHOW_ERROR_DIRECTORY);
					}
				}
			}
		}
	};
	
	/**
	 * Reports off the main thread whether any favorites exist, returning 1 when the query finds
	 * rows and 0 otherwise. The optional Boolean parameter chooses between two queries.
	 */
	private class RefreshFavoritesButtonAsyncTask extends AsyncTask<Boolean, Integer, Integer>{
		
		private static final int RESULT_FAVORITES_FOUND = 1;
		
		@Override
		protected Integer doInBackground(Boolean... params) {
			Cursor contactCursor = null;
			int result = 0;
			boolean isFromVoice = false;
			
			if(params.length > 0){
				isFromVoice = params[0];
			}
			
			// Constructor of the "where" statement of the query 
			final StringBuilder where = new StringBuilder();
			where.append("isFavorite");
			where.append(" = ?");
			where.append(" ");
			
			final ArrayList<String> whereClauseArgs = new ArrayList<String>();
			whereClauseArgs.add(String.valueOf(1));
			
			// From voice, the clause is "isFavorite = ? OR isQuickContact = ?" with arguments
			// "1","1". Otherwise it is "isFavorite = ? AND isQuickContact = ?" with "1","0".
			if(isFromVoice){
				where.append("OR");
				where.append(" ");
				where.append("isQuickContact");
				where.append(" = ? ");
			
				whereClauseArgs.add(String.valueOf(1));
			} else {
				where.append("AND");
				where.append(" ");
				where.append("isQuickContact");
				where.append(" = ? ");
				
				whereClauseArgs.add(String.valueOf(0));
			}
			
			try {
				contactCursor = getContentResolver()
						.query(SytetixColumns.UsersColumns.CONTENT_URI, new String[] { "_id" },
						where.toString(),
						whereClauseArgs.toArray(new String[0]), null);

				if (contactCursor != null && contactCursor.getCount() > 0) {
					result = RESULT_FAVORITES_FOUND;
				}
				
			} catch (Exception e) {
				Logger.exception(SOURCE, e);
			} finally {
				// The cursor is closed in the finally block, whether or not the query threw.
				DbUtilHelper.closeCursor(contactCursor);
			}
			return result;
		}
		
		@Override
		protected void onProgressUpdate(Integer... progress) {
		}
		
		@Override
		protected void onPostExecute(Integer result) {
			UserUnit myUnit;					
			UserUnit selectedUnit = new UserUnit(
					sharedPreferences.getString("sytetixMySelectedUnit", ""),
					sharedPreferences.getString("sytetixMySelectedBuilding", ""));
			
			myUnit = new UserUnit(sharedPreferences.getString("sytetixMyUnit", ""),
					sharedPreferences.getString("sytetixMyBuilding", ""));
			
			// The favorites button starts disabled. It is enabled when favorites exist, unless a
			// unit is still loading.
			dSegmentedRadioGroup.getChildAt(1).setEnabled(false);
			
			if (result == RESULT_FAVORITES_FOUND) {
				Logger.debug(SOURCE, "onPostExecute for refresh favorites");
				dSegmentedRadioGroup.getChildAt(1).setEnabled(!isCurrentlySearching);
				hasFavorites = true;
			} else if (myUnit.getFullUserUnit().equalsIgnoreCase(selectedUnit.getFullUserUnit()) 
					|| "".equalsIgnoreCase(selectedUnit.getUnit())
					|| FAVORITES_UNIT.equalsIgnoreCase(selectedUnit.getUnit())) {
				
				Logger.debug(SOURCE, "onPostExecute for refresh favorites unit" );
				dSegmentedRadioGroup.check(R.id.radio_button_myunit);
				lastCheckedSegmentId = R.id.radio_button_myunit;
				hasFavorites = false;
			}
		}
	}
}
