package com.jalralia.inputmethod.core;

/** First-run pair policy: any supported native variety must learn a different supported payload. */
public final class OnboardingSelection {
    private OnboardingSelection() {}

    private static boolean supported(String tag) {
        return "zh-CN".equals(tag) || "zh-HK".equals(tag) || "zh-TW".equals(tag) || "en-US".equals(tag);
    }

    public static boolean canContinue(String nativeLanguage, String learningLanguage, String inputLanguage) {
        // All three tags must be supported and learning must differ from input; native may equal
        // either.
        return supported(nativeLanguage) && supported(learningLanguage) && supported(inputLanguage)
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
