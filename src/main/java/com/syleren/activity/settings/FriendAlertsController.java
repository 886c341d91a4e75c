/*
 * Holds the editable friend-alert list for FriendAlertsActivity as a single shared instance.
 * onActivityCreate builds the list once from the pending setting state and the sorted friend list.
 * getResultIntent writes the alerts back into that setting state, and onActivityDestroy drops the
 * shared instance only when the activity is finishing. An alertDistance of -1 marks a friend with
 * no alert.
 */
package com.syleren.activity.settings;

import android.content.Intent;

import com.syleren.data.Guid;
import com.syleren.data.friend.LptFriend;
import com.syleren.service.CoreServices;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class FriendAlertsController {
    
    final String TAG = "FriendAlertController";
    
    /**
     * The activity writes alertDistance directly on these objects, so the list holds the only copy
     * of unsaved edits.
     */
    static class AlertFriend {
        public String fullName;
        public String firstName;
        public Guid id;
        public int alertDistance;
    }

    public List<AlertFriend> mFriends;

    private FriendAlertsActivity mActivity;

    
    private boolean mWasAlreadyCreated = false;


    private static FriendAlertsController sController = null;
    

    /**
     * Creates the shared instance on the first call and always points it at the newest activity,
     * so after recreation it reports to the live one.
     */
    public static synchronized FriendAlertsController getController(FriendAlertsActivity activity) 
    {
        if (sController ==  null)
        {
            sController = new FriendAlertsController();
        }
        
        sController.mActivity = activity;
        
        
        return sController;
    }

    
    public FriendAlertsController() {
    }

    
    
    public void onActivityCreate()
    {
        // The flag keeps a recreated activity from rebuilding the list and losing edits made
        // before recreation.
        if (!mWasAlreadyCreated) {
            mWasAlreadyCreated = true;

            // Index the auto alerts for friends by id.
            HashMap<Guid, Integer> autoAlertsMap = new HashMap<Guid, Integer>();
            Guid[] autoAlertsIdsGuid = CoreServices.getSettingDataManager().getNewSettingState().autoAlertsIds; 
            int[] autoAlertRadii = CoreServices.getSettingDataManager().getNewSettingState().autoAlertsRadii;

            // Ids and radii are matched by index, so the radii array must be at least as long as
            // the ids array; a repeated id keeps the last radius.
            for (int i = 0; i < autoAlertsIdsGuid.length; ++i) {
                autoAlertsMap.put(autoAlertsIdsGuid[i], autoAlertRadii[i]);
            }

            // Now use that index to construct the list of AlertFriends.            
            LptFriend[] fArray = CoreServices.getFriendDataManager().getOnlySortedLooptFriends();
            mFriends = new ArrayList<AlertFriend>();

            for (int i = 0; i < fArray.length; ++i) {
                // You will not be on your own alerts list.
                if (!fArray[i].equals(CoreServices.getFriendDataManager().getMe())) {
                        
                    Guid id = fArray[i].getFriendId();
                    String firstName = fArray[i].getFirstName();
                    String lastName = fArray[i].getLastName();
                    String fullName = firstName + " " + lastName;
                            
                    // Friends without an entry in the map get -1, meaning no alert.
                    int alertDistance = -1;
    
                    if (autoAlertsMap.containsKey(id)) {
                        alertDistance = autoAlertsMap.get(id);
                    }
                    
                    AlertFriend f = new AlertFriend();
                    f.fullName = fullName;
                    f.firstName = firstName;
                    f.id = id;
                    f.alertDistance = alertDistance;
                    mFriends.add(f);
                }
            }
        }
    }

    
    public void onActivityDestroy()
    {
        // A configuration change also destroys the activity without finishing it; keeping the
        // instance then lets the next activity reuse the list.
        if (mActivity.isFinishing()) {
            sController = null;
        }
    }
        
    
    public Intent getResultIntent()
    {
        // Only friends with an alert are copied, in list order, keeping ids and radii aligned by
        // index; when there are none, both arrays are empty.
        int size = mFriends.size();
        ArrayList<Guid> autoAlertId = new ArrayList<Guid>();
        ArrayList<Integer> autoAlertRadii = new ArrayList<Integer>();
        int j = 0;
        for (int i = 0; i < size; i++) {
            AlertFriend f = mFriends.get(i);
            if (f.alertDistance != -1) {
                autoAlertId.add(f.id);
                autoAlertRadii.add(f.alertDistance);
                j++;
            }
        }
        
        Guid[] autoAlertIdsGuidArr = new Guid[autoAlertId.size()];
        autoAlertId.toArray(autoAlertIdsGuidArr);
        int[] autoAlertRadiiIntArr = new int[autoAlertRadii.size()];
        for (int i = 0; i < autoAlertRadii.size(); i++) {
            autoAlertRadiiIntArr[i] = autoAlertRadii.get(i);
        }

        //save off the data to loopt model
        CoreServices.getSettingDataManager().getNewSettingState().autoAlertsIds = autoAlertIdsGuidArr;
        CoreServices.getSettingDataManager().getNewSettingState().autoAlertsRadii = autoAlertRadiiIntArr;
        
        // The returned Intent carries no extras; the data travels through the setting state
        // written above.
        return new Intent();
    }
    
}
