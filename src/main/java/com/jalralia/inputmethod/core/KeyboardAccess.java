/*
 * Decides which keyboard language is used from a pair. A pair counts only when both languages are
 * supported and differ. The active input is then kept, swapped or replaced, depending on whether
 * it belongs to the pair.
 */
package com.jalralia.inputmethod.core;

public final class KeyboardAccess {
    private KeyboardAccess() {}

    public static boolean validPair(String input, String translation) {
        return KeyboardCapabilities.supported(input) && KeyboardCapabilities.supported(translation) && !input.equals(translation);
    }

    public static boolean gifted(String first, String second, String input) {
        return validPair(first, second) && (first.equals(input) || second.equals(input));
    }

    /**
     * Gives learning when input is the native language or both are Chinese varieties, as with
     * zh-CN and zh-TW; otherwise, a null input included, gives the native language.
     */
    public static String legacyTarget(String nativeLanguage, String learning, String input) {
        boolean bothChinese = nativeLanguage != null && input != null && nativeLanguage.startsWith("zh-") && input.startsWith("zh-");
        return bothChinese || input != null && input.equals(nativeLanguage) ? learning : nativeLanguage;
    }

    public static String ownedInput(String first, String second, String active) {
        if (gifted(first, second, active)) return active;
        return first == null || first.isEmpty() ? second : first;
    }

    public static String alternate(String first, String second, String active) {
        if (!validPair(first, second)) return "";
        return first.equals(active) ? second : first;
    }
}
