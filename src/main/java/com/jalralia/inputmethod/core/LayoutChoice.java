/*
 * Lists the input methods each language offers, with their key counts and display labels;
 * languages not named get full and t9.
 */
package com.jalralia.inputmethod.core;

public final class LayoutChoice {
    private LayoutChoice() {}

    public static String[] methods(String language) {
        if ("ja-JP".equals(language)) return new String[]{"kana", "romaji"};
        if ("zh-HK".equals(language)) return new String[]{"quick", "cangjie", "jyutping", "full", "t9"};
        if ("zh-TW".equals(language)) return new String[]{"zhuyin", "full", "t9"};
        return new String[]{"full", "t9"};
    }

    /**
     * Only kana gives 12 keys and t9 gives 9; every other choice, romaji and the Chinese methods
     * included, gives 26.
     */
    public static int layout(String choice) {
        return choice.equals("kana") ? 12 : choice.equals("t9") ? 9 : 26;
    }

    /**
     * Choices not listed fall to the default label, which, like t9, depends on whether the
     * language is en-US.
     */
    public static String label(String language, String choice) {
        switch (choice) {
            case "kana": return "日语12键滑动";
            case "romaji": return "日语罗马字";
            case "quick": return "香港速成";
            case "cangjie": return "香港仓颉";
            case "jyutping": return "香港粤拼";
            case "zhuyin": return "台湾注音";
            case "t9": return language.equals("en-US") ? "英文9键" : "9键";
            default: return language.equals("en-US") ? "英文26键" : "26键";
        }
    }
}
