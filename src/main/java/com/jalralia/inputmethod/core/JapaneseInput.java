/*
 * Converts typed romaji into hiragana readings, and looks up Japanese conversion candidates for
 * them. It also maps kana-keyboard gestures to characters. A static table built once maps romaji
 * to kana, and reading walks the raw input against it, longest match first. rawOffset maps a count
 * of reading characters back to raw characters by re-running reading on raw prefixes. Lexicon
 * ranks exact matches, a segmented phrase, the plain reading, prefix words and completions, and
 * records on each candidate how many raw characters it consumes.
 */
package com.jalralia.inputmethod.core;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.NavigableMap;
import java.util.TreeMap;

public final class JapaneseInput {
    private static final Map<String, String> ROMAJI = new HashMap<>();
    /**
     * Each row starts with its tap kana; flick takes index 0 for a tap and 1 to 4 for left, up,
     * right and down.
     */
    private static final String[] FLICK = {"あいうえお","かきくけこ","さしすせそ","たちつてと","なにぬねの","はひふへほ","まみむめも","や「ゆ」よ","らりるれろ","わをんー〜","、。？！・"};
    /**
     * variant moves a kana to the next character of the first group that holds it, wrapping to the
     * start.
     */
    private static final String[] VARIANTS = {"かが","きぎ","くぐ","けげ","こご","さざ","しじ","すず","せぜ","そぞ","ただ","ちぢ","つづっ","てで","とど","はばぱ","ひびぴ","ふぶぷ","へべぺ","ほぼぽ","あぁ","いぃ","うゔぅ","えぇ","おぉ","やゃ","ゆゅ","よょ","わゎ"};

    static {
        String vowels = "aiueo";
        String[] rows = {"あいうえお","かきくけこ","がぎぐげご","さしすせそ","ざじずぜぞ","たちつてと","だぢづでど","なにぬねの","はひふへほ","ばびぶべぼ","ぱぴぷぺぽ","まみむめも","らりるれろ"};
        String[] initials = {"", "k", "g", "s", "z", "t", "d", "n", "h", "b", "p", "m", "r"};
        // Each initial is joined with each vowel, so "k" with "a" gives か and the empty initial
        // gives the bare vowels.
        for (int r = 0; r < rows.length; r++) for (int i = 0; i < 5; i++) ROMAJI.put(initials[r] + vowels.charAt(i), rows[r].substring(i, i + 1));
        for (String spec : ("shi:し chi:ち tsu:つ fu:ふ ji:じ ya:や yu:ゆ yo:よ wa:わ wo:を xa:ぁ xi:ぃ xu:ぅ xe:ぇ xo:ぉ xya:ゃ xyu:ゅ xyo:ょ xtu:っ xtsu:っ xwa:ゎ va:ゔぁ vi:ゔぃ vu:ゔ ve:ゔぇ vo:ゔぉ fa:ふぁ fi:ふぃ fe:ふぇ fo:ふぉ she:しぇ je:じぇ che:ちぇ ti:ち tu:つ tei:てい dhi:でぃ thi:てぃ thu:てゅ wi:うぃ we:うぇ wha:うぁ whi:うぃ whe:うぇ who:うぉ tsa:つぁ tsi:つぃ tse:つぇ tso:つぉ").split(" ")) {
            String[] p = spec.split(":"); ROMAJI.put(p[0], p[1]);
            // Small kana spelled with x also get an l spelling, so "xa" and "la" both give ぁ.
            if (p[0].startsWith("x")) ROMAJI.put("l" + p[0].substring(1), p[1]);
        }
        for (String spec : ("ky:き gy:ぎ sy:し sh:し zy:じ j:じ jy:じ ty:ち ch:ち cy:ち dy:ぢ ny:に hy:ひ by:び py:ぴ my:み ry:り fy:ふ vy:ゔ").split(" ")) {
            String[] p = spec.split(":");
            // Each prefix plus a, u or o gives its kana followed by small ゃ, ゅ or ょ, so "kyo"
            // gives きょ and "sha" gives しゃ.
            for (int i = 0; i < 3; i++) ROMAJI.put(p[0] + "auo".charAt(i), p[1] + "ゃゅょ".charAt(i));
        }
    }

    private JapaneseInput() {}

