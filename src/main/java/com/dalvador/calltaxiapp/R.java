package com.dalvador.calltaxiapp;

public final class R {

	private R() {
	}

	public static final class drawable {

		private drawable() {
		}

		public static final int app_icon = 2131099731;
		public static final int bg = 2131099732;
		public static final int bkg_address = 2131099734;
		public static final int bkg_drawer_item = 2131099738;
		public static final int bkg_driver_accepted = 2131099739;
		public static final int bkg_gray_dark_bordered = 2131099740;
		public static final int bkg_splash = 2131099742;
		public static final int bottom_bar = 2131099746;
		public static final int bottom_bar_pickup = 2131099747;
		public static final int btn_calltaxi = 2131099748;
		public static final int btn_standard = 2131099751;
		public static final int cancel = 2131099753;
		public static final int check = 2131099759;
		public static final int clock = 2131099761;
		public static final int exit = 2131099785;
		public static final int logo = 2131099985;
		public static final int msg_big = 2131100008;
		public static final int pinpoint = 2131100027;
		public static final int progressbar_indeterminate_holo1 = 2131100032;
		public static final int progressbar_indeterminate_holo2 = 2131100033;
		public static final int progressbar_indeterminate_holo3 = 2131100034;
		public static final int progressbar_indeterminate_holo4 = 2131100035;
		public static final int progressbar_indeterminate_holo5 = 2131100036;
		public static final int progressbar_indeterminate_holo6 = 2131100037;
		public static final int progressbar_indeterminate_holo7 = 2131100038;
		public static final int progressbar_indeterminate_holo8 = 2131100039;
		public static final int splash_screen = 2131100050;
		public static final int taxi = 2131100051;
	}

	public static final class string {

		private string() {
		}

		public static final int app_name = 2131492896;
		public static final int cityCoords = 2131492906;
		public static final int city_name = 2131492907;
		public static final int company_name = 2131492928;
        public static final int label_service = 2131492965;
		public static final int monitor_car_position_after_timeout = 2131492972;
		public static final int server_ip = 2131493035;
		public static final int server_port = 2131493036;
        public static final int skobbler_api_key = 2131493039;
		public static final int tech_support_phone = 2131493049;
		public static final int trade_rel_phone = 2131493054;
	}

    public static final class color {
        public static final int bar_color = 2130968606;
        public static final int bar_color_transp = 2130968607;
        public static final int bkg_splash = 2130968608;
        public static final int btn_call_taxi_text_color = 2130968617;
        public static final int btn_text_color = 2130968618;

        private color() {
        }
    }

}
