/*
 * Keeps the user's settings in two SettingState copies: one holding values last read from or saved
 * to the server, and one holding pending edits. It loads them through asynchronous network
 * requests whose replies all come back through networkEvent. Each reply is sent to a handler by
 * packet type, which updates the state, marks the matching DataProxy, and tells every registered
 * ILptServiceListener. Callers get a DataProxy right away from the get methods and learn of later
 * data through their listener. saveSettings pushes pending edits on a background thread and
 * reports the outcome to the calling activity.
 */
package com.syleren.managers;

import com.syleren.R;
import com.syleren.activity.settings.SettingsActivity;
import com.syleren.data.Guid;
import com.syleren.data.SettingState;
import com.syleren.data.UserState;
import com.syleren.framework.inf.ILptNetworkListener;
import com.syleren.framework.inf.ILptServiceListener;
import com.syleren.framework.inf.ServiceRegistry;
import com.syleren.network.NetworkPacket;
import com.syleren.network.NetworkProvider;
import com.syleren.network.packets.CheckUpgradePacket;
import com.syleren.network.packets.GetEmailAddressPacket;
import com.syleren.network.packets.GetFriendsAlertPacket;
import com.syleren.network.packets.GetLooptLinkSettingPacket;
import com.syleren.network.packets.GetMobileNumberPacket;
import com.syleren.network.packets.GetTextAlertPacket;
import com.syleren.network.packets.GetTextPacket;
import com.syleren.network.packets.SetFriendsAlertPacket;
import com.syleren.network.packets.SetTextAlertPacket;
import com.syleren.service.CoreServices;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Hashtable;

public class SettingDataManager implements ILptNetworkListener{
  
    
    /**
     * Message ids passed to listeners' handleMessage; networkEvent also passes its own message
     * value through unchanged when it is -3.
     */
    public static final int MSG_ALERTS_SETTING_CHANGED = 1;
    public static final int MSG_FRIEND_ALERTS_SETTING_CHANGED = 2;
    public static final int MSG_SETTING_UPDATE_ERROR = 3;
    public static final int MSG_LOOPT_LINK_CHANGED = 5;
    public static final int MSG_LEGAL_TEXT_LOADED = 6;
    public static final int MSG_LOOPT_UPGRADE = 7;
    
    /**
     * Keys below are stored as Integer keys on the four proxies built in initDataProxies and
     * matched by getDataProxy.
     */
    public static final int DATA_TYPE_SETTING = 10;
    public static final int KEY_ALERT = 2;    
    public static final int KEY_FRIENDS_ALERT = 3;    
    public static final int KEY_LOOPT_LINK=5;
    public static final int KEY_CHECK_UPDATE = 7;
    
    /**
     * Indices into legal_text, and also the tag each GetTextPacket carries so its reply lands in
     * the right slot.
     */
    public static final int LEGAL_CONSENT_TITLE = 0;
    public static final int TERMS = 1;
    public static final int LOOPT_TOU_URL = 2;
    public static final int LOOPT_PRIVACY_URL = 3; 
    public static final int NUM_LEGAL_TEXT = 4;
    
    /**
     * Static, so it is shared by every instance. getLegalText replaces it with a fresh all-null
     * array, so the completeness check in networkEvent only counts replies from the current round.
     */
    public static String[] legal_text = new String[NUM_LEGAL_TEXT]; 
    
    /**
     * Static time of the last successful CheckUpgradePacket reply; checkUpdate measures its
     * one-day cache window from it.
     */
    private static long lastCheckUpdateTime = 0;
   
    /**
     * Both states are volatile because the thread started by saveSettings reads them while the UI
     * thread may replace them.
     */
    private volatile SettingState currentSettingState; 
    private volatile SettingState newSettingState;
    /**
     * Passed as-is to each CheckUpgradePacket.
     */
    private static byte[] application_hash = null;
    
    private NetworkProvider netHandler;
    private UserState userState;
    

    /**
     * Friend Guid to alert distance as a string, rebuilt from each successful friend-alert reply;
     * this same table object is what the friend-alert proxy and listeners receive.
     */
    private Hashtable<Guid, String> friendAlertHstb = new Hashtable<Guid, String>();
    /**
     * Notified in registration order; addSettingDataListener keeps out null and duplicates.
     */
    ArrayList<ILptServiceListener> settingDataListeners = new ArrayList<ILptServiceListener>();
    

