package com.welrarix.axess;

public final class R {
    private R() {}

    public static final class color {
        private color() {}

        public static int black = 2131099682;

        public static int purple_200 = 2131099733;

        public static int purple_500 = 2131099734;

        public static int purple_700 = 2131099735;

        public static int white = 2131099752;
    }

    public static final class drawable {
        private drawable() {}

        public static int axess_icon_bleeding_heavy = 2131230799;

        public static int axess_icon_bleeding_light = 2131230800;

        public static int axess_icon_bleeding_medium = 2131230801;

        public static int axess_icon_bleeding_none = 2131230802;

        public static int axess_icon_bleeding_spotting = 2131230803;

        public static int axess_icon_bleeding_very_heavy = 2131230804;

        public static int axess_icon_body_image = 2131230805;

        public static int axess_icon_calendar = 2131230806;

        public static int axess_icon_chatbot = 2131230807;

        public static int axess_icon_clinic_finder = 2131230808;

        public static int axess_icon_combined_pill = 2131230809;

        public static int axess_icon_condoms = 2131230810;

        public static int axess_icon_contraception = 2131230811;

        public static int axess_icon_copper_coil = 2131230812;

        public static int axess_icon_diaphragm = 2131230813;

        public static int axess_icon_emergency_pill = 2131230814;

        public static int axess_icon_health_dashboard = 2131230815;

        public static int axess_icon_hormonal_coil = 2131230816;

        public static int axess_icon_implant = 2131230817;

        public static int axess_icon_injection = 2131230818;

        public static int axess_icon_library = 2131230819;

        public static int axess_icon_mini_pill = 2131230820;

        public static int axess_icon_order_test = 2131230821;

        public static int axess_icon_patch = 2131230822;

        public static int axess_icon_pregnancy = 2131230823;

        public static int axess_icon_prep = 2131230824;

        public static int axess_icon_relationships_consent = 2131230825;

        public static int axess_icon_ring = 2131230826;

        public static int axess_icon_services = 2131230827;

        public static int axess_icon_sex_diary = 2131230828;

        public static int axess_icon_smear_testing = 2131230829;

        public static int axess_icon_stis = 2131230830;

        public static int axess_icon_symptom_checker = 2131230831;

        public static int axess_icon_tv = 2131230832;

        public static int axess_icon_walkthrough_guides = 2131230833;

        public static int axess_logo_wordmark = 2131230834;

        public static int bg_splash_window = 2131230835;

        public static int ic_launcher_background = 2131230933;

        public static int ic_splash_icon = 2131230934;

        public static int nhs_logo = 2131230935;

        public static int splash_logo = 2131230949;
    }

    public static final class font {
        private font() {}

        public static int inter_bold = 2131296256;

        public static int inter_extrabold = 2131296257;

        public static int inter_medium = 2131296258;

        public static int inter_regular = 2131296259;

        public static int inter_semibold = 2131296260;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 2131623936;

        public static int ic_launcher_foreground = 2131623937;

        public static int ic_launcher_round = 2131623938;
    }

    public static final class plurals {
        private plurals() {}

        public static int home_headline_bleed_in = 2131689474;
    }

    public static final class string {
        private string() {}

        public static int action_about_pep = 2131820571;

        public static int action_back = 2131820572;

        public static int action_book_face_to_face = 2131820573;

        public static int action_cancel = 2131820574;

        public static int action_done = 2131820575;

        public static int action_find_clinic = 2131820576;

        public static int action_find_pharmacy = 2131820577;

        public static int action_find_support = 2131820578;

        public static int action_get_started = 2131820579;

        public static int action_give_feedback = 2131820580;

        public static int action_next = 2131820581;

        public static int action_not_now = 2131820582;

        public static int action_ok = 2131820583;

        public static int action_order_kit = 2131820584;

        public static int action_report_issue = 2131820585;

        public static int action_reset = 2131820586;

        public static int action_reset_app = 2131820587;

        public static int action_send = 2131820588;

        public static int action_skip = 2131820589;

        public static int action_urgent_help = 2131820590;

        public static int action_where_ec = 2131820591;

        public static int app_name = 2131820593;

        public static int applock_locked_subtitle = 2131820594;

        public static int applock_locked_title = 2131820595;

        public static int applock_prompt_subtitle = 2131820596;

        public static int applock_prompt_title = 2131820597;

        public static int applock_prompt_turn_off = 2131820598;

        public static int applock_prompt_turn_on = 2131820599;

        public static int applock_unlock = 2131820600;

        public static int axess_kit_back = 2131820602;

        public static int axess_kit_close = 2131820603;

        public static int axess_kit_day_break = 2131820604;

        public static int axess_kit_day_missed = 2131820605;

        public static int axess_kit_day_none = 2131820606;

        public static int axess_kit_day_taken = 2131820607;

        public static int axess_kit_streak = 2131820608;

        public static int axess_private_note = 2131820609;

        public static int bleeding_heavy = 2131820610;

        public static int bleeding_heavy_hint = 2131820611;

        public static int bleeding_light = 2131820612;

        public static int bleeding_light_hint = 2131820613;

        public static int bleeding_medium = 2131820614;

        public static int bleeding_medium_hint = 2131820615;

        public static int bleeding_none = 2131820616;

        public static int bleeding_none_hint = 2131820617;

        public static int bleeding_spotting = 2131820618;

        public static int bleeding_spotting_hint = 2131820619;

        public static int bleeding_very_heavy = 2131820620;

        public static int bleeding_very_heavy_hint = 2131820621;

        public static int calendar_a11y_bleeding = 2131820622;

        public static int calendar_a11y_guess = 2131820623;

