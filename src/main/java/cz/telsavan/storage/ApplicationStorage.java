package cz.telsavan.storage;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Locale;

/**
 * Files in one folder: an absolute path, or a folder of that name in the app's files directory when a context is
 * given. The folder is made when it is missing.
 */
public class ApplicationStorage {

    private final File mFolder;

    public ApplicationStorage(Context context, String folder) {
        mFolder = context == null || new File(folder).isAbsolute() ? new File(folder) : new File(context.getFilesDir(), folder);
        mFolder.mkdirs();
    }

    public File getStoragePath() {
        return mFolder;
    }

    /** The file of that name, or null when there is none. */
    public File getFile(String name) {
        File file = new File(mFolder, name);
        return file.isFile() ? file : null;
    }

    /** Writes the stream to the file; the number of bytes written, or -1 when it failed. */
    public long writeFileStream(String name, InputStream in) {
        File file = new File(mFolder, name);
        long size = 0;
        try (OutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) != -1; size += n) {
                out.write(buffer, 0, n);
            }
            return size;
        } catch (IOException e) {
            file.delete();
            return -1;
        }
    }

    public boolean writeFile(String name, byte[] data) {
        try (OutputStream out = new FileOutputStream(new File(mFolder, name))) {
            out.write(data);
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /** The files in a subfolder ("" for the folder itself); an empty array when there are none. */
    public File[] listFiles(String subFolder) {
        File[] files = new File(mFolder, subFolder).listFiles();
        return files == null ? new File[0] : files;
    }

    /** A size for people: "512 B", "1.5 kB", "3.2 MB", "1.1 GB". */
    public static String sizeToString(long size) {
        if (size < 1024) {
            return size + " B";
        }
        String[] units = {"kB", "MB", "GB", "TB"};
        double value = size;
        int unit = -1;
        while (value >= 1024 && unit < units.length - 1) {
            value /= 1024;
            unit++;
        }
        return String.format(Locale.ROOT, "%.1f %s", value, units[unit]);
    }
}
