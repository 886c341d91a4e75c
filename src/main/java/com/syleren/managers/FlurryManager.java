/*
 * Collects, as public string constants, the event names, parameter keys and parameter values that
 * the app reports to Flurry analytics, and wraps the FlurryAgent calls that send them. Every
 * member is static and the class keeps no state of its own. A session is opened with
 * startFlurrySession and closed with stopFlurrySession using a Context. The event, error and
 * page-view methods in between forward straight to the agent. Parameters travel as
 * String-to-String maps, and getMapTuple builds the common case of a map with exactly one pair.
 */
package com.syleren.managers;

import android.content.Context;

import com.flurry.android.FlurryAgent;
import com.syleren.platform.BuildConstants;

import java.util.HashMap;
import java.util.Map;

/**
 * Has no fields that change and no declared constructor, so nothing is gained by creating an
 * instance; callers use the static members directly.
 */
public class FlurryManager {
	
	/**
	 * Text forms of true and false. The parameter maps that traceEvent accepts hold only String
	 * values, so a flag has to be sent as text like these.
	 */
	public static final String Value_True = "True";
	public static final String Value_False = "False";
	
	//Me Settings
	public static final String Me_Settings_Updated = "Me_Settings_Updated";
	/**
	 * The reported strings for these five end in _Updated while the constant names end in
	 * _Changed. Reports are keyed by the string, so searches for these events must use the
	 * _Updated spelling.
	 */
	public static final String Me_Settings_Name_Changed = "Me_Settings_Name_Updated";
	public static final String Me_Settings_Email_Changed = "Me_Settings_Email_Updated";
	public static final String Me_Settings_Phone_Changed = "Me_Settings_Phone_Updated";
	public static final String Me_Settings_Password_Changed = "Me_Settings_Password_Updated";
	public static final String Me_Settings_SavePassword_Changed = "Me_Settings_SavePassword_Updated";
	
	//Make A Deal
	public static final String uDeal_Make_A_Deal_Click = "Make_A_Deal_Click";
	//Commit A Deal
	public static final String uDeal_Commit_A_Deal_Click = "Deal_Commit_A_Deal_Click";
	/**
	 * The reported strings drop the uDeal prefix of the constant names and start with Deal_. The
	 * make-a-deal click above has no Deal_ prefix at all, so it will not group with these by
	 * prefix.
	 */
	public static final String uDeal_Commit_A_Deal_Confirm = "Deal_Commit_A_Deal_Confirm";
	public static final String uDeal_Commit_A_Deal_Backout = "Deal_Commit_A_Deal_Backout";
	//Reactivate A Deal
	public static final String uDeal_Reactivate_A_Deal_Click = "Deal_Reactivate_A_Deal_Click";
	//Buy A Deal
	public static final String uDeal_Buy_A_Deal_Click = "Deal_Buy_A_Deal_Click";
	//Wallet
	public static final String uDeal_Wallet_Coupon_Click = "Deal_Wallet_Coupon_Click";
	
	
	
	//Chompon Credit Cards
	public static final String Chompon_Get_Credits = "Chompon_Get_Credits";
	/**
	 * The values write CreditCards as one word, unlike the split words in the constant names;
	 * Chompon_Get_Credits and Chompon_Charge_Card keep their names as written.
	 */
	public static final String Chompon_Get_Credit_Cards = "Chompon_Get_CreditCards";
	public static final String Chompon_Add_Credit_Card = "Chompon_Add_CreditCard";
	public static final String Chompon_Delete_Credit_Card = "Chompon_Delete_CreditCard";
	public static final String Chompon_Charge_Card = "Chompon_Charge_Card";
	
	//Location Sharing and Server Actions
	public static final String Location_Sharing_Allow_List_Updated = "Location_Sharing_Allow_List_Updated";

	//General Flurry Drilldown Keys
	public static final String Type_Preposition = "Type";
	
	//Registration Tracking
	public static final String Registration_Request_SMS = "Registration_Request_SMS";
	/**
	 * One event name for each registration step, so a report can compare how many users reach each
	 * step; each is sent with the same string as its constant name.
	 */
	public static final String Registration_With_Phone_Number = "Registration_With_Phone_Number";
	public static final String Registration_Basic_Done = "Registration_Basic_Done";
	public static final String Registration_Birthday_Done = "Registration_Birthday_Done";
	public static final String Registration_Accept_Legal = "Registration_Accept_Legal";
	public static final String Registration_Locked_Out_Underage_User = "Registration_Locked_Out_Underage_User";
	public static final String Registration_Login_And_Continue = "Registration_Login_And_Continue";
	
