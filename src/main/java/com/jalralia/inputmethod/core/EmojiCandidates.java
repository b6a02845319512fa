/*
 * Suggests up to three emoji for the raw input in five supported regions. A lookup key is built
 * from the raw text, using the Japanese reading for ja-JP and stripping tones for zh-HK and zh-TW,
 * and is matched against a fixed alias table. Then up to the first four words that consume the
 * whole input and match its full code add the emoji for their display text. Each result carries
 * the ID, so isEmoji can recognise it.
 */
package com.jalralia.inputmethod.core;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Suggests emoji when the input matches an alias in a compact table, or when a leading word
 * consumes the whole input and matches its full code.
 */
public final class EmojiCandidates {
  private static final String ID = "emoji-suggestion";
  private static final Map<String, List<String>> TERMS = buildTerms();
  private EmojiCandidates() {}

  public static boolean isEmoji(InputEngine.Entry entry) { return ID.equals(entry.id); }

  public static List<InputEngine.Entry> suggest(String region, String raw, List<InputEngine.Entry> words) {
    if (raw.isEmpty() || !Set.of("zh-CN", "zh-HK", "zh-TW", "en-US",
        "ja-JP").contains(region)) return Collections.emptyList();
    String key = normalize(raw);
    if (region.equals("ja-JP")) key = normalize(JapaneseInput.reading(raw, true));
    if (region.equals("zh-HK") || region.equals("zh-TW")) key = stripTones(key, region);
    // A LinkedHashSet keeps table order and drops repeats; "生日" alone already yields three, so the
    // word loop adds nothing.
    LinkedHashSet<String> emoji = new LinkedHashSet<>(TERMS.getOrDefault(key, Collections.emptyList()));
    // Leading words that consume the whole input and match its full code add their emoji too.
    for (int i = 0; i < Math.min(4, words.size()) && emoji.size() < 3; i++) {
      var word = words.get(i);
      if (word.consumed != raw.length() || !matchesFullCode(word, key, region)) continue;
      emoji.addAll(TERMS.getOrDefault(normalize(word.display()), Collections.emptyList()));
    }
    List<InputEngine.Entry> result = new ArrayList<>(Math.min(emoji.size(), 3));
    for (String glyph : emoji) {
      var e = new InputEngine.Entry(ID, glyph, "", "", "", "");
      // Every suggestion consumes the whole raw input.
      e.consumed = raw.length();
      result.add(e);
      if (result.size() == 3) break;
    }
    return result;
  }

  private static boolean matchesFullCode(InputEngine.Entry word, String key, String region) {
    // An all-digit key is compared with the digit form of the word text in en-US, or of its pinyin
    // without spaces elsewhere.
    if (key.matches("[0-9]+")) {
      return InputEngine.digits(region.equals("en-US") ? word.text : word.pinyin.replace(" ", "")).equals(key);
    }
    // The reading is the pinyin after its first '|'; with no '|', indexOf gives -1 and the whole
    // pinyin is used.
    String reading = normalize(word.pinyin.substring(word.pinyin.indexOf('|') + 1));
    return key.equals(normalize(word.display())) || key.equals(stripTones(reading, region));
  }

  private static String stripTones(String key, String region) {
    // Tone digits are removed only from keys that start with a letter and hold only letters and
    // 1-6: "saang1jat6" becomes "saangjat".
    if (region.equals("zh-HK")) return key.matches("[a-z][a-z1-6]*") ? key.replaceAll("[1-6]", "") : key;
    if (region.equals("zh-TW")) return key.replaceAll("[\u02c9\u02ca\u02c7\u02cb\u02d9]", "");
    return key;
  }

  private static String normalize(String s) {
    // NFKC folds compatibility forms, then lowercasing and removing whitespace and apostrophes
    // make "Happy Birthday" and "happybirthday" one key.
    return Normalizer.normalize(s, Normalizer.Form.NFKC).toLowerCase(Locale.ROOT)
        .replaceAll("[\\s'’]+", "");
  }

  private static Map<String, List<String>> buildTerms() {
    Map<String, List<String>> m = new HashMap<>();
    add(m, List.of("👋"), "你好", "您好", "哈囉", "哈喽", "nihao", "neihou", "ㄋㄧㄏㄠ",
        "hello", "hi", "こんにちは", "こんばんは");
    add(m, List.of("🎂", "🎉", "🎈"), "生日", "生日快乐", "生日快樂", "shengri", "shengrikuaile",
        "saangjat", "ㄕㄥㄖ", "ㄕㄥㄖㄎㄨㄞㄌㄜ", "birthday", "happy birthday",
        "誕生日", "たんじょうび");
    add(m, List.of("🍰", "🎂"), "蛋糕", "dangao", "daangou", "ㄉㄢㄍㄠ", "cake", "ケーキ", "けーき");
    add(m, List.of("🥢"), "筷子", "kuaizi", "faizi", "ㄎㄨㄞㄗ", "chopsticks", "箸", "はし");
    add(m, List.of("☕"), "咖啡", "kafei", "gafe", "ㄎㄚㄈㄟ", "coffee", "コーヒー", "こーひー");
    add(m, List.of("🐱"), "猫", "貓", "mao", "maau", "ㄇㄠ", "cat", "猫咪", "ねこ");
    add(m, List.of("🐶"), "狗", "狗狗", "gou", "gau", "ㄍㄡ", "dog", "犬", "いぬ");
    add(m, List.of("\u2764\ufe0f"), "爱心", "愛心", "aixin", "oisam", "ㄞㄒㄧㄣ", "heart", "ハート", "はーと");
    add(m, List.of("👍"), "点赞", "點讚", "赞", "讚", "dianzan", "赞好", "讚好",
        "zaanhou", "ㄉㄧㄢㄗㄢ", "thumbs up", "いいね");
    add(m, List.of("🙏"), "谢谢", "謝謝", "多謝", "xiexie", "doze", "ㄒㄧㄝㄒㄧㄝ",
        "thank you", "thanks", "ありがとう");
    add(m, List.of("🎉"), "恭喜", "gongxi", "gunghei", "ㄍㄨㄥㄒㄧ",
        "congratulations", "おめでとう");
    add(m, List.of("\u2600\ufe0f"), "太阳", "太陽", "taiyang", "taijoeng", "ㄊㄞㄧㄤ", "sun", "たいよう");
    return Collections.unmodifiableMap(m);
  }

  private static void add(Map<String, List<String>> m, List<String> emoji, String... aliases) {
    // Aliases are normalized like keys; a repeated alias would take the later emoji list.
    for (String alias : aliases) m.put(normalize(alias), emoji);
  }
}
