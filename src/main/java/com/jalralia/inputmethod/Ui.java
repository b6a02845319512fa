/*
 * Resolves a small set of palette keys into real colors for the current surface and builds themed
 * views from them. A context that is, or wraps, an input method service or a skin preview takes
 * colors from KeyboardTheme, while any other context picks built-in light or dark values by
 * PreferenceStore.night. Builders such as text, button and background pass their color through
 * color(). refresh later maps colors already on a view back to palette keys with baseColor and
 * resolves them again, so built screens can follow a theme switch.
 */
package com.jalralia.inputmethod;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.ColorStateList;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.inputmethodservice.InputMethodService;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.function.IntConsumer;

/** Shared view helpers and theme colors for keyboard and app surfaces. */
final class Ui {
    /**
     * These are palette keys rather than final colors: color() maps PAPER, INK, BLUE, MUTED and
     * LINE to a role and resolves it per surface, -1 (opaque white) maps to the key role, and POS
     * is handled on its own.
     */
    static final int PAPER = 0xfff4f7ff;
    static final int INK = 0xff18264b;
    static final int BLUE = 0xff3157d5;
    static final int MUTED = 0xff465a8e;
    static final int LINE = 0xffdde6ff;
    static final int POS = 0xff9b513f;

    static boolean isImeContext(Context context) {
        return context instanceof InputMethodService;
    }

    static boolean keyboardContext(Context context) {
        // Walks down the wrapper chain so a themed wrapper around the service still counts; the
        // loop ends at the first context that is not a ContextWrapper.
        for (Context c = context; c instanceof ContextWrapper; c = ((ContextWrapper) c).getBaseContext()) {
            if (c instanceof InputMethodService || c instanceof SkinShelf.PreviewContext) return true;
            // A wrapper that reports itself as its own base would otherwise loop forever.
            if (((ContextWrapper) c).getBaseContext() == c) break;
        }
        return false;
    }

    static boolean darkSurface(Context context) {
        return keyboardContext(context)
            ? KeyboardTheme.get(context).darkSurface()
            : PreferenceStore.night(context);
    }

    /**
     * For example, BLUE becomes the accent role, which on a dark app screen gives 0xffa8bbff. POS
     * has no role and gets a fixed green by surface darkness, and any other value returns
     * unchanged, so an already-resolved color passes through.
     */
    static int color(Context context, int color) {
        String role = color == PAPER ? "background"
            : color == INK ? "text"
            : color == BLUE ? "accent"
            : color == MUTED ? "muted"
            : color == LINE ? "function"
            : color == -1 ? "key"
            : null;
        if (role != null) return roleColor(context, role);
        if (color == POS) return darkSurface(context) ? 0xff86efac : 0xff166534;
        return color;
    }

    /**
     * On keyboard surfaces every role, including pressed, focus and accentText, comes from the
     * keyboard theme; app screens use the switch below, where an unlisted role throws.
     */
    private static int roleColor(Context context, String role) {
        if (keyboardContext(context)) return KeyboardTheme.get(context).color(role);
        boolean dark = PreferenceStore.night(context);
        return switch (role) {
            case "background" -> dark ? 0xff171b22 : 0xffe9edf2;
            case "key" -> dark ? 0xff2a313c : -1;
            case "pressed" -> dark ? 0xff414d63 : 0xffd7e0f4;
            case "function" -> dark ? 0xff343d4b : 0xffdce3eb;
            case "text" -> dark ? 0xffedf1f7 : 0xff1f2937;
            case "muted" -> dark ? 0xffbcc5d3 : 0xff5d6776;
            case "accent", "focus" -> dark ? 0xffa8bbff : 0xff365dde;
            case "accentText" -> dark ? 0xff17213d : -1;
            default -> throw new IllegalArgumentException("Unknown UI role: " + role);
        };
    }

