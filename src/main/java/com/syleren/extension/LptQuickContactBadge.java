/*
 * An image badge that, when tapped, opens a popup of contact actions for a friend and reports the
 * chosen action to a listener. A tap only acts if a contact URI is assigned; trigger then requires
 * a non-blank contact id other than the user's own, plus a matching friend. The popup content is
 * built once per contact id and cached, is placed above or below the badge depending on room, and
 * points at it with an arrow. The PopupWindow is kept in a static field, so all badges share it
 * and an action tap dismisses whichever popup was shown last.
 */
package com.syleren.extension;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.Interpolator;
import android.widget.ImageView;
import android.widget.PopupWindow;

import com.syleren.R;
import com.syleren.data.LptContactAction;
import com.syleren.data.friend.LptFriend;
import com.syleren.framework.inf.ILptServiceListener;
import com.syleren.framework.inf.ServiceRegistry;
import com.syleren.service.CoreServices;
import com.syleren.util.LptUtil;

public class LptQuickContactBadge extends LptImageView implements View.OnClickListener{
	
	private Uri mContactUri;
	private String mContactEmail;
	private String mContactPhone;
	protected String[] mExcludeMimes = null;
	/**
	 * Static, so there is one slot for all instances, overwritten each time any badge shows its
	 * popup.
	 */
	private static PopupWindow popUpWindow;
	/**
	 * Captured in the constructor from whatever background the attributes and style gave, and
	 * restored when a non-null contact URI is assigned.
	 */
	private Drawable mBadgeBackground;
	private Drawable mNoBadgeBackground;
	protected ILptServiceListener mListener;
    private View mQuickContactContentView;
    private byte[] mContactId;
    private byte[] mQuickContactViewId;


	public LptQuickContactBadge(Context context) {
		// Both shorter constructors chain to the three-argument one, so init and the background
		// capture always run.
		this(context, null);
	}

	public LptQuickContactBadge(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public LptQuickContactBadge(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
		// Must follow super, which applies the XML background being saved here.
		mBadgeBackground = getBackground();

	}

	private void init() {
		setOnClickListener(this);
	}
	
	public void assignContactUri(Uri contactUri) {
		mContactUri = contactUri;
		mContactEmail = null;
		mContactPhone = null;
		onContactUriChanged();
		}
	
	public void setContactId(byte[] id) {
		mContactId = id;
	}
	
	public void setCommandListener(ILptServiceListener listener) {
		mListener = listener;
	}
	
	private void onContactUriChanged() {
		// Email and phone are cleared in assignContactUri, so only the URI decides here. A null
		// URI shows the lazily loaded no-badge drawable.
		if (mContactUri == null && mContactEmail == null && mContactPhone == null) {
			if (mNoBadgeBackground == null) {
				mNoBadgeBackground = getResources().getDrawable(
						R.drawable.quickcontact_nobadge);
			}
			setBackgroundDrawable(mNoBadgeBackground);
		} else {
			setBackgroundDrawable(mBadgeBackground);
		}
	}
	
	public void onClick(View v) {
		if (mContactUri != null) {
		trigger(mContactUri);
		}
	}
	
    public void setExcludeMimes(String[] excludeMimes) {
        mExcludeMimes = excludeMimes;
    }
    
    private void trigger(Uri lookupUri) {
    	if (mContactId != null && !LptUtil.isBlankGUID(mContactId)) {
    		// Tapping one's own badge does nothing.
    		if (LptUtil.areByteArraysEqual(mContactId, CoreServices.getUserState().getMyID())) {
    			//Do nothing
    		} else {
    			LptFriend friend = CoreServices.getFriendDataManager().findMatchingFriend(mContactId);    		
    	    	if (friend != null) {
    	    		showQuickContactPopup(friend);
    	    	}
    		} 
    	}
    }

    /**
     * The content view is built for the current contact id and reused until the contact id
     * changes.
     */
    private View getQuickContactView(LptFriend friend) {
        // mQuickContactViewId is a clone because setContactId keeps the caller's array. Holding
        // that same array would make this comparison equal even after the caller changes it in
        // place.
        if (mQuickContactContentView == null
                || !LptUtil.areByteArraysEqual(mQuickContactViewId, mContactId)) {
        	mQuickContactContentView = populateQuickContactView(getContext(), friend);
        	mQuickContactViewId = mContactId.clone();
        }
        return mQuickContactContentView;
    }
    
    private void showQuickContactPopup(LptFriend friend) {
    	Context mContext = getContext();
        View popContentView = getQuickContactView(friend);

        int[] location = new int[2];
        // Screen coordinates of the badge, used as the anchor for placing the popup and its arrow.
        this.getLocationOnScreen(location);
        Rect mAnchor = new Rect();
        mAnchor.left = location[0];
        mAnchor.top = location[1];
        mAnchor.right = mAnchor.left + this.getWidth();
        mAnchor.bottom = mAnchor.top + this.getHeight();
        
        WindowManager mWindowManager = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);

        int gravity = Gravity.NO_GRAVITY;
        int offset_x = 0;
        int offset_y = 0;
		int mScreenWidth = 0;
		int mShadowHoriz = 0;
		int mShadowVert = 0;

        mScreenWidth = mWindowManager.getDefaultDisplay().getWidth();
        
        boolean isOnTop;
        Resources res = mContext.getResources();

        mShadowHoriz = res.getDimensionPixelSize(R.dimen.quickcontact_shadow_horiz);
        mShadowVert = res.getDimensionPixelSize(R.dimen.quickcontact_shadow_vert);
        gravity = Gravity.TOP | Gravity.LEFT;
        
        int blockHeight = res.getDimensionPixelSize(R.dimen.quickcontact_height);
        // The popup is screen-wide and starts the shadow width left of x=0.
        offset_x = -mShadowHoriz;

        // Show the popup above the badge when there is room, otherwise below it
        if (mAnchor.top > blockHeight) {
            showArrow((ViewGroup) popContentView, R.id.arrow_down, mAnchor.centerX());
            // For example, with the badge top at 500, blockHeight 200 and shadowVert 10, the popup
            // starts at y=310.
            offset_y = mAnchor.top - blockHeight + mShadowVert;
            isOnTop = true;
        } else {

            showArrow((ViewGroup) popContentView, R.id.arrow_up, mAnchor.centerX());
        	// For example, a badge top of 150 with height 100 gives bottom 250 and y=240.
        	offset_y = mAnchor.bottom - mShadowVert;
            isOnTop = false;

        }

        Animation mTrackAnim = AnimationUtils.loadAnimation(mContext, R.anim.quickcontact);
        mTrackAnim.setInterpolator(new Interpolator() {
            public float getInterpolation(float t) {
                // Pop with an overshoot
                return 1.2f - ((t * 1.55f - 1.1f) * (t * 1.55f - 1.1f));
            }
        });

        // The popup is as wide as the screen and blockHeight tall; the true flag makes it
        // focusable.
        popUpWindow = new PopupWindow(popContentView,
				mScreenWidth, blockHeight, true);
        popUpWindow.setBackgroundDrawable(mContext.getResources().getDrawable(R.drawable.transparent_background));
        popUpWindow.setAnimationStyle(isOnTop ? R.style.QuickContactAboveAnimation
                : R.style.QuickContactBelowAnimation);
        popUpWindow.showAtLocation(this, gravity, offset_x, offset_y);
    }
 
