/*
 * Shows one friend's journal, or the lately feed when the intent's journal_type is 1, as a paged
 * list of entries. From it the user can add entries, comment on or delete them, and open maps,
 * places, photos and profiles. loadEntriesFromHead asks JournalCollection for records, and
 * handleMessage later receives those records and the outcome of each add or remove. Facebook
 * entries are merged in through mergeFBRecords, and updateRecordSet then swaps mCurrentRecordSet
 * on the UI thread. JournalEntryAdapter draws the rows through bindJournalEntryView, which also
 * fills the header of a comment panel whose comments come from JournalCommentAdapter. While the
 * panel is open it replaces the main list, and mLastSelectedEntry decides what Send creates; the
 * send controls are disabled on submit and re-enabled by the success and failure message handlers.
 */
package com.syleren.activity.friends;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.handlers.FacebookManager;
import com.facebook.handlers.FacebookPlacesController;
import com.syleren.R;
import com.syleren.data.GPSCoordinate;
import com.syleren.data.friend.LptFriend;
import com.syleren.data.journal.JournalComment;
import com.syleren.data.journal.JournalEntry;
import com.syleren.data.journal.JournalRecordSet;
import com.syleren.extension.LptImageView;
import com.syleren.framework.inf.ILoadingNotifiable;
import com.syleren.framework.inf.ServiceRegistry;
import com.syleren.managers.DataProxy;
import com.syleren.managers.FlurryManager;
import com.syleren.managers.ImageManager;
import com.syleren.managers.JournalCollection;
import com.syleren.service.CoreServices;
import com.syleren.util.LooptArrayList;
import com.syleren.util.LptUtil;

import java.util.Locale;

public class JournalActivity extends LptFriendBaseListActivity
{
    /**
     * Number of entries per page. The load-more footer asks for the current record count plus this
     * amount, so each tap grows the request by 10.
     */
    private static final int JOURNAL_PAGE_SIZE = 10;
    /**
     * Options-menu item ids, matched in onOptionsItemSelected.
     */
    private static final int MENU_ID_COMMENT = 11;
    private static final int MENU_ID_REFRESH = 12;
    /**
     * Context-menu item ids counted up from Menu.FIRST. onContextItemSelected switches on them,
     * and any other id goes to the superclass.
     */
    private static final int CONTEXT_MENU_DELETE_JOURNAL_ID = Menu.FIRST + 0;
    private static final int CONTEXT_MENU_DELETE_COMMENT_ID = Menu.FIRST + 1;
    private static final int CONTEXT_MENU_VIEW_ON_MAP_ID = Menu.FIRST + 2;
    private static final int CONTEXT_MENU_VIEW_PLACE = Menu.FIRST + 3;
    /**
     * Custom IME action id attached to the comment field's action label. The editor listener
     * treats it, like IME_NULL, as a press of Send.
     */
    private static final int IME_SEND_ID = 101;

    /**
     * Read by onCreateOptionsMenu: while true, no menu items are added.
     */
    private boolean isNetworkFailure = false;
    /**
     * True only for the user's own journal, never the lately feed; it allows deleting any entry or
     * comment on the page, not just the user's own.
     */
    private boolean isMyJournal = false;

    /**
     * Row tag for a comment row: it keeps the comment together with the entry that owns it,
     * because removeComment needs both when the delete item is chosen.
     */
    public class JournalCommentTag
    {
        public JournalComment comment;
        public JournalEntry entry;
    }

    /**
     * Feeds the comment list in the comment panel from the comments array of one JournalEntry; the
     * entry itself appears as the list's header view, not through this adapter.
     */
    class JournalCommentAdapter extends BaseAdapter
    {
        protected LayoutInflater mInflater;
        protected Context mContext;
        protected JournalEntry journal;
      
        public JournalCommentAdapter(Context context)
        {
            mInflater = LayoutInflater.from(context);
            mContext = context;
        }
        
