package com.jalralia.inputmethod.core;

import java.util.Arrays;

/** Immutable keyboard settings. */
public final class Preferences {
    public final String nativeLanguage;
    public final String learning;
    public final String primaryInput;
    public final String input;
    public final String method;
    public final int chineseLayout;
    public final int hongKongLayout;
    public final int taiwanLayout;
    public final int englishLayout;
    public final int japaneseLayout;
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
        // Hong Kong and Taiwan start from the Chinese layout; Japanese starts on kana (12 keys).
        this(nativeLanguage, learning, primaryInput, input, method, chineseLayout, chineseLayout,
            chineseLayout, englishLayout, 12);
    }

    public Preferences(String nativeLanguage, String learning, String primaryInput, String input,
                       String method, int chineseLayout, int hongKongLayout, int taiwanLayout,
                       int englishLayout, int japaneseLayout) {
        // Native is optional ("") or one of the five supported tags; learning and input must each
        // be supported.
        if (!(nativeLanguage.isEmpty() || supported(nativeLanguage)) || !learningSupported(learning)
            || !supported(input)) throw new IllegalArgumentException("请选择有效的母语、输入语言和翻译语言");
        // Only "full" and "tongwei" are accepted here; other method names throw. The Chinese and
        // English layouts must be 9 or 26, the Japanese one 12 (kana) or 26 (romaji).
        if ((!method.equals("full") && !method.equals("tongwei")) || !validLayout(chineseLayout)
            || !validLayout(hongKongLayout) || !validLayout(taiwanLayout) || !validLayout(englishLayout)
            || (japaneseLayout != 12 && japaneseLayout != 26)) {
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
        this.hongKongLayout = hongKongLayout;
        this.taiwanLayout = taiwanLayout;
        this.englishLayout = englishLayout;
        this.japaneseLayout = japaneseLayout;
        // The active layout follows the stored input, not the requested one.
        this.layout = layoutFor(safeInput);
    }

    public static boolean validLayout(int layout) { return layout == 9 || layout == 26; }

    private static boolean supported(String input) {
        return KeyboardCapabilities.supported(input);
    }

    private static boolean learningSupported(String learning) {
        return supported(learning);
    }

    private static boolean isChinese(String language) {
        return "zh-CN".equals(language) || "zh-HK".equals(language) || "zh-TW".equals(language);
    }

    static boolean sameLanguage(String left, String right) {
        return left.equals(right) || isChinese(left) && isChinese(right);
    }

    public static Preferences create(String nativeLanguage, String learning) {
        // Input starts as the native language, with "full", 26 keys for the Chinese and English
        // layouts and kana for Japanese.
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
            chineseLayout, hongKongLayout, taiwanLayout, englishLayout, japaneseLayout);
    }

    /**
     * Null arguments keep current values; learning and primary input never change here.
     */
    public Preferences update(String nativeLanguage, String input, String method, Integer layout) {
        String nextNative = nativeLanguage == null ? this.nativeLanguage : nativeLanguage;
        String nextInput = input == null ? this.input : input;
        String nextMethod = method == null ? this.method : method;
        // One slot per keyboard, in the order of KeyboardCapabilities.languages().
        String[] codes = KeyboardCapabilities.languages();
        int[] layouts = {chineseLayout, hongKongLayout, taiwanLayout, englishLayout, japaneseLayout};
        int slot = Arrays.asList(codes).indexOf(nextInput);
        if (slot < 0) slot = 3;
        // Choosing "tongwei" resets the Chinese layout of the requested input to 26 keys.
        if ("tongwei".equals(method)) layouts[isChinese(nextInput) ? slot : 0] = 26;
        if (layout != null) {
            // The layout goes to the slot of the requested input; a Chinese nine-key layout
            // forces "full".
            layouts[slot] = layout;
            if (isChinese(nextInput) && layout == 9) nextMethod = "full";
        }
        return new Preferences(nextNative, learning, primaryInput, nextInput, nextMethod,
            layouts[0], layouts[1], layouts[2], layouts[3], layouts[4]);
    }

    /** The layout kept for one keyboard: zh-CN, zh-HK, zh-TW and ja-JP each have their own. */
    public int layoutFor(String code) {
        return switch (code) {
            case "zh-CN" -> chineseLayout;
            case "zh-HK" -> hongKongLayout;
            case "zh-TW" -> taiwanLayout;
            case "ja-JP" -> japaneseLayout;
            default -> englishLayout;
        };
    }

    /** The first-chosen pair unlocks its two keyboards and dictionaries. */
    public boolean allows(String code) {
        return KeyboardAccess.gifted(primaryInput, learning, code);
    }

    /** The unlocked keyboards: the primary input, then the learning language. */
    public String[] languages() {
        return new String[]{primaryInput, learning};
    }

    public Preferences primary(String primaryInput) {
        // Input is reset to the new primary.
        return new Preferences(nativeLanguage, learning, primaryInput, primaryInput, method,
            chineseLayout, hongKongLayout, taiwanLayout, englishLayout, japaneseLayout);
    }

    public String effectiveTarget() {
        // Unlike target(), this returns the primary while English is typed under a Chinese
        // primary.
        return KeyboardCapabilities.target(primaryInput, input, learning);
    }

    public String target() { return learning; }

}
