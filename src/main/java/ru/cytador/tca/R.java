package ru.cytador.tca;

public final class R {
  private R() {
  }

  public static final class anim {
    private anim() {
    }

    public static int animation_logo = 2130771980;
    public static int animation_rotate_preload_1 = 2130771981;
    public static int animation_rotate_preload_2 = 2130771982;
    public static int animation_rotate_preload_3 = 2130771983;
  }

  public static final class array {
    private array() {
    }

    public static int channels_id = 2130903040;
  }

  public static final class color {
    private color() {
    }

    public static int black = 2131099681;
    public static int black_navigation = 2131099682;
    public static int gray = 2131099754;
    public static int gray_text = 2131099755;
    public static int gray_text_small = 2131099756;
    public static int green_for_button = 2131099757;
    public static int permission_granted = 2131100416;
    public static int purple_200 = 2131100425;
    public static int purple_500 = 2131100426;
    public static int purple_700 = 2131100427;
    public static int red = 2131100428;
    public static int teal_200 = 2131100441;
    public static int teal_700 = 2131100442;
    public static int white = 2131100447;
    public static int white_navigation = 2131100448;
    public static int yellow = 2131100449;
    public static int yellow_for_text_version = 2131100450;
  }

  public static final class dimen {
    private dimen() {
    }

    public static int text_margin = 2131165980;
  }

  public static final class drawable {
    private drawable() {
    }

    public static int background = 2131230841;
    public static int baseline_audiotrack_24 = 2131230842;
    public static int baseline_camera_alt_30 = 2131230843;
    public static int baseline_exit_to_app_24 = 2131230844;
    public static int baseline_insert_drive_file_24 = 2131230845;
    public static int baseline_keyboard_return_24 = 2131230846;
    public static int baseline_settings_24 = 2131230847;
    public static int bg = 2131230848;
    public static int checkbox = 2131230860;
    public static int close = 2131230861;
    public static int contacts_item = 2131230881;
    public static int control_item = 2131230882;
    public static int cross = 2131230883;
    public static int custom_progress = 2131230884;
    public static int ethernet = 2131230890;
    public static int geo_location_item = 2131230891;
    public static int ic_baseline_bluetooth_audio_24 = 2131230895;
    public static int ic_baseline_bluetooth_perm = 2131230896;
    public static int ic_baseline_contacts_24 = 2131230897;
    public static int ic_baseline_error_outline_24 = 2131230898;
    public static int ic_baseline_folder_24 = 2131230899;
    public static int ic_baseline_gps_off_24 = 2131230900;
    public static int ic_baseline_insert_drive_file_24 = 2131230901;
    public static int ic_baseline_insert_link_24 = 2131230902;
    public static int ic_baseline_keyboard_return_24 = 2131230903;
    public static int ic_baseline_language_24 = 2131230904;
    public static int ic_baseline_nearby_ring_24 = 2131230905;
    public static int ic_baseline_sd_card_24 = 2131230906;
    public static int ic_baseline_sd_card_24_black = 2131230907;
    public static int ic_baseline_sms_24 = 2131230908;
    public static int ic_baseline_stop_circle_24 = 2131230909;
    public static int ic_launcher_background = 2131230919;
    public static int layout_bg = 2131230933;
    public static int loadline = 2131230934;
    public static int logo = 2131230935;
    public static int memory_item = 2131230959;
    public static int nearby_devices_item = 2131231001;
    public static int permission_activity_dialog_1 = 2131231020;
    public static int permission_activity_dialog_2 = 2131231021;
    public static int permission_dialog_1 = 2131231022;
    public static int permission_dialog_2 = 2131231023;
    public static int permission_memory_dialog_1 = 2131231024;
    public static int permission_memory_dialog_2 = 2131231025;
    public static int permission_memory_dialog_3 = 2131231026;
    public static int popup_info = 2131231028;
    public static int preload_1 = 2131231029;
    public static int preload_2 = 2131231030;
    public static int preload_3 = 2131231031;
    public static int preloader = 2131231032;
    public static int read_write_sms_item = 2131231034;
    public static int sd_card = 2131231036;
    public static int uncheck = 2131231043;
  }

  public static final class id {
    private id() {
    }

