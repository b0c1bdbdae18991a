/*
 * Saves the IVR number carried by a matching broadcast into shared preferences and ignores intents
 * with any other action.
 */
package com.sytetix.voalteme.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.library.voaltecoreui.app.SytetixCoreSharedPreferences;

public class IvrNumberReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {

        // Putting the constant first keeps a null action from throwing. The key equals
        // KEY_PREFERENCES_IVR_NUMBER, including its spelling.
        if("com.sytetix.library.ivrReceived".equals(intent.getAction())){
            SytetixCoreSharedPreferences.getSharedPreferences().commitString("sytetixIVRNUmber", intent.getStringExtra("com.sytetix.library.ivrNumber"));
        }
    }
}
