package com.zallador.is.scaffolding.util;

import java.io.File;

/** Paths of the scaffolding. */
public final class FileUtils {

    private FileUtils() {
    }

    /** The path of name in the folder dir. */
    public static String buildPath(String dir, String name) {
        return new File(dir, name).getPath();
    }

    /** The file name at the end of a library's path or URL. */
    public static String getJarName(String path) {
        if (path == null) {
            return "";
        }
        String p = path.replace('\\', '/');
        return p.substring(p.lastIndexOf('/') + 1);
    }
}
