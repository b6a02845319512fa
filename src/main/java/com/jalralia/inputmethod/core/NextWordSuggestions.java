/*
 * Builds up to three follow-up candidates from selection history and a small seed table. It also
 * checks whether the text before the cursor ends with the committed word. Results carry a fixed
 * id, which isPrediction recognises.
 */
package com.jalralia.inputmethod.core;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/** Suggests words that may follow a committed word. */
public final class NextWordSuggestions {
    private static final String ID = "next-word";
    private static final Map<String, List<String>> SEEDS = Map.ofEntries(
            Map.entry("zh-CN|你好", List.of("请问", "今天")),
            Map.entry("zh-CN|今天", List.of("下午", "晚上")),
            Map.entry("zh-HK|你好", List.of("請問", "今日")),
            Map.entry("zh-HK|今日", List.of("下晝", "夜晚")),
            Map.entry("zh-TW|你好", List.of("請問", "今天")),
            Map.entry("zh-TW|今天", List.of("下午", "晚上")),
            Map.entry("en-US|the", List.of("only", "one", "other")),
            Map.entry("en-US|i", List.of("am", "will", "have")),
            Map.entry("en-US|thank", List.of("you")),
            Map.entry("ja-JP|こんにちは", List.of("今日", "よろしく")),
            Map.entry("ja-JP|ありがとう", List.of("ございます")),
            Map.entry("ja-JP|おはよう", List.of("ございます")));

    private NextWordSuggestions() {}

    public static boolean isPrediction(InputEngine.Entry candidate) { return ID.equals(candidate.id); }

    /**
     * For en-US the match ignores case and needs a non-letter, non-digit before it, so "the"
     * follows "read The" but not "bathe". Other languages need only an exact ending.
     */
    public static boolean followsCommittedWord(String language, String before, String committed) {
        if (committed.isEmpty()) return false;
        String context = before.trim();
        if (!language.equals("en-US")) return context.endsWith(committed);
        int start = context.length() - committed.length();
        return start >= 0 && context.regionMatches(true, start, committed, 0, committed.length())
                && (start == 0 || !Character.isLetterOrDigit(context.charAt(start - 1)));
    }

    /**
     * History words come first, then seeds, and duplicates and the followed word are removed.
     * Languages other than en-US and ja-JP use seeds only. English is looked up in lower case, so
     * "Thank" yields "you".
     */
    public static List<InputEngine.Entry> after(String language, String followed, SelectionHistory history) {
        if (followed.isEmpty()) return Collections.emptyList();
        String direction = language.equals("en-US") ? "en-zh" : language.equals("ja-JP") ? "ja" : "zh-en";
        String key = direction.equals("en-zh") ? followed.toLowerCase(Locale.ROOT) : followed;
        LinkedHashSet<String> words = new LinkedHashSet<>();
        if (!direction.equals("zh-en")) words.addAll(history.following(direction, key));
        words.addAll(SEEDS.getOrDefault(language + "|" + key, Collections.emptyList()));
        words.remove(followed);
        List<InputEngine.Entry> out = new ArrayList<>();
        for (String word : words) {
            out.add(new InputEngine.Entry(ID, word, "", "", "", direction));
            // The cap of three applies in set order, so seeds appear only when history leaves
            // room.
            if (out.size() == 3) break;
        }
        return out;
    }
}
