/*
 * Builds the launcher's whole screen in code: a bold heading, a scrolling body that the selected
 * tab's builder fills, and a bottom bar of five tab buttons. Each render call throws away the
 * previous view tree. It rebuilds everything from the tab and page fields and from the stored
 * preferences, so every button that changes state ends by calling render again. onResume sends the
 * user to the setup guide while it is still needed and renders only otherwise. The helpers text,
 * section and action append to the current body, so they can only be used during a render.
 */
package com.jalralia.inputmethod;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Insets;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.Gravity;
import android.view.WindowInsets;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.jalralia.inputmethod.core.KeyboardCapabilities;
import com.jalralia.inputmethod.core.Preferences;

import java.util.Arrays;
import java.util.List;

/** The launcher: home, keyboards, dictionaries, community and account tabs. */
public final class SettingsActivity extends Activity {
    /**
     * Tab titles. TABS and ICONS are parallel, so index i gives both the label and the icon name
     * of tab i. render's switch sends indexes 0 to 3 to their builders, and any other index falls
     * to account.
     */
    private static final int[] TABS = {R.string.tab_home, R.string.tab_keyboards,
            R.string.tab_dictionaries, R.string.tab_community, R.string.tab_account};
    private static final String[] ICONS = {"home", "skin", "books", "face", "person"};
    /** The keyboards, each standing for its dictionary profile in the user lexicon. */
    private static final String[] KEYBOARDS = KeyboardCapabilities.languages();
    /**
     * Rows per page of the user lexicon list on the dictionaries tab.
     */
    private static final int PAGE = 20;
    /**
     * Replaced on every render, so the helpers always append to the newest body.
     */
    private LinearLayout body;
    /**
     * Selected tab index, kept across renders and resumes of this instance.
     */
    private int tab;
    /**
     * Zero-based lexicon page. dictionaries clamps it before use, so it may be left past the end
     * after deletions.
     */
    private int page;

    /** The display name of a keyboard code; any other code comes back unchanged. */
    static String name(String code) {
        // For example, "en-US" gives the fixed label 英语, while a code not listed here, such as
        // "fr-FR", is shown as the code itself. A null code would throw, as any switch on a null
        // String does.
        return switch (code) {
            case "zh-CN" -> "简体中文（中国）";
            case "zh-HK" -> "繁体中文（香港）";
            case "zh-TW" -> "繁体中文（台湾）";
            case "en-US" -> "英语";
            case "ja-JP" -> "日语";
            default -> code;
        };
    }