    /**
     * Exactly four proxies, one per KEY_* constant, built once in the constructor.
     */
    DataProxy[] settingDataProxies;
    
    public SettingDataManager(NetworkProvider netHandler,UserState userState){

        this.userState = userState;
        this.netHandler = netHandler;
    
        // initSetting must run first, because initDataProxies reads currentSettingState to seed
        // the proxies' data.
        initSetting();	 
        initDataProxies();
    }
    
    public UserState getUserState(){
        return this.userState;
    }
    
    /**
     * Pending edits that saveSettings compares against currentSettingState.
     */
    public SettingState getNewSettingState(){
    
        return newSettingState;
    }
    
    public SettingState getCurrentSettingState(){
    
        return currentSettingState;
    }
    
    public boolean isFBLinkEnabled(){
        
        // These link getters and setters all work on currentSettingState, not on the pending
        // newSettingState.
        return currentSettingState.facebookLinkEnabled;
    }
    
    public boolean isTwitterLinkEnabled(){
        
        return currentSettingState.twitterLinkEnabled;
    }
    
    public boolean isFBLinkChecked(){
        
        return currentSettingState.facebookLinkChecked;
    }
    
    public boolean isTwitterLinkChecked(){
        
        return currentSettingState.twitterLinkChecked;
    }
    
    public void setTwitterLinkChecked(boolean checked){
        
        currentSettingState.twitterLinkChecked = checked;
    }
    
    public void setFBLinkChecked(boolean checked){
        
        currentSettingState.facebookLinkChecked = checked;
    }
    
    /**
     * Replaces only currentSettingState; newSettingState keeps whatever edits it had.
     */
    public void setSettingState(SettingState newSettingState){   
    
        this.currentSettingState = newSettingState;
    }
    
    public boolean isNewStateNull(){
        return newSettingState==null;
    }
   
    /**
     * Copies currentSettingState into newSettingState, so any pending edits are discarded.
     */
    public void syncNewStateToOld(){      
    
        newSettingState = currentSettingState.copy();        	
    }
    
    /**
     * Initialize setting data
     */

    private void initSetting(){
    		
        // From the constructor both fields are still null, so this always creates an empty state
        // and a copy of it.
        if(currentSettingState==null){
            currentSettingState = new SettingState();
        }
    	
        if(newSettingState==null){
            newSettingState = currentSettingState.copy();
        }
    }
    
    /**
     * Each network call here is synchronous, so the work runs on its own thread and the result
     * reaches the activity only through notifySaveFinished.
     */
    public void saveSettings(final SettingsActivity callingActivity) {
    	
    	Thread saveSettingThread = (new Thread(new Runnable() {
    		
            @Override
            public void run() {
                
                try {
                    // Friend alerts are sent first; if the server answers with a nonzero
                    // responseCode the method returns, so text alerts are not sent in that run.
                    if (!newSettingState.areAlertSettingsEqual(currentSettingState)) {

                        SetFriendsAlertPacket friendsAlertPacket =
                                new SetFriendsAlertPacket(newSettingState.autoAlertsIds,
                                        newSettingState.autoAlertsRadii);
                        // Uses the provider from CoreServices rather than the netHandler field.
                        CoreServices.getNetworkProvider().executeRequest(friendsAlertPacket);
                        if (friendsAlertPacket.responseCode != 0) {
                            callingActivity.notifySaveFinished(false,callingActivity.getString(R.string.settings_alert_update_failure));
                            return;
                        }
                        else{

                            // Only after the server accepts is the confirmed state updated, so a
                            // failed save leaves currentSettingState unchanged and the edits still
                            // pending.
                            currentSettingState.mergeFriendAlertSettingsFrom(newSettingState);
                        }
                    }

                    // Reached when friend alerts were unchanged or saved; a section that already
                    // matches sends no request.
                    if (!newSettingState.areTextAlertsSettingsEqual(currentSettingState)) {

                        SetTextAlertPacket setTextAlert =
                                new SetTextAlertPacket(newSettingState.textAlerts, false);
                        CoreServices.getNetworkProvider().executeRequest(setTextAlert);
                        if (setTextAlert.responseCode != 0) {
                            callingActivity.notifySaveFinished(false,"Your alert notification settings couldn't be saved.  Please try again.");
                            return;
                        }
                        else
                            currentSettingState.mergeTextAlertsSettingsFrom(newSettingState);
                    }
                        
                    // Success is reported when both sections saved or needed no saving, for
                    // example when nothing was edited at all.
                    callingActivity.notifySaveFinished(true,null);
                }
                catch (IOException e) {
                    e.printStackTrace();
                    callingActivity.notifySaveFinished(false,callingActivity.getString(R.string.settings_alert_update_failure));
                }
            }
        }));
    	saveSettingThread.start();
    }

