/*
 * Robolectric tests of FileHelper: unzip gets archives built in memory and writes into a temporary
 * folder, and deleteFile is run on a small tree. The first test expects unzip to stop at an entry
 * that resolves above the target and return false. It should still leave behind the earlier file
 * and exactly one progress call.
 */
package com.telmerel.app.utils;

import static org.junit.Assert.*;

import com.telmerel.app.common.AsyncTaskWithProgress;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
public class FileHelperTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void unzipRefusesEntryOutsideTarget() throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
			// Entry order matters: the legal entry comes first, so it is already written when the
			// second is reached, and that one resolves to out/../out2/evil.txt. Each entry's body
			// is its own name.
			for (String name : new String[] {"pages/1.html", "../out2/evil.txt"}) {
				zip.putNextEntry(new ZipEntry(name));
				zip.write(name.getBytes());
			}
		}
		File out = new File(tmp.getRoot(), "out");
		// A one-element array, because the anonymous task can only change a captured local that is
		// effectively final.
		int[] progress = {0};
		AsyncTaskWithProgress task = new AsyncTaskWithProgress() {
			public boolean isCancelled() {
				return false;
			}

			public void publishProgressFromThread(Integer... values) {
				progress[0]++;
			}
		};
		assertFalse(FileHelper.unzip(new ByteArrayInputStream(bytes.toByteArray()), bytes.size(), out, task));
		assertTrue(new File(out, "pages/1.html").isFile());
		assertEquals(1, progress[0]);
		assertFalse(new File(tmp.getRoot(), "out2/evil.txt").exists());
	}

	@Test
	public void unzipMakesTheFoldersOfDirectoryEntries() throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
			// A directory entry with no data, then a file inside it; unzip is expected to create
			// the folder and still return true.
			zip.putNextEntry(new ZipEntry("pages/"));
			zip.putNextEntry(new ZipEntry("pages/1.html"));
			zip.write("one".getBytes());
		}
		File out = new File(tmp.getRoot(), "out");
		AsyncTaskWithProgress task = new AsyncTaskWithProgress() {
			public boolean isCancelled() {
				return false;
			}

			public void publishProgressFromThread(Integer... values) {
			}
		};
		assertTrue(FileHelper.unzip(new ByteArrayInputStream(bytes.toByteArray()), bytes.size(), out, task));
		assertTrue(new File(out, "pages").isDirectory());
		assertTrue(new File(out, "pages/1.html").isFile());
	}

	@Test
	public void deleteFileRemovesTree() throws Exception {
		File root = tmp.newFolder("game");
		assertTrue(new File(root, "a/b").mkdirs());
		assertTrue(new File(root, "a/b/c.txt").createNewFile());
		assertTrue(new File(root, "d.txt").createNewFile());
		assertTrue(FileHelper.deleteFile(root));
		assertEquals(0, tmp.getRoot().list().length);
		// Deleting a path that no longer exists also counts as success.
		assertTrue(FileHelper.deleteFile(root));
	}
}
