/*
 * Keeps one in-call screen in step with the SIP service. Intents from onCreate and onNewIntent are
 * queued in mPendingIntents until onServiceConnected creates the CallsManager, then replayed in
 * arrival order through handleIntent. Buttons, the DTMF pad and the call key all act on whichever
 * call getActiveCall returns. State broadcasts drive the chronometer, the tone and the views. The
 * transfer button only sets mTransferPending; the next outgoing-call intent then carries the
 * transfer flag. Both a hang-up and a remote disconnect pass through onCallEnded, which finishes
 * the activity once the manager holds no calls.
 */
package com.velvalin.dialer;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Chronometer;
import android.widget.TextView;

import com.velvalin.R;
import com.velvalin.dialer.callmanager.CallManager;
import com.velvalin.dialer.callmanager.CallsManager;
import com.velvalin.dialer.callslist.CallsList;
import com.velvalin.dialer.callstate.Callstate;
import com.velvalin.dialer.callstate.ConfirmedCallstate;
import com.velvalin.dialer.callstate.IncomingCallstate;
import com.velvalin.persistence.Contact;
import com.velvalin.service.IPJSIPService;
import com.velvalin.util.MessageUtils;
import com.velvalin.util.RegstateHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * In-call screen. It binds the SIP service, feeds every call intent to one CallsManager and
 * follows the service's call state broadcasts; it finishes when no call is left.
 */
public class Calling extends Activity implements View.OnClickListener {
    /**
     * The two values compared with the broadcast's EXTRA_CALLSTATE; any other value only refreshes
     * the views.
     */
    private static final int STATE_CONFIRMED = 5;
    private static final int STATE_DISCONNECTED = 6;

    /**
     * Static, so isRunning can be read without an instance; onCreate sets it and onDestroy clears
     * it.
     */
    private static boolean sIsRunning = false;

    /**
     * Null until the service is connected, and every path checks for that. The calls-list click is
     * reached only after getActiveCall returned non-null, which implies the manager exists.
     */
    private CallsManager mCallsManager;
    /** Intents that arrive before the service is bound. */
    private List<Intent> mPendingIntents = new ArrayList<Intent>();
    /** Set by the transfer button: the next dialled number is a blind transfer target. */
    private boolean mTransferPending = false;

    private Chronometer mTimer;
    private TextView mNameView;
    private TextView mStateView;
    private View mAcceptButton;

