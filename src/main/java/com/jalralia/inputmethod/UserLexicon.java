/*
 * Stores user term and translation pairs between two language profiles in a SQLite table and
 * serves them for lookup and typing. save and remove change the table, then bump the
 * profile_revision counter in the "keyboard" preferences. match compares that counter with the
 * revision it last indexed and, when they differ, rebuilds an in-memory map so each row is found
 * from either side. input lists row text for one profile, with a Latin reading for non-English
 * profiles. One instance on the application context serves all callers, and each method touching
 * the table or map is synchronized on it.
 */
package com.jalralia.inputmethod;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.icu.text.Transliterator;

import com.jalralia.inputmethod.core.InputEngine;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/** Private, bidirectional user entries. Both input and output search it directly. */
final class UserLexicon extends SQLiteOpenHelper {
    /**
     * save checks this cap only for new keys, so replacing an existing term works even when the
     * table is full.
     */
    static final int MAX_ENTRIES = 10_000;
    private static UserLexicon instance;
    /**
     * translations caches match() lookups; indexedRevision starts at Long.MIN_VALUE so the first
     * match builds the index, as a stored revision starts at 0.
     */
    private final Context context; private final Map<String, List<String[]>> translations = new HashMap<>(); private long indexedRevision = Long.MIN_VALUE;
    private UserLexicon(Context context) { super(context, "user-lexicon.sqlite", null, 1); this.context = context; }
    static synchronized UserLexicon get(Context context) { if (instance == null) instance = new UserLexicon(context.getApplicationContext()); return instance; }
    /**
     * The UNIQUE constraint on source, target and term is what lets save replace an existing
     * entry.
     */
    @Override public void onCreate(SQLiteDatabase database) { database.execSQL("CREATE TABLE words(id INTEGER PRIMARY KEY,source TEXT NOT NULL,target TEXT NOT NULL,term TEXT NOT NULL,translation TEXT NOT NULL,UNIQUE(source,target,term))"); }
    @Override public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) { }
    /**
     * English terms are also lowercased with the root locale and get the typographic apostrophe
     * turned into ASCII, so "Don’t " and "don't" share a key.
     */
    private static String normalized(String term, String profile) { String clean = term.trim(); return profile.equals("en") ? clean.toLowerCase(Locale.ROOT).replace('\u2019', '\'') : clean; }
    synchronized void save(String source, String target, String term, String translation) {
        Set<String> profiles = new HashSet<>(Arrays.asList("en", "zh-Hans", "zh-Hant-HK", "zh-Hant-TW", "ja"));
        String cleanTerm = normalized(term, source), cleanTranslation = translation.trim();
        // Lengths are counted in UTF-16 units after trimming.
        if (!profiles.contains(source) || !profiles.contains(target) || source.equals(target)
            || cleanTerm.isEmpty() || cleanTranslation.isEmpty() || cleanTerm.length() > 80 || cleanTranslation.length() > 160)
            throw new IllegalArgumentException("请填写不同的语言和有效词条");
        SQLiteDatabase database = getWritableDatabase();
        database.beginTransaction();
        try {
            boolean exists;
            try (Cursor cursor = database.rawQuery("SELECT 1 FROM words WHERE source=? AND target=? AND term=?",
                new String[]{source, target, cleanTerm})) { exists = cursor.moveToFirst(); }
            if (!exists && count() >= MAX_ENTRIES) throw new IllegalArgumentException("已达10000条上限，可修改或删除现有词条后再添加。");
            ContentValues values = new ContentValues();
            values.put("source", source); values.put("target", target); values.put("term", cleanTerm); values.put("translation", cleanTranslation);
            // REPLACE deletes the old row and inserts a new one with the highest id, so an edited
            // entry moves to the top of the newest-first listings.
            if (database.insertWithOnConflict("words", null, values, SQLiteDatabase.CONFLICT_REPLACE) < 0) throw new IllegalStateException("Could not save personal entry");
            database.setTransactionSuccessful();
        } finally { database.endTransaction(); }
        changed();
    }
    /**
     * An unknown id deletes nothing but still bumps the revision.
     */
    synchronized void remove(long id) { getWritableDatabase().delete("words", "id=?", new String[]{Long.toString(id)}); changed(); }
    private void changed() { SharedPreferences preferences = context.getSharedPreferences("keyboard", Context.MODE_PRIVATE); long revision = preferences.getLong("profile_revision", 0); preferences.edit().putLong("profile_revision", revision + 1).commit(); }
    synchronized List<String[]> all() { List<String[]> result = new ArrayList<>(); try (Cursor cursor = getReadableDatabase().rawQuery("SELECT id,source,target,term,translation FROM words ORDER BY id DESC", null)) { while (cursor.moveToNext()) result.add(new String[]{cursor.getString(0), cursor.getString(1), cursor.getString(2), cursor.getString(3), cursor.getString(4)}); } return result; }
    synchronized int count() { try (Cursor cursor = getReadableDatabase().rawQuery("SELECT count(*) FROM words", null)) { cursor.moveToFirst(); return cursor.getInt(0); } }
    synchronized List<String[]> page(int offset, int limit) {
        // With ORDER BY id DESC, offset 0 and limit 20 return the 20 newest rows as {id, source,
        // target, term, translation}.
        if (offset < 0 || limit < 1 || limit > 100) throw new IllegalArgumentException("Invalid dictionary page");
        List<String[]> result = new ArrayList<>();
        try (Cursor cursor = getReadableDatabase().rawQuery("SELECT id,source,target,term,translation FROM words ORDER BY id DESC LIMIT ? OFFSET ?", new String[]{Integer.toString(limit), Integer.toString(offset)})) { while (cursor.moveToNext()) result.add(new String[]{cursor.getString(0), cursor.getString(1), cursor.getString(2), cursor.getString(3), cursor.getString(4)}); }
        return result;
    }
    synchronized List<InputEngine.Entry> match(String term, String source, String target) {
        long revision = context.getSharedPreferences("keyboard", Context.MODE_PRIVATE).getLong("profile_revision", 0);
        if (indexedRevision != revision) {
            translations.clear();
            // Each row is indexed twice: under (source, target, term) pointing to the translation,
            // and reversed under (target, source, translation) pointing to the term, each side
            // normalized by its own profile. So an en→ja row "Cat"/"猫" is found by an en lookup of
            // "cat" and a ja lookup of "猫".
            try (Cursor cursor = getReadableDatabase().rawQuery("SELECT id,source,target,term,translation FROM words ORDER BY id", null)) { while (cursor.moveToNext()) { String rowSource = cursor.getString(1), rowTarget = cursor.getString(2), foreign = cursor.getString(3), local = cursor.getString(4), id = cursor.getString(0); translations.computeIfAbsent(key(rowSource,rowTarget,normalized(foreign,rowSource)), ignored -> new ArrayList<>()).add(new String[]{id, local}); translations.computeIfAbsent(key(rowTarget,rowSource,normalized(local,rowTarget)), ignored -> new ArrayList<>()).add(new String[]{id, foreign}); } }
            indexedRevision = revision;
        }
        List<InputEngine.Entry> result = new ArrayList<>();
        // The entry keeps the term as typed; the direction is en-zh for English sources and zh-en
        // for every other, ja included.
        for (String[] pair : translations.getOrDefault(key(source,target,normalized(term,source)), Collections.emptyList())) { InputEngine.Entry entry = new InputEngine.Entry("user:" + pair[0], term, "", pair[1], "", source.equals("en") ? "en-zh" : "zh-en"); entry.userTranslation = true; result.add(entry); }
        return result;
    }
    /**
     * NUL separators keep fields apart, so "en","ja" and "enj","a" give different keys.
     */
    private static String key(String source, String target, String term) { return source + '\0' + target + '\0' + term; }
    synchronized List<InputEngine.Entry> input(String profile) {
        List<InputEngine.Entry> result = new ArrayList<>();
        // Terms come from rows whose source is the profile and translations from rows whose target
        // is it; since save forbids equal profiles, each row adds at most one entry here.
        try (Cursor cursor = getReadableDatabase().rawQuery("SELECT id,term FROM words WHERE source=? UNION ALL SELECT id,translation FROM words WHERE target=?", new String[]{profile,profile})) {
            while (cursor.moveToNext()) { String text = cursor.getString(1); String reading = profile.equals("en") ? "" : Normalizer.normalize(Transliterator.getInstance("Han-Latin; Lower").transliterate(text), Normalizer.Form.NFD).replace("u\u0308","v").replaceAll("\\p{M}","").replaceAll("[^a-z ]","");
                result.add(new InputEngine.Entry("user:"+cursor.getString(0), text, reading, "", "", profile.equals("en") ? "en-zh" : "zh-en")); }
        }
        return result;
    }
}
