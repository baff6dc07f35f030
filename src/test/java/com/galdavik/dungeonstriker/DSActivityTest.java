/*
 * Drives DSActivity through Robolectric's lifecycle and checks its effects through shadows: files
 * left on disk, log lines, started services and activities, scheduled alarms and vibration. Tests
 * change process-wide state (the ghome.channel property, the default time zone, a security
 * manager), and restore() or a finally block undoes it so later tests see the defaults. Times read
 * around a call are compared with a 500 ms tolerance.
 */
package com.galdavik.dungeonstriker;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.Vibrator;

import java.io.File;
import java.nio.file.Files;
import java.security.Permission;
import java.time.Instant;
import java.time.ZoneOffset;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowStatFs;

@RunWith(RobolectricTestRunner.class)
public class DSActivityTest {
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Saved before any test changes it, so restore() can put the original zone back.
	 */
	private final TimeZone zone = TimeZone.getDefault();

	@After
	public void restore() {
		System.clearProperty("ghome.channel");
		TimeZone.setDefault(zone);
	}

	private DSActivity start() {
		DSActivity activity = Robolectric.buildActivity(DSActivity.class).create().start().resume().get();
		// Idling runs the tasks that onCreate and onResume posted, so their logs and started
		// services are visible to the assertions.
		shadowOf(Looper.getMainLooper()).idle();
		return activity;
	}

	private static boolean logged(String msg) {
		// Matches whole messages only, not substrings.
		return ShadowLog.getLogs().stream().anyMatch(l -> l.msg.equals(msg));
	}

	/** Makes the local hour of the day `hour`, whatever the time of the run. */
	private static void setLocalHour(int hour) {
		// The offset is the gap between the wanted hour and the current UTC hour: UTC 9 with hour
		// 12 gives 3, so GMT+3.
		int offset = (hour - Instant.now().atZone(ZoneOffset.UTC).getHour() + 24) % 24;
		// Offsets above 12 become negative to stay in the usual range: UTC 23 with hour 12 gives
		// 13, so GMT-11.
		TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%+d", offset > 12 ? offset - 24 : offset)));
	}

