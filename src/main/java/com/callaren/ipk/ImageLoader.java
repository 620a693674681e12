/*
 * Shows remote images in ImageViews without blocking the UI thread. DisplayImage first tries a
 * static in-memory cache; on a miss it shows a placeholder and queues a PhotoLoader on a shared
 * thread pool. PhotoLoader reads the image from a file cache or downloads it into that cache,
 * decodes it, stores it in memory, and posts it back to the main thread. The imageViews map
 * decides whether a finished load still belongs to its view.
 */
package com.callaren.ipk;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;
import android.widget.ImageView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 异步加载网络图片（头像），内存缓存加文件缓存
 */
public class ImageLoader {
	/**
	 * The budget is counted in bytes through sizeOf, so all instances share 4 MiB of decoded
	 * bitmaps.
	 */
	private static final LruCache<String, Bitmap> memoryCache = new LruCache<String, Bitmap>(4 * 1024 * 1024) {
		@Override
		protected int sizeOf(String key, Bitmap value) {
			return value.getByteCount();
		}
	};
	/**
	 * Three worker threads are shared by every loader, which caps concurrent downloads and
	 * decodes.
	 */
	private static final ExecutorService executor = Executors.newFixedThreadPool(3);
	private final Handler handler = new Handler(Looper.getMainLooper());
	// 每个ImageView最后要显示的url，防止列表复用时显示错图
	private final Map<ImageView, String> imageViews = Collections.synchronizedMap(new WeakHashMap<ImageView, String>());
	private final File cacheDir;

	public ImageLoader(Context context) {
		cacheDir = new File(context.getCacheDir(), "images");
		// The images directory is created if missing, so later file writes can assume it exists.
		cacheDir.mkdirs();
	}

	public void DisplayImage(String url, ImageView imageView, boolean isLoadOnlyFromCache) {
		// The latest url is recorded even when null (as the text "null"), so an older pending load
		// for this view no longer matches.
		imageViews.put(imageView, String.valueOf(url));
		Bitmap bitmap = url == null ? null : memoryCache.get(url);
		if (bitmap != null) {
			imageView.setImageBitmap(bitmap);
		} else if (url != null && !isLoadOnlyFromCache) {
			// The placeholder stays until the load finishes; with isLoadOnlyFromCache set, a cache
			// miss leaves the view unchanged.
			imageView.setImageResource(R.drawable.no_image);
			executor.execute(new PhotoLoader(url, imageView));
		}
	}

	class PhotoLoader implements Runnable {
		final String url;
		final ImageView imageView;

		PhotoLoader(String url, ImageView imageView) {
			this.url = url;
			this.imageView = imageView;
		}

		@Override
		public void run() {
			// The cache file name is the decimal hashCode of the url.
			File f = new File(cacheDir, String.valueOf(url.hashCode()));
			final Bitmap bitmap;
			try {
				if (!f.exists()) {
					download(f);
				}
				InputStream in = new FileInputStream(f);
				bitmap = BitmapFactory.decodeStream(in);
				in.close();
			} catch (IOException e) {
				// On a read or download error the cache file is removed, so the next request
				// downloads again.
				f.delete();
				return;
			}
			// A null bitmap means the data could not be decoded; nothing is cached or shown.
			if (bitmap == null) {
				return;
			}
			memoryCache.put(url, bitmap);
			handler.post(new Runnable() {
				@Override
				public void run() {
					// Runs on the main thread. The bitmap is set only if this view's latest
					// request is still this url, since recycled list rows may have been rebound
					// meanwhile.
					if (url.equals(imageViews.get(imageView))) {
						imageView.setImageBitmap(bitmap);
					}
				}
			});
		}

		private void download(File f) throws IOException {
			HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(10000);
			conn.setReadTimeout(10000);
			InputStream in = conn.getInputStream();
			// The download goes to a temp file and is renamed at the end, so the final name
			// appears only after the whole copy is written.
			File tmp = File.createTempFile("img", null, cacheDir);
			OutputStream out = new FileOutputStream(tmp);
			try {
				byte[] buf = new byte[4096];
				int n;
				while ((n = in.read(buf)) != -1) {
					out.write(buf, 0, n);
				}
			} finally {
				out.close();
				in.close();
				conn.disconnect();
			}
			tmp.renameTo(f);
		}
	}
}
