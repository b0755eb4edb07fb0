package com.miterix.launcherfree;

import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import java.util.ArrayList;

/**
 * Runs one drag at a time: the drag layer hands it the touch events, it moves the drag view, tells
 * the listener and the drop target under the finger, turns the page when the finger rests at the
 * left or right edge of the move target, and delivers the drop.
 */
public class DragController {
	public static final int DRAG_ACTION_MOVE = 0;
	public static final int DRAG_ACTION_COPY = 1;

	// Width of the left and right edge zones in dp, and how long a finger must rest there
	private static final int SCROLL_ZONE = 20;
	private static final int SCROLL_DELAY = 600;

	public interface DragListener {
		public void onDragStart(DragSource source, Object info, int dragAction);

		public void onDragMove(DragView view, int x, int y);

		public void onDragEnd();
	}

	/**
	 * Turns the page while a drag rests at an edge.
	 */
	public interface DragScroller {
		public void scrollLeft();

		public void scrollRight();
	}

	private Launcher mLauncher;
	private View mScrollView;
	private View mMoveTarget;
	private DragScroller mDragScroller;
	private DragListener mListener;
	private ArrayList<DropTarget> mDropTargets = new ArrayList<DropTarget>();

	private boolean mDragging;
	private View mOriginator;
	private DragSource mDragSource;
	private Object mDragInfo;
	private int mDragAction;
	private DragView mDragView;
	private DropTarget mLastDropTarget;
	private int mTouchOffsetX;
	private int mTouchOffsetY;
	// Last down position, in the scroll view's coordinates
	private int mMotionDownX;
	private int mMotionDownY;
	private int mScrollDirection;
	private int[] mCoords = new int[2];

	private Runnable mScrollRunnable = new Runnable() {
		public void run() {
			if (mScrollDirection < 0)
				mDragScroller.scrollLeft();
			else if (mScrollDirection > 0)
				mDragScroller.scrollRight();
		}
	};

	public DragController(Launcher launcher) {
		mLauncher = launcher;
	}

	/**
	 * The view the drag layer is: touch coordinates and the drag view are relative to it.
	 */
	public void setScrollView(View v) {
		mScrollView = v;
	}

	public void setDragScroller(DragScroller scroller) {
		mDragScroller = scroller;
	}

	/**
	 * The view whose left and right edges turn the page, and whose coordinates the listener gets.
	 */
	public void setMoveTarget(View v) {
		mMoveTarget = v;
	}

	public void setDragListener(DragListener l) {
		mListener = l;
	}

	public void addDropTarget(DropTarget target) {
		if (!mDropTargets.contains(target))
			mDropTargets.add(target);
	}

	/**
	 * @return The view the running or last drag started from
	 */
	public View getOriginator() {
		return mOriginator;
	}

	public void startDrag(View v, DragSource source, Object dragInfo, int dragAction) {
		mOriginator = v;
		mDragSource = source;
		mDragInfo = dragInfo;
		mDragAction = dragAction;
		mDragging = true;

		locate(v, mCoords);
		mTouchOffsetX = mMotionDownX - mCoords[0];
		mTouchOffsetY = mMotionDownY - mCoords[1];
		mDragView = new DragView(mLauncher, v, mTouchOffsetX, mTouchOffsetY);
		mDragView.show((FrameLayout) mScrollView, mMotionDownX, mMotionDownY);

		DropZone dropZone = (DropZone) mLauncher.findViewById(R.id.droparea);
		dropZone.setActive(false);
		dropZone.setVisibility(View.VISIBLE);

		if (mListener != null)
			mListener.onDragStart(source, dragInfo, dragAction);
	}

	public void cancelDrag() {
		endDrag(null, false);
	}

