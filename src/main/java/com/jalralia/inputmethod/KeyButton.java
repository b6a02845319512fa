/*
 * A themed key view that turns touches into key actions. A tap runs the constructor's action, a
 * held BACKSPACE repeats it, a sideways drag on a key given cursorMoves steps the cursor, and a
 * key given kanaFlick resolves the swipe into a character through JapaneseInput.flick. Pressed
 * state is reported to the nearest enclosing KeyboardView for glow feedback unless the theme is
 * basic. The theme is read once in the constructor and drives the background, text colours, the
 * corner hint and the illustration on wide keys.
 */
package com.jalralia.inputmethod;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.ViewParent;
import android.widget.TextView;

import com.jalralia.inputmethod.core.JapaneseInput;

import java.util.function.Consumer;

final class KeyButton extends TextView {
  /**
   * Fixed at construction: only the BACKSPACE key auto-repeats.
   */
  private final boolean repeat;
  private final KeyboardTheme theme;
  /**
   * Posts to the main looper, so repeat ticks run on the same thread as touch handling.
   */
  private final Handler handler = new Handler(Looper.getMainLooper());
  private final Runnable action;
  private final String value;
  private Consumer<String> flickAction;
  private String flickKey;
  private float anchorX, anchorY;
  /**
   * Set once a repeat tick or a cursor drag has already acted, so the following release is
   * swallowed instead of also counting as a click.
   */
  private boolean repeating;
  private boolean moving;
  private String alternative = "";
  private final Paint hintPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
  private Runnable moveLeft, moveRight;
  /**
   * Starts 400 ms after DOWN, then runs the action every 65 ms while the key stays pressed and
   * attached; each run re-posts itself until UP, CANCEL or detach removes it.
   */
  private final Runnable tick = new Runnable() {
    @Override public void run() {
      if (!isPressed() || !isAttachedToWindow()) return;
      repeating = true;
      action.run();
      handler.postDelayed(this, 65);
    }
  };

  KeyButton(Context context, String label, String key, Runnable action) {
    super(context);
    this.action = action;
    value = key;
    repeat = key.equals("BACKSPACE");
    setText(label);
    setTextSize(17);
    setGravity(Gravity.CENTER);
    setTextColor(Ui.color(context, Ui.INK));
    theme = KeyboardTheme.get(context);
    boolean accent = key.equals("ENTER");
    // Single characters and REGIONAL:, DIRECT: and JA: codes get the plain key style; ENTER gets
    // the accent style and everything else the function style.
    boolean ordinaryCharacter = key.length() == 1 || key.startsWith("REGIONAL:")
                   || key.startsWith("DIRECT:") || key.startsWith("JA:");
    setBackground(theme.basic()
        ? Ui.keyBackground(context, accent ? "accent" : ordinaryCharacter ? "key" : "function")
        : SkinArt.key(context, key));
    // The first matching state row wins, so disabled beats selected, selected beats pressed, and
    // the empty row is the default.
    setTextColor(new ColorStateList(new int[][]{
            {-android.R.attr.state_enabled},{android.R.attr.state_selected},
            {android.R.attr.state_pressed},{}
    }, new int[]{
            theme.color("muted"), theme.color("accentText"),
            theme.color("pressedText", "text"), theme.color(accent ? "accentText" : "text")
    }));
    setClickable(true);
    setFocusable(true);
    setOnClickListener(view -> action.run());
  }
  /**
   * Once set, onTouchEvent swallows moves and decides the character only from the total offset at
   * release.
   */
  void kanaFlick(String key, Consumer<String> action) {
    flickKey = key;
    flickAction = action;
  }
  void alternative(String value) {
    alternative = value;
    invalidate();
  }
  /**
   * Drag stepping is switched on by moveLeft being non-null.
   */
  void cursorMoves(Runnable left, Runnable right) {
    moveLeft = left;
    moveRight = right;
  }

