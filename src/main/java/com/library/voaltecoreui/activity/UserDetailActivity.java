/*
 * Shows one user's details, chosen by the jabber id passed in the intent, and subscribes to that
 * user through the communication service on create and on each new intent. Each resume starts a
 * background task that looks up the user by jabber id and then fills the UI. After a successful
 * load it registers a content observer on that user's row. Pause unregisters the observer. Changes
 * to the row start the load again. The call button starts an in-call screen with the user's phone
 * number and returns a dismiss flag to the caller.
 */
package com.library.voaltecoreui.activity;

import android.content.ContentUris;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.library.voaltecoreui.R;
import com.library.voaltecoreui.adapters.UsersCursorAdapter;
import com.library.voaltecoreui.app.SytetixCoreApp;
import com.library.voaltecoreui.util.Helper;
import com.sytetix.library.SytetixLibraryConstants;
import com.sytetix.library.logging.Logger;
import com.sytetix.library.providers.columns.SytetixColumns;

/**
 * This class display user detail.
 * The activity we come from is passed in the Intent extras.
 */
public class UserDetailActivity extends DetailActivity {
	private static final String SOURCE = UserDetailActivity.class.getSimpleName();
	private Button backButton;
	
   @Override
   public void onCreate(Bundle savedInstanceState) {		
		// The layout is set before super.onCreate, and setupUi then looks up the back button in
		// it.
		setContentView(R.layout.user_detail_screen);
    	super.onCreate(savedInstanceState);
		setupUi();
		
		jabberId = getIntent().getStringExtra("sytetixExtraJabberId");
		SytetixCoreApp.getInstance().getCommunicationService().subscribeToUser(jabberId);
	}

	@Override
	protected void onNewIntent(Intent intent) {
   	// Stores the new intent so later getIntent calls see its extras. The onResume that follows
   	// reloads the user with the new jabberId.
   	setIntent(intent);
		jabberId = intent.getStringExtra("sytetixExtraJabberId");
		SytetixCoreApp.getInstance().getCommunicationService().subscribeToUser(jabberId);
   }

	@Override
	protected void onPause() {
		super.onPause();

		// The observer is only registered after a successful load, so it may be null here.
		if (changeObserver!=null) {
			getContentResolver().unregisterContentObserver(changeObserver);
			// Reset to null so that onPostExecute registers a fresh observer after the next
			// resume.
			changeObserver = null;
		}
	}
	
	@Override
	protected void onResume() {
 		super.onResume();
		new ReadUserInformationAsyncTask().execute(jabberId);
 	}

	@Override
	protected void setupUi() {
		super.setupUi();
		
		// StringBuffer.append(null) appends "null", so a missing extra matches neither class below
		// and the button keeps its layout text.
		StringBuffer previousAct =  new StringBuffer("");  
		previousAct.append(getIntent().getStringExtra("sytetixExtraPreviousActivity"));
		
		backButton = (Button)findViewById(R.id.button_back);
	
		// Compares with Class.toString(), for example "class
		// com.library.voaltecoreui.adapters.UsersCursorAdapter", so the caller must pass the extra
		// in exactly that form.
		if (previousAct.toString().compareTo(UsersCursorAdapter.class.toString())==0 ){
			backButton.setText(getResources().getString(R.string.directory_res));
		} else if (previousAct.toString().compareTo(ChatActivity.class.toString())==0  ){
			backButton.setText(getResources().getString(R.string.back_res));
		}
		
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				finish();
			}
		});
		
		// The call button is made visible only for APPLICATION_SYTETIX_ONE. Otherwise its
		// visibility is left as it was.
		if (SytetixCoreApp.getInstance().getConfiguration().getApplicationType() == SytetixLibraryConstants.APPLICATION_SYTETIX_ONE){
  			btCall.setVisibility(View.VISIBLE);
  		} 

		setListeners();		
	}

	public class ReadUserInformationAsyncTask extends AsyncTask<String, Integer, Integer> {
		@Override
		protected Integer doInBackground(String... jabberId) {
			String user = "";
			// With no argument the lookup runs with an empty jabber id.
			if (jabberId.length > 0 ){
				user = jabberId[0];
			}

			findUserDetail("jabberId", user);

			return 0;
		}

		@Override
		protected void onProgressUpdate(Integer... progress) {		
		}

		@Override
		protected void onPostExecute(Integer result) {	
			// Now update UI
			setUserInformation();
			
			// Registers at most once per resume cycle, never while finishing, and only once a user
			// is loaded, because the user's id builds the observed URI.
			if (changeObserver == null && !isFinishing() && userDetail != null) {
				changeObserver = new ChangeObserver();
				// With notifyForDescendants false, only changes to this exact user URI are
				// reported.
				UserDetailActivity.this.getContentResolver().registerContentObserver(ContentUris.withAppendedId(SytetixColumns.UsersColumns.CONTENT_URI, userDetail.getId()), false, changeObserver);
	
				// Looks the user up again by the activity's jabberId once the observer is in
				// place.
				findUserDetail("jabberId", jabberId);
			}		
		}
	}

	protected class ChangeObserver extends AbstractChangeObserver {
		public ChangeObserver() {
			super();
		}

		@Override
		public void onChange(boolean selfChange) {
			// When shouldUpdateUserDetail is false, this change is skipped.
			if (shouldUpdateUserDetail){
				new ReadUserInformationAsyncTask().execute(jabberId);
			}
			
			// The flag is set back to true, so a skip affects only one change and the changes
			// after it reload.
			shouldUpdateUserDetail = true;
		}
	}

	@Override
	protected void callButtonPressed() {
		// The user is null until a load has found it, so a press before then is only logged.
		if (userDetail == null){
			Logger.debug(SOURCE,  " callButtonPressed, but user isn't loaded " +  jabberId);
		} else {
			String phoneNumber = userDetail.getTelephoneNumber();

	   	// An implicit intent for the in-call action, carrying the user's phone number as the
	   	// extension.
	   	Intent intent = new Intent("com.sytetix.library.phone.action.INCALL");
			intent.putExtra("sytetixExtraExtension", phoneNumber);
			startActivity(intent);
				
			Intent returnIntent = new Intent();
			// Tells the launching activity to dismiss itself as well.
			returnIntent.putExtra("sytetixExtraDismissActivity", true);
			setResult(RESULT_OK, returnIntent);
			finish();

			Helper.animateEnterActivity(UserDetailActivity.this);
		}
	}
	
	@Override
	protected void setUserInformation() {
		// Action buttons are refreshed before either branch, whether or not a user was found.
		setUserActionButtons();

		// With no user loaded, the fields are cleared and an unavailable state is shown instead of
		// calling the base implementation.
		if (userDetail == null ) {
			clearDetail();
			setUnavailableInformation();
		} else {
			super.setUserInformation();
		}
	}
}
