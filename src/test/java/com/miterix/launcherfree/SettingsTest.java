/*
 * Robolectric test that opens LauncherSettings from the drawer's popup menu, changes seven
 * preferences and checks that the home screen applies them both at once and after a restart.
 * Changes are made on a separately built settings activity, then a canceled result is delivered
 * back to the Launcher. assertApplied checks the page count, page indicator, hotseat phone icon,
 * icon label background and wallpaper offset. WallpaperManagerShadow.sOffsetX is reset before the
 * restart so the second check shows the new start set it again.
 */
package com.miterix.launcherfree;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
	private LauncherTestSupport mTouch = new LauncherTestSupport();

	/**
	 * Reads the background colour of the label TextView, child 1 of the page's first icon.
	 */
	private static int labelColor(WorkspaceView page) {
		TextView label = (TextView) ((ViewGroup) page.getChildAt(0)).getChildAt(1);
		return ((ColorDrawable) label.getBackground()).getColor();
	}

	/**
	 * What the screen shows once the settings below are applied.
	 */
	private static void assertApplied(Launcher launcher) {
		// Checks the outcome of num_workspaces 5, a hidden workspace indicator, dockbar_style 3,
		// no text background and no wallpaper scroll.
		WorkspaceViewPager pager = (WorkspaceViewPager) launcher.findViewById(R.id.workspace);
		assertEquals(5, pager.getWorkspaces().size());
		assertEquals(View.INVISIBLE, launcher.findViewById(R.id.page_indicator).getVisibility());
		assertEquals(R.drawable.ic_launcher_phone_blue, shadowOf(((ImageView) launcher.findViewById(R.id.btn_phone)).getDrawable()).getCreatedFromResId());
		assertEquals(Color.TRANSPARENT, labelColor(pager.getWorkspaces().get(0)));
		// 0.5 is the X offset last recorded by WallpaperManagerShadow once wallpaper scrolling is
		// off.
		assertEquals(0.5f, WallpaperManagerShadow.sOffsetX, 0);
	}

	@Test
	public void menuItemOpensTheSettingsWhoseValuesReachTheHomeScreenAndTheNextStart() {
		LauncherTestSupport.install("com.example.alpha", "Alpha", 0);
		// Placed on workspace 0 so that page 0 has an icon whose label colour can be read.
		LauncherTestSupport.insertRow("application", "com.example.alpha", 0, 0, 0, -1);
		ActivityController<Launcher> controller = LauncherTestSupport.start();
		Launcher launcher = controller.get();
		// Before any change the label background is black at alpha 160.
		assertEquals(Color.argb(160, 0, 0, 0), labelColor(((WorkspaceViewPager) launcher.findViewById(R.id.workspace)).getWorkspaces().get(0)));
		mTouch.tap(launcher, launcher.findViewById(R.id.btn_allapps));
		mTouch.tap(launcher, ((ViewGroup) launcher.findViewById(R.id.apps_tabview)).getChildAt(2));
		Dialog menu = ShadowDialog.getLatestDialog();
		ViewGroup items = (ViewGroup) ((ViewGroup) menu.getWindow().getDecorView().findViewById(android.R.id.content)).getChildAt(0);
		// Index 8 is the fifth item, after four items and four dividers.
		assertEquals("Launcher settings", ((TextView) items.getChildAt(8)).getText());
		items.getChildAt(8).performClick();
		LauncherTestSupport.idle();

		// The settings activity is built from the very intent the Launcher started for a result.
		Intent request = shadowOf(launcher).getNextStartedActivityForResult().intent;
		LauncherSettings settings = Robolectric.buildActivity(LauncherSettings.class, request).setup().get();
		((ListPreference) settings.findPreference("num_workspaces")).setValue("5");
		((ListPreference) settings.findPreference("default_workspace")).setValue("0");
		((ListPreference) settings.findPreference("dockbar_style")).setValue("3");
		((ListPreference) settings.findPreference("home_action")).setValue("show_default");
		((CheckBoxPreference) settings.findPreference("enable_text_background")).setChecked(false);
		((CheckBoxPreference) settings.findPreference("enable_wallpaper_scroll")).setChecked(false);
		((CheckBoxPreference) settings.findPreference("enable_workspace_indicator")).setChecked(false);
		// Even a canceled result makes the Launcher apply the stored settings.
		shadowOf(launcher).receiveResult(request, Activity.RESULT_CANCELED, null);
		LauncherTestSupport.idle();

		assertApplied(launcher);
		launcher.onBackPressed();
		LauncherTestSupport.idleFor(1000);
		launcher.setCurrentWorkspace(3);
		// With home_action set to "show_default" and default_workspace 0, a new ACTION_MAIN intent
		// brings page 3 back to page 0.
		controller.newIntent(new Intent(Intent.ACTION_MAIN));
		assertEquals(0, ((WorkspaceViewPager) launcher.findViewById(R.id.workspace)).getCurrentScreen());

		controller.pause().stop().destroy();
		// Resetting to -1 means the check after the restart only passes if the new Launcher sets
		// the offset itself.
		WallpaperManagerShadow.sOffsetX = -1;
		launcher = LauncherTestSupport.start().get();
		assertApplied(launcher);
		assertEquals(0, ((WorkspaceViewPager) launcher.findViewById(R.id.workspace)).getCurrentScreen());
	}
}
