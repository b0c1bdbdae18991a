package com.library.voaltecoreui.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.library.voaltecoreui.R;
import com.library.voaltecoreui.app.SytetixCoreApp;
import com.library.voaltecoreui.listeners.StatusDialogListener;
import com.library.voaltecoreui.ui.SegmentedRadioGroup;
import com.library.voaltecoreui.util.Helper;
import com.alronex.imgcache.ImageCacheManager;
import com.alronex.imgcache.SingletonCache;
import com.sytetix.library.beans.SytetixPresence;
import com.sytetix.library.beans.SytetixUser;

/**
 * Dialog informing user about versions
 */
public class StatusDialog extends Dialog {
	public static final String ELLIPSIS = "\u2026";

	private StatusDialogListener statusDialogListener;
	/**
	 * One-shot switch: while false, the next checked-change event is swallowed and the switch is
	 * set back to true.
	 */
	private boolean notifyPresenceChange = true;
	private Activity activity;

	public StatusDialog(Activity activity, int theme, SytetixUser myProfileSytetixUser) {
		super(activity, theme);
		setContentView(R.layout.status_dialog);
		setCancelable(true);
		this.activity = activity;

		// If the package lookup fails, this stays empty and the format receives an empty version.
		String versionName = "";
		try {
			PackageInfo pinfo = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
			// The leading space becomes part of the value formatted into version_message.
			versionName += " " + pinfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
		}

		versionName = String.format(activity.getResources().getString(R.string.version_message), versionName);
		final TextView tvVersion = (TextView) findViewById(R.id.text_view_version);
		ImageView ivClose = (ImageView) findViewById(R.id.button_close);
		final TextView copyrightText = (TextView) findViewById(R.id.text_view_copy_rights);
		copyrightText.setText(activity.getResources().getString(R.string.sytetix_inc) + ". " + activity.getResources().getString(R.string.all_rights_reserved));
		final LinearLayout buttonFeedback = (LinearLayout) findViewById(R.id.linear_layout_button_feedback);

		ivClose.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dismiss();
			}
		});

		buttonFeedback.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (statusDialogListener != null) {
					statusDialogListener.startFeedbackScreen();
				}
			}
		});

		final ImageView imageView = (ImageView) findViewById(R.id.image_view_picture);
		// A placeholder picture is set first; updateInformationAboutUser sets it again and may
		// replace it with the cached photo.
		imageView.setImageResource(R.drawable.contacts);
		

		if (myProfileSytetixUser != null) {
			updateInformationAboutUser(myProfileSytetixUser);
		}

		final String commitHash = Helper.loadCommitHash(getContext());
		// Accepts a run of letters and digits optionally followed by spaces or line breaks;
		// "a1b2c3\n" matches and is appended as " (a1b2c3\n)", while an empty string or one with a
		// dash is not appended.
		if (commitHash.matches("[a-zA-Z0-9]+[ \n\r]*")) {
			versionName += " (" + commitHash + ")";
		}

		// Set only after the hash check so the view shows the final string.
		tvVersion.setText(versionName);

		SegmentedRadioGroup radioSegment = (SegmentedRadioGroup) findViewById(R.id.segment_text);
		radioSegment.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				// A suppressed change is dropped here and the switch re-armed, so only that one
				// event is skipped.
				if (!notifyPresenceChange) {
					notifyPresenceChange = true;
					return;
				}
				if (statusDialogListener != null) {
					// Checked IDs other than these three are ignored.
					if (checkedId == R.id.radio_button_available) {
						statusDialogListener.onPresenceChange(SytetixPresence.AVAILABLE);
					} else if (checkedId == R.id.radio_button_busy) {
						statusDialogListener.onPresenceChange(SytetixPresence.BUSY);
					} else if (checkedId == R.id.radio_button_logout) {
						statusDialogListener.onPresenceChange(SytetixPresence.OFFLINE);
					}
				}
			}
		});
	}

	public void updateInformationAboutUser(SytetixUser myProfileUser) {
		ImageView imageView = (ImageView) findViewById(R.id.image_view_picture);
		imageView.setImageResource(R.drawable.contacts);
		TextView tvName = (TextView) findViewById(R.id.text_view_name);
		TextView tvPosition = (TextView) findViewById(R.id.text_view_position);
		TextView tvUnit = (TextView) findViewById(R.id.text_view_unit);
		TextView tvExtension = (TextView) findViewById(R.id.text_view_extension);
		// The photo is loaded only while connected; when disconnected, only the text fields below
		// are filled.
		if (SytetixCoreApp.getInstance().getCommunicationService().isConnected()) {
			String username = SytetixCoreApp.getInstance().getCommunicationService().getUsername();
			String password = SytetixCoreApp.getInstance().getCommunicationService().getPassword();
			// With an empty password the method returns before the name, title, unit and extension
			// are set, leaving their previous text.
			if (TextUtils.isEmpty(password)) {
				return;
			}
			ImageCacheManager cache = SingletonCache.getDefaultCache(username, password, activity.getApplicationContext());
			Bitmap b = cache.getCachedImageFromMemory(myProfileUser.getImageName(), ImageCacheManager.Scaling.SCALE_NONE);
			// A memory hit is shown at once; otherwise the placeholder stays and the view is
			// handed to cache.setImage to fill.
			if (b != null) {
				imageView.setImageBitmap(b);
			} else {
				imageView.setImageResource(R.drawable.contacts);
				cache.setImage(myProfileUser.getImageName(), imageView);
			}
		}
		tvName.setText(myProfileUser.getDisplayName());
		tvPosition.setText(myProfileUser.getTitle());
		// Unit and building are joined with ", "; a null part prints as "null" through string
		// concatenation.
		tvUnit.setText(myProfileUser.getUnit() + ", " + myProfileUser.getBuilding());
		tvExtension.setText(activity.getString(R.string.extension) + " " + myProfileUser.getTelephoneNumber());
	}

	public void setStatusDialogListener(StatusDialogListener statusDialogListener) {
		this.statusDialogListener = statusDialogListener;
	}

	public void checkAvailableRadioButton(boolean notifyPresenceChange) {
		RadioButton radioButtonAvailable = (RadioButton) findViewById(R.id.radio_button_available);
		// The switch goes false only when the caller asks for no callback and the button is not
		// already checked. setChecked(true) on a checked button fires no change event, so a false
		// switch then would linger and swallow the user's next real pick. For example, with Busy
		// selected, a call with false sets the switch false, the change to Available is swallowed
		// and the switch resets to true.
		this.notifyPresenceChange = notifyPresenceChange || radioButtonAvailable.isChecked();
		radioButtonAvailable.setChecked(true);
	}

	public void checkBusyRadioButton(boolean notifyPresenceChange) {
		RadioButton radioButtonBusy = (RadioButton) findViewById(R.id.radio_button_busy);
		// Same rule for Busy; there is no such method for the logout button.
		this.notifyPresenceChange = notifyPresenceChange || radioButtonBusy.isChecked();
		radioButtonBusy.setChecked(true);
	}
}