        public static int calendar_a11y_unprotected = 2131820624;

        public static int calendar_bleed_days_range = 2131820625;

        public static int calendar_bleed_days_same = 2131820626;

        public static int calendar_bleeding_key = 2131820627;

        public static int calendar_intro = 2131820628;

        public static int calendar_key_building = 2131820629;

        public static int calendar_key_condoms = 2131820630;

        public static int calendar_key_guess = 2131820631;

        public static int calendar_key_pain = 2131820632;

        public static int calendar_key_pill_forgotten = 2131820633;

        public static int calendar_key_pill_taken = 2131820634;

        public static int calendar_key_protected = 2131820635;

        public static int calendar_key_sex = 2131820636;

        public static int calendar_next_guess = 2131820637;

        public static int calendar_next_month = 2131820638;

        public static int calendar_normal_title = 2131820639;

        public static int calendar_previous_month = 2131820640;

        public static int calendar_stat_average = 2131820641;

        public static int calendar_stat_longest = 2131820642;

        public static int calendar_stat_shortest = 2131820643;

        public static int calendar_title = 2131820644;

        public static int call_111 = 2131820645;

        public static int call_999 = 2131820646;

        public static int chat_disclaimer = 2131820654;

        public static int chat_hello = 2131820655;

        public static int chat_starter_condom = 2131820656;

        public static int chat_starter_pill = 2131820657;

        public static int chat_starter_prep = 2131820658;

        public static int chat_starter_private = 2131820659;

        public static int chat_starter_test = 2131820660;

        public static int clinic_booking_options = 2131820661;

        public static int clinic_confidentiality = 2131820662;

        public static int clinic_coverage_notice = 2131820663;

        public static int clinic_directions = 2131820664;

        public static int clinic_hours_missing = 2131820665;

        public static int clinic_load_error = 2131820666;

        public static int clinic_published_hours = 2131820667;

        public static int clinic_routine_call = 2131820668;

        public static int clinic_services_missing = 2131820669;

        public static int clinic_website = 2131820670;

        public static int clinics_axess_website = 2131820671;

        public static int clinics_call_to_book = 2131820672;

        public static int clinics_directions = 2131820673;

        public static int clinics_for_you = 2131820674;

        public static int clinics_hours_booked = 2131820675;

        public static int clinics_hours_phone = 2131820676;

        public static int clinics_hours_walk_in = 2131820677;

        public static int clinics_hours_walk_in_line = 2131820678;

        public static int clinics_kind_butterfly = 2131820679;

        public static int clinics_kind_site = 2131820680;

        public static int clinics_kind_youth = 2131820681;

        public static int clinics_load_error_line = 2131820682;

        public static int clinics_load_error_title = 2131820683;

        public static int clinics_nhs_services = 2131820684;

        public static int clinics_none_in_area = 2131820685;

        public static int clinics_on_axess = 2131820686;

        public static int clinics_opening_times = 2131820687;

        public static int clinics_opening_times_pdf = 2131820688;

        public static int clinics_outside = 2131820689;

        public static int clinics_source = 2131820690;

        public static int clinics_times_change = 2131820691;

        public static int clinics_title = 2131820692;

        public static int clinics_try_again = 2131820693;

        public static int clinics_where = 2131820694;

        public static int clinics_youth_title = 2131820695;

        public static int contacts_area_only = 2131820700;

        public static int contacts_find_clinic = 2131820701;

        public static int contacts_line = 2131820702;

        public static int contacts_needs_approval = 2131820703;

        public static int contacts_text_shout = 2131820704;

        public static int contacts_title = 2131820705;

        public static int contacts_website = 2131820706;

        public static int contraception_compare = 2131820707;

        public static int contraception_landing_intro = 2131820708;

        public static int contraception_landing_title = 2131820709;

        public static int contraception_nhs_fallback = 2131820710;

        public static int contraception_not_sure = 2131820711;

        public static int contraception_pick_all = 2131820712;

        public static int contraception_title = 2131820713;

        public static int contraception_what_do_you_use = 2131820714;

        public static int contraception_what_you_use = 2131820715;

        public static int day_add_something = 2131820716;

        public static int day_edit = 2131820717;

        public static int day_future = 2131820718;

        public static int day_future_guess = 2131820719;

        public static int day_nothing = 2131820720;

        public static int day_open_diary = 2131820721;

        public static int day_pain_value = 2131820722;

        public static int day_protection_building = 2131820723;

        public static int day_protection_condoms = 2131820724;

        public static int day_row_bleeding = 2131820725;

        public static int day_row_felt = 2131820726;

        public static int day_row_mood = 2131820727;

        public static int day_row_pain = 2131820728;

        public static int day_row_pill = 2131820729;

        public static int day_row_prep = 2131820730;

        public static int day_row_protection = 2131820731;

        public static int day_row_sex = 2131820732;

        public static int day_row_threads = 2131820733;

        public static int day_sex_at = 2131820734;

        public static int day_sex_condom = 2131820735;

        public static int day_sex_no_condom = 2131820736;

        public static int day_sex_yes = 2131820737;

        public static int day_sex_yes_condom = 2131820738;

        public static int day_sex_yes_no_condom = 2131820739;

        public static int demo_chapter_ai_subtitle = 2131820743;

        public static int demo_chapter_ai_title = 2131820744;

        public static int demo_chapter_calendar_subtitle = 2131820745;

        public static int demo_chapter_calendar_title = 2131820746;

        public static int demo_chapter_contraception_subtitle = 2131820747;

        public static int demo_chapter_contraception_title = 2131820748;

