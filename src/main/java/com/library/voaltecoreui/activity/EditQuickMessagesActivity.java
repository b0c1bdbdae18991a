/*
 * Lets the user delete and add quick messages in a list and save the result. The list starts from
 * the app's stored quick messages; new entries come back from NewQuickMessage through
 * onActivityResult and go to the top, deletions arrive through the swipe detector's onDelete
 * callback, and each change rebuilds the adapter through refreshList. Save writes the current
 * adapter items back to SytetixCoreApp and returns RESULT_OK, while back and most session events
 * return RESULT_CANCELED without saving.
 */
package com.library.voaltecoreui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import com.library.voaltecoreui.R;
import com.library.voaltecoreui.adapters.EditQuickMessageAdapter;
import com.library.voaltecoreui.app.SytetixCoreApp;
import com.library.voaltecoreui.app.SytetixCoreConstants;
import com.library.voaltecoreui.ui.DynamicListView;
import com.library.voaltecoreui.ui.SwipeTouchDetector;
import com.library.voaltecoreui.util.Helper;
import com.sytetix.library.events.SytetixEvent;
import com.sytetix.library.events.SytetixEventAuthentication;

import java.util.ArrayList;

/**
 * Activity used to display the list of quick messages added by the user and
 * add new ones.
 * 
 */
public class EditQuickMessagesActivity extends BaseListActivity implements AdapterView.OnItemClickListener, View.OnClickListener, SwipeTouchDetector.DeleteRowListener, SwipeTouchDetector.SwipeListener {

	
	// GUI element
	private DynamicListView<String> dynamicListView;
	private EditQuickMessageAdapter editQuickMessageAdapter;
	private Button btnAdd;
	private Button btnSave;
	private SwipeTouchDetector swipeViewListener;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.edit_quick_messages);
		setupUi();
		addListeners();
	}

	private void setupUi(){
		
		// The layout's list view must be a DynamicListView, or this cast throws.
		dynamicListView = (DynamicListView<String>)getListView();
		btnAdd = (Button) findViewById(R.id.image_button_add_quick_message);
		btnSave = (Button) findViewById(R.id.save_btn);
		ArrayList<String> messages = (ArrayList<String>) SytetixCoreApp.getUserQuickMessages();
		editQuickMessageAdapter= new EditQuickMessageAdapter(this, messages);
		dynamicListView.setObjects(messages);
		dynamicListView.setAdapter(editQuickMessageAdapter);
		dynamicListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

	}

	private void addListeners(){
		
		dynamicListView.setOnItemClickListener(this);
		// The detector is both the touch and the scroll listener, and reports row deletions back
		// to this activity through onDelete.
		swipeViewListener = new SwipeTouchDetector(dynamicListView, editQuickMessageAdapter,
				R.id.message_view_swipe, R.id.remove_quick_message, R.id.delete_button, this, this);
		dynamicListView.setOnTouchListener(swipeViewListener);
		dynamicListView.setOnScrollListener(swipeViewListener.makeScrollListener());
		btnAdd.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {

				Intent intent = new Intent(EditQuickMessagesActivity.this, NewQuickMessage.class); 
				// The request code is matched in onActivityResult to pick up the typed message.
				startActivityForResult(intent, SytetixCoreConstants.REQUEST_ADD_QUICK_MESSAGE);
				Helper.animatePullUp(EditQuickMessagesActivity.this);
			}
		});
		btnSave.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// Items are read from the list's current adapter because refreshList replaces the
				// adapter after every change.
				SytetixCoreApp.setQuickMessages(((ArrayList<String>)((EditQuickMessageAdapter)dynamicListView.getAdapter()).getItems()), null);
				Intent intent = getIntent();
				setResult(RESULT_OK, intent);
				finish();
			}
		});
	}

	@Override
	public void onBackPressed() {

		// Leaving with back saves nothing and reports RESULT_CANCELED.
		Intent intent = getIntent();
		setResult(RESULT_CANCELED, intent);
		super.onBackPressed();
	}

	@Override
	protected void onActivityResult(int requestCode,int resultCode, Intent data) {
		// 3: request code of the new quick message screen
		if (requestCode == SytetixCoreConstants.REQUEST_ADD_QUICK_MESSAGE) {
			if (resultCode == RESULT_OK) {
				String newQuickMessage = data.getStringExtra("sytetixExtraNewQuickMessage");
				editQuickMessageAdapter = (EditQuickMessageAdapter) dynamicListView.getAdapter();
				ArrayList<String> quickMessages =  (ArrayList<String>) editQuickMessageAdapter.getItems();
				// A duplicate is removed before inserting at index 0, so the text appears only
				// once: list A, B plus B becomes B, A.
				if(quickMessages.contains(newQuickMessage)){
					quickMessages.remove(newQuickMessage);
				}
				quickMessages.add(0, newQuickMessage);
				refreshList(quickMessages);
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	public void refreshList(ArrayList<String> refreshedMessages){
		// A new adapter is built and set on every change instead of updating the existing one.
		editQuickMessageAdapter= new EditQuickMessageAdapter(this, refreshedMessages);
		dynamicListView.setObjects(refreshedMessages);
		dynamicListView.setAdapter(editQuickMessageAdapter);
	}

	@Override
	public void onClick(View v) {
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
	}

	@Override
	public boolean canSwipeLeft(int position) {
		return false;
	}

	@Override
	public boolean canSwipeRight(int position) {
		return false;
	}

	@Override
	public boolean canExecuteAfterSwipe() {
		return false;
	}

	@Override
	public void onSwipeLeft(int groupPosition, int rowPosition) {
	}

	@Override
	public void onDelete(int groupPosition, int childPosition) {
		editQuickMessageAdapter = (EditQuickMessageAdapter) dynamicListView.getAdapter();
		final ArrayList<String> quickMessages =  (ArrayList<String>) editQuickMessageAdapter.getItems();
		// Removes by child position only; the group position is ignored. The rebuild is posted to
		// the UI thread because it changes the list view.
		quickMessages.remove(childPosition);
		runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				refreshList(quickMessages);
			}
		});
		
	}

	@Override
	public void onSwipeRight(int groupPosition, int rowPosition) {
	}

	@Override
	public void notifyEvent(SytetixEvent sytetixEvent) {

		super.notifyEvent(sytetixEvent);
		int eventCode = sytetixEvent.getEventCode();

		// Close this screen for events other than 10001 when the config does not show the login screen for them
		if (eventCode != SytetixEventAuthentication.LOGIN_SUCCESSFUL && !SytetixCoreApp.getInstance().getConfiguration().showLoginScreen(eventCode)) {
			setResult(RESULT_CANCELED, this.getIntent());
			finish();
		}
	}
}
