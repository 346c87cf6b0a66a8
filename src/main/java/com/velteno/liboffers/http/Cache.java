/*
 * Stores Serializable items as files in the app cache directory. Each file is named prefix, id,
 * separator and expiry milliseconds, so lookup and cleanup work from file names alone without
 * reading the contents. Writes build the name in getCacheFileForWrite and use Java serialization.
 * Reads find a file whose name before the separator equals prefix plus id, then deserialize it.
 * Expiry is not checked on read: expired files stay readable until
 * clearCacheOfAllItemsExpiringBefore deletes them. putCacheItemForId leaves older files for the
 * same id in place, so replaceCacheItemForId clears them first to keep one file per id.
 */
package com.velteno.liboffers.http;

import android.content.Context;

import com.velteno.liboffers.utils.OffersLog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Date;

import org.androidannotations.annotations.EBean;
import org.androidannotations.annotations.RootContext;

/**
 * Stores serialized items in the application cache directory, one file per item,
 * with the item's expiry time encoded in the file name.
 */
@EBean
public class Cache {
    /**
     * Injected root context; every method works only inside its cache directory.
     */
    @RootContext
    Context context;

    /**
     * Sits between the id and the expiry. Every parser here splits at its first occurrence, so the
     * text after it must be the decimal expiry milliseconds.
     */
    private static final String FILE_TIMESTAMP_SEPARATOR = "_-_";
    private static final String FILE_PREFIX = "ptocache_";

    /**
     * Returns null when no file matches, the file cannot be read, or deserialization fails.
     * Failures are logged, not thrown. A null or empty id throws IllegalArgumentException.
     */
    public Object getCacheItemForId(String id) {
        if (id == null || id.isEmpty()) {
            throw new IllegalArgumentException("Bad ID");
        }
        File cacheItemFile = getCacheFileForIdIfExists(id);
        if (cacheItemFile == null) {
            return null;
        }
        if (!cacheItemFile.canRead()) {
            return null;
        }

        FileInputStream fileInputStream = null;
        Object result = null;
        try{
            fileInputStream = new FileInputStream(cacheItemFile);
            ObjectInputStream ois=new ObjectInputStream(fileInputStream);
            // If readObject throws, result stays null, and the file that failed is not deleted.
            result=ois.readObject();
        } catch (Throwable t) {
            OffersLog.e("Offers", "Failed to get item " + id + " from cache: " + t);
        } finally {
            if (fileInputStream != null) {
                try {
                    fileInputStream.close();
                } catch (Throwable t) {
                    OffersLog.e("Offers", "Failed to close cache: " + t);
                }
            }
        }
        return result;
    }

    /**
     * Deletes every file for this exact id, whatever its expiry, before writing. If the write then
     * fails, the old item is already gone.
     */
    public void replaceCacheItemForId(String id, Serializable object, Date expiry) {
        clearCacheOfAllItemsWithId(id);
        putCacheItemForId(id, object, expiry);
    }

    /**
     * Throws on an empty id or a null object, and getCacheFileForWrite throws on a null expiry,
     * all before any file is opened. Errors while writing are only logged, so the caller gets no
     * sign of failure.
     */
    public void putCacheItemForId(String id, Serializable object, Date expiry) {
        if(id == null || id.isEmpty()) {
            throw new IllegalArgumentException("Bad ID");
        }
        if (object == null) {
            throw new IllegalArgumentException("Null object");
        }

        File cacheItemFile = getCacheFileForWrite(id, expiry);
        ObjectOutputStream oos = null;
        FileOutputStream fos = null;
        try{
            fos = new FileOutputStream(cacheItemFile);
            oos = new ObjectOutputStream(fos);
            oos.writeObject(object);
            fos.getFD().sync();
        } catch (Throwable t) {
            OffersLog.e("Offers", "Failed to store item " + id + " in cache: " + t);
        } finally {
            if (oos != null || fos != null) {
                try {
                    // Closing the object stream also closes the file stream under it; without one
                    // the file stream is closed on its own.
                    (oos != null ? oos : fos).close();
                } catch(Throwable t) {
                    OffersLog.e("Offers", "Failed to close cache " + t);
                }
            }
        }
    }

    /**
     * Deletes every file whose name contains the prefix anywhere, regardless of id or expiry. A
     * failed delete is logged and the loop goes on.
     */
    public void clearCacheOfAllItems() {
        File cacheFolder = context.getCacheDir();
        FilenameFilter prefixFilter = new FilenameFilter() {
            @Override
            public boolean accept(File dir, String filename) {
                if (filename.contains(FILE_PREFIX)) {
                    return true;
                }
                return false;
            }
        };
        String[] matchingFiles = cacheFolder.list(prefixFilter);
        for (String filename : matchingFiles) {
            File fileToDelete = new File(cacheFolder + "/" + filename);
            if (!fileToDelete.delete()) {
                OffersLog.e("Offers", "Failed to delete file " + filename + " from cache");
            }
        }
    }

