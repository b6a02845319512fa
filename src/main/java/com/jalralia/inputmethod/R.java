package com.jalralia.inputmethod;

public final class R {
    private R() {
    }

    public static final class drawable {
        private drawable() {
        }

        public static int brand_logo = 0x7f040000;
    }

    public static final class style {
        private style() {
        }

        public static int AppTheme = 0x7f090000;
    }

    public static final class xml {
        private xml() {
        }

        public static int input_method = 0x7f0b0000;
    }

    public static final class string {
        private string() {
        }

        public static int app_name = 0x7f080000;
        public static int subtype_name = 0x7f08000d;
        public static int onboarding_title = 0x7f080009;
        public static int onboarding_hint = 0x7f080008;
        public static int native_language = 0x7f080006;
        public static int learning_language = 0x7f080005;
        public static int select_native = 0x7f08000b;
        public static int select_learning = 0x7f08000a;
        public static int onboarding_continue = 0x7f080007;
        public static int tab_home = 0x7f080011;
        public static int tab_keyboards = 0x7f080012;
        public static int tab_dictionaries = 0x7f080010;
        public static int tab_community = 0x7f08000f;
        public static int tab_account = 0x7f08000e;
        public static int chinese_simplified = 0x7f080002;
        public static int chinese_tw = 0x7f080003;
        public static int chinese_hk = 0x7f080001;
        public static int english = 0x7f080004;
    }
}
