/*
 * Drives IsotopeIme against a real EditText the way the system binds it, then checks the field's
 * text and the keyboard's views. bind saves a pair only if none is stored yet, builds a new
 * service through Setup.bind, and puts the field and keyboard on screen so that isShown and clicks
 * work. type sends key codes through ime.key and then pumps the main looper for a while, because
 * candidates arrive asynchronously. Views are found by text, tag or content description through
 * SettingsActivityTest.views.
 */
package com.jalralia.inputmethod;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.os.Looper;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowInstrumentation;

/** IsotopeIme typing into a text field, as the system binds it. */
@RunWith(RobolectricTestRunner.class)
public class ImeTest {
    private Activity activity;
    private EditText field;
    private IsotopeIme ime;
    private View keyboard;

    @Before
    public void start() throws ReflectiveOperationException {
        Setup.freshProcess();
        // A phone's window is in touch mode while it is used with fingers.
        ShadowInstrumentation.getInstrumentation().setInTouchMode(true);
        // Touch mode is set before the activity exists, and
        // splitKeyboardListsFewCandidatesInTouchMode asserts that its keyboard sees it.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        field = new EditText(activity);
    }

    /** Saves the pair once, binds the keyboard and shows it under the field, as the host does. */
    private void bind(String input, String translation) throws ReflectiveOperationException {
        Context app = RuntimeEnvironment.getApplication();
        // Only the first save in a test counts. A second bind, or a test that stores its own pair
        // first (as the Cangjie test does with a native language), keeps the stored pair and
        // ignores these arguments.
        if (PreferenceStore.load(app) == null) Setup.pair(app, input, translation);
        // Each call builds a new service and input view and replaces ime and keyboard.
        Setup.Bound bound = Setup.bind(field);
        ime = bound.ime();
        keyboard = bound.keyboard();
        LinearLayout screen = new LinearLayout(activity);
        screen.setOrientation(LinearLayout.VERTICAL);
        screen.addView(field);
        screen.addView(keyboard);
        // Attaching both views to the activity makes them shown. Without this, label() filters out
        // every view and fails.
        activity.setContentView(screen);
    }

