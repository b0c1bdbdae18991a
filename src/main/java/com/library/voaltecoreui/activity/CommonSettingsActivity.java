/*
 * Shows settings held by a CommonSettingsActivityModel. The model is loaded in onCreate and copied
 * into the fields on each resume; when isEditable() returns true, the fields are copied back and
 * saved on each pause. Subclasses can override the load, save, copy and isEditable steps, and can
 * use setTapListener to open another activity after quick taps.
 */
package com.library.voaltecoreui.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.library.voaltecoreui.R;
import com.library.voaltecoreui.activity.model.CommonSettingsActivityModel;

public class CommonSettingsActivity extends BaseSettingsActivity {
	
	// UI
	private LinearLayout llSettings;
	private EditText etXmppDomain;
	private EditText etServer;
	
	private EditText etRestDomain;	
	private EditText etXmppPort;
	private EditText etRestPort;

	private TextView tvVersion;
	private TextView tvPhoneId;
	
	// Model
	private CommonSettingsActivityModel model = new CommonSettingsActivityModel(this);

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// The model is loaded before the layout exists, so the first onResume fills the fields
		// from values that are already loaded.
		load();
		setContentView(R.layout.common_settings);
		// init must follow setContentView, since findViewById only finds views in the inflated
		// layout; otherwise updateUiFromModel would hit null fields.
		init();
		
		if (!isEditable()) {
			disableUi();
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		updateUiFromModel();
		// Focusing the layout fires the listener set in init, which hides the soft keyboard.
		resetFocus(llSettings);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		
		// On a read-only screen the model is not written back, so the stored values stay as
		// loaded.
		if (isEditable()) {
			updateModelFromUi();
			save();
		}
	}
	
	protected void load() {		
		model.load();
	}
	
	protected void save() {
		model.save();
	}

	// MODEL --> UI
	protected void updateUiFromModel() {
		etXmppDomain.setText(model.getXmppDomain());
		etRestDomain.setText(model.getRestDomain());
		etServer.setText(model.getServer());

		// Ports are shown as text, so for example 5222 becomes "5222".
		String xmppPort = String.valueOf(model.getXmppPort());
		etXmppPort.setText(xmppPort);

		String restPort = String.valueOf(model.getRestPort());
		etRestPort.setText(restPort);

		tvVersion.setText(model.getVersion());
		tvPhoneId.setText(model.getPhoneId());
	}

	// MODEL <-- UI
	protected void updateModelFromUi() {
		model.setXmppDomain(etXmppDomain.getText().toString().trim());
		model.setRestDomain(etRestDomain.getText().toString().trim());
		model.setServer(etServer.getText().toString().trim());

		// Port text is handed to the model as a trimmed string, and any parsing happens in the
		// model.
		model.setXmppPort(etXmppPort.getText().toString().trim());
		model.setRestPort(etRestPort.getText().toString().trim());
	}
	
	// Disables focus on the editable fields.
	private void disableUi() {
		etXmppDomain.setFocusable(false);
		etServer.setFocusable(false);
		etRestDomain.setFocusable(false);
		etXmppPort.setFocusable(false);
		etRestPort.setFocusable(false);
	}
	
	protected void init() {
		llSettings = (LinearLayout) findViewById(R.id.linearLayoutSettings);
		etXmppDomain = (EditText) findViewById(R.id.editTextXmppDomain);
		etServer = (EditText) findViewById(R.id.editTextServer);
		etRestDomain = (EditText) findViewById(R.id.editTextRestDomain);
		
		etXmppPort = (EditText) findViewById(R.id.editTextXmppPort);
		etRestPort = (EditText) findViewById(R.id.editTextRestPort);
		
		tvVersion = (TextView) findViewById(R.id.textViewVersion);
		tvPhoneId = (TextView) findViewById(R.id.textViewPhoneId);
		
		setViewFocusListener(llSettings);
	}
	
	protected void setTapListener(View v, Class<? extends Activity> activityClass) {
		v.setOnClickListener(new TapListener(activityClass));	
	}
		
	/**
	 * A subclass returns false to make the screen read-only; disableUi then runs and onPause skips
	 * saving.
	 */
	protected boolean isEditable() {
		return true;
	}
	
	// Starts the given activity after repeated taps within two seconds.
	private class TapListener implements View.OnClickListener {
		
		private long firstTapTime = 0;
		private int tapCount = 0;
		private Class<? extends Activity> activityClass;

		public TapListener(Class<? extends Activity> activityClass) {
			this.activityClass = activityClass;
		}

		@Override
		public void onClick(View v) {
			long currentTime = System.currentTimeMillis();
			
			// The first tap only records firstTapTime with the count at 0, the second within 2000
			// ms makes the count 1, and the third makes it 2 and opens the activity. So three taps
			// within two seconds of the first are needed, and a later tap restarts the window.
			if (currentTime - firstTapTime < 2000) {
				tapCount++;
				
				if (tapCount >= 2) {
					// Both counters are cleared so the next sequence starts from a first tap.
					tapCount = 0;
					firstTapTime = 0;
		    		startActivity(new Intent(getApplicationContext(), activityClass));
				}
			} else {
				firstTapTime = currentTime;
				tapCount = 0;
			}
		}
	}
}
