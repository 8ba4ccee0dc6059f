package com.velvalin.dialer.calllog.dao;

import com.velvalin.dialer.calllog.exceptions.CallLogException;
import com.velvalin.dialer.calllog.model.LogEntry;

/**
 * Dao interface for call logs.
 */
public interface ICallLogDao {
    /**
     * Return an array with all logs.
     *
     * @return array of LogEntries
     * @throws CallLogException
     */
    public LogEntry[] getLogEntries() throws CallLogException;

    /**
     * Return total duration per call type - received, dialed or missed.
     * @param type call type
     * @return total duration
     * @throws CallLogException
     */
    public long getTotalDurationByCallType(String type) throws CallLogException;

    /**
     * Saves a LogEntry to the database
     *
     * @param entry log to be saved
     * @return saved log entry
     */
    public LogEntry saveLogEntry(LogEntry entry);

    /**
     * Removes all of the log entries from the database
     *
     */
    public void removeAllEntries();

    /**
     * Removes a log entry from the database
     *
     * @param entryId id of the entry to remove
     */
    public void removeLogEntry(Long entryId);
}