	//Screen Names for key screens
	public static final String Screen_Name_Check_In = "Check_In";
	/**
	 * Screen names are short labels that often differ from their constant names:
	 * Screen_Name_Location_Main reports Location_Sharing, Screen_Name_Main reports Main_Menu and
	 * Screen_Name_Me reports Me_Profile.
	 */
	public static final String Screen_Name_Debug = "Debug";
	public static final String Screen_Name_Location_Allow_List = "Location_Allow_List";
	public static final String Screen_Name_Location_Main = "Location_Sharing";
	public static final String Screen_Name_Main = "Main_Menu";
	public static final String Screen_Name_Me = "Me_Profile";
	public static final String Screen_Name_My_Settings = "My_Settings";
	public static final String Screen_Name_Notification_Deals = "Notification_Deals";
	public static final String Screen_Name_Notification_List = "Notifications";
	public static final String Screen_Name_Place_Details = "Place_Details";
	public static final String Screen_Name_Place_Journal = "Place_Details_Journal";
	public static final String Screen_Name_Places = "Places";
	public static final String Screen_Name_Post_Check_In = "Post_Check_In";
	public static final String Screen_Name_Settings = "Settings";
	public static final String Screen_Name_Change_Password = "Change_Password";
	public static final String Screen_Name_Invitation ="Invitation_Screen";
	public static final String Screen_Name_Friends_By_Name = "Friends_By_Name";
	/**
	 * Carries the same string as Place_Details_Friends_Here_Now further down, so both constants
	 * produce identical entries in reports.
	 */
	public static final String Screen_Name_Friends_Here_Now = "Place_Details_Friends_Here_Now";
	public static final String Screen_Name_Friends_Been_Here = "Place_Details_Friends_Been_Here";
	public static final String Screen_Name_Friends_Nearby = "Friends_Nearby";
	public static final String Screen_Name_Friends_Map = "Friends_Map";
	
	//Friend Profile
	public static final String Screen_Name_Friend_Profile = "Friend_Profile";
	/**
	 * Has the same value as Screen_Name_Friend_Profile just above, and Screen_Me_Profile below has
	 * the same value as Screen_Name_Me. Either constant of a pair yields the same report entry.
	 */
	public static final String Screen_Friend_Profile = "Friend_Profile";
	public static final String Friend_Profile_Places_Viewed = "Friend_Profile_View_Places";
	public static final String Friend_Profile_Recent_Viewed = "Friend_Profile_View_Recent";
	public static final String Screen_Me_Profile = "Me_Profile";
	public static final String Me_Profile_Places_Viewed = "Me_Profile_View_Places";
	public static final String Me_Profile_Recent_Viewed = "Me_Profile_View_Recent";
	public static final String Friend_Profile_Friend_of_Friend_Send_Invite_Button = "Friend_Profile_Friend_of_Friend_Send_Invite_Button";
	public static final String Screen_Name_Friend_Main_Tab = "Friend_Tabs";
    public static final String Friend_Places_Show_Details = "Friend_Places_Show_Details";
	
	//Ping and Pong logic
	public static final String Ping_Sent = "Ping_Sent";
	/**
	 * Ping and pong are sent under separate names, so a report can count requests and replies
	 * apart.
	 */
	public static final String Pong_Sent = "Pong_Sent";
	
