/*
 * Dictionary is a process-wide singleton that loads bundled assets and the installed translation
 * package, and turns typed readings into candidate lists for each input mode. candidates() sends
 * regional modes to a table-driven RegionalEngine, Japanese to a lexicon built from a bundled
 * table, and every other mode to an InputEngine that engine() assembles from the package database
 * and the user lexicon. Results are enriched through TranslationStore, and regional() can add
 * traditional-Chinese conversions to them. The cached engines are guarded by the instance monitor.
 * One daemon worker thread runs warm-ups, history saves and LatestTask requests in submission
 * order.
 */
package com.jalralia.inputmethod;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.icu.text.Transliterator;
import android.os.Handler;
import android.os.Looper;

import com.jalralia.inputmethod.core.ContextLookup;
import com.jalralia.inputmethod.core.InputEngine;
import com.jalralia.inputmethod.core.JapaneseInput;
import com.jalralia.inputmethod.core.LatestTask;
import com.jalralia.inputmethod.core.NextWordSuggestions;
import com.jalralia.inputmethod.core.Preferences;
import com.jalralia.inputmethod.core.RegionalEngine;
import com.jalralia.inputmethod.core.SelectionHistory;
import com.jalralia.inputmethod.core.TraditionalConverter;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;

import org.json.JSONException;
import org.json.JSONObject;

final class Dictionary {
    /**
     * Immutable candidate bundle: readings carries pinyin choices for t9, and exactHeadwords tells
     * regional() to skip converter decoration.
     */
    static final class Result {
        final List<InputEngine.Entry> entries;
        final List<String> readings;
        final boolean exactHeadwords;

        /**
         * Defaults exactHeadwords to false, so regional() will decorate these entries for zh-HK or
         * zh-TW.
         */
        Result(List<InputEngine.Entry> entries, List<String> readings) {
            this(entries, readings, false);
        }

        Result(List<InputEngine.Entry> entries, List<String> readings, boolean exactHeadwords) {
            this.entries = entries;
            this.readings = readings;
            this.exactHeadwords = exactHeadwords;
        }
    }

    /**
     * Each thread gets its own ICU Hant-to-Hans transliterator, created lazily on that thread's
     * first get().
     */
    private static final ThreadLocal<Transliterator> SIMPLIFIED =
            ThreadLocal.withInitial(() -> Transliterator.getInstance("Hant-Hans"));

    private final Context context;
    private final TranslationStore translations;
    private final SelectionHistory history;
    /**
     * Being single-threaded, the worker runs tasks strictly one after another, so a history save
     * queued after a record runs after earlier saves. As a daemon thread, it does not keep the
     * process alive.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "isotope-candidates");
        thread.setDaemon(true);
        return thread;
    });
    final JSONObject characters;
    final JSONObject grammar;
    /**
     * Guarded by the class lock taken in get().
     */
    private static Dictionary instance;
    private InputEngine loadedEngine;
    /**
     * Identifies the settings loadedEngine was built for; an empty value means nothing is cached.
     */
    private String loadedKey = "";
    /**
     * Written on the caller's thread and read on the worker; volatile makes a newer prepare()
     * visible to queued jobs.
     */
    private volatile String warming = "";
    /**
     * Holds at most one engine, because regionalEngine() clears the map before adding.
     */
    private final Map<String, RegionalEngine> regionalEngines = new HashMap<>();
    private JapaneseInput.Lexicon japanese;
    private Future<TraditionalConverter> traditional;

    /**
     * Keeps the application context rather than the caller's, so the singleton never pins a
     * shorter-lived context. If construction throws, instance stays null and the next call
     * retries.
     */
    static synchronized Dictionary get(Context context) {
        if (instance == null) {
            instance = new Dictionary(context.getApplicationContext());
        }
        return instance;
    }

