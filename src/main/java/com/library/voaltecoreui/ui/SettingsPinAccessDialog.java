package com.library.voaltecoreui.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.library.voaltecoreui.R;
import com.library.voaltecoreui.app.SytetixCoreApp;
import com.sytetix.library.logging.Logger;

/**
 * Dialog asking for a PIN before opening the settings activity
 */
public class SettingsPinAccessDialog extends AlertDialog {

    // The Request Code for the activity we're starting
    public static final int REQUEST_CODE_ADMIN_ACTIVITY = 0;

    // Default pin code for all devices
    public static final String DEFAULT_SETTING_PIN = "2864";

    private static final String SOURCE = SettingsPinAccessDialog.class.getSimpleName();

    /**
     * Variables for keep track of timing
     */
    private long starttime;
    /**
     * This counts taps after the first one inside the current 2000 ms window.
     */
    private int clickcount = 0;

    private Activity parentActivity;
    EditText input;

    /**
     * Constructor
     *
     * @param context        activity that owns the dialog and starts the settings activity
     */
    public SettingsPinAccessDialog(Activity context) {
        super(context);

        parentActivity = context;

        input = new EditText(parentActivity);
        // Numeric password input hides the digits as they are typed.
        input.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);

        //Add cancel button
        setButton(AlertDialog.BUTTON_NEGATIVE, parentActivity.getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The shared field is cleared so the next opening starts empty.
                input.setText("");
                Logger.error(SOURCE, "Calling Cancel");
                dialog.dismiss();
            }
        });

        //Replace the positive button's click handling so a wrong PIN keeps the dialog open
        setOnShowListener(new OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {

                Logger.error(SOURCE, "onShow()");

                // getButton returns the button only after the dialog is shown. The positive button
                // has no text from setButton, so it is given text and made visible here.
                Button b = getButton(DialogInterface.BUTTON_POSITIVE);
                b.setText("OK");
                b.setVisibility(View.VISIBLE);

                // A listener set directly on the button replaces the dialog's auto-dismiss, so a
                // wrong PIN leaves the dialog open.
                b.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View view) {
                        validatePinForSettings();
                    }
                });
            }
        });
    }

    /**
     * Counts taps; shows the PIN access code dialog after three taps
     * within 2000ms of the first one.
     *
     * @return false always
     */
    public boolean checkForSettingsDisplay() {
        long currentTime = System.currentTimeMillis();

        // The window runs from the first tap, not the latest. For taps at 0, 800 and 1500 ms, the
        // count goes 0, 1, 2 and the dialog opens.
        if ((currentTime - starttime) < 2000) {
            clickcount = clickcount + 1;
        } else {
            starttime = currentTime;
            clickcount = 0;
        }

        if (clickcount >= 2) {
            clickcount = 0;
            // Resetting starttime to 0 makes the next tap start a new sequence.
            starttime = 0;
            showRequestPinDialog();
        }

        return false;
    }

    /**
     * Shows the dialog for PIN entry when activating settings.
     */
    private void showRequestPinDialog() {
        //Show the AlertDialog
        setTitle("Enter Code");
        // The same EditText is set as the view on every showing.
        setView(input);

        setCanceledOnTouchOutside(false);

        // Validate the code when the keyboard's 'Done' action is pressed
        input.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            public boolean onEditorAction(TextView v, int actionId,
                                          KeyEvent event) {

                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    // On success the Done action is consumed. A wrong PIN returns false, so the
                    // keyboard's default handling still runs.
                    return validatePinForSettings();
                }
                return false;
            }
        });
        show();
    }

    private boolean validatePinForSettings() {
        // An exact string match is required, so empty input always fails.
        if (DEFAULT_SETTING_PIN.equals(input.getText().toString())) {
            dismiss();
            // The result comes back to parentActivity's onActivityResult with
            // REQUEST_CODE_ADMIN_ACTIVITY.
            parentActivity.startActivityForResult(new Intent(parentActivity,
                    SytetixCoreApp.getInstance().getConfiguration().getSettingActivity()), REQUEST_CODE_ADMIN_ACTIVITY);
            input.setText("");

            return true;
        } else {
            // Clearing on failure makes the user type the whole code again.
            input.setText("");
            Toast.makeText(parentActivity, parentActivity.getString(R.string.incorect_pin_message), Toast.LENGTH_LONG).show();

            return false;
        }
    }
}
