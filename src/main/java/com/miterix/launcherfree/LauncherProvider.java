/*
 * Stores home-screen workspace objects in one SQLite table and exposes them through a
 * ContentProvider at this authority. The helper is created in onCreate and opens the database
 * lazily on each call. Every call first sorts its URI into the collection form ("workspace") or
 * the single-row form ("workspace/<digits>"). insert, update and delete act only on the collection
 * form and then notify the same URI. query accepts both forms and registers that URI on the
 * returned cursor, so the notifications reach its observers.
 */
package com.miterix.launcherfree;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;

public class LauncherProvider extends ContentProvider {
	/**
	 * Created in onCreate, so every other provider method depends on onCreate having run first.
	 */
	private CellDatabaseHelper database;
	
	static final String AUTHORITY = "com.miterix.launcherfree.LauncherProvider";
	
	// workspace
	public static final String WORKSPACE_PATH = "workspace";
	public static final Uri WORKSPACE_URI = Uri.parse("content://" + AUTHORITY + "/" + WORKSPACE_PATH);
	public static final String WORKSPACE_TYPE = ContentResolver.CURSOR_DIR_BASE_TYPE + "/"+ WORKSPACE_PATH;
	public static final String WORKSPACE_ITEM_TYPE = ContentResolver.CURSOR_ITEM_BASE_TYPE + "/"+ WORKSPACE_PATH;
	
	// database columns
	public static final String WORKSPACE_OBJECTS = "workspace_objects";
	public static final String WORKSPACE_OBJECT_ID = "_object_id";
	public static final String WORKSPACE_OBJECT_PARENT_ID = "_object_parent_id";
	public static final String WORKSPACE_OBJECT_TYPE = "object_type";
	public static final String WORKSPACE_OBJECT_LABEL = "object_label";
	public static final String WORKSPACE_OBJECT_PACKAGENAME = "object_packagename";
	public static final String WORKSPACE_OBJECT_WIDGET_ID = "object_widget_id";
	public static final String WORKSPACE_OBJECT_WORKSPACE = "object_workspace";
	public static final String WORKSPACE_OBJECT_LOCATION_X = "object_location_x";
	public static final String WORKSPACE_OBJECT_LOCATION_Y = "object_location_y";
	public static final String WORKSPACE_OBJECT_CELLSPAN_X = "object_cellspan_x";
	public static final String WORKSPACE_OBJECT_CELLSPAN_Y = "object_cellspan_y";
	
	// cases
	private static final int WORKSPACE = 10;
	/**
	 * Codes returned by mURIMatcher; a URI matching neither pattern yields UriMatcher.NO_MATCH.
	 */
	private static final int WORKSPACE_ID = 20;

	private static final UriMatcher mURIMatcher;

	/**
	 * Bumping DATABASE_VERSION makes onUpgrade run, which drops and recreates the table, so all
	 * stored workspace rows are lost on any version change.
	 */
	private class CellDatabaseHelper extends SQLiteOpenHelper  {
		private static final String DATABASE_NAME = "phoenix.db";
		private static final int DATABASE_VERSION = 13;
		
		/**
		 * Columns left out of an insert take -1, except object_type and object_workspace, which
		 * are NOT NULL with no default, so an insert lacking either fails.
		 */
		private static final String DATABASE_CREATE_WORKSPACE_OBJECTS = "create table "
			+ WORKSPACE_OBJECTS +
			"(" +
			WORKSPACE_OBJECT_ID + " integer primary key autoincrement, " +
			WORKSPACE_OBJECT_PARENT_ID + " int not null default -1, " +
			WORKSPACE_OBJECT_TYPE + " varchar(100) not null, " + 
			WORKSPACE_OBJECT_LABEL + " varchar(100), " + 
			WORKSPACE_OBJECT_PACKAGENAME + " varchar(255), " +
			WORKSPACE_OBJECT_WIDGET_ID + " int not null default -1, " +
			WORKSPACE_OBJECT_WORKSPACE + " int(1) not null, " +
			WORKSPACE_OBJECT_LOCATION_X + " int(4) not null default -1, " +
			WORKSPACE_OBJECT_LOCATION_Y + " int(4) not null default -1, " +
			WORKSPACE_OBJECT_CELLSPAN_X + " int(2) not null default -1, " +
			WORKSPACE_OBJECT_CELLSPAN_Y + " int(2) not null default -1 );";