  @Override protected void onDraw(Canvas canvas) {
    super.onDraw(canvas);
    // The hint is drawn right-aligned at 9sp, 5dp in from the right edge with its baseline 12dp
    // from the top.
    if (!alternative.isEmpty()) {
      hintPaint.setColor(isPressed() ? theme.color("pressedText", "muted")
          : theme.color(theme.colorful() && !theme.night ? "text" : "muted"));
      hintPaint.setTextSize(9f * getResources().getDisplayMetrics().scaledDensity);
      hintPaint.setTextAlign(Paint.Align.RIGHT);
      canvas.drawText(alternative, getWidth() - Ui.dp(getContext(), 5), Ui.dp(getContext(), 12),
          hintPaint);
    }
    boolean illustrationKey = value.equals("SPACE")
                   || (theme.paperKeycaps && value.equals("JA_CONVERT"));
    // The illustration needs more than 78dp of free width beyond the label; it is 24dp tall and
    // 32dp wide, placed 7dp from the left and centred vertically.
    if (!theme.basic() && illustrationKey
                   && getWidth() - getPaint().measureText(getText().toString())
                   > Ui.dp(getContext(), 78)) {
      float h = Ui.dp(getContext(), 24), w = 4 * h / 3;
      SkinArt.drawIllustration(canvas, getContext(), theme,
              new RectF(Ui.dp(getContext(), 7), (getHeight() - h) / 2f,
                      Ui.dp(getContext(), 7) + w, (getHeight() + h) / 2f), hintPaint);
    }
  }

  @Override public void setPressed(boolean pressed) {
    super.setPressed(pressed);
    // The null check covers calls made before the constructor has assigned theme.
    if (theme == null || theme.basic()) return;
    for (ViewParent parent = getParent(); parent != null; parent = parent.getParent()) {
      if (parent instanceof KeyboardView) {
        KeyboardView keyboard = (KeyboardView) parent;
        // Glow only on press of character keys; a release always reports false so the feedback can
        // end.
        boolean glow = pressed && (value.length() == 1 || value.startsWith("REGIONAL:")
                               || (theme.paperKeycaps && value.startsWith("JA:")));
        keyboard.keyFeedback(this, glow);
        return;
      }
    }
  }

  @SuppressLint("ClickableViewAccessibility")
  @Override public boolean onTouchEvent(MotionEvent event) {
    if (!isEnabled()) return false;
    int action = event.getActionMasked();
    if (action == MotionEvent.ACTION_DOWN) {
      anchorX = event.getX();
      anchorY = event.getY();
      moving = false;
      // Stops a scrolling parent from claiming the gesture while a flick is still undecided.
      if (flickAction != null) getParent().requestDisallowInterceptTouchEvent(true);
      if (PreferenceStore.haptic(getContext())) {
        performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP);
      }
      repeating = false;
      if (repeat) {
        handler.postDelayed(tick, 400);
      }
    }
    if (flickAction != null && action == MotionEvent.ACTION_MOVE) return true;
    if (flickAction != null && action == MotionEvent.ACTION_UP) {
      float x = event.getX() - anchorX, y = event.getY() - anchorY;
      // Sending CANCEL to the superclass clears the pressed state without letting TextView fire
      // its own click.
      MotionEvent cancel = MotionEvent.obtain(event);
      cancel.setAction(MotionEvent.ACTION_CANCEL);
      super.onTouchEvent(cancel);
      cancel.recycle();
      String value = JapaneseInput.flick(flickKey, x, y, Ui.dp(getContext(), 18));
      // A flick shorter than 18dp returns the key itself and acts as a normal tap; any other
      // result goes to the flick consumer.
      if (value.equals(flickKey)) {
        performClick();
      } else {
        flickAction.accept(value);
      }
      return true;
    }
    if (action == MotionEvent.ACTION_MOVE && moveLeft != null) {
      int stepDistance = Ui.dp(getContext(), 12);
      // Truncates toward zero: a 30dp drag right gives 2 steps, moves the anchor 24dp and carries
      // the 6dp remainder into the next move; at most 20 moves run per event.
      int steps = (int) ((event.getX() - anchorX) / stepDistance);
      if (steps != 0) {
        moving = true;
        cancelLongPress();
        anchorX += steps * stepDistance;
        int count = Math.min(20, Math.abs(steps));
        for (int i = 0; i < count; i++) (steps < 0 ? moveLeft : moveRight).run();
        return true;
      }
    }
    if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
      handler.removeCallbacks(tick);
      // A repeat or drag already acted, so the release is turned into a cancel to avoid an extra
      // click.
      if (repeating || moving) {
        repeating = false;
        moving = false;
        MotionEvent cancel = MotionEvent.obtain(event);
        cancel.setAction(MotionEvent.ACTION_CANCEL);
        super.onTouchEvent(cancel);
        cancel.recycle();
        return true;
      }
    }
    return super.onTouchEvent(event);
  }
  @Override protected void onDetachedFromWindow() {
    // Drops any pending repeat tick so it cannot run after detach.
    handler.removeCallbacks(tick);
    super.onDetachedFromWindow();
  }
}
