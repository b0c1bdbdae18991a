/*
 * Shows buildings as groups and their units as children in an expandable list, lets the user pick
 * one unit, and returns the unit and building names to the caller as the activity result. onCreate
 * builds the adapter from the app's building and unit data and expands the group for the building
 * passed in the intent. While resumed, the activity is registered as a hierarchy listener. Each
 * change notification posts REFRESH_HIERARCHY to a handler, which feeds fresh data to the adapter
 * on the handler's thread. Tapping a child writes the selection into the launching intent and
 * finishes with RESULT_OK.
 */
package com.library.voaltecoreui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.library.voaltecoreui.R;
import com.library.voaltecoreui.adapters.HierarchyExpandableListAdapter;
import com.library.voaltecoreui.app.SytetixCoreApp;
import com.library.voaltecoreui.listeners.HierarchyReceivedListener;
import com.library.voaltecoreui.util.Helper;

import java.lang.ref.WeakReference;

/**
This class is used for
- selecting unit as a UserDetail attribute from a list of building and units..
- update itself in case something change in building - unit structure
*/
public class SelectUnitExpandableActivity extends BaseExpandableListActivity implements HierarchyReceivedListener{
	/**
	 * Created in onCreate and shared by onResume, onChildClick and the handler, which all push
	 * data into it or read from it.
	 */
	private HierarchyExpandableListAdapter mAdapter;

	/**
	 * Created in onCreate, which runs before onResume registers the listener, so it exists before
	 * any change callback can arrive.
	 */
	private SelectUnitHandler mHandler;
	public static final int REFRESH_HIERARCHY = 0;
	private Button backButton;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);      
		setContentView(R.layout.select_expandable_unit_screen);
		// Built on the main thread with the no-argument Handler constructor, so it is bound to the
		// main looper and its messages run there whatever thread posts them.
		mHandler = new SelectUnitHandler(this);
		
		mAdapter = new HierarchyExpandableListAdapter(this, SytetixCoreApp.getUnitResourceLocator(),  SytetixCoreApp.getBuildings());
		// A transparent drawable replaces the default expand or collapse arrow on group rows.
		getExpandableListView().setGroupIndicator(getResources().getDrawable(R.color.transparent));
		getExpandableListView().setFastScrollEnabled(false);
		setListAdapter(mAdapter);
		registerForContextMenu(getExpandableListView());
		
		// These are the same extra keys that onChildClick writes the result under, so the caller
		// gets its selection back in the same form.
		String unit = getIntent().getStringExtra("sytetixMySelectedUserUnit");
        String building = getIntent().getStringExtra("sytetixMySelectedUserBuilding");
			
		// Try to expend the current user's building
		int expendedGroupPosition = mAdapter.getBuildingPositionForUnitAndBuilding(unit, building);
		
		// A negative position means the building was not found, and then no group is expanded.
		if (expendedGroupPosition >= 0) {
			getExpandableListView().expandGroup(expendedGroupPosition);
		}
		
		backButton = (Button)findViewById(R.id.button_back);
		
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				SelectUnitExpandableActivity.this.finish();
			}
		});
	}
	
	/*--------------------------------------------
	  |                                          |
	  |     Activity life cycle - resume / pause |
	  -------------------------------------------*/
		
	@Override
	protected void onResume() {
	  super.onResume();
	  // The listener is registered before the adapter refresh, so a change during the refresh
	  // still triggers another update.
	  SytetixCoreApp.addHierarchyListener(this);
	  // Reloads data on every resume, which picks up changes made while the activity was paused
	  // and not listening.
	  mAdapter.update(SytetixCoreApp.getUnitResourceLocator(),  SytetixCoreApp.getBuildings());
   }

	@Override
	protected void onPause() {
		// Unregistered before super.onPause, so no refresh messages are queued while the activity
		// is in the background.
		SytetixCoreApp.removeHierarchyListener(this);
   	super.onPause();
	}
	
	/*-----------------------------------
	  |                                 |
	  |     Expandable list view        |
	  | manage list interaction methods |
	  ----------------------------------*/
	 
   @Override
	public boolean onChildClick(ExpandableListView parent, View view, int groupPosition, int childPosition, long id) {
		// The adapter's group object is the building name for that position.
		String buildingName = ((HierarchyExpandableListAdapter) getExpandableListAdapter()).getGroup(groupPosition);

		// The unit name is read from the tapped row's text view, not from the adapter data.
		TextView unitName = (TextView)view.findViewById(R.id.unit_name);
		String selectedUnit = unitName.getText().toString();
		
		// Store into the bundle
		Intent intent = getIntent();
		// Reuses the launching intent, so any other extras it carried go back to the caller as
		// well.
		intent.putExtra("sytetixMySelectedUserUnit",selectedUnit);
		intent.putExtra("sytetixMySelectedUserBuilding",buildingName);
		setResult(RESULT_OK,intent);
		finish();

		// The transition animation is applied after finish() has been called.
		Helper.animateEnterActivity(SelectUnitExpandableActivity.this);

		return true;
	}

	@Override
	public void onBuildingsUnitsChanged() {
	  // The callback may arrive on any thread, so the refresh is sent through the handler instead
	  // of touching the adapter directly.
	  Message message = mHandler.obtainMessage(REFRESH_HIERARCHY);
	  mHandler.sendMessage(message);
	}

	static class SelectUnitHandler extends Handler
	{
		/**
		 * A weak reference, so queued messages do not keep a finished activity from being
		 * collected.
		 */
		private final WeakReference<SelectUnitExpandableActivity> parent;

		public SelectUnitHandler(SelectUnitExpandableActivity parent)
		{
			this.parent = new WeakReference<SelectUnitExpandableActivity>(parent);
		}

		@Override
		public void handleMessage(Message msg)
		{
			SelectUnitExpandableActivity target = this.parent.get();

			// If the activity has been collected the message is dropped.
			if (null != target)
			{
				switch (msg.what)
				{
					case REFRESH_HIERARCHY:
					{
						if (null != target.mAdapter){
							target.mAdapter.update(SytetixCoreApp.getUnitResourceLocator(),  SytetixCoreApp.getBuildings());
						}
						break;
					}
				}
			}
		}
	}
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		Helper.animateExitActivity(SelectUnitExpandableActivity.this);
	}
}
