/*
 * Records played media items as a bounded, ordered history backed by a SQLite table. Every change
 * to the shared structures (history, historyOrder and the two pending sets) runs on one
 * HandlerThread through DBRequestHandler while holding the class lock; the public methods only
 * post messages. init must run first to build the structures and queue loading of stored rows, and
 * finish posts a last commit that nulls them and stops the thread. Changes wait in the pending
 * sets and are written either as a small delta or, when many are pending, as a full rewrite of the
 * table.
 */
package com.calvinix.activities.myzappo;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.DatabaseUtils.InsertHelper;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.google.code.microlog4android.Level;
import com.calvinix.CalviNixApplication;
import com.calvinix.activities.MainTabActivity;
import com.calvinix.common.Triple;
import com.calvinix.model.MediaItem;
import com.calvinix.model.MediaItem.AppType;
import com.calvinix.model.MediaItem.Type;
import com.calvinix.utils.CommonUtils;
import com.calvinix.utils.LoggerWrap;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.LinkedList;

public class UserHistory {
	/**
	 * Cap on entries: addHistoryItem evicts the oldest entry before adding once the size reaches
	 * this value.
	 */
	public static final int 	HISTORY_LENGTH	= 300;
	private static SQLiteDatabase			db				= null;
	private static HistoryOpenHelper		dbHelper		= null;

	/**
	 * Stays true until the RETRIEVE_HISTORY message has loaded every stored row, so callers can
	 * tell whether the history is complete yet.
	 */
	public static boolean					isRetrievingData	= true;
	/**
	 * Keys have the form "appTypeOrdinal:uri"; for example, app type ordinal 2 and URI u give
	 * "2:u".
	 */
	public static Hashtable<String, HistoryItem>	history;
	/**
	 * Keys ordered oldest first; the last element is the most recent addition.
	 */
	public static ArrayList<String>			historyOrder;
	/**
	 * Five group boundaries filled by the no-argument recountTimePeriods.
	 */
	public static int[] timePeriodIndexes = new int[5];
	/**
	 * Keys that still have to be written to the table. A key is in at most one of the two sets,
	 * because each add or delete drops it from the other set.
	 */
	private static HashSet<String>			pendingInsertions;
	private static HashSet<String>			pendingDeletions;

	private static final String				HISTORY_ADD_INTENT_NAME	= "com.calvinix.action.HISTORY_ADD";
	public static final IntentFilter		historyFilter			= new IntentFilter(HISTORY_ADD_INTENT_NAME);

	public static class HistoryItem
	{
		public MediaItem 	mediaItem;
		public long			time;
	}

	private static final Class<?> clazz			= UserHistory.class;
	private static DBRequestHandler dbrHandler		= null;
	private static HandlerThread dbrHandlerThread	= null;

	/**
	 * Init history service.
	 */
	public synchronized static void init(MainTabActivity mta) {
		// If init runs again, the structures are replaced and a new thread is started. An older
		// handler that later receives COMMIT_HISTORY_AND_CLOSE then leaves these alone, because of
		// its dbrHandler == this check.
		history 			= new Hashtable<String, HistoryItem>();
		historyOrder 	    = new ArrayList<String>();
		pendingInsertions   = new HashSet<String>();
		pendingDeletions	= new HashSet<String>();
		dbHelper 			= new HistoryOpenHelper(mta);
		dbrHandlerThread    = new HandlerThread("DBRequestHandlerThread");
		dbrHandlerThread.setPriority(CommonUtils.THREAD_PRIORITY_ABG);
		dbrHandlerThread.setName("UserHistory | HandlerThread");
		dbrHandlerThread.start();
		// getLooper waits until the started thread has prepared its looper, so start() has to come
		// first.
		dbrHandler          = new DBRequestHandler(dbrHandlerThread.getLooper());
		
		retrieveHistoryData(mta);
	}

	/**
	 * Finish off history service.
	 */
	public synchronized static void finish() {
		commitToDatabase(true);
	}

