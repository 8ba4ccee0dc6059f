package com.velvalin.dialer;

import android.app.TabActivity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TabHost;
import android.widget.TextView;

import com.velvalin.R;
import com.velvalin.dialer.calllog.CallLogView;
import com.velvalin.dialer.sms.controller.IncomingMessageService;
import com.velvalin.dialer.sms.model.Message;
import com.velvalin.dialer.sms.utils.SiplinkSmsParser;
import com.velvalin.persistence.AndroidContentHelper;
import com.velvalin.persistence.DatabaseHelper;
import com.velvalin.service.IPJSIPService;
import com.velvalin.util.MessageUtils;
import com.velvalin.util.RegstateHelper;
import com.velvalin.util.SettingsManager;
import com.velvalin.util.SiplinkCommand;

import java.io.IOException;
import java.util.List;

/**
 * Tab host for the dialpad, contacts, call log and more tabs. Above the tabs it shows either the
 * registration state and account balance, or a one-off special info text set through
 * setSpecialInfo(int).
 */
public class Main extends TabActivity {
	private static final String TAG = "Main";

	private static final String TAB_DIALPAD = "TAB_DIALPAD";
	private static final String TAB_CONTACTS = "TAB_CONTACTS";
	private static final String TAB_CALL_LOGS = "TAB_CALL_LOGS";
	private static final String TAB_MORE = "TAB_MORE";

	public static TabHost mTabHost;

	private TextView mSpecialInfo;
	/**
	 * If special info is set (by calling
	 * Main::setSpecialInfo(int text)), the string resource which was set is
	 * shown on the field instead of regstate
	 */
	private static Integer sSpecialInfo = null;
	private LinearLayout mRegstateLayout;

	private IPJSIPService mService;
	private Handler mUpdateHandler;

	/**
	 * Used to fetch IPJSIPService.
	 */
	private ServiceConnection mConn = new ServiceConnection() {

		@Override
		public void onServiceDisconnected(ComponentName name) {
			mService = null;
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			mService = IPJSIPService.Stub.asInterface(service);
		}
	};

