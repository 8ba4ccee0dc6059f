/*
 * Lists call log entries from the DAO and routes user actions to dialogs and the call helper.
 * updateView reloads the array and installs a fresh CallLogAdapter; it runs on create, on resume,
 * after all entries are deleted and when the entry dialog is cancelled. Tapping a row builds a
 * CallLogDialog for that entry, the menu opens CallStatsDialog or clears the log, and the call key
 * dials the selected row.
 */
package com.velvalin.dialer.calllog;

import android.app.Dialog;
import android.app.ListActivity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.velvalin.R;
import com.velvalin.dialer.Calling;
import com.velvalin.dialer.calllog.dao.ICallLogDao;
import com.velvalin.dialer.calllog.dao.impl.CallLogDaoImpl;
import com.velvalin.dialer.calllog.exceptions.CallLogException;
import com.velvalin.dialer.calllog.model.LogEntry;

public class CallLogView extends ListActivity {

	private CallLogDialog callLogDialog;
	private CallStatsDialog statsDialog;
	private LogEntry[] callLogArr;
	private ICallLogDao callLogDao;
	private ListAdapter callLogAdapter;

	/**
	 * Dialog ids and menu ids are separate namespaces, so STATS_DIALOG_ID and STAT_MENU_ID sharing
	 * the value 1 do not collide.
	 */
	private static final int ACTION_DIALOG_ID = 0, STATS_DIALOG_ID = 1, DELETE_MENU_ID = 2, STAT_MENU_ID = 1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.calllog_view);

		this.callLogDao = new CallLogDaoImpl();

		updateView();
	}

	@Override
	public void onListItemClick(ListView parent, View v, int position, long id) {
		// The dialog object is built before showDialog so that onCreateDialog can return it for
		// ACTION_DIALOG_ID.
		this.callLogDialog = new CallLogDialog(this, this.callLogArr[position]);
		showDialog(ACTION_DIALOG_ID);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean dispatched = false;

		switch (keyCode) {
			case KeyEvent.KEYCODE_BACK:

				break;

			case KeyEvent.KEYCODE_CALL:
				int selected = getListView().getSelectedItemPosition();
				// Position -1 means no row is selected; the key is still reported as handled.
				if (selected != -1)
					Calling.makeCall(this, this.callLogArr[selected].getLogNumber());
				dispatched = true;

				break;

			default:
				dispatched = super.onKeyDown(keyCode, event);
				break;
		}

		return dispatched;
	}

	@Override
	protected Dialog onCreateDialog(final int id) {

		if (this.callLogDialog != null) {
			// The cancel listeners call removeDialog so the activity drops its cached instance;
			// otherwise the next showDialog with the same id would reuse the old dialog instead of
			// the newly built one.
			this.callLogDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

				@Override
				public void onCancel(DialogInterface dialog) {
					// Reloading first makes a deletion done in the dialog show in the list at
					// once.
					updateView();
					removeDialog(id);
				}
			});
		}

		if (this.statsDialog != null) {
			this.statsDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

				@Override
				public void onCancel(DialogInterface dialog) {
					removeDialog(id);
				}
			});
		}

		Dialog dialog = null;
		switch (id) {
			case ACTION_DIALOG_ID:
				dialog = this.callLogDialog;
				break;
			case STATS_DIALOG_ID:
				dialog = this.statsDialog;
			default:
				break;
		}
		return dialog;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		boolean result = super.onCreateOptionsMenu(menu);
		menu.add(Menu.NONE, STAT_MENU_ID, Menu.NONE, getResources().getString(R.string.call_stats)).setIcon(android.R.drawable.ic_menu_info_details);
		menu.add(Menu.NONE, DELETE_MENU_ID, Menu.NONE, getResources().getString(R.string.delete_logs)).setIcon(android.R.drawable.ic_menu_delete);
		return result;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case STAT_MENU_ID:
				this.statsDialog = new CallStatsDialog(this);
				showDialog(STATS_DIALOG_ID);
				break;
			case DELETE_MENU_ID:
				removeAllEntries();
				updateView();
				break;
			default:
				break;
		}
		// Every selection, known or not, is reported as handled.
		return true;
	}

	private void removeAllEntries() {
		this.callLogDao.removeAllEntries();
	}

	@Override
	protected void onResume() {
		super.onResume();
		updateView();
	}

	private void updateView() {
		this.callLogArr = loadCallLogs();
		addAdapter();
	}

	private void addAdapter() {
		// set the adapter!
		this.callLogAdapter = new CallLogAdapter(getWindow().getLayoutInflater(), this.callLogArr);
		setListAdapter(this.callLogAdapter);
	}

	private LogEntry[] loadCallLogs() {
		LogEntry[] callLogs;
		// load call log entries
		try {
			callLogs = this.callLogDao.getLogEntries();
		} catch (CallLogException cle) {
			// A DAO failure is shown as an empty list instead of stopping the activity.
			callLogs = new LogEntry[0];
		}

		return callLogs;
	}
}
