// Stand-in for the host platform's file helpers.
package com.pelnono.platform.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class FileUtils {
    public static void copyFile(File src, File dst, int bufferSize) throws IOException {
        File parent = dst.getAbsoluteFile().getParentFile();
        if (parent != null) parent.mkdirs();
        try (InputStream in = new FileInputStream(src); OutputStream out = new FileOutputStream(dst)) {
            copyStream(in, out, bufferSize);
        }
        dst.setLastModified(src.lastModified());
    }
    public static void copyFile(File src, File dst) throws IOException { copyFile(src, dst, 65536); }
    /** Copies unless overwrite is false and the destination exists; a failure is unchecked. */
    public static void copyFile(File src, File dst, boolean overwrite) {
        try {
            if (overwrite || !dst.exists()) copyFile(src, dst, 65536);
        } catch (IOException e) {
            throw new java.io.UncheckedIOException(e);
        }
    }
    public static void copyStream(InputStream in, OutputStream out, int bufferSize) throws IOException {
        byte[] buf = new byte[bufferSize];
        int n;
        while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
    }
    /** The file itself when it does not exist yet, else "name-1.ext", "name-2.ext", ... */
    public static File generateUniqueFile(File f) {
        if (!f.exists()) return f;
        String name = f.getName();
        int dot = name.lastIndexOf('.');
        String stem = dot > 0 ? name.substring(0, dot) : name;
        String ext = dot > 0 ? name.substring(dot) : "";
        for (int i = 1;; i++) {
            File candidate = new File(f.getParentFile(), stem + "-" + i + ext);
            if (!candidate.exists()) return candidate;
        }
    }
    /** Deletes the files of a folder (and, recursing, its subfolders) and the folder itself. */
    public static boolean wipedir(File dir, boolean recurse) {
        File[] files = dir.listFiles();
        if (files != null) {
            for (File f : files) {
                if (f.isDirectory()) {
                    if (recurse) wipedir(f, true);
                } else {
                    f.delete();
                }
            }
        }
        return dir.delete() || !dir.exists();
    }
    public static boolean wipedir(File dir) { return wipedir(dir, false); }
    /** The file's extension, lower case, without the dot ("" when it has none). */
    public static String getFileType(File f) {
        String name = f.getName();
        int dot = name.lastIndexOf('.');
        return dot < 0 ? "" : name.substring(dot + 1).toLowerCase();
    }
}