        public static int demo_chapter_diary_subtitle = 2131820749;

        public static int demo_chapter_diary_title = 2131820750;

        public static int demo_chapter_info_subtitle = 2131820751;

        public static int demo_chapter_info_title = 2131820752;

        public static int demo_chapter_period_subtitle = 2131820753;

        public static int demo_chapter_period_title = 2131820754;

        public static int demo_chapter_prep_subtitle = 2131820755;

        public static int demo_chapter_prep_title = 2131820756;

        public static int demo_chapter_profile_subtitle = 2131820757;

        public static int demo_chapter_profile_title = 2131820758;

        public static int demo_chapter_services_subtitle = 2131820759;

        public static int demo_chapter_services_title = 2131820760;

        public static int demo_chapter_symptom_subtitle = 2131820761;

        public static int demo_chapter_symptom_title = 2131820762;

        public static int demo_chapter_welcome_subtitle = 2131820763;

        public static int demo_chapter_welcome_title = 2131820764;

        public static int demo_chapters = 2131820765;

        public static int demo_close = 2131820766;

        public static int demo_section = 2131820767;

        public static int demo_section_footer = 2131820768;

        public static int demo_settings = 2131820769;

        public static int demo_speed = 2131820770;

        public static int demo_speed_format = 2131820771;

        public static int demo_start = 2131820772;

        public static int demo_start_from = 2131820773;

        public static int demo_step_01 = 2131820774;

        public static int demo_step_02 = 2131820775;

        public static int demo_step_03 = 2131820776;

        public static int demo_step_04 = 2131820777;

        public static int demo_step_05 = 2131820778;

        public static int demo_step_06 = 2131820779;

        public static int demo_step_07 = 2131820780;

        public static int demo_step_08 = 2131820781;

        public static int demo_step_09 = 2131820782;

        public static int demo_step_10 = 2131820783;

        public static int demo_step_11 = 2131820784;

        public static int demo_step_12 = 2131820785;

        public static int demo_step_13 = 2131820786;

        public static int demo_step_14 = 2131820787;

        public static int demo_step_15 = 2131820788;

        public static int demo_step_16 = 2131820789;

        public static int demo_step_17 = 2131820790;

        public static int demo_step_18 = 2131820791;

        public static int demo_step_19 = 2131820792;

        public static int demo_step_20 = 2131820793;

        public static int demo_step_21 = 2131820794;

        public static int demo_step_22 = 2131820795;

        public static int demo_step_23 = 2131820796;

        public static int demo_step_24 = 2131820797;

        public static int demo_step_25 = 2131820798;

        public static int demo_step_26 = 2131820799;

        public static int demo_step_27 = 2131820800;

        public static int demo_step_28 = 2131820801;

        public static int demo_step_29 = 2131820802;

        public static int demo_step_30 = 2131820803;

        public static int demo_step_31 = 2131820804;

        public static int demo_step_32 = 2131820805;

        public static int demo_step_format = 2131820806;

        public static int demo_use_sample = 2131820807;

        public static int demo_voice_footer = 2131820808;

        public static int demo_walkthrough_title = 2131820809;

        public static int diary_add_last = 2131820810;

        public static int diary_add_title = 2131820811;

        public static int diary_both_tested = 2131820812;

        public static int diary_calendar_note = 2131820813;

        public static int diary_choose_time = 2131820814;

        public static int diary_condom_question = 2131820815;

        public static int diary_date = 2131820816;

        public static int diary_delete = 2131820817;

        public static int diary_deleted = 2131820818;

        public static int diary_dont_remind = 2131820819;

        public static int diary_due_text = 2131820820;

        public static int diary_due_title = 2131820821;

        public static int diary_edit_title = 2131820822;

        public static int diary_error_future = 2131820823;

        public static int diary_error_name = 2131820824;

        public static int diary_get_tested_from = 2131820825;

        public static int diary_how_long = 2131820826;

        public static int diary_intro = 2131820827;

        public static int diary_last_time = 2131820828;

        public static int diary_months = 2131820829;

        public static int diary_new_no = 2131820830;

        public static int diary_new_note = 2131820831;

        public static int diary_new_yes = 2131820832;

        public static int diary_next_reminder = 2131820833;

        public static int diary_nickname_hint = 2131820834;

        public static int diary_no_condom = 2131820835;

        public static int diary_notes = 2131820836;

        public static int diary_partners = 2131820837;

        public static int diary_remind_toggle = 2131820838;

        public static int diary_remind_week = 2131820839;

        public static int diary_reminder_card_toggle = 2131820840;

        public static int diary_reminder_off_profile = 2131820841;

        public static int diary_reminder_private = 2131820842;

        public static int diary_remove_time = 2131820843;

        public static int diary_save_failed = 2131820844;

        public static int diary_saved_remind = 2131820845;

        public static int diary_someone_new = 2131820846;

        public static int diary_source = 2131820847;

        public static int diary_time = 2131820848;

        public static int diary_times = 2131820849;

        public static int diary_title = 2131820850;

        public static int diary_toast_off = 2131820851;

        public static int diary_toast_week = 2131820852;

        public static int diary_weeks = 2131820853;

        public static int diary_when = 2131820854;

        public static int diary_who = 2131820855;

        public static int diary_why_time = 2131820856;

        public static int diary_why_time_answer = 2131820857;

        public static int diary_will_remind = 2131820858;

        public static int diary_years = 2131820859;

        public static int directory_refresh = 2131820860;

        public static int ec_find = 2131820862;

        public static int ec_read_options = 2131820863;

        public static int emergency_message = 2131820864;

        public static int feedback_anonymous = 2131820917;

