/*
 * Stores call log entries in the "calls" table of the SQLite database from DatabaseHelper and
 * reads them back as LogEntry objects. getLogEntries maps each row with loadEntry, newest first,
 * and getTotalDurationByCallType sums the duration text of one call type. saveLogEntry inserts an
 * entry that has no id and updates the row with its id otherwise, using getValues to build the
 * column values. Dates are stored as text in one shared pattern, so writing and reading go through
 * the same formatter.
 */
package com.velvalin.dialer.calllog.dao.impl;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.velvalin.dialer.calllog.dao.ICallLogDao;
import com.velvalin.dialer.calllog.exceptions.CallLogException;
import com.velvalin.dialer.calllog.model.LogEntry;
import com.velvalin.persistence.DatabaseHelper;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;

/**
 * Implementation of call logs persistence.
 */
public class CallLogDaoImpl implements ICallLogDao
{
    // ----------------------------------------------------------------------------------------------------
    // TABLE
    // ----------------------------------------------------------------------------------------------------
    private static final String TABLE_CALLLOGS = "calllogs";

    // ----------------------------------------------------------------------------------------------------
    // TABLE COLUMNS
    // ----------------------------------------------------------------------------------------------------
    public static final String KEY_ID          = "id";
    public static final String KEY_NUMBER      = "number";
    public static final String KEY_TYPE        = "type";
    public static final String KEY_DURATION    = "duration";
    public static final String KEY_LOG_DATE    = "logDate";

    /**
     * Used for full-row reads; loadEntry looks each column up by name, so the order here does not
     * matter to it.
     */
    private static final String[] ALL_COLUMNS =
    {
        KEY_ID,
        KEY_NUMBER,
        KEY_TYPE,
        KEY_DURATION,
        KEY_LOG_DATE
    };

    /**
     * The duration sum needs only this column.
     */
    private static final String[] DURATION_COLUMN = { KEY_DURATION };
    
    /**
     * Shared by getValues and loadEntry so stored date text parses back with the pattern it was
     * written in. The pattern stops at seconds, so milliseconds do not survive a save and reload.
     */
    private final DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    private SQLiteDatabase mDb;

    public CallLogDaoImpl()
    {
        // The handle is taken once and reused by every method of this instance.
        mDb = DatabaseHelper.getDb();
    }

    @Override
    public LogEntry[] getLogEntries() throws CallLogException
    {
        // Sorting the date text descending gives newest first, because the zero-padded pattern
        // runs from year down to second, so text order matches time order.
        Cursor curLogs = mDb.query(true, TABLE_CALLLOGS, ALL_COLUMNS, null, null, null, null, KEY_LOG_DATE + " desc", null);
        
        // A null cursor becomes a CallLogException rather than an empty result.
        if (curLogs == null)
            throw new CallLogException("DAO exception");
        
        // The array is sized from the row count before iterating, and each row fills the next
        // slot. No rows gives an empty array.
        LogEntry[] logEntriesArr = new LogEntry[curLogs.getCount()];
        int counter = 0;

        while (curLogs.moveToNext()) {
            logEntriesArr[counter++] = loadEntry(curLogs);
        }

        curLogs.close();

        return logEntriesArr;
    }

    /**
     * Builds a LogEntry from the cursor's current row, so the caller must already have moved onto
     * a row. Duration stays text.
     */
    private LogEntry loadEntry(Cursor cursor) {
        LogEntry entry = new LogEntry();

        entry.setLogId(cursor.getLong(cursor.getColumnIndexOrThrow(CallLogDaoImpl.KEY_ID)));
        entry.setLogNumber(cursor.getString(cursor.getColumnIndexOrThrow(CallLogDaoImpl.KEY_NUMBER)));
        entry.setLogType(cursor.getString(cursor.getColumnIndexOrThrow(CallLogDaoImpl.KEY_TYPE)));
        entry.setLogDuration(cursor.getString(cursor.getColumnIndexOrThrow(CallLogDaoImpl.KEY_DURATION)));

        try
        {
            // If the stored date fails to parse, the stack trace is printed and the entry comes
            // back without a date.
            entry.setLogDate(dateFormat.parse(cursor.getString(cursor.getColumnIndex(CallLogDaoImpl.KEY_LOG_DATE))));
        }
        catch (ParseException e)
        {
            e.printStackTrace();
        }

        return entry;
    }

    @Override
    public long getTotalDurationByCallType(String type) throws CallLogException
    {
        // The type is a bound parameter, and String.valueOf turns a null type into the text
        // "null".
        Cursor curLogs = mDb.query(false, TABLE_CALLLOGS, DURATION_COLUMN, KEY_TYPE + "=?", new String[] { String.valueOf(type) }, null, null, KEY_LOG_DATE + " desc", null);

        if (curLogs == null)
            throw new CallLogException("DAO exception");

        // For example, rows with durations "1200", "" and "800" give 2000.
        long durationTotal = 0;

        while (curLogs.moveToNext())
        {
            String durString = curLogs.getString(curLogs.getColumnIndexOrThrow(CallLogDaoImpl.KEY_DURATION));
            // Empty text marks a call with no duration, such as a missed one, and is skipped. Any
            // other text must parse as a long.
            if (!durString.equals(""))
            {
                durationTotal += Long.parseLong(durString);
            }
        }

        curLogs.close();

        return durationTotal;
    }

    @Override
    public LogEntry saveLogEntry(LogEntry entry)
    {

        // A null id means the entry was never stored, so it is inserted and given the row id that
        // insert returns. Otherwise its row is overwritten.
        if (isNew(entry)) {
            Long logId = mDb.insert(TABLE_CALLLOGS, null, getValues(entry));
            entry.setLogId(logId);
        } else {
            String whereClause = KEY_ID + "='" + entry.getLogId() + "'";
            mDb.update(TABLE_CALLLOGS, getValues(entry), whereClause, null);
        }

        return entry;
    }

    private boolean isNew(LogEntry entry) {
        return entry.getLogId() == null;
    }

    /**
     * Leaves the id out, so the table assigns it on insert and an update never changes it.
     */
    private ContentValues getValues(LogEntry entry) {
        ContentValues values = new ContentValues();

        values.put(KEY_NUMBER, entry.getLogNumber());
        values.put(KEY_TYPE, entry.getLogType());
        values.put(KEY_DURATION, entry.getLogDuration());
        values.put(KEY_LOG_DATE, dateFormat.format(entry.getLogDate()));

        return values;
    }

    @Override
    public void removeAllEntries() {
        // A null where clause deletes every row.
        mDb.delete(TABLE_CALLLOGS, null, null);
    }

    @Override
    public void removeLogEntry(Long entryId) {
        // Matches the single row whose id equals entryId.
        String selectedId = KEY_ID + "=" + entryId;
        mDb.delete(TABLE_CALLLOGS, selectedId, null);
    }
}
