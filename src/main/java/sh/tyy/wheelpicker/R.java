package sh.tyy.wheelpicker;

public final class R {
    private R() { }

    public static final class anim {
        public static final int wheel_sheet_translate_in = 2130772024;
        public static final int wheel_sheet_translate_out = 2130772025;
        private anim() { }
    }

    public static final class attr {
        public static final int highlighting_visible = 2130969192;
        private attr() { }
    }

    public static final class color {
        public static final int text_wheel_disable_text_color = 2131100449;
        public static final int text_wheel_highlight_bg_color = 2131100450;
        public static final int text_wheel_text_color = 2131100451;
        public static final int wheel_action_sheet_bg_color = 2131100454;
        private color() { }
    }

    public static final class dimen {
        public static final int text_wheel_picker_item_height = 2131165990;
        public static final int text_wheel_picker_text_size = 2131165991;
        public static final int wheel_action_sheet_bg_radius = 2131166004;
        public static final int wheel_picker_highlight_radius = 2131166005;
        private dimen() { }
    }

    public static final class drawable {
        public static final int text_wheel_colors = 2131231368;
        public static final int text_wheel_highlight_bg = 2131231369;
        public static final int wheel_action_sheet_bg = 2131231372;
        private drawable() { }
    }

    public static final class id {
        public static final int container_view = 2131362116;
        public static final int desc = 2131362142;
        public static final int left_picker = 2131362350;
        public static final int mid_picker = 2131362417;
        public static final int ok_button = 2131362501;
        public static final int right_picker = 2131362558;
        public static final int title = 2131362741;
        private id() { }
    }

    public static final class layout {
        public static final int item_wheel_picker = 2131558513;
        public static final int item_wheel_picker_custom = 2131558514;
        public static final int picker_action_sheet_content = 2131558586;
        public static final int triple_picker_view = 2131558619;
        private layout() { }
    }

    public static final class string {
        public static final int day_time_picker_format_day = 2131951798;
        private string() { }
    }

    public static final class style {
        public static final int WheelSheetTranslate = 2132017936;
        private style() { }
    }

    public static final class styleable {
        public static final int[] TextWheelPickerView = new int[] {
            2130969192
        };
        public static final int TextWheelPickerView_highlighting_visible = 0;
        private styleable() { }
    }
}
