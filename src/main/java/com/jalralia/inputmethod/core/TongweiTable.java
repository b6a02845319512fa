/*
 * Holds lookup tables that turn pinyin parts into key letters: the three two-letter initials, the
 * finals, and whole syllables with no initial, which get two-letter codes.
 */
package com.jalralia.inputmethod.core;

import java.util.HashMap;
import java.util.Map;

final class TongweiTable {
    static final Map<String, String> INITIALS = new HashMap<>(), FINALS = new HashMap<>(), ZERO = new HashMap<>();
    static {
        INITIALS.put("zh", "i"); INITIALS.put("ch", "u"); INITIALS.put("sh", "v");
        // Several finals share a letter, such as ong and iong on l or ia and ua on m, so a letter
        // alone does not identify the final.
        for (String[] f : new String[][] {
            {"a","a"},{"o","o"},{"e","e"},{"i","i"},{"u","u"},{"v","v"},{"ai","b"},{"ei","c"},{"ao","d"},{"ou","f"},
            {"an","g"},{"en","h"},{"ang","j"},{"eng","k"},{"ong","l"},{"iong","l"},{"ia","m"},{"ua","m"},{"ie","n"},{"iao","p"},
            {"iu","q"},{"ian","r"},{"in","s"},{"iang","t"},{"uang","t"},{"ing","w"},{"uai","w"},{"uan","x"},{"un","y"},{"ue","z"},
            {"ve","z"},{"ui","v"},{"uo","o"}
        }) FINALS.put(f[0], f[1]);
        for (String[] z : new String[][] {{"a","aa"},{"o","oo"},{"e","ee"},{"ai","ab"},{"an","ag"},{"ang","aj"},{"ao","ad"},{"ei","ec"},{"en","eh"},{"eng","ek"},{"ou","of"},{"er","er"}}) ZERO.put(z[0], z[1]);
    }
}
