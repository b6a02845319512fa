/*
 * Loads the dictionaries into three lookup tables at construction, then rewrites text through them
 * on demand. A conversion feeds the output of the traditional table into the HK or TW table, so
 * the regional files must be keyed by Traditional forms. The decorate overloads apply this in
 * place to candidate entries, choosing the field by each entry's direction.
 */
package com.jalralia.inputmethod.core;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Converts simplified Chinese output to Taiwanese Traditional (TW) or Hong Kong
 * Traditional (HK) using OpenCC dictionaries. Any other region is returned unchanged.
 *
 * <p>The conversion is <em>segmented maximal-match</em>: text is scanned left to right and, at
 * every position, the longest vocabulary entry that starts there is substituted (ties resolve to
 * the first-loaded entry). Text is first converted to Traditional, then to the regional variants.
 */
public final class TraditionalConverter {
    private final Table traditional = new Table();
    private final Table hongKong = new Table();
    private final Table taiwan = new Table();

    public TraditionalConverter(Reader phrases, Reader characters, Reader hkVariants, Reader twVariants) throws IOException {
        // Phrases load before single characters, and load keeps the first value for a key, so a
        // phrase entry wins over a character entry with the same key.
        load(traditional, phrases);
        load(traditional, characters);
        load(hongKong, hkVariants);
        load(taiwan, twVariants);
    }

    private static void load(Table table, Reader input) throws IOException {
        BufferedReader reader = input instanceof BufferedReader buffered ? buffered : new BufferedReader(
            input
        );
        String line;
        while ((line = reader.readLine()) != null) {
            if (line.isEmpty() || line.startsWith("#")) continue;
            int tab = line.indexOf('\t');
            // Rejects a line with no tab, an empty key (tab at index 0) or nothing after the tab.
            if (tab <= 0 || tab == line.length() - 1) {
                throw new IOException("Invalid OpenCC dictionary entry");
            }
            String key = line.substring(0, tab);
            // Only the first space-separated candidate is kept, so "a\tb c" maps a to b.
            String value = line.substring(tab + 1).split(" ", 2)[0];
            table.entries.putIfAbsent(key, value);
            // The longest key length, in chars, bounds how far apply looks ahead.
            table.longest = Math.max(table.longest, key.length());
        }
    }

    private static String apply(Table table, String text) {
        StringBuilder out = new StringBuilder(text.length());
        int i = 0;
        while (i < text.length()) {
            String best = null;
            int end = i;
            // Tries the widest window first and shrinks it; with longest 3 at i=0 of a five-char
            // text, it checks lengths 3, 2, then 1 and stops at the first hit.
            for (int j = Math.min(text.length(), i + table.longest); j > i; j--) {
                String value = table.entries.get(text.substring(i, j));
                if (value != null) {
                    best = value;
                    end = j;
                    break;
                }
            }
            // With no match, one whole code point is copied, so a surrogate pair stays together.
            if (best == null) {
                int cp = text.codePointAt(i);
                out.appendCodePoint(cp);
                i += Character.charCount(cp);
            } else {
                out.append(best);
                i = end;
            }
        }
        return out.toString();
    }

    public String convert(String text, String region) {
        // Any other region, including null, returns the input unchanged.
        if (!"zh-HK".equals(region) && !"zh-TW".equals(region)) return text;
        return apply("zh-HK".equals(region) ? hongKong : taiwan, apply(traditional, text));
    }

    public void decorate(List<InputEngine.Entry> entries, String region) {
        if (!"zh-HK".equals(region) && !"zh-TW".equals(region)) return;
        for (InputEngine.Entry entry : entries) {
            if ("zh-en".equals(entry.direction)) entry.displayText = convert(entry.text, region);
        }
    }

    /**
     * Entries in the zh-en direction use region, while en-zh glosses use targetRegion, which may
     * differ.
     */
    public void decorate(List<InputEngine.Entry> entries, String region, String targetRegion) {
        decorate(entries, region);
        if (!"zh-HK".equals(targetRegion) && !"zh-TW".equals(targetRegion)) return;
        for (InputEngine.Entry entry : entries) {
            if ("en-zh".equals(entry.direction)) entry.displayGloss = convert(
                entry.gloss,
                targetRegion
            );
        }
    }

    private static final class Table {
        final Map<String, String> entries = new HashMap<>();
        int longest;
    }
}
