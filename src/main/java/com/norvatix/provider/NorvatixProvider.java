package com.norvatix.provider;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.text.TextUtils;

import com.norvatix.util.Util;

import java.util.HashSet;
import java.util.List;
import java.util.regex.Pattern;

/**
 * ContentProvider for performing operations on SQLite database.
 */
public class NorvatixProvider extends ContentProvider {
	/** Identifier field */
	public static final String	ID_TABLE_NAME	= "_id";
	
	/**
	 * The table name is always the first path segment, and every operation checks it against the
	 * two known tables.
	 */
	private static final int	TABLE_SEGMENT			= 0;

	/** 'norvatix' content authority */
	private static final String CONTENT_AUTHORITY	= "com.norvatix.provider.senscapeprovider";
	/** DATABASE CONTENT URI */
	public static final Uri	CONTENT_URI = Uri.parse("content://" + CONTENT_AUTHORITY + "/");
	/** CATEGORIES TABLE CONTENT URI */
	public static final Uri	CATEGORIES_CONTENT_URI = Uri.parse("content://" + CONTENT_AUTHORITY + "/" + CategoriesAlias.TABLE + "/");
	/** SPOTLIGHT POI TABLE CONTENT URI */
	public static final Uri	SPOTLIGHTS_CONTENT_URI = Uri.parse("content://" + CONTENT_AUTHORITY + "/" + SpotlightAlias.TABLE + "/");

	private static final String URI_SCHEME_BY_ID		= "://<authority>/<table>/<id>";
	private static final String URI_SCHEME_BASE		= "://<authority>/<table>/";
	private static final String URI_SCHEME_ID_AUTHORITY	= "<authority>";
	private static final String URI_SCHEME_TABLE_SUFIX	= "<table>";
	private static final String URI_SCHEME_ID_SUFIX		= "<id>";

	private static final String VND_PREFIX			= "vnd.android.cursor.dir/vnd.norvatix.";
	
	private static final String QUERY_PARAM_LIMIT	= "limit";
	/**
	 * Accepts "count" or "offset, count" as digits with optional spaces, e.g. "20" or "40, 20". It
	 * is checked because the value goes into the SQL unbound.
	 */
	private static final Pattern LIMIT_PATTERN		= Pattern.compile("\\s*\\d+\\s*(,\\s*\\d+\\s*)?");

	private static final String TAG = Util.generateTAG(NorvatixProvider.class);
	
	private SQLiteDatabase mDatabase;
	private DatabaseHelper mDbHelper;


	/**
	 * Create SQL query
	 * 
	 * @param uri Operation data uri
	 * @param projection Query projection
	 * @param selection Where clause
	 * @param selectionArgs Where clause arguments
	 * @param groupBy Group by clause
	 * @param having Having clause
	 * @param sortOrder Sort order clause
	 * 
	 * @return SQL query
	 */
	private String createQuery(Uri uri, String[] projection, String selection, String[] selectionArgs, String groupBy, String having, String sortOrder) {
		String table = uri.getPathSegments().get(TABLE_SEGMENT);
		if (!SpotlightAlias.TABLE.equals(table) && !CategoriesAlias.TABLE.equals(table)) {
			throw new IllegalArgumentException("Unknown table: " + table);
		}
		// transform
		projection = transformProjection(uri, projection);
		groupBy = getGroupBy(uri, groupBy);
		having = getHaving(uri, having);
		sortOrder = transformSortOrder(uri, sortOrder);
		// query string
		String query = getSelect(uri, projection) + getJoin(uri) + getWhere(uri, selection, selectionArgs) + groupBy + having + sortOrder + getLimit(uri);
		Util.debug(TAG, "createQuery: " + query);
		return query;
	}


	/**
	 * Generates substring of 'group by' rules
	 * 
	 * @param uri Operation data uri
	 * @param groupBy Group by clause
	 * 
	 * @return 'group by' substring
	 */
	private String getGroupBy(Uri uri, String groupBy) {
		String table = uri.getPathSegments().get(TABLE_SEGMENT);
		String resGroupBy = null;
		if (SpotlightAlias.TABLE.equals(table)) {
			// Spotlight rows are always grouped by _id, and a caller's groupBy is appended, e.g. "
			// group by spotlight_poi._id, title".
			resGroupBy = " group by " + table + "." + ID_TABLE_NAME;
		}
		if (TextUtils.isEmpty(resGroupBy)) {
			// Null becomes "" so concatenation never prints "null". For other tables a caller's
			// text is used as is, with no " group by" added.
			if (groupBy == null) groupBy = ""; // in case we are not providing default group by
		}
		else if (TextUtils.isEmpty(groupBy)) {
			groupBy = resGroupBy;
		}
		else groupBy = resGroupBy + ", " + groupBy;
		return groupBy;
	}


