package com.meltedex.worker;

import android.graphics.Bitmap;

import java.io.FileOutputStream;
import java.io.IOException;

class ImageSaver {

	/**
	 * Writes the bitmap to path as PNG, replacing what was there; true when written.
	 */
	static boolean saveBitmap(Bitmap bitmap, String path) {
		// A null bitmap writes nothing, so any file already at path stays as it is.
		if (bitmap == null) {
			return false;
		}
		try (FileOutputStream out = new FileOutputStream(path)) {
			// PNG is lossless, so the quality value 100 has no effect.
			return bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		} catch (IOException e) {
			AppLog.logDebug(e.toString());
			return false;
		}
	}
}