    /**
     * clean up the setting data
     */
    public void cleanUp(){
        // Resets currentSettingState but not newSettingState; the proxies keep their data and
        // status.
        settingDataListeners.clear();
        cleanSettingCache();
    }
    
    /**
     * clean up setting cache
     */
    private void cleanSettingCache(){
        currentSettingState = new SettingState();
        // The table is cleared in place, so whoever holds it, such as a proxy or listener given it
        // earlier, sees it empty.
        friendAlertHstb.clear();
    }
    
    public void addSettingDataListener(ILptServiceListener listener){
    		
        if (listener != null && !settingDataListeners.contains(listener)) {
            settingDataListeners.add(listener);
        }
	
    }
    
    public void removeSettingDataListener(ILptServiceListener listener){
        settingDataListeners.remove(listener);
    }
    
    /**
     * Three cases: message -3 marks every proxy unavailable and sets each one's data to newData;
     * MSG_SETTING_UPDATE_ERROR keeps the proxy's old data but marks it cache-ready; any other
     * message stores newData and marks it ready.
     */
    private void updateDataProxyStatus(int key,int messageId,Object newData){
            
        if(messageId == -3){
            for(int i=0;i<settingDataProxies.length;i++){
                DataProxy proxy = settingDataProxies[i];
                proxy.data = newData;
                proxy.setStatus(DataProxy.STATUS_UNAVAILABLE);
            }
        }
        else{
            // An unknown key gives null and the update is skipped.
            DataProxy dp = getDataProxy(key);
            if(dp!=null){
                if(messageId == MSG_SETTING_UPDATE_ERROR){
                    dp.setStatus(DataProxy.STATUS_CACHE_DATA_READY);
                }
                else{
                    dp.data = newData;
                    dp.setStatus(DataProxy.STATUS_READY);
                }
            }
        }
    }
    
    private void notifySettingListeners(int message,Object data){
            
        for(int i=0;i<settingDataListeners.size();i++){		
            ILptServiceListener listener = settingDataListeners.get(i);      
            listener.handleMessage(ServiceRegistry.SERVICE_SETTING_MANAGER, message, data);
            // On message -3 every listener is dropped after it has been told. Removing shifts the
            // list left, so the index steps back to visit the listener that moves into slot i.
            if(message == -3){
                removeSettingDataListener(listener);
                i--;
            }
        }
    }
    

    private void initDataProxies(){
        // Each proxy starts with the current values, such as the text-alert array and the shared
        // friend table, tagged by its KEY_* value.
        DataProxy alertsDataProxy = new DataProxy(DATA_TYPE_SETTING,currentSettingState.textAlerts,new Integer(KEY_ALERT));
        DataProxy friendsAlertProxy = new DataProxy(DATA_TYPE_SETTING,friendAlertHstb,new Integer(KEY_FRIENDS_ALERT));
        
        // <--- Facebook/Twitter link update --->
        boolean[] socialLinks = new boolean[2];
        
        socialLinks[0] = currentSettingState.facebookLinkEnabled;
        socialLinks[1] = currentSettingState.twitterLinkEnabled;
        DataProxy  looptLinkProxy= new DataProxy(DATA_TYPE_SETTING,socialLinks,new Integer(KEY_LOOPT_LINK));
        // <--- END fb/twitter link update --->
        
        DataProxy checkUpdateProxy = new DataProxy(DATA_TYPE_SETTING,null,new Integer(KEY_CHECK_UPDATE));
        
        settingDataProxies = new DataProxy[]{ alertsDataProxy,
                                              friendsAlertProxy,
                                              looptLinkProxy,
                                              checkUpdateProxy
                                             };
    }
    
