/*
 * Base class for one SIP call. It holds the call id, remote number, lazily fetched contact, hold
 * flag and current Callstate, and forwards call actions to the IPJSIPService stub. Subclasses
 * choose the initial state, handle keys, accept calls and write the log entry. onFinish releases
 * the call and then saves its log, but only after a call id has been assigned. Remote failures are
 * logged and swallowed, so callers get no sign that a service call failed.
 */
package com.velvalin.dialer.callmanager;

import android.content.Context;
import android.os.RemoteException;
import android.util.Log;
import android.view.KeyEvent;
import android.widget.Chronometer;

import com.velvalin.dialer.calllog.dao.ICallLogDao;
import com.velvalin.dialer.calllog.dao.impl.CallLogDaoImpl;
import com.velvalin.dialer.callstate.Callstate;
import com.velvalin.persistence.Contact;
import com.velvalin.persistence.ContactsRepository;
import com.velvalin.service.IPJSIPService;

/**
 * Class that represents a call. Used to manage more then one call at the same time.
 *
 */
public abstract class CallManager
{
    private static final String TAG = "CallManager";

    /** The SIP service stub. */
    protected IPJSIPService mService;

    private Callstate mCallstate;

    /** Number of the remote phone. */
    protected String mNumber = "";

    /** The info about the callee contact. */
    protected Contact mContact;

    /** The ID of the call. */
    protected int mCallId = -1;

    /**
     * Starts true and changes only through setHold. CallsManager reads it to list the call and to
     * pick the next active call.
     */
    private boolean mIsActive = true;

    /** DAO to save the call log. */
    protected ICallLogDao mCallLogDao;

    protected CallManager(Context context, IPJSIPService service, boolean ringbackNeeded)
    {
        mService = service;
        mCallLogDao = new CallLogDaoImpl();
        // Runs before the subclass constructor body, so at this point the subclass has not yet set
        // the id or the number.
        mCallstate = createInitialCallstate(context, ringbackNeeded);
    }

    protected abstract Callstate createInitialCallstate(Context context, boolean ringbackNeeded);

    public String getNumber()
    {
        return mNumber;
    }

    public Contact getContact()
    {
        // Looked up on first use and then cached. A null result is looked up again on each later
        // call.
        if (mContact  == null)
            mContact = ContactsRepository.getInstance().fetch(mNumber);

        return mContact;
    }

    public boolean getIsActive()
    {
            return mIsActive;
    }

    public Callstate getCallState()
    {
        return mCallstate;
    }

    public void setCallstate(Callstate state)
    {
        mCallstate = state;
    }

    public int getCallId()
    {
        return mCallId;
    }

    public abstract boolean onKeyDown(int keyCode, KeyEvent event);

    public void onFinish(Chronometer timer)
    {
        // -1 means no id is assigned yet, for example while an outgoing call's background request
        // has not returned. In that case nothing is released or logged.
        if (mCallId != -1)
        {
            endCall();
            saveCallLog(timer);
        }
    }

    public abstract void acceptCall();

    protected void endCall()
    {
        try
        {
            mService.releaseCall(mCallId);
        }
        catch (RemoteException e)
        {
            Log.e(TAG, "Cannot release call: remote exception");
        }
    }

    public abstract void saveCallLog(Chronometer timer);

    public void sendDtmf(String dtmf)
    {
        if (mCallId != -1)
        {
            try
            {
                mService.sendDTMF(mCallId, dtmf);
            }
            catch (RemoteException e)
            {
                Log.e(TAG, "Cannot send DTMF: remote exception");
            }
        }
    }

    public void setHold(boolean isHold)
    {
        // The local flag changes before the remote call, so it stays changed even if the service
        // call fails.
        mIsActive = !isHold;

        try
        {
            mService.setCallHold(mCallId, isHold);
        }
        catch (RemoteException e)
        {
            Log.e(TAG, "Cannot set call hold: remote exception");
        }
    }

    public void addToConference()
    {
        try
        {
            mService.makeConference(mCallId);
        }
        catch (RemoteException e)
        {
            Log.e(TAG, "Cannot add call to the conference: remote exception");
        }
    }

    /**
     * Clears the global confirmed flag of the call state.
     */
    protected void resetConfirmedFlag()
    {
        // is_confirmed is static, so clearing it affects every call, not just this one.
        Callstate.is_confirmed = false;
    }
}