	//Friends
	public static final String Friends_List_Ping_Friend_Button = "Friends_List_Ping_Friend_Button";
	public static final String Friends_List_Friend_Row_Map_Button = "Friends_List_Friend_Row_Map_Button";
	public static final String Friends_List_Friend_Row_SMS_Button = "Friends_List_Friend_Row_SMS_Button";
	public static final String Friends_List_Friend_Row_Call_Button = "Friends_List_Friend_Row_Call_Button";
	public static final String Friends_List_Friend_Row_Profile_Button = "Friends_List_Friend_Row_Profile_Button";
	public static final String Friends_List_Add_Friends_Menu = "Friends_List_Add_Friends_Menu";
	public static final String Friends_List_New_Invitations_Button = "Friends_List_New_Invitations_Button";
	public static final String Friends_List_Map_Menu = "Friends_List_Map_Menu";
	public static final String Friends_List_Friend_Row_Ping_Button = "Friends_List_Friend_Row_Ping_Button";
	public static final String Friends_List_Friend_Row_Route_Button = "Friends_List_Friend_Row_Route_Button";
	public static final String Friends_Show_Profile = "Friends_Show_Profile";
	public static final String Map_Load_Place_Details = "Map_Load_Place_Details";
	/**
	 * The Invoke_ constants report under an Action_ prefix, for example Invoke_Call is sent as
	 * Action_Call, so reports group them apart from the Friends_List row buttons above.
	 */
	public static final String Invoke_Map = "Action_Map";
	public static final String Invoke_Call = "Action_Call";
	public static final String Invoke_Text = "Action_Text";
	public static final String Invoke_Route = "Action_Route";
	public static final String Invoke_Web = "Action_Web";
	public static final String Invoke_Report = "Action_Report";
    /**
     * Although it sits among the friends-list names, its value is filed under the Friend_Profile_
     * prefix.
     */
    public static final String Friend_Remove = "Friend_Profile_Remove_Friend";
    
    //Friends Lists
    public static final String Friends_List_Facebook_Friend = "Friends_List_Facebook_Friend";
    
    /**
     * These three report the list views as Friends_List_View_ plus the view, so By_Name becomes
     * Friends_List_View_By_Name.
     */
    public static final String Friends_Recent_Viewed = "Friends_List_View_Recent";
    public static final String Friends_Nearby_Viewed = "Friends_List_View_Nearby";
    public static final String Friends_ByName_Viewed = "Friends_List_View_By_Name";
    
    //Add Friends
    public static final String Add_Friends_Verify_Email = "Add_Friends_Verify_Email";
    public static final String Add_Friends_Verify_Mobile = "Add_Friends_Verify_Mobile";
    public static final String Add_Friends_Contacts_Send_Invite_Button = "Add_Friends_Contacts_Send_Invite_Button";
    public static final String Add_Friends_Email_Send_Invite_Button = "Add_Friends_Email_Send_Invite_Button";
    public static final String Add_Friends_Facebook_Friend_Invite = "Add_Friends_Facebook_Friend_Invite";
    public static final String Add_Friends_Facebook_Friends = "Add_Friends_Facebook_Friends";
    public static final String Add_Friends_Mobile_Send_Invite_Button = "Add_Friends_Mobile_Send_Invite_Button";
    public static final String Add_Friends_FYMK_Send_Invite_Button = "Add_Friends_FYMK_Send_Invite_Button";
	
	//Notification types
	public static final String Notification_Journal = "Journal";
	public static final String Notification_Deal = "Deal";
	/**
	 * Short values with no prefix; Notification_Friend reports Friendship, not Friend.
	 */
	public static final String Notification_Friend = "Friendship";
	
	//Global Menu Buttons
	public static final String Global_Main_Menu_Button = "Global_Main_Menu_Button";
	
	//Login Page
	public static final String Login_Page_Login_Email = "Login_Page_Login_Email";
	
	/**
	 * Email and mobile logins are separate names, so the two paths can be counted apart.
	 */
	public static final String Login_Page_Login_Mobile = "Login_Page_Login_Mobile";
	
	//Splash Page
	public static final String Splash_Page_Login = "Splash_Page_Login";
	
	/**
	 * Spells the value with the short form PW, exactly as the constant name does.
	 */
	public static final String Splash_Page_Forgot_PW = "Splash_Page_Forgot_PW";
	
	public static final String Splash_Page_Register = "Splash_Page_Register";
	
	//Registration
	public static final String Registration_With_Photo = "Registration_With_Photo";
	
	//Picture Chooser
	public static final String Picture_Chooser_Origin = "Picture_Chooser_Calling_Page"; 
	
	/**
	 * These name the page that opened the chooser. For example,
	 * getMapTuple(Picture_Chooser_Origin, Picture_Chooser_Login) builds the one-pair map
	 * Picture_Chooser_Calling_Page to Picture_Chooser_From_Login.
	 */
	public static final String Picture_Chooser_Login = "Picture_Chooser_From_Login";
	
