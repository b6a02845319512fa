/*
 * Builds sorted lookup indexes for four Chinese input modes (Cangjie, quick, Jyutping and Zhuyin)
 * and ranks candidates for typed input against them. Each index maps a toneless key string to
 * dictionary items. The first constructor fills a region-keyed translation table from the Chinese
 * entries, then the tone table, then every index from the raw readers, so glosses and frequency
 * scores are ready when items are added. The second constructor restores one mode's index and the
 * translations from the tab-separated text that writeIndex and writeTranslations produce.
 * candidates merges exact and completion keys, shorter prefix keys, a whole-query segmentation and
 * Zhuyin initial-only phrases, then sorts by score and drops duplicates.
 */
package com.jalralia.inputmethod.core;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.NavigableMap;
import java.util.Set;
import java.util.TreeMap;

/** Cangjie, quick Cangjie, Jyutping, and Zhuyin IME indices. */
public final class RegionalEngine {
    /**
     * Jyutping tone digits; isTone treats them as tone marks, so stripTones drops them from keys
     * and "hai6" is filed under "hai".
     */
    private static final String JYUT_TONES = "123456";
    /**
     * Each mark's position is its tone number minus one: loadZhuyin appends charAt(t - 1) for tone
     * t, so tone 1 gives the first mark and the neutral tone 5 the last.
     */
    private static final String ZHUYIN_TONES = "ˉˊˇˋ˙";
    /**
     * Maps a Latin final, already rewritten by zhuyin so that v stands for ü, to its Bopomofo
     * spelling; the static block below fills it once from FINAL_ROWS.
     */
    private static final Map<String, String> FINALS = new HashMap<>();
    /**
     * Pairs of Latin final and Bopomofo spelling; "ong" and "ueng" share one spelling, and a final
     * missing here makes zhuyin return an empty string.
     */
    private static final String[][] FINAL_ROWS = {
            {"a", "ㄚ"}, {"o", "ㄛ"}, {"e", "ㄜ"}, {"ai", "ㄞ"}, {"ei", "ㄟ"}, {"ao", "ㄠ"},
            {"ou", "ㄡ"}, {"an", "ㄢ"}, {"en", "ㄣ"}, {"ang", "ㄤ"}, {"eng", "ㄥ"}, {"er", "ㄦ"},
            {"i", "ㄧ"}, {"ia", "ㄧㄚ"}, {"ie", "ㄧㄝ"}, {"iao", "ㄧㄠ"}, {"iu", "ㄧㄡ"},
            {"ian", "ㄧㄢ"}, {"in", "ㄧㄣ"}, {"iang", "ㄧㄤ"}, {"ing", "ㄧㄥ"}, {"iong", "ㄩㄥ"},
            {"u", "ㄨ"}, {"ua", "ㄨㄚ"}, {"uo", "ㄨㄛ"}, {"uai", "ㄨㄞ"}, {"ui", "ㄨㄟ"},
            {"uan", "ㄨㄢ"}, {"un", "ㄨㄣ"}, {"uang", "ㄨㄤ"}, {"ueng", "ㄨㄥ"}, {"ong", "ㄨㄥ"},
            {"v", "ㄩ"}, {"ve", "ㄩㄝ"}, {"van", "ㄩㄢ"}, {"vn", "ㄩㄣ"}
    };
    static { for (String[] row : FINAL_ROWS) FINALS.put(row[0], row[1]); }

    /**
     * Exact, case-sensitive match on the four mode names, and null gives false; the restore
     * constructor and candidates both use it as their gate.
     */
    public static boolean isRegional(String mode) {
        return "cangjie".equals(mode) || "quick".equals(mode) || "jyutping".equals(mode)
                || "zhuyin".equals(mode);
    }

