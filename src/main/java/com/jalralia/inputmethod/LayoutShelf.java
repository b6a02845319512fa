/*
 * A settings card for picking an input language and one of its layout methods, applying that
 * choice, or flipping the card to preview the keyboard. region holds the current language and
 * methods backs the layout spinner; bindLayouts must run whenever region changes to refill the
 * spinner and the apply button. A language change is accepted only when its keyboard is available,
 * otherwise the selection reverts. turn animates a Y-axis flip that swaps the options face for a
 * freshly built preview face, with turning and previewVisible blocking overlapping or redundant
 * flips.
 */
package com.jalralia.inputmethod;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Typeface;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.jalralia.inputmethod.core.KeyboardCapabilities;
import com.jalralia.inputmethod.core.LayoutChoice;
import com.jalralia.inputmethod.core.Preferences;

import java.util.Arrays;

final class LayoutShelf extends LinearLayout {
  private final Spinner layouts;
  private final TextView apply;
  private final LinearLayout options;
  private String region;
  private String[] methods;
  private boolean turning;
  private boolean previewVisible;

  LayoutShelf(Context context) {
    super(context);
    setOrientation(VERTICAL);
    setPadding(Ui.dp(context, 16), Ui.dp(context, 14), Ui.dp(context, 16), Ui.dp(context, 14));
    setBackground(Ui.background(0xFFFFFFFF, 16, context));
    // A large camera distance keeps the Y rotation from looking distorted.
    setCameraDistance(Ui.dp(context, 2400));
    Preferences preferences = PreferenceStore.load(context);
    // Without stored preferences the card starts on en-US.
    region = preferences == null ? "en-US" : preferences.input;
    String[] languages = KeyboardCapabilities.languages();
    String[] labels = new String[languages.length];
    for (int i = 0; i < languages.length; i++) {
      // Locked languages stay listed but carry a suffix in their label.
      labels[i] = SettingsActivity.name(languages[i]) +
          (preferences == null || !preferences.allows(languages[i]) ? "（未解锁）" : "");
    }
    options = Ui.column(context);
    options.addView(title("键盘布局"));
    Spinner language = Ui.choiceSpinner(context, "输入语言");
    Ui.setChoices(language, labels, Arrays.asList(languages).indexOf(region), true);
    options.addView(Ui.choiceRow(context, "输入语言", language));

    layouts = Ui.choiceSpinner(context, "布局");
    options.addView(Ui.choiceRow(context, "布局", layouts));
    LinearLayout actions = Ui.row(context);
    apply = action("使用此布局", this::applyLayout, true);
    actions.addView(apply, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
    LayoutParams view = new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1);
    view.setMarginStart(Ui.dp(context, 8));
    actions.addView(action("查看键盘", () -> turn(true), false), view);
    LayoutParams actionsLp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
    actionsLp.topMargin = Ui.dp(context, 6);
    options.addView(actions, actionsLp);
    addView(options, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    // Runs after apply is created, since it sets that button's text and state.
    bindLayouts(preferences);

    Ui.onChoice(language, position -> {
      if (!region.equals(languages[position])) {
        if (!PreferenceStore.keyboardAvailable(context, languages[position])) {
          // Restores the old region; if the listener fires again, the equality check above makes
          // it a no-op.
          language.setSelection(Arrays.asList(languages).indexOf(region));
          SettingsActivity.showLockedLanguage(context);
        } else {
          region = languages[position];
          bindLayouts(PreferenceStore.load(context));
        }
      }
    });
  }

  private void bindLayouts(Preferences preferences) {
    Context context = getContext();
    methods = LayoutChoice.methods(region);
    String[] labels = new String[methods.length];
    for (int i = 0; i < methods.length; i++) labels[i] = LayoutChoice.label(region, methods[i]);
    String method = PreferenceStore.regionalMethod(context, region);
    // Japanese ignores the stored method: layout 26 maps to romaji, anything else to kana.
    // Elsewhere a stored full method with layout 9 is shown as t9.
    if (region.equals("ja-JP")) {
      method = preferences != null && preferences.japaneseLayout == 26 ? "romaji" : "kana";
    } else if (method.equals("full") && preferences != null && preferences.layoutFor(region) == 9) {
      method = "t9";
    }
    // An unknown method gives index -1, which is clamped to the first entry.
    Ui.setChoices(layouts, labels, Math.max(0, Arrays.asList(methods).indexOf(method)), true);
    boolean unlocked = PreferenceStore.keyboardAvailable(context, region);
    String action = AppText.get(context, unlocked ? "使用此布局" : "未解锁");
    apply.setText(action);
    apply.setContentDescription(action);
    apply.setEnabled(unlocked);
    // The apply text is white by day and the paper colour in night mode; locked regions get the
    // muted colour.
    int white = PreferenceStore.night(context) ? Ui.color(context, Ui.PAPER) : 0xFFFFFFFF;
    apply.setTextColor(unlocked ? white : Ui.color(context, Ui.MUTED));
  }

  private String selectedMethod() {
    // Clamps a -1 position to the first method.
    return methods[Math.max(0, layouts.getSelectedItemPosition())];
  }

  private void applyLayout() {
    Context context = getContext();
    Preferences preferences = PreferenceStore.load(context);
    // Permission is checked again at apply time, since preferences may have changed since
    // bindLayouts ran.
    if (preferences == null || !preferences.allows(region)) {
      SettingsActivity.showLockedLanguage(context);
      return;
    }
    String selected = selectedMethod();
    // Stores the updated preferences with the method's layout number and the method name.
    PreferenceStore.saveLayout(context,
        preferences.update(null, region, null, LayoutChoice.layout(selected)), selected);
    Toast.makeText(context, AppText.get(context, "已应用"), Toast.LENGTH_SHORT).show();
  }

  private TextView title(String value) {
    Context context = getContext();
    TextView text = Ui.text(context, value, 18, Ui.INK);
    text.setTypeface(null, Typeface.BOLD);
    text.setPadding(0, 0, 0, Ui.dp(context, 4));
    return text;
  }

  private TextView action(String value, Runnable action, boolean primary) {
    Context context = getContext();
    TextView text = Ui.button(context, value, action);
    text.setTypeface(null, Typeface.BOLD);
    text.setMinimumHeight(Ui.dp(context, 48));
    text.setPadding(Ui.dp(context, 6), Ui.dp(context, 6), Ui.dp(context, 6), Ui.dp(context, 6));
    text.setBackground(Ui.keyBackground(context, primary ? "accent" : "function"));
    text.setTextColor(Ui.color(context, Ui.INK));
    return text;
  }

  /**
   * Built fresh on every flip to the preview, so it shows the layout selected at that moment.
   */
  private LinearLayout previewFace() {
    Context context = getContext();
    String method = selectedMethod();
    LinearLayout preview = Ui.column(context);
    preview.addView(title("键盘预览"));
    TextView subtitle = Ui.text(context, LayoutChoice.label(region, method), 13, Ui.MUTED);
    subtitle.setPadding(0, 0, 0, Ui.dp(context, 10));
    preview.addView(subtitle);
    SkinShelf.PreviewContext previewContext =
        new SkinShelf.PreviewContext(context, PreferenceStore.keyboardNight(context));
    SkinShelf.Preview geometry =
        new SkinShelf.Preview(previewContext, LayoutChoice.layout(method), region, method, "");
    geometry.setBackground(Ui.background(Ui.PAPER, 8, previewContext));
    geometry.setClipToOutline(true);
    preview.addView(geometry, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    LayoutParams actionsLp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
    actionsLp.topMargin = Ui.dp(context, 10);
    preview.addView(action("返回布局", () -> turn(false), false), actionsLp);
    return preview;
  }

  private void turn(boolean preview) {
    // Ignores calls during a flip or when the requested face is already showing.
    if (turning || previewVisible == preview) return;
    View face = preview ? previewFace() : options;
    // With animations disabled the face swaps at once.
    if (!ValueAnimator.areAnimatorsEnabled()) {
      showFace(face, preview);
      return;
    }
    turning = true;
    float direction = preview ? 1f : -1f;
    ValueAnimator animator = ValueAnimator.ofFloat(0f, 1f);
    animator.setDuration(300);
    animator.addUpdateListener(value -> {
      float progress = (Float) value.getAnimatedValue();
      // Swap faces halfway through, when the shelf is edge-on.
      if (progress >= 0.5f && previewVisible != preview) showFace(face, preview);
      // Rotation runs 0 to 90 degrees in the first half, then -90 back to 0: progress 0.25 gives
      // 45, 0.5 gives -90, 0.75 gives -45, and direction mirrors this for the way back.
      float boundedProgress = progress < 0.5f ? progress : progress - 1f;
      setRotationY(boundedProgress * direction * 180f);
    });
    animator.addListener(new AnimatorListenerAdapter() {
      @Override public void onAnimationEnd(Animator animation) {
        // Leaves the card flat at the end whatever the last frame was.
        setRotationY(0f);
        turning = false;
      }
    });
    animator.start();
  }

  private void showFace(View face, boolean preview) {
    // Only one face is attached at a time; the options view is kept and reattached on the way
    // back.
    removeAllViews();
    addView(face, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    previewVisible = preview;
  }
}
