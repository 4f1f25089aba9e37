/*
 * Lists the storage locations the app can use and remembers the one the user chose. Locations come
 * from the mount table, from the platform's external files directories, or from those plus the
 * internal files directory. A selection is stored as a hidden token file created inside the chosen
 * directory, with the file's name kept in shared preferences. findSelectedStorage later looks for
 * the listed directory that still contains that file. StorageInfo carries each location's name,
 * path and space figures.
 */
package cz.telsavan.storage;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

public class AnuStorageManager {

	private static final String LOGTAG = "AnuStorageManager";
	private static final String DIR_FILES = "/files";
	private static final String DIR_DATA_ROOT = "/Android/data";
	private static final String PREF_STORAGE = "storagePrefs";
	private static final String PREF_SELECTED_TOKEN = "selectedToken";

	/**
	 * @return list of all mounted storages read from /proc/mounts
	 */
	public static final ArrayList<StorageInfo> getStorages(Context context) {
		// No package name is passed, so each entry's path is the mount point itself.
		return listStorage9(context, false);
	}

	/**
	 * @return list with available external storages
	 */
	public static final ArrayList<StorageInfo> getExternalFilesDirs(Context context) {
		return listStorage19(context);
	}
	/**
	 * @return list with available storages, including internal storage
	 */
	public static final ArrayList<StorageInfo> getFilesDirs(Context context) {
		ArrayList<StorageInfo> storages = getExternalFilesDirs(context);
		File internalFilesDir = context.getFilesDir();
		// The internal entry has no device and is inserted ahead of the external ones.
		StorageInfo internalStorage = new StorageInfo(null, context.getString(R.string.storage_internal), internalFilesDir.getAbsolutePath(),
				internalFilesDir.getTotalSpace(), internalFilesDir.getFreeSpace());
		storages.add(0, internalStorage);

		return storages;
	}
	
	public static boolean setStorageSelected(Context context, StorageInfo selectedStorage) {
		boolean result = false;
		File storage = new File(selectedStorage.path);
		if(storage.exists() && storage.isDirectory() && storage.canWrite()) {
			String tokenName = createStorageTokenFile();
			File token = new File(storage, tokenName);
			try {
				// createNewFile returns false if a file with that name already exists, and the
				// preference is then left unchanged.
				result = token.createNewFile();
			} catch (IOException e) {
				Log.w(LOGTAG, "Can't create selected strorage token: " + e);
			}
			if(result) {
				SharedPreferences.Editor editor = context.getSharedPreferences(PREF_STORAGE, 0).edit();
				editor.putString(PREF_SELECTED_TOKEN, tokenName);
				// commit writes synchronously, so the choice is saved before this method returns.
				editor.commit();
			}
		} else {
			Log.w(LOGTAG, "Can't set storage selected: " + selectedStorage.toString());
		}
		
		return result;
	}
	
	public static StorageInfo findSelectedStorage(Context context) {
		SharedPreferences prefs = context.getSharedPreferences(PREF_STORAGE, 0);
		String selectedToken = prefs.getString(PREF_SELECTED_TOKEN, null);
		StorageInfo result = null;
		
		// Returns null when nothing was selected, or when no listed directory still holds the
		// token file.
		if(!TextUtils.isEmpty(selectedToken)) {
			ArrayList<StorageInfo> storages = getFilesDirs(context);
			for(StorageInfo storage : storages) {
				// The first directory holding the token wins.
				if(isSelectedStorage(storage, selectedToken)) {
					result = storage;
					break;
				}
			}
		}
		
		return result;
	}
	
	private static String createStorageTokenFile() {
		return "." + System.currentTimeMillis() + ".storage";
	}
	
	private static boolean isSelectedStorage(StorageInfo storage, String selectedToken) {
		File storageDir = new File(storage.path);
		File selectedTokenFile = new File(storageDir, selectedToken);
		
		return selectedTokenFile.exists();
	}
	
