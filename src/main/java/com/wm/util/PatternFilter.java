/*
 * Turns each glob passed to addPattern into a regular expression and accepts a name that any
 * stored pattern matches in full, ignoring case unless FileUtil.isFileSystemCaseSensitive was set
 * when the pattern was added.
 */
package com.wm.util;

import java.io.File;
import java.io.FileFilter;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.regex.Pattern;

/** Accepts files whose names match one of its patterns ('*' any text, '?' one character). */
public class PatternFilter implements FilenameFilter, FileFilter {

  private final ArrayList<Pattern> patterns = new ArrayList<Pattern>();

  public PatternFilter() {
  }

  public synchronized void addPattern(String glob) {
    StringBuilder sb = new StringBuilder();
    for (char c : glob.toCharArray()) {
      if (c == '*') {
        sb.append(".*");
      } else if (c == '?') {
        sb.append('.');
      } else {
        // Every other character is quoted, so "*.txt" accepts "a.txt" but not "atxt".
        sb.append(Pattern.quote(String.valueOf(c)));
      }
    }
    patterns.add(Pattern.compile(sb.toString(),
        FileUtil.isFileSystemCaseSensitive ? 0 : Pattern.CASE_INSENSITIVE));
  }

  public synchronized boolean accept(File dir, String name) {
    for (Pattern p : patterns) {
      if (p.matcher(name).matches()) {
        return true;
      }
    }
    return false;
  }

  /**
   * Only the name is matched, never the directory.
   */
  public boolean accept(File f) {
    return accept(f.getParentFile(), f.getName());
  }
}
