/*
 * Shows a dialog with no title holding the please_rotate_screen layout; Android requires the
 * window feature to be requested before setContentView.
 */
package com.library.voaltecoreui.ui;

import android.app.Dialog;
import android.content.Context;
import android.view.Window;

import com.library.voaltecoreui.R;

/**
 * Dialog prompting screen rotation
 *
 */
public class PleaseRotateDialog extends Dialog {

    public PleaseRotateDialog(Context context) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.please_rotate_screen);
    }

}
