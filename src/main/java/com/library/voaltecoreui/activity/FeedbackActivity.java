/*
 * Collects free-text feedback from one edit field, sends it through the app's communication
 * service, and reports the outcome when a broadcast carrying the reply's HTTP status arrives.
 * Pressing the keyboard send action or Enter trims the text, appends the user's display name,
 * application type, version name and an optional commit hash, and sends only when the device is
 * connected. A "sending" dialog stays up until the broadcast receiver dismisses it and shows
 * either the error dialog or a thank-you hint. The display name is read from the profile on resume
 * and kept current by the profile listener registered from onResume to onPause.
 */
package com.library.voaltecoreui.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.library.voaltecoreui.R;
import com.library.voaltecoreui.app.SytetixCoreApp;
import com.library.voaltecoreui.listeners.UserProfileListener;
import com.library.voaltecoreui.util.Helper;
import com.sytetix.library.SytetixLibraryConstants;
import com.sytetix.library.beans.SytetixUser;
import com.sytetix.library.logging.Logger;
import com.sytetix.service.communication.framework.http.HttpResponseCode;

public class FeedbackActivity extends BaseActivity implements UserProfileListener {
    private static final String SOURCE = FeedbackActivity.class.getSimpleName();

    private static final int DIALOG_ERROR = 1;
    private static final int DIALOG_SENDING_FEEDBACK = 2;

    /**
     * Static, so the last reported status is shared by every instance of this screen; -1 means no
     * status was read.
     */
    private static int statusCode = -1;

    /**
     * Stays empty until a profile is found, which leaves the suffix as " -  [" with no name
     * between the dash and bracket.
     */
    private String displayName = "";

    protected EditText edFeedback;
    private Button btBack;

    private BroadcastReceiver feedbackResponseReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A broadcast without the status extra yields -1, which is not the success code and so
            // shows the error dialog.
            statusCode = intent.getIntExtra("com.sytetix.library.extraResponseStatusCode", -1);
            dismissDialog(DIALOG_SENDING_FEEDBACK);

            if (statusCode != HttpResponseCode.HTTP_RESPONSE_SUCCESS) {
                showDialog(DIALOG_ERROR);
            } else {
                // The hint is only visible because the field was cleared when the message was
                // sent; typing again resets it through the TextWatcher.
                edFeedback.setHint(R.string.feedback_thanks);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.feedback_screen);

        setupUi();

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.sytetix.library.newFeedbackResponseReceived");
        // Passing a permission limits delivery to senders holding it; the receiver lives from here
        // until onDestroy.
        registerReceiver(feedbackResponseReceiver, intentFilter, "com.sytetix.library.permission.ACCESS_SYTETIX_RECEIVERS", null);
    }

    @Override
    public void finish() {
        super.finish();
        Helper.animateSlideDown(this);
    }

    private void setupUi() {
        btBack = (Button) findViewById(R.id.button_back);
        edFeedback = (EditText) findViewById(R.id.edit_text_feedback);
        setListeners();
    }

    private void setListeners() {
        edFeedback.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                // After sending, the field is cleared whether or not anything was sent; clearing
                // fires afterTextChanged, which restores the normal hint.
                if (actionId == EditorInfo.IME_ACTION_SEND) {
                    String input = edFeedback.getText().toString().trim();
                    sendFeedback(input);
                    edFeedback.setText("");
                    handled = true;
                }
                return handled;
            }
        });

        edFeedback.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                boolean handled = false;
                // Handles a hardware Enter key the same way as the send action, and returning true
                // stops Enter from adding a newline.
                if (keyCode == KeyEvent.KEYCODE_ENTER) {
                    String input = edFeedback.getText().toString().trim();
                    sendFeedback(input);
                    edFeedback.setText("");
                    handled = true;
                }
                return handled;
            }
        });

        edFeedback.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Runs on every text change, including the clear after sending, so the thank-you
                // hint set later by the receiver lasts only until the next edit.
                edFeedback.setHint(R.string.feedback_hint);

            }
        });

        btBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        SytetixCoreApp.getInstance().addUserProfileChangeListener(this);

        SytetixUser myProfile = SytetixCoreApp.getInstance().getMyProfile();
        if (myProfile != null) {
            displayName = myProfile.getDisplayName();
        }

        // The soft keyboard is requested 200 ms later on the edit field's message queue rather
        // than during onResume itself.
        edFeedback.postDelayed(new Runnable() {
            @Override
            public void run() {
                InputMethodManager imm = (InputMethodManager) FeedbackActivity.this.getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(edFeedback, 0);
            }
        }, 200);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pairs with the add in onResume so profile changes are not delivered while the screen is
        // paused.
        SytetixCoreApp.getInstance().removeUserProfilechangeListener(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(feedbackResponseReceiver);
    }

    /**
     * Input that is empty after trimming is dropped silently: no dialog, returns false. When
     * offline, the error dialog is shown and nothing is sent.
     */
    private boolean sendFeedback(String input) {
        if (!input.equals("")) {
            // Example: input "hi", name N, version V, no commit hash gives "hi  - N [Sytetix One
            // V]"; the double space comes from this separator plus the suffix's leading space.
            String message = input + " " + appendApplicationInformation();
            if (Helper.isConnected()) {
                SytetixCoreApp.getInstance().getCommunicationService().sendFeedback(message);
                showDialog(DIALOG_SENDING_FEEDBACK);
                return true;
            } else {
                showDialog(DIALOG_ERROR);
            }
        }
        return false;
    }

    private String appendApplicationInformation() {
        StringBuilder feedbackEnding = new StringBuilder(" - ").append(displayName).append(" [");
        // Any application type other than the ME constant is labelled "Sytetix One".
        if (SytetixCoreApp.getInstance().getConfiguration().getApplicationType() == SytetixLibraryConstants.APPLICATION_SYTETIX_ME) {
            feedbackEnding.append("Sytetix Me ");
        } else {
            feedbackEnding.append("Sytetix One ");
        }

        String app_ver = "";
        try {
            app_ver = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // If the package lookup fails, the version stays empty and the suffix reads "[Sytetix
            // One ]".
            Logger.exception(SOURCE, e);
        }
        feedbackEnding.append(app_ver);

        String commitHash = Helper.loadCommitHash(this);
        // The hash is added in parentheses only when non-empty, e.g. " (abc123)" before the
        // closing bracket.
        if (commitHash.length() > 0 && !"".equals(commitHash)) {
            feedbackEnding.append(" (").append(commitHash).append(")");
        }

        feedbackEnding.append("]");

        return feedbackEnding.toString();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            onBackPressed();
        }
        return super.onKeyDown(keyCode, event);
    }


    @Override
    protected Dialog onCreateDialog(int id) {
        AlertDialog alertDialog;
        switch (id) {
            case DIALOG_ERROR:
                alertDialog = new AlertDialog.Builder(this).setTitle(R.string.feedback_error_dialog_title)
                        .setMessage(getString(R.string.feedback_error_dialog_message)).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                dialog.dismiss();
                            }
                        }).create();
                break;
            case DIALOG_SENDING_FEEDBACK:
                // This dialog has no buttons, so it closes only through dismissDialog in the
                // broadcast receiver.
                alertDialog = new AlertDialog.Builder(this).setMessage(getString(R.string.sending_feedback)).create();
                break;
            default:
                alertDialog = null;
        }

        return alertDialog;
    }

    @Override
    public void onUserProfileChanged(SytetixUser myProfile) {
        // The new name is used by the next message's suffix; earlier messages are unaffected.
        displayName = myProfile.getDisplayName();
    }
}
