/*
 * Holds one call log record: number, call type, duration, date and an optional database id, plus
 * display data. The DAO fills and reads the stored fields. An entry whose id is null counts as not
 * yet saved. Duration is text, and it is empty when the call has none.
 */
package com.velvalin.dialer.calllog.model;

import android.graphics.drawable.Drawable;

import java.util.Date;

/**
 * A call log entry.
 */
public class LogEntry {
	/**
	 * Values for the type field. Incoming calls write IN or MISSED, and outgoing calls write OUT.
	 */
	public static final String IN     = "IN";
    public static final String OUT    = "OUT";
    public static final String MISSED = "MISSED";

    /**
     * Null until the DAO inserts the entry and sets the row id.
     */
    private Long logId;
	private String logNumber;
	private String logType;
    private String logDuration;
	private Date logDate;
    /**
     * nameCache and icon are not among the stored columns, so an entry read back from the DAO has
     * them unset.
     */
    public String nameCache;

    private Drawable icon;

    public LogEntry() {
		
	}
	
	public LogEntry(String number, String type, String duration, Date date) {
		this.logNumber = number;
		this.logType = type;
        this.logDuration = duration;
		this.logDate = date;
	}

    public Long getLogId() {
        return logId;
    }

    public void setLogId(Long logId) {
        this.logId = logId;
    }

    public String getLogNumber() {
        return logNumber;
    }

    public void setLogNumber(String logNumber) {
        this.logNumber = logNumber;
    }

    public String getLogType() {
        return logType;
    }

    public void setLogType(String logType) {
        this.logType = logType;
    }

    public String getLogDuration() {
        return logDuration;
    }

    public void setLogDuration(String logDuration) {
        this.logDuration = logDuration;
    }

    public Date getLogDate() {
        return logDate;
    }

    public void setLogDate(Date logDate) {
        this.logDate = logDate;
    }

    public void setIcon(Drawable icon) {
        this.icon = icon;
    }

    public Drawable getIcon() {
        return icon;
    }
}
