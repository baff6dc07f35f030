/*
 * Checks the update flow against a local StandInServer that offers a 200000-byte random package.
 * One path goes through the static sdgUpgradeU3dWrap calls, whose results are read back from
 * "Unity" log lines. The other goes through an UpgradeUtility whose callback queues "done:" and
 * "failed:" reports. serve must run before any update call, since it sets
 * UpgradeUtility.serviceUrl.
 */
package com.nornetia.gameplus.upgrade;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.galdavik.dungeonstriker.DSActivity;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Random;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class UpgradeTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	private final byte[] bytes = new byte[200000];
	private File pkg;
	private StandInServer server;
	private Activity activity;
	private final UpgradeUtility util = new UpgradeUtility();
	/** The reports of util, as "method:message". */
	private final LinkedBlockingQueue<String> reports = new LinkedBlockingQueue<String>();
	private final sdgUpgradeU3dCallback callback = new sdgUpgradeU3dCallback() {
		public void onProgress(int percent) {
		}

		public void onFinished(String file) {
			reports.add("done:" + file);
		}

		public void onFailed(String reason) {
			reports.add("failed:" + reason);
		}
	};

	@Before
	public void setUp() throws Exception {
		// Seed 1 gives the same package bytes on every run, so downloads can be compared byte for
		// byte.
		new Random(1).nextBytes(bytes);
		pkg = folder.newFile("game.pkg");
		Files.write(pkg.toPath(), bytes);
		activity = Robolectric.buildActivity(DSActivity.class).setup().get();
	}

	@After
	public void tearDown() {
		if (server != null)
			server.stop();
	}

	private void serve(String version) throws Exception {
		server = new StandInServer(0, pkg, version);
		UpgradeUtility.serviceUrl = "http://127.0.0.1:" + server.port() + "/update/query";
	}

	/** The message of the first Unity message that starts with prefix, once it is sent. */
	private static String awaitMessage(String prefix) throws Exception {
		// Runs up to 100 rounds of 50 ms, idling the main looper each time. For example, a line
		// "Upd.OnInitUpgrade(1)" with prefix "Upd.OnInitUpgrade(" yields "1", with the trailing
		// parenthesis cut off.
		for (int i = 0; i < 100; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity"))
				if (item.msg.startsWith(prefix))
					return item.msg.substring(prefix.length(), item.msg.length() - 1);
			Thread.sleep(50);
		}
		throw new AssertionError(prefix + " never sent");
	}

	@Test
	public void gameDownloadsTheNewerPackage() throws Exception {
		serve("1.0.0.2");
		assertEquals(1, sdgUpgradeU3dWrap.InitUpgrade());
		sdgUpgradeU3dWrap.InitUpgradeAsync("Upd");
		assertEquals("1", awaitMessage("Upd.OnInitUpgrade("));
		sdgUpgradeU3dWrap.startUpdate("Upd");
		File done = new File(awaitMessage("Upd.OnUpdateFinished("));
		assertArrayEquals(bytes, Files.readAllBytes(done.toPath()));
		// The download lands in sdgUpdateService under the activity's files directory and keeps
		// the package's file name.
		assertEquals(new File(activity.getFilesDir(), "sdgUpdateService/game.pkg"), done);
		assertTrue(ShadowLog.getLogsForTag("Unity").stream().anyMatch(l -> l.msg.equals("Upd.OnUpdateProgress(100)")));
	}

	@Test
	public void initAnswersUpToDateOrError() throws Exception {
		serve("1.0.0.1");
		assertEquals(0, (int) util.InitUpgrade(activity, 2000));
		// poll without a timeout means the "no update found" failure must already be reported when
		// startUpdate returns.
		util.startUpdate(callback);
		assertEquals("failed:no update found", reports.poll());
		server.stop();
		// With the server gone, the same init answers -1.
		assertEquals(-1, (int) util.InitUpgrade(activity, 2000));
	}

	@Test
	public void downloadRefusesAWrongMd5AndStops() throws Exception {
		serve("2.0");
		assertEquals(1, (int) util.InitUpgrade(activity, 2000));
		Field update = UpgradeUtility.class.getDeclaredField("m_update");
		update.setAccessible(true);
		((JSONObject) update.get(util)).put("md5", "0123");
		util.startUpdate(callback);
		assertEquals("failed:MD5 mismatch", reports.poll(5, TimeUnit.SECONDS));

		util.startUpdate(new sdgUpgradeU3dCallback() {
			public void onProgress(int percent) {
				// Stopping from the first progress call makes the download fail with the reason
				// "stopped".
				util.stopUpdate();
			}

			public void onFailed(String reason) {
				reports.add(reason);
			}
		});
		assertEquals("stopped", reports.poll(5, TimeUnit.SECONDS));
		// File.list gives null for a missing directory, so this requires sdgUpdateService to exist
		// yet be empty: neither the rejected nor the stopped download leaves a file behind.
		assertArrayEquals(new String[0], new File(activity.getFilesDir(), "sdgUpdateService").list());
	}

	@Test
	public void networkStatus() throws Exception {
		ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
		// No active network gives 0; a connected Wi-Fi network gives 1.
		shadowOf(cm).setActiveNetworkInfo(null);
		assertEquals(0, sdgUpgradeU3dWrap.checkNetworkStatus());
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		assertEquals(1, sdgUpgradeU3dWrap.checkNetworkStatus());
	}
}