        public static int feedback_comments = 2131820918;

        public static int feedback_couldnt_send = 2131820919;

        public static int feedback_give_prompt = 2131820920;

        public static int feedback_issue_prompt = 2131820921;

        public static int feedback_prompt_message = 2131820922;

        public static int feedback_prompt_title = 2131820923;

        public static int feedback_rating = 2131820924;

        public static int feedback_retry = 2131820925;

        public static int feedback_thanks = 2131820926;

        public static int feedback_type_here = 2131820927;

        public static int feedback_what_happened = 2131820928;

        public static int gcm_defaultSenderId = 2131820936;

        public static int google_api_key = 2131820940;

        public static int google_app_id = 2131820941;

        public static int google_crash_reporting_api_key = 2131820942;

        public static int google_storage_bucket = 2131820943;

        public static int guides_intro = 2131820944;

        public static int help_destination_clinics = 2131820945;

        public static int help_destination_contraception = 2131820946;

        public static int help_destination_help = 2131820947;

        public static int help_destination_services = 2131820948;

        public static int help_destination_support = 2131820949;

        public static int help_destination_tracker_guides = 2131820950;

        public static int help_destination_urgent = 2131820951;

        public static int help_destination_urgent_title = 2131820952;

        public static int help_intro = 2131820953;

        public static int help_replay_tour = 2131820954;

        public static int help_search_guides_keywords = 2131820955;

        public static int help_search_help_keywords = 2131820956;

        public static int help_section_information = 2131820957;

        public static int help_section_using = 2131820958;

        public static int home_are_you_protected = 2131820959;

        public static int home_are_you_protected_line = 2131820960;

        public static int home_bleed_guess = 2131820961;

        public static int home_building_line = 2131820962;

        public static int home_building_up = 2131820963;

        public static int home_calendar = 2131820964;

        public static int home_change_by_line = 2131820965;

        public static int home_chat = 2131820966;

        public static int home_chat_ai = 2131820967;

        public static int home_check_symptoms = 2131820968;

        public static int home_condoms_for_now = 2131820969;

        public static int home_find_clinic = 2131820970;

        public static int home_had_sex_without_condom = 2131820971;

        public static int home_headline_bleed_day = 2131820972;

        public static int home_headline_bleed_today = 2131820973;

        public static int home_headline_hello = 2131820974;

        public static int home_injection_due = 2131820975;

        public static int home_injection_due_line = 2131820976;

        public static int home_injection_late = 2131820977;

        public static int home_injection_late_line = 2131820978;

        public static int home_injection_soon = 2131820979;

        public static int home_injection_soon_line = 2131820980;

        public static int home_need_to_knows = 2131820981;

        public static int home_need_to_knows_line = 2131820982;

        public static int home_not_protected = 2131820983;

        public static int home_order_test = 2131820984;

        public static int home_pill_yes = 2131820985;

        public static int home_prep_today = 2131820986;

        public static int home_protected = 2131820987;

        public static int home_protected_line = 2131820988;

        public static int home_protected_title = 2131820989;

        public static int home_quick_bleeding = 2131820990;

        public static int home_quick_feelings = 2131820991;

        public static int home_quick_pain = 2131820992;

        public static int home_quick_sex = 2131820993;

        public static int home_record_contraception = 2131820994;

        public static int home_record_today = 2131820995;

        public static int home_services = 2131820996;

        public static int home_sex_diary = 2131820997;

        public static int home_sti_test_line = 2131820998;

        public static int home_sti_test_title = 2131820999;

        public static int home_subtitle = 2131821000;

        public static int home_threads_line = 2131821001;

        public static int home_tile_ai = 2131821002;

        public static int home_tile_book = 2131821003;

        public static int home_tile_contraception = 2131821004;

        public static int home_tile_opening = 2131821005;

        public static int home_tile_order = 2131821006;

        public static int home_tile_sti = 2131821007;

        public static int home_tile_support = 2131821008;

        public static int home_tile_symptoms = 2131821009;

        public static int home_tile_track = 2131821010;

        public static int home_title = 2131821011;

        public static int home_track_prep = 2131821012;

        public static int home_update_dates = 2131821013;

        public static int home_urgent_note = 2131821014;

        public static int home_walkthrough_guides = 2131821015;

        public static int home_which_method = 2131821016;

        public static int home_which_method_line = 2131821017;

        public static int home_youth_line = 2131821018;

        public static int home_youth_title = 2131821019;

        public static int injection_due_in = 2131821022;

        public static int injection_edit_date = 2131821023;

        public static int injection_new_date = 2131821024;

        public static int injection_next_from = 2131821025;

        public static int injection_record_another = 2131821026;

        public static int injection_save_failed_body = 2131821027;

        public static int injection_save_failed_title = 2131821028;

        public static int injection_save_new = 2131821029;

        public static int label_age_group = 2131821030;

        public static int label_contraception = 2131821031;

        public static int label_language = 2131821032;

        public static int label_periods = 2131821033;

        public static int label_region = 2131821034;

        public static int label_sexual_activity = 2131821035;

        public static int library_all = 2131821036;

        public static int library_explore_methods = 2131821037;

        public static int library_limited_content = 2131821038;

        public static int library_line = 2131821039;

        public static int library_more_on_this = 2131821040;

        public static int library_more_stis = 2131821041;

        public static int library_more_to_read = 2131821042;

        public static int library_other = 2131821043;

        public static int library_relationships = 2131821044;

        public static int library_resources = 2131821045;

        public static int library_search = 2131821046;

        public static int library_stis = 2131821047;

        public static int library_support = 2131821048;

        public static int library_support_and_help = 2131821049;

