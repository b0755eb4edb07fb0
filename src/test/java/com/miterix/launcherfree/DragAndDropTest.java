/*
 * Robolectric tests that drag icons with LauncherTestSupport gestures and then check both the
 * LauncherProvider rows and the home screen views. Each test installs fake packages, may seed
 * rows, starts the Launcher, and drags from a drawer or home cell to another home cell, to the
 * next page or onto the drop area. Rows are compared as "type package workspace x y parent label"
 * strings in id order. Some tests destroy the activity and start a new one to show that the stored
 * rows alone rebuild the same layout.
 */
package com.miterix.launcherfree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.pm.ApplicationInfo;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.atomic.AtomicBoolean;

@RunWith(RobolectricTestRunner.class)
public class DragAndDropTest {
	/**
	 * Keeps the down time of the last ACTION_DOWN, so every event of one gesture must go through
	 * this same instance.
	 */
	private LauncherTestSupport mTouch = new LauncherTestSupport();

	/**
	 * Opens the drawer once its pages are built and returns the first app's cell.
	 */
	private View openDrawerAtFirstApp(Launcher launcher) throws Exception {
		// The drawer pages are filled by background work, so without this wait getChildAt(0) below
		// could return null.
		final ViewPager apps = (ViewPager) launcher.findViewById(R.id.apps_pager);
		LauncherTestSupport.waitFor(() -> apps.getChildCount() > 0);
		mTouch.tap(launcher, launcher.findViewById(R.id.btn_allapps));
		// Assumes the pager's first child is the first page and that page's first child is the
		// first app in label order.
		return ((GridItemView) apps.getChildAt(0)).getChildAt(0);
	}

	/**
	 * Starts the Launcher with Alpha's icon in cell (1, 1) of the default page.
	 */
	private static Launcher startWithAlphaOnHome() {
		LauncherTestSupport.install("com.example.alpha", "Alpha", 0);
		// Arguments are type, package, workspace 1, x 1, y 1 and parent -1, which rows() prints as
		// "application com.example.alpha 1 1 1 -1 null".
		LauncherTestSupport.insertRow("application", "com.example.alpha", 1, 1, 1, -1);
		return LauncherTestSupport.start().get();
	}

	@Test
	public void drawerAppDroppedOnHomeCellStaysAfterRestart() throws Exception {
		LauncherTestSupport.install("com.example.alpha", "Alpha", 0);
		ActivityController<Launcher> controller = LauncherTestSupport.start();
		Launcher launcher = controller.get();
		View alpha = openDrawerAtFirstApp(launcher);
		WorkspaceView home = launcher.getCurrentWorkspace();
		// Drawer cell to home cell (2, 1); the expected row below shows that the page in view is
		// stored as workspace 1.
		mTouch.drag(launcher, LauncherTestSupport.center(alpha), LauncherTestSupport.cell(home, 2, 1));

		assertEquals(Arrays.asList("application com.example.alpha 1 2 1 -1 null"), LauncherTestSupport.rows());
		assertTrue(home.getChildAt(0) instanceof IconTextView);
		// The drop area is hidden again once the drop ends.
		assertEquals(View.GONE, launcher.findViewById(R.id.droparea).getVisibility());

		// A fresh activity keeps nothing in memory, so it can only place the icon from the
		// provider row.
		controller.pause().stop().destroy();
		home = LauncherTestSupport.start().get().getCurrentWorkspace();
		assertEquals(1, home.getChildCount());
		// Cell (2, 1) means left = 2 * cellWidth and top = 1 * cellHeight within the page.
		assertEquals(2 * home.getCellWidth(), home.getChildAt(0).getLeft());
		assertEquals(home.getCellHeight(), home.getChildAt(0).getTop());
	}

	@Test
	public void eachDrawerCopyKeepsItsOwnRowWhenOneIsMoved() throws Exception {
		LauncherTestSupport.install("com.example.atlas", "Atlas", 0);
		ActivityController<Launcher> controller = LauncherTestSupport.start();
		Launcher launcher = controller.get();
		WorkspaceView home = launcher.getCurrentWorkspace();
		// The drawer is reopened for each drag because a drop closes it.
		mTouch.drag(launcher, LauncherTestSupport.center(openDrawerAtFirstApp(launcher)), LauncherTestSupport.cell(home, 0, 0));
		mTouch.drag(launcher, LauncherTestSupport.center(openDrawerAtFirstApp(launcher)), LauncherTestSupport.cell(home, 2, 0));
		// Only the copy at (0, 0) moves, so only the first row changes to (3, 3) and the second
		// stays at (2, 0).
		mTouch.drag(launcher, LauncherTestSupport.cell(home, 0, 0), LauncherTestSupport.cell(home, 3, 3));
		// Lets queued provider work finish before the rows are read.
		LauncherTestSupport.idle();

		assertEquals(Arrays.asList("application com.example.atlas 1 3 3 -1 null", "application com.example.atlas 1 2 0 -1 null"),
				LauncherTestSupport.rows());
		controller.pause().stop().destroy();
		home = LauncherTestSupport.start().get().getCurrentWorkspace();
		// Children come back in row id order, so child 0 is the moved copy at (3, 3) and child 1
		// the one at (2, 0).
		assertEquals(2, home.getChildCount());
		assertEquals(3 * home.getCellWidth(), home.getChildAt(0).getLeft());
		assertEquals(3 * home.getCellHeight(), home.getChildAt(0).getTop());
		assertEquals(2 * home.getCellWidth(), home.getChildAt(1).getLeft());
		assertEquals(0, home.getChildAt(1).getTop());
	}