	public static final String Picture_Chooser_Settings = "Picture_Chooser_From_Settings";
	
	public static final String Picture_Chooser_From_Camera = "Picture_Chooser_From_Camera";
	
	public static final String Picture_Chooser_From_Album = "Picture_Chooser_From_Album";
	
	/**
	 * Reports under Maybe_Later, not Skip, so the string must be searched as written here.
	 */
	public static final String Picture_Chooser_Skip = "Picture_Chooser_Maybe_Later";
	
	//Facebook Connect
	public static final String Connect_To_Facebook_Now = "First_Login_Facebook_Connect_Attempted";
	/**
	 * Filed under the First_Login_ prefix along with the two connect outcomes around it.
	 */
	public static final String Connect_To_Facebook_Check_In_Now = "First_Login_Check_In_Now";
	public static final String Connect_To_Facebook_Skipped = "First_Login_Facebook_Connect_Skipped";
	
	/**
	 * Service, Ping, Pong, Place_Detail and Place_List are bare labels with no event prefix.
	 * Nothing here joins them to Notification_Opened.
	 */
	public static final String Notification_Service = "Service";
	
	public static final String Notification_Opened = "Notification_Opened";

	public static final String Notification_Ping = "Ping";
	
	public static final String Notification_Pong = "Pong";
	
	/**
	 * Deal_Id is a key name rather than an event. It is also a different string from
	 * Deal_Detail_Deal_ID below, whose ID is in capitals.
	 */
	public static final String Notification_Deal_Id = "Deal_Id";
	
	public static final String Notification_Place_Detail = "Place_Detail";
	
	public static final String Notification_Place_List = "Place_List";
	
	/**
	 * Reports as Deal_Notification_Viewed, with the word order changed from the constant name.
	 */
	public static final String Notification_Deal_View = "Deal_Notification_Viewed";
    
    public static final String Deal_Title = "Deal_Title";
    
    /**
     * Deal_Title and Deal_URL are key names. The string they report is the same as their constant
     * name.
     */
    public static final String Deal_URL = "Deal_URL";
	
	/**
	 * The value drops the Place_Details_ prefix that the constant name carries.
	 */
	public static final String Place_Details_Third_Party_Deal_URL ="Third_Party_Deal_URL";
	
	public static final String Facebook_Login = "Facebook_Login";
	
	public static final String Twitter_Login = "Twitter_Login";
	
	/**
	 * Login, successful login and logout are three separate names, so a count of attempts can be
	 * compared with a count of successes.
	 */
	public static final String Facebook_Login_Success = "Facebook_Login_Success";
	
	public static final String Facebook_Logout = "Facebook_Logout";
	
	/**
	 * Filed under a Friend_Profile_ wording with Ping at the end, not under the constant's word
	 * order.
	 */
	public static final String Facebook_Friend_Ping = "Facebook_Friend_Profile_Ping";
	
	//Post Check-In
	public static final String Post_Checkin_Redeem_Reward = "Post_Checkin_Redeem_Reward";
	public static final String Post_Checkin_View_Friend_Map = "Post_Checkin_View_Friend_Map";
	
	/**
	 * The places button reports as Main_Menu_Pulse_Button. The other main-menu buttons report
	 * under the same word as their constant names.
	 */
	public static final String Main_Places_Button = "Main_Menu_Pulse_Button";
	public static final String Main_Deal_Button = "Main_Menu_Deal_Button";
	public static final String Main_Map_Button = "Main_Menu_Map_Button";
	public static final String Main_Friends_Button = "Main_Menu_Friends_Button";
	public static final String Main_Me_Button = "Main_Menu_Me_Button";
	public static final String Main_Location_Sharing_Button = "Main_Menu_Location_Sharing_Button";
	public static final String Main_Settings_Button = "Main_Menu_Settings_Button";
	