        public static int library_the_methods = 2131821050;

        public static int library_title = 2131821051;

        public static int library_toolkit_card_title = 2131821052;

        public static int library_toolkit_line = 2131821053;

        public static int library_toolkit_read = 2131821054;

        public static int library_tracker_guides = 2131821055;

        public static int library_wellbeing = 2131821056;

        public static int log_add_to_diary = 2131821057;

        public static int log_bleeding = 2131821058;

        public static int log_bleeding_hormonal = 2131821059;

        public static int log_bleeding_period = 2131821060;

        public static int log_feelings = 2131821061;

        public static int log_had_sex = 2131821062;

        public static int log_mood_a11y = 2131821063;

        public static int log_mood_question = 2131821064;

        public static int log_pain = 2131821065;

        public static int log_pain_a11y = 2131821066;

        public static int log_pain_none = 2131821067;

        public static int log_pain_worst = 2131821068;

        public static int log_pill = 2131821069;

        public static int log_prep = 2131821070;

        public static int log_save_failed = 2131821071;

        public static int log_see_what_to_do = 2131821072;

        public static int log_sex = 2131821073;

        public static int log_threads = 2131821074;

        public static int log_threads_different = 2131821075;

        public static int log_urgent_help = 2131821076;

        public static int log_very_heavy = 2131821077;

        public static int method_add_to_track = 2131821135;

        public static int method_change_late = 2131821136;

        public static int method_change_soon = 2131821137;

        public static int method_combined_pill = 2131821138;

        public static int method_condoms = 2131821139;

        public static int method_copper_coil = 2131821140;

        public static int method_hormonal_coil = 2131821141;

        public static int method_implant = 2131821142;

        public static int method_injection = 2131821143;

        public static int method_internal_condoms = 2131821144;

        public static int method_mini_pill = 2131821145;

        public static int method_on_nhs = 2131821146;

        public static int method_other_line = 2131821147;

        public static int method_other_title = 2131821148;

        public static int method_patch = 2131821149;

        public static int method_remind_me = 2131821150;

        public static int method_reminders_off_in_profile = 2131821151;

        public static int method_ring = 2131821152;

        public static int method_started_on = 2131821153;

        public static int method_withdrawal_line = 2131821154;

        public static int method_withdrawal_tile = 2131821155;

        public static int method_withdrawal_title = 2131821156;

        public static int nhs_111_online = 2131821158;

        public static int nhs_commissioned_badge = 2131821159;

        public static int notification_action_book_test = 2131821161;

        public static int notification_action_snooze = 2131821162;

        public static int notification_action_stop = 2131821163;

        public static int notification_channel_description = 2131821164;

        public static int notification_channel_name = 2131821165;

        public static int notification_detail_title_cervical = 2131821166;

        public static int notification_detail_title_coil = 2131821167;

        public static int notification_detail_title_hiv = 2131821168;

        public static int notification_detail_title_implant = 2131821169;

        public static int notification_detail_title_injection = 2131821170;

        public static int notification_detail_title_patch = 2131821171;

        public static int notification_detail_title_pill = 2131821172;

        public static int notification_detail_title_prep = 2131821173;

        public static int notification_detail_title_ring = 2131821174;

        public static int notification_detail_title_sti = 2131821175;

        public static int notification_detail_title_threads = 2131821176;

        public static int notification_generic_body = 2131821177;

        public static int notification_generic_title = 2131821178;

        public static int notification_settings_frequency_title = 2131821179;

        public static int notification_settings_privacy_title = 2131821180;

        public static int notification_settings_show_details = 2131821181;

        public static int notification_settings_show_details_off = 2131821182;

        public static int notification_settings_show_details_on = 2131821183;

        public static int notification_test_detail_body = 2131821184;

        public static int notification_test_detail_title = 2131821185;

        public static int onb_language_subtitle = 2131821186;

        public static int onb_optional = 2131821187;

        public static int onb_optional_subtitle = 2131821188;

        public static int onb_pilot_card = 2131821189;

        public static int onb_privacy_card = 2131821190;

        public static int onb_region = 2131821191;

        public static int onb_region_subtitle = 2131821192;

        public static int onb_subtitle = 2131821193;

        public static int onb_welcome = 2131821194;

        public static int pain_band_concentrate = 2131821195;

        public static int pain_band_none = 2131821196;

        public static int pain_band_rest = 2131821197;

        public static int pain_band_sore = 2131821198;

        public static int pain_band_urgent = 2131821199;

        public static int patch_first = 2131821200;

        public static int patch_second = 2131821201;

        public static int patch_third = 2131821202;

        public static int patient_tour_contacts = 2131821203;

        public static int patient_tour_home = 2131821204;

        public static int patient_tour_library = 2131821205;

        public static int patient_tour_search = 2131821206;

        public static int patient_tour_track = 2131821207;

        public static int pill_break = 2131821208;

        public static int pill_forgot = 2131821209;

        public static int pill_i_forgot = 2131821210;

        public static int pill_on_break = 2131821211;

        public static int pill_run = 2131821212;

        public static int pill_taken = 2131821213;

        public static int pill_today_break = 2131821214;

        public static int pill_today_forgot = 2131821215;

        public static int pill_today_taken = 2131821216;

        public static int pill_yes_taken = 2131821217;

        public static int prep_intro = 2131821218;

        public static int prep_title = 2131821219;

        public static int privacy_app_lock = 2131821220;

        public static int privacy_app_lock_line = 2131821221;

        public static int privacy_app_lock_unavailable = 2131821222;

        public static int privacy_continue = 2131821223;

        public static int privacy_dont_show_again = 2131821224;

