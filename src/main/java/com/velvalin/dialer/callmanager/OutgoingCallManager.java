/*
 * Places an outgoing SIP call to the number in the intent and logs it as OUT when it ends. The
 * constructor starts makeCall on a background thread, which waits briefly and then stores the id
 * returned by the service, so mCallId stays -1 until that returns. The initial state is a
 * DialingCallstate, with ringback as decided by CallsManager.
 */
package com.velvalin.dialer.callmanager;

import android.content.Context;
import android.content.Intent;
import android.os.RemoteException;
import android.os.SystemClock;
import android.util.Log;
import android.view.KeyEvent;
import android.widget.Chronometer;

import com.velvalin.dialer.calllog.model.LogEntry;
import com.velvalin.dialer.callstate.Callstate;
import com.velvalin.dialer.callstate.ConfirmedCallstate;
import com.velvalin.dialer.callstate.DialingCallstate;
import com.velvalin.service.IPJSIPService;

import java.util.Calendar;

/**
 * An outgoing call that is managed by CallsManager
 * 
 */
public class OutgoingCallManager extends CallManager {
    private static final String TAG = "OutgoingCallManager";

    protected OutgoingCallManager(Context context, IPJSIPService service, Intent intent, boolean ringbackNeeded) {
        super(context, service, ringbackNeeded);
        mNumber = intent.getStringExtra("EXTRA_NUMBER");
        makeCall();
    }

    @Override
    public Callstate createInitialCallstate(Context context, boolean ringbackNeeded) {
        return new DialingCallstate(context, ringbackNeeded);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_CALL) {
            // The call key is consumed but does nothing on an outgoing call.
            return true;
        }

        return false;
    }

    private void makeCall() {
        Thread callThread = new Thread(new Runnable() {
            public void run() {
                // short delay before placing the call
                try {
                    Thread.sleep(300);
                } catch (InterruptedException e) {
                    Log.w(TAG, "Thread interrupted during sleep.");
                }

                try {
                    // Set from the worker thread. Until then, onFinish and sendDtmf treat the call
                    // as having no id.
                    mCallId = mService.makeCall(mNumber);
                } catch (RemoteException e) {
                    Log.e(TAG, "Cannot make call: remote exception");
                }
            }
        });

        callThread.start();
    }

    @Override
    public void saveCallLog(Chronometer timer)
    {
        // Milliseconds since the chronometer base. For example, a base set 90000 ms ago gives
        // "90000".
        long duration = SystemClock.elapsedRealtime() - timer.getBase();
        
        String durationStr = duration + "";
        
        // Only a confirmed call keeps its duration. An unanswered one is stored with empty text,
        // which duration totals skip.
        if (!(getCallState() instanceof ConfirmedCallstate)) {
            durationStr = "";
        }

        LogEntry entry = new LogEntry(
                mNumber,
                LogEntry.OUT,
                durationStr,
                Calendar.getInstance().getTime());

        mCallLogDao.saveLogEntry(entry);

        resetConfirmedFlag();
    }

    /**
     * An outgoing call has nothing to accept.
     */
    @Override
    public void acceptCall() {}
}