    private void type(String... keys) throws InterruptedException {
        // Keys are code strings: single letters, "JA:" plus a kana, or command names such as
        // "ENTER" and "BACKSPACE".
        for (String key : keys) ime.key(key);
        // Candidates are computed on the dictionary's worker and delivered on the main looper.
        for (int i = 0; i < 40; i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void kanaFlickKeysConvertToKanji() throws Exception {
        bind("ja-JP", "zh-CN");
        // The reading はし goes through convert twice before ENTER commits; the field then holds
        // only 箸, with no reading left in it.
        type("JA:は", "JA:し", "JA_CONVERT");
        type("JA_CONVERT", "ENTER");
        assertEquals("箸", field.getText().toString());
    }

    @Test
    public void katakanaKeyCommitsTheReadingInKatakana() throws Exception {
        bind("ja-JP", "zh-CN");
        // The katakana key commits at once, with no ENTER, and the field holds ハシ.
        type("JA:は", "JA:し", "JA_KATAKANA");
        assertEquals("ハシ", field.getText().toString());
    }

    @Test
    public void aFullRomajiDraftCommitsItsReadingAndTypingGoesOnAfterIt() throws Exception {
        bind("ja-JP", "zh-CN");
        // Sixty x's after the caret show that the commit goes in at the caret and does not replace
        // or trail the existing text.
        String following = "x".repeat(60);
        field.setText(following);
        field.setSelection(0);
        // nCopies and split give 80 single-letter keys, k, a, k, a and so on; each k-a pair
        // becomes か.
        type(String.join(",", java.util.Collections.nCopies(40, "k,a")).split(","));
        // The 81st letter passes the 80-letter cap: the draft is committed as か x 40.
        type("a");
        // The 81st letter a starts a new draft shown as あ after the 40 committed か, and everything
        // stays in front of the untouched x's.
        assertEquals("か".repeat(40) + "あ" + following, field.getText().toString());
    }

    @Test
    public void anotherTranslationLabelOpensItsOwnDetailAndBackRestoresTheGrid() throws Exception {
        bind("zh-CN", "en-US");
        type("n", "i", "h", "a", "o");
        // The expand control is matched by its content description, because it has no visible text
        // to match.
        View expand = SettingsActivityTest.views(keyboard, View.class).stream()
                .filter(view -> "Expand candidates".contentEquals(String.valueOf(view.getContentDescription())))
                .findFirst().orElseThrow();
        expand.performClick();
        // Expanded labels read "word part-of-speech.". Opening "hello int." shows its detail, and
        // "you pron." inside that detail opens its own, titled "Translation: you".
        label("hello int.").performClick();
        label("you pron.").performClick();
        assertTrue(label("Translation: you").isShown());
        label("Back to candidates").performClick();
        // Going back restores the expanded grid, as shown by the toggle's description now reading
        // "Collapse candidates".
        assertEquals("Collapse candidates", expand.getContentDescription().toString());
    }

    /**
     * Only shown views with exactly this text match, so copies in hidden panels are skipped.
     */
    private TextView label(String text) {
        return SettingsActivityTest.views(keyboard, TextView.class).stream()
                .filter(view -> view.isShown() && text.equals(view.getText().toString())).findFirst().orElseThrow();
    }

    @Test
    @Config(qualifiers = "w800dp-h600dp")
    public void splitKeyboardListsFewCandidatesInTouchMode() throws Exception {
        bind("zh-CN", "en-US");
        assertTrue(keyboard.isInTouchMode());
        type("k", "a", "f", "e", "i");
        // The first GridView in tree order is taken as the candidate grid, and all its TextViews
        // are collected.
        GridView grid = SettingsActivityTest.views(keyboard, GridView.class).get(0);
        List<String> shown = new ArrayList<>();
        for (TextView text : SettingsActivityTest.views(grid, TextView.class))
            shown.add(text.getText().toString());
        assertTrue(shown.toString(), shown.contains("咖啡"));
    }

    @Test
    public void skinnedCandidateStaysReadable() throws Exception {
        PreferenceStore.appearance(RuntimeEnvironment.getApplication(), "skin_id", "isotope.stellar");
        bind("zh-CN", "en-US");
        type("k", "a", "f", "e", "i");
        TextView word = SettingsActivityTest.views(keyboard, TextView.class).stream()
                .filter(view -> view.getText().toString().equals("咖啡")).findFirst().orElseThrow();
        // Relies on the candidate background being a GradientDrawable. Its fill colour must differ
        // from the text colour under the stellar skin.
        int background = ((GradientDrawable) word.getBackground()).getColor().getDefaultColor();
        assertNotEquals(background, word.getCurrentTextColor());
    }

    @Test
    public void enterKeyFollowsTheField() throws Exception {
        // A plain single-line field gets a "Done" action label.
        field.setInputType(InputType.TYPE_CLASS_TEXT);
        bind("zh-CN", "en-US");
        assertEquals("Done", key("ENTER").getText().toString());
        // The keyboard speaks the guide's native language, English when none was chosen. A
        // multi-line field asks for no action, so ENTER sends a new line.
        field = new EditText(activity);
        field.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        bind("zh-CN", "en-US");
        assertEquals("Enter", key("ENTER").getText().toString());
    }

    /**
     * Keys are matched by their view tag, which holds the key code, for example "ENTER" or
     * "REGIONAL:s".
     */
    private TextView key(String code) {
        return SettingsActivityTest.views(keyboard, TextView.class).stream()
                .filter(view -> code.equals(view.getTag())).findFirst().orElseThrow();
    }

    @Test
    public void backspaceDeletesAWholeEmoji() throws Exception {
        bind("zh-CN", "en-US");
        // A joined family sequence, a two-symbol flag and a thumb with a skin tone each span
        // several code points. One backspace must remove all of it and leave "a".
        for (String emoji : new String[]{"👨\u200D👩\u200D👧", "🇯🇵", "👍🏽"}) {
            field.setText("a" + emoji);
            field.setSelection(field.length());
            type("BACKSPACE");
            assertEquals(emoji, "a", field.getText().toString());
        }
    }

    @Test
    public void cangjieRootsKeepTheirFaceUnderATraditionalInterface() throws Exception {
        // Saved before bind with zh-HK as the native language, so bind keeps this pair and the
        // labels follow Traditional Chinese.
        Setup.pair(RuntimeEnvironment.getApplication(), "zh-HK", "zh-HK", "en-US");
        bind("zh-HK", "en-US");
        type("SWITCH_METHOD:cangjie");
        assertEquals("刪除", key("BACKSPACE").getContentDescription().toString());
        // Under Cangjie the s key shows its root 尸 rather than the letter.
        assertEquals("尸", key("REGIONAL:s").getText().toString());
    }
}
