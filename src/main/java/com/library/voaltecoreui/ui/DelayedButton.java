package com.library.voaltecoreui.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

/**
 * Extension of a button view that ensures it is only clicked every 1 second.
 * <br> Any subsequent clicks before this initial 1 second wait time will be ignored
 * 
 */
public class DelayedButton extends Button {
	private static final long WAIT_TIME = 1000;
	/**
	 * A value of -1 means no click has been accepted yet, so the first click always goes through.
	 */
	private long lastClickedTime = -1;
	
	public DelayedButton(Context context) {
		super(context, null);
	}
	
	public DelayedButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public DelayedButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	public boolean performClick() {
		boolean result = false;
		long currentTime = System.currentTimeMillis();
		
		//If the initial click or more than 1 second has passed...then click is permitted
		if ( lastClickedTime == -1 || currentTime - lastClickedTime >= WAIT_TIME ) {
			// Only accepted clicks reset the timer, so ignored taps do not extend the wait. For
			// clicks at 0, 600 and 1000 ms, the first and the last go through.
			lastClickedTime = currentTime;	
			result = super.performClick();
		}

		return result;
	}
}
