// Stand-in for the Zentaria host's cache of client files. The stand-in caches no file: every file is read where it is.
package com.zentaria.util.classes;

import java.io.File;

public class FileCache {
    private static final FileCache INSTANCE = new FileCache();

    public static class Entry {
        public final long lastModified;

        Entry(long lastModified) {
            this.lastModified = lastModified;
        }
    }

    public static FileCache getInstance() {
        return INSTANCE;
    }

    public boolean isUncached(String filename) {
        return true;
    }

    public Entry getEntry(String filename) {
        return new Entry(new File(filename).lastModified());
    }
}