	private static void write(File file, String text) throws Exception {
		// Creates the parent directories, so the files directories need not exist before the
		// write.
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), text.getBytes("UTF-8"));
	}

	@Test
	public void startDeletesTheCacheOnlyWhereTheVersionChanged() throws Exception {
		File external = app.getExternalFilesDir(null), internal = app.getFilesDir();
		// The two setting.txt files differ in isResourceCompress and in line endings; the
		// assertions expect only the external Movie__auc to be deleted.
		write(new File(external, "setting.txt"), "other,1\r\nisResourceCompress,0\r\n");
		write(new File(internal, "setting.txt"), "isResourceCompress,1\n");
		write(new File(external, "Movie__auc"), "dll");
		write(new File(internal, "Movie__auc"), "dll");
		start();
		assertFalse(new File(external, "Movie__auc").exists());
		assertTrue(new File(internal, "Movie__auc").exists());
		assertEquals(external + "/Movie__auc", DSActivity.getSDPath());
		assertTrue(logged("create") && logged("resume"));
		// Without the ghome.channel property the channel-specific init does not log.
		assertFalse(logged("@GameLevel.InitCallBack(0)"));
	}

	@Test
	public void withoutExternalStorageTheLocalCacheIsStillChecked() throws Exception {
		// MEDIA_UNKNOWN makes external storage unavailable; the internal file marked 0 must still
		// be removed.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNKNOWN);
		write(new File(app.getFilesDir(), "setting.txt"), "isResourceCompress,0\n");
		write(new File(app.getFilesDir(), "Movie__auc"), "dll");
		start();
		assertFalse(new File(app.getFilesDir(), "Movie__auc").exists());
	}

	@Test
	public void ghomeInitializesOnChannelsG11AndG22() {
		// restore() clears this property after the test.
		System.setProperty("ghome.channel", "G22");
		start();
		assertTrue(logged("@GameLevel.InitCallBack(0)"));
	}

	@Test
	public void notificationsGoThroughTheFileToTheService() throws Exception {
		DSActivity activity = start();
		// Noon keeps the notifications clear of the night hours that Pop skips.
		setLocalHour(12);
		long now = System.currentTimeMillis();
		// With these arguments the stored time comes out about 2 s after now, which the first.time
		// assertion checks.
		activity.NewNotification(1, "Hi", "Back", 0, 0, 0, 2);
		activity.NewNotificationRepeat(2, "Daily", "Play", 1, 20, 0, 0);
		activity.StartNotification(1);
		// StartNotification empties the activity's pending text once it has handed it to the
		// service.
		assertEquals("", activity.all);

		Intent started = shadowOf(app).getNextStartedService();
		// The intent is resolved through the manifest, as Android would, rather than by reading
		// its component.
		assertEquals(LocalNotificationService.class.getName(), app.getPackageManager().resolveService(started, 0).serviceInfo.name);
		// Creating the service reads both entries back into its list.
		LocalNotificationService service = Robolectric.buildService(LocalNotificationService.class, started).create().get();
		assertEquals(2, service.list.size());
		NotificationInfo first = service.list.get(0), second = service.list.get(1);
		assertEquals("Hi", first.title);
		assertEquals("Back", first.content);
		assertEquals(now + 2000, first.time, 500);
		assertEquals("Play", second.content);
		// Date.getHours uses the default zone that setLocalHour changed, so 20 is a local hour.
		assertEquals(20, new java.util.Date(second.time).getHours());

		// The thread posts "Hi" at its first wake-up after the due time.
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// Polls for up to 80 × 100 ms = 8 s, because the service's own thread posts the
		// notification on its own schedule.
		for (int i = 0; i < 80 && shadowOf(nm).getAllNotifications().isEmpty(); i++)
			Thread.sleep(100);
		assertEquals("Hi", shadowOf(nm).getAllNotifications().get(0).extras.getString(Notification.EXTRA_TITLE));
		// Called directly, because the service was built without a controller to end it.
		service.onDestroy();
	}

	@Test
	public void popTakesOneEntryOfTheIntervalAndSkipsTheNight() {
		// Built with new, so no lifecycle method runs and only Push and Pop are exercised.
		LocalNotificationService service = new LocalNotificationService();
		service.Push(1000, "a", "due");
		service.Push(2000, "b", "later");
		setLocalHour(12);
		// The entry at 1000 is not returned for (1000, 0) but is for (2000, 1000), which fits a
		// half-open interval from the second argument up to the first.
		assertNull(service.Pop(1000, 0));
		assertEquals("due", service.Pop(2000, 1000).content);
		assertEquals(1, service.list.size());
		setLocalHour(3);
		// At 3 a.m. local time the entry at 2000 is taken from the list but nothing is returned.
		assertNull(service.Pop(3000, 2000));
		assertTrue(service.list.isEmpty());
	}

	@Test
	public void vibrateRestartAndUrls() {
		DSActivity activity = start();
		activity.Vibrate(200);
		assertEquals(200, shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());

		// This manager allows every permission but turns System.exit into an exception, so
		// Restart's exit does not end the test JVM; the finally block removes it.
		System.setSecurityManager(new SecurityManager() {
			public void checkPermission(Permission perm) {
			}

			public void checkExit(int status) {
				throw new SecurityException("exit");
			}
		});
		try {
			activity.Restart(1);
			fail("Restart must exit");
		} catch (SecurityException e) {
		} finally {
			System.setSecurityManager(null);
		}
		ShadowAlarmManager.ScheduledAlarm alarm = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm();
		// The restart alarm fires about 1 s ahead and reopens DSActivity.
		assertEquals(System.currentTimeMillis() + 1000, alarm.getTriggerAtMs(), 500);
		assertEquals(DSActivity.class.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());

		assertEquals(1, activity.OpenUrl("http://127.0.0.1/x"));
		Intent view = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("http://127.0.0.1/x", view.getDataString());
		// A file URI goes to the named browser component; an http URI goes out with no component
		// and the default category.
		DSActivity.startBrower(activity, Uri.parse("file:///sdcard/a.html"));
		assertEquals("com.android.browser.BrowserActivity", shadowOf(app).getNextStartedActivity().getComponent().getClassName());
		DSActivity.startBrower(activity, Uri.parse("http://127.0.0.1/y"));
		Intent web = shadowOf(app).getNextStartedActivity();
		assertNull(web.getComponent());
		assertTrue(web.hasCategory(Intent.CATEGORY_DEFAULT));
	}

	@Test
	public void batteryStorageAndFiles() throws Exception {
		// Sent as a sticky broadcast before start, so the activity reads level 57 when it
		// registers.
		app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", 57));
		DSActivity activity = start();
		assertEquals(57, activity.getMobileBatterNum());

		ShadowStatFs.registerStats(Environment.getDataDirectory(), 1000000, 300000, 250000);
		// Robolectric's StatFs uses 4096-byte blocks: 250000 available blocks give 1,024,000,000
		// bytes, 976 whole MiB.
		assertEquals(976, activity.GetROMAvailable());
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1000000, 600000, 512000);
		// 512000 × 4096 = 2,097,152,000 bytes, exactly 2000 MiB.
		assertEquals(2000, activity.GetSDAvailable());

		activity.writeFile("a.txt", "hello");
		// The second write replaces the first, so the file holds only "again".
		activity.writeFile("a.txt", "again");
		assertEquals("again", new String(Files.readAllBytes(new File(app.getFilesDir(), "a.txt").toPath())));
		File sd = new File(app.getExternalFilesDir(null), "b.txt");
		activity.writeFileSdcardFile(sd.getPath(), "hello");
		assertEquals("hello", new String(Files.readAllBytes(sd.toPath())));

		activity.Init(1, "c");
		activity.SetUserInfo(1, "u");
		// Init and SetUserInfo are expected to log GPUSH.INIT.
		assertTrue(logged("GPUSH.INIT"));
	}
}
