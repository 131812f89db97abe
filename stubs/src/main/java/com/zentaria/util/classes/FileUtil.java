// Stand-in for the Zentaria host's file access checks.
package com.zentaria.util.classes;

import java.io.File;

public class FileUtil {
    private static final FileUtil INSTANCE = new FileUtil();

    public static FileUtil getInstance() {
        return INSTANCE;
    }

    public boolean canRead(String filename) {
        return filename != null && new File(filename).canRead();
    }
}
