/*
 * Turns typed keys into ranked dictionary candidates for several input modes, and finds dictionary
 * entries for text already written. Each mode lazily gets a list of entries encoded as key codes
 * (plain pinyin, tongwei codes, T9 digits or English spellings), sorted so matchingPrefix can
 * binary-search it. candidates scores those hits and, for Chinese modes, adds multi-word sentences
 * found by a memoized cheapest-path search in segments. Scores combine a match tier, the entry's
 * list position, corpus frequency and SelectionHistory boosts. The static T9 helpers track which
 * syllables are locked and how the digits display, while lookup and lookupTraditional match the
 * longest trailing span of written text.
 */
package com.jalralia.inputmethod.core;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/** Frequency-ranked prefix, syllable, phrase, and reverse-lookup engine. */
public final class InputEngine {
    /**
     * Keypad letter groups; the group at index g is printed as digit g + 2, so 'a' becomes 2 and
     * 'w' becomes 9.
     */
    private static final String[] GROUPS = {"abc", "def", "ghi", "jkl", "mno", "pqrs", "tuv", "wxyz"};
    /**
     * Most sentence paths kept per position and context by segments and offerSegment.
     */
    private static final int SENTENCE_LIMIT = 8;
    private final List<Entry> zh, en;
    private final SelectionHistory history;
    private final Map<String, Long> englishFrequency;
    /**
     * Chinese word costs as negative natural-log probabilities, filled by the constructor from
     * positive counts only.
     */
    private final Map<String, Double> chineseCosts = new HashMap<>();
    /**
     * Cost for words without a positive count; it equals ln of the count total, so a counted word
     * costs ln(total) - ln(count).
     */
    private final double chineseUnknownCost;
    /**
     * Per mode, the encoded entries sorted by code; a mode is present here only once prepareMode
     * has finished it.
     */
    private final Map<String, List<Indexed>> indexes = new ConcurrentHashMap<>();
    /**
     * Per mode, encoded entries grouped by exact code, used for the prefix-of-key lookups in
     * matchingPrefix.
     */
    private final Map<String, Map<String, List<Indexed>>> exactCodes = new ConcurrentHashMap<>();
    /**
     * Text to entries; English keys are lower-cased so lookup and spelling probes ignore case.
     */
    private final Map<String, List<Entry>> lookupZh = new HashMap<>(), lookupEn = new HashMap<>();
    /**
     * Per conversion region, converted traditional text mapped to zh entries, built on first use.
     */
    private final Map<String, Map<String, List<Entry>>> traditionalLookup = new ConcurrentHashMap<>();
    /**
     * Identity map from each English entry to its position in en, so entries with equal text keep
     * separate ranks for spelling suggestions.
     */
    private final Map<Entry, Integer> englishRanks = new IdentityHashMap<>();

    public InputEngine(List<Entry> zh, List<Entry> en) { this(zh, en, new SelectionHistory()); }
    public InputEngine(List<Entry> zh, List<Entry> en, SelectionHistory history) { this(zh, en, history, Collections.emptyMap()); }
    public InputEngine(List<Entry> zh, List<Entry> en, SelectionHistory history, Map<String, Long> englishFrequency) { this(zh, en, history, englishFrequency, Collections.emptyMap()); }
    public InputEngine(List<Entry> zh, List<Entry> en, SelectionHistory history, Map<String, Long> englishFrequency, Map<String, Long> chineseFrequency) {
        this.zh = zh;
        this.en = en;
        this.history = history;
        this.englishFrequency = new HashMap<>(englishFrequency);
        // Example: counts {A: 90, B: 10} give total 100, unknown cost ln 100 ≈ 4.61, cost of A ≈
        // 0.11 and of B ≈ 2.30; with no counts the total is clamped to 1 and the unknown cost is
        // 0.
        double total = 0;
        for (long value : chineseFrequency.values()) total += Math.max(0, value);
        chineseUnknownCost = Math.log(Math.max(1, total));
        // Zero or negative counts get no entry, so those words fall back to the unknown cost.
        for (Map.Entry<String, Long> item : chineseFrequency.entrySet()) if (item.getValue() > 0) chineseCosts.put(item.getKey(), chineseUnknownCost - Math.log(item.getValue()));
        for (Entry entry : zh) lookupZh.computeIfAbsent(entry.text, v -> new ArrayList<>()).add(entry);
        for (Entry entry : en) lookupEn.computeIfAbsent(entry.text.toLowerCase(Locale.ROOT), v -> new ArrayList<>()).add(entry);
        for (int index = 0; index < en.size(); index++) englishRanks.put(en.get(index), index);
    }

