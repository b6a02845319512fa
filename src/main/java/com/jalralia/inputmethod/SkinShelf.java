/*
 * Shows the built-in keyboard skins as a vertical list, each with a live keyboard preview, and
 * opens a detail view where the user picks an appearance mode and a sample layout before saving.
 * render rebuilds the whole view tree from the fields selectedSkin, detail, downloads and mode, so
 * every tab or button callback changes those fields and then calls render again. Each preview is a
 * Preview built on a PreviewContext, with preferences from previewPreferences, which falls back to
 * the unfinished setup draft when the saved preferences don't allow the shown input. Applying
 * writes skin_id and skin_mode to the "keyboard" shared preferences and runs the caller's changed
 * callback.
 */
package com.jalralia.inputmethod;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.ContextThemeWrapper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.jalralia.inputmethod.core.InputEngine;
import com.jalralia.inputmethod.core.KeyboardAccess;
import com.jalralia.inputmethod.core.KeyboardCapabilities;
import com.jalralia.inputmethod.core.LayoutChoice;
import com.jalralia.inputmethod.core.Preferences;
import com.jalralia.inputmethod.core.SkinCatalog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.IntConsumer;

final class SkinShelf extends LinearLayout {
    /**
     * Skin shown in the detail view; it starts as the stored theme and is replaced when a list
     * entry's button is tapped.
     */
    private String selectedSkin;
    /**
     * True shows the single-skin detail view, false shows the list.
     */
    private boolean detail;
    /**
     * One of "system", "normal" or "night" as offered by the appearance row; it is loaded from
     * skin_mode with "system" as default and saved only by the apply button.
     */
    private String mode;

    /**
     * While setup is started but not complete, returns setup_input if it is supported; otherwise
     * it returns the saved primaryInput. "en-US" is the fallback in both branches, so a draft
     * setup with an unsupported input gives "en-US" even when saved preferences exist.
     */
    static String previewPrimary(Context context) {
        SharedPreferences saved = context.getSharedPreferences("keyboard", Context.MODE_PRIVATE);
        if (saved.getBoolean("setup_started", false) && !saved.getBoolean("setup_complete", false)) {
            String language = saved.getString("setup_input", "");
            if (KeyboardCapabilities.supported(language)) return language;
        } else {
            Preferences value = PreferenceStore.load(context);
            if (value != null) return value.primaryInput;
        }
        return "en-US";
    }

    /**
     * Reuses the saved preferences, with input and layout swapped in, when they allow the input.
     * Otherwise it builds fresh ones, taking primary and secondary from the setup draft only while
     * setup is unfinished.
     */
    static Preferences previewPreferences(Context context, String input, int layout) {
        SharedPreferences saved = context.getSharedPreferences("keyboard", Context.MODE_PRIVATE);
        Preferences value = PreferenceStore.load(context);
        boolean draftSetup = saved.getBoolean("setup_started", false) && !saved.getBoolean("setup_complete", false);
        if (value != null && value.allows(input))
            return value.update(null, input, null, layout);
        String primary = draftSetup ? saved.getString("setup_native", "") : "";
        String secondary = draftSetup ? saved.getString("setup_translation", "") : "";
        // An unsupported draft native language is blanked rather than passed on.
        if (!KeyboardCapabilities.supported(primary)) primary = "";
        // When the pair is rejected, an "en-US" input gets "zh-CN" as secondary and any other
        // input gets "en-US".
        if (!KeyboardAccess.validPair(input, secondary))
            secondary = input.equals("en-US") ? "zh-CN" : "en-US";
        return Preferences.create(primary, input, secondary).update(null, null, null, layout);
    }

    private static TextView label(Context context, String value, int sp, int color) {
        return Ui.text(context, AppText.get(context, value), sp, color);
    }

    private static TextView button(Context context, String value, Runnable action) {
        return Ui.button(context, AppText.get(context, value), action);
    }

