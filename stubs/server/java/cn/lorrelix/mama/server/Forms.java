// Stand-in for the app's gone server: reads a request's query string and its form-urlencoded or multipart/form-data body.
package cn.lorrelix.mama.server;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

public class Forms {
	/** Text fields in key order, as the app's TreeMap signs them. */
	public final Map<String, String> fields = new TreeMap<String, String>();
	/** File parts by part name. */
	public final Map<String, byte[]> files = new HashMap<String, byte[]>();

	public Forms(String query, String contentType, byte[] body) {
		if (query != null) {
			urlencoded(query);
		}
		if (contentType != null && contentType.startsWith("multipart/form-data")) {
			String boundary = contentType.substring(contentType.indexOf("boundary=") + 9).replace("\"", "");
			multipart(body, ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1));
		} else if (body.length > 0) {
			urlencoded(new String(body, StandardCharsets.UTF_8));
		}
	}

	public String get(String key) {
		String v = fields.get(key);
		return v == null ? "" : v;
	}

	private void urlencoded(String s) {
		for (String pair : s.split("&")) {
			if (pair.isEmpty()) {
				continue;
			}
			int eq = pair.indexOf('=');
			String k = eq < 0 ? pair : pair.substring(0, eq);
			String v = eq < 0 ? "" : pair.substring(eq + 1);
			fields.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
		}
	}

	// Parts lie between "\r\n--boundary" delimiters; the body is read as if it began with "\r\n".
	private void multipart(byte[] body, byte[] delimiter) {
		byte[] data = new byte[body.length + 2];
		data[0] = '\r';
		data[1] = '\n';
		System.arraycopy(body, 0, data, 2, body.length);
		int at = indexOf(data, delimiter, 0);
		while (at >= 0) {
			int start = at + delimiter.length;
			if (start + 1 < data.length && data[start] == '-' && data[start + 1] == '-') {
				break;
			}
			start += 2;
			int next = indexOf(data, delimiter, start);
			if (next < 0) {
				break;
			}
			int headEnd = indexOf(data, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
			String head = new String(data, start, headEnd - start, StandardCharsets.UTF_8);
			byte[] content = new byte[next - headEnd - 4];
			System.arraycopy(data, headEnd + 4, content, 0, content.length);
			String name = attribute(head, "name");
			if (attribute(head, "filename") != null) {
				files.put(name, content);
			} else {
				fields.put(name, new String(content, StandardCharsets.UTF_8));
			}
			at = next;
		}
	}

	private static String attribute(String head, String key) {
		for (String line : head.split("\r\n")) {
			if (!line.toLowerCase().startsWith("content-disposition:")) {
				continue;
			}
			for (String p : line.split(";")) {
				p = p.trim();
				if (p.startsWith(key + "=")) {
					return p.substring(key.length() + 1).replace("\"", "");
				}
			}
		}
		return null;
	}

	private static int indexOf(byte[] data, byte[] pattern, int from) {
		outer: for (int i = from; i <= data.length - pattern.length; i++) {
			for (int j = 0; j < pattern.length; j++) {
				if (data[i + j] != pattern[j]) {
					continue outer;
				}
			}
			return i;
		}
		return -1;
	}
}
