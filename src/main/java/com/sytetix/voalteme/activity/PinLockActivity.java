/*
 * Runs a four-digit PIN screen in one of three modes, picked by the PinLockActions value in the
 * launching intent: initial setup, unlock or change PIN. setupUi shows the fields for the mode and
 * attaches its listeners. Editor "done" actions and the Done button then go through confirmPin,
 * savePin and pinChange, which read and write the stored PIN and the lock flags in the shared
 * preferences. The forgot-PIN dialog either logs out, when the communication service reports a
 * successful login, or turns on the reconnect bar, which notifyEvent then updates from
 * authentication events. A paused change-PIN screen comes back as an unlock request.
 */
package com.sytetix.voalteme.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.KeyguardManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.library.voaltecoreui.app.SytetixCoreApp;
import com.library.voaltecoreui.app.SytetixCoreConstants;
import com.library.voaltecoreui.app.SytetixCoreSharedPreferences;
import com.library.voaltecoreui.listeners.AuthenticationFlowListener;
import com.library.voaltecoreui.managers.UiAuthenticationNotificationManager;
import com.library.voaltecoreui.ui.ReconnectNotificationLinearLayout;
import com.library.voaltecoreui.util.Helper;
import com.sytetix.library.events.SytetixEvent;
import com.sytetix.library.events.SytetixEventAuthentication;
import com.sytetix.library.logging.Logger;
import com.sytetix.voalteme.R;
import com.sytetix.voalteme.util.SytetixMeHelper;

/**
 * Screen to manage the authentication of the application
 *  - configuration
 *  - modification
 *  - unlock
 *  - Forget pin 
 */
public class PinLockActivity extends Activity implements View.OnClickListener, AuthenticationFlowListener {

    /**
     * Intent extra holding the pin lock action to perform
     */
    public static final String INTENT_EXTRA_PIN_LOCK_STATE = "sytetixExtraPinLockState";
    /**
     * Pin length
     */
    public static final int PIN_LENGTH = 4;
 
    /*
     * The dialogs that this class have
     */
    private static final int DIALOG_MISMATCH_PIN = 1;
    private static final int DIALOG_FORGOT_PIN = 2;
    private static final int DIALOG_PIN_LENGTH_ERROR = 3;
    
    /**
     * Tag passed to Logger.exception when a PIN entry cannot be parsed as a number.
     */
    private static final String SOURCE = PinLockActivity.class.getSimpleName();
   
    /**
     * The {@link KeyguardManager} instance
     */
    private KeyguardManager km;

    /**
     * Boolean to manage the show or not of a pin lock screen
     */
    private boolean showPin = false;

    /**
     * Action to manage in the request of the PIN lock screen
     */
    private SytetixCoreConstants.PinLockActions currentAction;
    /**
     * EditText to implement the user interface
     */
    private EditText etPin;
    /**
     * Holds the new PIN in the change flow. In initial setup its row is hidden, so etPin takes the
     * new PIN and etNewPinConfirmation takes the repeat.
     */
    private EditText etNewPin;
    private EditText etNewPinConfirmation;

    /**
     * LinearLayouts shown or hidden depending on the action
     */
    private LinearLayout llNewPin;
    /**
     * Hidden only in unlock mode, where etPin is the only field shown.
     */
    private LinearLayout llNewPinConfirmation;

    /**
     * Image to implement the user interface
     */
    private ImageView ivPin;
    /**
     * ivPin shows whether the typed current PIN matches the stored one, ivNewPin whether the new
     * PIN has the right length, and ivNewPinConfirmation whether the repeat matches.
     */
    private ImageView ivNewPin;
    private ImageView ivNewPinConfirmation;

    /**
     * RelativeLayout which is visible in the change pin action
     */
    private RelativeLayout rlTopBar;

    /**
     * TextView which is visible in the change pin action
     */
    private TextView tvPin;
    /**
     * TextView which is visible in the unlock action
     */
    private TextView tvForgotPin;
    /**
     * Button Done (all actions)
     */
    private Button btnDone;

    /**
     * Shared preferences instance to manage the pin lock configuration
     */
    private SytetixCoreSharedPreferences sharedPreferences;
   
    /**
     * Boolean to manage if the forgot Pin is enabled or not
     */
    private boolean isForgotPinEnable;

    /**
     * Text watchers instances
     */
    private PinTextWatcher pinTextWatcher;

    /**
     * {@link UiAuthenticationNotificationManager} instance
     */
    private UiAuthenticationNotificationManager authenticationManager;