    /**
     * Any asset or JSON failure is rethrown as IllegalStateException, so a broken install fails on
     * first use.
     */
    private Dictionary(Context context) {
        try {
            this.context = context;
            translations = new TranslationStore(context);
            history = PreferenceStore.history(context);
            characters = json(context, "characters.json");
            grammar = json(context, "learning.json");
        } catch (IOException | JSONException error) {
            throw new IllegalStateException("离线词库无法读取", error);
        }
    }

    private static Reader asset(Context context, String path) throws IOException {
        return new InputStreamReader(context.getAssets().open(path), StandardCharsets.UTF_8);
    }

    /**
     * Parses tab-separated "term<TAB>count" lines, so "apple\t42" maps apple to 42. The -1 limit
     * keeps trailing empty fields: "apple\t" yields two fields and parseLong throws
     * NumberFormatException, while a line with no tab or two tabs throws IOException.
     */
    private static Map<String, Long> frequency(Context context, String path) throws IOException {
        Map<String, Long> values = new HashMap<>();
        try (BufferedReader input = new BufferedReader(new InputStreamReader(
                context.getAssets().open(path), StandardCharsets.UTF_8))) {
            String line;
            while ((line = input.readLine()) != null) {
                String[] fields = line.split("\t", -1);
                if (fields.length != 2) {
                    throw new IOException("Invalid frequency record");
                }
                values.put(fields[0], Long.parseLong(fields[1]));
            }
        }
        return values;
    }

    /**
     * Drops every cached engine and the converter so they are rebuilt on demand; the Japanese
     * lexicon is kept. Clearing warming lets the next prepare() with an unchanged key queue again.
     */
    synchronized void releaseInactive() {
        warming = "";
        loadedEngine = null;
        loadedKey = "";
        regionalEngines.clear();
        traditional = null;
    }

    /**
     * Builds the general engine in the background ahead of typing. Regional and Japanese modes
     * return early because engine() does not serve them. The key includes revision(), so a history
     * or package change queues a fresh warm-up.
     */
    void prepare(String mode, String region) {
        if (RegionalEngine.isRegional(mode) || mode.equals("japanese")) {
            return;
        }
        String key = mode + "|" + region + "|" + revision();
        if (key.equals(warming)) {
            return;
        }
        // Set before queuing, so repeated calls with the same key are ignored while the job waits.
        warming = key;
        worker.execute(() -> {
            // The recheck makes a queued job do nothing if a later prepare() or releaseInactive()
            // has replaced warming in the meantime.
            if (key.equals(warming) && translations.inputEnabled(region, mode.startsWith("english"))) {
                engine(mode, region).prepareMode(mode);
            }
        });
    }

    /**
     * The task runs on the calling thread while the lock is held, so the returned future is
     * already complete. A loading failure is stored in it and surfaces from get() as
     * ExecutionException until releaseInactive() discards it.
     */
    private synchronized Future<TraditionalConverter> traditional() {
        if (traditional == null) {
            FutureTask<TraditionalConverter> task = new FutureTask<>(() -> {
                try (Reader phrases = asset(context, "opencc/STPhrases.txt");
                        Reader characters = asset(context, "opencc/STCharacters.txt");
                        Reader hongKong = asset(context, "opencc/HKVariants.txt");
                        Reader taiwan = asset(context, "opencc/TWVariants.txt")) {
                    return new TraditionalConverter(phrases, characters, hongKong, taiwan);
                }
            });
            traditional = task;
            task.run();
        }
        return traditional;
    }

