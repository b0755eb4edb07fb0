/*
 * Drives the launcher's workspace through Robolectric, starting with rows inserted before start to
 * check that pages rebuild icons and folders at their cells. Touches and HOME intents check
 * paging, the overview, the default page, and closing panels with back and screen off. Package
 * broadcasts check removal from pages and folders and, after a rotation, that a new app is listed
 * once. page() fetches a pager page by index, and home() delivers ACTION_MAIN as a new intent to
 * the running activity and then idles.
 */
package com.miterix.launcherfree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class WorkspaceTest {
	private LauncherTestSupport mTouch = new LauncherTestSupport();

	private static WorkspaceView page(Launcher launcher, int i) {
		return ((WorkspaceViewPager) launcher.findViewById(R.id.workspace)).getWorkspaces().get(i);
	}

	private static void home(ActivityController<Launcher> controller) {
		controller.newIntent(new Intent(Intent.ACTION_MAIN));
		LauncherTestSupport.idle();
	}

	@Test
	public void pagesLoadTheirSavedIconsAndFolders() {
		LauncherTestSupport.install("com.example.alpha", "Alpha", 0);
		// Arguments after the package are page, column, row and folder id; here that is page 0,
		// column 3, row 2, outside any folder.
		LauncherTestSupport.insertRow("application", "com.example.alpha", 0, 3, 2, -1);
		// The folder's id is the last path segment of its insert URI, and the folder item refers
		// to it with -1 cells because it lives inside the folder.
		Uri folder = LauncherTestSupport.insertRow("folder", null, 2, 0, 1, -1);
		LauncherTestSupport.insertRow("folderitem", "com.example.alpha", 2, -1, -1, Integer.parseInt(folder.getLastPathSegment()));
		Launcher launcher = LauncherTestSupport.start().get();

		WorkspaceView first = page(launcher, 0);
		assertEquals(1, first.getChildCount());
		assertTrue(first.getChildAt(0) instanceof IconTextView);
		// Cells turn into pixels as column times cell width and row times cell height: 3 and 2
		// here.
		assertEquals(3 * first.getCellWidth(), first.getChildAt(0).getLeft());
		assertEquals(2 * first.getCellHeight(), first.getChildAt(0).getTop());
		assertEquals(0, page(launcher, 1).getChildCount());
		FolderIconView loaded = (FolderIconView) page(launcher, 2).getChildAt(0);
		assertEquals(1, loaded.getItems().size());
		// The folder sits at column 0, row 1, so its top equals one cell height.
		assertEquals(page(launcher, 2).getCellHeight(), loaded.getTop());
	}

	@Test
	public void swipeLeftShowsTheNextPageAndMovesTheIndicatorAndWallpaper() {
		Launcher launcher = LauncherTestSupport.start().get();
		View pager = launcher.findViewById(R.id.workspace);
		int[] p = LauncherTestSupport.center(pager);
		// Ten moves of 20 px carry the finger 200 px left of centre before lifting, enough to page
		// from index 1 to index 2.
		mTouch.touch(launcher, MotionEvent.ACTION_DOWN, p);
		for (int i = 1; i <= 10; i++)
			mTouch.touch(launcher, MotionEvent.ACTION_MOVE, new int[] { p[0] - i * 20, p[1] });
		mTouch.touch(launcher, MotionEvent.ACTION_UP, new int[] { p[0] - 200, p[1] });

		assertEquals(2, ((WorkspaceViewPager) pager).getCurrentScreen());
		assertEquals("Page 3 of 3", launcher.findViewById(R.id.page_indicator).getContentDescription());
		// The shadow records the x offset the launcher sets; on the last of three pages it reaches
		// 1.
		assertEquals(1f, WallpaperManagerShadow.sOffsetX, 0);
	}

	@Test
	public void homeTogglesTheOverviewAndATappedPageIsShownWithTheHotseat() {
		ActivityController<Launcher> controller = LauncherTestSupport.start();
		Launcher launcher = controller.get();
		View overview = launcher.findViewById(R.id.workspaceoverview);
		// The first HOME on a page opens the overview and hides the hotseat, and the second HOME
		// closes the overview again.
		home(controller);
		assertEquals(View.VISIBLE, overview.getVisibility());
		assertEquals(View.GONE, launcher.findViewById(R.id.hotseatbar).getVisibility());
		home(controller);
		assertEquals(View.GONE, overview.getVisibility());
		assertEquals(View.VISIBLE, launcher.findViewById(R.id.workspace).getVisibility());

		home(controller);
		// The first child of the overview's first child is the first page's picture, so tapping it
		// returns to page 0 with the hotseat shown.
		View firstPicture = ((ViewGroup) ((ViewGroup) overview).getChildAt(0)).getChildAt(0);
		mTouch.tap(launcher, firstPicture);
		assertEquals(View.GONE, overview.getVisibility());
		assertEquals(View.VISIBLE, launcher.findViewById(R.id.hotseatbar).getVisibility());
		assertEquals(0, ((WorkspaceViewPager) launcher.findViewById(R.id.workspace)).getCurrentScreen());
	}

	@Test
	public void homeGoesToTheDefaultPageWhenSetSo() {
		// With home_action set to show_default, HOME jumps back to page 1 instead of opening the
		// overview; commit writes the preference before the launcher starts.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString("home_action", "show_default").commit();
		ActivityController<Launcher> controller = LauncherTestSupport.start();
		controller.get().setCurrentWorkspace(2);
		home(controller);
		assertEquals(1, ((WorkspaceViewPager) controller.get().findViewById(R.id.workspace)).getCurrentScreen());
		assertEquals(View.GONE, controller.get().findViewById(R.id.workspaceoverview).getVisibility());
	}

	@Test
	public void backAndScreenOffCloseTheOverviewTheFolderAndTheDrawer() {
		LauncherTestSupport.install("com.example.alpha", "Alpha", 0);
		LauncherTestSupport.install("com.example.beta", "Beta", 0);
		Uri folder = LauncherTestSupport.insertRow("folder", null, 1, 0, 0, -1);
		LauncherTestSupport.insertRow("folderitem", "com.example.alpha", 1, -1, -1, Integer.parseInt(folder.getLastPathSegment()));
		ActivityController<Launcher> controller = LauncherTestSupport.start();
		Launcher launcher = controller.get();
		View overview = launcher.findViewById(R.id.workspaceoverview);
		View folderView = launcher.findViewById(R.id.folderview);
		View drawer = launcher.findViewById(R.id.allapps);

		home(controller);
		launcher.onBackPressed();
		assertEquals(View.GONE, overview.getVisibility());
		// The folder row is the only child at page 1, cell 0,0, so tapping it opens the folder
		// view.
		mTouch.tap(launcher, launcher.getCurrentWorkspace().getChildAt(0));
		assertEquals(View.VISIBLE, folderView.getVisibility());
		launcher.onBackPressed();
		assertEquals(View.GONE, folderView.getVisibility());
		mTouch.tap(launcher, launcher.findViewById(R.id.btn_allapps));
		assertEquals(View.VISIBLE, drawer.getVisibility());
		launcher.onBackPressed();
		// The drawer is checked only after a second of idling, since it is not yet hidden right
		// after back.
		LauncherTestSupport.idleFor(1000);
		assertEquals(View.GONE, drawer.getVisibility());

		// The overview is opened and then the drawer over it, so the single screen-off broadcast
		// must close both and leave the workspace visible.
		home(controller);
		mTouch.tap(launcher, launcher.findViewById(R.id.btn_allapps));
		launcher.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
		LauncherTestSupport.idleFor(1000);
		assertEquals(View.GONE, overview.getVisibility());
		assertEquals(View.GONE, drawer.getVisibility());
		assertEquals(View.VISIBLE, launcher.findViewById(R.id.workspace).getVisibility());
	}

	@Test
	public void removedPackageLeavesEveryPageAndFolder() throws Exception {
		LauncherTestSupport.install("com.example.alpha", "Alpha", 0);
		LauncherTestSupport.install("com.example.beta", "Beta", 0);
		LauncherTestSupport.insertRow("application", "com.example.alpha", 0, 0, 0, -1);
		Uri folder = LauncherTestSupport.insertRow("folder", null, 2, 1, 1, -1);
		int folderId = Integer.parseInt(folder.getLastPathSegment());
		LauncherTestSupport.insertRow("folderitem", "com.example.alpha", 2, -1, -1, folderId);
		LauncherTestSupport.insertRow("folderitem", "com.example.beta", 2, -1, -1, folderId);
		Launcher launcher = LauncherTestSupport.start().get();
		// Waits for the apps pager to fill, so the app list has loaded before the package goes
		// away.
		LauncherTestSupport.waitFor(() -> ((android.support.v4.view.ViewPager) launcher.findViewById(R.id.apps_pager)).getChildCount() > 0);

		// The package is removed from the package manager before the broadcast is sent, so any
		// lookup made while handling it no longer finds alpha.
		shadowOf(launcher.getPackageManager()).removePackage("com.example.alpha");
		launcher.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:com.example.alpha")));
		LauncherTestSupport.idle();

		// Alpha's page row and its folder item are both gone, while the folder and beta's item
		// stay.
		assertEquals(Arrays.asList("folder null 2 1 1 -1 null", "folderitem com.example.beta 2 -1 -1 " + folderId + " null"), LauncherTestSupport.rows());
		assertEquals(0, page(launcher, 0).getChildCount());
		assertEquals(1, ((FolderIconView) page(launcher, 2).getChildAt(0)).getItems().size());
	}

	@Test
	public void rotationLaysThePagesOutAtTheNewCellSize() throws Exception {
		LauncherTestSupport.install("com.example.alpha", "Alpha", 0);
		LauncherTestSupport.insertRow("application", "com.example.alpha", 1, 2, 3, -1);
		ActivityController<Launcher> controller = LauncherTestSupport.start();
		int portraitWidth = controller.get().getCurrentWorkspace().getCellWidth();

		// "+land" adds landscape to the current qualifiers, and the workspace is fetched again
		// from the controller after the change.
		RuntimeEnvironment.setQualifiers("+land");
		Configuration config = RuntimeEnvironment.getApplication().getResources().getConfiguration();
		controller.configurationChange(config);
		LauncherTestSupport.idle();

		WorkspaceView home = controller.get().getCurrentWorkspace();
		// Cells widen in landscape, and the same saved row still lands at column 2, row 3 in the
		// new cell sizes.
		assertTrue(home.getCellWidth() > portraitWidth);
		assertEquals(1, home.getChildCount());
		assertEquals(2 * home.getCellWidth(), home.getChildAt(0).getLeft());
		assertEquals(3 * home.getCellHeight(), home.getChildAt(0).getTop());

		// The receivers are registered once for the new layout, so an installed app shows once
		final android.support.v4.view.ViewPager apps = (android.support.v4.view.ViewPager) controller.get().findViewById(R.id.apps_pager);
		LauncherTestSupport.waitFor(() -> apps.getChildCount() > 0);
		LauncherTestSupport.install("com.example.beta", "Beta", 0);
		controller.get().sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.beta")));
		LauncherTestSupport.idle();
		// Three items on the first apps page show that Beta was added once and not once for each
		// registration.
		assertEquals(3, ((GridItemView) apps.getChildAt(0)).getItems().size());
	}
}
