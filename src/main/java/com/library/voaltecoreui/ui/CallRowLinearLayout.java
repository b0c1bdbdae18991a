package com.library.voaltecoreui.ui;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;

import com.library.voaltecoreui.R;

/**
 * Layout used for call rows to which fade animations are applied.
 * <p>
 * When made visible, the layout starts fading in and then keeps cycling
 * 'Fade In -> Fade Out -> Fade In (Loop...)' from its own animation
 * listener callbacks. Any other visibility clears the animation.
 * <p>
 * The layout is also its own "OnClickListener": clicking a row
 * opens the in-call screen.
 */
public class CallRowLinearLayout extends LinearLayout
        implements View.OnClickListener, Animation.AnimationListener {

    /**
     * Reused as needed by the layout, at different times.
     */
    private final Animation fadeOut, fadeIn;
    /**
     * True when the fade cycle should stop.
     */
    private boolean animationFinished = true;
    /**
     * Used to properly cycle between Animations.
     * isFadedOut true, means last cycle had a fade out.
     */
    private boolean isFadedOut;

    public CallRowLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Both fades are loaded once and reused for every cycle. Each startAnimation call replaces
        // whichever fade is running.
        fadeOut = AnimationUtils.loadAnimation(context, R.anim.layout_fade_out);
        fadeIn = AnimationUtils.loadAnimation(context, R.anim.layout_fade_in);

        // The layout listens to both fades, so the end of each one calls onAnimationEnd, which
        // starts the next fade.
        prepAnimation(fadeOut, this);
        prepAnimation(fadeIn, this);
    }

    /**
     * Registers the layout itself as its click listener once inflated.
     */
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        setOnClickListener(this);
    }

    /**
     * Prepare animation object with common parameters
     */
    static void prepAnimation(Animation animation, Animation.AnimationListener listener) {
        animation.setAnimationListener(listener);
        // Filling before and after keeps the last alpha between fades, so the row does not flash
        // fully opaque when one fade hands over to the next.
        animation.setFillEnabled(true);
        animation.setFillBefore(true);
        animation.setFillAfter(true);
    }

    @Override
    public void setVisibility(int visibility) {

        if (visibility == VISIBLE) {
            startAnimation(fadeIn);
            // With isFadedOut false, the next end of an animation starts a fade out.
            isFadedOut = false;
            animationFinished = false;
        } else {
            // The flag is set before clearAnimation because clearing may fire onAnimationEnd, and
            // that callback must not restart the cycle.
            animationFinished = true;
            clearAnimation();
        }
        super.setVisibility(visibility);
    }

    /*  ------------------------------
         ----- Animation Listener -----
         ------------------------------
     */
    @Override
    public void onAnimationStart(Animation animation) {
    }

    @Override
    public void onAnimationEnd(Animation animation) {
        /*
         * Do nothing if the fade cycle has been stopped
         */
        if (!animationFinished) {
            // This alternates the fades: after a fade out comes a fade in, and after a fade in
            // comes a fade out.
            if (isFadedOut) {
                startAnimation(fadeIn);
                isFadedOut = false;
            } else {
                startAnimation(fadeOut);
                isFadedOut = true;
            }
        }
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
    }

    @Override
    public void onClick(View v) {
        // NEW_TASK is needed when getContext() is not an Activity. SINGLE_TOP reuses an in-call
        // screen already on top instead of stacking another.
        Intent callStateIntent = new Intent("com.sytetix.library.phone.action.INCALL").setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        getContext().startActivity(callStateIntent);
    }
}