        public static int privacy_point_analytics = 2131821225;

        public static int privacy_point_notifications = 2131821226;

        public static int privacy_point_phone = 2131821227;

        public static int privacy_point_private = 2131821228;

        public static int privacy_read_notice = 2131821229;

        public static int privacy_title = 2131821230;

        public static int profile_all_notifications_off = 2131821231;

        public static int profile_all_reminders = 2131821232;

        public static int profile_app_lock = 2131821233;

        public static int profile_app_lock_footer = 2131821234;

        public static int profile_app_lock_unavailable = 2131821235;

        public static int profile_cancel_pending = 2131821236;

        public static int profile_casual_tone = 2131821237;

        public static int profile_casual_tone_hint = 2131821238;

        public static int profile_cervical_body = 2131821239;

        public static int profile_cervical_failed = 2131821240;

        public static int profile_cervical_remind = 2131821241;

        public static int profile_cervical_title = 2131821242;

        public static int profile_change_contraception = 2131821243;

        public static int profile_check_notifications = 2131821244;

        public static int profile_clinical_safety = 2131821245;

        public static int profile_delete_all = 2131821246;

        public static int profile_delete_confirm = 2131821247;

        public static int profile_delete_confirm_body = 2131821248;

        public static int profile_delete_confirm_title = 2131821249;

        public static int profile_delete_failed = 2131821250;

        public static int profile_deleted = 2131821251;

        public static int profile_deleting = 2131821252;

        public static int profile_feedback = 2131821253;

        public static int profile_feedback_line = 2131821254;

        public static int profile_feedback_title = 2131821255;

        public static int profile_interest_basics = 2131821256;

        public static int profile_interest_bleeding = 2131821257;

        public static int profile_interest_clinics = 2131821258;

        public static int profile_interest_contraception = 2131821259;

        public static int profile_interest_feelings = 2131821260;

        public static int profile_interest_prep = 2131821261;

        public static int profile_interest_sti = 2131821262;

        public static int profile_language_footer = 2131821263;

        public static int profile_line = 2131821264;

        public static int profile_notification_debug = 2131821265;

        public static int profile_notifications = 2131821266;

        public static int profile_privacy = 2131821267;

        public static int profile_privacy_analytics = 2131821268;

        public static int profile_privacy_body = 2131821269;

        public static int profile_privacy_every_time = 2131821270;

        public static int profile_privacy_phone = 2131821271;

        public static int profile_privacy_sent = 2131821272;

        public static int profile_private_setup = 2131821273;

        public static int profile_remind_about = 2131821274;

        public static int profile_reminders = 2131821275;

        public static int profile_reminders_footer = 2131821276;

        public static int profile_reminders_on_line = 2131821277;

        public static int profile_reset_confirm_title = 2131821278;

        public static int profile_reset_footer = 2131821279;

        public static int profile_reset_message_android = 2131821280;

        public static int profile_reset_message_ios = 2131821281;

        public static int profile_reviewer_demo_note = 2131821282;

        public static int profile_reviewer_signoff = 2131821283;

        public static int profile_reviewers = 2131821284;

        public static int profile_safety_guidance = 2131821285;

        public static int profile_safety_signoff = 2131821286;

        public static int profile_safety_urgent = 2131821287;

        public static int profile_see_privacy_page = 2131821288;

        public static int profile_show_me = 2131821289;

        public static int profile_start_demo = 2131821290;

        public static int profile_test_notification = 2131821291;

        public static int profile_test_notification_blocked = 2131821292;

        public static int profile_test_notification_failed = 2131821293;

        public static int profile_test_notification_footer = 2131821294;

        public static int profile_test_notification_sent = 2131821295;

        public static int profile_title = 2131821296;

        public static int profile_version = 2131821297;

        public static int profile_watch_welcome = 2131821298;

        public static int profile_where_you_live = 2131821299;

        public static int profile_your_age = 2131821300;

        public static int profile_your_profile = 2131821301;

        public static int profile_your_region = 2131821302;

        public static int project_id = 2131821303;

        public static int protection_condoms = 2131821304;

        public static int protection_condoms_until = 2131821305;

        public static int protection_not_protected = 2131821306;

        public static int published_services = 2131821307;

        public static int read_about_ec = 2131821310;

        public static int reason_injection_late = 2131821311;

        public static int reason_missed_combined = 2131821312;

        public static int reason_missed_mini = 2131821313;

        public static int reason_started_combined = 2131821314;

        public static int reason_started_mini = 2131821315;

        public static int reason_started_patch = 2131821316;

        public static int reason_started_ring = 2131821317;

        public static int reason_unknown = 2131821318;

        public static int reminder_cat_cervical = 2131821319;

        public static int reminder_cat_contraception = 2131821320;

        public static int reminder_cat_pills = 2131821321;

        public static int reminder_cat_prep = 2131821322;

        public static int reminder_cat_sti = 2131821323;

        public static int reminder_cat_thread = 2131821324;

        public static int reminder_frequency_gentle = 2131821325;

        public static int reminder_frequency_gentle_line = 2131821326;

        public static int reminder_frequency_gentle_prep_line = 2131821327;

        public static int reminder_frequency_gentle_status_line = 2131821328;

        public static int reminder_frequency_off = 2131821329;

        public static int reminder_frequency_off_line = 2131821330;

        public static int reminder_frequency_on = 2131821331;

        public static int reminder_frequency_once = 2131821332;

        public static int reminder_frequency_once_cervical_line = 2131821333;

        public static int reminder_frequency_once_line = 2131821334;

        public static int reminder_frequency_once_status_line = 2131821335;

