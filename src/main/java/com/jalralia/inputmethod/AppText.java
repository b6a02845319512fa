/*
 * Turns a source string into text for the user's chosen interface language. It reads the
 * "keyboard" preferences and the device's first configured locale, and InterfaceLanguage.select
 * reduces them to one language tag. localize then sends the string down one path: Japanese
 * translation, approved release text, English translation, the unchanged Simplified source, or
 * Simplified-to-Traditional conversion. get lets Ui.keyboardContext decide between input and
 * interface mode, while input always uses input mode.
 */
package com.jalralia.inputmethod;

import android.content.Context;
import android.content.SharedPreferences;
import android.icu.text.Transliterator;

import com.jalralia.inputmethod.core.AppTranslation;
import com.jalralia.inputmethod.core.InterfaceLanguage;
import com.jalralia.inputmethod.core.ReleaseText;

import java.util.Arrays;
import java.util.Locale;

public final class AppText {
    /**
     * Each thread builds its own Hans-Hant transliterator on first use and reuses it on later
     * calls.
     */
    private static final ThreadLocal<Transliterator> TRADITIONAL =
            ThreadLocal.withInitial(() -> Transliterator.getInstance("Hans-Hant"));

    private AppText() {
    }

    public static String get(Context context, String value) {
        return localize(context, value, Ui.keyboardContext(context));
    }

    public static String input(Context context, String value) {
        return localize(context, value, true);
    }

    public static boolean englishInput(Context context) {
        return locale(context, true).getLanguage().equals("en");
    }

    /**
     * The locale is read again on every call, so a changed preference applies to the next string
     * without a restart.
     */
    private static Locale locale(Context context, boolean input) {
        SharedPreferences prefs = context.getSharedPreferences("keyboard", Context.MODE_PRIVATE);
        String selected = InterfaceLanguage.nativeForHints(prefs.getString("native", null),
                prefs.getString("setup_native", null), prefs.getBoolean("setup_started", false),
                prefs.getBoolean("setup_complete", false));
        String saved = InterfaceLanguage.select(prefs.getString("app_locale", "system"),
                context.getResources().getConfiguration().getLocales().get(0).toLanguageTag(),
                selected, input);
        return Locale.forLanguageTag(saved);
    }

    /**
     * Japanese skips ReleaseText entirely. Other languages use approved text first. Chinese
     * without a Traditional marker gets the source string unchanged. For example, zh-Hans-CN
     * returns the value as given, while zh-TW is transliterated.
     */
    private static String localize(Context context, String value, boolean input) {
        if (value == null) return null;
        Locale locale = locale(context, input);
        if ("ja".equals(locale.getLanguage())) return AppTranslation.translate(value, locale.toLanguageTag());
        String approved = ReleaseText.translate(value, locale.toLanguageTag());
        if (approved != null) return approved;
        // For this one string, only the leading label switches to Traditional. The suffix stays in
        // Simplified characters, which the transliteration at the end would otherwise change.
        if (value.equals("App备案号蜀ICP备2026069739号-2A")) return "zh".equals(locale.getLanguage())
                ? (("Hant".equalsIgnoreCase(locale.getScript()) || Arrays.asList("HK", "MO", "TW").contains(locale.getCountry()) ? "App備案號" : "App备案号") + "蜀ICP备2026069739号-2A")
                : AppTranslation.translate(value, "en");
        if (!"zh".equals(locale.getLanguage())) return AppTranslation.translate(value, "en");
        // A locale counts as Traditional if its script is Hant or its country is HK, MO or TW.
        if (!("Hant".equalsIgnoreCase(locale.getScript()) || "HK".equals(locale.getCountry())
                || "MO".equals(locale.getCountry()) || "TW".equals(locale.getCountry()))) return value;
        return TRADITIONAL.get().transliterate(value);
    }
}