    /**
     * Linear layout notification row that can be added to any view
     */
    private ReconnectNotificationLinearLayout linearLayoutNotification;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.pin_lock_screen);

        sharedPreferences = SytetixCoreSharedPreferences.getSharedPreferences();
       
        // If the extra is absent the cast gives null, no branch in setupUi matches, and the views
        // keep their layout visibility with no listeners attached.
        currentAction = (SytetixCoreConstants.PinLockActions) getIntent().getSerializableExtra(INTENT_EXTRA_PIN_LOCK_STATE);
      
        // Must run after currentAction and sharedPreferences are set, because it picks the mode
        // from the first and the setup branch writes to the second.
        setupUi();
        
        // Add the reconnect listener
        authenticationManager = UiAuthenticationNotificationManager.getInstance();
        // Registers this activity so notifyEvent receives authentication events; onDestroy removes
        // it again.
        authenticationManager.addAuthenticationFlowListener(this);
        
        // Get the Keyguard manager 
        km = (KeyguardManager) getSystemService(KEYGUARD_SERVICE);
        
        /*
         * If the device is not pin protected, set the PIN lock to true
         */
        if ( !km.isKeyguardSecure() ) {
            // unlock only clears this flag when the keyguard is secure, so on a device without a
            // secure keyguard it stays true after a successful unlock.
            sharedPreferences.commitBoolean("SytetixShowPinLockScreen", true);
        }
    }
    

    @Override
    protected void onResume() {
        super.onResume();
        SytetixCoreApp.setInForeground(true, getClass());
        // The row is looked up once. Until then showReconnectNotificationBar skips its update, so
        // events that arrive before the first resume are not shown.
        if(linearLayoutNotification == null){
            linearLayoutNotification = (ReconnectNotificationLinearLayout)findViewById(R.id.layout_include_notification_row);
        }
        // showPin is set in onPause only in change mode. On return the screen is rebuilt as an
        // unlock request, and the change-mode listeners are cleared first so their handlers do not
        // run alongside the unlock ones.
        if(showPin){
            currentAction = SytetixCoreConstants.PinLockActions.UNLOCK_PIN_REQUEST;
            clearListeners();
            setupUi();
            showPin = false;
        }
    }


	@Override
    protected void onPause() {
        super.onPause();
        SytetixCoreApp.setInForeground(false, getClass());
        if ( currentAction == SytetixCoreConstants.PinLockActions.CHANGE_PIN ) {
            showPin = true;
        }
    }

    @Override
    protected void onDestroy() {
        if ( authenticationManager != null ) {
            authenticationManager.removeAuthenticationFlowListener(this);
        }
        super.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        
        // Only replaces what getIntent returns. currentAction is not read again here, so the mode
        // stays as set in onCreate or onResume.
        setIntent(intent);
    }

    /**
     * Looks up all views on every call, because onResume calls it again to switch modes. It then
     * sets visibility and listeners for currentAction.
     */
    private void setupUi() {

        etPin = (EditText) findViewById(R.id.edit_text_pin_lock);
        etNewPin = (EditText) findViewById(R.id.edit_text_new_pin);
        etNewPinConfirmation = (EditText) findViewById(R.id.edit_text_confirmation_pin);
        
        llNewPin = (LinearLayout) findViewById(R.id.linear_layout_new_pin);
        llNewPinConfirmation = (LinearLayout) findViewById(R.id.linear_layout_confirmation_pin);

        ivPin = (ImageView) findViewById(R.id.image_view_pin_lock);
        ivNewPin = (ImageView) findViewById(R.id.image_view_new_pin);
        ivNewPinConfirmation = (ImageView) findViewById(R.id.image_view_confirmation_pin);

        rlTopBar = (RelativeLayout) findViewById(R.id.linear_layout_top_bar);

        tvPin = (TextView) findViewById(R.id.text_view_pin);
        tvForgotPin = (TextView) findViewById(R.id.text_view_forgot_pin);

        btnDone = (Button) findViewById(R.id.button_done);
        // Starts disabled. Only the change-mode watchers enable it, through validateEntryFields,
        // once all three fields hold text.
        btnDone.setEnabled(false);
    	
        // Setup uses etPin for the new PIN and the confirmation row for the repeat. No indicators
        // are used, so they are removed from the layout.
        if ( SytetixCoreConstants.PinLockActions.INITIAL_PIN_CONFIG == currentAction ) {
            llNewPin.setVisibility(View.GONE);
            ivPin.setVisibility(View.GONE);
            ivNewPin.setVisibility(View.GONE);
            ivNewPinConfirmation.setVisibility(View.GONE);

            addInitialConfigListeners();
            // Commits SytetixShowPinLockScreen as true each time setup mode is built.
            sharedPreferences.commitBoolean("SytetixShowPinLockScreen", true);

        } else if ( SytetixCoreConstants.PinLockActions.UNLOCK_PIN_REQUEST == currentAction ) {
            llNewPin.setVisibility(View.GONE);
            llNewPinConfirmation.setVisibility(View.GONE);
            ivPin.setVisibility(View.GONE);
            // INVISIBLE keeps layout space while GONE removes it; these two images sit in rows
            // that are already hidden.
            ivNewPin.setVisibility(View.INVISIBLE);
            ivNewPinConfirmation.setVisibility(View.INVISIBLE);
            tvForgotPin.setVisibility(View.VISIBLE);
            rlTopBar.setVisibility(View.GONE);

            addUnlockListeners();
        } else if ( SytetixCoreConstants.PinLockActions.CHANGE_PIN == currentAction ) {
            // All three rows stay visible here. The indicators stay invisible until the watchers
            // from manageMatchIndicator show them.
            ivPin.setVisibility(View.INVISIBLE);
            ivNewPin.setVisibility(View.INVISIBLE);
            ivNewPinConfirmation.setVisibility(View.INVISIBLE);
            rlTopBar.setVisibility(View.VISIBLE);
            tvPin.setText(R.string.enter_current_pin_message);

            addChangePinListeners();
        }
    }


    /**
     * Wires the back and Done buttons to onClick. It also makes the keyboard's done action on the
     * confirmation field check the current PIN and then save the new one, which the Done button
     * does too. On a wrong current PIN this path shows no dialog.
     */
    private void addChangePinListeners() {
        /*
         * Listeners to the UI elements (buttons) that are necessary for the
         * change pin lock action
         */
        Button btnBack = (Button) findViewById(R.id.button_back);
        btnBack.setOnClickListener(this);
        btnDone.setOnClickListener(this);

        etNewPinConfirmation.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if ( actionId == EditorInfo.IME_ACTION_DONE ) {
                        
                    if ( confirmPin(etPin.getText().toString()) ) {
                        pinChange(etNewPin.getText().toString(), etNewPinConfirmation.getText().toString());
                    }
                }

                // Returning false leaves the done action unconsumed, so the default editor
                // handling still runs.
                return false;
            }
        });
        
        // The text watchers and their indicators are attached only in change mode.
        manageMatchIndicator();
    }

	/**
	 * Enables Done once every field is non-empty, for example "1", "2", "3". Length and match are
	 * checked later by confirmPin and savePin when the form is submitted.
	 */
	void validateEntryFields() {
		String pin = etPin.getText().toString();
		String newPin = etNewPin.getText().toString();
		String newPinConf = etNewPinConfirmation.getText().toString();
		
        if ( pin.length() > 0 && newPin.length() > 0 && newPinConf.length() > 0) {
        	btnDone.setEnabled(true);;
		}else{
			btnDone.setEnabled(false);
		}
	}

    /**
     * This method sets the listeners to notify when text within 'editText' is
     * about to change. Validation of the input code is performed and the
     * correspondent visual indicators are shown.
     * 
     */
    private void manageMatchIndicator() {
        // Kept in a field so clearListeners can remove it. The two anonymous watchers below are
        // not kept.
        pinTextWatcher = new PinTextWatcher();
        etPin.addTextChangedListener(pinTextWatcher);

        etNewPin.addTextChangedListener(new TextWatcher() {

            public void onTextChanged(CharSequence s, int start, int before, int count) {

                // For example, "12" shows the error icon, "1234" shows the ok icon and an empty
                // field hides the icon.
                if ( s.length() == PIN_LENGTH ) {
                    ivNewPin.setVisibility(View.VISIBLE);
                    ivNewPin.setImageResource(R.drawable.vme_ok_indicator);
                } else if ( s.length() == 0 ) {
                    ivNewPin.setVisibility(View.INVISIBLE);
                } else {
                    ivNewPin.setVisibility(View.VISIBLE);
                    ivNewPin.setImageResource(R.drawable.vme_error_indicator);
                }

                // The confirmation indicator is recomputed here too, because whether the repeat
                // matches depends on this field as well.
                setConfirmationPinIndicator(etNewPinConfirmation.getEditableText().toString());
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void afterTextChanged(Editable s) {
               PinLockActivity.this.validateEntryFields();
            }
        });

        etNewPinConfirmation.addTextChangedListener(new TextWatcher() {

            public void onTextChanged(CharSequence s, int start, int before, int count) {
                setConfirmationPinIndicator(s);
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void afterTextChanged(Editable s) {
                PinLockActivity.this.validateEntryFields();
            }
        });
    }

    /**
     * This method changes the indicator drawable depending on if the content of
     * the first {@link PinLockActivity#etNewPin} matches with the one
     * passed as parameter.
     * 
     * @param pinConfirmation
     */
    private void setConfirmationPinIndicator(CharSequence pinConfirmation) {
        if ( pinConfirmation.length() == 0 ) {
            ivNewPinConfirmation.setVisibility(View.INVISIBLE);
        } else {
            ivNewPinConfirmation.setVisibility(View.VISIBLE);
            int pinDrawableId = getPinDrawableIndicator(etNewPin.getEditableText().toString(), pinConfirmation);
            ivNewPinConfirmation.setImageResource(pinDrawableId);
        }
    }

    /**
     * Gets the drawable to be set as image indicator. If the content of the
     * edit text matches with the input pin, we call a drawable indicating that
     * everything is ok, otherwise we call an error indicator drawable.
     * 
     * @return
     */
    private int getPinDrawableIndicator(String newPin, CharSequence pinConfirmation) {
        // The ok icon needs equal text and exactly four characters. For example, new "1234" with
        // confirmation "123" gives the error icon, and "1234" with "1234" gives ok.
        if ( pinConfirmation.toString().equalsIgnoreCase(newPin) && pinConfirmation.length() == PIN_LENGTH ) {
            return R.drawable.vme_ok_indicator;
        }

        return R.drawable.vme_error_indicator;
    }

    private void addUnlockListeners() {
        etPin.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Acts only while the mode is still unlock and only for the done action.
                if ( SytetixCoreConstants.PinLockActions.UNLOCK_PIN_REQUEST == currentAction && actionId == EditorInfo.IME_ACTION_DONE ) {
                    unlock(etPin.getText().toString());
                }
                return false;
            }
        });

        tvForgotPin.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                // The dialog is built through onCreateDialog on first use.
                showDialog(DIALOG_FORGOT_PIN);
            }
        });
    }

    private void addInitialConfigListeners() {

        etNewPinConfirmation.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

                // The first field must hold exactly four characters. The pair is then compared
                // numerically in savePin. For example, "1234" with "1243" shows the mismatch
                // dialog.
                if ( actionId == EditorInfo.IME_ACTION_DONE ) {
                    String pin = etPin.getText().toString();

                   if (pin.length() != PIN_LENGTH) {
                        showDialog(DIALOG_PIN_LENGTH_ERROR);
                    } else {
                        boolean saved = pinChange( pin, etNewPinConfirmation.getText().toString());

                        if (!saved) {
                            // Moves focus back to the first field so the PIN can be typed again
                            // after a failed save.
                            etPin.requestFocus();
                        }
                    }
                }
                return false;
            }
        });
    }

    /**
     * Saves only when savePin succeeds. It then commits "SytetixPinLockEnabled" as false and closes
     * the screen. On failure the screen stays open.
     */
    private boolean pinChange( String pin, String pinConfirmation ) {
        boolean saved = savePin(pin, pinConfirmation);

        if ( saved ) {
            SytetixCoreSharedPreferences.getSharedPreferences().commitBoolean(
                    "SytetixPinLockEnabled",
                    false);
            finish();
        }
        
        // The setup listener uses this result to refocus; the change-mode callers ignore it.
        return saved;
    }

    @Override
    public void onBackPressed() {
        // In any other mode, back sends the user to the home screen and this activity is not
        // finished, so the lock screen stays in its task.
        if (SytetixCoreConstants.PinLockActions.CHANGE_PIN == currentAction) {
            super.onBackPressed();
        } else {
            Intent startMain = new Intent(Intent.ACTION_MAIN);
            startMain.addCategory(Intent.CATEGORY_HOME);
            // The home screen is launched with a new-task flag so it starts outside this
            // activity's task.
            startMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(startMain);
        }
    }

    /**
     * A wrong PIN only shows a toast and the screen stays open. A match resets
     * SytetixScreenOffTime to 0 and closes the screen.
     */
    private void unlock(String pin) {
        boolean pinMached = confirmPin(pin);

        if (!pinMached) {
            Toast.makeText(this, getString(R.string.incorect_pin_message), Toast.LENGTH_LONG).show();
        } else {
            SytetixCoreSharedPreferences.getSharedPreferences().commitLong(
                    "SytetixScreenOffTime", 0);
            
            // it is safe to set the PIN lock value to false just in case the device
            // has pin protection (Keyguard)
            if (km.isKeyguardSecure()) {
               this.sharedPreferences.commitBoolean("SytetixShowPinLockScreen", false);
            }
            finish();
        }
    }

    /**
     * Parses the text as an int and compares it with the stored "sytetixPinLock", which defaults
     * to -1. Empty or non-numeric text fails to parse and returns false. Leading zeros are lost in
     * parsing, so "0042" compares as 42. Before a PIN is saved, or after performLogout stores -1,
     * a typed digit string does not match.
     */
    private boolean confirmPin(String enteredPin) {
        int pin = 0;
        try {
            pin = Integer.valueOf(enteredPin);
        } catch (NumberFormatException nfe) {
            Logger.exception(SOURCE, nfe);
            // A non numeric entry never matches the stored pin
            return false;
        }

        return sharedPreferences.getInt("sytetixPinLock", -1) == pin;
    }

    /**
     * Text shorter than four characters shows the length dialog. Otherwise both values are parsed
     * and compared as numbers. A parse failure, such as an empty confirmation, shows the mismatch
     * dialog. For example, "1234" and "1234" store 1234 and return true.
     */
    private boolean savePin(String pin, String confirmationPin) {

        boolean saved = false;

        try {
            if ( pin.length() < PIN_LENGTH ) {
                showDialog(DIALOG_PIN_LENGTH_ERROR);
            } else {
                int pinNumber = Integer.parseInt(pin);
                int confirmationPinNumber = Integer.parseInt(confirmationPin);

                if ( pinNumber == confirmationPinNumber ) {
                    sharedPreferences.commitInt("sytetixPinLock", pinNumber);
                    saved = true;
                } else {
                    showDialog(DIALOG_MISMATCH_PIN);
                }
            }
        } catch (NumberFormatException nfe) {
            Logger.exception(SOURCE, nfe);
            showDialog(DIALOG_MISMATCH_PIN);
        }

        return saved;
    }

    /**
     * Back closes the screen. Done saves the new PIN only if the current PIN matches, and
     * otherwise shows the mismatch dialog.
     */
    public void onClick(View v) {
        int id = v.getId();

        switch (id) {
            case R.id.button_back:
                finish();
                break;
            case R.id.button_done:
                if (confirmPin(etPin.getText().toString())) {
                    pinChange( etNewPin.getText().toString(), etNewPinConfirmation.getText().toString());
                } else {
                    showDialog(DIALOG_MISMATCH_PIN);
                }
                break;

        }

    }

    // ////////////////////////
    // Dialogs
    // ////////////////////////

    @Override
    protected Dialog onCreateDialog(int id, Bundle data) {
        Dialog dialog;
        switch (id) {
            case DIALOG_MISMATCH_PIN:
                dialog = createMismatchPinAlert();
                break;
            case DIALOG_FORGOT_PIN:
                dialog = createForgotPinAlert();
                break;
            case DIALOG_PIN_LENGTH_ERROR:
                dialog = createLenghtPinAlert();
                break;
            default:
                dialog = null;
                break;
        }

        return dialog;
    }

    private AlertDialog createMismatchPinAlert() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(getString(R.string.pin_setup_error_message)).setNegativeButton(getString(R.string.ok),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
        return builder.create();
    }

    private AlertDialog createLenghtPinAlert() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(getString(R.string.incorrect_pin_lenght_message)).setNegativeButton(getString(R.string.ok),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
        return builder.create();
    }

    /**
     * The positive button cancels. The negative button continues: it logs out when the service
     * reports a successful login, and otherwise turns on the reconnect bar for the current state
     * and shows a toast.
     */
    private AlertDialog createForgotPinAlert() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(getString(R.string.reset_pin_dialog_message))
                .setPositiveButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                }).setNegativeButton(getString(R.string.continue_message), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        int serviceState = SytetixCoreApp.getInstance().getCommunicationService().getServiceState();
                        // Set before either branch so that checkReconnectState, and later
                        // notifyEvent calls, can make the reconnect bar visible.
                        isForgotPinEnable = true;
                        
                        // 10001: service connected
                        if ( serviceState == SytetixEventAuthentication.LOGIN_SUCCESSFUL ) {
                            dialog.cancel();
                            performLogout();
                        } else {
                            isForgotPinEnable = true;
                            checkReconnectState(serviceState);
                            Toast.makeText(PinLockActivity.this,getString(R.string.reachability_message), Toast.LENGTH_LONG).show();
                        }
                    }
                });
        return builder.create();
    }

    /**
     * Update the notification bar row to display reconnection status
     * @param eventCode the incomming event code
     * @param status the status to set to the notification bar row
     */
    private void showReconnectNotificationBar(final int eventCode, final int status ) {
        // Posts the update to the UI thread so the method can be called from any thread. status is
        // a View visibility constant such as View.GONE.
        runOnUiThread(new Runnable() {
            public void run() {
                if(linearLayoutNotification != null){
                    linearLayoutNotification.setVisibility(status);
                    linearLayoutNotification.setReconnectEventCode(eventCode);
                }
            }
        });
    }
    
    /* Events */
     public void notifyEvent(SytetixEvent event ) {
         // Every event from the authentication manager goes through checkReconnectState. The bar
         // stays hidden until the forgot-PIN dialog's continue button is used.
         int eventCode = event.getEventCode();
         checkReconnectState(eventCode);
     }
     
     
     /**
      * Shows or hides the reconnecting bar according to the event code; the bar
      * stays hidden unless the forgot pin flow was started.
      * 
      * @param eventCode
      */
     protected void checkReconnectState(int eventCode) {
         int visibility = View.GONE;
         if(isForgotPinEnable){
             // Helper maps the event code to the visibility the bar should have.
             visibility = Helper.getReconnectNotificationVisibility(eventCode);
         }
         showReconnectNotificationBar(eventCode, visibility);
     }
    /**
     * Logs out, resets the stored PIN to -1 so confirmPin fails until a new PIN is saved, opens
     * the configured login screen with the logout extras, then closes this screen.
     */
    private void performLogout() {
        SytetixMeHelper.performLogout(this);
        
        // Clear the PIN value
        this.sharedPreferences.commitInt("sytetixPinLock", -1);
        
        // Show login screen with the logout flag set
        Intent intent = new Intent(this, SytetixCoreApp.getInstance().getConfiguration().getLoginScreen());
        intent.putExtra("intentMessage", getString(R.string.logging_off));
        intent.putExtra("sytetixLogout", true);
        startActivity(intent);
        
        finish();
    }
    
    /**
     * Detaches the editor actions, the click listeners and the etPin watcher so that setupUi can
     * attach the unlock-mode listeners on its own. The back button is looked up again because it
     * is not kept in a field.
     */
    private void clearListeners(){
        /*
         * Listeners to the UI elements (buttons) that are necessary for the
         * change pin lock action
         */
        Button btnBack = (Button) findViewById(R.id.button_back);
        
        etNewPinConfirmation.setOnEditorActionListener(null);
        etPin.setOnEditorActionListener(null);
        tvForgotPin.setOnClickListener(null);
        btnBack.setOnClickListener(null);
        btnDone.setOnClickListener(null);
        etNewPinConfirmation.setOnEditorActionListener(null);
        
        if(pinTextWatcher != null){
            etPin.removeTextChangedListener(pinTextWatcher);
        }
    }
    /**
     * Class to manage runtime text changes
     */
    private class PinTextWatcher implements TextWatcher {

        /**
         * At four characters the text is checked against the stored PIN on each change. For
         * example, with 1234 stored, "1235" shows the error icon and "1234" shows ok.
         */
        public void onTextChanged( CharSequence s, int start, int before, int count ) {

            if ( s.length() == PIN_LENGTH ) {
                ivPin.setVisibility(View.VISIBLE);
                if(confirmPin(s.toString())){
                    ivPin.setImageResource(R.drawable.vme_ok_indicator);
                }else{
                    ivPin.setImageResource(R.drawable.vme_error_indicator);
                }
            } else if ( s.length() == 0 ) {
                ivPin.setVisibility(View.INVISIBLE);
            } else {
                ivPin.setVisibility(View.VISIBLE);
                ivPin.setImageResource(R.drawable.vme_error_indicator);
            }
        }

        public void beforeTextChanged( CharSequence s, int start, int count, int after ) {
        }

        public void afterTextChanged( Editable s ) {
            PinLockActivity.this.validateEntryFields();
        }
    }
}