	/**
	 * Open database.
	 */
	private static void open() {
		// Reopens after close() has set db to null; every database task opens before its work and
		// closes after it.
		if (db == null || (!db.isOpen())) {
			db = dbHelper.getWritableDatabase();
		}
	}

	/**
	 * Close database.
	 */
	private static void close() {
		if (db != null) {
			dbHelper.close();
		}

		db = null;
	}

	/**
	 * Trigger retrieval of all history data.
	 */
	private static void retrieveHistoryData(Activity activity) {
		isRetrievingData = true;
		dbrHandler.sendEmptyMessage(DBRequestHandler.RETRIEVE_HISTORY);
	}

	/**
	 * Gets the history structures. For the purposes of progressing history. Contains
	 * uncommitted history data also.
	 */
	public static Triple<ArrayList<String>, Hashtable<String, HistoryItem>, int[]> getHistoryDataSnapshot(int[] timePeriodIndexes, boolean latestFirst)
	{
		// Returns null before init and after a closing commit.
		if (history == null)
			return null;

		ArrayList<String> historyOrderClone = null;
		Hashtable<String, HistoryItem>	historyClone = null;
		
		synchronized (UserHistory.class) {
			// The clones are shallow: the HistoryItem objects are shared with the live map.
			historyOrderClone	= (ArrayList<String>) historyOrder.clone();
			historyClone		= (Hashtable<String, HistoryItem>) history.clone();
		}
		
		if (latestFirst)
			Collections.reverse(historyOrderClone);
		if (timePeriodIndexes != null)
			recountTimePeriods(timePeriodIndexes, historyOrderClone, historyClone, latestFirst);
		
		// The array passed in is filled in place and returned, or null is returned when null was
		// passed.
		return new Triple<ArrayList<String>, Hashtable<String, HistoryItem>, int[]>
			(historyOrderClone, historyClone, timePeriodIndexes);
	}

	/**
	 * Add to history.
	 */
	public static void addToHistory(final MediaItem mi) {
		// The item is queued and applied on the handler thread, so the history does not change at
		// once; its time is taken when the message is handled.
		dbrHandler.addMediaItem(mi);
	}

	private static void addHistoryItem(HistoryItem hi) {
		// The same app type and URI give the same key, so playing an item again moves it instead
		// of duplicating it.
		String key = "" + hi.mediaItem.getAppType().ordinal() + ":" + hi.mediaItem.getURI();

		// Remove historyOrder first item if it is filling up.
		if (historyOrder.size() >= HISTORY_LENGTH) {
			// The check runs before the duplicate removal, so re-adding a key that is already
			// present at 300 entries leaves 299.
			deleteOldestFromHistory();
		}

		// Move item to the end of the list if it already exists.
		historyOrder.remove(key);
		historyOrder.add(key);

		// Add to structures
		history.put(key, hi);

		// Marks the key for an insert-or-replace and cancels any pending delete of it.
		pendingInsertions.add(key);
		pendingDeletions.remove(key);

		// tell everyone about new item in the history
		sendHistoryAddBroadcast(key);
	}

	/**
	 * Delete from history.
	 */
	public synchronized static void deleteFromHistory(MediaItem mi) {
		// Builds the same key format as addHistoryItem.
		deleteFromHistory("" + mi.getAppType().ordinal() + ":" + mi.getURI());
	}

	/**
	 * Delete from history.
	 */
	public synchronized static void deleteFromHistory(String key) {
		// The removal happens later on the handler thread through DELETE_ENTRY.
		Message msg = Message.obtain();
		msg.what = DBRequestHandler.DELETE_ENTRY;
		Bundle data = new Bundle();
		data.putString("key", key);
		msg.setData(data);
		dbrHandler.sendMessage(msg);
	}