    /**
     * Returns the cached engine unless the native language, either profile flag, the package
     * revision or profile_revision has changed. History is handed over by reference, so it is not
     * part of the key.
     */
    private synchronized InputEngine engine(String mode, String region) {
        PreferenceStore.load(context);
        // English modes use an empty native language, so no native runtime list or user lexicon is
        // added below.
        String nativeLanguage = mode.startsWith("english") ? "" : TranslationStore.language(region);
        String key = nativeLanguage + "|"
                + PreferenceStore.profileEnabled(context, nativeLanguage) + "|"
                + PreferenceStore.profileEnabled(context, "en") + "|"
                + translations.packages.revision() + "|"
                + context.getSharedPreferences("keyboard", Context.MODE_PRIVATE)
                .getLong("profile_revision", 0);
        if (key.equals(loadedKey) && loadedEngine != null) {
            return loadedEngine;
        }
        List<InputEngine.Entry> input = new ArrayList<>(), english = new ArrayList<>();
        Map<String, Long> inputFrequency = new HashMap<>(), englishFrequency = new HashMap<>();
        SQLiteDatabase packageDatabase = translations.packages.database("translation.lite");
        // When the runtime matches the package, it supplies the lists and frequencies directly,
        // and both SQL passes below are skipped.
        boolean completePackage = packageDatabase != null && translations.runtime.matches(translations.packages);
        if (completePackage) {
            if (!nativeLanguage.isEmpty() && PreferenceStore.profileEnabled(context, nativeLanguage)) {
                translations.runtime.input(nativeLanguage, input, inputFrequency);
            }
            translations.runtime.input("en", english, englishFrequency);
        } else if (packageDatabase != null) {
            String[] languages = {nativeLanguage, "en"};
            for (String language : languages) {
                if (!PreferenceStore.profileEnabled(context, language)) {
                    continue;
                }
                // Regional profiles reuse the simplified keys, converted and kept only if they belong to the profile.
                boolean imported = !language.equals("en") && !language.equals("zh-Hans");
                // Maps each term that belongs to the imported profile to its frequency in that
                // profile.
                Map<String, Long> membership = new HashMap<>();
                if (imported) {
                    try (Cursor rows = packageDatabase.rawQuery("SELECT e.term,coalesce(m.frequency,0) "
                            + "FROM memberships m JOIN entries e ON e.id=m.entry_id WHERE m.profile_id=?",
                            new String[]{language})) {
                        while (rows.moveToNext()) {
                            membership.put(rows.getString(0), rows.getLong(1));
                        }
                    }
                }
                // Imported profiles read the zh-Hans rows; English uses the latin key scheme and
                // every other profile uses pinyin.
                String profile = imported ? "zh-Hans" : language,
                        scheme = language.equals("en") ? "latin" : "pinyin";
                try (Cursor rows = packageDatabase.rawQuery(
                        "SELECT e.display,k.reading,coalesce(m.frequency,0) FROM input_keys k "
                                + "JOIN entries e ON e.id=k.entry_id JOIN memberships m "
                                + "ON m.entry_id=e.id AND m.profile_id=k.profile_id "
                                + "WHERE k.profile_id=? AND k.scheme=? ORDER BY k.weight DESC,e.term",
                        new String[]{profile, scheme})) {
                    while (rows.moveToNext()) {
                        boolean englishProfile = language.equals("en");
                        String term = rows.getString(0);
                        if (imported) {
                            // A simplified term that is not itself a profile member is converted
                            // to the region's traditional form and checked again. Rows that still
                            // match nothing are dropped.
                            if (!membership.containsKey(term)) {
                                try {
                                    term = traditional().get().convert(term, region);
                                } catch (Exception error) {
                                    throw new IllegalStateException("普通话输入适配无法读取", error);
                                }
                            }
                            if (!membership.containsKey(term)) {
                                continue;
                            }
                        }
                        List<InputEngine.Entry> destination = englishProfile ? english : input;
                        String pinyin;
                        if (englishProfile) {
                            pinyin = "";
                        } else {
                            // Strips tone digits and writes ü as v, so "lu:4" becomes "lv" and
                            // "nü3" becomes "nv".
                            pinyin = rows.getString(1).replaceAll("[1-5]", "")
                                    .replace("ü", "v").replace("u:", "v");
                        }
                        String direction = englishProfile ? "en-zh" : "zh-en";
                        destination.add(new InputEngine.Entry("lite-input", term, pinyin, "", "", direction));
                        (englishProfile ? englishFrequency : inputFrequency)
                                .put(term, imported ? membership.get(term) : rows.getLong(2));
                    }
                }
            }
        }
        // For a package with database version 3 or later, a second pass adds vocabulary rows not
        // already listed, tagged "lite-all" and given no frequency.
        if (!completePackage && packageDatabase != null && packageDatabase.getVersion() >= 3) {
            String[] languages = {nativeLanguage, "en"};
            for (String language : languages) {
                if (!PreferenceStore.profileEnabled(context, language)) {
                    continue;
                }
                boolean englishProfile = language.equals("en");
                // Picks the column for the profile: zh_hk for zh-Hant-HK, zh_tw for zh-Hant-TW,
                // and zh_hans for everything else.
                String translationColumn = language.equals("zh-Hant-HK") ? "zh_hk"
                        : language.equals("zh-Hant-TW") ? "zh_tw" : "zh_hans";
                Set<String> existing = new HashSet<>();
                for (InputEngine.Entry current : englishProfile ? english : input) {
                    existing.add(current.text);
                }
                String sql = englishProfile
                        ? "SELECT DISTINCT en,'' FROM vocabulary_rows WHERE en IS NOT NULL AND en<>''"
                        : "SELECT DISTINCT " + translationColumn + ",pinyin FROM vocabulary_rows "
                        + "WHERE " + translationColumn + " IS NOT NULL AND "
                        + translationColumn + "<>'' AND pinyin IS NOT NULL";
                try (Cursor rows = packageDatabase.rawQuery(sql, null)) {
                    while (rows.moveToNext()) {
                        String term = rows.getString(0);
                        // A false result from add() means the term is already present, either from
                        // the first pass or from an earlier row of this query.
                        if (!existing.add(term)) {
                            continue;
                        }
                        String pinyin;
                        if (englishProfile) {
                            pinyin = "";
                        } else {
                            pinyin = rows.getString(1).replaceAll("[1-5]", "").replace("ü", "v").replace("u:", "v");
                        }
                        String direction = englishProfile ? "en-zh" : "zh-en";
                        (englishProfile ? english : input).add(new InputEngine.Entry(
                                "lite-all", term, pinyin, "", "", direction));
                    }
                }
            }
        }
        // User words are appended after the package entries.
        english.addAll(UserLexicon.get(context).input("en"));
        if (!nativeLanguage.isEmpty()) {
            input.addAll(UserLexicon.get(context).input(nativeLanguage));
        }
        // Caches the engine together with the key it was built for.
        loadedEngine = new InputEngine(input, english, history, englishFrequency, inputFrequency);
        loadedKey = key;
        return loadedEngine;
    }

