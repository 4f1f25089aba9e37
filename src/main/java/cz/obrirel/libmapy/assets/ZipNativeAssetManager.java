package cz.obrirel.libmapy.assets;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import cz.obrirel.libmapy.SznMaps;
import cz.obrirel.maps.R;

import io.reactivex.Flowable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Predicate;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.LinkedList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Asset manager for copying assets from zip file to application data directory.
 */
public class ZipNativeAssetManager implements INativeAssetManager {

    private static final String LAST_ASSET_VERSION = "lastAssetVersion";
    private static final int NO_VERSION = -1;

    /**
     * Each asset has its own preference key, and an asset is extracted while the version stored
     * under that key is missing or differs from the current one. Keys must stay distinct, or two
     * assets would share one stored version.
     */
    private static final NativeAsset[] sRawAssets = new NativeAsset[] {
            new NativeAsset(R.raw.mapessentials, "map-essentials", "assetVersion"),
            new NativeAsset(R.raw.catalogue, "catalogue", getAssetVersionKey("catalogue")),
            new NativeAsset(R.raw.navigation_icons, "navigation-icons", "navigationIconVersion"),
            new NativeAsset(R.raw.licences, "licence-documents", getAssetVersionKey("licence-documents")),
    };

    private Context mContext;
    /**
     * File path to place all assets
     */
    private String mAssetsDir;

    private int mCurrentVersion;

    private boolean mAssetsReady;
    private Disposable mBuildDisposable;

    private List<INativeAssetManagerCallbacks> mCallbacks = new LinkedList<>();

    /**
     * Create instance
     *
     * @param context application context
     */
    public ZipNativeAssetManager(Context context) {
        mContext = context;
        mAssetsDir = context.getFilesDir().getAbsolutePath();

        // Read once, and NO_VERSION if the package lookup fails. This value is stored after each
        // asset is extracted.
        mCurrentVersion = getCurrentVersion();
    }

    @Override
    public void buildAssets() {
        // Callbacks are told of a start on every call, even when a build is already running and no
        // new one is started.
        onBuildStart();
        if (mBuildDisposable == null) {
            // Unzipping runs on the io scheduler, while onNext, onError and onComplete run on the
            // main thread. The disposable also serves as the "build running" flag, and onComplete
            // and onError clear it so a later call can build again.
            mBuildDisposable = Flowable.fromArray(sRawAssets)
                    .filter(new NativeAssetCheck())
                    .doOnNext(new NativeAssetUnzip(mContext, mAssetsDir))
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(this::onNext, this::onError, this::onComplete);
        }
    }

    private synchronized void onBuildStart() {
        for (INativeAssetManagerCallbacks callback : mCallbacks) {
            callback.onAssetBuildStart();
        }
    }

    @Override
    public synchronized boolean isAssetsReady() {
        if (mAssetsReady) {
            return true;
        } else if (mBuildDisposable != null) {
            return false;
        }

        // No scheduler is set, so this count runs synchronously on the calling thread and
        // mAssetsReady is updated before it is returned. It reads shared preferences on that
        // thread.
        Flowable.fromArray(sRawAssets)
                .filter(new NativeAssetCheck())
                .count()
                .subscribe(count -> mAssetsReady = count == 0);

        return mAssetsReady;
    }

    private static String getAssetVersionKey(String name) {
        return LAST_ASSET_VERSION + '_' + name;
    }

    private int getCurrentVersion() {
        int result = NO_VERSION;

        try {
            PackageInfo info = mContext.getPackageManager()
                    .getPackageInfo(mContext.getPackageName(), PackageManager.GET_ACTIVITIES);

            result = info.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // No result
        }

        return result;
    }

    /**
     * NO_VERSION when the key was never written.
     */
    private int getLastCheckedVersion(NativeAsset asset) {
        return mContext.getSharedPreferences(SznMaps.SHARED_PREFERENCES,
                Context.MODE_PRIVATE)
                .getInt(asset.prefKey, NO_VERSION);
    }

