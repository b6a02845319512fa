/*
 * Serves a bundled lookup database and per-profile input tables from the app assets, but only
 * while the asset manifest names the same source hash as the active dictionary. The constructor
 * loads the manifest JSON, and input parses a tab-separated table into engine entries and
 * frequencies. database copies the bundled SQLite file into no-backup storage, verifies it against
 * the manifest and caches one read-only handle. Otherwise callers get the fallback database.
 */
package com.jalralia.inputmethod;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.jalralia.inputmethod.core.InputEngine;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

final class LiteRuntimeIndex {
    private final Context context;
    private final JSONObject manifest;
    /**
     * This handle is shared across callers; database is synchronized so only one thread installs
     * or opens it.
     */
    private SQLiteDatabase lookup;

    LiteRuntimeIndex(Context context) {
        this.context = context;
        try (InputStream in = context.getAssets().open("lookup/manifest.json");
             ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[4096];
            int count;
            while ((count = in.read(buffer)) != -1) out.write(buffer, 0, count);
            manifest = new JSONObject(out.toString("UTF-8"));
        } catch (IOException | JSONException e) {
            throw new IllegalStateException("Lite查询索引无法读取", e);
        }
    }

    boolean matches(VocabularyPackages dictionary) {
        return manifest.optString("source_sha256").equals(dictionary.activeSha256());
    }

    void input(String profile, List<InputEngine.Entry> entries, Map<String, Long> frequencies) {
        boolean english = profile.equals("en");
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                context.getAssets().open("input/" + profile + ".tsv"), StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                // The -1 limit keeps trailing empty fields, so a line ending in a tab still
                // counts; every line needs exactly three columns, the third a decimal number.
                String[] fields = line.split("\t", -1);
                if (fields.length != 3) throw new IOException("Invalid input adapter");
                entries.add(new InputEngine.Entry("lite-input", fields[0], fields[1], "",
                        "", english ? "en-zh" : "zh-en"));
                // A repeated first column overwrites the earlier frequency, while both entries
                // stay in the list.
                frequencies.put(fields[0], Long.parseLong(fields[2]));
            }
        } catch (IOException e) {
            throw new IllegalStateException("Lite输入码表无法读取", e);
        }
    }

    /**
     * Returns fallback when the index does not belong to the active dictionary. Otherwise it
     * copies the asset once, verifies it, and reuses the open handle while it stays open.
     */
    synchronized SQLiteDatabase database(VocabularyPackages dictionary, SQLiteDatabase fallback) {
        if (!matches(dictionary)) return fallback;
        if (lookup != null && lookup.isOpen()) return lookup;
        File directory = new File(context.getNoBackupFilesDir(), "lite-lookup");
        File file = new File(directory, "lite.sqlite");
        SharedPreferences cache = context.getSharedPreferences("lite_lookup", Context.MODE_PRIVATE);
        String expected = manifest.optString("sha256");
        try {
            if (!directory.isDirectory() && !directory.mkdirs()) throw new IOException("Cannot create lookup directory");
            // Reinstall the bundled index unless the installed copy matches the manifest and the stored receipt
            if (!file.isFile() || file.length() != manifest.getLong("bytes") ||
                    file.lastModified() != cache.getLong("mtime", -1) || !expected.equals(cache.getString("hash", ""))) {
                // A temporary file in the same directory lets the verified copy replace the old
                // one by an atomic rename, so the installed path holds either the old file or the
                // complete new one.
                File temporary = File.createTempFile("lookup-", ".pending", directory);
                try {
                    MessageDigest digest = MessageDigest.getInstance("SHA-256");
                    long bytes = 0;
                    try (InputStream in = context.getAssets().open("lookup/lite.sqlite");
                         FileOutputStream out = new FileOutputStream(temporary)) {
                        byte[] buffer = new byte[65536];
                        int count;
                        while ((count = in.read(buffer)) != -1) {
                            bytes += count;
                            digest.update(buffer, 0, count);
                            out.write(buffer, 0, count);
                        }
                        // Flushes the written bytes to storage before the rename.
                        out.getFD().sync();
                    }
                    StringBuilder actual = new StringBuilder();
                    // The digest is hex-encoded in lowercase, two digits per byte, to compare with
                    // the manifest's sha256 string; a byte of -1 becomes ff.
                    for (byte item : digest.digest()) actual.append(String.format(Locale.ROOT, "%02x", item & 0xff));
                    if (bytes != manifest.getLong("bytes") || !actual.toString().equals(expected)) {
                        throw new IOException("Lookup hash mismatch");
                    }
                    Files.move(temporary.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING,
                            StandardCopyOption.ATOMIC_MOVE);
                    // Records the hash and the installed file's modification time as a receipt, so
                    // later calls skip the copy while size, time and hash still agree. commit
                    // writes synchronously.
                    cache.edit().putString("hash", expected).putLong("mtime", file.lastModified()).commit();
                } finally {
                    // Removes the pending file after a failed copy or check; after a successful
                    // move it no longer exists.
                    if (temporary.exists()) temporary.delete();
                }
            }
            lookup = SQLiteDatabase.openDatabase(file.getPath(), null, SQLiteDatabase.OPEN_READONLY);
            try (Cursor cursor = lookup.rawQuery(
                    "SELECT value FROM metadata WHERE key='source_sha256'", null)) {
                // The opened file must report user version 1 and carry the manifest's source hash
                // in its metadata table.
                if (lookup.getVersion() != 1 || !cursor.moveToFirst() ||
                        !cursor.getString(0).equals(manifest.getString("source_sha256"))) {
                    throw new IOException("Lookup source mismatch");
                }
            }
            return lookup;
        } catch (IOException | JSONException | NoSuchAlgorithmException e) {
            // Closing and clearing the handle keeps a later call from returning the rejected
            // database.
            if (lookup != null) {
                lookup.close();
                lookup = null;
            }
            throw new IllegalStateException("Lite查询索引无法安装", e);
        }
    }
}