	//Map
	public static final String Map_Friend_Tack = "Map_Friend_Tack";
	/**
	 * The map, journal-map and lately names each have their own prefix, so report prefixes split
	 * map events three ways.
	 */
	public static final String Map_Friends_Tab_Button = "Map_Friends_Tab_Button";
	public static final String Journal_Map_Tack = "Journal_Map_Tack";
	public static final String Journal_Map_Next_Entry_Button = "Journal_Map_Next_Entry_Button";
	public static final String Journal_Map_Previous_Entry_Button = "Journal_Map_Previous_Entry_Button";
	public static final String Map_Friend_Thumbnail = "Map_Friend_Thumbnail";
	public static final String Lately_Map_Tack = "Lately_Map_Tack";
	public static final String Lately_Next_Button = "Lately_Next_Button";
	/**
	 * Lately next and previous have no Map in their value, unlike the journal next and previous
	 * entries above.
	 */
	public static final String Lately_Previous_Button = "Lately_Previous_Button";
	
	//User Rating Dialog
	public static final String User_Rating_Dialog = "User_Rating_Dialog_Shown";
	/**
	 * Action is the key; Postpone and Market below are the two values defined for it.
	 */
	public static final String User_Rating_Dialog_Action = "Action";
	/**
	 * Postpone and Market are plain words with no prefix, like the other value strings here.
	 */
	public static final String User_Rating_Dialog_Action_Postpone = "Postpone"; 
	public static final String User_Rating_Dialog_Action_Market = "Market";
	
	//Location Sharing Stats
	public static final String Location_Sharing_Allow_List_60_75 = "60-75%";
	
	/**
	 * The seven percentage labels share edges, so 15, 30, 45, 60, 75 and 90 each appear in two
	 * labels. Nothing in this class picks a label for a given percentage.
	 */
	public static final String Location_Sharing_Allow_List_45_60 = "45-60%";
	
	public static final String Location_Sharing_Allow_List_30_45 = "30-45%";
	
	public static final String Location_Sharing_Allow_List_15_30 = "15-30%";
	
	public static final String Location_Sharing_Allow_List_0_15 = "0-15%";
	
	/**
	 * Declared after the lower ranges, but declaration order has no effect on static final
	 * strings.
	 */
	public static final String Location_Sharing_Allow_List_75_90 = "75-90%";
	
	public static final String Location_Sharing_Allow_List_90_100 = "90-100%";
	
	public static final String Location_Sharing_Refresh_Toggled = "Location_Sharing_Refresh_Toggled";
	
	public static final String Location_Sharing_Refresh_State_Enabled = "Location_Sharing_Enabled";
	public static final String Location_Sharing_Refresh_State_Disabled = "Location_Sharing_Disabled";
	/**
	 * New_State is the key name; the Enabled and Disabled strings above are its two values.
	 */
	public static final String Location_Sharing_Refresh_New_State = "Location_Sharing_New_State";
	
	
	/**
	 * Allow_Percent is a key name that one of the range labels above could go with, though nothing
	 * here pairs them.
	 */
	public static final String Location_Sharing_Allow_Percentage = "Allow_Percent";
	
	//Journal
	public static final String Journal_Entry_Row = "Journal_Entry_Row";
	public static final String Lately_Entry_Details_Row = "Lately_Entry_Details_Row";
	public static final String Journal_Entry_Comment_Button = "Journal_Entry_Comment_Button";
	public static final String Journal_Entry_Comment_Send_Button = "Journal_Entry_Comment_Send_Button";
	/**
	 * Each journal button reports under the same string as its constant name.
	 */
	public static final String Journal_Load_More_Entries_Button = "Journal_Load_More_Entries_Button";
	
	//User Deal Screens
	public static final String Screen_Name_uDeal_Deal_Nearby = "Deal_Nearby";
	public static final String Screen_Name_uDeal_Deal_Place_List = "Deal_Place_List";
	public static final String Screen_Name_uDeal_Deal_Checkout = "Deal_Checkout";
	public static final String Screen_Name_uDeal_Credit_Card_List = "Deal_Credit_Card_List";
	public static final String Screen_Name_uDeal_Credit_Card_Detail = "Deal_Credit_Card_Detail";
	public static final String Screen_Name_uDeal_Chompon_User_Creation = "Deal_Chompon_User_Creation";
	public static final String Screen_Name_uDeal_Purchase_Success = "Deal_Purchase_Success";
	public static final String Screen_Name_uDeal_Deal_City_List = "Deal_City_List";
	public static final String Screen_Name_uDeal_Place_With_Deal = "Deal_Place_With_Deal";
	public static final String Screen_Name_uDeal_Deal_Details = "Deal_Details";
	/**
	 * Has the same value as Screen_Name_uDeal_Deal_Nearby, so the two screens produce identical
	 * entries in reports.
	 */
	public static final String Screen_Name_uDeal_Deal_Wallet = "Deal_Nearby";
	public static final String Screen_Name_uDeal_Deal_Request_Finish = "Deal_Request_Finish";
	public static final String Screen_Name_uDeal_Deal_Request = "Deal_Request";
    public static final String Screen_Name_uDeal_Deal_Share = "Deal_Share";
    public static final String Screen_Name_Bring_uDeal_Here_Finish = "Deal_Bring_uDeal_Here_Finish";
    
