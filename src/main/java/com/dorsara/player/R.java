package com.dorsara.player;

/** Application-specific resources. */
public final class R {
  private R() {
  }

  /** Arrays of resources. */
  public static final class array {
    public static int com_google_firebase_crashlytics_build_ids_arch = 0x7f030000;

    public static int com_google_firebase_crashlytics_build_ids_build_id = 0x7f030001;

    public static int com_google_firebase_crashlytics_build_ids_lib = 0x7f030002;

    public static int drm_entries = 0x7f030003;

    public static int latency_entries = 0x7f030004;

    public static int mode_entries = 0x7f030005;

    public static int pbkeylen_entries = 0x7f030006;

    public static int steady_entries = 0x7f030007;

    private array() {
    }
  }

  /** Color resources. */
  public static final class color {
    public static int aqua = 0x7f040002;

    public static int black = 0x7f040003;

    public static int blue = 0x7f040004;

    public static int fuchsia = 0x7f040019;

    public static int gray = 0x7f04001a;

    public static int green = 0x7f04001b;

    public static int ic_launcher_background = 0x7f04001c;

    public static int lime = 0x7f04001d;

    public static int maroon = 0x7f04001e;

    public static int navy = 0x7f04001f;

    public static int olive = 0x7f040023;

    public static int purple = 0x7f040025;

    public static int red = 0x7f040026;

    public static int silver = 0x7f040028;

    public static int teal = 0x7f040029;

    public static int white = 0x7f04002c;

    public static int yellow = 0x7f04002d;

    private color() {
    }
  }

  /** Drawable resources. */
  public static final class drawable {
    public static int ic_arrow_left = 0x7f07006f;

    public static int ic_grid = 0x7f070070;

    public static int ic_launcher_foreground = 0x7f07006e;

    public static int ic_list = 0x7f070071;

    public static int ic_settings = 0x7f070072;

    private drawable() {
    }
  }

  /** Resources used to hold ids for views, etc. */
  public static final class id {
    public static int bitrate = 0x7f090000;

    public static int conn_buffering = 0x7f090001;

    public static int conn_maxbw = 0x7f090002;

    public static int conn_name = 0x7f090003;

    public static int conn_passphrase = 0x7f090004;

    public static int conn_streamid = 0x7f090005;

    public static int conn_uri = 0x7f090006;

    public static int drm_type_spinner = 0x7f090007;

    public static int drm_type_wrapper = 0x7f090008;

    public static int drm_uri = 0x7f090009;

    public static int drm_url_wrapper = 0x7f09000a;

    public static int http_source_type = 0x7f09000b;

    public static int http_source_type_spinner = 0x7f09000c;

    public static int ip_list = 0x7f09000d;

    public static int latency = 0x7f09000e;

    public static int latency_spinner = 0x7f09000f;

    public static int maxbw_wrapper = 0x7f090010;

    public static int mode_spinner = 0x7f090011;

    public static int mode_wrapper = 0x7f090012;

    public static int passphrase_wrapper = 0x7f090013;

    public static int pbkeylen = 0x7f090014;

    public static int pbkeylen_spinner = 0x7f090015;

    public static int player_afl = 0x7f090089;

    public static int preferred_bitrate = 0x7f090016;

    public static int save_button = 0x7f090017;

    public static int sldp_offset = 0x7f090018;

    public static int sldp_offset_spinner = 0x7f090019;

    public static int srt_mode_hint = 0x7f09001a;

    public static int srt_mode_spinner = 0x7f09001b;

    public static int srt_mode_wrapper = 0x7f09001c;

    public static int steady = 0x7f09001d;

    public static int steady_spinner = 0x7f09001f;

    public static int steadyUnsupportedIcon = 0x7f09001e;

    public static int streamid_wrapper = 0x7f090020;

    public static int surface_view = 0x7f090093;

    private id() {
    }
  }

  /** Layout xml files. */
  public static final class layout {
    public static int player = 0x7f0b001c;

    public static int wizard = 0x7f0b001d;

    private layout() {
    }
  }

  /** Mipmap resources. */
  public static final class mipmap {
    public static int banner = 0x7f0c0000;

    public static int ic_launcher = 0x7f0c0001;

    public static int ic_launcher_round = 0x7f0c0002;

    private mipmap() {
    }
  }

