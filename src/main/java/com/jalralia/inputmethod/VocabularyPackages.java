/*
 * Manages the single Lite vocabulary package, from the bundled asset manifest through to open
 * read-only SQLite connections. The constructor clears legacy files, loads the one-entry catalogue
 * and settles the Lite status in SharedPreferences. database() recovers any interrupted
 * activation, installs or updates from assets when needed, then validates the file and caches a
 * read-only connection. install() streams bytes to a temporary file, validates them, and swaps the
 * file in through PackageActivation while committing the matching state. Public methods that touch
 * state or connections are synchronized on this instance, and every status write made through
 * edit() bumps the shared revision counter.
 */
package com.jalralia.inputmethod;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.jalralia.inputmethod.core.PackageActivation;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Owns the one Lite vocabulary catalogue and Lite package descriptor lifecycle.
 *
 * <p>Package bytes live under no-backup storage; small state is stored in
 * SharedPreferences. A package is validated before it replaces
 * {@code translation.lite.sqlite}, and only that file is opened. The Lite
 * package is the foundation, so it can be neither disabled nor uninstalled.
 * Older package ids found at startup are migrated to this one record, and
 * their files are retired after an install.
 */
final class VocabularyPackages {
    /**
     * Application context, so asset access and storage paths do not depend on the caller's
     * lifetime.
     */
    private final Context context;
    /**
     * Holds the per-id status string, id-suffixed keys (.version, .descriptor, .validated_*,
     * .update_error) and the global "revision" counter.
     */
    private final SharedPreferences state;
    private final File directory;
    /**
     * Insertion-ordered, although the constructor only ever puts one entry, keyed
     * "translation.lite".
     */
    private final Map<String, JSONObject> catalogue = new LinkedHashMap<>();
    /**
     * Cached read-only connections per id; close() removes an entry and closes it, so a later
     * database() call reopens it.
     */
    private final Map<String, SQLiteDatabase> connections = new HashMap<>();
    /**
     * Ids whose bundled update database() has already tried once in this instance, so a failing
     * update is not retried on every call.
     */
    private final Set<String> attemptedUpdates = new HashSet<>();
    /**
     * data_version from the manifest; install() records it and validation compares package
     * metadata against it.
     */
    private final String dataVersion;