    /**
     * Builds a mode's index once; being synchronized, concurrent first calls cannot both encode
     * the list. Ranks are list positions, so earlier entries later score higher.
     */
    public synchronized void prepareMode(String mode) {
        if (indexes.containsKey(mode)) return;
        // Any mode starting with "english" reads the English list; every other mode reads the
        // Chinese list.
        List<Entry> source = mode.startsWith("english") ? en : zh;
        List<Indexed> built = new ArrayList<>();
        for (int index = 0; index < source.size(); index++) {
            try {
                built.add(new Indexed(source.get(index), mode, index));
            } catch (IllegalArgumentException error) {
                // Tongwei mode skips entries whose syllables its table cannot encode;
                // other modes still report the failure.
                if (!mode.equals("tongwei")) throw error;
            }
        }
        // List.sort is stable, so entries with equal codes keep their list order.
        built.sort(Comparator.comparing(entry -> entry.code));
        Map<String, List<Indexed>> exact = new HashMap<>();
        for (Indexed entry : built) exact.computeIfAbsent(entry.code, v -> new ArrayList<>()).add(entry);
        // exactCodes is filled before indexes, so once a mode is visible in indexes its exact map
        // exists too.
        exactCodes.put(mode, exact);
        indexes.put(mode, built);
    }

    /**
     * Maps letters to keypad digits and copies every other character unchanged, so apostrophes
     * survive; for example "zhong" gives "94664".
     */
    public static String digits(String text) {
        StringBuilder b = new StringBuilder();
        for (char c : text.toLowerCase(Locale.ROOT).toCharArray()) {
            boolean found = false;
            for (int g = 0; g < GROUPS.length; g++) if (GROUPS[g].indexOf(c) >= 0) { b.append(g + 2); found = true; break; }
            if (!found) b.append(c);
        }
        return b.toString();
    }

    /**
     * Gives a syllable's key code: T9 digits, tongwei table codes, or the normalized syllable for
     * the other modes. Tongwei first tries the whole syllable in ZERO, then splits off a
     * two-letter zh/ch/sh or one-letter initial from the final; an unknown final throws, and an
     * initial missing from INITIALS is kept as typed.
     */
    public static String encode(String syllable, String mode) {
        String s = normalize(syllable);
        if (mode.equals("t9")) return digits(s);
        if (!mode.equals("tongwei")) return s;
        if (TongweiTable.ZERO.containsKey(s)) return TongweiTable.ZERO.get(s);
        String initial = s.substring(0, s.startsWith("zh") || s.startsWith("ch") || s.startsWith("sh") ? 2 : 1);
        String last = TongweiTable.FINALS.get(s.substring(initial.length()));
        if (last == null) throw new IllegalArgumentException("未支持的音节：" + s);
        return TongweiTable.INITIALS.getOrDefault(initial, initial) + last;
    }

    /**
     * Lower-cases and folds ü and u: to v and the right single quote to an apostrophe, so these
     * spellings all match codes built from pinyin.
     */
    private static String normalize(String s) {
        return s.toLowerCase(Locale.ROOT).replace("ü", "v").replace("u:", "v").replace('’', '\'');
    }

    /**
     * Walks query and code together: an apostrophe must fall on a syllable boundary and consumes
     * no code, and matching stops when the code runs out. Entry "xi an" has code "xian" with
     * boundaries {0, 2, 4}: "xi'an" matches fully, "xia'n" returns null, and "xianzai" stops with
     * consumed 4, complete true and queryComplete false.
     */
    private static Match match(String query, Indexed e) {
        int p = 0, q;
        for (q = 0; q < query.length(); q++) {
            char c = query.charAt(q);
            if (c == '\'') { if (!e.boundaries.contains(p)) return null; continue; }
            if (p == e.code.length()) break;
            if (c != e.code.charAt(p)) return null;
            p++;
        }
        // A non-null result is always complete, queryComplete or both, since the loop only breaks
        // once the code is used up.
        Match m = new Match(); m.consumed = q; m.complete = p == e.code.length(); m.queryComplete = q == query.length(); return m;
    }

    /**
     * Copies the constructor fields plus composed, so each candidate carries its own consumed
     * count without changing the dictionary entry.
     */
    private static Entry copy(Entry e, int consumed) {
        Entry x = new Entry(e.id, e.text, e.pinyin, e.gloss, e.pos, e.direction);
        x.consumed = consumed;
        x.composed = e.composed;
        return x;
    }

    /**
     * Adds 500 per decade of count: 999 uses give log10(1000) * 500 = 1500; the bonus is capped at
     * 4000 and unknown words get 0.
     */
    private double englishFrequency(Entry entry) {
        long count = englishFrequency.getOrDefault(entry.text.toLowerCase(Locale.ROOT), 0L);
        return Math.min(4000, Math.log10(Math.max(0, count) + 1.0) * 500.0);
    }

    /**
     * Equals 100 * ln(count) for counted words, so a count of 90 gives about 450; unknown words
     * get 0 and the bonus stops at 1800.
     */
    private double chineseFrequency(Entry entry) {
        return Math.min(1800, (chineseUnknownCost - chineseCosts.getOrDefault(entry.text, chineseUnknownCost)) * 100.0);
    }

