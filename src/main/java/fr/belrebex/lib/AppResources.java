/*
 * Holds compile-time int constants that name Android resources by number, grouped into nested
 * classes by kind: strings, view ids, one array, layouts, integers and a miscellaneous pair. Other
 * code passes these values to platform calls that take a resource id, as SplashActivity does with
 * LayoutRes.splash and three view ids from IdRes. No type here has state or behavior, and every
 * member is a public static final int initialized with a literal, so the compiler copies each
 * value into every class that reads it. Each number must equal the id that the packaged resources
 * give the same entry, or a lookup returns a different resource or fails.
 */
package fr.belrebex.lib;

/**
 * Final, with only nested classes as members, so nothing can extend it; an instance would carry no
 * data, so members are always read through the class name.
 */
public final class AppResources {
	/**
	 * Ids of string resources, resolved at run time through calls such as Context.getString, which
	 * pick the text for the device locale. The values rise in declaration order but skip numbers:
	 * about is 2131689501 while the next entry, buy, is 2131689523. So one id must never be
	 * computed from another by adding an offset.
	 */
	public static final class StringRes {
		/**
		 * The entries from here down to abc_toolbar_collapse_description share one prefix and take
		 * 29 consecutive values, 2131689472 to 2131689500, with no gaps.
		 */
		public static final int abc_action_bar_home_description = 2131689472;
		public static final int abc_action_bar_up_description = 2131689473;
		public static final int abc_action_menu_overflow_description = 2131689474;
		public static final int abc_action_mode_done = 2131689475;
		public static final int abc_activity_chooser_view_see_all = 2131689476;
		public static final int abc_activitychooserview_choose_application = 2131689477;
		public static final int abc_capital_off = 2131689478;
		public static final int abc_capital_on = 2131689479;
		public static final int abc_font_family_body_1_material = 2131689480;
		public static final int abc_font_family_body_2_material = 2131689481;
		public static final int abc_font_family_button_material = 2131689482;
		public static final int abc_font_family_caption_material = 2131689483;
		public static final int abc_font_family_display_1_material = 2131689484;
		public static final int abc_font_family_display_2_material = 2131689485;
		public static final int abc_font_family_display_3_material = 2131689486;
		public static final int abc_font_family_display_4_material = 2131689487;
		public static final int abc_font_family_headline_material = 2131689488;
		public static final int abc_font_family_menu_material = 2131689489;
		public static final int abc_font_family_subhead_material = 2131689490;
		public static final int abc_font_family_title_material = 2131689491;
		public static final int abc_search_hint = 2131689492;
		public static final int abc_searchview_description_clear = 2131689493;
		public static final int abc_searchview_description_query = 2131689494;
		public static final int abc_searchview_description_search = 2131689495;
		public static final int abc_searchview_description_submit = 2131689496;
		public static final int abc_searchview_description_voice = 2131689497;
		public static final int abc_shareactionprovider_share_with = 2131689498;
		public static final int abc_shareactionprovider_share_with_application = 2131689499;
		public static final int abc_toolbar_collapse_description = 2131689500;
		/**
		 * A gap of 22 follows this entry, so a new constant placed between about and buy still
		 * needs the number the resource table assigns, not simply the next free integer.
		 */
		public static final int about = 2131689501;
		public static final int buy = 2131689523;
		public static final int buy_full = 2131689524;
		public static final int buy_now = 2131689525;
		public static final int cancel_button = 2131689526;
		public static final int checklicense_dialog_message = 2131689531;
		public static final int contribute_translation = 2131689550;
		public static final int contribute_translation_question = 2131689551;
		public static final int contributors = 2131689552;
		public static final int dialog_message_license_invalid = 2131689574;
		public static final int dialog_message_license_limited = 2131689575;
		public static final int dialog_message_lite_version = 2131689576;
		public static final int email = 2131689583;
		public static final int error = 2131689584;
		public static final int error_internet_not_available = 2131689585;
		public static final int error_service_not_available = 2131689586;
		public static final int exit_button = 2131689587;
		public static final int facebook_like = 2131689588;
		public static final int facebook_share = 2131689589;
		public static final int feature_limited = 2131689590;
		public static final int full_version = 2131689592;
		public static final int later = 2131689602;
		/**
		 * license through license_result_not_found take five consecutive values, 2131689603 to
		 * 2131689607.
		 */
		public static final int license = 2131689603;
		public static final int license_enter_key = 2131689604;
		public static final int license_result_device_change = 2131689605;
		public static final int license_result_device_limit = 2131689606;
		public static final int license_result_not_found = 2131689607;
		public static final int more = 2131689617;
		public static final int no_lgworld_dialog_message = 2131689621;
		public static final int no_lgworld_dialog_title = 2131689622;
		public static final int no_license = 2131689623;
		public static final int no_network_dialog_message = 2131689624;
		public static final int no_network_dialog_title = 2131689625;
		/**
		 * ok and ok_button are separate entries with adjacent values, 2131689631 and 2131689632.
		 * Passing one where the other was meant still compiles but loads a different string.
		 */
		public static final int ok = 2131689631;
		public static final int ok_button = 2131689632;
		public static final int other_apps = 2131689633;
		public static final int other_apps_question = 2131689634;
		public static final int please_send_email = 2131689645;
		public static final int rate = 2131689658;
		public static final int recommend = 2131689659;
		public static final int recommend_text = 2131689660;
		public static final int search_menu_title = 2131689666;
		public static final int social_networks = 2131689678;
		public static final int social_networks_question = 2131689679;
		public static final int status_bar_notification_info_overflow = 2131689692;
		public static final int thanks = 2131689701;
		public static final int thanks_for_support = 2131689702;
		public static final int translate = 2131689703;
		public static final int translator_name = 2131689704;
		public static final int twitter_follow = 2131689706;
		public static final int twitter_tweet = 2131689707;
		public static final int type_your_message_here = 2131689708;
		public static final int unlicensed_dialog_message = 2131689711;
		public static final int unlicensed_dialog_title = 2131689712;
		public static final int warning_dialog_message = 2131689714;
		public static final int warning_dialog_title = 2131689715;
		public static final int welcome = 2131689716;
		/**
		 * Last and highest string id. The group spans 246 numbers from 2131689472 to 2131689717
		 * but declares only 87 of them.
		 */
		public static final int welcome_to = 2131689717;

	}
	
