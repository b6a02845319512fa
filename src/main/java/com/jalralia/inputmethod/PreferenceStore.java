/*
 * Reads and writes keyboard settings in one private SharedPreferences file and folds stored
 * strings back to a fixed set of allowed values or defaults. Language state flows through load,
 * which needs a configured or completed-setup flag, takes a confirmed input and target pair from
 * several sets of keys through confirmedPair, rebuilds a Preferences and rewrites the stored keys
 * when they differ from that normalized form. The save paths and saveSetup call load first to
 * check the current state, then persist through write and writeRegional in one editor that is
 * committed synchronously. Theme and night mode take their values from a SkinShelf.PreviewContext
 * in the context's wrapper chain before reading stored values.
 */
package com.jalralia.inputmethod;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.SharedPreferences;
import android.content.res.Configuration;

import com.jalralia.inputmethod.core.KeyboardAccess;
import com.jalralia.inputmethod.core.KeyboardCapabilities;
import com.jalralia.inputmethod.core.Preferences;
import com.jalralia.inputmethod.core.SelectionHistory;
import com.jalralia.inputmethod.core.SkinCatalog;

final class PreferenceStore {
    /**
     * Every accessor reopens the same "keyboard" file, so all keys in this class share one
     * namespace.
     */
    private static SharedPreferences settings(Context app) {
        return app.getSharedPreferences("keyboard", Context.MODE_PRIVATE);
    }

    /**
     * When the key is absent, restore is handed an empty string.
     */
    static SelectionHistory history(Context app) {
        return SelectionHistory.restore(settings(app).getString("selection_history", ""));
    }

    /**
     * Uses apply, so the write is asynchronous, unlike the commit used by the language saves.
     */
    static void saveHistory(Context app, SelectionHistory history) {
        settings(app).edit().putString("selection_history", history.serialize()).apply();
    }

    static void clearHistory(Context app) {
        settings(app).edit().remove("selection_history").apply();
    }

    /**
     * Walks the base contexts of nested ContextWrappers and returns the first PreviewContext. It
     * returns null on reaching a context that is not a wrapper, or a wrapper whose base is itself.
     */
    private static SkinShelf.PreviewContext preview(Context base) {
        Context context = base;
        while (context instanceof ContextWrapper) {
            if (context instanceof SkinShelf.PreviewContext) {
                return (SkinShelf.PreviewContext) context;
            }

            Context next = ((ContextWrapper) context).getBaseContext();
            // A wrapper that returns itself as its base would otherwise loop forever.
            if (next == context) {
                return null;
            }
            context = next;
        }
        return null;
    }

    /**
     * A preview's theme wins over the stored "skin_id", and either value passes through
     * SkinCatalog.known.
     */
    static String theme(Context app) {
        SkinShelf.PreviewContext preview = preview(app);
        return SkinCatalog.known(preview == null
                ? settings(app).getString("skin_id", "isotope.basic")
                : preview.theme);
    }

    static boolean night(Context app) {
        SkinShelf.PreviewContext preview = preview(app);
        if (preview != null) {
            return preview.night;
        }
        // Outside a keyboard context the stored mode is ignored and only the system setting
        // counts.
        return Ui.keyboardContext(app) ? keyboardNight(app) : systemNight(app);
    }

    static boolean keyboardNight(Context app) {
        String mode = settings(app).getString("skin_mode", "system");
        // "night" forces dark and "system" follows the configuration. Any other stored value gives
        // false.
        return mode.equals("night")
                || mode.equals("system") && systemNight(app);
    }