    /**
     * Linear scan of the four proxies. For example, dpKey 5 matches the third proxy
     * (KEY_LOOPT_LINK). It returns null when nothing matches, and callers in the get methods
     * dereference the result without a check.
     */
    private DataProxy getDataProxy(int dpKey){
        
        DataProxy proxy = null;
        for(int i=0;i<settingDataProxies.length;i++){
            Object key = settingDataProxies[i].getKey();
            if(dpKey == ((Integer)key).intValue() ){
                proxy = settingDataProxies[i];
                break;
            }
        }
        return proxy;
    }
    
    /**
     * Returns the proxy at once; if its status is not ready after the timestamp check, an async
     * reload starts and the result arrives later through networkEvent to the listener added here.
     */
    public DataProxy getTextAlertsSetting(ILptServiceListener callback,boolean forceReload){
        
        DataProxy dp = getDataProxy(KEY_ALERT);    
        // Freshness is judged from lastUpdateTime, which processTextAlertPacket only stamps when
        // the alerts actually changed.
        dp.setStatusBasedOnTimestamp(currentSettingState.lastUpdateTime, forceReload);
    
        if(dp.getStatus()!=DataProxy.STATUS_READY){
            loadAlertsSetting(dp);
        }
        
        addSettingDataListener(callback);      
        return dp;
    }
    
    public DataProxy getLooptLinkSetting(ILptServiceListener callback,boolean forceReload){
        
        DataProxy dp = getDataProxy(KEY_LOOPT_LINK);
        // Uses the text-alert timestamp, since the link reply handler does not stamp
        // lastUpdateTime.
        dp.setStatusBasedOnTimestamp(currentSettingState.lastUpdateTime, forceReload);
        
        if(dp.getStatus()!=DataProxy.STATUS_READY){
            loadLooptLinksSetting(dp);
        }

        addSettingDataListener(callback);      
        return dp;
        
    }
    
    public DataProxy getFriendAlertsSetting(ILptServiceListener callback,boolean forceReload){
        
        DataProxy dp = getDataProxy(KEY_FRIENDS_ALERT);
        // Passes 0 instead of a stored time, so this proxy's status does not depend on when friend
        // alerts were last loaded.
        dp.setStatusBasedOnTimestamp(0, forceReload);
        
        if(dp.getStatus()!=DataProxy.STATUS_READY){
            loadFriendAlertsSetting(dp);
        }
        
        addSettingDataListener(callback);  
        
        return dp;
    }
    
    public void getLegalText(ILptServiceListener callback) {
        legal_text = new String[NUM_LEGAL_TEXT];
        addSettingDataListener(callback);
        
        // Four packets go out in one pooled call; the replies are put back together in
        // networkEvent by the index tag set in getLegalTextPackets.
        netHandler.poolRequestsAsync(this.getLegalTextPackets(),this);
    }
    
    public DataProxy checkUpdate(ILptServiceListener callback,boolean forceCheck){
        DataProxy dp = getDataProxy(KEY_CHECK_UPDATE);
        // 24*60*60*1000 = 86,400,000 ms, a one-day window measured from lastCheckUpdateTime.
        long cacheValidInteval = 24*60*60*1000; 
        dp.setStatusBasedOnTimestamp(lastCheckUpdateTime,cacheValidInteval, forceCheck);
        
        if(dp.getStatus()!=DataProxy.STATUS_READY){
            
            // Calls the private overload that sends the request.
            checkUpdate(dp);
        }
        
        addSettingDataListener(callback);
        return dp;
        
    }
    
    public void releaseResource(){
        // Drops listeners only; state and proxies stay as they are.
        settingDataListeners.clear();  
    }
    
    private void loadAlertsSetting(DataProxy dp){
        
        GetTextAlertPacket textAlertPacket = new GetTextAlertPacket();
        // The reply is handled by networkEvent as a GetTextAlertPacket.
        netHandler.executeRequestAsync(textAlertPacket,this);
    }
    