    /** Converts Cangjie key letters to their root characters. */
    public static String cangjieRoots(String input) {
        // Letter a selects the first of these 26 characters and z the last, by the offset c - 'a'.
        String roots = "日月金木水火土竹戈十大中一弓人心手口尸廿山女田難卜重";
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < input.length(); i++) {
            char c = Character.toLowerCase(input.charAt(i));
            // Letters are matched after lowercasing, so "A" and "a" give the same root; any other
            // character is copied through as typed.
            out.append(c >= 'a' && c <= 'z' ? roots.charAt(c - 'a') : input.charAt(i));
        }
        return out.toString();
    }

    /** Converts one composition key to the Bopomofo symbol or tone mark it produces,
     * or an empty string for keys outside the layout. */
    public static String zhuyinKey(char key) {
        // Keys and symbols are paired by position, so '1' yields the first symbol and 'q' the
        // second; both strings hold 41 characters, and no key here produces the first mark of
        // ZHUYIN_TONES.
        String keys = "1qaz2wsxedcrfv5tgbyhnujm8ik,9ol.0p;/-6347";
        String symbols = "ㄅㄆㄇㄈㄉㄊㄋㄌㄍㄎㄏㄐㄑㄒㄓㄔㄕㄖㄗㄘㄙㄧㄨㄩㄚㄛㄜㄝㄞㄟㄠㄡㄢㄣㄤㄥㄦˊˇˋ˙";
        // Lowercasing makes uppercase letters behave like plain ones; a key missing from the table
        // gives index -1 and so the empty string.
        int index = keys.indexOf(Character.toLowerCase(key));
        return index < 0 ? "" : String.valueOf(symbols.charAt(index));
    }

    /** Converts a Mandarin-Latin syllable such as zhong to Bopomofo. */
    public static String zhuyin(String raw) {
        // plain removes tone diacritics, and the "u:" spelling of ü is also folded into v so both
        // spellings reach the same final.
        String s = plain(raw).replace("u:", "v");
        // A leading y becomes the spelled-out medial: "yi" gives "i", "yue" gives "ve", "ya" gives
        // "ia", and "you" gives "iou" and then "iu".
        if (s.startsWith("y")) {
            String rest = s.substring(1);
            s = rest.equals("i") ? "i"
                    : rest.startsWith("u") ? "v" + rest.substring(1)
                    : rest.startsWith("i") ? rest : "i" + rest;
            s = s.replace("iou", "iu").replace("ien", "in").replace("ieng", "ing");
        } else if (s.startsWith("w")) {
            // A leading w becomes u: "wa" gives "ua", "wu" gives "u", "wei" gives "ui" and "wen"
            // gives "un", while "weng" stays "ueng" because the un rewrite is anchored to the end.
            String rest = s.substring(1);
            if (!rest.startsWith("u")) rest = "u" + rest;
            s = rest.replace("uei", "ui").replaceAll("uen$", "un");
        }
        String initial = "";
        String symbol = "";
        // Two-letter initials come before z, c and s so that "zhong" takes zh rather than z; the
        // loop stops at the first match and reads symbols at the same index.
        String[] initials = {"zh", "ch", "sh", "b", "p", "m", "f", "d", "t", "n", "l", "g", "k", "h", "j", "q", "x", "r", "z", "c", "s"};
        String[] symbols = {"ㄓ", "ㄔ", "ㄕ", "ㄅ", "ㄆ", "ㄇ", "ㄈ", "ㄉ", "ㄊ", "ㄋ", "ㄌ", "ㄍ", "ㄎ", "ㄏ", "ㄐ", "ㄑ", "ㄒ", "ㄖ", "ㄗ", "ㄘ", "ㄙ"};
        for (int i = 0; i < initials.length; i++) if (s.startsWith(initials[i])) {
            initial = initials[i];
            symbol = symbols[i];
            s = s.substring(initial.length());
            break;
        }
        // After j, q or x a written u stands for ü, so "xue" becomes "ve" and "quan" becomes
        // "van".
        if ((initial.equals("j") || initial.equals("q") || initial.equals("x")) && s.startsWith("u")) {
            s = "v" + s.substring(1);
        }
        // With these initials a bare i has no Bopomofo final, so "zhi" returns just ㄓ.
        if (s.equals("i") && Arrays.asList("zh", "ch", "sh", "r", "z", "c", "s").contains(initial)) {
            return symbol;
        }
        // Example: "zhōng" plains to "zhong", takes zh, leaves "ong" and returns ㄓㄨㄥ. A leftover
        // with no FINALS entry gives the empty string that callers treat as failure; this includes
        // the empty leftover after a lone initial such as "m".
        String fin = FINALS.get(s);
        return fin == null ? "" : symbol + fin;
    }

    /**
     * Lowercases the value, maps ü (toned or not) to v and script g to g, decomposes it, and drops
     * combining marks. This strips tone diacritics, so "zhōng" becomes "zhong" and "lǜ" "lv".
     */
    private static String plain(String value) {
        // Toned forms of ü are separate characters that the first replace misses. After NFD they
        // become u, U+0308 and a tone mark; the second replace turns the first two into v, and the
        // loop then drops the tone mark.
        String normalized = Normalizer.normalize(value.toLowerCase(Locale.ROOT)
                .replace('ü', 'v').replace('\u0261', 'g'), Normalizer.Form.NFD).replace("u\u0308", "v");
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < normalized.length(); i++) {
            char c = normalized.charAt(i);
            // Only non-spacing marks are dropped; other mark categories and all base letters are
            // kept.
            if (Character.getType(c) != Character.NON_SPACING_MARK) sb.append(c);
        }
        return sb.toString();
    }

    /**
     * Returns the tone number of the first pinyin diacritic found after NFD: macron 1, acute 2,
     * caron 3, grave 4, and 5 when there is none. So "zhōng" gives 1 and "ma" gives 5; the ü
     * diaeresis is passed over, so "lǜ" gives 4.
     */
    private static int tone(String value) {
        String normalized = Normalizer.normalize(value, Normalizer.Form.NFD);
        for (int i = 0; i < normalized.length(); i++) {
            char c = normalized.charAt(i);
            if (c == '\u0304') return 1;
            if (c == '\u0301') return 2;
            if (c == '\u030c') return 3;
            if (c == '\u0300') return 4;
        }
        return 5;
    }

    /**
     * One indexed candidate. base is the toneless key it is filed under, toned is the same key
     * with tone marks that matches compares against, and reading is what is shown; frequency holds
     * the precomputed score from freq, not a raw count.
     */
    private static final class Item {
        final String text, base, toned, reading, gloss, pos;
        final double frequency;
        Item(String text, String base, String toned, String reading, String gloss,
             String pos, double frequency) {
            this.text = text; this.base = base; this.toned = toned; this.reading = reading;
            this.gloss = gloss; this.pos = pos; this.frequency = frequency;
        }
    }

    /**
     * Pairs an entry with its ranking score so candidates can sort before deduplicating.
     */
    private static final class Scored {
        final InputEngine.Entry entry; final double score;
        Scored(InputEngine.Entry e, double s) { entry = e; score = s; }
    }

    /**
     * Mode to a TreeMap from toneless key to items; the sorted order lets candidates reach every
     * key starting with the typed base through tailMap. The restore constructor fills only its own
     * mode.
     */
    private final Map<String, NavigableMap<String, List<Item>>> indexes = new HashMap<>();
    /**
     * Keyed "region|text", where text is the region-converted form; the value supplies gloss and
     * part of speech and, through freq, the text used for the frequency lookup.
     */
    private final Map<String, InputEngine.Entry> translations = new HashMap<>();
    /**
     * Character to (toneless pinyin reading to tone number), read by loadZhuyin to attach tone
     * marks.
     */
    private final Map<String, Map<String, Integer>> tones = new HashMap<>();
    /**
     * Concatenated first Bopomofo symbol of each syllable, such as ㄕㄒ, to the Zhuyin items whose
     * readings start that way.
     */
    private final Map<String, List<Item>> zhuyinInitials = new HashMap<>();
    /**
     * Counts looked up by freq with a translation entry's unconverted text, or with the given text
     * when none exists; empty after a restore, where scores come from the saved rows.
     */
    private final Map<String, Long> frequency;
    private final TraditionalConverter converter;
    private final SelectionHistory history;

    public RegionalEngine(Reader cangjie, Reader chars, Reader words, Reader toneData,
                          List<InputEngine.Entry> chinese, Map<String, Long> frequency,
                          TraditionalConverter converter, SelectionHistory history)
            throws IOException {
        this.frequency = frequency;
        this.converter = converter;
        this.history = history;
        // All four indexes exist before loading, so add can call indexes.get(mode) without a null
        // check.
        for (String m : new String[]{"cangjie", "quick", "jyutping", "zhuyin"})
            indexes.put(m, new TreeMap<>());
        // Each Chinese entry is registered under both its Hong Kong and its Taiwan conversion. For
        // a repeated key the earlier entry stays, unless it carries the placeholder gloss "未收录"
        // and the newcomer does not.
        for (InputEngine.Entry e : chinese) {
            for (String region : new String[]{"zh-HK", "zh-TW"}) {
                String text = convert(e.text, region);
                String key = region + "|" + text;
                InputEngine.Entry old = translations.get(key);
                if (old == null || "未收录".equals(old.gloss)
                        && !"未收录".equals(e.gloss)) translations.put(key, e);
            }
        }
        // Translations are complete before these loaders because add reads glosses and frequencies
        // from them; tones must precede loadZhuyin, and indexZhuyinInitials needs the finished
        // Zhuyin index.
        loadTones(toneData);
        loadCangjie(cangjie);
        loadJyutping(chars);
        loadJyutping(words);
        loadZhuyin(chinese);
        indexZhuyinInitials();
    }

    /** Restores indices in the formats written by writeIndex and writeTranslations. */
    public RegionalEngine(Reader precompiled, Reader translated, String mode,
                          SelectionHistory history) throws IOException {
        // A mode outside the four is rejected before anything is read.
        if (!isRegional(mode)) throw new IllegalArgumentException("Unknown regional method");
        this.frequency = Collections.emptyMap();
        // A null converter makes convert return text unchanged.
        this.converter = null;
        this.history = history;
        indexes.put(mode, new TreeMap<>());
        BufferedReader rows = new BufferedReader(precompiled);
        String line;
        while ((line = rows.readLine()) != null) {
            // The -1 limit keeps trailing empty columns, so a row with an empty part of speech
            // still has seven fields; the columns follow writeIndex: base, toned, text, reading,
            // gloss, pos, score.
            String[] fields = line.split("\t", -1);
            if (fields.length != 7) throw new IOException("Invalid regional index record");
            Item item = new Item(fields[2], fields[0], fields[1], fields[3], fields[4],
                    fields[5], Double.parseDouble(fields[6]));
            indexes.get(mode).computeIfAbsent(item.base, k -> new ArrayList<>()).add(item);
        }
        // The initials map is not serialized, so it is rebuilt from the restored Zhuyin items.
        if (mode.equals("zhuyin")) indexZhuyinInitials();

        BufferedReader entries = new BufferedReader(translated);
        // Each row holds region, key text, then four entry fields in the order writeTranslations
        // writes them.
        while ((line = entries.readLine()) != null) {
            String[] fields = line.split("\t", -1);
            if (fields.length != 6) throw new IOException("Invalid regional translation record");
            translations.put(fields[0] + "|" + fields[1], new InputEngine.Entry(
                    "regional-translation", fields[2], fields[3], fields[4], fields[5], "zh-en"));
        }
    }

    /**
     * Splits a reading after each Bopomofo tone mark, or at spaces for pinyin readings, and files
     * the item under the first symbol of every syllable. Example: "shēng xué" gives ㄕㄥ and ㄒㄩㄝ, so
     * the key is ㄕㄒ.
     */
    private void indexZhuyinInitials() {
        for (List<Item> row : indexes.get("zhuyin").values()) for (Item item : row) {
            String[] syllables = item.reading.replaceAll("([ˉˊˇˋ˙])", "$1 ").trim().split("\\s+");
            // Readings of one syllable or of more than six are skipped, matching the 2-to-6 length
            // check in candidates.
            if (syllables.length < 2 || syllables.length > 6) continue;
            StringBuilder initial = new StringBuilder();
            for (String syllable : syllables) {
                // Syllables already in Bopomofo, ㄅ through ㄩ with an optional tone mark, are used
                // after dropping the mark; anything else is converted as pinyin.
                String code = syllable.matches("[ㄅ-ㄩ]+[ˉˊˇˋ˙]?")
                        ? stripTones(syllable, "zhuyin") : zhuyin(syllable);
                if (code.isEmpty()) break;
                initial.append(code.charAt(0));
            }
            // A failed syllable breaks out early and leaves initial shorter than syllables, so the
            // item is not filed.
            if (initial.length() == syllables.length) {
                zhuyinInitials.computeIfAbsent(initial.toString(), key -> new ArrayList<>()).add(item);
            }
        }
    }

    /**
     * Writes one tab-separated row per item in key order, in the column order the restore
     * constructor parses; a mode not loaded in this instance throws. The writer is flushed but not
     * closed.
     */
    public void writeIndex(String mode, Writer output) throws IOException {
        NavigableMap<String, List<Item>> index = indexes.get(mode);
        if (index == null) throw new IllegalArgumentException("Unknown regional method");
        BufferedWriter w = new BufferedWriter(output);
        for (List<Item> row : index.values()) for (Item e : row) {
            w.write(e.base + "\t" + e.toned + "\t" + e.text + "\t"
                    + e.reading + "\t" + e.gloss + "\t" + e.pos + "\t"
                    + e.frequency);
            w.newLine();
        }
        w.flush();
    }

    public void writeTranslations(String region, Writer output) throws IOException {
        BufferedWriter w = new BufferedWriter(output);
        // Copying into a TreeMap gives a stable key order. Only keys for the requested region are
        // written, and rows with the placeholder, a dash or an empty gloss are left out.
        for (Map.Entry<String, InputEngine.Entry> row : new TreeMap<>(translations).entrySet()) {
            if (!row.getKey().startsWith(region + "|")) continue;
            InputEngine.Entry e = row.getValue();
            if (e.gloss.equals("未收录") || e.gloss.equals("—") || e.gloss.isEmpty()) continue;
            // Six columns: region, the converted text taken from the key, then the entry's text,
            // pinyin, gloss and part of speech, matching the restore constructor.
            w.write(region + "\t" + row.getKey().substring(region.length() + 1)
                    + "\t" + e.text + "\t" + e.pinyin + "\t" + e.gloss + "\t" + e.pos);
            w.newLine();
        }
        w.flush();
    }

    private String convert(String text, String region) {
        return converter == null ? text : converter.convert(text, region);
    }

    /**
     * Each line is a character, a tab, then space-separated toned pinyin readings; lines without a
     * tab are skipped. putIfAbsent keeps the first tone for each toneless reading, so "zhōng
     * zhòng" stores zhong as tone 1.
     */
    private void loadTones(Reader input) throws IOException {
        BufferedReader r = new BufferedReader(input);
        String line;
        while ((line = r.readLine()) != null) {
            String[] fields = line.split("\t", 2);
            if (fields.length < 2) continue;
            Map<String, Integer> byReading = tones.computeIfAbsent(fields[0], k -> new HashMap<>());
            for (String reading : fields[1].split(" +")) byReading.putIfAbsent(plain(reading), tone(reading));
        }
    }

    /**
     * Scores a text as ln(1 + count) × 150, using the translation entry's text when one exists. A
     * missing or negative count gives 0, and a count of 999 gives about 1036.
     */
    private double freq(String text, String region) {
        InputEngine.Entry e = translations.get(region + "|" + text);
        String key = e == null ? text : e.text;
        return Math.log1p(Math.max(0L, frequency.getOrDefault(key, 0L))) * 150.0;
    }

    private void add(String mode, String text, String base, String toned,
                     String reading, String region) {
        // Rows with an empty key or text are dropped rather than indexed.
        if (base.isEmpty() || text.isEmpty()) return;
        InputEngine.Entry trans = translations.get(region + "|" + text);
        // Without a translation the item gets the placeholder gloss, which the constructor and
        // writeTranslations treat as no translation.
        String gloss = trans == null ? "未收录" : trans.gloss;
        String pos = trans == null ? "" : trans.pos;
        // The floor applied below works out to about 1892.
        double score = freq(text, region);
        // Give Jyutping 係 read hai6 a minimum score so it ranks near the top.
        if (mode.equals("jyutping") && text.equals("係") && toned.equals("hai6"))
            score = Math.max(score, Math.log1p(300000.0) * 150.0);
        // Items sharing a key accumulate in one list, in load order.
        indexes.get(mode).computeIfAbsent(base, k -> new ArrayList<>())
                .add(new Item(text, base, toned, reading, gloss, pos, score));
    }

    private void loadCangjie(Reader input) throws IOException {
        BufferedReader r = new BufferedReader(input);
        String line; boolean data = false;
        while ((line = r.readLine()) != null) {
            // Lines up to and including the first "..." line are header and are ignored.
            if (!data) { if (line.trim().equals("...")) data = true; continue; }
            String[] fields = line.split("\t");
            // Only codes of one to five lowercase letters are kept; the text is converted for Hong
            // Kong.
            if (fields.length < 2 || !fields[0].matches("[a-z]{1,5}")) continue;
            String text = convert(fields[1], "zh-HK");
            // Quick codes keep the first and last Cangjie letters.
            String code = fields[0];
            // Example: "abcde" gives the quick code "ae"; a one-letter code is its own quick code.
            String quick = code.length() == 1 ? code
                    : code.substring(0, 1) + code.substring(code.length() - 1);
            // Cangjie codes carry no tones, so key, toned form and reading are the same string.
            add("cangjie", text, code, code, code, "zh-HK");
            add("quick", text, quick, quick, quick, "zh-HK");
        }
    }

    /**
     * Reads a character or word, a tab and a space-separated Jyutping reading after the same "..."
     * header as loadCangjie; the constructor calls it twice, for characters and then words.
     */
    private void loadJyutping(Reader input) throws IOException {
        BufferedReader r = new BufferedReader(input);
        String line; boolean data = false;
        while ((line = r.readLine()) != null) {
            if (!data) { if (line.trim().equals("...")) data = true; continue; }
            String[] fields = line.split("\t");
            if (fields.length < 2) continue;
            String reading = fields[1].trim().toLowerCase(Locale.ROOT);
            // Readings with characters other than a-z, digits 1-6 and spaces are skipped.
            if (!reading.matches("[a-z1-6 ]+")) continue;
            // Example: "nei5 hou2" is matched as "nei5hou2" and filed under "neihou".
            String toned = reading.replace(" ", "");
            String base = stripTones(toned, "jyutping");
            add("jyutping", convert(fields[0], "zh-HK"), base, toned, reading, "zh-HK");
        }
    }

    /**
     * Builds Zhuyin items from the Chinese entries, one pinyin syllable per code point; an entry
     * is skipped when the counts differ or any syllable does not convert.
     */
    private void loadZhuyin(List<InputEngine.Entry> chinese) {
        for (InputEngine.Entry e : chinese) {
            String[] syllables = e.pinyin.split(" +");
            int[] chars = e.text.codePoints().toArray();
            if (syllables.length != chars.length) continue;
            StringBuilder base = new StringBuilder(), toned = new StringBuilder();
            boolean valid = true;
            for (int i = 0; i < syllables.length; i++) {
                String symbol = zhuyin(syllables[i]);
                if (symbol.isEmpty()) { valid = false; break; }
                base.append(symbol);
                toned.append(symbol);
                // The tone comes from the tone table for this character and toneless syllable, not
                // from the syllable's own diacritics; when none is found, the syllable gets no
                // mark in toned.
                Map<String, Integer> byReading = tones.get(new String(Character.toChars(chars[i])));
                Integer t = byReading == null ? null : byReading.get(plain(syllables[i]));
                if (t != null && t >= 1 && t <= 5) toned.append(ZHUYIN_TONES.charAt(t - 1));
            }
            // The reading stays in pinyin, which is why indexZhuyinInitials converts such
            // syllables again.
            if (valid) add("zhuyin", convert(e.text, "zh-TW"), base.toString(),
                    toned.toString(), e.pinyin, "zh-TW");
        }
    }

    /**
     * Cangjie and quick have no tone characters, so every character counts as a key letter there.
     */
    private static boolean isTone(char c, String mode) {
        return (mode.equals("jyutping") ? JYUT_TONES : mode.equals("zhuyin") ? ZHUYIN_TONES : "").indexOf(c) >= 0;
    }

    private static String stripTones(String input, String mode) {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < input.length(); i++) if (!isTone(input.charAt(i), mode)) b.append(input.charAt(i));
        return b.toString();
    }

    /**
     * True when query is a prefix of toned. Tone marks in toned may be skipped before a key letter
     * of the query, but a tone in the query must meet the same tone at that spot. With "nei5hou2",
     * "neihou" and "nei5" match, and "nei6" fails at the digit.
     */
    private static boolean matches(String query, String toned, String mode) {
        int j = 0;
        for (int i = 0; i < query.length(); i++) {
            char c = query.charAt(i);
            if (!isTone(c, mode)) while (j < toned.length() && isTone(toned.charAt(j), mode)) j++;
            if (j >= toned.length() || toned.charAt(j++) != c) return false;
        }
        return true;
    }

    /**
     * Counts the query characters that cover the first baseLength key letters plus any tone marks
     * right after them. For "nei5hou2" and 3 it returns 4, the prefix "nei5"; with fewer key
     * letters in the query, the whole length is returned.
     */
    private static int rawLength(String query, int baseLength, String mode) {
        int count = 0, i = 0;
        while (i < query.length() && count < baseLength) if (!isTone(query.charAt(i++), mode)) count++;
        while (i < query.length() && isTone(query.charAt(i), mode)) i++;
        return i;
    }

    /**
     * consumed records how many typed characters the candidate uses; the reading is prefixed with
     * the mode and "|".
     */
    private InputEngine.Entry entry(Item item, String mode, int consumed) {
        InputEngine.Entry e = new InputEngine.Entry("regional:" + mode, item.text,
                mode + "|" + item.reading, item.gloss, item.pos, "zh-en");
        e.consumed = consumed;
        return e;
    }

    private void offer(List<Scored> out, Item item, String mode, int consumed,
                       double baseScore, String previous) {
        InputEngine.Entry e = entry(item, mode, consumed);
        // The final score adds the item's stored frequency score, the pass-specific base and
        // whatever history.boost returns for this entry after previous.
        out.add(new Scored(e, item.frequency + baseScore + history.boost(e, previous)));
    }

    public List<InputEngine.Entry> candidates(String input, String mode,
                                              String region, String previous) {
        // Gives an empty result for an unknown mode, for null, empty or overlong input, and for
        // input made only of tone marks.
        if (!isRegional(mode) || input == null || input.isEmpty() || input.length() > Composition.MAX_LENGTH) {
            return Collections.emptyList();
        }
        String query = input.toLowerCase(Locale.ROOT);
        String base = stripTones(query, mode);
        if (base.isEmpty()) return Collections.emptyList();
        NavigableMap<String, List<Item>> index = indexes.get(mode);
        List<Scored> scored = new ArrayList<>();
        int inspected = 0;
        // Pass 1 takes every key starting with base, in sorted order, and each uses the whole
        // query; the exact key earns 100000 and longer completions 40000. The 30000 limit is
        // checked per key, so the last key's items may push the count past it.
        for (Map.Entry<String, List<Item>> row : index.tailMap(base, true).entrySet()) {
            if (!row.getKey().startsWith(base) || inspected > 30000) break;
            for (Item item : row.getValue()) {
                inspected++;
                if (matches(query, item.toned, mode)) offer(scored, item, mode, query.length(),
                        item.base.equals(base) ? 100000 : 40000, previous);
            }
        }
        // Pass 2 takes shorter prefixes of base that are whole keys, leaving the rest of the query
        // untyped; n letters score 50000 + 10n. For "nei5hou2" the key "nei" consumes "nei5" at
        // base 50030.
        for (int n = 1; n < base.length(); n++) {
            List<Item> row = index.get(base.substring(0, n));
            if (row == null) continue;
            int consumed = rawLength(query, n, mode);
            String prefix = query.substring(0, consumed);
            for (Item item : row) if (matches(prefix, item.toned, mode))
                offer(scored, item, mode, consumed, 50000 + n * 10, previous);
        }

        // Pass 3 splits the whole query into indexed pieces, and results of fewer than two pieces
        // are not offered. The joined candidate gets a fixed 90000 with no frequency or history,
        // and the dash gloss when the joined text has no translation.
        if ((mode.equals("jyutping") || mode.equals("zhuyin")) && base.length() <= 32) {
            List<Item> sequence = segment(query, mode, 0, new HashMap<>());
            if (sequence != null && sequence.size() > 1) {
                StringBuilder text = new StringBuilder(), reading = new StringBuilder();
                for (Item item : sequence) {
                    text.append(item.text);
                    if (reading.length() > 0) reading.append(' ');
                    reading.append(item.reading);
                }
                String combined = text.toString();
                InputEngine.Entry trans = translations.get(region + "|" + combined);
                InputEngine.Entry e = new InputEngine.Entry("regional:" + mode, combined,
                        mode + "|" + reading, trans == null ? "—" : trans.gloss,
                        trans == null ? "" : trans.pos, "zh-en");
                e.consumed = query.length();
                e.composed = true;
                scored.add(new Scored(e, 90000));
            }
        }

        // Initial-only phrase entry: ㄕㄒ matches stored words whose syllables
        // start with ㄕ and ㄒ.
        if (mode.equals("zhuyin") && query.equals(base) && base.length() >= 2 && base.length() <= 6) {
            for (Item item : zhuyinInitials.getOrDefault(base, Collections.emptyList())) {
                offer(scored, item, mode, query.length(), 30000, previous);
            }
        }
        // Sorting by descending score before deduplicating keeps the best copy of each text and
        // consumed length; at most 1024 entries are returned.
        scored.sort((a, b) -> Double.compare(b.score, a.score));
        List<InputEngine.Entry> out = new ArrayList<>();
        Set<String> seen = new HashSet<>();
        for (Scored s : scored) {
            if (!seen.add(s.entry.text + "|" + s.entry.consumed)) continue;
            out.add(s.entry);
            if (out.size() >= 1024) break;
        }
        return out;
    }

    /**
     * Returns the best split of the whole query into indexed items, an empty list for an empty
     * query, or null when no full cover exists or more than 12 pieces would be needed. The memo is
     * keyed by the depth and the remaining query, since the piece limit depends on both, and is
     * shared across one call.
     */
    private List<Item> segment(String query, String mode, int depth,
                               Map<String, List<Item>> memo) {
        // An empty remainder means the previous piece ended exactly at the end of the query.
        if (query.isEmpty()) return Collections.emptyList();
        if (depth >= 12) return null;
        // Failures are memoized too, as null, so a dead-end suffix is not searched again at the
        // same depth.
        String key = depth + ":" + query;
        if (memo.containsKey(key)) return memo.get(key);
        String base = stripTones(query, mode);
        NavigableMap<String, List<Item>> index = indexes.get(mode);
        List<Item> best = null;
        double score = -1e30;
        // Tries every prefix length whose key letters form an index key, solving the remainder
        // first and skipping lengths with no full cover.
        for (int n = 1; n <= base.length(); n++) {
            List<Item> row = index.get(base.substring(0, n));
            if (row == null) continue;
            int consumed = rawLength(query, n, mode);
            String prefix = query.substring(0, consumed);
            List<Item> rest = segment(query.substring(consumed), mode, depth + 1, memo);
            if (rest == null) continue;
            for (Item item : row) {
                if (!matches(prefix, item.toned, mode)) continue;
                // A split scores the sum of each piece's frequency plus 250 per character, minus
                // 2500 per piece. So, for the same total frequency, one two-character piece beats
                // two one-character pieces by 2500.
                double s = item.frequency + item.text.codePointCount(0, item.text.length()) * 250;
                for (Item x : rest) s += x.frequency
                        + x.text.codePointCount(0, x.text.length()) * 250;
                s -= (rest.size() + 1) * 2500; // prefer fewer boundaries
                // The strict comparison keeps the first best split found, so ties favor shorter
                // first pieces and earlier items in a row.
                if (s > score) { score = s; best = new ArrayList<>(); best.add(item); best.addAll(rest); }
            }
        }
        memo.put(key, best);
        return best;
    }
}