        /**
         * Assigns the entry and refreshes on the UI thread, so the list only sees the new data
         * from the thread that draws it.
         */
        public void setJournalData(JournalEntry journalToDisplay)
        {
            final JournalEntry toAssign = journalToDisplay;
            runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    journal = toAssign;
                    notifyDataSetChanged();
                }
            });
        }

        /**
         * A null entry or a null comments array counts as an empty list.
         */
        public int getCount()
        {
            return this.journal != null && this.journal.comments != null ? this.journal.comments.length : 0;
        }

        /**
         * Returns null only when no entry is set; otherwise it indexes straight into the comments
         * array.
         */
        public Object getItem(int position)
        {
            return this.journal == null ? null : this.journal.comments[position];
        }

        public long getItemId(int position)
        {
            return position;
        }

        /**
         * Reuses convertView when given; inflating with the parent and attachToRoot false keeps
         * the row's layout params without adding it to the list twice.
         */
        public View getView(int position, View convertView, ViewGroup parent)
        {
            View viewToPopulate;
            if (null == convertView)
            {
                viewToPopulate = mInflater.inflate(R.layout.item_journal_comment, parent, false);
            }
            else
            {
                viewToPopulate = convertView;
            }

            TextView authorView = (TextView) viewToPopulate.findViewById(R.id.comment_author);
            TextView commentTextView = (TextView) viewToPopulate.findViewById(R.id.comment_text);
            TextView commentTimestampView = (TextView) viewToPopulate.findViewById(R.id.comment_timestamp);

            // Position indexes the comments array directly; the ListView shifts positions past the
            // header view before calling the adapter.
            JournalComment comment = this.journal.comments[position];
            
            // A Facebook author id of 0 means the comment has no Facebook author, so it is
            // excluded before comparing; otherwise such a comment would match a user whose own
            // Facebook id is also 0.
            boolean isMyFacebook = false;
            if(comment.FBAuthorId != 0 && comment.FBAuthorId == me.getFacebookId()){
                isMyFacebook = true;
            }
            
            // Comments by the current user, matched by account id or by Facebook id, read as "you
            // said"; all others show the author's name.
            if (CoreServices.getFriendDataManager().isMySelf(comment.authorId) || isMyFacebook)
            {
                authorView.setText(getString(R.string.journal_said, getString(R.string.journal_you)));
            }
            else
            {
                authorView.setText(getString(R.string.journal_said, comment.getAuthorName()));
            }

            // Relative time is measured against the device clock when the row is bound, so it only
            // changes when the row is rebound.
            commentTimestampView.setText(LptUtil.getTimeAgo(System.currentTimeMillis(), comment.timestamp,
                    JournalActivity.this));
            commentTextView.setText(comment.comment);
            
            // A fresh tag is set on every bind so a recycled row never keeps the previous comment;
            // the context-menu handlers read it to offer and perform deletion.
            JournalCommentTag tag = new JournalCommentTag();
            tag.comment = comment;
            tag.entry = this.journal;
            
            viewToPopulate.setTag(tag);
            
            return viewToPopulate;
        }
    }

    /**
     * Owns the journal data for the shown friend and journal type; created in onCreate and used
     * for every load, add and remove.
     */
    private JournalCollection mJournalManager;

    /**
     * Feeds the main list from mCurrentRecordSet and holds no data of its own, so the list
     * reflects a replaced set only after updateRecordSet calls notifyDataSetChanged.
     */
    class JournalEntryAdapter extends BaseAdapter
    {
        protected LayoutInflater mInflater;
        protected Context mContext;

        public JournalEntryAdapter(Context context)
        {
            mInflater = LayoutInflater.from(context);
            mContext = context;
        }
        
        @Override
        public int getCount()
        {
            // Reports 0 until the first record set has been applied.
            return mCurrentRecordSet != null ? mCurrentRecordSet.size() : 0;
        }

        @Override
        public Object getItem(int position)
        {
            return mCurrentRecordSet.records.elementAt(position);
        }

        @Override
        public long getItemId(int position)
        {
            return position;
        }

        @Override
        public boolean hasStableIds()
        {
            // Ids are plain positions, which shift when entries are merged, added or removed, so
            // they are declared unstable.
            return false;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            View viewToPopulate;
            if (null == convertView)
            {
                // Inflated without a parent, like the comment-panel header, so the row root's
                // layout params from the XML are not applied.
                viewToPopulate = mInflater.inflate(R.layout.item_journal_entry, null);
            }
            else
            {
                viewToPopulate = convertView;
            }

            JournalEntry entry = (JournalEntry) mCurrentRecordSet.records.elementAt(position);
            // false marks a list row: the comments button and photo tap are wired, and the view is
            // tagged with its entry.
            bindJournalEntryView(viewToPopulate, entry, false);
            return viewToPopulate;

        }
    }

    private JournalEntryAdapter mJournalAdapter;
    private JournalCommentAdapter mJournalCommentAdapter;
    /**
     * The friend whose journal is shown; it is me when the intent carries no friend_id.
     */
    private LptFriend mFriendToDisplay;
    /**
     * The signed-in user, read once in onCreate; when null, onCreate sets up nothing beyond
     * Facebook.
     */
    private LptFriend me;
    /**
     * Text inside the load-more footer; updateRecordSet shows or hides it together with the
     * footer.
     */
    private TextView mLoadMoreText;
    private ListView mainList;
    private Button mSendButton;

    // 0 = journal, 1 = lately
    private int mJournalType;

    /**
     * Records currently on screen. Only updateRecordSet replaces it, on the UI thread; both
     * adapters, the map controller and mergeFBRecords read it.
     */
    private JournalRecordSet mCurrentRecordSet;
    /**
     * Proxy from the first load; its data is applied at once only when its status reports cached
     * or ready data.
     */
    private DataProxy mJournalDataProxy;
    private FacebookManager mFacebookManager;
    private FacebookPlacesController mFacebookController;
    /**
     * Set when a Facebook comment is published so that publish-success and Facebook-error messages
     * are acted on only for comments sent from here; each of those handlers clears it.
     */
    private boolean mIsAddingFBComment;

    /**
     * Builds the list, footer and comment panel, then starts loading the first page. The loading
     * indicator goes on first and is turned off by handleMessage when the journal service replies.
     */
    @Override
    public void onCreate(Bundle icicle)
    {
        super.onCreate(icicle);
        setDefaultKeyMode(DEFAULT_KEYS_SHORTCUT);
        setContentView(R.layout.activity_journal_main);
        this.setLoadingVisibility(true);
        me = CoreServices.getFriendDataManager().getMe();
        // Paired with removeInvitationListener in onDestroy.
        CoreServices.getFriendDataManager().addInvitationListener(this);
        populateInvitationView(mainList);
        hideInvitationView();

        mFacebookManager = CoreServices.getCoreService().getFacebookManager();
        mFacebookController = new FacebookPlacesController(this, mFacebookManager, this);
        
        // With no signed-in user the method ends here, leaving the list adapter, journal manager
        // and comment panel unset.
        if (me != null)
        {            
            // Determine the type of RecordSet to load 
            // and the associated friend
            Intent intent = getIntent();
            if (intent != null)
            {
                // friend_id names another friend; without it the user's own journal is shown.
                byte[] friendId = intent.getByteArrayExtra("friend_id");

                if (friendId != null)
                {
                    mFriendToDisplay = CoreServices.getFriendDataManager().findMatchingLooptFriend(friendId);
                }
                else
                {
                    mFriendToDisplay = me;
                }

                // Defaults to 0, the journal; 1 selects the lately feed, which never counts as my
                // journal, even when the id matches the user's own.
                mJournalType = intent.getIntExtra("journal_type", 0);
                if(mJournalType != 1 && mFriendToDisplay.getFriendId().equals(me.getFriendId())){
                	isMyJournal = true;
                }
                // Must exist before loadEntriesFromHead below, which reads it.
                mJournalManager = new JournalCollection(mFriendToDisplay.getFriendId().getBytes(), mJournalType);

                mainList = getListView();
                // Builds the hidden comment panel and wires Send and Cancel before any row can
                // open it; runs after mainList is set because the Cancel handler uses it.
                constructAddCommentView();
                registerForContextMenu(mainList);

                mLoadMoreView = LayoutInflater.from(this).inflate(R.layout.item_list_textview_centered, null);
                mLoadMoreText = (TextView) mLoadMoreView.findViewById(R.id.list_text);
                mLoadMoreText.setText(R.string.fetch_more_journal_text);
                mLoadMoreView.setVisibility(View.GONE);
                mainList.setFooterDividersEnabled(false);
                // The footer is added before setAdapter, which older platform versions require. It
                // starts hidden, and updateRecordSet shows it only when more entries remain.
                mainList.addFooterView(mLoadMoreView, null, true);

                mJournalAdapter = new JournalEntryAdapter(this);
                mainList.setAdapter(mJournalAdapter);
                // Requests the newest page. A result that is already available is applied at once;
                // otherwise it arrives through handleMessage as MSG_JOURNAL_ENTRIES_LOADED.
                mJournalDataProxy = loadEntriesFromHead(mFriendToDisplay, JOURNAL_PAGE_SIZE);
                if (mJournalDataProxy.getStatus() == DataProxy.STATUS_CACHE_DATA_READY || mJournalDataProxy.getStatus() == DataProxy.STATUS_READY)
                {
                    // This first page is applied without mergeFBRecords; Facebook entries are
                    // merged when later load or check-in messages arrive.
                    updateRecordSet((JournalRecordSet) mJournalDataProxy.data);
                }
                mainList.requestFocus();
                mainList.setSelection(0);
            }
        }
    }
   
    /**
     * Registers the Facebook listener while the screen is visible and starts a non-forced sync. If
     * onFBSyncUp reports that a sync started, the loading indicator is shown until a later message
     * hides it.
     */
    protected void onStart() {
    	super.onStart();
    	
    	// listen to Facebook intent
        mFacebookManager.addFBListener(mFacebookController);
    	        
        // make the sync up verification
        if (mFacebookController.onFBSyncUp(false))
        	setLoadingVisibility(true);
        
    }

    /**
     * Pairs with onStart so the controller receives no Facebook callbacks while the screen is
     * hidden.
     */
    protected void onStop() {
    	super.onStop();
    	mFacebookManager.removeFBListener(mFacebookController);
    }
    
    /**
     * Comment panel container, shown in place of the main list.
     */
    private View mMyCommentView;
    /**
     * Entry view used as the comment list's header row, rebound with bindJournalEntryView each
     * time an entry is opened.
     */
    private View mJournalEntryHeader;
    private EditText mCommentEdit;
    private View mLoadMoreView;

    /**
     * Wires the comment panel: the header and adapter for the comment list, the Send and Cancel
     * buttons, and the keyboard action on the edit field.
     */
    private void constructAddCommentView()
    {
        mMyCommentView = findViewById(R.id.my_comment_layout);
        mMyCommentView.setVisibility(View.GONE);

        mJournalCommentAdapter = new JournalCommentAdapter(this);

        ListView journalCommentsList = (ListView) mMyCommentView.findViewById(R.id.comments_list);

        mJournalEntryHeader = LayoutInflater.from(this).inflate(R.layout.item_journal_entry, null);
        // The header is added before setAdapter, as older platform versions require.
        journalCommentsList.addHeaderView(mJournalEntryHeader);

        journalCommentsList.setAdapter(mJournalCommentAdapter);
        // Normal transcript mode scrolls to the bottom when new comments arrive while the list is
        // already showing its end.
        journalCommentsList.setTranscriptMode(ListView.TRANSCRIPT_MODE_NORMAL);
        // This activity builds the comment list's context menu, where comment rows carry a
        // JournalCommentTag.
        journalCommentsList.setOnCreateContextMenuListener(this);

        mSendButton = (Button) mMyCommentView.findViewById(R.id.button_send);
        mSendButton.setOnClickListener(mSendCommentListener);
                
        Button cancelButton = (Button) mMyCommentView.findViewById(R.id.button_cancel);
        cancelButton.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                hideAddCommentUI();
                hideKeyboard();
                // Redraws the main list a second after it becomes visible again.
                mainList.postInvalidateDelayed(1000);
            }
        });

        mCommentEdit = (EditText) mMyCommentView.findViewById(R.id.comment_edit);
        // Labels the keyboard's action key with the Send text and gives it the IME_SEND_ID action
        // id.
        mCommentEdit.setImeActionLabel(this.getString(R.string.journal_send_button), IME_SEND_ID);
        mCommentEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			public boolean onEditorAction(TextView v, int actionId,
					KeyEvent event) {
				boolean handled = false;
				// IME_NULL is reported for a hardware Enter key, so both paths send; any other
				// action is left to default handling.
				if (actionId == IME_SEND_ID
						|| actionId == EditorInfo.IME_NULL) {
					mSendCommentListener.onClick(v);
					handled = true;
				}
				return handled;
			}
        });
    }

    /**
     * Shared by the Send button and the keyboard action. Blank text shakes the field. Otherwise
     * mLastSelectedEntry picks the target: null creates a new entry on the shown friend's journal,
     * an entry with FBjournalId 0 gets a normal comment, and any other entry gets a Facebook
     * comment.
     */
    protected View.OnClickListener mSendCommentListener = new View.OnClickListener()
    {
        public void onClick(View v)
        {
        	// Traces the send, tagged with whether the shown friend is a Facebook friend.
        	FlurryManager.traceEvent("Journal_Entry_Comment_Send_Button",
    				FlurryManager.getMapTuple("Friend_Type",
    				mFriendToDisplay.isFacebookFriend() ? "Facebook" : "Loopt"));
        	
            final EditText mCommentEdit = (EditText)mMyCommentView.findViewById(R.id.comment_edit);
            String comment = mCommentEdit.getText().toString();
			// Trimming makes text of only spaces count as empty, so "   " shakes the field and
			// sends nothing.
			if (null == comment || comment.trim().length() == 0) {
				Animation shake = AnimationUtils.loadAnimation(JournalActivity.this, R.anim.shake);
	            mCommentEdit.startAnimation(shake);
			} else {
	            // add comment
	            if (mLastSelectedEntry == null)
	            {
	                // No selected entry means a new journal entry
	                mJournalManager.addEntry(JournalActivity.this, mFriendToDisplay.getFriendId().getBytes(), mCommentEdit
	                        .getText().toString(), mCurrentRecordSet);
	            }
	            else if (mLastSelectedEntry.FBjournalId == 0)
	            {
	                // Add a comment to existing entry.
	                mJournalManager.addComment(JournalActivity.this, mLastSelectedEntry, mCommentEdit.getText().toString());
	            }
	            else {
	            	
	            	// Add a comment to a Facebook entry.
	            	doFBComment(comment);
	            }

	            // After a send the spinner shows and input is locked; handleMessage unlocks both
	            // on the matching success or failure message.
	            setLoadingVisibility(true);
	            mSendButton.setEnabled(false);
	            mCommentEdit.setEnabled(false);
			}
        }
    };

    /**
     * Publishes the comment to the Facebook graph path "<FBjournalId>/comments" of the selected
     * entry, only while the session is valid. The flag is set after the publish call so the later
     * result message is recognised.
     */
    protected void doFBComment(String comment) {
		if (mFacebookManager.isFacebookSessionValid(this)) 
		{
			String graphPath = String.format("%s/comments", mLastSelectedEntry.FBjournalId);				
			mFacebookManager.publishStream(this, graphPath, comment, null);
			mIsAddingFBComment = true;
		}
	}

	/**
	 * Offers actions based on the long-pressed row's tag: a JournalEntry from the main list or a
	 * JournalCommentTag from the comment list. Facebook entries (FBjournalId not 0) get no items.
	 * Delete is offered on the user's own journal or for the user's own posts.
	 */
	@Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
    {
        // Both lists report AdapterContextMenuInfo, whose targetView carries the tag set while
        // binding.
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        if(info.targetView.getTag() instanceof JournalEntry){
        	JournalEntry entry = (JournalEntry) info.targetView.getTag();
        	 
        	if(entry != null && entry.FBjournalId == 0)
        	{
        		menu.setHeaderTitle(R.string.contxt_menu_title);
        		// Add delete
        		if (isMyJournal || CoreServices.getFriendDataManager().isMySelf(entry.authorWebId))
                {
                    menu.add(0, CONTEXT_MENU_DELETE_JOURNAL_ID, 0, R.string.context_menu_journal_action_delete);
                }

                // Add view on map
                if (entry.coordinates.latitude != 0 && entry.coordinates.longitude != 0)
                {
                    // A latitude or longitude of exactly 0 leaves out the map item.
                    menu.add(0, CONTEXT_MENU_VIEW_ON_MAP_ID, 1, R.string.context_menu_journal_action_viewonmap);
                }

                // If we have a POI ID add an option to view the place
                if (entry.poiId != null && !LptUtil.isBlankGUID(entry.poiId))
                {
                    // Offered only for a non-blank place id.
                    menu.add(0, CONTEXT_MENU_VIEW_PLACE, 1, getString(R.string.context_menu_view_place));
                }
        	}
            
        }else if(info.targetView.getTag() instanceof JournalCommentTag){
        	 JournalCommentTag tag = (JournalCommentTag) info.targetView.getTag();
        	 if(tag != null)
        	 {
        	     menu.setHeaderTitle(R.string.contxt_menu_title);
        	     if (isMyJournal || CoreServices.getFriendDataManager().isMySelf(tag.comment.authorId))
        	     {
        	         // Quotes the start of the comment in the delete label. Text longer than 6
        	         // characters keeps its first 5 plus "...", so "Hello world" becomes
        	         // "(Hello...)", while the 6-character "Hello!" is shown whole as "(Hello!)".
        	         String commentIndicator;
        	         if (tag.comment.comment.length() > 6) {
        	        	 commentIndicator = "(" + tag.comment.comment.substring(0, 5) + "...)";
        	         }
        	         else {
        	        	 commentIndicator = "(" + tag.comment.comment + ")";
		             }
        	         menu.add(0, CONTEXT_MENU_DELETE_COMMENT_ID, 0, getString(R.string.context_menu_comment_action_delete, commentIndicator));
        	     }
        	 }
        }
 
        // The superclass still adds its own items after these.
        super.onCreateContextMenu(menu, v, menuInfo);
    }

    /**
     * Performs the chosen context action. The target row's tag type is checked again because entry
     * rows and comment rows share this handler. Each known id reports handled even when that check
     * fails; other ids go to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        boolean handled = false;
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        switch (item.getItemId())
        {
            case CONTEXT_MENU_DELETE_JOURNAL_ID:
            {
            	if(info.targetView.getTag() instanceof JournalEntry){
            		JournalEntry entry = (JournalEntry) info.targetView.getTag();
            		// Removal is asynchronous; the list refreshes when
            		// MSG_JOURNAL_ENTRY_REMOVED_SUCCESS arrives.
            		mJournalManager.removeRecord(JournalActivity.this, entry, mCurrentRecordSet);
            	}
               
                handled = true;
                break;
            }
            
            case CONTEXT_MENU_DELETE_COMMENT_ID:
            {
            	if(info.targetView.getTag() instanceof JournalCommentTag){
	                JournalCommentTag tag = (JournalCommentTag) info.targetView.getTag();
	                // The tag's entry tells the manager which journal entry owns the comment.
	                mJournalManager.removeComment(JournalActivity.this, tag.comment, tag.entry);
            	}
            
                handled = true;
            }
            break;
            
            case CONTEXT_MENU_VIEW_ON_MAP_ID:
            {
            	if(info.targetView.getTag() instanceof JournalEntry){
            		JournalEntry entry = (JournalEntry) info.targetView.getTag();
            		// The controller builds map overlay items from the current set and returns the
            		// index of this entry's item, which the map screen receives as overlayitem_id;
            		// the last argument marks the lately feed.
            		int index = CoreServices.getLptMapDataController().generateJournalMapOverLayItems(mCurrentRecordSet,
                            entry, mJournalType == 1);
                    Intent intent = new Intent("android.intent.action.loopt.generic.map");
                    intent.putExtra("overlayitem_id", index);
                    startActivity(intent);
            	}
                     
                handled = true;
                break;
            }

            case CONTEXT_MENU_VIEW_PLACE:
            {
            	if(info.targetView.getTag() instanceof JournalEntry){
            		JournalEntry entry = (JournalEntry) info.targetView.getTag();
	                Intent intent = new Intent("android.intent.action.loopt.place_detail");
	                // The place id is passed as the entry's raw byte array.
	                intent.putExtra("place_id", entry.poiId);
	                startActivity(intent);
            	}
               
                handled = true;
                break;
            }

            default:
            {
                handled = super.onContextItemSelected(item);
                break;
            }
        }

        return handled;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
    }

    /**
     * Unregisters from the journal manager and from invitation updates. The null check covers an
     * onCreate that ended before the manager was created.
     */
    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        if (mJournalManager != null)
        {
            mJournalManager.removeModifiedCallback(this);
        }
        CoreServices.getFriendDataManager().removeInvitationListener(this);
    }

    /**
     * Back closes an open comment panel. Otherwise it falls through the MENU case, where the key
     * check fails, into default. A repeating Menu key press is consumed so repeats are ignored.
     * Only these two cases return true, and super.onKeyDown is not called for any key.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        boolean handled = false;
        switch (keyCode)
        {
            case KeyEvent.KEYCODE_BACK:
            {
            	if(addCommentViewVisible){
            		hideAddCommentUI();
                    mainList.postInvalidateDelayed(1000);
                    handled = true;
                    break;
            	}
            	
            }
            case KeyEvent.KEYCODE_MENU:
            {
                if (keyCode == KeyEvent.KEYCODE_MENU && event.getRepeatCount() > 0)
                {
                    handled = true;
                    break;
                }
            }
            default:
            {
                break;
            }
        }

        return handled;
    }

    /**
     * The Comment item appears only for the journal (type 0), not the lately feed; Refresh is
     * always added.
     */
    private void populateMenu(Menu menu)
    {
        menu.setQwertyMode(true);
        if(mJournalType == 0){
        	menu.add(0, MENU_ID_COMMENT, Menu.NONE, "Comment").setIcon(R.drawable.ic_menu_comment);
        }
        menu.add(0, MENU_ID_REFRESH, Menu.NONE, R.string.menu_journal_refresh).setIcon(R.drawable.ic_all_menu_refresh);
    }

    /**
     * Returns true even when no items were added, so the menu is still created.
     */
    public boolean onCreateOptionsMenu(Menu menu)
    {
        if (!isNetworkFailure)
        {
            populateMenu(menu);
        }

        return true;
    }
    
    /**
     * Disables Comment while the comment panel is open.
     */
    public boolean onPrepareOptionsMenu(Menu menu){
    	MenuItem item =menu.findItem(MENU_ID_COMMENT);
    	if(item != null){
    		if(addCommentViewVisible){
    			item.setEnabled(false);
    		}else{
    			item.setEnabled(true);
    		}
    	}
    	return super.onPrepareOptionsMenu(menu);
    	
    }

    /**
     * Starts a forced Facebook sync and reloads the first page; both results arrive through
     * handleMessage.
     */
    public void refreshJournal()
    {
    	setLoadingVisibility(true);
    	//refresh FB
    	reloadFacebookCheckin();
    	//refresh journal
        loadEntriesFromHead(mFriendToDisplay, JOURNAL_PAGE_SIZE);
    }
    
    /**
     * Does nothing while offline. When a forced sync starts, the Facebook listener is registered
     * and the spinner shown.
     */
    private void reloadFacebookCheckin() {
    	// If network is not available, there is nothing to reload.
        if (!CoreServices.getUserState().isNetworkAvailable())
            return;
    	// Force a Facebook sync and listen for its result.
        if (mFacebookController.onFBSyncUp(true)) {
        	mFacebookManager.addFBListener(mFacebookController);
        	setLoadingVisibility(true);
        }
	}

	public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = false;
        switch (item.getItemId())
        {
            // Comment menu item. Show the add-comment view.
            case MENU_ID_COMMENT:
            {
                // null opens the panel in new-entry mode.
                showAddCommentUI(null);
                // Just in case list must be refreshed once again
                mainList.postInvalidateDelayed(1000);
                handled = true;
                break;
            }
            case MENU_ID_REFRESH:
            {
                refreshJournal();
                // Just in case list must be refreshed once again
                mainList.postInvalidateDelayed(1000);
                handled = true;
                break;
            }

            default:
            {
                handled = super.onOptionsItemSelected(item);
                break;
            }
        }

        return handled;

    }

    /**
     * Handles taps on the location link according to the tag set in bindJournalEntryView: a byte[]
     * place id opens the place screen, and a JournalEntry opens the map at that entry.
     */
    View.OnClickListener mLinkClickListener = new View.OnClickListener()
    {
        public void onClick(View v)
        {
            Object tag = v.getTag();
            if(tag != null)
            {
                if (tag instanceof byte[])
                {
                    Intent i = new Intent("android.intent.action.loopt.place_detail");
                    i.putExtra("place_id", (byte[])tag);
                    startActivity(i);
                }
                else if (tag instanceof JournalEntry)
                {
                    int index = CoreServices.getLptMapDataController().generateJournalMapOverLayItems(mCurrentRecordSet,
                            (JournalEntry) tag, mJournalType == 1);
                    Intent i = new Intent("android.intent.action.loopt.generic.map");
                    i.putExtra("overlayitem_id", index);
                    startActivity(i);
                }
            }
        }
    };
    
    /**
     * Opens an author's profile from an avatar in the lately feed. Facebook entries find the
     * author by Facebook id, with the user's own Facebook id mapping to me; other entries find the
     * author by web id. Nothing opens when no friend is found.
     */
    View.OnClickListener mFriendClickListener = new View.OnClickListener()
    {
        public void onClick(View v)
        {
            Object tag = v.getTag();
            if(tag instanceof JournalEntry)
            {
            	LptFriend fDestFriend = null;
            	JournalEntry journal = (JournalEntry) tag;
          
                if(journal.FBjournalId == 0){
                	fDestFriend = CoreServices.getFriendDataManager().findMatchingLooptFriend(journal.authorWebId);
                }else{
                	//check if self, me's FBFriendID is himself as well
                	if(journal.FBFriendID == me.getFacebookId()){
                		fDestFriend = me;
                	}else{
                		fDestFriend = CoreServices.getFriendDataManager().findMatchingFacebookFriend(journal.FBFriendID);
                	}
                }
               
                if(fDestFriend != null)
            	{
            		Intent intent = new Intent("android.intent.action.loopt.friend.profile_tab");
            		// CLEAR_TOP brings an existing instance of the profile activity forward,
            		// closing those above it, instead of stacking a new one.
            		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            		
            		if (fDestFriend.isFacebookFriend()) {
                        FlurryManager.traceEvent("Friends_List_Facebook_Friend");
                        intent.putExtra("is_facebook_friend", true);
                        intent.putExtra("facebook_id", fDestFriend.getFacebookId());
            		 }
                     else
                     {
                    	 // The user's own profile uses the me-tab action instead of passing a
                    	 // friend id.
                    	 if (CoreServices.getFriendDataManager().isMyself(fDestFriend))
                    	 {
                    		 intent.setAction("android.intent.action.loopt.friend.me_tab");
                    	 }
                    	 else
                    	 {
                    		 intent.putExtra("is_facebook_friend", false);
                    		 intent.putExtra("friend_id", fDestFriend.getFriendId().getBytes());
                    	 }
                     }
            		
            		startActivity(intent);
            	}
            }
	    }
	};

    /**
     * Fills an entry view, both for main-list rows (isCommentView false) and for the comment-panel
     * header (true). It resolves the author, then sets the avatar, headline and body text,
     * location, timestamp and thumbnail. Only list rows get the comments-button and photo handlers
     * and an entry tag. Default images go in first so a recycled row never shows the previous
     * entry's pictures while new ones load.
     */
    public void bindJournalEntryView(View viewToPopulate, final JournalEntry toDisplay, boolean isCommentView)
    {
        TextView authorView = (TextView) viewToPopulate.findViewById(R.id.comment_author);

        TextView statusMessageView = (TextView) viewToPopulate.findViewById(R.id.status_message);
        TextView locationLinkView = (TextView) viewToPopulate.findViewById(R.id.location_link);
        TextView locationTextView = (TextView) viewToPopulate.findViewById(R.id.location_message);
        TextView commentsText = (TextView) viewToPopulate.findViewById(R.id.number_comments);
        TextView timeStampView = (TextView) viewToPopulate.findViewById(R.id.status_message_time);
        LptImageView journalPhotoView = (LptImageView) viewToPopulate.findViewById(R.id.journal_photo);

        final LptImageView authorPhotoView = (LptImageView) viewToPopulate.findViewById(R.id.author_photo);
        authorPhotoView.setImageBitmap(ImageManager.DEFAULT_PROFILE_ICON);
        journalPhotoView.setImageBitmap(ImageManager.DEFAULT_PLACE_ICON);
        
        LptFriend friend = null;
        boolean isFacebook = false;
        boolean isMe = false;
        
        // A non-zero FBjournalId marks a Facebook entry; its author is matched by Facebook id, and
        // the Facebook badge is shown.
        if(toDisplay.FBjournalId != 0)
        {
        	//Facebook
        	//check if self, me's FBFriendID is himself as well
        	if(toDisplay.FBFriendID == me.getFacebookId()){
        		friend = me;
        		isMe = true;
        	}else{
        		friend = CoreServices.getFriendDataManager().findMatchingFacebookFriend(toDisplay.FBFriendID);
        	}
        	
            isFacebook = true;
        }
        else
        {
        	// Loopt
        	friend = CoreServices.getFriendDataManager().findMatchingFriend(toDisplay.authorWebId);
        	// For other entries, isMe comes from comparing the resolved friend with me.
        	isMe = me.equals(friend);
        }
   
        // Facebook friends other than the user load their avatar from a picture URL. The user and
        // other friends load it from a picture id at mini-thumbnail size. Without either, the
        // default icon set above stays.
        if(!isMe && isFacebook && friend != null)
        {
        	authorPhotoView.loadGenericImage(friend.getPictureUrl());
        	authorPhotoView.setVisibility(View.VISIBLE);
        	
        	// If we are in the "Lately" tab, then make the author icon clickable
            if (mJournalType == 1)
            {
                authorPhotoView.setTag(toDisplay);
                authorPhotoView.setOnClickListener(mFriendClickListener);
            }
        	
        }
        else if(friend != null && friend.getPictureId() != null)
        { 	
        	authorPhotoView.loadImage(friend.getPictureId().getBytes(), (byte) 0,
                    ImageManager.MINI_THUMBNAIL_SIZE, ImageManager.MINI_THUMBNAIL_SIZE);
        	authorPhotoView.setVisibility(View.VISIBLE);
        	
        	// If we are in the "Lately" tab, then make the author icon clickable
            if (mJournalType == 1)
            {
                authorPhotoView.setTag(toDisplay);
                authorPhotoView.setOnClickListener(mFriendClickListener);
            }
        }
        else if (mJournalType == 1)
        {
        	// If we are in the "Lately" tab and we don't have a friend
        	// object, then assign a null friend view to the author icon
            authorPhotoView.setTag(null);
            // Clears tag and listener so a recycled lately row cannot open the previous author's
            // profile.
            authorPhotoView.setOnClickListener(null);
        }
        
        //Display Facebook Friend
    	viewToPopulate.findViewById(R.id.friend_type_image).setVisibility(
        		isFacebook ? View.VISIBLE : View.GONE);
    	            
        // Headline rules: with text, the author "said" it. Without text, a non-blank picture id
        // makes it a shared photo, otherwise a check-in. The user's own entries read as "you".
        if (isMe)
        {
            if (toDisplay.text.length() > 0)
            {
                authorView.setText(getString(R.string.journal_said,getString(R.string.journal_you)));
                statusMessageView.setText(toDisplay.text);
            }
            else
            {
            	if(!LptUtil.isBlankGUID(toDisplay.pictureId)){
            		authorView.setText(R.string.journal_you);
            		statusMessageView.setText(getString(R.string.journal_shared_photo,""));
            	}else{

                    authorView.setText(R.string.journal_you);
                    statusMessageView.setText(getString(R.string.journal_checked_in, "", ""));
            	}
            }
        }
        else 
        {
            if (toDisplay.text.length() > 0)
            {
            	// Shout out addressed to a friend
            	if(toDisplay.entryType == 3){
                // entryType 3 is a shout-out addressed to friendId; the "said to" form is used
                // only when that friend is found.
                LptFriend friendToFind = CoreServices.getFriendDataManager().findMatchingFriend(toDisplay.friendId);
                if(friendToFind != null){
                	authorView.setText(getString(R.string.journal_said_to,toDisplay.getAuthorName(),friendToFind.getDisplayName()));
                }else{
                    authorView.setText(getString(R.string.journal_said,toDisplay.getAuthorName()));
                    }
            }else{
                authorView.setText(getString(R.string.journal_said,toDisplay.getAuthorName()));
            }
                if(isFacebook && toDisplay.taggedFBFriends != null){
                	// Facebook posts append the tagged-friend list to the text.
                	statusMessageView.setText(toDisplay.text + CoreServices.getFriendDataManager().getTaggedFBFriendList(toDisplay.taggedFBFriends));
                }else{
                	statusMessageView.setText(toDisplay.text);
                }
                
            } else {
            	if(!LptUtil.isBlankGUID(toDisplay.pictureId)){
            		authorView.setText(toDisplay.getAuthorName());
            		statusMessageView.setText(getString(R.string.journal_shared_photo,""));
            	}else{
            		authorView.setText(toDisplay.getAuthorName());
            		if(isFacebook && toDisplay.taggedFBFriends != null){
            			statusMessageView.setText(getString(R.string.journal_checked_in, "", CoreServices.getFriendDataManager().getTaggedFBFriendList(toDisplay.taggedFBFriends)));
            		}else{
            			statusMessageView.setText(getString(R.string.journal_checked_in, "", ""));
            		}
            	}
           
            }
        }
     
        // An empty description hides both location views. Otherwise "@" plus the description is
        // shown, as an underlined link only when the coordinates are valid.
        if (toDisplay.locationDescription.length() > 0)
        {
            // Valid coordinates make the location a clickable link
            if (toDisplay.coordinates.isValid())
            {
                locationLinkView.setVisibility(View.VISIBLE);
                locationTextView.setVisibility(View.GONE);
                SpannableString locationString = new SpannableString("@" + toDisplay.locationDescription);
                locationString.setSpan(new UnderlineSpan(), 0, locationString.length(), 0);
                locationLinkView.setText(locationString);

                // A non-blank place id makes the link open the place; otherwise the entry itself
                // becomes the tag and the link opens the map.
                if (toDisplay.poiId != null && !LptUtil.isBlankGUID(toDisplay.poiId))
                {
                    locationLinkView.setTag(toDisplay.poiId);
                    locationLinkView.setOnClickListener(mLinkClickListener);
                }
                else
                {
                    // If we have a valid lat/lng but no poi_id then create a
                    // link
                    // intent that will let the user go to generic mapping on
                    // the checkin
                    locationLinkView.setTag(toDisplay);
                    locationLinkView.setOnClickListener(mLinkClickListener);
                }
            }
            else
            {
                // Display textview
                locationTextView.setVisibility(View.VISIBLE);
                locationLinkView.setVisibility(View.GONE);
                locationTextView.setText("@" + toDisplay.locationDescription);
            }
        }
        else
        {
            locationLinkView.setVisibility(View.GONE);
            locationTextView.setVisibility(View.GONE);
        }

        // Show number of comments if not in the comment view
        if (!isCommentView)
        {
            commentsText.setVisibility(View.VISIBLE);
        }
        else
        {
            commentsText.setVisibility(View.GONE);
        }

        // An entry whose author was not found never shows the comments button, overriding the
        // visibility set just above.
        if (friend == null)
        {
            commentsText.setVisibility(View.GONE);
        }
        else
        {
            // With zero comments only the add icon shows; otherwise the count appears on the
            // comments icon, so 3 comments show "3".
            if (toDisplay.comments.length == 0)
            {
                // No comments, so only show the plus icon
                commentsText.setText("");
                commentsText.setBackgroundResource(R.drawable.a_journal_newcomments);
            }
            else
            {
                // Has comments, show the comments count and change icon
                // appearance
                commentsText.setText(String.valueOf(toDisplay.comments.length));
                commentsText.setBackgroundResource(R.drawable.a_journal_comments);
            }

            commentsText.setVisibility(View.VISIBLE);
        }

        // Only list rows get a handler that opens the comment panel for this entry.
        if (!isCommentView)
        {
            final JournalEntry currentJournalEntry = toDisplay;
            commentsText.setOnClickListener(new View.OnClickListener()
            {
                public void onClick(View v)
                {
                	FlurryManager.traceEvent("Journal_Entry_Comment_Button");
                    showAddCommentUI(currentJournalEntry);
                }
            });
        }

        // A timestamp of zero or less shows no time.
        long locationTimestamp = toDisplay.timestamp;
        if (locationTimestamp <= 0)
        {
            timeStampView.setText("");
        }
        else
        {
            // Upload the timestamp to the GUI
            long currentTime = LptUtil.getCurrentTimeWithLocalOffset();

            // More than a day in the future
            if (locationTimestamp > currentTime + 86400000L)
            {
                // A time more than one day (86,400,000 ms) after the local-offset current time
                // shows the "now" text instead of a date.
                timeStampView.setText(getString(R.string.time_now));
            }
            else
            {
                timeStampView.setText(LptUtil.getFormatDateTime(locationTimestamp, false));
            }
        }

        byte[] pictureID = toDisplay.pictureId;
        // Initialize to the default state
        journalPhotoView.setTag(false);
        journalPhotoView.setOnClickListener(null);
        // The Boolean tag records whether a real photo is shown. The tap handler opens the full
        // image only when it is true, so a map thumbnail is never opened as a photo.
        if (pictureID != null && !LptUtil.isBlankGUID(pictureID))
        {
            // If the check-in has a photo, 
            // load the image and display the control
            // set the tag for a full screen view in response to a click event
            journalPhotoView.loadImage(pictureID, (byte) 0);
            journalPhotoView.setVisibility(View.VISIBLE);
            journalPhotoView.setTag(true);
        }
        else
        {
            // No picture so display the location map 
            GPSCoordinate cord = toDisplay.coordinates;
            // Without a photo, valid coordinates load a 90 by 90 static map thumbnail; Locale.US
            // keeps a period as the decimal separator in the latitude and longitude.
            if (cord != null && cord.isValid())
            {
                // Create the placeThumbnail for the location
                String placeThumbnail = String.format(Locale.US, "http://maps.example/m/map.ashx?lat=%f&lon=%f&w=90&h=90&r=12&t=1&m=0", cord.getDoubleLatitude(), cord.getDoubleLongitude());
                // Load the thumbnail as is without any resizing
                journalPhotoView.loadGenericImage(placeThumbnail);
                journalPhotoView.setVisibility(View.VISIBLE);
            }
            else
            {
                // With neither a photo nor a valid location, the image is hidden.
                journalPhotoView.setVisibility(View.GONE);
            }
        }

        if (!isCommentView)
        {
            // The listener captures toDisplay, so it opens the picture of the entry bound here.
            journalPhotoView.setOnClickListener(new View.OnClickListener()
            {
                public void onClick(View v)
                {
                    if (v.getTag() instanceof Boolean && (Boolean) v.getTag())
                    {
                        Intent i = new Intent("android.intent.action.loopt.image.display");
                        i.putExtra("image_id", toDisplay.pictureId);
                        i.putExtra("image_type", (byte) 0);
                        startActivity(i);
                    }
                }
            });
        }

        if (!isCommentView)
        {
            // Set tag to entry for future use.
            viewToPopulate.setTag(toDisplay);
        }
    }

    /**
     * Shows or hides the parent's spinner, when the parent implements ILoadingNotifiable, as well
     * as this screen's own loading layout.
     */
    private void setLoadingVisibility(boolean visible)
    {
        if (getParent() instanceof ILoadingNotifiable)
        {
            ((ILoadingNotifiable) getParent()).showSpinner(visible);
        }

        this.findViewById(R.id.loading_layout).setVisibility(visible ? View.VISIBLE : View.GONE);
    }
    
    /**
     * True while the comment panel replaces the main list; read by onKeyDown and
     * onPrepareOptionsMenu.
     */
    private boolean addCommentViewVisible = false;

    /**
     * Target of the next Send: null means a new entry, otherwise the entry being commented on.
     */
    private JournalEntry mLastSelectedEntry;

    /**
     * Opens the comment panel and hides the main list. Without an entry it asks for a new journal
     * entry and hides the comment list. With an entry it shows that entry as the header above its
     * comments. The parent tab is told so it can adjust its own views.
     */
    public void showAddCommentUI(JournalEntry selectedJournalEntry)
    {    	
        // prepare view by setting up entry and comments
        if (selectedJournalEntry == null)
        {
            this.mLastSelectedEntry = null;
            prepareAddCommentViewForShoutOut();
        }
        else
        {
            this.mLastSelectedEntry = selectedJournalEntry;

            prepareAddCommentViewForJournal(this.mLastSelectedEntry);
        }
        getListView().setVisibility(View.GONE);

        mMyCommentView.setVisibility(View.VISIBLE);
        addCommentViewVisible = true;

        notifyParentInputVisibility(true);
    }

    /**
     * Reverses showAddCommentUI, and also clears the typed text and closes the keyboard.
     */
    private void hideAddCommentUI()
    {
        mMyCommentView.setVisibility(View.GONE);
        clearEditText();
        getListView().setVisibility(View.VISIBLE);
        addCommentViewVisible = false;
        notifyParentInputVisibility(false);
        
        hideKeyboard();
    }
    
    /**
     * Forwards the panel's visibility to the host tab activity. The me tab gets both the check-in
     * and friend-info calls, a friend profile gets only friend info, and any other parent gets
     * nothing.
     */
    private void notifyParentInputVisibility(boolean inputVisible) {
    	Activity parent = getParent();
        if (parent instanceof LptMeMainTabActivity) {
            ((LptMeMainTabActivity) parent).showCheckIn(inputVisible);
            ((LptMeMainTabActivity) parent).showFriendInfo(inputVisible);
    	} else if (parent instanceof LptFriendProfileMainTabActivity) {
    		((LptFriendProfileMainTabActivity) parent).showFriendInfo(inputVisible);
    	}
    }
    

    private void clearEditText()
    {
        ((EditText) mMyCommentView.findViewById(R.id.comment_edit)).setText("");
    }

    private void prepareAddCommentViewForShoutOut()
    {
        // Hides the comment list when a new entry is being written instead of a comment.
        mMyCommentView.findViewById(R.id.comments_list).setVisibility(View.GONE);
        ((TextView) mMyCommentView.findViewById(R.id.comment_prompt)).setText(R.string.journal_comment);
    }

    /**
     * Binds the header with isCommentView true, so it gets no comments-button or photo handler and
     * no entry tag, then hands the entry to the comment adapter.
     */
    protected void prepareAddCommentViewForJournal(JournalEntry selected)
    {
        mMyCommentView.findViewById(R.id.comments_list).setVisibility(View.VISIBLE);

        // Bind the journal with all the comments using the main journal item
        // layout
        bindJournalEntryView(mJournalEntryHeader, selected, true);
        mJournalCommentAdapter.setJournalData(selected);

        ((TextView) mMyCommentView.findViewById(R.id.comment_prompt)).setText(R.string.journal_add_comment);
    }

    /**
     * The footer row loads a larger page from the head; an entry row opens the map when the entry
     * has valid coordinates.
     */
    @Override
    protected void onListItemClick(ListView l, View v, int position, long id)
    {
        if (v == mLoadMoreView && mCurrentRecordSet != null && mCurrentRecordSet.records != null)
        {
        	FlurryManager.traceEvent("Journal_Load_More_Entries_Button");
            // Reloads from the newest entry with a larger count instead of fetching only the next
            // page; 10 shown records ask for 20.
            loadEntriesFromHead(mFriendToDisplay, mCurrentRecordSet.records.size() + JOURNAL_PAGE_SIZE);
            // The footer stays hidden until updateRecordSet decides whether more entries remain.
            mLoadMoreView.setVisibility(View.GONE);
            setLoadingVisibility(true);
        }
        else if (v.getTag() instanceof JournalEntry)
        {
        	if(mJournalType == 1){
        	    FlurryManager.traceEvent("Lately_Entry_Details_Row");
        	}else{
        	    FlurryManager.traceEvent("Journal_Entry_Row");
        	}
        	
            // If a journal entry was clicked, we should go to the map for that individual entry
            // Take the passed-in view and grab the JournalEntry tag
            JournalEntry j = (JournalEntry) v.getTag();
            if(j.coordinates.isValid())
            {
                int index = CoreServices.getLptMapDataController().generateJournalMapOverLayItems(mCurrentRecordSet,
                        j, mJournalType == 1);
                Intent intent = new Intent("android.intent.action.loopt.generic.map");
                intent.putExtra("overlayitem_id", index);
                startActivity(intent);
            }
        }
    }

    /**
     * Asks for entries going back in time from one day (86,400,000 ms) past the current time, so
     * entries stamped slightly ahead of now are included; the count is passed negated.
     */
    private DataProxy loadEntriesFromHead(LptFriend selectedFriend, int entries)
    {
        // Load backwards from one day ahead of now
        return mJournalManager.getRecords(this,
                System.currentTimeMillis() + 86400000L, -(entries));
    }

    /**
     * A non-zero startingTime on the current set is taken to mean that older entries remain; 0
     * hides the load-more footer.
     */
    private boolean hasMoreEntries()
    {
        return (mCurrentRecordSet != null) && (mCurrentRecordSet.startingTime != 0);
    }

    /**
     * Replaces mCurrentRecordSet and refreshes the dependent views on the UI thread. Before the
     * swap, the selection moves to the last row of the old set so the list stays near where the
     * user left it after a larger page loads; 10 old records select position 9. An empty set shows
     * a message chosen by journal type and ownership. Both adapters are notified.
     */
    private void updateRecordSet(final JournalRecordSet newSet)
    {
        final JournalRecordSet toAssign = newSet;
        runOnUiThread(new Runnable()
        {
            public void run()
            {
                if (mCurrentRecordSet != null)
                {
                    mainList.setSelection(mCurrentRecordSet.size() - 1);
                }

                mCurrentRecordSet = toAssign;
                //empty record set
                if(mCurrentRecordSet.records.size() == 0){
                    //lately view
                	if(mJournalType == 1){
                		((TextView)findViewById(R.id.empty_list_message)).setText(R.string.journal_empty_lately);
                		// The lately feed's empty state also shows the add-friends control.
                		findViewById(R.id.empty_list_add_friends).setVisibility(View.VISIBLE);
                	}else{
                		if(isMyJournal){
                	        //my journal
                	        ((TextView)findViewById(R.id.empty_list_message)).setText(R.string.journal_empty_my_journal);
                		}else{	                		
                			//friend journal
                			((TextView)findViewById(R.id.empty_list_message)).setText(R.string.journal_empty_friend_journal);
                		}
                	}           	
            		// Shown for every empty set, whichever message was chosen above.
            		findViewById(R.id.empty_list_layout).setVisibility(View.VISIBLE);
                }else{
                	//list is no longer empty
                	findViewById(R.id.empty_list_layout).setVisibility(View.GONE);
                }
                
                mJournalAdapter.notifyDataSetChanged();
                mJournalCommentAdapter.notifyDataSetChanged();
                if (hasMoreEntries())
                {
                    mLoadMoreView.setVisibility(View.VISIBLE);
                    mLoadMoreText.setVisibility(View.VISIBLE);
                }
                else
                {
                    mLoadMoreView.setVisibility(View.GONE);
                    mLoadMoreText.setVisibility(View.GONE);
                }
            }
        });
    }

    /**
     * Handles asynchronous results from the journal and Facebook services, posting every view
     * change with runOnUiThread. Every journal-service message hides the loading indicator first.
     * The message is always passed on to the superclass afterwards.
     */
    @Override
    public Object handleMessage(int serviceID, int messageID, Object data)
    {
        // Journal manager messages
        if (serviceID == ServiceRegistry.SERVICE_JOURNAL_NOTIFICATIONS)
        {
            runOnUiThread(new Runnable()
            {
                public void run()
                {
                    setLoadingVisibility(false);
                }
            });

            if (messageID == JournalCollection.MSG_JOURNAL_ENTRIES_LOADED)
            {
                // A loaded page is merged with Facebook entries before it replaces the shown set.
                updateRecordSet(mergeFBRecords((JournalRecordSet) ((DataProxy) data).data));
            }
            else if (messageID == JournalCollection.MSG_JOURNAL_ENTRY_REMOVED_SUCCESS)
            {
                // The current set is reapplied to refresh the list, the empty message and the
                // footer.
                updateRecordSet(mCurrentRecordSet);
            }
            else if (messageID == JournalCollection.MSG_JOURNAL_ENTRY_ADDED_SUCCESS)
            {
                updateRecordSet(mCurrentRecordSet);
                runOnUiThread(new Runnable()
                {
                    public void run()
                    {
                        hideKeyboard();
                        
                        // A new entry closes the panel.
                        hideAddCommentUI();
                        mSendButton.setEnabled(true);
                        mCommentEdit.setEnabled(true);
                    }
                });

            }
            else if (messageID == JournalCollection.MSG_JOURNAL_COMMENT_REMOVED_SUCCESS)
            {
                updateRecordSet(mCurrentRecordSet);
            }
            else if (messageID == JournalCollection.MSG_JOURNAL_COMMENT_ADDED_SUCCESS)
            {
                updateRecordSet(mCurrentRecordSet);
                runOnUiThread(new Runnable()
                {
                    public void run()
                    {
                        // A new comment keeps the panel open, clears the field and scrolls to the
                        // last comment. With the header at position 0, getCount() equals the last
                        // comment's position: 3 comments sit at positions 1 to 3, so 3 is
                        // selected.
                        clearEditText();
                        hideKeyboard();
                        mSendButton.setEnabled(true);
                        mCommentEdit.setEnabled(true);
                        ((ListView) mMyCommentView.findViewById(R.id.comments_list)).setSelection(mJournalCommentAdapter
                                .getCount());
                    }
                });
            }
            else if (messageID == JournalCollection.MSG_JOURNAL_COMMENT_ADDED_FAIL
                     || messageID == JournalCollection.MSG_JOURNAL_COMMENT_REMOVED_FAIL
                     || messageID == JournalCollection.MSG_JOURNAL_ENTRY_ADDED_FAIL
                     || messageID == JournalCollection.MSG_JOURNAL_ENTRY_REMOVED_FAIL
                     || messageID == JournalCollection.MSG_NETWORK_ERROR)
            {
                // Every failure, including network errors, unlocks the send controls and shows the
                // network-coverage message.
                runOnUiThread(new Runnable()
                {
                    public void run()
                    {
                        mSendButton.setEnabled(true);
                        mCommentEdit.setEnabled(true);
                    	Toast.makeText(JournalActivity.this, R.string.network_coverage, Toast.LENGTH_LONG).show();
                    }
                });
            }
        }
        // Facebook manager messages
        else if (serviceID == ServiceRegistry.SERVICE_FACEBOOK){
        	
        	// Fresh Facebook check-ins are merged into the shown set; they are ignored until a
        	// first set exists.
        	if ( (messageID == FacebookPlacesController.MESSAGE_FRIENDS_CHECKIN_LOADED_SUCCESS) && (mCurrentRecordSet!=null) )
        	{	
                runOnUiThread(new Runnable()
                {
                    public void run()
                    {
                        setLoadingVisibility(false);
                    }
                });
        		updateRecordSet(mergeFBRecords(mCurrentRecordSet));
        	}
        	else if ((messageID == FacebookPlacesController.MESSAGE_PUBLISH_STREAM_SUCCESS) && mIsAddingFBComment)
        	{
        		// A published Facebook comment closes the panel and forces a check-in sync.
        		runOnUiThread(new Runnable()
                {
                    public void run()
                    {
                    	setLoadingVisibility(false);
                        mSendButton.setEnabled(true);
                        mCommentEdit.setEnabled(true);
                    	hideAddCommentUI();
                    	refreshUserCheckin(true);
                    }
                });
                // Cleared after posting the UI work, so a later publish or error not started from
                // here is ignored.
                mIsAddingFBComment = false;
        	}
        	else if ((messageID == FacebookPlacesController.MESSAGE_FACEBOOK_ERROR) && mIsAddingFBComment)
        	{
        		// The Facebook comment failed: the send controls are turned back on.
        		runOnUiThread(new Runnable()
                {
                    public void run()
                    {
                    	setLoadingVisibility(false);
                        mSendButton.setEnabled(true);
                        mCommentEdit.setEnabled(true);
                        Toast.makeText(JournalActivity.this, R.string.facebook_connection_error, Toast.LENGTH_LONG).show();
                    }
                });
                mIsAddingFBComment = false;
        	}
        	
        }
        
        
        return super.handleMessage(serviceID, messageID, data);
    }
    

    /**
     * Starts a sync, forced or not, and shows the spinner only when one actually started.
     */
    private void refreshUserCheckin(boolean isForce) {
    	if (mFacebookController.onFBSyncUp(isForce))
    		setLoadingVisibility(true);
	}

	/**
	 * Combines server entries with Facebook journal entries. A journal whose friend has no
	 * Facebook id (0), or an empty Facebook list, returns the input unchanged. Otherwise a new set
	 * copies the input's type, time range, comparator and records, drops duplicates through
	 * deDuplicate, and appends Facebook entries: all of them for the lately feed, or only the
	 * shown friend's for a journal.
	 */
	private JournalRecordSet mergeFBRecords(JournalRecordSet collection){

		if (mJournalType != 1 && mFriendToDisplay.getFacebookId() == 0)
			return collection;
		else
		{
	    	LooptArrayList FBcollection = mFacebookManager.getFBJournals();
	    	if (FBcollection.size() == 0)
	    		return collection;
	    	else
	    	{
	    		// Merge FB entries into user entries
	
	    		JournalRecordSet ret = null;
	
	    		ret = new JournalRecordSet(collection.recordType);
	    		ret.startingTime = collection.startingTime;
	    		ret.endingTime = collection.endingTime;
	
	    		// The comparator is copied before any records are added, so the new set uses the
	    		// source's ordering rule.
	    		ret.records.setOrderingComparator(collection.records.getOrderingComparator());
	    		
	    		ret.records.addElements(collection.records.asArray());
	    		
	    		// Dedup entries before merging
    	      	deDuplicate(ret,FBcollection);
    	    	
	    		// Chronological insertion.
	        	for ( int i=0; i<FBcollection.size(); i++) {
	        		
	        		JournalEntry r = (JournalEntry)FBcollection.elementAt(i);
	        		
	        		// Stops at the first Facebook entry older than the set's starting time;
	        		// entries after it in the list are not examined.
	        		if (r.timestamp < ret.startingTime) break;
	        		
	        		// Outside the lately feed, only the shown friend's Facebook entries are kept.
	        		if (mJournalType != 1) {
	        			if (r.FBFriendID != mFriendToDisplay.getFacebookId())
	        				continue;
	        		}
	        		
	        		ret.records.addElement(r);
	        	}
	        	
	        	return ret;
        	}
		
		}
    	
    }
        
    // Dedup entries 
	// Run through each FB entry (r) and look for a user entry (i) linked to its check-in. If found,
	// remove the FB entry. FB entries already in the user collection are removed from it.
    private void deDuplicate(JournalRecordSet collection, LooptArrayList toRemove) 
    {
    	// Returns at once when either list is null.
    	if (collection == null || toRemove == null)
    		return;
    	else
    	{
	    	JournalEntry r,i;
	
	        // Walks the Facebook entries in list order and returns as soon as one is older than
	        // the collection's starting time.
	        for(int y=0; y<toRemove.size(); y++)
	        {
	            r = (JournalEntry)toRemove.elementAt(y);
	            
	            if (r.timestamp < collection.startingTime)
	            	return;
	            
	        	// For each Facebook entry the collection is scanned from the start. The first
	        	// record already carrying a Facebook journal id is removed from the collection; a
	        	// record whose facebookCheckinId equals the Facebook entry's id causes the
	        	// Facebook entry to be removed instead. Either case ends this scan. A server entry
	        	// with check-in id 5 and a Facebook entry with id 5 leave only the server entry.
	        	for (int x=0; x<collection.records.size(); x++) 
	        	{
	        		i = (JournalEntry)collection.records.elementAt(x);
	        		
	        		if (i.FBjournalId != 0) {
	        			collection.records.removeElementAt(x--);
	        			break;
	        		}
	        		
	        		if (i.facebookCheckinId == r.FBjournalId)	
	        		{
	        			// y is decremented so the Facebook entry that slides into this index is
	        			// still visited.
	        			toRemove.removeElementAt(y--);
	        			break;
	        		}
	        	}
         
	        }
	        
    	}    	
    }
 
    
    /**
     * Closes the soft keyboard using the comment field's window token; flags 0 ask for no special
     * behaviour.
     */
    private void hideKeyboard() {
    	final EditText commentEditText = (EditText)mMyCommentView.findViewById(R.id.comment_edit);
		InputMethodManager imm = (InputMethodManager)getSystemService(
		      Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(commentEditText.getWindowToken(), 0);
    	
    }

}