	/**
	 * Delete oldest entry from history.
	 */
	private synchronized static void deleteOldestFromHistory() {
		// Called only from addHistoryItem once the size has reached HISTORY_LENGTH, so the list is
		// not empty.
		String key = historyOrder.get(0);
		historyOrder.remove(0);
		history.remove(key);

		// The table row is removed at the next commit, not here.
		pendingDeletions.add(key);
		pendingInsertions.remove(key);
	}

	/**
	 * Empty all history data. From the list and clear the database.
	 */
	public static void clearAll() {
		// Clears memory, both pending sets and the whole table on the handler thread.
		dbrHandler.sendEmptyMessage(DBRequestHandler.DELETE_HISTORY);
	}

	/**
	 * Cause all history data to be committed to database.
	 */
	public static void commitToDatabase(boolean close) {
		// After a closing commit the handler is null, so later calls do nothing until init runs
		// again.
		if (dbrHandler != null)
			dbrHandler.sendEmptyMessage(close ? DBRequestHandler.COMMIT_HISTORY_AND_CLOSE : DBRequestHandler.COMMIT_HISTORY);
	}

	/**
	 * Commit only small changes.
	 */
	private static void deletePending() {
		try {
			open();

			db.beginTransaction();

			// sqlEscapeString quotes and escapes each key so that it forms one SQL string literal.
			for (String key : pendingDeletions)
				db.delete("history", "key=" + DatabaseUtils.sqlEscapeString(key), null);
			// The set is cleared only after every delete succeeded; on SQLException the
			// transaction is rolled back by endTransaction and the keys stay pending for the next
			// commit.
			db.setTransactionSuccessful();
			pendingDeletions.clear();
		} catch (SQLException e) {

			LoggerWrap.getLogger(clazz).error("Error: " + e.getMessage());
			CommonUtils.logException(LoggerWrap.getLogger(clazz), e, Level.ERROR);
		} finally {
			db.endTransaction();
			close();
		}
	}

	private static void insertPending() {
		try {
			open();

			InsertHelper ih = new InsertHelper(db, "history");

			db.beginTransaction();

			for (String key : pendingInsertions) 
				insertSingleRow(ih, key);
			
			db.setTransactionSuccessful();
			pendingInsertions.clear();
		} catch (SQLException e) {
			LoggerWrap.getLogger(clazz).error("Error: " + e.getMessage());
			CommonUtils.logException(LoggerWrap.getLogger(clazz), e, Level.ERROR);
		} finally {
			db.endTransaction();
			close();
		}
	}

	/**
	 * Commit history changes to database.
	 */
	private static void commitFull() {
		// Rewrites the table from historyOrder, so rows that are no longer in memory are dropped
		// as well; both pending sets are cleared only on success.
		try {
			open();

			InsertHelper ih = new InsertHelper(db, "history");

			db.beginTransaction();

			db.delete("history", null, null);

			for (String key : historyOrder)
				insertSingleRow(ih, key);
				
			db.setTransactionSuccessful();

			pendingDeletions.clear();
			pendingInsertions.clear();
		} catch (SQLException e) {
			LoggerWrap.getLogger(clazz).error("Error: " + e.getMessage());
			CommonUtils.logException(LoggerWrap.getLogger(clazz), e, Level.ERROR);
		} finally {
			db.endTransaction();
			close();
		}
	}

