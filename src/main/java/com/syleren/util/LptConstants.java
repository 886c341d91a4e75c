package com.syleren.util;

/**
 * A place to store the static values of the variables used in the application.
 */
public class LptConstants {
    /**
     * Keys for the registration fields. Two fields must never share a string, or one value would
     * overwrite the other wherever these keys are stored.
     */
    public static class Registry {
        /**
         * Same string as KEY_EMAIL, so both constants name the same slot in any shared store.
         */
        public static final String key_email = "email";
        public static final String key_firstname = "firstname";
        public static final String key_lastname = "lastname";
        public static final String key_phone = "phone";
        public static final String key_birthday_year = "birth_year";
        public static final String key_birthday_month = "birth_month";
        public static final String key_birthday_day = "birth_day";
        public static final String key_password = "password";

    }

    /**
     * Default setting for boolean.
     */
    public static final boolean LOOPT_BOOLEAN_DFF_VALUE = false;
    /**
     * Default setting for String.
     */
    public static final String LOOPT_STRING_DEF_VALUE = null;
    /**
     * Default setting for int.
     */
    public static final int LOOPT_INT_DEF_VALUE = 0;
    /**
     * Default setting for long.
     */
    public static final long LOOPT_LONG_DEF_VALUE = 0L;
    /**
     * Default setting for the preference file.
     */
    public static final String LOOPT_PREFERENCE_NAME = "loopt_preference";

    /**
     * Preference keys. Renaming a string orphans any value already saved under the old one, and
     * the app then falls back to the LOOPT_*_DEF_VALUE defaults.
     */
    public static final String KEY_LOCATION_REFRESH_ENABLED = "locationRefreshEnable";

    public final static String KEY_LOCATION_SETTING_POPUP_TIMESTAMP = "lastTimePopup";

    public final static String KEY_LAST_UPGRADE_HASH = "upgrade_hash";

    /**
     * The stored string does not match the constant's name. Keep it as it is so existing saved
     * values can still be read.
     */
    public final static String KEY_PHONE_NUMBER = "username_str";

    public final static String KEY_FIRST_LOGIN_TIME = "first_login_time";
    public final static String KEY_LOGIN_COUNT = "login_count";
    public final static String KEY_RATING_POPUP = "rating_popup";
    public final static String KEY_REGISTRY_LAST_TRIAL_TIME_STAMP = "last_registry_timestamp";
    public final static String KEY_FACEBOOK_CONNECTION_POPUP = "facebook_popup";
    public final static String KEY_PUSH_NOTIFICATION_INQUIRY = "push_notification";

    public final static String KEY_LOOPT_WAS_DISABLED_BY_REMINDER = "loopt_is_disabled";

    public final static String KEY_INVALID_SESSION_LOG = "invalidSession";

    /**
     * Network timeout in milliseconds.
     */
    public static final long NETWORK_TIMEOUT = 120000;
    /**
     * Time for loopt to refresh it's cache
     */
    public static final long CACHE_EXPIRY_TIME = 300000; // in millisec, so the value is 5 minutes
    /**
     * Default map zoom level for the application;
     */
    public static final int DEFAULT_MAP_ZOOM_LEVEL = 14;

    public static final int DM1 = 10; // meters
    public static final int DM5 = 100000; // meters

    /*
     * Minimum allowable password length
     */
    public static final int DEFAULT_MIN_PASSWORD_LENGTH = 6;

    /**
     * IntentExtra for a URL
     */
    public static final String INTENT_EXTRA_URL = "url";
    /**
     * IntentExtra for a title
     */
    public static final String INTENT_EXTRA_TITLE = "title";
    /**
     * IntentExtra for Place ID
     */
    public static final String INTENT_EXTRA_PLACE_ID = "place_id";

    public static final String INTENT_EXTRA_PLACE_GEOPIVOT = "place_cord";
    public static final String INTENT_EXTRA_PLACE_ADDRESS = "place_address";

