package com.miterix.launcherfree;

import android.appwidget.AppWidgetHostView;
import android.content.Context;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

/**
 * A placed widget. It watches the touches meant for the widget's own views too, so that a long
 * press anywhere on it reaches its OnLongClickListener, once a gesture.
 */
public class LauncherAppWidgetHostView extends AppWidgetHostView {
	private boolean mHasPerformedLongPress;

	private Runnable mCheckForLongPress = new Runnable() {
		public void run() {
			if (getParent() != null)
				performLongClick();
		}
	};

	public LauncherAppWidgetHostView(Context context) {
		super(context);
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {
			case MotionEvent.ACTION_DOWN:
				mHasPerformedLongPress = false;
				postDelayed(mCheckForLongPress, ViewConfiguration.getLongPressTimeout());
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				removeCallbacks(mCheckForLongPress);
				break;
		}
		return super.dispatchTouchEvent(ev);
	}

	@Override
	public boolean performLongClick() {
		if (mHasPerformedLongPress)
			return true;
		mHasPerformedLongPress = true;
		return super.performLongClick();
	}
}
