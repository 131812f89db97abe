// Stand-in for the Zentaria host's system settings: a single local desktop process, no cluster, client or optional ECAD readers.
package com.zentaria.systemutils;

import java.io.File;
import java.io.IOException;

public final class SystemUtil {
    public static boolean isCluster() {
        return false;
    }

    public static boolean isApplicationServer() {
        return false;
    }

    public static boolean isCadDesktop() {
        return false;
    }

    public static boolean isDotNet() {
        return false;
    }

    public static boolean isDevelop() {
        return false;
    }

    public static boolean isGeomSketch() {
        return false;
    }

    public static boolean isNetexGSupported() {
        return false;
    }

    public static boolean isOdbppXSupported() {
        return false;
    }

    /** Elements are not renumbered after meshing (version 0). */
    public static int getMeshRenumberElemVersion() {
        return 0;
    }

    public static String getClientFileSeparator() {
        return File.separator;
    }

    public static String getTempDir() {
        return System.getProperty("java.io.tmpdir");
    }

    /** The path of a new empty temporary file. */
    public static String getTempFilePath(String prefix, String suffix) throws IOException {
        return File.createTempFile(prefix, suffix).getAbsolutePath();
    }

    /** The file with name's file name in modelPath's directory or one of pathList's directories, or null. */
    public static File resolveExternalFile(String name, String modelPath, String pathList) {
        String fileName = new File(name).getName();
        StringBuilder dirs = new StringBuilder();
        if (modelPath != null) {
            File parent = new File(modelPath).getParentFile();
            dirs.append(parent == null ? "." : parent.getPath());
        }
        if (pathList != null) {
            dirs.append(File.pathSeparator).append(pathList);
        }
        for (String dir : dirs.toString().split(File.pathSeparator)) {
            File f = new File(dir, fileName);
            if (!dir.isEmpty() && f.isFile()) {
                return f;
            }
        }
        return null;
    }
}
