/*
 * Turns horizontal drags on a ListView's rows into a capped sliding translation of one inner view
 * per row, and into row-level swipe, reveal and delete callbacks. On ACTION_DOWN, onTouch
 * hit-tests the visible children to find the touched row and gets its group and child positions
 * from the SwipeAdapterInterface. revealDeleteButton then opens the row if the touch is on the
 * remove view; otherwise deleteRow checks for a tap on the delete icon of an open row. ACTION_MOVE
 * slides the row while the SwipeListener allows that direction, and ACTION_UP either fires a swipe
 * callback or snaps the row back through resetView. The list's item-click listener is detached
 * while a row is open and restored when it closes.
 */
package com.library.voaltecoreui.ui;

import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;

public class SwipeTouchDetector implements View.OnTouchListener {
    private long mAnimationTime;
    private int mViewId;
    private int mRemoveViewId;
    private int mDeleteViewId;
    private ListView mListView;
    private SwipeListener mCallbacks;
    private SwipeAdapterInterface mAdapter;
    /**
     * Starts at 1 so the first onTouch call copies the list's width; any value below 2 counts as
     * not yet measured.
     */
    private int mViewWidth;
    /**
     * Scaled touch slop in pixels; horizontal movement must exceed it before a drag counts as a
     * swipe.
     */
    private int slop;
    /**
     * Subtracted from deltaX when translating. It is set to plus or minus slop when a swipe
     * starts, to swipeDistance when the remove view opens a row, and to 0 after a delete.
     */
    private int mSwipingSlop;
    /**
     * The view with id mViewId inside the touched row, which is the view that gets translated;
     * null when no row is active.
     */
    private View mDownView;
    private int mGroupPosition;
    private int mChildPosition;
    private float mDownX;
    private float mDownY;
    private boolean mSwiping;
    private VelocityTracker mVelocityTracker;
    private boolean mPaused;
    private DeleteRowListener mDeleteCallback;
    /**
     * True while a row is held open; deleteRow only accepts a delete tap while it is set, and
     * resetView leaves the click listener detached while it stays true.
     */
    private boolean isDeleteRevealed;
    /**
     * Captured once in the constructor and put back on the list whenever a row closes, overwriting
     * any listener set on the list since then.
     */
    private AdapterView.OnItemClickListener mListItemClickListener;
    /**
     * List-relative y of the touch that opened a row; a later delete tap must share this y band
     * with the delete icon.
     */
    private int deleteRowY;


    public enum SwipeAction {
        SWIPE_LEFT,
        SWIPE_RIGHT
    }

    ;
    /**
     * Direction of the latest ACTION_MOVE; a deltaX of exactly 0 counts as SWIPE_LEFT.
     */
    private SwipeAction mSwipeAction;
    /**
     * Maximum translation in pixels and the release threshold; revealDeleteButton overwrites it
     * with the delete icon's width each time it gets past its early return.
     */
    private int swipeDistance = 120;

    /**
     * Maps a row view to its group and child positions; a -1 from either one makes onTouch ignore
     * that down event.
     */
    public interface SwipeAdapterInterface {
        public int getGroupPositionForView(View v);

        public int getChildPositionForView(View v);
    }

    public interface DeleteRowListener {
        public void onDelete(int groupPosition, int childPosition);
    }

    /**
     * canSwipeLeft and canSwipeRight are asked on each down and move for the touched child
     * position, while canExecuteAfterSwipe gates the swipe callbacks on release.
     */
    public interface SwipeListener {
        public boolean canExecuteAfterSwipe();

        public boolean canSwipeLeft(int childPosition);

        public boolean canSwipeRight(int childPosition);

        public void onSwipeLeft(int groupPosition, int childPosition);

        public void onSwipeRight(int groupPosition, int childPosition);
    }


    /**
     * Ids of 0 for removeViewId or deleteViewId turn off reveal or delete handling. The remove
     * view is looked up inside the mViewId view, and the delete icon in that view's RelativeLayout
     * parent. The item-click listener must already be set on the list, because it is read here.
     */
    public SwipeTouchDetector(ListView listView, SwipeAdapterInterface adapter, int viewId, int removeViewId, int deleteViewId, SwipeListener cb, DeleteRowListener deleteCb) {
        mViewWidth = 1;

        ViewConfiguration vc = ViewConfiguration.get(listView.getContext());
        slop = vc.getScaledTouchSlop();
        mAnimationTime = listView.getContext().getResources().getInteger(
                android.R.integer.config_shortAnimTime);
        mListView = listView;
        mCallbacks = cb;
        mViewId = viewId;
        mAdapter = adapter;
        mDeleteViewId = deleteViewId;
        mRemoveViewId = removeViewId;

        mListItemClickListener = listView.getOnItemClickListener();

        mDeleteCallback = deleteCb;
    }

