/*
 * Keeps a list of items of type T on disk so they can be read back later and removed one at a
 * time. init must run first, because it fixes the directory that every other method reads from
 * cacheDirFile. cacheRequest writes one file per item, getCachedRequests loads them all into a map
 * keyed by file name, and deleteRequest removes one file by that same key.
 */
package com.galrotix.cache;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.HashMap;

/**
 * Stores each T as one Java-serialized file in a directory under the app's files dir. The file
 * name is the write time in milliseconds, or the next free one, and also serves as the key. T
 * must be Serializable, or writeObject fails and only logs.
 */
public class CacheManager<T> {
    public static String TAG = "Cache";
    private File cacheDirFile;

    /**
     * Only the first successful call sets the directory, so a later init with a different key
     * keeps the first one. mkdir creates just one level, which works here because the app's files
     * directory already exists.
     */
    private void checkCacheDir(String cacheKey, Context context) {
        try {
            if (cacheDirFile == null) {
                cacheDirFile = new File(context.getFilesDir(), cacheKey);
                if (!cacheDirFile.exists())
                    cacheDirFile.mkdir();
            }
        } catch (Exception ex) {
            Log.e(TAG, "checkCacheDir", ex);
        }
    }

    public void init(String cacheKey, Context context) {
        try {
            checkCacheDir(cacheKey, context);
        } catch (Exception e) {
            Log.e(TAG, "Could not create cache directory" + e.getLocalizedMessage());
        }
    }

    public void cacheRequest(T request) {
        //Create file
        FileOutputStream fos = null;
        ObjectOutputStream oos = null;
        File rFile = null;
        try {
            // A write in a millisecond whose name is taken moves on to the next free one, so no
            // cached request is overwritten.
            long time = System.currentTimeMillis();
            rFile = new File(cacheDirFile, "" + time);
            // createNewFile is atomic and returns false when the name exists. For example, two
            // writes at time 1000 produce files named "1000" and "1001".
            while (!rFile.createNewFile())
                rFile = new File(cacheDirFile, "" + ++time);
            fos = new FileOutputStream(rFile, false);
            oos = new ObjectOutputStream(fos);
            oos.writeObject(request);
        } catch (Exception e) {
            Log.e(TAG, "cacheRequest error: ", e);
        } finally {
            try {
                // Either stream may be null if creation failed, and the empty catch swallows that.
                // Closing oos also closes fos, and the second close has no further effect.
                oos.close();
            } catch (Exception e) {
            }
            try {
                fos.close();
            } catch (Exception e) {
            }
        }
    }

    /**
     * Returns every file's contents keyed by its name. A file that cannot be read maps to null,
     * not an omitted key. HashMap ordering means the entries do not come back in time order, and
     * an exception partway through returns only what was loaded so far.
     */
    public HashMap<String, T> getCachedRequests() {
        HashMap<String, T> reqs = new HashMap<String, T>();
        try {
            File[] files = cacheDirFile.listFiles();
            for (int i = 0; i < files.length; i++) {
                File f = files[i];
                Log.i(TAG, "Found cached request" + f.getName());
                T r = loadRequestData(f);
                reqs.put(f.getName(), r);
            }
        } catch (Exception ex) {
            Log.i(TAG, "Could not cache request" + ex.getLocalizedMessage());
        }
        return reqs;
    }

    private T loadRequestData(File rFile) {
        T request = null;
        FileInputStream fis = null;
        ObjectInputStream ois = null;

        try {
            fis = new FileInputStream(rFile);
            ois = new ObjectInputStream(fis);
            // An unchecked cast: a file holding another type is not caught here and shows up as a
            // ClassCastException only when the caller uses the value.
            request = (T) ois.readObject();
        } catch (Exception e) {
            Log.e(TAG, "loadRequestData error: ", e);
        } finally {
            try {
                fis.close();
            } catch (Exception e) {
            }
            try {
                ois.close();
            } catch (Exception e) {
            }
        }
        return request;
    }

    /**
     * The key is the file name given by getCachedRequests; an unknown key only logs and deletes
     * nothing.
     */
    public void deleteRequest(String cacheKey) {
        try {
            File f = new File(cacheDirFile, cacheKey);

            Log.i(TAG, "Deleting " + cacheKey + " from cache");
            if (f.exists()) {
                try {
                    f.delete();
                } catch (Exception ex) {
                    Log.i(TAG, "Could not delete " + cacheKey + " from cache", ex);
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "deleteRequest error: ", e);
        }

    }
}