	/**
	 * Ids of views and other items, used with findViewById on the layout currently set on an
	 * activity. A lookup with an id that the layout lacks returns null rather than throwing, so a
	 * caller that casts and uses the result straight away depends on the layout holding that id.
	 * As with StringRes, the values ascend with gaps.
	 */
	public static final class IdRes {
		public static final int about_text = 2131230726;
		public static final int action_bar = 2131230727;
		public static final int action_bar_activity_content = 2131230728;
		public static final int action_bar_container = 2131230729;
		public static final int action_bar_root = 2131230730;
		public static final int action_bar_spinner = 2131230731;
		public static final int action_bar_subtitle = 2131230732;
		public static final int action_bar_title = 2131230733;
		public static final int action_container = 2131230734;
		public static final int action_context_bar = 2131230735;
		public static final int action_divider = 2131230736;
		public static final int action_image = 2131230737;
		public static final int action_menu_divider = 2131230738;
		public static final int action_menu_presenter = 2131230739;
		public static final int action_mode_bar = 2131230740;
		public static final int action_mode_bar_stub = 2131230741;
		public static final int action_mode_close_button = 2131230742;
		public static final int action_text = 2131230743;
		public static final int actions = 2131230744;
		public static final int activity_chooser_view_content = 2131230745;
		public static final int add = 2131230746;
		public static final int alertTitle = 2131230747;
		public static final int alignBounds = 2131230748;
		public static final int alignMargins = 2131230749;
		public static final int async = 2131230752;
		public static final int bar = 2131230753;
		public static final int blocking = 2131230755;
		public static final int bottom = 2131230756;
		public static final int buttonPanel = 2131230757;
		public static final int checkbox = 2131230763;
		public static final int chronometer = 2131230764;
		public static final int contentPanel = 2131230768;
		public static final int custom = 2131230769;
		public static final int customPanel = 2131230770;
		public static final int decor_content_parent = 2131230771;
		public static final int default_activity_button = 2131230772;
		public static final int edit_query = 2131230781;
		public static final int end = 2131230782;
		public static final int expand_activities_button = 2131230783;
		public static final int expanded_menu = 2131230784;
		public static final int forever = 2131230788;
		public static final int grid = 2131230789;
		public static final int home = 2131230790;
		public static final int horizontal = 2131230792;
		public static final int icon = 2131230793;
		public static final int icon_group = 2131230794;
		public static final int image = 2131230796;
		public static final int info = 2131230797;
		public static final int italic = 2131230798;
		public static final int left = 2131230799;
		public static final int line1 = 2131230800;
		public static final int line3 = 2131230801;
		public static final int listMode = 2131230802;
		public static final int list_item = 2131230803;
		public static final int message = 2131230804;
		public static final int multiply = 2131230806;
		public static final int none = 2131230808;
		public static final int normal = 2131230809;
		public static final int notification_background = 2131230810;
		public static final int notification_main_column = 2131230811;
		public static final int notification_main_column_container = 2131230812;
		public static final int parentPanel = 2131230813;
		public static final int prefix = 2131230814;
		public static final int progress_circular = 2131230816;
		public static final int progress_horizontal = 2131230817;
		public static final int radio = 2131230818;
		public static final int right = 2131230819;
		public static final int right_icon = 2131230820;
		public static final int right_side = 2131230821;
		public static final int screen = 2131230824;
		public static final int scrollIndicatorDown = 2131230825;
		public static final int scrollIndicatorUp = 2131230826;
		public static final int scrollView = 2131230827;
		public static final int search_badge = 2131230828;
		public static final int search_bar = 2131230829;
		public static final int search_button = 2131230830;
		public static final int search_close_btn = 2131230831;
		public static final int search_edit_frame = 2131230832;
		public static final int search_go_btn = 2131230833;
		public static final int search_mag_icon = 2131230834;
		public static final int search_plate = 2131230835;
		public static final int search_src_text = 2131230836;
		public static final int search_voice_btn = 2131230837;
		public static final int select_dialog_listview = 2131230838;
		public static final int shortcut = 2131230840;
		public static final int spacer = 2131230845;
		/**
		 * splash_image, splash_logo and splash_text are looked up by SplashActivity.showSplash
		 * after it sets LayoutRes.splash, and are cast to ImageView, ImageView and TextView. If
		 * the views under these ids in that layout have other types, the casts throw
		 * ClassCastException.
		 */
		public static final int splash_image = 2131230846;
		public static final int splash_logo = 2131230847;
		public static final int splash_text = 2131230848;
		public static final int split_action_bar = 2131230849;
		public static final int src_atop = 2131230850;
		public static final int src_in = 2131230851;
		public static final int src_over = 2131230852;
		public static final int start = 2131230853;
		public static final int submenuarrow = 2131230854;
		public static final int submit_area = 2131230855;
		public static final int suffix = 2131230856;
		public static final int tabMode = 2131230858;
		public static final int tag_transition_group = 2131230859;
		public static final int text = 2131230860;
		public static final int text2 = 2131230861;
		public static final int textSpacerNoButtons = 2131230862;
		public static final int textSpacerNoTitle = 2131230863;
		public static final int text_later = 2131230866;
		public static final int text_thanks = 2131230867;
		public static final int time = 2131230869;
		public static final int title = 2131230870;
		public static final int titleDividerNoCustom = 2131230871;
		public static final int title_template = 2131230872;
		public static final int top = 2131230873;
		public static final int topPanel = 2131230874;
		public static final int uniform = 2131230875;
		public static final int up = 2131230876;
		public static final int value = 2131230878;
		public static final int vertical = 2131230879;
		/**
		 * Last and highest view id, 2131230883. The group starts at 2131230726, so it spans 158
		 * numbers.
		 */
		public static final int wrap_content = 2131230883;

	}
	