    private ServiceConnection mConn = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            IPJSIPService service = IPJSIPService.Stub.asInterface(binder);
            // The mCallsManager check keeps the existing manager and its calls if
            // onServiceConnected runs a second time.
            if (service == null || mCallsManager != null) {
                return;
            }
            mCallsManager = new CallsManager(Calling.this, service, mTimer);
            // Queued intents go through handleIntent, which may finish the activity if no call
            // remains after them.
            for (Intent intent : mPendingIntents) {
                handleIntent(intent);
            }
            // Once mCallsManager is set, handleIntent no longer queues, so the list stays empty
            // after this.
            mPendingIntents.clear();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
        }
    };

    private BroadcastReceiver mCallstateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Defaults to -1 when the extra is missing; stopSoundOf and the manager receive that
            // value as it is.
            int callId = intent.getIntExtra(CallsManager.EXTRA_CALL_ID, -1);
            int state = intent.getIntExtra("EXTRA_CALLSTATE", -1);
            // Nothing to follow before binding or once the last call has ended.
            if (getActiveCall() == null) {
                return;
            }
            // Confirmed: stop the tone if it belongs to this call, restart the timer and mark the
            // call confirmed in the manager.
            if (state == STATE_CONFIRMED) {
                stopSoundOf(callId);
                Callstate.is_confirmed = true;
                // The base is set to now, so the chronometer counts from confirmation; a later
                // confirmed broadcast restarts it from zero.
                mTimer.setBase(SystemClock.elapsedRealtime());
                mTimer.start();
                mCallsManager.setCallState(callId, new ConfirmedCallstate());
                mCallsManager.onCallConfirmed(callId);
                updateViews();
            } else if (state == STATE_DISCONNECTED) {
                // A remote disconnect takes the same path as the hang-up button.
                onCallEnded(callId);
            } else {
                updateViews();
            }
        }
    };

    public static boolean isRunning() {
        return sIsRunning;
    }

    /**
     * Opens the call screen for an outgoing call; an empty number is ignored, and without
     * registration only the error toast is shown.
     */
    public static void makeCall(Context context, String number) {
        if (MessageUtils.isNullOrEmpty(number)) {
            return;
        }
        if (!RegstateHelper.getIsRegistered()) {
            RegstateHelper.showErrorToast(context);
            return;
        }
        Intent intent = new Intent(context, Calling.class);
        intent.setAction(CallsManager.ACTION_OUTGOING_CALL);
        intent.putExtra("EXTRA_NUMBER", number);
        // NEW_TASK is required when the caller's context is not an Activity.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sIsRunning = true;
        setContentView(R.layout.calling);
        mTimer = (Chronometer) findViewById(R.id.calling_timer);
        mNameView = (TextView) findViewById(R.id.calling_name);
        mStateView = (TextView) findViewById(R.id.calling_state);
        mAcceptButton = findViewById(R.id.calling_accept);
        // All four buttons share onClick, which tells them apart by view id.
        for (int id : new int[] { R.id.calling_accept, R.id.calling_hangup, R.id.calling_transfer, R.id.calling_calls }) {
            findViewById(id).setOnClickListener(this);
        }
        DtmfPadView pad = (DtmfPadView) findViewById(R.id.dtmf_pad);
        pad.init(true, null);
        pad.setOnDtmfKeyListener(new DtmfPadView.OnDtmfKeyListener() {
            @Override
            public void onKey(String key) {
                // DTMF keys reach only the active call; with no call they are dropped.
                CallManager call = getActiveCall();
                if (call != null) {
                    call.sendDtmf(key);
                }
            }
        });

        // Registered before binding. Broadcasts that arrive before the manager exists are dropped
        // by the getActiveCall check in the receiver.
        registerReceiver(mCallstateReceiver, new IntentFilter("com.velvalin.CALLSTATE_CHANGED"));
        bindService(new Intent(IPJSIPService.class.getName()), mConn, Context.BIND_AUTO_CREATE);
        // Binding is asynchronous, so the launching intent is normally queued here and handled in
        // onServiceConnected.
        handleIntent(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        handleIntent(intent);
    }

    @Override
    protected void onDestroy() {
        sIsRunning = false;
        // The tone player is static in Callstate, so it is stopped here or it would keep playing
        // after the screen is gone.
        Callstate.stopSound();
        unregisterReceiver(mCallstateReceiver);
        unbindService(mConn);
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_CALL) {
            CallManager call = getActiveCall();
            // With no call the key is reported as not handled, so it is neither consumed nor
            // passed to super.
            return call != null && call.onKeyDown(keyCode, event);
        }
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Back leaves the call running and shows the tabs; Main's Back returns here.
            showMain();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onClick(View v) {
        // Every button needs a call; with none, clicks are ignored.
        CallManager call = getActiveCall();
        if (call == null) {
            return;
        }
        switch (v.getId()) {
        case R.id.calling_accept:
            Callstate.stopSound();
            call.acceptCall();
            break;
        case R.id.calling_hangup:
            // Hang-up ends the call locally through the same path as a disconnect broadcast.
            onCallEnded(call.getCallId());
            break;
        case R.id.calling_transfer:
            // The flag stays set until an outgoing-call intent arrives, for example from makeCall
            // after a number is dialled in Main.
            mTransferPending = true;
            mStateView.setText(R.string.calling_transfer_hint);
            showMain();
            break;
        // Reached only by the calls button; the list holds CallsListEntry Parcelables for
        // CallsList.EXTRA_CALLS.
        default:
            Intent intent = new Intent(this, CallsList.class);
            intent.putExtra(CallsList.EXTRA_CALLS, mCallsManager.getCallsList());
            startActivity(intent);
            break;
        }
    }

    private void handleIntent(Intent intent) {
        if (mCallsManager == null) {
            mPendingIntents.add(intent);
            return;
        }
        // Only an outgoing-call intent consumes the flag; intents from CallsList leave it set.
        boolean isTransfer = mTransferPending && CallsManager.ACTION_OUTGOING_CALL.equals(intent.getAction());
        if (isTransfer) {
            mTransferPending = false;
        }
        mCallsManager.addIntent(intent, isTransfer);
        // The calls list can disconnect every call.
        if (mCallsManager.getCallsCount() == 0) {
            finish();
        } else {
            updateViews();
        }
    }

    private void onCallEnded(int callId) {
        // The tone check compares against the active call, so it runs before endCall, which may
        // change the active call.
        stopSoundOf(callId);
        mCallsManager.endCall(callId);
        if (mCallsManager.getCallsCount() == 0) {
            // The timer stops only with the last call; while other calls remain it keeps running.
            mTimer.stop();
            finish();
        } else {
            updateViews();
        }
    }

    /** A tone belongs to the newest call, which is the active one unless another was selected. */
    private void stopSoundOf(int callId) {
        CallManager call = getActiveCall();
        // Example: call 1 is active and a confirm arrives for call 2, so call 1's tone keeps
        // playing. With no active call, any tone is stopped.
        if (call == null || call.getCallId() == callId) {
            Callstate.stopSound();
        }
    }

    private CallManager getActiveCall() {
        // Returns null when there is no manager or no call, so callers need only a null check.
        return mCallsManager == null || mCallsManager.getCallsCount() == 0 ? null : mCallsManager.getActiveCall();
    }

    private void showMain() {
        // REORDER_TO_FRONT brings an existing Main forward instead of stacking a new one on top.
        startActivity(new Intent(this, Main.class).addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT));
    }

    /** Shows the active call's contact name or number, its state, and accept while it rings. */
    private void updateViews() {
        CallManager call = getActiveCall();
        if (call == null) {
            return;
        }
        Contact contact = call.getContact();
        // Without a matching contact, the raw number is shown.
        mNameView.setText(contact != null ? contact.getName() : call.getNumber());
        mStateView.setText(call.getCallState().getStateText());
        // Accept is shown only while the active call is an unanswered incoming one.
        mAcceptButton.setVisibility(call.getCallState() instanceof IncomingCallstate ? View.VISIBLE : View.GONE);
    }
}
