package cz.torlelor.scanner;

public final class R {
    private R() {
    }

    public static final class color {
        private color() {
        }

        public static int brand_blue = 2131034145;
        public static int card_border = 2131034156;
        public static int surface = 2131034206;
        public static int text_primary = 2131034213;
        public static int text_secondary = 2131034214;
    }

    public static final class drawable {
        private drawable() {
        }

        public static int document_card = 2131165290;
        public static int ic_batch_delete = 2131165293;
        public static int ic_navigation_back = 2131165300;
        public static int ic_scanner_info = 2131165301;
        public static int torlelor_icon_background = 2131165318;
        public static int torlelor_icon_foreground = 2131165319;
        public static int torlelor_icon_monochrome = 2131165320;
        public static int torlelor_logo = 2131165321;
    }

    public static final class mipmap {
        private mipmap() {
        }

        public static int ic_torlelor = 2131492864;
    }

    public static final class plurals {
        private plurals() {
        }

        public static int pages = 2131558400;
    }

    public static final class string {
        private string() {
        }

        public static int brand_name = 2131623964;
        public static int choose_page = 2131623972;
        public static int delete = 2131623991;
        public static int delete_message = 2131623992;
        public static int delete_title = 2131623993;
        public static int document_actions = 2131623994;
        public static int help_batch_lifecycle = 2131623995;
        public static int help_exclusion = 2131623996;
        public static int help_text = 2131623997;
        public static int help_title = 2131623998;
        public static int intro = 2131623999;
        public static int loading = 2131624000;
        public static int mode_base = 2131624001;
        public static int mode_filter = 2131624002;
        public static int mode_full = 2131624003;
        public static int more = 2131624004;
        public static int next_page = 2131624005;
        public static int open = 2131624006;
        public static int open_play_services = 2131624007;
        public static int page_number = 2131624008;
        public static int pilot_expiry = 2131624009;
        public static int preview_page = 2131624010;
        public static int save_copy = 2131624011;
        public static int save_failed = 2131624012;
        public static int saved_copy = 2131624013;
        public static int scan_description = 2131624014;
        public static int scan_empty = 2131624015;
        public static int scanner_download_error = 2131624016;
        public static int scanner_heading = 2131624017;
        public static int scanner_unavailable = 2131624018;
        public static int scanner_unsupported = 2131624019;
        public static int server_status = 2131624021;
        public static int share = 2131624022;
        public static int share_all = 2131624023;
        public static int share_one = 2131624024;
        public static int thumbnail = 2131624026;
        public static int upload = 2131624027;
        public static int upload_description = 2131624028;
    }

    public static final class style {
        private style() {
        }

        public static int Theme_TorlelorScanner = 2131689738;
    }

    public static final class xml {
        private xml() {
        }

        public static int data_extraction_rules = 2131820544;
        public static int file_paths = 2131820545;
    }
}
