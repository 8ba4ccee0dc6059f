package com.velvalin.dialer;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.velvalin.util.SettingsManager;

public class Launcher extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // constructed only for the side effects of its constructor
        new SettingsManager(this);

        // Forwards straight to Main and finishes, so this activity is not left on the back stack.
        startActivity(new Intent(this, Main.class));
        finish();
    }
}
