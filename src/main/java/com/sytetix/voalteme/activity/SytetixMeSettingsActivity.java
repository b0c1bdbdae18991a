/*
 * Shows the shared settings screen with an extra socket-timeout row, filled from a model that
 * reads the stored timeout from shared preferences. The base class calls the overridden hooks:
 * init reveals the row and caches its field, load fills the model, and updateUiFromModel writes
 * the model's value into the field. updateUiFromModel depends on init having run first, because it
 * writes to etSocketTimeout, which only init assigns. The keyboard is hidden on each resume.
 */
package com.sytetix.voalteme.activity;

import android.content.Context;
import android.os.Handler;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.library.voaltecoreui.activity.CommonSettingsActivity;
import com.sytetix.voalteme.R;
import com.sytetix.voalteme.activity.model.SytetixMeSettingsActivityModel;

/**
 * Subclass of common settings activity.
 */
public class SytetixMeSettingsActivity extends CommonSettingsActivity {

    /**
     * Edit Text for socket timeout
     */
    private EditText etSocketTimeout;

    /**
     * The model.
     */
    private final SytetixMeSettingsActivityModel model = new SytetixMeSettingsActivityModel();

    /**
     * Hides the soft keyboard shortly after the activity is resumed.
     */

    @Override
    protected void onResume() {
        super.onResume();
        // onResume runs on the main thread, so this Handler posts the runnable to the main looper,
        // where touching views is allowed.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            public void run() {
                InputMethodManager inputManager = (InputMethodManager) SytetixMeSettingsActivity.this
                        .getSystemService(Context.INPUT_METHOD_SERVICE);
                // With no focused view there is no window token to pass, so nothing is hidden in
                // that case.
                View focus = getCurrentFocus();
                if (focus != null) {
                    inputManager.hideSoftInputFromWindow(focus.getWindowToken(), 0);
                }
            }
        }, 100);
    }

    /*
     * (non-Javadoc)
     *
     * @see
     * com.library.voaltecoreui.activity.CommonSettingsActivity#load()
     */
    @Override
    protected void load() {
        super.load();
        // The model converts the stored milliseconds to whole minutes. The NO_INT_VALUE sentinel
        // passes through unchanged when no value is stored.
        model.load();
    }

    /*
     * (non-Javadoc)
     *
     * @see
     * com.library.voaltecoreui.activity.CommonSettingsActivity#save()
     */
    @Override
    protected void save() {
        super.save();
        model.load();
    }

    /*
     * (non-Javadoc)
     *
     * @see
     * com.library.voaltecoreui.activity.CommonSettingsActivity#updateUiFromModel
     * ()
     */
    @Override
    protected void updateUiFromModel() {
        super.updateUiFromModel();
        // For example, a stored 300000 ms becomes 5 in the model and is shown as "5". An unset
        // value shows the sentinel's number.
        String socketTimeout = String.valueOf(model.getSocketTimeout());
        etSocketTimeout.setText(socketTimeout);
    }

    /*
     * (non-Javadoc)
     *
     * @see com.library.voaltecoreui.activity.CommonSettingsActivity#
     * isEditable()
     */
    @Override
    protected boolean isEditable() {
        return false;
    }

    /*
     * (non-Javadoc)
     *
     * @see
     * com.library.voaltecoreui.activity.CommonSettingsActivity#init()
     */
    @Override
    protected void init() {
        super.init();
        // Gives the socket-timeout row visibility and caches its text field for updateUiFromModel.
        findViewById(R.id.relativeLayoutSocketTimeout).setVisibility(View.VISIBLE);
        etSocketTimeout = (EditText) findViewById(R.id.editTextSocketTimeout);
    }

}
