/*
 * Tests the pure language rules: which pair a gifted language belongs to, the owned and alternate
 * inputs, the legacy target, and the layouts and methods each language allows. No Android runtime
 * is needed, so no runner is set.
 */
package com.jalralia.inputmethod.core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class KeyboardAccessTest {
    @Test
    public void giftedPairUnlocksBothOfItsLanguagesOnly() {
        // True for en-US under the zh-CN/en-US pair. False for zh-HK outside the pair, for a pair
        // whose two sides are both en-US, and for a fr-FR/en-US pair.
        assertTrue(KeyboardAccess.gifted("zh-CN", "en-US", "en-US"));
        assertFalse(KeyboardAccess.gifted("zh-CN", "en-US", "zh-HK"));
        assertFalse(KeyboardAccess.gifted("en-US", "en-US", "en-US"));
        assertFalse(KeyboardAccess.gifted("fr-FR", "en-US", "en-US"));
        assertEquals("zh-CN", KeyboardAccess.ownedInput("zh-CN", "ja-JP", "zh-TW"));
        assertEquals("ja-JP", KeyboardAccess.alternate("zh-CN", "ja-JP", "zh-CN"));
        // With the same language on every side there is no alternate, and the result is empty.
        assertEquals("", KeyboardAccess.alternate("zh-CN", "zh-CN", "zh-CN"));
    }

    @Test
    public void legacyTargetFlipsToNativeWhenTheOtherLanguageIsTyped() {
        // Typing a language outside the pair gives the second language; typing that second
        // language flips the target to the first.
        assertEquals("en-US", KeyboardAccess.legacyTarget("zh-CN", "en-US", "zh-HK"));
        assertEquals("zh-CN", KeyboardAccess.legacyTarget("zh-CN", "en-US", "en-US"));
    }

    @Test
    public void layoutChoicesFollowTheLanguage() {
        assertArrayEquals(new String[]{"kana", "romaji"}, LayoutChoice.methods("ja-JP"));
        // The layouts come back as 12 for kana, 9 for t9 and 26 for zhuyin.
        assertEquals(12, LayoutChoice.layout("kana"));
        assertEquals(9, LayoutChoice.layout("t9"));
        assertEquals(26, LayoutChoice.layout("zhuyin"));
        assertEquals("英文9键", LayoutChoice.label("en-US", "t9"));
        assertEquals("zhuyin", KeyboardCapabilities.method("zh-TW", "zhuyin"));
        // Zhuyin is kept only for zh-TW; zh-CN falls back to full.
        assertEquals("full", KeyboardCapabilities.method("zh-CN", "zhuyin"));
    }
}
