/*
 * Finds the games directory under the app cache, preferring external cache over internal. Before
 * returning it, it creates the cache root, a .nomedia marker so media scanners skip the files, and
 * the directory itself.
 */
package com.telmerel.app.data;

import android.content.Context;

import java.io.File;

public final class StorageProvider {

	public static final String IMAGE_DETAIL_POSTFIX = "-detail.png";
	public static final String IMAGE_LIST_POSTFIX = "-list.png";

	public static StorageProvider.Request with(Context context) {
		return new StorageProvider.Request(context);
	}

	public static class Request {

		private final Context context;

		private Request(Context context) {
			this.context = context;
		}

		/**
		 * Any exception is printed and turns into a null return, e.g. when creating .nomedia
		 * fails, so callers must handle null.
		 */
		public File getContentDirectory() {
			File root = null;
			try {
				if (context.getExternalCacheDir() == null) {
					root = context.getCacheDir();
				} else {
					root = context.getExternalCacheDir();
				}

				File nomedia = new File(root, ".nomedia");
				File directory = new File(root, "games");

				if (!root.exists()) {
					root.mkdirs();
				}
				if (!nomedia.exists()) {
					nomedia.createNewFile();
				}
				if (!directory.exists()) {
					directory.mkdirs();
				}

				return directory;

			} catch (Exception e) {
				e.printStackTrace();
			}

			return null;
		}
	}
}
