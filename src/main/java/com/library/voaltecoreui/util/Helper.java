/*
 * Static helpers for an Android app, grouped around the running task list, locale-aware date and
 * time text, presence and status saved in the app's shared preferences, connection and call state
 * read from the app's communication service, phone number and hash formatting, and activity
 * transition animations. The private constructor means callers reach every method through the
 * class itself. Presence getters and setters share one preference key, so a value written by
 * setPresence is what getPresence later returns. isConnected and
 * getReconnectNotificationVisibility both treat a service state of -1 as "no state available".
 * checkIfInAssets fills a cached asset list on the app object the first time it succeeds, and
 * reuses it afterwards.
 */
package com.library.voaltecoreui.util;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.telephony.PhoneNumberUtils;
import android.view.View;

import com.library.voaltecoreui.R;
import com.library.voaltecoreui.app.UnlockScreenService;
import com.library.voaltecoreui.app.SytetixCoreApp;
import com.library.voaltecoreui.app.SytetixCoreConstants;
import com.library.voaltecoreui.app.SytetixCoreSharedPreferences;
import com.sytetix.library.beans.SytetixPresence;
import com.sytetix.library.events.SytetixEventAuthentication;
import com.sytetix.library.events.SytetixEventUIFlow;
import com.sytetix.library.logging.Logger;
import com.sytetix.library.sip.SipCallSession;

import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

public class Helper {
    /**
     * Log tag passed to Logger.exception by every catch block in this class.
     */
    protected static final String SOURCE = Helper.class.getSimpleName();

    /**
     * Private constructor
     */
    private Helper() {
    }

    /**
     * Walks up to 100 running tasks, most recent first, and returns the top activity class name of
     * the first task whose top activity belongs to this app's package. It returns null when none
     * matches.
     */
    public static String getTopActivityName(Context context) {
        ActivityManager mActivityManager = (ActivityManager) context
                .getSystemService(Context.ACTIVITY_SERVICE);

        List<ActivityManager.RunningTaskInfo> taskInfo = mActivityManager
                .getRunningTasks(100);
        for (ActivityManager.RunningTaskInfo rti : taskInfo) {
            if (rti.topActivity.getPackageName().equals(context.getPackageName())) {
                return rti.topActivity.getClassName();
            }

        }

        return null;
    }

    /**
     * Returns the top activity of the second task in the recent list, the one behind the
     * foreground task, when it exists. With only one task it falls back to index 0, the foreground
     * one, so the list must not be empty.
     */
    public static ComponentName getSecondApp(Context contextExtension) {
        ActivityManager mActivityManager = (ActivityManager) contextExtension
                .getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningTaskInfo> taskInfo = mActivityManager
                .getRunningTasks(2);
        if (taskInfo.size() > 1 && taskInfo.get(1) != null) {
            return taskInfo.get(1).topActivity;
        } else {
            return taskInfo.get(0).topActivity;
        }
    }

    /**
     * Helper method for getting time as a string formatted respecting setup on
     * the device
     *
     * @param context - application context
     * @param date    - instance of Date to be formatted
     * @return time formatted as string value
     */
    public static String getTimeFormatted(Context context, Date date) {
        DateFormat format = android.text.format.DateFormat
                .getTimeFormat(context);
        return format.format(date);
    }

    /**
     * Helper method for getting date as a string formatted respecting setup on
     * the device
     *
     * @param context - application context
     * @param date    - instance of Date to be formatted
     * @return date formatted as string value
     */
    public static String getDateFormatted(Context context, Date date) {
        DateFormat format = android.text.format.DateFormat
                .getDateFormat(context);
        return format.format(date);
    }

    /**
     * Helper method for getting date and time as a string formatted
     * respecting setup on the device
     *
     * @param context - application context
     * @param date    - instance of Date to be formatted
     * @return date and time formatted as string value
     */
    public static String getDateAndTimeFormatted(Context context, Date date) {
        // The result is the device date format and the device time format joined by one space.
        String dateAndTime = "";

        DateFormat dateFormat = android.text.format.DateFormat
                .getDateFormat(context);
        dateAndTime = dateFormat.format(date);

        DateFormat timeFormat = android.text.format.DateFormat
                .getTimeFormat(context);
        dateAndTime = dateAndTime + " " + timeFormat.format(date);

        return dateAndTime;
    }

