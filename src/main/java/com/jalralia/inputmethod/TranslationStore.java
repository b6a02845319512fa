/*
 * Turns input candidates into candidates that carry translations. It resolves languages through a
 * fixed table mapping each keyboard code to a dictionary profile and to a vocabulary_rows column.
 * For each entry, the source comes from the entry's direction or the keyboard, and the target
 * comes from KeyboardCapabilities using the stored preferences. Senses come from the user lexicon
 * first and otherwise from the Lite package, queried through the runtime index's database. The
 * class also adds English completions, exact headword lookups, preview entries and the detail
 * panel rows, which read lexical data from the package database itself.
 */
package com.jalralia.inputmethod;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.jalralia.inputmethod.core.EmojiCandidates;
import com.jalralia.inputmethod.core.InputEngine.Entry;
import com.jalralia.inputmethod.core.KeyboardCapabilities;
import com.jalralia.inputmethod.core.Preferences;
import com.jalralia.inputmethod.core.TranslationDirection;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Joins the Lite vocabulary package, its lookup index and the user lexicon: fills translations
 * under candidates and the rows of the translation detail panel.
 */
final class TranslationStore {
    /** Keyboard code, dictionary profile and vocabulary_rows column of each language. */
    private static final String[][] LANGUAGES = {
            {"zh-CN", "zh-Hans", "zh_hans"}, {"zh-HK", "zh-Hant-HK", "zh_hk"},
            {"zh-TW", "zh-Hant-TW", "zh_tw"}, {"en-US", "en", "en"}, {"ja-JP", "ja", "ja"}};
    /**
     * Display gloss given to an entry whose target profile is switched off.
     */
    private static final String LOCKED = "未启用对应词包、无译词权益或词条待核";

    /**
     * Both are created once per store. lookupDatabase asks runtime for a database on each query,
     * passing it the packages and the package's own database.
     */
    final VocabularyPackages packages;
    final LiteRuntimeIndex runtime;
    private final Context context;

    TranslationStore(Context context) {
        this.context = context;
        packages = new VocabularyPackages(context);
        runtime = new LiteRuntimeIndex(context);
    }

    /**
     * Linear search of LANGUAGES: the row whose column from equals value gives its column to, and
     * no match gives "". For example, find("zh-TW", 0, 2) gives "zh_tw" and find("zh_tw", 2, 0)
     * gives "zh-TW".
     */
    private static String find(String value, int from, int to) {
        for (String[] row : LANGUAGES) if (row[from].equals(value)) return row[to];
        return "";
    }

    static String language(String keyboard) {
        return find(keyboard, 0, 1);
    }

    static String keyboard(String language) {
        return find(language, 1, 0);
    }

    private static String column(String keyboard) {
        return find(keyboard, 0, 2);
    }

    boolean inputEnabled(String keyboard, boolean english) {
        // English input checks the "en" profile whatever the keyboard is; otherwise the keyboard's
        // own profile is checked.
        return PreferenceStore.profileEnabled(context, english ? "en" : language(keyboard));
    }

    /** The keyboard an entry was typed in: its direction names English and Japanese. */
    private static String source(Entry entry, String keyboard) {
        // An English or Japanese direction fixes the source. Anything else counts as Chinese: a
        // Chinese keyboard keeps its variant and any other keyboard defaults to zh-CN.
        if (entry.direction.equals("en-zh")) return "en-US";
        if (entry.direction.equals("ja")) return "ja-JP";
        return keyboard.startsWith("zh-") ? keyboard : "zh-CN";
    }

    private static String direction(String source) {
        // Maps a source back to a direction for new entries: en-US gives "en-zh", ja-JP gives
        // "ja", and everything else gives "zh-en".
        return source.equals("en-US") ? "en-zh" : source.equals("ja-JP") ? "ja" : "zh-en";
    }

    private SQLiteDatabase lookupDatabase() {
        return runtime.database(packages, packages.database("translation.lite"));
    }

    List<Entry> enrich(List<Entry> entries) {
        Preferences preferences = PreferenceStore.load(context);
        // With no stored preferences the keyboard is "", and the overload then returns the entries
        // unchanged anyway.
        return enrich(entries, preferences == null ? "" : preferences.input);
    }