    public static final String INTENT_EXTRA_PLACE_LOCATION_LAT = "place_location_lat";
    public static final String INTENT_EXTRA_PLACE_LOCATION_LON = "place_location_lon";

    public static final String INTENT_EXTRA_PLACE_SELECTED_CATEGORY = "place_selected_category";
    /**
     * IntentExtra that determines whether to go to check in page or the place page after the new
     * place is added.
     */
    public static final String INTENT_EXTRA_PLACE_NEW_GO_TO_CHECKIN = "do_checkin";

    /**
     * Intent Extra used for telling loopt which list view to display
     */
    public static final String INTENT_EXTRA_DISPLAY_MODE = "ListViewDisplayMode";

    /**
     * Intent Extra used indicate which tab to focus on
     */
    public static final String INTENT_EXTRA_FOCUSED_TAB = "tab_to_focus";

    /**
     * Intent extra for the deal.
     */
    public static final String INTENT_EXTRA_DEAL_ID = "deal_id";
    /**
     * Intent extra for the image Id.
     */
    public static final String INTENT_EXTRA_IMAGE_ID = "image_id";

    public static final String INTENT_EXTRA_LPT_DEAL = "lpt_deal";

    public static final String INTENT_EXTRA_LPT_DEAL_INDEX = "lpt_deal_index";

    public static final String INTENT_EXTRA_LPT_DEAL_CHOMPON_DID = "lpt_deal_chompon_did";

    public static final String INTENT_EXTRA_LPT_DEAL_ID = "lpt_deal_id";
    public static final String INTENT_EXTRA_LPT_DEAL_OPTION_ID = "lpt_deal_option_id";
    public static final String INTENT_EXTRA_LPT_DEAL_PLACE = "lpt_deal_place";

    public static final String INTENT_EXTRA_LPT_DEAL_SHARE_OPTION = "lpt_deal_share_option";
    // Share options for the deal.
    public static final int DEAL_SHARE_ON_FACEBOOK = 0x01;
    /**
     * Shifting the Facebook flag gives 2, so the two social flags are separate bits and can be
     * tested with a mask.
     */
    public static final int DEAL_SHARE_ON_TWITTER = DEAL_SHARE_ON_FACEBOOK << 1;
    /**
     * Email and SMS are plain numbers rather than shifted bits. Check how the receiver reads the
     * share option before combining these values.
     */
    public static final int DEAL_SHARE_ON_EMAIL = 3;
    public static final int DEAL_SHARE_ON_SMS = 4;

    // for the iPhone Linkup page
    public static final String LOOPT_LINKUP_PAGE_IDENTIFIER = "IPHONE_WEB_LINKS";

    /**
     * URI for Check-in activity.
     */
    public static final String ACTION_LOOPT_CHECKIN = "android.intent.action.loopt.checkin";
    /**
     * Intent extra for checking in selected places.
     */
    public static final String ACTION_LOOPT_CHECKINPLACES = "android.intent.action.loopt.checkin_places";
    public static final String ACTION_LOOPT_POST_CHECKIN = "android.intent.action.loopt.postcheckin";
    public static final String ACTION_LOOPT_REQUIRE_CHECKIN = "android.intent.action.loopt.requirecheckin";
    /**
     * URI for Contacts activity.
     */
    public static final String ACTION_LOOPT_CONTACTS = "android.intent.action.loopt.contact";
    /**
     * URI for loopt Main Controller.
     */
    public static final String ACTION_LOOPT_MAINCONTROLLER = "android.intent.action.loopt.maincontroller";
    /**
     * URI for loopt Main Menu.
     */
    public static final String ACTION_LOOPT_MAINMENU = "android.intent.action.loopt.mainmenu";
    /**
     * URI for loopt Help Page.
     */
    public static final String ACTION_LOOPT_HELP = "android.intent.action.loopt.help";
    /**
     * URI for loopt Setting Page.
     */
    public static final String ACTION_LOOPT_SETTING = "android.intent.action.loopt.setting";
    /**
     * URI for loopt Twitter Setting Page.
     */
    public static final String ACTION_LOOPT_SETTING_TWITTER = "android.intent.action.loopt.setting.twitter";
    /**
     * URI for loopt Change Password Page.
     */
    public static final String ACTION_LOOPT_SETTING_PASSWORD = "android.intent.action.loopt.setting.changepassword";
    /**
     * URI for Facebook button that starts Facebook activity.
     */
    public static final String ACTION_FACEBOOK_JOURNAL = "android.intent.action.loopt.facebook.journal";
    /**
     * URI for loopt Error Page.
     */
    public static final String ACTION_LOOPT_ERROR = "android.intent.action.loopt.error";

