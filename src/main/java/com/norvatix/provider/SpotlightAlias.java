package com.norvatix.provider;

import android.content.ContentValues;
import android.database.Cursor;

import com.norvatix.data.Action;
import com.norvatix.data.POI;
import com.norvatix.data.spotlight.SpotlightPOI;
import com.norvatix.util.Util;

/**
 * Spotlight POI table aliases
 */
public enum SpotlightAlias {
	/** POI id */
	_ID				("_id",				"spotlight_poi._id"),
	/** Unique Identifier */
	UID				("uid",				"spotlight_poi.uid"),
	/** Title */
	TITLE			("title",			"spotlight_poi.title"),
	/** Latitude */
	LATITUDE		("latitude",		"spotlight_poi.latitude"),
	/** Longitude */
	LONGITUDE		("longitude",		"spotlight_poi.longitude"),
	/** Image Url */
	IMAGE_URL		("image_url",		"spotlight_poi.image_url"),
	/** Category Id */
	CATEGORY_ID		("category_id",		"spotlight_poi.category_id"),
	/** Channel name */
	CHANNEL_NAME	("channel_name",	"spotlight_poi.channel_name"),
	/** Channel title */
	CHANNEL_TITLE	("channel_title",	"spotlight_poi.channel_title"),
	/** POI is priced */
	PRICED			("priced",			"spotlight_poi.priced"),
	/** POI Identifier */
	POI_ID			("poi_id",			"spotlight_poi.poi_id"),
	/** Display full info while openeing POI */
	DISPLAY_FULL	("display_full",	"spotlight_poi.display_full"),
	/** Details line 2 */
	LINE2			("line2",			"spotlight_poi.line2"),
	/** Details line 3 */
	LINE3			("line3",			"spotlight_poi.line3"),
	/** Details line 4 */
	LINE4			("line4",			"spotlight_poi.line4"),
	/** Attribution */
	ATTRIBUTION		("attribution",		"spotlight_poi.attribution"),
	/** Altitude */
	ALT				("alt",				"spotlight_poi.alt"),
	/** Relative Altitude */
	RELATIVE_ALT	("relative_alt",	"spotlight_poi.relative_alt"),
	/** Tags */
	TAGS			("tags",			"spotlight_poi.tags"),
	/** Features */
	FEATURES			("features",			"spotlight_poi.features"),
	/** Favorite */
	FAVORITE		("favorite",		"spotlight_poi.favorite"),
	/** Is Search */
	SEARCH			("search",			"spotlight_poi.search"),
	/** Initialization/update date */			
	INIT			("init_date",		"spotlight_poi.init_date");

	/** Spotlight POI table name */
	public static final String	TABLE				= "spotlight_poi";
	/** Fake POI uid */
	public static final String	FAKE_LOADING_UID	= "-1";
	private static final String		TAG				= Util.generateTAG(SpotlightAlias.class);

	/** Return selection string to select one item */
	private static final String SELECTION = UID.column + "=?";

	/** Alias' name */
	public String				column;
	/** Alias' full name */
	public String				fullColumn;


	/**
	 * Create Alias with specified names
	 * 
	 * @param column Alias' name
	 * @param fullColumn Alias' full name
	 */
	private SpotlightAlias(String column, String fullColumn) {
		this.column = column;
		this.fullColumn = fullColumn;
	}


	/**
	 * Return full aliases array
	 * 
	 * @return Full aliases array
	 */
	public static String[] aliases() {
		// Leaves out _ID, which the provider's select adds, and INIT.
		return new String[] {
				UID.alias(),
				TITLE.alias(),
				LATITUDE.alias(),
				LONGITUDE.alias(),
				IMAGE_URL.alias(),
				CATEGORY_ID.alias(),
				CHANNEL_NAME.alias(),
				CHANNEL_TITLE.alias(),
				PRICED.alias(),
				POI_ID.alias(),
				DISPLAY_FULL.alias(),
				LINE2.alias(),
				LINE3.alias(),
				LINE4.alias(),
				ATTRIBUTION.alias(),
				ALT.alias(),
				RELATIVE_ALT.alias(),
				TAGS.alias(),
				FAVORITE.alias(),
				SEARCH.alias(),
				FEATURES.alias()				
		};
	}