    /**
     * Runs submitted work on the shared worker and posts each result to the main thread through a
     * Handler.
     */
    LatestTask requests() {
        return new LatestTask(worker, new Handler(Looper.getMainLooper())::post);
    }

    /**
     * Only one regional engine is kept: switching between regional modes clears the old one and
     * reloads both tables from assets.
     */
    private synchronized RegionalEngine regionalEngine(String mode) {
        RegionalEngine existing = regionalEngines.get(mode);
        if (existing != null) {
            return existing;
        }
        regionalEngines.clear();
        // zhuyin pairs with the zh-TW translations; every other regional mode uses zh-HK.
        String locale = mode.equals("zhuyin") ? "zh-TW" : "zh-HK";
        try (Reader index = asset(context, "regional/" + mode + ".index.tsv");
                Reader translations = asset(context, "regional/" + locale + ".translations.tsv")) {
            RegionalEngine engine = new RegionalEngine(index, translations, mode, history);
            regionalEngines.put(mode, engine);
            return engine;
        } catch (IOException error) {
            throw new IllegalStateException("港台输入码表无法加载", error);
        }
    }

    /** The Japanese lexicon, built once from the bundled Japanese input table. */
    private synchronized JapaneseInput.Lexicon japanese() {
        if (japanese == null) {
            try (Reader table = asset(context, "input/ja.tsv")) {
                japanese = new JapaneseInput.Lexicon(table);
            } catch (IOException error) {
                throw new IllegalStateException("日语词表无法加载", error);
            }
        }
        return japanese;
    }

