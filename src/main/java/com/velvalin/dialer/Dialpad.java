/*
 * Hosts the dial pad screen. It sets up a DtmfPadView in dialing mode and routes both its call
 * button and the hardware call key to call(), which hands the typed number to Calling.makeCall.
 * The screen also shows a web banner that is reloaded every ten seconds while the activity is in
 * the foreground, and an options menu for exit, re-login and settings. mRefreshHandler must exist
 * before initViews runs, because loadAd starts the reload loop on it at once. mIsActive, set by
 * onResume and cleared by onPause, is what stops that loop.
 */
package com.velvalin.dialer;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;

import com.velvalin.R;
import com.velvalin.dialer.sms.controller.IncomingMessageService;
import com.velvalin.service.IPJSIPService;
import com.velvalin.util.SettingsManager;

public class Dialpad extends Activity {

    /**
     * The pad supplies the number that call() dials.
     */
    private DtmfPadView mDtmfPadView;
    private Handler mRefreshHandler;
    private WebView mAdView;
    private EditText mNumberEdit;
    /**
     * True between onResume and onPause; each scheduled refresh checks it and stops rescheduling
     * once it is false.
     */
    private boolean mIsActive;
    
    /**
     * Consecutive ids starting at Menu.FIRST; onOptionsItemSelected switches on them, so they must
     * stay distinct.
     */
    private static final int MENU_EXIT_ID = Menu.FIRST;
    private static final int MENU_LOGIN_ID = Menu.FIRST + 1;
    private static final int MENU_SETTINGS_ID = Menu.FIRST + 2;

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is reported as not consumed and super is skipped, so this activity does not run the
        // default back handling itself.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            return false;
        }
        // handleSpecialKey consumes only KEYCODE_CALL; every other key falls through to super.
        if (handleSpecialKey(keyCode)) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dtmf_pad);
        // Created before initViews, because loadAd calls refreshAd, which posts onto this handler
        // straight away.
        mRefreshHandler = new Handler();
        mDtmfPadView = (DtmfPadView) findViewById(R.id.dtmf_pad);
        // Passing false keeps the voicemail, backspace and call controls visible; this listener
        // becomes the call button's click handler.
        mDtmfPadView.init(false, new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                vibrateIfEnabled(v);
                call();
            }

            // Settings are read again on every click, so a changed vibration preference applies
            // without recreating the screen; the buzz lasts 25 ms.
            private void vibrateIfEnabled(View v) {
                SettingsManager settingsManager = new SettingsManager(v.getContext());
                Vibrator vibrator = (Vibrator) v.getContext().getSystemService(Context.VIBRATOR_SERVICE);
                if (settingsManager.getIsKeyVibrationEnabled()) {
                    vibrator.vibrate(25);
                }
            }
        });
        initViews();
    }

    @Override
    protected void onResume() {
        super.onResume();
        mIsActive = true;
        // Restarts the reload loop, which ends after onPause; onCreate has already started one run
        // through loadAd.
        refreshAd();
    }

    @Override
    protected void onPause() {
        super.onPause();
        mIsActive = false;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The superclass result is kept and returned, and the three items are appended after
        // whatever it added.
        boolean result = super.onCreateOptionsMenu(menu);

        menu.add(0, MENU_EXIT_ID, 0, R.string.menu_exit).setIcon(android.R.drawable.ic_menu_close_clear_cancel);
        menu.add(0, MENU_LOGIN_ID, 0, R.string.menu_login)
                .setIcon(android.R.drawable.ic_menu_edit);
        menu.add(0, MENU_SETTINGS_ID, 0, R.string.settings_title)
                .setIcon(android.R.drawable.ic_menu_preferences);
        return result;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;

        switch (item.getItemId()) {
        case MENU_EXIT_ID:
            exit();
            break;
        case MENU_LOGIN_ID:
            // LoginInput in MODE_CHANGE shows its cancel button and finishes with CODE_OK or
            // CODE_CANCEL; this class does not read that result.
            Intent intent = new Intent(this, LoginInput.class);
            intent.putExtra(LoginInput.EXTRA_MODE, LoginInput.MODE_CHANGE);
            startActivityForResult(intent, 0);
            break;
        case MENU_SETTINGS_ID:
            startActivity(new Intent(this, Settings.class));
            break;
        // Ids not listed above go to the superclass, which decides the return value.
        default:
            result = super.onOptionsItemSelected(item);
        }

        return result;
    }

    private void initViews() {
        mNumberEdit = (EditText) findViewById(R.id.dialpad_number_edit);
        mAdView = (WebView) findViewById(R.id.ad_view);
        loadAd();
    }

    private void loadAd() {
        // The page is loaded once here; every later refresh calls reload on the same view.
        mAdView.loadUrl("http://www.dialer.example/ads/smartphone/banner_ad_low_res.php");
        mAdView.setHorizontalScrollBarEnabled(false);
        mAdView.setVerticalScrollBarEnabled(false);
        refreshAd();
    }

    private void refreshAd() {
        mAdView.reload();
        // Reloads now and reschedules itself 10000 ms (10 s) later, but only while mIsActive;
        // after onPause the pending callback runs once and the chain ends.
        mRefreshHandler.postDelayed(new Runnable() {

            @Override
            public void run() {
                if (mIsActive) {
                    refreshAd();
                }
            }
        }, 10000L);
    }

    private boolean handleSpecialKey(int keyCode) {
        boolean result = false;
        if (keyCode == KeyEvent.KEYCODE_CALL) {
            call();
            result = true;
        }
        return result;
    }

    private void call() {
        // Whatever text is in the pad's field, possibly empty, is passed unchanged to
        // Calling.makeCall.
        String number = mDtmfPadView.getNumber();
        Calling.makeCall(this, number);
    }

    private void exit() {
        // Finishes the parent activity, then this one, then stops both services; each service is
        // addressed by an intent whose action string is that service's class name.
        getParent().finish();
        finish();
        stopService(new Intent(IPJSIPService.class.getName()));
        stopService(new Intent(IncomingMessageService.class.getName()));
    }
}