    private void loadLooptLinksSetting(DataProxy dp){
        
        GetLooptLinkSettingPacket looptLinkPacket = new GetLooptLinkSettingPacket();
        netHandler.executeRequestAsync(looptLinkPacket,this);
    }
    
    private void loadFriendAlertsSetting(DataProxy dp){
        
        GetFriendsAlertPacket friendAlertPacket = new GetFriendsAlertPacket();
        netHandler.executeRequestAsync(friendAlertPacket,this);

    }
    
    private void checkUpdate(DataProxy dp){
        // Sends the current time along with application_hash.
        CheckUpgradePacket updatePacket = new CheckUpgradePacket(application_hash,System.currentTimeMillis());
        netHandler.executeRequestAsync(updatePacket, this);
    }
    
    /**
     * Loads all the setting data asynchronously in one pooled request
     */
    public void loadSettings(){
    	
        
        // Each of these five packet types has its own branch in networkEvent; the email and mobile
        // replies go to the global UserState, not to a proxy.
        NetworkPacket[] otherSettingPackets={   new GetFriendsAlertPacket(),
                                                new GetTextAlertPacket(),
                                                new GetEmailAddressPacket(),
                                                new GetLooptLinkSettingPacket(),
                                                new GetMobileNumberPacket()};
        
        netHandler.poolRequestsAsync(otherSettingPackets,this);
    }
    
    private void processTextAlertPacket(GetTextAlertPacket textAlertPacket){
        
        boolean updated= false;
        // Compares element by element over the current array's length and stops at the first
        // difference. For example, current {true,false} against reply {true,true} differs at index
        // 1, so updated becomes true.
        int size = currentSettingState.textAlerts.length;
        for(int i=0;i<size;i++){
            if(currentSettingState.textAlerts[i]!= textAlertPacket.textAlerts[i]){
                updated = true;
                break;
            }
        }
             
        // When nothing differs, no listener is told and the proxy's status is left as set before
        // the request.
        if(updated){
            // The packet's own array is adopted, and the proxy and listeners get that same array.
            currentSettingState.textAlerts = textAlertPacket.textAlerts;  
            currentSettingState.lastUpdateTime = System.currentTimeMillis();
            updateDataProxyStatus(KEY_ALERT, MSG_ALERTS_SETTING_CHANGED, currentSettingState.textAlerts);
            notifySettingListeners(MSG_ALERTS_SETTING_CHANGED,currentSettingState.textAlerts);
        }
    }
    
    private void processEmailAddressPacket(GetEmailAddressPacket emailAddressPacket){
        CoreServices.getUserState().setEmail(emailAddressPacket.email);
    }
    
    private void processMobilePacket(GetMobileNumberPacket mobilePacket){
        CoreServices.getUserState().setPhoneNumber(mobilePacket.mobileNo);
    }
    
    private void processFriendAlertPacket(GetFriendsAlertPacket friendAlertPacket){
        if(friendAlertPacket.alertFriendIds!=null){
            
            // <--- Update friend alert data proxy --->
            friendAlertHstb.clear();
            // alertFriendIds and alertDistance are read as parallel arrays by index. For example,
            // ids [A,B] with distances [100,500] give radii {100,500} and the table {A:"100",
            // B:"500"}. A repeated Guid keeps both entries in the arrays but only the last
            // distance in the table.
            int size = friendAlertPacket.alertFriendIds.length;
            currentSettingState.autoAlertsIds= new Guid[size];
            currentSettingState.autoAlertsRadii = new int[size];
            for(int i=0;i<size;i++){
                Guid friend = friendAlertPacket.alertFriendIds[i];
                int alertDistance = friendAlertPacket.alertDistance[i];
                currentSettingState.autoAlertsIds[i] = friend;
                currentSettingState.autoAlertsRadii[i] = alertDistance;
                friendAlertHstb.put(friend, String.valueOf(alertDistance));
            }
            
        }
        // Runs even when the reply had no ids; then the previous table is kept and sent again as
        // current.
        updateDataProxyStatus(KEY_FRIENDS_ALERT, MSG_FRIEND_ALERTS_SETTING_CHANGED, friendAlertHstb);
        notifySettingListeners(MSG_FRIEND_ALERTS_SETTING_CHANGED,friendAlertHstb);
    }
    
