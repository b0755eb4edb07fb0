/*
 * Shows a folder's items as one fixed-width cell per item, inflated from the appitem layout.
 * Tapping a cell closes open folders and launches the item's activity by package and class name.
 * The icon size and cell width are static, computed in each constructor from the screen density
 * and width, and shared by all instances.
 */
package com.miterix.launcherfree;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class FolderViewSmall extends LinearLayout {
    private Context mContext;
    private List<GridItem> itemList;
    /**
     * Static, so the most recently constructed instance's values apply to every instance.
     */
    private static int iconSize;
    private static int maxCellWidth;
    private static Launcher mLauncher;

    public FolderViewSmall(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        itemList = new ArrayList<GridItem>();

        Resources r = mContext.getResources();
        DisplayMetrics dm = r.getDisplayMetrics();
        int density = dm.densityDpi;
        // Icon pixel size is chosen by density bucket and then reduced by 10. For example, XHIGH
        // gives 96 - 10 = 86, and any unlisted density falls back to 48 - 10 = 38.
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
        iconSize -= 10;
        // The screen width minus 40 px is split into four cells, each 10 px narrower. For example,
        // a width of 720 gives 680, then 170, then 160.
        int width = dm.widthPixels - 40;
        maxCellWidth = (width / 4) - 10;
    }

    public void setLauncher(Launcher l) {
        mLauncher = l;
    }

    /**
     * The stored list is replaced with the given items and every child view is rebuilt, one per
     * item. An empty list leaves the view with no children.
     */
    public void setItems(ArrayList<GridItem> items) {
        itemList.clear();
        itemList.addAll(items);

        removeAllViews();

        LayoutInflater inflater = (LayoutInflater) mContext
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        for (int i = 0; i < itemList.size(); i++) {
            View rowView = inflater.inflate(R.layout.appitem, this, false);
            // The row is inflated with this view as parent but not attached, so its layout params
            // are LinearLayout params that this code can resize.
            LayoutParams params = (LayoutParams) rowView.getLayoutParams();
            params.width = maxCellWidth;
            params.height = LayoutParams.WRAP_CONTENT;
            params.bottomMargin = 5;
            rowView.setLayoutParams(params);

            TextView textView = (TextView) rowView.findViewById(R.id.label);
            if (textView != null)
                textView.setText(itemList.get(i).getLabel());
            ImageView imageView = (ImageView) rowView.findViewById(R.id.icon);
            if (imageView != null) {
                LayoutParams p = (LayoutParams) imageView.getLayoutParams();
                p.width = iconSize;
                p.height = iconSize;
                imageView.setLayoutParams(p);
                imageView.setImageDrawable(itemList.get(i).getIcon());
            }
            // The tag carries the item so the shared click listener can find which entry was
            // tapped.
            rowView.setTag(itemList.get(i));
            rowView.setBackgroundResource(R.drawable.selectable_item);
            addView(rowView);

            rowView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Folders are closed before the launch. The component is built from
                    // getPackageName and getName, so the item must hold a class name for the
                    // launch to target an activity.
                    mLauncher.closeFolders();
                    GridItem info = (GridItem) view.getTag();
                    Intent intent = new Intent(Intent.ACTION_MAIN);
                    intent.addCategory(Intent.CATEGORY_LAUNCHER);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                            | Intent.FLAG_ACTIVITY_FORWARD_RESULT
                            | Intent.FLAG_ACTIVITY_PREVIOUS_IS_TOP
                            | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                    intent.setComponent(new ComponentName(info.getPackageName(), info.getName()));
                    mContext.startActivity(intent);
                }
            });
        }
        // Requests a fresh layout after the children have been replaced.
        requestLayout();
    }
}
