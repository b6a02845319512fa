/*
 * Accepts a pair only when KeyboardCapabilities supports both codes and they differ.
 */
package com.jalralia.inputmethod.core;

public final class TranslationDirection {
    private TranslationDirection() {}
    public static boolean supported(String source, String target) {
        return KeyboardCapabilities.supported(source) && KeyboardCapabilities.supported(target) && !source.equals(target);
    }
}