    @Override
    public void networkEvent(int message,NetworkPacket packet){
        
        // For -3 the packet type is ignored: every proxy is marked unavailable and the packet's
        // responseMessage goes to listeners, which the loop then unregisters.
        if(message == -3){
            this.updateDataProxyStatus(0,message,null);
            notifySettingListeners(message,packet.responseMessage);
        }  
        else if(packet instanceof GetTextAlertPacket){
            // In each branch below, message 0 is the path that reads the packet; any other value
            // counts as an error.
            if(message == 0){
                GetTextAlertPacket textAlertPacket = (GetTextAlertPacket)packet;
                processTextAlertPacket(textAlertPacket);
            }
            else{
                updateDataProxyStatus(KEY_ALERT, MSG_SETTING_UPDATE_ERROR, null);
                notifySettingListeners(MSG_SETTING_UPDATE_ERROR,null);
            }
        
        }
        else if(packet instanceof GetFriendsAlertPacket){
            if(message == 0){
                GetFriendsAlertPacket friendAlertPacket=(GetFriendsAlertPacket)packet;
                processFriendAlertPacket(friendAlertPacket);
            }
            else{
                updateDataProxyStatus(KEY_FRIENDS_ALERT, MSG_SETTING_UPDATE_ERROR, null);
                notifySettingListeners(MSG_SETTING_UPDATE_ERROR,null);
            }
        
        }
        else if(packet instanceof GetEmailAddressPacket){
            if(message == 0){
                GetEmailAddressPacket emailAddressPacket = (GetEmailAddressPacket)packet;
                processEmailAddressPacket(emailAddressPacket);
            }else{
                // No proxy exists for email or mobile, so an error here only notifies listeners.
                notifySettingListeners(MSG_SETTING_UPDATE_ERROR,null);
            }	
        }
        else if(packet instanceof GetMobileNumberPacket){
            if(message == 0){		
                GetMobileNumberPacket mobilePacket = (GetMobileNumberPacket)packet;
                processMobilePacket(mobilePacket);	
            }else{
                notifySettingListeners(MSG_SETTING_UPDATE_ERROR,null);
            }
        }
        else if(packet instanceof GetLooptLinkSettingPacket){
            if(message == 0){			
                GetLooptLinkSettingPacket response = (GetLooptLinkSettingPacket)packet;
                // Listeners hear about links only when at least one flag differs from the stored
                // value; an identical reply changes nothing.
                if(currentSettingState.facebookLinkEnabled != response.fbLinkEnabled ||
                        currentSettingState.twitterLinkEnabled != response.twitterLinkEnabled){
                    
                    currentSettingState.facebookLinkEnabled = response.fbLinkEnabled;
                    currentSettingState.twitterLinkEnabled = response.twitterLinkEnabled;
                    
                    
                    // A fresh two-element array {facebook, twitter} is built for the proxy and
                    // another for the listeners, in the same order initDataProxies used.
                    updateDataProxyStatus(KEY_LOOPT_LINK, MSG_LOOPT_LINK_CHANGED, 
                            new boolean[]{currentSettingState.facebookLinkEnabled,currentSettingState.twitterLinkEnabled});
                    notifySettingListeners(MSG_LOOPT_LINK_CHANGED,new boolean[]{
                            currentSettingState.facebookLinkEnabled,currentSettingState.twitterLinkEnabled});
                }
            }
            else{
                updateDataProxyStatus(KEY_LOOPT_LINK, MSG_SETTING_UPDATE_ERROR, null);
                notifySettingListeners(MSG_SETTING_UPDATE_ERROR,null);
            }
        }
        else if(packet instanceof GetTextPacket){
            
            if(message == 0){
                GetTextPacket legalTextPacket = (GetTextPacket) packet;
                // The Integer tag set in getLegalTextPackets decides the slot, so replies may
                // arrive in any order.
                int msgID = ((Integer)legalTextPacket.data).intValue();
                legal_text[msgID] = legalTextPacket.message;
                boolean allDataLoaded = true;
                // The loaded message goes out only once every slot is filled. For example, with
                // replies for indices 2, 0, 3, then 1, it is sent only after the last one.
                for(int i=0;i<NUM_LEGAL_TEXT;i++){
                    if(legal_text[i]==null){
                        allDataLoaded = false;
                        
                    }
                }
                if(allDataLoaded){
                    
                    notifySettingListeners(MSG_LEGAL_TEXT_LOADED,legal_text);
                }
            }else{
                notifySettingListeners(MSG_SETTING_UPDATE_ERROR,null);
            }
        }
        else if(packet instanceof CheckUpgradePacket){
            if(message == 0){
                // The time is stamped on any successful reply, so the one-day window restarts even
                // when no upgrade is offered.
                lastCheckUpdateTime = System.currentTimeMillis();
                CheckUpgradePacket response = (CheckUpgradePacket)packet;
                
                // Only statuses 2 and 1 fill the proxy; listeners get null data and must read
                // title, body and URL from the proxy. A failed reply is dropped without notice.
                if(response.upgradeStatus==2||
                        response.upgradeStatus==1){
                    
                    updateDataProxyStatus(KEY_CHECK_UPDATE,MSG_LOOPT_UPGRADE,
                            new String[]{response.messageTitle,response.messageBody,response.upgradeURL});
                    notifySettingListeners(MSG_LOOPT_UPGRADE,null);
                    
                }
                
            }
        }
    }
    