  /** Raw resources. */
  public static final class raw {
    public static int about = 0x7f0e0000;

    public static int about_fullack = 0x7f0e0001;

    private raw() {
    }
  }

  /** String resources. */
  public static final class string {
    public static int app_name = 0x7f0f0001;

    public static int bitrate = 0x7f0f0002;

    public static int caller = 0x7f0f000a;

    public static int cancel = 0x7f0f0109;

    public static int channel = 0x7f0f010a;

    public static int columns = 0x7f0f000d;

    public static int com_google_firebase_crashlytics_mapping_file_id = 0x7f0f000e;

    public static int connection_status_auth_fail = 0x7f0f0021;

    public static int connection_status_auth_fail_info = 0x7f0f0022;

    public static int connection_status_conn_fail = 0x7f0f0023;

    public static int connection_status_fail = 0x7f0f0024;

    public static int connection_status_handshake_fail = 0x7f0f0025;

    public static int connection_status_unknown_fail = 0x7f0f0026;

    public static int content_description_about = 0x7f0f010b;

    public static int content_description_about_us = 0x7f0f0027;

    public static int content_description_cancel = 0x7f0f010c;

    public static int content_description_copy_url = 0x7f0f0028;

    public static int content_description_discard = 0x7f0f0029;

    public static int content_description_done = 0x7f0f010d;

    public static int content_description_hide_passphrase = 0x7f0f002a;

    public static int content_description_navigate_up = 0x7f0f002b;

    public static int content_description_new_stream = 0x7f0f010e;

    public static int content_description_password_hide = 0x7f0f010f;

    public static int content_description_password_show = 0x7f0f0110;

    public static int content_description_settings = 0x7f0f002c;

    public static int content_description_show_passphrase = 0x7f0f002d;

    public static int content_description_steady = 0x7f0f002e;

    public static int content_description_steady_unsupported = 0x7f0f002f;

    public static int content_description_stream_add = 0x7f0f0030;

    public static int content_description_stream_delete = 0x7f0f0031;

    public static int content_description_stream_edit = 0x7f0f0032;

    public static int content_description_stream_menu = 0x7f0f0033;

    public static int content_description_stream_play = 0x7f0f0034;

    public static int content_description_streams_list = 0x7f0f0035;

    public static int content_description_video_wall_delete = 0x7f0f0036;

    public static int content_description_video_wall_edit = 0x7f0f0037;

    public static int content_description_video_wall_list = 0x7f0f0038;

    public static int content_description_wall_add = 0x7f0f0039;

    public static int copy_url = 0x7f0f003a;

    public static int default_web_client_id = 0x7f0f003d;

    public static int delete = 0x7f0f003e;

    public static int delete_btn = 0x7f0f003f;

    public static int delete_cnf = 0x7f0f0040;

    public static int delete_title = 0x7f0f0041;

    public static int dialog_title_confirm_deleting = 0x7f0f0111;

    public static int discard = 0x7f0f0112;

    public static int discard_btn = 0x7f0f0042;

    public static int discard_changes = 0x7f0f0113;

    public static int discard_changes_are_you_sure = 0x7f0f0114;

    public static int discard_changes_cnf = 0x7f0f0043;

    public static int discard_changes_dialog_text = 0x7f0f0115;

    public static int discard_changes_dialog_title_tv = 0x7f0f0116;

    public static int discard_changes_title = 0x7f0f0044;

    public static int dorsara_link = 0x7f0f0108;

    public static int drm_clearkey = 0x7f0f0045;

    public static int drm_license_url = 0x7f0f0046;

    public static int drm_none = 0x7f0f0047;

    public static int drm_playready = 0x7f0f0048;

    public static int drm_type = 0x7f0f0049;

    public static int drm_widewine = 0x7f0f004a;

    public static int edit = 0x7f0f004c;

    public static int firebase_database_url = 0x7f0f0081;

    public static int gcm_defaultSenderId = 0x7f0f0082;

    public static int google_api_key = 0x7f0f0083;

    public static int google_app_id = 0x7f0f0084;

    public static int google_crash_reporting_api_key = 0x7f0f0085;

    public static int google_storage_bucket = 0x7f0f0086;

    public static int http_auto = 0x7f0f0087;

    public static int http_dash = 0x7f0f0088;

    public static int http_hls = 0x7f0f0089;

