/*
 * Replaces a leading English part-of-speech word in a gloss with its abbreviation and keeps the
 * rest of the trimmed text.
 */
package com.jalralia.inputmethod.core;

import java.util.Locale;

/** Terminal English part-of-speech abbreviations without changing stored glosses. */
public final class PartOfSpeech {
    private PartOfSpeech() {}

    public static String abbreviation(String gloss) {
        if (gloss == null || gloss.trim().isEmpty()) return "";
        String trimmed = gloss.trim();
        String lower = trimmed.toLowerCase(Locale.ROOT);
        final String[][] aliases = {
            {"adjective", "adj."}, {"adverb", "adv."}, {"noun", "n."}, {"verb", "v."},
            {"pronoun", "pron."}, {"preposition", "prep."}, {"conjunction", "conj."},
            {"interjection", "int."}, {"determiner", "det."}, {"numeral", "num."},
            {"auxiliary", "aux."}
        };
        for (String[] alias : aliases) {
            // Matches the first word only, ignoring case: "Noun phrase" becomes "n. phrase", while
            // "nouns" is returned unchanged.
            if (lower.equals(alias[0]) || lower.startsWith(alias[0] + ' ')) {
                // The remainder comes from the trimmed text, so it keeps its original case and
                // spacing.
                return alias[1] + trimmed.substring(alias[0].length());
            }
        }
        return trimmed;
    }
}