	/**
	 * Array resource ids.
	 */
	public static final class ArrayRes {
		/**
		 * Sole member of ArrayRes, and at 2130837505 the lowest value in the file, numbered apart
		 * from every other group.
		 */
		public static final int quotes = 2130837505;
	}
	
	/**
	 * Ids of layout resources, passed to calls such as Activity.setContentView. The views a caller
	 * then finds by IdRes ids must exist inside the layout it chose.
	 */
	public static final class LayoutRes {
		public static final int abc_action_bar_title_item = 2131361792;
		public static final int abc_action_bar_up_container = 2131361793;
		public static final int abc_action_menu_item_layout = 2131361794;
		public static final int abc_action_menu_layout = 2131361795;
		public static final int abc_action_mode_bar = 2131361796;
		public static final int abc_action_mode_close_item_material = 2131361797;
		public static final int abc_activity_chooser_view = 2131361798;
		public static final int abc_activity_chooser_view_list_item = 2131361799;
		public static final int abc_alert_dialog_button_bar_material = 2131361800;
		public static final int abc_alert_dialog_material = 2131361801;
		public static final int abc_alert_dialog_title_material = 2131361802;
		public static final int abc_dialog_title_material = 2131361803;
		public static final int abc_expanded_menu_layout = 2131361804;
		public static final int abc_list_menu_item_checkbox = 2131361805;
		public static final int abc_list_menu_item_icon = 2131361806;
		public static final int abc_list_menu_item_layout = 2131361807;
		public static final int abc_list_menu_item_radio = 2131361808;
		public static final int abc_popup_menu_header_item_layout = 2131361809;
		public static final int abc_popup_menu_item_layout = 2131361810;
		public static final int abc_screen_content_include = 2131361811;
		public static final int abc_screen_simple = 2131361812;
		public static final int abc_screen_simple_overlay_action_mode = 2131361813;
		public static final int abc_screen_toolbar = 2131361814;
		public static final int abc_search_dropdown_item_icons_2line = 2131361815;
		public static final int abc_search_view = 2131361816;
		public static final int abc_select_dialog_material = 2131361817;
		public static final int abc_tooltip = 2131361818;
		public static final int notification_action = 2131361820;
		public static final int notification_action_tombstone = 2131361821;
		public static final int notification_template_custom_big = 2131361822;
		public static final int notification_template_icon_group = 2131361823;
		public static final int notification_template_part_chronometer = 2131361824;
		public static final int notification_template_part_time = 2131361825;
		public static final int preference_list_content = 2131361826;
		public static final int promo = 2131361827;
		public static final int seek_bar_preference = 2131361828;
		public static final int select_dialog_item_material = 2131361829;
		public static final int select_dialog_multichoice_material = 2131361830;
		public static final int select_dialog_singlechoice_material = 2131361831;
		/**
		 * SplashActivity inflates this layout. Because the constant is compiled into that class,
		 * changing this value only takes effect there after SplashActivity is recompiled.
		 */
		public static final int splash = 2131361833;
		public static final int support_simple_spinner_dropdown_item = 2131361834;
	}
	
	/**
	 * Ids of integer resources, read through Resources.getInteger. Each constant is the id, not
	 * the stored number, so code must not use it directly as a duration, alpha or count.
	 */
	public static final class IntegerRes {
		public static final int abc_config_activityDefaultDur = 2131296256;
		public static final int abc_config_activityShortDur = 2131296257;
		public static final int cancel_button_image_alpha = 2131296258;
		public static final int config_tooltipAnimTime = 2131296259;
		public static final int status_bar_notification_info_maxnum = 2131296261;
		/**
		 * Only the id is fixed here; the value stored under timeout and its unit come from the
		 * resource.
		 */
		public static final int timeout = 2131296262;
	}
	
	/**
	 * Two ids in a range of their own, 2131623936 and 2131624009. The group name says nothing
	 * about the resource kind, so a caller must open each one with the Resources method that
	 * matches how it was packaged.
	 */
	public static final class MiscRes {
		public static final int change_log = 2131623936;
		/**
		 * Its value is 73 above change_log's.
		 */
		public static final int hack = 2131624009;
	}
	

}
