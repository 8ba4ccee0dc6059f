/*
 * Collects a username and password, checks them with AuthenticationHelper.receiveCredentials, and
 * finishes with CODE_OK on success. The caller picks the mode through EXTRA_MODE. MODE_SET is the
 * default and closes the screen with CODE_CANCEL on resume once credentials are already stored.
 * MODE_CHANGE makes a cancel button visible. Back and call keys are swallowed, so the screen can
 * be left only through login, cancel, or that automatic close. Four text views are turned into
 * tappable web links.
 */
package com.velvalin.dialer;

import android.app.Activity;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.velvalin.R;
import com.velvalin.util.AuthenticationHelper;
import com.velvalin.util.SettingsManager;

public class LoginInput extends Activity {

    private EditText mUsernameEdit;
    private EditText mPasswordEdit;
    private Button mLoginButton;
    private Button mCancelButton;
    private TextView mLinkForgotUsername;
    private TextView mLinkForgotPassword;
    private TextView mLinkRegister;
    private TextView mLinkWebPortal;
    /**
     * Read once in onCreate from the launching intent and not changed afterwards.
     */
    private int mMode;

    private SettingsManager mSettingsManager;

    public static final String EXTRA_MODE = "EXTRA_MODE";

    public static final int MODE_SET = 0;
    public static final int MODE_CHANGE = 1;

    /**
     * These custom codes are handed to setResult, so callers must compare against them rather than
     * the Activity RESULT_ constants.
     */
    public static final int CODE_OK = 0;
    public static final int CODE_CANCEL = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.login_input);

        // An intent without the extra is treated as MODE_SET.
        mMode = getIntent().getIntExtra(EXTRA_MODE, MODE_SET);

        mSettingsManager = new SettingsManager(this);
        initViews();
        initButtons();
        initLinks();

        if (mMode == MODE_CHANGE) {
            mCancelButton.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, not only the first; if credentials were stored elsewhere in the
        // meantime, a MODE_SET screen closes itself with CODE_CANCEL.
        if (mMode == MODE_SET && mSettingsManager.getCredentialsSet()) {
            quit(CODE_CANCEL);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Returning true consumes back and call, so neither leaves the screen; other keys get the
        // default handling.
        switch (keyCode) {
        case KeyEvent.KEYCODE_BACK:
        case KeyEvent.KEYCODE_CALL:
            return true;
        default:
            return super.onKeyDown(keyCode, event);
        }
    }

    private void initViews() {
        mUsernameEdit = (EditText) findViewById(R.id.login_input_username);
        mPasswordEdit = (EditText) findViewById(R.id.login_input_password);
        mLoginButton = (Button) findViewById(R.id.login_input_button);
        mCancelButton = (Button) findViewById(R.id.login_input_button_cancel);
        mLinkForgotPassword = (TextView) findViewById(R.id.link_forgot_password);
        mLinkForgotUsername = (TextView) findViewById(R.id.link_forgot_username);
        mLinkRegister = (TextView) findViewById(R.id.link_register);
        mLinkWebPortal = (TextView) findViewById(R.id.link_web_portal);
    }

    private void initButtons() {
        mLoginButton.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                // Both fields are trimmed, and if either is empty the click is ignored without any
                // message.
                String username = mUsernameEdit.getText().toString().trim();
                String password = mPasswordEdit.getText().toString().trim();
                if (username.equals("") || password.equals("")) {
                    return;
                }
                AuthenticationHelper authenticationHelper = new AuthenticationHelper(LoginInput.this, username, password);
                // Only a true result from receiveCredentials finishes the screen; false shows a
                // short toast and leaves the fields as they are.
                if (authenticationHelper.receiveCredentials()) {
                    quit(CODE_OK);
                } else {
                    Toast.makeText(LoginInput.this, R.string.login_input_error, Toast.LENGTH_SHORT).show();
                }
            }
        });
        
        mCancelButton.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                quit(CODE_CANCEL);
            }
        });
    }
    
    private void initLinks() {
        initLink(mLinkForgotPassword, "Forgot your password?", "https://m.dialer.example/forgotpassword");
        initLink(mLinkForgotUsername, "Forgot your username?", "https://m.dialer.example/forgotusername");
        initLink(mLinkRegister, "Create an Account", "https://m.dialer.example/register");
        initLink(mLinkWebPortal, "Web Portal", "https://m.dialer.example");
    }
    
    private void initLink(TextView view, String name, String href) {
        // Wraps the name in an anchor pointing at href; LinkMovementMethod makes a tap on the text
        // follow that link.
        Spanned text = Html.fromHtml("<a href='"+href+"'>"+name+"</a>");
        view.setText(text);
        view.setMovementMethod(LinkMovementMethod.getInstance());
    }

    private void quit(int code) {
        // The result is set before finish so that the launching activity receives it.
        setResult(code);
        finish();
    }
}