	private static void insertSingleRow(InsertHelper ih, String key)
	{
		// Parameters are bound by 1-based position in table column order, with key first, so this
		// sequence must match onCreate and the read order in RETRIEVE_HISTORY.
		int k = 0;
		// Makes each row an INSERT OR REPLACE, so a key already in the table overwrites its row.
		ih.prepareForReplace();
			
		// Every key passed here is in history, because each removal from history also drops the
		// key from pendingInsertions.
		HistoryItem hi = history.get(key);
		MediaItem mi = hi.mediaItem;
			
		ih.bind(++k, key);
		ih.bind(++k, hi.time);

		bind(ih, ++k, mi.getId());
		bind(ih, ++k, mi.getType().toString());
		bind(ih, ++k, mi.getURI());
		ih.bind   (++k, mi.getAppType().ordinal());
		bind(ih, ++k, mi.getMediaType());
		bind(ih, ++k, mi.getObjectId());
		bind(ih, ++k, mi.getTitle());
		bind(ih, ++k, mi.getDuration());
		bind(ih, ++k, mi.getDate());
		bind(ih, ++k, mi.getSize() + "");
		bind(ih, ++k, mi.getCreator());
		bind(ih, ++k, mi.getRestricted());
		bind(ih, ++k, mi.getBitrate());
		bind(ih, ++k, mi.getContentType());
		// The stream flag is stored as 1 or 0 and read back as true only when it equals 1.
		bind(ih, ++k, (mi.getIsStream() ? 1: 0));
		bind(ih, ++k, mi.getDescription());
		bind(ih, ++k, mi.getChannel());
		bind(ih, ++k, mi.getCodec());
		bind(ih, ++k, mi.getIconURI());
		bind(ih, ++k, mi.getMetadata());
		
		ih.execute();
	}

	private static void bind(InsertHelper ih, int index, String s)
	{
		// Null strings are skipped, so bind is called only with a value.
		if (s != null)
			ih.bind(index, s);
	}

	private static void bind(InsertHelper ih, int index, int value)
	{
		if (value != 0)
			ih.bind(index, value);
	}

	/**
	 * Recount time period indexes.
	 */
	public static void recountTimePeriods() {
		recountTimePeriods(timePeriodIndexes, historyOrder, history, false);
	}

	/**
	 * Recount time period indexes.
	 * 
	 * @param timePeriodIndexes
	 */
	public static void recountTimePeriods(int[] timePeriodIndexes, ArrayList<String> historyOrder, Hashtable<String, HistoryItem> history, boolean latestFirst) {
		// The cutoffs are 1, 7, 14 and 21 days before now. The largest, 24*3600*1000*21 =
		// 1,814,400,000, is computed in int and still fits below 2,147,483,647.
		long time = System.currentTimeMillis();
		long[] periods = new long[4];
		periods[0] = time - 24 * 3600 * 1000;
		periods[1] = time - 24 * 3600 * 1000 * 7;
		periods[2] = time- 24 * 3600 * 1000 * 14;
		periods[3] = time - 24 * 3600 * 1000 * 21;

		// Newest first: index k is where entries older than the k-th cutoff begin. For ages [1h,
		// 3d, 10d, 10d, 30d] the scan from the end gives [0, 1, 2, 4, 4]; a group with no entries
		// gets the list size.
		if (latestFirst) {
			timePeriodIndexes[0] = 0;
			for (int i = 1; i <= 4; i++)
				timePeriodIndexes[i] = historyOrder.size();

			// The early break relies on the list being sorted by time, which holds because items
			// are appended with the current time and loaded in ascending time order.
			for (int i = historyOrder.size()-1; i >= 0; i--) {
				long t = history.get(historyOrder.get(i)).time;
				if (t >= periods[0])
					break;
				timePeriodIndexes[1] = i;
				if (t < periods[1]) {
					timePeriodIndexes[2] = i;
					if (t < periods[2]) {
						timePeriodIndexes[3] = i;
						if (t < periods[3]) {
							timePeriodIndexes[4] = i;
						}
					}
				}
			}
		} else {
			// Oldest first: index k is where entries newer than the k-th cutoff begin. For ages
			// [30d, 10d, 10d, 3d, 1h] the scan gives [4, 3, 1, 1, 0].
			timePeriodIndexes[4] = 0;
			for (int i = 0; i < 4; i++)
				timePeriodIndexes[i] = historyOrder.size();

			for (int i = historyOrder.size()-1; i >= 0; i--) {
				long t = history.get(historyOrder.get(i)).time;
				if (t <= periods[3])
					break;
				timePeriodIndexes[3] = i;
				if (t > periods[2]) {
					timePeriodIndexes[2] = i;
					if (t > periods[1]) {
						timePeriodIndexes[1] = i;
						if (t > periods[0]) {
							timePeriodIndexes[0] = i;
						}
					}
				}
			}
		}
	}

