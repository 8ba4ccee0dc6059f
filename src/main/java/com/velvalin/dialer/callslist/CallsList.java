/*
 * Receives the call entries from Calling, labels each row, with held calls shown through
 * calls_held, and allows multiple selection. A button press gathers the checked call ids. It then
 * sends one intent back to Calling whose action matches the button, carrying the ids as
 * EXTRA_CALL_IDS, and closes itself. Select also sends EXTRA_CALL_ID and needs exactly one checked
 * row.
 */
package com.velvalin.dialer.callslist;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.SparseBooleanArray;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.velvalin.R;
import com.velvalin.dialer.Calling;
import com.velvalin.dialer.callmanager.CallsManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the running calls (held ones marked). The checked calls are selected as active, joined,
 * transferred, held or disconnected by an intent back to Calling.
 */
public class CallsList extends ListActivity implements View.OnClickListener {
    public static final String EXTRA_CALLS = "EXTRA_CALLS";

    private Parcelable[] mCalls;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.calls_list);

        // A missing extra becomes an empty array, so the loops below run with no rows.
        mCalls = getIntent().getParcelableArrayExtra(EXTRA_CALLS);
        if (mCalls == null) {
            mCalls = new Parcelable[0];
        }
        List<String> labels = new ArrayList<String>();
        for (Parcelable p : mCalls) {
            CallsListEntry entry = (CallsListEntry) p;
            // The cast assumes the array holds only CallsListEntry, as built by
            // CallsManager.getCallsList.
            labels.add(entry.getIsActive() ? entry.getLabel() : getString(R.string.calls_held, entry.getLabel()));
        }
        setListAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_multiple_choice, labels));
        getListView().setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);

        for (int id : new int[] { R.id.calls_select, R.id.calls_conference, R.id.calls_transfer, R.id.calls_hold,
                R.id.calls_disconnect }) {
            findViewById(id).setOnClickListener(this);
        }
    }

    @Override
    public void onClick(View v) {
        // Every action needs at least one checked call; otherwise the press does nothing.
        int[] ids = getCheckedCallIds();
        if (ids.length == 0) {
            return;
        }
        Intent intent = new Intent(this, Calling.class);
        switch (v.getId()) {
        case R.id.calls_select:
            // Only one call can be the active one.
            if (ids.length != 1) {
                return;
            }
            intent.setAction(CallsManager.ACTION_SELECT_ACTIVE_CALL);
            intent.putExtra(CallsManager.EXTRA_CALL_ID, ids[0]);
            break;
        case R.id.calls_conference:
            intent.setAction(CallsManager.ACTION_CONFERENCE);
            break;
        case R.id.calls_transfer:
            intent.setAction(CallsManager.ACTION_TRANSFER);
            break;
        case R.id.calls_hold:
            intent.setAction(CallsManager.ACTION_HOLD);
            break;
        default:
            intent.setAction(CallsManager.ACTION_DISCONNECT);
            break;
        }
        // The ids go with every action, select included.
        intent.putExtra("EXTRA_CALL_IDS", ids);
        startActivity(intent);
        // The screen closes after each action, so it is rebuilt from a fresh list next time.
        finish();
    }

    private int[] getCheckedCallIds() {
        // Example: with three rows and rows 0 and 2 checked, the result holds the ids of entries 0
        // and 2, in list order.
        SparseBooleanArray checked = getListView().getCheckedItemPositions();
        List<Integer> ids = new ArrayList<Integer>();
        for (int i = 0; i < mCalls.length; i++) {
            if (checked.get(i)) {
                ids.add(((CallsListEntry) mCalls[i]).getCallId());
            }
        }
        int[] result = new int[ids.size()];
        for (int i = 0; i < result.length; i++) {
            result[i] = ids.get(i);
        }
        return result;
    }
}
