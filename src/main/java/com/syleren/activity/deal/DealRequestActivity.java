/*
 * Screen where the user requests a new deal for a place passed in the "lpt_deal_place" extra. The
 * user writes a description, confirms an email and picks one of up to five category icons. On
 * confirm, the request either goes out at once or first creates a chompon user for the typed
 * email. In the second case the chompon success message triggers the deal request. The activity
 * listens to both the deal manager and ChomponManager, registering in onCreate and removing itself
 * in onDestroy. handleMessage routes each reply to the finish screen, a failure dialog or a toast.
 * Only one icon is checked at a time, and mCurrentCheckedPos records which one, so the row views
 * and this index must stay in step.
 */
package com.syleren.activity.deal;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.syleren.R;
import com.syleren.chompon.ChomponManager;
import com.syleren.chompon.ChomponUser;
import com.syleren.data.deal.DealPlace;
import com.syleren.data.friend.LptFriend;
import com.syleren.extension.LptDealImageView;
import com.syleren.extension.LptImageView;
import com.syleren.framework.inf.ILptServiceListener;
import com.syleren.framework.inf.ServiceRegistry;
import com.syleren.managers.FlurryManager;
import com.syleren.managers.LptDealDataManager;
import com.syleren.network.packets.deals.CreateDealPacket;
import com.syleren.service.CoreServices;
import com.syleren.util.LptUtil;

import java.io.Serializable;
import java.util.HashMap;

/**
 * Receives replies from both the deal manager and ChomponManager through the one handleMessage
 * method.
 */
public class DealRequestActivity extends Activity implements ILptServiceListener
{

    /**
     * Managed-dialog ids shared by showDialog, dismissDialog and onCreateDialog.
     */
    private static final int DIALOG_DEAL_SENDING = 0;
	private static final int DIALOG_DEAL_CREATE_FAILED = 1;
	private static final int DIALOG_DEAL_EMAIL_USED = 2;
	private LayoutInflater mInflator;
	private LptDealDataManager mDealManager;
	private ProgressDialog mProgressDialog;
	private EditText mDealDescEdit;
	private EditText mEmailEdit;
	private EditText mDealCommentsEdit;
	private Button   mDealConfirmButton;
	private ChomponManager mChomponManager;
	/**
	 * Chompon user read during prefill; if its email matches the typed one, onDealConfirmClick
	 * skips creating a new chompon user.
	 */
	private ChomponUser mChomponUser;
	/**
	 * Index of the checked icon in the photo row and in mDealIcons. It starts at 0, so the first
	 * icon is preselected, and requestDeal sends the URL at this index.
	 */
	private int mCurrentCheckedPos = 0;
	
	/**
	 * Cap on icons shown: with 8 URLs only indices 0 to 4 get views, so mCurrentCheckedPos can
	 * never point past 4.
	 */
	private static final int MAX_DEAL_PHOTOS = 5;
	/**
	 * Small icon URLs for the place's category; the row views are built from this array in the
	 * same order.
	 */
	private String[] mDealIcons;
	private DealPlace mDealPlace;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		requestWindowFeature( Window.FEATURE_NO_TITLE );
		this.setContentView(R.layout.activity_deal_request);
		mInflator = LayoutInflater.from(this);
		
        populateGlobalTitleBar();
  
        // The watcher is attached only to the email field, so the confirm button's enabled state
        // follows edits to that field alone.
        DealTextWatcher textMonitor = new DealTextWatcher();
        mDealDescEdit = (EditText)findViewById(R.id.deal_description_edit);
        mEmailEdit = (EditText)findViewById(R.id.deal_requester_email_edit);
        mDealCommentsEdit = (EditText)findViewById(R.id.extra_comments_edit);
        mDealConfirmButton = (Button)findViewById(R.id.confirm_button);
        mEmailEdit.addTextChangedListener(textMonitor);
        
        Serializable obj = getIntent().getSerializableExtra("lpt_deal_place");
        
        // Without a DealPlace in the extra, mDealPlace stays null; the next lines and prefill read
        // it.
        if(obj instanceof DealPlace)
        {
        	this.mDealPlace = (DealPlace)obj;
        }
        
