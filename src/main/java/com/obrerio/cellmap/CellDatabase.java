/*
 * Stores one row per cell in the SQLite table cells, keyed by the cell id in _id, holding radio
 * identity, last strength and time, coordinates and a location status. open must come first: it
 * obtains the writable database and deletes rows whose _id is -1. If the database cannot be
 * opened, database stays null and every reader returns a default (null, 0, an empty list or
 * UNKNOWN) instead of querying. The four package-level writers all funnel into upsert, which
 * writes only the columns they supply. close trims the table to the 50 most recently seen cells
 * before closing the helper.
 */
package com.obrerio.cellmap;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteCantOpenDatabaseException;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.List;

class CellDatabase {
	private final CellDatabaseHelper dbHelper;

	/**
	 * Null until open succeeds, and null again after a failed open on API 11 and later; isOpen
	 * checks it before any query.
	 */
	private SQLiteDatabase database;

	CellDatabase(final Context context) {
		// Names the database Cells at schema version 4, with the default cursor factory.
		dbHelper = new CellDatabaseHelper(context, "Cells", null, 4);
	}

	void open() {
		// Below API 11 there is no try block, so an open failure propagates to the caller instead
		// of leaving database null.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			try {
				database = dbHelper.getWritableDatabase();
			} catch (final SQLiteCantOpenDatabaseException ignored) {
				database = null;
			}
		} else {
			database = dbHelper.getWritableDatabase();
		}

		// Runs only after database is assigned; with a null database it returns at once.
		removeInvalid();
	}

	void close() {
		// Trimming must precede dbHelper.close, because trimOld queries through database, which
		// the helper closes.
		trimOld();
		dbHelper.close();
	}

	boolean isOpen() {
		return database != null && database.isOpen();
	}

	/**
	 * Returns true when a new row was inserted, and false when an existing row was updated or the
	 * database is closed. Null arguments leave their columns out of values, so an update changes
	 * only the supplied columns; for example setStatus(7, FAILED) rewrites locStatus alone and
	 * keeps row 7's coordinates.
	 */
	private boolean upsert(final int cellId, final Integer radioType,
			final Integer lac, final Integer mcc, final Integer mnc,
			final Integer psc, final Integer strength,
			final Long lastSeen, final Double lat, final Double lon,
			final CellInfo2.TriState status) {
		if (!isOpen()) {
			return false;
		}

		final ContentValues values = new ContentValues();
		values.put("_id", cellId);
		if (radioType != null) {
			values.put("type", radioType);
		}
		if (lac != null) {
			values.put("lac", lac);
		}
		if (mcc != null) {
			values.put("mcc", mcc);
		}
		if (mnc != null) {
			values.put("mnc", mnc);
		}
		if (psc != null) {
			values.put("psc", psc);
		}
		if (strength != null) {
			values.put("lastStrength", strength);
		}
		if (lastSeen != null) {
			values.put("lastTime", lastSeen);
		}
		if (lat != null) {
			values.put("lat", lat);
		}
		if (lon != null) {
			values.put("lon", lon);
		}
		if (status != null) {
			values.put("locStatus", status.getValue());
		}

		// Looks up the row by _id only to choose between insert and update; the cursor is closed
		// on both branches.
		final Cursor cursor = database
				.query("cells",
						new String[] { "_id" },
						"_id = "
								+ Integer.toString(cellId), null,
						null, null, null, null);
		if (cursor.getCount() == 0) {
			database.insert("cells", null, values);
			cursor.close();
			return true;
		} else {
			database.update("cells", values, "_id"
					+ "=" + cellId, null);
			cursor.close();
			return false;
		}
	}

	boolean setStatus(final int cellId, final CellInfo2.TriState status) {
		return upsert(cellId, null, null, null, null, null, null,
				null, null, null, status);
	}

	/**
	 * Saving coordinates also forces locStatus to TRUE.
	 */
	boolean setLocation(final int cellId, final LatLng location) {
		return upsert(cellId, null, null, null, null, null, null,
				null, location.latitude, location.longitude, CellInfo2.TriState.TRUE);
	}

	boolean saveCell(final int cellId, final int radioType,
			final int lac, final int mcc, final int mnc, final int psc) {
		return upsert(cellId, radioType, lac, mcc, mnc, psc,
				null, null, null,
				null, null);
	}

	boolean saveStrength(final int cellId, final int strength,
			final long lastSeen) {
		return upsert(cellId, null, null, null, null, null,
				strength, lastSeen, null, null, null);
	}

	/**
	 * Returns null when closed or when no row has this id. The cell comes back with marked set,
	 * and its state is decoded by using the stored locStatus as an index into TriState.values(),
	 * so each stored getValue() must equal that constant's ordinal.
	 */
	CellInfo2 loadCell(final int cellId) {
		if (!isOpen()) {
			return null;
		}

		CellInfo2 cell = null;

		final Cursor cursor = database
				.query("cells", null, "_id"
								+ " = " + Integer.toString(cellId), null,
						null, null, null, null);
		if (cursor.moveToFirst()) {
			final int strength = cursor.getInt(cursor
					.getColumnIndex("lastStrength"));
			final int type = cursor.getInt(cursor
					.getColumnIndex("type"));
			final int lac = cursor.getInt(cursor
					.getColumnIndex("lac"));
			final int mcc = cursor.getInt(cursor
					.getColumnIndex("mcc"));
			final int mnc = cursor.getInt(cursor
					.getColumnIndex("mnc"));
			final int psc = cursor
					.getInt(cursor
							.getColumnIndex("psc"));
			final int status = cursor.getInt(cursor
					.getColumnIndex("locStatus"));
			final long time = cursor.getLong(cursor
					.getColumnIndex("lastTime"));
			// The NO_DATA passed here is overwritten by the stored strength just below.
			cell = new CellInfo2(cellId, lac, mcc, mnc, psc,
					type, CellTracker.NO_DATA, time);
			cell.strength = strength;
			cell.timestamp = time;
			cell.state = CellInfo2.TriState.values()[status];
			cell.marked = true;
			// A stored position other than (0, 0) overrides the stored status with TRUE, because
			// getLocation returns null only for (0, 0) or a missing row.
			final LatLng location = getLocation(cellId);
			if (location != null) {
				cell.latitude = location.latitude;
				cell.longitude = location.longitude;
				cell.state = CellInfo2.TriState.TRUE;
			}
		}
		cursor.close();

		return cell;
	}

	/**
	 * Issues one query for the ids and then one more query per id through loadCell.
	 */
	List<CellInfo2> loadAll() {
		final List<CellInfo2> cells = new ArrayList<>();
		for (final Integer id : loadIds()) {
			cells.add(loadCell(id));
		}
		return cells;
	}

	private List<Integer> loadIds() {
		final List<Integer> ids = new ArrayList<>();
		if (!isOpen()) {
			return ids;
		}

		final Cursor cursor = database.query("cells",
				null, null, null, null, null, null, null);
		if (cursor.moveToFirst()) {
			do {
				// Reads column 0 of a select-all query, so this relies on _id being the table's
				// first column.
				ids.add(cursor.getInt(0));
			} while (cursor.moveToNext());
		}

		cursor.close();
		return ids;
	}

	/**
	 * A closed database gives UNKNOWN and a missing row gives FALSE. A stored status other than
	 * FALSE is returned as is; a stored FALSE becomes TRUE only when lat and lon are both
	 * non-zero, so locStatus FALSE with lat 48.1 and lon 0 stays FALSE.
	 */
	CellInfo2.TriState getStatus(final int cellId) {
		if (!isOpen()) {
			return CellInfo2.TriState.UNKNOWN;
		}

		final Cursor cursor = database
				.query("cells", new String[] { "lat",
								"lon",
								"locStatus" },
						"_id = "
								+ Integer.toString(cellId), null,
						null, null, null, null);
		if (cursor.moveToFirst()) {
			final Double lat = cursor.getDouble(cursor
					.getColumnIndex("lat"));
			final Double lon = cursor.getDouble(cursor
					.getColumnIndex("lon"));
			final CellInfo2.TriState status = CellInfo2.TriState.values()[cursor
					.getInt(cursor.getColumnIndex("locStatus"))];

			cursor.close();

			if (status != CellInfo2.TriState.FALSE) {
				return status;
			} else if (lat != 0 && lon != 0) {
				return CellInfo2.TriState.TRUE;
			}
		}

		cursor.close();
		return CellInfo2.TriState.FALSE;
	}

	int countFailed() {
		if (!isOpen()) {
			return 0;
		}

		final Cursor cursor = database
				.query("cells",
						new String[]{"locStatus"},
						"locStatus"
								+ " = "
								+ Integer.toString(CellInfo2.TriState.FAILED.getValue()),
						null, null, null, null, null);

		// The row count of the filtered query is the number of cells whose status is FAILED.
		final int count = cursor.getCount();
		cursor.close();

		return count;
	}

	LatLng getLocation(final int cellId) {
		if (!isOpen()) {
			return null;
		}

		LatLng location = null;

		final Cursor cursor = database.query("cells",
				new String[]{"lat", "lon"},
				"_id = " + Integer.toString(cellId),
				null, null, null, null, null);
		if (cursor.moveToFirst()) {
			final Double lat = cursor.getDouble(cursor
					.getColumnIndex("lat"));
			final Double lon = cursor.getDouble(cursor
					.getColumnIndex("lon"));
			location = new LatLng(lat, lon);
		}

		cursor.close();

		// Only (0, 0) counts as no location; a row with just one zero coordinate is still
		// returned.
		if (location != null && location.latitude == 0 && location.longitude == 0) {
			return null;
		}

		return location;
	}

	int count() {
		if (!isOpen()) {
			return 0;
		}

		final Cursor cursor = database.query("cells",
				null, null, null, null, null, null, null);
		final int count = cursor.getCount();
		cursor.close();
		return count;
	}

	/**
	 * Keeps 50 rows by deleting the count - 50 least recently seen. For example, 53 rows means the
	 * 3 with the oldest lastTime are deleted.
	 */
	private void trimOld() {
		if (!isOpen()) {
			return;
		}

		// The ascending lastTime order is what puts the rows to delete at the top of the cursor;
		// with 50 rows or fewer the loop does not run.
		final Cursor cursor = database.query("cells",
				new String[]{"_id"}, null, null, null, null,
				"lastTime", null);
		final int count = cursor.getCount();
		cursor.moveToFirst();
		if (count > 50) {
			for (int i = 0; i < count - 50; i++) {
				final int id = cursor.getInt(0);
				database.delete("cells", "_id"
						+ "=" + id, null);
				cursor.moveToNext();
			}
		}
		cursor.close();
	}

	boolean deleteAll() {
		return isOpen() && database.delete("cells", "_id", null) > 0;
	}

	private void removeInvalid() {
		if (!isOpen()) {
			return;
		}

		// Runs on every open and removes any row stored under id -1.
		database.delete("cells", "_id= -1",
				null);
	}
}
