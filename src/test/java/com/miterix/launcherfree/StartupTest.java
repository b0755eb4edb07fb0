/*
 * Starts the launcher activity through Robolectric and checks its first state. It expects three
 * workspace pages with the one at index 1 shown, and the drawer, folder view, drop area and
 * overview all hidden. It also expects five visible hotseat buttons in a fixed order, each drawn
 * from its own drawable resource.
 */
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
		WorkspaceViewPager pager = (WorkspaceViewPager) launcher.findViewById(R.id.workspace);
		assertEquals(3, pager.getWorkspaces().size());
		assertEquals(1, pager.getCurrentScreen());
		assertEquals(View.GONE, launcher.findViewById(R.id.allapps).getVisibility());
		assertEquals(View.GONE, launcher.findViewById(R.id.folderview).getVisibility());
		assertEquals(View.GONE, launcher.findViewById(R.id.droparea).getVisibility());
		assertEquals(View.GONE, launcher.findViewById(R.id.workspaceoverview).getVisibility());
		// The two arrays are parallel, so buttons[i] must show art[i]; reordering one without the
		// other breaks the check.
		int[] buttons = { R.id.btn_phone, R.id.btn_contacts, R.id.btn_allapps, R.id.btn_smsmms, R.id.btn_browser };
		int[] art = { R.drawable.ic_launcher_phone, R.drawable.ic_launcher_contacts, R.drawable.ic_allapps, R.drawable.ic_launcher_smsmms,
				R.drawable.ic_launcher_browser };
		for (int i = 0; i < buttons.length; i++) {
			HotseatButton button = (HotseatButton) launcher.findViewById(buttons[i]);
			assertEquals(View.VISIBLE, button.getVisibility());
			assertEquals(art[i], shadowOf(button.getDrawable()).getCreatedFromResId());
		}
		// Comparing widths checks that the shown page fills the pager rather than being laid out
		// at some other size.
		assertEquals(pager.getWidth(), pager.getCurrentWorkspace().getWidth());
	}
}
