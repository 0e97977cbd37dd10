package com.pelsavia.jurassicworld.apatosaurus;

/**
 * Auto-generated constants.
 */
public final class R {
	public static final class attr {
	};
	public static final class drawable {
		public static final int bg = 2130837504;

		/**
		 * Icon for the "backward" button.
		 */
		public static final int btn_backward = 2130837505;

		/**
		 * Black button.
		 */
		public static final int btn_black = 2130837506;

		/**
		 * Icon for the "forward" button.
		 */
		public static final int btn_forward = 2130837507;

		/**
		 * Icon for the "next" button.
		 */
		public static final int btn_next = 2130837508;

		/**
		 * Icon for the "pause" button.
		 */
		public static final int btn_pause = 2130837509;

		/**
		 * Icon for the "play" button.
		 */
		public static final int btn_play = 2130837510;

		/**
		 * Icon for the "playlist" button.
		 */
		public static final int btn_playlist = 2130837511;

		/**
		 * Icon for the "previous" button.
		 */
		public static final int btn_previous = 2130837512;

		/**
		 * Icon for the "repeat" button.
		 */
		public static final int btn_repeat = 2130837513;

		/**
		 * Icon for the "repeat" button when focused.
		 */
		public static final int btn_repeat_focused = 2130837514;

		/**
		 * Icon for the "shuffle" button.
		 */
		public static final int btn_shuffle = 2130837515;

		/**
		 * Icon for the "shuffle" button when focused.
		 */
		public static final int btn_shuffle_focused = 2130837516;

		public static final int gradient_bg = 2130837517;

		public static final int gradient_bg_hover = 2130837518;

		/**
		 * Icon for the download notification.
		 */
		public static final int ic_download_notification = 2130837519;

		public static final int ic_launcher = 2130837520;

		public static final int img_btn_backward = 2130837521;

		public static final int img_btn_backward_pressed = 2130837522;

		public static final int img_btn_forward = 2130837523;

		public static final int img_btn_forward_pressed = 2130837524;

		public static final int img_btn_next = 2130837525;

		public static final int img_btn_next_pressed = 2130837526;

		public static final int img_btn_pause = 2130837527;

		public static final int img_btn_pause_pressed = 2130837528;

		public static final int img_btn_play = 2130837529;

		public static final int img_btn_play_pressed = 2130837530;

		public static final int img_btn_playlist = 2130837531;

		public static final int img_btn_playlist_pressed = 2130837532;

		public static final int img_btn_previous = 2130837533;

		public static final int img_btn_previous_pressed = 2130837534;

		public static final int img_btn_repeat = 2130837535;

		public static final int img_btn_repeat_pressed = 2130837536;

		public static final int img_btn_shuffle = 2130837537;

		public static final int img_btn_shuffle_pressed = 2130837538;

		public static final int img_seekbar_bg = 2130837539;

		public static final int img_seekbar_progress_blue = 2130837540;

		public static final int list_selector = 2130837541;

		public static final int notify_panel_notification_icon_bg = 2130837542;

		/**
		 * Icon for the seek slider.
		 */
		public static final int seek_handler = 2130837543;

		/**
		 * The foreground progress.
		 */
		public static final int seekbar_progress = 2130837544;

		/**
		 * The background for the progress bar.
		 */
		public static final int seekbar_progress_bg = 2130837545;

		public static final int track_info_bg = 2130837546;
	};
	public static final class dimen {
		public static final int activity_horizontal_margin = 2131165184;

		public static final int activity_vertical_margin = 2131165185;
	};
	public static final class id {
		public static final int action_settings = 2131296288;
		public static final int appIcon = 2131296280;
		public static final int btnBackward = 2131296267;
		public static final int btnForward = 2131296270;
		public static final int btnMovieType = 2131296264;
		public static final int btnNext = 2131296271;
		public static final int btnPause = 2131296268;
		public static final int btnPlay = 2131296269;
		public static final int btnPlaylist = 2131296260;
		public static final int btnPrevious = 2131296266;
		public static final int btnRepeat = 2131296262;
		public static final int btnShuffle = 2131296263;
		public static final int cn_image = 2131296276;
		public static final int cn_text = 2131296278;
		public static final int cn_title = 2131296277;
		public static final int controlButtons = 2131296261;
		public static final int description = 2131296286;
		public static final int leftSurface = 2131296256;
		public static final int notificationLayout = 2131296279;
		public static final int player_footer_bg = 2131296265;
		public static final int player_header_bg = 2131296258;
		public static final int progress_bar = 2131296285;
		public static final int progress_bar_frame = 2131296284;
		public static final int progress_text = 2131296281;
		public static final int rightSurface = 2131296257;
		public static final int songCurrentDurationLabel = 2131296274;
		public static final int songProgressBar = 2131296272;
		public static final int songTitle = 2131296259;
		public static final int songTotalDurationLabel = 2131296275;
		public static final int spacer = 2131296287;
		public static final int time_remaining = 2131296283;
		public static final int timerDisplay = 2131296273;
		public static final int title = 2131296282;
	};
	public static final class layout {
		public static final int activity_main = 2130903040;

