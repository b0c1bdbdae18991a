package com.library.voaltecoreui.util;

import android.view.View;

/**
 * This class can be used as onClick listener to ignore clicks that arrive while a previous click
 * is still being handled.
 * Usage example:
 * view.setOnClickListener(new OnOneClickListener() {
 *      public void onOneClick(View v) {
 *
 *      }
 * });
 */
public abstract class OnOneClickListener implements View.OnClickListener {
    private boolean isClickable = true;

    /**
     * Called for a click that arrives while no other click is being handled.
     * @param v view that is clicked
     */
    public abstract void onOneClick(View v);

    @Override
    public final void onClick(View v) {
        if(isClickable) {
            isClickable = false;
            onOneClick(v);
            // Resets only after onOneClick returns. Only clicks arriving during synchronous
            // handling are dropped, and if onOneClick throws, the listener stays disabled.
            reset();
        }
    }

    private void reset() {
        isClickable = true;
    }
}
