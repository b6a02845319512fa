/*
 * Checks that each typing method returns the expected first candidates and glosses from the
 * bundled data. type saves the pair on its first call in a test, fetches the dictionary, and runs
 * candidates and then regional with the given reading and mode. Later calls in the same test keep
 * the first stored pair but still pass their own languages to the dictionary. One test also
 * applies a skin through KeyboardSkinList and checks the changed theme colour.
 */
package com.jalralia.inputmethod;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.jalralia.inputmethod.core.InputEngine.Entry;
import com.jalralia.inputmethod.core.RegionalEngine;

import java.util.ArrayList;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Every method the keyboards offer gives candidates from the bundled data. */
@RunWith(RobolectricTestRunner.class)
public class TypingTest {
    private Context context;

    @Before
    public void start() throws ReflectiveOperationException {
        Setup.freshProcess();
        context = RuntimeEnvironment.getApplication();
    }

    private List<Entry> type(String input, String translation, String reading, String mode) {
        // Only the first call in a test saves; later calls with another pair rely on the arguments
        // passed below.
        if (PreferenceStore.load(context) == null) Setup.pair(context, input, translation);
        Dictionary dictionary = Dictionary.get(context);
        return dictionary.regional(dictionary.candidates(reading, mode, "", "", input), input,
                translation).entries;
    }

    private static List<String> texts(List<Entry> entries) {
        List<String> texts = new ArrayList<>();
        // display() is the form the keyboard shows, and the assertions compare against it.
        for (Entry entry : entries) texts.add(entry.display());
        return texts;
    }

    @Test
    public void pinyinOnNineKeys() {
        // Nine-key digits on a phone keypad: n=6, i=4, h=4, a=2, o=6, giving 64426 for nihao.
        List<Entry> entries = type("zh-CN", "en-US", "64426", "t9");
        assertEquals("你好", entries.get(0).text);
        assertEquals("hello", entries.get(0).gloss);
    }

    @Test
    public void englishCompletesFromTheVocabulary() {
        List<String> words = texts(type("en-US", "zh-CN", "cof", "english"));
        assertTrue(words.toString(), words.contains("coffee"));
        // A word the lookup already found is not completed a second time.
        List<String> japan = texts(type("en-US", "zh-CN", "ja", "english"));
        // Equal first and last indexes mean "Japan" appears at most once, so a word the lookup
        // found is not added again as a completion.
        assertEquals(japan.toString(), japan.indexOf("Japan"), japan.lastIndexOf("Japan"));
    }

    @Test
    public void hongKongJyutpingAndCangjie() {
        List<Entry> jyutping = type("zh-HK", "en-US", "neihou", "jyutping");
        assertEquals("你好", jyutping.get(0).text);
        assertEquals("hello", jyutping.get(0).gloss);
        // The Cangjie code hqi gives 我 as the first candidate.
        assertEquals("我", type("zh-HK", "en-US", "hqi", "cangjie").get(0).text);
    }

    @Test
    public void taiwanZhuyin() {
        List<Entry> entries = type("zh-TW", "en-US", "ㄋㄧˇㄏㄠˇ", "zhuyin");
        assertEquals("你好", entries.get(0).text);
        assertEquals("hello", entries.get(0).gloss);
        // The first sound of each syllable is enough.
        assertEquals("今天", type("zh-TW", "en-US", "ㄐㄊ", "zhuyin").get(0).text);
        // A toned ü keeps its own final when the index is compiled: nǚ is ㄋㄩ, not ㄋㄨ.
        assertEquals("ㄋㄩ", RegionalEngine.zhuyin("nǚ"));
    }

    @Test
    public void hongKongPinyinWritesTraditional() {
        // Hong Kong pinyin yields the local Traditional word 的士 for chuzuche.
        assertEquals("的士", type("zh-HK", "en-US", "chuzuche", "full").get(0).display());
        assertEquals("請問", type("zh-HK", "en-US", "qingwen", "full").get(0).display());
    }

    @Test
    public void japaneseRomajiAndKana() {
        List<String> romaji = texts(type("ja-JP", "zh-CN", "hashi", "japanese"));
        // A romaji reading offers kanji, hiragana and katakana forms together.
        for (String word : new String[]{"橋", "箸", "端", "はし", "ハシ"})
            assertTrue(romaji.toString(), romaji.contains(word));
        List<Entry> kana = type("ja-JP", "zh-CN", "はし", "japanese");
        // The kana reading must give the same list in the same order as its romaji.
        assertEquals(romaji, texts(kana));
        // The gloss for 橋 is the Simplified 桥, looked up at the index 橋 holds in the romaji list.
        assertEquals("桥", kana.get(romaji.indexOf("橋")).gloss);
    }

    @Test
    public void applyingASkinChangesTheKeyboardColours() {
        Setup.pair(context, "zh-CN", "en-US");
        int basic = KeyboardTheme.get(context).color("accent");
        KeyboardSkinList list = new KeyboardSkinList(context);
        // Clicks the first enabled "Use" button. Afterwards the stored theme is no longer
        // isotope.basic and the accent colour has changed.
        SettingsActivityTest.views(list, android.widget.TextView.class).stream()
                .filter(view -> view.isEnabled() && view.getText().toString().equals("Use"))
                .findFirst().orElseThrow().performClick();
        assertNotEquals("isotope.basic", PreferenceStore.theme(context));
        assertNotEquals(basic, KeyboardTheme.get(context).color("accent"));
    }
}
