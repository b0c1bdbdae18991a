/*
 * Adds no behaviour of its own: both constructors pass straight to SegmentedRadioGroup, and the
 * AttributeSet one lets the directory layout inflate it from XML.
 */
package com.library.voaltecoreui.ui;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The segmented control of the directory screen: My unit, Favorites and Units, in this order.
 * The directory enables and disables single segments (Favorites when there are none, all of them
 * while a unit loads); a disabled segment is drawn faded by {@link SegmentedRadioGroup}.
 */
public class DirectorySegmentedRadioGroup extends SegmentedRadioGroup {

	public DirectorySegmentedRadioGroup(Context context) {
		super(context);
	}

	public DirectorySegmentedRadioGroup(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