    /**
     * Shares its string with uDeal_Deal_Main_Tab below, so the screen name and the tab event are
     * one entry in reports.
     */
    public static final String Screen_Name_uDeal_Deal_Main_Tab = "Deal_Main_Tab";
	
	/**
	 * A different string from Help_Screen_Displayed further down, so the two help screens are
	 * counted apart.
	 */
	public static final String uDeal_Help_Screen_Displayed = "Deal_Help_Screen_Displayed";
	
	public static final String uDeal_Area_Not_Support = "Viewed_uDeals_But_Area_Not_Supported";
	
    public static final String uDeal_Deal_City_Item_Click = "Deal_City_Item_Click";
    public static final String uDeal_Deal_City_List_Click = "Deal_City_List_Click";
    public static final String uDeal_Deal_City_Name = "Deal_City_Name";
    public static final String uDeal_Deal_City_Refresh = "Deal_City_List_Refresh";
    /**
     * Place name and location are two search inputs. Their strings are as long as their constant
     * names and read the same.
     */
    public static final String uDeal_Deal_Place_List_Search_Place_Name = "Deal_Place_List_Search_Place_Name";
    public static final String uDeal_Deal_Place_List_Search_Location = "Deal_Place_List_Search_Location";
    public static final String uDeal_Deal_Place_List_Search_Click = "Deal_Place_List_Search_Click";
    /**
     * Spells PlaceList as one word in the value, unlike the other place-list names here.
     */
    public static final String uDeal_Deal_Place_List_Refresh = "Deal_PlaceList_Refresh";
    public static final String uDeal_Deal_Place_List_Not_Dealable_Click = "Deal_PlaceList_Not_Dealable_Place_Click";
	
	/**
	 * Reports the same string as Screen_Name_Place_Details, so a deal's place detail and the
	 * general place detail screen share one entry.
	 */
	public static final String uDeal_Deal_Place_Detail = "Place_Details";
	
	public static final String uDeal_Deal_Detail_Next_Deal = "Deal_Detail_Next_Deal";
	
	public static final String uDeal_Deal_Detail_Prev_Deal = "Deal_Detail_Prev_Deal";
	
	/**
	 * Key names for a deal's ids. The reported ID and DID are in capitals, while the constant
	 * names are mixed case.
	 */
	public static final String uDeal_Deal_Detail_Deal_Id = "Deal_Detail_Deal_ID";
	
	public static final String uDeal_Deal_Detail_Chompon_DId = "Deal_Detail_Chompon_DID";
	
	public static final String uDeal_Deal_Detail_Click = "Deal_Detail_Click";
	
	public static final String uDeal_Deal_Main_Tab = "Deal_Main_Tab";
	
	public static final String uDeal_Deal_Request_Click = "Deal_Request_Click";
    
    /**
     * Deal name, category id and comment are three key names for one deal request. Each key maps
     * to a single String.
     */
    public static final String uDeal_Deal_Request_Deal_Name = "Deal_Request_Deal_Name";
 	
 	public static final String uDeal_Deal_Request_Category_Id = "Deal_Request_Category_Id";
 	
 	public static final String uDeal_Deal_Request_Comment = "Deal_Request_Comment";
	
	/**
	 * Checkout steps run from quantity update through card choice and confirmation to success, one
	 * name for each step.
	 */
	public static final String uDeal_Deal_Checkout_Quantity_Update = "Deal_Checkout_Quantity_Update";
	
	public static final String uDeal_Deal_Checkout_Credit_Card_List = "Deal_Checkout_Credit_Card_List_Click";
	
	public static final String uDeal_Deal_Checkout_Purchase_Confirm = "Deal_Checkout_Purchase_Confirm";
	
