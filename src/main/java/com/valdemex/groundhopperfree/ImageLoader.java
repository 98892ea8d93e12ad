package com.valdemex.groundhopperfree;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;

import com.valdemex.ghlib.FileCache;
import com.valdemex.ghlib.GroundhopperApplication;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Loads the photo of a ground, scaled to the given width, and hands it to the activity's
 * imageLoaded(Bitmap) on the UI thread; null when there is none. The photo is kept in the
 * FileCache as "<groundId>.jpg", so it is fetched from the server only once. The activity
 * recycles the bitmap it gets.
 */
public class ImageLoader {

	private int width;
	private Activity activity;
	private FileCache fileCache;

	public ImageLoader(GroundhopperApplication app, int w, Activity a) {
		width = w;
		activity = a;
		fileCache = new FileCache(app);
	}

	public void DisplayImage(String groundId) {
		new LoadImageTask().execute(groundId);
	}

	private class LoadImageTask extends AsyncTask<String, Void, Bitmap> {
		@Override
		protected Bitmap doInBackground(String... reqParams) {
			String fileName = reqParams[0] + ".jpg";
			File f = fileCache.getFile(fileName);
			Bitmap b = decodeFile(f);
			if (b != null) return b;
			try {
				String getURL = "https://storage.example/groundphotos/" + fileName;
				HttpParams httpParameters = new BasicHttpParams();
				int timeoutConnection = 30000;
				HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
				int timeoutSocket = 30000;
				HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
				DefaultHttpClient client = new DefaultHttpClient(httpParameters);
				HttpGet get = new HttpGet(getURL);
				HttpResponse responseGET = client.execute(get);
				HttpEntity resEntity = responseGET.getEntity();
				if (resEntity != null) {
					byte[] data = EntityUtils.toByteArray(resEntity);
					// Only a photo is cached; a missing one (404) leaves no file behind.
					if (responseGET.getStatusLine().getStatusCode() == 200 && data.length > 0) {
						FileOutputStream os = new FileOutputStream(f);
						os.write(data);
						os.close();
						b = decodeFile(f);
						// A file that is no image is not kept.
						if (b == null) fileCache.deleteFile(fileName);
					}
				}
			} catch (Exception e) {
				b = null;
			}
			return b;
		}

		@Override
		protected void onPostExecute(Bitmap b) {
			// A screen that has gone away gets nothing; its bitmap is freed here.
			if (activity.isFinishing()) {
				if (b != null) b.recycle();
				return;
			}
			if (activity instanceof GroundLogoActivity) {
				((GroundLogoActivity) activity).imageLoaded(b);
			} else if (activity instanceof GroundActivity) {
				((GroundActivity) activity).imageLoaded(b);
			} else if (activity instanceof MatchViewActivity) {
				((MatchViewActivity) activity).imageLoaded(b);
			} else if (activity instanceof OtherUserActivity) {
				((OtherUserActivity) activity).imageLoaded(b);
			}
		}
	}

	/**
	 * Decodes the cached file scaled to the loader's width, keeping the aspect ratio; null when
	 * there is no file or it is no image.
	 */
	private Bitmap decodeFile(File f) {
		if (!f.exists()) return null;
		BitmapFactory.Options o = new BitmapFactory.Options();
		o.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(f.getAbsolutePath(), o);
		if (o.outWidth <= 0 || o.outHeight <= 0) return null;
		// Power-of-two subsampling first, never below the wanted width.
		int scale = 1;
		while (o.outWidth / (scale * 2) >= width) scale *= 2;
		BitmapFactory.Options o2 = new BitmapFactory.Options();
		o2.inSampleSize = scale;
		Bitmap b = BitmapFactory.decodeFile(f.getAbsolutePath(), o2);
		if (b == null) return null;
		if (width > 0 && b.getWidth() != width) {
			int h = (int) ((long) b.getHeight() * width / b.getWidth());
			if (h < 1) h = 1;
			Bitmap scaled = Bitmap.createScaledBitmap(b, width, h, true);
			if (scaled != b) b.recycle();
			b = scaled;
		}
		return b;
	}
}
