/*
 * Stores push notices, download tasks, configuration, a user value and a flag value in a local
 * SQLite database, and returns them as PushNotice and PushMessage objects. Construction checks a
 * token, then opens the database through a shared DbOpenHelper, whose onCreate builds all six
 * tables. Each public operation first calls ensureOpen, which reopens the connection if it is
 * closed, then runs one query, insert, update or delete. Notice and task fields pass through a
 * RecordCodec on the way in and on the way out. Lookups by hash, key or file name encrypt the
 * argument first so it can be compared with stored values. Table names, SQL and column names are
 * all built in code rather than written as literals.
 */
package com.garrolin.ygxq.push.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.garrolin.ygxq.push.mod.PushMessage;
import com.garrolin.ygxq.push.mod.PushNotice;
import com.garrolin.push.net.PushSocketClient;
import com.garrolin.ygxq.push.util.CrashHandler;
import com.garrolin.ygxq.push.util.DownloadThread;
import com.garrolin.ygxq.push.util.PushUtils;

import java.util.ArrayList;
import java.util.List;

public final class AppDatabase {

    /**
     * Shared constant for blank values: it is the selection argument for the single-row tables and
     * the value written when updateTimestamp and resetRecord clear a column.
     */
    public static final String EMPTY = "";

    /**
     * Static, so every AppDatabase instance shares one helper; openDatabase creates it only once,
     * the first time it finds it null.
     */
    private static DbOpenHelper helper;
    /**
     * Per-instance handle to the writable database; close() closes it but keeps the reference, and
     * ensureOpen later finds it closed and reopens it.
     */
    private SQLiteDatabase database;
    /**
     * Static, so the context from the most recent constructor call is the one ensureOpen uses to
     * reopen for every instance; it stays null until a constructor passes its token check.
     */
    private static Context appContext;

    private static String recordTable;
    private static String createRecordSql;
    private static String configTable;
    private static String createConfigSql;
    private static String messageTable;
    private static String createMessageSql;
    private static String userTable;
    private static String createUserSql;
    private static String flagTable;
    private static String createFlagSql;
    private static String taskTable;
    private static String createTaskSql;

    /**
     * Name of the database file and its schema version, both passed to SQLiteOpenHelper in the
     * DbOpenHelper constructor.
     */
    private static String dbName;
    private static int dbVersion;

    static {
        // Sets every table name and CREATE statement once, when the class loads, so
        // DbOpenHelper.onCreate and every query see the same values. If the block is exited early,
        // any field not yet reached stays null.
        try {
            dbName = PushSocketClient.valueOf(0x331, "");
            // Schema version passed to the helper. Changing it makes SQLiteOpenHelper call
            // onUpgrade on files already at the older version.
            dbVersion = 4;
            recordTable = decode("", 0x12C);
            createRecordSql = decode("", 0x54);
            flagTable = PushSocketClient.valueOf(0x03, "");
            createMessageSql = decode("", 0xBE);
            configTable = decode("", 0xA6);
            createConfigSql = DownloadThread.replace("", -0x0B);
            messageTable = decode("", 0x18);
            createTaskSql = DownloadThread.replace("", 0xAC);
            taskTable = PushSocketClient.valueOf(0x8D, "");
            createUserSql = DownloadThread.replace("", 0x05);
            userTable = DownloadThread.replace("", 0x06);
            createFlagSql = DownloadThread.replace("", 0xC4);
        } catch (RecordStoreException e) {
        }
    }

    /**
     * Connects the Android open/create lifecycle to the SQL built in the static block.
     * getWritableDatabase calls onCreate only when the file does not exist yet.
     */
    public static class DbOpenHelper extends SQLiteOpenHelper {

        public DbOpenHelper(Context context) {
            super(context, dbName, null, dbVersion);
            // Starts CrashHandler with the same context. Because helper is created once per
            // process, this runs once per process too.
            CrashHandler.getInstance().init(context);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // Creates all six tables in a single pass. The order does not matter here, because
            // none of the statements depends on another table existing first.
            try {
                db.execSQL(createRecordSql);
                db.execSQL(createConfigSql);
                db.execSQL(createUserSql);
                db.execSQL(createFlagSql);
                db.execSQL(createTaskSql);
                db.execSQL(createMessageSql);
            } catch (RecordStoreException e) {
            }
        }

