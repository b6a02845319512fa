/*
 * Keeps composing text, capped at MAX_LENGTH chars, with a cursor clamped to 0..length; set and
 * consume move the cursor to the end.
 */
package com.jalralia.inputmethod.core;

/** The text and insertion point buffered before it is committed. */
public final class Composition {
  public static final int MAX_LENGTH = 80;
  private String text = "";
  private int cursor;

  public String text() { return text; }

  public int cursor() { return cursor; }

  public void clear() {
    text = "";
    cursor = 0;
  }

  public void set(String value) {
    text = value == null ? "" : value.substring(0, Math.min(MAX_LENGTH, value.length()));
    cursor = text.length();
  }

  public void insert(String value) {
    // All or nothing: a value that would push the length past MAX_LENGTH is dropped whole, e.g. 78
    // chars plus 3 is refused.
    if (value != null && !value.isEmpty() && text.length() + value.length() <= MAX_LENGTH) {
      text = text.substring(0, cursor) + value + text.substring(cursor);
      cursor += value.length();
    }
  }

  public boolean backspace() {
    if (cursor == 0) return false;
    text = text.substring(0, cursor - 1) + text.substring(cursor);
    cursor -= 1;
    return true;
  }

  public void move(int delta) { position(cursor + delta); }

  public void position(int value) { cursor = Math.max(0, Math.min(text.length(), value)); }

  /**
   * Drops the first length chars, clamped to the text, then any leading apostrophes: "ni'hao" with
   * 2 becomes "hao".
   */
  public void consume(int length) {
    set(text.substring(Math.max(0, Math.min(text.length(), length)))
        .replaceFirst("^'+", ""));
  }
}