		public static final int activity_scrubber = 2130903041;

		/**
		 * Player footer bar layout.
		 */
		public static final int bg_player_footer = 2130903042;

		/**
		 * Player header bar layout.
		 */
		public static final int bg_player_header = 2130903043;

		/**
		 * Notification entry.
		 */
		public static final int custom_notification = 2130903044;

		public static final int rounded_corner = 2130903045;

		/**
		 * Progress bar layout for a notification.
		 */
		public static final int status_bar_ongoing_event_progress_bar = 2130903046;
	};
	public static final class menu {

		public static final int main = 2131230720;
	};
	public static final class raw {
		public static final int efigs = 2130968576;

		public static final int efigs_sdf = 2130968577;

		public static final int loading_indicator = 2130968578;

		public static final int out_of_disk_space_warning = 2130968579;

		public static final int sound_assets = 2130968580;
	};
	public static final class string {
		public static final int action_settings = 2131034136;
		public static final int app_name = 2131034135;
		public static final int buffering = 2131034141;
		public static final int download_error_cannot_resume = 2131034150;
		public static final int download_error_device_not_found = 2131034151;
		public static final int download_error_file_already_exists = 2131034152;
		public static final int download_error_file_error = 2131034153;
		public static final int download_error_http_data_error = 2131034154;
		public static final int download_error_insufficient_space = 2131034155;
		public static final int download_error_too_many_redirects = 2131034156;
		public static final int download_error_unhandled_http_code = 2131034157;
		public static final int download_error_unknown = 2131034158;
		public static final int downloading = 2131034142;
		public static final int downloading_notification = 2131034146;
		public static final int downloading_notification_complete = 2131034147;
		public static final int downloading_notification_content = 2131034149;
		public static final int downloading_notification_title = 2131034148;
		public static final int kilobytes_per_second = 2131034132;
		public static final int media_not_found = 2131034138;
		public static final int server_error = 2131034144;
		public static final int sharedUserLabel = 2131034137;
		public static final int state_completed = 2131034119;
		public static final int state_connecting = 2131034117;
		public static final int state_downloading = 2131034118;
		public static final int state_failed = 2131034131;
		public static final int state_failed_cancelled = 2131034130;
		public static final int state_failed_fetching_url = 2131034128;
		public static final int state_failed_sdcard_full = 2131034129;
		public static final int state_failed_unlicensed = 2131034127;
		public static final int state_fetching_url = 2131034116;
		public static final int state_idle = 2131034115;
		public static final int state_paused_by_request = 2131034122;
		public static final int state_paused_network_setup_failure = 2131034121;
		public static final int state_paused_network_unavailable = 2131034120;
		public static final int state_paused_roaming = 2131034125;
		public static final int state_paused_sdcard_unavailable = 2131034126;
		public static final int state_paused_wifi_disabled = 2131034124;
		public static final int state_paused_wifi_unavailable = 2131034123;
		public static final int state_unknown = 2131034114;
		public static final int tap_to_play = 2131034139;
		public static final int tap_to_resume = 2131034140;
		public static final int time_remaining = 2131034133;
		public static final int time_remaining_notification = 2131034134;
		public static final int download_manager_is_off = 2131034145;
		public static final int no_wifi = 2131034143;
		public static final int notification_download_failed = 2131034113;
		public static final int notification_download_complete = 2131034112;
	};
	public static final class style {
		/**
		 * notification styles
		 */
		public static final int NotificationText = 2131099648;
		public static final int NotificationTextShadow = 2131099649;
		public static final int NotificationTitle = 2131099650;

		public static final int ButtonBackground = 2131099651;
		public static final int NotificationTextSecondary = 2131099652;
		public static final int ButtonText = 2131099653;

		/**
		 * Base Theme
		 */
		public static final int AppBaseTheme = 2131099654;
		public static final int AppTheme = 2131099655;
	};
}
