/*
 * Reports to one listener whether the bottom of its last child lies inside the visible area.
 * Scrolling and layout both run the same check. That check compares the new answer with the
 * remembered one, so the listener hears only transitions. The remembered state starts at false, so
 * the first report is true once the end shows.
 */
package com.library.voaltecoreui.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ScrollView;

import com.library.voaltecoreui.listeners.ScrollReachedEndListener;

/**
 * Scroll view holding the EULA. It tells its listener when the end of its content comes into
 * view (true) and when it leaves the view again (false). Content that fits without scrolling
 * counts as having reached the end.
 */
public class EulaScrollView extends ScrollView {

	/**
	 * Holds a single listener, and a new call replaces it. With no listener set, the state is
	 * still tracked, so a listener set late hears only the next change.
	 */
	private ScrollReachedEndListener scrollReachedEndListener;
	/**
	 * Last state reported, so the listener hears each change once.
	 */
	private boolean reachedEnd = false;

	public EulaScrollView(Context context) {
		super(context);
	}

	public EulaScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public EulaScrollView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void setOnScrollReachedEndListener(ScrollReachedEndListener listener) {
		scrollReachedEndListener = listener;
	}

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);
		checkReachedEnd();
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		// The content may be short enough to be seen whole, or change its height.
		checkReachedEnd();
	}

	private void checkReachedEnd() {
		// Nothing is known before the first layout, or with no content.
		if (getChildCount() == 0 || getHeight() == 0) {
			return;
		}
		// ScrollView accepts a single direct child, so this is the content view.
		View content = getChildAt(getChildCount() - 1);
		// The bottom of the content is inside the visible area (bottom padding included).
		boolean atEnd = content.getBottom() + getPaddingBottom() <= getScrollY() + getHeight();
		// Example: a content bottom of 1500, bottom padding of 20 and height of 800 give atEnd
		// once scrollY reaches 720, since 1520 <= 720 + 800.
		if (atEnd != reachedEnd) {
			reachedEnd = atEnd;
			if (scrollReachedEndListener != null) {
				scrollReachedEndListener.onReachedEnd(atEnd);
			}
		}
	}
}
