package com.draviria.talkinganimals;

public final class R {
    public static final class anim {
        public static final int slide_down_exit=0x7f040000;
        public static final int slide_up_enter=0x7f040001;
    }
    public static final class attr {
    }
    public static final class color {
        public static final int black=0x7f070004;
        public static final int emptyshop=0x7f070003;
        public static final int jambackground=0x7f070000;
        public static final int shopbackground=0x7f070002;
        public static final int transparent=0x7f070001;
        public static final int white=0x7f070005;
    }
    public static final class drawable {
        public static final int back_icon=0x7f020000;
        public static final int back_icon_button=0x7f020001;
        public static final int back_icon_selected=0x7f020002;
        public static final int best_deal_icon=0x7f020003;
        public static final int bgset_2=0x7f020004;
        public static final int bgset_3=0x7f020005;
        public static final int bgset_4=0x7f020006;
        public static final int bgset_4_selected=0x7f020007;
        public static final int bgset_5=0x7f020008;
        public static final int buy=0x7f020009;
        public static final int buy_button=0x7f02000a;
        public static final int buy_selected=0x7f02000b;
        public static final int close_button=0x7f02000c;
        public static final int coinshop=0x7f02000d;
        public static final int coinshop_button=0x7f02000e;
        public static final int coinshop_selected=0x7f02000f;
        public static final int coinshop_tapjoy_button=0x7f020010;
        public static final int daily_bonus_icon=0x7f020011;
        public static final int daily_bonus_preview=0x7f020012;
        public static final int daily_bonus_speech_bubble=0x7f020013;
        public static final int eat=0x7f020014;
        public static final int eat_button=0x7f020015;
        public static final int eat_selected=0x7f020016;
        public static final int empty_shop=0x7f020017;
        public static final int empty_shop_inset=0x7f020018;
        public static final int five_stars=0x7f020019;
        public static final int get_now=0x7f02001a;
        public static final int get_now_button=0x7f02001b;
        public static final int get_now_selected=0x7f02001c;
        public static final int ic_launcher=0x7f02001d;
        public static final int inventory=0x7f02001e;
        public static final int inventory_button=0x7f02001f;
        public static final int inventory_select_button=0x7f020020;
        public static final int inventory_select_selected_button=0x7f020021;
        public static final int inventory_selected=0x7f020022;
        public static final int inventory_selected_bundle=0x7f020023;
        public static final int invisible_background=0x7f020024;
        public static final int jam_background=0x7f020025;
        public static final int kiwi_logo=0x7f020026;
        public static final int loader_repeat=0x7f020027;
        public static final int loading_bar_filler=0x7f020028;
        public static final int loading_bar_left=0x7f020029;
        public static final int loading_bar_outline=0x7f02002a;
        public static final int loading_bar_right=0x7f02002b;
        public static final int loading_screen_bg=0x7f02002c;
        public static final int ok=0x7f02002d;
        public static final int ok_button=0x7f02002e;
        public static final int ok_selected=0x7f02002f;
        public static final int play=0x7f020030;
        public static final int play_button=0x7f020031;
        public static final int play_selected=0x7f020032;
        public static final int price=0x7f020033;
        public static final int price_selected=0x7f020034;
        public static final int rate_jam_image=0x7f020035;
        public static final int shop=0x7f020036;
        public static final int shop_background=0x7f020037;
        public static final int shop_button=0x7f020038;
        public static final int shop_inventory_title_bar=0x7f020039;
        public static final int shop_selected=0x7f02003a;
        public static final int shop_view_button=0x7f02003b;
        public static final int shop_view_selected_button=0x7f02003c;
        public static final int transparent=0x7f02003d;
        public static final int tutorial=0x7f02003e;
    }
    public static final class id {
        public static final int about=0x7f0b003b;
        public static final int animation_background=0x7f0b001a;
        public static final int animation_container=0x7f0b001c;
        public static final int animation_layout=0x7f0b001b;
        public static final int animation_overlay=0x7f0b001e;
        public static final int animation_overlay_layout=0x7f0b001d;
        public static final int coinshop=0x7f0b0021;
        public static final int coinshop_close_button=0x7f0b0004;
        public static final int coinshop_coins=0x7f0b0003;
        public static final int coinshop_coins_image=0x7f0b0002;
        public static final int coinshop_inset=0x7f0b0000;
        public static final int coinshop_items=0x7f0b0006;
        public static final int coinshop_text=0x7f0b0005;
        public static final int coinshop_title=0x7f0b0001;
        public static final int daily_bonus_text=0x7f0b000b;
        public static final int daily_bonus_title=0x7f0b0008;
        public static final int debug_layout=0x7f0b0024;
        public static final int debug_text=0x7f0b0025;
        public static final int device_details=0x7f0b0026;
        public static final int eat=0x7f0b0020;
        public static final int error_close_button=0x7f0b000f;
        public static final int error_dialog_text=0x7f0b000e;
        public static final int five_stars=0x7f0b0029;
        public static final int inventory=0x7f0b0022;
        public static final int inventory_close_button=0x7f0b0012;
        public static final int inventory_inset=0x7f0b0010;
        public static final int inventory_items=0x7f0b0013;
        public static final int inventory_preview_progress_bar=0x7f0b0016;
        public static final int inventory_title=0x7f0b0011;
        public static final int jam_background=0x7f0b0017;
        public static final int jam_baseview=0x7f0b0007;
        public static final int jambuybutton=0x7f0b000d;
        public static final int jamexitbutton=0x7f0b0009;
        public static final int jampreview=0x7f0b000c;
        public static final int jamtext=0x7f0b000a;
        public static final int kiwi_logo=0x7f0b0033;
        public static final int loader_filler=0x7f0b0036;
        public static final int loading_bar=0x7f0b0034;
        public static final int loading_bar_left=0x7f0b0037;
        public static final int loading_bar_outline=0x7f0b0035;
        public static final int loading_screen_layout=0x7f0b0032;
        public static final int main_layout=0x7f0b0019;
        public static final int placeholder=0x7f0b0018;
        public static final int play=0x7f0b001f;
        public static final int rate_jam_title=0x7f0b0028;
        public static final int shop=0x7f0b0023;
        public static final int shop_buy_button=0x7f0b0031;
        public static final int shop_close_button=0x7f0b002e;
        public static final int shop_coins=0x7f0b002d;
        public static final int shop_coins_image=0x7f0b002c;
        public static final int shop_inset=0x7f0b002a;
        public static final int shop_items=0x7f0b002f;
        public static final int shop_preview_close_button=0x7f0b0030;
        public static final int shop_preview_image=0x7f0b0014;
        public static final int shop_preview_text=0x7f0b0015;
        public static final int shop_title=0x7f0b002b;
        public static final int tutorial_close_button=0x7f0b003a;
        public static final int tutorial_layout=0x7f0b0038;
        public static final int tutorial_screen=0x7f0b0039;
        public static final int user_id_button=0x7f0b0027;
    }
    public static final class layout {
        public static final int coinshop=0x7f030000;
        public static final int daily_bonus=0x7f030001;
        public static final int error_dialog=0x7f030002;
        public static final int inventory=0x7f030003;
        public static final int inventory_preview=0x7f030004;
        public static final int jam=0x7f030005;
        public static final int main=0x7f030006;
        public static final int rate_jam=0x7f030007;
        public static final int shop=0x7f030008;
        public static final int shop_preview=0x7f030009;
        public static final int splash=0x7f03000a;
        public static final int tutorial_splash=0x7f03000b;
    }
    public static final class menu {
        public static final int menu=0x7f0a0000;
    }
    public static final class raw {
        public static final int app_data=0x7f060000;
    }
    public static final class string {
        public static final int app_name=0x7f080002;
        public static final int billing_not_supported_message=0x7f080007;
        public static final int cannot_connect_message=0x7f080009;
        public static final int cannot_connect_title=0x7f080008;
        public static final int coinshop_text=0x7f08000a;
        public static final int hello=0x7f080000;
        public static final int jenkins_build_id=0x7f080001;
        public static final int inventory_title = 0x7f080004;
        public static final int no_purchase = 0x7f080006;
        public static final int shop_title = 0x7f080003;
        public static final int zero = 0x7f080005;
    }
    public static final class style {
        public static final int JamScreen=0x7f090001;
        public static final int MainScreen=0x7f090000;
        public static final int ShopScreen=0x7f090002;
        public static final int SplashScreen=0x7f090003;
    }
    public static final class xml {
        public static final int plugins=0x7f050000;
    }
}
