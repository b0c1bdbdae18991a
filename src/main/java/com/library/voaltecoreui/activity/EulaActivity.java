package com.library.voaltecoreui.activity;

import android.app.Activity;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.library.voaltecoreui.R;
import com.library.voaltecoreui.app.SytetixCoreSharedPreferences;
import com.library.voaltecoreui.listeners.ScrollReachedEndListener;
import com.library.voaltecoreui.ui.EulaScrollView;

/**
 * Displays a Eula and makes sure the user reaches the end by scrolling down. 
 */
public abstract class EulaActivity extends Activity implements ScrollReachedEndListener
{
	private static final String SOURCE = EulaActivity.class.getSimpleName();
	
	// User interface elements
	private EulaScrollView scrollViewAgreement;
	private Button acceptButton;
	private TextView eulaTextView;

	// Shared preferences where the EULA flag will be committed
	private SytetixCoreSharedPreferences sharedPreferences;
	
	@Override
    protected void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.eula_screen);
        setupUI();
        // Assigned before any click can reach the accept listener that reads it.
        sharedPreferences = SytetixCoreSharedPreferences.getSharedPreferences();
        addEulaText();
    }
	
	/**
	 * @return Html String that contains the EULA
	 */
	protected abstract String getEulaText();

	/**
	 * Retrieve the interface elements and setup listeners
	 * for them.
	 */
	private void setupUI()
	{
		scrollViewAgreement = (EulaScrollView)findViewById(R.id.eula_scroll_view);
		acceptButton = (Button)findViewById(R.id.btn_eula_accept);
		eulaTextView = (TextView)findViewById(R.id.text_view_eula);
		
		addListeners();
	}
	
	/**
	 * Adds the eula text to its text view
	 */
	private void addEulaText()
	{
		// getEulaText must return HTML; it is rendered through Html.fromHtml.
		eulaTextView.setText(Html.fromHtml(getEulaText()));
	}
	
	/**
	 * Block back key
	 */
	@Override
	public void onBackPressed() { }
	
	/**
	 * Setup all the listeners
	 */
	private void addListeners()
	{
		scrollViewAgreement.setOnScrollReachedEndListener(this);
		acceptButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				sharedPreferences.commitBoolean("sytetixEULAAccepted", true);
				finish();
			}
		});
	}
	
	@Override
	public void onReachedEnd(boolean reachedEnd)
	{
		// Only set the accept button enabled when it has been scrolled down
		acceptButton.setEnabled(true);
	}
}
