package ru.lornetec.soc;

public final class R {
    public static final class style {
        public static final int Game = 0x7f030000;
        public static final int Launcher = 0x7f030001;
    }
    public static final class drawable {
        public static final int btn_aim = 0x7f010000;
        public static final int btn_assist = 0x7f010001;
        public static final int btn_back = 0x7f010002;
        public static final int btn_bandage = 0x7f010003;
        public static final int btn_belt = 0x7f010004;
        public static final int btn_binoc = 0x7f010005;
        public static final int btn_bolt = 0x7f010006;
        public static final int btn_crouch = 0x7f010007;
        public static final int btn_drop = 0x7f010008;
        public static final int btn_fire = 0x7f010009;
        public static final int btn_firemode = 0x7f01000a;
        public static final int btn_food = 0x7f01000b;
        public static final int btn_grenade = 0x7f01000c;
        public static final int btn_gyro = 0x7f01000d;
        public static final int btn_heal = 0x7f01000e;
        public static final int btn_inventory = 0x7f01000f;
        public static final int btn_it_antirad = 0x7f010010;
        public static final int btn_it_bread = 0x7f010011;
        public static final int btn_it_conserva = 0x7f010012;
        public static final int btn_it_energy = 0x7f010013;
        public static final int btn_it_kolbasa = 0x7f010014;
        public static final int btn_it_medkit = 0x7f010015;
        public static final int btn_it_medkit_army = 0x7f010016;
        public static final int btn_it_medkit_sci = 0x7f010017;
        public static final int btn_it_vodka = 0x7f010018;
        public static final int btn_jump = 0x7f010019;
        public static final int btn_knife = 0x7f01001a;
        public static final int btn_lean_l = 0x7f01001b;
        public static final int btn_lean_r = 0x7f01001c;
        public static final int btn_map = 0x7f01001d;
        public static final int btn_medkit = 0x7f01001e;
        public static final int btn_menu = 0x7f01001f;
        public static final int btn_nv = 0x7f010020;
        public static final int btn_pda = 0x7f010021;
        public static final int btn_pistol = 0x7f010022;
        public static final int btn_qload = 0x7f010023;
        public static final int btn_qsave = 0x7f010024;
        public static final int btn_reload = 0x7f010025;
        public static final int btn_rifle = 0x7f010026;
        public static final int btn_sprint = 0x7f010027;
        public static final int btn_torch = 0x7f010028;
        public static final int btn_use = 0x7f010029;
        public static final int btn_walk = 0x7f01002a;
        public static final int btn_weapons = 0x7f01002b;
        public static final int btn_wpn_func = 0x7f01002c;
        public static final int btn_wpn_next = 0x7f01002d;
        public static final int divider = 0x7f01002e;
        public static final int emblem = 0x7f01002f;
        public static final int ic_launcher = 0x7f010030;
        public static final int ic_launcher_bg = 0x7f010031;
        public static final int ic_launcher_fg = 0x7f010032;
        public static final int metal = 0x7f010033;
        public static final int plate = 0x7f010034;
        public static final int plate_amber = 0x7f010035;
        public static final int scene_a = 0x7f010036;
        public static final int scene_b = 0x7f010037;
        public static final int scene_c = 0x7f010038;
    }
    public static final class string {
        public static final int app_name = 0x7f020000;
    }
}