    /**
     * Helper method for getting date and time as a string formatted (with the
     * medium date format).
     *
     * @param context - application context
     * @param date    - instance of Date to be formatted
     * @return date and time formatted as string value
     */
    public static String getMediumDateAndTimeFormatted(Context context,
                                                       Date date) {
        String dateAndTime = "";

        DateFormat dateFormat = android.text.format.DateFormat
                .getMediumDateFormat(context);
        dateAndTime = dateFormat.format(date);

        DateFormat timeFormat = android.text.format.DateFormat
                .getTimeFormat(context);
        dateAndTime = dateAndTime + " " + timeFormat.format(date);

        return dateAndTime;
    }

    /**
     * Asks for one task only, so index 0 is the foreground task; an empty list would make get(0)
     * throw.
     */
    public static ComponentName getForegroundApp(Context contextExtension) {
        ActivityManager mActivityManager = (ActivityManager) contextExtension
                .getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningTaskInfo> taskInfo = mActivityManager
                .getRunningTasks(1);
        return taskInfo.get(0).topActivity;

    }

    /**
     * Helper method for getting formatted date as string.
     */
    public static String getStringFormattedDate(Context context, long time) {
        // Checks "yesterday" first, then "today", then anything else. For example, a message from
        // yesterday evening returns "Yesterday", one from this morning returns only the time, and
        // one from last week returns only the date.
        String stringDate;
        Calendar nowCal = Calendar.getInstance();
        // nowCal is moved back one day, so it stands for yesterday; day-of-year and year are
        // compared together so the same day in another year does not match.
        nowCal.add(Calendar.DAY_OF_YEAR, -1);
        Calendar todayCal = Calendar.getInstance();
        Calendar messageTime = Calendar.getInstance();
        messageTime.setTimeInMillis(time);

        if (nowCal.get(Calendar.YEAR) == messageTime.get(Calendar.YEAR)
                && nowCal.get(Calendar.DAY_OF_YEAR) == messageTime
                .get(Calendar.DAY_OF_YEAR)) {
            stringDate = "Yesterday";
        } else if (todayCal.get(Calendar.YEAR) == messageTime.get(Calendar.YEAR)
                && todayCal.get(Calendar.DAY_OF_YEAR) == messageTime
                .get(Calendar.DAY_OF_YEAR)) {
            stringDate = getTimeFormatted(context, new Date(time));
        } else {
            // Any other day, older or in the future, falls through to the date-only format.
            stringDate = getDateFormatted(context, new Date(time));
        }
        return stringDate;
    }

    /**
     * Only the AVAILABLE and BUSY ids get their own text; every other id, including unknown ones,
     * shows as offline.
     */
    public static String getPresenceStringByPresenceID(int presenceID, Context context) {

        if (presenceID == SytetixPresence.AVAILABLE.getPresenceId()) {
            return context.getString(R.string.available);
        } else if (presenceID == SytetixPresence.BUSY.getPresenceId()) {
            return context.getString(R.string.busy);
        } else {
            return context.getString(R.string.offline);
        }
    }

    public static int getPresence() {
        // The preferences object may be null, so each accessor below checks it. Reads then fall
        // back to AVAILABLE, and writes are silently dropped.
        SytetixCoreSharedPreferences sytetixSharedPreferences = SytetixCoreSharedPreferences.getSharedPreferences();
        if (sytetixSharedPreferences != null) {
            // Uses the same key that setPresence writes, and defaults to AVAILABLE when nothing
            // has been stored yet.
            return sytetixSharedPreferences.getInt("sytetixPresence",
                    SytetixPresence.AVAILABLE.getPresenceId());
        } else {
            return SytetixPresence.AVAILABLE.getPresenceId();
        }
    }

    public static void setPresence(SytetixPresence sytetixPresence) {
        SytetixCoreSharedPreferences sytetixSharedPreferences = SytetixCoreSharedPreferences.getSharedPreferences();
        if (sytetixSharedPreferences != null) {
            sytetixSharedPreferences.commitInt("sytetixPresence",
                    sytetixPresence.getPresenceId());
        }
    }