    /**
     * Contexts are shared per search by previous word text; a word without history context maps to
     * the shared empty context, so paths cached there are reused after every such word.
     */
    private SentenceContext sentenceContext(SentenceSearch search, String previous) {
        SentenceContext context = search.contexts.get(previous);
        if (context != null) return context;
        context = history.hasContext("zh-en", previous) ? new SentenceContext(previous) : search.empty;
        search.contexts.put(previous, context);
        return context;
    }

    /**
     * Lower is better. Without Chinese counts each word costs about 1000, so paths with fewer
     * words win and rank breaks ties; with counts the cost is the word's negative log probability,
     * with rank as a tiny tie-breaker. The history boost for the preceding word is subtracted,
     * which is why costs are cached per context.
     */
    private double sentenceCost(Indexed word, SentenceContext context) {
        Double cached = context.costs.get(word);
        if (cached != null) return cached;
        double cost = chineseCosts.isEmpty()
                ? word.rank / 1000.0 + 1000.0
                : chineseCosts.getOrDefault(word.entry.text, chineseUnknownCost) + word.rank / 100000.0;
        cost -= history.boost(word.entry, context.previous) / 1000.0;
        context.costs.put(word, cost);
        return cost;
    }

    /**
     * Words that can start at position and cover their whole code, memoized per search. Prefix
     * completions are excluded (allowPrefix false) because a path must cover the input with whole
     * words.
     */
    private List<SentenceEdge> sentenceEdges(String q, int position, String mode, String locked, SentenceSearch search) {
        List<SentenceEdge> edges = search.edges.get(position);
        if (edges != null) return edges;
        edges = new ArrayList<>();
        String remaining = q.substring(position);
        for (Indexed word : matchingPrefix(mode, q, position, false)) {
            if (mode.equals("t9") && !matchesReadings(q, position, word.entry.pinyin, locked)) continue;
            // Matching against the raw remainder, apostrophes included, lets a leading apostrophe
            // left by the previous word be consumed at boundary 0, so consumed counts apostrophes
            // too.
            Match match = match(remaining, word);
            if (match == null || !match.complete || match.consumed == 0) continue;
            edges.add(new SentenceEdge(word, match.consumed, sentenceContext(search, word.entry.text)));
        }
        search.edges.put(position, edges);
        return edges;
    }

    /**
     * Keeps best sorted by ascending cost, at most SENTENCE_LIMIT long and unique by text: an
     * equal or cheaper entry with the same text rejects the candidate, a dearer one is replaced.
     * Ties go after existing entries; with eight entries costing 1 to 8, a candidate costing 8
     * lands at index 8 and is dropped.
     */
    private static void offerSegment(List<Segment> best, Segment candidate) {
        for (int index = 0; index < best.size(); index++) {
            if (!best.get(index).text.equals(candidate.text)) continue;
            if (best.get(index).cost <= candidate.cost) return;
            best.remove(index);
            break;
        }
        int insertion = 0;
        while (insertion < best.size() && best.get(insertion).cost <= candidate.cost) insertion++;
        if (insertion >= SENTENCE_LIMIT) return;
        best.add(insertion, candidate);
        if (best.size() > SENTENCE_LIMIT) best.remove(SENTENCE_LIMIT);
    }

    private static final class Match { boolean complete, queryComplete; int consumed; }
    private static final class Scored { Entry e; double score; Scored(Entry e, double s) { this.e = e; score = s; } }
    /**
     * Search state for paths that follow one previous word: paths caches segment lists by start
     * position and costs caches word costs by identity.
     */
    private static final class SentenceContext {
        final String previous;
        final Map<Integer, List<Segment>> paths = new HashMap<>();
        final Map<Indexed, Double> costs = new IdentityHashMap<>();
        SentenceContext(String previous) { this.previous = previous; }
    }
    private static final class SentenceEdge {
        final Indexed word; final int consumed; final SentenceContext next;
        SentenceEdge(Indexed word, int consumed, SentenceContext next) { this.word = word; this.consumed = consumed; this.next = next; }
    }
    /**
     * Per-call search state; states counts cached positions so segments can stop after 2048, and
     * end is the zero-cost empty path returned at the end of the input.
     */
    private static final class SentenceSearch {
        int states;
        final SentenceContext empty = new SentenceContext("");
        final Map<String, SentenceContext> contexts = new HashMap<>();
        final Map<Integer, List<SentenceEdge>> edges = new HashMap<>();
        final List<Segment> end = Collections.singletonList(new Segment("", "", 0, 0));
    }
    /**
     * A path from some position to the end of the input: joined text, space-separated pinyin,
     * total cost and word count.
     */
    private static final class Segment {
        String text, pinyin; double cost; int parts;
        Segment(String text, String pinyin, double cost, int parts) {
            this.text = text; this.pinyin = pinyin; this.cost = cost; this.parts = parts;
        }
    }