    public static int action_appUpdateFragment_to_permissionLaunchFragment = 2131296307;
    public static int action_mainFragment_to_permssionsDialog = 2131296319;
    public static int action_permissionLaunchFragment_to_activityModeDialog = 2131296325;
    public static int action_permissionLaunchFragment_to_geoPermissionDialog = 2131296326;
    public static int action_permissionLaunchFragment_to_mainFragment = 2131296327;
    public static int action_permissionLaunchFragment_to_memoryPermissionDialog = 2131296328;
    public static int activityModeDialog = 2131296331;
    public static int appUpdateFragment = 2131296347;
    public static int app_main_layout = 2131296348;
    public static int choiceDialog = 2131296387;
    public static int choice_SD = 2131296388;
    public static int choice_storage = 2131296389;
    public static int connection = 2131296401;
    public static int container = 2131296404;
    public static int content = 2131296405;
    public static int currentVersion = 2131296414;
    public static int description_info = 2131296426;
    public static int description_perm = 2131296427;
    public static int errorMessage = 2131296463;
    public static int error_frame = 2131296464;
    public static int exit_button = 2131296467;
    public static int geoPermissionDialog = 2131296487;
    public static int gps = 2131296491;
    public static int image_perm = 2131296512;
    public static int item_number = 2131296522;
    public static int list = 2131296535;
    public static int listView = 2131296537;
    public static int logo = 2131296540;
    public static int logs_button = 2131296541;
    public static int mainFragment = 2131296544;
    public static int mapLayout = 2131296545;
    public static int memoryPermissionDialog = 2131296571;
    public static int message = 2131296572;
    public static int nav_graph = 2131296607;
    public static int nav_host_fragment_content_main = 2131296609;
    public static int next_button = 2131296620;
    public static int notifLayout = 2131296626;
    public static int perm_button = 2131296661;
    public static int permissionLaunchFragment = 2131296662;
    public static int permissionsDialog = 2131296663;
    public static int root_perm_layout = 2131296680;
    public static int send = 2131296707;
    public static int sendReport = 2131296708;
    public static int send_developer = 2131296709;
    public static int settings_button = 2131296710;
    public static int status_permission = 2131296746;
    public static int text_dialog = 2131296773;
    public static int text_inthernet = 2131296777;
    public static int text_permission = 2131296778;
    public static int webMap = 2131296818;
  }

  public static final class integer {
    private integer() {
    }

    public static int NOTIFICATION_DOWNLOAD_MANAGER = 2131361792;
    public static int NOTIFICATION_ID = 2131361793;
    public static int NOTIFICATION_ID_MOVE_WORKER = 2131361794;
    public static int NOTIFICATION_MAP_LINK_ID = 2131361795;
    public static int PERMISSION_CHECK_CHOICE_LOAD_MAP = 2131361796;
    public static int result_code_for_app = 2131361865;
    public static int result_code_for_image_gallery = 2131361866;
    public static int result_code_for_sd_permission = 2131361867;
    public static int result_code_for_sd_permission_2 = 2131361868;
    public static int result_code_for_video_gallery = 2131361869;
    public static int server_serivce_port = 2131361870;
  }

  public static final class layout {
    private layout() {
    }

    public static int activity_connection = 2131492892;
    public static int activity_main = 2131492893;
    public static int activity_send_log = 2131492894;
    public static int fragment_activity_permission_dialog = 2131492912;
    public static int fragment_app_update = 2131492913;
    public static int fragment_choice_dialog = 2131492914;
    public static int fragment_connection = 2131492915;
    public static int fragment_connection_bt = 2131492916;
    public static int fragment_geo_permission_dialog = 2131492917;
    public static int fragment_main = 2131492918;
    public static int fragment_memory_permission_dialog = 2131492919;
    public static int fragment_permission_launch = 2131492920;
    public static int fragment_permissions_dialog = 2131492921;
    public static int permission_item = 2131492981;
  }

  public static final class mipmap {
    private mipmap() {
    }

    public static int ic_launcher = 2131623936;
    public static int ic_launcher_background = 2131623937;
    public static int ic_launcher_foreground = 2131623938;
    public static int ic_launcher_round = 2131623939;
  }

  public static final class navigation {
    private navigation() {
    }

