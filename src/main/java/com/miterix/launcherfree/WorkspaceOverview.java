package com.miterix.launcherfree;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.util.ArrayList;

/**
 * Small pictures of all home screen pages, three to a row; the current page is framed, and a tap
 * on a picture shows that page.
 */
public class WorkspaceOverview extends LinearLayout {
	private static final int COLUMNS = 3;
	private Launcher mLauncher;
	private int mCurrentScreen;

	public WorkspaceOverview(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		setGravity(Gravity.CENTER);
	}

	public void setLauncher(Launcher launcher) {
		mLauncher = launcher;
	}

	public void setCurrentScreen(int screen) {
		mCurrentScreen = screen;
	}

	/**
	 * Takes a picture of every page at a third of its size.
	 */
	public void acquireScreens() {
		removeAllViews();
		ArrayList<WorkspaceView> pages = ((WorkspaceViewPager) mLauncher.findViewById(R.id.workspace)).getWorkspaces();
		LinearLayout row = null;
		for (int i = 0; i < pages.size(); i++) {
			if (i % COLUMNS == 0) {
				row = new LinearLayout(getContext());
				addView(row, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
			}
			WorkspaceView page = pages.get(i);
			Bitmap b = Bitmap.createBitmap(Math.max(1, page.getWidth() / COLUMNS), Math.max(1, page.getHeight() / COLUMNS), Bitmap.Config.ARGB_8888);
			Canvas c = new Canvas(b);
			c.scale(1f / COLUMNS, 1f / COLUMNS);
			page.draw(c);

			ImageView picture = new ImageView(getContext());
			picture.setImageBitmap(b);
			picture.setAdjustViewBounds(true);
			picture.setPadding(4, 4, 4, 4);
			picture.setBackgroundColor(i == mCurrentScreen ? getResources().getColor(R.color.holo_light_blue) : Color.argb(80, 128, 128, 128));
			final int screen = i;
			picture.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					mLauncher.setCurrentWorkspace(screen);
					// This hides the overview and brings back the pages and the hotseat
					mLauncher.closeFolders();
				}
			});
			LayoutParams lp = new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1);
			lp.setMargins(8, 8, 8, 8);
			row.addView(picture, lp);
		}
	}

	public void show() {
		setVisibility(View.VISIBLE);
	}

	public void hide() {
		setVisibility(View.GONE);
		removeAllViews();
	}
}