    /**
     * An entry encoded for one mode. boundaries holds code offsets where syllables start or end,
     * always including 0; user entries use rank -1.
     */
    private static final class Indexed {
        Entry entry; Set<Integer> boundaries = new HashSet<>(); String code; int rank;
        Indexed(Entry e, String mode, int rank) {
            entry = e; this.rank = rank; StringBuilder b = new StringBuilder();
            boundaries.add(0);
            if (mode.startsWith("english")) {
                // English codes get boundaries only at 0 and the end, so an apostrophe typed
                // inside a word does not match.
                code = mode.equals("english-t9") ? digits(e.text) : normalize(e.text);
                boundaries.add(code.length());
                return;
            }
            // Each syllable's code is appended and its end offset recorded; encode may throw in
            // tongwei mode, which prepareMode catches.
            for (String syllable : e.pinyin.split(" +")) {
                b.append(encode(syllable, mode)); boundaries.add(b.length());
            }
            code = b.toString();
        }
    }

    private double score(Indexed entry, Match match) {
        return score(entry, match, "");
    }

    /**
     * Higher is better. Three tiers: exact 100000; query used up but code longer (a completion)
     * 70000 minus 50 per code character; code used up with input left 10000 plus 100 per consumed
     * character. For query "zhong", an entry coded "zhong" at rank 10 gets 99999.9 and one coded
     * "zhongguo" gets 69600 minus its rank share, before the frequency and history bonuses are
     * added.
     */
    private double score(Indexed entry, Match match, String previous) {
        double handFrequency = entry.rank / 100.0;
        double syntactic = match.complete && match.queryComplete ? 100000.0 : match.queryComplete ? 70000.0 - entry.code.length() * 50.0 : 10000.0 + match.consumed * 100.0;
        return syntactic - handFrequency + chineseFrequency(entry.entry) + history.boost(entry.entry, previous);
    }

    /** Ranked first syllables matching a T9 digit string. */
    public List<String> pinyinChoices(String input) {
        // Rejects null, empty and overlong input.
        if (input == null || input.isEmpty() || input.length() > Composition.MAX_LENGTH) return Collections.emptyList();
        String q = normalize(input);
        // Only keypad digits 2-9 and apostrophes, with at least one digit, are accepted.
        if (!q.matches("[2-9']+") || q.replace("'", "").isEmpty()) return Collections.emptyList();
        Map<String, Double> best = new LinkedHashMap<>();
        for (Indexed e : matchingPrefix("t9", q, 0)) {
            Match m = match(q, e); if (m == null) continue; String syllable = firstSyllable(e.entry);
            // Each first syllable keeps the best score of any entry that starts with it.
            double score = score(e, m); best.put(syllable, Math.max(best.getOrDefault(syllable, Double.NEGATIVE_INFINITY), score));
        }
        List<String> ordered = new ArrayList<>(best.keySet());
        // The sort is stable, so equal scores keep first-seen order.
        ordered.sort((a, b) -> Double.compare(best.get(b), best.get(a)));
        return ordered;
    }

    /** Filters continuations after T9 syllables already locked. */
    public List<String> pinyinChoices(String input, String locked) {
        if (input == null) return Collections.emptyList();
        String q = normalize(input);
        int offset = t9LockedOffset(q, locked);
        if (offset < 0) return Collections.emptyList();
        String remaining = q.substring(offset);
        List<String> ordered = new ArrayList<>();
        // Choices can come from entries whose first syllable needs more digits than were typed;
        // only syllables whose digits are all present are kept, so with remaining "94" the
        // syllable "zhi" (944) is dropped.
        for (String syllable : pinyinChoices(remaining)) {
            String code = digits(normalize(syllable));
            if (remaining.startsWith(code)) ordered.add(syllable);
        }
        return ordered;
    }

    /** Index in the input just past the locked readings, or -1 when they do not match. */
    public static int t9LockedOffset(String input, String locked) {
        if (input == null) return -1;
        String q = normalize(input);
        int offset = 0;
        if (locked != null && !locked.isEmpty()) for (String syllable : normalize(locked).split(" +")) {
            String code = digits(syllable);
            // A syllable with no digits, as from a leading space in locked, also fails.
            if (code.isEmpty() || !q.startsWith(code, offset)) return -1;
            offset += code.length();
            // Example: input "94664'48" with locked "zhong" matches 94664, skips the apostrophe
            // and returns 6.
            if (offset < q.length() && q.charAt(offset) == '\'') offset++;
        }
        return offset;
    }

