/*
 * Small blocking HTTP client built on HttpURLConnection. post and both get methods open one
 * connection per call, apply the same connect and read timeouts, and hand the response stream to
 * read, which buffers it into a UTF-8 string. encode builds the form or query text used by post
 * and by the map form of get. Failures come back as return values, not exceptions: post gives
 * CommonVariables.CONNECTING_FAILED and get gives null.
 */
package cn.lorrelix.mama.protocol;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

import cn.lorrelix.mama.util.CommonVariables;

/**
 * 网络请求
 */
public class HttpUtils {

	/**
	 * In milliseconds: 10 s to connect and 20 s between reads. Going over either limit throws an
	 * IOException, which the callers turn into their failure value.
	 */
	private static final int CONNECT_TIMEOUT = 10 * 1000;
	private static final int READ_TIMEOUT = 20 * 1000;

	/**
	 * Sends the map as a UTF-8 form POST (a null value is sent as "") and returns the body, or
	 * CommonVariables.CONNECTING_FAILED when the request fails. Call it off the UI thread.
	 */
	public static String post(String url, Map<String, String> params) {
		HttpURLConnection conn = null;
		try {
			byte[] body = encode(params).getBytes("UTF-8");
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(CONNECT_TIMEOUT);
			conn.setReadTimeout(READ_TIMEOUT);
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
			// The body size is known up front, so the body is streamed with an exact
			// Content-Length instead of being buffered; the write below must send exactly
			// body.length bytes.
			conn.setFixedLengthStreamingMode(body.length);
			OutputStream out = conn.getOutputStream();
			out.write(body);
			out.close();
			// getInputStream throws an IOException for an error status such as 500, so an HTTP
			// error comes back as CONNECTING_FAILED, just like a network failure.
			return read(conn.getInputStream());
		} catch (IOException e) {
			e.printStackTrace();
			return CommonVariables.CONNECTING_FAILED;
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	/**
	 * GET; returns the body, or null when the request fails.
	 */
	public static String get(String url) {
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(CONNECT_TIMEOUT);
			conn.setReadTimeout(READ_TIMEOUT);
			return read(conn.getInputStream());
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	/**
	 * GET with the map added as the query string; returns the body, or null when it fails.
	 */
	public static String get(String url, Map<String, String> params) {
		try {
			// An empty map gives the url followed by a bare question mark.
			return get(url + "?" + encode(params));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			return null;
		}
	}

	private static String encode(Map<String, String> params) throws UnsupportedEncodingException {
		StringBuilder sb = new StringBuilder();
		for (Map.Entry<String, String> entry : params.entrySet()) {
			if (sb.length() > 0) {
				sb.append('&');
			}
			// Pairs follow the map's iteration order. For example a=x y and b=null become
			// a=x+y&b=, because URLEncoder turns a space into a plus.
			String value = entry.getValue() == null ? "" : entry.getValue();
			sb.append(URLEncoder.encode(entry.getKey(), "UTF-8")).append('=')
					.append(URLEncoder.encode(value, "UTF-8"));
		}
		return sb.toString();
	}

	/** Reads the whole response body as UTF-8 text and closes it. */
	public static String read(InputStream in) throws IOException {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		int len;
		while ((len = in.read(buf)) != -1) {
			bos.write(buf, 0, len);
		}
		in.close();
		return bos.toString("UTF-8");
	}
}
