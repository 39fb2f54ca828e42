package com.veldazo.viewbuilder;

public final class R {

    private R() {}

    public static final class color {

        private color() {}

        public static int black = 0x7f050021;
        public static int ic_launcher_background = 0x7f050036;
        public static int purple_200 = 0x7f05004d;
        public static int purple_500 = 0x7f05004e;
        public static int purple_700 = 0x7f05004f;
        public static int teal_200 = 0x7f05005c;
        public static int teal_700 = 0x7f05005d;
        public static int white = 0x7f050062;
    }

    public static final class drawable {

        private drawable() {}

        public static int ack = 0x7f070059;
        public static int baseline_chevron_left_24 = 0x7f0701a3;
        public static int bookmark = 0x7f07005a;
        public static int clock = 0x7f070063;
        public static int clock1 = 0x7f070064;
        public static int cloudy = 0x7f070065;
        public static int cloudy_day_1 = 0x7f070066;
        public static int cloudy_day_2 = 0x7f070067;
        public static int cloudy_day_3 = 0x7f070068;
        public static int cloudy_night_1 = 0x7f070069;
        public static int cloudy_night_2 = 0x7f07006a;
        public static int cloudy_night_3 = 0x7f07006b;
        public static int day = 0x7f07006c;
        public static int droplet_heavy = 0x7f07006d;
        public static int droplet_moderate = 0x7f07006e;
        public static int dust = 0x7f07006f;
        public static int flag_afghanistan = 0x7f070070;
        public static int flag_aland = 0x7f070071;
        public static int flag_albania = 0x7f070072;
        public static int flag_algeria = 0x7f070073;
        public static int flag_american_samoa = 0x7f070074;
        public static int flag_andorra = 0x7f070075;
        public static int flag_angola = 0x7f070076;
        public static int flag_anguilla = 0x7f070077;
        public static int flag_antarctica = 0x7f070078;
        public static int flag_antigua_and_barbuda = 0x7f070079;
        public static int flag_argentina = 0x7f07007a;
        public static int flag_armenia = 0x7f07007b;
        public static int flag_aruba = 0x7f07007c;
        public static int flag_australia = 0x7f07007d;
        public static int flag_austria = 0x7f07007e;
        public static int flag_azerbaijan = 0x7f07007f;
        public static int flag_bahamas = 0x7f070080;
        public static int flag_bahrain = 0x7f070081;
        public static int flag_bangladesh = 0x7f070082;
        public static int flag_barbados = 0x7f070083;
        public static int flag_belarus = 0x7f070084;
        public static int flag_belgium = 0x7f070085;
        public static int flag_belize = 0x7f070086;
        public static int flag_benin = 0x7f070087;
        public static int flag_bermuda = 0x7f070088;
        public static int flag_bhutan = 0x7f070089;
        public static int flag_bolivia = 0x7f07008a;
        public static int flag_bosnia = 0x7f07008b;
        public static int flag_botswana = 0x7f07008c;
        public static int flag_brazil = 0x7f07008d;
        public static int flag_british_indian_ocean_territory = 0x7f07008e;
        public static int flag_british_virgin_islands = 0x7f07008f;
        public static int flag_brunei = 0x7f070090;
        public static int flag_bulgaria = 0x7f070091;
        public static int flag_burkina_faso = 0x7f070092;
        public static int flag_burundi = 0x7f070093;
        public static int flag_cambodia = 0x7f070094;
        public static int flag_cameroon = 0x7f070095;
        public static int flag_canada = 0x7f070096;
        public static int flag_cape_verde = 0x7f070097;
        public static int flag_cayman_islands = 0x7f070098;
        public static int flag_central_african_republic = 0x7f070099;
        public static int flag_chad = 0x7f07009a;
        public static int flag_chile = 0x7f07009b;
        public static int flag_china = 0x7f07009c;
        public static int flag_christmas_island = 0x7f07009d;
        public static int flag_cocos = 0x7f07009e;
        public static int flag_colombia = 0x7f07009f;
        public static int flag_comoros = 0x7f0700a0;
        public static int flag_cook_islands = 0x7f0700a1;
        public static int flag_costa_rica = 0x7f0700a2;
        public static int flag_cote_divoire = 0x7f0700a3;
        public static int flag_croatia = 0x7f0700a4;
        public static int flag_cuba = 0x7f0700a5;
        public static int flag_curacao = 0x7f0700a6;
        public static int flag_cyprus = 0x7f0700a7;
        public static int flag_czech_republic = 0x7f0700a8;
        public static int flag_democratic_republic_of_the_congo = 0x7f0700a9;
        public static int flag_denmark = 0x7f0700aa;
        public static int flag_djibouti = 0x7f0700ab;
        public static int flag_dominica = 0x7f0700ac;
        public static int flag_dominican_republic = 0x7f0700ad;
        public static int flag_ecuador = 0x7f0700ae;
        public static int flag_egypt = 0x7f0700af;
        public static int flag_el_salvador = 0x7f0700b0;
        public static int flag_equatorial_guinea = 0x7f0700b1;
        public static int flag_eritrea = 0x7f0700b2;
        public static int flag_estonia = 0x7f0700b3;
        public static int flag_ethiopia = 0x7f0700b4;
        public static int flag_falkland_islands = 0x7f0700b5;
        public static int flag_faroe_islands = 0x7f0700b6;
        public static int flag_fiji = 0x7f0700b7;
        public static int flag_finland = 0x7f0700b8;
        public static int flag_france = 0x7f0700b9;
        public static int flag_french_polynesia = 0x7f0700ba;
        public static int flag_gabon = 0x7f0700bb;
        public static int flag_gambia = 0x7f0700bc;
        public static int flag_georgia = 0x7f0700bd;
        public static int flag_germany = 0x7f0700be;
        public static int flag_ghana = 0x7f0700bf;
        public static int flag_gibraltar = 0x7f0700c0;
        public static int flag_greece = 0x7f0700c1;
        public static int flag_greenland = 0x7f0700c2;
        public static int flag_grenada = 0x7f0700c3;
        public static int flag_guadeloupe = 0x7f0700c4;
        public static int flag_guam = 0x7f0700c5;
        public static int flag_guatemala = 0x7f0700c6;
        public static int flag_guernsey = 0x7f0700c7;
        public static int flag_guinea = 0x7f0700c8;
        public static int flag_guinea_bissau = 0x7f0700c9;
        public static int flag_guyana = 0x7f0700ca;
        public static int flag_guyane = 0x7f0700cb;
        public static int flag_haiti = 0x7f0700cc;
        public static int flag_honduras = 0x7f0700cd;
        public static int flag_hong_kong = 0x7f0700ce;
        public static int flag_hungary = 0x7f0700cf;
        public static int flag_iceland = 0x7f0700d0;
        public static int flag_india = 0x7f0700d1;
        public static int flag_indonesia = 0x7f0700d2;
        public static int flag_iran = 0x7f0700d3;
        public static int flag_iraq = 0x7f0700d4;
        public static int flag_iraq_new = 0x7f0700d5;
        public static int flag_ireland = 0x7f0700d6;
        public static int flag_isleof_man = 0x7f0700d7;
        public static int flag_israel = 0x7f0700d8;
        public static int flag_italy = 0x7f0700d9;
        public static int flag_jamaica = 0x7f0700da;
        public static int flag_japan = 0x7f0700db;
        public static int flag_jersey = 0x7f0700dc;
        public static int flag_jordan = 0x7f0700dd;
        public static int flag_kazakhstan = 0x7f0700de;
        public static int flag_kenya = 0x7f0700df;
        public static int flag_kiribati = 0x7f0700e0;
        public static int flag_kosovo = 0x7f0700e1;
        public static int flag_kuwait = 0x7f0700e2;
        public static int flag_kyrgyzstan = 0x7f0700e3;
        public static int flag_laos = 0x7f0700e4;
        public static int flag_latvia = 0x7f0700e5;
        public static int flag_lebanon = 0x7f0700e6;
        public static int flag_lesotho = 0x7f0700e7;
        public static int flag_liberia = 0x7f0700e8;
        public static int flag_libya = 0x7f0700e9;
        public static int flag_liechtenstein = 0x7f0700ea;
        public static int flag_lithuania = 0x7f0700eb;
        public static int flag_luxembourg = 0x7f0700ec;
        public static int flag_macao = 0x7f0700ed;
        public static int flag_macedonia = 0x7f0700ee;
        public static int flag_madagascar = 0x7f0700ef;
        public static int flag_malawi = 0x7f0700f0;
        public static int flag_malaysia = 0x7f0700f1;
        public static int flag_maldives = 0x7f0700f2;
        public static int flag_mali = 0x7f0700f3;
        public static int flag_malta = 0x7f0700f4;
        public static int flag_marshall_islands = 0x7f0700f5;
        public static int flag_martinique = 0x7f0700f6;
        public static int flag_mauritania = 0x7f0700f7;
        public static int flag_mauritius = 0x7f0700f8;
        public static int flag_mexico = 0x7f0700f9;
        public static int flag_micronesia = 0x7f0700fa;
        public static int flag_moldova = 0x7f0700fb;
        public static int flag_monaco = 0x7f0700fc;
        public static int flag_mongolia = 0x7f0700fd;
        public static int flag_montserrat = 0x7f0700fe;
        public static int flag_morocco = 0x7f0700ff;
        public static int flag_mozambique = 0x7f070100;
        public static int flag_myanmar = 0x7f070101;
        public static int flag_namibia = 0x7f070102;
        public static int flag_nauru = 0x7f070103;
        public static int flag_nepal = 0x7f070104;
        public static int flag_netherlands = 0x7f070105;
        public static int flag_netherlands_antilles = 0x7f070106;
        public static int flag_new_caledonia = 0x7f070107;
        public static int flag_new_zealand = 0x7f070108;
        public static int flag_nicaragua = 0x7f070109;
        public static int flag_niger = 0x7f07010a;
        public static int flag_nigeria = 0x7f07010b;
        public static int flag_niue = 0x7f07010c;
        public static int flag_norfolk_island = 0x7f07010d;
        public static int flag_north_korea = 0x7f07010e;
        public static int flag_northern_mariana_islands = 0x7f07010f;
        public static int flag_norway = 0x7f070110;
        public static int flag_of_montenegro = 0x7f070111;
        public static int flag_oman = 0x7f070112;
        public static int flag_pakistan = 0x7f070113;
        public static int flag_palau = 0x7f070114;
        public static int flag_palestine = 0x7f070115;
        public static int flag_panama = 0x7f070116;
        public static int flag_papua_new_guinea = 0x7f070117;
        public static int flag_paraguay = 0x7f070118;
        public static int flag_peru = 0x7f070119;
        public static int flag_philippines = 0x7f07011a;
        public static int flag_pitcairn_islands = 0x7f07011b;
        public static int flag_poland = 0x7f07011c;
        public static int flag_portugal = 0x7f07011d;
        public static int flag_puerto_rico = 0x7f07011e;
        public static int flag_qatar = 0x7f07011f;
        public static int flag_republic_of_the_congo = 0x7f070120;
        public static int flag_romania = 0x7f070121;
        public static int flag_russian_federation = 0x7f070122;
        public static int flag_rwanda = 0x7f070123;
        public static int flag_saint_barthelemy = 0x7f070124;
        public static int flag_saint_helena = 0x7f070125;
        public static int flag_saint_kitts_and_nevis = 0x7f070126;
        public static int flag_saint_lucia = 0x7f070127;
        public static int flag_saint_martin = 0x7f070128;
        public static int flag_saint_pierre = 0x7f070129;
        public static int flag_saint_vicent_and_the_grenadines = 0x7f07012a;
        public static int flag_samoa = 0x7f07012b;
        public static int flag_san_marino = 0x7f07012c;
        public static int flag_sao_tome_and_principe = 0x7f07012d;
        public static int flag_saudi_arabia = 0x7f07012e;
        public static int flag_senegal = 0x7f07012f;
        public static int flag_serbia = 0x7f070130;
        public static int flag_serbia_and_montenegro = 0x7f070131;
        public static int flag_seychelles = 0x7f070132;
        public static int flag_sierra_leone = 0x7f070133;
        public static int flag_singapore = 0x7f070134;
        public static int flag_sint_maarten = 0x7f070135;
        public static int flag_slovakia = 0x7f070136;
        public static int flag_slovenia = 0x7f070137;
        public static int flag_soloman_islands = 0x7f070138;
        public static int flag_somalia = 0x7f070139;
        public static int flag_south_africa = 0x7f07013a;
        public static int flag_south_georgia = 0x7f07013b;
        public static int flag_south_korea = 0x7f07013c;
        public static int flag_south_sudan = 0x7f07013d;
        public static int flag_soviet_union = 0x7f07013e;
        public static int flag_spain = 0x7f07013f;
        public static int flag_sri_lanka = 0x7f070140;
        public static int flag_sudan = 0x7f070141;
        public static int flag_suriname = 0x7f070142;
        public static int flag_swaziland = 0x7f070143;
        public static int flag_sweden = 0x7f070144;
        public static int flag_switzerland = 0x7f070145;
        public static int flag_syria = 0x7f070146;
        public static int flag_taiwan = 0x7f070147;
        public static int flag_tajikistan = 0x7f070148;
        public static int flag_tanzania = 0x7f070149;
        public static int flag_thailand = 0x7f07014a;
        public static int flag_tibet = 0x7f07014b;
        public static int flag_timor_leste = 0x7f07014c;
        public static int flag_togo = 0x7f07014d;
        public static int flag_tokelau = 0x7f07014e;
        public static int flag_tonga = 0x7f07014f;
        public static int flag_transparent = 0x7f070150;
        public static int flag_trinidad_and_tobago = 0x7f070151;
        public static int flag_tunisia = 0x7f070152;
        public static int flag_turkey = 0x7f070153;
        public static int flag_turkmenistan = 0x7f070154;
        public static int flag_turks_and_caicos_islands = 0x7f070155;
        public static int flag_tuvalu = 0x7f070156;
        public static int flag_uae = 0x7f070157;
        public static int flag_uganda = 0x7f070158;
        public static int flag_ukraine = 0x7f070159;
        public static int flag_united_kingdom = 0x7f07015a;
        public static int flag_united_states_of_america = 0x7f07015b;
        public static int flag_uruguay = 0x7f07015c;
        public static int flag_us_virgin_islands = 0x7f07015d;
        public static int flag_uzbekistan = 0x7f07015e;
        public static int flag_vanuatu = 0x7f07015f;
        public static int flag_vatican_city = 0x7f070160;
        public static int flag_venezuela = 0x7f070161;
        public static int flag_vietnam = 0x7f070162;
        public static int flag_wallis_and_futuna = 0x7f070163;
        public static int flag_yemen = 0x7f070164;
        public static int flag_zambia = 0x7f070165;
        public static int flag_zimbabwe = 0x7f070166;
        public static int fog = 0x7f070167;
        public static int gear_12 = 0x7f070168;
        public static int haze = 0x7f070169;
        public static int hide_svgrepo_com = 0x7f07016a;
        public static int hide_svgrepo_com__1_ = 0x7f07016b;
        public static int history = 0x7f07016c;
        public static int humiditygrey = 0x7f07016d;
        public static int ic_bell_check_outline = 0x7f0701a4;
        public static int ic_broken_image = 0x7f07016e;
        public static int ic_connection_error = 0x7f070175;
        public static int ic_launcher_background = 0x7f070176;
        public static int ic_launcher_foreground = 0x7f070177;
        public static int info = 0x7f070178;
        public static int loading_img = 0x7f070179;
        public static int mist = 0x7f07017a;
        public static int na = 0x7f07017b;
        public static int night = 0x7f07017c;
        public static int notifications = 0x7f070189;
        public static int outline_humidity_mid_24 = 0x7f07018b;
        public static int p1 = 0x7f07018c;
        public static int p2 = 0x7f07018d;
        public static int rainy_1 = 0x7f07018e;
        public static int rainy_2 = 0x7f07018f;
        public static int rainy_3 = 0x7f070190;
        public static int rainy_4 = 0x7f070191;
        public static int rainy_5 = 0x7f070192;
        public static int rainy_6 = 0x7f070193;
        public static int rainy_7 = 0x7f070194;
        public static int show_svgrepo_com = 0x7f070195;
        public static int show_svgrepo_com__1_ = 0x7f070196;
        public static int snowy_1 = 0x7f070197;
        public static int snowy_2 = 0x7f070198;
        public static int snowy_3 = 0x7f070199;
        public static int snowy_4 = 0x7f07019a;
        public static int snowy_5 = 0x7f07019b;
        public static int snowy_6 = 0x7f07019c;
        public static int thunder = 0x7f07019e;
        public static int weather_sagittarius = 0x7f0701a1;
        public static int weather_sunset = 0x7f0701a2;
    }

