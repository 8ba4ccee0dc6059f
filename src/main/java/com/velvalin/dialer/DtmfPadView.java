/*
 * Implements a phone keypad as a LinearLayout. Twelve buttons append their character to a number
 * field and can play a per-key tone, vibrate, and notify an OnDtmfKeyListener. The voicemail,
 * backspace and call controls are shown only when init is told the pad is not in a call. init must
 * run after the children are inflated and before any click, because it looks up every child view
 * and attaches all listeners. The number field and the ad view share one slot: a key press shows
 * the field and hides the ad, and clearing the field back to empty brings the ad back.
 */
package com.velvalin.dialer;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.Vibrator;
import android.util.AttributeSet;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.velvalin.R;
import com.velvalin.util.SettingsManager;

import java.util.HashMap;
import java.util.Map;

public class DtmfPadView extends LinearLayout {

    /**
     * Both are looked up in init; hideAd and showAd keep exactly one of them visible.
     */
    private WebView mAdView;
    private EditText mNumberEdit;
    /**
     * The settings manager is queried on every click, so tone and vibration preferences take
     * effect immediately.
     */
    private SettingsManager mSettingsManager;
    private Vibrator mVibrator;
    private Context mContext;
    private OnDtmfKeyListener mListener;

    /**
     * This constructor is used for XML inflation; it only gathers services, since child views are
     * looked up later in init.
     */
    public DtmfPadView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext=context;
        mSettingsManager = new SettingsManager(context);
        mVibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
    }

    /**
     * When inCall is true, voicemail, backspace and the whole call layout are hidden, and
     * callButtonListener is not attached.
     */
    public void init(boolean inCall, OnClickListener callButtonListener) {
        mNumberEdit = (EditText) findViewById(R.id.dialpad_number_edit);
        mAdView = (WebView) findViewById(R.id.ad_view);
        initButtons();
        initVoicemail(inCall);
        initBackspace(inCall);
        initCallButton(inCall, callButtonListener);
    }
    
    /**
     * Holds at most one listener, and each call replaces the previous one; with null, key presses
     * are not reported.
     */
    public void setOnDtmfKeyListener(OnDtmfKeyListener listener) {
        mListener = listener;
    }

    /**
     * Returns the field's current text, or an empty string when nothing has been typed.
     */
    public String getNumber() {
        return mNumberEdit.getText().toString();
    }

    private void initButtons() {
        // HashMap iteration order is unspecified, which is harmless because each button is wired
        // independently.
        HashMap<Integer, ButtonDescription> buttonsMap = getButtonsMap();
        for (Map.Entry<Integer, ButtonDescription> button : buttonsMap.entrySet()) {
            initButton(button.getKey(), button.getValue());
        }
    }

    private void initButton(Integer id, final ButtonDescription description) {
        // Each id in the map must name a Button in the inflated layout, or the cast fails.
        Button button = (Button) findViewById(id);
        button.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                hideAd();
                // The key is appended before the tone, vibration and listener run, so the listener
                // sees a field that already holds the new character.
                mNumberEdit.append(description.getKey());
                if (mSettingsManager.getAreKeyTonesEnabled()) {
                    playSound(description.getSound());
                }
                if (mSettingsManager.getIsKeyVibrationEnabled()) {
                    mVibrator.vibrate(25);
                }
                if (mListener != null) {
                    mListener.onKey(description.getKey());
                }
            }
        });
    }

    private void initVoicemail(boolean inCall) {
        ImageButton button = (ImageButton) findViewById(R.id.dial_btn_voice);
        if (inCall) {
            button.setVisibility(View.GONE);
        } else {
            button.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View view) {
                    if (mSettingsManager.getIsKeyVibrationEnabled()) {
                        mVibrator.vibrate(25);
                    }
                    // An empty voicemail number shows an error toast; otherwise the number
                    // replaces the field's text and is dialled directly.
                    String number = mSettingsManager.getVoiceNumber();
                    if (number.length() == 0) {
                        Toast.makeText(mContext, R.string.empty_voice_number_error, Toast.LENGTH_LONG).show();
                    } else {
                        mNumberEdit.setText(number);
                        Calling.makeCall(mContext, number);
                    }
                }
            });
        }
    }

    private void initBackspace(boolean inCall) {
        ImageButton button = (ImageButton) findViewById(R.id.dial_btn_c);
        if (inCall) {
            button.setVisibility(View.GONE);
        } else {
            button.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View view) {
                    if (mSettingsManager.getIsKeyVibrationEnabled()) {
                        mVibrator.vibrate(25);
                    }
                    String currentNumber = mNumberEdit.getText().toString();
                    // Pressing on an empty field does nothing. For example, "123" becomes "12",
                    // while "1" becomes "" and the ad is shown again.
                    if (currentNumber.length() != 0) {
                        String newNumber = currentNumber.substring(0, currentNumber.length() - 1);
                        mNumberEdit.setText(newNumber);
                        if (newNumber.length() == 0) {
                            showAd();
                        }
                    }
                }
            });
            // A long press clears the whole field and shows the ad; returning true consumes the
            // press, so the short-click handler does not also fire.
            button.setOnLongClickListener(new OnLongClickListener() {

                @Override
                public boolean onLongClick(View view) {
                    if (mSettingsManager.getIsKeyVibrationEnabled()) {
                        mVibrator.vibrate(25);
                    }
                    mNumberEdit.setText("");
                    showAd();
                    return true;
                }
            });
        }
    }
    
    /**
     * In a call the whole call layout is hidden; otherwise only the button inside it gets the
     * caller's listener.
     */
    private void initCallButton(boolean inCall, OnClickListener listener) {
        LinearLayout layout = (LinearLayout) findViewById(R.id.dialpad_call_layout);
        if (inCall) {
            layout.setVisibility(View.GONE);
        } else {
            ImageButton button = (ImageButton) findViewById(R.id.dialpad_call_button);
            button.setOnClickListener(listener);
        }
    }

    /**
     * Called on every key press, so the field is visible as soon as anything is typed.
     */
    private void hideAd() {
        mAdView.setVisibility(View.GONE);
        mNumberEdit.setVisibility(View.VISIBLE);
    }

    /**
     * Called only when the field becomes empty through backspace or a long-press clear.
     */
    private void showAd() {
        mAdView.setVisibility(View.VISIBLE);
        mNumberEdit.setVisibility(View.GONE);
    }

    private void playSound(int sound) {
        // Each press gets its own player, which releases itself on completion, so rapid presses
        // can overlap without sharing one player.
        MediaPlayer mediaPlayer = MediaPlayer.create(mContext, sound);
        mediaPlayer.start();
        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

            @Override
            public void onCompletion(MediaPlayer mp) {
                mp.release();
            }
        });
    }

    /**
     * Maps each button's view id to its character and tone resource; there are twelve entries:
     * digits 0–9, star and hash.
     */
    private HashMap<Integer, ButtonDescription> getButtonsMap() {
        HashMap<Integer, ButtonDescription> result = new HashMap<Integer, ButtonDescription>();

        result.put(R.id.dial_btn_0, new ButtonDescription("0", R.raw.btn_0));
        result.put(R.id.dial_btn_1, new ButtonDescription("1", R.raw.btn_1));
        result.put(R.id.dial_btn_2, new ButtonDescription("2", R.raw.btn_2));
        result.put(R.id.dial_btn_3, new ButtonDescription("3", R.raw.btn_3));
        result.put(R.id.dial_btn_4, new ButtonDescription("4", R.raw.btn_4));
        result.put(R.id.dial_btn_5, new ButtonDescription("5", R.raw.btn_5));
        result.put(R.id.dial_btn_6, new ButtonDescription("6", R.raw.btn_6));
        result.put(R.id.dial_btn_7, new ButtonDescription("7", R.raw.btn_7));
        result.put(R.id.dial_btn_8, new ButtonDescription("8", R.raw.btn_8));
        result.put(R.id.dial_btn_9, new ButtonDescription("9", R.raw.btn_9));
        result.put(R.id.dial_btn_ast, new ButtonDescription("*", R.raw.btn_ast));
        result.put(R.id.dial_btn_hash, new ButtonDescription("#", R.raw.btn_hash));

        return result;
    }

    /**
     * An immutable pair of the character a button types and the raw sound resource it plays.
     */
    private class ButtonDescription {

        private final String mKey;
        private final int mSound;

        public int getSound() {
            return mSound;
        }

        public String getKey() {
            return mKey;
        }

        public ButtonDescription(String key, int sound) {
            mKey = key;
            mSound = sound;
        }
    }
    
    /**
     * Receives the single-character string ("0"–"9", "*" or "#") of each pressed key.
     */
    public interface OnDtmfKeyListener {
        public void onKey(String key);
    }
}