    /**
     * Shows a short toast and passes the fixed message through AppText.get, like the other visible
     * texts.
     */
    static void showLockedLanguage(Context context) {
        Toast.makeText(context, AppText.get(context, "该语言尚未拥有，购买暂未开放"),
                Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);
        TestAccess.active(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The guide opens above this screen, so finishing it lands back here.
        if (SetupActivity.needed(this)) startActivity(new Intent(this, SetupActivity.class));
        else render();
    }

    /**
     * Rebuilds the screen from scratch in this order: heading, a scrolling body that takes all
     * remaining height (height 0, weight 1), the tab bar, and finally window insets applied as
     * padding on the root.
     */
    private void render() {
        LinearLayout root = Ui.column(this);
        root.setBackgroundColor(Ui.color(this, Ui.PAPER));
        TextView heading = Ui.text(this, getString(TABS[tab]), 26, Ui.INK);
        heading.setTypeface(null, Typeface.BOLD);
        heading.setPadding(Ui.dp(this, 20), Ui.dp(this, 16), Ui.dp(this, 20), Ui.dp(this, 8));
        root.addView(heading);
        ScrollView scroll = new ScrollView(this);
        // body must be assigned before the tab builder runs, because every helper adds to it.
        body = Ui.column(this);
        body.setPadding(Ui.dp(this, 20), 0, Ui.dp(this, 20), Ui.dp(this, 20));
        scroll.addView(body);
        root.addView(scroll, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));
        switch (tab) {
            case 0 -> home();
            case 1 -> keyboards();
            case 2 -> dictionaries();
            case 3 -> community();
            default -> account();
        }
        LinearLayout tabs = Ui.row(this);
        for (int i = 0; i < TABS.length; i++) {
            int index = i;
            LinearLayout item = Ui.column(this);
            item.setGravity(Gravity.CENTER);
            // The selected tab draws its icon and label in blue, and the rest are muted.
            int color = i == tab ? Ui.BLUE : Ui.MUTED;
            ImageView icon = new ImageView(this);
            icon.setImageDrawable(new LineIcon(this, ICONS[i], Ui.color(this, color)));
            item.addView(icon);
            TextView label = Ui.text(this, getString(TABS[i]), 12, color);
            label.setGravity(Gravity.CENTER);
            item.addView(label);
            // The accessibility description goes through AppText.get, while the visible label is
            // the raw resource string.
            item.setContentDescription(AppText.get(this, getString(TABS[i])));
            // index is a per-iteration copy, so each listener keeps its own tab number. A click
            // re-renders, which also recreates this bar with the new highlight.
            item.setOnClickListener(v -> {
                tab = index;
                render();
            });
            tabs.addView(item, new LinearLayout.LayoutParams(0, Ui.dp(this, 60), 1f));
        }
        root.addView(tabs);
        setContentView(root);
        // On API 30 and later the padding covers system bars, display cutouts and the soft
        // keyboard on all four sides. Older versions pad only top and bottom, by the system window
        // insets. The insets are returned unconsumed.
        root.setOnApplyWindowInsetsListener((view, insets) -> {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                Insets value = insets.getInsets(WindowInsets.Type.systemBars()
                        | WindowInsets.Type.displayCutout() | WindowInsets.Type.ime());
                root.setPadding(value.left, value.top, value.right, value.bottom);
            } else {
                root.setPadding(0, insets.getSystemWindowInsetTop(), 0,
                        insets.getSystemWindowInsetBottom());
            }
            return insets;
        });
        // Asks for a fresh insets pass, because the root was just set as the content view and has
        // not received any insets yet.
        root.requestApplyInsets();
    }

    /**
     * Appends a text view with 8dp vertical padding to the body and returns it so callers can
     * restyle it, as section does when it makes the text bold.
     */
    private TextView text(String value, int size, int color) {
        TextView view = Ui.text(this, value, size, color);
        view.setPadding(0, Ui.dp(this, 8), 0, Ui.dp(this, 8));
        body.addView(view);
        return view;
    }

    private void section(String title) {
        text(title, 18, Ui.INK).setTypeface(null, Typeface.BOLD);
    }

    /**
     * Adds a full-width 48dp button with an 8dp top margin; task runs on each click.
     */
    private void action(String label, Runnable task) {
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, Ui.dp(this, 48));
        p.topMargin = Ui.dp(this, 8);
        body.addView(Ui.button(this, label, task), p);
    }

    private void home() {
        BrandPanel.add(this, body, false);
        section("输入状态");
        text(SetupActivity.enabled(this) ? "已启用" : "尚未启用", 15, Ui.MUTED);
        text(SetupActivity.selected(this) ? "已选为当前键盘" : "尚未选为当前键盘", 15, Ui.MUTED);
        action("1. 在系统设置启用同位素",
                () -> startActivity(new Intent(Settings.ACTION_INPUT_METHOD_SETTINGS)));
        action("2. 切换为同位素", () -> ((InputMethodManager) getSystemService(
                INPUT_METHOD_SERVICE)).showInputMethodPicker());
        // The language section is skipped when load returns null.
        Preferences p = PreferenceStore.load(this);
        if (p != null) {
            section("切换语言");
            text(AppText.get(this, "主输入语言：") + AppText.get(this, name(p.primaryInput)),
                    15, Ui.INK);
            text(AppText.get(this, "译文语言：") + AppText.get(this, name(p.target())),
                    15, Ui.INK);
            text("在已解锁的两种语言间切换，即可互换输入和翻译角色。", 13, Ui.MUTED);
            // Saves the primary that p.primary builds from the current target, then re-renders so
            // both labels are read again from the store. p is only the snapshot loaded for this
            // render.
            action("互换", () -> {
                PreferenceStore.savePrimary(this, p.primary(p.target()));
                render();
            });
        }
        section("清除选词记忆");
        // Nothing is cleared until the dialog's positive button is pressed; the negative button
        // just closes the dialog.
        action("清除选词记忆", () -> new AlertDialog.Builder(this)
                .setTitle(AppText.get(this, "清除选词记忆"))
                .setMessage(AppText.get(this, "输入与候选记忆仅保存在本机；密码和禁止学习的输入框不记录。可在首页清除选词记忆，或长按候选置顶、忘记。"))
                .setNegativeButton(AppText.get(this, "取消"), null)
                .setPositiveButton(AppText.get(this, "清除"), (dialog, which) -> {
                    Dictionary.get(this).clearHistory(this);
                    Toast.makeText(this, AppText.get(this, "选词记忆已清除"),
                            Toast.LENGTH_SHORT).show();
                }).show());
    }

    /**
     * Shows a spinner for one stored appearance setting. values and labels are parallel: labels
     * are shown, values are stored.
     */
    private void appearance(String label, String key, String[] values, String[] labels,
                            String current) {
        Spinner spinner = Ui.choiceSpinner(this, label);
        // A current value not found in values gives indexOf -1, which is clamped to 0, so the
        // first choice is shown. For key height, an unexpected stored value displays 紧凑.
        Ui.setChoices(spinner, labels, Math.max(0, Arrays.asList(values).indexOf(current)), false);
        // Each choice stores values[index] under key. For example, picking 加高 for key_height
        // stores "tall".
        Ui.onChoice(spinner, index -> PreferenceStore.appearance(this, key, values[index]));
        body.addView(Ui.choiceRow(this, label, spinner));
    }

    private void keyboards() {
        body.addView(new LayoutShelf(this));
        body.addView(new KeyboardSkinList(this));
        appearance("键盘高度", "key_height", new String[]{"compact", "normal", "tall"},
                new String[]{"紧凑", "标准", "加高"}, PreferenceStore.height(this));
        appearance("按键与候选字号", "type_size", new String[]{"normal", "large"},
                new String[]{"标准", "大字"}, PreferenceStore.large(this) ? "large" : "normal");
        appearance("按键触感", "haptic", new String[]{"system", "off"},
                new String[]{"跟随系统", "关闭"}, PreferenceStore.haptic(this) ? "system" : "off");
        appearance("九键单手布局", "hand", new String[]{"full", "left", "right"},
                new String[]{"全宽", "左手", "右手"}, PreferenceStore.hand(this));
    }

    private Spinner profile(String label, int selection) {
        Spinner spinner = Ui.choiceSpinner(this, label);
        // names is parallel to KEYBOARDS, so a spinner position indexes KEYBOARDS directly when an
        // entry is saved.
        String[] names = new String[KEYBOARDS.length];
        for (int i = 0; i < names.length; i++) names[i] = name(KEYBOARDS[i]);
        Ui.setChoices(spinner, names, selection, false);
        body.addView(Ui.choiceRow(this, label, spinner));
        return spinner;
    }

    private void dictionaries() {
        section("用户词库");
        text("自行添加双语词条，译文上的黑色三角表示来自用户词库。仅保存在本机。", 13, Ui.MUTED);
        Spinner source = profile("输入语言", 0);
        Spinner target = profile("译文语言", 3);
        EditText term = new EditText(this);
        term.setHint(AppText.get(this, "输入词条"));
        body.addView(term);
        EditText translation = new EditText(this);
        translation.setHint(AppText.get(this, "输入译文"));
        body.addView(translation);
        // Saves the pair under the dictionary profiles mapped from the two chosen keyboards. On
        // success, render rebuilds the tab with new EditTexts, which leaves both fields empty.
        action("添加词条", () -> {
            try {
                UserLexicon.get(this).save(
                        TranslationStore.language(KEYBOARDS[source.getSelectedItemPosition()]),
                        TranslationStore.language(KEYBOARDS[target.getSelectedItemPosition()]),
                        term.getText().toString(), translation.getText().toString());
                render();
            } catch (IllegalArgumentException error) {
                Toast.makeText(this, AppText.get(this, error.getMessage()), Toast.LENGTH_LONG).show();
            }
        });
        UserLexicon lexicon = UserLexicon.get(this);
        int count = lexicon.count();
        // Clamps page to the last page that exists. With 45 entries the last page is (45 - 1) / 20
        // = 2. With none, (0 - 1) / 20 is 0 under Java's truncating division, so page becomes 0.
        page = Math.max(0, Math.min(page, (count - 1) / PAGE));
        text(AppText.get(this, "自有词条：") + count, 14, Ui.INK);
        if (count == 0) text("还没有添加词条", 13, Ui.MUTED);
        // Fetches at most PAGE rows starting at page * PAGE. Each row array holds the id at index
        // 0 and the shown pair at indexes 3 and 4.
        List<String[]> rows = lexicon.page(page * PAGE, PAGE);
        for (String[] row : rows) {
            LinearLayout line = Ui.row(this);
            line.addView(Ui.rawText(this, row[3] + " → " + row[4], 15, Ui.INK),
                    new LinearLayout.LayoutParams(0, Ui.dp(this, 48), 1f));
            TextView remove = Ui.button(this, "删除词条", () -> {
                // Deletes by the id parsed from row[0], then re-renders, which recounts the
                // entries and clamps the page again.
                lexicon.remove(Long.parseLong(row[0]));
                render();
            });
            line.addView(remove, new LinearLayout.LayoutParams(Ui.dp(this, 96), Ui.dp(this, 40)));
            body.addView(line);
        }
        if (page > 0) action("上一页", () -> { page--; render(); });
        // The next-page button appears only while later rows exist. With 45 entries, page 1 shows
        // it (40 < 45) and page 2 does not (60 < 45 is false).
        if ((page + 1) * PAGE < count) action("下一页", () -> { page++; render(); });
        section("Lite词库包");
        VocabularyPackages packages = Dictionary.get(this).packages();
        // Only the status string "disabled" reads as not enabled; every other status shows 已启用.
        text(packages.status("translation.lite").equals("disabled") ? "语言词库未启用" : "已启用",
                14, Ui.MUTED);
        text("Lite 词库全部免费开放。缺少的译词可在用户词库自行添加。", 13, Ui.MUTED);
    }

    private void community() {
        section("问题反馈");
        text("当前以问题反馈为主", 14, Ui.MUTED);
        action("打开反馈", () -> startActivity(new Intent(this, FeedbackActivity.class)));
    }

    private void account() {
        text("版本正在建设中，当前版本无需登录，免费使用！", 15, Ui.INK);
        // Passes render as the callback so the controls can redraw this screen.
        TestAccess.addControls(this, body, this::render);
    }
}