    /** Readings not already paired with the consumed prefix of the current token. */
    public static String t9RemainingReadings(String input, String locked, int consumed) {
        if (input == null || locked == null || locked.isEmpty() || t9LockedOffset(input, locked) < 0) return "";
        // completeDigits counts keys, not apostrophes, within the consumed part of the input.
        int completeDigits = 0; int limit = Math.min(Math.max(0, consumed), input.length());
        for (int i = 0; i < limit; i++) if (input.charAt(i) != '\'') completeDigits++;
        int start = 0; List<String> pending = new ArrayList<>();
        for (String syllable : normalize(locked).split(" +")) {
            int end = start + digits(syllable).length();
            // Locked "zhong guo" spans digits 0-5 and 5-8: consuming 5 digits leaves "guo", while
            // consuming 3 splits zhong and returns an empty string.
            if (start < completeDigits && completeDigits < end) return "";
            if (start >= completeDigits) pending.add(syllable);
            start = end;
        }
        return String.join(" ", pending);
    }

    /** Converts digits to chosen/provisional pinyin; keys without a matching letter show as •. */
    public static String t9Display(String input, String locked, String reading) {
        String fixed = normalize(locked == null ? "" : locked).replace(" ", "");
        String path = normalize(reading == null ? "" : reading).replace(" ", "");
        // A reading that disagrees with the locked syllables is replaced by them.
        if (!path.startsWith(fixed)) path = fixed;
        String q = normalize(input == null ? "" : input);
        StringBuilder out = new StringBuilder(); int at = 0;
        for (int i = 0; i < q.length(); i++) {
            char c = q.charAt(i);
            if (c == '\'') { out.append('\''); continue; }
            // Path letters align with keys by position, and at advances on a mismatch too, so path
            // "zh" over "9466" shows "zh••".
            if (at < path.length() && digits(path.substring(at, at + 1)).equals(String.valueOf(c))) {
                char letter = path.charAt(at); out.append(letter == 'v' ? 'ü' : letter);
            } else out.append('•');
            at++;
        }
        return out.toString();
    }

    /** Returns the displayed text up to the first unresolved key. */
    public static String t9CommitText(String raw, String display) {
        // For display "zh••" this returns "zh".
        int unresolved = display.indexOf('•');
        return unresolved < 0 ? display : display.substring(0, unresolved);
    }

    private static String firstSyllable(Entry entry) {
        int separator = entry.pinyin.indexOf(' ');
        return separator >= 0 ? entry.pinyin.substring(0, separator) : entry.pinyin;
    }

    /**
     * For T9, an entry placed at query position start is kept only if, for every locked syllable
     * whose digit span overlaps the entry's, one of the entry's syllables has the same spelling
     * and exactly that span. Locked "zhong" accepts "zhong guo" at start 0 but rejects "zhi"
     * there, and rejects any entry beginning mid-syllable.
     */
    private static boolean matchesReadings(String q, int start, String pinyin, String locked) {
        if (locked == null || locked.isEmpty()) return true;
        // actual turns the query position into a digit offset by dropping apostrophes.
        int begin = Math.min(start, q.length()), actual = q.substring(0, begin).replace("'", "").length();
        int end = actual + digits(normalize(pinyin).replace(" ", "")).length(); int expected = 0;
        for (String syllable : normalize(locked).split(" +")) {
            if (syllable.isEmpty()) continue; int lockedEnd = expected + digits(syllable).length();
            if (expected < end && lockedEnd > actual) {
                int at = actual; boolean ok = false;
                for (String pinyinSyllable : normalize(pinyin).split(" +")) {
                    int next = at + digits(pinyinSyllable).length();
                    if (at == expected && next == lockedEnd && pinyinSyllable.equals(syllable)) { ok = true; break; }
                    at = next;
                }
                if (!ok) return false;
            }
            expected = lockedEnd;
        }
        return true;
    }

    private List<Indexed> matchingPrefix(String mode, String q, int start) {
        return matchingPrefix(mode, q, start, true);
    }

    /**
     * True when a base entry has the same text (case-folded for en-zh) and the same pinyin, so
     * user entries that repeat it are not listed twice.
     */
    private boolean inBaseDictionary(Entry entry) {
        Map<String, List<Entry>> lookup = entry.direction.equals("en-zh") ? lookupEn : lookupZh;
        String text = entry.direction.equals("en-zh") ? entry.text.toLowerCase(Locale.ROOT) : entry.text;
        List<Entry> values = lookup.get(text);
        if (values != null) for (Entry base : values) if (base.pinyin.equals(entry.pinyin)) return true;
        return false;
    }

