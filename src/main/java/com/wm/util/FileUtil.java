package com.wm.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** Folder listings, copies, removal and zip archives of folders. */
public class FileUtil {

  /** Whether two names that differ only in case name different files here. */
  public static final boolean isFileSystemCaseSensitive =
      !new File("a").equals(new File("A"));

  public FileUtil() {
  }

  /**
   * Output to a temporary file in a work folder; getInputStream reads what was written, and the
   * file goes away when that stream is closed.
   */
  public static class TemporaryOutputStream extends OutputStream {

    private final File file;
    private final OutputStream out;

    protected TemporaryOutputStream(File file) throws IOException {
      this.file = file;
      this.out = new FileOutputStream(file);
    }

    public static TemporaryOutputStream create(File workDir) throws IOException {
      if (workDir != null && !workDir.exists()) {
        workDir.mkdirs();
      }
      return new TemporaryOutputStream(File.createTempFile("tmp", ".out", workDir));
    }

    public File getFile() {
      return file;
    }

    @Override
    public void write(int b) throws IOException {
      out.write(b);
    }

    @Override
    public void write(byte[] b, int off, int len) throws IOException {
      out.write(b, off, len);
    }

    @Override
    public void flush() throws IOException {
      out.flush();
    }

    @Override
    public void close() throws IOException {
      out.close();
    }

    /** Closes the output and reads the file; closing the input deletes it. */
    public InputStream getInputStream() throws IOException {
      out.close();
      return new FileInputStream(file) {
        @Override
        public void close() throws IOException {
          super.close();
          file.delete();
        }
      };
    }
  }

  /** Copies a file, or a folder with everything in it. */
  public static void copyTo(File src, File dst) throws IOException {
    if (src.isDirectory()) {
      dst.mkdirs();
      String[] names = src.list();
      if (names != null) {
        for (String n : names) {
          copyTo(new File(src, n), new File(dst, n));
        }
      }
    } else {
      File p = dst.getAbsoluteFile().getParentFile();
      if (p != null) {
        p.mkdirs();
      }
      java.nio.file.Files.copy(src.toPath(), dst.toPath(),
          java.nio.file.StandardCopyOption.REPLACE_EXISTING);
    }
  }

  /** Removes a folder and everything in it; IOException when something could not be removed. */
  public static void rmDir(File dir) throws IOException {
    if (dir != null && dir.exists() && !rmDir(dir, true)) {
      throw new IOException("could not remove " + dir);
    }
  }

  /** Removes what a folder holds, and the folder itself when self is set. */
  public static boolean rmDir(File dir, boolean self) {
    if (dir == null || !dir.exists()) {
      return false;
    }
    boolean ok = true;
    File[] l = dir.listFiles();
    if (l != null) {
      for (File f : l) {
        ok &= f.isDirectory() && !java.nio.file.Files.isSymbolicLink(f.toPath())
            ? rmDir(f, true) : f.delete();
      }
    }
    return self ? dir.delete() && ok : ok;
  }

  /** The files of a folder tree: folder path relative to dir (with '/') to its files. */
  public Hashtable<String, File[]> getDirectoryContents(File dir) {
    return getDirectoryContents(null, null, null, dir, true);
  }

  /**
   * The files of a folder (and its sub folders when recursive), by folder path relative to dir
   * ("" for dir itself, '/' between names). filteropt "include" keeps only the files whose
   * relative paths match one of the patterns ('*' matches anything), "exclude" drops them; the
   * name filter, when given, is asked too. Null when dir is no folder.
   */
  public Hashtable<String, File[]> getDirectoryContents(String filteropt, String[] filter,
      FilenameFilter names, File dir, boolean recursive) {
    if (dir == null || !dir.isDirectory()) {
      return null;
    }
    Hashtable<String, File[]> h = new Hashtable<String, File[]>();
    list(h, "", dir, filteropt, patterns(filter), names, recursive);
    return h;
  }

  private void list(Hashtable<String, File[]> h, String rel, File dir, String filteropt,
      Pattern[] filter, FilenameFilter names, boolean recursive) {
    File[] l = dir.listFiles();
    if (l == null) {
      return;
    }
    ArrayList<File> files = new ArrayList<File>();
    for (File f : l) {
      String path = rel.length() == 0 ? f.getName() : rel + "/" + f.getName();
      if (f.isDirectory()) {
        if (recursive && (names == null || names.accept(dir, f.getName()))) {
          list(h, path, f, filteropt, filter, names, true);
        }
      } else if (accept(path, filteropt, filter)
          && (names == null || names.accept(dir, f.getName()))) {
        files.add(f);
      }
    }
    h.put(rel, files.toArray(new File[files.size()]));
  }

  private static Pattern[] patterns(String[] filter) {
    if (filter == null) {
      return null;
    }
    Pattern[] p = new Pattern[filter.length];
    for (int i = 0; i < filter.length; i++) {
      String[] parts = filter[i].replace('\\', '/').split("\\*", -1);
      StringBuilder sb = new StringBuilder();
      for (int j = 0; j < parts.length; j++) {
        if (j > 0) {
          sb.append(".*");
        }
        sb.append(Pattern.quote(parts[j]));
      }
      p[i] = Pattern.compile(sb.toString());
    }
    return p;
  }

  /** A path matches when it, its file name or one of its leading folders matches a pattern. */
  private static boolean accept(String path, String filteropt, Pattern[] filter) {
    if (filter == null || filteropt == null) {
      return true;
    }
    boolean match = false;
    String name = path.substring(path.lastIndexOf('/') + 1);
    for (Pattern p : filter) {
      if (p.matcher(path).matches() || p.matcher(name).matches()) {
        match = true;
      }
      for (int k = path.indexOf('/'); !match && k > 0; k = path.indexOf('/', k + 1)) {
        match = p.matcher(path.substring(0, k)).matches();
      }
      if (match) {
        break;
      }
    }
    return filteropt.equalsIgnoreCase("exclude") ? !match : match;
  }

  /** Writes the files of a folder tree (filtered as getDirectoryContents does) to a zip file. */
  public void createZip(File dir, String filteropt, String[] filter, File dest) throws IOException {
    try (OutputStream os = new FileOutputStream(dest)) {
      zip(dir, filteropt, filter, null, os);
    }
  }

  /** The zip of a folder tree in a temporary stream in workDir. */
  public TemporaryOutputStream createZipStream(File dir, String filteropt, String[] filter,
      FilenameFilter names, File workDir) throws IOException {
    TemporaryOutputStream tos = TemporaryOutputStream.create(workDir);
    try {
      zip(dir, filteropt, filter, names, tos);
    } finally {
      tos.close();
    }
    return tos;
  }

  private void zip(File dir, String filteropt, String[] filter, FilenameFilter names,
      OutputStream os) throws IOException {
    ZipOutputStream zos = new ZipOutputStream(os);
    Hashtable<String, File[]> h = getDirectoryContents(filteropt, filter, names, dir, true);
    if (h != null) {
      for (java.util.Map.Entry<String, File[]> e : new java.util.TreeMap<String, File[]>(h)
          .entrySet()) {
        for (File f : e.getValue()) {
          String rel = e.getKey().length() == 0 ? f.getName() : e.getKey() + "/" + f.getName();
          zos.putNextEntry(new ZipEntry(rel));
          java.nio.file.Files.copy(f.toPath(), zos);
          zos.closeEntry();
        }
      }
    }
    zos.finish();
    zos.flush();
  }
}