    /**
     * StateListDrawable uses the first state set that matches, so disabled wins over pressed,
     * selected and focused, and the empty set added last is the default fill in the given role.
     */
    static Drawable keyBackground(Context context, String role) {
        float radius = keyboardContext(context) ? KeyboardTheme.get(context).radius : 8;
        StateListDrawable drawable = new StateListDrawable();
        drawable.addState(new int[] {-android.R.attr.state_enabled},
            fill(roleColor(context, "function"), radius, context));
        drawable.addState(new int[] {android.R.attr.state_pressed},
            fill(roleColor(context, "pressed"), radius, context));
        drawable.addState(new int[] {android.R.attr.state_selected},
            fill(roleColor(context, "accent"), radius, context));
        GradientDrawable focused = fill(roleColor(context, role), radius, context);
        // Focus and accent resolve to the same value on app screens, so an accent key uses
        // accentText for its 2dp ring to keep it visible.
        focused.setStroke(dp(context, 2), roleColor(context, role.equals("accent") ? "accentText" : "focus"));
        drawable.addState(new int[] {android.R.attr.state_focused}, focused);
        drawable.addState(new int[0], fill(roleColor(context, role), radius, context));
        return drawable;
    }

    private static GradientDrawable fill(int color, float radius, Context context) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color);
        drawable.setCornerRadius(dp(context, radius));
        return drawable;
    }

    /**
     * Maps a color currently on a view back to its light-palette key, whether the view holds the
     * light value that color() resolves on app screens or the dark one at the same index. The
     * three arrays must keep the same length and order, and unlisted colors pass through.
     */
    private static int baseColor(int actual) {
        // Index i lines up across the arrays: PAPER's light value is 0xffe9edf2 and its dark one
        // 0xff171b22. The last slot maps both white and the dark key color back to -1.
        int[] base = {PAPER, INK, BLUE, MUTED, LINE, POS, -1};
        int[] light = {0xffe9edf2, 0xff1f2937, 0xff365dde, 0xff5d6776, 0xffdce3eb, 0xff166534, -1};
        int[] dark = {0xff171b22, 0xffedf1f7, 0xffa8bbff, 0xffbcc5d3, 0xff343d4b, 0xff86efac, 0xff2a313c};
        for (int i = 0; i < light.length; i++) if (actual == light[i] || actual == dark[i]) return base[i];
        return actual;
    }


    /**
     * Only GradientDrawable and ColorDrawable backgrounds are recolored; a StateListDrawable from
     * keyBackground is left as it is. Example: a fill of 0xff171b22 maps to PAPER and, after
     * switching an app screen to light, becomes 0xffe9edf2. Children are handled recursively.
     */
    static void refresh(View view) {
        Context context = view.getContext();
        // Holds the background's palette key for the text step; it stays 0 when no background was
        // recolored.
        int selectedBase = 0;
        Drawable background = view.getBackground();
        // getColor() is null for a GradientDrawable without a solid color, so those are skipped.
        if (background instanceof GradientDrawable drawable && drawable.getColor() != null) {
            selectedBase = baseColor(drawable.getColor().getDefaultColor());
            drawable.setColor(color(context, selectedBase));
        } else if (background instanceof ColorDrawable drawable) {
            selectedBase = baseColor(drawable.getColor());
            drawable.setColor(color(context, selectedBase));
        }
        if (view instanceof TextView t) {
            int text = t.getCurrentTextColor();
            // White text on an accent-filled background stays white.
            t.setTextColor(text == -1 && selectedBase == BLUE ? -1 : color(context, baseColor(text)));
            t.setHintTextColor(color(context, baseColor(t.getCurrentHintTextColor())));
        }
        // Fields and spinners take their underline color from the background tint, so the tint is
        // set straight from LINE or MUTED rather than mapped back.
        if (view instanceof EditText || view instanceof Spinner)
            view.setBackgroundTintList(ColorStateList.valueOf(color(context, view instanceof Spinner ? MUTED : LINE)));
        if (view instanceof ViewGroup group)
            for (int i = 0; i < group.getChildCount(); i++) refresh(group.getChildAt(i));
        view.invalidate();
    }

    /**
     * Rounds to the nearest pixel; 8dp at density 2.75 gives 22.
     */
    static int dp(Context context, float value) {
        return Math.round(value * context.getResources().getDisplayMetrics().density);
    }

    static GradientDrawable background(int color, float radiusDp, Context context) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color(context, color));
        drawable.setCornerRadius(dp(context, radiusDp));
        return drawable;
    }

    /**
     * Only Activity contexts pass the string through AppText.get; elsewhere source is shown as
     * given.
     */
    static TextView text(Context context, String source, int sp, int color) {
        TextView text = new TextView(context);
        text.setText(context instanceof Activity ? AppText.get(context, source) : source);
        text.setTextSize(sp);
        text.setTextColor(color(context, color));
        text.setGravity(Gravity.CENTER_VERTICAL);
        return text;
    }

    /**
     * Like text() but never looks the string up in AppText.
     */
    static TextView rawText(Context context, String source, int sp, int color) {
        TextView text = new TextView(context);
        text.setText(source);
        text.setTextSize(sp);
        text.setTextColor(color(context, color));
        text.setGravity(Gravity.CENTER_VERTICAL);
        return text;
    }

    /**
     * The fill uses the key role (-1) with a 7dp radius and the label uses INK, so both follow the
     * surface theme.
     */
    static TextView button(Context context, String label, Runnable action) {
        TextView button = text(context, label, 14, INK);
        button.setGravity(Gravity.CENTER);
        button.setBackground(background(-1, 7, context));
        // Text labels carry meaning; custom symbols need an explicit accessible name.
        button.setContentDescription(context instanceof Activity ? AppText.get(context, label) : label);
        button.setOnClickListener(v -> action.run());
        button.setClickable(true);
        button.setFocusable(true);
        return button;
    }

    static Spinner choiceSpinner(Context context, String label) {
        Spinner spinner = new Spinner(context);
        spinner.setContentDescription(AppText.get(context, label));
        spinner.setBackgroundTintList(ColorStateList.valueOf(color(context, MUTED)));
        return spinner;
    }

    /**
     * Labels are cloned before translation so the caller's array keeps its keys. wrap only affects
     * the closed spinner; dropdown rows always get the key-role background and fixed padding.
     */
    static void setChoices(Spinner spinner, String[] labels, int selection, boolean wrap) {
        Context context = spinner.getContext();
        String[] translated = labels.clone();
        for (int i = 0; i < translated.length; i++) translated[i] = AppText.get(context, translated[i]);
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(context,
            android.R.layout.simple_spinner_dropdown_item, translated) {
            @Override public View getView(int position, View convertView, ViewGroup parent) {
                TextView text = (TextView) super.getView(position, convertView, parent);
                text.setTextColor(color(context, INK));
                text.setTextSize(15);
                // Let long options wrap over up to three lines instead of a single truncated one.
                if (wrap) {
                    text.setSingleLine(false);
                    text.setMaxLines(3);
                    text.setEllipsize(TextUtils.TruncateAt.END);
                }
                return text;
            }
            @Override public View getDropDownView(int position, View convertView, ViewGroup parent) {
                TextView text = (TextView) super.getDropDownView(position, convertView, parent);
                text.setTextColor(color(context, INK));
                text.setBackgroundColor(color(context, -1));
                text.setPadding(dp(context, 16), dp(context, 12), dp(context, 8), dp(context, 12));
                return text;
            }
        };
        spinner.setAdapter(adapter);
        spinner.setSelection(selection);
    }

    /** Reports the selected position to the callback. */
    static void onChoice(Spinner spinner, IntConsumer action) {
        // Spinner can report its initial selection once laid out, so action may also run without a
        // user pick.
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override public void onItemSelected(AdapterView<?> parent, View view, int position, long id) { action.accept(position); }
            @Override public void onNothingSelected(AdapterView<?> parent) { }
        });
    }

    /**
     * Weights 1 and 1.25 split the row roughly 44/56 whatever the text length; the 48dp minimum
     * height keeps the spinner easy to tap.
     */
    static LinearLayout choiceRow(Context context, String label, Spinner spinner) {
        LinearLayout row = row(context);
        // The adjacent Spinner already exposes this label for accessibility.
        TextView caption = text(context, label, 14, MUTED);
        caption.setPaddingRelative(0, 0, dp(context, 8), 0);
        caption.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        row.addView(caption, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        spinner.setMinimumHeight(dp(context, 48));
        row.addView(spinner, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.25f));
        return row;
    }

    static LinearLayout column(Context context) {
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        return layout;
    }

    static LinearLayout row(Context context) {
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.HORIZONTAL);
        layout.setGravity(Gravity.CENTER_VERTICAL);
        return layout;
    }
}
