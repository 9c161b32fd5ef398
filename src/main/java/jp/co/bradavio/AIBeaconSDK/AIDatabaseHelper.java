/*
 * Stores contact records (unit id, range, rssi, time) and Wi-Fi scan records (bssid, ssid, rssi,
 * time) in two tables of one on-device SQLite database, hiding SQL and cursors behind static
 * methods. One helper instance, built from the application context, supplies the readable or
 * writable database to every insert, get and delete method. Reads and deletes page through rows by
 * ascending _id with an offset and a limit, where a limit of zero or less means every row. Inserts
 * and deletes run inside a transaction and log SQLException instead of throwing it. The create,
 * upgrade and downgrade hooks drop and rebuild both tables, discarding stored rows.
 */
package jp.co.bradavio.AIBeaconSDK;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

/**
 * Manager class for database (internal use).
 *
 * 内部データベースの管理を行うクラス．<br>
 * {@link SQLiteOpenHelper}が持つメソッドを内部から使いやすい形で提供する．<br>
 * <br>
 * すなわち，SQL文の発行と各カラムへのアクセスを隠蔽する．<br>
 * It encapsulates the common tasks of opening, creating, and upgrading your database.<br>
 */
class AIDatabaseHelper extends SQLiteOpenHelper {

    /**
     * Changing this number makes SQLiteOpenHelper call onUpgrade or onDowngrade on an existing
     * file, and both drop every table, so any change erases stored contact and Wi-Fi rows.
     */
    public static final int DATABASE_VERSION = 1;
    public static final String DATABASE_NAME = "AIDatabase.db";

    /** Singleton instance. */
    @NonNull
    private static AIDatabaseHelper instance = new AIDatabaseHelper();

    /** Constructor. */
    private AIDatabaseHelper() {
        // The static field builds this instance when the class is initialized, so
        // AIBeaconApplication.applicationContext must already be set by then; the database file
        // itself is not opened until the first getReadableDatabase or getWritableDatabase call.
        super(AIBeaconApplication.applicationContext, DATABASE_NAME, null, DATABASE_VERSION);
    }

    /**
     * Returns a singlton instance.
     *
     * @return
     * sharedInstance
     */
    @NonNull
    static AIDatabaseHelper sharedInstance() {
        // Every static method goes through this one shared helper, so all of them use the same
        // cached database object.
        return instance;
    }

    /**
     * Inserts a contact information.
     *
     * @param contactInfo
     * contactInfo to insert
     */
    public static long insertContactInfo(@Nullable AIContactInfo contactInfo) {
        AILog.d("invoke");

        String unitId = null;
        Integer range = null;
        Integer rssi = null;
        Long time = null;
        // -1 matches what SQLiteDatabase insert reports on failure; here it is also returned for
        // null input and when insertOrThrow throws, so callers test the result for -1 rather than
        // catching anything.
        long rowId = -1;
        ContentValues values;

        if (contactInfo == null) {
            return rowId;
        }

        unitId = contactInfo.unitId();
        // The proximity value is stored in the column named range, and getContactInfo reads it
        // back from there into proximity.
        range = contactInfo.proximity();
        rssi = contactInfo.rssi();
        time = contactInfo.time;

        // DB生成
        SQLiteDatabase db = AIDatabaseHelper.sharedInstance().getWritableDatabase();
        values = new ContentValues();
        values.put("unit_id", unitId);
        values.put("range", range);
        values.put("rssi", rssi);
        values.put("time", time);

        try {
            db.beginTransaction();
            // insertOrThrow raises SQLException rather than returning -1, so a failure jumps to
            // the catch, skips setTransactionSuccessful and leaves rowId at -1.
            rowId = db.insertOrThrow("contact_info", null, values);
            db.setTransactionSuccessful();
        } catch (SQLException e) {
            AILog.e("DB error.");
            AILog.d("SQLException: message = " + e.getMessage());
        } finally {
            // endTransaction runs in finally so the transaction is always closed; it commits only
            // if setTransactionSuccessful was reached, otherwise it rolls back.
            db.endTransaction();
        }

        return rowId;
    }