    /**
     * Deletes items whose expiry is at or before date. For example, a file named
     * ptocache_offers_-_1000 is removed for a date of 1000 ms but kept for 999. Names with no
     * separator, or with a tail that is not a number, are kept.
     */
    public void clearCacheOfAllItemsExpiringBefore(final Date date) {
        File cacheFolder = context.getCacheDir();
        FilenameFilter prefixFilter = new FilenameFilter() {
            @Override
            public boolean accept(File dir, String filename) {
                if (filename.contains(FILE_PREFIX)) {
                    int locationOfSeparator = filename.indexOf(FILE_TIMESTAMP_SEPARATOR);
                    if (locationOfSeparator == -1) {
                        return false;
                    }
                    // Takes everything after the first separator, so Long.valueOf parses only when
                    // that tail is a signed or unsigned decimal number.
                    String timestampString = filename.substring(locationOfSeparator + FILE_TIMESTAMP_SEPARATOR.length(), filename.length());
                    Long timestampMillis;
                    try {
                        timestampMillis = Long.valueOf(timestampString);
                    } catch (NumberFormatException e) {
                        return false;
                    }
                    Long lastAvailableMillis = date.getTime();
                    // Equal timestamps count as expired.
                    return (timestampMillis <= lastAvailableMillis);
                }
                return false;
            }
        };
        String[] matchingFiles = cacheFolder.list(prefixFilter);
        for (String filename : matchingFiles) {
            File fileToDelete = new File(cacheFolder + "/" + filename);
            if (!fileToDelete.delete()) {
                OffersLog.e("Offers", "Failed to delete file " + filename + " from cache");
            }
        }
    }

    /**
     * Matches the whole id, so an id that appears inside another item's name leaves that item.
     */
    private void clearCacheOfAllItemsWithId(final String id) {
        File cacheFolder = context.getCacheDir();
        FilenameFilter prefixFilter = new FilenameFilter() {
            @Override
            public boolean accept(File dir, String filename) {
                if (filename.contains(FILE_PREFIX)) {
                    int locationOfSeparator = filename.indexOf(FILE_TIMESTAMP_SEPARATOR);
                    if (locationOfSeparator == -1) {
                        return false;
                    }
                    String stringWithoutTimestamp = filename.substring(0, locationOfSeparator);
                    return (stringWithoutTimestamp.equals(FILE_PREFIX + id));
                }
                return false;
            }
        };
        String[] matchingFiles = cacheFolder.list(prefixFilter);
        for (String filename : matchingFiles) {
            File fileToDelete = new File(cacheFolder + "/" + filename);
            if (!fileToDelete.delete()) {
                OffersLog.e("Offers", "Failed to delete file " + filename + " from cache");
            }
        }
    }

    /**
     * Returns the first name that File.list yields, and that method gives no order, so any one of
     * several files for an id may come back. Returns null when nothing matches or the listing
     * returns null.
     */
    private File getCacheFileForIdIfExists(final String id) {
        File cacheFolder = context.getCacheDir();
        FilenameFilter prefixFilter = new FilenameFilter() {
            @Override
            public boolean accept(File dir, String filename) {
                // The part before the separator must be the prefix and the whole id.
                int locationOfSeparator = filename.indexOf(FILE_TIMESTAMP_SEPARATOR);
                if (locationOfSeparator == -1) {
                    return false;
                }
                String stringWithoutTimestamp = filename.substring(0, locationOfSeparator);
                return (stringWithoutTimestamp.equals(FILE_PREFIX + id));
            }
        };
        String[] matchingFiles = cacheFolder.list(prefixFilter);
        if (matchingFiles == null || matchingFiles.length == 0) {
            return null;
        }

        return new File(cacheFolder + "/" + matchingFiles[0]);
    }

    /**
     * For example, id "offers" with an expiry of 1000 ms gives ptocache_offers_-_1000 in the cache
     * directory. This only builds the path; it neither creates the file nor looks for existing
     * ones.
     */
    private File getCacheFileForWrite(String id, Date expiry) {
        if (expiry == null) {
            throw new IllegalArgumentException("No expiry set");
        }
        if (id == null || id.isEmpty()) {
            throw new IllegalArgumentException("No ID set");
        }
        File cacheFolder = context.getCacheDir();
        return new File(cacheFolder.getPath() + "/" + FILE_PREFIX + id + FILE_TIMESTAMP_SEPARATOR + expiry.getTime());
    }
}
