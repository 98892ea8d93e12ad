package com.valdemex.ghlib;

import android.content.Context;
import java.io.File;

/**
 * The disk cache of ground photos, one file per ground named "<groundId>.jpg", in the app's
 * cache folder. ImageLoader writes and reads it.
 */
public class FileCache {

	private File cacheDir;

	public FileCache(Context context) {
		cacheDir = new File(context.getCacheDir(), "groundimages");
		if (!cacheDir.exists())
			cacheDir.mkdirs();
	}

	public File getFile(String fileName) {
		return new File(cacheDir, fileName);
	}

	public void deleteFile(String fileName) {
		File f = getFile(fileName);
		if (f.exists())
			f.delete();
	}
}
