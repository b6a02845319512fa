/*
 * Launches SettingsActivity under a Simplified Chinese locale and finds controls by their visible
 * Chinese text or content description. Without a saved pair the launcher forwards to
 * SetupActivity; with one, the tabs appear. Other tests cover swapping roles, adding a user entry
 * that Dictionary then returns, repainting for night mode, and a locked language in the layout
 * spinner. views and labelled are shared with ImeTest and TypingTest.
 */
package com.jalralia.inputmethod;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.jalralia.inputmethod.core.InputEngine.Entry;

import java.util.ArrayList;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/**
 * The zh-rCN qualifier makes the activity's labels Chinese, which every labelled() lookup here
 * matches against.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "zh-rCN")
public class SettingsActivityTest {
    private Context context;

    @Before
    public void start() throws ReflectiveOperationException {
        Setup.freshProcess();
        context = RuntimeEnvironment.getApplication();
    }

    /**
     * Depth-first with the root before its children, so lists come back in tree order. Callers
     * rely on that order, for example taking EditText 0 as the word and 1 as its translation.
     */
    static <T extends View> List<T> views(View root, Class<T> type) {
        List<T> found = new ArrayList<>();
        if (type.isInstance(root)) found.add(type.cast(root));
        if (root instanceof ViewGroup group)
            for (int i = 0; i < group.getChildCount(); i++) found.addAll(views(group.getChildAt(i), type));
        return found;
    }

    /**
     * Returns the first view in tree order whose text or content description equals the label.
     * String.valueOf turns a missing description into "null", so views without one are compared
     * without throwing.
     */
    static View labelled(SettingsActivity activity, String text) {
        View root = activity.getWindow().getDecorView();
        for (View view : views(root, View.class)) {
            if (view instanceof TextView t && t.getText().toString().equals(text)) return view;
            if (text.contentEquals(String.valueOf(view.getContentDescription()))) return view;
        }
        throw new AssertionError("no view labelled " + text);
    }

    private SettingsActivity launch() {
        return Robolectric.buildActivity(SettingsActivity.class).setup().get();
    }

    @Test
    public void theLauncherOpensTheGuideOnAFirstRunAndTheTabsOnceSetUp() {
        SettingsActivity first = launch();
        // With nothing saved, the first launch starts SetupActivity.
        assertEquals(SetupActivity.class.getName(),
                shadowOf(first).getNextStartedActivity().getComponent().getClassName());
        Setup.pair(context, "zh-CN", "en-US");
        SettingsActivity settings = launch();
        // Once a pair is saved, launching starts no other activity and shows the five tabs
        // instead.
        assertEquals(null, shadowOf(settings).getNextStartedActivity());
        for (String tab : new String[]{"首页", "键盘", "词典库", "社区", "用户"}) {
            assertNotNull(labelled(settings, tab));
        }
    }

    @Test
    public void swapExchangesInputAndTranslationRoles() {
        Setup.pair(context, "zh-CN", "en-US");
        labelled(launch(), "互换").performClick();
        // The store is reloaded on each assertion, so both values come from what the click saved.
        assertEquals("en-US", PreferenceStore.load(context).primaryInput);
        assertEquals("zh-CN", PreferenceStore.load(context).target());
    }

    @Test
    public void aUserEntryAddedHereShowsUnderTheMatchingCandidate() {
        Setup.pair(context, "zh-CN", "en-US");
        SettingsActivity settings = launch();
        labelled(settings, "词典库").performClick();
        List<EditText> fields = views(settings.getWindow().getDecorView(), EditText.class);
        fields.get(0).setText("你好");
        fields.get(1).setText("greetings");
        labelled(settings, "添加词条").performClick();
        // The new word appears in the list as "你好 → greetings".
        assertNotNull(labelled(settings, "你好 → greetings"));
        Dictionary dictionary = Dictionary.get(context);
        Entry first = dictionary.regional(dictionary.candidates("nihao", "full", "", "", "zh-CN"),
                "zh-CN", "en-US").entries.get(0);
        // The dictionary now puts the user's gloss on the top nihao candidate and marks it as the
        // user's.
        assertEquals("greetings", first.gloss);
        assertTrue(first.userTranslation);
        // A second add with no new input is refused, and the toast asks for different languages
        // and a valid entry.
        labelled(settings, "添加词条").performClick();
        assertEquals("请填写不同的语言和有效词条", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void refreshRepaintsAScreenWhenNightTurnsOn() {
        Setup.pair(context, "zh-CN", "en-US");
        SettingsActivity settings = launch();
        TextView swap = (TextView) labelled(settings, "互换");
        // Switches resources to night. Ui.refresh must re-read colours so that the swap button's
        // text matches INK as resolved at night.
        RuntimeEnvironment.setQualifiers("+night");
        Ui.refresh(settings.getWindow().getDecorView());
        assertEquals(Ui.color(settings, Ui.INK), swap.getCurrentTextColor());
    }

    @Test
    public void aLockedLanguageInTheLayoutShelfShowsTheToast() {
        Setup.pair(context, "zh-CN", "en-US");
        SettingsActivity settings = launch();
        labelled(settings, "键盘").performClick();
        Spinner language = views(settings.getWindow().getDecorView(), Spinner.class).get(0);
        // Position 4 is a language the pair does not own. The selection callback runs only after
        // the main looper idles; it shows the toast and moves the spinner back to 0.
        language.setSelection(4);
        ShadowLooper.idleMainLooper();
        assertEquals("该语言尚未拥有，购买暂未开放", ShadowToast.getTextOfLatestToast());
        assertEquals(0, language.getSelectedItemPosition());
    }
}
