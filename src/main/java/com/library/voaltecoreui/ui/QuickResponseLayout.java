/*
 * Turns taps on four inflated child buttons into chat actions. Yes, no and ok send their localized
 * strings as chat messages through the shared ChatActivity instance, and close calls its
 * closeQuickResponse. A tap that comes less than 300 ms after the last accepted one is ignored.
 */
package com.library.voaltecoreui.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

import com.library.voaltecoreui.R;
import com.library.voaltecoreui.activity.ChatActivity;

/**
 * Quick response widget layout. Sends message when response is selected
 *
 *
 *
 */
public class QuickResponseLayout extends RelativeLayout implements View.OnClickListener {

    private Context context;
    private long lastSelectTime = 0; //allow to prevent fast clicking of responses

    public QuickResponseLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // These ids must exist among the inflated children, because findViewById returns null for
        // a missing id and the listener call would then throw.
        findViewById(R.id.button_yes_qr).setOnClickListener(this);
        findViewById(R.id.button_no_qr).setOnClickListener(this);
        findViewById(R.id.button_ok_qr).setOnClickListener(this);
        findViewById(R.id.button_close).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        handleSelection(v.getId());
    }

    /**
     * Synchronized so that reading and updating lastSelectTime is one step. Example: taps at 1000
     * ms and 1200 ms; the second is dropped because 200 < 300, while a tap at 1300 ms is accepted.
     */
    private synchronized void handleSelection(int id) {

        if (System.currentTimeMillis() - lastSelectTime >= 300) { //validate elapsed time between selections
            lastSelectTime = System.currentTimeMillis();

            if (id == R.id.button_yes_qr) {
                // ChatActivity.instance must be non-null whenever a response button is tapped.
                ChatActivity.instance.sendChatMessage(context.getString(R.string.yes));

            } else if (id == R.id.button_no_qr) {
                ChatActivity.instance.sendChatMessage(context.getString(R.string.no));

            } else if (id == R.id.button_ok_qr) {
                ChatActivity.instance.sendChatMessage(context.getString(R.string.ok));

            } else if (id == R.id.button_close) {
                ChatActivity.instance.closeQuickResponse();
            }
        }
    }

}