    /**
     * URI for displaying an image full screen
     */
    public static final String ACTION_LOOPT_DISPLAY_THUMBNAIL = "android.intent.action.loopt.image.display";
    public static final String ACTION_LOOPT_FACEBOOK_FRIEND_INVITE = "android.intent.action.loopt.facebookinvite";
    public static final String ACTION_LOOPT_FRIEND_OF_FRIEND_INVITE = "android.intent.action.loopt.fofinvite";
    public static final String ACTION_LOOPT_CONNECT_FACEBOOK = "android.intent.action.loopt.connectfacebook";
    public static final String ACTION_FACEBOOK_FRIEND_PLACE = "android.intent.action.loopt.facebook.friend.place";
    public static final String ACTION_LOOPT_FACEBOOK_CHECKIN_LIST = "android.intent.action.loopt.facebook.checkin";

    /**
     * The private user profile tabs.
     */
    public static final String ACTION_LOOPT_ME_TAB = "android.intent.action.loopt.friend.me_tab";
    public static final String ACTION_LOOPT_FRIEND_PROFILE_TAB = "android.intent.action.loopt.friend.profile_tab";
    public static final String ACTION_LOOPT_FRIEND_TAB = "android.intent.action.loopt.friend.tab";
    public static final String ACTION_LOOPT_MAINSCREEN = "android.intent.action.loopt.mainscreen";
    public static final String ACTION_LOOPT_GENERIC_MAP = "android.intent.action.loopt.generic.map";
    public static final String ACTION_LOOPT_LOGIN = "android.intent.action.loopt.login";
    public static final String ACTION_LOOPT_REGISTRY = "android.intent.action.loopt.registry";

    public static final String CATEGORY_LOOPT_LOGIN = "android.intent.category.loopt.login";
    public static final String CATEGORY_LOOPT_REGISTRY = "android.intent.category.loopt.registry";
    public static final String CATEGORY_LOOPT_MAINSCREEN = "android.intent.category.loopt.main";
    /**
     * This action string ends in ".main", which is easy to confuse with
     * CATEGORY_LOOPT_MAINSCREEN's ".main". One is an action and the other is a category, so they
     * do not collide in intent matching.
     */
    public static final String ACTION_LOOPT_WELCOME = "android.intent.action.loopt.main";
    /**
     * URI for Deals detail page.
     */
    public static final String ACTION_LOOPT_DEAL_DETAIL = "android.intent.action.loopt.deal.detail";
    public static final String ACTION_LOOPT_COUPON_DETAIL = "android.intent.action.loopt.deal.coupon.detail";
    public static final String ACTION_LOOPT_DEAL_STORE = "android.intent.action.loopt.deal.detail.store";
    public static final String ACTION_LOOPT_DEAL_WALLET = "android.intent.action.loopt.deal.wallet";
    public static final String ACTION_LOOPT_DEALS_MAIN_TAB = "android.intent.action.loopt.deal.tab";
    /**
     * The misspelling is in the constant name only. Callers must use it exactly as written.
     */
    public static final String ACTION_LOOPT_PURCAHSE_SUCCESS = "android.intent.action.loopt.deal.purchase.finish";

    public static final String ACTION_LOOPT_DEAL_SHARE = "android.intent.action.loopt.deal.share";

