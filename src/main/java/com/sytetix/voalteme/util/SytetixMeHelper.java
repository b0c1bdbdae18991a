/*
 * Ends a logged-in session. It marks the user offline and clears the custom status, logs out of
 * the communication service and clears app state. It then asks listening screens to clear the back
 * stack, closes the text list screen, blanks the clipboard and deletes cached images from disk.
 */
package com.sytetix.voalteme.util;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.library.voaltecoreui.activity.TextListActivity;
import com.library.voaltecoreui.app.SytetixCoreApp;
import com.library.voaltecoreui.util.Helper;
import com.sytetix.library.beans.SytetixPresence;

public class SytetixMeHelper {

    public static void performLogout(Context context) {

        Helper.setPresence(SytetixPresence.OFFLINE);
        Helper.setCustomStatus("");
        SytetixCoreApp.getInstance().getCommunicationService().logout();
        SytetixCoreApp.getInstance().clearAll();

        Intent logoutIntent = new Intent();
        logoutIntent.setAction("com.library.voaltecoreui.ACTION_CLEAR_STACK");
        LocalBroadcastManager.getInstance(context).sendBroadcast(logoutIntent);

        // The static instance is null when that screen is not alive, so it is checked before
        // finish.
        if (TextListActivity.instance != null) {
            TextListActivity.instance.finish();
        }

        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        // An empty plain-text clip overwrites whatever was copied during the session.
        ClipData clip = ClipData.newPlainText("", "");
        clipboard.setPrimaryClip(clip);
        SytetixCoreApp.getInstance().removeImagesFromDisk();
    }
}
