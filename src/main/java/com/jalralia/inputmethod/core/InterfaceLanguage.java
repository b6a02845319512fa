package com.jalralia.inputmethod.core;

/** Rules for choosing the interface language. */
public final class InterfaceLanguage {
  private InterfaceLanguage() {}

  /** While setup is started but not complete, a non-null draft replaces the saved tag. */
  public static String nativeForHints(String nativeTag, String nativeDraft, boolean setupStarted,
      boolean setupComplete) {
    return setupStarted && !setupComplete && nativeDraft != null ? nativeDraft : nativeTag;
  }

  /**
   * The IME uses the native tag when the keyboard supports it; otherwise the system tag is used.
   * English is the fallback in both cases.
   */
  public static String select(String saved, String variant, String nativeTag, boolean ime) {
    // A native tag the keyboard does not support gives "en".
    if (ime) return KeyboardCapabilities.supported(nativeTag) ? nativeTag : "en";
    // A null or empty variant gives "en".
    return variant != null && !variant.isEmpty() ? variant : "en";
  }
}
