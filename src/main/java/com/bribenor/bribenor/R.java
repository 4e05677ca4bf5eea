package com.bribenor.bribenor;

public final class R {
    private R() {}

    public static final class color {
        private color() {}

        public static int purple_200 = 2131100428;
        public static int purple_500 = 2131100429;
        public static int purple_700 = 2131100430;
        public static int teal_200 = 2131100443;
        public static int teal_700 = 2131100444;
        public static int black = 2131099681;
        public static int white = 2131100447;
    }

    public static final class drawable {
        private drawable() {}

        public static int ic_launcher_background = 2131230979;
        public static int ic_launcher_foreground = 2131230980;
        public static int dialog_background = 2131230929;
    }

    public static final class id {
        private id() {}

        public static int webview = 2131296830;
        public static int btnUpdate = 2131296358;
        public static int progressBar = 2131296687;
        public static int media_route_button = 2131296544;
        public static int tvUpdateMessage = 2131296816;
    }

    public static final class layout {
        private layout() {}

        public static int activity_main = 2131492892;
        public static int dialog_update = 2131492915;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 2131623936;
        public static int ic_launcher_round = 2131623937;
    }

    public static final class string {
        private string() {}

        public static int app_name = 2131755036;
    }

    public static final class style {
        private style() {}

        public static int Theme_RalvoNix = 2131821119;
    }

    public static final class xml {
        private xml() {}

        public static int backup_rules = 2131951616;
        public static int data_extraction_rules = 2131951617;
        public static int file_paths = 2131951618;
    }
}
