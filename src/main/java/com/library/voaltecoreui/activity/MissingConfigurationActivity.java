/*
 * Dead-end screen shown when configuration is missing: Back does nothing, and tapping the title
 * opens a pin-guarded settings dialog. That dialog is created on the first tap and reused on later
 * taps.
 */
package com.library.voaltecoreui.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.library.voaltecoreui.R;
import com.library.voaltecoreui.ui.SettingsPinAccessDialog;
import com.sytetix.library.logging.Logger;

/**
 * Activity for showing missing configuration screen.
 */
public class MissingConfigurationActivity extends Activity implements View.OnClickListener {
    private TextView missingConfigTitle;
    private SettingsPinAccessDialog settingsDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Logger.error("MissingConfigurationActivity", "onCreate");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.missing_configuration_screen);

        missingConfigTitle = (TextView)findViewById(R.id.missing_config_title);
        missingConfigTitle.setOnClickListener(this);
    }

    @Override
    public void onBackPressed() {
        // back key is disabled
    }

    @Override
    public void onClick(View v) {
        if(v == missingConfigTitle) {
            // The lazily created dialog keeps its state across taps, and each tap calls its
            // display check again.
            if(settingsDialog == null) {
                settingsDialog = new SettingsPinAccessDialog(this);
            }
            settingsDialog.checkForSettingsDisplay();
        }
    }
}
