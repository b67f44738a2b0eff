package com.wm.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.StandardCopyOption;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/** Whole-file reads and writes, copies, removal and unzipping. */
public class Files {

  /** The name that marks a folder's interface definition, kept by copy with copyOnlyIdfFile. */
  static final String IDF_FILE = "node.idf";

  protected Files() {
  }

  public static byte[] readFully(File file) throws IOException {
    // a missing file is a FileNotFoundException, as the callers expect
    try (java.io.FileInputStream in = new java.io.FileInputStream(file)) {
      return in.readAllBytes();
    }
  }

  /** Writes the file anew; the parent folders are made when missing. */
  public static void write(File file, byte[] data) throws IOException {
    File p = file.getAbsoluteFile().getParentFile();
    if (p != null && !p.exists()) {
      p.mkdirs();
    }
    try (OutputStream os = new FileOutputStream(file)) {
      if (data != null) {
        os.write(data);
      }
    }
  }

  public static void copy(File src, File dst) throws IOException {
    File p = dst.getAbsoluteFile().getParentFile();
    if (p != null && !p.exists()) {
      p.mkdirs();
    }
    java.nio.file.Files.copy(src.toPath(), dst.toPath(), StandardCopyOption.REPLACE_EXISTING);
  }

  /** Copies the files of a folder, and its sub folders when recursive. */
  public static void copy(File srcFolder, File destFolder, boolean recursive) throws IOException {
    copy(srcFolder, destFolder, recursive, false);
  }

  /** As copy(src, dst, recursive); with copyOnlyIdfFile only the node.idf files are copied. */
  public static void copy(File srcFolder, File destFolder, boolean recursive,
      boolean copyOnlyIdfFile) throws IOException {
    if (!srcFolder.isDirectory()) {
      copy(srcFolder, destFolder);
      return;
    }
    destFolder.mkdirs();
    File[] l = srcFolder.listFiles();
    if (l == null) {
      return;
    }
    for (File f : l) {
      File d = new File(destFolder, f.getName());
      if (f.isDirectory()) {
        if (recursive) {
          copy(f, d, true, copyOnlyIdfFile);
        }
      } else if (!copyOnlyIdfFile || f.getName().equals(IDF_FILE)) {
        copy(f, d);
      }
    }
  }

  /** Removes a file or a folder with everything in it; true when it is gone. */
  public static boolean rmrf(File f) {
    return rmrf(f, true);
  }

  /** Removes what a folder holds, and the folder itself when self is set. */
  public static boolean rmrf(File f, boolean self) {
    if (f == null || !f.exists()) {
      return true;
    }
    boolean ok = true;
    if (f.isDirectory() && !java.nio.file.Files.isSymbolicLink(f.toPath())) {
      File[] l = f.listFiles();
      if (l != null) {
        for (File c : l) {
          ok &= rmrf(c, true);
        }
      }
    }
    return self ? f.delete() && ok : ok;
  }

  public static boolean delete(File f) {
    return rmrf(f, true);
  }

  /** True when child lies inside dir (after resolving "..", links not followed). */
  public static boolean isChildOf(File dir, File child) {
    String d = dir.getAbsoluteFile().toPath().normalize().toString();
    String c = child.getAbsoluteFile().toPath().normalize().toString();
    return c.startsWith(d + File.separator);
  }

  public static boolean isSymbolicLink(File f) {
    return f != null && java.nio.file.Files.isSymbolicLink(f.toPath());
  }

  /**
   * Checks that a name can be used as one file name: not empty, no path separators, no "." or
   * "..", and none of the characters that file systems refuse.
   */
  public static void validateFileName(String name) {
    if (name == null || name.length() == 0 || name.equals(".") || name.equals("..")) {
      throw new IllegalArgumentException("invalid file name: " + name);
    }
    for (int i = 0; i < name.length(); i++) {
      char c = name.charAt(i);
      if (c < 0x20 || "/\\:*?\"<>|".indexOf(c) >= 0) {
        throw new IllegalArgumentException("invalid file name: " + name);
      }
    }
  }

  /** Copies the file to name.bak beside it. */
  public static void backup(File file) throws IOException {
    if (file.exists()) {
      copy(file, new File(file.getPath() + ".bak"));
    }
  }

  /** Unpacks a zip stream under root; entries that would land outside root are refused. */
  public static void unzip(InputStream in, File root) throws IOException {
    ZipInputStream zis = new ZipInputStream(in);
    ZipEntry e;
    while ((e = zis.getNextEntry()) != null) {
      File f = new File(root, e.getName());
      if (!isChildOf(root, f)) {
        throw new IOException("zip entry outside the target folder: " + e.getName());
      }
      if (e.isDirectory()) {
        f.mkdirs();
      } else {
        File p = f.getParentFile();
        if (p != null) {
          p.mkdirs();
        }
        java.nio.file.Files.copy(zis, f.toPath(), StandardCopyOption.REPLACE_EXISTING);
      }
      zis.closeEntry();
    }
  }
}