	@Test
	public void homeIconMovesToAnotherCell() {
		Launcher launcher = startWithAlphaOnHome();
		WorkspaceView home = launcher.getCurrentWorkspace();
		// Registered before the drag so the change notification of the move is caught.
		AtomicBoolean reloaded = LauncherTestSupport.watchRows();
		mTouch.drag(launcher, LauncherTestSupport.cell(home, 1, 1), LauncherTestSupport.cell(home, 3, 2));
		LauncherTestSupport.idle();

		assertEquals(Arrays.asList("application com.example.alpha 1 3 2 -1 null"), LauncherTestSupport.rows());
		// Shows that the provider notified its observers of the moved row.
		assertTrue(reloaded.get());
		assertEquals(3 * home.getCellWidth(), home.getChildAt(0).getLeft());
	}

	@Test
	public void homeIconDraggedToTheRightEdgeLandsOnTheNextPage() {
		Launcher launcher = startWithAlphaOnHome();
		WorkspaceView home = launcher.getCurrentWorkspace();
		// Two pixels inside the page's right edge, at the height of the centre of row 2.
		int[] edge = { home.getWidth() - 2, LauncherTestSupport.cell(home, 1, 2)[1] };
		mTouch.longPress(launcher, LauncherTestSupport.cell(home, 1, 1));
		mTouch.touch(launcher, MotionEvent.ACTION_MOVE, edge);
		// Holding the drag at the edge for a second gives the page switch time to run before the
		// icon is moved again.
		LauncherTestSupport.idleFor(1000);
		WorkspaceView next = launcher.getCurrentWorkspace();
		// A different WorkspaceView object means the pager has moved on to another page.
		assertTrue(next != home);
		mTouch.touch(launcher, MotionEvent.ACTION_MOVE, LauncherTestSupport.cell(next, 2, 2));
		mTouch.touch(launcher, MotionEvent.ACTION_UP, LauncherTestSupport.cell(next, 2, 2));

		// The icon is stored on workspace 2 at (2, 2) and disappears from the first page.
		assertEquals(Arrays.asList("application com.example.alpha 2 2 2 -1 null"), LauncherTestSupport.rows());
		assertEquals(0, home.getChildCount());
		assertTrue(next.getChildAt(0) instanceof IconTextView);
	}

	@Test
	public void homeIconDroppedOnTheDropZoneIsRemoved() {
		Launcher launcher = startWithAlphaOnHome();
		WorkspaceView home = launcher.getCurrentWorkspace();
		AtomicBoolean reloaded = LauncherTestSupport.watchRows();
		// The drop area is only laid out while a drag is in progress, so its centre is taken from
		// the same view the drag reveals.
		mTouch.drag(launcher, LauncherTestSupport.center(home.getChildAt(0)), LauncherTestSupport.center(launcher.findViewById(R.id.droparea)));
		LauncherTestSupport.idle();

		// Dropping on the drop area deletes the row rather than moving it.
		assertEquals(Collections.emptyList(), LauncherTestSupport.rows());
		assertTrue(reloaded.get());
		assertEquals(0, home.getChildCount());
	}

	@Test
	public void drawerAppOnTheDropZoneAsksToUninstallUnlessItIsASystemApp() throws Exception {
		LauncherTestSupport.install("com.example.alpha", "Alpha", 0);
		LauncherTestSupport.install("com.example.beta", "Beta", ApplicationInfo.FLAG_SYSTEM);
		Launcher launcher = LauncherTestSupport.start().get();
		View alpha = openDrawerAtFirstApp(launcher);
		// Beta sorts right after Alpha, so it sits in the next cell of the same drawer page.
		View beta = ((GridItemView) alpha.getParent()).getChildAt(1);
		View dropZone = launcher.findViewById(R.id.droparea);

		mTouch.drag(launcher, LauncherTestSupport.center(alpha), LauncherTestSupport.center(dropZone));
		// Alpha has no FLAG_SYSTEM, so the drop asks to uninstall; the positive button then starts
		// an activity for "package:com.example.alpha".
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(launcher.getString(R.string.uninstall_request), org.robolectric.Shadows.shadowOf(dialog).getMessage().toString());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		LauncherTestSupport.idle();
		assertEquals("package:com.example.alpha", org.robolectric.Shadows.shadowOf(launcher).getNextStartedActivity().getDataString());

		// The drawer closed after the first drop and must be opened again before Beta can be
		// dragged.
		mTouch.tap(launcher, launcher.findViewById(R.id.btn_allapps));
		mTouch.drag(launcher, LauncherTestSupport.center(beta), LauncherTestSupport.center(dropZone));
		dialog = ShadowAlertDialog.getLatestAlertDialog();
		// Beta carries FLAG_SYSTEM, so only the forbidden message is shown.
		assertEquals(launcher.getString(R.string.uninstall_message_forbidden), org.robolectric.Shadows.shadowOf(dialog).getMessage().toString());
		// Neither drop onto the drop area created a home screen row.
		assertEquals(Collections.emptyList(), LauncherTestSupport.rows());
		assertEquals(View.GONE, dropZone.getVisibility());
	}
}
