/*
 * Builds a vertical list with one row per skin id from SkinCatalog: a small preview drawn in that
 * skin, its title, a moon icon and an apply button. Pressing apply stores the id under the
 * appearance key skin_id and calls updateActions. updateActions compares every id with
 * PreferenceStore.theme, so the current skin's button shows as disabled and muted and the others
 * stay active. The actions array is filled in step with skins by the constructor before its final
 * updateActions call.
 */
package com.jalralia.inputmethod;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalralia.inputmethod.core.SkinCatalog;

final class KeyboardSkinList extends LinearLayout {
  private final String[] skins = SkinCatalog.ids();
  /**
   * Parallel to skins: actions[i] is the apply button of skins[i].
   */
  private final TextView[] actions = new TextView[skins.length];

  KeyboardSkinList(Context context) {
    super(context);
    setOrientation(VERTICAL);
    // Region and night mode are read once here, so previews keep these values for the life of the
    // list.
    String region = SkinShelf.previewPrimary(context);
    boolean night = PreferenceStore.keyboardNight(context);

    for (int i = 0; i < skins.length; i++) {
      String id = skins[i];
      // A 1dp divider goes above every row except the first.
      if (i > 0) {
        View line = new View(context);
        line.setBackgroundColor(Ui.color(context, Ui.LINE));
        addView(line, new LayoutParams(LayoutParams.MATCH_PARENT, Ui.dp(context, 1)));
      }

      LinearLayout row = Ui.row(context);
      row.setMinimumHeight(Ui.dp(context, 58));
      row.setPadding(0, Ui.dp(context, 4), 0, Ui.dp(context, 4));
      // Each preview gets its own context carrying this row's skin id, so it can draw in that skin
      // rather than the active one.
      SkinShelf.PreviewContext themeContext =
          new SkinShelf.PreviewContext(context, night, id);
      SkinShelf.Preview preview = new SkinShelf.Preview(themeContext, 26, region, "full", "");
      preview.setBackground(Ui.background(Ui.PAPER, 6, themeContext));
      preview.setClipToOutline(true);
      row.addView(preview, new LayoutParams(Ui.dp(context, 70), LayoutParams.WRAP_CONTENT));

      TextView name = Ui.text(context, SkinCatalog.title(id), 14, Ui.INK);
      name.setPaddingRelative(Ui.dp(context, 10), 0, Ui.dp(context, 6), 0);
      row.addView(name, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));

      ImageView moon = new ImageView(context);
      moon.setImageDrawable(new LineIcon(context, "moon", Ui.color(context, Ui.MUTED)));
      moon.setContentDescription(AppText.get(context, "夜间皮肤"));
      LayoutParams moonLp = new LayoutParams(Ui.dp(context, 18), Ui.dp(context, 18));
      moonLp.setMarginEnd(Ui.dp(context, 8));
      row.addView(moon, moonLp);

      // The lambda captures this row's id; it stores the choice and refreshes every row.
      TextView apply = Ui.button(context, "使用", () -> {
        PreferenceStore.appearance(context, "skin_id", id);
        updateActions();
      });
      apply.setTypeface(null, android.graphics.Typeface.BOLD);
      apply.setMinimumHeight(Ui.dp(context, 48));
      apply.setPadding(0, Ui.dp(context, 4), 0, Ui.dp(context, 4));
      row.addView(apply, new LayoutParams(Ui.dp(context, 68), LayoutParams.WRAP_CONTENT));
      actions[i] = apply;
      addView(row, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }
    updateActions();
  }

  /**
   * Recomputes every button rather than only the pressed one, so the previously active skin's
   * button becomes usable again.
   */
  private void updateActions() {
    Context context = getContext();
    String selected = PreferenceStore.theme(context);
    for (int i = 0; i < skins.length; i++) {
      boolean active = skins[i].equals(selected);
      TextView action = actions[i];
      String command = AppText.get(context, active ? "使用中" : "使用");
      action.setText(command);
      action.setContentDescription(command);
      action.setEnabled(!active);
      action.setClickable(!active);
      action.setTextColor(Ui.color(context, active ? Ui.MUTED : Ui.BLUE));
      action.setBackground(active
          ? Ui.background(Ui.PAPER, 8, context)
          : Ui.keyBackground(context, "function"));
    }
  }
}