    /**
     * commit writes synchronously, so the stored version is on disk before onNext returns.
     */
    @SuppressLint("ApplySharedPref")
    private void saveLastCheckedVersion(NativeAsset asset, int version) {
        mContext.getSharedPreferences(SznMaps.SHARED_PREFERENCES,
                Context.MODE_PRIVATE)
                .edit()
                .putInt(asset.prefKey, version)
                .commit();
    }

    @Override
    public synchronized void addCallbacks(INativeAssetManagerCallbacks callback) {
        mCallbacks.add(callback);
    }

    @Override
    public synchronized void removeCallbacks(INativeAssetManagerCallbacks callback) {
        mCallbacks.remove(callback);
    }

    /**
     * Notify observers that assets extract the complete.
     */
    public synchronized void onComplete() {
        Log.i("ZipAssetManager", "Assets copy complete!");
        mBuildDisposable = null;
        mAssetsReady = true;

        for (INativeAssetManagerCallbacks callback : mCallbacks) {
            callback.onAssetBuildComplete();
        }
    }

    /**
     * Notify observers that assets extract have ended with some error.
     */
    public synchronized void onError(Throwable throwable) {
        Log.e("ZipAssetManager", "Assets copy error: " + throwable.toString());
        mBuildDisposable = null;
        mAssetsReady = false;

        for (INativeAssetManagerCallbacks callback : mCallbacks) {
            callback.onAssetBuildError();
        }
    }

    /**
     * Remembers that the given asset was extracted for the current application version.
     */
    public void onNext(NativeAsset asset) {
        Log.i("ZipAssetManager", "Assets copied: " + asset.id);
        // Marks the asset as extracted. From now on NativeAssetCheck filters it out.
        saveLastCheckedVersion(asset, mCurrentVersion);
    }

    private class NativeAssetCheck implements Predicate<NativeAsset> {
        @Override
        public boolean test(NativeAsset asset) throws Exception {
            // True when no version was ever stored or the stored version differs from the
            // current application version.
            final int lastVersion = getLastCheckedVersion(asset);
            return lastVersion == NO_VERSION || lastVersion != mCurrentVersion;
        }
    }

    /**
     * Small class which represent Native asset resource
     */
    static class NativeAsset {
        final String prefKey;
        public final int resource;
        public final String id;

        private NativeAsset(int resource, String id, String versionPrefKey) {
            this.resource = resource;
            this.id = id;
            this.prefKey = versionPrefKey;
        }
    }

    /**
     * Class extract all assets and place them into the application files directory.
     * It is directly hold the path to the assets.
     */
    private static class NativeAssetUnzip implements Consumer<NativeAsset> {

        /**
         * 100 * 1024 = 102400 bytes read per chunk.
         */
        private static final int FILE_BUFFER_SIZE = 100 * 1024;
        private Context mContext;

        private String mRootDir;

        private NativeAssetUnzip(Context context, String rootDir) {
            mContext = context;
            mRootDir = rootDir;
        }

        /**
         * Copies all native assets from resource's zip into the files directory.
         *
         * @param asset native asset which can be found in application's resources.
         */
        @Override
        public void accept(NativeAsset asset) {
            // Exceptions from opening or reading the archive, including the RuntimeExceptions of
            // createDirectory, are caught below, logged and rethrown, so the build ends with an error.
            InputStream inputStream = mContext.getResources().openRawResource(asset.resource);
            ZipInputStream zipStream = null;
            ZipEntry zipEntry;

            try {
                zipStream = new ZipInputStream(inputStream);

                while ((zipEntry = zipStream.getNextEntry()) != null) {

                    if (!zipEntry.isDirectory()) {
                        copyEntry(zipEntry, zipStream);
                    }
                    // Entries are read in archive order, and each one is closed before the next is
                    // fetched.
                    zipStream.closeEntry();
                }

                zipStream.close();
            } catch (Exception e) {
                Log.w("ZipNativeAssetManager", e.toString());
                throw new RuntimeException(e);
            } finally {
                try {
                    if (zipStream != null) {
                        zipStream.close();
                    } else {
                        inputStream.close();
                    }
                } catch (IOException e) {
                    Log.w("ZipNativeAssetManager", e.toString());
                }
            }
        }

