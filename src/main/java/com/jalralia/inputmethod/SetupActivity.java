/*
 * Runs a five-step first-run guide (steps 0 to 4) that keeps its progress and choices in the
 * "keyboard" SharedPreferences under setup_* keys, so reopening it resumes at the saved step.
 * onCreate reconciles that draft with any saved Preferences. onResume and focus changes call
 * render, which rebuilds the whole view tree for the current step. Pickers write straight into the
 * draft, and refreshNext gates the next button through SetupFlow.canAdvance. Leaving step 2 saves
 * the language pair and layout through PreferenceStore.saveSetup and sets pairConfirmed, which
 * makes step 2 the lowest step back navigation can reach; completeSetup marks the run complete and
 * finishes.
 */
package com.jalralia.inputmethod;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Insets;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.WindowInsets;
import android.view.inputmethod.InputMethodInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.jalralia.inputmethod.core.KeyboardCapabilities;
import com.jalralia.inputmethod.core.LayoutChoice;
import com.jalralia.inputmethod.core.OnboardingSelection;
import com.jalralia.inputmethod.core.Preferences;
import com.jalralia.inputmethod.core.SetupFlow;

import java.util.Arrays;

/** Focused first-run guide that preserves only configuration already completed. */
public final class SetupActivity extends Activity {
    /**
     * Draft store for setup_step, setup_native, setup_input, setup_translation, setup_method and
     * the setup_started and setup_complete flags; every write uses commit, so the value is on disk
     * before the next read or render.
     */
    private SharedPreferences draft;
    /**
     * Scrolling column that text, action and picker append to; render replaces it on each redraw.
     */
    private LinearLayout body;
    /**
     * Next button of the latest render; render sets it to null at the start so refreshNext skips
     * it until the new button exists.
     */
    private TextView next;
    /**
     * Same-language warning, assigned only on step 1 and null on every other step.
     */
    private TextView languageValidation;
    /**
     * Current step from 0 to 4, also used as the index into render's titles array.
     */
    private int step;
    /**
     * True while render builds views; the spinner listener ignores selections while it is set.
     */
    private boolean binding;
    /**
     * True once a language pair is stored, either from an earlier run or after leaving step 2.
     */
    private boolean pairConfirmed;