    private NetworkPacket[] getLegalTextPackets(){
        
        // Length 4 matches NUM_LEGAL_TEXT; the title and terms slots depend on the carrier code,
        // and the default case asks for the same pair as one of the named carriers.
        GetTextPacket[] legalTextPackets = new GetTextPacket[4];
        switch (CoreServices.getUserState().getCarrierCode()) {
            case UserState.CARRIER_SPRINT:
                legalTextPackets[LEGAL_CONSENT_TITLE] = new GetTextPacket("SprintTermsAndConditionsTitle"); 
                legalTextPackets[TERMS] = new GetTextPacket("SprintTermsAndConditionsHTML");
                break;
            case UserState.CARRIER_VERIZON:
                legalTextPackets[LEGAL_CONSENT_TITLE] = new GetTextPacket("VerizonTermsAndConditionsTitle"); 
                legalTextPackets[TERMS] = new GetTextPacket("VerizonTermsAndConditionsHTML");
                break;
            case UserState.CARRIER_TMOBILE:
                legalTextPackets[LEGAL_CONSENT_TITLE] = new GetTextPacket("TMobileTermsAndConditionsTitle"); 
                legalTextPackets[TERMS] = new GetTextPacket("TMobileTermsAndConditionsHTML");
                break;
            case UserState.CARRIER_ATT:
                legalTextPackets[LEGAL_CONSENT_TITLE] = new GetTextPacket("ATTTermsAndConditionsTitleBB"); 
                legalTextPackets[TERMS] = new GetTextPacket("ATTTermsAndConditionsHTML");
                break;
            case UserState.CARRIER_METROPCS:
                legalTextPackets[LEGAL_CONSENT_TITLE] = new GetTextPacket("MetroPCSTermsAndConditionsTitle"); 
                legalTextPackets[TERMS] = new GetTextPacket("MetroPCSTermsAndConditionsHTML");
                break;
            default :
                legalTextPackets[LEGAL_CONSENT_TITLE] = new GetTextPacket("TMobileTermsAndConditionsTitle"); 
                legalTextPackets[TERMS] = new GetTextPacket("TMobileTermsAndConditionsHTML");
                
                
        };
        
        // The two URL slots do not depend on the carrier.
        legalTextPackets[LOOPT_TOU_URL] = new GetTextPacket("LooptTermsOfUseUrl");
        legalTextPackets[LOOPT_PRIVACY_URL] = new GetTextPacket("LooptPrivacyNoticeUrl");
        
        for(int i=0;i<legalTextPackets.length;i++){
            // Each packet is tagged with its own index, and networkEvent reads that tag back to
            // place the reply.
            legalTextPackets[i].data = new Integer(i);
        }
        
        return legalTextPackets;
    }
    
}
