/*
 * Keeps the list of live calls and tracks which one is active, and turns intents into actions on
 * them. addIntent creates an Outgoing or IncomingCallManager for new calls and makes it active.
 * Transfer, select, conference, hold and disconnect intents go to helpers that find calls by id.
 * Ending a call finishes it with the shared chronometer, removes it and, if it was active, picks
 * another. With the tunnel flag on, an incoming call that arrives while a call is active is
 * rejected.
 */
package com.velvalin.dialer.callmanager;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Parcelable;
import android.os.RemoteException;
import android.widget.Chronometer;

import com.velvalin.dialer.callslist.CallsListEntry;
import com.velvalin.dialer.callstate.Callstate;
import com.velvalin.persistence.Contact;
import com.velvalin.service.IPJSIPService;

import java.util.ArrayList;
import java.util.List;

/**
 * Class that manages more then one call at the same time.
 *
 */
public class CallsManager {
    /**
     * Actions handled by addIntent. Conference, transfer, hold and disconnect go through
     * callAction.
     */
    public static final String ACTION_OUTGOING_CALL = "com.velvalin.OUTGOING_CALL";
    public static final String ACTION_INCOMING_CALL = "com.velvalin.INCOMING_CALL";
    public static final String ACTION_SELECT_ACTIVE_CALL = "com.velvalin.SELECT_ACTIVE_CALL";
    public static final String ACTION_CONFERENCE = "com.velvalin.CONFERENCE";
    public static final String ACTION_TRANSFER = "com.velvalin.TRANSFER";
    public static final String ACTION_HOLD = "com.velvalin.HOLD";
    public static final String ACTION_DISCONNECT = "com.velvalin.DISCONNECT";
    public static final String EXTRA_CALL_ID = "EXTRA_CALL_ID";
    private List<CallManager> mCalls;
    private IPJSIPService mService;
    private Context mContext;
    private Chronometer mTimer;

    private CallManager mActiveCall;

    private boolean mIsTunnelEnabled = false;

    public CallsManager(Context context, IPJSIPService service, Chronometer timer) {
        mContext = context;
        mService = service;
        mTimer = timer;
        mCalls = new ArrayList<CallManager>();

        try {
            // Read once. If the service throws, tunnelling stays off.
            mIsTunnelEnabled = mService.isTunnelEnabled();
        } catch (RemoteException e) {
        }
    }

    public CallManager getActiveCall() {
        return mActiveCall;
    }

    public int getCallsCount() {
        return mCalls.size();
    }

    public void addIntent(Intent intent, boolean isTransferIntent) {
        String action = intent.getAction();

        if (action == null) {
            return;
        }
        CallManager call = null;
        
        // The transfer flag is checked before the action, so a transfer intent ignores its action
        // string and adds no call.
        if (isTransferIntent) {
        	transferCall(intent);
        } else if (action.equals(ACTION_OUTGOING_CALL)) {  
        	// Only the first call gets ringback. For example, with one call already listed, a new
        	// outgoing call gets none.
        	boolean ringbackNeeded = getCallsCount() == 0;
            call = new OutgoingCallManager(mContext, mService, intent, ringbackNeeded);
        } else if (action.equals(ACTION_INCOMING_CALL)) {  
        	// With tunnelling on and a call active, the new incoming call is rejected at once and
        	// never enters the list.
        	if (mActiveCall != null && mIsTunnelEnabled)
			{
        		rejectCall(intent);
        		return;
			}
            call = new IncomingCallManager(mContext, mService, intent);
        } else if (action.equals(ACTION_SELECT_ACTIVE_CALL)) {
            selectActiveCall(intent);
            return;
        } else {
            callAction(intent);
            return;
        }
        
        if (call != null) {
        	// A new call always becomes the active one. The previously active call is not put on
        	// hold here.
        	mActiveCall = call;
        	mCalls.add(call);
        }
    }