    /** Fills the translation of each entry for the pair's target of the language it was typed in. */
    List<Entry> enrich(List<Entry> entries, String keyboard) {
        Preferences preferences = PreferenceStore.load(context);
        // Without preferences nothing is translated and the same list comes back. Otherwise the
        // result is a new list with the same length and order.
        if (preferences == null) return entries;
        List<Entry> out = new ArrayList<>();
        // Each target's profile toggle is read once per call, not once per entry.
        Map<String, Boolean> enabled = new HashMap<>();
        for (Entry entry : entries) {
            String source = source(entry, keyboard);
            // The target depends on the primary input, the entry's own source and the learning
            // setting, so entries in one list can get different targets.
            String target = KeyboardCapabilities.target(preferences.primaryInput, source,
                    preferences.learning);
            out.add(translate(entry, source, target, enabled.computeIfAbsent(target,
                    code -> PreferenceStore.profileEnabled(context, language(code)))));
        }
        return out;
    }

    private Entry translate(Entry entry, String source, String target, boolean enabled) {
        // Emoji and unsupported pairs pass through as the same object.
        if (EmojiCandidates.isEmoji(entry) || !TranslationDirection.supported(source, target)) {
            return entry;
        }
        if (!enabled) {
            // A disabled profile gives a copy with an empty gloss and LOCKED as its display gloss,
            // without any lookup.
            Entry locked = copy(entry, "", entry.pos);
            locked.displayGloss = LOCKED;
            return locked;
        }
        // User lexicon senses win outright. When any match, Lite is not queried and the result is
        // flagged as a user translation.
        List<Entry> senses = UserLexicon.get(context).match(entry.text, language(source), language(target));
        boolean user = !senses.isEmpty();
        if (!user) senses = senses(entry.text, source, target);
        if (senses.isEmpty()) return entry;
        // The first sense supplies the shown gloss and part of speech, and all senses stay
        // attached for the detail panel.
        Entry translated = copy(entry, senses.get(0).gloss, senses.get(0).pos);
        translated.userTranslation = user;
        translated.translationSenses = senses;
        return translated;
    }

    /**
     * Carries over the id, text, reading, direction and the display and composition fields; the
     * caller sets the translation fields.
     */
    private static Entry copy(Entry entry, String gloss, String pos) {
        Entry copy = new Entry(entry.id, entry.text, entry.pinyin, gloss, pos, entry.direction);
        copy.displayText = entry.displayText;
        copy.consumed = entry.consumed;
        copy.composed = entry.composed;
        return copy;
    }

    /** The Lite rows of a headword, each sense linked to its row as "row id:column". */
    private List<Entry> senses(String text, String source, String target) {
        // Column names are taken from LANGUAGES and concatenated into the SQL, while the headword
        // is a bound argument. For example, zh-CN to en-US reads column zh_hans to column en, and
        // row 42 becomes sense id "42:en", which details later splits at the colon.
        String from = column(source), to = column(target);
        List<Entry> senses = new ArrayList<>();
        // Skips rows whose target column is null or empty and keeps at most 8 rows, lowest id
        // first.
        try (Cursor rows = lookupDatabase().rawQuery("SELECT id," + to + ",coalesce(pos,'') "
                + "FROM vocabulary_rows WHERE " + from + "=? AND coalesce(" + to + ",'')<>'' "
                + "ORDER BY id LIMIT 8", new String[]{text})) {
            while (rows.moveToNext()) {
                senses.add(new Entry(rows.getLong(0) + ":" + to, text, "", rows.getString(1),
                        rows.getString(2), direction(source)));
            }
        }
        return senses;
    }

    /** English completions of the reading from the vocabulary, after the engine's own entries. */
    List<Entry> complete(String reading, String mode, List<Entry> entries) {
        // Only English mode with a nonempty reading gets completions; otherwise the input list is
        // returned as is.
        if (!mode.equals("english") || reading.isEmpty()) return entries;
        Set<String> seen = new LinkedHashSet<>();
        // Seen texts are compared in lower case, so a vocabulary word that differs from an engine
        // entry only in case is not added again.
        for (Entry entry : entries) seen.add(entry.text.toLowerCase(Locale.ROOT));
        List<Entry> out = new ArrayList<>(entries);
        // Escapes the LIKE wildcards with backslash. Backslashes are doubled first so the escapes
        // added next are not doubled. For example, "A_b" becomes a\_b%.
        String prefix = reading.toLowerCase(Locale.ROOT).replace("\\", "\\\\")
                .replace("%", "\\%").replace("_", "\\_") + "%";
        try (Cursor rows = lookupDatabase().rawQuery("SELECT DISTINCT en FROM vocabulary_rows "
                + "WHERE en LIKE ? ESCAPE '\\' ORDER BY length(en),en LIMIT 8", new String[]{prefix})) {
            while (rows.moveToNext()) {
                if (!seen.add(rows.getString(0).toLowerCase(Locale.ROOT))) continue;
                Entry entry = new Entry("lite-complete", rows.getString(0), "", "", "", "en-zh");
                // Each completion consumes the whole reading.
                entry.consumed = reading.length();
                out.add(entry);
            }
        }
        return out;
    }

