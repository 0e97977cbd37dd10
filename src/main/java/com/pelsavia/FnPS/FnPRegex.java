/*
 * Compiles a Java regex once and matches whole strings against it, returning the full match and
 * every capture group.
 */
package com.pelsavia.FnPS;

import java.nio.ByteBuffer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FnPRegex {
  public Pattern thePattern = null;
  public String error = null;
  public ByteBuffer c_data = null;

  public FnPRegex(ByteBuffer data, String regex) {
    try {
      this.c_data = data;
      this.thePattern = Pattern.compile(regex);
    } catch (Exception e) {
      this.thePattern = null;
      error = e.toString();
    }
  }

  public static FnPRegex create (ByteBuffer data, String regex) {
    return new FnPRegex(data, regex);
  }

  public String[] matches(String s) {
    String[] ret = null;
    if (this.thePattern != null) {
      Matcher m = this.thePattern.matcher(s);
      if (m.matches()) {
        // Index 0 holds the whole match, and groups that took no part are null. A string that does
        // not match in full gives null.
        ret = new String[m.groupCount() + 1];
        for (int i = 0;i <= m.groupCount(); ++i) {
          ret[i] = m.group(i);
        }
      }
    }
    return ret;
  }
}