	public static final String uDeal_Deal_Checkout_Purchase_Success = "Deal_Checkout_Purchase_Success";
	
	public static final String uDeal_Facebook_Share_Button = "Deal_Facebook_Share_Button";
	
	public static final String uDeal_Twitter_Share_Button = "Deal_Twitter_Share_Button";
	
	public static final String uDeal_Email_Share_Button = "Deal_Email_Share_Button";
	
	public static final String uDeal_SMS_Share_Button = "Deal_SMS_Share_Button";

	/**
	 * The share-screen names use a Publish or Send verb, so they differ from the share-button
	 * names above.
	 */
	public static final String uDeal_Deal_Share_Publish_Facebook = "Deal_Share_Publish_Facebook";
	
	public static final String uDeal_Deal_Share_Tweet_Twitter = "Deal_Share_Publish_Twitter";
	
	public static final String uDeal_Deal_Share_Send_Email = "Deal_Share_Send_Email";
	
	public static final String uDeal_Deal_Share_Send_SMS = "Deal_Share_Send_SMS";
    
    public static final String Settings_Link_to_Facebook_and_Twitter_Button = "Settings_Link_to_Facebook_and_Twitter_Button";

    /**
     * The value sits on the next line; the two lines make a single declaration.
     */
    public static final String uDeal_Chompon_User_Screen_Continue_Click =
	"Deal_Chompon_User_Screen_Continue_Click";
	
	/**
	 * Broken over two lines like the one above; the string is
	 * Deal_Chompon_User_Screen_Forward_To_Checkout.
	 */
	public static final String uDeal_Chompon_User_Screen_Forward_To_Checkout =
	"Deal_Chompon_User_Screen_Forward_To_Checkout";
	
	/**
	 * List add and delete are distinct names from the detail screen's save, delete and cancel, so
	 * a delete reports from whichever screen it was made on.
	 */
	public static final String uDeal_Credit_Card_List_Add = "Deal_Credit_Card_List_Add";
	
	public static final String uDeal_Credit_Card_List_Delete = "Deal_Credit_Card_List_Delete";
	
	public static final String uDeal_Credit_Card_Detail_Save = "Deal_Credit_Card_Detail_Save";
	
	public static final String uDeal_Credit_Card_Detail_Delete = "Deal_Credit_Card_Detail_Delete";
	
	public static final String uDeal_Credit_Card_Detail_Cancel = "Deal_Credit_Card_Detail_Cancel";
	
	/**
	 * Cancel on the share screen has its own name, apart from the four send or publish names
	 * above.
	 */
	public static final String uDeal_Deal_Share_Cancel_Click = "Deal_Share_Cancel_Click";
	
	//Places List
	public static final String Places_Show_Place = "Place_List_Show_Place";
	
	public static final String Places_Show_On_Map = "Place_List_Show_Map";
	
	public static final String Places_Search = "Place_List_Do_Search";
	
	/**
	 * The value ends in Checkin_At_Region, not At_Location as in the constant name.
	 */
	public static final String Places_Checkin_At_Location = "Place_List_Checkin_At_Region";
	
	public static final String Add_User_Place_Click_Add = "Add_User_Place_Click_Add";
	
	/**
	 * A click on add and a successful add are separate, so the two counts can be compared.
	 */
	public static final String Add_User_Place_Success = "Add_User_Place_Success";
	
	//Push Notifications
	public static final String ACCEPT_PNS = "Accept_PNS";
	
	/**
	 * Accept, dismiss and receipt of push notifications use the PNS short form in both constant
	 * names and values.
	 */
	public static final String DISMISS_PNS = "Dismiss_PNS";
	
	public static final String PNS_Received = "PNS_Received";
	
	//Contacts List
	public static final String Friend_Type = "Friend_Type";
	
	/**
	 * The value ends in Here_Ping_All, dropping the Now of the constant name.
	 */
	public static final String Place_Details_Friends_Here_Now_Ping_All = "Place_Details_Friends_Here_Ping_All";
	
	
	//Place Details
    public static final String Calling_Screen = "Calling_From";
    
    /**
     * A bare label with no event prefix, as are the values of the source constants.
     */
    public static final String Source_Facebook = "Facebook";
    
