package com.jalralia.inputmethod;

public final class R {
  public static final class string {
    public static final int app_name = 0x7f020000;
    public static final int chinese_hk = 0x7f020001;
    public static final int chinese_simplified = 0x7f020002;
    public static final int chinese_tw = 0x7f020003;
    public static final int english = 0x7f020004;
    public static final int learning_language = 0x7f020005;
    public static final int native_language = 0x7f020006;
    public static final int onboarding_continue = 0x7f020007;
    public static final int onboarding_hint = 0x7f020008;
    public static final int onboarding_title = 0x7f020009;
    public static final int select_learning = 0x7f02000a;
    public static final int select_native = 0x7f02000b;
    public static final int subtype_name = 0x7f02000c;
    public static final int tab_account = 0x7f02000d;
    public static final int tab_community = 0x7f02000e;
    public static final int tab_dictionaries = 0x7f02000f;
    public static final int tab_home = 0x7f020010;
    public static final int tab_keyboards = 0x7f020011;
  }

  public static final class drawable {
    public static final int brand_logo = 0x7f010000;
  }

  public static final class xml {
    public static final int input_method = 0x7f040000;
  }

  public static final class style {
    public static final int AppTheme = 0x7f030000;
  }
}
