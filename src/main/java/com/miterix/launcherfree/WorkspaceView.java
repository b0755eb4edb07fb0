package com.miterix.launcherfree;

import android.app.AlertDialog;
import android.appwidget.AppWidgetHost;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.net.Uri;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.UUID;

/**
 * This class is bound to a pager's view, and represents a workspace - a title-less page
 * holding one or more applications or widgets on the home screen. Workspaces shown on 
 * the HomeScreen are the view objects bound to instances of this class. 
 */
public class WorkspaceView extends FrameLayout implements DropTarget, DragSource {
	
	public interface FolderOpenListener {
		public void folderOpened();
	}
	
	private boolean initialized = false;
	/**
	 * Cell width and height are static, so every workspace shares one grid size;
	 * onOrientationChanged and getCellPosition on any instance change it for all of them.
	 */
	private static int mCellWidth = 0;
	private static int mCellHeight;
	private static int mDisplayDensity;
	private static DisplayMetrics mDisplayMetrics;
	private Context mContext;
	private boolean mDragging;
	private boolean removeItem;
	private DragController mDragController;
	private DropZone mDropZone;
	private FolderView mFolderView;
	private SuggestedCell mSuggestedCell;
	private View mDraggedCurrentView;
	private WorkspaceDragListener mDragListener;
	private int mDragAction;
	private static AppWidgetHost mAppWidgetHost;
	private static AppWidgetManager mAppWidgetManager;

	// Shared resources
	private static PackageManager mPackageManager;
	private static Resources mResources;
	
	/**
	 * These column names must match the ones read by getColumnIndex in loadCellContents.
	 */
	private final static String[] CELL_PROJECTION = new String[] {
		"_object_id",
		"object_workspace",
		"object_type",
		"object_label",
		"object_widget_id",
		"object_location_x",
		"object_location_y",
		"object_cellspan_x",
		"object_cellspan_y",
		"object_packagename",
	};

	private boolean isFolderOpen;
	private FolderOpenListener mFolderOpenListener;
	private int numWorkspace;
	private Rect mTmpRect;
	private static boolean mSystemApplication;
	private static Paint mSuggestCellPaint = new Paint();

	/**
	 * Class for suggested target cells
	 */
	private class SuggestedCell {
		/**
		 * Pixel position and size of the suggested drop target.
		 */
		public int height = 0;
		public int width = 0;
		public int y = 0;
		public int x = 0;
	}

	// Pre-calculated possible places for every span size, based on cellsize and a 4x4 grid
	private static ArrayList<Rect> mTargetRects = new ArrayList<Rect>();
	// The single cells of the 4x4 grid, row by row
	private static ArrayList<Rect> mTargetCells = new ArrayList<Rect>();
	