    /**
     * When input is disabled for the region, the reading itself is returned as the only candidate,
     * consuming the whole reading.
     */
    Result candidates(String reading, String mode, String locked, String previous,
                      String region) {
        if (!translations.inputEnabled(region, mode.startsWith("english"))) {
            InputEngine.Entry entry = new InputEngine.Entry("", reading, "", "",
                    "", mode.startsWith("english") ? "en-zh" : "zh-en");
            entry.consumed = reading.length();
            return new Result(Collections.singletonList(entry), Collections.emptyList());
        }
        if (RegionalEngine.isRegional(mode)) {
            return new Result(translations.enrich(
                    regionalEngine(mode).candidates(reading, mode, region, previous), region),
                    Collections.emptyList(), true);
        }
        // Leaving the regional modes frees the regional table's memory.
        releaseRegional();
        if (mode.equals("japanese")) {
            return new Result(translations.enrich(
                    japanese().candidates(reading, previous, history), region),
                    Collections.emptyList(), true);
        }
        InputEngine engine = engine(mode, region);
        List<InputEngine.Entry> entries = engine.candidates(
                reading, mode, locked, previous);
        if (mode.startsWith("english")) {
            entries = translations.complete(reading, mode, entries);
        }
        // Only t9 supplies pinyin choices for disambiguating digit sequences.
        return new Result(entries, mode.equals("t9")
                ? engine.pinyinChoices(reading, locked)
                : Collections.emptyList(), true);
    }

    private Result translated(List<InputEngine.Entry> entries, List<String> readings) {
        return new Result(translations.enrich(entries), readings);
    }

    private synchronized void releaseRegional() {
        regionalEngines.clear();
    }

    Result regional(Result result, String region) {
        return regional(result, region, "");
    }

    Result regional(Result result, String region, String target) {
        // Only results not already exact are decorated, and only for zh-HK or zh-TW; glosses are
        // converted for a Hong Kong or Taiwan target. This blocks until the converter has loaded.
        if (!result.exactHeadwords && ("zh-HK".equals(region) || "zh-TW".equals(region))) {
            try {
                TraditionalConverter converter = traditional().get();
                // Entries are enriched before decoration, so the converter works on the
                // region-enriched glosses.
                List<InputEngine.Entry> entries = translations.enrich(result.entries, region);
                converter.decorate(entries, region, target);
                return new Result(entries, result.readings);
            } catch (InterruptedException interrupted) {
                // Restores the interrupt flag that get() cleared before the exception is rethrown.
                Thread.currentThread().interrupt();
                throw new IllegalStateException(interrupted);
            } catch (ExecutionException error) {
                throw new IllegalStateException("繁体转换词库无法加载", error.getCause());
            }
        }
        return new Result(translations.enrich(result.entries, region), result.readings);
    }

    /**
     * With nothing composed: words that may follow the committed word, in the input's own
     * language (English while English is typed), then the entries for the word before the caret.
     */
    Result afterCommit(String beforeCursor, String previousWord, String language, String mode,
                       String region) {
        // English typing in en-US asks for English follow-ups; otherwise suggestions follow the
        // region.
        String own = "en-US".equals(language) ? language : region;
        List<InputEngine.Entry> entries = new ArrayList<>();
        if (NextWordSuggestions.followsCommittedWord(own, beforeCursor, previousWord)) {
            entries.addAll(translations.enrich(NextWordSuggestions.after(own, previousWord, history), region));
        }
        entries.addAll(lookup(beforeCursor, language, mode, region).entries);
        return new Result(entries, Collections.emptyList(), true);
    }