    private void transferCall(Intent intent) {
    	String transferNumber = intent.getStringExtra("EXTRA_NUMBER");
    	
    	try {
			mService.transferCall(mActiveCall.getCallId(), transferNumber);
			mActiveCall.endCall();
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}

	private void selectActiveCall(Intent intent) {
        // The selected call is taken off hold after every other call is held.
        int activeCallId = intent.getIntExtra(EXTRA_CALL_ID, -1);
        mActiveCall = getCall(activeCallId);
        holdOtherCalls(activeCallId);
        mActiveCall.setHold(false);
    }
    
    /**
     * Ids come from EXTRA_CALL_IDS. Any action other than the four below does nothing.
     */
    private void callAction(Intent intent) {
        String action = intent.getAction();
        int[] callIds = intent.getIntArrayExtra("EXTRA_CALL_IDS");

        if (action.equals(ACTION_CONFERENCE)) {
        	// Taking every listed call off hold lets them run together in the conference.
        	for (int id : callIds) {
                getCall(id).setHold(false);
            }
        } else if (action.equals(ACTION_TRANSFER)) {
            transferCalls(callIds);
        } else if (action.equals(ACTION_HOLD)) {
        	for (int id : callIds) {
                getCall(id).setHold(true);
            }
        } else if (action.equals(ACTION_DISCONNECT)) {
            for (int id : callIds) {
                endCall(id);
            }
        }
    }

    public void onCallConfirmed(int callId) {
        CallManager call = getCall(callId);

        // A single call needs no conference. With other calls present, they are held and the
        // confirmed call joins the conference.
        if (getCallsCount() > 1) {
            holdOtherCalls(callId);
            call.addToConference();
        }
    }

    /**
     * onFinish releases the call and writes its log when it has an id, and then the call is
     * dropped from the list.
     */
    public void endCall(int callId) {
        CallManager call = getCall(callId);

        if (call != null) {
            call.onFinish(mTimer);
        }

        mCalls.remove(call);

        // A new active call is chosen only when the ended call was active and calls remain. If the
        // list is now empty, the ended call stays referenced as active.
        if (mActiveCall.getCallId() == callId && !mCalls.isEmpty()) {
            findActiveCall();
        }
    }
    
    /**
     * Every call is finished with the same timer, but the list itself is not cleared.
     */
    public void endAllCalls() {
    	for (CallManager call : mCalls) {
    		call.onFinish(mTimer);
    	}
    }

    public void setCallState(int callId, Callstate state) {
        CallManager call = getCall(callId);

        if (call != null) {
            call.setCallstate(state);
        }
    }

    /**
     * Builds one CallsListEntry per call in list order, with an empty name and no photo when no
     * contact is found.
     */
    public Parcelable[] getCallsList() {
        Parcelable[] list = new Parcelable[getCallsCount()];

        for (int i = 0; i < list.length; i++) {
            CallManager call = mCalls.get(i);

            String name = "";
            Bitmap photo = null;

            Contact contact = call.getContact();

            if (contact != null) {
                name = contact.getName();
                photo = contact.getImage();
            }

            CallsListEntry entry = new CallsListEntry(call.getCallId(), call.getIsActive(), call.getNumber(), name, photo);

            list[i] = entry;
        }

        return list;
    }

    /**
     * Linear search by id. Returns null when no call has that id.
     */
    private CallManager getCall(int callId) {
        for (CallManager call : mCalls) {
            if (call.getCallId() == callId) {
                return call;
            }
        }

        return null;
    }

    private void holdOtherCalls(int activeCallId) {
        for (CallManager call : mCalls) {
            if (call.getCallId() != activeCallId) {
                call.setHold(true);
            }
        }
    }
    
    private void transferCalls(int[] callIds) {    	
    	// Only a pair of ids is transferred, the first call to the second. Any other count does
    	// nothing.
    	if (callIds.length == 2) {
			try {
				mService.transferCalls(callIds[0], callIds[1]);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
    }

    /**
     * Picks the first call that is not on hold, or else the first call in the list, so the list
     * must not be empty.
     */
    private void findActiveCall() {
        for (CallManager call : mCalls) {
            if (call.getIsActive()) {
                mActiveCall = call;
                return;
            }
        }

        mActiveCall = mCalls.get(0);
    }
    
    private void rejectCall(Intent intent)
    {
    	// Rejects by the id in the extras without creating a call object.
    	int callId = intent.getExtras().getInt(EXTRA_CALL_ID);
    	
		try {
			mService.rejectCall(callId);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
    }
}
