/*
 * Launches the app with a plain MAIN and LAUNCHER intent, starting no server, and waits up to ten
 * seconds for the missing-configuration screen; on a timeout, the failure message is the current
 * screen's text.
 */
package com.sytetix.voalteme;

import android.content.Intent;

import com.library.voaltecoreui.activity.MissingConfigurationActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertTrue;

/** The app started from the launcher, as Android starts it, with no link and no saved server. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    @Test
    public void withNoLinkAndNoSavedServerAsksForTheConfiguration() throws Exception {
        AppHost host = new AppHost();
        host.launch(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
        assertTrue(host.screen(), host.runUntilTop(MissingConfigurationActivity.class, 10000));
    }
}
