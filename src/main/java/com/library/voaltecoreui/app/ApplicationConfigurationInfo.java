package com.library.voaltecoreui.app;

import android.app.Activity;
import android.content.Context;

/**
 * Screens are handed out as Class objects rather than instances, so callers can build explicit
 * intents to start them. The bounds guarantee each screen is an Activity. The unlock screen
 * service must be a subclass of UnlockScreenService, which means it also supplies
 * createUnlockScreenReceiver. The int passed to showLoginScreen and returned by getApplicationType
 * carry no meaning here; their values belong to the implementer.
 */
public interface ApplicationConfigurationInfo {

    /**
     * Gets a value indicating whether configuration screen exist.
     */
    public boolean hasConfigurationScreen();

    /**
     * Determines whether the notification subsystem needs to display the notification.
     * @param context the context.
     */
    public boolean shouldShowNotification(Context context);

    /**
     * Determines whether the notification subsystem needs to display the alert dialog or not.
     * @param context the context.
     */
    public boolean shouldShowAlertDialog(Context context);

    /**
     * Determines whether to show login screen based on intent action value or not.
     * @param action intent action value.
     * @return true for showing login screen so user can enter valid details and login.
     */
    public boolean showLoginScreen(int action);

    /**
     * Getting the app's Main screen.
     */
    public Class<? extends Activity> getMainScreen();

    /**
     * Gets the home screen.
     * @return  Returns the home screen Class.
     */
    public Class<? extends Activity> getHomeScreen();

    /**
     * Gets the alert dialog activity.
     * @return  Returns the alert dialog activity Class.
     */
    public Class<? extends Activity> getAlertDialogActivity();

    /**
     * Getting the application type.
     */
    public int getApplicationType();

    /**
     * Getting the quick message activity
     */
    public Class<? extends Activity> getQuickMessagesActivity();

    /**
     * Getting the user detail activity
     */
    public Class<? extends Activity> getUserDetailScreen();

    /**
     * Getting the feedback activity.
     * @return Feedback activity.
     */
    public Class<? extends Activity> getFeedbackActivity();

    /**
     * Getting the setting activity.
     * @return Setting activity.
     */
    public Class<? extends Activity> getSettingActivity();

    /**
     * Getting login screen
     */
    public Class<? extends Activity> getLoginScreen();

    /**
     * Getting the chat activity.
     * @return chat activity.
     */
    public Class<? extends Activity> getChatActivity();

    /**
     * Getting the in call activity.
     */
    public Class<? extends Activity> getInCallActivity();

    /**
     * Indicates that the application supports calls.
     */
    public boolean supportsCalls();

    /**
     * Getting the main activity
     */
    public Class<? extends Activity> getMainActivity();

    /**
     * Getting the unlock screen service
     */
    public Class<? extends UnlockScreenService> getUnlockScreenService();

}
