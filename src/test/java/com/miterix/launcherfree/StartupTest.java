package com.miterix.launcherfree;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartupTest {

	@Test
	public void launcherStartsWithDefaultPagesHotseatAndHiddenPanels() {
		Launcher launcher = Robolectric.buildActivity(Launcher.class).setup().get();
		shadowOf(android.os.Looper.getMainLooper()).idle();
		WorkspaceViewPager pager = (WorkspaceViewPager) launcher.findViewById(R.id.workspace);
		assertEquals(3, pager.getWorkspaces().size());
		assertEquals(1, pager.getCurrentScreen());
		assertEquals(View.GONE, launcher.findViewById(R.id.allapps).getVisibility());
		assertEquals(View.GONE, launcher.findViewById(R.id.folderview).getVisibility());
		assertEquals(View.GONE, launcher.findViewById(R.id.droparea).getVisibility());
		assertEquals(View.GONE, launcher.findViewById(R.id.workspaceoverview).getVisibility());
		HotseatButton phone = (HotseatButton) launcher.findViewById(R.id.btn_phone);
		assertEquals(R.drawable.ic_launcher_phone, shadowOf(phone.getDrawable()).getCreatedFromResId());
		System.out.println("pager " + pager.getWidth() + "x" + pager.getHeight() + " page " + pager.getCurrentWorkspace().getWidth());
	}
}
