/*
 * POSTs form-encoded params to host + path off the main thread. A JSON object answered with HTTP
 * 200 goes to onSuccess as a map of its values; anything else goes to onFailure with "code" (the
 * HTTP code, or -1 when no answer came) and "message". Both run on the main thread.
 */
package com.nornetia.gameplus.api.impl.network;

import android.os.AsyncTask;

import org.json.JSONObject;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Scanner;

public abstract class GLPostRequest extends AsyncTask<Void, Void, Map<String, String>> {
	private final String _url;
	private final String _params;
	private boolean _ok;

	public GLPostRequest(String host, String path, String params) {
		this._url = host + path;
		this._params = params;
	}

	protected abstract void onSuccess(Map<?, ?> map);

	protected abstract void onFailure(Map<?, ?> map);

	@Override
	protected Map<String, String> doInBackground(Void... unused) {
		Map<String, String> map = new HashMap<String, String>();
		int code = -1;
		String message;
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(_url).openConnection();
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			OutputStream out = conn.getOutputStream();
			out.write(_params.getBytes("UTF-8"));
			out.close();
			code = conn.getResponseCode();
			message = conn.getResponseMessage();
			if (code == 200) {
				JSONObject json = new JSONObject(new Scanner(conn.getInputStream(), "UTF-8").useDelimiter("\\A").next());
				for (Iterator<String> keys = json.keys(); keys.hasNext();) {
					String key = keys.next();
					map.put(key, json.getString(key));
				}
				_ok = true;
				return map;
			}
		} catch (Exception e) {
			message = e.toString();
		}
		map.put("code", String.valueOf(code));
		map.put("message", message);
		return map;
	}

	@Override
	protected void onPostExecute(Map<String, String> map) {
		if (_ok)
			onSuccess(map);
		else
			onFailure(map);
	}
}