    /**
     * Null or empty words give an empty result with exactHeadwords false. Any non-regional mode
     * releases the regional engine.
     */
    Result lookup(String word, String language, String mode, String region) {
        if (word == null || word.isEmpty()) {
            return new Result(Collections.emptyList(), Collections.emptyList());
        }
        if (!RegionalEngine.isRegional(mode)) {
            releaseRegional();
        }
        boolean preferAmerican = "en-US".equals(language);
        return new Result(ContextLookup.lookup(word, preferAmerican, mode.equals("japanese"), selected -> {
            List<InputEngine.Entry> local = translations.reviewed(selected, preferAmerican, region);
            // Only the first reviewed local entry is enriched and returned; no match yields the
            // empty list.
            return local.isEmpty() ? local
                    : translations.enrich(Collections.singletonList(local.get(0)), region);
        }), Collections.emptyList(), true);
    }
    /**
     * Sums four counters, so any increase changes the value; for example 3 + 10 + 2 + 0 gives 15.
     * prepare() puts this sum in its warm-up key.
     */
    long revision() {
        return context.getSharedPreferences("keyboard", Context.MODE_PRIVATE)
                .getLong("profile_revision", 0) + history.revision()
                + translations.packages.revision() + TestAccess.revision(context);
    }

    List<InputEngine.Entry> preview(String language, Preferences settings) {
        return translations.preview(language, settings);
    }

    VocabularyPackages packages() {
        return translations.packages;
    }

    List<String[]> details(InputEngine.Entry entry, String region) {
        return translations.details(entry, region);
    }

    void record(Context context, InputEngine.Entry entry) {
        record(context, entry, "");
    }

    /**
     * History changes in memory at once, and the save is queued on the worker so it runs after any
     * earlier queued saves.
     */
    void record(Context context, InputEngine.Entry entry, String previous) {
        history.record(entry, previous);
        worker.execute(() -> PreferenceStore.saveHistory(context.getApplicationContext(), history));
    }

    void pin(Context context, InputEngine.Entry entry) {
        history.pin(entry);
        worker.execute(() -> PreferenceStore.saveHistory(context.getApplicationContext(), history));
    }

    void forget(Context context, InputEngine.Entry entry) {
        history.forget(entry);
        worker.execute(() -> PreferenceStore.saveHistory(context.getApplicationContext(), history));
    }

    /**
     * Clears memory immediately; the stored copy is removed on the worker.
     */
    void clearHistory(Context context) {
        history.clear();
        worker.execute(() -> PreferenceStore.clearHistory(context.getApplicationContext()));
    }

    /**
     * Reads the whole asset into memory in 8 KB chunks, then decodes it as UTF-8 and parses it as
     * one JSON object.
     */
    private static JSONObject json(Context context, String path) throws IOException, JSONException {
        try (InputStream input = context.getAssets().open(path);
                ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[8192];
            for (int count; (count = input.read(buffer)) != -1; ) {
                output.write(buffer, 0, count);
            }
            return new JSONObject(output.toString("UTF-8"));
        }
    }

    /**
     * Static, so the metadata can be read without building the singleton; failures are rethrown
     * unchecked.
     */
    static JSONObject metadata(Context context) {
        try {
            return json(context, "dictionary-meta.json");
        } catch (IOException | JSONException error) {
            throw new IllegalStateException(error);
        }
    }

    /**
     * Builds the display form, a newline and the gloss, then the part of speech after two spaces
     * when there is one.
     */
    String detail(InputEngine.Entry entry) {
        return entry.display() + "\n" + entry.displayGloss()
                + (entry.pos.isEmpty() ? "" : "  " + entry.pos);
    }
}
