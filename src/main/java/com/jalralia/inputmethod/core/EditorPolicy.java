package com.jalralia.inputmethod.core;

import android.text.InputType;
import android.view.inputmethod.EditorInfo;

/** Classifies editor fields by their input type and IME options. */
public final class EditorPolicy {
  /**
   * True when the app asks for no personalized learning, or for text or number password
   * variations.
   */
  public static boolean sensitive(int inputType, int imeOptions) {
    // Class and variation are masked out first, because flag bits share the same int.
    int cls = inputType & InputType.TYPE_MASK_CLASS;
    int v = inputType & InputType.TYPE_MASK_VARIATION;
    return (imeOptions & EditorInfo.IME_FLAG_NO_PERSONALIZED_LEARNING) != 0
        || cls == InputType.TYPE_CLASS_TEXT && (v == InputType.TYPE_TEXT_VARIATION_PASSWORD
            || v == InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
            || v == InputType.TYPE_TEXT_VARIATION_WEB_PASSWORD)
        || cls == InputType.TYPE_CLASS_NUMBER
            && v == InputType.TYPE_NUMBER_VARIATION_PASSWORD;
  }

  /** True for null, date/time, number and phone fields. */
  public static boolean direct(int inputType) {
    int cls = inputType & InputType.TYPE_MASK_CLASS;
    return cls == InputType.TYPE_NULL || cls == InputType.TYPE_CLASS_DATETIME
        || cls == InputType.TYPE_CLASS_NUMBER || cls == InputType.TYPE_CLASS_PHONE;
  }

  /** True for text fields holding a URI or an e-mail address. */
  public static boolean literal(int inputType) {
    // Only the variation is compared, so the other flags on a text field do not change the result.
    int variation = inputType & InputType.TYPE_MASK_VARIATION;
    return (inputType & InputType.TYPE_MASK_CLASS) == InputType.TYPE_CLASS_TEXT
        && (variation == InputType.TYPE_TEXT_VARIATION_URI
            || variation == InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS
            || variation == InputType.TYPE_TEXT_VARIATION_WEB_EMAIL_ADDRESS);
  }
}