    public static void setCustomStatus(String customStatus) {
        SytetixCoreSharedPreferences sytetixSharedPreferences = SytetixCoreSharedPreferences.getSharedPreferences();
        if (sytetixSharedPreferences != null) {
            // Stored under its own key, separate from the presence id.
            sytetixSharedPreferences.commitString(
                    "sytetixStatus",
                    customStatus);
        }
    }

    public static void sendTextSizeSettingsToServer(int textSize) {
        SytetixCoreApp.getInstance().getCommunicationService().sendSettings(textSize);
    }

    /**
     * Calculates chat text size.
     */
    public static int calculateTextSize(int chatTextSizePercent) {
        // Maps a percentage to a font size spread over 20 units above the minimum. For example, 50
        // gives 50*20/100 = 10 plus MIN_FONT_SIZE_VALUE. Integer division drops fractions, so 33
        // gives 6, not 6.6.
        return (chatTextSizePercent * 20 / 100) + SytetixCoreConstants.MIN_FONT_SIZE_VALUE;
    }

    public static boolean isConnected() {

        // Starts at -1 so that any exception while reaching the app or its service leaves a state
        // that is not LOGIN_SUCCESSFUL, and the method reports false.
        int state = -1;
        try {
            SytetixCoreApp sytetixCoreApp = SytetixCoreApp.getInstance();
            state = sytetixCoreApp.getCommunicationService().getServiceState();
        } catch (Exception e) {
            Logger.exception(SOURCE, e);
        }

        return (state == SytetixEventAuthentication.LOGIN_SUCCESSFUL);
    }

    /**
     * Joins the ids with commas and no spaces, for example [a, b, c] gives "a,b,c". The list must
     * hold at least one entry, because the first one is appended before the loop.
     */
    public static String createJabberCSV(ArrayList<CharSequence> jabberIDs) {

        StringBuilder csv = new StringBuilder();
        csv.append(jabberIDs.get(0));
        for (int i = 1; i < jabberIDs.size(); ++i) {
            csv.append(",").append(jabberIDs.get(i));
        }

        return csv.toString();
    }