    /**
     * "night" always gives night, "system" follows the device's night bit, and "normal" or any
     * other value gives day.
     */
    private static boolean previewNight(Context context, String mode) {
        boolean system = (context.getResources().getConfiguration().uiMode & android.content.res.Configuration.UI_MODE_NIGHT_MASK)
                == android.content.res.Configuration.UI_MODE_NIGHT_YES;
        return mode.equals("night") || (mode.equals("system") && system);
    }

    /**
     * Carries the night flag and the skin id into the preview; the id passes through
     * SkinCatalog.known, and the base Material or Material Light theme is chosen by the night
     * flag.
     */
    static final class PreviewContext extends ContextThemeWrapper {
        final String theme;
        final boolean night;
        PreviewContext(Context base, boolean night) {
            this(base, night, PreferenceStore.theme(base));
        }
        PreviewContext(Context base, boolean night, String theme) {
            super(base, night ? android.R.style.Theme_Material : android.R.style.Theme_Material_Light);
            this.night = night;
            this.theme = SkinCatalog.known(theme);
        }
    }

    /**
     * Hosts one KeyboardView laid out at a nominal 400dp width and scaled down to fit, filled with
     * sample composing text and suggestions.
     */
    static final class Preview extends ViewGroup {
        final KeyboardView keyboard;
        private int previewWidth;

        Preview(Context context, int layout, String input, String method, String panel) {
            super(context);
            // The preview is a picture of a keyboard, so it and its keys are hidden from
            // accessibility services.
            setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
            Dictionary dictionary = Dictionary.get(context);
            // Every listener callback is empty, so nothing the keyboard reports has any effect.
            keyboard = new KeyboardView(context, new KeyboardView.Listener() {
                @Override public void key(String text) {}
                @Override public void choose(InputEngine.Entry entry) {}
                @Override public void candidatePage(int delta) {}
                @Override public void candidateAction(InputEngine.Entry entry, String action) {}
            }, dictionary);
            addView(keyboard);
            // Japanese input always uses the "japanese" method, whatever method was passed.
            keyboard.inputState(Collections.emptyList(), "", 0,
                    input.equals("ja-JP") ? "japanese" : method);
            Preferences preview = previewPreferences(context, input, layout);
            boolean english = preview.input.equals("en-US");
            boolean japanese = preview.input.equals("ja-JP");
            List<InputEngine.Entry> suggestions = new ArrayList<>();
            // Only the first dictionary match of each sample query is kept, so the suggestion list
            // holds between zero and two entries.
            for (String query : english ? new String[] {"hi", "taxi"}
                    : japanese ? new String[] {"橋", "箸"}
                    : new String[] {"你", "你好"}) {
                List<InputEngine.Entry> found = dictionary.preview(query, preview);
                if (!found.isEmpty()) suggestions.add(found.get(0));
            }
            keyboard.update(preview, false, false,
                    english ? "hi" : japanese ? "はし" : "ni", suggestions, "换行");
            // An empty panel leaves the keyboard on its default panel.
            if (panel.equals("numbers")) keyboard.numbers();
            else if (panel.equals("symbols")) keyboard.symbols();
        }

        /**
         * Builds a fixed sample entry; four known words get a gloss and every other word gets an
         * empty one.
         */
        private static InputEngine.Entry example(String word, String reading, String language) {
            InputEngine.Entry entry = new InputEngine.Entry("preview", word, reading, "", "", language);
            entry.displayGloss = word.equals("你") ? "you"
                    : word.equals("你好") ? "hello"
                    : word.equals("hello") ? "你好"
                    : word.equals("help") ? "帮助"
                    : "";
            return entry;
        }

