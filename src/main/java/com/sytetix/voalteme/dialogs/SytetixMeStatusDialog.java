/*
 * Specializes the shared status dialog for this app by hiding the extension field and showing a
 * change-PIN button only when a PIN lock value is stored. Tapping the button opens the PIN lock
 * screen in change-PIN mode from the hosting activity.
 */
package com.sytetix.voalteme.dialogs;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.library.voaltecoreui.app.SytetixCoreConstants;
import com.library.voaltecoreui.app.SytetixCoreSharedPreferences;
import com.library.voaltecoreui.dialogs.StatusDialog;
import com.sytetix.library.beans.SytetixUser;
import com.sytetix.voalteme.R;
import com.sytetix.voalteme.activity.PinLockActivity;

public class SytetixMeStatusDialog extends StatusDialog{

    public SytetixMeStatusDialog(Activity activity, int themeResId, SytetixUser myProfileSytetixUser) {
        super(activity, themeResId, myProfileSytetixUser);


        TextView tvExtension = (TextView) this.findViewById(R.id.text_view_extension);
        tvExtension.setVisibility(View.GONE);

        Button changePin = (Button)findViewById(R.id.button_change_pin);
        // -1 is the default when "sytetixPinLock" is absent, so the change-PIN button appears only
        // once a PIN value is stored. The key matches KEY_PREFERENCES_PIN_LOCK.
        int pinLock = SytetixCoreSharedPreferences.getSharedPreferences().getInt("sytetixPinLock", -1);
        if(pinLock == -1){
            changePin.setVisibility(View.GONE);
        }
        else{
            changePin.setVisibility(View.VISIBLE);
            // The listener captures the constructor's activity parameter and uses it both as the
            // intent's context and to start the activity.
            changePin.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(activity, PinLockActivity.class);
                    // This extra key and action value select the change-PIN flow in
                    // PinLockActivity.
                    intent.putExtra("sytetixExtraPinLockState", SytetixCoreConstants.PinLockActions.CHANGE_PIN);
                    activity.startActivity(intent);

                }
            });
        }
    }
}
