/*
 * The start: plays Android's part (starts DSActivity and the services it asks for, then prints
 * what Android recorded) and the game scripts' part (the calls in the file -Dcalls names, one a
 * line, as the README's "Start" describes them).
 */
package com.galdavik.dungeonstriker;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.Vibrator;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.Permission;
import java.time.Duration;
import java.util.Arrays;
import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowStatFs;

@RunWith(RobolectricTestRunner.class)
public class Launch {
	/**
	 * Passed to every Context parameter and used as the target of unqualified method calls.
	 */
	private Activity activity;

	@Test
	public void start() throws Throwable {
		// Robolectric's log goes to standard output, so the app's log lines appear between the
		// printed calls.
		ShadowLog.stream = System.out;
		Application app = RuntimeEnvironment.getApplication();
		// Sent before the activity starts, so the level, voltage and temperature extras are there
		// when it registers for battery changes.
		app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", 80).putExtra("voltage", 4000)
				.putExtra("temperature", 315));
		File disk = new File(System.getProperty("java.io.tmpdir"));
		// Both storage roots report the temp disk's real sizes in 4096-byte blocks: 100 GiB
		// becomes 26,214,400 blocks.
		for (File dir : new File[] { Environment.getDataDirectory(), Environment.getExternalStorageDirectory() })
			ShadowStatFs.registerStats(dir, (int) (disk.getTotalSpace() / 4096), (int) (disk.getFreeSpace() / 4096),
					(int) (disk.getUsableSpace() / 4096));
		ActivityController<DSActivity> controller = Robolectric.buildActivity(DSActivity.class).create().start().resume();
		activity = controller.get();
		runLooper();
		String calls = System.getProperty("calls");
		// Exits throw instead, so a call that ends the process stops the call loop but the report
		// below is still printed.
		System.setSecurityManager(new SecurityManager() {
			public void checkPermission(Permission perm) {
			}

			public void checkExit(int status) {
				throw new SecurityException("exit(" + status + ")");
			}
		});
		try {
			// Without -Dcalls the run only starts the activity and prints the report.
			for (String line : calls == null ? Arrays.<String>asList() : Files.readAllLines(Paths.get(calls))) {
				line = line.trim();
				// Blank lines and lines starting with # are skipped.
				if (line.isEmpty() || line.startsWith("#"))
					continue;
				System.out.println("> " + line);
				call(line.split("\\s+"));
				// After each call, posted tasks and any services the call started run before the
				// next line.
				runLooper();
			}
		} catch (SecurityException e) {
			System.out.println("the process ended: " + e.getMessage());
		} finally {
			System.setSecurityManager(null);
		}
		// Pausing and stopping lets the activity's pause and stop handlers run before the report.
		controller.pause().stop();
		for (Notification n : shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications())
			System.out.println("notification: " + n.extras.get(Notification.EXTRA_TITLE) + " / " + n.extras.get(Notification.EXTRA_TEXT));
		// Drains the queue of activities the app asked to start.
		for (Intent i; (i = shadowOf(app).getNextStartedActivity()) != null;)
			System.out.println("activity asked for: " + i.getAction() + " " + i.toUri(Intent.URI_INTENT_SCHEME));
		for (ShadowAlarmManager.ScheduledAlarm a : shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms())
			System.out.println("alarm at " + new Date(a.getTriggerAtMs()) + ": " + shadowOf(a.operation).getSavedIntent().toUri(Intent.URI_INTENT_SCHEME));
		long vibration = shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds();
		if (vibration > 0)
			System.out.println("vibration: " + vibration + " ms");
	}

	private void call(String[] words) throws Throwable {
		if (words[0].equals("wait")) {
			// "wait 3" makes 30 steps, each sleeping 100 ms of real time and advancing the main
			// looper by 100 ms, so both background threads and delayed messages move on.
			for (int i = 0; i < Integer.parseInt(words[1]) * 10; i++) {
				Thread.sleep(100);
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			}
		} else if (words[0].equals("set")) {
			int dot = words[1].lastIndexOf('.');
			// The text before the last dot names the class and the rest names a public static
			// field: "set com.nornetia.gameplus.config.Assembly.loadWaitTime 5000".
			java.lang.reflect.Field f = Class.forName(words[1].substring(0, dot)).getField(words[1].substring(dot + 1));
			f.set(null, convert(f.getType(), words[2]));
		} else if (words[0].equals("click")) {
			Dialog dialog = ShadowDialog.getLatestDialog();
			// Clicks the first view in the newest dialog whose text equals the word.
			click(dialog.getWindow().getDecorView(), words[1]);
		} else {
			int dot = words[0].lastIndexOf('.');
			// A name without a dot is a DSActivity instance method; a dotted name is a static
			// method of the named class.
			Class<?> c = dot < 0 ? DSActivity.class : Class.forName(words[0].substring(0, dot));
			String name = words[0].substring(dot + 1);
			for (Method m : c.getDeclaredMethods()) {
				if (!m.getName().equals(name))
					continue;
				Class<?>[] types = m.getParameterTypes();
				Object[] args = new Object[types.length];
				// Context parameters get the activity and interface parameters get a logging
				// proxy; every other parameter takes the next word in order, and running out of
				// words sets next to -1, which rules the method out.
				int next = 1;
				for (int i = 0; i < types.length; i++) {
					if (Context.class.isAssignableFrom(types[i]))
						args[i] = activity;
					else if (types[i].isInterface())
						args[i] = proxy(types[i]);
					else if (next > 0 && next < words.length)
						args[i] = convert(types[i], words[next++]);
					else
						next = -1;
				}
				// A method matches only if every word was used: "NewNotification 1 Hi Back 0 0 0
				// 2" has 8 words, so it needs seven plain parameters. The first declared overload
				// that fits is called.
				if (next == words.length) {
					m.setAccessible(true);
					Object result;
					try {
						result = m.invoke(dot < 0 ? activity : null, args);
					} catch (InvocationTargetException e) {
						// Rethrows the method's own exception, so an exit's SecurityException
						// reaches the outer catch and ends the loop.
						throw e.getCause();
					}
					if (m.getReturnType() != void.class)
						System.out.println("=> " + result);
					return;
				}
			}
			throw new NoSuchMethodException(words[0] + " with " + (words.length - 1) + " arguments");
		}
	}

	private static Object convert(Class<?> type, String text) {
		if (type == int.class || type == Integer.class)
			return Integer.valueOf(text);
		if (type == long.class || type == Long.class)
			return Long.valueOf(text);
		if (type == boolean.class || type == Boolean.class)
			return Boolean.valueOf(text);
		if (type == Uri.class)
			return Uri.parse(text);
		// Words are split on whitespace and can never be empty, so the literal "" stands for the
		// empty string.
		return text.equals("\"\"") ? "" : text;
	}

	private static Object proxy(Class<?> type) {
		return Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type }, (p, m, args) -> {
			// Each call on the proxy prints its interface, method and arguments, and returns null.
			System.out.println(type.getSimpleName() + "." + m.getName() + Arrays.toString(args));
			return null;
		});
	}

	/**
	 * Searches depth-first and clicks the first TextView, buttons included, whose text matches
	 * exactly; it returns performClick's result.
	 */
	private static boolean click(View view, String word) {
		if (view instanceof TextView && ((TextView) view).getText().toString().equals(word))
			return view.performClick();
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				if (click(((ViewGroup) view).getChildAt(i), word))
					return true;
		return false;
	}

	/**
	 * Runs what is due on the main looper and, like Android, each service that the app asked to
	 * start, resolved through the manifest.
	 */
	private void runLooper() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(Looper.getMainLooper()).idle();
		// Services started from inside startCommand join the same queue, so this loop runs them
		// too.
		for (Intent i; (i = shadowOf(app).getNextStartedService()) != null;) {
			String name = app.getPackageManager().resolveService(i, 0).serviceInfo.name;
			// Each service is created and then given one start command with flags 0 and start id
			// 1.
			Robolectric.buildService(Class.forName(name).asSubclass(Service.class), i).create().startCommand(0, 1);
		}
	}
}
