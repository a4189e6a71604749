// Stand-in for afinal's FinalBitmap: loads image URLs off the UI thread into views, with a small memory cache.
package net.tsz.afinal;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.LruCache;
import android.view.View;
import android.widget.ImageView;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

public class FinalBitmap {

	private static FinalBitmap instance;

	private final LruCache<String, Bitmap> cache;
	private final ExecutorService executor = Executors.newFixedThreadPool(3, new ThreadFactory() {
		@Override
		public Thread newThread(Runnable r) {
			Thread t = new Thread(r, "FinalBitmap");
			t.setDaemon(true);
			return t;
		}
	});
	private final Handler handler = new Handler(Looper.getMainLooper());
	// The URL each view should show now; only touched on the UI thread, so a recycled view
	// keeps the image of its latest request.
	private final Map<View, String> wanted = new WeakHashMap<View, String>();

	private FinalBitmap() {
		int cacheSize = (int) Math.min(Runtime.getRuntime().maxMemory() / 8, 8 * 1024 * 1024);
		cache = new LruCache<String, Bitmap>(cacheSize) {
			@Override
			protected int sizeOf(String key, Bitmap value) {
				return value.getRowBytes() * value.getHeight();
			}
		};
	}

	public static synchronized FinalBitmap create(Context context) {
		if (instance == null) {
			instance = new FinalBitmap();
		}
		return instance;
	}

	public void display(View imageView, String uri) {
		display(imageView, uri, null, null);
	}

	public void display(final View imageView, final String uri, Bitmap loadingBitmap, final Bitmap loadfailBitmap) {
		if (TextUtils.isEmpty(uri)) {
			wanted.remove(imageView);
			if (loadfailBitmap != null) {
				setBitmap(imageView, loadfailBitmap);
			}
			return;
		}
		Bitmap cached = cache.get(uri);
		if (cached != null) {
			wanted.remove(imageView);
			setBitmap(imageView, cached);
			return;
		}
		if (loadingBitmap != null) {
			setBitmap(imageView, loadingBitmap);
		}
		wanted.put(imageView, uri);
		executor.execute(new Runnable() {
			@Override
			public void run() {
				final Bitmap bitmap = load(uri);
				if (bitmap != null) {
					cache.put(uri, bitmap);
				}
				handler.post(new Runnable() {
					@Override
					public void run() {
						if (!uri.equals(wanted.get(imageView))) {
							return;
						}
						wanted.remove(imageView);
						if (bitmap != null) {
							setBitmap(imageView, bitmap);
						} else if (loadfailBitmap != null) {
							setBitmap(imageView, loadfailBitmap);
						}
					}
				});
			}
		});
	}

	/**
	 * Clears only memory; afinal's clearAllCache also clears its disk cache, which this stub
	 * lacks.
	 */
	public void clearAllCache() {
		cache.evictAll();
	}

	private Bitmap load(String uri) {
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(uri).openConnection();
			conn.setConnectTimeout(10000);
			conn.setReadTimeout(10000);
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return null;
			}
			InputStream in = conn.getInputStream();
			try {
				// Decodes at full size, where afinal scales images down to its configured maximum
				// width and height.
				return BitmapFactory.decodeStream(in);
			} finally {
				in.close();
			}
		} catch (Exception e) {
			return null;
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	@SuppressWarnings("deprecation")
	private void setBitmap(View view, Bitmap bitmap) {
		if (view instanceof ImageView) {
			((ImageView) view).setImageBitmap(bitmap);
		} else {
			view.setBackgroundDrawable(new BitmapDrawable(view.getResources(), bitmap));
		}
	}
}
