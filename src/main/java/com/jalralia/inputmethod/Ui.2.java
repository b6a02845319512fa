package com.jalralia.inputmethod;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.inputmethodservice.InputMethodService;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

final class Ui {
    static final int PAPER = -722945;
    static final int INK = -15194549;
    static final int MUTED = -12166514;
    static final int LINE = -2234625;
    static final int BLUE = -13543467;
    static final int POS = -6598337;

    /**
     * Walks the wrapper chain until it meets a non-wrapper, or a wrapper that is its own base, so
     * the loop cannot spin forever.
     */
    static boolean keyboardContext(Context context) {
        for (Context current = context; current instanceof ContextWrapper;) {
            if (current instanceof InputMethodService
                    || current instanceof SkinShelf.PreviewContext) {
                return true;
            }
            Context base = ((ContextWrapper) current).getBaseContext();
            if (base == current) break;
            current = base;
        }
        return false;
    }

    static boolean darkSurface(Context context) {
        return keyboardContext(context)
                ? KeyboardTheme.get(context).darkSurface()
                : PreferenceStore.night(context);
    }

    /**
     * The role constants are also ordinary ARGB values: a matching one is resolved to the current
     * theme, and any other colour is returned unchanged. Color.WHITE means the key colour here,
     * not literal white.
     */
    static int color(Context context, int role) {
        switch (role) {
            case PAPER: return roleColor(context, "background");
            case INK: return roleColor(context, "text");
            case BLUE: return roleColor(context, "accent");
            case MUTED: return roleColor(context, "muted");
            case LINE: return roleColor(context, "function");
            case POS: return darkSurface(context) ? -7934036 : -15309516;
            case Color.WHITE: return roleColor(context, "key");
            default: return role;
        }
    }

    /**
     * Outside keyboard contexts only the listed role names are accepted; any other name throws.
     */
    private static int roleColor(Context context, String role) {
        if (keyboardContext(context)) return KeyboardTheme.get(context).color(role);
        boolean dark = PreferenceStore.night(context);
        switch (role) {
            case "background": return dark ? -15262942 : -1446414;
            case "key": return dark ? -14012100 : Color.WHITE;
            case "pressed": return dark ? -12497565 : -2629388;
            case "function": return dark ? -13353653 : -2300949;
            case "accent": case "focus": return dark ? -5719041 : -13214242;
            case "accentText": return dark ? -15261379 : Color.WHITE;
            case "text": return dark ? -1183241 : -14735049;
            case "muted": return dark ? -4405805 : -10655882;
            default: throw new IllegalArgumentException("Unknown UI role: " + role);
        }
    }

    static Drawable keyBackground(Context context, String role) {
        float radius = keyboardContext(context) ? KeyboardTheme.get(context).radius : 8f;
        // StateListDrawable uses the first state set that matches, so the order matters. Disabled
        // wins over pressed, pressed over selected, selected over focused. The empty set is added
        // last because it matches every state.
        StateListDrawable drawable = new StateListDrawable();
        drawable.addState(new int[]{-android.R.attr.state_enabled},
                fill(roleColor(context, "function"), radius, context));
        drawable.addState(new int[]{android.R.attr.state_pressed},
                fill(roleColor(context, "pressed"), radius, context));
        drawable.addState(new int[]{android.R.attr.state_selected},
                fill(roleColor(context, "accent"), radius, context));
        GradientDrawable focused = fill(roleColor(context, role), radius, context);
        // On an accent key the focus ring uses accentText, so it contrasts with the accent fill.
        focused.setStroke(dp(context, 2), roleColor(context,
                role.equals("accent") ? "accentText" : "focus"));
        drawable.addState(new int[]{android.R.attr.state_focused}, focused);
        drawable.addState(new int[0], fill(roleColor(context, role), radius, context));
        return drawable;
    }

    private static GradientDrawable fill(int color, float radius, Context context) {
        GradientDrawable shape = new GradientDrawable();
        shape.setColor(color);
        shape.setCornerRadius(dp(context, radius));
        return shape;
    }

