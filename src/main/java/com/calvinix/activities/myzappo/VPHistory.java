/*
 * Keeps a user's favorite video podcast channels and watched items in static state, queues local
 * changes for the server, and shows the total of new items on a badge view. init builds the
 * collections, the two SQLite helpers, the badge and a background handler thread, then queues a
 * first load. Each load reads pending changes from SQLite (at init), fetches history, pushes the
 * pending queues, fetches favorites and recounts new items. Each commit pushes the queues and
 * rewrites their tables with what the server did not accept. A commit that closes clears all
 * shared state, so init must run again before further use. Public readers and mutators synchronize
 * on the class, as do the SQLite load and the commit.
 */
package com.calvinix.activities.myzappo;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

import com.google.code.microlog4android.Level;
import com.calvinix.R;
import com.calvinix.activities.MainTabActivity;
import com.calvinix.model.MediaItem;
import com.calvinix.model.videopodcast.Content;
import com.calvinix.network.ws.WebServiceCall;
import com.calvinix.utils.CommonUtils;
import com.calvinix.utils.LoggerWrap;

import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.StringTokenizer;

public class VPHistory {
    private static final Class<?> clazz = VPHistory.class;

    /**
     * Per favorite channel: how many items are still new, when it became a favorite in
     * milliseconds, and its title.
     */
    public static class VPFavoriteData {
        public int newItemsCount;
        public long favoriteDate;
        public String channelTitle;

        public VPFavoriteData (int newItemsCount,
                               long favoriteDate,
                               String channelTitle) {
            this.newItemsCount = newItemsCount;
            this.favoriteDate = favoriteDate;
            this.channelTitle = channelTitle;
        }
    }

    /**
     * Keyed by channel id; null until a favorites fetch succeeds and again after a closing commit,
     * so the favorite methods below need it loaded first.
     */
    public static Hashtable<Integer, VPFavoriteData> vpFavorites;

    /**
     * Pending favorite adds as "channelId;seconds" strings, the form sent to the server; kept in
     * step with the map below, which is what gets persisted.
     */
    private static ArrayList<String> vpFavoritesToSubmitToServerList;
    /**
     * Pending favorite adds as channel id to seconds string, matching the id and time columns of
     * its table.
     */
    private static Hashtable<Integer, String> vpFavoritesToSubmitToServer;
    /**
     * Channel ids, as strings, waiting to be removed on the server.
     */
    private static ArrayList<String> vpFavoritesToDeleteFromServer;
    /**
     * Watched items waiting to be sent, each as "itemId;seconds".
     */
    private static ArrayList<String> vpHistoryToSubmitToServer;
    /**
     * Item ids marked watched or unwatched by hand; stored only in the local database and never
     * sent.
     */
    private static ArrayList<Integer> vpHistoryForceWatched;
    private static ArrayList<Integer> vpHistoryForceUnWatched;

    /**
     * Ids of watched items, most recently watched last.
     */
    public static ArrayList<Integer> vpHistory;

