package com.norvatix.provider;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.norvatix.util.Util;

/**
 * Content resolver helper 
 */
public class ResolverHelper
{
	private static final String TAG = Util.generateTAG(ResolverHelper.class);
	
	
	/**
	 * Gets boolean value of first cursor's field with specified name  
	 * 
	 * @param cursor Records set
	 * @param column Field name
	 * 
	 * @return Boolean value
	 */
	public static boolean getColumnBoolean(Cursor cursor, String column)
	{
		boolean result = false;
		// Reads the cursor's current row, so the caller must already be on a row. An absent column
		// gives false here, and 0 or null in the other getters.
		int r = cursor.getColumnIndex(column);
		if (r != -1)
		{
			// Any nonzero value counts as true.
			result = cursor.getInt(r) != 0;
		}
		return result;
	}
	
	
	/**
	 * Gets double value of first cursor's field with specified name  
	 * 
	 * @param cursor Records set
	 * @param column Field name
	 * 
	 * @return Double value
	 */
	public static double getColumnDouble(Cursor cursor, String column)
	{
		double result = 0;
		int r = cursor.getColumnIndex(column);
		if (r != -1)
		{
			result = cursor.getDouble(r);
		}
		return result;
	}
	
	
	/**
	 * Gets float value of first cursor's field with specified name
	 * 
	 * @param cursor Records set
	 * @param column Field name
	 * 
	 * @return Float value
	 */
	public static float getColumnFloat(Cursor cursor, String column)
	{
		float result = 0;
		int r = cursor.getColumnIndex(column);
		if (r != -1)
		{
			result = cursor.getFloat(r);
		}
		return result;
	}
	
	
	/**
	 * Gets integer value of first cursor's field with specified name
	 * 
	 * @param cursor Records set
	 * @param column Field name
	 * 
	 * @return Integer value
	 */
	public static int getColumnInteger(Cursor cursor, String column)
	{
		int result = 0;
		int r = cursor.getColumnIndex(column);
		if (r != -1)
		{
			result = cursor.getInt(r);
		}
		return result;
	}
	
	
	/**
	 * Gets string value of first cursor's field with specified name
	 * 
	 * @param cursor Records set
	 * @param column Field name
	 * 
	 * @return String value
	 */
	public static String getColumnString(Cursor cursor, String column)
	{
		String result = null;
		int r = cursor.getColumnIndex(column);
		if (r != -1)
		{
			result = cursor.getString(r);
		}
		return result;
	}
	
	
	/**
	 * Updates records or insert if record doesn't exist
	 * 
	 * @param cr Content Resolver
	 * @param uri Table Content Uri
	 * @param cv Additional Values
	 * @param selection Selection rule
	 * @param selectionArgs Arguments for selection rule
	 */
	public static void insertOrUpdate(ContentResolver cr, Uri uri, ContentValues cv, String selection, String[] selectionArgs) {
		// A null projection still returns _id, because the provider's select always adds it.
		Cursor cursor = cr.query(uri, null, selection, selectionArgs, null);
		// When several rows match, only the first one is updated.
		if (cursor.moveToFirst()) { // we have data
			String id = cursor.getString(cursor.getColumnIndex(NorvatixProvider.ID_TABLE_NAME));
			Util.debug(TAG, "UPDATING: We have record [" + id + "] for Object");
			// The id goes on as the last path segment. The provider parses it as an integer and
			// updates by _id, ignoring selection.
			cr.update(Uri.withAppendedPath(uri, id) , cv, null, null);
		} 
		else {
			Util.debug(TAG, "INSERTING: We don't have record for Object");
			cr.insert(uri, cv);
		}
		// The cursor is closed on both the update and insert paths.
		cursor.close();
	}
}
