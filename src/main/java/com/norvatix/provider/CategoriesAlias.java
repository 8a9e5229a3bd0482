package com.norvatix.provider;

import android.content.ContentValues;
import android.database.Cursor;

import com.norvatix.data.category.Category;
import com.norvatix.util.Util;

import java.util.Locale;

/**
 * Categories table aliases
 */
public enum CategoriesAlias {
	/** Category id */
	ID		("id",			"categories.id"),
	/** Name */
	NAME	("name",		"categories.name"),
	/** POI's count */
	CNT		("cnt",			"categories.cnt");


	/** Categories table name */
	public static final String	TABLE	= "categories";
	private static final String		TAG			= Util.generateTAG(CategoriesAlias.class);

	/** Alias' name */
	public String				column;
	/** Alias' full name */
	public String				fullColumn;

	/** Return selection string to select one item */
	private static final String SELECTION = ID.fullColumn + "=?";

	/**
	 * Creates Alias with specified names
	 * 
	 * @param column - alias' name
	 * @param fullColumn - alias' full name
	 */
	private CategoriesAlias(String column, String fullColumn) {
		this.column = column;
		this.fullColumn = fullColumn;
	}


	/**
	 * Creates Category from cursor
	 * 
	 * @param categoryCursor Category cursor
	 * @return Category
	 */
	public static Category createObject(Cursor categoryCursor) {
		Category category = new Category();
		// Reads by short column name. A column missing from the cursor leaves 0 or null rather
		// than failing.
		category.id = ResolverHelper.getColumnInteger(categoryCursor, ID.column);
		category.name = ResolverHelper.getColumnString(categoryCursor, NAME.column);
		category.count = ResolverHelper.getColumnInteger(categoryCursor, CNT.column);
		return category;
	}


	/**
	 * Return ContentValues for Category
	 * 
	 * @param item Category
	 * @return ContentValues
	 */
	public static ContentValues generateValues(Object item) {
		ContentValues cv = null;
		// Anything other than a Category, including null, yields null ContentValues.
		if (item != null && item instanceof Category) {
			Category category = (Category) item;
			Util.debug(TAG, "Generating ContentValues for Category: " + category.name);
			cv = new ContentValues();
			cv.put(ID.column, category.id);
			cv.put(NAME.column, category.name);
			cv.put(CNT.column, category.count);
		}
		return cv;
	}


	/**
	 * Creates Category fields names string array
	 * 
	 * @return Field names array
	 */
	public static String[] projection() {
		// Lowercased constant names equal the column values ("id", "name", "cnt"). The provider
		// aliases only spotlight projections, so these pass through as plain column names.
		return new String[] { ID.name().toLowerCase(Locale.ROOT), NAME.name().toLowerCase(Locale.ROOT), CNT.name().toLowerCase(Locale.ROOT) };
	}


	/**
	 * Return selection string
	 * 
	 * @return Selection
	 */
	public static String selection() {
		return SELECTION;
	}


	/**
	 * Creates Category selection arguments array
	 * 
	 * @param item Category
	 * @return Selection Arguments array
	 */
	public static String[] selectionArgs(Object item) {
		String[] array = null;
		if (item != null && item instanceof Category) {
			Category category = (Category) item;
			// Bound as a decimal string, e.g. id 7 gives {"7"}, which fills the "categories.id=?"
			// selection.
			array = new String[] { Integer.toString(category.id) };
		}
		return array;
	}


	/**
	 * Creates fields aliases array
	 * 
	 * @return Full aliases array
	 */
	protected String[] _aliases() {
		return new String[] {
			ID.alias(), NAME.alias()
		};
	}


	/**
	 * Return full name with specified alias
	 * 
	 * @return Alias with name
	 */
	public String alias() {
		// Example: ID.alias() gives "categories.id as id".
		return new StringBuilder(fullColumn).append(" as ").append(column).toString();
	}
}