    /**
     * Gets a contact informations.
     * If you give 0 to argument `limit`, it gets all records of the database.
     *
     * @param offset
     * offset
     * @param limit
     * limit
     * @return
     * contactInfos
     */
    public static AIContactInfo[] getContactInfo(long offset, long limit) {
        AILog.d("invoke");
        AILog.d("offset = " + offset + ", limit = " + limit);

        SQLiteDatabase db = AIDatabaseHelper.sharedInstance().getReadableDatabase();
        String[] projection = {
            "_id",
            "unit_id",
            "range",
            "rssi",
            "time",
        };
        String selection = null;
        String[] selectionArgs = null;
        String groupBy = null;
        String having = null;
        String orderBy = "_id ASC";
        String limitString = null;

        // Builds SQLite's "offset, count" LIMIT form: offset 20 and limit 10 give "20, 10", which
        // returns the 21st through 30th rows in _id order. With limit 0 or negative, limitString
        // stays null and offset is ignored, so all rows are returned.
        if (limit > 0) {
            limitString = offset + ", " + limit;
        }

        Cursor cursor = db.query(
            "contact_info",
            projection,
            selection,
            selectionArgs,
            groupBy,
            having,
            orderBy,
            limitString
        );

        // The array is sized from the cursor's row count, and getPosition runs from 0 to count-1
        // while iterating, so each slot is filled exactly once in _id order.
        AIContactInfo[] contactInfos = new AIContactInfo[cursor.getCount()];

        while (cursor.moveToNext()) {
            AIContactInfo info = new AIContactInfo();
            info.unitId = cursor.getString(
                cursor.getColumnIndexOrThrow("unit_id"));
            info.proximity = cursor.getInt(
                cursor.getColumnIndexOrThrow("range"));
            info.rssi = cursor.getInt(
                cursor.getColumnIndexOrThrow("rssi"));
            info.time = cursor.getLong(
                cursor.getColumnIndexOrThrow("time"));
            contactInfos[cursor.getPosition()] = info;
        }
        cursor.close();

        return contactInfos;
    }

    /**
     * Gets a contact informations.
     *
     * @return
     * contactInfos
     */
    public static AIContactInfo[] getContactInfo() {
        // Offset 0 and limit 0 take the no-limit branch, returning every contact row.
        return getContactInfo(0, 0);
    }

