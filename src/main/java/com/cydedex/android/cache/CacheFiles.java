package com.cydedex.android.cache;

import android.content.Context;
import android.liqucn.util.codec.MD5;

import org.apache.http.NameValuePair;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

/**
 * Cached responses under getCacheDir()/liqucache. Each entry is a downloaded file plus an index
 * file "<md5 of type, uri and params>.idx" naming it with its uri, type, time and expiry.
 * mRequestParams is never part of the key: it carries a fresh timestamp on every request.
 */
final class CacheFiles {

    private static final String KEY_URI = "uri";
    private static final String KEY_TYPE = "type";
    private static final String KEY_FILE = "file";
    private static final String KEY_TIME = "time";
    private static final String KEY_EXPIRES = "expires";

    /**
     * One lock per process for every index read, write and delete, so an index and the file it
     * names change together.
     */
    private static final Object sLock = new Object();

    private CacheFiles() {
    }

    static File getCacheDir(Context context) {
        File dir = new File(context.getCacheDir(), CacheConstants.CACHE_SUBDIR);
        // A failed mkdirs is ignored; later reads then find no index.
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return dir;
    }

    /**
     * The cached file of this request while it is younger than info.mExpires, else null. A
     * negative mExpires is never served.
     */
    static File getCacheFile(Context context, CacheManager mgr, RequestInfo info) {
        if (info.mExpires < 0) {
            return null;
        }
        synchronized (sLock) {
            Properties entry = readIndex(getIndexFile(context, info));
            if (entry == null) {
                return null;
            }
            // A missing time reads as 0, which is older than any expiry in practice. A malformed
            // value throws NumberFormatException.
            long time = Long.parseLong(entry.getProperty(KEY_TIME, "0"));
            // Example: stored at T with mExpires 3,600,000 serves until T + 3,599,999 ms. An
            // expiry of 0 never serves.
            if (System.currentTimeMillis() - time >= info.mExpires) {
                return null;
            }
            File file = new File(entry.getProperty(KEY_FILE, ""));
            // The index can outlive its file; a missing file counts as no cache.
            return file.exists() ? file : null;
        }
    }

    /**
     * Records the downloaded file as the entry of info, replacing and deleting the previous one.
     * With a negative mExpires an api or image result is not kept, and the file is deleted.
     */
    static void insertCache(Context context, RequestInfo info, File downloaded) {
        if (downloaded == null) {
            return;
        }
        // File downloads are recorded even with a negative expiry. The next removeExpiredEntries
        // deletes such an entry together with its file.
        if (info.mExpires < 0 && info.mType != ResType.file) {
            downloaded.delete();
            return;
        }
        synchronized (sLock) {
            File indexFile = getIndexFile(context, info);
            Properties old = readIndex(indexFile);
            Properties entry = new Properties();
            entry.setProperty(KEY_URI, info.mUri);
            entry.setProperty(KEY_TYPE, info.mType.name());
            entry.setProperty(KEY_FILE, downloaded.getAbsolutePath());
            entry.setProperty(KEY_TIME, String.valueOf(System.currentTimeMillis()));
            entry.setProperty(KEY_EXPIRES, String.valueOf(info.mExpires));
            writeIndex(indexFile, entry);
            if (old != null) {
                File oldFile = new File(old.getProperty(KEY_FILE, ""));
                // The old file is deleted only when it is not the new file, so re-inserting the
                // same path keeps it.
                if (!oldFile.equals(downloaded.getAbsoluteFile())) {
                    oldFile.delete();
                }
            }
        }
    }

    /**
     * True when file is the recorded entry of info.
     */
    static boolean isCacheFile(Context context, RequestInfo info, File file) {
        synchronized (sLock) {
            Properties entry = readIndex(getIndexFile(context, info));
            // The stored path is absolute, so the argument is made absolute before comparing.
            return entry != null && new File(entry.getProperty(KEY_FILE, "")).equals(file.getAbsoluteFile());
        }
    }

