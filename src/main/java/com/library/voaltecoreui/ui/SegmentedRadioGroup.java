/*
 * Styles its radio buttons once, when inflation ends. It forces a horizontal row, then gives each
 * button a background and a text colour list chosen by its position. Each list maps three cases
 * (disabled, checked, anything else) to its own outline, fill and text colour, all derived from
 * the button's own default text colour.
 */
package com.library.voaltecoreui.ui;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;

/**
 * A radio group drawn as a segmented control: its radio buttons sit side by side as the
 * segments of one bar with rounded outer ends. The checked segment is filled with the buttons'
 * text colour and shows its text inverted; a disabled segment is drawn faded.
 * <p>
 * The segments get their backgrounds here, so the layout gives its radio buttons none.
 */
public class SegmentedRadioGroup extends RadioGroup {

	private static final float CORNER_RADIUS_DP = 6f;
	private static final float STROKE_WIDTH_DP = 1f;
	/**
	 * Alpha of a disabled segment (0-255).
	 */
	private static final int DISABLED_ALPHA = 0x60;

	public SegmentedRadioGroup(Context context) {
		super(context);
	}

	public SegmentedRadioGroup(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		// The row is always horizontal, whatever orientation the layout asked for.
		setOrientation(HORIZONTAL);
		// Runs only here, so buttons added later from code keep their own look until drawSegments
		// is called again.
		drawSegments();
	}

	/**
	 * Gives every radio button the look of its place in the bar: first, middle, last or the only
	 * one.
	 */
	protected void drawSegments() {
		int count = getChildCount();
		for (int i = 0; i < count; i++) {
			View child = getChildAt(i);
			if (child instanceof RadioButton) {
				// First and last are judged by child position, and that count includes children
				// that are not radio buttons.
				drawSegment((RadioButton) child, i == 0, i == count - 1);
			}
		}
	}

	private void drawSegment(RadioButton button, boolean first, boolean last) {
		float density = getResources().getDisplayMetrics().density;
		float radius = CORNER_RADIUS_DP * density;
		// Example: at density 2.0 the stroke is 2 px and the radius 12 px; at 0.75 the stroke
		// rounds to 1, and it is never below 1.
		int stroke = Math.max(1, Math.round(STROKE_WIDTH_DP * density));
		// On a second pass this reads the list set below, whose default is the entry with no
		// states, which is color again, so re-running drawSegments keeps the same colour.
		int color = button.getTextColors().getDefaultColor();
		// Keeps the red, green and blue of color and sets only the alpha to 0x60, 96 of 255.
		int disabledColor = Color.argb(DISABLED_ALPHA, Color.red(color), Color.green(color), Color.blue(color));

		float left = first ? radius : 0;
		float right = last ? radius : 0;
		// top-left, top-right, bottom-right, bottom-left
		float[] radii = new float[] { left, left, right, right, right, right, left, left };

		StateListDrawable background = new StateListDrawable();
		// The first state spec that matches wins, so disabled comes first and a disabled checked
		// button draws faded instead of filled; the empty spec last catches every other case.
		background.addState(new int[] { -android.R.attr.state_enabled }, createSegment(radii, stroke, disabledColor, Color.TRANSPARENT));
		background.addState(new int[] { android.R.attr.state_checked }, createSegment(radii, stroke, color, color));
		background.addState(new int[] {}, createSegment(radii, stroke, color, Color.TRANSPARENT));

		ColorStateList textColors = new ColorStateList(
				new int[][] { new int[] { -android.R.attr.state_enabled }, new int[] { android.R.attr.state_checked }, new int[] {} },
				new int[] { disabledColor, Color.WHITE, color });

		// Removes the radio circle, so only the segment background shows.
		button.setButtonDrawable((Drawable) null);
		button.setBackground(background);
		button.setTextColor(textColors);
		button.setGravity(Gravity.CENTER);
	}

	/**
	 * A new drawable for every state; a transparent fill leaves only the outline.
	 */
	private Drawable createSegment(float[] radii, int stroke, int strokeColor, int fillColor) {
		GradientDrawable segment = new GradientDrawable();
		segment.setShape(GradientDrawable.RECTANGLE);
		segment.setCornerRadii(radii);
		segment.setStroke(stroke, strokeColor);
		segment.setColor(fillColor);
		return segment;
	}
}