    public static final String ACTION_LOOPT_CREATE_CHOMPON_USER = "android.intent.action.loopt.deal.usercreation";
    /**
     * URI for Deals Checkout page.
     */
    public static final String ACTION_LOOPT_CHECKOUT = "android.intent.action.loopt.deal.checkout";
    public static final String ACTION_LOOPT_DEAL_TERM = "android.intent.action.loopt.deal.detail.term";

    public static final String ACTION_LOOPT_DEAL_PLACE_WITH_DEAL = "android.intent.action.loopt.place.withdeal";

    public static final String ACTION_LOOPT_DEAL_SELECTION_DIALOG = "android.intent.action.loopt.dialog";

    public static final String INTENT_EXTRA_DEAL_DIALOG_SELECTED_ROW = "deal_dialog_selected_option";
    public static final String INTENT_EXTRA_DEAL_DIALOG_DEFAULT_SELECT = "deal_dialog_default_option";
    public static final String INTENT_EXTRA_DEAL_DIALOG_TITLE = "deal_dialog_title";
    public static final String INTENT_EXTRA_DEAL_DIALOG_OPTIONS = "deal_dialog_options";

    public static final String ACTION_LOOPT_REQUEST_A_DEAL = "android.intent.action.loopt.deal.request";

    public static final String ACTION_LOOPT_REACTIVATE_A_DEAL = "android.intent.action.loopt.deal.reactivate";

    /**
     * URI for the friend list.
     */
    public static final String ACTION_LOOPT_FRIEND_LIST = "android.intent.action.loopt.friend.list";
    /**
     * URI for the friends alerts activity.
     */
    public static final String ACTION_LOOPT_FRIENDS_ALERTS_ACTIVITY = "android.intent.action.loopt.friendsalertsactivity";
    public static final String ACTION_LOOPT_PRIVACY_FRIENDS_ACTIVITY = "android.intent.action.loopt.privacyfriendsactivity";
    public static final String ACTION_LOOPT_FRIENDS_HERE_NOW = "android.intent.action.loopt.places_herenow";
    public static final String ACTION_LOOPT_FRIENDS_BEEN_HERE = "android.intent.action.loopt.places_beenhere";
    public static final String ACTION_LOOPT_FRIEND_MAP = "android.intent.action.loopt.friend.map";
    public static final String ACTION_LOOPT_FRIEND_PLACE = "android.intent.action.loopt.friend.place";
    public static final String ACTION_LOOPT_FRIEND_NEARBY = "android.intent.action.loopt.friend.nearby";

    /**
     * URI for the registry birthday page.
     */
    public static final String ACTION_LOOPT_REGISTRY_BIRTHDAY = "android.intent.action.loopt.registry_birthday";
    /**
     * URI for Tips.
     */
    public static final String ACTION_LOOPT_TIPS = "android.intent.action.loopt.tips";
    /**
     * URI for adding a Tip.
     */
    public static final String ACTION_LOOPT_ADD_TIP = "android.intent.action.loopt.addtip";
    /**
     * URI for Journal.
     */
    public static final String ACTION_LOOPT_JOURNAL = "android.intent.action.loopt.journal";
    public static final String ACTION_LOOPT_JOURNAL_WITH_GUIDS = "android.intent.action.loopt.journal_with_guids";
    public static final String ACTION_LOOPT_LATELY = "android.intent.action.loopt.lately";

    /**
     * Same string as Registry.key_email. Any store that uses both keys shares one entry between
     * them.
     */
    public static final String KEY_EMAIL = "email";

    /**
     * URI for Places List.
     */
    public static final String ACTION_LOOPT_PLACES = "android.intent.action.loopt.places";
    public static final String ACTION_LOOPT_PNS_DEAL_PLACES = "android.intent.action.loopt.pns.places";
    public static final String INTENT_EXTRA_PNS_DEAL_ID = "pns_deal_ids";
    public static final String INTENT_EXTRA_PNS_MESSAGE = "pns_message";
    public static final String INTENT_EXTRA_PNS_TYPE = "pns_type";
    public static final String INTENT_EXTRA_PNS_WEBID = "pns_web_id";