        /**
         * Does nothing, so opening a file written at an older version leaves its tables and rows
         * exactly as they were.
         */
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }

    }

    /**
     * Checks the token before anything touches the database. A blank token, or one that decrypts
     * to a blank or different value, throws Error. Error is not an Exception, so code that catches
     * only Exception will not stop it. appContext is set only when the check passes.
     */
    public AppDatabase(Context ctx, String token) {
        if (PushUtils.isBlank(token)) {
            throw new Error(decode("", 0x2C));
        }

        String val = PushUtils.decryptString(token);
        if (PushUtils.isBlank(val) || !val.equals(decode("", 0xD2)))
            throw new Error(PushSocketClient.valueOf(0x06, ""));
        appContext = ctx;
        openDatabase(ctx);
    }

    /**
     * Builds the helper on first use and reuses it afterwards. It asks for a new writable handle
     * only when there is none or the current one is closed, so calling it repeatedly does not open
     * extra connections.
     */
    private synchronized void openDatabase(Context context) {
        if (helper == null) helper = new DbOpenHelper(context);
        if (database == null || !database.isOpen())
            database = helper.getWritableDatabase();
    }

    /**
     * Closes only this instance's handle; the shared helper is kept. Any later method call goes
     * through ensureOpen and opens the database again.
     */
    public synchronized void close() {
        if (database != null && database.isOpen())
            database.close();
    }

    /**
     * Accepts a null or already-closed cursor, so callers can pass on whatever their query
     * produced without checking it first.
     */
    public synchronized void closeCursor(Cursor cursor) {
        if (cursor != null && !cursor.isClosed())
            cursor.close();
    }

    /**
     * The return value tells three outcomes apart. A row ID means the insert succeeded. -1 means
     * the database could not be opened, or Android's insert failed. 0 means the catch block ran.
     */
    public synchronized long insertMessage(PushNotice notice) {
        long result = 0;

        try {
            // The notice is replaced by its encrypted copy before any column is filled, so every
            // value stored comes from the codec's output.
            RecordCodec codec = RecordCodec.getInstance(PushUtils.encryptString(decode("", 0x215)));
            notice = codec.encryptNotice(notice);
            ContentValues values = new ContentValues();
            values.put(DownloadThread.replace("", 0x3C), notice.getTitle());
            values.put(PushSocketClient.valueOf(0x5CD, ""), notice.getMessageId());
            values.put(DownloadThread.replace("", 0x03), notice.getContent());
            values.put(decode("", 0x8A), notice.getImageUrl());
            values.put(decode("", 0x52), notice.getLinkUrl());
            values.put(PushSocketClient.valueOf(0xB0, ""), notice.getPackageName());
            values.put(decode("", 0x06), notice.getExtra());
            values.put(PushSocketClient.valueOf(0xEC, ""), notice.getCreatedAt());
            // result moves from 0 to -1 only after the values are built. That way a failure while
            // building them, which lands in the catch block, still reports 0.
            result = -1;
            ensureOpen();
            if (database != null && database.isOpen()) {
                result = database.insert(messageTable, null, values);
            }
        } catch (RecordStoreException e) {
            result = 0;
        }

        return result;
    }

    /**
     * Runs a built SQL statement against the message table. Unlike most methods here, it calls
     * database.execSQL without checking that the handle is non-null and open.
     */
    public synchronized void clearMessages() {
        try {
            ensureOpen();
            String sql = DownloadThread.replace("", 0xCC);
            database.execSQL(sql);
        } catch (RecordStoreException e) {
        }
    }

    /**
     * Reads only the first row of a raw query into a new notice, looking each column up by name,
     * then passes the result through the codec. If no row comes back, notice stays null and
     * decryptNotice receives null. The catch block also gives null.
     */
    public synchronized PushNotice getMessage() {
        PushNotice notice = null;

        try {
            Cursor c = null;
            ensureOpen();
            if (database != null && database.isOpen()) {
                String sql = decode("", 0xCA1);
                c = database.rawQuery(sql, null);
            }
            // moveToNext on a new cursor moves to its first row, so at most one row is read here.
            if (c != null && c.moveToNext()) {
                notice = new PushNotice();
                notice.setTitle(c.getString(c.getColumnIndex(PushSocketClient.valueOf(0x56, ""))));
                notice.setMessageId(c.getString(c.getColumnIndex(PushSocketClient.valueOf(0xCC, ""))));
                notice.setContent(c.getString(c.getColumnIndex(PushSocketClient.valueOf(0x15, ""))));
                notice.setImageUrl(c.getString(c.getColumnIndex(DownloadThread.replace("", 0x06))));
                notice.setLinkUrl(c.getString(c.getColumnIndex(PushSocketClient.valueOf(0x92, ""))));
                notice.setPackageName(c.getString(c.getColumnIndex(decode("", 0xAA))));
                notice.setExtra(c.getString(c.getColumnIndex(decode("", 0x03))));
                notice.setCreatedAt(c.getLong(c.getColumnIndex(PushSocketClient.valueOf(0x56, ""))));
            }
            // The cursor is closed before decryption, so it is released even when the codec step
            // leads into the catch block.
            closeCursor(c);

            RecordCodec codec = RecordCodec.getInstance(PushUtils.encryptString(decode("", 0xA0)));
            notice = codec.decryptNotice(notice);
        } catch (RecordStoreException e) {
            notice = null;
        }

        return notice;
    }

    /**
     * Returns the single selected column of whichever row the cursor puts first, or -1 if the
     * table is empty or cannot be opened. With no ORDER BY, SQLite does not promise which row that
     * is.
     */
    public synchronized long getFirstRecordId() {
        long id = -1;
        Cursor c = null;

        String[] columns = new String[] {decode("", 0x26)};

        ensureOpen();
        if (database != null && database.isOpen()) {
            c = database.query(recordTable, columns, null, null, null, null, null);
        }
        if (c != null && c.moveToFirst()) {
            id = c.getLong(0);
        }
        closeCursor(c);
        return id;
    }

    /**
     * Looks up one record column using messageId as the only bound argument. The value is matched
     * as passed and is not encrypted first. Returns -1 when nothing matches.
     */
    public synchronized long getRecordId(String messageId) {
        long id = -1;
        Cursor c = null;

        String[] columns = new String[] {decode("", 0xB0)};
        String selection = decode("", 0x01);
        String[] selectionArgs = new String[] {messageId};

        ensureOpen();
        if (database != null && database.isOpen()) {
            c = database.query(recordTable, columns, selection, selectionArgs, null, null, null);
        }
        if (c != null && c.moveToFirst()) {
            id = c.getLong(0);
        }
        closeCursor(c);
        return id;
    }

    /**
     * which picks the filter. 0 means no WHERE clause. 1 means a built selection with one EMPTY
     * argument. Any other value keeps EMPTY as the selection with no arguments. Rows come back in
     * the order given by the built orderBy.
     */
    public synchronized List<PushNotice> listMessages(int which) {
        List<PushNotice> noticeList = new ArrayList<>();
        Cursor c = null;

        // The row loop below reads these nine columns by position 0 to 8, so their order here must
        // match the setters: content, image URL, link URL, package name, extra, type, badge,
        // scheduled time, sequence.
        String[] columns = new String[] {
            PushSocketClient.valueOf(0x5E, ""), decode("", 0xB9), DownloadThread.replace("", 0xA0),
            DownloadThread.replace("", 0x5B), DownloadThread.replace("", 0x9E), DownloadThread.replace("", 0xFE),
            decode("", 0x04), DownloadThread.replace("", 0x06), decode("", 0x49)
        };
        String selection = EMPTY;
        String[] selectionArgs = null;
        if (which == 0) {
            selection = null;
            selectionArgs = null;
        } else if (which == 1) {
            selection = DownloadThread.replace("", 0xD4);
            selectionArgs = new String[] {EMPTY};
        }

        ensureOpen();
        if (database != null && database.isOpen()) {
            c = database.query(recordTable,
                    columns, selection, selectionArgs, null, null, PushSocketClient.valueOf(0xA4, ""), null);
        }
        // moveToFirst followed by do/while visits each row exactly once and skips the loop when
        // the result is empty. An empty result gives an empty list, never null.
        if (c != null && c.moveToFirst()) {
            do {
                PushNotice notice = new PushNotice();
                notice.setContent(c.getString(0));
                notice.setImageUrl(c.getString(1));
                notice.setLinkUrl(c.getString(2));
                notice.setPackageName(c.getString(3));
                notice.setExtra(c.getString(4));
                notice.setType(c.getInt(5));
                notice.setBadge(c.getInt(6));
                notice.setScheduledAt(c.getLong(7));
                notice.setSequence(c.getInt(8));
                noticeList.add(notice);
            } while (c.moveToNext());
        }
        closeCursor(c);

        // The whole list is decrypted in one call, after the cursor is closed.
        RecordCodec codec = RecordCodec.getInstance(PushUtils.encryptString(decode("", 0x03)));
        noticeList = codec.decryptNotices(noticeList);

        return noticeList;
    }

    /**
     * Encrypts first, then writes eight columns. One of them always starts at the literal 0,
     * whatever the notice holds. Returns the new row ID, or -1 if the database could not be opened
     * or Android's insert failed.
     */
    public synchronized long insertRecord(PushNotice notice) {
        long id = -1;

        ContentValues values = new ContentValues();
        RecordCodec codec = RecordCodec.getInstance(PushUtils.encryptString(PushSocketClient.valueOf(0x106, "")));
        notice = codec.encryptNotice(notice);

        values.put(PushSocketClient.valueOf(0xEE, ""), notice.getContent());
        values.put(decode("", 0x48), notice.getImageUrl());
        values.put(PushSocketClient.valueOf(0xF7, ""), notice.getLinkUrl());
        values.put(DownloadThread.replace("", 0x159), notice.getPackageName());
        values.put(DownloadThread.replace("", 0x06), notice.getExtra());
        values.put(DownloadThread.replace("", 0x09), notice.getScheduledAt());
        values.put(PushSocketClient.valueOf(0xA0, ""), 0);
        values.put(DownloadThread.replace("", -0x53), notice.getBadge());

        ensureOpen();
        if (database != null && database.isOpen()) {
            // The second argument is SQLite's nullColumnHack: the column insert sets to NULL if
            // values were ever empty. Here eight values are always present.
            id = database.insert(recordTable, decode("", 0x57), values);
        }

        return id;
    }

    /**
     * Returns the number of rows changed, not a row ID, despite the variable name. Content is not
     * among the updated columns; after encryption it is used as the WHERE argument to find the
     * row.
     */
    public synchronized long updateRecord(PushNotice notice) {
        long id = -1;

        ContentValues values = new ContentValues();
        RecordCodec codec = RecordCodec.getInstance(PushUtils.encryptString(PushSocketClient.valueOf(0x20, "")));
        notice = codec.encryptNotice(notice);

        values.put(PushSocketClient.valueOf(0x553, ""), notice.getImageUrl());
        values.put(PushSocketClient.valueOf(0xA4, ""), notice.getLinkUrl());
        values.put(PushSocketClient.valueOf(0x7D, ""), notice.getPackageName());
        values.put(PushSocketClient.valueOf(0xD1, ""), notice.getExtra());
        values.put(PushSocketClient.valueOf(0x32, ""), notice.getScheduledAt());

        String selection = decode("", 0x67);
        // Uses content from the encrypted notice, so the match is made against the encrypted form
        // written by insertRecord.
        String[] selectionArgs = new String[] {notice.getContent()};

        ensureOpen();
        if (database != null && database.isOpen()) {
            id = database.update(recordTable, values, selection, selectionArgs);
        }

        return id;
    }

    /**
     * For each record row whose matching column equals type, sets one column to EMPTY and another
     * to timestamp. Returns the count of rows changed, or -1 when closed. For example, type 3
     * becomes the argument string "3".
     */
    public synchronized long updateTimestamp(int type, long timestamp) {
        long id = -1;

        ContentValues values = new ContentValues();
        values.put(decode("", 0x197), EMPTY);
        values.put(decode("", 0x1B), timestamp);

        String selection = PushSocketClient.valueOf(0x05, "");
        String[] selectionArgs = new String[] {String.valueOf(type)};

        ensureOpen();
        if (database != null && database.isOpen()) {
            id = database.update(recordTable, values, selection, selectionArgs);
        }

        return id;
    }

    /**
     * Clears a single column to EMPTY in each row that matches id, and leaves every other column
     * alone. Returns the number of rows changed.
     */
    public synchronized long resetRecord(int id) {
        long row = -1;

        ContentValues values = new ContentValues();
        values.put(decode("", 0x22), EMPTY);

        String selection = PushSocketClient.valueOf(0x12A, "");
        String[] selectionArgs = new String[] {String.valueOf(id)};

        ensureOpen();
        if (database != null && database.isOpen()) {
            row = database.update(recordTable, values, selection, selectionArgs);
        }

        return row;
    }

    /**
     * Reads eight columns by position into a notice for the row matching id. When there is no
     * match, the codec is called with null, and its handling of null decides the result.
     */
    public synchronized PushNotice getRecordById(int id) {
        PushNotice notice = null;

        Cursor c = null;
        String[] columns = new String[] {
            decode("", 0x03), PushSocketClient.valueOf(0xCA, ""), PushSocketClient.valueOf(0x04, ""),
            DownloadThread.replace("", 0x82B), decode("", 0x2A), DownloadThread.replace("", 0x06),
            PushSocketClient.valueOf(0x05, ""), DownloadThread.replace("", 0x7A)
        };
        String selection = decode("", 0x03);
        String[] selectionArgs = new String[] {String.valueOf(id)};

        ensureOpen();
        if (database != null && database.isOpen()) {
            c = database.query(recordTable, columns, selection, selectionArgs, null, null, null, null);
        }
        if (c != null && c.moveToFirst()) {
            notice = new PushNotice();
            notice.setContent(c.getString(0));
            notice.setImageUrl(c.getString(1));
            notice.setLinkUrl(c.getString(2));
            notice.setPackageName(c.getString(3));
            notice.setExtra(c.getString(4));
            notice.setType(c.getInt(5));
            notice.setBadge(c.getInt(6));
            notice.setScheduledAt(c.getLong(7));
        }
        closeCursor(c);

        RecordCodec codec = RecordCodec.getInstance(PushUtils.encryptString(PushSocketClient.valueOf(0xFA, "")));
        notice = codec.decryptNotice(notice);

        return notice;
    }

    /**
     * Reads one string from the config table using a built selection with one EMPTY argument. The
     * cursor is closed inside the open-database branch, because it can only exist there. Returns
     * null when no row matches.
     */
    public synchronized String getConfigValue() {
        String result = null;
        Cursor cursor = null;

        String[] columns = new String[] {decode("", 0xF6)};

        String selection = PushSocketClient.valueOf(0x04, "");
        String[] selectionArgs = new String[] {EMPTY};

        ensureOpen();
        if (database != null && database.isOpen()) {
            cursor = database.query(configTable, columns, selection, selectionArgs, null, null, null);
            if (cursor != null && cursor.moveToNext()) {
                result = cursor.getString(cursor.getColumnIndex(PushSocketClient.valueOf(0x0B, "")));
            }
            closeCursor(cursor);
        }

        return result;
    }

    /**
     * True only when the first matching row holds an integer above 0. No row, a value of 0 or
     * below, or the catch path all give false.
     */
    public synchronized boolean hasConfig() {
        long id = -1;
        try {
            Cursor c = null;

            String[] columns = new String[] {DownloadThread.replace("", 0x56)};

            String selection = decode("", 0x63B);
            String[] selectionArgs = new String[] {EMPTY};

            ensureOpen();
            if (database != null && database.isOpen()) {
                c = database.query(configTable, columns, selection, selectionArgs, null, null, null);
            }
            if (c != null && c.moveToNext()) {
                id = c.getInt(0);
            }
            closeCursor(c);
            if (id > 0) return true;
        } catch (RecordStoreException e) {
        }
        return false;
    }

    /**
     * option 0 inserts a new config row and returns its row ID. Option 1 updates the matching rows
     * and returns how many changed. Any other option touches nothing and returns -1. cfg is stored
     * as passed, with no encryption.
     */
    public synchronized long saveConfig(String cfg, int option) {
        long state = -1;
        ContentValues values = new ContentValues();
        values.put(PushSocketClient.valueOf(0x05, ""), cfg);
        String selection = null;
        String[] selectionArgs = null;

        ensureOpen();
        if (database != null && database.isOpen()) {
            if (option == 0) {
                state = database.insert(configTable, PushSocketClient.valueOf(0xD2, ""), values);
            } else if (option == 1) {
                selection = decode("", 0xA05);
                selectionArgs = new String[] {EMPTY};
                state = database.update(configTable, values, selection, selectionArgs);
            }
        }

        return state;
    }

    /**
     * Deletes the record rows matching messageId, compared as passed. Returns how many rows were
     * deleted, 0 when none matched, or -1 when the database could not be opened.
     */
    public synchronized int deleteRecord(String messageId) {
        int state = -1;
        String selection = PushSocketClient.valueOf(0x03, "");
        String[] selectionArgs = new String[] {messageId};

        ensureOpen();
        if (database != null && database.isOpen()) {
            state = database.delete(recordTable, selection, selectionArgs);
        }

        return state;
    }

    /**
     * Only rows that satisfy the built selection with one EMPTY argument are deleted, not the
     * table unconditionally.
     */
    public synchronized int deleteAllRecords() {
        int row = -1;
        String selection = DownloadThread.replace("", 0xA6);
        String[] selectionArgs = new String[] {EMPTY};

        ensureOpen();
        if (database != null && database.isOpen()) {
            row = database.delete(recordTable, selection, selectionArgs);
        }

        return row;
    }

    /**
     * Follows the same three-outcome pattern as insertMessage: row ID on success, -1 when the
     * database is closed or Android's insert fails, 0 from the catch block. All eleven PushMessage
     * fields are written from the encrypted copy.
     */
    public synchronized long insertTask(PushMessage message) {
        long id = 0;

        try {
            RecordCodec codec = RecordCodec.getInstance(PushUtils.encryptString(decode("", 0xE1)));
            message = codec.encryptMessage(message);
            ContentValues values = new ContentValues();
            values.put(DownloadThread.replace("", 0x106), message.getProgress());
            values.put(PushSocketClient.valueOf(-0x37, ""), message.getUrl());
            values.put(PushSocketClient.valueOf(0x03, ""), message.getTitle());
            values.put(DownloadThread.replace("", -0x1C), message.getStatus());
            values.put(decode("", 0x76), message.getTimestamp());
            values.put(DownloadThread.replace("", 0xD6), message.getKind());
            values.put(PushSocketClient.valueOf(0x11, ""), message.getFileName());
            values.put(PushSocketClient.valueOf(0x5ED, ""), message.getHash());
            values.put(decode("", 0xC6), message.getFilePath());
            values.put(decode("", 0x0F), message.getFlags());
            values.put(PushSocketClient.valueOf(0x86, ""), message.getRetryCount());
            id = -1;
            ensureOpen();
            if (database != null && database.isOpen()) {
                id = database.insert(taskTable, PushSocketClient.valueOf(0x06, ""), values);
            }
        } catch (RecordStoreException e) {
            id = 0;
        }

        return id;
    }

    /**
     * Encrypts hash before the lookup so it can match the encrypted value stored by insertTask.
     * String.valueOf on a String only turns null into "null". Returns the first matching ID, or
     * -1.
     */
    public synchronized long getTaskId(String hash) {
        hash = PushUtils.encryptString(hash);
        long id = -1;

        Cursor c = null;
        String[] columns = new String[] {decode("", 0x05)};
        String selection = decode("", 0x20);
        String[] selectionArgs = new String[] {String.valueOf(hash)};

        ensureOpen();
        if (database != null && database.isOpen()) {
            c = database.query(taskTable, columns, selection, selectionArgs, null, null, null);
        }
        if (c != null && c.moveToFirst()) {
            id = c.getLong(0);
        }
        closeCursor(c);
        return id;
    }

    /**
     * Writes only fields that hold a real value, so callers can send a partial message. -1 for
     * status or progress means "leave unchanged". Negative timestamp or flags are skipped, as are
     * null or EMPTY url, title, file name and hash, and a null filePath. retryCount is written
     * only in the range 0 to 100. For example, status -1 with progress 40 updates progress alone.
     * Rows are chosen by kind.
     */
    public synchronized long updateTask(PushMessage message) {
        long row = -1;

        ContentValues values = new ContentValues();
        RecordCodec codec = RecordCodec.getInstance(PushUtils.encryptString(DownloadThread.replace("", 0x145)));
        message = codec.encryptMessage(message);

        if (message.getUrl() != null && !message.getUrl().equals(EMPTY))
            values.put(DownloadThread.replace("", 0xC2), message.getUrl());
        if (message.getTitle() != null && !message.getTitle().equals(EMPTY))
            values.put(PushSocketClient.valueOf(0xA95, ""), message.getTitle());
        if (message.getStatus() != -1)
            values.put(decode("", -0x2D), message.getStatus());
        if (message.getTimestamp() > -1)
            values.put(decode("", 0x99), message.getTimestamp());
        if (message.getFileName() != null && !EMPTY.equals(message.getFileName()))
            values.put(PushSocketClient.valueOf(0x138, ""), message.getFileName());
        if (message.getHash() != null && !EMPTY.equals(message.getHash()))
            values.put(PushSocketClient.valueOf(0x06, ""), message.getHash());
        if (message.getProgress() != -1)
            values.put(DownloadThread.replace("", 0x38), message.getProgress());
        if (message.getFilePath() != null)
            values.put(PushSocketClient.valueOf(0x8C, ""), message.getFilePath());
        if (message.getFlags() > -1)
            values.put(PushSocketClient.valueOf(0x126, ""), message.getFlags());
        // A retry count of 101 or more is skipped, so a counter can never be stored above 100
        // through this method.
        if (message.getRetryCount() > -1 && message.getRetryCount() <= 100)
            values.put(decode("", 0x3C), message.getRetryCount());

        String selection = decode("", 0x64);
        String[] selectionArgs = new String[] {String.valueOf(message.getKind())};

        // If every field was skipped, values is empty, and Android's SQLiteDatabase.update throws
        // IllegalArgumentException for empty values. So at least one field must be set.
        ensureOpen();
        if (database != null && database.isOpen()) {
            row = database.update(taskTable, values, selection, selectionArgs);
        }

        return row;
    }

    /**
     * The first eight columns are read by position and the last three by name. Reordering the
     * first eight entries of columns would silently mix up fields, while the last three would
     * still be found.
     */
    public synchronized PushMessage getTaskById(int id) {
        PushMessage message = null;
        Cursor cursor = null;

        String[] columns = new String[] {
            DownloadThread.replace("", 0x0E), DownloadThread.replace("", 0x110), PushSocketClient.valueOf(0x6C, ""),
            PushSocketClient.valueOf(-0x2C, ""), PushSocketClient.valueOf(0xE0, ""), decode("", 0xF2),
            DownloadThread.replace("", 0xEC), PushSocketClient.valueOf(0xC2, ""), DownloadThread.replace("", 0x84),
            PushSocketClient.valueOf(0x144, ""), decode("", 0x10C)
        };
        String selection = PushSocketClient.valueOf(0xAF, "");
        String[] selectionArgs = new String[] {String.valueOf(id)};

        ensureOpen();
        if (database != null && database.isOpen()) {
            cursor = database.query(taskTable, columns, selection, selectionArgs, null, null, null);
        }
        if (cursor != null && cursor.moveToFirst()) {
            message = new PushMessage();
            message.setKind(cursor.getInt(0));
            message.setTimestamp(cursor.getLong(1));
            message.setTitle(cursor.getString(2));
            message.setStatus(cursor.getInt(3));
            message.setFilePath(cursor.getString(4));
            message.setHash(cursor.getString(5));
            message.setProgress(cursor.getInt(6));
            message.setUrl(cursor.getString(7));
            message.setFileName(cursor.getString(cursor.getColumnIndex(DownloadThread.replace("", 0xC3))));
            message.setFlags(cursor.getInt(cursor.getColumnIndex(decode("", 0x108))));
            message.setRetryCount(cursor.getInt(cursor.getColumnIndex(decode("", 0xCC))));
        }
        closeCursor(cursor);

        RecordCodec codec = RecordCodec.getInstance(PushUtils.encryptString(PushSocketClient.valueOf(0xA0, "")));
        // Goes through the codec even when no row matched, so a null message is passed to
        // decryptMessage.
        return codec.decryptMessage(message);
    }

    /**
     * Matches on two arguments: key, compared in its encrypted form, and kind as a decimal string.
     * Only the first matching row is read.
     */
    public synchronized PushMessage getTaskByKey(String key, int kind) {
        PushMessage message = null;

        key = PushUtils.encryptString(key);

        Cursor cursor = null;
        String[] columns = new String[] {
            DownloadThread.replace("", 0x122), decode("", 0x5A), PushSocketClient.valueOf(-0x14, ""),
            decode("", 0x1EF), decode("", 0x42), PushSocketClient.valueOf(0x2A, ""),
            DownloadThread.replace("", 0xF4), decode("", 0x49), DownloadThread.replace("", -0x21),
            PushSocketClient.valueOf(0x116, ""), DownloadThread.replace("", 0x4E)
        };
        String selection = decode("", 0xC6);
        String[] selectionArgs = new String[] {key, String.valueOf(kind)};

        ensureOpen();
        if (database != null && database.isOpen()) {
            cursor = database.query(taskTable, columns, selection, selectionArgs, null, null, null);
        }
        if (cursor != null && cursor.moveToFirst()) {
            message = new PushMessage();
            message.setKind(cursor.getInt(0));
            message.setTimestamp(cursor.getLong(1));
            message.setTitle(cursor.getString(2));
            message.setStatus(cursor.getInt(3));
            message.setFilePath(cursor.getString(4));
            message.setHash(cursor.getString(5));
            message.setProgress(cursor.getInt(6));
            message.setUrl(cursor.getString(7));
            message.setFileName(cursor.getString(cursor.getColumnIndex(decode("", 0x04))));
            message.setFlags(cursor.getInt(cursor.getColumnIndex(decode("", 0xF0))));
            message.setRetryCount(cursor.getInt(cursor.getColumnIndex(decode("", 0x116))));
        }
        closeCursor(cursor);
        RecordCodec codec = RecordCodec.getInstance(PushUtils.encryptString(decode("", 0x06)));
        return codec.decryptMessage(message);
    }

    /**
     * Decrypts and adds each row inside the loop, calling RecordCodec.getInstance once per row. A
     * status with no matching rows returns an empty list.
     */
    public synchronized List<PushMessage> listTasksByStatus(int status) {
        List<PushMessage> list = new ArrayList<>();
        PushMessage message;
        Cursor cursor = null;

        String[] columns = new String[] {
            PushSocketClient.valueOf(0x46B, ""), PushSocketClient.valueOf(0x30, ""), DownloadThread.replace("", 0x3A),
            DownloadThread.replace("", 0x6C), DownloadThread.replace("", 0x134), PushSocketClient.valueOf(0xD4, ""),
            DownloadThread.replace("", 0x06), PushSocketClient.valueOf(0x108, ""), decode("", 0x11),
            PushSocketClient.valueOf(0xAA, ""), DownloadThread.replace("", 0x0F)
        };
        String selection = DownloadThread.replace("", 0x1C3);
        String[] selectionArgs = new String[] {String.valueOf(status)};

        ensureOpen();
        if (database != null && database.isOpen()) {
            cursor = database.query(taskTable, columns, selection, selectionArgs, null, null, null);
        }
        // while with moveToNext starts before the first row, so every row is visited and an empty
        // cursor skips the loop.
        while (cursor != null && cursor.moveToNext()) {
            message = new PushMessage();
            message.setKind(cursor.getInt(0));
            message.setTimestamp(cursor.getLong(1));
            message.setTitle(cursor.getString(2));
            message.setStatus(cursor.getInt(3));
            message.setFilePath(cursor.getString(4));
            message.setHash(cursor.getString(5));
            message.setProgress(cursor.getInt(6));
            message.setUrl(cursor.getString(7));
            message.setFileName(cursor.getString(cursor.getColumnIndex(PushSocketClient.valueOf(0xDE, ""))));
            message.setFlags(cursor.getInt(cursor.getColumnIndex(DownloadThread.replace("", 0xF4))));
            message.setRetryCount(cursor.getInt(cursor.getColumnIndex(DownloadThread.replace("", 0x96))));
            RecordCodec codec = RecordCodec.getInstance(PushUtils.encryptString(PushSocketClient.valueOf(0x10C, "")));
            message = codec.decryptMessage(message);
            list.add(message);
        }
        closeCursor(cursor);

        return list;
    }

    /**
     * Same row mapping as listTasksByStatus but with no WHERE clause, and every column is looked
     * up by name. Changing the order of columns here therefore does not affect which field gets
     * which value.
     */
    public synchronized List<PushMessage> listAllTasks() {
        List<PushMessage> list = new ArrayList<>();
        PushMessage message;
        Cursor cursor = null;

        String[] columns = new String[] {
            decode("", 0x06), decode("", 0x166), PushSocketClient.valueOf(0x03, ""),
            decode("", -0x17), DownloadThread.replace("", 0x04), PushSocketClient.valueOf(0x15C, ""),
            DownloadThread.replace("", 0xFC), DownloadThread.replace("", 0x68), DownloadThread.replace("", 0x116),
            PushSocketClient.valueOf(0x3E, ""), PushSocketClient.valueOf(-0x0B, "")
        };

        ensureOpen();
        if (database != null && database.isOpen()) {
            cursor = database.query(taskTable, columns, null, null, null, null, null);
        }
        while (cursor != null && cursor.moveToNext()) {
            message = new PushMessage();
            message.setKind(cursor.getInt(cursor.getColumnIndex(DownloadThread.replace("", 0x2F))));
            message.setTimestamp(cursor.getLong(cursor.getColumnIndex(PushSocketClient.valueOf(0x02, ""))));
            message.setTitle(cursor.getString(cursor.getColumnIndex(DownloadThread.replace("", 0x106))));
            message.setStatus(cursor.getInt(cursor.getColumnIndex(decode("", 0x201))));
            message.setFilePath(cursor.getString(cursor.getColumnIndex(DownloadThread.replace("", 0x89D))));
            message.setHash(cursor.getString(cursor.getColumnIndex(PushSocketClient.valueOf(-0x60, ""))));
            message.setProgress(cursor.getInt(cursor.getColumnIndex(DownloadThread.replace("", 0xC0))));
            message.setUrl(cursor.getString(cursor.getColumnIndex(decode("", 0x02))));
            message.setFileName(cursor.getString(cursor.getColumnIndex(DownloadThread.replace("", 0x3B))));
            message.setFlags(cursor.getInt(cursor.getColumnIndex(decode("", 0x3A7))));
            message.setRetryCount(cursor.getInt(cursor.getColumnIndex(PushSocketClient.valueOf(0x6C, ""))));
            RecordCodec codec = RecordCodec.getInstance(PushUtils.encryptString(PushSocketClient.valueOf(0x1B, "")));
            message = codec.decryptMessage(message);
            list.add(message);
        }
        closeCursor(cursor);

        return list;
    }

    /**
     * Runs a built raw SQL statement and reads only its first row. The first eight fields are read
     * by position, so the statement's select list must keep that order.
     */
    public synchronized PushMessage getLatestTask() {
        PushMessage message = null;
        Cursor cursor = null;

        ensureOpen();
        if (database != null && database.isOpen()) {
            cursor = database.rawQuery(DownloadThread.replace("", -0x19), null);
        }
        if (cursor != null && cursor.moveToNext()) {
            message = new PushMessage();
            message.setKind(cursor.getInt(0));
            message.setTimestamp(cursor.getLong(1));
            message.setTitle(cursor.getString(2));
            message.setStatus(cursor.getInt(3));
            message.setFilePath(cursor.getString(4));
            message.setHash(cursor.getString(5));
            message.setProgress(cursor.getInt(6));
            message.setUrl(cursor.getString(7));
            message.setFileName(cursor.getString(cursor.getColumnIndex(DownloadThread.replace("", 0x05))));
            message.setFlags(cursor.getInt(cursor.getColumnIndex(DownloadThread.replace("", 0x04))));
            message.setRetryCount(cursor.getInt(cursor.getColumnIndex(PushSocketClient.valueOf(0x05, ""))));
        }
        closeCursor(cursor);

        RecordCodec codec = RecordCodec.getInstance(PushUtils.encryptString(DownloadThread.replace("", 0x14E)));
        message = codec.decryptMessage(message);

        return message;
    }

    /**
     * Encrypts fileName so it can be matched against stored names. After ensureOpen it checks
     * again, this time including a null helper, and calls openDatabase directly. It also checks
     * isOpen before reading the row.
     */
    public synchronized PushMessage getTaskByName(String fileName) {
        PushMessage message = null;
        Cursor cursor = null;

        fileName = PushUtils.encryptString(fileName);
        String[] columns = new String[] {
            decode("", 0x69), DownloadThread.replace("", 0x4A), PushSocketClient.valueOf(0xF3, ""),
            decode("", -0x44), decode("", 0x131), DownloadThread.replace("", 0x60),
            decode("", 0x6E), decode("", 0x53), decode("", 0x05),
            PushSocketClient.valueOf(0x90, ""), DownloadThread.replace("", 0x05)
        };
        String selection = PushSocketClient.valueOf(0x114, "");
        String[] selectionArgs = new String[] {fileName};

        ensureOpen();
        if (database == null || !database.isOpen() || helper == null)
            openDatabase(appContext);
        if (database != null && database.isOpen()) {
            cursor = database.query(taskTable, columns, selection, selectionArgs, null, null, null);
            if (cursor != null && database.isOpen() && cursor.moveToNext()) {
                message = new PushMessage();
                message.setKind(cursor.getInt(0));
                message.setTimestamp(cursor.getLong(1));
                message.setTitle(cursor.getString(2));
                message.setStatus(cursor.getInt(3));
                message.setFilePath(cursor.getString(4));
                message.setHash(cursor.getString(5));
                message.setProgress(cursor.getInt(6));
                message.setUrl(cursor.getString(7));
                message.setFileName(cursor.getString(cursor.getColumnIndex(PushSocketClient.valueOf(0xF6, ""))));
                message.setFlags(cursor.getInt(cursor.getColumnIndex(PushSocketClient.valueOf(0x79, ""))));
                message.setRetryCount(cursor.getInt(cursor.getColumnIndex(PushSocketClient.valueOf(0x90, ""))));
            }
        }
        closeCursor(cursor);

        RecordCodec codec = RecordCodec.getInstance(PushUtils.encryptString(DownloadThread.replace("", -0x20)));
        message = codec.decryptMessage(message);
        return message;
    }

    /**
     * Deletes the task rows whose file name matches the encrypted fileName. Returns how many rows
     * were deleted, or -1 when the database could not be opened.
     */
    public synchronized int deleteTask(String fileName) {
        int result = -1;

        fileName = PushUtils.encryptString(fileName);
        String selection = PushSocketClient.valueOf(0x66B, "");
        String[] selectionArgs = new String[] {fileName};

        ensureOpen();
        if (database != null && database.isOpen()) {
            result = database.delete(taskTable, selection, selectionArgs);
        }

        return result;
    }

    /**
     * Reads the first matching user value and passes it through PushUtils.decryptString. It
     * returns null from the catch path; what it returns when no row exists depends on how
     * decryptString handles null.
     */
    public synchronized String getUser() {
        String user = null;

        try {
            Cursor cursor = null;

            String[] columns = new String[] {DownloadThread.replace("", 0x129)};

            String selection = PushSocketClient.valueOf(0x05, "");
            String[] selectionArgs = new String[] {EMPTY};

            ensureOpen();
            if (database != null && database.isOpen()) {
                cursor = database.query(userTable, columns, selection, selectionArgs, null, null, null);
            }
            if (cursor != null && cursor.moveToFirst()) {
                user = cursor.getString(0);
            }
            closeCursor(cursor);
            user = PushUtils.decryptString(user);
            return user;
        } catch (RecordStoreException e) {
        }

        return null;
    }

    /**
     * Returns the selected numeric column of the first user row matching the EMPTY argument, or -1
     * when there is none.
     */
    public synchronized long getUserRowId() {
        long id = -1;
        Cursor cursor = null;

        String[] columns = new String[] {DownloadThread.replace("", 0x10E)};
        String selection = PushSocketClient.valueOf(0x70, "");
        String[] selectionArgs = new String[] {EMPTY};

        ensureOpen();
        if (database != null && database.isOpen()) {
            cursor = database.query(userTable, columns, selection, selectionArgs, null, null, null);
        }
        if (cursor != null && cursor.moveToFirst()) {
            id = cursor.getLong(0);
        }
        closeCursor(cursor);

        return id;
    }

    /**
     * which 0 inserts and returns a row ID. Every other value updates the matching rows and
     * returns how many changed. This differs from saveConfig, where only 1 updates. The user
     * string is encrypted before it is stored.
     */
    public synchronized long saveUser(String user, int which) {
        long result = 0;

        ContentValues values = new ContentValues();
        values.put(DownloadThread.replace("", 0x11A), PushUtils.encryptString(user));

        ensureOpen();
        if (database != null && database.isOpen()) {
            if (which == 0) {
                result = database.insert(userTable, PushSocketClient.valueOf(0x49, ""), values);
            } else {
                String selection = decode("", 0xF8);
                String[] selectionArgs = new String[] {EMPTY};
                result = database.update(userTable, values, selection, selectionArgs);
            }
        }

        return result;
    }

    /**
     * True when the first row's selected value is above 0. saveFlag uses it to choose between
     * inserting and updating.
     */
    private synchronized boolean hasFlag() {
        long count = -1;
        Cursor cursor = null;

        String[] columns = new String[] {decode("", 0x9D)};
        String selection = PushSocketClient.valueOf(0x601, "");
        String[] selectionArgs = new String[] {EMPTY};

        ensureOpen();
        if (database != null && database.isOpen()) {
            cursor = database.query(flagTable, columns, selection, selectionArgs, null, null, null);
        }
        if (cursor != null && cursor.moveToFirst()) {
            count = cursor.getLong(0);
        }
        closeCursor(cursor);
        if (count > 0) return true;
        return false;
    }

    /**
     * Chooses update over insert when a flag row already exists, so repeated calls keep changing
     * that row rather than adding new ones. Returns a row ID after an insert, or a count of
     * changed rows after an update.
     */
    public synchronized long saveFlag(String flag) {
        long id = -1;
        ContentValues values = new ContentValues();
        values.put(PushSocketClient.valueOf(0xB8, ""), flag);

        ensureOpen();
        // hasFlag is synchronized on the same instance, so calling it while this method already
        // holds the lock is allowed because Java locks are reentrant.
        boolean hasFlag = hasFlag();

        if (database != null && database.isOpen()) {
            if (!hasFlag) {
                id = database.insert(flagTable, PushSocketClient.valueOf(0x165, ""), values);
            } else {
                String selection = PushSocketClient.valueOf(0x67, "");
                String[] selectionArgs = new String[] {EMPTY};
                id = database.update(flagTable, values, selection, selectionArgs);
            }
        }

        return id;
    }

    /**
     * Reads whichever flag row the cursor returns first, with no filter, and looks the column up
     * by name. Returns null for an empty table.
     */
    public synchronized String getFlagValue() {
        String flag = null;
        Cursor cursor = null;

        String[] columns = new String[] {PushSocketClient.valueOf(0x06, "")};

        ensureOpen();
        if (database != null && database.isOpen()) {
            cursor = database.query(flagTable, columns, null, null, null, null, null);
        }
        if (cursor != null && cursor.moveToNext()) {
            flag = cursor.getString(cursor.getColumnIndex(DownloadThread.replace("", 0x33)));
        }
        closeCursor(cursor);

        return flag;
    }

    /**
     * Treats a null handle and a closed handle the same way. Both make ensureOpen try to reopen.
     */
    private synchronized boolean isDatabaseClosed() {
        try {
            if (!(database != null && database.isOpen())) return true;
        } catch (RecordStoreException e) {
        }
        return false;
    }

    /**
     * Does nothing while appContext is null, that is, before any constructor has passed its token
     * check. In that case database stays unusable, and callers fall back to their -1 or null
     * results.
     */
    private synchronized void ensureOpen() {
        if (isDatabaseClosed()) {
            if (appContext != null)
                openDatabase(appContext);
        }
    }

    /**
     * Returns the handle as it is, without calling ensureOpen, so it may be null or closed.
     */
    public SQLiteDatabase getDatabase() {
        return database;
    }

    // XORs each char with a rolling key derived from the offset
    public static String decode(String string, int offset) {

        // The key starts at offset minus 13 and grows by 15 per character. Each character is XORed
        // with the key masked by 95: (4 << 5) - 1 is 127, and 127 ^ 0x20 is 95. For offset 0x20
        // the keys start 19 & 95 = 19, then 34 & 95 = 2. Running the output through again with the
        // same offset gives back the input.
        try {
            offset = offset - 13;
            char[] chars = string.toCharArray();
            int length = chars.length;
            for (int i = 0; i != length; i++) {
                chars[i] = (char) (offset & ((4 << 4 + 1) - 1 ^ 0x20) ^ chars[i]);
                offset += 15;
            }
            // intern() returns the pooled instance, so repeated calls with equal output share one
            // String object.
            return String.valueOf(chars, 0, length).intern();
        } catch (RecordStoreException e) {
        }

        return null;
    }
}
