/*
 * Tests for keyboard preferences. They check that KeyboardCapabilities folds the input language
 * under the primary and picks a translation target, and that Preferences rejects layouts or
 * languages a keyboard cannot take. They also check that update routes a layout to the slot of the
 * input being set, that a pair unlocks exactly its two languages, and which onboarding choices
 * OnboardingSelection lets through.
 */
package com.jalralia.inputmethod.core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PreferencesTest {
    /**
     * Puts the primary into both the third and fourth constructor slots, with method "full" and
     * layout 26 in every keyboard slot, so each test changes only what it names.
     */
    private static Preferences pair(String primary, String learning) {
        return new Preferences("", learning, primary, primary, "full", 26, 26, 26, 26, 12);
    }

    @Test
    public void inputIsNormalizedUnderThePrimaryAndTargetFollowsTheTypedLanguage() {
        // zh-HK folds to zh-CN under a zh-CN primary, while en-US passes through unchanged.
        assertEquals("zh-CN", KeyboardCapabilities.normalize("zh-CN", "zh-HK"));
        assertEquals("en-US", KeyboardCapabilities.normalize("zh-CN", "en-US"));
        // Typing the primary language targets the third argument; typing anything else targets the
        // primary.
        assertEquals("ja-JP", KeyboardCapabilities.target("zh-CN", "zh-CN", "ja-JP"));
        assertEquals("zh-CN", KeyboardCapabilities.target("zh-CN", "en-US", "ja-JP"));
        // Built with zh-HK as input, the stored input reads back as zh-CN and the active layout as
        // 26.
        Preferences stored = new Preferences("", "en-US", "zh-CN", "zh-HK", "full", 26, 9, 9, 26, 12);
        assertEquals("zh-CN", stored.input);
        assertEquals(26, stored.layout);
        assertEquals("en-US", stored.effectiveTarget());
        // Switching input to en-US makes the target fall back to the primary, zh-CN.
        assertEquals("zh-CN", stored.update(null, "en-US", null, null).effectiveTarget());
    }

    @Test
    public void layoutsAreCheckedPerKeyboard() {
        assertThrows(IllegalArgumentException.class,
                () -> pair("ja-JP", "zh-CN").update(null, null, null, 9));
        assertThrows(IllegalArgumentException.class,
                () -> new Preferences("", "en-US", "zh-CN", "zh-CN", "full", 12, 26, 26, 26, 12));
        assertThrows(IllegalArgumentException.class,
                () -> new Preferences("fr-FR", "en-US", "zh-CN", "zh-CN", "full", 26, 26, 26, 26, 12));
        // Passing "tongwei" does not throw; the method stays "full".
        assertEquals("full", pair("zh-CN", "en-US").update(null, null, "tongwei", null).method);
    }

    @Test
    public void updateSendsTheLayoutToTheRequestedInputsSlot() {
        // A 9 set while typing zh-HK lands only in the Hong Kong slot, leaving the Chinese slot at
        // 26.
        Preferences hongKong = pair("zh-HK", "en-US").update(null, null, null, 9);
        assertEquals(9, hongKong.hongKongLayout);
        assertEquals(26, hongKong.chineseLayout);
        assertEquals(9, hongKong.layoutFor("zh-HK"));
        Preferences japanese = pair("ja-JP", "zh-CN").update(null, null, null, 26);
        assertEquals(26, japanese.japaneseLayout);
        assertEquals(26, japanese.layout);
        // Setting input to en-US sends the 9 to the English slot, and switching back to zh-CN
        // shows 26 again.
        Preferences english = pair("zh-CN", "en-US").update(null, "en-US", null, 9);
        assertEquals(9, english.englishLayout);
        assertEquals(26, english.update(null, "zh-CN", "tongwei", null).layout);
    }

    @Test
    public void thePairUnlocksItsTwoKeyboards() {
        Preferences chineseJapanese = pair("zh-CN", "ja-JP");
        assertTrue(chineseJapanese.allows("ja-JP"));
        assertFalse(chineseJapanese.allows("en-US"));
        // The order is primary first, then the learning language.
        assertArrayEquals(new String[]{"zh-CN", "ja-JP"}, chineseJapanese.languages());
        Preferences englishHongKong = pair("en-US", "zh-HK");
        assertTrue(englishHongKong.allows("zh-HK"));
        assertFalse(englishHongKong.allows("zh-CN"));
        assertArrayEquals(new String[]{"en-US", "zh-HK"}, englishHongKong.languages());
    }

    @Test
    public void onboardingAcceptsAnEmptyNativeAndJapanese() {
        // An empty first argument is accepted; equal second and third arguments, or an empty
        // second one, are refused.
        assertTrue(OnboardingSelection.canContinue("", "zh-CN", "ja-JP"));
        assertTrue(OnboardingSelection.canContinue("ja-JP", "ja-JP", "en-US"));
        assertFalse(OnboardingSelection.canContinue("", "ja-JP", "ja-JP"));
        assertFalse(OnboardingSelection.canContinue("", "", "ja-JP"));
    }
}
