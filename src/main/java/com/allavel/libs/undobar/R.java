package com.allavel.libs.undobar;

public final class R {
    public static final class dimen {
        public static final int button_corner_radius = 2131361813;
        public static final int button_drawable_padding = 2131361814;
        public static final int divider_margin = 2131361819;
        public static final int undo_bar_height = 2131361838;
        public static final int undo_bar_max_width = 2131361839;
        public static final int undo_bar_outer_margin = 2131361840;
        public static final int undo_bar_padding = 2131361841;
    }

    public static final class color {
        public static final int button_background = 2131296259;
        public static final int button_background_pressed = 2131296260;
        public static final int button_text = 2131296261;
        public static final int divider = 2131296314;
        public static final int message_text = 2131296315;
    }

    public static final class drawable {
        public static final int background_left = 2130837617;
        public static final int background_right = 2130837618;
        public static final int button = 2130837651;
        public static final int button_background = 2130838102;
        public static final int button_focused = 2130837652;
        public static final int button_pressed = 2130837653;
        public static final int button_wrapper_background = 2130838103;
        public static final int ic_undo = 2130837976;
        public static final int message_background = 2130838104;
        public static final int root_background = 2130838105;
        public static final int toast_frame = 2130838098;
    }

    public static final class id {
        public static final int button = 2131427583;
        public static final int message = 2131427582;
        public static final int undoBar = 2131427581;
    }

    public static final class layout {
        public static final int undo_bar = 2130903117;
    }

    public static final class string {
        public static final int undo = 2131624205;
    }

    public static final class style {
        public static final int Button = 2131689473;
        public static final int ButtonWrapper = 2131689474;
        public static final int Divider = 2131689484;
        public static final int Message = 2131689490;
        public static final int Root = 2131689494;
    }
}
