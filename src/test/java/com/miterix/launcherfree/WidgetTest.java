/*
 * Exercises app widgets end to end through Robolectric shadows, starting with fake providers
 * registered on the shadow AppWidgetManager. A widget reaches the home page in one of two ways:
 * through the system picker and the provider's configure activity, or, when the app carries
 * FLAG_SYSTEM, from a provider list in the drawer's widgets tab. Each test then checks the host
 * view's cell placement and the workspace rows read back through LauncherTestSupport.rows(). These
 * checks cover a restart, a move, a drop on the drop zone and a load whose provider has vanished.
 */
package com.miterix.launcherfree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.support.v4.view.ViewPager;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.util.Arrays;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class WidgetTest {
	/**
	 * The instance drives taps, long presses, drags and raw touches, while the install, start, row
	 * and wait helpers are called statically on the class.
	 */
	private LauncherTestSupport mTouch = new LauncherTestSupport();

	/**
	 * The package is built from the lower-cased label, so "Clock" becomes com.example.clock, the
	 * package the row strings below expect. Passing configure=true sets a configure component,
	 * which pickAndConfigure then expects the launcher to start before placing the widget.
	 */
	private static AppWidgetProviderInfo provider(String name, boolean configure) {
		String pkg = "com.example." + name.toLowerCase();
		LauncherTestSupport.install(pkg, name, 0);
		AppWidgetProviderInfo info = new AppWidgetProviderInfo();
		info.provider = new ComponentName(pkg, pkg + ".Provider");
		info.label = name;
		info.minWidth = 150;
		info.minHeight = 70;
		if (configure)
			info.configure = new ComponentName(pkg, pkg + ".Configure");
		shadowOf(AppWidgetManager.getInstance(RuntimeEnvironment.getApplication())).addInstalledProvider(info);
		return info;
	}

	/**
	 * Both the picker result and the configure result send the widget id back under the standard
	 * AppWidgetManager extra.
	 */
	private static Intent withId(int appWidgetId) {
		return new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
	}

	/**
	 * Picks the provider through the system picker from the drawer's widgets tab and ends its
	 * configure activity with the given result; returns the widget id.
	 */
	private int pickAndConfigure(Launcher launcher, AppWidgetProviderInfo info, int configureResult) {
		mTouch.tap(launcher, launcher.findViewById(R.id.btn_allapps));
		mTouch.tap(launcher, ((ViewGroup) launcher.findViewById(R.id.apps_tabview)).getChildAt(1));
		ViewPager widgets = (ViewPager) launcher.findViewById(R.id.widgets_pager);
		// Here the app lacks FLAG_SYSTEM, and the tab is expected to hold a single page whose
		// widgetbutton opens the system picker.
		assertEquals(1, widgets.getAdapter().getCount());
		mTouch.tap(launcher, widgets.findViewById(R.id.widgetbutton));

		Intent pick = shadowOf(launcher).getNextStartedActivityForResult().intent;
		assertEquals(AppWidgetManager.ACTION_APPWIDGET_PICK, pick.getAction());
		int id = pick.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1);
		// Binding the id to the provider before answering RESULT_OK does what the real picker
		// does. Because info.configure is set, the next started activity is checked to be that
		// configure component.
		shadowOf(AppWidgetManager.getInstance(launcher)).bindAppWidgetId(id, info.provider);
		shadowOf(launcher).receiveResult(pick, Activity.RESULT_OK, withId(id));
		Intent configure = shadowOf(launcher).getNextStartedActivityForResult().intent;
		assertEquals(info.configure, configure.getComponent());
		shadowOf(launcher).receiveResult(configure, configureResult, withId(id));
		// Idles for a second so any posted placement or database write finishes before callers
		// inspect views and rows.
		LauncherTestSupport.idleFor(1000);
		return id;
	}

	@Test
	public void pickedWidgetIsConfiguredPlacedSavedAndShownAfterRestart() throws Exception {
		AppWidgetProviderInfo clock = provider("Clock", true);
		ActivityController<Launcher> controller = LauncherTestSupport.start();
		Launcher launcher = controller.get();
		int id = pickAndConfigure(launcher, clock, Activity.RESULT_OK);

		WorkspaceView home = launcher.getCurrentWorkspace();
		LauncherAppWidgetHostView placed = (LauncherAppWidgetHostView) home.getChildAt(0);
		// The 150 minimum width takes two cells at the default density, so the host view is two
		// cell widths wide.
		assertEquals(2 * home.getCellWidth(), placed.getWidth());
		// Row fields read type, package, page, column, row, folder id (-1 for none) and a last
		// value; here that is page 1 at cell 0,0.
		assertEquals(Arrays.asList("widget com.example.clock 1 0 0 -1 null"), LauncherTestSupport.rows());

		// Destroying the first activity before starting a second one checks that the placement was
		// saved, so the reloaded page rebinds the same id.
		controller.pause().stop().destroy();
		WorkspaceView restarted = LauncherTestSupport.start().get().getCurrentWorkspace();
		// The restarted page fills in asynchronously, so the test polls until it has a child.
		LauncherTestSupport.waitFor(() -> restarted.getChildCount() > 0);
		assertEquals(id, ((LauncherAppWidgetHostView) restarted.getChildAt(0)).getAppWidgetId());
	}

	@Test
	@Config(qualifiers = "xhdpi")
	public void cancelledConfigurationPlacesNothingAndAPlacedWidgetSpansItsCells() throws Exception {
		AppWidgetProviderInfo clock = provider("Clock", true);
		Launcher launcher = LauncherTestSupport.start().get();
		WorkspaceView home = launcher.getCurrentWorkspace();
		// Setting the minimum one more than a cell width forces a two-cell span; it is set after
		// start so the cell width is known.
		clock.minWidth = home.getCellWidth() + 1;
		pickAndConfigure(launcher, clock, Activity.RESULT_CANCELED);
		// A cancelled configure leaves both the page and the table empty.
		assertEquals(0, home.getChildCount());
		assertEquals(Collections.emptyList(), LauncherTestSupport.rows());

		// The second pick reuses the same clock info with its widened minimum, and this time the
		// widget is placed across two cells.
		pickAndConfigure(launcher, clock, Activity.RESULT_OK);
		assertEquals(2 * home.getCellWidth(), home.getChildAt(0).getWidth());
	}

	@Test
	public void systemInstallListsProvidersByLabelAndALongPressPlacesOne() throws Exception {
		provider("Weather", false);
		provider("Clock", false);
		// With FLAG_SYSTEM set on the test app, the widgets tab is expected to list the providers
		// themselves instead of a picker button.
		RuntimeEnvironment.getApplication().getApplicationInfo().flags |= ApplicationInfo.FLAG_SYSTEM;
		Launcher launcher = LauncherTestSupport.start().get();
		final ViewPager widgets = (ViewPager) launcher.findViewById(R.id.widgets_pager);
		// Waits for the widget pages to exist before opening the drawer on its widgets tab.
		LauncherTestSupport.waitFor(() -> widgets.getChildCount() > 0);
		mTouch.tap(launcher, launcher.findViewById(R.id.btn_allapps));
		mTouch.tap(launcher, ((ViewGroup) launcher.findViewById(R.id.apps_tabview)).getChildAt(1));
		GridItemView page = (GridItemView) widgets.getChildAt(0);
		// Weather was registered before Clock, so finding Clock first shows the list is ordered by
		// label.
		assertEquals("Clock", page.getItems().get(0).getLabel());
		assertEquals("Weather", page.getItems().get(1).getLabel());

		// A long press on the second item, Weather, picks it up, and lifting at the same point
		// drops it; the row below shows it lands at page 1, cell 0,0.
		mTouch.longPress(launcher, LauncherTestSupport.center(page.getChildAt(1)));
		mTouch.touch(launcher, android.view.MotionEvent.ACTION_UP, LauncherTestSupport.center(page.getChildAt(1)));
		WorkspaceView home = launcher.getCurrentWorkspace();
		assertTrue(home.getChildAt(0) instanceof LauncherAppWidgetHostView);
		assertEquals(2 * home.getCellWidth(), home.getChildAt(0).getWidth());
		assertEquals(Arrays.asList("widget com.example.weather 1 0 0 -1 null"), LauncherTestSupport.rows());
	}

	@Test
	public void placedWidgetMovesByLongPressAndIsRemovedOnTheDropZone() throws Exception {
		AppWidgetProviderInfo clock = provider("Clock", false);
		AppWidgetManager manager = AppWidgetManager.getInstance(RuntimeEnvironment.getApplication());
		// Id 7 is bound to the clock provider and then written into the one widget row by an
		// update with no selection, which changes every row in the table; only one row exists
		// here.
		shadowOf(manager).bindAppWidgetId(7, clock.provider);
		LauncherTestSupport.insertRow("widget", "com.example.clock", 1, 0, 0, -1);
		android.content.ContentValues id = new android.content.ContentValues();
		id.put("object_widget_id", 7);
		RuntimeEnvironment.getApplication().getContentResolver().update(LauncherProvider.WORKSPACE_URI, id, null, null);
		Launcher launcher = LauncherTestSupport.start().get();
		WorkspaceView home = launcher.getCurrentWorkspace();
		LauncherTestSupport.waitFor(() -> home.getChildCount() > 0);

		// The finger picks a free two-cell place holding it: cells 1 and 2 of row 2
		mTouch.drag(launcher, LauncherTestSupport.cell(home, 0, 0), LauncherTestSupport.cell(home, 2, 2));
		// After the move, the row holds column 1 and row 2, and a top of two cell heights confirms
		// row 2 on screen.
		assertEquals(Arrays.asList("widget com.example.clock 1 1 2 -1 null"), LauncherTestSupport.rows());
		assertEquals(2 * home.getCellHeight(), home.getChildAt(0).getTop());

		// Dragging from cell 1,2, inside the moved widget, to the centre of the drop area removes
		// it.
		mTouch.drag(launcher, LauncherTestSupport.cell(home, 1, 2), LauncherTestSupport.center(launcher.findViewById(R.id.droparea)));
		LauncherTestSupport.idle();
		assertEquals(Collections.emptyList(), LauncherTestSupport.rows());
		assertEquals(0, home.getChildCount());
	}

	@Test
	public void widgetWhoseProviderIsGoneLeavesTheDatabaseAtLoad() throws Exception {
		LauncherTestSupport.insertRow("widget", "com.example.gone", 1, 0, 0, -1);
		Launcher launcher = LauncherTestSupport.start().get();
		// com.example.gone is never installed, and the row is dropped asynchronously during load,
		// so the test polls until the table is empty.
		LauncherTestSupport.waitFor(() -> LauncherTestSupport.rows().isEmpty());
		assertEquals(Collections.emptyList(), LauncherTestSupport.rows());
		assertEquals(0, launcher.getCurrentWorkspace().getChildCount());
	}
}
