/*
 * Reads per-entry grammar, meaning, pronunciation, forms and Chinese or Japanese readings from a
 * vocabulary_rows table, gating each query on the database's schema version. Each method maps a
 * link to a row id and returns empty strings when the schema lacks the columns or no row matches.
 */
package com.jalralia.inputmethod;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

final class LexicalDetails {
    static final class Data { String grammar = "", meaning = "", pronunciation = "", forms = ""; }

    /**
     * The row id is the text before the first colon, or the whole link if it has none, so "42:3"
     * queries id "42".
     */
    private static String row(String link) { int i = link.indexOf(':'); return i < 0 ? link : link.substring(0, i); }

    static Data read(Context context, SQLiteDatabase db, String entry, String link) {
        Data out = new Data();
        // Schema versions 3 and later carry these columns. Older versions return all four fields
        // empty.
        if (db.getVersion() < 3) return out;
        // From version 4 a literal empty string replaces the sense column, so meaning stays empty
        // while the other three fields are still read.
        String meaning = db.getVersion() >= 4 ? "''" : "coalesce(en_current_sense,'')";
        try (Cursor cursor = db.rawQuery("SELECT coalesce(en_pos_grammar,'')," + meaning + ",coalesce(en_pronunciation,''),coalesce(en_forms,'') FROM vocabulary_rows WHERE id=?", new String[] { row(link) })) {
            if (cursor.moveToFirst()) {
                out.grammar = cursor.getString(0);
                out.meaning = cursor.getString(1);
                out.pronunciation = cursor.getString(2);
                out.forms = cursor.getString(3);
            }
        }
        return out;
    }

    static String japaneseReading(SQLiteDatabase db, String link) {
        // Japanese readings exist only from schema version 5 onward, unlike the other lookups,
        // which start at 3.
        if (db.getVersion() < 5) return "";
        try (Cursor cursor = db.rawQuery("SELECT coalesce(ja_reading,'') FROM vocabulary_rows WHERE id=?", new String[] { row(link) })) {
            return cursor.moveToFirst() ? cursor.getString(0) : "";
        }
    }

    static String chineseReading(SQLiteDatabase db, String link, String profile) {
        if (db.getVersion() < 3) return "";
        // Hong Kong and Taiwan profiles read their own columns; any other profile string reads
        // pinyin.
        String column = profile.equals("zh-Hant-HK") ? "hk_reading" : (profile.equals("zh-Hant-TW") ? "tw_zhuyin" : "pinyin");
        try (Cursor cursor = db.rawQuery("SELECT coalesce(" + column + ",'') FROM vocabulary_rows WHERE id=?", new String[] { row(link) })) {
            return cursor.moveToFirst() ? cursor.getString(0) : "";
        }
    }
}
