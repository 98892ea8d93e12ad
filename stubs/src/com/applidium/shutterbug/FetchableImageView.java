// Stand-in for Shutterbug's FetchableImageView: an ImageView that fetches an image URL on a background
// thread (HttpURLConnection), decodes it with BitmapFactory and shows it on the main thread. Decoded
// images are kept in a small in-memory cache. If the fetch fails, the placeholder (or the image already
// shown) stays.
package com.applidium.shutterbug;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.ImageView;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

public class FetchableImageView extends ImageView {
	private static final int CACHE_LIMIT = 64;
	private static final Map<String, Bitmap> CACHE = new HashMap<String, Bitmap>();

	private String url;

	public FetchableImageView(Context context) {
		super(context);
	}

	public FetchableImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setImage(String url) {
		setImage(url, null);
	}

	public void setImage(final String url, Drawable placeholder) {
		this.url = url;
		Bitmap cached;
		synchronized (CACHE) {
			cached = CACHE.get(url);
		}
		if (cached != null) {
			setImageBitmap(cached);
			return;
		}
		if (placeholder != null) {
			setImageDrawable(placeholder);
		}
		if (url == null) {
			return;
		}
		Thread t = new Thread(new Runnable() {
			@Override
			public void run() {
				final Bitmap bitmap = fetch(url);
				if (bitmap == null) {
					return;
				}
				synchronized (CACHE) {
					if (CACHE.size() >= CACHE_LIMIT) {
						CACHE.clear();
					}
					CACHE.put(url, bitmap);
				}
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					@Override
					public void run() {
						// Only the latest URL asked of this view is shown.
						if (url.equals(FetchableImageView.this.url)) {
							setImageBitmap(bitmap);
						}
					}
				});
			}
		});
		t.setDaemon(true);
		t.start();
	}

	private static Bitmap fetch(String url) {
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(15000);
			conn.setReadTimeout(15000);
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return null;
			}
			InputStream in = conn.getInputStream();
			try {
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
}
