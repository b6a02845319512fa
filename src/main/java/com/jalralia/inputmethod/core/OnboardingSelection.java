package com.jalralia.inputmethod.core;

/**
 * First-run pair policy: an optional native language ("" or supported) and two different
 * supported languages for input and translation.
 */
public final class OnboardingSelection {
    private OnboardingSelection() {}

    private static boolean supported(String tag) {
        return KeyboardCapabilities.supported(tag);
    }

    public static boolean canContinue(String nativeLanguage, String learningLanguage, String inputLanguage) {
        // Native may be empty or equal either; the other two tags must be supported and differ.
        return ("".equals(nativeLanguage) || supported(nativeLanguage)) && supported(learningLanguage) && supported(inputLanguage)
            && !learningLanguage.equals(inputLanguage);
    }

    public static boolean canContinue(String nativeLanguage, String learningLanguage) {
        boolean validNative = "zh-CN".equals(nativeLanguage) || "zh-HK".equals(nativeLanguage)
            || "zh-TW".equals(nativeLanguage) || "en-US".equals(nativeLanguage);
        if (!validNative) return false;
        // An English native must learn one of the Chinese varieties; a Chinese native may learn
        // only English.
        return "en-US".equals(nativeLanguage)
            ? "zh-CN".equals(learningLanguage) || "zh-HK".equals(learningLanguage)
                || "zh-TW".equals(learningLanguage)
            : "en-US".equals(learningLanguage);
    }
}
