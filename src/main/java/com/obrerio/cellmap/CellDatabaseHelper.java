/*
 * Creates and migrates the SQLite table "cells" that stores cell positions and details. onCreate
 * builds the full current schema. onUpgrade runs the migration steps from the stored version
 * onward, and each step that hits an SQL error drops the table and recreates it empty with the
 * full schema.
 */
package com.obrerio.cellmap;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

class CellDatabaseHelper extends SQLiteOpenHelper {
	CellDatabaseHelper(Context context, String name,
			SQLiteDatabase.CursorFactory factory, int version) {
		super(context, name, factory, version);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		createCellsTable(db);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Each older version falls through to the later migrations
		switch (oldVersion) {
		case 1:
			migrateLegacyCells(db);
		case 2:
			addTypeAndTimeColumns(db);
		case 3:
			addLocationColumns(db);
			break;
		// Any old version other than 1 to 3 keeps no data: the table is dropped and built fresh.
		default:
			db.execSQL("DROP TABLE IF EXISTS cells");
			onCreate(db);
			break;
		}
	}

	/**
	 * Defaults: type is 3, locStatus is TriState FALSE's value, lastStrength is
	 * CellTracker.NO_DATA and the other integers are 0; lat and lon have no default, so new rows
	 * get NULL there.
	 */
	private static void createCellsTable(SQLiteDatabase db) {
		String sql = "CREATE TABLE cells (" + "_id INTEGER PRIMARY KEY, "
				+ "type INTEGER DEFAULT "
				+ Integer.toString(3) + ","
				+ "lac INTEGER DEFAULT 0," + "mcc INTEGER DEFAULT 0,"
				+ "mnc INTEGER DEFAULT 0," + "psc INTEGER DEFAULT 0,"
				+ "locStatus INTEGER DEFAULT "
				+ Integer.toString(CellInfo2.TriState.FALSE.getValue()) + ","
				+ "lon FLOAT," + "lat FLOAT,"
				+ "lastTime INTEGER DEFAULT 0,"
				+ "lastStrength INTEGER  DEFAULT "
				+ Integer.toString(CellTracker.NO_DATA) + ")";
		db.execSQL(sql);
	}

	private static void migrateLegacyCells(SQLiteDatabase db) {
		try {
			// SELECT * is copied into a three-column table, so it only succeeds while the old
			// table has exactly _id, lat and lon; any other shape lands in the catch.
			db.execSQL("CREATE TABLE IF NOT EXISTS temp ("
					+ "_id integer primary key, "
					+ "lat float, " + "lon float)");
			db.execSQL("INSERT INTO temp SELECT * FROM cells");
			db.execSQL("DROP TABLE cells");
			db.execSQL("ALTER TABLE temp RENAME TO cells");
			// Old coordinates were stored a million times larger; 51500000 becomes 51.5 and
			// -120000 becomes -0.12.
			db.execSQL("UPDATE cells SET lon=lon/1000000");
			db.execSQL("UPDATE cells SET lat=lat/1000000");
		} catch (SQLiteException e) {
			db.execSQL("DROP TABLE IF EXISTS cells");
			createCellsTable(db);
		}
	}

	private static void addTypeAndTimeColumns(SQLiteDatabase db) {
		try {
			db.execSQL("ALTER TABLE cells ADD COLUMN type INTEGER DEFAULT "
					+ Integer.toString(3));
			db.execSQL("ALTER TABLE cells ADD COLUMN lastTime INTEGER DEFAULT 0");
			db.execSQL("ALTER TABLE cells ADD COLUMN lastStrength INTEGER DEFAULT "
					+ Integer.toString(CellTracker.NO_DATA));
		} catch (SQLiteException e) {
			db.execSQL("DROP TABLE IF EXISTS cells");
			createCellsTable(db);
		}
	}

	private static void addLocationColumns(SQLiteDatabase db) {
		try {
			db.execSQL("ALTER TABLE cells ADD COLUMN lac INTEGER DEFAULT 0");
			db.execSQL("ALTER TABLE cells ADD COLUMN mcc INTEGER DEFAULT 0");
			db.execSQL("ALTER TABLE cells ADD COLUMN mnc INTEGER DEFAULT 0");
			db.execSQL("ALTER TABLE cells ADD COLUMN psc INTEGER DEFAULT 0");
			db.execSQL("ALTER TABLE cells ADD COLUMN locStatus INTEGER DEFAULT "
					+ Integer.toString(CellInfo2.TriState.FALSE.getValue()));
		} catch (SQLiteException e) {
			db.execSQL("DROP TABLE IF EXISTS cells");
			createCellsTable(db);
		}
	}
}