	/**
	 * While a drag runs, every event is taken, the one intercepted included.
	 */
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (ev.getAction() == MotionEvent.ACTION_DOWN) {
			mMotionDownX = (int) ev.getX();
			mMotionDownY = (int) ev.getY();
		}
		return onTouchEvent(ev);
	}

	public boolean onTouchEvent(MotionEvent ev) {
		if (!mDragging)
			return false;
		int x = (int) ev.getX();
		int y = (int) ev.getY();
		switch (ev.getAction()) {
			case MotionEvent.ACTION_MOVE:
				handleMove(x, y);
				break;
			case MotionEvent.ACTION_UP:
				handleMove(x, y);
				drop(x, y);
				break;
			case MotionEvent.ACTION_CANCEL:
				cancelDrag();
				break;
		}
		return true;
	}

	private void handleMove(int x, int y) {
		mDragView.move(x, y);

		DropTarget target = findDropTarget(x, y);
		if (target != mLastDropTarget && mLastDropTarget != null)
			mLastDropTarget.onDragExit(mDragSource, mCoords[0], mCoords[1], mTouchOffsetX, mTouchOffsetY, mDragView, mDragInfo, mDragAction);
		if (target != null) {
			if (target != mLastDropTarget)
				target.onDragEnter(mDragSource, mCoords[0], mCoords[1], mTouchOffsetX, mTouchOffsetY, mDragView, mDragInfo, mDragAction);
			target.onDragOver(mDragSource, mCoords[0], mCoords[1], mTouchOffsetX, mTouchOffsetY, mDragView, mDragInfo, mDragAction);
		}
		mLastDropTarget = target;

		locate(mMoveTarget, mCoords);
		int moveX = x - mCoords[0];
		if (mListener != null)
			mListener.onDragMove(mDragView, moveX, y - mCoords[1]);

		int zone = (int) (SCROLL_ZONE * mLauncher.getResources().getDisplayMetrics().density);
		int direction = 0;
		if (moveX < zone)
			direction = -1;
		else if (moveX >= mMoveTarget.getWidth() - zone)
			direction = 1;
		if (direction != mScrollDirection) {
			mScrollDirection = direction;
			mScrollView.removeCallbacks(mScrollRunnable);
			if (direction != 0)
				mScrollView.postDelayed(mScrollRunnable, SCROLL_DELAY);
		}
	}

	/**
	 * Hands the drop to the shown target under the finger, when it accepts it.
	 */
	private void drop(int x, int y) {
		DropTarget target = findDropTarget(x, y);
		boolean accepted = false;
		if (target != null && target.acceptDrop(mDragSource, mCoords[0], mCoords[1], mTouchOffsetX, mTouchOffsetY, mDragView, mDragInfo, mDragAction)) {
			target.onDrop(mDragSource, mCoords[0], mCoords[1], mTouchOffsetX, mTouchOffsetY, mDragView, mDragInfo, mDragAction);
			accepted = true;
		}
		endDrag((View) target, accepted);
	}

	private void endDrag(View target, boolean success) {
		// A target may cancel the drag while it handles the drop, so this runs only once
		if (!mDragging)
			return;
		mDragging = false;
		mScrollDirection = 0;
		mScrollView.removeCallbacks(mScrollRunnable);
		mDragView.remove();
		mLastDropTarget = null;
		((DropZone) mLauncher.findViewById(R.id.droparea)).hide();
		mDragSource.onDropCompleted(target, success);
		if (mListener != null)
			mListener.onDragEnd();
	}

	/**
	 * Finds the shown drop target under a point of the scroll view, and leaves the point in that
	 * target's coordinates in mCoords.
	 */
	private DropTarget findDropTarget(int x, int y) {
		for (int i = mDropTargets.size() - 1; i >= 0; i--) {
			DropTarget target = mDropTargets.get(i);
			View v = (View) target;
			if (!v.isShown())
				continue;
			locate(v, mCoords);
			int tx = x - mCoords[0];
			int ty = y - mCoords[1];
			if (tx >= 0 && ty >= 0 && tx < v.getWidth() && ty < v.getHeight()) {
				mCoords[0] = tx;
				mCoords[1] = ty;
				return target;
			}
		}
		return null;
	}

	/**
	 * The position of a view's top left corner in the scroll view's coordinates.
	 */
	private void locate(View v, int[] out) {
		int[] layer = new int[2];
		mScrollView.getLocationOnScreen(layer);
		v.getLocationOnScreen(out);
		out[0] -= layer[0];
		out[1] -= layer[1];
	}
}