    public static int http_progressive_media = 0x7f0f008a;

    public static int http_type = 0x7f0f008b;

    public static int ip_addresses = 0x7f0f008e;

    public static int keep_editing = 0x7f0f0117;

    public static int latency = 0x7f0f008f;

    public static int license_exoplayer = 0x7f0f0090;

    public static int list = 0x7f0f0118;

    public static int listener = 0x7f0f0091;

    public static int maxbw = 0x7f0f00ca;

    public static int network_unavailable = 0x7f0f00cc;

    public static int no_app_stream = 0x7f0f00cd;

    public static int no_host = 0x7f0f00ce;

    public static int no_port = 0x7f0f00cf;

    public static int no_scheme = 0x7f0f00d0;

    public static int no_uri = 0x7f0f00d1;

    public static int no_url = 0x7f0f0119;

    public static int not_subscribed = 0x7f0f00d3;

    public static int ok = 0x7f0f011a;

    public static int passphrase = 0x7f0f00d6;

    public static int passphrase_error = 0x7f0f011b;

    public static int passphrase_too_long = 0x7f0f00d7;

    public static int passphrase_too_short = 0x7f0f00d8;

    public static int pbkeylen = 0x7f0f00d9;

    public static int play = 0x7f0f00da;

    public static int play_app_link = 0x7f0f00db;

    public static int playback_type = 0x7f0f00dc;

    public static int playback_type_audio_only = 0x7f0f00dd;

    public static int playback_type_audio_video = 0x7f0f00de;

    public static int playback_type_video_only = 0x7f0f00df;

    public static int pref_check_network = 0x7f0f00e0;

    public static int pref_retry = 0x7f0f00e1;

    public static int pref_retry_disabled = 0x7f0f00e2;

    public static int pref_title = 0x7f0f00e3;

    public static int project_id = 0x7f0f00e4;

    public static int promotion = 0x7f0f00e5;

    public static int rendezvous = 0x7f0f00e8;

    public static int rows = 0x7f0f00e9;

    public static int save = 0x7f0f00ea;

    public static int settings = 0x7f0f011c;

    public static int sldp_offset = 0x7f0f00ec;

    public static int srt_type = 0x7f0f00ed;

    public static int steady = 0x7f0f00ef;

    public static int steady_buffering_issue = 0x7f0f00f0;

    public static int steady_unsupported = 0x7f0f00f1;

    public static int stream_add_label = 0x7f0f011d;

    public static int stream_buffering = 0x7f0f00f2;

    public static int stream_id = 0x7f0f011e;

    public static int stream_name = 0x7f0f00f3;

    public static int stream_uri = 0x7f0f00f4;

    public static int stream_wizard_action_exit = 0x7f0f011f;

    public static int stream_wizard_cancel = 0x7f0f0120;

    public static int stream_wizard_close = 0x7f0f0121;

    public static int stream_wizard_save = 0x7f0f0122;

    public static int streamid = 0x7f0f00f5;

    public static int streamid_error = 0x7f0f0123;

    public static int streamid_too_long = 0x7f0f00f6;

    public static int streams_list = 0x7f0f00f7;

    public static int subscribe_btn = 0x7f0f00f8;

    public static int subscribe_complete_msg = 0x7f0f00f9;

    public static int subscribe_complete_title = 0x7f0f00fa;

    public static int subscription_promo = 0x7f0f00fb;

    public static int subscription_unknown_fail_msg = 0x7f0f00fc;

    public static int title_about = 0x7f0f0100;

    public static int title_main = 0x7f0f0101;

    public static int title_new_stream = 0x7f0f0102;

    public static int unsupported_scheme = 0x7f0f0105;

    public static int version = 0x7f0f0106;

    public static int video_wall = 0x7f0f0124;

    public static int wizard = 0x7f0f0125;

    public static int wizard_hint_listener = 0x7f0f0107;

    private string() {
    }
  }

  /** Style resources. */
  public static final class style {
    public static int Theme_LarixPlayer = 0x7f100034;

    public static int Theme_LarixPlayerSplash = 0x7f100035;

    private style() {
    }
  }

  /** XML resources. */
  public static final class xml {
    public static int backup_rules = 0x7f120000;

    public static int data_extraction_rules = 0x7f120002;

    private xml() {
    }
  }
}