    private List<Indexed> matchingPrefix(String mode, String q, int start, boolean allowPrefix) {
        // Unknown modes fall back to full pinyin.
        if (!mode.equals("full") && !mode.equals("tongwei") && !mode.equals("t9") && !mode.equals("english") && !mode.equals("english-t9")) mode = "full";
        prepareMode(mode);
        String key = q.substring(start);
        // Chinese codes hold no apostrophes, so they are removed from the key; English codes may
        // contain them.
        if (!mode.startsWith("english")) key = key.replace("'", "");
        if (key.isEmpty()) return Collections.emptyList();
        LinkedHashSet<Indexed> result = new LinkedHashSet<>();
        Map<String, List<Indexed>> exact = exactCodes.get(mode);
        // Adds entries whose whole code is a prefix of the key, shortest first: key "xian" looks
        // up "x", "xi", "xia" and "xian".
        for (int length = 1; length <= key.length(); length++) {
            List<Indexed> values = exact.get(key.substring(0, length));
            if (values != null) result.addAll(values);
        }
        List<Indexed> values = indexes.get(mode); int left = 0, right = values.size();
        if (allowPrefix) {
            // Lower-bound binary search for the first code not less than key; the unsigned shift
            // applies to the sum and avoids int overflow. Codes starting with key then follow
            // contiguously in sorted order.
            while (left < right) { int middle = left + right >>> 1; if (values.get(middle).code.compareTo(key) < 0) left = middle + 1; else right = middle; }
            for (int index = left; index < values.size() && values.get(index).code.startsWith(key); index++) result.add(values.get(index));
        }
        // User entries are encoded on each call with rank -1; an encoding failure skips the entry
        // in every mode.
        for (Entry user : history.userEntries(mode.startsWith("english") ? "en-zh" : "zh-en")) {
            if (inBaseDictionary(user)) continue;
            try {
                Indexed value = new Indexed(user, mode, -1);
                if (key.startsWith(value.code) || allowPrefix && value.code.startsWith(key)) result.add(value);
            } catch (IllegalArgumentException ignored) { }
        }
        // Indexed does not override equals, so the set only drops the same index object found
        // twice.
        return new ArrayList<>(result);
    }

    /**
     * Cheapest paths from start to the end of q, memoized per context and start. A path costs its
     * first word's cost after the context's previous word plus a best rest path after that word.
     */
    private List<Segment> segments(String q, int start, String mode, String locked, SentenceContext context, SentenceSearch search) {
        if (start == q.length()) return search.end;
        List<Segment> cached = context.paths.get(start); if (cached != null) return cached;
        // After 2048 cached positions the search stops exploring; this empty result is not cached,
        // and lists cached earlier are still served.
        if (search.states > 2048) return Collections.emptyList();
        List<Segment> best = new ArrayList<>();
        for (SentenceEdge edge : sentenceEdges(q, start, mode, locked, search)) {
            Indexed e = edge.word; double first = sentenceCost(e, context);
            for (Segment rest : segments(q, start + edge.consumed, mode, locked, edge.next, search)) {
                double cost = first + rest.cost;
                // Rest lists are in ascending cost, so once best is full and this path is no
                // cheaper than its last entry, later rests cannot enter either.
                if (best.size() == SENTENCE_LIMIT && cost >= best.get(SENTENCE_LIMIT - 1).cost) break;
                offerSegment(best, new Segment(e.entry.text + rest.text, e.entry.pinyin + (rest.pinyin.isEmpty() ? "" : " " + rest.pinyin), cost, rest.parts + 1));
            }
        }
        context.paths.put(start, best); search.states++;
        return best;
    }

    public List<Entry> candidates(String input, String mode) {
        return candidates(input, mode, "");
    }

    public List<Entry> candidates(String input, String mode, String locked) {
        return candidates(input, mode, locked, "");
    }