    public static final class mipmap {

        private mipmap() {}

        public static int ic_launcher = 0x7f0c0000;
        public static int ic_launcher_foreground = 0x7f0c0001;
        public static int ic_launcher_round = 0x7f0c0002;
    }

    public static final class raw {

        private raw() {}

        public static int config = 0x7f0d0000;
    }

    public static final class string {

        private string() {}

        public static int action_sign_in = 0x7f0e001b;
        public static int action_sign_in_short = 0x7f0e001c;
        public static int app_name = 0x7f0e001e;
        public static int dataSourceLimit = 0x7f0e0029;
        public static int invalid_password = 0x7f0e002f;
        public static int invalid_username = 0x7f0e0030;
        public static int loading = 0x7f0e0031;
        public static int loading_failed = 0x7f0e0032;
        public static int login_failed = 0x7f0e0033;
        public static int prompt_email = 0x7f0e006f;
        public static int prompt_password = 0x7f0e0070;
        public static int retry = 0x7f0e0073;
        public static int returnToLogin = 0x7f0e0074;
        public static int testConn = 0x7f0e007f;
        public static int verify = 0x7f0e0082;
        public static int welcome = 0x7f0e0083;
    }

    public static final class style {

        private style() {}

        public static int Theme_ViewBuilder = 0x7f0f010f;
    }

    public static final class xml {

        private xml() {}

        public static int backup_rules = 0x7f110000;
        public static int data_extraction_rules = 0x7f110001;
    }
}