	/**
	 * Generates sustring of 'having' rules
	 * 
	 * @param uri Operation data uri
	 * @param having Having clause
	 * @return 'having' substring
	 */
	private String getHaving(Uri uri, String having) {
		// Only a space is prefixed, so a caller's text must start with "having".
		return TextUtils.isEmpty(having) ? "" : " " + having;
	}


	/**
	 * Return Join parts. Never return NULL.
	 * 
	 * @param uri Operation data uri
	 * @return 'join' substring
	 */
	private String getJoin(Uri uri) {
		return "";
	}


	/**
	 * Return limit parts. Never return NULL.
	 * 
	 * @param uri Operation data uri
	 * @return 'limit'substring
	 */
	private String getLimit(Uri uri) {
		String limit = uri.getQueryParameter(QUERY_PARAM_LIMIT);
		if (limit == null) return "";
		if (!LIMIT_PATTERN.matcher(limit).matches()) {
			throw new IllegalArgumentException("Invalid limit: " + limit);
		}
		return " limit " + limit;
	}


	/**
	 * Generates SQL 'select' query
	 * 
	 * @param uri Operation data uri
	 * @param projection Select projection
	 * @return 'select' query
	 */
	private String getSelect(Uri uri, String[] projection) {
		String table = uri.getPathSegments().get(TABLE_SEGMENT);
		String projects = Util.arrayToString(projection);
		StringBuilder sql = new StringBuilder("select distinct ");
		// _id is always the first column, aliased as "_id". With a null projection it is the only
		// column.
		sql.append(table + "." + ID_TABLE_NAME + " as " + ID_TABLE_NAME);
		if (projection != null) sql.append(", " + projects);
		sql.append(" from ");
		sql.append(table);
		return sql.toString();
	}


	/**
	 * Generates 'where' part using specified uri, selection and appropriate arguments
	 * 
	 * @param uri Operation data uri
	 * @param selection Where clause
	 * @param selectionArgs Where clause arguments
	 * @return 'where' part
	 */
	private String getWhere(Uri uri, String selection, String[] selectionArgs) {
		String table = uri.getPathSegments().get(TABLE_SEGMENT);
		String last = uri.getLastPathSegment();
		// "where 1" is always true and lets every condition start with " and ".
		StringBuilder sql = new StringBuilder(" where 1");
		// A last segment other than the table name is an id, quoted as a literal, e.g.
		// ".../spotlight_poi/42" adds " and spotlight_poi._id='42'".
		if (!last.equals(table)) {
			sql.append(" and " + table + "." + ID_TABLE_NAME + "=" + DatabaseUtils.sqlEscapeString(last));
		}
		// Parentheses keep an OR in the caller's selection from escaping the id check.
		if (!TextUtils.isEmpty(selection)) {
			// arguments are bound to the selection placeholders by the query
			sql.append(" and (" + selection + ")");
		}
		return sql.toString();
	}


	/**
	 * Return writable database object
	 * 
	 * @return Database object
	 */
	private SQLiteDatabase getWritableDb() {
		// Opened on first use and kept for the provider's lifetime.
		if (mDatabase == null) mDatabase = mDbHelper.getWritableDatabase();
		return mDatabase;
	}


	/**
	 * Notify specified Uri change
	 * 
	 * @param uri Data Uri
	 */
	private void notifyChange(Uri uri) {
		HashSet<Uri> set = new HashSet<Uri>();
		String table = uri.getPathSegments().get(TABLE_SEGMENT);
		set.add(uri);

		// A change to one POI also notifies the table URI, e.g. ".../spotlight_poi/42" also
		// notifies ".../spotlight_poi/". The set drops the duplicate when both are equal. Category
		// changes notify only the given URI.
		if (SpotlightAlias.TABLE.equals(table)) {
			// POIs
			String scheme = uri.getScheme() + URI_SCHEME_BASE.replace(URI_SCHEME_ID_AUTHORITY, uri.getAuthority()).replace(
					URI_SCHEME_TABLE_SUFIX, table);
			set.add(Uri.parse(scheme));
		}

		// notification
		ContentResolver cr = getContext().getContentResolver();
		for (Uri notify : set) {
			cr.notifyChange(notify, null);
		}
	}