        /**
         * Copies only file into the root directory.
         * Do not copy entries that are directories
         *
         * @param entry Item to zip file
         * @param zipStream Zip input stream
         */
        private void copyEntry(ZipEntry entry, ZipInputStream zipStream) {
            if (entry.isDirectory()) {
                return;
            }
            // For example, "icons/nav/arrow.png" gives fileName "arrow.png" and path "icons/nav".
            // Zip entry names use "/", which is File.separator on Android.
            final String[] parts = entry.getName().split(File.separator);
            final String fileName = parts[parts.length - 1];
            final String path = parts.length > 1 ? joinStrings(parts, 0, parts.length - 1) : "";
            final long copied = writeFileStream(fileName, path, zipStream);

            // writeFileStream returns -1 on an IOException. The failure is only logged, and the
            // next entry is still processed.
            if (copied < 0) {
                Log.e("ZipAssetManager", String.format("Can't" +
                        " write asset: %s - %s", fileName, path));
                // This can be an integrity issue.
            }
        }

        /**
         * end is exclusive, and parts[start] is always appended, even when end is not past start.
         * For example, ["a","b","c"] with 0 and 2 gives "a/b". parts must hold at least start+1
         * items.
         */
        private static String joinStrings(final String[] parts, final int start, final int end) {
            final StringBuilder builder = new StringBuilder();
            builder.append(parts[start]);

            for (int i = start + 1; i < end; i++) {
                builder.append(File.separator).append(parts[i]);
            }

            return builder.toString();
        }

        /**
         * Copy file stream into path from parameters.
         *
         * @param fileName Name of the file, what we want to create
         * @param entryPath root directory for the file
         * @param inputStream input stream from zip
         * @return Size of the copied
         */
        private long writeFileStream(String fileName, String entryPath,
                                    InputStream inputStream) {
            File dir = createDirectory(entryPath);
            File file = new File(dir, fileName);
            byte[] buffer = new byte[FILE_BUFFER_SIZE];

            try {
                // An existing file with the same name is overwritten.
                OutputStream fileOutputStream = new FileOutputStream(file);
                int length;
                long writeSize = 0;

                // On a ZipInputStream, read returns -1 at the end of the current entry, not of the
                // whole archive, so this loop copies exactly one entry.
                try {
                    while ((length = inputStream.read(buffer)) != -1) {
                        fileOutputStream.write(buffer, 0, length);
                        writeSize += length;
                    }
                } finally {
                    fileOutputStream.close();
                }
                return writeSize;
            } catch (IOException e) {
                Log.w("ZipNativeAssetManager", "Error when trying" +
                        " to write into file: " + e.toString());
            }
            // -1 marks a failed write. A successful copy of an empty entry returns 0.
            return -1;
        }

        /**
         * Creates a directory into hierarchy from parameters
         *
         * @param hierarchy directory hierarchy
         * @return File representation of the directory
         */
        private File createDirectory(String hierarchy) {
            File dir = new File(mRootDir, hierarchy);

            if (!dir.exists()) {
                // Any missing parent directories are created with it. A failure throws, and accept
                // catches and logs it.
                if (!dir.mkdirs()) throw new RuntimeException("Can't create directory: " + hierarchy);

            }

            // Also reached when the path already existed. A plain file at that path throws instead
            // of being used.
            if (dir.isFile()) {
                throw new RuntimeException("Directory exists and is " +
                        "file, actually: " + hierarchy);
            }

            return dir;
        }
    }
}
