/*
 * Lets the user type a new quick message and returns it to the caller as an extra on a RESULT_OK
 * result. The keyboard Done action or Enter trims the text and clears the field; empty input keeps
 * the screen open. When the text reaches 1024 characters, a message to a handler shows a
 * length-limit dialog. Cancel, or any service event other than a successful login or one the
 * configuration maps to the login screen, closes the screen without a message.
 */
package com.library.voaltecoreui.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.library.voaltecoreui.R;
import com.library.voaltecoreui.app.SytetixCoreApp;
import com.library.voaltecoreui.util.Helper;
import com.sytetix.library.events.SytetixEvent;
import com.sytetix.library.events.SytetixEventAuthentication;

import java.lang.ref.WeakReference;

/**
 * Screen for entering a new quick message; the entered text is returned
 * to the caller as the activity result.
 */
public class NewQuickMessage extends BaseActivity {
    /**
     * The handler message code (5) and the dialog id (6) are separate numbers: the handler maps
     * one to the other.
     */
    private static final int SHOW_MESSAGE_MAX_LENGHT = 5;
    /**
     * The check uses >=, so exactly 1024 characters triggers the dialog, and so does every later
     * edit at or above that length.
     */
    private static final int MAXIM_MESSAGE_LENGHT = 1024;
    private static final int SHOW_MESSAGE_MAX_LENGHT_DIALOG = 6;

    private Button btnCancel;
    private EditText etNewQuickMessages;
    private DialogHandler dialogHandler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.new_quick_message_screen);
        dialogHandler = new DialogHandler(this);
        setupUi();
    }

    @Override
    public void finish() {
        super.finish();
        Helper.animatePullOut(this);
    }

    private void setupUi() {
        etNewQuickMessages = (EditText) findViewById(R.id.edit_text_new_quick_message);
        btnCancel = (Button) findViewById(R.id.cancel_btn);
        addListeners();
    }

    private void addListeners() {
        etNewQuickMessages.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    String input = etNewQuickMessages.getText().toString().trim();
                    // Clearing fires the TextWatcher with length 0, so no length dialog results
                    // from the clear itself.
                    etNewQuickMessages.getText().clear();
                    returnNewQuickMessage(input);
                    handled = true;
                }
                return handled;
            }
        });

        etNewQuickMessages.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                boolean handled = false;
                if (keyCode == KeyEvent.KEYCODE_ENTER) {
                    String input = etNewQuickMessages.getText().toString().trim();
                    etNewQuickMessages.getText().clear();
                    returnNewQuickMessage(input);
                    handled = true;
                }
                return handled;
            }
        });

        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // No result is set here, so the caller gets the default RESULT_CANCELED.
                finish();
            }
        });

        etNewQuickMessages.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (s.length() >= MAXIM_MESSAGE_LENGHT) {
                    // Routing through the handler shows the dialog on a later pass of the main
                    // loop, after this text-change callback has returned.
                    dialogHandler.sendMessage(dialogHandler.obtainMessage(SHOW_MESSAGE_MAX_LENGHT, null));
                }
            }
        });
    }

    public void returnNewQuickMessage(String input) {
        if (!input.equals("")) {
            Intent intent = getIntent();
            // The launching intent itself is reused as result data, so the caller receives its own
            // extras plus the new message.
            intent.putExtra("sytetixExtraNewQuickMessage", input);
            setResult(RESULT_OK, intent);
            finish();
        }
    }

    @Override
    public void notifyEvent(SytetixEvent event) {
        super.notifyEvent(event);
        int eventCode = event.getEventCode();
        if(eventCode == SytetixEventAuthentication.LOGIN_SUCCESSFUL || SytetixCoreApp.getInstance().getConfiguration().showLoginScreen(eventCode)) {
            // this event is handled in super.notifyEvent()
        } else {
            setResult(RESULT_CANCELED, getIntent());
            finish();
        }
    }

    // creates the dialog informing the user that the maximum message length was reached
    @Override
    protected Dialog onCreateDialog(int id, Bundle args) {
        // Only the length-limit id builds a dialog; any other id returns null.
        Dialog dialog;
        switch (id) {
            case SHOW_MESSAGE_MAX_LENGHT_DIALOG:
                dialog = createMaxMessageLenghtDialog();
                break;
            default:
                dialog = null;
        }

        return dialog;
    }

    private Dialog createMaxMessageLenghtDialog() {
        // setCancelable(false) means Back does not close the dialog; only the OK button does, by
        // cancelling it.
        return new AlertDialog.Builder(this).setMessage(getString(R.string.chat_message_maximum_size)).setPositiveButton(R.string.ok,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog,
                                        int whichButton) {
                        dialog.cancel();
                    }
                }).setCancelable(false).create();
    }

    /**
     * Static, and holding the activity only weakly, so queued messages do not keep a finished
     * screen alive; a message arriving after collection is dropped.
     */
    static class DialogHandler extends Handler {
        private final WeakReference<NewQuickMessage> parent;

        DialogHandler(NewQuickMessage activity) {
            parent = new WeakReference<NewQuickMessage>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            NewQuickMessage target = parent.get();
            if (target != null) {
                switch (msg.what) {
                    case SHOW_MESSAGE_MAX_LENGHT:
                        target.showDialog(SHOW_MESSAGE_MAX_LENGHT_DIALOG, null);
                        break;
                    default:
                        break;
                }
            }
        }
    }
}
