package com.lorbeza.arcreation;

public final class R {
    private R() {}
    public static final class color {
        private color() {}

        public static final int colorAccent = 2131034154;
        public static final int colorPrimary = 2131034155;
        public static final int colorPrimaryDark = 2131034156;
    }
    public static final class mipmap {
        private mipmap() {}

        public static final int ic_launcher_round = 2131558400;
    }
    public static final class string {
        private string() {}

        public static final int app_name = 2131755040;
    }
    public static final class style {
        private style() {}

        public static final int Theme_Translucent = 2131820925;
    }
    public static final class xml {
        private xml() {}

        public static final int provider_paths = 2131951618;
    }
}