    /** Whether the setup guide still has to run. */
    static boolean needed(Context context) {
        // The guide is needed when no Preferences are saved, or when a run was started and never
        // completed.
        SharedPreferences draft = context.getSharedPreferences("keyboard", MODE_PRIVATE);
        return PreferenceStore.load(context) == null
                || (draft.getBoolean("setup_started", false)
                && !draft.getBoolean("setup_complete", false));
    }

    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);
        draft = getSharedPreferences("keyboard", MODE_PRIVATE);
        Preferences existing = PreferenceStore.load(this);
        // A non-null result means a language pair was already saved, so the language step is
        // treated as done.
        pairConfirmed = existing != null;
        // Clamps the stored step to 0..4, e.g. a stored 7 becomes 4 and -1 becomes 0.
        step = Math.max(0, Math.min(4, draft.getInt("setup_step", 0)));
        SharedPreferences.Editor edit = draft.edit()
                .putBoolean("setup_started", true);
        if (pairConfirmed) {
            // A draft method chosen for another input language no longer fits, so it is dropped
            // and step 2 falls back to that language's first method.
            if (!existing.primaryInput.equals(inputCode()))
                edit.remove("setup_method");
            edit.putString("setup_native", existing.nativeLanguage)
                    .putString("setup_input", existing.primaryInput)
                    .putString("setup_translation", existing.target());
            // Copies the saved pair into the draft so pickers and canAdvance see it, and skips
            // straight to the layout step.
            step = Math.max(2, step);
        } else if (draft.getBoolean("setup_complete", false)
                || (draft.getBoolean("configured", false) && step > 1)) {
            // With no saved Preferences but an earlier completion, or configured set past step 1,
            // the run restarts at the language step, keeps only the native language from the
            // "native" key and clears the pair and method.
            edit.putBoolean("setup_complete", false)
                    .putString("setup_native", draft.getString("native", ""))
                    .remove("setup_input").remove("setup_translation")
                    .remove("setup_method");
            step = 1;
        } else if (step > 1 && !OnboardingSelection.canContinue(
                nativeCode(), inputCode(), translationCode())) {
            // A draft past step 1 whose languages no longer pass canContinue is sent back to pick
            // them again.
            step = 1;
        }
        // Commits setup_started and the adjusted step together before anything is drawn.
        edit.putInt("setup_step", step).commit();
    }

    @Override
    public void onResume() {
        super.onResume();
        render();
    }

    @Override
    public void onWindowFocusChanged(boolean focused) {
        super.onWindowFocusChanged(focused);
        // The system input-method picker is a dialog, so returning from it does not resume this
        // activity. Regaining focus is the cue to recheck enabled and selected; the step that
        // shows both states is drawn again.
        if (focused && step == 3) render();
        else if (focused) refreshNext();
    }

    private String nativeCode() {
        return draft.getString("setup_native", "");
    }

    private String inputCode() {
        return draft.getString("setup_input", "");
    }

    private String translationCode() {
        return draft.getString("setup_translation", "");
    }

    static boolean enabled(Context context) {
        // True when any enabled input method belongs to this app's package.
        InputMethodManager manager =
                (InputMethodManager) context.getSystemService(INPUT_METHOD_SERVICE);
        for (InputMethodInfo info : manager.getEnabledInputMethodList())
            if (info.getPackageName().equals(context.getPackageName())) return true;
        return false;
    }

    static boolean selected(Context context) {
        String value = Settings.Secure.getString(context.getContentResolver(),
                Settings.Secure.DEFAULT_INPUT_METHOD);
        // The default input method is stored as "package/class", so the trailing slash keeps a
        // package like com.jalralia.inputmethodx from matching com.jalralia.inputmethod.
        return value != null && value.startsWith(context.getPackageName() + "/");
    }

    private void text(String value, int size) {
        // Adds a muted paragraph with 8dp padding above and below to the current body.
        TextView view = Ui.text(this, value, size, Ui.MUTED);
        view.setPadding(0, Ui.dp(this, 8), 0, Ui.dp(this, 8));
        body.addView(view);
    }

    private TextView action(String label, Runnable task) {
        // Adds a full-width 52dp button 12dp below the previous view and returns it.
        TextView view = Ui.button(this, label, task);
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, Ui.dp(this, 52));
        p.topMargin = Ui.dp(this, 12);
        body.addView(view, p);
        return view;
    }

    private void move(int next) {
        step = next;
        // Persisting before redrawing lets a restart resume on the new step.
        draft.edit().putInt("setup_step", step).commit();
        render();
    }

    private void privacyNotice(LinearLayout root) {
        TextView notice = Ui.text(this,
                "请阅读《隐私政策》，了解个人信息处理规则。", 14, Ui.INK);
        notice.setPadding(0, Ui.dp(this, 8), 0, Ui.dp(this, 12));
        notice.setLineSpacing(Ui.dp(this, 3), 1f);
        notice.setMinHeight(Ui.dp(this, 48));
        SpannableString link = new SpannableString(notice.getText());
        String label = AppText.get(this, "隐私政策");
        // Finds the localized label inside the notice text; if it is not found, no span is set and
        // the notice stays plain text.
        int start = link.toString().indexOf(label);
        if (start >= 0) {
            link.setSpan(new ClickableSpan() {
                @Override
                public void onClick(View ignored) {
                    openPrivacyPolicy();
                }
            }, start, start + label.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        notice.setText(link);
        notice.setLinkTextColor(Ui.color(this, Ui.BLUE));
        // Without LinkMovementMethod the ClickableSpan would draw but never receive taps.
        notice.setMovementMethod(LinkMovementMethod.getInstance());
        root.addView(notice, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
    }

    private void openPrivacyPolicy() {
        // Opens the policy in a browsable activity; when none can handle it, a toast is shown
        // instead of the exception escaping.
        try {
            startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://privacy.example/legal/privacy.html"))
                    .addCategory(Intent.CATEGORY_BROWSABLE));
        } catch (ActivityNotFoundException e) {
            Toast.makeText(this,
                    AppText.get(this, "没有可用的浏览器"),
                    Toast.LENGTH_LONG).show();
        }
    }

    private void refreshNext() {
        if (next != null)
            next.setEnabled(SetupFlow.canAdvance(step, nativeCode(), inputCode(),
                    translationCode(), enabled(this), selected(this)));
        // A disabled next button is drawn at 40% alpha.
        if (next != null) next.setAlpha(next.isEnabled() ? 1f : 0.4f);
        if (languageValidation != null)
            languageValidation.setVisibility(!inputCode().isEmpty()
                    && inputCode().equals(translationCode())
                    ? View.VISIBLE : View.GONE);
    }

    private void picker(String label, String[] codes, String[] names,
                        String key, String fallback, Runnable changed) {
        text(label, 14);
        Spinner spinner = new Spinner(this);
        // codes and names are parallel arrays; labels is a localized copy, so the caller's names
        // array is left unchanged.
        String[] labels = names.clone();
        for (int i = 0; i < labels.length; i++)
            labels[i] = AppText.get(this, labels[i]);
        spinner.setAdapter(new ArrayAdapter<>(this,
                android.R.layout.simple_spinner_dropdown_item, labels));
        spinner.setContentDescription(AppText.get(this, label));
        // Selects the stored code's position, or index 0 when the code is not in the list, since
        // indexOf returns -1.
        spinner.setSelection(Math.max(0, Arrays.asList(codes)
                .indexOf(draft.getString(key, fallback))));
        body.addView(spinner, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, Ui.dp(this, 52)));
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view,
                                       int index, long id) {
                if (binding) return;
                String old = draft.getString(key, fallback);
                // Writes the choice before refreshing, because refreshNext reads the languages
                // back from the draft.
                draft.edit().putString(key, codes[index]).commit();
                refreshNext();
                // changed runs only when the code really changed, so a re-render that reports the
                // same selection does not trigger another render.
                if (!old.equals(codes[index]) && changed != null) changed.run();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    private void render() {
        // Resets per-render references so nothing from the previous view tree is touched.
        binding = true;
        next = null;
        languageValidation = null;
        LinearLayout root = Ui.column(this);
        root.setBackgroundColor(Ui.color(this, Ui.PAPER));
        root.setPadding(Ui.dp(this, 24), 0, Ui.dp(this, 24), 0);
        // Shows a one-based position, e.g. step 2 reads 3 / 5.
        TextView mark = Ui.text(this, "ISOTOPE  /  " + (step + 1) + " / 5",
                13, Ui.BLUE);
        mark.setPadding(0, Ui.dp(this, 20), 0, Ui.dp(this, 20));
        root.addView(mark);
        String[] titles = {"欢迎使用同位素", "选择你的语言",
                "选择键盘布局", "启用系统键盘", "试试你的键盘"};
        TextView heading = Ui.text(this, titles[step], 30, Ui.INK);
        heading.setTypeface(null, Typeface.BOLD);
        root.addView(heading);
        ScrollView scroll = new ScrollView(this);
        body = Ui.column(this);
        body.setPadding(0, Ui.dp(this, 16), 0, Ui.dp(this, 20));
        scroll.addView(body);
        root.addView(scroll, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));
        if (step == 0) {
            BrandPanel.add(this, body, true);
            text("App界面跟随系统。键盘提示跟随母语。请分别选择输入语言和翻译语言。", 14);
        }
        if (step == 1) {
            text("首次选择的两种语言永久解锁键盘和双向离线翻译。", 15);
            // The empty code comes first and stands for no choice; its label is replaced for each
            // picker.
            String[] codes = {"", "zh-CN", "zh-HK", "zh-TW", "en-US", "ja-JP"};
            String[] names = Arrays.stream(codes)
                    .map(SettingsActivity::name).toArray(String[]::new);
            names[0] = "请选择";
            String[] nativeNames = names.clone();
            nativeNames[0] = "未选择（英文提示）";
            picker("母语（选填）", codes, nativeNames, "setup_native", "", null);
            picker("输入语言", codes, names, "setup_input", "",
                    () -> draft.edit().remove("setup_method").commit());
            picker("翻译语言", codes, names, "setup_translation", "", null);
            languageValidation = Ui.text(this,
                    "主输入语言和翻译语言不能相同", 13, Ui.MUTED);
            body.addView(languageValidation);
        }
        if (step == 2) {
            String code = inputCode();
            // Layout methods depend on the input code, and the first one is the default when the
            // draft holds none.
            String[] methods = LayoutChoice.methods(code);
            String[] labels = new String[methods.length];
            for (int i = 0; i < labels.length; i++)
                labels[i] = LayoutChoice.label(code, methods[i]);
            text("预览使用实际键盘布局，稍后可以更换。", 15);
            picker("键盘布局", methods, labels, "setup_method",
                    methods[0], this::render);
            // Resolves the stored choice to a method KeyboardCapabilities accepts for this code
            // and writes it back, so the next handler saves the same value.
            String method = KeyboardCapabilities.method(code,
                    draft.getString("setup_method", methods[0]));
            draft.edit().putString("setup_method", method).commit();
            body.addView(new SkinShelf.Preview(new SkinShelf.PreviewContext(this,
                    PreferenceStore.night(this)), LayoutChoice.layout(method),
                    code, method, ""),
                    new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.MATCH_PARENT,
                            LinearLayout.LayoutParams.WRAP_CONTENT));
        }
        if (step == 3) {
            text("启用后再切换为当前键盘。返回这里会自动更新状态。", 15);
            // Both status lines are read only at render time, which is why regaining focus redraws
            // this step.
            text(enabled(this) ? "已启用" : "尚未启用", 16);
            text(selected(this) ? "已选为当前键盘" : "尚未选为当前键盘", 16);
            action("1. 在系统设置启用同位素", () -> startActivity(new Intent(
                    Settings.ACTION_INPUT_METHOD_SETTINGS)));
            action("2. 切换为同位素", () -> ((InputMethodManager) getSystemService(
                    INPUT_METHOD_SERVICE)).showInputMethodPicker());
        }
        if (step == 4) {
            text("点击输入框试用，输入时即可查看对应译词。", 15);
            EditText input = new EditText(this);
            input.setHint(AppText.get(this, "点这里，试试 nihao / coffee"));
            input.setContentDescription(AppText.get(this, "输入练习"));
            input.setMinLines(3);
            body.addView(input, new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT));
        }
        // Skip completes setup without going through the next-button gate.
        if (step == 4) action("跳过", this::completeSetup);
        if (step == 0) privacyNotice(root);
        // On step 0 both buttons take the row's full height instead of the fixed 52dp.
        int buttonHeight = step == 0 ? LinearLayout.LayoutParams.MATCH_PARENT : Ui.dp(this, 52);
        LinearLayout controls = Ui.row(this);
        TextView back = Ui.button(this, "返回", this::onBackPressed);
        back.setMinHeight(Ui.dp(this, 52));
        controls.addView(back, new LinearLayout.LayoutParams(
                0, buttonHeight, 1f));
        // With a confirmed pair, step 2 is the floor and back would leave the guide, so the button
        // is hidden there.
        if (pairConfirmed && step == 2) back.setVisibility(View.GONE);
        next = Ui.button(this, step == 0 ? "同意并继续" : step == 4 ? "完成设置" : "继续",
                () -> {
            // Rechecks at click time because the system state or draft may have changed since the
            // last refresh.
            if (!SetupFlow.canAdvance(step, nativeCode(), inputCode(),
                    translationCode(), enabled(this), selected(this))) return;
            if (step == 2) {
                String code = inputCode();
                String method = draft.getString("setup_method", LayoutChoice.methods(code)[0]);
                // Saves the native language only when KeyboardCapabilities supports it, otherwise
                // an empty string, together with the layout for the chosen method.
                PreferenceStore.saveSetup(this, Preferences.create(
                        KeyboardCapabilities.supported(nativeCode()) ? nativeCode() : "", code, translationCode())
                        .update(null, null, null, LayoutChoice.layout(method)), method);
                // From here on, back navigation stops at step 2.
                pairConfirmed = true;
            }
            if (step == 4) completeSetup();
            else move(step + 1);
        });
        next.setMinHeight(Ui.dp(this, 52));
        if (step == 0) {
            next.setPadding(Ui.dp(this, 12), Ui.dp(this, 8),
                    Ui.dp(this, 12), Ui.dp(this, 8));
        }
        LinearLayout.LayoutParams np = new LinearLayout.LayoutParams(0, buttonHeight, 2f);
        np.leftMargin = Ui.dp(this, 12);
        controls.addView(next, np);
        root.addView(controls);
        setContentView(root);
        refreshNext();
        // Cleared only after refreshNext so the new views are fully built before listeners act.
        binding = false;
        root.setOnApplyWindowInsetsListener((view, insets) -> {
            // On API 30 and later the padding also covers the cutout and the on-screen keyboard,
            // e.g. a bottom inset of 800px gives 800px plus 12dp, keeping the buttons visible
            // above the keyboard on step 4.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                Insets value = insets.getInsets(
                        WindowInsets.Type.systemBars()
                                | WindowInsets.Type.displayCutout()
                                | WindowInsets.Type.ime());
                root.setPadding(Ui.dp(this, 24) + value.left, value.top,
                        Ui.dp(this, 24) + value.right,
                        value.bottom + Ui.dp(this, 12));
            } else {
                // Older releases pad only by the system window's top and bottom insets.
                root.setPadding(Ui.dp(this, 24),
                        insets.getSystemWindowInsetTop(),
                        Ui.dp(this, 24),
                        insets.getSystemWindowInsetBottom());
            }
            return insets;
        });
        root.requestApplyInsets();
    }

    private void completeSetup() {
        // Setting setup_complete makes needed return false once Preferences are saved.
        draft.edit().putBoolean("setup_complete", true)
                .putInt("setup_step", 4).commit();
        ((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE))
                .hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), 0);
        // Hides the keyboard opened by the practice field before the activity closes.
        finish();
    }

    @Override
    public void onBackPressed() {
        // Steps back while above the floor (2 with a confirmed pair, else 0); at the floor,
        // finishAffinity closes the whole task, e.g. step 2 with a confirmed pair leaves the app.
        if (step > (pairConfirmed ? 2 : 0)) move(step - 1);
        else finishAffinity();
    }
}