    /**
     * Deletes a contact informations.
     * If you give 0 to argument `limit`, it deletes all records of the database.
     *
     * @param offset
     * offset
     * @param limit
     * limit
     */
    public static void deleteContactInfo(long offset, long limit) {
        AILog.d("invoke");

        String sql = "";
        SQLiteDatabase db = AIDatabaseHelper.sharedInstance().getWritableDatabase();

        // Rows are chosen by a subquery that orders ids ascending and applies the same "offset,
        // limit" window as getContactInfo, so a get followed by a delete with the same arguments
        // removes the rows that were read, as long as no rows were added or removed in between.
        if (limit > 0) {
            sql = "DELETE FROM contact_info" +
            " WHERE _id IN " +
            "(SELECT _id FROM contact_info" +
            " ORDER BY _id ASC" +
            " LIMIT " + offset + ", " + limit + ")";
        } else {
            // A limit of 0 or less ignores offset and empties the whole table.
            sql = "DELETE FROM contact_info";
        }

        AILog.d("sql = " + sql);

        // Failures are only logged; the method returns nothing, so callers cannot tell whether any
        // rows were deleted.
        try {
            db.beginTransaction();
            db.execSQL(sql);
            db.setTransactionSuccessful();
        } catch (SQLException e) {
            AILog.e("DB error.");
            AILog.d("SQLException: message = " + e.getMessage());
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Inserts Wi-Fi informations.
     *
     * @param wifiInfos
     * wifiInfos to insert
     */
    public static long insertWiFiInfo(@Nullable AIWiFiInfo[] wifiInfos) {
        AILog.d("invoke");

        String bssid = null;
        String ssid = null;
        Integer rssi = null;
        Long time = null;
        long rowId = -1;
        ContentValues values;

        // A null or empty array returns -1 before the database is opened.
        if (wifiInfos == null || wifiInfos.length == 0) {
            return rowId;
        }

        // DB生成
        SQLiteDatabase db = AIDatabaseHelper.sharedInstance().getWritableDatabase();

        // All rows share one transaction, so either the whole array is stored or, after any
        // failure, none of it is.
        try {
            db.beginTransaction();

            for (AIWiFiInfo info: wifiInfos) {
                bssid = info.bssid;
                ssid = info.ssid;
                rssi = info.rssi;
                time = info.time;
                values = new ContentValues();
                values.put(AIWiFiInfo.Scheme.COLUMN_NAME_BSSID, bssid);
                values.put(AIWiFiInfo.Scheme.COLUMN_NAME_SSID, ssid);
                values.put(AIWiFiInfo.Scheme.COLUMN_NAME_RSSI, rssi);
                values.put(AIWiFiInfo.Scheme.COLUMN_NAME_TIME, time);

                // rowId is overwritten on each pass, so on success it holds the id of the last row
                // inserted; three infos stored as ids 7, 8 and 9 return 9.
                rowId = db.insertOrThrow(AIWiFiInfo.Scheme.TABLE_NAME, null, values);
            }

            db.setTransactionSuccessful();
        } catch (SQLException e) {
            AILog.e("DB error.");
            AILog.d("SQLException: message = " + e.getMessage());
            // The whole batch is rolled back, so no row id of it stands.
            rowId = -1;
        } finally {
            db.endTransaction();
        }

        return rowId;
    }

    /**
     * Gets Wi-Fi informations.
     * If you give 0 to argument `limit`, it gets all records of the database.
     *
     * @param offset
     * offset
     * @param limit
     * limit
     * @return
     * wifiInfos
     */
    public static AIWiFiInfo[] getWiFiInfo(long offset, long limit) {
        AILog.d("invoke");
        AILog.d("offset = " + offset + ", limit = " + limit);

        SQLiteDatabase db = AIDatabaseHelper.sharedInstance().getReadableDatabase();
        String[] projection = {
            AIWiFiInfo.Scheme._ID,
            AIWiFiInfo.Scheme.COLUMN_NAME_BSSID,
            AIWiFiInfo.Scheme.COLUMN_NAME_SSID,
            AIWiFiInfo.Scheme.COLUMN_NAME_RSSI,
            AIWiFiInfo.Scheme.COLUMN_NAME_TIME,
        };
        String selection = null;
        String[] selectionArgs = null;
        String groupBy = null;
        String having = null;
        String orderBy = AIWiFiInfo.Scheme._ID + " ASC";
        String limitString = null;

        // Same window rule as getContactInfo: a positive limit yields "offset, limit", otherwise
        // every row is returned.
        if (limit > 0) {
            limitString = offset + ", " + limit;
        }

        Cursor cursor = db.query(
            AIWiFiInfo.Scheme.TABLE_NAME,
            projection,
            selection,
            selectionArgs,
            groupBy,
            having,
            orderBy,
            limitString
        );

        // Filled the same way as getContactInfo; the _ID column is part of the projection but is
        // not copied into AIWiFiInfo.
        AIWiFiInfo[] wifiInfos = new AIWiFiInfo[cursor.getCount()];

        while (cursor.moveToNext()) {
            AIWiFiInfo info = new AIWiFiInfo();
            info.bssid = cursor.getString(
                cursor.getColumnIndexOrThrow(AIWiFiInfo.Scheme.COLUMN_NAME_BSSID));
            info.ssid = cursor.getString(
                cursor.getColumnIndexOrThrow(AIWiFiInfo.Scheme.COLUMN_NAME_SSID));
            info.rssi = cursor.getInt(
                cursor.getColumnIndexOrThrow(AIWiFiInfo.Scheme.COLUMN_NAME_RSSI));
            info.time = cursor.getLong(
                cursor.getColumnIndexOrThrow(AIWiFiInfo.Scheme.COLUMN_NAME_TIME));
            wifiInfos[cursor.getPosition()] = info;
        }
        cursor.close();

        return wifiInfos;
    }

    /**
     * Deletes wifi informations.
     * If you give 0 to argument `limit`, it deletes all records of the database.
     *
     * @param offset
     * offset
     * @param limit
     * limit
     */
    public static void deleteWiFiInfo(long offset, long limit) {
        AILog.d("invoke");

        String sql = "";
        SQLiteDatabase db = AIDatabaseHelper.sharedInstance().getWritableDatabase();

        // Table and column names come from AIWiFiInfo.Scheme, the same constants
        // SQL_CREATE_WIFI_INFO uses, so the statement targets the created table; the window
        // matches getWiFiInfo.
        if (limit > 0) {
            sql = "DELETE FROM " + AIWiFiInfo.Scheme.TABLE_NAME +
                " WHERE " + AIWiFiInfo.Scheme._ID + " IN " +
                "(SELECT " + AIWiFiInfo.Scheme._ID + " FROM " + AIWiFiInfo.Scheme.TABLE_NAME +
                " ORDER BY " + AIWiFiInfo.Scheme._ID + " ASC" +
                " LIMIT " + offset + ", " + limit + ")";
        } else {
            // A limit of 0 or less ignores offset and deletes every Wi-Fi row.
            sql = "DELETE FROM " + AIWiFiInfo.Scheme.TABLE_NAME;
        }

        AILog.d("sql = " + sql);

        // As with contacts, errors are only logged and nothing tells the caller whether rows were
        // removed.
        try {
            db.beginTransaction();
            db.execSQL(sql);
            db.setTransactionSuccessful();
        } catch (SQLException e) {
            AILog.e("DB error.");
            AILog.d("SQLException: message = " + e.getMessage());
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Override.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        AILog.d("invoke");

        try {
            // SQLiteOpenHelper calls this when the database file is first created; if the first
            // statement fails, the second is skipped and the error is only logged, not rethrown.
            db.execSQL(SQL_CREATE_CONTACT_INFO);
            db.execSQL(SQL_CREATE_WIFI_INFO);
        } catch (SQLException e) {
            AILog.e("DB error.");
            AILog.d("SQLException: message = " + e.getMessage());
        }
    }

    /**
     * Override.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        AILog.d("invoke");

        // The old and new version numbers are ignored: any version change drops both tables with
        // all their rows and then rebuilds them through onCreate. IF EXISTS lets the drop succeed
        // even when a table is absent.
        try {
            // 古いコンタクト情報を削除
            db.execSQL(SQL_DELETE_CONTACT_INFO);
            db.execSQL(SQL_DELETE_WIFI_INFO);
        } catch (SQLException e) {
            AILog.e("DB error.");
            AILog.d("SQLException: message = " + e.getMessage());
        }
        // 新しいコンタクト情報を作成
        onCreate(db);
    }

    /**
     * Override.
     */
    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        AILog.d("invoke");
        // A downgrade reuses the same drop-and-recreate path; without this override
        // SQLiteOpenHelper's default onDowngrade would throw instead of opening the database.
        onUpgrade(db, oldVersion, newVersion);
    }

    /** Contact info table. */
    private static final String SQL_CREATE_CONTACT_INFO =
        "CREATE TABLE contact_info (" +
            "_id INTEGER PRIMARY KEY," +
            "unit_id TEXT," +
            "range INTEGER," +
            "rssi INTEGER," +
            "time INTEGER" +
        ")";

    /** Wi-Fi info table. */
    private static final String SQL_CREATE_WIFI_INFO =
        "CREATE TABLE " + AIWiFiInfo.Scheme.TABLE_NAME + " (" +
            AIWiFiInfo.Scheme._ID + " INTEGER PRIMARY KEY," +
            AIWiFiInfo.Scheme.COLUMN_NAME_BSSID + " TEXT," +
            AIWiFiInfo.Scheme.COLUMN_NAME_SSID + " TEXT," +
            AIWiFiInfo.Scheme.COLUMN_NAME_RSSI + " INTEGER," +
            AIWiFiInfo.Scheme.COLUMN_NAME_TIME + " INTEGER" +
        ")";

    /** Contact info table. */
    private static final String SQL_DELETE_CONTACT_INFO =
        "DROP TABLE IF EXISTS contact_info";

    /** Wi-Fi info table. */
    private static final String SQL_DELETE_WIFI_INFO =
        "DROP TABLE IF EXISTS " + AIWiFiInfo.Scheme.TABLE_NAME;
}
