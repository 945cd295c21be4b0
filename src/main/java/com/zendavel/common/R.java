package com.zendavel.common;

public final class R {

    public static final class id {
        public static final int direct_notification=0x7f050000;
        public static final int interstitial_notification=0x7f050001;
    }
    public static final class string {
        public static final int app_name=0x7f060000;
    }
    public static final class style {
        public static final int ButtonBar=0x7f070001;
        public static final int ButtonBarButton=0x7f070002;
        public static final int InterstitialDialogLayout=0x7f070000;
        public static final int Theme_Dialog=0x7f070004;
        public static final int Theme_Light=0x7f070003;
    }
}
