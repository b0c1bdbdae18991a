/*
 * Replaces Robolectric's handling of an activity's managed dialogs with calls into the real
 * Activity methods. Each shadowed method builds a reflector for the Dialogs interface over
 * realActivity. @Direct makes the call run Android's own code instead of re-entering this shadow,
 * so it cannot loop back into itself.
 */
package com.sytetix.voalteme;

import android.app.Activity;
import android.os.Bundle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import static org.robolectric.util.reflector.Reflector.reflector;

/**
 * Android's part: an activity's managed dialogs (showDialog, dismissDialog, removeDialog) as Android runs them.
 * Robolectric's ShadowActivity creates them through onCreateDialog(int) only, so a screen that builds its dialogs in
 * onCreateDialog(int, Bundle) (the PIN screen, chat, directory) showed none, and it prepared a dialog only once, where
 * Android calls onPrepareDialog before every showing. Robolectric's activity, with Android's own dialog code.
 */
@Implements(Activity.class)
public class ManagedDialogsShadow extends ShadowActivity {

    @Implementation
    @Override
    protected boolean showDialog(int id, Bundle args) {
        // The Bundle is passed through to Android's code, so a screen's onCreateDialog(int,
        // Bundle) receives the same arguments it would on a device.
        return reflector(Dialogs.class, realActivity).showDialog(id, args);
    }

    @Implementation
    @Override
    protected void dismissDialog(int id) {
        // As in Android, dismissing keeps the dialog instance for its next showing, while
        // removeDialog below discards it.
        reflector(Dialogs.class, realActivity).dismissDialog(id);
    }

    @Implementation
    @Override
    protected void removeDialog(int id) {
        reflector(Dialogs.class, realActivity).removeDialog(id);
    }

    /** Android's own Activity methods. */
    @ForType(Activity.class)
    public interface Dialogs {
        @Direct
        boolean showDialog(int id, Bundle args);

        @Direct
        void dismissDialog(int id);

        @Direct
        void removeDialog(int id);
    }
}