    /**
     * Opens VPData.sqlite, the three queues of changes for the server; onUpgrade does nothing, so
     * the tables stay as onCreate made them.
     */
    private static class VPHistoryOpenHelper extends SQLiteOpenHelper {
        VPHistoryOpenHelper(Context c) {
            super(c, CommonUtils.getUserFileName("VPData.sqlite"), null, 3);
        }
        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL("CREATE TABLE vpFavoritesToSubmitToServer ( id INT PRIMARY KEY, time VARCHAR );");
            db.execSQL("CREATE TABLE vpFavoritesToDeleteFromServer ( id TEXT PRIMARY KEY );");
            db.execSQL("CREATE TABLE vpHistoryToSubmitToServer ( id TEXT PRIMARY KEY );");
        }
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldv, int newv) {}
    }
    private static VPHistoryOpenHelper dbHelper = null;

    private static SQLiteDatabase db = null;
    /**
     * Reuses the open handle and only asks the helper again once it was closed or never opened.
     */
    private static void open() {
        if (db == null || !db.isOpen())
            db = dbHelper.getWritableDatabase();
    }
    private static void close() {
        if (db != null)
            dbHelper.close();
        db = null;
    }

    /**
     * Opens VPLocalData.sqlite, which holds only the hand-set watched and unwatched ids.
     */
    private static class VPLocalDataOpenHelper extends SQLiteOpenHelper {
        VPLocalDataOpenHelper(Context c) {
            super(c, CommonUtils.getUserFileName("VPLocalData.sqlite"), null, 3);
        }
        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL("CREATE TABLE vpHistoryForceWatched ( id INT PRIMARY KEY );");
            db.execSQL("CREATE TABLE vpHistoryForceUnWatched ( id INT PRIMARY KEY );");
        }
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldv, int newv) {}
    }
    private static VPLocalDataOpenHelper dbWatchedHelper = null;

    private static SQLiteDatabase dbWatched = null;
    private static void openWatched() {
        if (dbWatched == null || !dbWatched.isOpen())
            dbWatched = dbWatchedHelper.getWritableDatabase();
    }
    private static void closeWatched() {
        if (dbWatched != null)
            dbWatchedHelper.close();
        dbWatched = null;
    }

    /**
     * Every later call depends on the objects made here; the Handler built without a looper posts
     * to the thread that calls init, so badge updates run there.
     */
    public synchronized static void init(MainTabActivity mta) {
        vpFavoritesToSubmitToServer = new Hashtable<Integer, String>();
        vpFavoritesToSubmitToServerList = new ArrayList<String>();
        vpFavoritesToDeleteFromServer = new ArrayList<String>();
        vpHistoryToSubmitToServer = new ArrayList<String>();
        vpHistoryForceWatched = new ArrayList<Integer>();
        vpHistoryForceUnWatched = new ArrayList<Integer>();
        vpHistory = new ArrayList<Integer>();
        handler = new NewCountChangeHandler();
        dbHelper = new VPHistoryOpenHelper(mta);
        dbWatchedHelper = new VPLocalDataOpenHelper(mta);
        totalNewView = new TextView(mta);
        totalNewView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 11);
        totalNewView.setTextColor(Color.WHITE);
        totalNewView.setTypeface(Typeface.DEFAULT_BOLD);
        totalNewView.setBackgroundResource(R.drawable.ui_badge_red);
        // Database and network work runs on this thread, one message at a time, in the order
        // queued.
        dbrHandlerThread = new HandlerThread("DBRequestHandlerThread");
        dbrHandlerThread.setPriority(com.calvinix.utils.CommonUtils.THREAD_PRIORITY_ABG);
        dbrHandlerThread.setName("VPHistory | HandlerThread");
        dbrHandlerThread.start();
        dbrHandler = new DBRequestHandler(dbrHandlerThread.getLooper());
        // The count is still zero here, so the badge starts hidden.
        updateTotalNewView();
        // The first load also reads the SQLite queues, so changes saved by an earlier session are
        // sent again.
        getVPData(mta, true);
    }

    /**
     * Queues a commit that then clears all state; if a commit is already pending the request is
     * dropped and nothing is cleared.
     */
    public synchronized static void finish() {
        tryToCommitVPDataToServer(true);
    }

    public static void getVPData(Activity a) {
        getVPData(a, false);
    }
    /**
     * The flag lets only one load wait in the queue; the background thread resets it once the load
     * finishes.
     */
    public static void getVPData(Activity a, boolean retrieveFromSQLiteToo) {
        if (!isRetrievingData) {
            isRetrievingData = true;
            dbrHandler.sendEmptyMessage(retrieveFromSQLiteToo ?
                    DBRequestHandler.RETRIEVE_VP_1 :
                    DBRequestHandler.RETRIEVE_VP);
        }
    }

    private static void getVPHistoryFromServer() {
        int i = 0;
        Hashtable<String, String> vphTemp;
        // Up to four calls in all, with 100 ms between them. After the fourth null the method
        // returns and vpHistory keeps its previous value, which is empty straight after init.
        do {
            vphTemp = (Hashtable<String, String>) WebServiceCall.getUserListData("history").first;
            if (vphTemp == null) {
                Log.v("getVPHistoryFromServer", "null");
                if (i++ > 2) {
                    return;
                }
                else
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException ignored) {
                        ignored.printStackTrace();
                    }
            }
        } while (vphTemp == null);

        // The history list's keys are item ids as decimal strings; its values are not used.
        ArrayList<Integer> vpHistoryTemp = new ArrayList<Integer>();
        for (Enumeration<String> en = vphTemp.keys(); en.hasMoreElements(); )
            vpHistoryTemp.add(new Integer(en.nextElement()));
        // The fetch holds no lock, so the UI is not kept waiting; the list is swapped in whole.
        vpHistory = vpHistoryTemp;

        LoggerWrap.getLogger(clazz).info("vpHistory: " + vpHistory.size());
    }

    /**
     * Same retry as the history fetch, up to four calls; SystemClock.sleep needs no
     * InterruptedException handling.
     */
    private static void getVPFavoritesFromServer() {
        Hashtable<String, String> vpfTemp;
        int i = 0;
        do {
            vpfTemp = (Hashtable<String, String>) WebServiceCall.getUserListData("favorites").first;
            if (vpfTemp == null) {
                Log.v("getVPFavoritesFromServer", "null");
                if (i++ > 2) {
                    return;
                } else {
                    SystemClock.sleep(100);
                }
            }
        } while (vpfTemp == null);

        // Filled into a new table and swapped in whole, so readers see either the old favorites or
        // the complete new set.
        Hashtable<Integer, VPFavoriteData> vpFavoritesTemp =
            new Hashtable<Integer, VPFavoriteData>();
        for (Enumeration<String> en = vpfTemp.keys(); en.hasMoreElements(); ) {
            String key = en.nextElement();
            addVPFavoriteLocal(vpFavoritesTemp, key, vpfTemp.get(key));
        }

        vpFavorites = vpFavoritesTemp;
    }

    /**
     * Each key is "channelId;newCount;seconds" and the value is the channel title. Example
     * "7;2;5.9" gives channel 7, two new items and favoriteDate 5000, as the cast drops the
     * fraction before multiplying by 1000.
     */
    private synchronized static void addVPFavoriteLocal(Hashtable<Integer, VPFavoriteData> ht, String arg,
                                                        String channelTitle) {
        StringTokenizer st = new StringTokenizer(arg, ";");
        ht.put(new Integer(st.nextToken()),
               new VPFavoriteData(/* check for new items */ Integer.parseInt(st.nextToken()),
                       (long) Float.parseFloat(st.nextToken()) * 1000,
                       channelTitle));
    }

    /**
     * Appends to the in-memory queues without clearing them first, so it relies on the empty lists
     * made by init. The list of adds is rebuilt as "id;time" from the same rows as the map.
     */
    private synchronized static void getVPDataFromSQLite() {
        // favorites
        try {
            open();
            Cursor result = db.query("vpFavoritesToSubmitToServer", null,
                    null, null, null, null, null);
            result.moveToFirst();
            while (!result.isAfterLast()) {
                vpFavoritesToSubmitToServer.put(result.getInt(0), result.getString(1));
                vpFavoritesToSubmitToServerList.add(result.getString(0) + ";" + result.getString(1));
                result.moveToNext();
            }
            result.close();

            result = db.query("vpFavoritesToDeleteFromServer", null,
                    null, null, null, null, null);
            result.moveToFirst();
            while (!result.isAfterLast()) {
                vpFavoritesToDeleteFromServer.add(result.getString(0));
                result.moveToNext();
            }
            result.close();

            // history
            result = db.query("vpHistoryToSubmitToServer", null,
                    null, null, null, null, null);
            result.moveToFirst();
            while (!result.isAfterLast()) {
                vpHistoryToSubmitToServer.add(result.getString(0));
                result.moveToNext();
            }
            result.close();

            // Each file is opened through its own helper; the first is closed before the second is
            // opened.
            close();
            openWatched();
            // history forced watched/unwatched
            result = dbWatched.query("vpHistoryForceWatched", null,
                    null, null, null, null, null);
            result.moveToFirst();
            while (!result.isAfterLast()) {
                vpHistoryForceWatched.add(result.getInt(0));
                result.moveToNext();
            }
            result.close();

            result = dbWatched.query("vpHistoryForceUnWatched", null,
                    null, null, null, null, null);
            result.moveToFirst();
            while (!result.isAfterLast()) {
                vpHistoryForceUnWatched.add(result.getInt(0));
                result.moveToNext();
            }
            result.close();

            closeWatched();
        } catch (Exception e) {
            LoggerWrap.getLogger(clazz).error("Error: " + e.getMessage());
            CommonUtils.logException(LoggerWrap.getLogger(clazz),
                    e, Level.ERROR);
        } finally {
            // Closes both files even when a query throws, so a failed read leaves neither open.
            close();
            closeWatched();
        }
    }

    /**
     * Only one commit waits in the queue at a time; a call made while one is pending is dropped,
     * andClose included.
     */
    public static void tryToCommitVPDataToServer(boolean andClose) {
        if (!isCommittingData) {
            isCommittingData = true;
            dbrHandler.sendEmptyMessage(andClose ?
                    DBRequestHandler.COMMIT_VP_AND_CLOSE :
                    DBRequestHandler.COMMIT_VP);
        }
    }
    /**
     * Sends removes, then adds, then history, each as one call. An exception skips the calls after
     * it and leaves their flags false. Returns true only when all three calls reported success.
     */
    private synchronized static boolean commitVPDataToServer() {
        boolean result0 = false;
        boolean result1 = false;
        boolean result2 = false;
        try {
            result0 =
                    (Boolean) WebServiceCall.removeFavorites(vpFavoritesToDeleteFromServer).first;
            // A queue is emptied only when the server accepted it; otherwise it stays and is tried
            // again on the next commit.
            if (result0) vpFavoritesToDeleteFromServer.clear();

            result1 =
                    (Boolean) WebServiceCall.addFavorites(vpFavoritesToSubmitToServerList).first;
            if (result1) {
                vpFavoritesToSubmitToServer.clear();
                vpFavoritesToSubmitToServerList.clear();
            }

            result2 =
                    (Boolean) WebServiceCall.addHistoryItems(vpHistoryToSubmitToServer).first;
            if (result2) vpHistoryToSubmitToServer.clear();
        } catch (Exception e) {
            LoggerWrap.getLogger(clazz).error("Error: " + e.getMessage());
            CommonUtils.logException(LoggerWrap.getLogger(clazz),
                    e, Level.ERROR);
        }

        LoggerWrap.getLogger(clazz).info("result0: " + result0 + "; result1: " + result1 + "; result2: " + result2);

        // Runs after every commit, whatever the results, so each table holds exactly what is still
        // pending.
        insertPendingToDB();

        return (result0 && result1 && result2);
    }

    /**
     * Writes every queue to its table, the three server queues to VPData and the two hand-set
     * lists to VPLocalData.
     */
    private static void insertPendingToDB() {
        open();

        insertPendingToDB(db, vpFavoritesToSubmitToServer, "vpFavoritesToSubmitToServer");
        insertPendingToDB(db, vpFavoritesToDeleteFromServer, "vpFavoritesToDeleteFromServer");
        insertPendingToDB(db, vpHistoryToSubmitToServer, "vpHistoryToSubmitToServer");

        close();
        openWatched();

        insertPendingToDB(dbWatched, vpHistoryForceWatched, "vpHistoryForceWatched");
        insertPendingToDB(dbWatched, vpHistoryForceUnWatched, "vpHistoryForceUnWatched");

        closeWatched();
    }

    /**
     * Replaces the table's rows with the map: all rows are deleted, then each key and value is
     * inserted as id and second column in one transaction.
     */
    private static void insertPendingToDB(SQLiteDatabase db1, Hashtable h, String tableName) {
        try {
            sqlDelete(db1, tableName, null); //                     delete all
            // An empty map leaves the table empty; endTransaction in finally then runs without a
            // transaction begun, and the exception it throws is discarded.
            if (h.isEmpty()) return;

            DatabaseUtils.InsertHelper ih =
                    new DatabaseUtils.InsertHelper(db1, tableName);
            db1.beginTransaction();
            for (Enumeration en = h.keys(); en.hasMoreElements();) {
                Object key = en.nextElement();
                String value = (String)h.get(key);
                insertSingleRow(ih, key, value);
            }
            db1.setTransactionSuccessful();
        } catch (SQLException e) {
            LoggerWrap.getLogger(clazz).error("Error: " + e.getMessage());
            CommonUtils.logException(LoggerWrap.getLogger(clazz),
                    e, Level.ERROR);
        } finally {
            try {db1.endTransaction();}
            catch (Exception ignored) {}
        }
    }

    /**
     * Same as the map version but with one id column per entry; Strings and Integers are both
     * accepted by insertSingleRow.
     */
    private static void insertPendingToDB(SQLiteDatabase db1, ArrayList al, String tableName) {
        try {
            sqlDelete(db1, tableName, null); //                     delete all
            if (al.isEmpty()) return;

            DatabaseUtils.InsertHelper ih =
                    new DatabaseUtils.InsertHelper(db1, tableName);
            db1.beginTransaction();
            for (Object obj : al) {
                insertSingleRow(ih, obj);
            }
            db1.setTransactionSuccessful();
        } catch (SQLException e) {
            LoggerWrap.getLogger(clazz).error("Error: " + e.getMessage());
            CommonUtils.logException(LoggerWrap.getLogger(clazz),
                    e, Level.ERROR);
        } finally {
            try {db1.endTransaction();}
            catch (Exception ignored) {}
        }
    }

    private static void insertSingleRow(DatabaseUtils.InsertHelper ih, Object key) {
        insertSingleRow(ih, key, null);
    }

    /**
     * Bind positions 1 and 2 are the table's first and second columns as created in onCreate; a
     * key of another type leaves the id unbound, and a null value leaves the second column
     * unbound.
     */
    private static void insertSingleRow(DatabaseUtils.InsertHelper ih, Object key, String value) {
        ih.prepareForInsert();
        if (key instanceof String)
            ih.bind(1, (String)key);
        else if (key instanceof Integer)
            ih.bind(1, ((Integer)key).intValue());
        if (value != null) {
            ih.bind(2, value);
        }
        ih.execute();
    }

    /**
     * The time is in seconds for the server queue and scaled to milliseconds for local use; a
     * fresh favorite starts with no new items, so the badge count is not touched.
     */
    public synchronized static void addVPFavorite(Integer channelId, String channelTitle) {
        Long current = System.currentTimeMillis() / 1000;
        vpFavoritesToSubmitToServer.put(channelId, "" + current);
        vpFavoritesToSubmitToServerList.add(channelId + ";" + current);

        vpFavorites.put(channelId, new VPFavoriteData(0, current * 1000, channelTitle));

        CommonUtils.updateVPLabelsOnDisplayedContentList();
    }

    /**
     * Cancels any pending add for the channel in both the map and its list form, and queues the
     * removal.
     */
    public synchronized static void deleteVPFavorite(Integer channelId) {
        vpFavoritesToDeleteFromServer.add("" + channelId);
        vpFavoritesToSubmitToServer.remove(channelId);
        // pending entries are stored as "channelId;time"
        for (Iterator<String> it = vpFavoritesToSubmitToServerList.iterator(); it.hasNext(); ) {
            if (it.next().startsWith(channelId + ";"))
                it.remove();
        }

        vpFavorites.remove(channelId);

        CommonUtils.updateVPLabelsOnDisplayedContentList();
    }

    /**
     * Returns the new state: false when the channel was removed, true when it was added.
     */
    public synchronized static boolean toggleFavorite(Integer channelId, String channelTitle) {
        boolean result;
        if (vpFavorites.containsKey(channelId)) {
            deleteVPFavorite(channelId);

            result = false;
        } else {
            addVPFavorite(channelId, channelTitle);
            // Drops one queued removal of the same id, so a channel removed and added again before
            // a commit is not sent as both.
            vpFavoritesToDeleteFromServer.remove("" + channelId);

            result = true;
        }
        return result;
    }

    public synchronized static boolean isFavorite(Content content) {
        return isFavorite(content.getChannelId());
    }
    public synchronized static boolean isFavorite(Integer channelId) {
        return vpFavorites.containsKey(channelId);
    }

    public synchronized static void addVPHistoryItem(Content content) {
        Integer id = content.getId();
        Integer channelId = content.getChannelId();
        Date date = content.getDate();
        addVPHistoryItem(id, channelId, date);
    }
    /**
     * The channel id is read from the item's description. Any parse failure skips the history
     * entry, but labels are still refreshed.
     */
    public synchronized static void addVPHistoryItem(MediaItem mi) {
        try {
            Integer id = Integer.valueOf(mi.getObjectId());
            Integer channelId = Integer.valueOf(mi.getDescription());
            Date date = CommonUtils.dateFormat.parse(mi.getDate());
            addVPHistoryItem(id, channelId, date);
        } catch (Exception e) {
            e.printStackTrace();
        }

        CommonUtils.updateVPLabelsOnDisplayedContentList();
    }
    /**
     * An item that was new for a favorite channel (dated after the favorite was set) decrements
     * the counts once.
     */
    public synchronized static void addVPHistoryItem(Integer id, Integer channelId, Date date) {
        // The newness test comes first because the id is added to vpHistory below, after which
        // isNew would return false.
        if (isFavorite(channelId)) {
            if (isNew(id, channelId, date)) {
                vpFavorites.get(channelId).newItemsCount--;
                totalNewCount--;
                handler.sendEmptyMessage(NewCountChangeHandler.REFRESH);
            }
        }

        Long current = System.currentTimeMillis() / 1000;

        // Watching for real clears any hand-set state for the id.
        vpHistoryForceWatched.remove(id);
        vpHistoryForceUnWatched.remove(id);
        vpHistoryToSubmitToServer.add(id + ";" + current);
        // id is an Integer, so these are remove(Object) and not removal by index; the pair moves
        // the id to the end without duplicating it.
        vpHistory.remove(id);
        vpHistory.add(id);
    }

    /**
     * Marking unwatched leaves vpHistory alone; isWatched gives the unwatched list priority.
     * Marking watched goes through addVPHistoryItem, which clears both hand-set lists.
     */
    public synchronized static void setWatched(Content content, boolean b) {
        Integer id = content.getId();
        if (b)
            addVPHistoryItem(content);
        else {
            vpHistoryForceWatched.remove(id);
            if (!vpHistoryForceUnWatched.contains(id))
                vpHistoryForceUnWatched.add(id);
        }
    }

    /**
     * Unwatched wins over everything; otherwise an id is watched when set by hand or present in
     * history.
     */
    public synchronized static boolean isWatched(Integer id) {
        return (!vpHistoryForceUnWatched.contains(id) &&
                (vpHistoryForceWatched.contains(id) || vpHistory.contains(id)));
    }

    public synchronized static boolean isNew(Content content) {
        int id = content.getId();
        int channelId = content.getChannelId();
        Date contentDate = content.getDate();
        return isNew(id, channelId, contentDate);
    }

    /**
     * New means not in history or hand-set watched, its channel is a favorite and its date is
     * strictly after the favorite date. Example: favoriteDate 5000 ms and content at 6000 ms gives
     * true; at 5000 ms it gives false, as does a null date.
     */
    public synchronized static boolean isNew(int id, int channelId, Date contentDate) {
        boolean result = false;
        if (!vpHistory.contains(id) &&
            !vpHistoryForceWatched.contains(id)) {
            VPFavoriteData fd = VPHistory.vpFavorites.get(channelId);
            if (fd != null) {
                Date favDate = new Date(fd.favoriteDate);
                if (contentDate != null)
                    result = contentDate.after(favDate);
            }
        }
        return result;
    }

    /**
     * A null id passes a null where clause, which deletes every row; otherwise the id is escaped
     * as an SQL string literal. Returns the deleted row count, or -1 on error.
     */
    private static long sqlDelete(SQLiteDatabase db1, String tableName, String id) {
        long result = -1;
        try {
            String sql = null;
            if (id != null) {
                sql = "id=" + DatabaseUtils.sqlEscapeString(id);
            }
            result =  db1.delete(tableName, sql, null);
        } catch (Exception e) {
            LoggerWrap.getLogger(clazz).error("Error: " + e.getMessage());
            CommonUtils.logException(LoggerWrap.getLogger(clazz),
                    e, Level.ERROR);
            return result;
        }
        return result;
    }

    /**
     * Blocks the caller while polling every 100 ms. Traced: i reaches 101 on the 102nd sleep, so
     * it gives up after about 10.2 s. It also returns false when a load ended without favorites or
     * the network drops, and at once when offline.
     */
    public static boolean waitUntilFinished(Activity a) {
        boolean result = false;
        if (CommonUtils.isConnectedToNetwork(a)) {
            if ((vpFavorites == null) && !VPHistory.isRetrievingData)
                VPHistory.getVPData(a);
            int i = 0;
            while (vpFavorites == null) {
                SystemClock.sleep(100);
                if ((i++ > 100) ||
                    ((vpFavorites == null) && !VPHistory.isRetrievingData) ||
                    !CommonUtils.isConnectedToNetwork(a))
                    return result;
            }
            result = true;
        }
        return result;
    }

    private static DBRequestHandler dbrHandler = null;
    private static HandlerThread dbrHandlerThread = null;

    /**
     * Runs on dbrHandlerThread; each message is one load or one commit, so these steps never
     * overlap each other.
     */
    private static class DBRequestHandler extends Handler {
        public static final int RETRIEVE_VP = 0, RETRIEVE_VP_1 = 1, COMMIT_VP = 2, COMMIT_VP_AND_CLOSE = 3;
        DBRequestHandler(Looper looper) {
            super(looper);
        }

        public void handleMessage(Message msg) {
            switch(msg.what) {
                case RETRIEVE_VP_1:
                case RETRIEVE_VP:
                    boolean retrieveFromSQLiteToo = msg.what == RETRIEVE_VP_1;
                    try {
                        // Pending changes are loaded before the commit below, and favorites are
                        // fetched after it, so an accepted add or removal is already in the
                        // fetched list.
                        if (retrieveFromSQLiteToo) getVPDataFromSQLite();

                        getVPHistoryFromServer();
                        commitVPDataToServer();
                        getVPFavoritesFromServer();
                        isRetrievingData = false;

                        // A null vpFavorites makes countNew throw; the catch swallows it and the
                        // badge refresh is skipped, though isRetrievingData is already reset.
                        countNew();
                        handler.sendEmptyMessage(
                                NewCountChangeHandler.REFRESH);
                    } catch (NullPointerException npe) {}
                    break;
                case COMMIT_VP_AND_CLOSE:
                case COMMIT_VP:
                    boolean andClose = msg.what == COMMIT_VP_AND_CLOSE;
                    commitVPDataToServer();
                    isCommittingData = false;
                    // An init that ran after finish owns the fields now; only this thread ends.
                    if (andClose && dbrHandler != this)
                        getLooper().quit();
                    else if (andClose) {
                        // From here every shared field returns to its state before init, so
                        // readers see nulls until init runs again.
                        close();
                        closeWatched();

                        dbrHandler = null;

                        if (dbrHandlerThread != null)
                            dbrHandlerThread.quit();
                        dbrHandlerThread = null;

                        vpHistory = null;
                        vpFavorites = null;
                        vpFavoritesToSubmitToServer = null;
                        vpFavoritesToSubmitToServerList = null;
                        vpFavoritesToDeleteFromServer = null;
                        vpHistoryToSubmitToServer = null;
                        vpHistoryForceWatched = null;
                        vpHistoryForceUnWatched = null;

                        handler = null;
                        isRetrievingData = false;
                        isCommittingData = false;
                        totalNewView = null;
                        totalNewCount = 0;
                    }
                    break;
            }
        }
    }

    /**
     * Runs on the looper of the thread that called init, so the badge view is only touched there.
     */
    private static class NewCountChangeHandler extends Handler {
        public static final int REFRESH = -1;
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case REFRESH:
                    updateTotalNewView();
                    break;
            }
        }
    }
    /**
     * Each is true from queuing a request until the background thread finishes it.
     */
    public static boolean isRetrievingData = false;
    public static boolean isCommittingData = false;

    private static NewCountChangeHandler handler = null;
    public static TextView totalNewView = null;
    public static int totalNewCount = 0;

    /**
     * Shows the count as text and hides the badge when it is zero.
     */
    private static void updateTotalNewView() {
        totalNewView.setText("" + totalNewCount);
        totalNewView.setVisibility(totalNewCount == 0 ? View.GONE : View.VISIBLE);
        totalNewView.invalidate();
    }
    /**
     * Sums newItemsCount over all favorites; channels with 2 and 3 new items give 5, shown on the
     * badge.
     */
    private static void countNew() {
        VPHistory.totalNewCount = 0;
        for (Enumeration<Integer> en = vpFavorites.keys(); en.hasMoreElements(); ) {
            VPHistory.totalNewCount += vpFavorites.get(en.nextElement()).newItemsCount;
        }
    }

}