    private View populateQuickContactView(Context mContext, LptFriend friend) {
        LayoutInflater mInflator = LayoutInflater.from(mContext);

        View contentView = mInflator.inflate(R.layout.item_quickcontact_popup, null);
        
        View mHeader = contentView.findViewById(R.id.header_small);
        mHeader.setVisibility(View.VISIBLE);
        
        ViewGroup mTrack = (ViewGroup) contentView.findViewById(R.id.quickcontact);
      
        // One icon is made per byte action code, each tagged with its LptContactAction for the
        // click handler.
        byte[] actionList = LptContactAction.getActionList(friend);
        
        View childView;
        for (int i = 0; i < actionList.length; i++) {
            childView = mInflator.inflate(R.layout.quickcontact_item, null);
            CheckableImageView view = (CheckableImageView) childView;
            view.setTag(new LptContactAction(mContext, actionList[i]));
            view.setChecked(false);
            view.setImageResource(LptContactAction.getResourceId(actionList[i]));
            view.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					if (mListener != null && v instanceof CheckableImageView) {
						LptContactAction action = (LptContactAction) v.getTag();
						// The action carries the badge's contact id, read when tapped rather than
						// when the view was built.
						action.setCookie(mContactId);//cookie transfer
						mListener.handleMessage(ServiceRegistry.SERVICE_BROADCAST, LptContactAction.MSG_CONTACT_ACTION, action);
					}
					// Dismisses the static popup, which is the one most recently shown by any
					// badge.
					if (popUpWindow != null) {
						popUpWindow.dismiss();
						popUpWindow = null;
					}
				}
			});
            // Icons are inserted from index 1, keeping the track's first child ahead of them;
            // three actions land at 1, 2 and 3.
            mTrack.addView(view, i + 1);
        }
        return contentView;
        
    }
    
    private void showArrow(ViewGroup viewGroup, int whichArrow, int requestedX) {
        final View showArrow = (whichArrow == R.id.arrow_up) ?
                (ImageView) viewGroup.findViewById(R.id.arrow_up) :
                        (ImageView) viewGroup.findViewById(R.id.arrow_down);
        final View hideArrow = (whichArrow == R.id.arrow_up) ?
                (ImageView) viewGroup.findViewById(R.id.arrow_down) :
                        (ImageView) viewGroup.findViewById(R.id.arrow_up);

        final int arrowWidth = viewGroup.findViewById(R.id.arrow_up).getMeasuredWidth();
        showArrow.setVisibility(View.VISIBLE);
        ViewGroup.MarginLayoutParams param = (ViewGroup.MarginLayoutParams)showArrow.getLayoutParams();
        // Centres the arrow on requestedX: a centre of 300 and an arrow width of 40 give a left
        // margin of 280. The width is always read from the up arrow.
        param.leftMargin = requestedX - arrowWidth / 2;
        // INVISIBLE rather than GONE keeps the hidden arrow's space in the layout.
        hideArrow.setVisibility(View.INVISIBLE);
    }

}
