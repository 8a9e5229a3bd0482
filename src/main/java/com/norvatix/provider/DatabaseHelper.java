/*
 * Opens the app's SQLite database and, when the file is first created, builds it by running a
 * bundled asset script one statement at a time. The context is held only until onCreate or
 * onUpgrade runs, and is then cleared.
 */
package com.norvatix.provider;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.norvatix.util.Util;

import java.io.IOException;
import java.io.InputStream;

/**
 * Database helper
 */
public class DatabaseHelper extends SQLiteOpenHelper {
	private static final String	DATABASE_NAME	= "senspot.db";
	/**
	 * Raising this makes the platform call onUpgrade for existing databases, and that method runs
	 * no SQL.
	 */
	private static final int	DATABASE_VERSION	= 1;
	private static final String	TAG					= Util.generateTAG(DatabaseHelper.class);

	private Context	mContext;


	/**
	 * Default constructor
	 * 
	 * @param context Application context
	 */
	public DatabaseHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
		mContext = context;
	}


	/**
	 * Runs SQL Script
	 * 
	 * @param db Database object
	 * @param scriptFile {@link String} Script file name
	 */
	private void runSQLScript(SQLiteDatabase db, String scriptFile) {
		try {
			InputStream input = mContext.getAssets().open(scriptFile);

			// Statements are separated only by ';', so no single statement in the script may
			// contain one. Blank pieces, such as the text after the final ';', are skipped.
			String[] statements = Util.getInputString(input).split(";");
			for (String statement : statements) {
				if (!statement.trim().equals("")) {
					db.execSQL(statement);
				}
			}

		} catch (IOException e) {
			// A missing asset is only logged, so creation goes on without the script's statements.
			Util.error(TAG, "IOException while runSQLScript()", e);
		}
	}


	@Override
	public void onCreate(SQLiteDatabase db) {
		runSQLScript(db, "spotlight_db.sql");
		// Once this is cleared, runSQLScript can no longer be called on this helper.
		mContext = null;
	}


	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		mContext = null;
	}
}