        /**
         * The keyboard is always measured at exactly 400dp and then scaled, e.g. a 300dp parent
         * gives scale 0.75 and a height of the keyboard height times 0.75 rounded up, while a
         * wider parent keeps scale 1.
         */
        @Override protected void onMeasure(int widthSpec, int heightSpec) {
            int width = MeasureSpec.getSize(widthSpec);
            int nominal = Ui.dp(getContext(), 400);
            keyboard.measure(MeasureSpec.makeMeasureSpec(nominal, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
            previewWidth = Math.min(nominal, width);
            float scale = previewWidth / (float) nominal;
            // A top-left pivot makes the scaled keyboard shrink toward its own origin, so onLayout
            // only has to shift it sideways.
            keyboard.setPivotX(0);
            keyboard.setPivotY(0);
            keyboard.setScaleX(scale);
            keyboard.setScaleY(scale);
            setMeasuredDimension(width, (int) Math.ceil(keyboard.getMeasuredHeight() * scale));
        }

        @Override protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
            // Centers the scaled width; layout still uses the unscaled measured size because
            // scaling is applied only when drawing. With 500dp available and previewWidth 400dp,
            // start is 50dp.
            int start = (getWidth() - previewWidth) / 2;
            keyboard.layout(start, 0, start + keyboard.getMeasuredWidth(), keyboard.getMeasuredHeight());
        }

        // The preview is display-only, so every touch is swallowed.
        @Override public boolean dispatchTouchEvent(MotionEvent event) { return true; }
    }

    /**
     * The changed callback is not stored in a field; it is captured by the callbacks render
     * creates.
     */
    SkinShelf(Context context, Runnable changed) {
        super(context);
        setOrientation(VERTICAL);
        selectedSkin = PreferenceStore.theme(context);
        mode = context.getSharedPreferences("keyboard", Context.MODE_PRIVATE).getString("skin_mode", "system");
        render(changed);
    }

    /**
     * Selects only which notice text the list view shows.
     */
    private boolean downloads;