    /**
     * URI for Ads Details Page.
     */
    public static final String ACTION_LOOPT_ADS_DETAIL = "android.intent.action.loopt.ads.detail";
    public static final String INTENT_EXTRA_ADS = "ads";

    /**
     * URI for Web View Page.
     */
    public static final String ACTION_LOOPT_WEBVIEW = "android.intent.action.loopt.webview";
    public static final String ACTION_LOOPT_TWITTER_WEBVIEW = "android.intent.action.loopt.twitter.webview";

    /**
     * URI for Incoming Invite Page.
     */
    public static final String ACTION_LOOPT_INCOMING_INVITE = "android.intent.action.loopt.incominginvite";
    /**
     * URI for Incoming Invite Details Page.
     */
    public static final String ACTION_LOOPT_INCOMING_INVITE_DETAILS = "android.intent.action.loopt.incominginvitedetails";
    /**
     * Constant, the key for passing displayMode to FriendsListActivity
     */
    public static final int DISPLAY_FRIENDS_OF_ALL_FRIENDS = 1;

    /**
     * Constant, the key for passing displayMode to FriendsListActivity
     */
    public static final int DISPLAY_FRIENDS_OF_SINGLE_FRIEND = 2;

    /**
     * Constant, the key for passing displayMode to FriendsListActivity
     */
    public static final int DISPLAY_PENDING_INVITATIONS = 3;

    /**
     * Toast counter cap.
     */
    public static final int TOAST_INFORM_COUNTER_CAP = 5;
    /**
     * Paging cap for the application
     */
    public static final int LOOPT_PAGING_CAP = 6;

    /**
     * The whether to have ping pong feature in the campaign manager.
     */
    public static final String INTENT_EXTRA_HAS_PING_PONG = "ping_pong";

    /**
     * The Ping ping message to show
     */
    public static final String INTENT_EXTRA_PING_MESSAGE = "ping_message";
    /**
     * Default time between GPS location retry
     */
    public static final long DEFAULT_GPS_REMINDER_INTERVAL = 86400000L; // in milliseconds

    public static final String LOOPT_CUSTOMER_SERVICE_PHONE_NUMBER = "5555550100";

    /**
     * Constanst to indicate what kind of help to display for user from LoopTMainMenu
     */
    public static final int DISPLAY_MAIN_HELP = 1;
    public static final int DISPLAY_MAGUIRE_HELP = 2;
    public static final int DISPLAY_LOCATION_SHARING_HELP = 3;
    public static final String INTENT_EXTRA_HELP_OPTION = "help_option";

    public static final String INTENT_EXTRA_SKIP_MAIN_MENU = "skip_menu";

    /**
     * Constant for image types returned by imageId.
     */
    public static final String INTENT_EXTRA_IMAGE_TYPE = "image_type";
    /**
     * Constant for check in dialog decides whether or not to display places list
     */
    public static final String INTENT_EXTRA_CHECK_IN_SHOW_PLACES = "checkin_show_places";
    /**
     * Constant for check in dialog decides whether or not to display camera
     */
    public static final String INTENT_EXTRA_CHECK_IN_SHOW_CAMERA = "checkin_show_camera";

    public static final String BLOCKED_LIST_KEY = "blockedList";

    public static final String ALERT_IDS_KEY = "alertIds";
    public static final String ALERT_RADII_KEY = "alertRadii";

    /**
     * Intent extra for a favorite flag.
     */
    public static final String INTENT_EXTRA_FAVORIATE = "favoriate";

    /**
     * URI for notification place.
     */
    public static final String ACTION_LOOPT_NOTIFICATION_PLACE = "android.intent.action.loopt.notification_place";
    /**
     * URI for notification list.
     */
    public static final String ACTION_LOOPT_NOTIFICATION_LIST = "android.intent.action.loopt.notification_list";