	/**
	 * Broadcast message to all listeners about new entry in history.
	 * 
	 * @param key
	 */
	private static void sendHistoryAddBroadcast(String key) {
		Intent intent = new Intent();
		intent.setAction(HISTORY_ADD_INTENT_NAME);
		intent.putExtra("key", key);
		// Receivers registered with historyFilter get the key in the "key" extra.
		CalviNixApplication.instance.sendBroadcast(intent);
	}

    /**
     * Runs every database task and every change to the in-memory history on its looper thread.
     * Messages are handled one at a time in order, each while holding the UserHistory class lock,
     * so getHistoryDataSnapshot never sees a half-done change.
     */
    private static class DBRequestHandler extends Handler {

        public static final int RETRIEVE_HISTORY = 0;
        public static final int DELETE_HISTORY   = 1;
        public static final int COMMIT_HISTORY   = 2;
        public static final int COMMIT_HISTORY_AND_CLOSE = 3;
        public static final int DELETE_ENTRY     = 4;
        public static final int ADD_HISTORY_ITEM = 5;

        /**
         * Items waiting to be added. Each ADD_HISTORY_ITEM message polls one item, and
         * addMediaItem sends one message per queued item.
         */
        LinkedList<MediaItem> mediaItemsToAdd = new LinkedList<MediaItem>();

        DBRequestHandler(Looper looper) {
            super(looper);
        }

        public void addMediaItem(MediaItem mi) {
            synchronized (mediaItemsToAdd) {
                mediaItemsToAdd.offer(mi);
            }
            sendEmptyMessage(ADD_HISTORY_ITEM);
        }