	/**
	 * Receives notifications from application about state of SipService.
	 */
	private BroadcastReceiver mRegstateReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Any state that RegstateHelper.isOk rejects does three things: it schedules a retry,
			// shows the error for that state and sets the field to "not registered".
			int state = intent.getExtras().getInt("EXTRA_REGSTATE");
			if (!RegstateHelper.isOk(state)) {
				scheduleRegister();
				RegstateHelper.showErrorMessage(context, state);
				updateServerStateField(1);
			} else {
				updateServerStateField(0);
			}
		}

		/**
		 * schedule a re-register after 30 seconds, if still not registered.
		 */
		private void scheduleRegister() {
			// The wait runs on its own thread so the broadcast callback returns at once. Each
			// failing broadcast starts another such thread.
			Thread registerThread = new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						Thread.sleep(30000);
						// Registration is read again after the 30000 ms sleep, so no retry is sent
						// if registering succeeded meanwhile. mService is null while the service
						// is unbound.
						if (!RegstateHelper.getIsRegistered()
								&& mService != null) {
							mService.register();
						}
					} catch (InterruptedException e) {
						// An interrupted sleep drops this retry entirely.
						Log.w(TAG, "Thread interrupted during sleep.");
					} catch (RemoteException e) {
						Log.e(TAG, "Cannot register account: remote exception");
					}
				}
			});
			registerThread.start();
		}
	};

	/**
	 * Receives SiplinkCommand from service.
	 */
	private BroadcastReceiver mSiplinkCommandReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String commands = intent
					.getStringExtra("EXTRA_COMMAND");
			SiplinkCommand smsCommand = SiplinkCommand.parse(commands,
					SiplinkCommand.SiplinkCommandType.SMS);
			if (smsCommand != null) {
				sendSmsNotification(context, smsCommand);
			}
			SiplinkCommand accountState = SiplinkCommand.parse(commands,
					SiplinkCommand.SiplinkCommandType.ACCOUNT_STATE);
			if (accountState != null) {
				updateAccountStateField(accountState.getInfo());
			}
		}

		private void sendSmsNotification(Context context,
				SiplinkCommand smsCommand) {
			try {
				// Each parsed message becomes its own incoming-SMS broadcast, with the send time
				// as epoch milliseconds. An IOException drops the whole batch.
				List<Message> list = SiplinkSmsParser.parseXML(smsCommand
						.getInfo());
				for (Message msg : list) {
					Intent intent = new Intent(
							IncomingMessageService.ACTION_INCOMING_SMS);
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					intent.putExtra("EXTRA_FROM_NUMBER",
							msg.getAddress());
					intent.putExtra("EXTRA_MESSAGE", msg.getBody());
					intent.putExtra("EXTRA_DATE", msg
							.getMsgTimeSent().getTime());
					context.sendBroadcast(intent);
				}
			} catch (IOException e) {
				Log.e(TAG, "Cannot parse sms from SiplinkCommand: IOException");
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// When a call is running, the splash screen is skipped so it does not cover the call.
		if (!Calling.isRunning()) {
			showSplashScreen();
		}

		SettingsManager settingsManager = new SettingsManager(this);
		// LoginInput opens in MODE_SET. Whatever it returns, onActivityResult then asks the
		// service to register.
		if (!settingsManager.getCredentialsSet()) {
			Intent intent = new Intent(this, LoginInput.class);
			intent.putExtra(LoginInput.EXTRA_MODE, LoginInput.MODE_SET);
			startActivityForResult(intent, 0);
		}

		// The service is started, not only bound, so unbindService in onDestroy does not stop it.
		startService(new Intent(IPJSIPService.class.getName()));
		startService(new Intent(this, IncomingMessageService.class));
		// The helpers get the application context, so they do not hold on to this activity.
		DatabaseHelper.init(getApplicationContext());
		AndroidContentHelper.init(getApplicationContext());

		/* Register regstate receiver */
		registerReceiver(mRegstateReceiver, new IntentFilter(
				"com.velvalin.REGSTATE_CHANGED"));
		registerReceiver(mSiplinkCommandReceiver, new IntentFilter(
				"com.velvalin.SIPLINK_COMMAND"));
		/* Bind to SipService */
		bindService(new Intent(IPJSIPService.class.getName()), mConn,
				Context.BIND_AUTO_CREATE);
		checkSms();

		// The layout must be set before initTabs and initViews, which look up views in it.
		setContentView(R.layout.main);
		initTabs();
		initViews();
		// Created on the main thread, so the balance result posted to it is applied on the UI
		// thread. onResume always runs after this, so it is set before updateAccountState uses it.
		mUpdateHandler = new Handler();
	}

	/**
	 * Initializes views showing regstate and special info.
	 */
	private void initViews() {
		mRegstateLayout = (LinearLayout) findViewById(R.id.regstate_layout);
		mSpecialInfo = (TextView) findViewById(R.id.special_info_view);
	}

	/**
	 * Every 3500 ms until the binding has delivered mService, then asks the service once to check
	 * messages.
	 */
	private void checkSms() {
		try {
			if (mService != null) {
				mService.checkSms();
			} else {
				new Handler().postDelayed(new Runnable() {

					@Override
					public void run() {
						checkSms();
					}
				}, 3500);

			}
		} catch (RemoteException e) {
			Log.e(TAG, "Cannot check sms: remote exception");
		}
	}

	@Override
	protected void onDestroy() {
		// Undoes the receiver registration and the binding made in onCreate.
		unregisterReceiver(mRegstateReceiver);
		unregisterReceiver(mSiplinkCommandReceiver);
		unbindService(mConn);
		super.onDestroy();
	}

	@Override
	protected void onResume() {
		super.onResume();
		/* Set regstate field */
		if (!RegstateHelper.getIsRegistered()) {
			updateServerStateField(1);
			try {
				if (mService != null) {
					mService.register();
				}
			} catch (RemoteException e) {
				Log.e(TAG, "Cannot register account: remote exception");
			}
		} else {
			updateServerStateField(0);
		}

		// Special info is shown once and then cleared, so later resumes show the registration
		// state again. onStop hides it.
		if (sSpecialInfo != null) {
			showSpecialInfo();
			sSpecialInfo = null;
		}

		updateAccountState();
	}

	@Override
	protected void onStop() {
		super.onStop();
		hideSpecialInfo();
	}

	/**
	 * Any result, including a cancelled login, triggers a register attempt.
	 */
	@Override
	protected void onActivityResult(final int requestCode,
			final int resultCode, final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		try {
			if (mService != null) {
				mService.register();
			}
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}

	private void showSplashScreen() {
		Intent intent = new Intent(this, SplashScreen.class);
		startActivity(intent);
	}

	/**
	 * Initialize all tabs
	 */
	private void initTabs() {
		mTabHost = getTabHost();
		addTab(TAB_DIALPAD, R.string.dialpad_tab_label,
				R.drawable.tab_dialpad, new Intent(Main.this, Dialpad.class));
		addTab(TAB_CONTACTS, R.string.contacts_tab_label,
				R.drawable.tab_contacts, new Intent(Main.this, Contacts.class));
		addTab(TAB_CALL_LOGS, R.string.calls_tab_label, R.drawable.tab_calls,
				new Intent(Main.this, CallLogView.class));
		addTab(TAB_MORE, R.string.more_tab_label, R.drawable.tab_more,
				new Intent(Main.this, MoreView.class));
		mTabHost.setCurrentTab(0);
	}

	/**
	 * Create a tab and add it to TabWidget
	 * 
	 * @param labelId
	 *            : Id of string for tab's label
	 * @param drawableId
	 *            : Drawable for tab's icon
	 * @param intent
	 *            : Content of this tab
	 */
	private void addTab(String tag, int labelId, int drawableId, Intent intent) {
		TabHost.TabSpec tabSpec = mTabHost.newTabSpec(tag);
		tabSpec.setIndicator(getString(labelId), getResources().getDrawable(
				drawableId));
		tabSpec.setContent(intent);
		mTabHost.addTab(tabSpec);
	}

	/** Loads the account balance in background and shows it in its TextView */
	private void updateAccountState() {
		// getBalance runs off the UI thread. A null or empty balance leaves the field as it was.
		Thread accountBalanceThread = new Thread(new Runnable() {
			@Override
			public void run() {
				SettingsManager settingsManager = new SettingsManager(Main.this);
				final String accountBalance = settingsManager.getBalance();

				if (!MessageUtils.isNullOrEmpty(accountBalance)) {
					mUpdateHandler.post(new Runnable() {
						@Override
						public void run() {
							updateAccountStateField(accountBalance);
						}
					});
				}
			}
		});
		accountBalanceThread.start();
	}

	/**
	 * Update account state field in main view, show current account balance on
	 * this field.
	 * 
	 * @param accountState
	 */
	private void updateAccountStateField(String accountState) {
		// The view is stored in RegstateHelper on every update. "unknown" leaves the previous text
		// in place.
		RegstateHelper.mAccStateView = (TextView) findViewById(R.id.account_state);
		if (accountState.equals("unknown"))
			return;

		String fullAccStateStr = getString(R.string.account_state_message)
				+ accountState;
		RegstateHelper.mAccStateView.setText(fullAccStateStr);
	}

	/**
	 * Update server state field in main view, show current account registration
	 * state on this field. Registration state can be Registered and Not
	 * Registered.
	 * 
	 * @param serverState
	 *            : Current state of server: code = 0 : Registered, code =
	 *            others : Not registered
	 */
	private void updateServerStateField(int serverState) {
		// 0 means registered. Every other code, including the 1 used by the callers, means not
		// registered.
		RegstateHelper.mServerStatusView = (TextView) findViewById(R.id.server_state);

		String serverStateStr;
		switch (serverState) {
		case 0:
			serverStateStr = getResources().getString(
					R.string.account_registered);
			break;
		default:
			serverStateStr = getResources().getString(
					R.string.account_not_registered);
			break;
		}
		RegstateHelper.mServerStatusView.setText(serverStateStr);
	}

	/**
	 * Shows textfield with extra information instead of fields showing
	 * regstate.
	 */
	private void showSpecialInfo() {
		mRegstateLayout.setVisibility(View.GONE);
		mSpecialInfo.setVisibility(View.VISIBLE);
		// sSpecialInfo is unboxed to a string resource id, so it must be non-null here; the only
		// caller checks that.
		mSpecialInfo.setText(sSpecialInfo);
	}

	/**
	 * Hides field showing extra information and shows regstate again.
	 */
	private void hideSpecialInfo() {
		mSpecialInfo.setVisibility(View.GONE);
		mRegstateLayout.setVisibility(View.VISIBLE);
	}

	/**
	 * Set extra string for displaying instead of regstate. The string will be
	 * shown next time activity is resumed.
	 * 
	 * @param text
	 *            : string resource to be displayed
	 */
	public static void setSpecialInfo(int text) {
		// Static so it can be set before this activity is resumed. The value is consumed by the
		// next onResume.
		sSpecialInfo = text;
	}

	@Override
	/** Back brings a running call to front, otherwise moves the app to background */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back never finishes this activity. It reorders an existing call screen to the front, or
		// moves the whole task to the background.
		boolean handled = true;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (Calling.isRunning()) {
				Intent intent = new Intent(this, Calling.class)
						.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				startActivity(intent);
			} else {
				moveTaskToBack(true);
			}
		} else {
			handled = super.onKeyDown(keyCode, event);
		}
		return handled;
	}
}