    public static final String INTENT_EXTRA_MAP_ITEM_INDEX_ID = "overlayitem_id";
    public static final String INTENT_EXTRA_FACEBOOK_ID = "facebook_id";
    public static final int PING_MESSAGE_MAX_LENGTH = 140;
    public static final String INTENT_EXTRA_FRIEND_ID = "friend_id";

    public static final int REGISTRY_AGE_THRESHOLD = 14;

    /**
     * Intent extra for the place category.
     */
    public static final String INTENT_EXTRA_PLACE_CATEGORY = "place_category";

    public static final String ACTION_LOOPT_PLACE_CATEGORY_LIST = "android.intent.action.loopt.place_category_list";

    public static final String ACTION_LOOPT_PLACE_NEW = "android.intent.action.loopt.place_new";
    public static final String ACTION_LOOPT_PLACE_DETAIL = "android.intent.action.loopt.place_detail";
    public static final String ACTION_LOOPT_PLACE_ADDRESS = "android.intent.action.loopt.place_address";

    public static final String INTENT_EXTRA_ADD_TIP = "add_tip";
    public static final String INTENT_EXTRA_NEW_PLACE_NAME = "new_place_name";
    public static final String INTENT_EXTRA_NEW_TIP_ADDED = "new_tip";
    public static final String INTENT_EXTRA_NEW_CHECKIN_ADDED = "new_checkin";
    public static final String INTENT_EXTRA_SEARCH_LOCATION = "search_location";
    public static final String INTENT_EXTRA_PULSE_SEARCH_CRIT = "pulse_criteria";

    public static final String INTENT_EXTRA_JOURNAL_IDS = "journal_id";
    public static final String INTENT_EXTRA_JOURNAL_UPDATE_TITLE = "journal_update_title";
    public static final String INTENT_EXTRA_JOURNAL_TYPE = "journal_type";
    /**
     * A byte so it fits the journal-type extra. Zero marks removal of the whole entry.
     */
    public static final byte JOURNAL_DELETE_WHOLE_ENTRY = 0;

    public static final String INTENT_EXTRA_LPT_COUPON = "lpt_coupon";

    public static final String ACTION_LOOPT_DEAL_CITIES = "android.intent.action.loopt.deal_cities";

    // Action for deal request place order page
    public static final String ACTION_LOOPT_DEAL_REQUEST_PLACE_LIST = "android.intent.action.loopt.deal.places";
    public static final String ACTION_LOOPT_REQUEST_A_DEAL_FINISH = "android.intent.action.loopt.deal.request.finish";
    public static final String ACTION_LOOPT_SAVE_UDEAL_REQUEST_FINISH = "android.intent.action.loopt.deal.save.udeal.request.finish";

    public static final String INTENT_EXTRA_LPT_DEAL_PLACE_LIST_FORCE_REFRESH = "lpt_place_list_force_refresh";

    public static final String INTENT_EXTRA_LPT_CREDIT_CARD = "lpt_credit_card";

    public static final String ACTION_LOOPT_CREDIT_CARD_LIST = "android.intent.action.loopt.deal.creditcards";
    public static final String ACTION_LOOPT_CREDIT_CARD_DETAIL = "android.intent.action.loopt.deal.creditcard.detail";

    public static final String INTENT_EXTRA_LPT_DEAL_NEW_CARD_ADDED = "lpt_deal_new_card_added";

    public static final String ACTION_LOOPT_NEARBY_DEALS = "android.intent.action.loopt.deal.nearby";

    // The type of places to show on an empty deal place page
    public static final String INTENT_EXTRA_PLACE_DEAL_TYPE = "place_type";

    // urls for EULA, Profile, and Legal displayed in webviews
    public static final String URL_LEGAL_TOC = "http://app.example/legal/TOSLegalText.aspx";
    public static final String URL_LEGAL_PRIVACY = "http://app.example/legal/PrivacyNoticeLegalText.aspx";
    public static final String URL_LEGAL_DISCLOSURE = "http://app.example/legal/LocationConsentLegalText.html";

