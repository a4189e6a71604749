/*
 * Computes request tokens. The parameters are sorted by key, joined as key=value pairs with
 * ampersands, followed directly by one of three fixed keys, and hashed with MD5 into 32 lowercase
 * hex digits. The three getToken methods differ only in which key they append.
 */
package cn.lorrelix.mama.util;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Map;
import java.util.TreeMap;

/**
 * 请求签名: MD5(k1=v1&k2=v2... + secret), 参数按key排序
 */
public class TokenUtil {

	private static final String SECRET = "lorrelix-ask-1";
	private static final String SECRET2 = "lorrelix-ask-2";
	private static final String SECRET3 = "lorrelix-ask-3";

	public static String getToken(Map<String, String> params) {
		return sign(params, SECRET);
	}

	/**
	 * For /mamaRequired.
	 */
	public static String getToken2(Map<String, String> params) {
		return sign(params, SECRET2);
	}

	/**
	 * For the third-party bind requests and the avatar upload.
	 */
	public static String getToken3(Map<String, String> params) {
		return sign(params, SECRET3);
	}

	/**
	 * Signs the map as it is now; a null value counts as "".
	 */
	private static String sign(Map<String, String> params, String secret) {
		StringBuilder sb = new StringBuilder();
		// The TreeMap copy sorts by key without changing the caller's map, so b=2, a=1 is signed
		// as a=1&b=2 followed by the key. Keys and values are not URL-encoded, and a null key
		// throws.
		for (Map.Entry<String, String> entry : new TreeMap<String, String>(params).entrySet()) {
			if (sb.length() > 0) {
				sb.append('&');
			}
			sb.append(entry.getKey()).append('=').append(entry.getValue() == null ? "" : entry.getValue());
		}
		sb.append(secret);
		return md5(sb.toString());
	}

	private static String md5(String text) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"));
			StringBuilder hex = new StringBuilder();
			for (byte b : digest) {
				// b & 0xff turns the signed byte into 0 to 255, so every byte gives two hex
				// digits; for example -1 becomes ff.
				hex.append(String.format("%02x", b & 0xff));
			}
			return hex.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new RuntimeException(e);
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException(e);
		}
	}
}