    // Maps an already resolved colour back to the base constant it came from.
    private static int baseColor(int color) {
        int[] bases = {PAPER, INK, BLUE, MUTED, LINE,
                POS, Color.WHITE};
        int[] derived = {-15394007, -1446149, -11306770, -5655088,
                -13024422, -18019, -14077112};
        for (int index = 0; index < bases.length; index++) {
            // A colour that matches neither table is returned unchanged, so color() then passes it
            // through as a literal.
            if (color == bases[index] || color == derived[index]) return bases[index];
        }
        return color;
    }

    /**
     * Re-resolves background, text and hint colours for the whole subtree after a theme change.
     * base stays 0 when the background is neither kind of drawable or has no colour.
     */
    static void refresh(View view) {
        Context context = view.getContext();
        Drawable background = view.getBackground();
        int base = 0;
        if (background instanceof GradientDrawable) {
            GradientDrawable shape = (GradientDrawable) background;
            if (shape.getColor() != null) {
                base = baseColor(shape.getColor().getDefaultColor());
                shape.setColor(color(context, base));
            }
        } else if (background instanceof ColorDrawable) {
            ColorDrawable fill = (ColorDrawable) background;
            base = baseColor(fill.getColor());
            fill.setColor(color(context, base));
        }
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            int foreground = text.getCurrentTextColor();
            // White text on a BLUE background stays literal white, because resolving Color.WHITE
            // would give the key colour instead.
            text.setTextColor(foreground == Color.WHITE && base == BLUE
                    ? 0xffffffff : color(context, baseColor(foreground)));
            text.setHintTextColor(color(context, baseColor(
                    text.getCurrentHintTextColor())));
        }
        if (view instanceof EditText || view instanceof Spinner) {
            view.setBackgroundTintList(ColorStateList
                    .valueOf(color(context,
                            view instanceof Spinner ? MUTED : LINE)));
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int index = 0; index < group.getChildCount(); index++) {
                refresh(group.getChildAt(index));
            }
        }
        view.invalidate();
    }

    static int dp(Context c, float value) {
        // Rounds to the nearest pixel; for example, 7dp at density 2.75 is 19.25, which becomes
        // 19px.
        return Math.round(value * c.getResources().getDisplayMetrics().density);
    }

    static GradientDrawable background(int color, float radius, Context c) {
        GradientDrawable value = new GradientDrawable();
        value.setColor(color(c, color));
        value.setCornerRadius(dp(c, radius));
        return value;
    }

    static TextView text(Context c, String value, int size, int color) {
        TextView view = new TextView(c);
        // Text is translated only when the context is an Activity; other contexts show the string
        // as given.
        view.setText(c instanceof Activity ? AppText.get(c, value) : value);
        view.setTextSize(size);
        view.setTextColor(color(c, color));
        view.setGravity(Gravity.CENTER_VERTICAL);
        return view;
    }

    static TextView rawText(Context c, String value, int size, int color) {
        TextView view = new TextView(c);
        view.setText(value);
        view.setTextSize(size);
        view.setTextColor(color(c, color));
        view.setGravity(Gravity.CENTER_VERTICAL);
        return view;
    }

    static TextView button(Context c, String value, Runnable action) {
        TextView view = text(c, value, 14, INK);
        view.setGravity(Gravity.CENTER);
        // Color.WHITE resolves to the key colour, so buttons follow the theme.
        view.setBackground(background(Color.WHITE, 7, c));
        view.setContentDescription(c instanceof Activity ? AppText.get(c, value) : value);
        view.setOnClickListener(v -> action.run());
        view.setClickable(true);
        view.setFocusable(true);
        return view;
    }

    static LinearLayout column(Context c) {
        LinearLayout value = new LinearLayout(c);
        value.setOrientation(LinearLayout.VERTICAL);
        return value;
    }

    static LinearLayout row(Context c) {
        LinearLayout value = new LinearLayout(c);
        value.setOrientation(LinearLayout.HORIZONTAL);
        value.setGravity(Gravity.CENTER_VERTICAL);
        return value;
    }
}
