package com.velvalin.dialer.callstate;

import android.content.Context;
import android.media.MediaPlayer;

/**
 * State of a call: the text shown for it and the tone it plays. One tone plays at a time.
 */
public abstract class Callstate {
    /** Set when a call is confirmed; CallManager.saveCallLog clears it. */
    public static boolean is_confirmed = false;

    private static MediaPlayer sPlayer;

    /** String resource naming the state. */
    public abstract int getStateText();

    /** Plays the sound in a loop, replacing any tone already playing. */
    protected static void playSound(Context context, int sound) {
        stopSound();
        sPlayer = MediaPlayer.create(context, sound);
        // create returns null when the sound cannot be prepared; the call goes on silently.
        if (sPlayer != null) {
            sPlayer.setLooping(true);
            sPlayer.start();
        }
    }

    public static void stopSound() {
        if (sPlayer != null) {
            sPlayer.stop();
            sPlayer.release();
            sPlayer = null;
        }
    }
}
