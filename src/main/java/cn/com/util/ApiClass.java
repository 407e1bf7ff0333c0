package cn.com.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public class ApiClass {

	/** Returns the body of a GET, or null when the request fails or the status is not 2xx. */
	public static String HttpGet(String url) {
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			return read(conn.getInputStream());
		} catch (Exception e) {
			return null;
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	public static JSONObject HttpPostData(String url, String body) {
		return send("POST", url, body);
	}

	public static JSONObject HttpPutData(String url, String body) {
		return send("PUT", url, body);
	}

	public static JSONObject HttpDeleteData(String url, String body) {
		return send("DELETE", url, body);
	}

	/**
	 * Sends the JSON body (UTF-8; an empty body is not written) and returns
	 * {"rtncode":"<HTTP status>","rtndata":<reply>} for every status. The reply is stored as a
	 * JSONObject when it parses as one, so callers may read it with getJSONObject or getString;
	 * else it is the body text. Returns null when no reply is had.
	 */
	private static JSONObject send(String method, String url, String body) {
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setRequestMethod(method);
			conn.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
			if (body != null && body.length() > 0) {
				conn.setDoOutput(true);
				OutputStream out = conn.getOutputStream();
				out.write(body.getBytes("UTF-8"));
				out.close();
			}
			int code = conn.getResponseCode();
			InputStream in = code < 400 ? conn.getInputStream() : conn.getErrorStream();
			String text = in == null ? "" : read(in);
			JSONObject rtn = new JSONObject();
			rtn.put("rtncode", String.valueOf(code));
			try {
				rtn.put("rtndata", new JSONObject(text));
			} catch (JSONException e) {
				rtn.put("rtndata", text);
			}
			return rtn;
		} catch (Exception e) {
			return null;
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	private static String read(InputStream in) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		int n;
		try {
			while ((n = in.read(buf)) != -1) {
				bytes.write(buf, 0, n);
			}
		} finally {
			in.close();
		}
		return bytes.toString("UTF-8");
	}
}
