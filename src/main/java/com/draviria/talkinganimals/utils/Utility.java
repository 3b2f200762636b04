package com.draviria.talkinganimals.utils;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;

import com.draviria.talkinganimals.Log.Log;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;

import org.apache.http.NameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

public class Utility {

	private static final String TAG = "TALKING_ANIMALS Utility";

	/**
	 * Reads the whole stream as UTF-8 and closes it. A read error gives what was read so far.
	 */
	public static String readTextFile(InputStream inputStream) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		try {
			int n;
			while ((n = inputStream.read(buffer)) != -1) {
				out.write(buffer, 0, n);
			}
			inputStream.close();
		} catch (IOException e) {
			Log.e(TAG, "readTextFile failed", e);
		}
		try {
			return out.toString("UTF-8");
		} catch (UnsupportedEncodingException e) {
			return out.toString();
		}
	}

	public static void writeTextFile(FileOutputStream fos, String text) {
		try {
			fos.write(text.getBytes("UTF-8"));
			fos.close();
		} catch (IOException e) {
			Log.e(TAG, "writeTextFile failed", e);
		}
	}

	public static String stackToString(Throwable e) {
		StringWriter writer = new StringWriter();
		e.printStackTrace(new PrintWriter(writer));
		return writer.toString();
	}

	/**
	 * Returns the element equal to value, or null.
	 */
	public static String findInArray(JSONArray array, String value) {
		for (int i = 0; i < array.length(); i++) {
			String item = array.optString(i, null);
			if (item != null && item.equals(value)) {
				return item;
			}
		}
		return null;
	}

	/**
	 * Returns the first object whose key holds value, or null.
	 */
	public static JSONObject findByProperty(String key, String value, JSONArray array) {
		for (int i = 0; i < array.length(); i++) {
			JSONObject item = array.optJSONObject(i);
			if (item != null && value.equals(item.optString(key, null))) {
				return item;
			}
		}
		return null;
	}

	/**
	 * GETs the url and returns the body, or null when the server cannot be reached.
	 */
	public static String readFromUrl(String url) {
		return request(url, null);
	}

	/**
	 * url ends in '?': the pairs are appended as an encoded query string.
	 */
	public static String updateServerGet(String url, List<NameValuePair> nameValuePairs) {
		return request(url + encode(nameValuePairs), null);
	}

	public static String updateServerPost(String url, List<NameValuePair> nameValuePairs) {
		return request(url, encode(nameValuePairs));
	}

	private static String encode(List<NameValuePair> nameValuePairs) {
		StringBuilder query = new StringBuilder();
		for (NameValuePair pair : nameValuePairs) {
			if (query.length() > 0) {
				query.append('&');
			}
			query.append(encode(pair.getName())).append('=').append(encode(pair.getValue()));
		}
		return query.toString();
	}

	/**
	 * URL-encodes value as UTF-8; null gives "".
	 */
	public static String encode(String value) {
		try {
			return URLEncoder.encode(value == null ? "" : value, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			return "";
		}
	}

	/**
	 * A null form means GET; otherwise the form is POSTed as application/x-www-form-urlencoded.
	 */
	private static String request(String url, String form) {
		HttpURLConnection con = null;
		try {
			con = (HttpURLConnection) new URL(url).openConnection();
			con.setConnectTimeout(15000);
			con.setReadTimeout(10000);
			if (form != null) {
				con.setRequestMethod("POST");
				con.setDoOutput(true);
				con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
				OutputStream out = con.getOutputStream();
				out.write(form.getBytes("UTF-8"));
				out.close();
			}
			if (con.getResponseCode() != HttpURLConnection.HTTP_OK) {
				Log.w(TAG, "HTTP " + con.getResponseCode() + " from " + url);
				return null;
			}
			return readTextFile(con.getInputStream());
		} catch (IOException e) {
			Log.w(TAG, "request to " + url + " failed: " + e);
			return null;
		} finally {
			if (con != null) {
				con.disconnect();
			}
		}
	}

	/**
	 * Schedules the activity's own intent a second from now and ends the process, as
	 * AnimationDaemon.ToastAndReboot does.
	 */
	public static void rebootApp(Activity activity) {
		PendingIntent restartIntent = PendingIntent.getActivity(activity.getBaseContext(), 0,
				activity.getIntent(), activity.getIntent().getFlags());
		AlarmManager mgr = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
		mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 1000, restartIntent);
		System.exit(2);
	}
}