    /**
     * Passes 0 for both extra ids and a null delete callback, so only swipe callbacks can occur.
     */
    public SwipeTouchDetector(ListView listView, SwipeAdapterInterface adapter, int viewId, SwipeListener cb) {
        this(listView, adapter, viewId, 0, 0, cb, null);
    }


    /**
     * Enables or disables (pauses or resumes) watching for swipe gestures.
     *
     * @param enabled Whether or not to watch for gestures.
     */
    public void setEnabled(boolean enabled) {
        mPaused = !enabled;
    }

    /**
     * Returns an {@link AbsListView.OnScrollListener} to be added to the {@link
     * ListView} using {@link ListView#setOnScrollListener(AbsListView.OnScrollListener)}.
     * If a scroll listener is already assigned, the caller should still pass scroll changes through
     * to this listener. This will ensure that this {@link SwipeTouchDetector} is
     * paused during list view scrolling.
     *
     * @see SwipeTouchDetector
     */
    public AbsListView.OnScrollListener makeScrollListener() {
        return new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView absListView, int scrollState) {
                // Only SCROLL_STATE_TOUCH_SCROLL pauses detection; flinging and idle states enable
                // it again.
                setEnabled(scrollState != AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL);
            }

            @Override
            public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            }
        };
    }


    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {

        if (mViewWidth < 2) {
            mViewWidth = mListView.getWidth();
        }

        switch (motionEvent.getActionMasked()) {
            case MotionEvent.ACTION_DOWN: {
                if (mPaused) {
                    return false;
                }

                // A row left over from an earlier gesture that is not mid-swipe is snapped back
                // before the new hit test.
                if (!mSwiping && mDownView != null) {
                    resetView();
                }

                Rect childRect = new Rect();

                int childCount = mListView.getChildCount();
                int[] listViewCoordinates = new int[2];
                mListView.getLocationOnScreen(listViewCoordinates);
                // Raw screen coordinates minus the list's screen origin give list-relative
                // coordinates, the same space getHitRect uses for children; for example, raw y 500
                // with the list at 320 gives y 180.
                int x = (int) motionEvent.getRawX() - listViewCoordinates[0];
                int y = (int) motionEvent.getRawY() - listViewCoordinates[1];
                View child;

                int firstElementOffset = 0, childPos = 0;

                for (int i = 0; i < childCount; i++) {
                    childPos = i;

                    child = mListView.getChildAt(i);

                    child.getHitRect(childRect);

                    if (i == 0) {
                        // y - firstElementOffset then equals the first visible child's top; for
                        // example, y 180 and a top of -20 give an offset of 200 and a yOffset of
                        // -20.
                        firstElementOffset = y - childRect.top;
                    }

                    if (childRect.contains(x, y)) {
                        mDownView = child.findViewById(mViewId);
                        mChildPosition = mAdapter.getChildPositionForView(child);
                        mGroupPosition = mAdapter.getGroupPositionForView(child);
                        break;
                    }
                }

                // Returning false leaves the event to the list's own handling.
                if (mChildPosition == -1 || mGroupPosition == -1) {
                    isDeleteRevealed = false;
                    return false;
                }

                if (mDownView != null) {
                    mDownX = motionEvent.getRawX();
                    mDownY = motionEvent.getRawY();
                    // The tracker is only obtained for a row that can swipe in at least one
                    // direction; ACTION_MOVE and ACTION_UP do nothing without it, so such a row
                    // never slides.
                    if (mCallbacks.canSwipeLeft(mChildPosition) || mCallbacks.canSwipeRight(mChildPosition)) {
                        mVelocityTracker = VelocityTracker.obtain();
                        mVelocityTracker.addMovement(motionEvent);
                    }
                    // childPos is the index among visible children, not the adapter position. Row
                    // bounds are later read from the visible child at that index.
                    revealDeleteButton(childPos, x, y, y - firstElementOffset);
                }

                // Returns false so the list still receives the down event for its own press and
                // scroll handling.
                return false;
            }

            case MotionEvent.ACTION_UP: {
                boolean wasSwiping = mSwiping;
                mSwiping = false;
                if (mVelocityTracker != null) {
                    float deltaX = motionEvent.getRawX() - mDownX;
                    mVelocityTracker.addMovement(motionEvent);
                    mVelocityTracker.computeCurrentVelocity(1000);
                    // With swipeDistance 120, a drag of -150 during a swipe fires onSwipeLeft once
                    // canExecuteAfterSwipe agrees; onSwipeCallback then resets the row.
                    if (wasSwiping && Math.abs(deltaX) > swipeDistance && mChildPosition != -1 && mCallbacks.canExecuteAfterSwipe()) {
                        onSwipeCallback();
                    }
                    // With slop 16, a left drag of -100 gives a magnitude of 84, which is under
                    // 120, so the row snaps back. A drag of -150 gives 134, so the row stays open.
                    // After a tap on the remove view, the value is 0 - 120, whose magnitude of 120
                    // is not below 120, so the opened row is kept.
                    if (Math.abs(deltaX - mSwipingSlop) < swipeDistance) {
                        resetView();
                    } else if (wasSwiping) {
                        isDeleteRevealed = true;
                    }
                }
                break;
            }

            // Clears the gesture and restores the click listener only when a tracker exists; the
            // row animates back only if it was mid-swipe.
            case MotionEvent.ACTION_CANCEL: {
                if (mVelocityTracker != null) {
                    if (mDownView != null && mSwiping) {
                        // cancel
                        mDownView.animate()
                                .translationX(0)
                                .alpha(1)
                                .setDuration(mAnimationTime)
                                .setListener(null);
                    }
                    mVelocityTracker.recycle();
                    mVelocityTracker = null;
                    mDownX = 0;
                    mDownY = 0;
                    mDownView = null;
                    mChildPosition = ListView.INVALID_POSITION;
                    mSwiping = false;
                    mListView.setOnItemClickListener(mListItemClickListener);
                }
                break;
            }

            case MotionEvent.ACTION_MOVE: {
                if (mVelocityTracker == null || mPaused) {
                    break;
                }

                mVelocityTracker.addMovement(motionEvent);

                float deltaX = motionEvent.getRawX() - mDownX;
                float deltaY = motionEvent.getRawY() - mDownY;

                // deltaX is clamped to plus or minus swipeDistance; for example, 200 becomes 120,
                // so the row never slides past that distance.
                if (deltaX > 0) {
                    mSwipeAction = SwipeAction.SWIPE_RIGHT;

                    // limit swiping system
                    if (deltaX > swipeDistance) {
                        deltaX = swipeDistance;
                    }
                } else {
                    mSwipeAction = SwipeAction.SWIPE_LEFT;

                    // limit swiping system
                    if (deltaX < -swipeDistance) {
                        deltaX = -swipeDistance;
                    }
                }

                // Each direction is checked per row here.
                if ((mSwipeAction == SwipeAction.SWIPE_RIGHT && !mCallbacks.canSwipeRight(mChildPosition))
                        || (mSwipeAction == SwipeAction.SWIPE_LEFT && !mCallbacks.canSwipeLeft(mChildPosition))) {
                    return false;
                }

                // A swipe starts when horizontal movement exceeds slop and vertical movement is
                // under half of it; with slop 16 and dx 40, dy 15 qualifies but dy 25 does not.
                // Once set, mSwiping stays true for the rest of the gesture.
                if (Math.abs(deltaX) > slop && Math.abs(deltaY) < Math.abs(deltaX) / 2) {
                    mSwiping = true;
                    mSwipingSlop = (deltaX > 0 ? slop : -slop);
                    // Asks the list's parents not to intercept the remaining events of this
                    // gesture.
                    mListView.requestDisallowInterceptTouchEvent(true);

                    // Cancel ListView's touch (un-highlighting the item)
                    MotionEvent cancelEvent = MotionEvent.obtain(motionEvent);
                    cancelEvent.setAction(MotionEvent.ACTION_CANCEL |
                            (motionEvent.getActionIndex()
                                    << MotionEvent.ACTION_POINTER_INDEX_SHIFT));
                    mListView.onTouchEvent(cancelEvent);
                    cancelEvent.recycle();
                }

                if (mSwiping) {
                    // Offsetting by mSwipingSlop makes the row start from 0 at the point where the
                    // swipe was detected; returning true consumes the move so the list does not
                    // scroll.
                    mDownView.setTranslationX(deltaX - mSwipingSlop);
                    return true;
                }
                break;
            }
        }
        return false;
    }

    /**
     * Throws a RuntimeException unless mDownView's parent is a RelativeLayout. A touch on the
     * remove view slides the row left by the delete icon's width, marks it open and detaches item
     * clicks. Any other touch is passed on to deleteRow.
     */
    private void revealDeleteButton(int childPosition, int x, int y, int yOffset) {
        if (mRemoveViewId == 0)
            return;

        Rect deleteRect = new Rect();
        View deleteView = mDownView.findViewById(mRemoveViewId);

        deleteView.getHitRect(deleteRect);

        RelativeLayout layout;
        try {
            layout = (RelativeLayout) mDownView.getParent();
        } catch (ClassCastException e) {
            throw new RuntimeException("Parent for swipe view must be RelativeLayout");
        }

        View deleteIcon = layout.findViewById(mDeleteViewId);
        swipeDistance = deleteIcon.getWidth();

        // This shifts the remove view's rect into list coordinates. For example, a row top of 170
        // and rect top 10 give 170 + 10 = 180.
        deleteRect.top = mListView.getChildAt(childPosition).getTop() + deleteRect.top;
        deleteRect.bottom = mListView.getChildAt(childPosition).getTop() + deleteRect.bottom;

        if (deleteRect.contains(x, y)) {
            // remove item click action
            mListView.setOnItemClickListener(null);

            // Ties the slop to the open offset, so the release check in onTouch keeps the row open
            // after this tap.
            mSwipingSlop = swipeDistance;
            autoSwipe(swipeDistance, true);
            isDeleteRevealed = true;
            deleteRowY = y;
        } else {
            deleteRow(childPosition, x, y, yOffset);
        }
    }

    /**
     * Returns at once when deleteViewId is 0; otherwise mDeleteCallback must be non-null. onDelete
     * fires only for an open row, when both this touch and deleteRowY fall inside the delete
     * icon's rect shifted to list coordinates. Any other touch closes the row and restores item
     * clicks.
     */
    private void deleteRow(int childPosition, int x, int y, int yOffset) {
        if (mDeleteViewId == 0)
            return;

        Rect deleteRect = new Rect();

        // Child relative layout with delete view
        RelativeLayout layout;
        try {
            layout = (RelativeLayout) mDownView.getParent();
        } catch (ClassCastException e) {
            throw new RuntimeException("Parent for swipe view must be RelativeLayout");
        }

        View deleteView = layout.findViewById(mDeleteViewId);
        deleteView.getHitRect(deleteRect);

        deleteRect.top = mListView.getChildAt(childPosition).getTop() + deleteRect.top;
        deleteRect.bottom = mListView.getChildAt(childPosition).getTop() + deleteRect.bottom;

        if (deleteRect.contains(x, y) && deleteRect.contains(x, deleteRowY) && isDeleteRevealed) {
            // State is cleared before the callback so the next gesture starts closed.
            isDeleteRevealed = false;
            mSwipingSlop = 0;
            deleteRowY = 0;
            mDeleteCallback.onDelete(mGroupPosition, mChildPosition);
        } else {
            isDeleteRevealed = false;
            resetView();
            mListView.setOnItemClickListener(mListItemClickListener);
        }
    }


    /**
     * Requires mDownView to be non-null; toLeft animates to -dX and otherwise to +dX.
     */
    public void autoSwipe(float dX, boolean toLeft) {
        if (toLeft) {
            mDownView.animate()
                    .translationX(-dX)
                    .alpha(1)
                    .setDuration(mAnimationTime)
                    .setListener(null);
        } else {
            mDownView.animate()
                    .translationX(dX)
                    .alpha(1)
                    .setDuration(mAnimationTime)
                    .setListener(null);
        }
    }


    /**
     * mSwipeAction is only set in ACTION_MOVE, which has always run when wasSwiping is true, so
     * the switch has a direction to act on.
     */
    private void onSwipeCallback() {
        switch (mSwipeAction) {
            case SWIPE_LEFT:
                mCallbacks.onSwipeLeft(mGroupPosition, mChildPosition);
                break;
            case SWIPE_RIGHT:
                mCallbacks.onSwipeRight(mGroupPosition, mChildPosition);
                break;
        }
        resetView();
    }


    /**
     * Clears every per-gesture field so the next down event starts fresh. Item clicks are restored
     * only when no row is marked open, so a reset while a row is open keeps them detached.
     */
    public void resetView() {

        if (mDownView == null) {
            return;
        }

        mDownView.animate()
                .translationX(0)
                .alpha(1)
                .setDuration(mAnimationTime)
                .setListener(null);
        mVelocityTracker = null;
        mDownX = 0;
        mDownY = 0;
        mDownView = null;
        mChildPosition = ListView.INVALID_POSITION;
        mGroupPosition = ListView.INVALID_POSITION;
        mSwiping = false;

        if (isDeleteRevealed == false) {
            mListView.setOnItemClickListener(mListItemClickListener);
        }
    }
}