	private static final ArrayList<StorageInfo> listStorage9(Context context, boolean addPackageDir) {
		ArrayList<StorageInfo> storages = new ArrayList<StorageInfo>();

		// Read the mount table
		String output = CommandLine.execute("cat", "/proc/mounts");

		// Each line of the mount table describes one mount, with fields separated by spaces.
		String[] lines = output.split("\n");

		String packageName = null;
		if (addPackageDir) {
			packageName = context.getPackageName();
		}

		for (String line : lines) {
			StorageInfo si = parseStorageFromMountLine(line, packageName);
			if (si != null) {
				if (!containsStorage(storages, si)) {
					storages.add(si);
				}
			}
		}

		return storages;
	}

	/**
	 * This returns the list of the application's external file storages. Primary and secondary
	 * storages are named by the folder preceding the root data folder: /Android/data
	 */
	@SuppressLint("NewApi")
	private static final ArrayList<StorageInfo> listStorage19(Context context) {
		ArrayList<StorageInfo> storages = new ArrayList<StorageInfo>();

		// The platform returns null entries for storages that are currently unavailable; these are
		// skipped and do not advance the counter i.
		File[] dirs = context.getExternalFilesDirs(null);

		int i = 0;
		for (File dir : dirs) {
			if (dir != null) {
				String dirPath = dir.getAbsolutePath();
				String storageName = "Storage " + i;
				// Check if it is the primary external storage name, comparing to the data root dir
				int rootDataIdx = dirPath.indexOf(DIR_DATA_ROOT);

				// Example: /storage/emulated/0/Android/data/<pkg>/files gives the prefix
				// /storage/emulated/0 and the name "0"; if the data root is absent or at position
				// 0, the name stays "Storage i".
				if (rootDataIdx > 0) {
					String[] storageNameParts = dirPath.substring(0, rootDataIdx).split("/");
					storageName = storageNameParts[storageNameParts.length - 1];
				}
				StorageInfo si = new StorageInfo(null, storageName, dirPath, dir.getTotalSpace(), dir.getFreeSpace());
				storages.add(si);
				i++;
			}
		}

		return storages;
	}

	/**
	 * From a /proc/mounts line and given a package name, it returns an StorageInfo object.
	 */
	private static StorageInfo parseStorageFromMountLine(String mountLine, String packageName) {
		String[] parts = mountLine.split(" ");
		StorageInfo result = null;

		// The first fields are the device, the mount point and the file system type, so at least
		// three are needed.
		if (parts.length >= 3) {
			File mountPoint = new File(parts[1]);
			// Only add mount points that are accesible and without 0 total space
			if (mountPoint.isDirectory() && mountPoint.canRead() && mountPoint.canWrite() && mountPoint.getTotalSpace() > 0) {

				// With a package name, the path points to the app's files folder below the mount
				// point; otherwise it is the mount point. Either way, a mount point of /mnt/sdcard
				// is named sdcard.
				String appFilesDir = (packageName == null) ? parts[1] : parts[1] + DIR_DATA_ROOT + "/" + packageName + DIR_FILES;
				String[] storageNameParts = parts[1].split("/");

				result = new StorageInfo(parts[0], storageNameParts[storageNameParts.length - 1], appFilesDir, mountPoint.getTotalSpace(),
						mountPoint.getFreeSpace());

			}
		}
		return result;
	}

	private static boolean containsStorage(ArrayList<StorageInfo> storages, StorageInfo storageToFind) {
		boolean contains = false;
		for (StorageInfo st : storages) {
			// An entry with the same path or the same device counts as a duplicate, so a device
			// mounted at two points is kept once, from its first line.
			if (st.path.equals(storageToFind.path) || st.device.equals(storageToFind.device)) {
				contains = true;
				break;
			}
		}

		return contains;
	}

	public static class StorageInfo {

		/**
		 * Private, so code outside this file sees only name, path and space; it is null for
		 * entries not read from the mount table.
		 */
		private String device;
		public final String name;
		public final String path;
		public final long totalSpace;
		public final long freeSpace;

		public StorageInfo(String device, String name, String path, long totalSpace, long freeSpace) {
			this.device = device;
			this.name = name;
			this.path = path;
			this.totalSpace = totalSpace;
			this.freeSpace = freeSpace;

		}

		@Override
		public String toString() {
			// Formats as name followed by free and total space, for example "sdcard (free/total)"
			// with both sizes converted by sizeToString.
			return "" + name + " (" + ApplicationStorage.sizeToString(freeSpace) + "/" + ApplicationStorage.sizeToString(totalSpace) + ")";
		}
	}
}