    public List<Entry> candidates(String input, String mode, String locked, String previous) {
        if (input == null || input.isEmpty()) return Collections.emptyList();
        // Input beyond Composition.MAX_LENGTH is cut off, not rejected.
        String q = normalize(input); if (q.length() > Composition.MAX_LENGTH) q = q.substring(0, Composition.MAX_LENGTH);
        List<Entry> out = new ArrayList<>();
        if (mode.equals("english") || mode.equals("english-t9")) {
            boolean t9 = mode.equals("english-t9");
            // English T9 accepts only digits 2-9, so any apostrophe yields no candidates.
            if (t9 && !q.matches("[2-9]+")) return out;
            boolean exact = false; List<Scored> scored = new ArrayList<>();
            for (Indexed value : matchingPrefix(mode, q, 0)) {
                // Only entries whose code extends the whole query are shown; shorter codes from
                // the exact-prefix pass are skipped.
                Entry item = value.entry; String code = value.code; if (!code.startsWith(q)) continue;
                Entry candidate = copy(item, input.length()); boolean full = code.equals(q); if (full) exact = true;
                // Exact 130000 or completion 70000 minus 50 per code character, minus rank/100,
                // plus up to 4000 for frequency and the history boost.
                double score = (full ? 130000.0 : 70000.0 - code.length() * 50.0) - value.rank / 100.0 + englishFrequency(item) + history.boost(item, previous);
                scored.add(new Scored(candidate, score));
            }
            // Spelling suggestions come only for letter input of 3 to 32 characters without an
            // exact hit; their 50000 base lies below the exact base and below the completion base
            // for codes up to 400 characters.
            if (!t9 && !exact && q.length() >= 3 && q.length() <= 32) for (Entry item : spellingCandidates(q)) {
                Entry candidate = copy(item, input.length());
                double score = 50000.0 - englishRanks.get(item) / 100.0 + englishFrequency(item) + history.boost(item, previous);
                scored.add(new Scored(candidate, score));
            }
            scored.sort((a, b) -> Double.compare(b.score, a.score));
            Set<String> seen = new HashSet<>();
            for (Scored result : scored) {
                // Duplicates by case-folded text keep only the best-scored one, and at most 1024
                // results are kept.
                if (!seen.add(result.e.text.toLowerCase(Locale.ROOT))) continue;
                out.add(result.e);
                if (out.size() >= 1024) break;
            }
            if (!exact) {
                // Without an exact word the raw input itself is offered, first for letters and
                // last for T9 digits.
                Entry literal = new Entry("", input, "", "—", "", "en-zh");
                if (t9) out.add(literal); else out.add(0, literal);
            }
            for (Entry item : out) item.consumed = input.length();
        } else if (q.matches(mode.equals("t9") ? "[2-9']+" : "[a-z']+") && !q.replace("'", "").isEmpty()) {
            List<Scored> scored = new ArrayList<>();
            for (Indexed value : matchingPrefix(mode, q, 0)) {
                Match m = match(q, value); if (m == null) continue;
                if (mode.equals("t9") && !matchesReadings(q, 0, value.entry.pinyin, locked)) continue;
                Entry item = copy(value.entry, m.consumed); scored.add(new Scored(item, score(value, m, previous)));
            }
            // Multi-word sentence paths covering the whole input become composed candidates.
            SentenceSearch search = new SentenceSearch();
            // Locked readings constrain sentences only in T9; the start context follows the
            // previous committed word.
            List<Segment> phrases = segments(q, 0, mode, mode.equals("t9") ? locked : "", sentenceContext(search, previous), search);
            for (int rank = 0; rank < phrases.size(); rank++) {
                Segment phrase = phrases.get(rank); if (phrase.parts <= 1) continue;
                Entry e = new Entry("", phrase.text, phrase.pinyin, "—", "", "zh-en"); e.consumed = q.length(); e.composed = true;
                // Composed sentences score 90000 minus their path order, between the exact base of
                // 100000 and the completion base of at most 70000.
                scored.add(new Scored(e, 90000 - rank));
            }
            scored.sort((a, b) -> Double.compare(b.score, a.score));
            Set<String> seen = new HashSet<>();
            for (Scored result : scored) {
                // The same text consuming the same length appears once, keeping its highest score.
                if (!seen.add(result.e.text + '|' + result.e.consumed)) continue;
                int count = 0, index = 0;
                // consumed counts normalized characters, but the raw input may spell ü as the two
                // characters u:, so it is walked back: in "lu:e", 3 normalized characters map to 4
                // raw ones.
                while (index < input.length() && count < result.e.consumed) { index += input.regionMatches(true, index, "u:", 0, 2) ? 2 : 1; count++; }
                result.e.consumed = index; out.add(result.e);
                if (out.size() == 1024) break;
            }
        }
        return out;
    }

    /**
     * Finds entries for the longest trailing span of written text, up to 64 characters, trying
     * longer spans first and returning the first span that matches.
     */
    public List<Entry> lookup(String input, String language) {
        boolean chinese = language.equals("zh-CN");
        // Trailing characters that cannot be part of a word are stripped first: for "zh-CN"
        // anything but Han and Latin letters, otherwise anything but letters, digits, apostrophes
        // and hyphens.
        String tail = input.replaceFirst(chinese ? "[^\\p{IsHan}a-zA-Z]+$" : "[^a-zA-Z0-9'-]+$", "");
        String text = chinese ? tail : tail.toLowerCase(Locale.ROOT);
        Map<String, List<Entry>> source = chinese ? lookupZh : lookupEn;
        List<Entry> user = history.userEntries(chinese ? "zh-en" : "en-zh");
        for (int length = Math.min(64, text.length()); length > 0; length--) {
            int start = text.length() - length;
            // English lookup only matches whole words, never a substring inside a larger word.
            if (!chinese && start > 0 && ( Character.isLetterOrDigit(text.charAt(start - 1)) || text.charAt(start - 1) == '\'' || text.charAt(start - 1) == '-')) continue;
            String word = text.substring(start); List<Entry> values = source.get(word); List<Entry> matches = new ArrayList<>();
            // Copies with consumed 0 leave the dictionary entries unchanged.
            if (values != null) for (Entry entry : values) matches.add(copy(entry, 0));
            for (Entry entry : user) {
                String base = chinese ? entry.text : entry.text.toLowerCase(Locale.ROOT);
                // A user entry is only used when nothing else matched this span.
                if (base.equals(word) && (values == null || values.isEmpty())) matches.add(copy(entry, 0));
            }
            if (!matches.isEmpty()) return matches;
        }
        return Collections.emptyList();
    }

