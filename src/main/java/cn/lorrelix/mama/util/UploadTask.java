/*
 * Background multipart upload. doInBackground builds all text parts plus the file part header in
 * memory, sends them, then streams the file and the closing boundary while reporting percent
 * progress. onProgressUpdate and onPostExecute pass progress and the outcome to the listener on
 * the main thread. The failed flag, set in doInBackground and read in onPostExecute, decides
 * between onFail and onResult.
 */
package cn.lorrelix.mama.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

import android.os.AsyncTask;

import cn.lorrelix.mama.protocol.HttpUtils;

/**
 * 上传文件: multipart/form-data, 每个参数一个文本段, 文件放在名为type的段里
 */
public class UploadTask extends AsyncTask<Void, Integer, String> {

	public interface OnUploadListener {
		void onResult(String result);

		void onProgress(int progress);

		void onFail();
	}

	private static final String LINE_END = "\r\n";
	private static final int CONNECT_TIMEOUT = 10 * 1000;
	private static final int READ_TIMEOUT = 60 * 1000;

	private String actionUrl;
	private String type;
	private Map<String, String> params;
	private File file;
	private OnUploadListener listener;
	private boolean failed = false;

	/**
	 * @param type the part name of the file ("pic", "upload")
	 * @param file may be null: then only the text parts are sent
	 */
	public UploadTask(String actionUrl, String type, Map<String, String> params, File file, OnUploadListener listener) {
		this.actionUrl = actionUrl;
		this.type = type;
		this.params = params;
		this.file = file;
		this.listener = listener;
	}

	@Override
	protected String doInBackground(Void... args) {
		// The current time makes the boundary differ between uploads; it must not occur inside any
		// part.
		String boundary = "----MamaBoundary" + System.currentTimeMillis();
		HttpURLConnection conn = null;
		try {
			StringBuilder text = new StringBuilder();
			for (Map.Entry<String, String> entry : params.entrySet()) {
				text.append("--").append(boundary).append(LINE_END);
				text.append("Content-Disposition: form-data; name=\"").append(entry.getKey()).append("\"").append(LINE_END);
				text.append("Content-Type: text/plain; charset=UTF-8").append(LINE_END);
				text.append(LINE_END);
				text.append(entry.getValue() == null ? "" : entry.getValue()).append(LINE_END);
			}
			if (file != null) {
				text.append("--").append(boundary).append(LINE_END);
				text.append("Content-Disposition: form-data; name=\"").append(type)
						.append("\"; filename=\"").append(file.getName()).append("\"").append(LINE_END);
				text.append("Content-Type: application/octet-stream").append(LINE_END);
				text.append(LINE_END);
			}
			byte[] head = text.toString().getBytes("UTF-8");
			// After the file bytes, a line break must end the file part before the final boundary;
			// without a file, the last text part already ends in one.
			byte[] tail = ((file != null ? LINE_END : "") + "--" + boundary + "--" + LINE_END).getBytes("UTF-8");
			long fileLength = file != null ? file.length() : 0;
			// total is the exact number of bytes sent, which setFixedLengthStreamingMode below
			// requires, so the file must not change size during the upload.
			long total = head.length + fileLength + tail.length;

			conn = (HttpURLConnection) new URL(actionUrl).openConnection();
			conn.setConnectTimeout(CONNECT_TIMEOUT);
			conn.setReadTimeout(READ_TIMEOUT);
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
			conn.setFixedLengthStreamingMode(total);

			OutputStream out = conn.getOutputStream();
			out.write(head);
			long written = head.length;
			if (file != null) {
				InputStream in = new FileInputStream(file);
				byte[] buf = new byte[4096];
				int len;
				while ((len = in.read(buf)) != -1) {
					out.write(buf, 0, len);
					written += len;
					// Progress counts the header bytes too. Example: head 200, file 1000 and tail
					// 50 give total 1250; after the single 1000-byte read, written is 1200, so 96
					// is published, and 100 follows once the tail is written.
					publishProgress((int) (written * 100 / total));
				}
				in.close();
			}
			out.write(tail);
			out.close();
			publishProgress(100);

			return HttpUtils.read(conn.getInputStream());
		} catch (IOException e) {
			e.printStackTrace();
			// The flag, not the null result, is what sends the listener to onFail.
			failed = true;
			return null;
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	@Override
	protected void onProgressUpdate(Integer... values) {
		listener.onProgress(values[0]);
	}

	@Override
	protected void onPostExecute(String result) {
		if (failed) {
			listener.onFail();
		} else {
			listener.onResult(result);
		}
	}
}