	/**
	 * Create Spotlight POI object from cursor
	 * 
	 * @param poiCursor Spotlight POI cursor
	 * @return Spotlight POI
	 */
	public static SpotlightPOI createObject(Cursor poiCursor) {
		// Reads short column names, so a cursor queried through the provider with projection()
		// fits. _id and init_date are not read.
		SpotlightPOI poi = new SpotlightPOI();
		poi.uid				= ResolverHelper.getColumnString(poiCursor, UID.column);
		poi.title			= ResolverHelper.getColumnString(poiCursor, TITLE.column);
		poi.latitude		= ResolverHelper.getColumnDouble(poiCursor, LATITUDE.column);
		poi.longitude		= ResolverHelper.getColumnDouble(poiCursor, LONGITUDE.column);
		poi.imageURL		= ResolverHelper.getColumnString(poiCursor, IMAGE_URL.column);
		poi.categoryId		= ResolverHelper.getColumnInteger(poiCursor, CATEGORY_ID.column);
		poi.channelName		= ResolverHelper.getColumnString(poiCursor, CHANNEL_NAME.column);
		poi.channelTitle	= ResolverHelper.getColumnString(poiCursor, CHANNEL_TITLE.column);
		// Any nonzero stored value reads as true.
		poi.priced			= ResolverHelper.getColumnBoolean(poiCursor, PRICED.column);
		poi.poiId			= ResolverHelper.getColumnString(poiCursor, POI_ID.column);
		poi.displayFull		= ResolverHelper.getColumnBoolean(poiCursor, DISPLAY_FULL.column);
		poi.line2			= ResolverHelper.getColumnString(poiCursor, LINE2.column);
		poi.line3			= ResolverHelper.getColumnString(poiCursor, LINE3.column);
		poi.line4			= ResolverHelper.getColumnString(poiCursor, LINE4.column);
		poi.attribution 	= ResolverHelper.getColumnString(poiCursor, ATTRIBUTION.column);
		poi.alt				= ResolverHelper.getColumnInteger(poiCursor, ALT.column);
		poi.relativeAlt		= ResolverHelper.getColumnInteger(poiCursor, RELATIVE_ALT.column);
		poi.tags			= ResolverHelper.getColumnString(poiCursor, TAGS.column);
		poi.features		= ResolverHelper.getColumnString(poiCursor, FEATURES.column);
		poi.favorite   		= ResolverHelper.getColumnBoolean(poiCursor, FAVORITE.column);
		poi.search 			= ResolverHelper.getColumnBoolean(poiCursor, SEARCH.column);
		return poi;
	}


	/**
	 * Create condition for selection to get poi loading fake object
	 * 
	 * @param select <b>true</b> - WHERE [field] in, <b>false</b> - WHERE [field] not in
	 * @return Where condition string
	 */
	public static String fakeSelection(boolean select) {
		// Example: true gives "spotlight_poi.uid in ('-1')" and false gives "spotlight_poi.uid not
		// in ('-1')". The constant is inlined, so no bind argument is needed.
		String column = UID.fullColumn;
		if (!select) column = column + " not";
		column = column + " in ('" + FAKE_LOADING_UID + "')";
		return column;
	}


	/**
	 * Fill POI with cursor's data
	 * 
	 * @param poi - POI, created when <b>null</b>
	 * @param poiCursor - POI cursor
	 * @return POI with additional data
	 */
	public static POI fillObject(POI poi, Cursor poiCursor) {
		// A passed POI is filled in place and returned. Its actions are always reset to an empty
		// array.
		if (poi == null) poi = new POI();
		poi.actions		= new Action[0];
		poi.title		= ResolverHelper.getColumnString(poiCursor, TITLE.column);
		poi.latitude	= ResolverHelper.getColumnDouble(poiCursor, LATITUDE.column);
		poi.longitude	= ResolverHelper.getColumnDouble(poiCursor, LONGITUDE.column);
		poi.imageURL	= ResolverHelper.getColumnString(poiCursor, IMAGE_URL.column);
		poi.channelName	= ResolverHelper.getColumnString(poiCursor, CHANNEL_NAME.column);
		// POI.id takes the poi_id column, not uid or _id.
		poi.id			= ResolverHelper.getColumnString(poiCursor, POI_ID.column);
		poi.line2		= ResolverHelper.getColumnString(poiCursor, LINE2.column);
		poi.line3		= ResolverHelper.getColumnString(poiCursor, LINE3.column);
		poi.line4		= ResolverHelper.getColumnString(poiCursor, LINE4.column);
		poi.attribution = ResolverHelper.getColumnString(poiCursor, ATTRIBUTION.column);
		poi.altitude	= ResolverHelper.getColumnInteger(poiCursor, ALT.column);
		poi.relativeAlt = ResolverHelper.getColumnInteger(poiCursor, RELATIVE_ALT.column);
		poi.category	= ResolverHelper.getColumnInteger(poiCursor, CATEGORY_ID.column);
		return poi;
	}


