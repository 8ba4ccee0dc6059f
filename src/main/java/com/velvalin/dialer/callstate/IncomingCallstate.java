package com.velvalin.dialer.callstate;

import android.content.Context;

import com.velvalin.R;

/**
 * An incoming call that is not answered yet; it rings.
 */
public class IncomingCallstate extends Callstate {

    public IncomingCallstate(Context context) {
        playSound(context, R.raw.ring);
    }

    @Override
    public int getStateText() {
        return R.string.calling_state_incoming;
    }
}