    private static boolean systemNight(Context app) {
        return (app.getResources().getConfiguration().uiMode
                & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES;
    }

    /**
     * Anything except "left" or "right" becomes "full", so a stored "center" reads back as "full".
     */
    static String hand(Context app) {
        String value = settings(app).getString("hand", "full");
        return value.equals("left") || value.equals("right") ? value : "full";
    }

    static String height(Context app) {
        String value = settings(app).getString("key_height", "normal");
        return value.equals("compact") || value.equals("tall") ? value : "normal";
    }

    static boolean large(Context app) {
        return settings(app).getString("type_size", "normal").equals("large");
    }

    /**
     * Only the exact value "off" disables feedback. A missing key defaults to "system" and counts
     * as enabled.
     */
    static boolean haptic(Context app) {
        return !settings(app).getString("haptic", "system").equals("off");
    }

    static boolean keyboardOnLeft(Context app) {
        return settings(app).getBoolean("wide_keyboard_left", false);
    }

    static void keyboardOnLeft(Context app, boolean left) {
        settings(app).edit().putBoolean("wide_keyboard_left", left).apply();
    }

    /**
     * Writes any key and value without checks. The readers above normalize what they read.
     */
    static void appearance(Context app, String key, String value) {
        settings(app).edit().putString(key, value).apply();
    }

    /**
     * False when no languages are confirmed. Because load can rewrite stored keys, even this query
     * may commit changes.
     */
    static boolean available(Context app, String code) {
        Preferences preferences = load(app);
        return preferences != null && preferences.allows(code);
    }

    static boolean keyboardAvailable(Context app, String code) {
        return available(app, code);
    }

    static String alternateKeyboard(Context app, String current) {
        Preferences preferences = load(app);
        // Without confirmed preferences the current keyboard is returned unchanged.
        return preferences == null
                ? current
                : KeyboardAccess.alternate(preferences.primaryInput, preferences.target(), current);
    }

    static boolean profileEnabled(Context app, String code) {
        // The code must round-trip: the language of its keyboard has to be the code itself, and an
        // empty code is rejected before any lookup.
        if (code.isEmpty()
                || !TranslationStore.language(TranslationStore.keyboard(code)).equals(code)) {
            return false;
        }
        return available(app, TranslationStore.keyboard(code));
    }

    static String regionalMethod(Context app, String code) {
        // Only zh-HK and zh-TW keep a per-region method key. Every other code reads as "full".
        if (!"zh-HK".equals(code) && !"zh-TW".equals(code)) {
            return "full";
        }
        String value = settings(app).getString("regional_method_" + code, "full");
        return validRegionalMethod(code, value) ? value : "full";
    }

    /**
     * "full" is valid for any code. zh-HK also accepts cangjie, quick and jyutping, and zh-TW
     * accepts zhuyin, so ("zh-TW", "quick") is false.
     */
    static boolean validRegionalMethod(String code, String method) {
        return "full".equals(method)
                || ("zh-HK".equals(code) && ("cangjie".equals(method)
                || "quick".equals(method) || "jyutping".equals(method)))
                || ("zh-TW".equals(code) && "zhuyin".equals(method));
    }

    static synchronized void setRegionalMethod(Context app, String code, String method) {
        // All three checks must pass before the write, and synchronized shares the class lock with
        // load and the save methods.
        if (!keyboardAvailable(app, code) || !regional(code) || !validRegionalMethod(code, method)) {
            throw new IllegalArgumentException("Unavailable input scheme");
        }
        settings(app).edit().putString("regional_method_" + code, method).apply();
    }

    private static boolean regional(String code) {
        return "zh-HK".equals(code) || "zh-TW".equals(code);
    }

    /**
     * Tries sources in priority order: the gift_input and gift_translation pair, then gift_native
     * and gift_learning, then the setup keys, then older primary_input, input, translation and
     * learning keys that trustedPair must vouch for. Returns null when none qualifies.
     */
    private static String[] confirmedPair(SharedPreferences store) {
        String input = store.getString("gift_input", "");
        String target = store.getString("gift_translation", "");
        if (KeyboardAccess.validPair(input, target)) {
            return new String[]{input, target};
        }

        String nativeLanguage = store.getString("gift_native", "");
        String learning = store.getString("gift_learning", "");
        if (KeyboardAccess.validPair(nativeLanguage, learning)) {
            return new String[]{nativeLanguage, learning};
        }

        // Setup keys count only once setup is complete or has reached step 3, so a half-finished
        // setup confirms nothing.
        if (store.getBoolean("setup_complete", false) || store.getInt("setup_step", 0) >= 3) {
            String setupInput = store.getString("setup_input", "");
            String setupTarget = store.getString("setup_translation", "");
            if (KeyboardAccess.validPair(setupInput, setupTarget)) {
                return new String[]{setupInput, setupTarget};
            }
        }

        String primary = store.getString("primary_input", "");
        String active = store.getString("input", "");
        String translation = store.getString("translation", "");
        String learnedTarget = store.getString("learning", "");
        // A language kept from an earlier confirmed pair, used to vouch for older records
        String supportedInput = KeyboardCapabilities.supported(input) ? input : target;
        // The proof falls back through input, target, gift_native and gift_learning. If none is
        // supported, trustedPair checks only that the pair is valid.
        if (!KeyboardCapabilities.supported(supportedInput)) {
            supportedInput = KeyboardCapabilities.supported(nativeLanguage)
                    ? nativeLanguage : learning;
        }
        if (trustedPair(primary, translation, supportedInput)) {
            return new String[]{primary, translation};
        }
        // The "learning" key is used only when "translation" is empty.
        if (translation.isEmpty() && trustedPair(primary, learnedTarget, supportedInput)) {
            return new String[]{primary, learnedTarget};
        }
        // The active input is considered only when the recorded primary is not a supported
        // language.
        if (!KeyboardCapabilities.supported(primary)
                && trustedPair(active, translation, supportedInput)) {
            return new String[]{active, translation};
        }
        if (!KeyboardCapabilities.supported(primary)
                && trustedPair(active, learnedTarget, supportedInput)) {
            return new String[]{active, learnedTarget};
        }

        return null;
    }

    /**
     * A valid pair is enough when proof is unsupported. Otherwise KeyboardAccess.gifted must also
     * accept the pair against proof.
     */
    private static boolean trustedPair(String input, String translation, String proof) {
        return KeyboardAccess.validPair(input, translation) && (!KeyboardCapabilities.supported(proof)
                || KeyboardAccess.gifted(input, translation, proof));
    }

    static synchronized Preferences load(Context app) {
        SharedPreferences store = settings(app);
        // Either flag lets loading go on, but a pair must still be confirmed below.
        if (!store.getBoolean("configured", false) && !store.getBoolean("setup_complete", false)) {
            return null;
        }

        String[] languages = confirmedPair(store);
        if (languages == null) {
            return null;
        }
        String basic = languages[0];
        String target = languages[1];

        String recordedInput = store.getString("primary_input", "");
        String recordedActive = store.getString("input", "");
        // The primary comes from ownedInput. The recorded active input is kept only if gifted
        // accepts it, else it falls back to the primary.
        String primary = KeyboardAccess.ownedInput(basic, target, recordedInput);
        String active = KeyboardAccess.gifted(basic, target, recordedActive)
                ? recordedActive : primary;
        // The translation is recomputed from the pair and primary rather than trusted from
        // storage.
        String translation = KeyboardAccess.alternate(basic, target, primary);
        String nativeLanguage = store.getString("native", "");
        if (!KeyboardCapabilities.supported(nativeLanguage)) {
            nativeLanguage = "";
        }
        // Layouts cascade: "layout" defaults to 26, Chinese falls back to it, Hong Kong and Taiwan
        // fall back to Chinese, and English falls back to "layout". Japanese is 26 only when
        // stored as exactly 26, otherwise 12.
        int layout = layout(store, "layout", 26);
        int chinese = layout(store, "layout_chinese", layout);
        Preferences loaded = new Preferences(nativeLanguage,
                translation, primary, active, "full",
                chinese, layout(store, "layout_hong_kong", chinese),
                layout(store, "layout_taiwan", chinese), layout(store, "layout_english", layout),
                store.getInt("layout_japanese", 12) == 26 ? 26 : 12);

        String recordedTranslation = store.getString("translation", "");
        // The store counts as canonical only if every normalized value equals what is stored and
        // "configured" is already true. Any mismatch triggers a full rewrite.
        boolean canonical = basic.equals(store.getString("gift_input", ""))
                && target.equals(store.getString("gift_translation", ""))
                && primary.equals(recordedInput) && active.equals(recordedActive)
                && translation.equals(recordedTranslation)
                && "full".equals(store.getString("method", "full"))
                && store.getBoolean("configured", false);
        if (!canonical) {
            SharedPreferences.Editor edit = write(store, loaded)
                    .putString("gift_input", basic).putString("gift_translation", target);
            // Raises the notice flag when a recorded supported language is no longer allowed under
            // the rebuilt preferences.
            if (excluded(loaded, recordedInput) || excluded(loaded, recordedActive)
                    || excluded(loaded, recordedTranslation)) {
                edit.putBoolean("language_access_notice", true);
            }
            // commit is synchronous, so callers that write right after load build on the rewritten
            // state.
            edit.commit();
        }
        return loaded;
    }

    /**
     * Unsupported codes, such as an empty value, are never reported as excluded.
     */
    private static boolean excluded(Preferences preferences, String code) {
        return KeyboardCapabilities.supported(code) && !preferences.allows(code);
    }

    /**
     * A stored value that fails validLayout is replaced by the fallback.
     */
    private static int layout(SharedPreferences store, String name, int fallback) {
        int value = store.getInt(name, fallback);
        return Preferences.validLayout(value) ? value : fallback;
    }

    static synchronized void save(Context app, Preferences preferences) {
        save(app, preferences, false, null);
    }

    static synchronized void savePrimary(Context app, Preferences preferences) {
        save(app, preferences, true, null);
    }

    static synchronized void saveLayout(Context app, Preferences preferences, String method) {
        save(app, preferences, false, method);
    }

    /**
     * Checks run against freshly loaded preferences: none confirmed throws, primary and target
     * must both be allowed, and the primary may change only when changePrimary is set. Load itself
     * may commit a rewrite before these values are written.
     */
    private static void save(Context app, Preferences preferences, boolean changePrimary,
                             String method) {
        Preferences current = load(app);
        if (current == null) {
            throw new IllegalStateException("Choose languages first");
        }
        if (!current.allows(preferences.primaryInput)
                || !current.allows(preferences.target())) {
            throw new IllegalArgumentException("Language is locked");
        }
        if (!changePrimary && !current.primaryInput.equals(preferences.primaryInput)) {
            throw new IllegalStateException("Primary input changed");
        }
        SharedPreferences.Editor edit = write(settings(app), preferences);
        // save and savePrimary pass a null method, so only saveLayout can change the regional
        // method here.
        writeRegional(edit, preferences.input, method);
        edit.commit();
    }

    /**
     * Requires "setup_started". If languages are already confirmed, it accepts only the same pair
     * and only while setup is not complete. Otherwise it builds fresh preferences whose layouts
     * default to 26, with Japanese at 12.
     */
    static synchronized void saveSetup(Context app, Preferences selected, String method) {
        SharedPreferences store = settings(app);
        if (!store.getBoolean("setup_started", false)) {
            throw new IllegalStateException("Setup is not active");
        }
        Preferences current = load(app);
        if (current != null && (store.getBoolean("setup_complete", false)
                || !current.primaryInput.equals(selected.primaryInput)
                || !current.target().equals(selected.target()))) {
            throw new IllegalStateException("Languages are already confirmed");
        }

        Preferences preferences;
        if (current != null) {
            preferences = current.update(selected.nativeLanguage,
                    selected.input, null, selected.layout);
        } else {
            preferences = new Preferences(selected.nativeLanguage,
                    selected.target(), selected.primaryInput, selected.input, "full",
                    layout(store, "layout_chinese", 26),
                    layout(store, "layout_hong_kong", 26),
                    layout(store, "layout_taiwan", 26), layout(store, "layout_english", 26),
                    store.getInt("layout_japanese", 12) == 26 ? 26 : 12)
                    .update(null, null, null, selected.layout);
        }
        // Writes the pair to both sets of gift keys, sets step 3 with setup_complete false, and
        // clears any access notice.
        SharedPreferences.Editor edit = write(store, preferences)
                .putBoolean("setup_complete", false)
                .putString("gift_input", preferences.primaryInput)
                .putString("gift_translation", preferences.target())
                .putString("gift_native", preferences.primaryInput)
                .putString("gift_learning", preferences.target())
                .putInt("setup_step", 3)
                .remove("language_access_notice");
        // Only a first-time setup seeds zh-HK with "quick" and zh-TW with "zhuyin", and only where
        // no value exists yet.
        if (current == null) {
            if (!store.contains("regional_method_zh-HK")) {
                edit.putString("regional_method_zh-HK", "quick");
            }
            if (!store.contains("regional_method_zh-TW")) {
                edit.putString("regional_method_zh-TW", "zhuyin");
            }
        }
        writeRegional(edit, preferences.input, method);
        edit.commit();
    }

    private static void writeRegional(SharedPreferences.Editor edit, String input, String method) {
        if (method == null || !regional(input)) {
            return;
        }
        // "t9" is stored as "full" before validation, so ("zh-TW", "t9") stores "full". Other
        // methods must pass validRegionalMethod or the save throws.
        String stored = method.equals("t9") ? "full" : method;
        if (!validRegionalMethod(input, stored)) {
            throw new IllegalArgumentException("Invalid input scheme");
        }
        edit.putString("regional_method_" + input, stored);
    }

    private static SharedPreferences.Editor write(SharedPreferences store, Preferences p) {
        // Each call increments "profile_revision" by one and marks the store configured. A layout
        // of 12 is stored as 26 in the general "layout" key, and both "learning" and "translation"
        // receive the target.
        return store.edit().putBoolean("configured", true).putString("primary_input", p.primaryInput)
                .putString("native", p.nativeLanguage).putString("learning", p.target())
                .putString("translation", p.target())
                .putString("input", p.input).putString("method", p.method)
                .putLong("profile_revision", store.getLong("profile_revision", 0) + 1)
                .putInt("layout", p.layout == 12 ? 26 : p.layout)
                .putInt("layout_chinese", p.chineseLayout)
                .putInt("layout_hong_kong", p.hongKongLayout)
                .putInt("layout_taiwan", p.taiwanLayout)
                .putInt("layout_english", p.englishLayout)
                .putInt("layout_japanese", p.japaneseLayout);
    }

}
