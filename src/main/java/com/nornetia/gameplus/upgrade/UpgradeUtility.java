/*
 * Asks the update service whether a newer package exists, keeps its answer, and downloads that
 * package into STORAGE_DIRECTORY under the app's files. InitUpgrade returns 1 when an update is
 * ready, 0 when the app is up to date and -1 when the service could not be asked. Downloads run
 * on their own thread and report through sdgUpgradeU3dCallback.
 */
package com.nornetia.gameplus.upgrade;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.util.Log;

import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.util.Scanner;

public class UpgradeUtility {
	private static String TAG = "UpgradeUtility";
	/**
	 * The update service's address.
	 */
	public static String serviceUrl = SdgUpgradeConst.UPDATE_SERVICE_URL;

	/**
	 * Set by InitUpgrade; download takes the files directory from it, and startUpdate only
	 * downloads after InitUpgrade has stored a package.
	 */
	private Activity m_activity;
	/**
	 * The package found by the last InitUpgrade; null when there is none.
	 */
	private JSONObject m_update;
	/**
	 * Volatile because stopUpdate runs on the caller's thread while the download loop reads it on
	 * its own thread.
	 */
	private volatile boolean m_stop;

	public Integer InitUpgrade(Activity activity, int timeout) {
		m_activity = activity;
		// Cleared first, so a failed or negative check leaves startUpdate with nothing to
		// download.
		m_update = null;
		try {
			PackageManager pm = activity.getPackageManager();
			Bundle meta = pm.getApplicationInfo(activity.getPackageName(), PackageManager.GET_META_DATA).metaData;
			// String.valueOf turns a missing meta-data key into the text "null"; an app with no
			// meta-data at all throws here and the method returns -1.
			String query = "?gameid=" + URLEncoder.encode(String.valueOf(meta.get(SdgUpgradeConst.APP_KEY)), "UTF-8")
					+ "&channel=" + URLEncoder.encode(String.valueOf(meta.get(SdgUpgradeConst.APP_CHANNEL)), "UTF-8")
					+ "&promoterid=" + URLEncoder.encode(String.valueOf(meta.get(SdgUpgradeConst.PROMOTER_ID)), "UTF-8")
					+ "&version=" + pm.getPackageInfo(activity.getPackageName(), 0).versionName
					+ "&moduleversion=" + SdgUpgradeConst.UP_MODULE_VERSION;
			HttpURLConnection conn = (HttpURLConnection) new URL(serviceUrl + query).openConnection();
			// The timeout is in milliseconds and applies to connecting and to reading separately;
			// InitUpgradeAsync passes 2000.
			conn.setConnectTimeout(timeout);
			conn.setReadTimeout(timeout);
			// The "\A" delimiter makes the whole body one token; an empty body throws and ends in
			// -1.
			JSONObject answer = new JSONObject(new Scanner(conn.getInputStream(), "UTF-8").useDelimiter("\\A").next());
			// optInt gives 0 when "update" is missing or not a number, which counts as up to date.
			if (answer.optInt("update") != 1)
				return 0;
			m_update = answer;
			return 1;
		} catch (Exception e) {
			Log.e(TAG, "InitUpgrade failed: " + e);
			return -1;
		}
	}

	public void InitUpgradeAsync(final Activity activity, final sdgUpgradeU3dCallback callback) {
		new Thread() {
			public void run() {
				// The callback runs on this new thread, not on the UI thread.
				callback.onInitResult(InitUpgrade(activity, 2000));
			}
		}.start();
	}

	/**
	 * 0 with no network, 1 on Wi-Fi, 2 on any other network.
	 */
	public Integer checkNetworkStatus(Activity activity, boolean showTip) {
		NetworkInfo info = ((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
		if (info == null || !info.isConnected())
			return 0;
		return info.getType() == ConnectivityManager.TYPE_WIFI ? 1 : 2;
	}

	public void startUpdate(final sdgUpgradeU3dCallback callback) {
		// Read once, so a later InitUpgrade that replaces m_update does not change this download.
		final JSONObject update = m_update;
		if (update == null) {
			callback.onFailed("no update found");
			return;
		}
		// Reset so an earlier stopUpdate does not cancel a new start.
		m_stop = false;
		new Thread() {
			public void run() {
				download(update, callback);
			}
		}.start();
	}

	public void stopUpdate() {
		m_stop = true;
	}

	private void download(JSONObject update, sdgUpgradeU3dCallback callback) {
		File dir = new File(m_activity.getFilesDir(), SdgUpgradeConst.STORAGE_DIRECTORY);
		File file = new File(dir, update.optString("name"));
		// The download goes to name.part and is renamed only after all checks pass, so a
		// half-written package never carries the final name.
		File part = new File(dir, file.getName() + ".part");
		try {
			dir.mkdirs();
			// A size of 0 makes the percent division throw, which the catch reports through
			// onFailed.
			long size = update.getLong("size");
			MessageDigest md5 = MessageDigest.getInstance("MD5");
			InputStream in = new URL(update.getString("url")).openStream();
			FileOutputStream out = new FileOutputStream(part);
			byte[] buffer = new byte[8192];
			long done = 0;
			int percent = -1;
			for (int n; !m_stop && (n = in.read(buffer)) > 0;) {
				out.write(buffer, 0, n);
				md5.update(buffer, 0, n);
				done += n;
				// The product is computed in long, so large packages do not overflow: 4096 of 8192
				// bytes gives 50.
				int now = (int) (done * 100 / size);
				// Reports only when the whole percent changes, so there are about 101 reports at
				// most, however small the chunks.
				if (percent != now)
					callback.onProgress(percent = now);
			}
			in.close();
			out.close();
			StringBuilder hex = new StringBuilder();
			// The digest is written as two lowercase hex digits per byte; the comparison below
			// ignores case, so an uppercase md5 in the answer also matches.
			for (byte b : md5.digest())
				hex.append(String.format("%02x", b));
			// The stop flag is checked first, so a stopped download is deleted without its hash
			// being compared.
			if (m_stop) {
				part.delete();
				callback.onFailed("stopped");
			} else if (!SdgUpgradeConst.ignoreMD5Check && !hex.toString().equalsIgnoreCase(update.getString("md5"))) {
				part.delete();
				callback.onFailed("MD5 mismatch");
			} else if (part.renameTo(file)) {
				callback.onFinished(file.getPath());
			} else {
				callback.onFailed("cannot write " + file);
			}
		} catch (Exception e) {
			// Any exception, including a missing "size", "url" or "md5" in the answer, removes the
			// partial file.
			part.delete();
			callback.onFailed(e.toString());
		}
	}
}
