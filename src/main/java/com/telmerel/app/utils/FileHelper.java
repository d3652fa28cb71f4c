/*
 * Unpacks a zip stream into a folder while reporting progress, deletes files and directory trees,
 * and reports free space on the data partition. unzip returns false instead of throwing when any
 * entry fails; the entries written before that stay on disk.
 */
package com.telmerel.app.utils;

import android.content.Context;
import android.os.Environment;
import android.os.StatFs;
import android.text.format.Formatter;

import com.telmerel.app.common.AsyncTaskWithProgress;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public final class FileHelper {

	public static Boolean unzip(InputStream is, long totalSize, File outputFolder,
			AsyncTaskWithProgress task) throws Exception {
		FileOutputStream fos = null;
		Boolean result = true;
		try {
			int totalUnzipSize = 0;
			int totalBytes = (int) totalSize;
			ZipInputStream zis = new ZipInputStream(is);
			ZipEntry ze = null;
			byte[] buffer = new byte[1024];
			// The trailing separator makes a sibling such as "out2" fail the prefix check against
			// "out".
			String outputPath = outputFolder.getCanonicalPath() + File.separator;
			while ((ze = zis.getNextEntry()) != null) {
				File file = new File(outputFolder, ze.getName());
				// reject entries that would be written outside the output folder
				if (!file.getCanonicalPath().startsWith(outputPath)) {
					throw new IOException("Zip entry outside of target folder: " + ze.getName());
				}
				if (!file.getParentFile().exists()) {
					file.getParentFile().mkdirs();
				}
				if (ze.isDirectory()) {
					file.mkdirs();
				} else {
					// The field holds the latest stream, so the finally block can close it if
					// copying aborts midway.
					fos = new FileOutputStream(file);
					int len;
					while ((len = zis.read(buffer)) != -1) {
						fos.write(buffer, 0, len);
					}
					fos.close();
				}
				// Progress adds each entry's compressed size, measured against totalSize from the
				// caller.
				totalUnzipSize += (int) ze.getCompressedSize();
				task.publishProgressFromThread(totalBytes, totalUnzipSize);
			}
		} catch (Exception e) {
			e.printStackTrace();
			result = false;
		} finally {
			if (fos != null) {
				try {
					fos.close();
				} catch (IOException e) {
				}
			}
		}
		return result;
	}

	public static boolean deleteFile(File file) throws IOException {
		boolean result = false;
		if (!file.exists()) {
			result = true;
		} else if (file.isDirectory()) {			
			File[] files = file.listFiles();
			boolean isEmpty = true;
			for (File child : files) {
				if (!deleteFile(child)) {
					isEmpty = false;
					// Stops at the first child that cannot be deleted, which leaves this directory
					// in place.
					break;
				}
			}
			if (isEmpty) {
				// The directory is renamed to its path plus the current milliseconds; if the
				// rename fails, the new path does not exist and the result is false.
				File todelete = new File(file.getAbsolutePath()
						+ System.currentTimeMillis());
				file.renameTo(todelete);
				result = todelete.delete();
			}
		} else {
			result = file.delete();
		}
		return result;
	}
	
	public static String getFreeSpaceAsString(Context ctx) {
		return Formatter.formatFileSize(ctx, getFreeSpace());
	}

	public static float getFreeSpaceInMegabyte() {
		// E.g. 5242880 bytes give 5.0.
		return getFreeSpace() / 1024.0f / 1024.0f;
	}

	public static Long getFreeSpace() {
		File base = Environment.getDataDirectory();
		StatFs stat = new StatFs(base.getPath());
		long blockSize = stat.getBlockSize();
		long availableBlocks = stat.getAvailableBlocks();
		return availableBlocks * blockSize;
	}

}
