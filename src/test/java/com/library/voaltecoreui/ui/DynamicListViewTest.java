/*
 * Drives DynamicListView under Robolectric with synthetic touch events. setUp lays out five
 * 100-pixel rows that exactly fill a 500-pixel-high list. drag picks a row up the way a long press
 * does, then moves the finger in 20-pixel steps and lays the list out again after each step so the
 * view sees its rows move. Assertions read the shared items list, which the view reorders, and the
 * adapter.
 */
package com.library.voaltecoreui.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Reordering in DynamicListView: a long-pressed row follows the finger and takes the place of
 * every draggable row it is moved over; rows the adapter marks as not draggable stay where they
 * are and stop the dragged row.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DynamicListViewTest {

	private static final int ROW_HEIGHT = 100;

	private DynamicListView<String> listView;
	private ArrayList<String> items;
	private long downTime;

	/** Every row is draggable except the last one. */
	private static class RowsAdapter extends StableArrayAdapter<String> {
		RowsAdapter(Context context, List<String> objects) {
			super(context, objects);
		}

		@Override
		public boolean isCellDraggable(int position) {
			// With five rows, only position 4, the last one, is not draggable.
			return position != getCount() - 1;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			TextView row = convertView instanceof TextView ? (TextView) convertView : new TextView(parent.getContext());
			row.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ROW_HEIGHT));
			row.setText(getItem(position));
			return row;
		}
	}

	@Before
	public void setUp() {
		Context context = RuntimeEnvironment.getApplication();
		items = new ArrayList<String>(Arrays.asList("a", "b", "c", "d", "e"));
		listView = new DynamicListView<String>(context);
		// The view and the adapter get the same list instance, so a swap made by the view shows up
		// both in items and in the adapter.
		listView.setObjects(items);
		listView.setAdapter(new RowsAdapter(context, items));
		layout();
	}

	private void layout() {
		listView.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(5 * ROW_HEIGHT, View.MeasureSpec.EXACTLY));
		listView.layout(0, 0, 480, 5 * ROW_HEIGHT);
	}

	private void touch(int action, int y) {
		// Every event of one gesture shares the downTime set at ACTION_DOWN. x stays at 240, the
		// middle of the 480-pixel width.
		MotionEvent event = MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, 240, y, 0);
		listView.onTouchEvent(event);
		event.recycle();
	}

	/** Presses row position, long enough to pick it up, and moves the finger by deltaY in steps. */
	private void drag(int position, int deltaY) {
		// Middle of the row. For example, position 1 gives y = 150.
		int y = position * ROW_HEIGHT + ROW_HEIGHT / 2;
		downTime = SystemClock.uptimeMillis();
		touch(MotionEvent.ACTION_DOWN, y);
		View row = listView.getChildAt(position);
		// The long-click listener is called directly instead of waiting out a real long press. A
		// true result means the row was picked up.
		boolean picked = listView.getOnItemLongClickListener().onItemLongClick(listView, row, position, position);
		assertTrue("row " + position + " is picked up", picked);
		int step = deltaY > 0 ? 20 : -20;
		// Example: deltaY = 200 moves through y+20 up to y+200 in ten steps. A deltaY that is not
		// a multiple of 20 stops at the last step short of it, and ACTION_UP then jumps to the
		// exact end.
		for (int moved = step; Math.abs(moved) <= Math.abs(deltaY); moved += step) {
			touch(MotionEvent.ACTION_MOVE, y + moved);
			// Laying out after each move lets the list reposition its rows before the next event
			// is compared against them.
			layout();
		}
		touch(MotionEvent.ACTION_UP, y + deltaY);
		layout();
	}

	@Test
	public void rowDraggedDownTakesThePlaceOfTheRowsItPasses() {
		// Row 1, "b", moved 200 pixels down passes "c" and "d" and lands at position 3.
		drag(1, 2 * ROW_HEIGHT);

		assertEquals(Arrays.asList("a", "c", "d", "b", "e"), items);
		assertEquals("d", listView.getAdapter().getItem(2));
		assertEquals("b", listView.getAdapter().getItem(3));
	}

	@Test
	public void rowDraggedUpTakesThePlaceOfTheRowsItPasses() {
		// Row 3, "d", moved 300 pixels up passes "c", "b" and "a" and lands at position 0.
		drag(3, -3 * ROW_HEIGHT);

		assertEquals(Arrays.asList("d", "a", "b", "c", "e"), items);
	}

	@Test
	public void rowStopsBeforeARowThatIsNotDraggable() {
		// Row 2, "c", moved 300 pixels down would pass both "d" and "e", but it only passes "d".
		drag(2, 3 * ROW_HEIGHT);

		// "e" (the last row) is not draggable, so "c" goes no further than the row before it.
		assertEquals(Arrays.asList("a", "b", "d", "c", "e"), items);
	}

	@Test
	public void notDraggableRowIsNotPickedUp() {
		downTime = SystemClock.uptimeMillis();
		touch(MotionEvent.ACTION_DOWN, 4 * ROW_HEIGHT + ROW_HEIGHT / 2);
		boolean picked = listView.getOnItemLongClickListener().onItemLongClick(listView, listView.getChildAt(4), 4, 4);
		// After a refused pick-up, moving the finger to the first row must not reorder anything.
		touch(MotionEvent.ACTION_MOVE, ROW_HEIGHT / 2);
		touch(MotionEvent.ACTION_UP, ROW_HEIGHT / 2);

		assertEquals(false, picked);
		assertEquals(Arrays.asList("a", "b", "c", "d", "e"), items);
	}
}
