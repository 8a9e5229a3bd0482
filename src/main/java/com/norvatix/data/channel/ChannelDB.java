/*
 * Stores channel descriptions in a local SQLite database and keeps two lists that point at them by
 * channel name: favorites, and featured channels split into subsections. Callers get the one
 * shared instance from getInstance. Writes go through addChannel, which inserts a new row or
 * updates an existing one, and then add a favorites or featured row that names the channel. Reads
 * join favorites or featured to channels, and generateChannel turns each row into a Channel,
 * decoding JSON text columns into filters and custom entries. Removing a channel from one list
 * deletes its channels row only when the other list no longer names it, and cleanDatabase deletes
 * every channels row that neither list names.
 */
package com.norvatix.data.channel;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.provider.BaseColumns;
import android.util.Log;

import com.norvatix.util.Util;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChannelDB {

    /**
     * Column names of the channels table, used both by the CREATE TABLE text in onCreate and as
     * ContentValues keys when rows are inserted or updated.
     */
    public final class Channels implements BaseColumns {
        public static final String NAME = "name";
        public static final String TYPE = "type";
        public static final String TITLE = "title";
        public static final String PUBLISHER = "publisher";
        public static final String SHORT_DESCRIPTION = "shortDescription";
        public static final String DETAIL_DESCRIPTION = "detailDescription";
        public static final String BANNER_BG_COLOR = "bannerBgColor";
        public static final String BANNER_TXT_COLOR = "bannerTxtColor";
        public static final String HAS_BANNER_ICON = "hasBannerIcon";
        public static final String INNER_COLOR = "innerColor";
        public static final String MIDDLE_COLOR = "middleColor";
        public static final String OUTER_COLOR = "outerColor";
        public static final String SPOT_COLOR = "spotColor";
        public static final String TITLE_COLOR = "titleColor";
        public static final String TEXT_COLOR = "textColor";
        public static final String BIW_BG_COLOR = "biwBgColor";
        public static final String HAS_BIW_BG = "hasBiwBG";
        public static final String STATUS = "status";
        public static final String MODIFIED = "modified";
        public static final String SHOW_FILTER_ON_LAUNCH = "showFilterOnLaunch";
        public static final String COUNTRY_CODE = "countryCode";
        public static final String FILTERS = "filters";
        public static final String CUSTOM_CIWS = "customCiws";
        public static final String AUTH_REQUIRED = "authRequired";
        public static final String AUTH_LABEL = "authLabel";
        public static final String AUTH_URL = "authURL";
        public static final String POI_DOMAIN_URL = "poiDomainURL";
        public static final String PREMIUM_PRICE = "premium_price";
        public static final String PREMIUM_CCY = "premium_ccy";
        public static final String PREMIUM_PURCHASED = "premium_purchased";
    }

    /**
     * Column names of the favorites table, which has one row per favorite channel, keyed by name,
     * with seq as the sort column for reads.
     */
    public final class Favorites implements BaseColumns {
        public static final String NAME = "name";
        public static final String ORDER = "seq";
    }

    /**
     * Column names of the featured table, where one channel may appear once per subsection, with
     * seq as the sort column for reads.
     */
    public final class Featured implements BaseColumns {
        public static final String NAME = "name";
        public static final String ORDER = "seq";
        public static final String SUBSECTION = "subsection";
    }

    /**
     * Subsection numbers that callers pass as the subSection argument; they are stored as plain
     * integers in featured.subsection and matched with "=".
     */
    public final class SubSection {
        public static final int ALL = 0;
        public static final int FREE = 1;
        public static final int PAID = 2;
    }

    // The name column is qualified because the joined tables also have one
    private static final String[] PROJECTION =
            new String[]{"channels." + Channels.NAME, Channels.TYPE, Channels.TITLE, Channels.PUBLISHER, Channels.SHORT_DESCRIPTION,
                    Channels.DETAIL_DESCRIPTION, Channels.BANNER_BG_COLOR, Channels.BANNER_TXT_COLOR,
                    Channels.HAS_BANNER_ICON, Channels.INNER_COLOR, Channels.MIDDLE_COLOR, Channels.OUTER_COLOR,
                    Channels.SPOT_COLOR, Channels.TITLE_COLOR, Channels.TEXT_COLOR, Channels.BIW_BG_COLOR,
                    Channels.HAS_BIW_BG, Channels.STATUS, Channels.MODIFIED, Channels.SHOW_FILTER_ON_LAUNCH,
                    Channels.COUNTRY_CODE, Channels.FILTERS, Channels.CUSTOM_CIWS, Channels.AUTH_REQUIRED,
                    Channels.AUTH_LABEL, Channels.AUTH_URL, Channels.POI_DOMAIN_URL, Channels.PREMIUM_PRICE,
                    Channels.PREMIUM_CCY, Channels.PREMIUM_PURCHASED};

    /**
     * Each index is the position of its column in PROJECTION, and generateChannel reads the cursor
     * by these positions, so adding or reordering a PROJECTION entry means renumbering these
     * constants to match.
     */
    public static final int COLUMN_INDEX_NAME = 0;
    public static final int COLUMN_INDEX_TYPE = 1;
    public static final int COLUMN_INDEX_TITLE = 2;
    public static final int COLUMN_INDEX_PUBLISHER = 3;
    public static final int COLUMN_INDEX_SHORT_DESCRIPTION = 4;
    public static final int COLUMN_INDEX_DETAIL_DESCRIPTION = 5;
    public static final int COLUMN_INDEX_BANNER_BG_COLOR = 6;
    public static final int COLUMN_INDEX_BANNER_TXT_COLOR = 7;
    public static final int COLUMN_INDEX_HAS_BANNER_ICON = 8;
    public static final int COLUMN_INDEX_INNER_COLOR = 9;
    public static final int COLUMN_INDEX_MIDDLE_COLOR = 10;
    public static final int COLUMN_INDEX_OUTER_COLOR = 11;
    public static final int COLUMN_INDEX_SPOT_COLOR = 12;
    public static final int COLUMN_INDEX_TITLE_COLOR = 13;
    public static final int COLUMN_INDEX_TEXT_COLOR = 14;
    public static final int COLUMN_INDEX_BIW_BG_COLOR = 15;
    public static final int COLUMN_INDEX_HAS_BIW_BG = 16;
    public static final int COLUMN_INDEX_STATUS = 17;
    public static final int COLUMN_INDEX_MODIFIED = 18;
    public static final int COLUMN_INDEX_SHOW_FILTER_ON_LAUNCH = 19;
    public static final int COLUMN_INDEX_COUNTRY_CODE = 20;
    public static final int COLUMN_INDEX_FILTERS = 21;
    public static final int COLUMN_INDEX_CUSTOM_CIWS = 22;
    public static final int COLUMN_INDEX_AUTH_REQUIRED = 23;
    public static final int COLUMN_INDEX_AUTH_LABEL = 24;
    public static final int COLUMN_INDEX_AUTH_URL = 25;
    public static final int COLUMN_INDEX_POI_DOMAIN_URL = 26;
    public static final int COLUMN_INDEX_PREMIUM_PRICE = 27;
    public static final int COLUMN_INDEX_PREMIUM_CCY = 28;
    public static final int COLUMN_INDEX_PREMIUM_PURCHASED = 29;

    /**
     * Log tag for the SQL and JSON errors that this class catches and logs instead of rethrowing.
     */
    private static final String TAG = Util.generateTAG(ChannelDB.class);

    private static final String DATABASE_NAME = "norvatix.db";
    /**
     * SQLiteOpenHelper compares this number with the version stored in the database file and calls
     * onUpgrade when the stored version is lower, so any schema change needs both a higher number
     * and a matching branch in onUpgrade.
     */
    private static final int DATABASE_VERSION = 5;
    private static final String CHANNELS_TABLE_NAME = "channels";
    private static final String FAVORITES_TABLE_NAME = "favorites";
    private static final String FEATURED_TABLE_NAME = "featured";

    /**
     * Shared instance, created lazily by getInstance and kept for the life of the process.
     */
    private static ChannelDB db = null;

    /**
     * Opens norvatix.db on first use; every method asks it for a database handle instead of
     * keeping one in a field.
     */
    private final DatabaseHelper mOpenHelper;

    private ChannelDB(Context context) {
        mOpenHelper = new DatabaseHelper(context);
    }

    /**
     * Builds a Channel from the current cursor row, which must have been produced with PROJECTION
     * so that the COLUMN_INDEX positions line up. Flag columns are stored as 0 or 1, and any value
     * above 0 becomes true. It never returns null, but a JSON error stops the filter decoding
     * partway, leaving the remaining filter-derived fields at their defaults while the later
     * columns are still read.
     */
    private Channel generateChannel(Cursor c) {
        Channel channel = new Channel();

        channel.name = c.getString(COLUMN_INDEX_NAME);
        channel.channelType = c.getInt(COLUMN_INDEX_TYPE);
        channel.title = c.getString(COLUMN_INDEX_TITLE);
        channel.publisher = c.getString(COLUMN_INDEX_PUBLISHER);
        channel.shortDescription = c.getString(COLUMN_INDEX_SHORT_DESCRIPTION);
        channel.detailDescription = c.getString(COLUMN_INDEX_DETAIL_DESCRIPTION);
        channel.bannerBgColor = c.getInt(COLUMN_INDEX_BANNER_BG_COLOR);
        channel.bannerTxtColor = c.getInt(COLUMN_INDEX_BANNER_TXT_COLOR);
        channel.hasBannerIcon = c.getInt(COLUMN_INDEX_HAS_BANNER_ICON) > 0;
        channel.innerColor = c.getInt(COLUMN_INDEX_INNER_COLOR);
        channel.middleColor = c.getInt(COLUMN_INDEX_MIDDLE_COLOR);
        channel.outerColor = c.getInt(COLUMN_INDEX_OUTER_COLOR);
        channel.spotColor = c.getInt(COLUMN_INDEX_SPOT_COLOR);
        channel.titleColor = c.getInt(COLUMN_INDEX_TITLE_COLOR);
        channel.textColor = c.getInt(COLUMN_INDEX_TEXT_COLOR);
        channel.biwBgColor = c.getInt(COLUMN_INDEX_BIW_BG_COLOR);
        channel.hasBiwBg = c.getInt(COLUMN_INDEX_HAS_BIW_BG) > 0;
        channel.status = c.getInt(COLUMN_INDEX_STATUS);
        channel.modified = c.getLong(COLUMN_INDEX_MODIFIED);
        channel.showFilterOnLaunch = c.getInt(COLUMN_INDEX_SHOW_FILTER_ON_LAUNCH) > 0;
        // The filters and custom entries are stored as JSON array text, so they have to be decoded
        // before the channel can use them.
        channel.countryCode = c.getString(COLUMN_INDEX_COUNTRY_CODE);

        try {
            JSONArray jsonCustomCIWs = new JSONArray(c.getString(COLUMN_INDEX_CUSTOM_CIWS));
            channel.custom_ciws = Channel.parseCustomCIWs(jsonCustomCIWs);
            JSONArray jsonFilters = new JSONArray(c.getString(COLUMN_INDEX_FILTERS));
            channel.filters = Channel.parseFilters(jsonFilters);
            boolean slider = false;

            // Scans the filters for a range slider, which sets the channel's scope. A filter with
            // no info object is skipped.
            for (int i = 0; i < channel.filters.length; i++) {

                Filter filter = channel.filters[i];
                JSONObject jsonFilter = filter.info;
                if (jsonFilter == null) {
                    continue;
                }
                // getString throws JSONException when a filter has no "type", and that jumps to
                // the catch below, so later filters go unchecked and the step that sets
                // flexibleRadius when no slider is found does not run.
                if (jsonFilter.getString("type").equals("RANGE_SLIDER")) {
                    slider = true;

                    // A slider with a value fixes the scope. For example, a "value" of "5" gives
                    // scope 5, because org.json's getInt also parses numeric strings. A "value" of
                    // "" leaves scope unchanged. A null value instead marks the radius as flexible
                    // and starts scope at "minvalue".
                    if (!jsonFilter.isNull("value")) {
                        if (!jsonFilter.getString("value").equals("")) {
                            channel.scope = jsonFilter.getInt("value");
                        }
                    } else {
                        channel.supportsFlexibleRadius = true;
                        channel.flexibleRadius = true;
                        channel.scope = jsonFilter.getInt("minvalue");
                    }
                }
            }

            // A channel with no range slider filter is treated as flexible, but
            // supportsFlexibleRadius stays at its default.
            if (!slider) {
                channel.flexibleRadius = true;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        channel.authRequired = c.getInt(COLUMN_INDEX_AUTH_REQUIRED) > 0;
        channel.authRequired = false;    // authentication is always disabled
        channel.authLabel = c.getString(COLUMN_INDEX_AUTH_LABEL);
        channel.authURL = c.getString(COLUMN_INDEX_AUTH_URL);
        channel.poiDomainURL = c.getString(COLUMN_INDEX_POI_DOMAIN_URL);

        // A NULL premium_price, which is what rows written without premium data hold, means the
        // channel has no premium; premium stays unset.
        final String premium_price = c.getString(COLUMN_INDEX_PREMIUM_PRICE);

        if (premium_price != null) {
            channel.premium = new Channel.Premium();
            channel.premium.price = premium_price;
            channel.premium.currency = c.getString(COLUMN_INDEX_PREMIUM_CCY);

            // Only a stored 1 marks the premium as purchased. Any other value leaves purchased at
            // its default.
            if (c.getShort(COLUMN_INDEX_PREMIUM_PURCHASED) == 1) {
                channel.premium.purchased = true;
            }
        }

        return channel;
    }

    /**
     * Returns the shared instance, creating it on the first call. Only the first caller's Context
     * is used to build the open helper; the Context passed on later calls is ignored.
     */
    public static ChannelDB getInstance(Context context) {
        if (db == null) {
            db = new ChannelDB(context);
        }

        return db;
    }

    /**
     * Inserts or updates the channel row first, so the favorites row always names a stored
     * channel. favorites.name is the primary key, so adding the same favorite twice makes
     * insertOrThrow throw, and the exception is logged here rather than passed on. The table then
     * still holds one row. seq is not set by this insert.
     */
    public void addFavorite(Channel channel) throws SQLException {
        addChannel(channel);
        ContentValues values = new ContentValues();
        values.put(Favorites.NAME, channel.name);
        SQLiteDatabase db = mOpenHelper.getWritableDatabase();

        try {
            db.insertOrThrow(FAVORITES_TABLE_NAME, Favorites.NAME, values);
        } catch (SQLException e) {
            Log.e(TAG, "SQLException: ", e);
        }
    }

    /**
     * Same steps as addFavorite, but for a featured row. The featured key is the pair (name,
     * subsection), so one channel can be featured in several subsections, while a repeat within
     * the same subsection is logged and skipped.
     */
    public void addFeatured(Channel channel, int subSection) throws SQLException {
        addChannel(channel);
        ContentValues values = new ContentValues();
        values.put(Featured.NAME, channel.name);
        values.put(Featured.SUBSECTION, subSection);
        SQLiteDatabase db = mOpenHelper.getWritableDatabase();

        try {
            db.insertOrThrow(FEATURED_TABLE_NAME, Featured.NAME, values);
        } catch (SQLException e) {
            Log.e(TAG, "SQLException: ", e);
        }
    }


    /**
     * Adds only the featured rows, not the channels rows; a featured entry with no matching
     * channels row is dropped by the INNER JOIN in getFeaturedChannels. Each statement is INSERT
     * OR IGNORE, so a pair that is already present is skipped without an error.
     */
    public void addFeatured(List<Channel> channels, int subSection) {
        SQLiteDatabase db = mOpenHelper.getWritableDatabase();

        // One statement per channel, so a ';' inside a name cannot split a statement
        for (Channel channel : channels) {
            db.execSQL(getInsertStatementFeatured(channel, subSection));
        }
    }

    /**
     * Upsert keyed on name: it looks the channel up with getChannel and delegates to updateChannel
     * when a row exists, otherwise it inserts a new row. Boolean fields are written as 1 or 0 so
     * that generateChannel's "> 0" test reads them back.
     */
    public void addChannel(Channel channel) throws SQLException {
        Channel tempChannel = getChannel(channel.name);
        if (tempChannel != null) {
            updateChannel(channel);

        } else {
            ContentValues initialValues = new ContentValues();

            initialValues.put(Channels.NAME, channel.name);
            initialValues.put(Channels.TYPE, channel.channelType);
            initialValues.put(Channels.TITLE, channel.title);
            initialValues.put(Channels.PUBLISHER, channel.publisher);
            initialValues.put(Channels.SHORT_DESCRIPTION, channel.shortDescription);
            initialValues.put(Channels.DETAIL_DESCRIPTION, channel.detailDescription);
            initialValues.put(Channels.BANNER_BG_COLOR, channel.bannerBgColor);
            initialValues.put(Channels.BANNER_TXT_COLOR, channel.bannerTxtColor);
            if (channel.hasBannerIcon) {
                initialValues.put(Channels.HAS_BANNER_ICON, 1);
            } else {
                initialValues.put(Channels.HAS_BANNER_ICON, 0);
            }
            initialValues.put(Channels.INNER_COLOR, channel.innerColor);
            initialValues.put(Channels.MIDDLE_COLOR, channel.middleColor);
            initialValues.put(Channels.OUTER_COLOR, channel.outerColor);
            initialValues.put(Channels.SPOT_COLOR, channel.spotColor);
            initialValues.put(Channels.TITLE_COLOR, channel.titleColor);
            initialValues.put(Channels.TEXT_COLOR, channel.textColor);
            initialValues.put(Channels.BIW_BG_COLOR, channel.biwBgColor);

            if (channel.hasBiwBg) {
                initialValues.put(Channels.HAS_BIW_BG, 1);
            } else {
                initialValues.put(Channels.HAS_BIW_BG, 0);
            }
            initialValues.put(Channels.STATUS, channel.status);
            initialValues.put(Channels.MODIFIED, channel.modified);
            if (channel.showFilterOnLaunch) {
                initialValues.put(Channels.SHOW_FILTER_ON_LAUNCH, 1);
            } else {
                initialValues.put(Channels.SHOW_FILTER_ON_LAUNCH, 0);
            }
            initialValues.put(Channels.COUNTRY_CODE, channel.countryCode);
            // The insert is inside the same try as the JSON encoding, so a JSONException from
            // either encoder means no row is written at all, and only a log entry records it.
            try {
                initialValues.put(Channels.FILTERS, channel.getFiltersJsonText());
                initialValues.put(Channels.CUSTOM_CIWS, channel.getCustomCIWsJsonText());
                // Premium columns are left out when there is no premium, so they stay NULL, which
                // generateChannel reads back as no premium.
                if (channel.premium != null) {

                    initialValues.put(Channels.PREMIUM_PRICE, channel.premium.price);
                    initialValues.put(Channels.PREMIUM_CCY, channel.premium.currency);
                    if (channel.premium.purchased) {
                        initialValues.put(Channels.PREMIUM_PURCHASED, 1);
                    } else {
                        initialValues.put(Channels.PREMIUM_PURCHASED, 0);
                    }

                }

                if (channel.authRequired) {
                    initialValues.put(Channels.AUTH_REQUIRED, 1);
                } else {
                    initialValues.put(Channels.AUTH_REQUIRED, 0);
                }
                initialValues.put(Channels.AUTH_LABEL, channel.authLabel);
                initialValues.put(Channels.AUTH_URL, channel.authURL);
                initialValues.put(Channels.POI_DOMAIN_URL, channel.poiDomainURL);

                SQLiteDatabase db = mOpenHelper.getWritableDatabase();
                db.insertOrThrow(CHANNELS_TABLE_NAME, Channels.NAME, initialValues);
            } catch (SQLException e) {
                Log.e(TAG, "SQLException: ", e);
            } catch (JSONException e) {
                Log.e(TAG, "JSON error", e);
            }
        }
    }

    /**
     * Deletes every channels row whose name is in neither featured nor favorites. For example,
     * with channels A, B and C, featured naming A and favorites naming B, only C is deleted. Rows
     * in the two list tables are never touched.
     */
    public void cleanDatabase() {
        SQLiteDatabase db = mOpenHelper.getReadableDatabase();
        String query =
                "DELETE FROM channels WHERE name IN (SELECT name FROM channels  WHERE name NOT IN (SELECT featured.name FROM featured UNION  SELECT favorites.name FROM favorites))";
        db.execSQL(query);
    }

    public void clearFavorites() {
        SQLiteDatabase db = mOpenHelper.getWritableDatabase();
        db.delete(FAVORITES_TABLE_NAME, null, null);
    }

    public void clearFeatured() {
        SQLiteDatabase db = mOpenHelper.getWritableDatabase();
        db.delete(FEATURED_TABLE_NAME, null, null);
    }

    /**
     * Deletes only the featured rows of one subsection. The clause is built from an int, so no
     * quoting is needed. Rows in other subsections and the channels rows stay, and cleanDatabase
     * removes channels that are orphaned this way.
     */
    public void clearFeatured(int subsection) {
        SQLiteDatabase db = mOpenHelper.getWritableDatabase();

        final String where = Featured.SUBSECTION + "=" + subsection;
        db.delete(FEATURED_TABLE_NAME, where, null);
    }

    /**
     * Resets the purchased flag to 0 on every channel where it is 1, without removing price or
     * currency, so those channels still read back as premium but not purchased.
     */
    public void clearPurchased() {
        SQLiteDatabase db = mOpenHelper.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(Channels.PREMIUM_PURCHASED, 0);
        db.update(CHANNELS_TABLE_NAME, values, Channels.PREMIUM_PURCHASED + "=1", null);

    }

    /**
     * Returns the favorite channels in seq order. A favorite whose name has no channels row is
     * left out by the INNER JOIN. The result is null only if the query returns no cursor; with no
     * favorites it is an empty list, because moveToFirst on an empty cursor leaves isAfterLast
     * true and the loop body never runs. synchronized serializes this with the other synchronized
     * reads of the same instance.
     */
    public synchronized ArrayList<Channel> getFavoriteChannels() throws SQLException {
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();

        qb.setTables(FAVORITES_TABLE_NAME + " INNER JOIN " + CHANNELS_TABLE_NAME + " ON ("
                + FAVORITES_TABLE_NAME + "." + Favorites.NAME + " = " + CHANNELS_TABLE_NAME + "."
                + Channels.NAME + ")");

        SQLiteDatabase db = mOpenHelper.getReadableDatabase();

        Cursor c =
                qb.query(db, PROJECTION, null, null, null, null, Favorites.ORDER, null);

        ArrayList<Channel> channels = null;

        if (c != null) {
            channels = new ArrayList<Channel>();

            for (c.moveToFirst(); !c.isAfterLast(); c.moveToNext()) {
                Channel temp_channel = generateChannel(c);

                if (temp_channel != null) {
                    channels.add(temp_channel);
                }
            }

            c.close();
        }

        return channels;
    }


    /**
     * Same query as getFavoriteChannels, but it also calls the listener after each row with that
     * channel and the list built so far. The list passed is the same object that is returned, so
     * it keeps growing after the callback returns.
     */
    public synchronized ArrayList<Channel> getFavoriteChannels(ChannelManager.ChannelFoundListener listener) throws SQLException {
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();

        qb.setTables(FAVORITES_TABLE_NAME + " INNER JOIN " + CHANNELS_TABLE_NAME + " ON ("
                + FAVORITES_TABLE_NAME + "." + Favorites.NAME + " = " + CHANNELS_TABLE_NAME + "."
                + Channels.NAME + ")");

        SQLiteDatabase db = mOpenHelper.getReadableDatabase();

        Cursor c =
                qb.query(db, PROJECTION, null, null, null, null, Favorites.ORDER, null);

        ArrayList<Channel> channels = null;

        if (c != null) {
            channels = new ArrayList<Channel>();

            for (c.moveToFirst(); !c.isAfterLast(); c.moveToNext()) {
                Channel temp_channel = generateChannel(c);

                if (temp_channel != null) {
                    channels.add(temp_channel);
                }

                if (listener != null) {
                    listener.onChannelFound(temp_channel, channels);
                }

            }

            c.close();
        }

        return channels;
    }


    /**
     * Returns the featured channels of one subsection in seq order, reporting each one to the
     * listener as it is added. Empty and null results follow the same rules as
     * getFavoriteChannels.
     */
    public synchronized ArrayList<Channel> getFeaturedChannels(ChannelManager.ChannelFoundListener listener, int subSection) throws SQLException {
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();

        qb.setTables(FEATURED_TABLE_NAME + " INNER JOIN " + CHANNELS_TABLE_NAME + " ON ("
                + FEATURED_TABLE_NAME + "." + Featured.NAME + " = " + CHANNELS_TABLE_NAME + "."
                + Channels.NAME + ")");

        // appendWhere adds the subsection test to the joined tables, so only rows of the requested
        // subsection are returned. Rows with a NULL subsection match no number.
        qb.appendWhere(Featured.SUBSECTION + " = " + subSection);


        SQLiteDatabase db = mOpenHelper.getReadableDatabase();

        Cursor c =
                qb.query(db, PROJECTION, null, null, null, null, Featured.ORDER, null);

        ArrayList<Channel> channels = null;

        if (c != null) {
            channels = new ArrayList<Channel>();

            for (c.moveToFirst(); !c.isAfterLast(); c.moveToNext()) {
                Channel temp_channel = generateChannel(c);

                if (temp_channel != null) {
                    channels.add(temp_channel);

                    if (listener != null) {
                        listener.onChannelFound(temp_channel, channels);
                    }

                }
            }
            c.close();
        }
        return channels;
    }

    /**
     * Builds one literal INSERT OR IGNORE statement for the featured table. The column names are
     * written in single quotes and upper case, which SQLite accepts as the case-insensitive names
     * name and subsection. sqlEscapeString wraps the name in quotes and doubles inner quotes, so a
     * name like Bob's becomes 'Bob''s'. String.valueOf turns a null name into the text null, so
     * such a channel is stored under that literal text.
     */
    public String getInsertStatementFeatured(Channel channel, int subSection) {
        final StringBuilder builder = new StringBuilder();
        builder.append("INSERT OR IGNORE INTO FEATURED (");
        builder.append("'").append(Featured.NAME.toUpperCase()).append("'");
        builder.append(", ");
        builder.append("'").append(Featured.SUBSECTION.toUpperCase()).append("'");
        builder.append(") ");
        builder.append("VALUES (");
        builder.append(DatabaseUtils.sqlEscapeString(String.valueOf(channel.name)));
        builder.append(", ");
        builder.append(subSection);
        builder.append(");");

        return builder.toString();
    }


    /**
     * Looks a channel up by its exact name. name is the channels primary key, so at most one row
     * matches. It returns null when there is no match or the query returns no cursor.
     */
    public synchronized Channel getChannel(String channelname) throws SQLException {
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        qb.setTables(CHANNELS_TABLE_NAME);
        qb.appendWhere(Channels.NAME + "=" + DatabaseUtils.sqlEscapeString(String.valueOf(channelname)));

        SQLiteDatabase db = mOpenHelper.getReadableDatabase();
        Cursor c = qb.query(db, PROJECTION, null, null, null, null, null, null);

        Channel channel = null;

        if (c != null) {
            c.moveToFirst();

            if (!c.isAfterLast()) {
                channel = generateChannel(c);
            }

            c.close();
        }

        return channel;
    }

    /**
     * Existence check only. The query asks for all columns (null projection), and the method tests
     * only whether the cursor holds at least one row.
     */
    public boolean isFavorite(String channelname) {
        SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();

        queryBuilder.setTables(FAVORITES_TABLE_NAME);
        queryBuilder.appendWhere(FAVORITES_TABLE_NAME + "." + Favorites.NAME + "="
                + DatabaseUtils.sqlEscapeString(String.valueOf(channelname)));

        SQLiteDatabase db = mOpenHelper.getReadableDatabase();
        Cursor c = queryBuilder.query(db, null, null, null, null, null, null, null);

        boolean found = false;

        if (c != null) {
            c.moveToFirst();

            if (!c.isAfterLast()) {
                found = true;
            }

            c.close();
        }

        return found;
    }

    /**
     * True when the channel is featured in any subsection, because no subsection is added to the
     * filter.
     */
    public boolean isFeatured(String channelname) {
        SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();

        queryBuilder.setTables(FEATURED_TABLE_NAME);
        queryBuilder.appendWhere(FEATURED_TABLE_NAME + "." + Featured.NAME + "="
                + DatabaseUtils.sqlEscapeString(String.valueOf(channelname)));

        SQLiteDatabase db = mOpenHelper.getReadableDatabase();
        Cursor c = queryBuilder.query(db, null, null, null, null, null, null, null);

        boolean found = false;

        if (c != null) {
            c.moveToFirst();

            if (!c.isAfterLast()) {
                found = true;
            }

            c.close();
        }

        return found;
    }

    /**
     * Deletes the favorite and then deletes the channels row unless some featured row still names
     * the channel, so a channel shown in both lists keeps its data.
     */
    public void removeFavorite(Channel channel) {
        SQLiteDatabase db = mOpenHelper.getWritableDatabase();
        String where = Favorites.NAME + "=" + DatabaseUtils.sqlEscapeString(String.valueOf(channel.name));
        db.delete(FAVORITES_TABLE_NAME, where, null);

        if (!isFeatured(channel.name)) {
            removeChannel(channel.name);
        }
    }

    /**
     * Removes the channel from every featured subsection at once, then deletes its channels row
     * unless it is still a favorite.
     */
    public void removeFeatured(Channel channel) {
        SQLiteDatabase db = mOpenHelper.getWritableDatabase();
        StringBuilder builder = new StringBuilder();
        builder.append(Featured.NAME);
        builder.append("=");
        builder.append(DatabaseUtils.sqlEscapeString(String.valueOf(channel.name)));
        String where = builder.toString();
        db.delete(FEATURED_TABLE_NAME, where, null);

        if (!isFavorite(channel.name)) {
            removeChannel(channel.name);
        }
    }

    /**
     * Deletes only the channels row. Favorites or featured rows that name it are left in place,
     * and the INNER JOIN reads then skip them.
     */
    public void removeChannel(String channelName) {
        SQLiteDatabase db = mOpenHelper.getWritableDatabase();

        StringBuilder builder = new StringBuilder();
        builder.append(Channels.NAME);
        builder.append("=");
        builder.append(DatabaseUtils.sqlEscapeString(String.valueOf(channelName)));

        String where = builder.toString();

        db.delete(CHANNELS_TABLE_NAME, where, null);
    }

    /**
     * The steps must run in this order. Clearing first lets the new list replace the subsection
     * rather than merge with it, and cleanDatabase runs last so that it sees the new featured rows
     * and deletes only channels that are now unreferenced. The raw List is iterated as Channel, so
     * any element of another type throws ClassCastException.
     */
    public void replaceFeatured(List channelList, int subSection) {
        clearFeatured(subSection);
        addFeatured(channelList, subSection);
        cleanDatabase();
    }

    /**
     * Overwrites the stored row that has the same name, using the same column mapping as the
     * insert in addChannel. Writing name again with its own value keeps the key unchanged. If
     * there is no such row, nothing is written.
     */
    public void updateChannel(Channel channel) throws SQLException {
        ContentValues values = new ContentValues();
        values.put(Channels.NAME, channel.name);
        values.put(Channels.TYPE, channel.channelType);
        values.put(Channels.TITLE, channel.title);
        values.put(Channels.PUBLISHER, channel.publisher);
        values.put(Channels.SHORT_DESCRIPTION, channel.shortDescription);
        values.put(Channels.DETAIL_DESCRIPTION, channel.detailDescription);
        values.put(Channels.BANNER_BG_COLOR, channel.bannerBgColor);
        values.put(Channels.BANNER_TXT_COLOR, channel.bannerTxtColor);
        if (channel.hasBannerIcon) {
            values.put(Channels.HAS_BANNER_ICON, 1);
        } else {
            values.put(Channels.HAS_BANNER_ICON, 0);
        }
        values.put(Channels.INNER_COLOR, channel.innerColor);
        values.put(Channels.MIDDLE_COLOR, channel.middleColor);
        values.put(Channels.OUTER_COLOR, channel.outerColor);
        values.put(Channels.SPOT_COLOR, channel.spotColor);
        values.put(Channels.TITLE_COLOR, channel.titleColor);
        values.put(Channels.TEXT_COLOR, channel.textColor);
        values.put(Channels.BIW_BG_COLOR, channel.biwBgColor);
        if (channel.hasBiwBg) {

            values.put(Channels.HAS_BIW_BG, 1);
        } else {
            values.put(Channels.HAS_BIW_BG, 0);
        }
        values.put(Channels.STATUS, channel.status);
        values.put(Channels.MODIFIED, channel.modified);
        if (channel.showFilterOnLaunch) {
            values.put(Channels.SHOW_FILTER_ON_LAUNCH, 1);
        } else {
            values.put(Channels.SHOW_FILTER_ON_LAUNCH, 0);
        }
        values.put(Channels.COUNTRY_CODE, channel.countryCode);
        // Here a JSON error skips only the two JSON columns, which keep their stored text, and the
        // rest of the update still runs.
        try {
            values.put(Channels.FILTERS, channel.getFiltersJsonText());
            values.put(Channels.CUSTOM_CIWS, channel.getCustomCIWsJsonText());
        } catch (JSONException e) {
            Log.e(TAG, "JSON error", e);
        }
        // With no premium, the premium columns are not in the update, so any price, currency and
        // purchased flag already stored remain.
        if (channel.premium != null) {
            values.put(Channels.PREMIUM_PRICE, channel.premium.price);
            values.put(Channels.PREMIUM_CCY, channel.premium.currency);
            if (channel.premium.purchased) {
                values.put(Channels.PREMIUM_PURCHASED, 1);
            } else {
                values.put(Channels.PREMIUM_PURCHASED, 0);
            }
        }

        if (channel.authRequired) {
            values.put(Channels.AUTH_REQUIRED, 1);
        } else {
            values.put(Channels.AUTH_REQUIRED, 1);
        }
        values.put(Channels.AUTH_LABEL, channel.authLabel);
        values.put(Channels.AUTH_URL, channel.authURL);
        values.put(Channels.POI_DOMAIN_URL, channel.poiDomainURL);

        SQLiteDatabase db = mOpenHelper.getWritableDatabase();
        db.update(CHANNELS_TABLE_NAME, values, Channels.NAME + "=" + DatabaseUtils.sqlEscapeString(String.valueOf(channel.name)),
                null);
    }

    @Deprecated
    class DatabaseHelper extends SQLiteOpenHelper {
        DatabaseHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            StringBuilder builder = new StringBuilder();

            builder.append("CREATE TABLE ").append(CHANNELS_TABLE_NAME);
            builder.append(" (");
            // name is the primary key, and the favorites and featured tables refer to channels by
            // it.
            builder.append(Channels.NAME).append(" TEXT PRIMARY KEY,");
            builder.append(Channels.TYPE).append(" INTEGER,");
            builder.append(Channels.TITLE).append(" TEXT,");
            builder.append(Channels.PUBLISHER).append(" TEXT,");
            builder.append(Channels.SHORT_DESCRIPTION).append(" TEXT,");
            builder.append(Channels.DETAIL_DESCRIPTION).append(" TEXT,");
            builder.append(Channels.BANNER_BG_COLOR).append(" INTEGER,");
            builder.append(Channels.BANNER_TXT_COLOR).append(" INTEGER,");
            builder.append(Channels.HAS_BANNER_ICON).append(" INTEGER,");
            builder.append(Channels.INNER_COLOR).append(" INTEGER,");
            builder.append(Channels.MIDDLE_COLOR).append(" INTEGER,");
            builder.append(Channels.OUTER_COLOR).append(" INTEGER,");
            builder.append(Channels.SPOT_COLOR).append(" INTEGER,");
            builder.append(Channels.TITLE_COLOR).append(" INTEGER,");
            builder.append(Channels.TEXT_COLOR).append(" INTEGER,");
            builder.append(Channels.BIW_BG_COLOR).append(" INTEGER,");
            builder.append(Channels.HAS_BIW_BG).append(" INTEGER,");
            builder.append(Channels.STATUS).append(" INTEGER,");
            builder.append(Channels.MODIFIED).append(" INTEGER,");
            builder.append(Channels.SHOW_FILTER_ON_LAUNCH).append(" INTEGER,");
            builder.append(Channels.COUNTRY_CODE).append(" TEXT,");
            builder.append(Channels.FILTERS).append(" TEXT,");
            builder.append(Channels.CUSTOM_CIWS).append(" TEXT,");
            builder.append(Channels.AUTH_REQUIRED).append(" INTEGER,");
            builder.append(Channels.AUTH_LABEL).append(" TEXT,");
            builder.append(Channels.AUTH_URL).append(" TEXT,");
            builder.append(Channels.POI_DOMAIN_URL).append(" TEXT,");
            builder.append(Channels.PREMIUM_PRICE).append(" TEXT,");
            builder.append(Channels.PREMIUM_CCY).append(" TEXT,");
            // SHORT is not one of SQLite's recognized type words, so under SQLite's type-affinity
            // rules the column gets NUMERIC affinity and a stored 1 is kept as an integer.
            builder.append(Channels.PREMIUM_PURCHASED).append(" SHORT").append(");");
            db.execSQL(builder.toString());

            builder.setLength(0);
            builder.append("CREATE TABLE ").append(FAVORITES_TABLE_NAME);
            builder.append(" (");
            builder.append(Favorites.ORDER).append(" INTEGER,");
            // The primary key on name allows one favorites row per channel.
            builder.append(Favorites.NAME).append(" TEXT PRIMARY KEY");
            builder.append(");");
            db.execSQL(builder.toString());

            builder.setLength(0);
            builder.append("CREATE TABLE ").append(FEATURED_TABLE_NAME);
            builder.append(" (");
            builder.append(Featured.ORDER).append(" INTEGER,");
            builder.append(Featured.NAME).append(" TEXT,");
            builder.append(Featured.SUBSECTION).append(" INTEGER,");
            // The composite key lets a channel be featured once in each subsection.
            builder.append("PRIMARY KEY (" + Featured.NAME + "," + Featured.SUBSECTION);
            builder.append("));");
            db.execSQL(builder.toString());
        }

        @Override
        public void onOpen(SQLiteDatabase db) {
            super.onOpen(db);
        }

        /**
         * Chooses migration steps from the version the file was last opened with. Each branch
         * brings that version straight up to 5 in one pass rather than chaining steps one version
         * at a time.
         */
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            final String deleteFeatured = "DELETE FROM featured";
            final String addPremiumPurchased = "ALTER TABLE channels ADD COLUMN " + Channels.PREMIUM_PURCHASED + " SHORT";
            final String addPremiumPrice = "ALTER TABLE channels ADD COLUMN " + Channels.PREMIUM_PRICE + " TEXT";
            final String addPremiumCCY = "ALTER TABLE channels ADD COLUMN " + Channels.PREMIUM_CCY + " TEXT";
            final String addFeaturedSubsectionColumn = "ALTER TABLE featured ADD COLUMN " + Featured.SUBSECTION + " INTEGER";

            Log.w(TAG,
                    "Upgrading database from version " + oldVersion + " to " + newVersion
                            + ", which will destroy all old data");

            // A version 3 file gets the auth and POI columns first and then the same steps as
            // version 4.
            if (oldVersion == 3) {
                db.execSQL("ALTER TABLE channels ADD COLUMN " + Channels.AUTH_REQUIRED + " INTEGER");
                db.execSQL("ALTER TABLE channels ADD COLUMN " + Channels.AUTH_LABEL + " TEXT");
                db.execSQL("ALTER TABLE channels ADD COLUMN " + Channels.AUTH_URL + " TEXT");
                db.execSQL("ALTER TABLE channels ADD COLUMN " + Channels.POI_DOMAIN_URL + " TEXT");
                db.execSQL(addPremiumPrice);
                db.execSQL(addPremiumCCY);
                db.execSQL(addPremiumPurchased);
                db.execSQL(addFeaturedSubsectionColumn);
                db.execSQL(deleteFeatured);
            } else if (oldVersion == 4) {
                db.execSQL(addPremiumPrice);
                db.execSQL(addPremiumCCY);
                db.execSQL(addPremiumPurchased);
                db.execSQL(addFeaturedSubsectionColumn);
                db.execSQL(deleteFeatured);
            } else {
                db.execSQL("DROP TABLE IF EXISTS channels");
                onCreate(db);

            }
        }
    }
}
