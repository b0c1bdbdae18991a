/*
 * Callback handed the updated user profile.
 */
package com.library.voaltecoreui.listeners;

import com.sytetix.library.beans.SytetixUser;

public interface UserProfileListener {
	public void onUserProfileChanged(SytetixUser profile);
}
