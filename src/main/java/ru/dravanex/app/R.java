package ru.dravanex.app;

public final class R {

    private R() {
    }

    public static final class drawable {

        public static int bg_button_accent = 2130968576;
        public static int bg_button_dark = 2130968577;
        public static int bg_button_light = 2130968578;
        public static int bg_cabinet_hero = 2130968579;
        public static int bg_chip_active = 2130968580;
        public static int bg_chip_idle = 2130968581;
        public static int bg_input_field = 2130968582;
        public static int bg_player_card = 2130968583;
        public static int bg_player_daylight = 2130968584;
        public static int bg_player_disco = 2130968585;
        public static int bg_player_evening = 2130968586;
        public static int bg_player_premium = 2130968587;
        public static int bg_queue_item = 2130968588;
        public static int bg_round_control = 2130968589;
        public static int bg_round_play = 2130968590;
        public static int bg_status = 2130968591;
        public static int bg_subscription_status = 2130968592;
        public static int bg_time_button = 2130968593;
        public static int bg_time_button_active = 2130968594;
        public static int bg_white_card = 2130968595;
        public static int ic_dravanex = 2130968596;

        private drawable() {
        }
    }

    public static final class color {

        public static int m4_accent = 2130837506;
        public static int m4_accent_dark = 2130837507;
        public static int m4_accent_soft = 2130837508;
        public static int m4_bg = 2130837509;
        public static int m4_card = 2130837510;
        public static int m4_dark = 2130837511;
        public static int m4_dark_2 = 2130837512;
        public static int m4_disco_bg = 2130837513;
        public static int m4_green = 2130837514;
        public static int m4_line = 2130837515;
        public static int m4_muted = 2130837516;
        public static int m4_premium_bg = 2130837517;
        public static int m4_text = 2130837518;
        public static int m4_white = 2130837519;

        private color() {
        }
    }

    public static final class id {

        public static int accessStatusValue = 2131034112;
        public static int autopilotButton = 2131034153;
        public static int autopilotNote = 2131034154;
        public static int billingEmailInput = 2131034155;
        public static int billingProfileCard = 2131034156;
        public static int cardPayButton = 2131034159;
        public static int chipDisco = 2131034160;
        public static int chipMain = 2131034161;
        public static int chipPremium = 2131034162;
        public static int chipRussian = 2131034163;
        public static int coverImage = 2131034165;
        public static int createInvoiceButton = 2131034166;
        public static int currentTime = 2131034167;
        public static int dayButton = 2131034168;
        public static int documentsScroll = 2131034170;
        public static int durationTime = 2131034171;
        public static int entityIpButton = 2131034173;
        public static int entityOooButton = 2131034174;
        public static int eveningButton = 2131034175;
        public static int innInput = 2131034180;
        public static int invoicesContainer = 2131034181;
        public static int invoicesState = 2131034182;
        public static int kppField = 2131034184;
        public static int kppInput = 2131034185;
        public static int legalAddressInput = 2131034186;
        public static int legalNameInput = 2131034187;
        public static int loginButton = 2131034190;
        public static int loginProgress = 2131034191;
        public static int loginStatus = 2131034192;
        public static int loginWebView = 2131034193;
        public static int logoutButton = 2131034194;
        public static int morningButton = 2131034197;
        public static int navCabinet = 2131034198;
        public static int navDocuments = 2131034199;
        public static int navPlayer = 2131034200;
        public static int navPlaylists = 2131034201;
        public static int navSubscription = 2131034202;
        public static int nextButton = 2131034203;
        public static int ogrnInput = 2131034208;
        public static int openDisco = 2131034209;
        public static int openMainMusic = 2131034210;
        public static int openPlayerButton = 2131034211;
        public static int openPlaylistsLink = 2131034212;
        public static int openPremium = 2131034213;
        public static int playPauseButton = 2131034214;
        public static int playerCard = 2131034215;
        public static int premiumButton = 2131034216;
        public static int prevButton = 2131034217;
        public static int profileMessage = 2131034218;
        public static int profileState = 2131034219;
        public static int progressBar = 2131034220;
        public static int queueContainer = 2131034221;
        public static int refreshInvoices = 2131034222;
        public static int renewButton = 2131034223;
        public static int saveProfileButton = 2131034226;
        public static int serviceBadge = 2131034227;
        public static int statusText = 2131034228;
        public static int subscriptionBadge = 2131034230;
        public static int subscriptionNote = 2131034231;
        public static int subscriptionStatus = 2131034232;
        public static int subscriptionTitle = 2131034233;
        public static int subscriptionUntil = 2131034234;
        public static int subscriptionUntilValue = 2131034235;
        public static int timeCard = 2131034252;
        public static int topCreateInvoiceButton = 2131034254;
        public static int trackSubtitle = 2131034255;
        public static int trackTitle = 2131034256;

        private id() {
        }
    }

    public static final class layout {

        public static int activity_cabinet = 2131165184;
        public static int activity_documents = 2131165185;
        public static int activity_login = 2131165186;
        public static int activity_main = 2131165187;
        public static int activity_playlists = 2131165188;
        public static int activity_subscription = 2131165189;

        private layout() {
        }
    }

    public static final class string {

        public static int app_name = 2131230721;

        private string() {
        }
    }

    public static final class style {

        public static int Theme_DravaNex = 2131296266;

        private style() {
        }
    }
}