    public static final String Source_Loopt = "Loopt";
	//Check-in Event 
	
	public static final String Check_In_Launched = "Check_In_Launched";
	
	/**
	 * Photo, send and the two post-enabled names each report one part of a check-in, under
	 * Check_In_ values.
	 */
	public static final String Check_In_Has_Photo = "Check_In_Has_Photo";
	
	public static final String Check_In_Entry_Send = "Check_In_Entry_Send";
	
	public static final String Check_In_Facebook_Post = "Check_In_Facebook_Enabled";
	
	public static final String Check_In_Twitter_Post = "Check_In_Twitter_Enabled";
    
    /**
     * Filed under Place_Details_, not Check_In_, despite its constant name.
     */
    public static final String Check_In_Quick = "Place_Details_Check_In_Quick";
   
    public static final String Help_Screen_Displayed = "Help_Screen_Displayed";
	
	public static final String Place_Details_Friends_Here_Now = "Place_Details_Friends_Here_Now";
	
	/**
	 * The value reads Friends_Checked_In while the constant name says Check_Ins.
	 */
	public static final String Place_Details_Friends_Check_Ins = "Place_Details_Friends_Checked_In";

	public static final String Place_Details_My_Check_Ins = "Place_Details_My_Check_Ins";
	
	/**
	 * Reports as Friends_Launch_Buzz, and the deal constant below reports as Friends_Launch_Deal.
	 * Both sit under the Place_Details_Friends_ prefix.
	 */
	public static final String Place_Details_Buzz_Shown = "Place_Details_Friends_Launch_Buzz";
	
	public static final String Place_Details_Share_Button = "Place_Details_Share_Button";
	
	public static final String Place_Details_Deal_Shown = "Place_Details_Friends_Launch_Deal";
	
	public static final String Forced_Upgrade_Quit = "Forced_Upgrade_Quit";
	
	/**
	 * The forced pair offers quit and upgrade; the suggested pair below offers update and cancel.
	 */
	public static final String Forced_Upgrade_Upgrade_Now = "Forced_Upgrade_Upgrade_Now";
	
	public static final String Suggested_Upgrade_Update = "Suggested_Upgrade_Update";
	
	public static final String Suggested_Upgrade_Cancel = "Suggested_Upgrade_Cancel";
	
	

	/**
	 * Opens an analytics session for the given context, keyed by whatever getFlurryKey returns at
	 * the time of the call. Pair it with stopFlurrySession on the same context.
	 */
	public static void startFlurrySession(Context context) {
		FlurryAgent.onStartSession(context, getFlurryKey());
	}
	
	// Server 0 uses the development key, every other server the production key
	public static String getFlurryKey() {
		// The check runs on every call. Any value other than 0, negatives included, selects the
		// second string.
		return (BuildConstants.SERVER == 0) ? "FLURRY_DEV_API_KEY" : "FLURRY_PROD_API_KEY";
	}
	
	/**
	 * Ends the session opened by startFlurrySession. It is passed only the context, not the key.
	 */
	public static void stopFlurrySession(Context context) {
		FlurryAgent.onEndSession(context);
	}
	
	public static void traceEvent(String event) {
		// Passes null as the parameter map, not an empty map, so a plain event goes out with no
		// parameters attached.
		traceEvent(event, null);
	}
	
	public static void traceEvent(String event, Map<String, String> additionalParams) {
		// Hands the name and the map to the agent as given; no copy, null check or checking of
		// names is done here.
		FlurryAgent.onEvent(event, additionalParams);
	}
	
	public static Map<String, String> getMapTuple(String key, String value) {
		// Sized for one entry. The returned map can still be changed, so a caller may add more
		// pairs before sending it. For example, getMapTuple(Type_Preposition, Notification_Deal)
		// gives a map of Type to Deal.
		Map<String, String> mapTuple = new HashMap<String, String>(1);
		mapTuple.put(key, value);
		return mapTuple;
	}
	
	public static void traceError(String errorId, String message, String errorClass) {
		// Passes the three strings on in the same order: id, message, then class.
		FlurryAgent.onError(errorId, message, errorClass);
	}
	
	public static void onPageView() {
		// Records one page view with no page name. The screen names above are not passed here, so
		// they can only be sent as events.
		FlurryAgent.onPageView();
	}
	
}
