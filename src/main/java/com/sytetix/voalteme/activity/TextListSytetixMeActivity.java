/*
 * Text list screen that, on creation, passes the intent's data URI to SytetixMeExternalUriManager
 * with itself as the strategy listener. onActionStarted shows a non-cancelable progress dialog.
 * onActionPerformed dismisses it on the UI thread, then either opens the configured chat activity
 * for a successful "text" action, addressed to the result's argument, or shows an unknown-user
 * toast on failure. It also supplies SytetixMeStatusDialog as the status dialog.
 */
package com.sytetix.voalteme.activity;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.Toast;

import com.library.voaltecoreui.activity.TextListActivity;
import com.library.voaltecoreui.bean.ExternalUriInfo;
import com.library.voaltecoreui.managers.external.ActionStrategy;
import com.sytetix.voalteme.R;
import com.sytetix.voalteme.app.SytetixMeApp;
import com.sytetix.voalteme.dialogs.SytetixMeStatusDialog;
import com.sytetix.voalteme.managers.external.SytetixMeExternalUriManager;

import java.util.ArrayList;

/**
 * Overrides the {@link #createStatusDialog(Activity)} method to show a
 * {@link SytetixMeStatusDialog}, and processes the external URI received in the intent.
 */
public class TextListSytetixMeActivity extends TextListActivity implements ActionStrategy.StrategyListener{
    
    /**
     * Dialog id handled here; every other id is passed to the superclass.
     */
    private static final int DIALOG_PROGRESS = 3;
    
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        checkDataInIntent();
        
    }
    
    private void checkDataInIntent() {
        Uri data = getIntent().getData();
        SytetixMeExternalUriManager man = new SytetixMeExternalUriManager(getApplicationContext(),data,this);
        man.decodeAndProcessUri();
        
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch ( id ) {
            case DIALOG_PROGRESS:
                dialog = createProgressDialog();
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }
    
    /**
     * Creates a indeterminate progress dialog
     * 
     * @return the progress dialog created
     */
    private Dialog createProgressDialog() {
        ProgressDialog dialog;
        dialog = new ProgressDialog(this);
        dialog.setIndeterminate(true);
        dialog.setMessage(getString(R.string.fetching_user));
        // Not cancelable, so it stays up until onActionPerformed dismisses it.
        dialog.setCancelable(false);
        return dialog;
    }
    
    @Override
    public Dialog createStatusDialog(Activity activity) {
        statusDialog = new SytetixMeStatusDialog(activity, R.style.StatusDialogStyle, myUserProfile);
        statusDialog.setStatusDialogListener(this);
        return statusDialog;
    }

    public void onActionPerformed(final boolean success, final ExternalUriInfo result) {
        runOnUiThread(new Runnable() {
            
            @Override
            public void run() {
                dismissDialog(DIALOG_PROGRESS);
                if(success){
                    if("text".equals(result.getAction())){
                        Intent intent;
                        intent = new Intent(getApplicationContext(), SytetixMeApp.getInstance().getConfiguration().getChatActivity());
                        
                        ArrayList<CharSequence> jabberIds = new ArrayList<CharSequence>();
                        jabberIds.add(result.getArgument());
                        
                        // If the chat activity already runs in this task, the activities above it
                        // are closed and it receives the intent.
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.putCharSequenceArrayListExtra("sytetixMyChatIds", jabberIds);
                        intent.putExtra("sytetixMyMessageKey", result.getArgument());
                        intent.putExtra("sytetixJabberUidList", result.getArgument());
                        // The label and the callback URL are added only when both are non-empty.
                        if(!TextUtils.isEmpty(result.getButtonLabel()) && !TextUtils.isEmpty(result.getCallbackUrl())){
                            intent.putExtra("sytetixButtonLabel", result.getButtonLabel());
                            intent.putExtra("sytetixCallbackUrl", result.getCallbackUrl());
                        }
                        startActivity(intent);
                    }
                }else{
                    Toast.makeText(getApplicationContext(), getString(R.string.unknown_user), Toast.LENGTH_LONG).show();
                }
                
            }
        });
        
    }

    public void onActionStarted() {
        showDialog(DIALOG_PROGRESS);        
    }
    
}
