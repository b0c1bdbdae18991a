/*
 * Implements drag-to-reorder on a ListView. A long click calls startDrag, which draws the row into
 * a bitmap painted by dispatchDraw and hides the real row. onTouchEvent follows one pointer and
 * passes the finger offset to moveHoverCell, which moves the picture, reorders the objects list
 * one place at a time and scrolls at the edges. endDrag clears the state on release or cancel, and
 * layoutChildren hides whichever view holds the dragged item after each rebinding. Positions are
 * adapter positions, with header rows subtracted.
 */
package com.library.voaltecoreui.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.sytetix.library.logging.Logger;

import java.util.ArrayList;

/**
 * List whose rows the user reorders by dragging: a long press on a row picks it up (if the
 * adapter says the row is draggable), the row then follows the finger and swaps places with
 * every draggable row it is moved over; lifting the finger drops it.
 * <p>
 * The order is kept in the list given to {@link #setObjects(ArrayList)}; the adapter must be a
 * {@link StableArrayAdapter} over the same items.
 */
public class DynamicListView<T> extends ListView {
	private static final String SOURCE = DynamicListView.class.getSimpleName();

	/**
	 * How far one auto scroll step moves the list while a row is dragged near an edge.
	 */
	private static final int SCROLL_STEP_DP = 15;

	/**
	 * Edited in place by moveItem; after each round of moves it is handed to the adapter again
	 * through updateDataSet.
	 */
	private ArrayList<T> objects;

	/**
	 * Adapter position of the row being dragged, INVALID_POSITION when there is none.
	 */
	private int draggedPosition = INVALID_POSITION;
	/**
	 * The row view hidden while its picture follows the finger.
	 */
	private View hiddenView;
	/**
	 * Picture of the dragged row, drawn at the finger; null if the row could not be drawn.
	 */
	private BitmapDrawable hoverCell;
	/**
	 * The hover rectangle in list coordinates; only hoverTop changes during a drag.
	 */
	private int hoverLeft;
	private int hoverTop;
	private int hoverWidth;
	private int hoverHeight;
	/**
	 * Top of the dragged row when it was picked up, and the finger's y then.
	 */
	private int hoverOriginalTop;
	/**
	 * Taken from lastY, the y of the ACTION_DOWN or of the last move before the long press fired.
	 */
	private int dragStartY;

	private int lastY;
	/**
	 * Only this pointer drives the drag; other fingers are ignored.
	 */
	private int activePointerId = MotionEvent.INVALID_POINTER_ID;
	private int scrollStep;

	public DynamicListView(Context context) {
		super(context);
		init(context);
	}

