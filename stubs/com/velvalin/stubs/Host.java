/*
 * Host set-up for runs and tests under Robolectric, standing in for the Android device: binds the
 * SIP service stand-in for the IPJSIPService action, starts the web services stand-in, gives
 * MediaPlayer media info, and clears the app's state of an earlier test in the same JVM.
 */
package com.velvalin.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;

import com.velvalin.dialer.Calling;
import com.velvalin.dialer.callstate.Callstate;
import com.velvalin.persistence.ContactsRepository;
import com.velvalin.persistence.DatabaseHelper;
import com.velvalin.service.IPJSIPService;
import com.velvalin.util.RegstateHelper;
import com.velvalin.util.SettingsManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

public class Host {
	public static SipStandIn sip;

	public static void install() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		sip = new SipStandIn(app);
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
				new Intent(IPJSIPService.class.getName()),
				new ComponentName("com.velvalin.service", "SipService"), sip);
		WebServices.start();
		ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(500, 0));
		clearSingletons(DatabaseHelper.class);
		clearSingletons(ContactsRepository.class);
		RegstateHelper.isOk(-1);
		Callstate.is_confirmed = false;
		ReflectionHelpers.setStaticField(Calling.class, "sIsRunning", false);
		DatabaseHelper.init(app);
	}

	/** Stores the stand-in's account alice / secret, as a login does. */
	public static void login() {
		new SettingsManager(RuntimeEnvironment.getApplication()).setCredentials("alice", "secret");
	}

	/** Drops a class's static instances of itself, so the next use makes a new one. */
	private static void clearSingletons(Class<?> type) throws IllegalAccessException {
		for (Field field : type.getDeclaredFields()) {
			if (Modifier.isStatic(field.getModifiers()) && field.getType() == type) {
				field.setAccessible(true);
				field.set(null, null);
			}
		}
	}
}