    /**
     * Longest trailing span of traditional text found in the zh-en dictionary
     * or user history; regions other than zh-HK and zh-TW use simplified lookup.
     */
    public List<Entry> lookupTraditional(String input, TraditionalConverter converter, String conversion) {
        if (input == null || converter == null) return Collections.emptyList();
        if (!"zh-HK".equals(conversion) && !"zh-TW".equals(conversion)) return lookup(input, "zh-CN");
        // Built once per region key with the converter passed on the first call for that region,
        // then reused.
        Map<String, List<Entry>> traditional = traditionalLookup.computeIfAbsent(conversion, mode -> {
            Map<String, List<Entry>> built = new HashMap<>();
            for (Entry entry : zh) {
                built.computeIfAbsent(converter.convert(entry.text, mode), ignored -> new ArrayList<>()).add(entry);
            }
            return built;
        });
        String text = input.replaceFirst("[^\\p{IsHan}a-zA-Z]+$", "");
        List<Entry> user = history.userEntries("zh-en");
        // Unlike English lookup, spans may start anywhere, so the longest trailing match wins even
        // mid-phrase.
        for (int length = Math.min(64, text.length()); length > 0; length--) {
            String query = text.substring(text.length() - length);
            List<Entry> matches = new ArrayList<>();
            List<Entry> values = traditional.get(query);
            if (values != null) for (Entry entry : values) matches.add(copy(entry, 0));
            // User entries are converted for each tried span and used only when the dictionary had
            // nothing.
            if (matches.isEmpty()) for (Entry entry : user) {
                if (converter.convert(entry.text, conversion).equals(query)) matches.add(copy(entry, 0));
            }
            if (!matches.isEmpty()) return matches;
        }
        return Collections.emptyList();
    }

    /**
     * Input left after an entry's consumed characters, minus leading apostrophes: "xi'an" with
     * consumed 2 gives "an", and consumed past the end gives an empty string.
     */
    public static String remaining(String query, Entry entry) {
        return query.substring(Math.min(query.length(), entry.consumed)).replaceFirst("^'+", "");
    }

    /**
     * Adds every English entry whose case-folded text equals word.
     */
    private void spellingProbe(String word, Set<Entry> result) {
        List<Entry> values = lookupEn.get(word); if (values != null) result.addAll(values);
    }

    private Set<Entry> spellingCandidates(String query) {
        // Probes every single-edit variant: insertions, substitutions, deletions
        // and adjacent transpositions.
        Set<Entry> result = new LinkedHashSet<>(); String alphabet = "abcdefghijklmnopqrstuvwxyz'-";
        // For length n this makes 28(n+1) insertions, up to 28n substitutions, n deletions and up
        // to n-1 transpositions; "cat" gives 112 + 81 + 3 + 2 = 198 probes.
        for (int index = 0; index <= query.length(); index++) {
            String left = query.substring(0, index), right = query.substring(index);
            for (int offset = 0; offset < alphabet.length(); offset++) {
                char c = alphabet.charAt(offset);
                spellingProbe(left + c + right, result);
                if (index < query.length() && c != query.charAt(index)) spellingProbe(left + c + right.substring(1), result);
            }
            if (index < query.length()) spellingProbe(left + right.substring(1), result); // deletion
            // Swapping equal neighbours would reproduce the query, so that swap is skipped.
            if (index + 1 < query.length() && query.charAt(index) != query.charAt(index + 1)) {
                spellingProbe(left + query.charAt(index + 1) + query.charAt(index) + query.substring(index + 2), result);
            }
        }
        return result;
    }

    /**
     * A dictionary entry or built candidate; direction is compared against "zh-en" and "en-zh",
     * and Chinese pinyin holds space-separated syllables.
     */
    public static final class Entry {
        public final String id, text, pinyin, gloss, pos, direction;
        /** Overrides the shown text when set. */
        public String displayText;
        /** Overrides the shown gloss when set. */
        public String displayGloss;
        /**
         * Number of input characters the candidate covers; this class sets it on copies and built
         * candidates.
         */
        public int consumed;
        /** Built from several dictionary words. */
        public boolean composed;
        public boolean userTranslation;
        public List<Entry> translationSenses = Collections.emptyList();
        public Entry(String id, String text, String pinyin, String gloss, String pos, String direction) {
            this.id = id; this.text = text; this.pinyin = pinyin; this.gloss = gloss; this.pos = pos; this.direction = direction;
        }
        public String display() { return displayText == null ? text : displayText; }
        public String displayGloss() { return displayGloss == null ? gloss : displayGloss; }
    }
}
