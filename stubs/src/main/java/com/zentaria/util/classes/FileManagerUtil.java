// Stand-in for the Zentaria host's file manager: client paths and files. The stand-in has no separate client, so a client path is a local path.
package com.zentaria.util.classes;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public final class FileManagerUtil {
    public static String removeClientPart(String filename, String modelTag) {
        return filename;
    }

    public static String toClientPath(String path, String modelTag) {
        return path;
    }

    public static String getClientDirectory(String path, String modelTag) {
        return path;
    }

    public static boolean isAbsolute(String filename, String modelTag) {
        return new File(filename).isAbsolute();
    }

    public static String resolvePath(String filename, String modelTag) {
        return new File(filename).getAbsolutePath();
    }

    public static File getFile(String filename, String modelTag) {
        return new File(filename);
    }

    public static String getFileName(String path, String modelTag) {
        return new File(path).getName();
    }

    /** filename with its extension replaced by ext (given without the dot). */
    public static String replaceExtension(String filename, String ext, String modelTag) {
        if (filename == null || filename.isEmpty()) {
            return filename;
        }
        int sep = Math.max(filename.lastIndexOf('/'), filename.lastIndexOf(File.separatorChar));
        int dot = filename.lastIndexOf('.');
        String base = dot > sep ? filename.substring(0, dot) : filename;
        return base + "." + ext;
    }

    /** Whether the file's directory exists (or can be made) and can be written. */
    public static boolean canCreateFile(String filename, String modelTag) {
        File dir = new File(filename).getAbsoluteFile().getParentFile();
        return dir != null && (dir.isDirectory() || dir.mkdirs()) && dir.canWrite();
    }

    /** A written file is already where the client sees it: nothing to copy. */
    public static void finishFile(File file, String filename, String modelTag) {
    }

    /** The paths of the entries of dir (of its subdirectories too if recursive) whose names start with prefix and end with suffix (null: any). */
    public static String[] listFiles(String dir, String modelTag, boolean recursive, boolean filesOnly, String prefix, String suffix) {
        List<String> out = new ArrayList<>();
        list(new File(dir), recursive, filesOnly, prefix, suffix, out);
        return out.toArray(new String[0]);
    }

    private static void list(File dir, boolean recursive, boolean filesOnly, String prefix, String suffix, List<String> out) {
        File[] entries = dir.listFiles();
        if (entries == null) {
            return;
        }
        for (File f : entries) {
            String n = f.getName();
            if ((!filesOnly || f.isFile()) && (prefix == null || n.startsWith(prefix)) && (suffix == null || n.endsWith(suffix))) {
                out.add(f.getPath());
            }
            if (recursive && f.isDirectory()) {
                list(f, true, filesOnly, prefix, suffix, out);
            }
        }
    }
}
