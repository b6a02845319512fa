/*
 * Tests for SelectionHistory. They check that serialize and restore round-trip counts, words and
 * following-word pairs, that an unknown header restores an empty history, and that forget also
 * removes an entry's pairs.
 */
package com.jalralia.inputmethod.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;
import org.junit.Test;

public class SelectionHistoryTest {
    private static InputEngine.Entry word(String text, String pinyin) {
        // The last field, "zh-en", is the group key that following and userEntries are queried
        // with.
        return new InputEngine.Entry("", text, pinyin, "", "", "zh-en");
    }

    @Test
    public void serializedHistoryRestoresCountsWordsAndPairs() {
        SelectionHistory history = new SelectionHistory();
        history.record(word("你好", "ni hao"));
        // The second argument records "说" as the preceding word, creating a pair.
        history.record(word("你好", "ni hao"), "说");
        history.record(word("你", "ni"));
        SelectionHistory restored = SelectionHistory.restore(history.serialize());
        assertEquals(history.boost(word("你好", "ni hao"), "说"),
                restored.boost(word("你好", "ni hao"), "说"));
        assertEquals(List.of("你好"), restored.following("zh-en", "说"));
        assertEquals(1, restored.userEntries("zh-en").size());
        // A boost given the preceding word must exceed the boost for the word alone.
        assertTrue(restored.boost(word("你好", "ni hao"), "说") > restored.boost(word("你好", "ni hao")));
    }

    @Test
    public void badHeaderRestoresEmptyAndForgetDropsPairs() {
        // An unrecognized header yields an empty history rather than an exception.
        assertEquals(0, SelectionHistory.restore("v9\tjunk").size());
        SelectionHistory history = new SelectionHistory();
        history.record(word("你好", "ni hao"), "说");
        history.forget(word("你好", "ni hao"));
        assertEquals(List.of(), history.following("zh-en", "说"));
    }
}