        public static int reminder_frequency_once_sti_line = 2131821336;

        public static int reminder_frequency_prep_checkins = 2131821337;

        public static int reminder_frequency_prep_daily = 2131821338;

        public static int reminder_frequency_standard = 2131821339;

        public static int reminder_frequency_standard_line = 2131821340;

        public static int reminder_frequency_standard_prep_line = 2131821341;

        public static int reminder_frequency_standard_status_line = 2131821342;

        public static int reminder_frequency_standard_sti_line = 2131821343;

        public static int reminder_frequency_standard_thread_line = 2131821344;

        public static int reminder_frequency_sti_repeat = 2131821345;

        public static int reminders_permission_allow = 2131821346;

        public static int reminders_permission_off = 2131821347;

        public static int reminders_permission_on = 2131821348;

        public static int reminders_permission_settings = 2131821349;

        public static int routine_axess_call = 2131821350;

        public static int routine_booking = 2131821351;

        public static int routine_contact_notice = 2131821352;

        public static int search_ask_chat = 2131821353;

        public static int search_clear = 2131821354;

        public static int search_clinics = 2131821355;

        public static int search_methods = 2131821357;

        public static int search_no_results = 2131821358;

        public static int search_not_records = 2131821359;

        public static int search_placeholder = 2131821360;

        public static int search_privacy_scope = 2131821361;

        public static int search_public_content = 2131821362;

        public static int search_section_clinics = 2131821363;

        public static int search_section_help = 2131821364;

        public static int search_section_methods = 2131821365;

        public static int search_title = 2131821366;

        public static int search_tools = 2131821367;

        public static int services_book_online = 2131821369;

        public static int services_book_online_line = 2131821370;

        public static int services_butterfly = 2131821371;

        public static int services_call_line = 2131821372;

        public static int services_contraception = 2131821373;

        public static int services_ec = 2131821374;

        public static int services_find_clinic_times = 2131821375;

        public static int services_find_pharmacy = 2131821376;

        public static int services_how_to_see_us = 2131821377;

        public static int services_intro = 2131821378;

        public static int services_more = 2131821379;

        public static int services_overview_intro = 2131821380;

        public static int services_pharmacy = 2131821381;

        public static int services_pharmacy_ec = 2131821382;

        public static int services_pharmacy_pill = 2131821383;

        public static int services_prep = 2131821384;

        public static int services_source = 2131821385;

        public static int services_sti = 2131821386;

        public static int services_title = 2131821387;

        public static int services_walk_in_line = 2131821388;

        public static int services_youth = 2131821389;

        public static int status_add_date = 2131821394;

        public static int status_change_by = 2131821396;

        public static int status_injection_due = 2131821397;

        public static int status_injection_late = 2131821398;

        public static int status_not_taken_today = 2131821399;

        public static int status_taken_today = 2131821400;

        public static int support_call = 2131821401;

        public static int support_contact_options = 2131821402;

        public static int support_coverage_local = 2131821403;

        public static int support_coverage_national = 2131821404;

        public static int support_coverage_note = 2131821405;

        public static int support_empty = 2131821406;

        public static int support_intro = 2131821407;

        public static int support_load_error = 2131821408;

        public static int support_local_area_note = 2131821409;

        public static int support_no_actions = 2131821410;

        public static int support_search = 2131821411;

        public static int support_title = 2131821412;

        public static int support_urgent_label = 2131821413;

        public static int support_visit_website = 2131821414;

        public static int symptom_bloating = 2131821416;

        public static int symptom_breasts = 2131821417;

        public static int symptom_cramps = 2131821418;

        public static int symptom_cravings = 2131821419;

        public static int symptom_discharge = 2131821420;

        public static int symptom_fine = 2131821421;

        public static int symptom_headache = 2131821422;

        public static int symptom_mood = 2131821423;

        public static int symptom_sick = 2131821424;

        public static int symptom_sleep = 2131821425;

        public static int symptom_spots = 2131821426;

        public static int symptom_tired = 2131821427;

        public static int symptoms_bleeding = 2131821428;

        public static int symptoms_discharge = 2131821429;

        public static int symptoms_find_services = 2131821430;

        public static int symptoms_first = 2131821431;

        public static int symptoms_flag_bleeding = 2131821432;

        public static int symptoms_flag_fever = 2131821433;

        public static int symptoms_flag_pain = 2131821434;

        public static int symptoms_flag_unsafe = 2131821435;

        public static int symptoms_intro = 2131821436;

        public static int symptoms_no = 2131821437;

        public static int symptoms_pain = 2131821438;

        public static int symptoms_peeing = 2131821439;

        public static int symptoms_pregnancy = 2131821440;

        public static int symptoms_read_stis = 2131821441;

        public static int symptoms_result_none = 2131821442;

        public static int symptoms_result_none_text = 2131821443;

        public static int symptoms_result_quick = 2131821444;

        public static int symptoms_result_quick_text = 2131821445;

        public static int symptoms_result_soon = 2131821446;

        public static int symptoms_result_soon_text = 2131821447;

        public static int symptoms_result_test = 2131821448;

        public static int symptoms_result_test_text = 2131821449;

        public static int symptoms_result_urgent = 2131821450;

        public static int symptoms_result_urgent_text = 2131821451;

        public static int symptoms_see_what = 2131821452;

        public static int symptoms_sores = 2131821453;

        public static int symptoms_source = 2131821454;

        public static int symptoms_start_again = 2131821455;

        public static int symptoms_tick = 2131821456;

        public static int symptoms_title = 2131821457;

        public static int symptoms_yes = 2131821458;

