package com.velvalin.dialer;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.velvalin.util.SettingsManager;

public class Launcher extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SettingsManager settingsManager = new SettingsManager(this);

        // Forwards to SerialInput until the app is activated, else straight to Main, and finishes,
        // so this activity is not left on the back stack.
        startActivity(new Intent(this, settingsManager.getIsActivated() ? Main.class : SerialInput.class));
        finish();
    }
}
