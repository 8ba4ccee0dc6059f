/*
 * Shows the total incoming and outgoing call time from the call log DAO in a dialog that closes on
 * a touch outside it.
 */
package com.velvalin.dialer.calllog;

import android.app.Dialog;
import android.content.Context;
import android.util.Log;
import android.widget.TextView;

import com.velvalin.R;
import com.velvalin.dialer.calllog.dao.ICallLogDao;
import com.velvalin.dialer.calllog.dao.impl.CallLogDaoImpl;
import com.velvalin.dialer.calllog.exceptions.CallLogException;
import com.velvalin.dialer.calllog.model.LogEntry;
import com.velvalin.util.MessageUtils;

public class CallStatsDialog extends Dialog {

	private static final String TAG = "CallStatsDialog";

	private ICallLogDao callLogDao;

	public CallStatsDialog(Context context) {
		super(context);
		this.callLogDao = new CallLogDaoImpl();

		setTitle(getContext().getResources().getString(R.string.call_stats));

		// The layout must be set before setTotalDurations, because its findViewById lookups search
		// this content view.
		setContentView(R.layout.call_stats_dialog);

		setCanceledOnTouchOutside(true);

		setTotalDurations();
	}

	private void setTotalDurations() {
		try {
			// Each call type's total comes back as a long and goes through
			// MessageUtils.formatElapsedTime, the same formatting the log rows use.
			long incomingDur = this.callLogDao.getTotalDurationByCallType(LogEntry.IN), outgoingDur = this.callLogDao.getTotalDurationByCallType(LogEntry.OUT);
			TextView incomingView = (TextView) findViewById(R.id.incoming_stat_field), outgoingView = (TextView) findViewById(R.id.outgoing_stat_field);

			incomingView.setText(MessageUtils.formatElapsedTime(incomingDur));
			outgoingView.setText(MessageUtils.formatElapsedTime(outgoingDur));

		} catch (CallLogException cle) {
			// If the DAO fails, both fields keep the layout's default text and only a log line
			// records the failure.
			Log.e(TAG, "Cannot set call statistics: CallLogException");
		}
	}

}