		public CellDatabaseHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase database) {
			database.execSQL(DATABASE_CREATE_WORKSPACE_OBJECTS);
		}

		@Override
		public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
			database.execSQL("DROP TABLE IF EXISTS " + WORKSPACE_OBJECTS);
			onCreate(database);
		}
	}
	
	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		// Only WORKSPACE is handled, so a row URI such as ".../workspace/7" deletes nothing, sends
		// no notification and returns 0; callers pick rows through selection instead.
		int uriType = mURIMatcher.match(uri);
		SQLiteDatabase sqlDB = database.getWritableDatabase();
		int rowsDeleted = 0;
		switch (uriType) {
			case WORKSPACE:
				rowsDeleted = sqlDB.delete(WORKSPACE_OBJECTS, selection, selectionArgs);
				getContext().getContentResolver().notifyChange(uri, null);
				break;
		}
		return rowsDeleted;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		int uriType = mURIMatcher.match(uri);
		SQLiteDatabase sqlDB = database.getWritableDatabase();
		long id = 0;
		switch (uriType) {
			case WORKSPACE:
				// insert returns -1 on failure, which would give ".../workspace/-1".
				id = sqlDB.insert(WORKSPACE_OBJECTS, null, values);
				// Notifies the collection URI, so cursors returned by query for that URI see the
				// change.
				getContext().getContentResolver().notifyChange(uri, null);
				// The returned URI is the row's full URI, with scheme and authority.
				return ContentUris.withAppendedId(WORKSPACE_URI, id);
		}
		throw new IllegalArgumentException("Unknown URI: " + uri);
	}

	@Override
	public boolean onCreate() {
		database = new CellDatabaseHelper(getContext());
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
		queryBuilder.setTables(WORKSPACE_OBJECTS);
		int uriType = mURIMatcher.match(uri);
		switch (uriType) {
			case WORKSPACE_ID:
				// The "#" pattern accepts digits only, so the segment is numeric; for
				// ".../workspace/7" the WHERE gains "_object_id=7", ANDed with any caller
				// selection.
				queryBuilder.appendWhere(WORKSPACE_OBJECT_ID + "=" + uri.getLastPathSegment());
				break;
			case WORKSPACE:
				break;
			default:
				throw new IllegalArgumentException("Unknown URI: " + uri);
		}
		SQLiteDatabase db = database.getWritableDatabase();
		Cursor cursor = queryBuilder.query(db, projection, selection, selectionArgs, null, null, sortOrder);
		// Ties the cursor to the queried URI so notifyChange calls from insert, update and delete
		// can signal observers to reload.
		cursor.setNotificationUri(getContext().getContentResolver(), uri);
		return cursor;
	}
	
	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		// Like delete, only the collection URI updates rows; a row URI returns 0 without touching
		// the table.
		int uriType = mURIMatcher.match(uri);
		SQLiteDatabase sqlDB = database.getWritableDatabase();
		int rowsUpdated = 0;
		switch (uriType) {
			case WORKSPACE:
				rowsUpdated = sqlDB.update(WORKSPACE_OBJECTS, values, selection, selectionArgs);
				getContext().getContentResolver().notifyChange(uri, null);
				break;
		}
		return rowsUpdated;
	}
	
	static {
		// Filled once when the class loads, before any provider call can use it.
		mURIMatcher = new UriMatcher(UriMatcher.NO_MATCH);
		mURIMatcher.addURI(AUTHORITY, "workspace", WORKSPACE);
		mURIMatcher.addURI(AUTHORITY, "workspace/#", WORKSPACE_ID);
	}
}
