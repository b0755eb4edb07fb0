/*
 * Describes one launcher entry, either an application or a widget. It is built from an
 * ApplicationInfo, a ResolveInfo or an AppWidgetProviderInfo. The label and icon are loaded
 * through the PackageManager, and each item gets a random long id. Context and PackageManager are
 * static and overwritten by every construction. copy() carries over every field except the Uri.
 */
package com.miterix.launcherfree;

import android.appwidget.AppWidgetProviderInfo;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.net.Uri;

import java.util.Random;

public class GridItem {
    private static Context mContext;
    private static PackageManager mPackageManager;
    public static final String ITEM_TYPE_APPLICATION = "application";
    public static final String ITEM_TYPE_FOLDER = "folder";
    public static final String ITEM_TYPE_FOLDERITEM = "folderitem";
    public static final String ITEM_TYPE_WIDGET = "widget";
    /**
     * One shared generator supplies ids for every item; it does not check ids for uniqueness.
     */
    private static Random mRnd = new Random();

    /**
     * The class name comes from the package's launch intent. If there is no launch intent, or the
     * activity lookup fails, mName stays null. appInfo and widgetInfo stay null here.
     */
    public GridItem(Context context, ApplicationInfo info) {
        mContext = context;
        mPackageManager = mContext.getPackageManager();
        itemType = ITEM_TYPE_APPLICATION;
        label = info.loadLabel(mPackageManager);
        icon = info.loadIcon(mPackageManager);
        mPackageName = info.packageName;
        Intent intent = mPackageManager.getLaunchIntentForPackage(mPackageName);
        if (intent != null) {
            try {
                ActivityInfo aInfo = mPackageManager.getActivityInfo(intent.getComponent(), PackageManager.GET_META_DATA);
                mName = aInfo.name;
            } catch (PackageManager.NameNotFoundException e) {

            }
        }
        id = mRnd.nextLong();
    }

    /**
     * A null activity name becomes an empty string. The icon is loaded through appInfo in
     * loadIcon.
     */
    public GridItem(Context context, ResolveInfo info) {
        mContext = context;
        mPackageManager = mContext.getPackageManager();
        appInfo = info;
        itemType = ITEM_TYPE_APPLICATION;
        label = info.loadLabel(mPackageManager);
        mPackageName = info.activityInfo.packageName;
        mName = info.activityInfo.name!=null?info.activityInfo.name:"";
        id = mRnd.nextLong();
        loadIcon();
    }

    /**
     * Widget items never set mName, so it stays null.
     */
    public GridItem(Context context, AppWidgetProviderInfo info) {
        mContext = context;
        mPackageManager = mContext.getPackageManager();
        widgetInfo = info;
        itemType = ITEM_TYPE_WIDGET;
        label = info.label;
        mPackageName = info.provider.getPackageName();
        id = mRnd.nextLong();
        loadIcon();
    }
    
    /**
     * Used only by copy(), which fills every field itself.
     */
    private GridItem() {
                
    }

    /**
     * A new item with this one's fields but no Uri, so a copy drag writes and keeps its own row.
     */
    public GridItem copy() {
        // Fields are assigned by reference, so the copy shares the same id, Drawable and info
        // objects as the original.
        GridItem item = new GridItem();
        item.id = id;
        item.mPackageName = mPackageName;
        item.mName = mName;
        item.itemType = itemType;
        item.icon = icon;
        item.label = label;
        item.appInfo = appInfo;
        item.widgetInfo = widgetInfo;
        return item;
    }
    
    public Drawable getIcon() {
        return icon;
    }

    public CharSequence getLabel() {
        return label;
    }

    public ResolveInfo getResolveInfo() {
        return appInfo;
    }

    public AppWidgetProviderInfo getAppWidgetProviderInfo() {
        return widgetInfo;
    }

    public String getItemType() {
        return itemType;
    }

    /**
     * The application branch reads appInfo, which only the ResolveInfo constructor sets. For
     * widgets, an icon id of 0 means there is no resource to load. Any null result falls back to
     * ic_launcher.
     */
    private void loadIcon() {
        icon = null;
        if (itemType.equals(ITEM_TYPE_APPLICATION)) {
            icon = appInfo.loadIcon(mPackageManager);
        } else {
            if (widgetInfo.icon != 0)
                icon = mPackageManager.getDrawable(widgetInfo.provider.getPackageName(),
                        widgetInfo.icon, null);
        }
        if (icon == null)
            icon = mContext.getResources().getDrawable(R.drawable.ic_launcher);
    }

    public String getPackageName() {
        return mPackageName;
    }

    public String getName() {
        return mName;
    }
    
    public void setUri(Uri uri) {
        mUri = uri;
    }

    public Uri getUri() {
        return mUri;
    }
    
    private long id;
    /**
     * Stays null until setUri is called, and copy() leaves it null.
     */
    private Uri mUri;
    private String mPackageName;
    private String mName;
    private String itemType;
    private Drawable icon;
    private CharSequence label;
    private ResolveInfo appInfo;
    private AppWidgetProviderInfo widgetInfo;
}
