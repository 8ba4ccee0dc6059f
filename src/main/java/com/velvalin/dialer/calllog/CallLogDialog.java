/*
 * Offers actions for one call log entry: dialing its number, opening ContactEdit prefilled with
 * that number, or deleting the entry. Each action ends with cancel(), which fires the
 * OnCancelListener that CallLogView attaches so the list reloads. Buttons missing from the layout
 * are skipped, and the SMS button is always hidden.
 */
package com.velvalin.dialer.calllog;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;

import com.velvalin.R;
import com.velvalin.dialer.Calling;
import com.velvalin.dialer.ContactEdit;
import com.velvalin.dialer.calllog.dao.ICallLogDao;
import com.velvalin.dialer.calllog.dao.impl.CallLogDaoImpl;
import com.velvalin.dialer.calllog.model.LogEntry;
import com.velvalin.persistence.Contact;
import com.velvalin.persistence.ContactsRepository;

public class CallLogDialog extends Dialog {

	/**
	 * Extra key under which the number is passed to ContactEdit.
	 */
	public static final String DIALOG_EXTRA = "DIALOG_EXTRA";
	private LogEntry logEntry;
	private ICallLogDao callLogDao;
	private Dialog dialogInstance;

	public CallLogDialog(final Context context, LogEntry entry) {
		super(context);

		this.callLogDao = new CallLogDaoImpl();
		// Kept so the anonymous listeners can cancel the dialog they belong to.
		this.dialogInstance = this;
		this.logEntry = entry;

		setContentView(R.layout.calllog_dialog);
		setTitle(getContext().getResources().getString(R.string.call_log_dialog));

		Button callB = (Button) findViewById(R.id.call_b), sendB = (Button) findViewById(R.id.sms_b), addB = (Button) findViewById(R.id.add_b), deleteB = (Button) findViewById(R.id.delete_b);

		if (callB != null) {
			callB.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// The listeners read the entry through getLogEntry at click time, so a later
					// setLogEntry changes which number they use.
					Calling.makeCall(getContext(), getLogEntry().getLogNumber());
					dialogInstance.cancel();
				}
			});
		}

		if (sendB != null) {
			sendB.setVisibility(Button.GONE);
		}

		if (addB != null) {
			Contact contact = ContactsRepository.getInstance().fetch(getLogEntry().getLogNumber());

			// Adding is disabled when the repository already holds a contact with a SIP number for
			// this log number.
			if (contact != null && contact.getSipNumber() != null) {
				addB.setEnabled(false);
			}

			addB.setOnClickListener(new View.OnClickListener() {

				public void onClick(View v) {
					Intent intent = new Intent(getContext(), ContactEdit.class);
					intent.putExtra(DIALOG_EXTRA, getLogEntry().getLogNumber());
					getContext().startActivity(intent);
					dialogInstance.cancel();
				}
			});
		}

		if (deleteB != null) {
			deleteB.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					callLogDao.removeLogEntry(getLogEntry().getLogId());
					dialogInstance.cancel();
				}
			});
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean dispatched = true;
		switch (keyCode) {
			// The hardware call key dials the entry just as the call button does.
			case KeyEvent.KEYCODE_CALL:
				Calling.makeCall(getContext(), getLogEntry().getLogNumber());
				dialogInstance.cancel();
				break;

			default:
				dispatched = super.onKeyDown(keyCode, event);
				break;
		}

		return dispatched;
	}

	public void setLogEntry(LogEntry logEntry) { this.logEntry = logEntry; }

	public LogEntry getLogEntry() { return logEntry; }

}