        public static int tab_home = 2131821460;

        public static int tab_info = 2131821461;

        public static int tab_profile = 2131821462;

        public static int tab_search = 2131821463;

        public static int tab_services = 2131821464;

        public static int tab_track = 2131821465;

        public static int test_add = 2131821467;

        public static int test_empty = 2131821468;

        public static int test_kind = 2131821469;

        public static int test_over_3_months = 2131821470;

        public static int test_remove = 2131821471;

        public static int test_title = 2131821472;

        public static int test_type_blood = 2131821473;

        public static int test_type_both = 2131821474;

        public static int test_type_both_line = 2131821475;

        public static int test_type_swab = 2131821476;

        public static int test_where = 2131821477;

        public static int test_where_clinic = 2131821478;

        public static int test_where_home = 2131821479;

        public static int threads_all_fine = 2131821480;

        public static int threads_check_now = 2131821481;

        public static int threads_checked_fine = 2131821482;

        public static int threads_feels_different = 2131821483;

        public static int threads_felt_different = 2131821484;

        public static int threads_fine_if = 2131821485;

        public static int threads_remind_month = 2131821486;

        public static int threads_remind_month_toast = 2131821487;

        public static int toolkit_page = 2131821488;

        public static int toolkit_share = 2131821489;

        public static int toolkit_summary = 2131821490;

        public static int toolkit_title = 2131821491;

        public static int toolkit_unavailable = 2131821492;

        public static int tour_home_body = 2131821495;

        public static int tour_info_body = 2131821496;

        public static int tour_profile_body = 2131821497;

        public static int tour_search_body = 2131821498;

        public static int tour_services_body = 2131821499;

        public static int tour_title_track = 2131821500;

        public static int tour_track_body = 2131821501;

        public static int track_cancel = 2131821502;

        public static int track_change = 2131821503;

        public static int track_choose_date = 2131821504;

        public static int track_clear_date = 2131821505;

        public static int track_done = 2131821506;

        public static int track_no = 2131821507;

        public static int track_not_found = 2131821508;

        public static int track_ok = 2131821509;

        public static int track_pending_prefix = 2131821510;

        public static int track_save = 2131821511;

        public static int track_save_failed = 2131821512;

        public static int track_saved = 2131821513;

        public static int track_source_prefix = 2131821514;

        public static int track_today = 2131821515;

        public static int track_yes = 2131821516;

        public static int tracker_checkin_allow = 2131821517;

        public static int tracker_checkin_allow_settings = 2131821518;

        public static int tracker_checkin_limitation = 2131821519;

        public static int tracker_checkin_prep_line = 2131821520;

        public static int tracker_checkin_save_error = 2131821521;

        public static int tracker_checkin_time = 2131821522;

        public static int urgent_help_title = 2131821523;

        public static int urgent_safety_message = 2131821524;

        public static int welcome_about_title = 2131821525;

        public static int welcome_age_13_15 = 2131821526;

        public static int welcome_age_16_19 = 2131821527;

        public static int welcome_age_20_25 = 2131821528;

        public static int welcome_age_line = 2131821529;

        public static int welcome_age_prefer_not = 2131821530;

        public static int welcome_age_title = 2131821531;

        public static int welcome_all_set = 2131821532;

        public static int welcome_continue = 2131821533;

        public static int welcome_edit_later = 2131821534;

        public static int welcome_free_private = 2131821535;

        public static int welcome_get_started = 2131821536;

        public static int welcome_go_to_app = 2131821537;

        public static int welcome_go_to_page = 2131821538;

        public static int welcome_hello = 2131821539;

        public static int welcome_help_line = 2131821540;

        public static int welcome_help_title = 2131821541;

        public static int welcome_howto_calendar_line = 2131821542;

        public static int welcome_howto_calendar_title = 2131821543;

        public static int welcome_howto_contraception_line = 2131821544;

        public static int welcome_howto_contraception_title = 2131821545;

        public static int welcome_howto_diary_line = 2131821546;

        public static int welcome_howto_diary_title = 2131821547;

        public static int welcome_howto_home_line = 2131821548;

        public static int welcome_howto_home_title = 2131821549;

        public static int welcome_howto_library_line = 2131821550;

        public static int welcome_howto_library_title = 2131821551;

        public static int welcome_howto_shield_line = 2131821552;

        public static int welcome_howto_shield_title = 2131821553;

        public static int welcome_howto_title = 2131821554;

        public static int welcome_interest_basics = 2131821555;

        public static int welcome_interest_bleeding = 2131821556;

        public static int welcome_interest_clinics = 2131821557;

        public static int welcome_interest_contraception = 2131821558;

        public static int welcome_interest_feelings = 2131821559;

        public static int welcome_interest_prep = 2131821560;

        public static int welcome_interest_sti = 2131821561;

        public static int welcome_intro = 2131821562;

        public static int welcome_language = 2131821563;

        public static int welcome_language_draft = 2131821564;

        public static int welcome_next = 2131821565;

        public static int welcome_partnership = 2131821566;

        public static int welcome_previous = 2131821567;

        public static int welcome_region_line = 2131821568;

        public static int welcome_region_title = 2131821569;

        public static int welcome_skip = 2131821570;

        public static int welcome_tagline = 2131821571;

        public static int worried_hiv = 2131821572;

        public static int worried_pregnancy = 2131821573;
    }

    public static final class style {
        private style() {}

        public static int Theme_Axess = 2131886387;
    }

    public static final class xml {
        private xml() {}

        public static int backup_rules = 2132017152;

        public static int data_extraction_rules = 2132017153;

        public static int toolkit_paths = 2132017155;
    }
}
