/*
 * SQLite-backed byte cache keyed by string, one row per key holding the bytes and the store time
 * in milliseconds. store overwrites any row with the same key and stamps it with the current time.
 * get returns the bytes only while they are no older than the caller's maxAge. The data methods
 * are synchronized on the instance, so reads and writes through one CacheDB do not interleave.
 */
package tv.justin.cache;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import tv.justin.util.JLog;

public class CacheDB extends SQLiteOpenHelper {
    private static final String logTag = JLog.withTag(CacheDB.class.getSimpleName());

    private static final String TABLE = "cache";
    private static final String K_KEY = "key";
    private static final String K_TIME = "time";
    private static final String K_DATA = "data";

    /**
     * Order matters: get reads the time from column 0 and the data from column 1.
     */
    private static final String[] columns = { K_TIME, K_DATA };
    private static final String createTableSql;
    private static final String dropTableSql;

    static {
        createTableSql = String.format("CREATE TABLE if not exists %s"
                + " (%s text primary key, %s int64, %s blob not null"
                + ");", TABLE, K_KEY, K_TIME, K_DATA);
        dropTableSql = String.format("DROP TABLE if exists %s;", TABLE);
    }

    public CacheDB(Context c) {
        // Uses database file "cache.db" at schema version 1; raising that number triggers
        // onUpgrade.
        super(c, "cache.db", null, 1);
        JLog.logObject(this);
    }

    /**
     * Discards every cached entry by dropping and recreating the table.
     */
    public synchronized void resetTable() {
        JLog.logObject(this);
        SQLiteDatabase db = getWritableDatabase();
        db.execSQL(dropTableSql);
        db.execSQL(createTableSql);
    }

    public synchronized boolean store(String key, byte[] data) {
        assert key != null;
        JLog.logObject(this, key, data);
        SQLiteDatabase db = getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(K_KEY, key);
        values.put(K_TIME, System.currentTimeMillis());
        values.put(K_DATA, data);
        // replace inserts a new row or overwrites the one with the same primary key. It returns -1
        // on error, such as null data breaking the not-null column, and store then reports false.
        if (db.replace(TABLE, null, values) != -1) {
            JLog.warn(logTag, "update(%s)", key);
            return true;
        }
        return false;
    }

    public synchronized byte[] get(String key, long maxAge) {
        assert key != null;
        JLog.logObject(this, key, maxAge);

        // A maxAge of 0 means no cached value is acceptable, so the database is not touched.
        if (maxAge == 0) {
            return null;
        }

        SQLiteDatabase db = getReadableDatabase();
        Cursor c = db.query(TABLE, columns, K_KEY + " = ?", new String[] {key}, null, null, null);
        if (c.moveToFirst()) {
            long data_ts = c.getLong(0);
            // An entry is stale once its age exceeds maxAge. Stored at time 1000 with maxAge 500,
            // it is returned at now 1500 but null at 1501; a negative maxAge makes any entry
            // stored by then stale.
            if (data_ts + maxAge < System.currentTimeMillis()) {
                c.close();
                return null;
            }
            byte[] data = c.getBlob(1);
            c.close();
            JLog.warn(logTag, "get(%s): byte[%d]", key, data.length);
            return data;
        } else {
            JLog.warn(logTag, "get(%s) : null", key);
        }
        c.close();
        return null;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        JLog.logObject(this);
        db.execSQL(createTableSql);
    }

    /**
     * Drops and recreates the cache table on any version change.
     */
    @Override
    public synchronized void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        JLog.logObject(this);
        db.execSQL(dropTableSql);
        onCreate(db);
    }
}
