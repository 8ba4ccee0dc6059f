/*
 * Supplies one list row per LogEntry for the call log screen, reusing recycled row views through a
 * ViewHolder stored as the view's tag. Each row shows a direction icon chosen by entry type, the
 * number or the contact name resolved for it, the call date to the minute and the formatted
 * duration. The adapter holds the entry array by reference, so CallLogView builds a new adapter
 * whenever it reloads.
 */
package com.velvalin.dialer.calllog;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.velvalin.R;
import com.velvalin.dialer.calllog.model.LogEntry;
import com.velvalin.persistence.ViewHolder;
import com.velvalin.util.MessageUtils;

import java.text.DateFormat;
import java.text.SimpleDateFormat;

public class CallLogAdapter extends BaseAdapter {

	private static final String LOG_INCOMING = "IN";
	private static final String LOG_OUTGOING = "OUT";
	private static final String LOG_MISSED = "MISSED";

	// Store items in the list and a LayoutInflater to use for inflating the
	// layout we want for each row.
	public LayoutInflater inflater;
	public LogEntry[] items;

	private final DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");

	public CallLogAdapter(LayoutInflater inflater, LogEntry[] logEntries) {

		// Save a reference to the array of items and the LayoutInflated to be
		// used
		// to create each new view.
		this.items = logEntries;
		this.inflater = inflater;
	}

	public int getCount() { return items.length; }

	public Object getItem(int index) { return items[index]; }

	/**
	 * Rows are identified by position only; every row reports id 0.
	 */
	public long getItemId(int index) { return 0; }

	public View getView(int index, View convertView, ViewGroup parent) {

		LogEntry logEntry = (LogEntry) getItem(index);
		TextView number, date, duration;
		ViewHolder holder;

		if (convertView == null) {
			// Views are inflated and looked up, and drawables loaded, only when a row is new;
			// caching them in the holder keeps scrolling from repeating that work.
			convertView = inflater.inflate(R.layout.single_calllog_row, null);

			holder = new ViewHolder();
			holder.logIcon = (ImageView) convertView.findViewById(R.id.icon);

			holder.incomingIcon = convertView.getResources().getDrawable(android.R.drawable.sym_call_incoming);
			holder.outgoingIcon = convertView.getResources().getDrawable(android.R.drawable.sym_call_outgoing);
			holder.missedIcon = convertView.getResources().getDrawable(android.R.drawable.sym_call_missed);
			holder.number = (TextView) convertView.findViewById(R.id.log_number);
			holder.date = (TextView) convertView.findViewById(R.id.log_date);
			holder.duration = (TextView) convertView.findViewById(R.id.log_duration);

			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		// conditional icon
		if (logEntry.getLogType().equals(LOG_INCOMING)) {
			logEntry.setIcon(holder.incomingIcon);
		}

		if (logEntry.getLogType().equals(LOG_OUTGOING)) {
			logEntry.setIcon(holder.outgoingIcon);
		}

		if (logEntry.getLogType().equals(LOG_MISSED)) {
			logEntry.setIcon(holder.missedIcon);
		}

		holder.logIcon.setImageDrawable(logEntry.getIcon());
		if ((number = holder.number) != null) {

			// The resolved name is cached on the entry, so the contact lookup runs once per entry
			// rather than on every redraw.
			if (logEntry.nameCache == null)
				logEntry.nameCache = MessageUtils.overwriteWithUserName(logEntry.getLogNumber());
			number.setText(logEntry.nameCache);
		}

		if ((date = holder.date) != null) {
			date.setText(dateFormat.format(logEntry.getLogDate()));
		}

		if ((duration = holder.duration) != null) {
			String time = logEntry.getLogDuration();
			// The stored duration must be empty or a decimal count; an empty value is shown as is,
			// and any other value is parsed and then formatted by MessageUtils.
			if (!time.equals("")) {
				long elapsedTime = Long.parseLong(time);
				time = MessageUtils.formatElapsedTime(elapsedTime);
			}

			duration.setText(time);
		}

		return convertView;
	}
}
