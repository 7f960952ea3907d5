package com.zalsarix.pillmania;

public final class R {
    public static final class array {
        public static final int game_modes=0x7f050000;
    }
    public static final class attr {
    }
    public static final class drawable {
        public static final int app=0x7f020000;
        public static final int background=0x7f020001;
        public static final int bblock=0x7f020002;
        public static final int bg=0x7f020003;
        public static final int butl=0x7f020004;
        public static final int buto=0x7f020005;
        public static final int butr=0x7f020006;
        public static final int butrot=0x7f020007;
        public static final int butu=0x7f020008;
        public static final int bvirus=0x7f020009;
        public static final int fnt=0x7f02000a;
        public static final int gl=0x7f02000b;
        public static final int gl2=0x7f02000c;
        public static final int info=0x7f02000d;
        public static final int pillb=0x7f02000e;
        public static final int pillr=0x7f02000f;
        public static final int pills1=0x7f020010;
        public static final int pills2=0x7f020011;
        public static final int pilly=0x7f020012;
        public static final int rblock=0x7f020013;
        public static final int rvirus=0x7f020014;
        public static final int title=0x7f020015;
        public static final int yblock=0x7f020016;
        public static final int yvirus=0x7f020017;
    }
    public static final class id {
        public static final int Name=0x7f070002;
        public static final int ad=0x7f070007;
        public static final int bannerView=0x7f070006;
        public static final int checkbox01=0x7f070009;
        public static final int checkbox02=0x7f07000b;
        public static final int go_button=0x7f070001;
        public static final int label=0x7f070000;
        public static final int mdotm_ad_view=0x7f070005;
        public static final int pillmania=0x7f070003;
        public static final int text=0x7f070004;
        public static final int tv1=0x7f070008;
        public static final int tv2=0x7f07000a;
    }
    public static final class layout {
        public static final int about=0x7f030000;
        public static final int hiscore=0x7f030001;
        public static final int main=0x7f030002;
        public static final int settings=0x7f030003;
    }
    public static final class raw {
        public static final int sdi=0x7f040000;
        public static final int sga=0x7f040001;
        public static final int sne=0x7f040002;
        public static final int sse=0x7f040003;
        public static final int stroll=0x7f040004;
    }
    public static final class string {
        public static final int app_name=0x7f060000;
        public static final int moveleft=0x7f060001;
        public static final int moveright=0x7f060002;
        public static final int shoot=0x7f060003;
    }
}
