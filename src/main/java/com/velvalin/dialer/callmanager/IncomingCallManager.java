package com.velvalin.dialer.callmanager;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.RemoteException;
import android.os.SystemClock;
import android.util.Log;
import android.view.KeyEvent;
import android.widget.Chronometer;

import com.velvalin.dialer.calllog.model.LogEntry;
import com.velvalin.dialer.callstate.Callstate;
import com.velvalin.dialer.callstate.ConfirmedCallstate;
import com.velvalin.dialer.callstate.IncomingCallstate;
import com.velvalin.service.IPJSIPService;

import java.util.Calendar;

/**
 * An incoming call that is managed by CallsManager
 * 
 */
public class IncomingCallManager extends CallManager {
    private static final String TAG = "IncomingCallManager";
    /**
     * Decides release versus reject on end. Set by acceptCall and by accepting through onKeyDown.
     */
    private boolean mAccepted = false;

    protected IncomingCallManager(Context context, IPJSIPService service, Intent intent) {
        super(context, service, false /* don't require ringback */);

        Bundle extras = intent.getExtras();
        // The id is known from the intent at once, unlike outgoing calls.
        mCallId = extras.getInt(CallsManager.EXTRA_CALL_ID);

        mNumber = extractNumber(extras.getString("EXTRA_URI"));
    }

    @Override
    public Callstate createInitialCallstate(Context context, boolean ringbackNeeded) {
        return new IncomingCallstate(context);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_CALL) {
            mAccepted = true;
            try {
                mService.acceptCall(mCallId);
                return true;
            } catch (RemoteException e) {
                Log.e(TAG, "Cannot accept call: remote exception.");
            }
        }

        return false;
    }

    /**
     * Returns the user part between "<sip:" and the next '@', e.g. "<sip:1234@host>" gives "1234".
     * Without "<sip:" or a '@' after it, the raw URI is returned unchanged. rawUri must be non-null.
     */
    private String extractNumber(String rawUri) {
        String startPattern = "<sip:";
        int startPatternLength = startPattern.length();
        int startIndex;
        int endIndex;

        startIndex = rawUri.indexOf(startPattern);
        endIndex = rawUri.indexOf('@', startIndex + startPatternLength);

        if (startIndex == -1 || endIndex == -1) {
            return rawUri;
        }

        return rawUri.substring(startIndex + startPatternLength, endIndex);
    }

    @Override
    public void saveCallLog(Chronometer timer) {
        // Milliseconds since the timer base, e.g. base 10000 and now 75000 gives 65000.
        long duration = SystemClock.elapsedRealtime() - timer.getBase();

        LogEntry entry;

        // A call confirmed itself is logged as IN with its duration. Otherwise it is MISSED with an
        // empty duration, which duration totals skip.
        if (getCallState() instanceof ConfirmedCallstate) {
            entry = new LogEntry(
                    mNumber,
                    LogEntry.IN,
                    duration + "",
                    Calendar.getInstance().getTime());
        } else {
            entry = new LogEntry(
                    mNumber,
                    LogEntry.MISSED,
                    "",
                    Calendar.getInstance().getTime());
        }

        mCallLogDao.saveLogEntry(entry);

        resetConfirmedFlag();
    }

    @Override
    public void acceptCall() {
        mAccepted = true;

        try {
            mService.acceptCall(mCallId);
        } catch (RemoteException e) {
            Log.e(TAG, "Cannot accept call: remote exception");
        }
    }
    
    @Override
    protected void endCall()
    {
    	// An accepted call is released; one never accepted is rejected instead.
    	if (mAccepted)
    	{
    		super.endCall();
    	}
    	else
    	{
    		try
            {
                mService.rejectCall(mCallId);
            }
            catch (RemoteException e)
            {
                Log.e(TAG, "Cannot reject call: remote exception");
            }
    	}
    }
}
