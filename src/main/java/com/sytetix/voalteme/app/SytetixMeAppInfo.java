/*
 * Provides the configuration the core library reads to pick SytetixMe screens and feature
 * switches. Calls are not supported, a configuration screen exists, and alert dialogs are never
 * shown. No in-call activity or unlock-screen service is supplied, so both return null. The main
 * activity and main screen are the same class. Only two methods compute anything: showLoginScreen
 * maps an authentication status to whether the login screen is needed, and shouldShowNotification
 * checks the foreground app and the lock screen.
 */
package com.sytetix.voalteme.app;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.ComponentName;
import android.content.Context;

import com.library.voaltecoreui.activity.AlertDialogActivity;
import com.library.voaltecoreui.activity.FeedbackActivity;
import com.library.voaltecoreui.app.ApplicationConfigurationInfo;
import com.library.voaltecoreui.app.UnlockScreenService;
import com.library.voaltecoreui.app.SytetixCoreApp;
import com.library.voaltecoreui.util.Helper;
import com.sytetix.library.SytetixLibraryConstants;
import com.sytetix.library.events.SytetixEventAuthentication;
import com.sytetix.voalteme.activity.ChatSytetixMeActivity;
import com.sytetix.voalteme.activity.LoginSytetixMeActivity;
import com.sytetix.voalteme.activity.MainSytetixMeActivity;
import com.sytetix.voalteme.activity.QuickMessageSytetixMeActivity;
import com.sytetix.voalteme.activity.TextListSytetixMeActivity;
import com.sytetix.voalteme.activity.UserDetailSytetixMeActivity;
import com.sytetix.voalteme.activity.SytetixMeSettingsActivity;

/**
 * Implementation of ApplicationConfigurationInfo
 */
public class SytetixMeAppInfo implements ApplicationConfigurationInfo {

    @Override
    public Class<? extends Activity> getMainActivity() {
        return MainSytetixMeActivity.class;
    }

    @Override
    public Class<? extends Activity> getLoginScreen() {
        return LoginSytetixMeActivity.class;
    }

    @Override
    public int getApplicationType() {
        return SytetixLibraryConstants.APPLICATION_SYTETIX_ME;
    }

    @Override
    public Class<? extends Activity> getHomeScreen() {
        return TextListSytetixMeActivity.class;
    }

    @Override
    public boolean supportsCalls() {
        return false;
    }

    @Override
    public Class<? extends Activity> getUserDetailScreen() {
        return UserDetailSytetixMeActivity.class;
    }

    @Override
    public Class<? extends Activity> getChatActivity() {
        return ChatSytetixMeActivity.class;
    }

    @Override
    public boolean hasConfigurationScreen() {
        return true;
    }

    @Override
    public Class<? extends Activity> getMainScreen() {
        // This is the same class as getMainActivity, so both entry points open the same screen.
        return MainSytetixMeActivity.class;
    }

    @Override
    public boolean shouldShowAlertDialog(Context context) {
        // Returns false for every context, so this app never asks for the alert dialog.
        return false;
    }

    @Override
    public Class<? extends Activity> getInCallActivity() {
        // There is no in-call screen. Callers receive null, in line with supportsCalls returning
        // false.
        return null;
    }

    @Override
    public Class<? extends Activity> getFeedbackActivity() {
        // The library's shared feedback screen is used unchanged.
        return FeedbackActivity.class;
    }

    /*
     * (non-Javadoc)
     *
     * @see
     * com.library.voaltecoreui.app.ApplicationConfigurationInfo#getQuickMessagesActivity
     * ()
     */
    @Override
    public Class<? extends Activity> getQuickMessagesActivity() {
        return QuickMessageSytetixMeActivity.class;
    }

    /*
     * (non-Javadoc)
     *
     * @see
     * com.library.voaltecoreui.app.ApplicationConfigurationInfo#getSettingActivity()
     */
    @Override
    public Class<? extends Activity> getSettingActivity() {
        return SytetixMeSettingsActivity.class;
    }

    /*
     * (non-Javadoc)
     *
     * @see
     * com.library.voaltecoreui.app.ApplicationConfigurationInfo#showLoginScreen(
     * int)
     */
    @Override
    public boolean showLoginScreen(int status) {
        boolean showLoginScreen = false;
        // Any of these 14 failure or logged-out statuses sends the user to the login screen. Every
        // other status returns false, for example LOGIN_SUCCESSFUL.
        if ((status == SytetixEventAuthentication.AUTOMATIC_LOGIN_FAILED)
                || (status == SytetixEventAuthentication.CLIENT_TYPE_FAILURE)
                || (status == SytetixEventAuthentication.DEVICE_ID_FAILED)
                || (status == SytetixEventAuthentication.INVALID_SERVER_SETTINGS)
                || (status == SytetixEventAuthentication.INVALID_USER_DETAILS)
                || (status == SytetixEventAuthentication.LOGGING_OFF)
                || (status == SytetixEventAuthentication.LOGIN_INVALID_CREDENTIALS)
                || (status == SytetixEventAuthentication.LOGIN_INVALID_DOMAIN)
                || (status == SytetixEventAuthentication.LOGIN_NOT_STARTED)
                || (status == SytetixEventAuthentication.LOGIN_SERVER_NOT_FOUND)
                || (status == SytetixEventAuthentication.LOGOUT_SUCCESSFUL)
                || (status == SytetixEventAuthentication.PRIVATE_DATA_FAILED)
                || (status == SytetixEventAuthentication.SERVER_NOT_REACHABLE)
                || (status == SytetixEventAuthentication.UNABLE_TO_CONNECT)) {
            showLoginScreen = true;
        }
        return showLoginScreen;
    }

    @Override
    public Class<? extends UnlockScreenService> getUnlockScreenService() {
        // No unlock-screen service is provided, so callers receive null.
        return null;
    }

    /* (non-Javadoc)
     * @see com.library.voaltecoreui.app.ApplicationConfigurationInfo#getAlertDialogActivity()
     */
    @Override
    public Class<? extends Activity> getAlertDialogActivity() {
        // The library's shared alert dialog activity is used, although shouldShowAlertDialog
        // always returns false.
        return AlertDialogActivity.class;
    }

    /*
     * (non-Javadoc)
     *
     * @see
     * com.library.voaltecoreui.app.ApplicationConfigurationInfo#shouldShowNotification
     * (android.content.Context)
     */
    @Override
    public boolean shouldShowNotification(Context context) {
        boolean shouldShowNotification = true;
        // The foreground package is compared with this app's own package name.
        ComponentName foregroundComponentName = Helper.getForegroundApp(context);
        // While this app is in the foreground, notify only if the screen is locked
        if (foregroundComponentName.getPackageName().equals(
                SytetixCoreApp.getInstance().getPackageName())) {
            KeyguardManager km = (KeyguardManager) context
                    .getSystemService(Context.KEYGUARD_SERVICE);
            // isKeyguardLocked() reports whether the lock screen is currently showing, not whether
            // a secure lock is set, unlike isKeyguardSecure() in SytetixMeApp.
            boolean isLocked = km.isKeyguardLocked();
            // For example, another app in front gives true, this app unlocked in front gives
            // false, and this app in front behind the lock screen gives true.
            if (isLocked) {
                shouldShowNotification = true;
            } else {
                shouldShowNotification = false;
            }
        }
        return shouldShowNotification;
    }
}
