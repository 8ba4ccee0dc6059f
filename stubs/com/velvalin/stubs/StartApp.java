/*
 * The start: runs the app from its Launcher under Robolectric, with the stand-ins of stubs/ wired in
 * (Host), and plays the steps given in -Dsteps as a user would, printing after each one the screen
 * shown, its visible texts, a new toast and what reached the SIP service stand-in. It stands in for
 * the device's activity manager: started activities are launched on a stack (one of a singleTask
 * class, or started with FLAG_ACTIVITY_REORDER_TO_FRONT, brings its running instance to the top),
 * finished ones are dropped and their results handed back; the app's started services are created. Not a test: run it with -Dtest=StartApp (see README).
 */
package com.velvalin.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.app.TabActivity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.velvalin.dialer.Launcher;
import com.velvalin.dialer.Main;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class StartApp {
	private final Application app = RuntimeEnvironment.getApplication();
	private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
	private final Map<Activity, Activity> parents = new HashMap<>();
	private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
	private Toast lastToast;
	private int sipSeen;

	@Test
	public void run() throws Exception {
		Host.install();
		String first = System.getProperty("start", "launcher");
		if (first.equals("main")) {
			// a try behind the licence gate, as the tests begin
			launch(new Intent(app, Main.class), null);
		} else {
			launch(new Intent(app, Launcher.class), null);
		}
		settle(0);
		show();
		for (String step : System.getProperty("steps", "").split(";")) {
			if (!step.isBlank()) {
				System.out.println("> " + step.trim());
				try {
					settle(perform(step.trim().split(" ", 3)));
				} catch (RuntimeException e) {
					System.out.println("  (step not possible here: " + e + ")");
				}
				show();
			}
		}
	}

	/** Plays one step; the time in ms to let pass after it. */
	private long perform(String[] s) throws Exception {
		Activity top = top();
		Activity target = top instanceof ActivityGroup ? ((ActivityGroup) top).getCurrentActivity() : top;
		ListView list;
		switch (s[0]) {
		case "type":
			((EditText) view(s[1])).setText(s.length > 2 ? s[2] : "");
			break;
		case "click":
			view(s[1]).performClick();
			break;
		case "longclick":
			view(s[1]).performLongClick();
			break;
		case "item":
			list = findList(dialog() == null ? target.getWindow().getDecorView() : root());
			shadowOf(list).performItemClick(Integer.parseInt(s[1]));
			break;
		case "longitem":
			// a long press on a row: its long-click listener or its context menu
			list = findList(target.getWindow().getDecorView());
			list.showContextMenuForChild(list.getChildAt(Integer.parseInt(s[1]) - list.getFirstVisiblePosition()));
			break;
		case "key":
			// a press and a release, to the dialog, else to the tab's activity and then its host
			int code = KeyEvent.keyCodeFromString("KEYCODE_" + s[1]);
			// Keys go straight to these callbacks, while a device first offers them to the
			// window's focused view, so a view's key listener is not called here.
			KeyEvent.Callback[] chain = dialog() != null ? new KeyEvent.Callback[] { dialog() }
					: new KeyEvent.Callback[] { target, top };
			KeyEvent down = new KeyEvent(KeyEvent.ACTION_DOWN, code);
			for (int i = 0; i < chain.length && !chain[i].onKeyDown(code, down); i++) {
			}
			KeyEvent up = KeyEvent.changeFlags(new KeyEvent(KeyEvent.ACTION_UP, code),
					(down.getFlags() & KeyEvent.FLAG_START_TRACKING) != 0 ? KeyEvent.FLAG_TRACKING : 0);
			for (int i = 0; i < chain.length && !chain[i].onKeyUp(code, up); i++) {
			}
			break;
		case "menu":
			String title = s.length > 2 ? s[1] + " " + s[2] : s[1];
			if (!menu(target, title) && !menu(top, title)) {
				System.out.println("  (no menu item " + title + ")");
			}
			break;
		case "tab":
			((TabActivity) top).getTabHost().setCurrentTabByTag(s[1]);
			break;
		case "pref":
			android.preference.PreferenceManager.getDefaultSharedPreferences(app).edit()
					.putString(s[1], s.length > 2 ? s[2] : "").commit();
			break;
		case "ring":
			System.out.println("  call id " + Host.sip.ringIn(s[1] + (s.length > 2 ? " " + s[2] : "")));
			break;
		case "answer":
			Host.sip.answer(Integer.parseInt(s[1]));
			break;
		case "hangup":
			Host.sip.hangUp(Integer.parseInt(s[1]));
			break;
		case "queue":
			Host.sip.queueCommand(s.length > 2 ? s[1] + " " + s[2] : s[1]);
			break;
		case "tunnel":
			Host.sip.tunnel = s[1].equals("on");
			break;
		case "wait":
			return Long.parseLong(s[1]);
		default:
			System.out.println("  (unknown step)");
		}
		return 0;
	}

	private boolean menu(Activity activity, String title) {
		// Items come from a fresh onCreateOptionsMenu alone, while a device also runs
		// onPrepareOptionsMenu, so items hidden or disabled there are still found and selected
		// here.
		RoboMenu menu = new RoboMenu(activity);
		activity.onCreateOptionsMenu(menu);
		for (int i = 0; i < menu.size(); i++) {
			MenuItem item = menu.getItem(i);
			if (title.contentEquals(item.getTitle())) {
				return activity.onOptionsItemSelected(item) || true;
			}
		}
		return false;
	}

	/** Lets background work and the given time pass, launching and dropping activities. */
	private void settle(long millis) throws InterruptedException {
		for (int round = 0; round < 8; round++) {
			Thread.sleep(round == 0 ? 50 : 150);
			ShadowLooper.idleMainLooper(round == 0 ? millis : 0, java.util.concurrent.TimeUnit.MILLISECONDS);
			List<Intent> started = new ArrayList<>();
			for (Intent next; (next = shadowOf(app).getNextStartedActivity()) != null;) {
				started.add(0, next);
			}
			Activity parent = stack.isEmpty() ? null : top();
			for (Intent intent : started) {
				// An implicit intent is never resolved, so it counts as leaving the app even where
				// one of the app's own activities would match it on a device.
				if (intent.getComponent() == null) {
					System.out.println("  (leaves the app: " + intent + ")");
				} else {
					launch(intent, parent);
				}
			}
			dropFinished();
			runServices();
		}
	}

	/** Creates the app's services that were started, and destroys those stopped. */
	@SuppressWarnings("unchecked")
	private void runServices() {
		for (Intent next; (next = shadowOf(app).getNextStartedService()) != null;) {
			String name = next.getComponent() == null ? null : next.getComponent().getClassName();
			if (name != null && !services.containsKey(name)) {
				try {
					// Only onCreate runs here, while a device also calls onStartCommand with the
					// intent on every start; a new start of a service already in services is
					// ignored.
					services.put(name, Robolectric.buildService(
							(Class<? extends Service>) Class.forName(name), next).create());
				} catch (ClassNotFoundException e) {
				}
			}
		}
		for (Intent next; (next = shadowOf(app).getNextStoppedService()) != null;) {
			ServiceController<? extends Service> service = services.remove(
					next.getComponent() == null ? next.getAction() : next.getComponent().getClassName());
			if (service != null) {
				service.destroy();
			}
		}
	}

	@SuppressWarnings("unchecked")
	private void launch(Intent intent, Activity parent) throws InterruptedException {
		try {
			Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(
					intent.getComponent().getClassName());
			if (!stack.isEmpty()) {
				// The covered activity only gets pause here, while a device would also stop it
				// once the new one is shown.
				stack.get(stack.size() - 1).pause();
			}
			// an instance on the stack comes to the top and gets the intent, as a device does
			if ((intent.getFlags() & Intent.FLAG_ACTIVITY_REORDER_TO_FRONT) != 0 || app.getPackageManager()
					.getActivityInfo(intent.getComponent(), 0).launchMode == ActivityInfo.LAUNCH_SINGLE_TASK) {
				// For a singleTask class the running instance only moves up, while a device would
				// also finish the activities above it, which stay on this stack.
				for (ActivityController<? extends Activity> running : stack) {
					if (running.get().getClass() == type && !running.get().isFinishing()) {
						stack.remove(running);
						stack.add(running);
						running.newIntent(intent).resume();
						return;
					}
				}
			}
			ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent);
			stack.add(controller);
			parents.put(controller.get(), parent);
			controller.setup();
		} catch (ClassNotFoundException | PackageManager.NameNotFoundException e) {
			System.out.println("  (not an activity of the app: " + intent + ")");
		}
	}

	private void dropFinished() {
		for (int i = stack.size() - 1; i >= 0; i--) {
			ActivityController<? extends Activity> controller = stack.get(i);
			Activity activity = controller.get();
			if (activity.isFinishing()) {
				boolean wasTop = i == stack.size() - 1;
				stack.remove(i);
				// The finished activity is stopped and destroyed before the one below resumes,
				// while a device resumes the one below first.
				controller.pause().stop().destroy();
				Activity parent = parents.remove(activity);
				// The result goes to whichever activity was on top when settle picked up the
				// start, where a device gives it to the activity that asked for it.
				if (parent != null && !parent.isFinishing() && requestCode(activity.getIntent()) >= 0) {
					shadowOf(parent).receiveResult(activity.getIntent(),
							shadowOf(activity).getResultCode(), shadowOf(activity).getResultIntent());
				}
				if (wasTop && !stack.isEmpty()) {
					stack.get(stack.size() - 1).resume();
				}
			}
		}
	}

	/** The request code the intent was started with, -1 when not for a result. */
	private static int requestCode(Intent intent) {
		try {
			Object target = ReflectionHelpers.callInstanceMethod(
					Shadow.extract(ShadowInstrumentation.getInstrumentation()),
					"getTargetAndRequestCodeForIntent", ClassParameter.from(Intent.class, intent));
			return ReflectionHelpers.getField(target, "requestCode");
		} catch (RuntimeException notStartedByTheApp) {
			return -1;
		}
	}

	private Activity top() {
		return stack.get(stack.size() - 1).get();
	}

	private Dialog dialog() {
		Dialog dialog = ShadowDialog.getLatestDialog();
		return dialog != null && dialog.isShowing() ? dialog : null;
	}

	private View root() {
		Dialog dialog = dialog();
		return dialog != null ? dialog.getWindow().getDecorView() : top().getWindow().getDecorView();
	}

	private View view(String idName) {
		int id = app.getResources().getIdentifier(idName, "id", "com.velvalin");
		View view = root().findViewById(id);
		if (view == null && top() instanceof ActivityGroup) {
			view = ((ActivityGroup) top()).getCurrentActivity().findViewById(id);
		}
		if (view == null) {
			throw new IllegalArgumentException("no view " + idName + " on this screen");
		}
		return view;
	}

	private ListView findList(View view) {
		if (view instanceof ListView && view.isShown()) {
			return (ListView) view;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				ListView list = findList(((ViewGroup) view).getChildAt(i));
				if (list != null) {
					return list;
				}
			}
		}
		return null;
	}

	private void show() {
		if (stack.isEmpty()) {
			System.out.println("[no screen: the app has finished]");
			return;
		}
		Activity top = top();
		String tab = top instanceof ActivityGroup && ((ActivityGroup) top).getCurrentActivity() != null
				? " / tab " + ((ActivityGroup) top).getCurrentActivity().getClass().getSimpleName() : "";
		System.out.println("[screen " + top.getClass().getSimpleName() + tab
				+ (dialog() != null ? " + dialog" : "") + "]");
		printTexts(root());
		Toast toast = ShadowToast.getLatestToast();
		if (toast != null && toast != lastToast) {
			System.out.println("  toast: " + ShadowToast.getTextOfLatestToast());
			lastToast = toast;
		}
		List<String> log = Host.sip.log;
		for (; sipSeen < log.size(); sipSeen++) {
			System.out.println("  sip: " + log.get(sipSeen));
		}
	}

	private void printTexts(View view) {
		if (!view.isShown()) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			String id = view.getId() > 0 && (view.getId() >>> 24) == 0x7f
					? app.getResources().getResourceEntryName(view.getId()) + ": " : "";
			System.out.println("  " + id + ((TextView) view).getText());
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				printTexts(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