    /**
     * Deletes the entries whose uri equals key and those whose type name is one of groupCodes
     * ("api", "image", "file"). Either may be null.
     */
    static void removeCache(Context context, String key, String[] groupCodes) {
        synchronized (sLock) {
            File[] indexFiles = listIndexFiles(context);
            for (File indexFile : indexFiles) {
                Properties entry = readIndex(indexFile);
                // Unreadable index: it is deleted, but the file it named stays on disk.
                if (entry == null) {
                    indexFile.delete();
                    continue;
                }
                // Uri match ignores params, so all entries for a uri go together.
                boolean remove = key != null && key.equals(entry.getProperty(KEY_URI));
                if (!remove && groupCodes != null) {
                    for (String group : groupCodes) {
                        if (group != null && group.equals(entry.getProperty(KEY_TYPE))) {
                            remove = true;
                            break;
                        }
                    }
                }
                if (remove) {
                    deleteEntry(indexFile, entry);
                }
            }
        }
    }

    /**
     * Deletes the entries older than the expiry they were stored with.
     */
    static void removeExpiredEntries(Context context) {
        long now = System.currentTimeMillis();
        synchronized (sLock) {
            File[] indexFiles = listIndexFiles(context);
            for (File indexFile : indexFiles) {
                Properties entry = readIndex(indexFile);
                if (entry == null) {
                    indexFile.delete();
                    continue;
                }
                long time = Long.parseLong(entry.getProperty(KEY_TIME, "0"));
                // A missing expiry reads as -1, so the entry is removed.
                long expires = Long.parseLong(entry.getProperty(KEY_EXPIRES, "-1"));
                if (expires < 0 || now - time >= expires) {
                    deleteEntry(indexFile, entry);
                }
            }
        }
    }

    private static void deleteEntry(File indexFile, Properties entry) {
        new File(entry.getProperty(KEY_FILE, "")).delete();
        indexFile.delete();
    }

    private static File[] listIndexFiles(Context context) {
        File[] files = getCacheDir(context).listFiles();
        if (files == null) {
            return new File[0];
        }
        int count = 0;
        for (File file : files) {
            if (file.getName().endsWith(CacheConstants.CACHE_INDEX_SUFFIX)) {
                // Compacts the index files to the front of the listing array, then copies that
                // prefix.
                files[count++] = file;
            }
        }
        File[] indexFiles = new File[count];
        System.arraycopy(files, 0, indexFiles, 0, count);
        return indexFiles;
    }

    private static File getIndexFile(Context context, RequestInfo info) {
        return new File(getCacheDir(context), getKey(info) + CacheConstants.CACHE_INDEX_SUFFIX);
    }

    // type, method, uri and params: the fields of RequestInfo.equals
    private static String getKey(RequestInfo info) {
        StringBuilder sb = new StringBuilder();
        // Params are hashed in the order given, so the same params in another order make a
        // different key.
        sb.append(info.mType).append('\n').append(info.mMethod).append('\n').append(info.mUri);
        if (info.mParams != null) {
            for (NameValuePair pair : info.mParams) {
                sb.append('\n').append(pair.getName()).append('=').append(pair.getValue());
            }
        }
        return MD5.md5Hex(sb.toString());
    }

    private static Properties readIndex(File indexFile) {
        if (!indexFile.exists()) {
            return null;
        }
        InputStream is = null;
        try {
            is = new FileInputStream(indexFile);
            Properties entry = new Properties();
            // A partly written index loads with missing keys, which the callers' defaults cover.
            entry.load(is);
            return entry;
        } catch (IOException e) {
            return null;
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                }
            }
        }
    }

    private static void writeIndex(File indexFile, Properties entry) {
        OutputStream os = null;
        try {
            os = new FileOutputStream(indexFile);
            entry.store(os, null);
        } catch (IOException e) {
            // A failed write removes the partial index, so the entry reads as absent rather than
            // half written.
            indexFile.delete();
        } finally {
            if (os != null) {
                try {
                    os.close();
                } catch (IOException e) {
                }
            }
        }
    }

}
