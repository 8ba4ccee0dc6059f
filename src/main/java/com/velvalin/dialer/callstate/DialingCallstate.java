package com.velvalin.dialer.callstate;

import android.content.Context;

import com.velvalin.R;

/**
 * An outgoing call that is not answered yet; it plays ringback only when needed.
 */
public class DialingCallstate extends Callstate {

    public DialingCallstate(Context context, boolean ringbackNeeded) {
        if (ringbackNeeded) {
            playSound(context, R.raw.ringback);
        }
    }

    @Override
    public int getStateText() {
        return R.string.calling_state_dialing;
    }
}
