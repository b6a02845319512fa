package com.jalralia.inputmethod.core;

public final class KeyboardCapabilities {
    private KeyboardCapabilities() {}

    public static boolean supported(String language) {
        return "en-US".equals(language) || "zh-CN".equals(language) || "zh-HK".equals(language)
                || "zh-TW".equals(language) || "ja-JP".equals(language);
    }

    public static String[] languages() { return new String[]{"zh-CN", "zh-HK", "zh-TW", "en-US", "ja-JP"}; }

    /**
     * A saved method is kept only if it is valid for the language. "japanese", "english" and
     * "english-t9" are also accepted. Anything else falls back to "full".
     */
    public static String method(String language, String saved) {
        if ("ja-JP".equals(language) && "japanese".equals(saved)) return saved;
        if ("en-US".equals(language) && ("english".equals(saved) || "english-t9".equals(saved))) return saved;
        for (String method : LayoutChoice.methods(language)) if (method.equals(saved)) return saved;
        return "full";
    }

    /**
     * An input not allowed under the primary becomes the primary: another Chinese variety than a
     * Chinese primary (zh-CN primary with zh-HK input gives zh-CN). Any other input is kept.
     */
    public static String normalize(String primaryInput, String input) {
        return Preferences.sameLanguage(primaryInput, input) ? primaryInput : input;
    }

    /**
     * The learning language while the primary's language is typed, the primary while another
     * language is typed.
     */
    public static String target(String primaryInput, String input, String learning) {
        return KeyboardAccess.legacyTarget(primaryInput, learning, input);
    }
}
