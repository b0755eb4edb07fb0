package com.miterix.launcherfree;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Starts the Launcher, installs apps, touches the screen and reads LauncherProvider for the tests.
 */
class LauncherTestSupport {
	private long mDownTime;

	static Context context() {
		return RuntimeEnvironment.getApplication();
	}

	/**
	 * Installs an app with one launcher activity, named pkg + ".Main".
	 */
	static void install(String pkg, String label, int flags) {
		PackageManager pm = context().getPackageManager();
		ApplicationInfo ai = new ApplicationInfo();
		ai.packageName = pkg;
		ai.nonLocalizedLabel = label;
		ai.flags = flags;
		ActivityInfo act = new ActivityInfo();
		act.packageName = pkg;
		act.name = pkg + ".Main";
		act.applicationInfo = ai;
		act.exported = true;
		PackageInfo pi = new PackageInfo();
		pi.packageName = pkg;
		pi.applicationInfo = ai;
		shadowOf(pm).installPackage(pi);
		shadowOf(pm).addOrUpdateActivity(act);
		IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
		filter.addCategory(Intent.CATEGORY_LAUNCHER);
		shadowOf(pm).addIntentFilterForActivity(new ComponentName(pkg, act.name), filter);
	}

	static ActivityController<Launcher> start() {
		ActivityController<Launcher> controller = Robolectric.buildActivity(Launcher.class).setup();
		idleFor(100);
		return controller;
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	static void idleFor(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	/**
	 * Runs the main looper until the background work makes the condition true, and lets the next
	 * layout pass place what that work added.
	 */
	static void waitFor(Callable<Boolean> condition) throws Exception {
		for (int i = 0; i < 500; i++) {
			idle();
			if (condition.call()) {
				idleFor(100);
				return;
			}
			Thread.sleep(10);
		}
		assertTrue("timed out", condition.call());
	}

	static Uri insertRow(String type, String pkg, int workspace, int x, int y, int parent) {
		ContentValues values = new ContentValues();
		values.put("object_type", type);
		values.put("object_packagename", pkg);
		values.put("object_workspace", workspace);
		values.put("object_location_x", x);
		values.put("object_location_y", y);
		values.put("_object_parent_id", parent);
		return context().getContentResolver().insert(LauncherProvider.WORKSPACE_URI, values);
	}

	/**
	 * Every row as "type package workspace x y parent label", in id order.
	 */
	static List<String> rows() {
		Cursor c = context().getContentResolver().query(LauncherProvider.WORKSPACE_URI, null, null, null, "_object_id");
		List<String> rows = new ArrayList<String>();
		while (c.moveToNext())
			rows.add(c.getString(c.getColumnIndex("object_type")) + " " + c.getString(c.getColumnIndex("object_packagename")) + " "
					+ c.getInt(c.getColumnIndex("object_workspace")) + " " + c.getInt(c.getColumnIndex("object_location_x")) + " "
					+ c.getInt(c.getColumnIndex("object_location_y")) + " " + c.getInt(c.getColumnIndex("_object_parent_id")) + " "
					+ c.getString(c.getColumnIndex("object_label")));
		c.close();
		return rows;
	}

	/**
	 * Returns a flag set once the observers of the rows, as an open cursor is, are told to reload.
	 */
	static AtomicBoolean watchRows() {
		final AtomicBoolean changed = new AtomicBoolean();
		context().getContentResolver().registerContentObserver(LauncherProvider.WORKSPACE_URI, true, new ContentObserver(null) {
			@Override
			public void onChange(boolean selfChange) {
				changed.set(true);
			}
		});
		return changed;
	}

	/**
	 * The centre of a view, in window coordinates.
	 */
	static int[] center(View v) {
		int[] loc = new int[2];
		v.getLocationInWindow(loc);
		return new int[] { loc[0] + v.getWidth() / 2, loc[1] + v.getHeight() / 2 };
	}

	/**
	 * The centre of cell (x, y) of a home screen page, in window coordinates.
	 */
	static int[] cell(WorkspaceView page, int x, int y) {
		int[] loc = new int[2];
		page.getLocationInWindow(loc);
		return new int[] { loc[0] + page.getCellWidth() * x + page.getCellWidth() / 2, loc[1] + page.getCellHeight() * y + page.getCellHeight() / 2 };
	}

	void touch(Launcher launcher, int action, int[] p) {
		long now = SystemClock.uptimeMillis();
		if (action == MotionEvent.ACTION_DOWN)
			mDownTime = now;
		MotionEvent ev = MotionEvent.obtain(mDownTime, now, action, p[0], p[1], 0);
		launcher.getWindow().getDecorView().dispatchTouchEvent(ev);
		ev.recycle();
		idle();
	}

	void tap(Launcher launcher, View v) {
		int[] p = center(v);
		touch(launcher, MotionEvent.ACTION_DOWN, p);
		touch(launcher, MotionEvent.ACTION_UP, p);
		idleFor(ViewConfiguration.getPressedStateDuration() + ViewConfiguration.getTapTimeout());
	}

	void longPress(Launcher launcher, int[] p) {
		touch(launcher, MotionEvent.ACTION_DOWN, p);
		idleFor(ViewConfiguration.getLongPressTimeout() * 2);
	}

	/**
	 * Long-presses at one point, drags to the other and lets go there.
	 */
	void drag(Launcher launcher, int[] from, int[] to) {
		longPress(launcher, from);
		touch(launcher, MotionEvent.ACTION_MOVE, new int[] { (from[0] + to[0]) / 2, (from[1] + to[1]) / 2 });
		touch(launcher, MotionEvent.ACTION_MOVE, to);
		touch(launcher, MotionEvent.ACTION_UP, to);
	}
}
