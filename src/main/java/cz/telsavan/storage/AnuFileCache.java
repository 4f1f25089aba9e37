/*
 * Keeps a size-bounded cache of files in an ApplicationStorage folder and tracks the total byte
 * count in memory. getFile touches a file's modification time, and freeSpace deletes the
 * oldest-modified files first, so the files read or written least recently go first. Each put
 * method first evicts only the amount by which the cache already exceeds its limit, then writes
 * and adds the new size. The total can therefore stay above the limit until the next put. All
 * public methods are synchronized on the instance.
 */
package cz.telsavan.storage;

import android.graphics.Bitmap;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Comparator;

public class AnuFileCache {

	private static final String LOGTAG = "AnuFileCache";
	private ApplicationStorage mCacheStorage;
	private long mMaxCacheSize;
	/**
	 * -1 marks the size as not yet computed; getCacheSize then sums the folder's file lengths
	 * once.
	 */
	private long mCurrentCacheSize = -1;

	public AnuFileCache(String cacheFolderName, long maxCacheSize) {
		mMaxCacheSize = maxCacheSize;

		mCacheStorage = new ApplicationStorage(null, cacheFolderName);
		mCurrentCacheSize = getCacheSize();
	}

	public synchronized File getFile(String fileId) {
		File file = mCacheStorage.getFile(fileId);
		if (file != null) {
			if (!file.setLastModified(System.currentTimeMillis())) {
				Log.w(LOGTAG, "Error setting last modification date for file: " + file.getAbsolutePath());
			}
		}

		return file;
	}

	public synchronized long putFile(String fileName, InputStream stream) {
		long fileSize = -1;
		// Example: with a limit of 1000 and a tracked size of 1200, at least 200 bytes are freed
		// before the write.
		if (mCurrentCacheSize > mMaxCacheSize) {
			freeSpace(mCurrentCacheSize - mMaxCacheSize);
		}

		fileSize = mCacheStorage.writeFileStream(fileName, stream);
		if (fileSize >= 0) {
			mCurrentCacheSize += fileSize;
		}
		return fileSize;
	}

	/**
	 * Writes file into the device file system and returns the file size.
	 * 
	 * @return the file size, if the cache entry was saved successfully, -1 otherwise
	 */
	public synchronized long putFile(String fileId, byte[] data) {
		long fileSize = -1;
		if (mCurrentCacheSize > mMaxCacheSize) {
			freeSpace(mCurrentCacheSize - mMaxCacheSize);
		}

		File oldFile = mCacheStorage.getFile(fileId);
		// Overwriting counts only the difference: replacing a 300-byte entry with 500 bytes adds
		// 200 to the total.
		long oldSize = (oldFile != null && oldFile.isFile()) ? oldFile.length() : 0;
		boolean written = mCacheStorage.writeFile(fileId, data);
		if (written) {
			fileSize = data.length;
			mCurrentCacheSize += fileSize - oldSize;
		}

		return fileSize;
	}

	public synchronized long putBitmap(String fileId, Bitmap bitmap,  Bitmap.CompressFormat format, int quality) {
		long fileSize = -1;
		if (mCurrentCacheSize > mMaxCacheSize) {
			freeSpace(mCurrentCacheSize - mMaxCacheSize);
		}

		File file = new File(mCacheStorage.getStoragePath(), fileId);
		OutputStream out = null;
		try {
			out = new FileOutputStream(file);
			bitmap.compress(format, quality, out);
			out.flush(); 
			out.close();
			fileSize = file.length();
			mCurrentCacheSize += fileSize;
		} catch (Exception e) {
			Log.e(getClass().getSimpleName(), "Error writing bitmap: " + e);
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (IOException ignored) {
				}
			}
		}

		return fileSize;
	}

	public synchronized long getCacheSize() {
		if (mCurrentCacheSize == -1) {
			mCurrentCacheSize = 0;
			File[] files = mCacheStorage.listFiles("");
			if (files != null) {
				for (File file : files) {
					if (file.isFile()) {
						mCurrentCacheSize += file.length();
					}
				}
			}
		}

		return mCurrentCacheSize;
	}

	public synchronized void freeSpace(long amount) {
		File[] files = mCacheStorage.listFiles("");
		if (files == null) {
			return;
		}
		// Ascending modification time puts the oldest files first.
		Arrays.sort(files, new FileTimeComparator());
		long freedSpace = 0;

		// Whole files are deleted until the freed total reaches amount; with sizes 200, 150 and
		// 500 in age order and an amount of 300, the first two go (350 bytes).
		for (File file : files) {
			long fileSize = file.length();
			if(!file.delete()) {
				Log.w(LOGTAG, "Error when removing file!!");
			}
			freedSpace += fileSize;
			mCurrentCacheSize -= fileSize;

			if (freedSpace >= amount) {
				break;
			}
		}
	}

	private static class FileTimeComparator implements Comparator<File> {
		@Override
		public int compare(File f1, File f2) {
			long f1Time = f1.lastModified();
			long f2Time = f2.lastModified();

			long diff = f1Time - f2Time;

			// Comparing by sign avoids casting the long difference to int, which could overflow.
			return (diff > 0) ? 1 : ((diff < 0) ? -1 : 0);
		}
	}

}