    /**
     * Reads the raw resource named git_commit_version from this package and returns its text
     * trimmed. It returns "" when the resource does not exist or reading it fails.
     */
    public static String loadCommitHash(Context context) {
        InputStream inputStream = null;
        String commitHash = "";
        try {
            int hashId = context.getResources().getIdentifier(
                    "git_commit_version", "raw", context.getPackageName());
            // getIdentifier returns 0 when no such resource exists, so the empty string is
            // returned without opening anything.
            if (hashId == 0) {
                return commitHash;
            }
            inputStream = context.getResources().openRawResource(hashId);
            // The buffer is sized from available() and filled by a single read call.
            byte[] buffer = new byte[inputStream.available()];
            inputStream.read(buffer);
            commitHash = new String(buffer);
            if (commitHash.length() <= 0 || "".equals(commitHash)) {
                return commitHash;
            } else {
                // trim removes surrounding whitespace such as a trailing newline in the resource
                // file.
                return commitHash.trim();
            }

        } catch (IOException e) {
            Logger.exception(SOURCE, e);
        } catch (Resources.NotFoundException e) {
            Logger.exception(SOURCE, e);
        } finally {
            // Runs on every path, including the early returns inside try, so an opened stream is
            // always closed.
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    Logger.exception(SOURCE, e);
                }
            }
        }

        return commitHash;
    }

    /**
     * Class comparator for CharSequence Object
     */
    public static class CharSequenceComparator implements
            Comparator<CharSequence>, Serializable {

        /**
         * Fixed serialization id, so serialized collections that hold this comparator stay
         * readable.
         */
        private static final long serialVersionUID = 3170132438980515956L;

        /**
         * Orders ignoring case and collapses the result to -1, 0 or 1. For example, "apple" before
         * "Banana" gives -1, and "ABC" against "abc" gives 0.
         */
        @Override
        public int compare(CharSequence s1, CharSequence s2) {
            if (s1.toString().compareToIgnoreCase(s2.toString()) < 0) {
                return -1;
            } else if (s1.toString().compareToIgnoreCase(s2.toString()) > 0) {
                return 1;
            } else {
                return 0;
            }
        }
    }

    /**
     * Strips separators, then formats by digit count, calling itself on the remaining digits. For
     * example, 11 digits 15551234567 give "1 " plus the 10-digit form "(555) " plus the 7-digit
     * form "123-4567", that is "1 (555) 123-4567".
     */
    public static String formatPhoneNumber(String phoneNumber) {
        String justValue = PhoneNumberUtils.stripSeparators(phoneNumber);

        StringBuilder builder;

        int length = justValue.length();

        switch (length) {
            // Eight digits: the first digit, a space, then the remaining seven as "xxx-xxxx". For
            // example, 12345678 gives "1 234-5678".
            case 8:
                builder = new StringBuilder();

                builder.append(justValue.charAt(0));
                builder.append(" ");
                builder.append(formatPhoneNumber(justValue.substring(1, length)));
                return builder.toString();

            // Nine or ten digits: the first three go in parentheses and the rest is formatted
            // again. For example, 123456789 gives "(123) " followed by the 6-digit form "456-789".
            case 9:
            case 10:

                builder = new StringBuilder();
                builder.append("(");
                for (int i = 0; i < 3; i++) {
                    builder.append(justValue.charAt(i));
                    if (i == 2) {
                        builder.append(") ");
                    }
                }
                builder.append(formatPhoneNumber(justValue.substring(3, length)));
                return builder.toString();

            case 11:

                builder = new StringBuilder();
                builder.append(justValue.charAt(0));
                builder.append(" ");
                builder.append(formatPhoneNumber(justValue.substring(1, length)));
                return builder.toString();

            // Six or seven digits get a dash before the fourth digit, for example 5551234 gives
            // "555-1234".
            case 6:
            case 7:

                builder = new StringBuilder();

                for (int i = 0; i < length; i++) {
                    if (i == 3) {
                        builder.append("-");
                    }
                    builder.append(justValue.charAt(i));
                }
                return builder.toString();

            // Any other length, including empty input, returns the stripped digits unchanged.
            default:
                return justValue;
        }
    }

    /**
     * Each animate method must run right after startActivity or finish, because
     * overridePendingTransition only affects the transition that is pending. A null activity is
     * ignored.
     */
    public static void animateEnterActivity(Activity activity) {
        if (activity != null) {
            activity.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
        }
    }

    public static void animateExitActivity(Activity activity) {
        if (activity != null) {
            activity.overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
        }
    }

    public static void animatePullUp(Activity activity) {
        if (activity != null) {
            activity.overridePendingTransition(R.anim.pull_in, R.anim.pull_out);
        }
    }

    public static void animatePullOut(Activity activity) {
        if (activity != null) {
            // An enter animation of 0 means the incoming activity gets no animation; only the
            // leaving one animates.
            activity.overridePendingTransition(0, R.anim.pull_out_exit);
        }
    }

    public static void animateSlideUp(Activity activity) {
        if (activity != null) {
            activity.overridePendingTransition(R.anim.slide_up, R.anim.keep_screen);
        }
    }

    public static void animateSlideDown(Activity activity) {
        if (activity != null) {
            activity.overridePendingTransition(0, R.anim.slide_down);
        }
    }

    /**
     * Hides the reconnect notice for a successful login, no users in the unit, logging off, a
     * completed logout, or -1. It shows the notice for every other state, such as an ongoing or
     * failed login.
     */
    public static int getReconnectNotificationVisibility(int serviceState) {
        if (serviceState == SytetixEventAuthentication.LOGIN_SUCCESSFUL
                || serviceState == SytetixEventUIFlow.NO_USERS_IN_UNIT
                || serviceState == SytetixEventAuthentication.LOGGING_OFF
                || serviceState == SytetixEventAuthentication.LOGOUT_SUCCESSFUL
                || serviceState == -1) {
            return View.GONE;
        } else {
            return View.VISIBLE;
        }
    }

    /**
     * Calculates a SHA1 hash for some text.
     */
    public static String sha1(String text) {
        // Returns an empty string when SHA-1 is not available.
        String result = "";
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-1");
            // getBytes uses the platform default charset, so the same text gives the same hash
            // only when the charset matches.
            digest.update(text.getBytes());
            byte[] hash = digest.digest();
            StringBuffer hexString = new StringBuffer();
            for (int i = 0; i < hash.length; i++) {
                // Masking with 0xFF turns a negative byte into 0-255. For example, byte -1 gives
                // "ff" rather than "ffffffff".
                String cur = Integer.toHexString(0xFF & hash[i]);
                // Pads single hex digits, so byte 0x0A becomes "0a" and every byte adds exactly
                // two characters, 40 in all.
                if (cur.length() == 1) {
                    hexString.append('0');
                }
                hexString.append(cur);
            }
            result = hexString.toString();
        } catch (NoSuchAlgorithmException e) {
            Logger.exception(SOURCE, e);
        }
        return result;
    }

    /**
     * Returns defaultValue for any text that Integer.valueOf rejects with NumberFormatException,
     * such as "12a", "" or null.
     */
    public static int safelyConvertStringToInt(String string, int defaultValue) {
        int value = defaultValue;
        try {
            value = Integer.valueOf(string);
        } catch (NumberFormatException nfe) {
        }
        return value;
    }

    /**
     * Helper method used to start unlock screen service.
     */
    public static void startUnlockScreenService(Context context, Class<? extends UnlockScreenService> cls,
                                                boolean isPinlockEnabled, int pinIdleTime, boolean bypassAppPin) {
        // When cls is null nothing is started.
        if (cls != null) {
            final Intent unlockServiceIntent = new Intent(context, cls);
            // The three extras carry the PIN settings to the started service under fixed keys.
            unlockServiceIntent.putExtra("extra_pin_enabled", isPinlockEnabled);
            unlockServiceIntent.putExtra("extra_pin_idle_time", pinIdleTime);
            unlockServiceIntent.putExtra("extra_bypass_app_pin", bypassAppPin);
            context.startService(unlockServiceIntent);
        }
    }

    public static boolean checkIfInAssets(Context context, String filename) {
        boolean result = false;

        // The app keeps a cached list of top-level asset names. When it exists, no asset listing
        // is done.
        List<String> assetsList = SytetixCoreApp.getInstance().getAssetsList();
        if (assetsList != null) {
            result = assetsList.contains(filename);
        } else {
            try {
                // list("") returns only the names in the asset root, so files in subfolders are
                // not found.
                String[] lists = context.getAssets().list("");
                List<String> assets = Arrays.asList(lists);
                SytetixCoreApp.getInstance().setAssetsList(assets);
                result = assets.contains(filename);
            } catch (IOException e) {
                // On failure the cache stays unset, so the next call tries to list the assets
                // again, and this call returns false.
                Logger.exception(SOURCE, e);
            }
        }
        return result;
    }

    /**
     * Check if there is at least one confirmed call or one outgoing call
     * that is not yet confirmed.
     *
     * @return true if such a call exists.
     */
    public static boolean hasActiveCalls() {
        boolean result = false;

        // Returns false without asking the service when the configuration does not support calls
        // or the service is missing.
        if(SytetixCoreApp.getInstance().getConfiguration().supportsCalls()) {
            if(SytetixCoreApp.getInstance().getCommunicationService() != null) {

                try {
                    List<SipCallSession> sessions = SytetixCoreApp.getInstance().getCommunicationService().getCalls();
                    if (sessions != null) {
                        for (SipCallSession session : sessions) {
                            // Counts an outgoing call that is still being set up, or any confirmed
                            // call. An incoming call that has not been confirmed yet, such as one
                            // still ringing, does not count.
                            if ((session.isBeforeConfirmed() && !session.isIncoming())
                                || session.isConfirmed()) {
                                result = true;
                                break;
                            }
                        }
                    }

                } catch (Exception e) {
                    // Any failure while reading the calls is logged and the result stays false.
                    Logger.exception(SOURCE, e);
                }

            }
        }

        return result;
    }

    /**
     * Check if pin is locked.
     */
    public static boolean isPinLocked() {
        // Reads the stored PIN lock flag, false when it was never set.
        return SytetixCoreSharedPreferences.getSharedPreferences().getBoolean("SytetixPinLockEnabled",
                false);
    }

}
