/*
 * Lists the built-in keyboard skin ids with their display titles, and maps any unknown or null id
 * to the basic skin.
 */
package com.jalralia.inputmethod.core;

public final class SkinCatalog {
    public static final String BASIC = "isotope.basic", STELLAR = "isotope.stellar", COLORFUL = "isotope.colorful", FUJI = "isotope.fuji", SAKURA = "isotope.sakura";
    private static final String[] BUILT_IN = {BASIC, STELLAR, COLORFUL, FUJI, SAKURA};
    private SkinCatalog() {}
    /**
     * Returns a copy so callers cannot reorder or overwrite the catalog.
     */
    public static String[] ids() { return BUILT_IN.clone(); }
    public static String known(String id) { for (String s : BUILT_IN) if (s.equals(id)) return s; return BASIC; }
    public static String title(String id) {
        switch (known(id)) {
        case STELLAR: return "星轨漫游";
        case COLORFUL: return "晴彩派对";
        case FUJI: return "富士山";
        case SAKURA: return "樱花";
        default: return "同位素·基础";
        }
    }
}
