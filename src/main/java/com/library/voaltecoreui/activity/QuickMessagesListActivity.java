/*
 * Lists the user's quick messages and the system quick messages under two headers, returns the
 * tapped message as the result, and opens an editor to add new ones. When the cached list is
 * empty, it is requested from the server, and the adapter is rebuilt whenever the
 * QuickMessagesReceived callback fires between onResume and onPause. The user list is sent back to
 * the server when the editor returns OK, or at pause if dataSourceChanged is set. Long presses
 * outside the "my messages" section are consumed.
 */
package com.library.voaltecoreui.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import com.library.voaltecoreui.R;
import com.library.voaltecoreui.adapters.QuickMessageAdapter;
import com.library.voaltecoreui.app.SytetixCoreApp;
import com.library.voaltecoreui.app.SytetixCoreConstants;
import com.library.voaltecoreui.bean.QuickMessage;
import com.library.voaltecoreui.listeners.QuickMessagesReceived;
import com.library.voaltecoreui.util.Helper;

import java.util.ArrayList;
import java.util.List;

/**
 * Activity showing all available quickmessages
 * Gets user selection and also gives possibility to add new quickmessage
 *
 */
public class QuickMessagesListActivity extends BaseListActivity implements QuickMessagesReceived, AdapterView.OnItemLongClickListener {

    /**
     * Holds this activity so the add button's listener can pass it to the slide-up animation.
     */
    protected Activity instance;
    protected Button btnAddNewMessage;
    protected Button btnCancel;
    private boolean dataSourceChanged;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.quick_messages);
        getListView().setOverscrollFooter(null);
		getListView().setTextFilterEnabled(true);

		instance = this;

		// The first adapter is built from whatever is cached, possibly only the headers and the
		// blank entry, until the callback refreshes it.
		if (SytetixCoreApp.getQuickMessagesSize() == 0) {
			SytetixCoreApp.getInstance().getCommunicationService().requestQuickMessage();
		}

		List<QuickMessage> quickMessages = createQuickMessageList();

		setListAdapter(new QuickMessageAdapter(this, quickMessages));

		setupUi();
	}

	private void setupUi() {
		btnAddNewMessage = (Button) findViewById(R.id.image_button_add_quick_message);
		btnCancel = (Button) findViewById(R.id.cancel_btn);
		dataSourceChanged = false;
		addListeners();
	}

	private void addListeners() {
		getListView().setOnItemLongClickListener(this);

		btnAddNewMessage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(QuickMessagesListActivity.this, EditQuickMessagesActivity.class);
				startActivityForResult(intent, SytetixCoreConstants.REQUEST_EDIT_QUICK_MESSAGE);
				Helper.animatePullUp(instance);
			}
		});

		btnCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();

			}
		});
	}

    @Override
    public void finish() {
        super.finish();
        Helper.animatePullOut(this);
    }

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		// The position counts header rows, because the adapter holds the flattened list built by
		// createQuickMessageList.
		String quickMessage = ((QuickMessageAdapter) getListAdapter()).getItem(position).getMessage();
		returnSelectedQuickMessage(quickMessage);
	}

	@Override
	protected void onResume() {
		super.onResume();
		SytetixCoreApp.addQuickMessageReceived(this);
	}

	@Override
	protected void onPause() {
		// The user list is pushed only when the flag is set, and the flag is reset on every pause.
		if (dataSourceChanged) {
			SytetixCoreApp.getInstance().getCommunicationService().sendQuickMessage(SytetixCoreApp.getUserQuickMessages());
		}
		dataSourceChanged = false;
		SytetixCoreApp.removeQuickMessageReceived(this);
		super.onPause();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == SytetixCoreConstants.REQUEST_EDIT_QUICK_MESSAGE && resultCode == Activity.RESULT_OK) {
			// Sends the whole user list, not only the new entry.
			SytetixCoreApp.getInstance().getCommunicationService().sendQuickMessage(SytetixCoreApp.getUserQuickMessages());
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	public void returnSelectedQuickMessage(String message) {
		Intent intent = getIntent();
		intent.putExtra("sytetixExtraGetQuickMessage", message);
		setResult(RESULT_OK, intent);
		finish();
	}

	@Override
	public void onQuickMessageReceived() {
		refreshQuickMessageList();
	}

	private void refreshQuickMessageList() {
		// Building a new adapter is posted to the UI thread because it touches the list view.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				setListAdapter(new QuickMessageAdapter(QuickMessagesListActivity.this, createQuickMessageList()));
			}
		});
	}

	/**
	 * Example: user ["A","B"] and system ["C"] give six entries: header(2), A(0), B(0), header(2),
	 * C(1), ""(2). Type 2 marks the headers and the trailing blank, 0 marks user entries, 1 marks
	 * system entries.
	 */
	private List<QuickMessage> createQuickMessageList() {
		List<String> message = SytetixCoreApp.getUserQuickMessages();
		ArrayList<QuickMessage> quickMessages = new ArrayList<QuickMessage>();

		quickMessages.add(new QuickMessage(getResources().getString(R.string.my_quick_messages), 2));

		for (String qm : message) {
			quickMessages.add(new QuickMessage(qm, 0));
		}

		message = SytetixCoreApp.getSystemQuickMessages();

		quickMessages.add(new QuickMessage(getResources().getString(R.string.system_quick_messages), 2));

		for (String qm : message) {
			quickMessages.add(new QuickMessage(qm, 1));
		}
		//empty entry at the end of the list
		quickMessages.add(new QuickMessage("", 2));
		return quickMessages;

	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {

		// Example with the list above: first position 1 and last position 2, so presses on 0, 3, 4
		// and 5 return true and are consumed. Presses on A or B return false, leaving other
		// long-press handling free to run.
		int firstPosition = ((QuickMessageAdapter) getListAdapter()).getFirstMyQuickMessagePosition(); // first position

		int lastPosition = ((QuickMessageAdapter) getListAdapter()).getLastMyQuickMessagePosition(); // last position

		return position < firstPosition || position > lastPosition; // true if the item is not in My Quick Messages section
	}

}
