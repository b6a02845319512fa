/*
 * Checks Dictionary lookups for a saved language pair. candidates() turns a reading into entries
 * for one typing mode, regional() adds glosses in the translation language, details() returns rows
 * of label, value and kind for one entry, and afterCommit() offers words after a commit. Each test
 * clears the Dictionary and UserLexicon singletons, saves the pair, and only then fetches the
 * dictionary.
 */
package com.jalralia.inputmethod;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.jalralia.inputmethod.core.InputEngine.Entry;

import java.util.ArrayList;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DictionaryTest {
    private Context context;
    private Dictionary dictionary;

    @Before
    public void start() throws ReflectiveOperationException {
        // Runs before the dictionary is fetched, because Robolectric keeps static fields between
        // tests and Dictionary.get could otherwise hand back an instance that still holds another
        // test's user entries.
        Setup.freshProcess();
        context = RuntimeEnvironment.getApplication();
        Setup.pair(context, "zh-CN", "en-US");
        dictionary = Dictionary.get(context);
    }

    /**
     * Returns the first entry whose text matches exactly. On a miss it fails with every offered
     * text/gloss pair, so the message shows what came back instead.
     */
    private static Entry find(List<Entry> entries, String text) {
        for (Entry entry : entries) if (entry.text.equals(text)) return entry;
        throw new AssertionError(text + " not in " + texts(entries));
    }

    /**
     * Used only in failure messages, one "text/gloss" string per entry, for example "你好/hello".
     */
    private static List<String> texts(List<Entry> entries) {
        List<String> texts = new ArrayList<>();
        for (Entry entry : entries) texts.add(entry.text + "/" + entry.gloss);
        return texts;
    }

    @Test
    public void pinyinGivesTheWordWithItsTranslationUnderIt() {
        Dictionary.Result result = dictionary.regional(
                dictionary.candidates("nihao", "full", "", "", "zh-CN"), "zh-CN", "en-US");
        assertEquals("你好", result.entries.get(0).text);
        assertEquals("hello", result.entries.get(0).gloss);
        // False here because the process is fresh and no user lexicon entry has been saved.
        assertFalse(result.entries.get(0).userTranslation);
    }

    @Test
    public void englishIsTranslatedBackToThePrimary() {
        // The roles are reversed: English is typed and glossed in Chinese. find is used because
        // only the presence of "hello" is asserted, not its rank.
        Dictionary.Result result = dictionary.regional(
                dictionary.candidates("hello", "english", "", "", "en-US"), "en-US", "zh-CN");
        assertEquals("你好", find(result.entries, "hello").gloss);
    }

    @Test
    public void theUsersOwnEntryWinsAndIsMarked() {
        // The entry is saved under the codes zh-Hans and en, not the full zh-CN and en-US tags,
        // and the test expects it to apply to that pair anyway.
        UserLexicon.get(context).save("zh-Hans", "en", "你好", "howdy");
        Entry entry = find(dictionary.regional(dictionary.candidates("nihao", "full", "", "", "zh-CN"),
                "zh-CN", "en-US").entries, "你好");
        assertEquals("howdy", entry.gloss);
        assertTrue(entry.userTranslation);
        assertEquals("howdy", dictionary.details(entry, "zh-CN").get(0)[1]);
    }

    @Test
    public void detailsListTheTranslationThenTheLexicalRows() {
        Entry entry = find(dictionary.candidates("nihao", "full", "", "", "zh-CN").entries, "你好");
        List<String> rows = new ArrayList<>();
        // The single entry is wrapped in a Result with an empty second list and glossed with the
        // two-argument regional form, which names only the input language.
        for (String[] row : dictionary.details(dictionary.regional(new Dictionary.Result(
                List.of(entry), List.of()), "zh-CN").entries.get(0), "zh-CN")) {
            // Only the first row's position is fixed ("译词=hello=translation"); the other rows are
            // checked by membership, so their order can change.
            rows.add(row[0] + "=" + row[1] + "=" + row[2]);
        }
        assertEquals("译词=hello=translation", rows.get(0));
        assertTrue(rows.toString(), rows.contains("英文读音=/həˈləʊ/=pronunciation"));
        assertTrue(rows.toString(), rows.contains("词形=hellos=forms"));
        assertTrue(rows.toString(), rows.contains("中文读音=ni3 hao3=pronunciation"));
        // A hand-built entry for a character with no translation in the data. Its first detail row
        // carries the message that the chosen dictionary lacks it.
        Entry unknown = new Entry("", "犇", "ben", "", "", "zh-en");
        assertEquals("当前所选词库不包含该字/词的翻译，请前往后台增加词库。",
                dictionary.details(unknown, "zh-CN").get(0)[1]);
    }

    @Test
    public void afterThankTheNextWordIsPredictedThenTheWordBeforeTheCaret() {
        // The prediction comes first: index 0 is the next word "you", and index 1 repeats the
        // committed "thank" with its own gloss.
        List<Entry> entries = dictionary.afterCommit("thank", "thank", "en-US", "english", "en-US").entries;
        assertEquals("you", entries.get(0).text);
        assertEquals("你", entries.get(0).gloss);
        assertEquals("thank", entries.get(1).text);
        assertEquals("感谢", entries.get(1).gloss);
    }
}
