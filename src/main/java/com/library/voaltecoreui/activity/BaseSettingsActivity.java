package com.library.voaltecoreui.activity;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

/**
 * Hides the soft keyboard whenever a view passed to setViewFocusListener gains focus.
 */
public class BaseSettingsActivity extends Activity {
	
	// Sets the focus listener on the given view.
	protected void setViewFocusListener(View v) {
		v.setOnFocusChangeListener(new ViewFocusListener());
	}
	
	// Closes the keyboard.
	private void clearKeyboard(View v) {
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE); 
		imm.hideSoftInputFromWindow(v.getWindowToken(), 0); 
	}
	
	// Reset focus to the parent view.
	protected void resetFocus(View v) {
		// If v has the focus listener, taking focus here hides the keyboard; a view that cannot
		// take focus is left unchanged.
		v.requestFocus();
	}
	
	private class ViewFocusListener implements View.OnFocusChangeListener {

		@Override
		public void onFocusChange(View v, boolean hasFocus) {
			if (hasFocus) {
				clearKeyboard(v);
			}
		}
	}

}
