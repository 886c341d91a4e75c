/*
 * Shows Facebook friend suggestions in a checkable list and sends invitations to the friends the
 * user selects. On create it either starts a Facebook login or directly requests up to
 * MAX_RECOMMENDATIONS suggestions; a successful link reported to onFacebookStatus triggers the
 * same request. networkEvent handles both the suggestion reply, which fills friendRecommendations
 * and refreshes the adapter, and the invitation reply, which shows a result toast and closes the
 * screen. Checkbox changes keep toInvite in step with the rows, and toInvite drives both the send
 * button label and the IDs sent by onClick.
 */
package com.syleren.activity.invitation;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.handlers.FacebookManager;
import com.facebook.handlers.IFBListener;
import com.syleren.R;
import com.syleren.data.FacebookFriendRecommendation;
import com.syleren.data.Guid;
import com.syleren.extension.LptImageView;
import com.syleren.framework.inf.ILptNetworkListener;
import com.syleren.managers.FlurryManager;
import com.syleren.managers.ImageManager;
import com.syleren.network.NetworkPacket;
import com.syleren.network.packets.FacebookFriendsYouMayKnowPacket;
import com.syleren.network.packets.InviteFriendByIDPacket;
import com.syleren.service.CoreServices;

import java.util.ArrayList;

public class FacebookInviteActivity extends ListActivity implements IFBListener, ILptNetworkListener, CompoundButton.OnCheckedChangeListener, View.OnClickListener {


	private static short        MAX_RECOMMENDATIONS       = 50;
	/**
	 * Rows at positions below this value are always inflated anew, ignoring convertView; for
	 * example position 3 gets a fresh view, while position 12 with a recycled view reuses it.
	 */
	private static short        MAX_LIST_CONVERT_VIEW_COUNT = 10;
	
	private LayoutInflater 						mInflator;
	/**
	 * Selected friends in the order they were checked; onClick sends their IDs in this order.
	 */
	private ArrayList<FacebookFriendRecommendation> 			toInvite;
	private Button               				mSendButton;
	private FacebookFriendRecommendation[] 		friendRecommendations;	
	private FacebookManager        			mFacebookManager;
	private FBFriendAdapter                     listAdapter;
	
	private class FBFriendAdapter extends BaseAdapter {
		
        public FBFriendAdapter()
        {
        }

        @Override
        public int getCount() {
            return  friendRecommendations == null ? 0: friendRecommendations.length;
        }

        @Override
        public Object getItem(int position) {
            return (position >= 0 && position < friendRecommendations.length)  ? friendRecommendations[position] : null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
        
        	// No bounds check is needed here, because the list asks only for positions below
        	// getCount.
        	FacebookFriendRecommendation data = friendRecommendations[position];
        	
            if(convertView == null || position < MAX_LIST_CONVERT_VIEW_COUNT) {
                convertView = mInflator.inflate(R.layout.item_facebook_invite_list_item, null);
            }
                        
            LptImageView iv = (LptImageView) convertView.findViewById(R.id.profile_photo);
            
            if(data.picId == null) {
            	iv.setImageBitmap(ImageManager.DEFAULT_PROFILE_ICON);
            } else {
            	// The placeholder is set in both branches, so a reused row starts from the default
            	// icon rather than the previous row's photo.
            	iv.setImageBitmap(ImageManager.DEFAULT_PROFILE_ICON);
            	iv.loadImage(data.picId.getBytes(), (byte)0);
            }
            
            TextView tv = (TextView) convertView.findViewById(R.id.contact_name);
            tv.setText(data.firstName + " " + data.lastName);
            
            CheckBox cb = (CheckBox) convertView.findViewById(R.id.add_friend_checkbox);
            cb.setTag(data);
            // The listener is detached before setChecked so that restoring a row's state does not
            // call onCheckedChanged and add the friend to toInvite or remove them from it.
            cb.setOnCheckedChangeListener(null);
            
            // ArrayList.contains compares with equals, so the check mark follows the
            // recommendation object stored as this row's tag.
            if(toInvite.contains(data)) {
            	cb.setChecked(true);
            } else {
            	cb.setChecked(false);
            }

            cb.setOnCheckedChangeListener(FacebookInviteActivity.this);
            convertView.setTag(data);
            
            return convertView;
        }
}
	
	@Override
	protected void onStart() {
	
		super.onStart();
		
		// Paired with stopFlurrySession in onStop, so each visible period of the screen is one
		// analytics session.
		FlurryManager.startFlurrySession(this);
	}
	
	@Override
	protected void onStop() {
	
		super.onStop();
		
		FlurryManager.stopFlurrySession(this);
	}
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView, which is why both requests come
        // first.
        this.requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        setDefaultKeyMode(DEFAULT_KEYS_SHORTCUT);
        this.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
                
        setContentView(R.layout.activity_facebook_invite);
        populateGlobalTitleBar();
   
        mFacebookManager = CoreServices.getCoreService().getFacebookManager();
        mFacebookManager.addFBListener(this);
        toInvite = new ArrayList<FacebookFriendRecommendation>();
               
