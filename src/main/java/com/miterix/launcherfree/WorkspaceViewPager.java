/*
 * Keeps an ordered list of WorkspaceView pages and hands them to the ViewPager through an adapter
 * that adds a page only when it has no parent. The constructor reads preferences for the page
 * count, start page, wallpaper scrolling and indicator. setAppWidgetHost must be called before any
 * page exists, because it builds the pages and only then sets the adapter. Every page change
 * closes all folders, registers the new page with the drag controller, and refreshes the indicator
 * and the wallpaper offset. As the drag scroller, it turns one page left or right without
 * animation.
 */
package com.miterix.launcherfree;

import android.app.WallpaperManager;
import android.appwidget.AppWidgetHost;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.preference.PreferenceManager;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

/**
 * The home screen's pager. Its direct children are the WorkspaceViews, one for each workspace
 * number; all of them stay attached, so drops, the overview and package removals reach every page.
 */
public class WorkspaceViewPager extends ViewPager implements DragController.DragScroller {
	/**
	 * A page's index in this list is its workspace number, which is also handed to each
	 * WorkspaceView when it is made.
	 */
	private ArrayList<WorkspaceView> mWorkspaces = new ArrayList<WorkspaceView>();
	private AppWidgetHost mAppWidgetHost;
	private DragController mDragController;
	private int mDefaultWorkspace;
	private int mNumWorkspaces;
	private boolean mScrollWallpaper;
	private boolean mShowIndicator;

	private PagerAdapter mAdapter = new PagerAdapter() {
		@Override
		public int getCount() {
			return mWorkspaces.size();
		}

		@Override
		public Object instantiateItem(View collection, int position) {
			// A page that is already attached is returned as it is, since adding a view that has a
			// parent would throw.
			WorkspaceView view = mWorkspaces.get(position);
			if (view.getParent() == null)
				((ViewGroup) collection).addView(view);
			return view;
		}

		@Override
		public void destroyItem(View collection, int position, Object object) {
			((ViewGroup) collection).removeView((View) object);
		}

		@Override
		public int getItemPosition(Object object) {
			// A page that is no longer in the list gives POSITION_NONE, so notifyDataSetChanged
			// makes the pager remove it; kept pages keep their index.
			int position = mWorkspaces.indexOf(object);
			return position < 0 ? POSITION_NONE : position;
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}
	};

	private WorkspaceView.FolderOpenListener mFolderOpenListener = new WorkspaceView.FolderOpenListener() {
		// The folder view is shared, so a folder opened on one page closes those left open on the others
		public void folderOpened() {
			for (WorkspaceView ws : mWorkspaces)
				if (ws != getCurrentWorkspace())
					ws.closeFolder();
		}
	};

	public WorkspaceViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		// The numbers are stored as strings: by default there are 3 pages and the start page is 1,
		// the second page counting from 0.
		mNumWorkspaces = Integer.valueOf(prefs.getString("num_workspaces", "3"));
		mDefaultWorkspace = Integer.valueOf(prefs.getString("default_workspace", "1"));
		mScrollWallpaper = prefs.getBoolean("enable_wallpaper_scroll", true);
		mShowIndicator = prefs.getBoolean("enable_workspace_indicator", true);

