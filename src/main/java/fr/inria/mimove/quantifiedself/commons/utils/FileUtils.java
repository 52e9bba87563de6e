/*
 * Static helpers for files on the device: decoding a Base64 string into a Bitmap, reading a whole
 * file into memory, deleting directory trees, and preparing the app's folders on external storage.
 * createDirs moves the older storage folder into the current one when it is present, wiping the
 * current one first if both exist with recursiveDelete. It then makes sure the tiles subfolder
 * exists.
 */
package fr.inria.mimove.quantifiedself.commons.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.util.Base64;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

public class FileUtils {
	/**
	 * Paths relative to the external storage root; TILE_STORAGE_DIR nests inside
	 * AMBICITI_STORAGE_DIR.
	 */
	public static String AMBICITI_STORAGE_DIR = "/Ambiciti";
	public static String SOUNDCITY_STORAGE_DIR = "/SoundCity";
	public static String TILE_STORAGE_DIR = AMBICITI_STORAGE_DIR + "/tiles";

	public static Bitmap getBitmapFromString(String encodedBitmap) {
		// Flag 0 is Base64.DEFAULT. BitmapFactory returns null when the bytes are not a decodable
		// image.
		byte[] decodedByte = Base64.decode(encodedBitmap, 0);
		return BitmapFactory.decodeByteArray(decodedByte, 0, decodedByte.length);
	}

	public static byte[] readFileByteArray(File file) throws java.io.IOException {

		// The array is sized from file.length() at call time. A short first read is completed in a
		// loop through tmpBuff: with size 10 and a first read of 6, remain is 4 and the next bytes
		// are copied in at offset 6.
		int size = (int) file.length();
		byte[] bytes = new byte[size];
		byte[] tmpBuff = new byte[size];
		FileInputStream fis = new FileInputStream(file);
		try {

			int read = fis.read(bytes, 0, size);
			if (read < size) {
				int remain = size - read;
				while (remain > 0) {
					read = fis.read(tmpBuff, 0, remain);
					System.arraycopy(tmpBuff, 0, bytes, size - remain, read);
					remain -= read;
				}
			}
		} catch (IOException e) {
			throw e;
		} finally {
			fis.close();
		}

		return bytes;
	}

	/**
	 * Deletes everything under dir but keeps dir itself. Returns false if any entry could not be
	 * deleted, and true when dir cannot be listed.
	 */
	public static boolean deleteContents(File dir) {
		File[] files = dir.listFiles();
		boolean success = true;
		if (files != null) {
			for (File file : files) {
				if (file.isDirectory()) {
					success &= deleteContents(file);
				}
				if (!file.delete()) {
					success = false;
				}
			}
		}
		return success;
	}

	/**
	 * Synchronized on the class, so concurrent callers do not migrate or create the folders at the
	 * same time.
	 */
	public static synchronized void createDirs() {
		File storagePath = new File(Environment.getExternalStorageDirectory(), FileUtils.AMBICITI_STORAGE_DIR);
		if (!storagePath.exists()) {
			// migrate if possible (if the old SoundCity directory is there)
			File scPath = new File(Environment.getExternalStorageDirectory(), FileUtils.SOUNDCITY_STORAGE_DIR);
			if (scPath.exists()) {
				scPath.renameTo(storagePath);
			} else {
				storagePath.mkdir();
			}
		} else {
			// there is both soundcity and ambiciti.  net result - totally delete ambiciti and replace it.
			File scPath = new File(Environment.getExternalStorageDirectory(), FileUtils.SOUNDCITY_STORAGE_DIR);
			if (scPath.exists()) {
				recursiveDelete(storagePath);
				scPath.renameTo(storagePath);
			}
		}
		// mkdir creates only the last level, so this depends on the parent folder made or moved
		// above.
		storagePath = new File(Environment.getExternalStorageDirectory() + FileUtils.TILE_STORAGE_DIR);
		if (!storagePath.exists()) {
			storagePath.mkdir();
		}
	}

	/**
	 * Children go first because File.delete fails on a non-empty directory. Every error is
	 * swallowed, so a failure only leaves entries in place.
	 */
	private static void recursiveDelete(File dir) {
		try {
			if (dir.isDirectory()) { // try delete any children of this
				try {
					File[] children = dir.listFiles();
					for (File child : children) {
						recursiveDelete(child);
					}
				} catch (Exception e) {
				} // swallow any error

			}
			try {
				dir.delete();
			} catch (Exception e) {
			}
		} catch (Exception e) {
		} // swallow any error
	}
}
