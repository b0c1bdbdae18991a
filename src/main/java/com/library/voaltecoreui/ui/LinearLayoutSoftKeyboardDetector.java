/*
 * Tells a registered listener when the soft keyboard shows or hides. On each measure pass it works
 * out the gap between the screen height and this layout's measured height below the top of the
 * visible window frame. The listener is called only when that gap changes, and never in landscape.
 * Measuring itself is always passed on to LinearLayout.
 */
package com.library.voaltecoreui.ui;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;

/**
 * Linear layout view used to detect if keyboard shown/hidden
 *
 */
public class LinearLayoutSoftKeyboardDetector extends LinearLayout {

    /**
     * Reused on every measure pass to receive the visible display frame, so no Rect is allocated
     * per pass.
     */
    private Rect rect = new Rect();
    private SoftKeyboardShowListener softKeyboardShowListener;
    /**
     * Starts at 0, so a first pass whose gap is also 0 triggers no callback.
     */
    private int previousDiff;

    public LinearLayoutSoftKeyboardDetector(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setListener(SoftKeyboardShowListener softKeyboardShowListener) {
        this.softKeyboardShowListener = softKeyboardShowListener;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int actualViewHeight = View.MeasureSpec.getSize(heightMeasureSpec);
        // The context must be an Activity; any other context makes this cast throw
        // ClassCastException.
        Activity activity = (Activity) getContext();

        Window window = activity.getWindow();
        window.getDecorView().getWindowVisibleDisplayFrame(rect);
        final int top = rect.top;

        int screenHeight = activity.getWindowManager().getDefaultDisplay().getHeight();
        // Example: screen 1280, frame top 50, view height 1230 gives 0 (hidden); if the view
        // shrinks to 700 the gap is 530, which is above 128, so the listener is told the keyboard
        // is shown.
        int diff = (screenHeight - top - actualViewHeight);
        if (diff != previousDiff) {
            // The new gap is stored before the orientation check, so a change seen in landscape is
            // used up and is not reported later in portrait.
            previousDiff = diff;
            //if device set in landscape mode, do not handle
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                return;
            }
            //handling hiding and showing keyboard
            if (diff > 128 && softKeyboardShowListener != null) {
                softKeyboardShowListener.onShowSoftKeyboard();
            } else if(softKeyboardShowListener != null){
                // Any gap of 128 or less counts as hidden; with no listener set, neither callback
                // runs.
                softKeyboardShowListener.onHideSoftKeyboard();
            }
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    public interface SoftKeyboardShowListener {
        void onShowSoftKeyboard();

        void onHideSoftKeyboard();
    }
}
