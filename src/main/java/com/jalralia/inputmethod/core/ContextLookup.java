/*
 * Finds dictionary entries for the word run just before the cursor. Trailing non-word characters
 * and spaces are trimmed, the run is cut back to letters, digits, apostrophes and hyphens, and
 * each suffix is passed to the supplied exact lookup. Results are merged from shortest suffix to
 * longest, without repeats.
 */
package com.jalralia.inputmethod.core;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Function;

public final class ContextLookup {
  private ContextLookup() {}

  public static List<InputEngine.Entry> lookup(String before, boolean english,
      Function<String, List<InputEngine.Entry>> exact) {
    return lookup(before, english, false, exact);
  }

  public static List<InputEngine.Entry> lookup(String before, boolean english, boolean japanese,
      Function<String, List<InputEngine.Entry>> exact) {
    if (before == null || before.isEmpty()) return Collections.emptyList();
    // Drop trailing characters that cannot belong to a word of the current language.
    String adjacent = before.replaceFirst(english ? "[^a-zA-Z0-9' -]+$" :
        (japanese ? "[^\\p{IsHan}ぁ-ゖァ-ヶー]+$" : "[^\\p{IsHan}a-zA-Z]+$"), "");
    int end = adjacent.length();
    while (end > 0 && Character.isWhitespace(adjacent.charAt(end - 1))) end--;
    adjacent = adjacent.substring(0, end);
    int start = adjacent.length();
    // In English, spaces count as word characters, so the query can span several words.
    while (start > 0) {
      int c = adjacent.codePointBefore(start);
      if (!(Character.isLetterOrDigit(c) || c == '\'' || c == '-'
          || english && c == ' ')) break;
      start -= Character.charCount(c);
    }
    String query = adjacent.substring(start);
    List<List<InputEngine.Entry>> runs = new ArrayList<>();
    // Step back one code point at a time, looking up each suffix of the query.
    int cursor = query.length();
    for (int checked = 0; cursor > 0 && checked < 64; checked++) {
      cursor = query.offsetByCodePoints(cursor, -1);
      // English tries only suffixes that start at the query start or after a space, so "good
      // morning" tries "morning" then "good morning"; the 64-step cap counts these skipped steps
      // too.
      if (english && cursor > 0 && query.charAt(cursor - 1) != ' ') continue;
      String candidate = query.substring(cursor);
      if (candidate.startsWith(" ")) continue;
      var found = exact.apply(candidate);
      if (found != null && !found.isEmpty()) runs.add(found);
    }
    // Outside English, once any run leads with a word of more than one code point, runs led by a
    // single code point are dropped.
    if (!english && runs.stream().anyMatch(r -> r.get(0).text.codePointCount(0, r.get(0).text.length()) > 1)) {
      runs.removeIf(r -> r.get(0).text.codePointCount(0, r.get(0).text.length()) == 1);
    }
    List<InputEngine.Entry> out = new ArrayList<>();
    Set<String> seen = new HashSet<>();
    for (List<InputEngine.Entry> run : runs) {
      for (InputEngine.Entry entry : run) {
        // The key joins text and gloss with a separator, so the first occurrence of each pair wins
        // and shorter suffixes come first.
        if (seen.add(entry.text + "\u001f" + entry.gloss)) out.add(entry);
      }
    }
    return out;
  }
}
