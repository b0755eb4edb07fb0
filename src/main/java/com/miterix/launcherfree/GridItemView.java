/*
 * A four-column grid of GridItems. The grid is backed by an inner ArrayAdapter that wraps itemList
 * directly and also handles taps and long presses. A tap closes folders and launches application
 * items. A long press closes the apps panel, then either starts a copy drag of an application onto
 * the current workspace or asks the launcher to add the widget. The mutator methods edit itemList
 * and then notify the adapter. Mode 1 forces fixed cell widths, and textDisabled switches cells to
 * an icon-only layout. The launcher reference is static and shared across instances.
 */
package com.miterix.launcherfree;

import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class GridItemView extends GridView implements DragSource {

    public interface OnItemSelectListener {
        void onItemSelect(GridItem item, int position, int mode);
    }

    private Context mContext;
    private List<GridItem> itemList;
    /**
     * 0 by default; 1 makes every text cell maxCellWidth wide.
     */
    private int mMode;
    private static int iconSize;
    private static int maxCellWidth;
    private OnItemSelectListener mOnItemSelectListener;
    private static Launcher mLauncher;
    private DragController mDragController;
    private GridItemAdapter mAdapter;
    /**
     * When true, cells use the imageicon layout with no label and no tag.
     */
    private boolean textDisabled = false;

    /**
     * The adapter is given itemList itself, so any change to the list followed by
     * notifyDataSetChanged is reflected in the grid.
     */
    private class GridItemAdapter extends ArrayAdapter<GridItem> implements
            OnItemClickListener, OnItemLongClickListener {
        public GridItemAdapter(Context context, int resource, int textViewResourceId,
                List<GridItem> objects) {
            super(context, resource, textViewResourceId, objects);
        }

        /**
         * convertView is reused when present; otherwise a cell is inflated from the layout
         * matching textDisabled. In both layouts the icon's params are cast to LinearLayout params
         * and sized to iconSize.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View rowView;

            LayoutInflater inflater = (LayoutInflater) mContext
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            GridItem info = itemList.get(position);
            if (!textDisabled) {
                if (convertView == null) {
                    rowView = inflater.inflate(R.layout.appitem, parent, false);
                } else rowView = convertView;

                // Only mode 1 overrides the cell width.
                if (mMode == 1) {
                    AbsListView.LayoutParams params = (AbsListView.LayoutParams) rowView
                            .getLayoutParams();
                    params.width = maxCellWidth;
                    rowView.setLayoutParams(params);
                }

                TextView textView = (TextView) rowView.findViewById(R.id.label);
                if (textView != null)
                    textView.setText(info.getLabel());
                ImageView imageView = (ImageView) rowView.findViewById(R.id.icon);
                if (imageView != null) {
                    LinearLayout.LayoutParams p = (LinearLayout.LayoutParams) imageView
                            .getLayoutParams();
                    p.width = iconSize;
                    p.height = iconSize;
                    imageView.setLayoutParams(p);
                    imageView.setImageDrawable(info.getIcon());
                }

                rowView.setTag(info);
            }
            else {
                if (convertView == null) {
                    rowView = inflater.inflate(R.layout.imageicon, parent, false);
                } else rowView = convertView;
                ImageView imageView = (ImageView) rowView.findViewById(R.id.icon);
                if (imageView != null) {
                    LinearLayout.LayoutParams p = (LinearLayout.LayoutParams) imageView
                            .getLayoutParams();
                    p.width = iconSize;
                    p.height = iconSize;
                    imageView.setLayoutParams(p);
                    imageView.setImageDrawable(info.getIcon());
                }
            }
            rowView.setDrawingCacheEnabled(true);
            return rowView;
        }

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            mLauncher.closeFolders();
            GridItem info = (GridItem) parent.getItemAtPosition(position);
            if (info.getItemType().equals(GridItem.ITEM_TYPE_APPLICATION)) {
                Intent intent = new Intent(Intent.ACTION_MAIN);
                intent.addCategory(Intent.CATEGORY_LAUNCHER);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_FORWARD_RESULT
                        | Intent.FLAG_ACTIVITY_PREVIOUS_IS_TOP
                        | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                intent.setComponent(new ComponentName(info.getPackageName(), info.getName()));
                mContext.startActivity(intent);
            }
        }

        @Override
        public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
            GridItem item = (GridItem) parent.getItemAtPosition(position);
            mLauncher.closeAppsPanel();
            if (item.getItemType() == GridItem.ITEM_TYPE_APPLICATION) {
                mDragController.addDropTarget(mLauncher.getCurrentWorkspace());
                mDragController.startDrag(view, GridItemView.this, item.copy(),
                        DragController.DRAG_ACTION_COPY);

                return true;
            }

            else {
                AppWidgetProviderInfo info = item.getAppWidgetProviderInfo();
                mLauncher.addApplicationWidget(info);

            }
            return true;
        }
    };

    /**
     * Icon size follows the same density mapping as FolderViewSmall but without the 10 px
     * reduction; for example, HIGH gives 72.
     */
    public GridItemView(Context context, AttributeSet attr) {
        super(context, attr, 0);
        mContext = context;
        itemList = new ArrayList<GridItem>();
        mAdapter = new GridItemAdapter(mContext, R.layout.appitem, 0, itemList);

        Resources r = mContext.getResources();
        DisplayMetrics dm = r.getDisplayMetrics();
        int density = dm.densityDpi;
        switch (density) {
            case DisplayMetrics.DENSITY_HIGH:
                iconSize = 72;
                break;
            case DisplayMetrics.DENSITY_XHIGH:
                iconSize = 96;
                break;
            case DisplayMetrics.DENSITY_MEDIUM:
                iconSize = 48;
                break;
            case DisplayMetrics.DENSITY_LOW:
                iconSize = 36;
                break;
            default:
                iconSize = 48;
                break;
        }

        // Width fills the parent, height starts at 0, and the view type is 1.
        AbsListView.LayoutParams params = new AbsListView.LayoutParams(
                AbsListView.LayoutParams.FILL_PARENT, 0, 1);
        setLayoutParams(params);

        // Four columns, matching maxCellWidth. For example, a width of 1080 gives 1040, then 260,
        // then 250 px per cell.
        setNumColumns(4);
        setAdapter(mAdapter);
        setOnItemClickListener(mAdapter);
        setOnItemLongClickListener(mAdapter);
        int width = dm.widthPixels - 40;
        maxCellWidth = (width / 4) - 10;
        mMode = 0;

        setFocusable(false);
    }

    @Override
    public void setDragController(DragController l) {
        mDragController = l;
    }

    public void setLauncher(Launcher launcher) {
        mLauncher = launcher;
    }

    public void setTextDisabled(boolean disable) {
        textDisabled = disable;
    }

    public void setOnItemSelectListener(OnItemSelectListener l) {
        mOnItemSelectListener = l;
    }

    /**
     * Returns the live list that backs the adapter. Callers who change it must trigger a notify
     * before the grid shows the change.
     */
    public List<GridItem> getItems() {
        return itemList;
    }

    /**
     * The item is matched with equals. GridItem defines none, so this matches by reference, and a
     * copy() of the item will not match the original.
     */
    public void removeItem(GridItem item) {
        itemList.remove(item);
        mAdapter.notifyDataSetChanged();
    }

    public void removeItems() {
        itemList.clear();
        mAdapter.notifyDataSetChanged();
    }

    public void addItem(GridItem item) {
        itemList.add(item);
        mAdapter.notifyDataSetChanged();
    }

    public void addItems(List<GridItem> items) {
        itemList.addAll(items);
        mAdapter.notifyDataSetChanged();
    }

    /**
     * The list is cleared before copying, so passing the list returned by getItems() would leave
     * the grid empty.
     */
    public void setItems(List<GridItem> items) {
        itemList.clear();
        itemList.addAll(items);
        mAdapter.notifyDataSetChanged();
    }

    /**
     * Does not notify the adapter; the new mode applies the next time cells are drawn through
     * getView.
     */
    public void setMode(int mode) {
        mMode = mode;
    }

    /**
     * The grid keeps its items after a drop, since it only starts copy drags.
     */
    @Override
    public void onDropCompleted(View target, boolean success) {
    }

}
