package com.zalrofen.viewer;

public final class R {

    private R() { }

    public static final class drawable {
        private drawable() { }

        public static int ic_launcher_background = 2131165280;
        public static int ic_launcher_foreground = 2131165281;

        public static int ic_brand_logo = 2131165273;
    }

    public static final class mipmap {
        private mipmap() { }

        public static int ic_launcher = 2131492864;
        public static int ic_launcher_round = 2131492865;
    }

    public static final class style {
        private style() { }

        public static int Theme_DDRemote = 2131624202;
    }

    public static final class xml {
        private xml() { }

        public static int update_paths = 2131755008;
    }
}