	public DynamicListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public DynamicListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	private void init(Context context) {
		// Converts the step to pixels; at a density of 2.0 one step is 30 px.
		scrollStep = (int) (SCROLL_STEP_DP * context.getResources().getDisplayMetrics().density);
		setOnItemLongClickListener(new OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				// The listener's position counts header rows; subtracting them gives the index
				// into objects, and a header row turns negative and is rejected.
				return startDrag(view, position - getHeaderViewsCount());
			}
		});
	}

	/**
	 * Sets the items whose order the dragging changes.
	 */
	public void setObjects(ArrayList<T> objects) {
		this.objects = objects;
		// If no StableArrayAdapter is set yet, only the field is stored and the adapter is not
		// updated.
		StableArrayAdapter<T> adapter = getStableAdapter();
		if (adapter != null) {
			adapter.updateDataSet(objects);
		}
	}

	@SuppressWarnings("unchecked")
	private StableArrayAdapter<T> getStableAdapter() {
		ListAdapter adapter = getAdapter();
		// ListView wraps its adapter in a HeaderViewListAdapter when headers or footers are added,
		// so the real adapter is unwrapped first.
		if (adapter instanceof HeaderViewListAdapter) {
			adapter = ((HeaderViewListAdapter) adapter).getWrappedAdapter();
		}
		if (adapter instanceof StableArrayAdapter) {
			return (StableArrayAdapter<T>) adapter;
		}
		return null;
	}

	/**
	 * Picks up the row at the adapter position if it may be dragged.
	 *
	 * @return true if a drag started
	 */
	private boolean startDrag(View rowView, int position) {
		StableArrayAdapter<T> adapter = getStableAdapter();
		// Rejects header and footer rows (outside 0..size-1), rows the adapter marks as fixed, and
		// the case of no adapter or no objects.
		if (adapter == null || objects == null || position < 0 || position >= objects.size()
				|| !adapter.isCellDraggable(position)) {
			return false;
		}

		draggedPosition = position;
		hoverLeft = rowView.getLeft();
		hoverTop = rowView.getTop();
		hoverWidth = rowView.getWidth();
		hoverHeight = rowView.getHeight();
		hoverOriginalTop = hoverTop;
		// Later moves are measured against this y, so the picture keeps the offset between finger
		// and row that existed when the row was picked up.
		dragStartY = lastY;
		hoverCell = createHoverCell(rowView);

		hiddenView = rowView;
		rowView.setVisibility(INVISIBLE);
		// Parents (a scroll view) keep their hands off the moves of the drag.
		requestDisallowInterceptTouchEvent(true);
		invalidate();
		return true;
	}

	private BitmapDrawable createHoverCell(View rowView) {
		// A row with no size yet gets no picture; the drag still works, but nothing is drawn at
		// the finger.
		if (rowView.getWidth() <= 0 || rowView.getHeight() <= 0) {
			return null;
		}
		Bitmap bitmap = Bitmap.createBitmap(rowView.getWidth(), rowView.getHeight(), Bitmap.Config.ARGB_8888);
		rowView.draw(new Canvas(bitmap));
		BitmapDrawable drawable = new BitmapDrawable(getResources(), bitmap);
		drawable.setBounds(hoverLeft, hoverTop, hoverLeft + hoverWidth, hoverTop + hoverHeight);
		return drawable;
	}

	private boolean isDragging() {
		return draggedPosition != INVALID_POSITION;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			activePointerId = event.getPointerId(0);
			lastY = (int) event.getY();
			break;

		case MotionEvent.ACTION_MOVE:
			int pointerIndex = event.findPointerIndex(activePointerId);
			// A move without the tracked pointer (after it went up) is passed on unchanged.
			if (pointerIndex < 0) {
				break;
			}
			lastY = (int) event.getY(pointerIndex);
			if (isDragging()) {
				// Example: row top 200, pickup y 300, finger now at 360: deltaY is 60, so the
				// picture's top becomes 260.
				moveHoverCell(lastY - dragStartY);
				// The list does not scroll under a dragged row.
				return true;
			}
			break;

		case MotionEvent.ACTION_POINTER_UP:
			// Only lifting the tracked finger ends the drag; lifting another finger does not.
			if (event.getPointerId(event.getActionIndex()) == activePointerId) {
				endDrag();
			}
			break;

		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			endDrag();
			break;
		}
		// The list still receives down and up events, which it needs to detect the long click that
		// starts a drag.
		return super.onTouchEvent(event);
	}

	/**
	 * Moves the picture of the dragged row by deltaY from where it was picked up, swaps the row
	 * with the one it now covers and scrolls when it reaches an edge.
	 */
	private void moveHoverCell(int deltaY) {
		hoverTop = hoverOriginalTop + deltaY;
		if (hoverCell != null) {
			hoverCell.setBounds(hoverLeft, hoverTop, hoverLeft + hoverWidth, hoverTop + hoverHeight);
		}
		swapWithCoveredRow();
		scrollIfAtEdge();
		invalidate();
	}

	private void swapWithCoveredRow() {
		// Uses the row under the picture's centre. Example: top 260 and height 80 probe y 300, the
		// row whose bounds contain that point.
		int listPosition = pointToPosition(hoverLeft + hoverWidth / 2, hoverTop + hoverHeight / 2);
		if (listPosition == INVALID_POSITION) {
			return;
		}
		int target = listPosition - getHeaderViewsCount();
		StableArrayAdapter<T> adapter = getStableAdapter();
		// Nothing happens over a header, a footer, the empty area or the dragged row itself.
		if (target < 0 || target >= objects.size() || target == draggedPosition || adapter == null) {
			return;
		}

		// One row at a time, so every row between the two moves up or down by one; a row that is
		// not draggable stops the dragged one before it.
		int from = draggedPosition;
		int step = target > draggedPosition ? 1 : -1;
		// Example: dragged item at 2, covered row 5, rows 3 and 4 draggable but 5 not: the item
		// moves to 3, then 4, and stops there.
		while (draggedPosition != target && adapter.isCellDraggable(draggedPosition + step)) {
			moveItem(draggedPosition, draggedPosition + step);
			draggedPosition += step;
		}
		// The adapter is refreshed only when at least one move happened.
		if (draggedPosition != from) {
			Logger.trace(SOURCE, "row dragged from " + from + " to " + draggedPosition);
			adapter.updateDataSet(objects);
		}
	}

	/**
	 * Moves the item at from to to; the items between shift by one place.
	 */
	private void moveItem(int from, int to) {
		// Remove then insert: for neighbours this is a swap, e.g. [A,B,C] moving 0 to 1 gives
		// [B,A,C].
		T item = objects.remove(from);
		objects.add(to, item);
	}

	private void scrollIfAtEdge() {
		// hoverTop is relative to the list's top; canScrollVertically stops auto scrolling once
		// the list has reached its end.
		if (hoverTop < 0 && canScrollVertically(-1)) {
			smoothScrollBy(-scrollStep, 0);
		} else if (hoverTop + hoverHeight > getHeight() && canScrollVertically(1)) {
			smoothScrollBy(scrollStep, 0);
		}
	}

	/**
	 * Drops the dragged row where it is.
	 */
	private void endDrag() {
		// The pointer is reset even when no drag ran, so the next gesture starts clean.
		activePointerId = MotionEvent.INVALID_POINTER_ID;
		if (!isDragging()) {
			return;
		}
		draggedPosition = INVALID_POSITION;
		// Removing the picture stops dispatchDraw drawing it; the hidden row becomes visible again
		// in the layout pass that requestLayout triggers.
		hoverCell = null;
		StableArrayAdapter<T> adapter = getStableAdapter();
		if (adapter != null) {
			adapter.refresh();
		}
		requestLayout();
		invalidate();
	}

	@Override
	protected void layoutChildren() {
		super.layoutChildren();
		// The rows are bound anew after every swap, so the hidden row is looked up again.
		if (hiddenView != null) {
			hiddenView.setVisibility(VISIBLE);
			hiddenView = null;
		}
		if (isDragging()) {
			// The child index is the adapter position plus header rows minus the first visible
			// position; it is null when the dragged item has scrolled out of view.
			View rowView = getChildAt(draggedPosition + getHeaderViewsCount() - getFirstVisiblePosition());
			if (rowView != null) {
				rowView.setVisibility(INVISIBLE);
				hiddenView = rowView;
			}
		}
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		if (hoverCell != null) {
			hoverCell.draw(canvas);
		}
	}
}
