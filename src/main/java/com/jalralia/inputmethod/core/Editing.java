/*
 * Finds where the last user-perceived character of a string starts, so a delete can remove it
 * whole. CRLF, paired regional indicators, trailing marks, selectors, skin-tone and tag code
 * points, and ZWJ-joined sequences are kept together.
 */
package com.jalralia.inputmethod.core;

/** Grapheme-aware helpers for deleting text before the cursor. */
public final class Editing {
  private static boolean extender(int c) {
    int t = Character.getType(c);
    return t == Character.NON_SPACING_MARK || t == Character.ENCLOSING_MARK
        || t == Character.COMBINING_SPACING_MARK || c == 0xFE0F || c == 0xFE0E
        || c >= 0x1F3FB && c <= 0x1F3FF
        || c >= 0xE0020 && c <= 0xE007F;
  }

  private static boolean regional(int c) { return c >= 0x1F1E6 && c <= 0x1F1FF; }

  public static int previousGraphemeStart(String s) {
    if (s.isEmpty()) return 0;
    int i = s.length(), c = s.codePointBefore(i);
    i -= Character.charCount(c);
    if (c == '\n' && i > 0 && s.charAt(i - 1) == '\r') return i - 1;
    if (regional(c)) {
      // Count the run of regional indicators to keep flag pairs together.
      int n = 1, j = i;
      while (j > 0 && regional(s.codePointBefore(j))) { j -= 2; n++; }
      // j moves by 2 chars per indicator; an even run count means the last two form a pair, so
      // both go, and an odd count removes one.
      return n % 2 == 0 ? Math.max(0, i - 2) : i;
    }
    while (extender(c) && i > 0) { c = s.codePointBefore(i); i -= Character.charCount(c); }
    while (i > 0 && s.codePointBefore(i) == 0x200D
        && (i -= Character.charCount(0x200D)) != 0) {
      c = s.codePointBefore(i); i -= Character.charCount(c);
      while (extender(c) && i > 0) { c = s.codePointBefore(i); i -= Character.charCount(c); }
    }
    return i;
  }
}
