package com.velvalin.util;

import android.content.Context;
import android.widget.TextView;
import android.widget.Toast;

import com.velvalin.R;

/**
 * Keeps the last SIP registration state and the views that show it.
 */
public class RegstateHelper {
	/** SIP status of a successful registration. */
	public static final int REGISTERED = 200;

	public static TextView mServerStatusView;
	public static TextView mAccStateView;

	private static int sLastState = -1;

	/** Stores the state; true when it means registered. */
	public static boolean isOk(int state) {
		sLastState = state;
		return state == REGISTERED;
	}

	public static boolean getIsRegistered() {
		return sLastState == REGISTERED;
	}

	/** Toast naming the failed registration's state. */
	public static void showErrorMessage(Context context, int state) {
		int message = state == 401 || state == 403 ? R.string.regstate_error_auth
				: R.string.regstate_error;
		Toast.makeText(context, context.getString(message, state), Toast.LENGTH_LONG).show();
	}

	/** Toast telling that nothing can be done while not registered. */
	public static void showErrorToast(Context context) {
		Toast.makeText(context, R.string.regstate_error_toast, Toast.LENGTH_LONG).show();
	}
}