    /**
     * Clears all children first, so each call replaces the screen rather than adding to it.
     */
    private void render(Runnable changed) {
        removeAllViews();
        Context context = getContext();
        LinearLayout tabs = Ui.row(context);
        addView(tabs, new LayoutParams(LayoutParams.MATCH_PARENT, Ui.dp(context, 48)));
        tabs.addView(button(context, "皮肤", () -> { downloads = false; detail = false; render(changed); }),
                new LayoutParams(0, LayoutParams.MATCH_PARENT, 1));
        tabs.addView(button(context, "下载管理", () -> { downloads = true; detail = false; render(changed); }),
                new LayoutParams(0, LayoutParams.MATCH_PARENT, 1));
        // List view: one title, preview and button per catalog id, then an early return.
        if (!detail) {
            addView(label(context, downloads ? "内置资源已就绪，无下载任务。" : "内置皮肤可免费离线使用。", 13, Ui.MUTED));
            for (String id : SkinCatalog.ids()) {
                TextView name = label(context, SkinCatalog.title(id)
                        + (id.equals("isotope.basic") ? " · 免费" : " · 永久免费"), 17, Ui.INK);
                name.setPadding(0, Ui.dp(context, 14), 0, Ui.dp(context, 6));
                addView(name);
                // Every list preview uses layout 26, the previewPrimary input and the letter
                // panel, themed with its own skin id but sharing the current mode.
                addView(new Preview(new PreviewContext(context, previewNight(context, mode), id), 26, previewPrimary(context), "full", ""),
                        new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
                // The "current" label compares with the applied theme in PreferenceStore, not with
                // selectedSkin.
                addView(button(context, PreferenceStore.theme(context).equals(id) ? "当前皮肤 · 查看" : "查看皮肤", () -> {
                    selectedSkin = id;
                    detail = true;
                    render(changed);
                }), new LayoutParams(LayoutParams.MATCH_PARENT, Ui.dp(context, 52)));
            }
            return;
        }
        addView(label(context, SkinCatalog.title(selectedSkin), 20, Ui.INK));
        addView(label(context, selectedSkin.equals("isotope.basic") ? "免费" : "永久免费", 13, Ui.MUTED));
        addView(label(context, "先预览，再应用。仅改变键盘外观。", 13, Ui.MUTED));
        LinearLayout appearance = Ui.row(context);
        addView(appearance, new LayoutParams(LayoutParams.MATCH_PARENT, Ui.dp(context, 48)));
        String[] ids = {"system", "normal", "night"};
        String[] names = {"跟随系统", "正常", "夜间"};
        // Tapping a mode only changes the field and redraws; nothing is saved until apply.
        for (int i = 0; i < ids.length; i++) {
            String value = ids[i];
            TextView option = button(context, names[i], () -> { mode = value; render(changed); });
            option.setSelected(mode.equals(value));
            option.setTextColor(Ui.color(context, mode.equals(value) ? Ui.BLUE : Ui.MUTED));
            appearance.addView(option, new LayoutParams(0, LayoutParams.MATCH_PARENT, 1));
        }
        // Four parallel lists indexed by spinner position: label, layout method, region and panel.
        List<String> labels = new ArrayList<>(), layouts = new ArrayList<>(),
                regions = new ArrayList<>(), panels = new ArrayList<>();
        Preferences languages = PreferenceStore.load(context);
        // Without saved preferences, only the previewPrimary region is offered.
        for (String region : languages == null ? new String[] {previewPrimary(context)} : languages.languages()) {
            for (String layout : LayoutChoice.methods(region)) {
                labels.add(SettingsActivity.name(region) + " · " + LayoutChoice.label(region, layout));
                layouts.add(layout);
                regions.add(region);
                panels.add("");
            }
        }
        // Two extra entries preview the numbers and symbols panels on the full layout of the
        // primary input.
        for (String panel : new String[] {"numbers", "symbols"}) {
            labels.add(AppText.get(context, panel.equals("numbers") ? "数字" : "符号"));
            layouts.add("full");
            regions.add(previewPrimary(context));
            panels.add(panel);
        }
        String[] values = labels.toArray(new String[0]);
        String[] methods = layouts.toArray(new String[0]);
        String[] examples = regions.toArray(new String[0]);
        String[] displayLabels = values.clone();
        // Each label is passed through AppText for what the spinner displays.
        for (int i = 0; i < displayLabels.length; i++) displayLabels[i] = AppText.get(context, displayLabels[i]);
        Spinner picker = new Spinner(context);
        picker.setContentDescription(AppText.get(context, "皮肤预览布局"));
        picker.setAdapter(new ArrayAdapter<>(context,
                android.R.layout.simple_spinner_dropdown_item, displayLabels));
        addView(picker, new LayoutParams(LayoutParams.MATCH_PARENT, Ui.dp(context, 48)));
        List<String> panelIds = panels;
        LinearLayout preview = Ui.column(context);
        addView(preview, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        // Replaces the preview with one built from the parallel arrays at the given index, with
        // LayoutChoice.layout turning the method name into the layout number Preview expects.
        IntConsumer show = index -> {
            preview.removeAllViews();
            preview.addView(new Preview(new PreviewContext(context, previewNight(context, mode), selectedSkin),
                    LayoutChoice.layout(methods[index]), examples[index], methods[index], panelIds.get(index)),
                    new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        };
        picker.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                show.accept(position);
            }
            public void onNothingSelected(AdapterView<?> parent) {}
        });
        // Shows the first entry right away so the detail view has a preview before any selection
        // event.
        show.accept(0);
        // Saves both skin and mode together, then lets the owner react to the change.
        addView(button(context, "应用皮肤", () -> {
            context.getSharedPreferences("keyboard", Context.MODE_PRIVATE).edit()
                    .putString("skin_id", selectedSkin).putString("skin_mode", mode).apply();
            changed.run();
        }), new LayoutParams(LayoutParams.MATCH_PARENT, Ui.dp(context, 52)));
        // Going back keeps the chosen mode and selectedSkin for the next detail visit.
        addView(button(context, "返回皮肤列表", () -> { detail = false; render(changed); }),
                new LayoutParams(LayoutParams.MATCH_PARENT, Ui.dp(context, 48)));
    }
}
