package solrovia.imgurapiexample;

public final class R {
    public static final class color {
        public static final int primary = 2131624051;
    }
    public static final class dimen {
        public static final int activity_horizontal_margin = 2131361822;
        public static final int activity_vertical_margin = 2131361880;
    }
    public static final class drawable {
        public static final int ic_action_share = 2130837770;
    }
    public static final class id {
        public static final int choose_btn = 2131755288;
        public static final int upload_btn = 2131755291;
        public static final int upload_desc = 2131755290;
        public static final int upload_image = 2131755287;
        public static final int upload_title = 2131755289;
    }
    public static final class layout {
        public static final int activity_main = 2130968612;
    }
    public static final class mipmap {
        public static final int ic_launcher = 2130903040;
    }
    public static final class string {
        public static final int action_settings = 2131296343;
        public static final int app_name = 2131296344;
        public static final int choose = 2131296355;
        public static final int description = 2131296357;
        public static final int hello_world = 2131296432;
        public static final int title = 2131296467;
        public static final int upload = 2131296546;
    }
}