        @Override
        public void handleMessage(Message msg) {
            boolean close = false;

            synchronized (UserHistory.class) {
            switch (msg.what) {
                case RETRIEVE_HISTORY:
                    open();
                    // The index serves the time-ordered read and is dropped right after it.
                    db.execSQL("CREATE INDEX IF NOT EXISTS timeIndex ON history (time);");
                    Cursor c = db.query("history", null, null, null, null, null, "time ASC");
                    db.execSQL("DROP INDEX IF EXISTS timeIndex");
                    c.moveToFirst();

                    while (!c.isAfterLast()) {
                        HistoryItem hi = new HistoryItem();
                        MediaItem mi = new MediaItem();
                        int k = 0;

                        // Columns are read by position in the same order insertSingleRow binds
                        // them.
                        String key = c.getString(k++);
                        hi.time = c.getLong(k++);
                        mi.setId(c.getString(k++));
                        mi.setType(Type.get(c.getString(k++)));
                        mi.setURI(c.getString(k++));
                        mi.setAppType(c.getShort(k++));// TODO: enum toInt()!
                        mi.setMediaType(c.getString(k++));
                        mi.setObjectId(c.getString(k++));
                        mi.setTitle(c.getString(k++));
                        mi.setDuration(c.getInt(k++));
                        mi.setDate(c.getString(k++));
                        mi.setSize(c.getString(k++));
                        mi.setCreator(c.getString(k++));
                        mi.setRestricted(c.getString(k++));
                        mi.setBitrate(c.getInt(k++));
                        mi.setContentType(c.getString(k++));
                        mi.setIsStream((c.getShort(k++) == 1));
                        mi.setDescription(c.getString(k++));
                        mi.setChannel(c.getString(k++));
                        mi.setCodec(c.getString(k++));
                        mi.setIconURI(c.getString(k++));
                        mi.setMetadata(c.getString(k++));
                        hi.mediaItem = mi;

                        // Remove-then-add keeps each key once, and because the rows arrive sorted
                        // by time the list ends up oldest first.
                        historyOrder.remove(key);
                        historyOrder.add(key);
                        history.put(key, hi);

                        c.moveToNext();
                    }

                    c.close();
                    close();

                    isRetrievingData = false;
                    break;

                case DELETE_HISTORY:
                    history.clear();
                    historyOrder.clear();

                    pendingDeletions.clear();
                    pendingInsertions.clear();

                    open();
                    db.delete("history", null, null);
                    close();
                    break;

                case COMMIT_HISTORY_AND_CLOSE:
                    // No break: the closing variant falls through so that it also commits.
                    close = true;

                case COMMIT_HISTORY:
                    // Each pending deletion weighs 5 and each insertion 1. For example, 20
                    // deletions and 50 insertions give 150, so the table is rewritten; 10 and 80
                    // give 130, so deletions are applied first, then insertions.
                    if ((pendingDeletions.size() * 5 + pendingInsertions.size()) > 140) {
                        commitFull();
                    } else {
                        deletePending();
                        insertPending();
                    }

                    // If this handler is still the current one, the in-memory structures and the
                    // handler are null after this, so init must run again before the service is
                    // used. commitToDatabase checks for the null handler.
                    if (close) {
                        close();

                        if (dbrHandler == this) {
                            history = null;
                            historyOrder = null;
                            pendingInsertions = null;
                            pendingDeletions = null;
                            dbrHandler = null;
                            dbrHandlerThread = null;
                        }
                        // quit stops the thread, and any messages still queued are discarded.
                        getLooper().quit();
                    }
                    break;

                case DELETE_ENTRY:
                    // Same bookkeeping as deleteOldestFromHistory. A key that is not present
                    // changes nothing in memory but is still queued for deletion.
                    String key = msg.getData().getString("key");

                    historyOrder.remove(key);
                    history.remove(key);

                    pendingDeletions.add(key);
                    pendingInsertions.remove(key);
                    break;

                case ADD_HISTORY_ITEM:
                    MediaItem mi;
                    synchronized (mediaItemsToAdd) {
                        mi = mediaItemsToAdd.poll();
                    }
                    if (mi != null) {
                        Log.v("addToHistory", mi.getTitle() + ":" + mi.getType() + ":" + mi.getAppType() + ":" + mi.getDuration() + "sec");
                        HistoryItem hi = new HistoryItem();
                        hi.mediaItem = mi;
                        // The history time is when the handler runs, not when addToHistory was
                        // called.
                        hi.time = System.currentTimeMillis();

                        addHistoryItem(hi);
                    }
                    break;
            }
            }
        }
    }

	/**
	 * Opens the history database under the user file name at schema version 3; onCreate runs only
	 * when the database does not exist yet.
	 */
	private static class HistoryOpenHelper extends SQLiteOpenHelper {
		HistoryOpenHelper(Context context) {
			super(context, CommonUtils.getUserFileName("History.sqlite"), null, 3);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			// This column order is the position order used by insertSingleRow and
			// RETRIEVE_HISTORY. Because key is the primary key, a replace overwrites the row with
			// the same key.
			db.execSQL(
				"CREATE TABLE "+
				"history (" +
				"key TEXT PRIMARY KEY, " 					+
				"time UNSIGNED BIG INT, " 					+
				"id TEXT, " 								+
				"type TEXT, " 								+
				"uri TEXT, " 								+
				"apptype SMALLINT, " 						+
				"mediatype TEXT, " 							+
				"objectid TEXT, " 							+
				"title TEXT, " 								+
				"duration INT, " 							+
				"date TEXT, " 								+
				"size TEXT, " 								+
				"creator TEXT, " 							+
				"restricted TEXT, " 						+
				"bitrate INT, " 	 						+
				"contenttype TEXT, "						+
				"isstream SMALLINT, " 						+
				"description TEXT, " 						+
				"channel TEXT, " 	 						+
				"codec TEXT, " 								+
				"iconuri TEXT, " 							+
				"metadata TEXT );");		
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			;
		}
	}
}
