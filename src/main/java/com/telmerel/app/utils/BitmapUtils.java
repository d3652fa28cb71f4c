package com.telmerel.app.utils;

import android.graphics.Bitmap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public final class BitmapUtils {

	/**
	 * Writes the bitmap as JPEG to the file, replacing it. Returns false if the file could not be
	 * written.
	 */
	public static boolean saveBitmapTo(File file, Bitmap bitmap, boolean recycle) {
		boolean result = false;
		FileOutputStream out = null;
		try {
			out = new FileOutputStream(file);
			result = bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
				}
			}
			if (recycle) {
				bitmap.recycle();
			}
		}
		return result;
	}
}
