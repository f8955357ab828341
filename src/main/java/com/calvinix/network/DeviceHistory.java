package com.calvinix.network;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.calvinix.common.Pair;
import com.calvinix.utils.CommonUtils;
import com.calvinix.utils.LoggerWrap;

import java.util.ArrayList;

/**
 * Remembers the address and port of every renderer found, in the table knownDevices, so that
 * PortScanner can look for them again without SSDP. A known pair is stored once.
 */
public class DeviceHistory {

	private static final Class<?> clazz = DeviceHistory.class;
	private static DeviceHistoryOpenHelper dbHelper = null;
	private static SQLiteDatabase db = null;

	private static class DeviceHistoryOpenHelper extends SQLiteOpenHelper {
		DeviceHistoryOpenHelper(Context c) {
			super(c, "CalviNix-DeviceHistory.sqlite", null, 1);
		}
		@Override
		public void onCreate(SQLiteDatabase db) {
			// A pair that is already stored is ignored, so rediscovery adds no rows.
			db.execSQL("CREATE TABLE knownDevices ( ip TEXT, port TEXT, UNIQUE (ip, port) ON CONFLICT IGNORE );");
		}
		@Override
		public void onUpgrade(SQLiteDatabase db, int oldv, int newv) {}
	}

	public synchronized static void init(Context context) {
		dbHelper = new DeviceHistoryOpenHelper(context.getApplicationContext());
	}

	private static void open() {
		if (db == null || !db.isOpen())
			db = dbHelper.getWritableDatabase();
	}

	/**
	 * Runs a statement on the knownDevices table as given by the caller.
	 */
	public synchronized static void insertSQLQuery(String sql) {
		try {
			open();
			db.execSQL(sql);
		} catch (Exception e) {
			LoggerWrap.getLogger(clazz).warn("Known device not stored: " + e.getMessage());
			CommonUtils.logException(LoggerWrap.getLogger(clazz), e);
		}
	}

	/**
	 * @return the stored pairs of address and port
	 */
	public synchronized static ArrayList<Pair<String, Integer>> getKnownDevices() {
		ArrayList<Pair<String, Integer>> devices = new ArrayList<Pair<String, Integer>>();
		Cursor cursor = null;
		try {
			open();
			cursor = db.rawQuery("SELECT ip, port FROM knownDevices", null);
			while (cursor.moveToNext()) {
				try {
					devices.add(new Pair<String, Integer>(cursor.getString(0), Integer.valueOf(Integer.parseInt(cursor.getString(1)))));
				} catch (NumberFormatException e) {
					LoggerWrap.getLogger(clazz).warn("Bad port of known device: " + cursor.getString(1));
				}
			}
		} catch (Exception e) {
			LoggerWrap.getLogger(clazz).warn("Known devices not read: " + e.getMessage());
			CommonUtils.logException(LoggerWrap.getLogger(clazz), e);
		} finally {
			if (cursor != null)
				cursor.close();
		}
		return devices;
	}
}
