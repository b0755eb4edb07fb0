/*
 * Robolectric tests of home icons and folders: launching from an icon, making a folder by dropping
 * one app on another, merging apps and folders into a folder, opening folders and renaming one.
 * Rows are seeded through LauncherTestSupport.insertRow, with a folder's item rows pointing at the
 * folder row's id, then the Launcher is started and driven with taps and drags. Results are read
 * back as provider rows in id order and as the FolderIconView children of the page. The rename
 * test also restarts the activity to show the name comes from the stored row.
 */
package com.miterix.launcherfree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class FolderTest {
	/**
	 * Holds the down time between the events of each gesture, so one instance serves the whole
	 * test.
	 */
	private LauncherTestSupport mTouch = new LauncherTestSupport();

	/**
	 * Lower-cases each name for the package, so "Alpha" becomes com.example.alpha with label
	 * "Alpha".
	 */
	private static void installApps(String... names) {
		for (String name : names)
			LauncherTestSupport.install("com.example." + name.toLowerCase(), name, 0);
	}

	/**
	 * The insert returns the new row's URI, whose last segment is the row id used as a folder
	 * item's parent.
	 */
	private static int id(Uri uri) {
		return Integer.parseInt(uri.getLastPathSegment());
	}

	@Test
	public void homeIconShowsItsLabelAndATapStartsTheApp() {
		installApps("Alpha");
		LauncherTestSupport.insertRow("application", "com.example.alpha", 1, 0, 0, -1);
		Launcher launcher = LauncherTestSupport.start().get();
		IconTextView icon = (IconTextView) launcher.getCurrentWorkspace().getChildAt(0);
		// Child 1 of the icon is its label TextView.
		assertEquals("Alpha", ((TextView) icon.getChildAt(1)).getText().toString());

		mTouch.tap(launcher, icon);
		// LauncherTestSupport.install names the launcher activity pkg + ".Main".
		assertEquals(new ComponentName("com.example.alpha", "com.example.alpha.Main"), shadowOf(launcher).getNextStartedActivity().getComponent());
	}

	@Test
	public void appDroppedOnAppMakesAnUnnamedFolderOfBoth() {
		installApps("Alpha", "Beta");
		LauncherTestSupport.insertRow("application", "com.example.alpha", 1, 1, 1, -1);
		LauncherTestSupport.insertRow("application", "com.example.beta", 1, 2, 2, -1);
		Launcher launcher = LauncherTestSupport.start().get();
		WorkspaceView home = launcher.getCurrentWorkspace();
		// Drags Beta from (2, 2) onto Alpha at (1, 1).
		mTouch.drag(launcher, LauncherTestSupport.cell(home, 2, 2), LauncherTestSupport.cell(home, 1, 1));

		// The new folder row gets id 3 after the two app rows; both apps keep their old x and y
		// but take parent 3, and the folder takes the target cell with the label "Unnamed Folder".
		assertEquals(Arrays.asList("folderitem com.example.alpha 1 1 1 3 null", "folderitem com.example.beta 1 2 2 3 null",
				"folder null 1 1 1 -1 Unnamed Folder"), LauncherTestSupport.rows());
		assertEquals(1, home.getChildCount());
		assertEquals(2, ((FolderIconView) home.getChildAt(0)).getItems().size());
	}

	@Test
	public void appsAndFoldersDroppedOnAFolderJoinIt() {
		installApps("Alpha", "Beta", "Gamma", "Delta");
		// In a fresh provider the rows get ids 1 to 6 in insert order, so this folder is id 1, the
		// second folder id 3, Gamma 5 and Delta 6.
		int first = id(LauncherTestSupport.insertRow("folder", null, 1, 0, 0, -1));
		LauncherTestSupport.insertRow("folderitem", "com.example.alpha", 1, -1, -1, first);
		int second = id(LauncherTestSupport.insertRow("folder", null, 1, 3, 0, -1));
		LauncherTestSupport.insertRow("folderitem", "com.example.beta", 1, -1, -1, second);
		LauncherTestSupport.insertRow("application", "com.example.gamma", 1, 0, 3, -1);
		LauncherTestSupport.insertRow("application", "com.example.delta", 1, 3, 3, -1);
		Launcher launcher = LauncherTestSupport.start().get();
		WorkspaceView home = launcher.getCurrentWorkspace();

		// Gamma from (0, 3) joins the folder at (0, 0).
		mTouch.drag(launcher, LauncherTestSupport.cell(home, 0, 3), LauncherTestSupport.cell(home, 0, 0));
		// The second folder is dropped on the first, so its item moves into folder 1 and its own
		// row is deleted.
		mTouch.drag(launcher, LauncherTestSupport.cell(home, 3, 0), LauncherTestSupport.cell(home, 0, 0));
		// Folder 1 is dropped on Delta at (3, 3), which pulls Delta in and moves the folder to
		// that cell.
		mTouch.drag(launcher, LauncherTestSupport.cell(home, 0, 0), LauncherTestSupport.cell(home, 3, 3));
		LauncherTestSupport.idle();

		assertEquals(1, home.getChildCount());
		FolderIconView folder = (FolderIconView) home.getChildAt(0);
		assertEquals(4, folder.getItems().size());
		// Four items, all with parent 1, and the folder row now at (3, 3).
		assertEquals(Arrays.asList("folder null 1 3 3 -1 null", "folderitem com.example.alpha 1 -1 -1 1 null", "folderitem com.example.beta 1 -1 -1 1 null",
				"folderitem com.example.gamma 1 0 3 1 null", "folderitem com.example.delta 1 3 3 1 null"), LauncherTestSupport.rows());
	}

	@Test
	public void tappedFolderOpensARowOrAGridWhoseAppsStart() {
		installApps("Alpha", "Beta", "Gamma", "Delta", "Epsilon");
		// Ids 1 and 2; the two-app folder opens as a row and the five-app folder as a grid below.
		int small = id(LauncherTestSupport.insertRow("folder", null, 1, 0, 0, -1));
		int big = id(LauncherTestSupport.insertRow("folder", null, 1, 1, 0, -1));
		for (String name : new String[] { "alpha", "beta" })
			LauncherTestSupport.insertRow("folderitem", "com.example." + name, 1, -1, -1, small);
		for (String name : new String[] { "alpha", "beta", "gamma", "delta", "epsilon" })
			LauncherTestSupport.insertRow("folderitem", "com.example." + name, 1, -1, -1, big);
		Launcher launcher = LauncherTestSupport.start().get();
		WorkspaceView home = launcher.getCurrentWorkspace();
		ViewGroup row = (ViewGroup) launcher.findViewById(R.id.folderviewsmall);
		GridItemView grid = (GridItemView) launcher.findViewById(R.id.foldergrid);

		mTouch.tap(launcher, home.getChildAt(0));
		assertEquals(View.VISIBLE, row.getVisibility());
		assertEquals(2, row.getChildCount());
		mTouch.tap(launcher, row.getChildAt(1));
		assertEquals("com.example.beta", shadowOf(launcher).getNextStartedActivity().getComponent().getPackageName());
		// Starting an app from the open folder also closes it.
		assertEquals(View.GONE, launcher.findViewById(R.id.folderview).getVisibility());

		mTouch.tap(launcher, home.getChildAt(1));
		assertEquals(View.VISIBLE, grid.getVisibility());
		assertEquals(5, grid.getAdapter().getCount());
		mTouch.longPress(launcher, LauncherTestSupport.center(grid.getChildAt(4)));
		assertEquals(View.VISIBLE, launcher.findViewById(R.id.droparea).getVisibility());
		// The press is released over home cell (3, 3) with no move in between, yet Epsilon lands
		// there as a home application row.
		mTouch.touch(launcher, android.view.MotionEvent.ACTION_UP, LauncherTestSupport.cell(home, 3, 3));
		assertEquals(View.GONE, launcher.findViewById(R.id.droparea).getVisibility());

		// Dropping the big folder on the drop area deletes its row and its four remaining items.
		mTouch.drag(launcher, LauncherTestSupport.cell(home, 1, 0), LauncherTestSupport.center(launcher.findViewById(R.id.droparea)));
		LauncherTestSupport.idle();
		assertEquals(Arrays.asList("folder null 1 0 0 -1 null", "folderitem com.example.alpha 1 -1 -1 1 null", "folderitem com.example.beta 1 -1 -1 1 null",
				"application com.example.epsilon 1 3 3 -1 null"), LauncherTestSupport.rows());
	}

	@Test
	public void renamedFolderKeepsItsNameAndItemsAfterRestart() {
		installApps("Alpha", "Beta");
		LauncherTestSupport.insertRow("application", "com.example.alpha", 1, 1, 1, -1);
		LauncherTestSupport.insertRow("application", "com.example.beta", 1, 2, 2, -1);
		ActivityController<Launcher> controller = LauncherTestSupport.start();
		Launcher launcher = controller.get();
		WorkspaceView home = launcher.getCurrentWorkspace();
		mTouch.drag(launcher, LauncherTestSupport.cell(home, 2, 2), LauncherTestSupport.cell(home, 1, 1));
		// Tapping the new folder opens it with its name field.
		mTouch.tap(launcher, home.getChildAt(0));
		((EditText) launcher.findViewById(R.id.edittext)).setText("Games");
		// Touching outside at (3, 3) closes the folder and keeps the typed name.
		mTouch.touch(launcher, android.view.MotionEvent.ACTION_DOWN, LauncherTestSupport.cell(home, 3, 3));
		mTouch.touch(launcher, android.view.MotionEvent.ACTION_UP, LauncherTestSupport.cell(home, 3, 3));
		assertEquals("Games", ((FolderIconView) home.getChildAt(0)).getLabel());

		controller.pause().stop().destroy();
		home = LauncherTestSupport.start().get().getCurrentWorkspace();
		FolderIconView folder = (FolderIconView) home.getChildAt(0);
		assertEquals("Games", folder.getLabel());
		assertEquals(2, folder.getItems().size());
		// The name is stored in the folder row's label column, which is where the restarted
		// activity read it from.
		assertTrue(LauncherTestSupport.rows().contains("folder null 1 1 1 -1 Games"));
	}
}