		setOnPageChangeListener(new SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				closeFolders();
				registerCurrentWorkspace();
				updateIndicator();
				updateWallpaperOffset(position);
			}
		});
	}

	/**
	 * The pages are built here, since each needs the host for its widgets.
	 */
	public void setAppWidgetHost(AppWidgetHost host) {
		mAppWidgetHost = host;
		// The pages are built first so the adapter has a count when it is set; then the pager
		// jumps without animation to the default page.
		updateNumWorkspaces(mNumWorkspaces);
		setAdapter(mAdapter);
		setCurrentItem(mDefaultWorkspace, false);
	}

	public void setDragController(DragController dragger) {
		mDragController = dragger;
	}

	/**
	 * Keeps the shown page's drag listener and drop target registered with the drag controller.
	 */
	private void registerCurrentWorkspace() {
		WorkspaceView ws = getCurrentWorkspace();
		if (ws != null && mDragController != null) {
			ws.setDragController(mDragController);
			// addDropTarget skips duplicates, so running this on every page change adds only pages
			// not seen before, and earlier pages stay registered.
			mDragController.addDropTarget(ws);
		}
	}

	public void updateNumWorkspaces(int num) {
		// Shrinking drops pages from the end; growing numbers new pages by index, so going from 3
		// to 5 pages makes pages 3 and 4.
		while (mWorkspaces.size() > num)
			mWorkspaces.remove(mWorkspaces.size() - 1);
		while (mWorkspaces.size() < num) {
			WorkspaceView ws = new WorkspaceView(getContext(), mAppWidgetHost, mWorkspaces.size());
			ws.setFolderOpenListener(mFolderOpenListener);
			if (mDragController != null)
				ws.setDragController(mDragController);
			mWorkspaces.add(ws);
		}
		// Keeping num - 1 pages on each side holds every page in reach, so with 3 pages all stay
		// attached; the floor of 1 covers one or zero pages.
		setOffscreenPageLimit(Math.max(1, num - 1));
		mAdapter.notifyDataSetChanged();
		registerCurrentWorkspace();
		updateIndicator();
	}

	public ArrayList<WorkspaceView> getWorkspaces() {
		return mWorkspaces;
	}

	public WorkspaceView getCurrentWorkspace() {
		int current = getCurrentItem();
		// Null when the list has no page at the current index, for example before the pages are
		// built.
		return current < mWorkspaces.size() ? mWorkspaces.get(current) : null;
	}

	public int getCurrentScreen() {
		return getCurrentItem();
	}

	public void snapToPage(int page) {
		setCurrentItem(page, false);
	}

	public void setDefaultWorkspace(int page) {
		mDefaultWorkspace = page;
	}

	public void setDefaultPage() {
		snapToPage(mDefaultWorkspace);
	}

	public void scrollLeft() {
		// The first page ignores a left scroll; the drag controller posts a scroll only when the
		// edge direction changes, so one rest turns one page.
		if (getCurrentItem() > 0)
			snapToPage(getCurrentItem() - 1);
	}

	public void scrollRight() {
		if (getCurrentItem() < mWorkspaces.size() - 1)
			snapToPage(getCurrentItem() + 1);
	}

	/**
	 * @return Width and height of one cell of the 4x4 grid
	 */
	public int[] getCellSize() {
		// The measured size split in four each way: a 1080 by 1600 pager gives 270 by 400 cells,
		// and 0 by 0 before the first measure.
		return new int[] { getMeasuredWidth() / 4, getMeasuredHeight() / 4 };
	}

	public void onOrientationChange(int orientation) {
		for (WorkspaceView ws : mWorkspaces)
			ws.onOrientationChanged(this, orientation);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// The pages lay themselves out again, and load their contents, at the new cell size
		onOrientationChange(getResources().getConfiguration().orientation);
		updateWallpaperOffset(getCurrentItem());
	}

	public void closeFolders() {
		for (WorkspaceView ws : mWorkspaces)
			ws.closeFolder();
	}

	public void notifyPackageRemoved(ResolveInfo info) {
		for (WorkspaceView ws : mWorkspaces)
			ws.notifyPackageRemoved(info);
	}

	public void updateWorkspaceIcons(boolean displayTextBackground) {
		for (WorkspaceView ws : mWorkspaces)
			ws.updateWorkspaceIcons(displayTextBackground);
	}

	public void setScrollWallpaper(boolean scroll) {
		mScrollWallpaper = scroll;
		updateWallpaperOffset(getCurrentItem());
	}

	@Override
	protected void onPageScrolled(int position, float offset, int offsetPixels) {
		super.onPageScrolled(position, offset, offsetPixels);
		// position + offset changes smoothly during a swipe, so halfway from page 1 to page 2
		// passes 1.5.
		updateWallpaperOffset(position + offset);
	}

	/**
	 * With scrolling on, the wallpaper's offset follows the page shown; otherwise it stays centred.
	 */
	private void updateWallpaperOffset(float page) {
		// Setting wallpaper offsets needs the window token, which is absent until the view is
		// attached, so the call is skipped then.
		if (getWindowToken() == null)
			return;
		float x = 0.5f;
		if (mScrollWallpaper && mWorkspaces.size() > 1)
			x = page / (mWorkspaces.size() - 1);
		WallpaperManager.getInstance(getContext()).setWallpaperOffsets(getWindowToken(), x, 0.5f);
	}

	public void setShowIndicator(boolean show) {
		mShowIndicator = show;
		updateIndicator();
	}

	private void updateIndicator() {
		// The indicator is looked up from the root view since it is not inside this pager; if it
		// is not found, nothing is done.
		IndicatorView indicator = (IndicatorView) getRootView().findViewById(R.id.page_indicator);
		if (indicator != null) {
			// INVISIBLE rather than GONE keeps the indicator's space in the layout.
			indicator.setVisibility(mShowIndicator ? View.VISIBLE : View.INVISIBLE);
			indicator.setPages(getCurrentItem(), mWorkspaces.size());
		}
	}
}