	/**
	 * Return ContentValues for POI
	 * 
	 * @param item POI
	 * @return ContentValues
	 */
	public static ContentValues generateValues(Object item) {
		// Anything other than a SpotlightPOI, including null, yields null.
		ContentValues cv = null;
		if (item != null && item instanceof SpotlightPOI) {
			SpotlightPOI poi = (SpotlightPOI) item;
			Util.debug(TAG, "Generating ContentValues for SpotlightPOI: " + poi.uid);
			cv = new ContentValues();
			cv.put(UID.column,				poi.uid);
			cv.put(TITLE.column,			poi.title);
			cv.put(LATITUDE.column,			poi.latitude);
			cv.put(LONGITUDE.column,		poi.longitude);
			cv.put(IMAGE_URL.column,		poi.imageURL);
			cv.put(CATEGORY_ID.column,		poi.categoryId);
			cv.put(CHANNEL_NAME.column,		poi.channelName);
			cv.put(CHANNEL_TITLE.column,	poi.channelTitle);
			cv.put(PRICED.column,			poi.priced);
			cv.put(POI_ID.column,			poi.poiId);
			// Written as 1 or 0 and read back with getColumnBoolean.
			cv.put(DISPLAY_FULL.column,		poi.displayFull ? 1 : 0);
			cv.put(LINE2.column,			poi.line2);
			cv.put(LINE3.column,			poi.line3);
			cv.put(LINE4.column,			poi.line4);
			cv.put(ATTRIBUTION.column,		poi.attribution);
			cv.put(ALT.column,				poi.alt);
			cv.put(RELATIVE_ALT.column,		poi.relativeAlt);
			cv.put(TAGS.column,				poi.tags);
			cv.put(FEATURES.column,			poi.features);
			// favorite is never put. An update through these values keeps the stored flag, and an
			// insert leaves it unset.
			cv.put(SEARCH.column, 			poi.search ? 1 : 0);
			// Set to the current time in milliseconds each time values are generated, so every
			// insert or update refreshes it.
			cv.put(INIT.column, 	   System.currentTimeMillis());
		}
		return cv;
	}


	/**
	 * Check that string correspond to fake uid
	 * 
	 * @param uid - UID string
	 * @return <b>true</b> if string correspond to fake uid
	 */
	public static boolean isFakeUid(String uid) {
		// Null returns false.
		return FAKE_LOADING_UID.equals(uid);
	}


	/**
	 * Create Spotlight POI fields names string array
	 * 
	 * @return Field names array
	 */
	public static String[] projection() {
		// Returns constant names, not column names, because the provider's transformProjection
		// maps each one through valueOf to an alias. _ID and INIT are left out.
		return new String[] {
				UID.name(),
				TITLE.name(),
				LATITUDE.name(),
				LONGITUDE.name(),
				IMAGE_URL.name(),
				CATEGORY_ID.name(),
				CHANNEL_NAME.name(),
				CHANNEL_TITLE.name(),
				PRICED.name(),
				POI_ID.name(),
				DISPLAY_FULL.name(),
				LINE2.name(),
				LINE3.name(),
				LINE4.name(),
				ATTRIBUTION.name(),
				ALT.name(),
				RELATIVE_ALT.name(),
				TAGS.name(),
				FAVORITE.name(),
				SEARCH.name(),
				FEATURES.name()
		};
	}


	/**
	 * Create minimal Spotlight POI fields names string array (uid, location and category)
	 * 
	 * @return Field names array
	 */
	public static String[] projectionMinimal() {
		// Same naming rule as projection(), and the provider still adds _id.
		return new String[] {
				UID.name(),
				LATITUDE.name(),
				LONGITUDE.name(),
				CATEGORY_ID.name(),
		};
	}


	/**
	 * Return selection string
	 * 
	 * @return Selection
	 */
	public static String selection() {
		// "uid=?" is unqualified. With selectionArgs it matches a POI by uid, as insertOrUpdate
		// expects.
		return SELECTION;
	}


	/**
	 * Create POI selection arguments array
	 * 
	 * @param item Spotlight POI
	 * @return Selection Arguments array
	 */
	public static String[] selectionArgs(Object item) {
		String[] array = null;
		if (item != null && item instanceof SpotlightPOI) {
			SpotlightPOI poi = (SpotlightPOI) item;
			array = new String[] { poi.uid };
		}
		return array;
	}


	/**
	 * Return full name with specified alias
	 * 
	 * @return Alias with name
	 */
	public String alias() {
		// Example: UID.alias() gives "spotlight_poi.uid as uid".
		return new StringBuilder(fullColumn).append(" as ").append(column).toString();
	}
}