    /** Exact headword matches of text: the user's entries first, then the Lite vocabulary's. */
    List<Entry> reviewed(String text, boolean english, String keyboard) {
        // English input looks words up as en-US. With no preferences the target is "".
        String source = english ? "en-US" : keyboard;
        Preferences preferences = PreferenceStore.load(context);
        String target = preferences == null ? ""
                : KeyboardCapabilities.target(preferences.primaryInput, source, preferences.learning);
        return headwords(text, source, target);
    }

    private List<Entry> headwords(String text, String source, String target) {
        String from = column(source);
        // An unknown source keyboard or empty text gives an empty immutable list.
        if (from.isEmpty() || text.isEmpty()) return Collections.emptyList();
        List<Entry> out = new ArrayList<>();
        if (TranslationDirection.supported(source, target)) {
            // User matches are added only when the pair is supported, but the Lite row below is
            // added regardless of the target.
            out.addAll(UserLexicon.get(context).match(text, language(source), language(target)));
        }
        boolean chinese = source.startsWith("zh-");
        // Reads at most one row, the lowest id. Only Chinese sources read pinyin; others get an
        // empty reading.
        try (Cursor rows = lookupDatabase().rawQuery("SELECT " + from + "," + (chinese ? "coalesce(pinyin,'')" : "''")
                + " FROM vocabulary_rows WHERE " + from + "=? ORDER BY id LIMIT 1",
                new String[]{text})) {
            if (rows.moveToFirst()) {
                // Strips tone digits and writes ü as v, so "lü4" becomes "lv".
                String reading = rows.getString(1).replaceAll("[1-5]", "").replace("ü", "v");
                out.add(new Entry("lite-lookup", text, reading, "", "", direction(source)));
            }
        }
        return out;
    }

    /** A word as the skin and layout previews show it, for their throwaway preferences. */
    List<Entry> preview(String word, Preferences settings) {
        // The preview keyboard serves as both the lookup source and translate's source. translate
        // is told the profile is enabled, so the locked notice never appears in previews.
        String target = settings.effectiveTarget();
        List<Entry> out = new ArrayList<>();
        for (Entry entry : headwords(word, settings.input, target)) {
            out.add(translate(entry, settings.input, target, true));
        }
        return out;
    }

    /** Rows {label, value, kind} of the translation detail panel. */
    List<String[]> details(Entry entry, String keyboard) {
        List<String[]> rows = new ArrayList<>();
        String source = source(entry, keyboard);
        // Opened lazily, at most once per call, and only when a sense comes from the Lite package.
        // It is read from packages directly rather than through runtime.
        SQLiteDatabase database = null;
        for (Entry sense : entry.translationSenses) {
            rows.add(new String[]{"译词", sense.gloss, "translation"});
            // User senses and ids without a colon get only their translation row.
            if (sense.id.startsWith("user:") || sense.id.indexOf(':') < 0) continue;
            if (database == null) database = packages.database("translation.lite");
            LexicalDetails.Data data = LexicalDetails.read(context, database, entry.text, sense.id);
            add(rows, "词性与语法", data.grammar, "grammar");
            add(rows, "当前义项", data.meaning, "meaning");
            add(rows, "英文读音", data.pronunciation, "pronunciation");
            add(rows, "词形", data.forms, "forms");
            // A Chinese source gives its own variant. Otherwise the column after the colon is
            // mapped back to a keyboard: "42:zh_tw" gives zh-TW, while "42:en" gives "", which
            // skips the Chinese reading.
            String chinese = source.startsWith("zh-") ? source
                    : find(sense.id.substring(sense.id.indexOf(':') + 1), 2, 0);
            if (chinese.startsWith("zh-")) add(rows, "中文读音",
                    LexicalDetails.chineseReading(database, sense.id, language(chinese)), "pronunciation");
            // The Japanese reading is requested for every Lite sense, and add drops it when it is
            // empty.
            add(rows, "日语读音", LexicalDetails.japaneseReading(database, sense.id), "pronunciation");
        }
        // When there are no senses at all, the panel gets a single fallback row.
        if (rows.isEmpty()) {
            rows.add(new String[]{"译词", "当前所选词库不包含该字/词的翻译，请前往后台增加词库。", "translation"});
        }
        return rows;
    }

    private static void add(List<String[]> rows, String label, String value, String kind) {
        // Empty values add no row, so the panel shows only fields that have data.
        if (!value.isEmpty()) rows.add(new String[]{label, value, kind});
    }
}