	/**
	 * Create a new workspace view with an application host widget for this workspace, and a number
	 * for identifying which workspace this object is.
	 * 
	 * @param context The Application context object
	 * @param host The application host widget for this workspace view
	 * @param work The number for identifying this workspace
	 */
	public WorkspaceView(Context context, AppWidgetHost host, int work) {
		// The flag, widget manager, package manager and resources are static and are reassigned by
		// every new workspace.
		super(context);
		
		// Check if application is a system application (/system/app)
		int flags = context.getApplicationInfo().flags;
		// Apps installed in the system image get the density-based widget sizing in rectToCell.
		if ((flags & ApplicationInfo.FLAG_SYSTEM) == 0)
			mSystemApplication = false;
		else
			mSystemApplication = true;
			
		mContext = context;
		mResources = mContext.getResources();

		mAppWidgetHost = host;
		numWorkspace = work;

		mTmpRect = new Rect();
		mDisplayMetrics = getResources().getDisplayMetrics();
		mDisplayDensity = mDisplayMetrics.densityDpi;
		mDragListener = new WorkspaceDragListener();
		
		// Enable onDraw so the suggested drop cell can be painted
		setWillNotDraw(false);

		// The hint paint is shared by all workspaces and is set up again by each one.
		mSuggestCellPaint.setAntiAlias(true);
		mSuggestCellPaint.setColor(getResources().getColor(R.color.dim_holo_light_blue));
		mSuggestCellPaint.setStyle(Paint.Style.STROKE);
		mSuggestCellPaint.setStrokeWidth(2);
		
		// Clicking the workspace tells the folder view that the keyboard is hidden
		setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				if (mFolderView != null) {
					mFolderView.onKeyboardHidden();
				}
			}
		});
		
		// Create the shared appwidget manager
		mAppWidgetManager = AppWidgetManager.getInstance(mContext);
		// Create the shared package manager
		mPackageManager = mContext.getPackageManager();
	}

	/**
	 * Load folders, widgets and icons from database for this particular workspace. This method
	 * can only be called when a number (workspace identifier) has been set.
	 */
	private void loadCellContents() {
		// Stored locations are cell indices, not pixels. Every loader below multiplies them by the
		// cell size.
		Cursor c = mContext.getContentResolver().query(LauncherProvider.WORKSPACE_URI, CELL_PROJECTION, "object_workspace=?", new String[] { String.valueOf(numWorkspace) }, null);	
		if (c != null) {
			if (c.getCount() > 0) {
				int field_object_id = c.getColumnIndex("_object_id");
				int field_widget_id = c.getColumnIndex("object_widget_id");
				int field_item_type = c.getColumnIndex("object_type");
				int field_cellspan_x = c.getColumnIndex("object_cellspan_x");
				int field_cellspan_y = c.getColumnIndex("object_cellspan_y");
				int field_location_x = c.getColumnIndex("object_location_x");
				int field_location_y = c.getColumnIndex("object_location_y");
				int field_packagename = c.getColumnIndex("object_packagename");
				int field_label = c.getColumnIndex("object_label");
	
				// Rows are read only when the query returned at least one; rows of any other type
				// are skipped without being removed.
				c.moveToFirst();
				do {
					String type = c.getString(field_item_type);
					final int object_id = c.getInt(field_object_id);
					// Add widget to workspace
					if (type.equals("widget")) {
						// Loop values are copied into finals so the runnable posted below can read
						// them.
						final int widget_id = c.getInt(field_widget_id);
						final int cellspan_x = c.getInt(field_cellspan_x);
						final int cellspan_y = c.getInt(field_cellspan_y);
						final int location_x = c.getInt(field_location_x);
						final int location_y = c.getInt(field_location_y);
						
						// Create widget in a new thread
						Thread t = new Thread() {
							// The background thread only posts the work back, so the widget lookup
							// and view creation run on the UI thread in posted order.
							public void run() {
								Runnable r = new Runnable() {
									public void run() {
										AppWidgetProviderInfo info = mAppWidgetManager.getAppWidgetInfo(widget_id);
										if (info != null) {
											// Update and delete paths take the last path segment
											// of a tag Uri as the _object_id, so this Uri must end
											// in the row id.
											Uri uri = Uri.parse("workspace/" + object_id);
											addApplicationWidget(info, uri, widget_id, false, location_x, location_y, new int[] {cellspan_x, cellspan_y});
										} else {
											// A widget id with no provider info left is removed
											// from the database, so it is not retried on the next
											// load.
											mContext.getContentResolver().delete(LauncherProvider.WORKSPACE_URI, "_object_id=?", new String[] { String.valueOf(object_id) });
										}
									}
								};
								post(r);
							}
						};
						t.setPriority(Thread.MIN_PRIORITY);
						t.start();
						// Add application to workspace
					} else if (type.equals("application")) {
						final String packageName = c.getString(field_packagename);
						final int x = c.getInt(field_location_x);
						final int y = c.getInt(field_location_y);

						ApplicationInfo ai;
						try {
							// A package that is no longer installed has its row deleted, either
							// through the null check or through NameNotFoundException.
							ai = mPackageManager.getApplicationInfo(packageName, PackageManager.GET_META_DATA);
							if (ai != null) {
								final GridItem item = new GridItem(mContext, ai);
								Uri uri = Uri.parse("workspace/" + object_id);
								item.setUri(uri);
								Runnable r = new Runnable() {
									public void run() {
										loadApplicationFromDatabase(x, y, item);
									}
								};
								post(r);
							} else { 
								mContext.getContentResolver().delete(LauncherProvider.WORKSPACE_URI, "_object_id=?", new String[] { String.valueOf(object_id) });
								Log.e(getClass().toString(), "Workspace #" + numWorkspace + ": No application info found for app id #" + object_id + ", deleting app from workspace");
							}
						} catch (PackageManager.NameNotFoundException e) {
							mContext.getContentResolver().delete(LauncherProvider.WORKSPACE_URI, "_object_id=?", new String[] { String.valueOf(object_id) });
							Log.e(getClass().toString(), "Workspace #" + numWorkspace + ": No application info found for app id #" + object_id + ", deleting app from workspace");
						}
						// Add folder to workspace
					} else if (type.equals("folder")) {
						// Folder contents are loaded by the folder icon itself, once it has been
						// added.
						final int x = c.getInt(field_location_x);
						final int y = c.getInt(field_location_y);
						final String label = c.getString(field_label);
						final Uri uri = Uri.parse("workspace/" + object_id);
						Runnable r = new Runnable() {
							public void run() {
								createFolderFromDatabase(x, y, uri, label);
							}
						};
						post(r);
					}	
				} while(c.moveToNext());
			}
			c.close();
			c.deactivate();
		} else {
			Log.e(getClass().toString(), "Workspace #" + numWorkspace + ": No cursor");
		}
	}
	
	/**
	 * Creates a folder icon from the database at a given position in the workspace. Creates a new user interface element
	 * for this icon and registers actions for it.
	 * 
	 * @param x The x position of this folder
	 * @param y The y position of this folder
	 * @param uri The uri to the database for this folder
	 * @param label The label for this folder
	 */
	private void createFolderFromDatabase(int x, int y, Uri uri, String label) {
		// The x and y are cell indices. For a 120x150 cell, cell (2,1) gets margins 240 and 150.
		FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(mCellWidth, mCellHeight);
		lp.leftMargin = x * mCellWidth;
		lp.topMargin = y * mCellHeight;

		FolderIconView fiv = new FolderIconView(mContext, uri);
		fiv.setLayoutParams(lp);
		fiv.setLabel(label);
		addView(fiv);
		// Items are loaded after the icon is added to this view.
		fiv.loadItemsFromDatabase();
		fiv.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				FolderIconView fiv = (FolderIconView) v;
				if (mFolderOpenListener != null) {
					isFolderOpen = true;
					mFolderOpenListener.folderOpened();
				}
				// This needs mFolderView from initCellSizes.
				mFolderView.setOnTextChangeListener(fiv);
				mFolderView.setItems(fiv.getItems());
				mFolderView.setText(fiv.getLabel());
				mFolderView.setVisibility(View.VISIBLE);
			}
		});
		fiv.setOnLongClickListener(new OnLongClickListener() {
			public boolean onLongClick(View v) {
				mDraggedCurrentView = v;
				mDragController.startDrag(v, WorkspaceView.this, v, DragController.DRAG_ACTION_MOVE);
				return true;
			}
		});
	}
	
	/**
	 * Initialize target cells and resulting rectangles. The results are stored in two lists and 
	 * can be obtained for collision checking of dragged and dropped icons.
	 */
	public void initCellSizes() {
		// Both lists are static and are rebuilt from scratch on every call, so a new cell size
		// replaces the old targets for all workspaces.
		mTargetRects.clear();
		mTargetCells.clear();
		
		if (mTargetRects.isEmpty()) {
			// 1x1 single cells
			for (int i=0;i<4;i++)
				for (int j=0;j<4;j++) {
					Rect r = new Rect();
					r.left = j*mCellWidth;
					r.top = i*mCellHeight;
					r.right = r.left + mCellWidth;
					r.bottom = r.top + mCellHeight;
					mTargetRects.add(r);
				}

			// 2x1
			for (int i=0;i<4;i++)
				for (int j=0;j<3;j++) {
					Rect r = new Rect();
					r.left = j*mCellWidth;
					r.top = i*mCellHeight;
					r.right = r.left+(mCellWidth*2);
					r.bottom = r.top+mCellHeight;
					mTargetRects.add(r);
				}
			
			// 3x1
			for (int i=0;i<4;i++)
				for (int j=0;j<2;j++) {
					Rect r = new Rect();
					r.left = j*mCellWidth;
					r.top = i*mCellHeight;
					r.right = r.left+(mCellWidth*3);
					r.bottom = r.top+mCellHeight;
					mTargetRects.add(r);
				}

			// 4x1
			for (int i=0;i<4;i++) {
				Rect r = new Rect();
				r.left = 0;
				r.top = i*mCellHeight;
				r.right = r.left+(mCellWidth*4);
				r.bottom = r.top+mCellHeight;
				mTargetRects.add(r);
			}

			// 2x2 (widgets only)
			for (int i=0;i<3;i++)
				for (int j=0;j<3;j++) {
					Rect r = new Rect();
					r.left = j*mCellWidth;
					r.top = i*mCellHeight;
					r.right = r.left+(mCellWidth*2);
					r.bottom = r.top+(mCellHeight*2);
					mTargetRects.add(r);
				}
			
			// 3x2 (widgets only)
			for (int i=0;i<3;i++)
				for (int j=0;j<2;j++) {
					Rect r = new Rect();
					r.left = j*mCellWidth;
					r.top = i*mCellHeight;
					r.right = r.left+(mCellWidth*3);
					r.bottom = r.top+(mCellHeight*2);
					mTargetRects.add(r);
				}
			
			// 4x2 (widgets only)
			for (int i=0;i<3;i++)
				for (int j=0;j<3;j++) {
					Rect r = new Rect();
					r.left = 0;
					r.top = i*mCellHeight;
					r.right = r.left+(mCellWidth*4);
					r.bottom = r.top+(mCellHeight*2);
					mTargetRects.add(r);
				}
				
			// 2x3 (widgets only)
			for (int i=0;i<2;i++)
				for (int j=0;j<3;j++) {
					Rect r = new Rect();
					r.left = j*mCellWidth;
					r.top = i*mCellHeight;
					r.right = r.left+(mCellWidth*2);
					r.bottom = r.top+(mCellHeight*3);
					mTargetRects.add(r);
				}

			// 3x3 (widgets only)
			for (int i=0;i<2;i++)
				for (int j=0;j<2;j++) {
					Rect r = new Rect();
					r.left = j*mCellWidth;
					r.top = i*mCellHeight;
					r.right = r.left+(mCellWidth*3);
					r.bottom = r.top+(mCellHeight*3);
					mTargetRects.add(r);
				}
			
			// 4x3 (widgets only)
			for (int i=0;i<2;i++) {
				Rect r = new Rect();
				r.left = 0;
				r.top = i*mCellHeight;
				r.right = r.left+(mCellWidth*4);
				r.bottom = r.top+(mCellHeight*3);
				mTargetRects.add(r);
			}

			// 2x4 (widgets only)
			for (int i=0;i<3;i++) {
				Rect r = new Rect();
				r.left = i*mCellWidth;
				r.top = 0;
				r.right = r.left+(mCellWidth*2);
				r.bottom = r.top+(mCellHeight*4);
				mTargetRects.add(r);
			}

			// 3x4 (widgets only)
			for (int i=0;i<2;i++) {
				Rect r = new Rect();
				r.left = i*mCellWidth;
				r.top = 0;
				r.right = r.left+(mCellWidth*3);
				r.bottom = r.top+(mCellHeight*4);
				mTargetRects.add(r);
			}

			// 4x4 (widgets only)
			Rect r = new Rect();
			r.left = 0;
			r.top = 0;
			r.right = r.left+(mCellWidth*4);
			r.bottom = r.top+(mCellHeight*4);
			mTargetRects.add(r);
		}
		
		// Single cells
		for (int i=0;i<4;i++)
			for (int j=0;j<4;j++) {
				Rect r = new Rect();
				r.left = j*mCellWidth;
				r.top = i*mCellHeight;
				r.right = r.left+mCellWidth;
				r.bottom = r.top+mCellHeight;
				mTargetCells.add(r);
			}

		// The drop zone and folder view are looked up in this view's grandparent. This needs the
		// workspace to be attached two levels deep, and onDropCompleted and the folder click
		// handlers depend on these fields being set.
		mDropZone = (DropZone) ((ViewGroup) getParent().getParent()).findViewById(R.id.droparea);
		mFolderView = (FolderView) ((ViewGroup) getParent().getParent()).findViewById(R.id.folderview);
	}

	/**
	 * Reset the layout size after an orientation change
	 * @param p The view displaying this workspace
	 * @param orientation The orientation to change to
	 */
	public void onOrientationChanged(WorkspaceViewPager p, int orientation) {
		// Clearing the children and the flag makes the next onSizeChanged rebuild the target
		// rectangles and reload every item from the database at the new cell size.
		int[] sz = p.getCellSize();
		initialized = false;
		removeAllViews();
		mCellWidth = sz[0];
		mCellHeight = sz[1];
	}
	
	@Override
	public void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// Contents are loaded only on the first size change after construction or after
		// onOrientationChanged resets the flag. By then the cell size is set and the view is
		// attached, which initCellSizes needs for its parent lookups.
		if (!initialized) {
			initCellSizes();
			loadCellContents();
			initialized = true;
		}
	}

	@Override
	public void onLayout(boolean changed, int left, int top, int right,
			int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		final int childCount = getChildCount();
		if (childCount>0) {
			for (int i = 0; i < childCount; i++) {
				final View child = getChildAt(i);
				FrameLayout.LayoutParams p = (FrameLayout.LayoutParams) child.getLayoutParams();
				// Children are positioned by their margins, not by gravity. Each is snapped to the
				// first target rectangle that holds its margin box.
				Rect childRect = findRect(p.leftMargin, p.topMargin, p.leftMargin+child.getWidth(), p.topMargin+child.getHeight());
				if (childRect!=null) {
					int centerX = childRect.centerX();
					int centerY = childRect.centerY();
					// Halving truncates, so an odd-sized target loses one pixel. For left 0 and
					// right 121, centerX is 60 and the child is laid out from 0 to 120.
					int l = centerX - (childRect.width()/2);
					int t = centerY - (childRect.height()/2);
					int r = centerX + (childRect.width()/2);
					int b = centerY + (childRect.height()/2);
					child.layout(l, t, r, b);
				}
			}
		}
	}

	@Override
	public void setChildrenDrawnWithCacheEnabled(boolean enabled) {
		super.setChildrenDrawnWithCacheEnabled(enabled);
		final int count = getChildCount();
		for (int i = 0; i < count; i++) {
			final View view = getChildAt(i);
			// Children are clickable only while cached drawing is enabled.
			view.setClickable(enabled);
		}
	}

	@Override
	public void setChildrenDrawingCacheEnabled(boolean enabled) {
		final int count = getChildCount();
		for (int i = 0; i < count; i++) {
			final View view = getChildAt(i);
			// A child's drawing cache is built before caching is switched on or off.
			view.buildDrawingCache(true);
			view.setDrawingCacheEnabled(enabled);
		}
	}

	/**
	 * Determine the first target rectangle which contains the given rectangle.
	 * 
	 * @param left The left X coordinate
	 * @param top The top Y coordinate
	 * @param right The right X coordinate
	 * @param bottom The bottom Y coordinate
	 * @return The first Rect for the workspace containing the given rectangle, null if none
	 */
	public Rect findRect(int left, int top, int right, int bottom) {
		// The first match in list order wins. 1x1 cells come first, then wider and taller spans,
		// so a child fitting in one cell snaps to that cell rather than to a larger target that
		// also contains it.
		int size = mTargetRects.size();
		Rect r;
		for (int i=0;i<size;i++) {
			r = mTargetRects.get(i);
			// Rect.contains with four coordinates needs the given box to lie fully inside the
			// target, so a child overhanging every target gets null and keeps the position
			// FrameLayout gave it.
			if(r.contains(left, top, right, bottom)) {
				return r;
			}
		}
		return null;
	}

	/**
	 * Return the width of our cells
	 * @return The width of one cell
	 */
	public int getCellWidth() {
		return mCellWidth;
	}

	/**
	 * Return the height of our cells
	 * @return The height of one cell
	 */
	public int getCellHeight() {
		return mCellHeight;
	}

	/**
	 * Display a hint of the future place of a dragged item
	 */
	@Override
	public void onDraw(Canvas canvas) {
	    super.onDraw(canvas);
	    // The hint is drawn only while a drag is running and a suggestion exists.
	    if (mSuggestedCell != null && mDragging) {
	    	// Hint will be square for icons and folders and rectangular for widgets
	    	if (mDraggedCurrentView instanceof LauncherAppWidgetHostView) {
	    		int x = mSuggestedCell.x;
	    		int y = mSuggestedCell.y;
	    		// The widget hint is inset 10 pixels on each side of the suggested span.
	    		canvas.drawRect(x+10, y+10, (x+mSuggestedCell.width)-10, (y+mSuggestedCell.height)-10, mSuggestCellPaint);
	    	} else {
	    		// The icon hint is a square half a cell wide, placed a quarter cell in. Cell width
	    		// is used on both axes, so a 120 px cell gives a 60 px square offset by 30.
	    		int x = mSuggestedCell.x+(mCellWidth/4);
	    		int y = mSuggestedCell.y+(mCellWidth/4);
	    		canvas.drawRect(x, y, x+(mCellWidth/2), y+(mCellWidth/2), mSuggestCellPaint);
	    	}
	    }
	}

	/**
	 * correctCellSize rounds a width and height up to whole multiples of the cell size.
	 * 
	 * @param width The width of the drawn view
	 * @param height The height of the drawn view
	 * @return The fixed size array with a corrected width and height
	 */
	private int[] correctCellSize(int width, int height) {
		int[] wh = new int[2];
		int w = width;
		int h = height; 
		
		// Sizes are rounded up to the next whole cell, up to four cells. With a 100 px cell, 80
		// becomes 100, 150 becomes 200 and 200 stays 200. Anything over four cells is returned
		// unchanged and then matches no target in suggestCell.
		if (w<mCellWidth)
			w=mCellWidth;
		if ((w>mCellWidth) && (w<(mCellWidth*2)))
			w=mCellWidth*2;
		if ((w>mCellWidth*2) && (w<(mCellWidth*3)))
			w=mCellWidth*3;
		if ((w>mCellWidth*3) && (w<(mCellWidth*4)))
			w=mCellWidth*4;

		if (h<mCellHeight)
			h=mCellHeight;
		if ((h>mCellHeight) && (h<(mCellHeight*2)))
			h=mCellHeight*2;
		if ((h>mCellHeight*2) && (h<(mCellHeight*3)))
			h=mCellHeight*3;
		if ((h>mCellHeight*3) && (h<(mCellHeight*4)))
			h=mCellHeight*4;
		
		wh[0] = w;
		wh[1] = h;
		
		return wh;
	}
	
	/**
	 * Update the cell location when dragging an existing or new object
	 * 
	 * @param x The x coordinate of the drag position
	 * @param y The y coordinate of the drag position
	 */
	public void suggestCell(int x, int y) {
		// This needs mDraggedCurrentView and mSuggestedCell to be non-null. When no free target is
		// found, the previous suggestion is left as it was.
		int size = mTargetRects.size();
		
		// If the dragged icon gets very small, make sure we still have a rect
		// to create a suggestion for
		int dragWidth = mDraggedCurrentView.getWidth();
		int dragHeight = mDraggedCurrentView.getHeight();
		// Only the width decides the path below, so an item one cell wide takes the single-cell
		// branch whatever its height.
		int[] dragSize = correctCellSize(dragWidth, dragHeight);
		
		// Don't add widgets on a taken space
		boolean suggest = true;
		
		// Objects larger than one cell and widgets need a free target of their own size
		if ((dragSize[0] != mCellWidth) || (mDraggedCurrentView instanceof LauncherAppWidgetHostView)) {		
			Rect r;
			Rect dragRect = null;
			
			for (int i=0;i<size;i++) {
				r = mTargetRects.get(i);
				// The target must contain the drag point and have exactly the rounded size; the
				// first such rectangle in list order is used.
				if ((r.contains(x, y) && (r.width() == dragSize[0]) && (r.height() == dragSize[1]))) {
					dragRect = r;
					break;
				}
			}
			if (dragRect != null) {
				// check for collision
				int numChilds = getChildCount();
				for (int i=0;i<numChilds;i++) {
					View child = getChildAt(i);
					// The dragged view is told apart from the other children by its id, so it does
					// not collide with its own old place. mTmpRect is shared with
					// getChildAtPosition.
					if (child.getId() != mDraggedCurrentView.getId()) {
						Rect r2 = mTmpRect;
						child.getHitRect(r2);
						if (Rect.intersects(r2, dragRect)) {
							suggest = false;
							break;
						}
					}
				}
			} else 
				suggest = false;

			if (suggest) {
				mSuggestedCell.x = dragRect.left;
				mSuggestedCell.y = dragRect.top;
				mSuggestedCell.width = dragSize[0];
				mSuggestedCell.height = dragSize[1];
				invalidate();
			}
		} else {
			// single cell drag and the only target we need is the one where we are dropping at
			Rect r;
			// 1x1 cells come first in the list, so this picks the cell under the point.
			for (int i=0;i<size;i++) {
				r = mTargetRects.get(i);
				if (r.contains(x, y)) {
					mSuggestedCell.x = r.left;
					mSuggestedCell.y = r.top;
					mSuggestedCell.width = dragSize[0];
					mSuggestedCell.height = dragSize[1];
					invalidate();
					return;
				}
			}
		}
	}

	/**
	 * Set a folder open listener for this workspace, handy for hide transitions if
	 * the user has a folder open.
	 * @param fl The listener for a workspace
	 */
	public void setFolderOpenListener(FolderOpenListener fl) {
		mFolderOpenListener = fl;
	}

	/**
	 * Transform a width and height to a set of celllocations
	 * @param width The width of a view
	 * @param height The height of a view
	 * @return celculated x and y cells into an array
	 */
	private int[] rectToCell(int width, int height) {
		// Spans are ceil(size / cell width) on both axes, with height also divided by cell width.
		// A 250x110 minimum with a 120 px cell gives spans 3 and 1.
		int[] spans = null;
		
		if (((mDisplayDensity == DisplayMetrics.DENSITY_MEDIUM) || (mDisplayDensity == DisplayMetrics.DENSITY_LOW))) {
			if (mSystemApplication) {
				// Widgets are resized depending on the density of the device
				float cellWidth = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 100, mDisplayMetrics);
				int spanX = (int) Math.ceil((float) width / cellWidth);
				int spanY = (int) Math.ceil((float) height / cellWidth);
				spans = new int[] { spanX, spanY };
			} else {
				float cellWidth = mCellWidth;
				int spanX = (int) Math.ceil((float) width / cellWidth);
				int spanY = (int) Math.ceil((float) height / cellWidth);
				spans = new int[] { spanX, spanY };
			}
		} else if (mDisplayDensity == DisplayMetrics.DENSITY_HIGH) {
			float cellWidth = mCellWidth;
			int spanX = (int) Math.ceil((float) width / cellWidth);
			int spanY = (int) Math.ceil((float) height / cellWidth);
			spans = new int[] { spanX, spanY };
		} else {
			// Any other density sizes by the cell width, as high density does.
			float cellWidth = mCellWidth;
			spans = new int[] { (int) Math.ceil((float) width / cellWidth), (int) Math.ceil((float) height / cellWidth) };
		}
		return spans;
	}

	/**
	 * Change coordinates to cell positions (an x and y offset)
	 * 
	 * @param x The x coordinates
	 * @param y The y coordinates
	 * @return Calculated x, y cell offset
	 */
	private int[] getCellPosition(int x, int y) {
		// Something is wrong if we are not yet measured, but failsafe if code
		// somewhere else changed
		if (getMeasuredWidth() != 0) {
			// See if cellsize is initialized
			if (mCellWidth == 0) {
				// A zero cell width means onOrientationChanged has not run yet, so the size is
				// taken from the pager and the targets are built first.
				WorkspaceViewPager pager = ((WorkspaceViewPager) getParent());
				int[] sz = pager.getCellSize();
				mCellWidth = sz[0];
				mCellHeight = sz[1];
				initCellSizes();
			}
			// Calculate number of cells based on size
			int numCellsX = (getMeasuredWidth()/mCellWidth);
			// The integer division drops any partial cell at the right or bottom edge.
			int numCellsY = (getMeasuredHeight()/mCellHeight);
			// Return the current offset position after dropping so we can add elements here
			int cellX = 0;
			int cellY = 0;
			// The index stops at the cell holding the point. A point outside the grid ends on the
			// last cell: with four 120 px cells, x 250 gives 2 and x 500 gives 3.
			for (int i=0;i<numCellsX;i++) {
				cellX = i;
				if ((x>=i*mCellWidth) && (x<(i*mCellWidth)+mCellWidth))
					break;
			}
			for (int j=0;j<numCellsY;j++) {
				cellY = j;
				if ((y>=(j*mCellHeight)) && (y<(j*mCellHeight)+mCellHeight))
					break;
			}
			return new int[] { cellX, cellY }; 
		} else {
			// An unmeasured view gives cell 0,0.
			return new int[2];
		}
	}
	
	/**
	 * Add an application widget to this workspace
	 * 
	 * @param info The provider information for this Application widget
	 * @param myUri The uri for looking up this item in the database
	 * @param appWidgetId The allocated application widget ID
	 * @param register Register the allocated appwidget
	 * @param x The x position of this widget in the workspace
	 * @param y The y position of this widget in the workspace
	 * @param cellspan The cell (cellx, celly) sizes for this widget
	 */
	public void addApplicationWidget(AppWidgetProviderInfo info, Uri myUri, int appWidgetId, boolean register, int x, int y, int[] cellspan) {
		final LauncherAppWidgetHostView hostView = (LauncherAppWidgetHostView) mAppWidgetHost.createView(mContext, appWidgetId, info);

		hostView.setAppWidget(appWidgetId, info);

		// Convert to cells for our grid system
		int[] spans = rectToCell(info.minWidth, info.minHeight);

		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(spans[0]*mCellWidth, spans[1]*mCellHeight);
		
		// With register set, x and y are pixel margins that are converted to cells for storage;
		// without it, they are stored cell indices that are multiplied back to pixels.
		if (register) {
			params.leftMargin = x;
			params.topMargin = y;
		} else {
			params.leftMargin = (x*mCellWidth);
			params.topMargin = (y*mCellHeight);
		}
		this.addView(hostView, params);
		
		hostView.setOnLongClickListener(new OnLongClickListener() {
			public boolean onLongClick(View view) {
				mDraggedCurrentView = view;
				mDragController.startDrag(view, WorkspaceView.this, view, DragController.DRAG_ACTION_MOVE);
				return true;
			}
		});

		// A random id keeps suggestCell from treating another child as the dragged widget.
		int uuid = UUID.randomUUID().toString().hashCode();
		hostView.setId(uuid);

		if (register) {
			// Only registered widgets get a new row; loaded widgets keep the Uri they were read
			// with as their tag.
			int[] position = getCellPosition(x, y);

			ContentValues values = new ContentValues();
			values.put("object_type", "widget");
			values.put("object_packagename", info.provider.getPackageName());
			values.put("object_widget_id", hostView.getAppWidgetId());
			values.put("object_workspace", numWorkspace);
			values.put("object_location_x", position[0]);
			values.put("object_location_y", position[1]);
			values.put("object_cellspan_x", spans[0]);
			values.put("object_cellspan_y", spans[1]);
			Uri uri = mContext.getContentResolver().insert(LauncherProvider.WORKSPACE_URI, values);
			hostView.setTag(uri);
		} else 
			hostView.setTag(myUri);
	}
	
	/**
	 * Open a new dialog to ask the user if he wants to remove a package from its persistent memory. 
	 * 
	 * @param pkg The package name to uninstall
	 */
	private void requestPackageRemove(final String pkg) {
		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);

		Intent intent = mPackageManager.getLaunchIntentForPackage(pkg);
		
		boolean isSystemApplication = false;
		
		// Check what package we are going to uninstall and if it is a system app there are
		// no uninstall possibilities
		try {
			ActivityInfo act = mPackageManager.getActivityInfo(intent.getComponent(), PackageManager.GET_META_DATA);
			int flags = act.applicationInfo.flags;
			if ((flags&ApplicationInfo.FLAG_SYSTEM)!=0)
				isSystemApplication=true;
		} catch (PackageManager.NameNotFoundException e) {
			// If the activity cannot be found, no dialog is shown.
			return;
		}
			
		if (isSystemApplication) {
			builder.setMessage(mResources.getString(R.string.uninstall_message_forbidden))
			.setCancelable(false)
			.setPositiveButton(mResources.getString(android.R.string.ok), new DialogInterface.OnClickListener() { 
				public void onClick(DialogInterface dialog, int id) {
					dialog.cancel();
				}
			})
			.setCancelable(true)
			.setTitle(mResources.getString(R.string.uninstall_error));
		} else {
			// We can safely ask for removal
			builder.setMessage(mResources.getString(R.string.uninstall_request))
			.setCancelable(false)
			.setPositiveButton(mResources.getString(android.R.string.yes), new DialogInterface.OnClickListener() { 
				public void onClick(DialogInterface dialog, int id) {
					Uri packageURI = Uri.parse("package:"+pkg);
					Intent uninstallIntent = new Intent(Intent.ACTION_DELETE, packageURI);
					mContext.startActivity(uninstallIntent);
				}
			})
			.setNegativeButton(mResources.getString(android.R.string.no), new DialogInterface.OnClickListener() { 
				public void onClick(DialogInterface dialog, int id) {
					dialog.cancel();
				}
			})
			.setCancelable(true)
			.setTitle(mResources.getString(R.string.remove_app));
		} 

		AlertDialog alert = builder.create();
		alert.show();
	}
	
	public boolean acceptDrop(DragSource source, int x, int y, int xOffset, int yOffset, DragView dragView, Object dragInfo, int dragAction) {
		mDragAction = dragAction;
		
		// A drop without an earlier drag move still gets a suggestion, computed from the drop
		// point.
		if (mSuggestedCell == null) {
			mSuggestedCell = new SuggestedCell();
			suggestCell(x,y);
		}

		// User asked to delete this object, so what was dropped doesn't matter
		if (removeItem)
			return true;
		
		int px = mSuggestedCell.x;
		int py = mSuggestedCell.y;

		// Nothing may be dropped on a widget, and widgets may not be dropped on icons or folders
		View child = getChildAtPosition(px,py);
		// This rejects any drop aimed at a widget, and any widget aimed at an icon or folder,
		// unless the child there is the dragged object itself.
		if ((child instanceof LauncherAppWidgetHostView) || (((child instanceof FolderIconView) && (dragInfo instanceof LauncherAppWidgetHostView)) || ((child instanceof IconTextView) && (dragInfo instanceof LauncherAppWidgetHostView))) && (!child.equals(dragInfo))) {
			return false;
		}

		return true;
	}

	public Rect estimateDropLocation(DragSource source, int x, int y, int xOffset, int yOffset, DragView dragView, Object dragInfo, Rect recycle) {
		// The estimate is always one cell at the origin.
		return new Rect(0,0,mCellWidth,mCellHeight);
	}

	public void onDragEnter(DragSource source, int x, int y, int xOffset, int yOffset, DragView dragView, Object dragInfo, int dragAction) {
		mDragAction = dragAction;
	}

	public void onDragExit(DragSource source, int x, int y, int xOffset, int yOffset, DragView dragView, Object dragInfo, int dragAction) {
		mDragAction = dragAction;
	}

	public void onDragOver(DragSource source, int x, int y, int xOffset, int yOffset, DragView dragView, Object dragInfo, int dragAction) {
		mDragAction = dragAction;
	}

	@Override
	public void onDrop(DragSource source, int x, int y, int xOffset, int yOffset, DragView dragView, Object dragInfo, int dragAction) {
		mDragAction = dragAction;
		
		// Get the current position to drop in from the dragview
		if (mSuggestedCell == null) {
			mSuggestedCell = new SuggestedCell();
			suggestCell(x, y);
		}
		
		// px and py are the pixel top-left corner of the suggested cell, not the raw drop point.
		int px = mSuggestedCell.x;
		int py = mSuggestedCell.y;

		// Copy drops come from outside the workspace grid. The source is left as it was and only
		// new rows are written here.
		if (mDragAction == DragController.DRAG_ACTION_COPY) {
			View childOnPlace = getChildAtPosition(px, py);
			if (removeItem) {
				// User doesn't want this item, in case of an application, ask for uninstall
				if (dragInfo instanceof GridItem)
					requestPackageRemove(((GridItem)dragInfo).getPackageName());
				// In this mode, we copy items to the workspace, no changes are made to the
				// original place of the dropped item.
				mDragController.cancelDrag();
			} else {
				// No other items are on the proposed drop area
				if (childOnPlace == null) {
					GridItem item = (GridItem) dragInfo;
					setupApplicationChild(px, py, item, true);
				} else {
					// Destination is holding a folder, so add object to folder
					if (childOnPlace instanceof FolderIconView) {
						GridItem item = (GridItem) dragInfo;
						FolderIconView fiv = (FolderIconView) childOnPlace;
						// An item without a Uri has no database row yet, so one is inserted before
						// it joins the folder.
						if (item.getUri() == null) {
							ContentValues values = new ContentValues();
							int[] position = getCellPosition(px, py);
							values.put("object_type", "application");
							values.put("object_packagename", item.getPackageName());
							values.put("object_workspace", numWorkspace);
							values.put("object_location_x", position[0]);
							values.put("object_location_y", position[1]);
							values.put("object_cellspan_x", 1);
							values.put("object_cellspan_y", 1);
							// Add entry to database, storing Uri's by key description (workspace/item)
							Uri uri = mContext.getContentResolver().insert(LauncherProvider.WORKSPACE_URI, values);
							item.setUri(uri);
						}
						fiv.addItem(item);
					} else if (dragInfo instanceof LauncherAppWidgetHostView) {
						Log.e(getClass().toString(), "Widget on place found, not handled");
					} else {
						// New dragged application item, merge into a new folder
						FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(mCellWidth, mCellHeight);
						lp.leftMargin = px;
						lp.topMargin = py;
						GridItem item = (GridItem) dragInfo;
						
						if (item.getUri() == null) {
							ContentValues values = new ContentValues();
							int[] position = getCellPosition(px, py);
							values.put("object_type", "application");
							values.put("object_packagename", item.getPackageName());
							values.put("object_workspace", numWorkspace);
							values.put("object_location_x", position[0]);
							values.put("object_location_y", position[1]);
							values.put("object_cellspan_x", 1);
							values.put("object_cellspan_y", 1);
							// Add entry to database, storing Uri's by key description (workspace/item)
							Uri uri = mContext.getContentResolver().insert(LauncherProvider.WORKSPACE_URI, values);
							item.setUri(uri);
						}
						
						GridItem childItem = (GridItem) childOnPlace.getTag();
						if (childItem.getUri() == null) {
							ContentValues values = new ContentValues();
							int[] position = getCellPosition(px, py);
							values.put("object_type", "application");
							values.put("object_packagename", childItem.getPackageName());
							values.put("object_workspace", numWorkspace);
							values.put("object_location_x", position[0]);
							values.put("object_location_y", position[1]);
							values.put("object_cellspan_x", 1);
							values.put("object_cellspan_y", 1);
							// Add entry to database, storing Uri's by key description (workspace/item)
							Uri uri = mContext.getContentResolver().insert(LauncherProvider.WORKSPACE_URI, values);
							childItem.setUri(uri);
						}

						ArrayList<GridItem> items = new ArrayList<GridItem>();
						items.add(item);
						items.add(childItem);
						// The folder's row is inserted by createFolder, at the cell of px and py.
						createFolder(items, lp, null);
						removeView(childOnPlace);
					}
				}
			}
		} else if (mDragAction == DragController.DRAG_ACTION_MOVE) {
			// A move drop from another WorkspaceView goes to the last branch; same-workspace moves
			// and other sources take the first.
			WorkspaceView parent = (source instanceof WorkspaceView) ? (WorkspaceView) source : null;
			// The dragged item was moved within this workspace
			if ((parent == this) || !(source instanceof WorkspaceView)) {
				if (removeItem) {
					if (mDraggedCurrentView != null) {
						Uri deleteuri = null;
						if (mDraggedCurrentView instanceof LauncherAppWidgetHostView) {
							LauncherAppWidgetHostView widget = (LauncherAppWidgetHostView) mDraggedCurrentView;
							int appWidgetId = widget.getAppWidgetId();
							deleteuri = (Uri) widget.getTag();
							// The widget id is released from the host before the view and row are
							// removed.
							mAppWidgetHost.deleteAppWidgetId(appWidgetId);
						} else {
							if (mDraggedCurrentView instanceof IconTextView) {
								deleteuri = ((GridItem) mDraggedCurrentView.getTag()).getUri();
							} else if (mDraggedCurrentView instanceof FolderIconView) {
								FolderIconView fiv = (FolderIconView) mDraggedCurrentView;
								deleteuri = fiv.getUri();
								fiv.removeItems();
							}
						}
						removeView(mDraggedCurrentView);
						if (deleteuri != null) {
							final Uri uri = deleteuri;
							// The row delete is posted, so it runs after the current drop handling
							// finishes.
							Runnable r = new Runnable() {
								public void run() {
									String object_id = uri.getLastPathSegment();
									mContext.getContentResolver().delete(LauncherProvider.WORKSPACE_URI, "_object_id=?", new String[] { object_id });
								}
							};
							post(r);
						}
					}
					// The remove flag is cleared here as well as in onDropCompleted.
					removeItem = false;
				} else {
					View childOnPlace = getChildAtPosition(px, py);
					// If an icon was dragged from a initial position, we can update its new position on the screen
					if (mDraggedCurrentView != null) {
						// If we have a collision, we can create a new folder
						if (childOnPlace != null) {
							FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(mCellWidth, mCellHeight);
							lp.leftMargin = px;
							lp.topMargin = py;
							
							// Is the destination child item the same as the dragged item?
							if (childOnPlace.equals(mDraggedCurrentView)) {
								// Dropping onto its own place keeps the view's current size and
								// only moves it to the suggested cell.
								lp = new FrameLayout.LayoutParams(mDraggedCurrentView.getWidth(), mDraggedCurrentView.getHeight());
								lp.leftMargin = px;
								lp.topMargin = py;
								mDraggedCurrentView.setLayoutParams(lp);
								if (mDraggedCurrentView instanceof LauncherAppWidgetHostView) {
									Uri uri = (Uri) mDraggedCurrentView.getTag();
									updateItemInDatabase(uri, px, py);
								} else if (mDraggedCurrentView instanceof FolderIconView) {
									FolderIconView fiv = (FolderIconView) mDraggedCurrentView;
									updateFolderInDatabase(fiv, px, py);
								}
							} else {
								// Destination is holding a folder, so add object to folder
								if (childOnPlace instanceof FolderIconView) {
									if (dragInfo instanceof GridItem) {
										GridItem item = (GridItem) dragInfo;
										FolderIconView fiv = (FolderIconView) childOnPlace;
										fiv.addItem(item);
										removeView(mDraggedCurrentView);
									} else {
										FolderIconView child = (FolderIconView) childOnPlace;
										FolderIconView oldFolder = (FolderIconView) dragInfo;
										ArrayList<GridItem> items = oldFolder.getItems();
										child.addItems(items);
										// Remove the old folder database entry
										String object_id = oldFolder.getUri().getLastPathSegment();
										mContext.getContentResolver().delete(LauncherProvider.WORKSPACE_URI, "_object_id=?", new String[] { object_id });								
										removeView(mDraggedCurrentView);
										removeView(oldFolder);
									}
								} else {
									if (dragInfo instanceof GridItem) {
										// Dragged application item, merge into a new folder
										GridItem item = (GridItem) dragInfo;
										GridItem childItem = (GridItem) childOnPlace.getTag();
										ArrayList<GridItem> items = new ArrayList<GridItem>();
										items.add(item);
										items.add(childItem);
										createFolder(items, lp, null);
										// Delete the merged views
										removeView(mDraggedCurrentView);
										removeView(childOnPlace);
									} else {
										// A dragged folder takes in the application it was dropped on
										GridItem childItem = (GridItem) childOnPlace.getTag();
										FolderIconView fiv = (FolderIconView) dragInfo;
										fiv.addItem(childItem);
										fiv.setLayoutParams(childOnPlace.getLayoutParams());
										updateFolderInDatabase(fiv, px, py);
										removeView(childOnPlace);
									}
								}
							}
						// Widget update
						} else if (mDraggedCurrentView instanceof LauncherAppWidgetHostView) {
							// The widget keeps its layout params, and only the margins move to the
							// suggested pixel corner.
							FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) mDraggedCurrentView.getLayoutParams();
							lp.leftMargin = px;
							lp.topMargin = py;
							mDraggedCurrentView.setLayoutParams(lp);
							Uri uri = (Uri) mDraggedCurrentView.getTag();
							updateItemInDatabase(uri, px, py);
						} else {
							// Update the dragged view back to its new layout
							FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(mCellWidth, mCellHeight);
							// A moved icon or folder is reset to a single cell at the suggested
							// corner.
							lp.leftMargin = px;
							lp.topMargin = py;
							mDraggedCurrentView.setLayoutParams(lp);
							if (mDraggedCurrentView instanceof IconTextView) {
								IconTextView itv = (IconTextView) mDraggedCurrentView;
								GridItem item = (GridItem) itv.getTag();
								updateItemInDatabase(item.getUri(), px, py);
							} else if (mDraggedCurrentView instanceof FolderIconView) {
								FolderIconView fiv = (FolderIconView) mDraggedCurrentView;
								updateFolderInDatabase(fiv, px, py);
							} else {
								Log.e(getClass().toString(), "Other location update required for " + mDraggedCurrentView.getClass().toString());
							}
						}
					}
				}
			// This class moved an item from a different workspace to the current workspace
			} else {
				View childOnPlace = getChildAtPosition(px, py);				
				// No other items are on the proposed drop area
				if (childOnPlace == null) {
					if (dragInfo instanceof GridItem) {
						final GridItem item = (GridItem) dragInfo;
						parent.removeChildViewByTag(item);
						// The update rewrites the workspace number, which moves the row to this
						// workspace.
						updateItemInDatabase(item.getUri(), px, py);
						setupApplicationChild(px, py, item, false);
					} else {
						if (dragInfo instanceof LauncherAppWidgetHostView) {
							LauncherAppWidgetHostView widget = (LauncherAppWidgetHostView) dragInfo;
							FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(widget.getWidth(), widget.getHeight());
							lp.leftMargin = px;
							lp.topMargin = py;
							parent.removeView(widget);
							addView(widget, lp);
							// The listener is set again so later drags name this workspace as
							// their source.
							widget.setOnLongClickListener(new OnLongClickListener() {
								public boolean onLongClick(View view) {
									mDraggedCurrentView = view;
									mDragController.startDrag(view, WorkspaceView.this, view, DragController.DRAG_ACTION_MOVE);
									return true;
								}
							});
							Uri uri = (Uri) widget.getTag();
							updateItemInDatabase(uri, px, py);
						} else {
							FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(mCellWidth, mCellHeight);
							lp.leftMargin = px;
							lp.topMargin = py;
							FolderIconView oldFolder = (FolderIconView) dragInfo;
							ArrayList<GridItem> items = oldFolder.getItems();
							FolderIconView folder = createFolder(items, lp, null);
							// createFolder always labels new folders "Unnamed Folder", so the old
							// label is copied afterwards.
							folder.setLabel(oldFolder.getLabel());
							
							// Remove the old folder database entry
							String object_id = oldFolder.getUri().getLastPathSegment();
							mContext.getContentResolver().delete(LauncherProvider.WORKSPACE_URI, "_object_id=?", new String[] { object_id });								
							parent.removeView(oldFolder);
						}
					}
				// Collision on dropping from other workspace
				} else {
					// Destination is holding a folder, so add object to folder
					if (childOnPlace instanceof FolderIconView) {
						if (dragInfo instanceof GridItem) {
							GridItem item = (GridItem) dragInfo;
							FolderIconView fiv = (FolderIconView) childOnPlace;
							fiv.addItem(item);
							parent.removeChildViewByTag(item);
						} else {
							FolderIconView child = (FolderIconView) childOnPlace;
							FolderIconView oldFolder = (FolderIconView) dragInfo;
							ArrayList<GridItem> items = oldFolder.getItems();
							child.addItems(items);
							// Remove the old folder database entry
							String object_id = oldFolder.getUri().getLastPathSegment();
							mContext.getContentResolver().delete(LauncherProvider.WORKSPACE_URI, "_object_id=?", new String[] { object_id });								
							parent.removeView(oldFolder);
						}
					} else {
						FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(mCellWidth, mCellHeight);
						lp.leftMargin = px;
						lp.topMargin = py;

						if (dragInfo instanceof GridItem) {
							// New dropped object merge into a new folder (no widgets)
							GridItem item = (GridItem) dragInfo;
							GridItem childItem = (GridItem) childOnPlace.getTag();
							ArrayList<GridItem> items = new ArrayList<GridItem>();
							items.add(item);
							items.add(childItem);
							createFolder(items, lp, null);
							
							removeView(childOnPlace);
							parent.removeChildViewByTag(item);
						} else {
							if (dragInfo instanceof LauncherAppWidgetHostView) {
								Log.e(getClass().toString(), "Widget found, not handled (2)");
							} else {
								final GridItem item = (GridItem) childOnPlace.getTag();
								FolderIconView oldFolder = (FolderIconView) dragInfo;
								// The dropped-on application joins the dragged folder before its
								// items are copied into the new folder.
								oldFolder.addItem(item);
								ArrayList<GridItem> items = oldFolder.getItems();
								FolderIconView folder = createFolder(items, lp, null);
								folder.setLabel(oldFolder.getLabel());
								
								// Remove the old folder database entry
								String object_id = oldFolder.getUri().getLastPathSegment();
								mContext.getContentResolver().delete(LauncherProvider.WORKSPACE_URI, "_object_id=?", new String[] { object_id });								
								parent.removeView(oldFolder);
								removeView(childOnPlace);
							}
						}
					}
				}
			}
		}
		// Update the drawing to display all changes
		invalidate();
		System.gc();
	}

	/**
	 * Close an open folder
	 */
	public void closeFolder() {
		// The folder view is hidden only if this workspace marked a folder as open.
		if (isFolderOpen) {
			isFolderOpen = false;
			mFolderView.setVisibility(View.GONE);
		}
	}

	/**
	 * Update an existing (moved) folder in the database
	 * 
	 * @param fiv The folder view updating the position for
	 * @param x The x coordinate
	 * @param y The y coordinate (will be translated to cell positions by getCellPosition)
	 */
	private void updateFolderInDatabase(FolderIconView fiv, int x, int y) {
		// The folder's Uri must end in its _object_id; x and y are pixels that are converted to
		// cells.
		Uri uri = fiv.getUri();
		String id = uri.getLastPathSegment();

		int[] position = getCellPosition(x,y);
		ContentValues values = new ContentValues();
		// Writing the workspace number lets the same update serve moves between workspaces.
		values.put("object_workspace", numWorkspace);
		values.put("object_location_x", position[0]);
		values.put("object_location_y", position[1]);
		mContext.getContentResolver().update(LauncherProvider.WORKSPACE_URI, values, "_object_id=?", new String[] { id });
	}
	
	/**
	 * Add items to a new folder icon and add it to the view. A database entry is
	 * created for the folder if no uri is given.
	 * 
	 * @param items The items for this folder
	 * @param lp The layout position of this folder
	 * @param uri The database uri of this folder, or null
	 * @return The created FolderIconView
	 */
	private FolderIconView createFolder(ArrayList<GridItem> items, FrameLayout.LayoutParams lp, Uri uri) {
		// A new row is inserted only when no Uri is given. Its position is the cell of the pixel
		// margins in lp.
		if (uri == null) {
			ContentValues values = new ContentValues();
			int[] position = getCellPosition(lp.leftMargin, lp.topMargin);
			values.put("object_type", "folder");
			values.put("object_workspace", numWorkspace);
			values.put("object_location_x", position[0]);
			values.put("object_location_y", position[1]);
			values.put("object_cellspan_x", 1);
			values.put("object_cellspan_y", 1);
			// Add entry to database, storing Uri's by key description (workspace/item)
			uri = mContext.getContentResolver().insert(LauncherProvider.WORKSPACE_URI, values);
		}

		FolderIconView fiv = new FolderIconView(mContext, uri);
		fiv.addItems(items);
		fiv.setLayoutParams(lp);
		// Every new folder gets this label; callers that keep an old name set it afterwards.
		fiv.setLabel("Unnamed Folder");
		addView(fiv);

		fiv.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				FolderIconView fiv = (FolderIconView) v;
				if (mFolderOpenListener != null) {
					isFolderOpen = true;
					mFolderOpenListener.folderOpened();
				}
				mFolderView.setOnTextChangeListener(fiv);
				mFolderView.setItems(fiv.getItems());
				mFolderView.setText(fiv.getLabel());
				mFolderView.setVisibility(View.VISIBLE);
			}
		});
		fiv.setOnLongClickListener(new OnLongClickListener() {
			public boolean onLongClick(View v) {
				mDraggedCurrentView = v;
				mDragController.startDrag(v, WorkspaceView.this, v, DragController.DRAG_ACTION_MOVE);
				return true;
			}
		});

		return fiv;
	}

	/**
	 * Update an existing (moved) application in the database
	 * 
	 * @param uri The uri of this item
	 * @param x The x coordinate
	 * @param y The y coordinate (will be translated to cell positions by getCellPosition)
	 */
	private void updateItemInDatabase(Uri uri, int x, int y) {
		// The Uri must be non-null and end in the row id. The pixel position is stored as cell
		// indices, and the workspace number is rewritten as well.
		String id = uri.getLastPathSegment();

		ContentValues values = new ContentValues();
		int[] position = getCellPosition(x,y);
		values.put("object_workspace", numWorkspace);
		values.put("object_location_x", position[0]);
		values.put("object_location_y", position[1]);
		mContext.getContentResolver().update(LauncherProvider.WORKSPACE_URI, values, "_object_id=?", new String[] { id });
	}

	/**
	 * Create a new icon view, bind application data to it, and create the clicklisteners for it
	 * 
	 * @param x The x position of the child
	 * @param y The y position of the child
	 * @param item The application data for this child
	 * @param register Whether the item must be inserted into the database
	 */
	private void setupApplicationChild(int x, int y, final GridItem item, boolean register) {
		// x and y here are pixel margins, while loadApplicationFromDatabase takes cell indices.
		FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(mCellWidth, mCellHeight);
		lp.leftMargin = x;
		lp.topMargin = y;
		
		IconTextView view = new IconTextView(mContext);
		view.setText(item.getLabel().toString());
		view.setIcon(item.getIcon());
		view.setTag(item);
		view.setLayoutParams(lp);
		addView(view);
		
		// Click will start the application this shortcut is pointed at
		view.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				final Intent intent = new Intent(Intent.ACTION_MAIN);
				intent.addCategory(Intent.CATEGORY_LAUNCHER);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_FORWARD_RESULT | Intent.FLAG_ACTIVITY_PREVIOUS_IS_TOP | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
				intent.setComponent(new ComponentName(item.getPackageName(), item.getName()));
				mContext.startActivity(intent);
			}
		});
		// The user started a drag event on this item. Register the continued drag events
		view.setOnLongClickListener(new OnLongClickListener() {
			public boolean onLongClick(View v) {
				GridItem item = (GridItem) v.getTag();
				mDraggedCurrentView = v;
				mDragController.startDrag(v, WorkspaceView.this, item, DragController.DRAG_ACTION_MOVE);
				return true;
			}
		});
		// Store the data into the database if required
		if (register) {
			// The row stores cell indices taken from the pixel position, and the item keeps the
			// returned Uri for later updates and deletes.
			int[] position = getCellPosition(x,y);
			ContentValues values = new ContentValues();
			values.put("object_type", "application");
			values.put("object_packagename", item.getPackageName());
			values.put("object_workspace", numWorkspace);
			values.put("object_location_x", position[0]);
			values.put("object_location_y", position[1]);
			values.put("object_cellspan_x", 1);
			values.put("object_cellspan_y", 1);
			// Add entry to database, storing Uri's by key description (workspace/item)
			Uri uri = mContext.getContentResolver().insert(LauncherProvider.WORKSPACE_URI, values);
			item.setUri(uri);
			view.setTag(item);
		}
		invalidate();
		System.gc();
	}

	/**
	 * Load an application from the database into the view. Add all clicklisteners
	 * to this view.
	 * 
	 * @param x The x position of the application
	 * @param y The y position of the application
	 * @param item The GridItem for this view containing all information about the application
	 */
	private void loadApplicationFromDatabase(int x, int y, final GridItem item) {
		// Stored cell indices are turned into pixels. For a 120x150 cell, cell (1,3) gets margins
		// 120 and 450.
		FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(mCellWidth, mCellHeight);
		lp.leftMargin = x*mCellWidth;
		lp.topMargin =  y*mCellHeight;
	
		IconTextView view = new IconTextView(mContext);
		view.setText(item.getLabel().toString());
		view.setIcon(item.getIcon());
		view.setTag(item);
		view.setLayoutParams(lp);
		addView(view);
		
		// Click will start the application this shortcut is pointed at
		view.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				final Intent intent = new Intent(Intent.ACTION_MAIN);
				intent.addCategory(Intent.CATEGORY_LAUNCHER);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_FORWARD_RESULT | Intent.FLAG_ACTIVITY_PREVIOUS_IS_TOP | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
				intent.setComponent(new ComponentName(item.getPackageName(), item.getName()));
				mContext.startActivity(intent);
			}
		});
		// The user started a drag event on this item. Register the continued drag events
		view.setOnLongClickListener(new OnLongClickListener() {
			public boolean onLongClick(View v) {
				GridItem item = (GridItem) v.getTag();
				mDraggedCurrentView = v;
				mDragController.startDrag(v, WorkspaceView.this, item, DragController.DRAG_ACTION_MOVE);
				return true;
			}
		});
		invalidate();
		System.gc();
	}

	/**
	 * Remove a view from a workspace
	 * 
	 * @param tag An GridItem instance
	 */
	public void removeChildViewByTag(Object tag) {
		// findViewWithTag matches by equals and also searches this view itself.
		View child = findViewWithTag(tag);
		if(child!=null)
			removeView(child);

		invalidate();
	}

	/**
	 * Find a child view in the workspace at the given position
	 * 
	 * @param x The x coordinate
	 * @param y The y coordinate
	 * @return The first child in this workspace containing the point, null if none is found
	 */
	private View getChildAtPosition(int x, int y) {
		// The first child in child order whose hit rect contains the point wins. Hit rects are in
		// this view's coordinates.
		View child = null;

		Rect r = mTmpRect;
		int size = getChildCount();
		for (int i = 0; i < size; i++) {
			View tmp = getChildAt(i);
			tmp.getHitRect(r);
			if (r.contains(x, y)) {
				child = tmp;
				break;
			}
		}
		return child;
	}

	@Override
	public void onDropCompleted(View target, boolean success) {
		// All per-drag state is cleared here, so the next drag starts with no suggestion and no
		// remove request.
		removeItem = false;
		mSuggestedCell = null;
		mDropZone.hide();
		mDraggedCurrentView = null;
	}

	@Override
	public void setDragController(DragController dragger) {
		// The dragged view is taken from the controller's originator at once, and again on each
		// drag start.
		mDragController = dragger;
		mDragController.setDragListener(mDragListener);
		mDraggedCurrentView = mDragController.getOriginator();
	}
	
	/**
	 * Return the drag listener for this workspace
	 * 
	 * @return The drag listener for this workspace
	 */
	public WorkspaceDragListener getDragListener() {
		return mDragListener;
	}
	
	/**
	 * Drag and drop listener tracking the dragged view, the drop suggestion and the remove zone
	 */
	private class WorkspaceDragListener implements DragController.DragListener {
		@Override
		public void onDragEnd() {
			mDragging = false;
		}

		@Override
		public void onDragStart(DragSource source, Object info, int dragAction) {
			mDragAction = dragAction;
			mDragging = true;
			mDraggedCurrentView = mDragController.getOriginator();
			removeItem = false;
		}

		@Override
		public void onDragMove(DragView view, int x, int y) {
			// A drag move may come before any drop, so the suggestion holder is created here if
			// needed.
			if (mSuggestedCell == null) {
				mSuggestedCell = new SuggestedCell();
			}
			
			suggestCell(x, y);
			if (mDropZone.getVisibility() == View.VISIBLE) {
				// While the drop zone is shown, the top 50 pixels act as the remove area. When it
				// is hidden, the remove flag is left as it was.
				if (y<50) {
					removeItem = true;
					mDropZone.setActive(true);
				} else {
					removeItem = false;
					mDropZone.setActive(false);
				}
			}
		}
	}

	public void setDragging(boolean enable) {
		mDragging = enable;
		invalidate();
	}
	
	/**
	 * Update all workspace icon and folder views with a new setting for showing
	 * the bubble text at the bottom of a workspace position.
	 * 
	 * @param enableBubbleText If the bubble text should be enabled for all items
	 */
	public void updateWorkspaceIcons(boolean enableBubbleText) {
		int numChilds = getChildCount();
		for (int i=0;i<numChilds;i++) {
			if (getChildAt(i) instanceof FolderIconView) {
				FolderIconView view = (FolderIconView) getChildAt(i);
				view.onTextBackgroundChanged(enableBubbleText);
			} else if (getChildAt(i) instanceof IconTextView) {
				IconTextView view = (IconTextView) getChildAt(i);
				view.onTextBackgroundChanged(enableBubbleText);
			}
		}
		System.gc();
	}
	
	public void setAppWidgetHost(AppWidgetHost host) {
		mAppWidgetHost = host;
	}
	
	// Updates the workspace if a package was removed, so we can remove non-existing shortcuts
	public void notifyPackageRemoved(ResolveInfo info) {
		int numChilds = getChildCount();
		// Walk backwards so removing a child doesn't skip the next one
		for (int i=numChilds-1;i>=0;i--) {
			View v = getChildAt(i);
			if (v instanceof IconTextView) {
				IconTextView view = (IconTextView) v;
				GridItem item = (GridItem) view.getTag();
				if (item != null) {
					if (item.getPackageName().equals(info.activityInfo.packageName)) {
						// Remove this item, it shouldn't exist anymore
						Uri uri = item.getUri();
						if (uri != null) {
							String object_id = uri.getLastPathSegment();
							mContext.getContentResolver().delete(LauncherProvider.WORKSPACE_URI, "_object_id=?", new String[] { object_id });
						}
						removeView(view);
					}
				}
			} else if (v instanceof LauncherAppWidgetHostView) {
				LauncherAppWidgetHostView view = (LauncherAppWidgetHostView) v;
				// Widgets are matched by the package of their provider and icons by their own
				// package.
				if (view.getAppWidgetInfo().provider.getPackageName().equals(info.activityInfo.packageName)) {
					Uri uri = (Uri) view.getTag();
					if (uri != null) {
						String object_id = uri.getLastPathSegment();
						mContext.getContentResolver().delete(LauncherProvider.WORKSPACE_URI, "_object_id=?", new String[] { object_id });
					}
					removeView(view);				
				}
			} else if (v instanceof FolderIconView) {
				FolderIconView folder = (FolderIconView) v;
				// Remove packages from folder
				folder.removePackage(info.activityInfo.packageName);
				// A folder emptied by the removal loses its row and its view. Folders that still
				// have items stay, with the rest of their contents.
				if (folder.isEmpty()) {
					Uri uri = folder.getUri();
					if (uri != null) {
						String object_id = uri.getLastPathSegment();
						mContext.getContentResolver().delete(LauncherProvider.WORKSPACE_URI, "_object_id=?", new String[] { object_id });
					}
					removeView(v);
				}
			}
		}
	}
}
