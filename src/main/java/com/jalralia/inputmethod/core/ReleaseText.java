/*
 * Looks up fixed release strings by their simplified-Chinese text and returns the variant for a
 * language tag, or null when the text is not in the table.
 */
package com.jalralia.inputmethod.core;

public final class ReleaseText {
    /**
     * Each row holds simplified Chinese, English, then two traditional-Chinese columns. Column 0
     * doubles as the lookup key, so it must be unique across rows.
     */
    private static final String[][] TEXT = {
        {"不含", "None", "不含", "不含"},
        {"当前所选词库不包含该字/词的翻译，请前往后台增加词库。", "The currently selected dictionary does not include a translation for this character/word. Please go to the app’s management area to add a dictionary.", "目前所選詞庫不包含此字／詞的翻譯，請前往後台新增詞庫。", "目前所選詞庫不包含此字／詞的翻譯，請前往後台新增詞庫。"},
        {"主输入语言", "Primary input language", "主要輸入語言", "主要輸入語言"},
        {"英语主输入仅提供英文布局；其他已支持的主输入语言同时提供本地语言和英文输入。翻译语言不会增加输入键盘。", "English input offers English layouts only. Other supported primary languages also include English input. The translation language does not add input keyboards.", "英語主要輸入僅提供英文佈局；其他已支援的主要輸入語言同時提供本地語言和英文輸入。翻譯語言不會增加輸入鍵盤。", "英語主要輸入僅提供英文佈局；其他已支援的主要輸入語言同時提供本地語言和英文輸入。翻譯語言不會增加輸入鍵盤。"},
        {"选择主输入语言或可用英文输入的布局，预览后应用。", "Choose a layout for your primary language or its available English input, preview it, then apply it.", "選擇主要輸入語言或可用英文輸入的佈局，預覽後套用。", "選擇主要輸入語言或可用英文輸入的佈局，預覽後套用。"},
        {"主输入语言和英文分别记住键盘布局。", "Your primary language and English remember their own layouts.", "主要輸入語言和英文分別記住鍵盤佈局。", "主要輸入語言和英文分別記住鍵盤佈局。"},
        {"首次选定的主输入语言和翻译语言在本机免费使用对应词库；其他词库语言需购买，购买暂未开放。词库授权不会增加输入键盘。", "The first primary input and translation languages are free for dictionary access on this device. Other dictionary languages require a purchase, which is not yet available. Dictionary access does not add input keyboards.", "首次選定的主要輸入語言和翻譯語言在本機免費使用對應詞庫；其他詞庫語言需購買，購買暫未開放。詞庫授權不會增加輸入鍵盤。", "首次選定的主要輸入語言和翻譯語言在本機免費使用對應詞庫；其他詞庫語言需購買，購買尚未開放。詞庫授權不會增加輸入鍵盤。"}
    };
    private ReleaseText() {}
    public static String translate(String source, String language) {
        String value = language == null ? "en" : language;
        // Tags that do not start with "zh", including null read as "en", pick English. "TW" is
        // checked first, so "zh-Hant-TW" gives column 3, "zh-Hant" or "zh-HK" gives 2, and "zh-CN"
        // falls to 0. All checks are case-sensitive.
        int column = !value.startsWith("zh") ? 1 : value.contains("TW") ? 3
            : value.contains("HK") || value.contains("MO") || value.contains("Hant") ? 2 : 0;
        // Linear scan by exact match; a source matching no row falls through to null, not to the
        // source itself.
        for (String[] row : TEXT) if (row[0].equals(source)) return row[column];
        return null;
    }
}
