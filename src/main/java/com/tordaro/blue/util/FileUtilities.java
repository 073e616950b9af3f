package com.tordaro.blue.util;

import android.content.Context;

import java.io.File;
import java.io.FilenameFilter;

/**
 * Utilities for file creation and renaming.
 */
public abstract class FileUtilities {

    private final static String TAG = "FileUtilities";

    public static final String ETAG_FILENAME_SEPARATOR = "-ETAG-";

    /** Returns the external cache directory, falling back to the internal one. */
    public static File getCacheDir(Context context) {

        File cache;
        cache = context.getExternalCacheDir();

        // getExternalCacheDir returns null when external storage is unavailable, so the internal
        // cache dir is used instead.
        if (cache == null) {
            cache = context.getCacheDir();
        }

        return cache;
    }

    /**
     * Returns a File object in the cache directory for the downloaded doc with the
     * associated eTag (if there is one).
     * @param baseFilename base filename to return file matching, e.g. hash of doc uri without ETAG
     * @return most recent matching File in cache, or a new File for baseFilename in the cache
     * directory if none exists
     */
    public static File getCacheFile(Context context, final String baseFilename) {

        /*
        Loop through all files in the cache dir matching
        by the base filename, and keep the most recent, deleting any others.
         */
        File[] entries = getCacheDir(context).listFiles(new FilenameFilter(){
            @Override
            public boolean accept(File dir, String name) {
                // Prefix matching picks up both the bare file and any "-ETAG-" renamed variant,
                // but also any other name sharing the prefix.
                return name.startsWith(baseFilename);
            }
        });

        File cacheFile = null;

        // listFiles returns null if the directory cannot be read, which is treated the same as
        // having no matches.
        if (entries != null) {

            for (File entry : entries) {
                if (cacheFile == null) {
                    cacheFile = entry;
                } else {
                    // When timestamps are equal the file already kept wins and the later entry is
                    // deleted, so exactly one match survives.
                    if (entry.lastModified() > cacheFile.lastModified()) {
                        cacheFile.delete();
                        cacheFile = entry;
                    } else {
                        entry.delete();
                    }
                }
            }
        }

        // The returned File may not exist yet; callers create it by writing to it. It stays null
        // only if URI resolution fails.
        if (cacheFile == null) {
            try {
                cacheFile = new File(getCacheDir(context).toURI().resolve(baseFilename));
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }
        }

        return cacheFile;
    }

    /**
     * Returns String (with quotes applied as string received from
     * server) of eTag for the given File from renaming using the
     * ETAG_FILENAME_SEPARATOR
     */
    public static String getETagFromFile(File file) {
        String eTag = null;
        String[] separated = file.getName().split(ETAG_FILENAME_SEPARATOR);
        // The eTag is returned only when the name splits into exactly two parts; no separator, or
        // more than one, gives null.
        if (separated.length == 2) {
            eTag = "\"".concat(separated[1]).concat("\"");
        }
        return eTag;
    }

    /**
     * Renames the file so that its name carries the given eTag, with surrounding quotes
     * stripped, after ETAG_FILENAME_SEPARATOR.
     *
     * @param file the File to rename
     * @param eTag the eTag to use to rename the File
     * @return Modified File
     */
    public static File renameFileWithETag(File file, String eTag) {

        String stripped;
        if (eTag.startsWith("\"")) {
            // Strips at most one quote from each end, so "\"abc\"" becomes "abc" for use in a
            // filename; getETagFromFile puts the quotes back.
            stripped = eTag.substring(1);
        } else {stripped = eTag;}
        if (stripped.endsWith("\"")) {
            stripped = stripped.subSequence(0, stripped.length() - 1).toString();
        }
        // Splitting the absolute path drops any existing eTag suffix, so renaming again replaces
        // the tag rather than adding another one.
        String[] separated = file.getAbsolutePath().split(ETAG_FILENAME_SEPARATOR);
        File newFile = new File(separated[0].concat(ETAG_FILENAME_SEPARATOR).concat(stripped));
        boolean success = file.renameTo(newFile);
        ZLog.DEBUG(TAG, "Renaming '" + file.toString() + "' to '" + newFile.toString()
                + "' " + (success ? "onSuccessfulUserAdd" : "failed"));

        // The new File is returned even when renameTo fails, so it may not exist on disk.
        return newFile;
    }

    public static String getPathForRemotePathAndFilename(String fullRemotePath) {

        // Encoded and literal slashes both become underscores, which flattens the remote path into
        // a single filename.
        String evenMoreSanitisedPath = fullRemotePath.replace("%2F", "_");
        evenMoreSanitisedPath = evenMoreSanitisedPath.replace("%2f", "_");
        evenMoreSanitisedPath = evenMoreSanitisedPath.replace('/', '_');
        if (evenMoreSanitisedPath.startsWith("_")) {
            // The pattern "_*" matches at the start of the string, so all leading underscores are
            // removed, for example "__a_b" becomes "a_b".
            evenMoreSanitisedPath = evenMoreSanitisedPath.replaceFirst("_*", "");
        }
        ZLog.DEBUG(TAG, String.format("turning path '%s' into '%s'", fullRemotePath,
                evenMoreSanitisedPath));
        return evenMoreSanitisedPath;
    }

}
