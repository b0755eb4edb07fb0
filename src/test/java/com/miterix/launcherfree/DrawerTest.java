/*
 * Robolectric tests of the app drawer, its tab row and popup menu, the options menu, package
 * broadcasts, the label comparator's cache and the hotseat buttons. They start the Launcher, tap
 * views through LauncherTestSupport and then check view visibility, pager adapter counts and the
 * intents that Robolectric records as started. The drawer pages are built by background work, so
 * tests that read them first wait through appsPager. Tabs are reached by index: child 0 is the
 * apps tab, child 1 the widgets tab and child 2 opens the popup menu.
 */
package com.miterix.launcherfree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.provider.Settings;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DrawerTest {
	/**
	 * Shares one down time across the events of each gesture, so taps must go through this
	 * instance.
	 */
	private LauncherTestSupport mTouch = new LauncherTestSupport();

	/**
	 * Returns the apps pager only after its pages exist, since they are filled in the background.
	 */
	private static ViewPager appsPager(Launcher launcher) throws Exception {
		final ViewPager apps = (ViewPager) launcher.findViewById(R.id.apps_pager);
		LauncherTestSupport.waitFor(() -> apps.getChildCount() > 0);
		return apps;
	}

	/**
	 * Finds the page currently in view as the child whose left edge equals the pager's scroll
	 * offset, e.g. the page at left 0 when scrollX is 0; returns null if none lines up.
	 */
	private static GridItemView shownPage(ViewPager pager) {
		for (int i = 0; i < pager.getChildCount(); i++)
			if (pager.getChildAt(i).getLeft() == pager.getScrollX())
				return (GridItemView) pager.getChildAt(i);
		return null;
	}

	/**
	 * Collects the labels of a page's items in the order the page holds them.
	 */
	private static List<String> labels(GridItemView page) {
		List<String> labels = new ArrayList<String>();
		for (GridItem item : page.getItems())
			labels.add(item.getLabel().toString());
		return labels;
	}

	@Test
	public void allAppsButtonOpensTheAppsTabSortedInPagesOfSixteen() throws Exception {
		// Installing from 17 down to 1 means a sorted drawer cannot come from install order;
		// "%02d" makes "App 01" to "App 17" sort by number.
		for (int i = 17; i >= 1; i--)
			LauncherTestSupport.install("com.example.app" + i, String.format("App %02d", i), 0);
		Launcher launcher = LauncherTestSupport.start().get();
		ViewPager apps = appsPager(launcher);
		mTouch.tap(launcher, launcher.findViewById(R.id.btn_allapps));

		assertEquals(View.VISIBLE, launcher.findViewById(R.id.allapps).getVisibility());
		assertEquals(View.VISIBLE, apps.getVisibility());
		assertEquals(View.GONE, launcher.findViewById(R.id.widgets_pager).getVisibility());
		// The 17 apps plus the Launcher's own "Launcher" entry make 18 items, which take 2 pages
		// of 16.
		assertEquals(2, apps.getAdapter().getCount());
		GridItemView first = shownPage(apps);
		assertEquals(16, first.getItems().size());
		assertEquals("App 01", labels(first).get(0));
		assertEquals("App 16", labels(first).get(15));

		// Child 1 of the first page is "App 02", so its package com.example.app2 is started.
		mTouch.tap(launcher, first.getChildAt(1));
		assertEquals("com.example.app2", shadowOf(launcher).getNextStartedActivity().getComponent().getPackageName());
	}

	@Test
	public void tabsSwitchBetweenAppsAndWidgets() throws Exception {
		Launcher launcher = LauncherTestSupport.start().get();
		mTouch.tap(launcher, launcher.findViewById(R.id.btn_allapps));
		ViewGroup tabs = (ViewGroup) launcher.findViewById(R.id.apps_tabview);
		mTouch.tap(launcher, tabs.getChildAt(1));
		assertEquals(View.VISIBLE, launcher.findViewById(R.id.widgets_pager).getVisibility());
		assertEquals(View.GONE, launcher.findViewById(R.id.apps_pager).getVisibility());
		mTouch.tap(launcher, tabs.getChildAt(0));
		assertEquals(View.VISIBLE, launcher.findViewById(R.id.apps_pager).getVisibility());
	}

	@Test
	public void menuButtonOpensThePopupMenuWhoseItemsStartTheirIntents() {
		Launcher launcher = LauncherTestSupport.start().get();
		mTouch.tap(launcher, launcher.findViewById(R.id.btn_allapps));
		ViewGroup tabs = (ViewGroup) launcher.findViewById(R.id.apps_tabview);
		// One action per menu item in menu order; null marks the item checked by its
		// LauncherSettings component instead of an action.
		String[] expected = { Intent.ACTION_CHOOSER, Intent.ACTION_VIEW, Settings.ACTION_MANAGE_ALL_APPLICATIONS_SETTINGS,
				Settings.ACTION_SETTINGS, null };
		for (int item = 0; item < expected.length; item++) {
			// A click on an item closes the menu, so it is opened again on every pass.
			mTouch.tap(launcher, tabs.getChildAt(2));
			Dialog menu = ShadowDialog.getLatestDialog();
			assertTrue(menu.isShowing());
			// The menu's x is taken from the left edge of the screen
			assertEquals(Gravity.LEFT, menu.getWindow().getAttributes().gravity & Gravity.HORIZONTAL_GRAVITY_MASK);
			// Items and one-pixel dividers alternate
			ViewGroup items = (ViewGroup) menu.getWindow().getDecorView().findViewById(android.R.id.content);
			// The content view's first child holds the menu entries.
			items = (ViewGroup) items.getChildAt(0);
			// Nine children are 5 items with 4 dividers between them, which is why item i is read
			// at index i * 2.
			assertEquals(9, items.getChildCount());
			items.getChildAt(item * 2).performClick();
			LauncherTestSupport.idle();
			assertFalse(menu.isShowing());
			Intent started = shadowOf(launcher).getNextStartedActivity();
			if (expected[item] != null)
				assertEquals(expected[item], started.getAction());
			else
				assertEquals(LauncherSettings.class.getName(), started.getComponent().getClassName());
		}
	}

	@Test
	public void optionsMenuSetsTheWallpaperAndStaysClosedOverTheDrawerOrOverview() {
		org.robolectric.android.controller.ActivityController<Launcher> controller = LauncherTestSupport.start();
		Launcher launcher = controller.get();
		Menu menu = shadowOf(launcher).getOptionsMenu();
		assertTrue(launcher.onMenuOpened(Window.FEATURE_OPTIONS_PANEL, menu));
		assertTrue(shadowOf(launcher).clickMenuItem(R.id.set_wallpaper));
		// The started intent is a chooser whose EXTRA_INTENT carries the ACTION_SET_WALLPAPER
		// request.
		Intent chooser = shadowOf(launcher).getNextStartedActivity();
		assertEquals(Intent.ACTION_SET_WALLPAPER, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());

		mTouch.tap(launcher, launcher.findViewById(R.id.btn_allapps));
		// With the drawer open the options menu is refused.
		assertFalse(launcher.onMenuOpened(Window.FEATURE_OPTIONS_PANEL, menu));
		launcher.onBackPressed();
		// The second of idle time lets the drawer finish closing before the next intent arrives.
		LauncherTestSupport.idleFor(1000);
		controller.newIntent(new Intent(Intent.ACTION_MAIN));
		// After a new ACTION_MAIN intent on the home screen the options menu is refused again.
		assertFalse(launcher.onMenuOpened(Window.FEATURE_OPTIONS_PANEL, menu));
	}

	@Test
	public void installedAndRemovedPackagesChangeTheDrawerAtOnce() throws Exception {
		LauncherTestSupport.install("com.example.beta", "Beta", 0);
		Launcher launcher = LauncherTestSupport.start().get();
		ViewPager apps = appsPager(launcher);

		LauncherTestSupport.install("com.example.alpha", "Alpha", 0);
		// The broadcast is sent after the package exists in the package manager, and idle lets the
		// drawer rebuild.
		launcher.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.alpha")));
		LauncherTestSupport.idle();
		// Labels are sorted, and "Launcher" is the app under test listed beside the installed
		// ones.
		assertEquals(List.of("Alpha", "Beta", "Launcher"), labels(shownPage(apps)));

		// Beta is removed from the package manager before the broadcast so the rebuilt drawer no
		// longer finds it.
		shadowOf(launcher.getPackageManager()).removePackage("com.example.beta");
		launcher.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:com.example.beta")));
		LauncherTestSupport.idle();
		assertEquals(List.of("Alpha", "Launcher"), labels(shownPage(apps)));
	}

	@Test
	public void eachLabelSortKeepsItsOwnLabelCache() {
		LauncherTestSupport.install("com.example.beta", "Beta", 0);
		LauncherTestSupport.install("com.example.alpha", "Alpha", 0);
		PackageManager pm = LauncherTestSupport.context().getPackageManager();
		HashMap<Object, CharSequence> first = new HashMap<Object, CharSequence>();
		HashMap<Object, CharSequence> second = new HashMap<Object, CharSequence>();
		PackageModel.ShortcutAppNameComparator sort = new PackageModel.ShortcutAppNameComparator(pm, first);
		// Built only to show that a second comparator does not write to the first one's map.
		new PackageModel.ShortcutAppNameComparator(pm, second);
		List<ResolveInfo> apps = pm.queryIntentActivities(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), 0);
		Collections.sort(apps, sort);

		assertEquals("Alpha", apps.get(0).loadLabel(pm).toString());
		// Sorting filled the first map with one label per sorted app while the second map stayed
		// empty.
		assertEquals(apps.size(), first.size());
		assertTrue(second.isEmpty());
	}

	@Test
	public void hotseatButtonsStartTheirIntents() {
		Launcher launcher = LauncherTestSupport.start().get();
		// Each hotseat button starts its own intent, checked by action, data string or package
		// name.
		mTouch.tap(launcher, launcher.findViewById(R.id.btn_phone));
		assertEquals(Intent.ACTION_DIAL, shadowOf(launcher).getNextStartedActivity().getAction());
		mTouch.tap(launcher, launcher.findViewById(R.id.btn_contacts));
		assertEquals("content://contacts/people", shadowOf(launcher).getNextStartedActivity().getDataString());
		mTouch.tap(launcher, launcher.findViewById(R.id.btn_smsmms));
		assertEquals("com.android.mms", shadowOf(launcher).getNextStartedActivity().getComponent().getPackageName());
		mTouch.tap(launcher, launcher.findViewById(R.id.btn_browser));
		assertEquals("com.android.browser", shadowOf(launcher).getNextStartedActivity().getComponent().getPackageName());
	}
}