    public static int nav_graph = 2131689472;
  }

  public static final class string {
    private string() {
    }

    public static int ACTION_START_SERVICE = 2131820544;
    public static int ACTION_STOP_SERVICE = 2131820545;
    public static int BOUNDS_ASSET = 2131820546;
    public static int INTENT_ACTION_DISCONNECT = 2131820547;
    public static int INTENT_ACTION_GRANT_USB = 2131820548;
    public static int INTENT_CLASS_MAIN_ACTIVITY = 2131820549;
    public static int INTERFACE_NAME = 2131820550;
    public static int LAST_TIME_SEND_SMS = 2131820551;
    public static int NAME_FONTS_ZIP = 2131820552;
    public static int NAME_ICONS_ZIP = 2131820553;
    public static int NOTIFICATION_CHANNEL_NAME = 2131820554;
    public static int PREFERENCE_LOAD_FOLDER = 2131820555;
    public static int PREFERENCE_MAP = 2131820556;
    public static int PREFERENCE_NAME = 2131820557;
    public static int RECEIVER_ACTION_NOTIFICATION = 2131820558;
    public static int RECEIVER_ACTION_NOTIFICATION_DATA_PACKAGE_WORKER = 2131820559;
    public static int RECEIVER_ACTION_NOTIFICATION_MOVE_WORKER = 2131820560;
    public static int RECEIVER_ACTION_SMS = 2131820561;
    public static int SD_LOAD_ROOT = 2131820562;
    public static int STORE_ASSET = 2131820563;
    public static int STORE_WEP_MAP = 2131820564;
    public static int URL_PATH_MAP_DVINA = 2131820565;
    public static int URL_PATH_MAP_DVINA_TILE = 2131820566;
    public static int URL_PATH_MAP_LOCAL = 2131820567;
    public static int WORKER_MOVE_MODE = 2131820568;
    public static int app_name = 2131820599;
    public static int application_logo = 2131820601;
    public static int audio_item = 2131820602;
    public static int cache_notification_channel_id = 2131820622;
    public static int camera_item = 2131820630;
    public static int check_new_version_text = 2131820634;
    public static int choice_dialog = 2131820635;
    public static int contacts_item = 2131820658;
    public static int control_item = 2131820659;
    public static int cross = 2131820660;
    public static int default_name = 2131820663;
    public static int download_version = 2131820666;
    public static int downloader_cancel_download = 2131820667;
    public static int downloader_notification_channel_id = 2131820668;
    public static int downloader_notification_title = 2131820669;
    public static int error_during_update_process = 2131820672;
    public static int error_frame_text = 2131820673;
    public static int fragment_application_update_logo_description = 2131820691;
    public static int geo_item = 2131820692;
    public static int inthernet_not_found = 2131820698;
    public static int jsonparseexception = 2131820700;
    public static int load_map = 2131820701;
    public static int loading_metadata = 2131820702;
    public static int map_file = 2131820719;
    public static int map_link = 2131820720;
    public static int mark = 2131820726;
    public static int memory_item = 2131820749;
    public static int nearby_item = 2131820816;
    public static int new_version = 2131820817;
    public static int no_new_version = 2131820818;
    public static int notification_item = 2131820820;
    public static int perm_contacts = 2131820829;
    public static int perm_files = 2131820830;
    public static int perm_geo = 2131820831;
    public static int perm_nearby = 2131820832;
    public static int perm_sms = 2131820833;
    public static int permission_tutorial = 2131820834;
    public static int sms_item = 2131820851;
    public static int status_permission_location = 2131820855;
    public static int status_permission_memory = 2131820856;
    public static int store_default = 2131820857;
    public static int unique_work_name_move = 2131820862;
    public static int unique_work_name_move_load = 2131820863;
    public static int uploader_notification_channel_id = 2131820865;
    public static int uploader_notification_title = 2131820866;
    public static int web_view_url_origin = 2131820867;
  }

  public static final class style {
    private style() {
    }

    public static int Theme_TCA = 2131886711;
  }

  public static final class xml {
    private xml() {
    }

    public static int backup_rules = 2132017152;
    public static int data_extraction_rules = 2132017153;
    public static int device_filter = 2132017154;
    public static int provider_paths = 2132017155;
  }
}