	/**
	 * Return tranformed projection
	 * 
	 * @param uri Operation data uri
	 * @param projection Select projection
	 * @return Projection
	 */
	private String[] transformProjection(Uri uri, String[] projection) {
		String table = uri.getPathSegments().get(TABLE_SEGMENT);
		if (SpotlightAlias.TABLE.equals(table)) {
			if (projection != null) {
				for (int i = 0; i < projection.length; i++) {
					Util.debug(TAG, "Projection " + i + ": " + projection[i]);
					// Spotlight projection entries must be constant names like "UID", which become
					// "spotlight_poi.uid as uid". Any other string throws
					// IllegalArgumentException. The caller's array is changed in place.
					projection[i] = SpotlightAlias.valueOf(projection[i]).alias();
				}
			}
		}
		return projection;
	}


	/**
	 * Transforms sort order
	 * 
	 * @param uri Operation data uri
	 * @param sortOrder Sorting order {@link String}
	 * @return Transformed sort order
	 */
	private String transformSortOrder(Uri uri, String sortOrder) {
		String resSortOrder = null;
		// No default order exists, so the result is " order by " plus the caller's text, or ""
		// when there is none.
		if (TextUtils.isEmpty(resSortOrder)) {
			if (sortOrder == null) sortOrder = ""; // in case we are not providing default order
		}
		else if (TextUtils.isEmpty(sortOrder)) {
			sortOrder = resSortOrder;
		}
		else sortOrder = resSortOrder + ", " + sortOrder;
		return sortOrder.length() > 0 ? " order by " + sortOrder : "";
	}


	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		// Unknown tables return -1 and still send a change notification.
		int result = -1;
		List<String> params = uri.getPathSegments();
		String table = params.get(TABLE_SEGMENT);
		if (SpotlightAlias.TABLE.equals(table) || CategoriesAlias.TABLE.equals(table)) {
			try {
				// A numeric last segment deletes that _id and ignores selection. A non-numeric
				// one, including the table name, deletes by selection.
				int id = Integer.parseInt(uri.getLastPathSegment());
				result = getWritableDb().delete(table, ID_TABLE_NAME + "=?", new String[] { String.valueOf(id) });
			}
			catch (NumberFormatException e) {
				// delete by selection
				result = getWritableDb().delete(table, selection, selectionArgs);
			}
		}
		Util.debug(TAG, uri.toString() + " DELETED: " + result);
		notifyChange(uri);
		return result;
	}


	@Override
	protected void finalize() throws Throwable {
		if (mDatabase != null) mDatabase.close();
		super.finalize();
	}


	@Override
	public String getType(Uri uri) {
		String table = uri.getPathSegments().get(TABLE_SEGMENT);
		return VND_PREFIX + table;
	}


	@Override
	public Uri insert(Uri uri, ContentValues values) {
		Uri resultUri = null;
		long result = -1;
		String table = uri.getPathSegments().get(TABLE_SEGMENT);
		if (SpotlightAlias.TABLE.equals(table) || CategoriesAlias.TABLE.equals(table)) {
			// ignore all not POI and Category inserts
			result = getWritableDb().insert(table, null, values);
			if (result >= 0) {
				resultUri = Uri.parse(uri.getScheme()
						+ URI_SCHEME_BY_ID.replace(URI_SCHEME_ID_AUTHORITY, uri.getAuthority()).replace(URI_SCHEME_TABLE_SUFIX, table).replace(
								URI_SCHEME_ID_SUFIX, Long.toString(result)));
			}
		}
		Util.debug(TAG, uri.toString() + " INSERTED: " + result);
		notifyChange(uri);
		return resultUri;
	}


	@Override
	public boolean onCreate() {
		// The database is not opened here. getWritableDb opens it on the first request.
		mDbHelper = new DatabaseHelper(getContext());
		return true;
	}


	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		Util.debug(TAG, "query: " + uri.toString());
		// Bind args are dropped when there is no selection. The path id is a quoted literal, and
		// args with no placeholders make rawQuery throw.
		String[] args = TextUtils.isEmpty(selection) ? null : selectionArgs;
		return getWritableDb().rawQuery(createQuery(uri, projection, selection, selectionArgs, null, null, sortOrder), args);
	}


	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		int result = -1;
		List<String> params = uri.getPathSegments();
		String table = params.get(TABLE_SEGMENT);
		if (SpotlightAlias.TABLE.equals(table) || CategoriesAlias.TABLE.equals(table)) {
			// ignore all not POI and Category
			try {
				// Same id-or-selection rule as delete.
				int id = Integer.parseInt(uri.getLastPathSegment());
				result = getWritableDb().update(table, values, ID_TABLE_NAME + "=?", new String[] { String.valueOf(id) });
			}
			catch (NumberFormatException e) {
				// update by selection
				result = getWritableDb().update(table, values, selection, selectionArgs);
			}
		}
		Util.debug(TAG, uri.toString() + " UPDATED: " + result);
		notifyChange(uri);
		return result;
	}
}
