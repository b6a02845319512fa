package com.jalralia.inputmethod.core;

/** Immutable keyboard settings. */
public final class Preferences {
    public final String nativeLanguage;
    public final String learning;
    public final String primaryInput;
    public final String input;
    public final String method;
    public final int chineseLayout;
    public final int englishLayout;
    public final int layout;

    public Preferences(String nativeLanguage, String learning, String input, String method, int layout) {
        this(nativeLanguage, learning, input, method, layout, layout);
    }

    public Preferences(String nativeLanguage, String learning, String input, String method,
                       int chineseLayout, int englishLayout) {
        this(nativeLanguage, learning, input, input, method, chineseLayout, englishLayout);
    }

    public Preferences(String nativeLanguage, String learning, String primaryInput,
                       String input, String method, int chineseLayout, int englishLayout) {
        // Native, learning and input must each be one of the four supported tags.
        if (!supported(nativeLanguage) || !learningSupported(learning)
            || !supported(input)) throw new IllegalArgumentException("请选择有效的母语、输入语言和翻译语言");
        // Only "full" and "tongwei" are accepted here; other method names throw, and each layout
        // must be 9 or 26.
        if ((!method.equals("full") && !method.equals("tongwei")) || !validLayout(chineseLayout) || !validLayout(englishLayout)) {
            throw new IllegalArgumentException("无效的键盘设置");
        }
        // "tongwei" is stored as "full".
        if (method.equals("tongwei")) method = "full";
        if (!supported(primaryInput)) throw new IllegalArgumentException("请选择有效的主输入语言");
        // An input not allowed under the primary becomes the primary: primary zh-CN with input
        // zh-HK stores zh-CN.
        String safeInput = KeyboardCapabilities.normalize(primaryInput, input);
        this.nativeLanguage = nativeLanguage;
        this.learning = learning;
        this.primaryInput = primaryInput;
        this.input = safeInput;
        this.method = method;
        this.chineseLayout = chineseLayout;
        this.englishLayout = englishLayout;
        // The active layout follows the stored input, not the requested one.
        this.layout = isChinese(safeInput) ? chineseLayout : englishLayout;
    }

    private static boolean validLayout(int layout) { return layout == 9 || layout == 26; }

    private static boolean supported(String input) {
        return "zh-CN".equals(input) || "zh-HK".equals(input) || "zh-TW".equals(input) || "en-US".equals(input);
    }

    private static boolean learningSupported(String learning) {
        return supported(learning);
    }

    private static boolean isChinese(String language) {
        return "zh-CN".equals(language) || "zh-HK".equals(language) || "zh-TW".equals(language);
    }

    private static boolean sameLanguage(String left, String right) {
        return left.equals(right) || isChinese(left) && isChinese(right);
    }

    public static Preferences create(String nativeLanguage, String learning) {
        // Input starts as the native language, with "full" and 26 keys for both layouts.
        return new Preferences(nativeLanguage, learning, nativeLanguage, "full", 26);
    }

    public static Preferences create(String nativeLanguage, String primaryInput, String learning) {
        return new Preferences(nativeLanguage, learning, primaryInput, "full", 26);
    }

    public Preferences learn(String learning) {
        // The same learning language returns this instance.
        if (this.learning.equals(learning)) return this;
        if (!learningSupported(learning)) {
            throw new IllegalArgumentException("该学习语言尚未开放；开放后需拥有对应语言键盘");
        }
        return new Preferences(nativeLanguage, learning, primaryInput, input, method,
            chineseLayout, englishLayout);
    }

    /**
     * Null arguments keep current values; learning and primary input never change here.
     */
    public Preferences update(String nativeLanguage, String input, String method, Integer layout) {
        String nextNative = nativeLanguage == null ? this.nativeLanguage : nativeLanguage;
        String nextWenLanguage = this.learning;
        String nextWen = input == null ? this.input : input;
        String nextWen2 = method == null ? this.method : method;
        int nextChineseLayout = chineseLayout;
        int nextEnglishLayout = englishLayout;
        // Choosing "tongwei" resets the Chinese layout to 26 keys.
        if ("tongwei".equals(method)) nextChineseLayout = 26;
        if (layout != null) {
            // The layout goes to the Chinese or English slot of the requested input; a Chinese
            // nine-key layout forces "full".
            if (isChinese(nextWen)) {
                nextChineseLayout = layout;
                if (layout == 9) nextWen2 = "full";
            } else {
                nextEnglishLayout = layout;
            }
        }
        return new Preferences(nextNative, nextWenLanguage, primaryInput, nextWen, nextWen2, nextChineseLayout, nextEnglishLayout);
    }

    public Preferences primary(String primaryInput) {
        // Input is reset to the new primary.
        return new Preferences(nativeLanguage, learning, primaryInput, primaryInput, method, chineseLayout, englishLayout);
    }

    public String effectiveTarget() {
        // Unlike target(), this returns the primary while English is typed under a Chinese
        // primary.
        return KeyboardCapabilities.target(primaryInput, input, learning);
    }

    public String target() { return learning; }

}