    /**
     * When finish is false, a lone n at the very end stays the letter n, so a vowel typed next can
     * still form a syllable with it.
     */
    public static String reading(String raw, boolean finish) {
        raw = raw.toLowerCase(Locale.ROOT);
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < raw.length();) {
            char c = raw.charAt(i);
            char next = i + 1 < raw.length() ? raw.charAt(i + 1) : 0;
            if (c == 'n' && (next == '\'' || next == 'n')) {
                // An apostrophe is consumed together with the n. In a doubled n before a vowel or
                // y, only one n is consumed, so "konnichi" gives こんにち; any other doubled n is
                // consumed whole as one ん.
                out.append('ん'); i += next == '\'' ? 2 : i + 2 < raw.length() && "aiueoy".indexOf(raw.charAt(i + 2)) >= 0 ? 1 : 2;
                continue;
            }
            // An n before a consonant becomes ん at once, as in "kanji" giving かんじ; before a vowel
            // or y it falls through to the table.
            if (c == 'n' && (next == 0 ? finish : "aiueoy".indexOf(next) < 0)) { out.append('ん'); i++; continue; }
            // For a doubled consonant such as the tt in "kitte", only the first letter is consumed
            // (as っ), so the second starts the next syllable.
            if (c == next && c >= 'a' && c <= 'z' && "aiueon".indexOf(c) < 0) { out.append('っ'); i++; continue; }
            String fragment = null; int size = Math.min(4, raw.length() - i);
            for (int n = size; n > 0; n--) { fragment = ROMAJI.get(raw.substring(i, i + n)); if (fragment != null) { size = n; break; } }
            // When nothing matches, - becomes ー, katakana is shifted down by 0x60 to hiragana, and
            // any other character is copied.
            if (fragment != null) { out.append(fragment); i += size; }
            else { out.append(c == '-' ? 'ー' : c >= 'ァ' && c <= 'ヶ' ? (char)(c - 0x60) : c); i++; }
        }
        return out.toString();
    }

    /**
     * Returns the first raw prefix whose finished reading equals the first read kana. For raw
     * "kanji" and read 2, the prefixes k, ka and kan read as k, か and かん, so 3 is returned. If no
     * prefix matches, read is returned, capped at the raw length.
     */
    public static int rawOffset(String raw, int read) {
        if (read <= 0) return 0;
        String target = reading(raw, false);
        if (read >= target.length()) return raw.length();
        String prefix = target.substring(0, read);
        for (int i = 1; i < raw.length(); i++) if (reading(raw.substring(0, i), true).equals(prefix)) return i;
        return Math.min(read, raw.length());
    }

    public static String preview(String raw, InputEngine.Entry candidate) {
        return candidate.display() + reading(InputEngine.remaining(raw, candidate), false);
    }

    /**
     * Shifts hiragana from ぁ to ゖ up by 0x60 to katakana; other characters pass through unchanged.
     */
    public static String katakana(String hiragana) {
        StringBuilder out = new StringBuilder(hiragana.length());
        for (char c : hiragana.toCharArray()) out.append(c >= 'ぁ' && c <= 'ゖ' ? (char)(c + 0x60) : c);
        return out.toString();
    }

    public static String flick(String key, float dx, float dy, float slop) {
        float d = Math.max(Math.abs(dx), Math.abs(dy));
        // Below slop the gesture is a tap. Otherwise the larger axis wins, and ties go to
        // horizontal, so swiping か left gives き.
        int slot = d < slop ? 0 : Math.abs(dx) >= Math.abs(dy) ? (dx < 0 ? 1 : 3) : (dy < 0 ? 2 : 4);
        for (String row : FLICK) if (row.startsWith(key)) return row.substring(slot, slot + 1);
        return key;
    }

    /**
     * With small set, the ten kana that have a small form map straight to it. Otherwise the cycle
     * applies, so は steps to ば, then ぱ, then back to は.
     */
    public static String variant(String kana, boolean small) {
        if (small) {
            int i = "あいうえおつやゆよわ".indexOf(kana);
            if (i >= 0) return "ぁぃぅぇぉっゃゅょゎ".substring(i, i + 1);
        }
        for (String group : VARIANTS) {
            int i = group.indexOf(kana);
            if (i >= 0) { int next = (i + 1) % group.length(); return group.substring(next, next + 1); }
        }
        return kana;
    }

    public static final class Lexicon {
        /**
         * Keys are sorted by reading, so all readings that extend a prefix follow it as one
         * contiguous run.
         */
        private final NavigableMap<String, List<InputEngine.Entry>> words = new TreeMap<>();

        public Lexicon(Reader source) throws IOException {
            try (BufferedReader in = new BufferedReader(source)) {
                for (String line; (line = in.readLine()) != null;) {
                    // Each line needs exactly three tab-separated fields, empty ones counted. The
                    // first field is the text and the second its reading; any other field count
                    // aborts the load.
                    String[] f = line.split("\t", -1); if (f.length != 3) throw new IOException("Invalid Japanese reading entry");
                    add(f[0], f[1]);
                }
            }
            // The built-in words are applied after the file, so prefer puts their texts first
            // under those readings.
            add("日本", "にほん"); add("日本語", "にほんご"); prefer("渡る", "わたる"); add("端", "はし");
            prefer("橋を渡る", "はしをわたる"); prefer("箸で食べる", "はしでたべる"); prefer("机の端", "つくえのはし");
        }

        private void add(String text, String reading) {
            // A text is stored once per reading; the same text under another reading is a separate
            // entry.
            List<InputEngine.Entry> list = words.computeIfAbsent(reading, ignored -> new ArrayList<>());
            if (list.stream().noneMatch(entry -> entry.text.equals(text)))
                list.add(new InputEngine.Entry("japanese-input", text, reading, "", "", "ja"));
        }

        private void prefer(String text, String reading) {
            add(text, reading); List<InputEngine.Entry> list = words.get(reading);
            for (int i = 0; i < list.size(); i++) if (list.get(i).text.equals(text)) { list.add(0, list.remove(i)); return; }
        }

        /**
         * Tries reading prefixes from at most 12 kana down to 2, never the whole reading, and
         * stops after 8 candidates. The re-conversion check drops splits that miss a syllable
         * boundary or leave no raw input after them.
         */
        private void prefixCandidates(Map<String, InputEngine.Entry> out, String raw, String full) {
            int added = 0;
            for (int end = Math.min(12, full.length() - 1); end >= 2 && added < 8; end--) for (InputEngine.Entry word : words.getOrDefault(full.substring(0, end), Collections.emptyList())) {
                int readingEnd = end; String text = word.text; char next = full.charAt(end);
                // A following particle is taken into the candidate.
                if (end + 1 < full.length() && "をではがのに".indexOf(next) >= 0) { readingEnd++; text = text + next; }
                // For raw "hashiwowataru", the built-in 端 under はし absorbs を, so readingEnd is 3,
                // rawEnd is 7, and 端を consumes "hashiwo".
                int rawEnd = rawOffset(raw, readingEnd);
                if (rawEnd > 0 && rawEnd < raw.length() && reading(raw.substring(0, rawEnd), true).equals(full.substring(0, readingEnd))) {
                    put(out, new InputEngine.Entry(word.id, text, full.substring(0, readingEnd), "", "", "ja"), rawEnd);
                    if (++added == 8) break;
                }
            }
        }

        public List<InputEngine.Entry> candidates(String raw, String followed, SelectionHistory history) {
            String full = reading(raw, true);
            if (full.isEmpty()) return Collections.emptyList();
            // Insertion order is the ranking, and put skips a text already present, so each stage
            // only adds texts that earlier stages did not produce.
            LinkedHashMap<String, InputEngine.Entry> out = new LinkedHashMap<>();
            List<InputEngine.Entry> exact = new ArrayList<>(words.getOrDefault(full, Collections.emptyList()));
            // Highest boost comes first; the sort is stable, so ties keep lexicon order, including
            // prefer's front placement.
            exact.sort(Comparator.comparingInt((InputEngine.Entry e) -> history.boost(e, followed)).reversed());
            for (InputEngine.Entry e : exact) put(out, e, raw.length());
            if (exact.isEmpty() && full.matches("[ぁ-ゖー]+")) {
                String phrase = segment(full); if (!phrase.equals(full)) put(out, new InputEngine.Entry("japanese-phrase", phrase, full, "", "", "ja"), raw.length());
            }
            // The reading itself is offered in hiragana and then in katakana, unless an earlier
            // candidate already has that text.
            put(out, new InputEngine.Entry("japanese-reading", full, full, "", "", "ja"), raw.length());
            put(out, new InputEngine.Entry("japanese-reading", katakana(full), full, "", "", "ja"), raw.length());
            prefixCandidates(out, raw, full);
            tail:
            for (Map.Entry<String, List<InputEngine.Entry>> item : words.tailMap(full, false).entrySet()) {
                if (!item.getKey().startsWith(full)) break;
                for (InputEngine.Entry e : item.getValue()) { put(out, e, raw.length()); if (out.size() >= 40) break tail; }
            }
            return new ArrayList<>(out.values());
        }

        /**
         * Works from the right: rest[k] and score[k] hold the best conversion of the text from k
         * onward. A kana kept as is adds nothing, and a dictionary word of length L, at least 2,
         * adds L squared. One four-kana word therefore scores 16, where two two-kana words score
         * 8. Each word is written as the first text listed under its reading.
         */
        private String segment(String full) {
            String[] rest = new String[full.length() + 1]; int[] score = new int[rest.length]; rest[full.length()] = "";
            for (int start = full.length() - 1; start >= 0; start--) {
                rest[start] = full.charAt(start) + rest[start + 1]; score[start] = score[start + 1];
                for (int end = start + 2; end <= full.length(); end++) {
                    List<InputEngine.Entry> known = words.get(full.substring(start, end)); if (known == null) continue;
                    int value = score[end] + (end - start) * (end - start);
                    if (value > score[start]) { score[start] = value; rest[start] = known.get(0).text + rest[end]; }
                }
            }
            return rest[0];
        }

        /**
         * The first entry with a given text wins, and consumed is set on a new entry rather than
         * on the lexicon's own.
         */
        private static void put(Map<String, InputEngine.Entry> out, InputEngine.Entry value, int consumed) {
            if (!out.containsKey(value.text)) {
                InputEngine.Entry copy = new InputEngine.Entry(value.id, value.text, value.pinyin, "", "", "ja");
                copy.consumed = consumed;
                out.put(copy.text, copy);
            }
        }
    }
}