        mDealManager =  CoreServices.getDealManager();
        mDealManager.addListener(this);
        // The icon URLs come from the place's category id, which is separate from the
        // "lpt_deal_option_id" extra that requestDeal sends as the category.
        mDealIcons = mDealManager.getDealSmallIconUrls(mDealPlace.getCategoryId());
        
        // Keeps the soft keyboard hidden whenever this window takes focus, even though the form
        // starts with editable fields.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        
        mChomponManager = ChomponManager.getInstance();
    	// Registered before prefill, which reads the chompon user from this same manager.
    	mChomponManager.addListener(this);
        
        this.prefill();
	}
	
	@Override
    protected void onStart()
    {
        super.onStart();
        // Starts an analytics session paired with the stop in onStop.
        FlurryManager.startFlurrySession(this);
    }

    @Override
    protected void onStop()
    {
        super.onStop();
        FlurryManager.stopFlurrySession(this);
    }
	
    private void populateGlobalTitleBar()
    {
        View globalBar = findViewById(R.id.loopt_global_bar);
        TextView screenTitle = (TextView) findViewById(R.id.screen_title);
        screenTitle.setText( R.string.make_a_deal );
        
        View mainMenu = globalBar.findViewById(R.id.main_menu);
        mainMenu.setOnClickListener( new View.OnClickListener()
        {
            public void onClick(View v)
            {
                FlurryManager.traceEvent("Global_Main_Menu_Button", FlurryManager.getMapTuple("Calling_From", "Deal_Request"));

                Intent mainMenuIntent = new Intent( "android.intent.action.loopt.mainmenu" );
                mainMenuIntent.setFlags( Intent.FLAG_ACTIVITY_CLEAR_TOP );
                startActivity( mainMenuIntent );
            }
        });
    }
    
    /**
     * Removes this activity from both managers, so neither keeps a reference to it after it is
     * destroyed.
     */
    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        if (mDealManager != null)
        {
        	mDealManager.removeListener(this);
        }
        
        if(mChomponManager != null)
        {
        	mChomponManager.removeListener(this);
        }
    }
    
	/**
	 * Fills the name, email and photo from the current user and builds the icon row. The email
	 * comes from a chompon user with a non-empty email if there is one; otherwise the current
	 * user's email is used.
	 */
	private void prefill()
	{
        LptFriend me = CoreServices.getFriendDataManager().getMe();
        //populate the name field
        String myName = me.getDisplayName();
        TextView displayName = (TextView)findViewById(R.id.deal_requester_name);
        displayName.setText(myName);
        
        // pre-fill chompon email first
        mChomponUser = mChomponManager.getChomponUser();
        if (mChomponUser != null && mChomponUser.getEmail() != null && mChomponUser.getEmail().length() != 0)
        {
        	mEmailEdit.setText(mChomponUser.getEmail());
        }
        else
        {
        	String myEmail = me.getEmail();
        	mEmailEdit.setText(myEmail);
        }
        
        // Unlike the reactivate screen, this reads the picture id without a null check, so a
        // current user and picture id are expected here.
        LptImageView pictureView = (LptImageView) findViewById(R.id.deal_requester_photo);
        pictureView.loadImage(me.getPictureId().getBytes(), (byte) 0);
        
        LinearLayout dealPhotoRow = (LinearLayout)findViewById(R.id.deal_photo_row_layout);
        
        // With no icons the row stays empty. The confirm button then stays disabled, because
        // requestDeal indexes mDealIcons.
        if(mDealIcons != null && mDealIcons.length > 0)
        {
        	int numToDisplay = 0;
        	
        	// For example, 3 URLs give numToDisplay 3, and 7 URLs give 5.
        	if(mDealIcons.length <= MAX_DEAL_PHOTOS)
        	{
        		numToDisplay = mDealIcons.length;
        	}
        	else
        	{
        		numToDisplay = MAX_DEAL_PHOTOS;
        	}
        	
        	for(int i = 0; i < numToDisplay; i++)
        	{
        		// Each icon gets its own inflated cell, so onToggleClick can later climb from the
        		// image to its cell and then to the row.
        		View dealLayout = mInflator.inflate(R.layout.item_deal_photo, null);
        		LptDealImageView imageView = (LptDealImageView)dealLayout.findViewById(R.id.deal_photo);
        		imageView.loadGenericImage(mDealIcons[i]);
        		
        		// Forces the checked state of each new image to match mCurrentCheckedPos, leaving
        		// exactly one checked image at index 0.
        		if (i == mCurrentCheckedPos)
        		{
        			if (!imageView.isChecked())
        			{
        				imageView.toggle();
        			}
        			
        			// update once for the only one checked element
            		updateConfirmButtonState();
        		}
        		else
        		{
        			if (imageView.isChecked())
        			{
        				imageView.toggle();
        			}
        		}

        		dealPhotoRow.addView(dealLayout);
        	}
        }
	}
	
	/**
	 * Click handler for an icon. Tapping an already checked icon does nothing, so one icon always
	 * stays checked. For example, with index 0 checked, tapping the cell at index 2 checks it,
	 * unchecks the image at index 0, and sets mCurrentCheckedPos to 2.
	 */
	public void onToggleClick(View v)
	{
		if (v instanceof LptDealImageView)
		{
			if (!((LptDealImageView)v).isChecked())
			{
				LptDealImageView imageView = (LptDealImageView)v;
				imageView.toggle();
				
				// Assumes the layout shape built in prefill: the image is the first child of a
				// LinearLayout cell, and that cell is a direct child of the photo row.
				LinearLayout photoCell = (LinearLayout)imageView.getParent();
				LinearLayout photoRow = (LinearLayout)photoCell.getParent();
				
				// The previous image is found through the old index before the index is updated;
				// the isChecked guard avoids toggling it back on.
				LptDealImageView preImageView = (LptDealImageView)((LinearLayout)photoRow.getChildAt(mCurrentCheckedPos)).getChildAt(0);
				
				if (preImageView.isChecked())
					preImageView.toggle();
				
				int position = photoRow.indexOfChild(photoCell);
				mCurrentCheckedPos = position;
				
				updateConfirmButtonState();
			}
		}
	}
	
	/**
	 * Builds and sends the CreateDealPacket and logs a request event. It is reached either
	 * straight from the confirm click or after a chompon user is created, and in both cases the
	 * sending dialog is already showing.
	 */
	private void requestDeal()
	{
		String comment = mDealCommentsEdit.getText().toString();
		String dealName = mDealPlace.getPoiName();
		
		// Category id comes from the intent; -1 is sent if the extra is missing.
		int catId = this.getIntent().getIntExtra("lpt_deal_option_id", -1);
		String dealRequesterEmail = mEmailEdit.getEditableText().toString();
		
		// send deal name, comment and category id to flurry events
        HashMap<String, String> dealRequestFlurry = new HashMap<String, String>(3);
        dealRequestFlurry.put("Deal_Request_Deal_Name", dealName);
        dealRequestFlurry.put("Deal_Request_Comment", comment);
        dealRequestFlurry.put("Deal_Request_Category_Id", Integer.toString(catId));
        
        FlurryManager.traceEvent("Deal_Request_Click", dealRequestFlurry);
        
        // The deal name is the place's POI name. The selected icon URL is read at
        // mCurrentCheckedPos, which stays below the number of icon views built.
        CreateDealPacket createDealPacket = 
        	new CreateDealPacket(dealName,
        						mDealDescEdit.getText().toString(),
        						mDealPlace.getPoiId(),
        						catId,
        						false,
        						comment,
        						mDealIcons[mCurrentCheckedPos],
        						dealRequesterEmail);
        
    	mDealManager.createDeal(createDealPacket);
	}
	
	/**
	 * Validates the email first. When the existing chompon user is valid and its email matches the
	 * typed one ignoring case, the deal is requested at once. Otherwise a chompon user is created
	 * for the typed email, and the request waits for the success message in handleMessage.
	 */
	public void onDealConfirmClick(View v)
	{
		String dealRequesterEmail = mEmailEdit.getEditableText().toString();
		if(!LptUtil.isValidEmail(dealRequesterEmail))
        {
            mEmailEdit.requestFocus(); 
            Toast.makeText(this, 
                this.getResources().getText(R.string.registry_input_warning_bogus_email), 
                Toast.LENGTH_SHORT).show(); 
        }
        else
        {
        	if(mChomponUser != null && mChomponUser.isValidChomponUser() && mChomponUser.getEmail() != null 
        		&& mChomponUser.getEmail().equalsIgnoreCase(dealRequesterEmail))
        	{
        		this.showDialog(DIALOG_DEAL_SENDING);
				this.requestDeal();
        	}
        	else
        	{
        		// The progress dialog stays up through user creation and the deal request that
        		// follows; only a failure or the deal manager's reply closes it.
        		this.showDialog(DIALOG_DEAL_SENDING);
        		mChomponManager.createChomponUser(dealRequesterEmail);
        	}
        }
	}
    
    /**
     * Enables confirm only when the email has non-blank text and there is an icon to send. Full
     * validation waits until the click.
     */
    private void updateConfirmButtonState()
    {
    	String checkString = mEmailEdit.getEditableText().toString();
    	if(checkString != null && !checkString.trim().equals("") && mDealIcons != null && mDealIcons.length > 0)
    	{
    		mDealConfirmButton.setEnabled(true);
    	}
    	else
    	{
    		mDealConfirmButton.setEnabled(false);
    	}
    }
    
    /**
     * Watches only text changes, re-checking the confirm button after each edit.
     */
    private class DealTextWatcher implements TextWatcher
	{
    	public void afterTextChanged(Editable s)
		{
			updateConfirmButtonState();
		}

		public void beforeTextChanged(CharSequence s, int start, int count, int after)
		{
		}

		public void onTextChanged(CharSequence s, int start, int before, int count)
		{
		}
	}
    
    /* start of ILptServiceListener */
    public Object handleMessage(int serviceID, int messageID, Object data)
    {
    	// deal service
    	if(serviceID == ServiceRegistry.SERVICE_DEAL_MANAGER)
    	{
    		// Dismissal happens only for deal-manager messages here, because a chompon success
    		// leaves the request still running. dismissDialog throws IllegalArgumentException if
    		// the dialog was never shown, and that throw is swallowed.
    		try
            {
                dismissDialog(DIALOG_DEAL_SENDING);
            }
            catch (IllegalArgumentException e)
            {
                // Do Nothing.
            }
            catch (Exception e)
            {
                // Do Nothing
            }
    		
        	switch (messageID)
            {
                // deal request succeeded
                case LptDealDataManager.MSG_DEAL_CREATE_SUCCESS:
                {
                    // switch to the request finished page
                    this.setResult(Activity.RESULT_OK);
					this.finish();
					
					Intent mainMenuIntent = new Intent("android.intent.action.loopt.deal.request.finish");
			        mainMenuIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			        startActivity(mainMenuIntent);
                    break;
                }

                // deal request failed
                case LptDealDataManager.MSG_DEAL_CREATE_FAILED:
                {
                	String errorMsg = null;
                	boolean emlUsed = false;
                	// The failure payload is matched by exact class. A String becomes a custom
                	// error dialog, a Boolean selects the email-in-use dialog when true, and any
                	// other type falls back to the generic failure dialog.
                	if(data.getClass().equals(String.class))
                	{
                		errorMsg = (String)data;
                	}
                	else if(data.getClass().equals(Boolean.class))
                	{
                		emlUsed = ((Boolean)data).booleanValue();
                	}

                	final String errMsg = errorMsg;
                	final boolean emailUsed = emlUsed;
                    // Dialogs are posted to the UI thread whichever thread delivers the message; a
                    // String message takes priority over the email flag.
                    this.runOnUiThread(new Runnable()
                    {
                        public void run()
                        {
                            if (errMsg != null)
                                DealRequestActivity.this.showCustomDialog(errMsg);
                            else if (emailUsed)
                                DealRequestActivity.this.showDialog(DIALOG_DEAL_EMAIL_USED);
                            else
                            	DealRequestActivity.this.showDialog(DIALOG_DEAL_CREATE_FAILED);
                        }
                    });
                
                    break;
                }
            }
    	}
    	// chompon service
    	else if(serviceID == 7)
    	{
    		// Message ids are compared as raw integers; unlisted ids are ignored.
    		switch(messageID)
    		{
	    		// chompon user created
	    		case 1:
	        	{
	        		// Posted to the UI thread because requestDeal reads the edit fields. The
	        		// progress dialog shown by the confirm click is still open at this point.
	        		this.runOnUiThread(new Runnable()
	                {
	                    public void run()
	                    {
	                    	DealRequestActivity.this.requestDeal();
	                    }
	                });
	        		break;
	        	}
	    		
	        	// chompon user creation failed
	        	case 2:
	        	{
	        		// Creation failed, so no deal request follows; the sending dialog is closed
	        		// here instead of by a deal-manager reply.
	        		try
	                {
	                    dismissDialog(DIALOG_DEAL_SENDING);
	                }
	                catch (IllegalArgumentException e)
	                {
	                    // Do Nothing.
	                }
	                catch (Exception e)
	                {
	                    // Do Nothing
	                }
	        		// data is expected to be a Boolean; true shows the email-in-use text, anything
	        		// else shows the generic user-creation failure text.
	        		final boolean emailUsed = ((Boolean)data).booleanValue();
	        		this.runOnUiThread(new Runnable()
	                {
	                    public void run()
	                    {
	                    	if(emailUsed)
	                    	{
	                    		Toast.makeText(DealRequestActivity.this, R.string.deal_request_email_used_message, Toast.LENGTH_LONG).show();
	                    	}
	                    	else
	                    	{
	                    		Toast.makeText(DealRequestActivity.this, R.string.create_deal_user_failure_prompt, Toast.LENGTH_LONG).show();
	                    	}
	                    }
	                });
	        		break;
	        	}
    		}
    	}
    	
        return null;
    }
    
    /**
     * Builds an unmanaged dialog each time it is called, since the message text varies; a null
     * message is shown as an empty string.
     */
    private void showCustomDialog(String message)
    {
        new AlertDialog.Builder(this).setView(LptUtil.getCustomDialogView(this,
            R.drawable.ic_deal_unavailable_white, message == null ? "" : message)).setPositiveButton(
            R.string.alert_dialog_ok, new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int whichButton)
                {
                    dialog.dismiss();
                }
            }).create().show();
    }
    
    /**
     * Called once per id; afterwards the activity reuses the cached dialog, so the texts are fixed
     * at the time each dialog is first built. An unknown id returns null.
     */
    @Override
	protected Dialog onCreateDialog(int id) 
	{
		Dialog dialog = null;
		switch(id)
		{
			case DIALOG_DEAL_SENDING:
				
				mProgressDialog = new ProgressDialog(this);
				mProgressDialog.setMessage(this.getResources().getString(R.string.invitation_contacts_sending));
				mProgressDialog.setIndeterminate(true);
				// Cancelable, so back closes the spinner; a reply arriving later still reaches
				// handleMessage, whose dismissDialog call is wrapped to survive that.
				mProgressDialog.setCancelable(true);
				mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					public void onCancel(DialogInterface di)
				    {
				        di.dismiss();
				    }
				});
				dialog = mProgressDialog;
				break;
				
		    case DIALOG_DEAL_CREATE_FAILED:
		    	dialog = new AlertDialog.Builder(this)
			    .setView(LptUtil.getCustomDialogView(this, R.drawable.ic_deal_unavailable_white, R.string.deal_request_failed_message))
		    	.setPositiveButton(R.string.alert_dialog_ok, new DialogInterface.OnClickListener() 
			    {
			    	public void onClick(DialogInterface dialog, int whichButton) 
					{
			    		dialog.dismiss();
					}
				})
							
		    	.create();
		    	break;
		    case DIALOG_DEAL_EMAIL_USED:
		    	dialog = new AlertDialog.Builder(this)
			    .setView(LptUtil.getCustomDialogView(this, R.drawable.ic_deal_unavailable_white, R.string.deal_request_email_used_message))
		    	.setPositiveButton(R.string.alert_dialog_ok, new DialogInterface.OnClickListener() 
			    {
			    	public void onClick(DialogInterface dialog, int whichButton) 
					{
			    		dialog.dismiss();
					}
				})
							
		    	.create();
		    	break;
		}
		
		return dialog;
	}
}