    VocabularyPackages(Context context) {
        this.context = context.getApplicationContext();
        try {
            // Legacy cleanup runs before the preferences or manifest are touched, and any failure
            // aborts construction.
            LegacyVocabularyCleanup.remove(context.getNoBackupFilesDir(), context.getFilesDir(),
                    context.getDatabasePath("translations.db").getParentFile());
        } catch (IOException legacy) {
            throw new IllegalStateException("旧词库清理失败，请重试", legacy);
        }
        state = context.getSharedPreferences("vocabulary_packages", Context.MODE_PRIVATE);
        directory = new File(context.getNoBackupFilesDir(), "vocabulary");
        // The manifest is read fully into memory in 8 KB chunks and parsed as UTF-8 JSON; any read
        // or parse error becomes an IllegalStateException.
        try (InputStream input = context.getAssets().open("vocabulary/manifest.json")) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int read; (read = input.read(buffer)) != -1; ) {
                bytes.write(buffer, 0, read);
            }
            JSONObject manifest = new JSONObject(bytes.toString("UTF-8"));
            int schema = manifest.getInt("schema_version");
            // Only catalogue schemas 2 through 5 are accepted.
            if (schema != 2 && schema != 3 && schema != 4 && schema != 5) {
                throw new IOException("Unsupported catalogue schema");
            }
            dataVersion = manifest.getString("data_version");
            JSONArray packages = manifest.getJSONArray("packages");
            JSONArray shared = manifest.optJSONArray("shared_resources");
            // Exactly one package is allowed, and shared_resources must be absent or an empty
            // array.
            if (packages.length() != 1 || (shared != null && shared.length() != 0)) {
                throw new IOException("Expected one Lite package");
            }
            JSONObject lite = packages.getJSONObject(0);
            // installBundled builds the asset path from "file", so the descriptor must name
            // lite.sqlite under the id translation.lite.
            if (!lite.getString("file").equals("lite.sqlite")
                    || !lite.getString("id").equals("translation.lite")) {
                throw new IOException("Invalid catalogue path");
            }
            catalogue.put("translation.lite", lite);
        } catch (IOException | JSONException exception) {
            throw new IllegalStateException("词包清单无法读取", exception);
        }
        // Migrate state recorded under retired package ids to the Lite record.
        if (!state.contains("translation.lite")) {
            // A retired id with no stored value reads as "bundled" and counts as active. The
            // migration therefore writes only when all five ids are present and none is enabled or
            // bundled. For example, five "removed" values write "removed", and a single "disabled"
            // among them writes "disabled".
            String[] retired = {"base.zh-Hans", "base.zh-Hant-HK", "base.zh-Hant-TW",
                    "base.en", "shared.english-input"};
            boolean had = false;
            boolean active = false;
            boolean supersededPackage = false;
            for (String value : retired) {
                had |= state.contains(value);
                String itemState = state.getString(value, "bundled");
                if (itemState.equals("enabled") || itemState.equals("bundled")) {
                    active = true;
                }
                if (itemState.equals("disabled")) {
                    supersededPackage = true;
                }
            }
            if (had && !active) {
                String retiredState = supersededPackage ? "disabled" : "removed";
                edit().putString("translation.lite", retiredState).commit();
            }
        }
        // Lite can never stay disabled or removed.
        String liteState = state.getString("translation.lite", "bundled");
        if (liteState.equals("disabled") || liteState.equals("removed")) {
            boolean userPackage = file("translation.lite").isFile();
            String restored = userPackage ? "enabled" : "bundled";
            edit().putString("translation.lite", restored).commit();
        }
    }

    Set<String> ids() { return Collections.unmodifiableSet(catalogue.keySet()); }
    /**
     * Also serves as the unknown-id guard that the other members call before doing any work.
     */
    JSONObject descriptor(String id) {
        JSONObject descriptor = catalogue.get(id);
        if (descriptor == null) {
            throw new IllegalArgumentException("Unknown package: " + id);
        }
        return descriptor;
    }
    /**
     * Resolves to <no-backup dir>/vocabulary/<id>.sqlite, for example translation.lite.sqlite.
     */
    private File file(String id) { descriptor(id); return new File(directory, id + ".sqlite"); }
    /**
     * With no stored value the status is "bundled", meaning the asset copy has not been installed
     * yet.
     */
    synchronized String status(String id) { descriptor(id); return state.getString(id, "bundled"); }
    boolean installed(String id) { return file(id).isFile(); }
    /**
     * Increases by one with each write made through edit(); receipt() and update_error writes go
     * straight to state and leave it unchanged.
     */
    long revision() { return state.getLong("revision", 0L); }
    /**
     * Prefers the descriptor stored at install time and falls back to the catalogue entry; a parse
     * failure or a missing key yields "".
     */
    synchronized String activeSha256() {
        try {
            JSONObject descriptor = new JSONObject(state.getString("translation.lite.descriptor",
                    descriptor("translation.lite").toString()));
            return descriptor.optString("sha256");
        } catch (JSONException ignored) { return ""; }
    }
    private SharedPreferences.Editor edit() { return state.edit().putLong("revision", revision() + 1L); }

    /**
     * Returns null for a removed or disabled package; otherwise it returns a validated, read-only
     * connection, which is cached after the first successful open.
     */
    synchronized SQLiteDatabase database(String identifier) {
        try {
            // The callback reports whether a candidate file passes validate() against the stored
            // version and descriptor, falling back to the catalogue values. Any exception counts
            // as a rejection.
            PackageActivation.recover(file(identifier), candidate -> {
                try {
                    String version = state.getString(identifier + ".version", dataVersion);
                    JSONObject descriptor = new JSONObject(state.getString(
                            identifier + ".descriptor", descriptor(identifier).toString()));
                    validate(identifier, candidate, descriptor, version);
                    return true;
                } catch (Exception ignored) { return false; }
            });
        } catch (IOException error) {
            throw new IllegalStateException("词包恢复失败", error);
        }
        String packageState = status(identifier);
        if (packageState.equals("removed") || packageState.equals("disabled")) { close(identifier); return null; }
        // install() stores "enabled" for a package that was not disabled, so this first-run asset
        // install happens once per bundled state.
        if (packageState.equals("bundled")) {
            try { installBundled(identifier); }
            catch (IOException requiredImportFailure) {
                throw new IllegalStateException("词包安装失败: " + identifier, requiredImportFailure);
            }
        }
        // Triggers when the stored version or descriptor differs from the catalogue. Because
        // attemptedUpdates.add runs only after a mismatch and returns false on repeats, each id
        // gets at most one attempt per instance.
        if ((!state.getString(identifier + ".version", "").equals(dataVersion)
                || !state.getString(identifier + ".descriptor", "").equals(descriptor(identifier).toString()))
                && attemptedUpdates.add(identifier)) {
            try { installBundled(identifier); }
            catch (IOException correction) {
                // Keep using the current file and only record the failed update.
                state.edit().putString(identifier + ".update_error", correction.getMessage()).commit();
            }
        }
        // A cached open connection skips revalidation, so the checks below run only on the first
        // open or after close().
        SQLiteDatabase existing = connections.get(identifier);
        if (existing != null && existing.isOpen()) return existing;
        File active = file(identifier);
        // A missing active file is fatal unless it can be restored from the assets.
        if (!active.isFile()) {
            try { installBundled(identifier); }
            catch (IOException repairFailure) {
                throw new IllegalStateException("基础词库修复失败", repairFailure);
            }
        }
        try {
            String version = state.getString(identifier + ".version", dataVersion);
            JSONObject descriptor = new JSONObject(state.getString(
                    identifier + ".descriptor", descriptor(identifier).toString()));
            // The defaults of -1 and "" force a full validation when no receipt exists. A changed
            // size, modification time or descriptor hash also forces a rehash, and then a new
            // receipt is written.
            long acceptedSize = state.getLong(identifier + ".validated_size", -1L);
            long acceptedTime = state.getLong(identifier + ".validated_mtime", -1L);
            String acceptedHash = state.getString(identifier + ".validated_hash", "");
            if (acceptedSize != active.length() || acceptedTime != active.lastModified()
                    || !acceptedHash.equals(descriptor.optString("sha256"))) {
                validate(identifier, active, descriptor, version);
                receipt(identifier, active, descriptor);
            }
        } catch (IOException | JSONException validationFailure) {
            throw new IllegalStateException("词包校验失败: " + identifier, validationFailure);
        }
        // Opened read-only, and then version and schema are checked again on the live connection
        // itself.
        SQLiteDatabase connection = SQLiteDatabase.openDatabase(active.getPath(), null, SQLiteDatabase.OPEN_READONLY);
        try {
            JSONObject descriptor = new JSONObject(state.getString(identifier + ".descriptor",
                    descriptor(identifier).toString()));
            // A descriptor without schema_version is treated as schema 2, matching validate().
            int expectedSchema = descriptor.optInt("schema_version", 2);
            if (!scalar(connection, "PRAGMA user_version").equals(String.valueOf(expectedSchema))
                    || !scalar(connection, "SELECT value FROM metadata WHERE key='data_version'")
                    .equals(state.getString(identifier + ".version", dataVersion))) {
                throw new IOException("Package metadata mismatch");
            }
        } catch (IOException | JSONException migrationFailure) {
            // Closed on mismatch so the rejected connection is neither leaked nor cached.
            connection.close(); throw new IllegalStateException("词包版本不兼容", migrationFailure);
        }
        connections.put(identifier, connection);
        return connection;
    }
    private void close(String identifier) { SQLiteDatabase old = connections.remove(identifier); if (old != null) old.close(); }

    /**
     * Enabling requires an installed file. Disabling is refused for Lite, and since the catalogue
     * holds only Lite, every disable request throws.
     */
    synchronized void enabled(String identifier, boolean enabled) {
        descriptor(identifier);
        if (!enabled && identifier.equals("translation.lite")) {
            // Lite is the foundation and cannot be switched off.
            throw new IllegalStateException("Lite为基础词库，不能停用");
        }
        if (enabled && !file(identifier).isFile()) throw new IllegalStateException("请先安装词包");
        // The cached connection is closed so the next database() call applies the new state.
        close(identifier);
        if (!edit().putString(identifier, enabled ? "enabled" : "disabled").commit()) throw new IllegalStateException("无法保存词包状态");
    }
    /**
     * The catalogue holds only Lite, so every call that passes descriptor() ends in this
     * exception.
     */
    synchronized void uninstall(String identifier) {
        descriptor(identifier);
        if (identifier.equals("translation.lite")) {
            throw new IllegalStateException("Lite为基础词库，不能卸载");
        }
        close(identifier); File active = file(identifier);
        if (active.exists() && !active.delete()) throw new IllegalStateException("无法删除词包");
        if (!edit().putString(identifier, "removed").commit()) throw new IllegalStateException("无法保存词包状态");
    }
    synchronized void installBundled(String identifier) throws IOException {
        // For the Lite descriptor this resolves to the asset vocabulary/lite.sqlite.
        String assetPath = "vocabulary/" + descriptor(identifier).optString("file");
        try (InputStream input = context.getAssets().open(assetPath)) { install(identifier, input); }
    }

    /**
     * Status is written as "enabled" unless the package was disabled, so a bundled package becomes
     * enabled after its first install.
     */
    synchronized void install(String identifier, InputStream source) throws IOException {
        JSONObject descriptor = descriptor(identifier); File active = file(identifier);
        boolean wasDisabled = status(identifier).equals("disabled");
        if (!directory.isDirectory() && !directory.mkdirs()) throw new IOException("Cannot create package directory");
        // The pending file is created inside the package directory, next to the file it will
        // replace.
        File temporary = File.createTempFile(identifier + "-", ".pending", directory);
        try {
            try (FileOutputStream output = new FileOutputStream(temporary)) {
                byte[] buffer = new byte[65536]; long expected = descriptor.optLong("bytes", -1), written = 0;
                for (int read; (read = source.read(buffer)) != -1;) {
                    // When the descriptor lacks "bytes", expected is -1 and the first chunk
                    // already fails. For example, with bytes=1000, reading 1001 bytes throws
                    // before the extra bytes are written. The exact size is checked later in
                    // validate().
                    written += read; if (written > expected) throw new IOException("Package size exceeds catalogue");
                    output.write(buffer, 0, read);
                }
                // The bytes are synced to disk before they are hashed and before the swap.
                output.getFD().sync();
            }
            // New installs are checked against the catalogue descriptor and the current
            // dataVersion.
            validate(identifier, temporary);
            // Any open connection to the old file is closed before the file is replaced.
            close(identifier);
            // This snapshot of every preference is used to undo a partial state write if the
            // replacement fails.
            Map<String, ?> previous = state.getAll();
            try {
                PackageActivation.replace(temporary, active, () -> {
                    if (!edit().putString(identifier, wasDisabled ? "disabled" : "enabled")
                            .putString(identifier + ".version", dataVersion)
                            .putString(identifier + ".descriptor", descriptor.toString())
                            .remove(identifier + ".update_error")
                            .commit())
                        throw new IOException("Cannot persist package state");
                });
            } catch (IOException stateFailure) {
                // Restore the preferences captured before the replacement.
                SharedPreferences.Editor rollback = state.edit().clear();
                for (Map.Entry<String, ?> entry : previous.entrySet()) {
                    Object value = entry.getValue();
                    if (value instanceof String) rollback.putString(entry.getKey(), (String) value);
                    else if (value instanceof Long) rollback.putLong(entry.getKey(), (Long) value);
                    else if (value instanceof Integer) rollback.putInt(entry.getKey(), (Integer) value);
                    else if (value instanceof Boolean) rollback.putBoolean(entry.getKey(), (Boolean) value);
                }
                rollback.commit();
                throw stateFailure;
            }
            // The receipt is written after activation, so the next database() call can skip
            // rehashing the same file.
            receipt(identifier, active, descriptor);
            for (String obsolete : new String[]{"base.zh-Hans", "base.zh-Hant-HK", "base.zh-Hant-TW", "base.en",
                    "shared.english-input"}) {
                File old = new File(directory, obsolete + ".sqlite");
                // Retire files of superseded package ids.
                if (old.isFile() && !old.delete())
                    throw new IOException("Cannot retire old package: " + obsolete);
            }
        } finally {
            // On success the pending file is expected to have been moved away, so this only
            // removes it after a failure or an exception.
            if (temporary.exists()) {
                temporary.delete();
            }
        }
    }

    /**
     * Records the file's current size and modification time together with the descriptor's hash
     * rather than a freshly computed one. It does not bump revision.
     */
    private void receipt(String identifier, File active, JSONObject descriptor) {
        state.edit()
                .putLong(identifier + ".validated_size", active.length())
                .putLong(identifier + ".validated_mtime", active.lastModified())
                .putString(identifier + ".validated_hash", descriptor.optString("sha256"))
                .commit();
    }

    private void validate(String identifier, File target) throws IOException {
        validate(identifier, target, descriptor(identifier), dataVersion);
    }

    /**
     * Checks run cheapest first: exact size, then the SHA-256 of the whole file, then the SQLite
     * schema, metadata, identity rows, integrity, foreign keys, notices and the optional lexical
     * revision. SQLException is wrapped so callers only handle IOException.
     */
    private void validate(String identifier, File target, JSONObject descriptor, String expectedVersion)
            throws IOException {
        if (target.length() != descriptor.optLong("bytes", -1)) throw new IOException("Package size mismatch");
        try (InputStream input = new FileInputStream(target)) {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] buffer = new byte[65536]; for (int read; (read = input.read(buffer)) != -1;) digest.update(buffer, 0, read);
            StringBuilder actual = new StringBuilder();
            // Each byte becomes two lowercase hex digits, masked so negative bytes are not
            // sign-extended; 32 digest bytes give 64 characters.
            for (byte value : digest.digest()) actual.append(String.format(Locale.ROOT, "%02x", value & 0xff));
            if (!actual.toString().equals(descriptor.optString("sha256"))) throw new IOException("Package SHA-256 mismatch");
        } catch (NoSuchAlgorithmException impossible) { throw new IOException(impossible); }
        try (SQLiteDatabase database = SQLiteDatabase.openDatabase(target.getPath(), null,
                SQLiteDatabase.OPEN_READONLY)) {
            int expectedSchema = descriptor.optInt("schema_version", 2);
            if ((expectedSchema != 2 && expectedSchema != 3 && expectedSchema != 4
                    && expectedSchema != 5) || !scalar(database, "PRAGMA user_version")
                    .equals(String.valueOf(expectedSchema))) {
                throw new IOException("Unsupported SQLite schema");
            }
            // Each key must have a metadata row equal to the expected text; a missing row fails
            // through moveToFirst().
            for (String[] required : new String[][]{{"schema_version", String.valueOf(expectedSchema)},
                    {"tier", "Lite"}, {"data_version", expectedVersion}}) {
                try (Cursor cursor = database.rawQuery(
                        "SELECT value FROM metadata WHERE key=?", new String[]{required[0]})) {
                    if (!cursor.moveToFirst() || !cursor.getString(0).equals(required[1])) {
                        throw new IOException("Package metadata mismatch: " + required[0]);
                    }
                }
            }
            if (!scalar(database, "SELECT count(*) FROM packages WHERE id='translation.lite' AND tier='Lite'").equals("1")
                    || !scalar(database, "SELECT count(*) FROM profiles WHERE package_id='translation.lite'").equals(expectedSchema == 5 ? "5" : "4")) {
                throw new IOException("Invalid Lite identity");
            }
            if (!scalar(database, "PRAGMA integrity_check").equals("ok")) throw new IOException("SQLite integrity failure");
            // foreign_key_check returns one row per violation, so any row at all rejects the
            // package.
            try (Cursor foreignKeys = database.rawQuery("PRAGMA foreign_key_check", null)) {
                if (foreignKeys.moveToFirst()) throw new IOException("SQLite foreign key failure");
            }
            if (scalar(database, "SELECT count(*) FROM license_notices").equals("0")) throw new IOException("Missing source notices");
            // The lexical revision is compared only when the descriptor declares one.
            if (descriptor.has("lexical_revision") && !scalar(database,
                    "SELECT value FROM metadata WHERE key='lexical_revision'")
                    .equals(descriptor.optString("lexical_revision"))) {
                throw new IOException("Lexical revision mismatch");
            }
        } catch (SQLException sql) { throw new IOException("Invalid package database", sql); }
    }
    private static String scalar(SQLiteDatabase database, String sql) throws IOException {
        try (Cursor cursor = database.rawQuery(sql, null)) {
            if (!cursor.moveToFirst()) throw new IOException("Missing SQLite value"); return cursor.getString(0);
        }
    }
}