    public static final String ACTION_LOOPT_LOCATION_SHARE = "android.intent.action.loopt.locationshare";
    public static final String ACTION_LOOPT_LOCATION_SHARE_FRIENDS_LIST = "android.intent.action.loopt.locationshare.friends";

    public static final String ACTION_LOOPT_SET_PROFILE = "android.intent.action.loopt.setprofile";
    public static final String DEFAULT_PROFILE_PICTURE_KEY = "default_profile_picture";

    public static final String ACTION_LOOPT_SETTING_MY_PROFILE = "android.intent.action.loopt.settings.my_profile";
    public static final String INTENT_EXTRA_EVENT_ID = "event_id";
    public static final String INTENT_EXTRA_IS_FACEBOOK_FRIEND = "is_facebook_friend";

    public static final String INTENT_EXTRA_LPT_TWITTER_LINK_URL = "lpt_twitter_link_url";
    public static final String INTENT_EXTRA_REGISTRY_PHOTO = "photo";
    public static final String INTENT_EXTRA_REGISTRY_USER = "user";
    public static final String INTENT_EXTRA_REGISTRY_IMAGE_ROTATION = "image_rotation";

    public final static String ACTION_LOOPT_PUBLIC_USER_PROFILE = "android.intent.action.loopt.public.user";

    /**
     * Byte codes that tell the kinds of nearby notification apart. Keep the two values distinct.
     */
    public static final byte NOTIFICATION_PLACE_NEARBY = 0;
    public static final byte NOTIFICATION_DEAL_NEARBY = 1;

    public static final String ACTION_LOOPT_INVITE = "android.intent.action.loopt.invite";

    public static final String ACTION_LOOPT_LIST_ACTIVITY = "android.intent.action.loopt.fof";
    public static final String ACTION_LOOPT_LINKUP_ACTIVITY = "android.intent.action.loopt.linkupactivity";
    public static final String INTENT_EXTRA_LINKUP_TYPE = "loopt_linkup_type";

    public static final String ACTION_LOOPT_LEGAL = "android.intent.action.loopt.legal";


    
    public static final String ACTION_LOOPT_DEBUG = "android.intent.action.loopt.debug";

    /**
     * 1000 * 60 * 60 * 5 = 18,000,000 ms. The product is computed in int and then widened to long.
     * This is safe here, but a span of about 24.8 days or more would overflow before widening
     * unless one factor is written as a long.
     */
    public static final long NEARBY_TIME_THRESHOLD = 1000 * 60 * 60 * 5; // five hours
    public static final long NEARBY_DISTANCE_THRESHOLD = 70000; // meters, equivalent of .25 degrees up
                                                                // and down the equator
    public static final long RECENTLY_TIME_THRESHOLD = 1000 * 60 * 60 * 48; // forty eight hours

    /**
     * 24 * 60 * 60 * 1000 = 86,400,000 ms, or one day. The arithmetic is int, as in the thresholds
     * above.
     */
    public static final long DEFAULT_REGISTRY_BLOCKING_TIME = 24 * 60 * 60 * 1000;
    /**
     * Interval for the server health refresh.
     */
    public static final long SERVER_HEALTH_REFRESH_RATE = 2 * 60 * 60 * 1000; // two hours

    /*
     * Constants for rating
     */
    public static final long MAX_LOGIN_TO_SHOW_RATING = 5;
    /**
     * 48 * 60 * 60 * 1000 = 172,800,000 ms. This is the same value as RECENTLY_TIME_THRESHOLD but
     * is kept separate, so each can change on its own.
     */
    public static final long RATING_DELAY = 48 * 60 * 60 * 1000; // aka 2 days in mills
    public static final int RATING_MINIMUM_INSTANCES = 5;

    /** The maximum size of LPTMenuListView's internal view list. */
    public static short MAX_LIST_CONVERT_VIEW_COUNT = 10;
}
