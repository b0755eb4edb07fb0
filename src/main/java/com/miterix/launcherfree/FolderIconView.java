package com.miterix.launcherfree;

import android.content.ContentValues;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * A folder on a home screen page: the first four items' icons in a square, and the folder's name.
 * Its items are rows of type folderitem whose _object_parent_id is the folder's _object_id.
 */
public class FolderIconView extends FrameLayout implements FolderView.OnTextChangeListener {
	private Uri mUri;
	private String mLabel;
	private IconTextView mIcon;
	private ArrayList<GridItem> mItems = new ArrayList<GridItem>();

	/**
	 * @param uri The folder's row, ending in its _object_id
	 */
	public FolderIconView(Context context, Uri uri) {
		super(context);
		mUri = uri;
		mIcon = new IconTextView(context);
		addView(mIcon, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	public Uri getUri() {
		return mUri;
	}

	/**
	 * Shows the name and keeps it in the folder's row.
	 */
	public void setLabel(String label) {
		mLabel = label;
		mIcon.setText(label);
		ContentValues values = new ContentValues();
		values.put(LauncherProvider.WORKSPACE_OBJECT_LABEL, label);
		getContext().getContentResolver().update(LauncherProvider.WORKSPACE_URI, values, "_object_id=?", new String[] { mUri.getLastPathSegment() });
	}

	public String getLabel() {
		return mLabel;
	}

	public void onTextChange(FolderView v, String text) {
		setLabel(text);
	}

	public void onTextBackgroundChanged(boolean enabled) {
		mIcon.onTextBackgroundChanged(enabled);
	}

	public ArrayList<GridItem> getItems() {
		return mItems;
	}

	public boolean isEmpty() {
		return mItems.isEmpty();
	}

	/**
	 * Takes in an item that has a row, and makes that row one of this folder's items.
	 */
	public void addItem(GridItem item) {
		mItems.add(item);
		ContentValues values = new ContentValues();
		values.put(LauncherProvider.WORKSPACE_OBJECT_TYPE, GridItem.ITEM_TYPE_FOLDERITEM);
		values.put(LauncherProvider.WORKSPACE_OBJECT_PARENT_ID, Integer.valueOf(mUri.getLastPathSegment()));
		getContext().getContentResolver().update(LauncherProvider.WORKSPACE_URI, values, "_object_id=?", new String[] { item.getUri().getLastPathSegment() });
		updateIcon();
	}

	public void addItems(List<GridItem> items) {
		// A copy, since the list may be another folder's own
		for (GridItem item : new ArrayList<GridItem>(items))
			addItem(item);
	}

	public void removeItems() {
		for (GridItem item : mItems)
			deleteRow(item.getUri());
		mItems.clear();
		updateIcon();
	}

	public void removePackage(String packageName) {
		for (int i = mItems.size() - 1; i >= 0; i--) {
			if (mItems.get(i).getPackageName().equals(packageName))
				deleteRow(mItems.remove(i).getUri());
		}
		updateIcon();
	}

	/**
	 * Reads this folder's items back; an item whose package is gone loses its row.
	 */
	public void loadItemsFromDatabase() {
		PackageManager pm = getContext().getPackageManager();
		Cursor c = getContext().getContentResolver().query(LauncherProvider.WORKSPACE_URI,
				new String[] { LauncherProvider.WORKSPACE_OBJECT_ID, LauncherProvider.WORKSPACE_OBJECT_PACKAGENAME },
				"object_type=? AND _object_parent_id=?",
				new String[] { GridItem.ITEM_TYPE_FOLDERITEM, mUri.getLastPathSegment() }, LauncherProvider.WORKSPACE_OBJECT_ID);
		while (c.moveToNext()) {
			Uri uri = Uri.parse(LauncherProvider.WORKSPACE_PATH + "/" + c.getInt(0));
			try {
				ApplicationInfo ai = pm.getApplicationInfo(c.getString(1), PackageManager.GET_META_DATA);
				GridItem item = new GridItem(getContext(), ai);
				item.setUri(uri);
				mItems.add(item);
			} catch (PackageManager.NameNotFoundException e) {
				deleteRow(uri);
			}
		}
		c.close();
		updateIcon();
	}

	private void deleteRow(Uri uri) {
		getContext().getContentResolver().delete(LauncherProvider.WORKSPACE_URI, "_object_id=?", new String[] { uri.getLastPathSegment() });
	}

	/**
	 * The icon is the first four items' icons, each in a quarter of a light square.
	 */
	private void updateIcon() {
		int size = (int) (48 * getResources().getDisplayMetrics().density);
		int half = size / 2;
		Bitmap folder = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(folder);
		canvas.drawColor(Color.argb(80, 255, 255, 255));
		for (int i = 0; i < Math.min(4, mItems.size()); i++) {
			// The icon is shared with other views, so its bounds are put back
			Drawable icon = mItems.get(i).getIcon();
			Rect bounds = icon.copyBounds();
			int left = (i % 2) * half;
			int top = (i / 2) * half;
			icon.setBounds(left, top, left + half, top + half);
			icon.draw(canvas);
			icon.setBounds(bounds);
		}
		mIcon.setIcon(new BitmapDrawable(getResources(), folder));
	}
}