        mSendButton = (Button)findViewById(R.id.invite_send_button);
        updateInvitationButton();
        
        mSendButton.setOnClickListener(this);
        
        mInflator = LayoutInflater.from(this);
        
        listAdapter = new FBFriendAdapter(); 
        setListAdapter(listAdapter);
        
        
        // The login path loads suggestions later, when onFacebookStatus receives
        // FB_SERVICE_SERVER_LINKED.
        if(!mFacebookManager.isFacebookSessionValid(this)) {
        	mFacebookManager.login(this);
        } else {
        	getFriendRecommendations();        
        }
    }
    
    private void updateInvitationButton()
    {
    	// With 0 selected the button is disabled; with 1 it shows the singular label; with more,
    	// for example 3, the count is formatted into the plural label.
    	if(toInvite.size() == 0) {
    		mSendButton.setEnabled(false);
    		mSendButton.setText(getString(R.string.invitation_facebook_send_invitations));
    	} else if(toInvite.size() == 1) {
    		mSendButton.setEnabled(true);
    		mSendButton.setText(getString(R.string.invitation_facebook_send_invitations_1));
    	} else {
    		mSendButton.setEnabled(true);
    		mSendButton.setText(getString(R.string.invitation_facebook_send_invitations_1_or_more, toInvite.size()));
    	}
    }

    private void setLoadingVisibility(boolean enabled)
    {
    	// Touches views directly, so callers reach it on the UI thread, either through
    	// runOnUiThread or from a click handler.
    	ProgressBar bar = (ProgressBar)findViewById(R.id.loopt_global_bar).findViewById(R.id.loading);
    	
    	bar.setVisibility(enabled ? View.VISIBLE : View.GONE);
    }
    
	private void populateGlobalTitleBar() {

    	View v = findViewById(R.id.loopt_global_bar);
    	
    	// The title view is looked up from the whole layout, not from the title bar view v.
    	TextView loc = (TextView) findViewById(R.id.screen_title);

    	loc.setText("Facebook Invite");

        View mainMenu = v.findViewById(R.id.main_menu);

        mainMenu.setOnClickListener(new View.OnClickListener() 
        {
           public void onClick(View v) 
           {
        	Intent intent = new Intent("android.intent.action.loopt.mainmenu");
            // CLEAR_TOP lets an existing main menu activity on the back stack be brought back
            // instead of stacking a new copy.
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
           }
       });
	}

	/**
	 * Other status values on success are ignored. On error the callback may come from any thread,
	 * so the UI work is posted with runOnUiThread.
	 */
	public void onFacebookStatus(int status, int statusCode, String message, Object data) {
		
		if(statusCode == IFBListener.FB_STATUS_SUCCESS) {

			switch(status) {
		
				case IFBListener.FB_SERVICE_SERVER_LINKED:
					getFriendRecommendations();
				break;
				
				default:
					
				break;
			}
		} else if (statusCode == IFBListener.FB_STATUS_ERROR) {
		
			runOnUiThread(new Runnable() {
									
			public void run() {
				
				setLoadingVisibility(false);
				
				Toast.makeText(FacebookInviteActivity.this, getString(R.string.invitation_status_message_code_4), Toast.LENGTH_LONG).show();
            	
			}
			});			
		}
	}
	
	private void getFriendRecommendations() {
    	
       	// Sent asynchronously; the reply arrives in networkEvent with this activity as the
       	// listener.
       	FacebookFriendsYouMayKnowPacket toSend = new FacebookFriendsYouMayKnowPacket(MAX_RECOMMENDATIONS);
    	
        CoreServices.getNetworkProvider().executeRequestAsync(toSend, this);

        // Posted to the UI thread because this method is also called from onFacebookStatus, not
        // only from onCreate.
        runOnUiThread(new Runnable() {
	  		   
		   public void run()
		   {
			   setLoadingVisibility(true);
		   }
	   });
       
	}
	
	
	@Override
	protected void onDestroy() {
				
		// Unregisters from the shared Facebook manager so it stops calling back into this activity
		// after it is destroyed.
		mFacebookManager.removeFBListener(this);
		
		super.onDestroy();
		
	}


	/**
	 * arg 0 means success and -3 or -1 means failure; any other value leaves the list and the
	 * loading indicator unchanged.
	 */
	public void networkEvent(int arg, NetworkPacket packet) {
		
        if (packet instanceof FacebookFriendsYouMayKnowPacket) {
        
        	if (arg == 0) {

        		final FacebookFriendsYouMayKnowPacket recPacket = (FacebookFriendsYouMayKnowPacket)packet;
            
        		// The array is replaced on the UI thread just before the runnable calls
        		// notifyDataSetChanged; getCount returns 0 while it is still null.
            
        		runOnUiThread(new Runnable() {
        			
                   public void run()
                   {
                	   friendRecommendations = recPacket.friendRecommendations;
                	   if(friendRecommendations.length == 0) {
                		   Toast.makeText(FacebookInviteActivity.this, getString(R.string.invitation_facebook_no_friends), Toast.LENGTH_LONG).show();
                	   }
                	   
                	   listAdapter.notifyDataSetChanged();
                	   setLoadingVisibility(false);
                   }
                });
        	}
        	else if (arg == -3 || arg == -1) { 
           
        		if(packet instanceof FacebookFriendsYouMayKnowPacket) {
        			runOnUiThread(new Runnable() {
		    		   
		    		   public void run()
		    		   {
		    			   Toast.makeText(FacebookInviteActivity.this, getString(R.string.invitation_facebook_error), Toast.LENGTH_LONG).show();
		    			   setLoadingVisibility(false);
		    		   }
		    		});
           }
        }           
        }
        
        if (packet instanceof InviteFriendByIDPacket) {

        	if (arg == 0) {
           
        		// On success the toast text is chosen from the per-friend response codes and the
        		// activity then closes.
        		final InviteFriendByIDPacket friendPacket = (InviteFriendByIDPacket) packet;
        		
        		runOnUiThread(new Runnable() {

        			public void run() {

        				String responseToast = getResponseToast(friendPacket);

        				Toast.makeText(FacebookInviteActivity.this, responseToast, Toast.LENGTH_LONG).show();
        				setLoadingVisibility(false);
        				finish();
        			}
        		});

        	}               
            else if (arg == -3 || arg == -1) {
				// On failure the screen stays open with the selection intact, so the user can
				// press send again.
				runOnUiThread(new Runnable() {
		    		   public void run() {
		    			   Toast.makeText(FacebookInviteActivity.this, getString(R.string.invitation_error_generic), Toast.LENGTH_LONG).show();
		    			   setLoadingVisibility(false);
		    		   }
	    		});
                
           
           }
        }
	}
	
	/**
	 * Walks the codes in order, and the first code with a message of its own decides the text. For
	 * example, {1, 2, 5} yields the code 5 message.
	 */
	private String getResponseToast(InviteFriendByIDPacket friendPacket)
	{
	 	byte[] responseCodes = friendPacket.responseCodes;

		for(int i = 0; i < responseCodes.length; i++) {

			// codes 1, 2 and 3 are skipped and the next code is checked
			if(responseCodes[i] == 1 ||
					responseCodes[i] == 2 ||
					responseCodes[i] == 3) {
				
			}
			else if(responseCodes[i] == 0) {
				return getString(R.string.invitation_status_message_code_0);
			}
			else if(responseCodes[i] == 4) {
				return getString(R.string.invitation_status_message_code_4);
			}

			else if(responseCodes[i] == 5) {
				return getString(R.string.invitation_status_message_code_5);
			}
			else if(responseCodes[i] == 6) {
				return getString(R.string.invitation_status_message_code_6);
			}
            
            else if(responseCodes[i] == 8) {
                        return getString(R.string.invitation_status_message_code_8);
            }
            
            else if(responseCodes[i] == 7) {
				// Code 7 reuses the message shown for code 4.
				return getString(R.string.invitation_status_message_code_4);
			}
		}

		// Reached when no code returned earlier, including an empty array; for example {1, 1} uses
		// quantity 2, while an empty array uses quantity 0.
		return getResources().getQuantityString(R.plurals.invitation_facebook_count, responseCodes.length,responseCodes.length);

	}

	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		    	
    	if(isChecked) {
    		
    		// The tag is the row's recommendation, set in getView; checkboxes without such a tag
    		// change nothing but still refresh the button.
    		if(buttonView.getTag() instanceof FacebookFriendRecommendation) {
    			FacebookFriendRecommendation friendToInvite = (FacebookFriendRecommendation)buttonView.getTag();
    			toInvite.add(friendToInvite);
    		}
    		
    	} else {
    	
    		if(buttonView.getTag() instanceof FacebookFriendRecommendation) {
    			FacebookFriendRecommendation friendToInvite = (FacebookFriendRecommendation)buttonView.getTag();
    			toInvite.remove(friendToInvite);
    		}   		
    	}

    	updateInvitationButton();
	}

	public void onClick(View v) {
		
		if(v == mSendButton) {
		
			// The send button is disabled while toInvite is empty, so a normal click sends at
			// least one ID.
			Guid[] toInviteArr = new Guid[toInvite.size()];
			
			for(int i=0;i<toInviteArr.length;i++) {
				toInviteArr[i] = toInvite.get(i).friendId;
			}
			
			FlurryManager.traceEvent("Add_Friends_Facebook_Friend_Invite");
			
			InviteFriendByIDPacket toSend = new InviteFriendByIDPacket(toInviteArr);
			CoreServices.getNetworkProvider().executeRequestAsync(toSend, this);

			setLoadingVisibility(true);
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		
		super.onActivityResult(requestCode, resultCode, data);
		
        // Every activity result is passed to the Facebook object's authorizeCallback, along with
        // the request and result codes.
        mFacebookManager.getFacebook().authorizeCallback(requestCode, resultCode, data);
    
	}
}
