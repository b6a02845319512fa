/*
 * Adds a white rounded brand card to a parent column, holding a small spaced-out label, a bold
 * slogan and a muted note. When preview is true, a keyboard skin preview follows the card as a
 * separate full-width child of the parent. The preview takes its night mode from PreferenceStore
 * and its primary colour from SkinShelf. The card's 16dp padding also sets the gaps between its
 * texts and its margins above and below.
 */
package com.jalralia.inputmethod;

import android.content.Context;
import android.graphics.Typeface;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

final class BrandPanel {
    static void add(Context context, LinearLayout parent, boolean preview) {
        LinearLayout card = Ui.column(context);
        int space = Ui.dp(context, 16.0f);
        card.setPadding(space, space, space, space);
        card.setBackground(Ui.background(0xffffffff, 18.0f, context));
        LinearLayout.LayoutParams cp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        cp.topMargin = space;
        cp.bottomMargin = space;
        parent.addView(card, cp);

        TextView brand = Ui.text(context, "ISOTOPE", 13, Ui.BLUE);
        brand.setLetterSpacing(0.16f);
        card.addView(brand);
        TextView slogan = Ui.text(context, "输入即翻译，打字即学习", 26, Ui.INK);
        slogan.setTypeface(null, Typeface.BOLD);
        // The slogan gets the full spacing above and half below, so at 16dp that is 16dp above and
        // 8dp below.
        slogan.setPadding(0, space, 0, space / 2);
        card.addView(slogan);
        TextView note = Ui.text(context, "每个单词都和词典核对", 13, Ui.MUTED);
        note.setPadding(0, 0, 0, space);
        card.addView(note);
        if (preview) {
            // The preview is added to the parent rather than to the card, so it sits outside the
            // card's padding and white background.
            parent.addView(new SkinShelf.Preview(new SkinShelf.PreviewContext(context, PreferenceStore.night(context)), 26,
                    SkinShelf.previewPrimary(context), "full", ""),
                    new LinearLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
    }
}
