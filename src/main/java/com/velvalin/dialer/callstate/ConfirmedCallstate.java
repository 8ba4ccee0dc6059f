package com.velvalin.dialer.callstate;

import com.velvalin.R;

/**
 * A call both ends have answered.
 */
public class ConfirmedCallstate extends Callstate {

    @Override
    public int getStateText() {
        return R.string.calling_state_confirmed;
    }
}
