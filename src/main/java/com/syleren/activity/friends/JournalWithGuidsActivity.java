/*
 * Shows a set of journal entries chosen by the Guid IDs passed in the intent extra "journal_id",
 * lets the user comment on them, and lets the user delete entries or their own comments. onCreate
 * copies the IDs and builds both adapters, then requests all entries in one asynchronous packet.
 * Every network reply comes back through networkEvent, which changes the shared entriesToDisplay
 * list or an entry's comments array on the UI thread and then notifies both adapters. Tapping an
 * entry's comment count hides the main list and shows a comment pane, whose header is bound by the
 * same bindJournalEntryView the main rows use. Setup beyond the title bar happens only when the
 * current user is known and the extra is an array.
 */
package com.syleren.activity.friends;

import android.app.ListActivity;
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
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.syleren.R;
import com.syleren.data.Guid;
import com.syleren.data.friend.LptFriend;
import com.syleren.data.journal.JournalComment;
import com.syleren.data.journal.JournalEntry;
import com.syleren.extension.LptImageView;
import com.syleren.framework.inf.ILptNetworkListener;
import com.syleren.managers.FlurryManager;
import com.syleren.managers.ImageManager;
import com.syleren.managers.JournalCollection;
import com.syleren.network.NetworkPacket;
import com.syleren.network.packets.AddThreadedJournalCommentPacket;
import com.syleren.network.packets.DeleteThreadedJournalCommentPacket;
import com.syleren.network.packets.DeleteThreadedJournalEntryPacket;
import com.syleren.network.packets.GetJournalEntriesByIdPacket;
import com.syleren.service.CoreServices;
import com.syleren.util.LptUtil;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Shows journal entries for a list of journal IDs passed in the intent.
 */
public class JournalWithGuidsActivity extends ListActivity implements
		ILptNetworkListener 
{
	// context menu and menu IDs
	private static final int CONTEXT_MENU_DELETE_JOURNAL_ID = Menu.FIRST;
	/**
	 * Kept distinct from the delete-entry ID so onContextItemSelected can tell the two actions
	 * apart.
	 */
	private static final int CONTEXT_MENU_DELETE_COMMENT_ID = Menu.FIRST + 1;
	private static final int MENU_ID_REFRESH = Menu.FIRST + 11;

	// Custom IME action ID for the send label on the soft keyboard
	private static final int IME_SEND_ID = 101;
	
	/**
	 * True while the comment pane replaces the main list; showAddCommentUI and hideAddCommentUI
	 * set it, and onKeyDown reads it to decide what Back does.
	 */
	private boolean addCommentViewVisible = false;
	
	private EditText mCommentEdit;
	private Button mSendButton;
	private View mMyCommentView;
	private View mJournalEntryHeader;
	
	/**
	 * Entry whose comments the pane shows; the send listener takes its journalId, so it must be
	 * set by showAddCommentUI before anything can be sent.
	 */
	private JournalEntry mLastSelectedEntry;
	
	/**
	 * Fetched once in onCreate; the context menu, bindJournalEntryView and the comment adapter
	 * compare author IDs against its friend ID to choose "You" wording and to offer deletion.
	 */
	private LptFriend me;
	
	/**
	 * Sent unchanged with every refresh, so a refresh always asks for the same entries.
	 */
	private Guid journalIds[];
	
	/**
	 * Null until the first successful fetch, then replaced as a whole by each fetch and changed in
	 * place by removeEntryLocally; the adapter's getCount guards the null case.
	 */
	private ArrayList<JournalEntry> entriesToDisplay;
	private JournalEntryAdapter mJournalAdapter;
	private JournalCommentAdapter mJournalCommentAdapter; 

	private ListView mainList;
	
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// With DEFAULT_KEYS_SHORTCUT, keys typed without a focused input are tried as menu
		// shortcuts.
		this.setDefaultKeyMode(DEFAULT_KEYS_SHORTCUT);
		// Window features must be requested before setContentView, which otherwise throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		setContentView(R.layout.activity_journal_with_guids);
		
		setUpTitleBar();

		// If there is no current user, none of the lists, adapters or requests below are set up
		// and the screen keeps its bare layout.
		me = CoreServices.getFriendDataManager().getMe();
		
		if(me != null)
		{
			Intent intent = getIntent();
			if(intent != null){
				// The extra has to be an array; copying it one element at a time into a Guid[]
				// works whether it arrives as Guid[] or Object[], and an element that is not a
				// Guid throws ClassCastException.
				Serializable objs = intent.getSerializableExtra("journal_id");
				if (objs instanceof Object[]) {
					objs = (Object[]) objs;
					
					// Copy ID's over
					Object[] gnrcIds = (Object[]) objs;
					journalIds = new Guid[gnrcIds.length];
					for (int i = 0; i < journalIds.length; i++) {
						journalIds[i] = (Guid) gnrcIds[i];
					}
	
					mainList = getListView();
					
					// The comment adapter is created here, before the request below, because every
					// networkEvent branch notifies it.
					constructAddCommentView();
					registerForContextMenu(mainList);
					mJournalAdapter = new JournalEntryAdapter(this);
		            mainList.setAdapter(mJournalAdapter);
		            // Both lists send long presses to onCreateContextMenu; the row's tag then
		            // decides which menu items appear.
		            mainList.setOnCreateContextMenuListener(this);
		            
					refreshJournalEntries();
				}
			}
		}
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) 
	{
		// Both the main list and the comments list are AdapterViews, so the menu info is always
		// AdapterContextMenuInfo; rows are told apart by tag, and the comment pane's header
		// carries no tag, so it gets no menu.
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)menuInfo;
		if(info.targetView.getTag() instanceof JournalEntry){
			menu.add(0, CONTEXT_MENU_DELETE_JOURNAL_ID, 0, R.string.context_menu_journal_action_delete);			
		}else if(info.targetView.getTag() instanceof JournalCommentTag){
			JournalCommentTag tag = (JournalCommentTag)info.targetView.getTag();
			if(tag != null){
				menu.setHeaderTitle(R.string.contxt_menu_title);
				// The delete item is added only when the comment's author ID matches the user's
				// own friend ID.
				if(LptUtil.areByteArraysEqual(tag.comment.authorId, me.getFriendId().getBytes())){
					//use the user's GUID to compare and make sure they can only delete their own comment
					String commentIndicator = "";
					// Comments longer than six characters are cut to their first five: "Hello
					// world" becomes "(Hello...)", while a six-character "abcdef" stays
					// "(abcdef)".
					if(tag.comment.comment.length() > 6)
						commentIndicator = "("+tag.comment.comment.substring(0, 5)+"...)";//show the first 5 characters of the comment
					else
						commentIndicator = "("+tag.comment.comment+")";
					menu.add(0, CONTEXT_MENU_DELETE_COMMENT_ID, 0, getString(R.string.context_menu_comment_action_delete, commentIndicator));
				}
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) 
	{
		boolean handled = false;
	    AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		
		// Nothing is removed from the screen here; the local list changes only once networkEvent
		// sees a result of 0 for the matching delete packet.
		switch(item.getItemId())
		{
		case CONTEXT_MENU_DELETE_JOURNAL_ID:{
			if(info.targetView.getTag() instanceof JournalEntry){
				JournalEntry entry = (JournalEntry) info.targetView.getTag();
				DeleteThreadedJournalEntryPacket removeJournalPacket = new DeleteThreadedJournalEntryPacket(
						new Guid(entry.journalId),null);
				CoreServices.getNetworkProvider().executeRequestAsync(removeJournalPacket, this);
				setLoadingVisibility(true);
			}
			handled = true;
			break;
		}
		case CONTEXT_MENU_DELETE_COMMENT_ID:{
			if(info.targetView.getTag() instanceof JournalCommentTag){
				
				JournalCommentTag tag = (JournalCommentTag)info.targetView.getTag();
				// The packet carries both the comment ID and its entry's ID; on success
				// removeCommentLocally uses the entry ID to find which entry's array to shrink.
				DeleteThreadedJournalCommentPacket removeCommentPacket = new DeleteThreadedJournalCommentPacket(
						tag.comment.getID(),tag.entry.getID());
				CoreServices.getNetworkProvider().executeRequestAsync(removeCommentPacket, this);
				setLoadingVisibility(true);
			}
			handled = true;
			break;
		}
		}
		
		return handled;
	}
	
	
	// **********
	// Basic data traffic procedures.
	// **********

	private void refreshJournalEntries() 
	{
		// Shown here and hidden again in the GetJournalEntriesByIdPacket branch of networkEvent,
		// whatever the result.
		setLoadingVisibility(true);            
		
		GetJournalEntriesByIdPacket journalEntriesPacket = new GetJournalEntriesByIdPacket(journalIds);
		CoreServices.getNetworkProvider().executeRequestAsync(
				journalEntriesPacket, this);
	}

	private void constructAddCommentView()
	{
		mMyCommentView = findViewById(R.id.my_comment_layout);
		// The pane starts hidden; showAddCommentUI swaps it in for the main list.
		mMyCommentView.setVisibility(View.GONE);
		mJournalCommentAdapter = new JournalCommentAdapter(this);
		ListView journalCommentsList =  (ListView)mMyCommentView.findViewById(R.id.comments_list);

		// The header is bound with bindJournalEntryView(..., true) each time the pane opens, so it
		// shows the selected entry without its count, photo click or tag.
		mJournalEntryHeader = LayoutInflater.from(this).inflate(R.layout.item_journal_entry, null);
		// addHeaderView comes before setAdapter, which older ListView versions require; the header
		// takes list position 0, so comment i sits at list position i + 1.
		journalCommentsList.addHeaderView(mJournalEntryHeader);
		
		journalCommentsList.setAdapter(mJournalCommentAdapter);
		
		// Keep the list scrolled to the bottom as new comments arrive
		journalCommentsList.setTranscriptMode(AbsListView.TRANSCRIPT_MODE_NORMAL);	
		journalCommentsList.setOnCreateContextMenuListener(this);
		
		
		mSendButton = (Button)mMyCommentView.findViewById(R.id.button_send);
		// The same listener runs for the button and, through the editor action below, for the
		// keyboard's send/enter key.
		mSendButton.setOnClickListener(mSendCommentListener);

 		Button cancelButton = (Button)mMyCommentView.findViewById(R.id.button_cancel);
 		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Cancel hides the keyboard as well, while the Back key path only calls
				// hideAddCommentUI.
				hideAddCommentUI();
				hideKeyboard();
			}
 		});
 	
 		
 		mCommentEdit = (EditText)mMyCommentView.findViewById(R.id.comment_edit);
		// The soft keyboard reports IME_SEND_ID as the actionId when its custom send label is
		// pressed.
		mCommentEdit.setImeActionLabel(getString(R.string.journal_send_button),IME_SEND_ID);
		mCommentEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId,
					KeyEvent event) {
				// Send Comment if a comment is added using the return key
				// (either soft or hard).
				if (actionId == IME_SEND_ID
						|| actionId == EditorInfo.IME_NULL) {
					// IME_NULL is the actionId for a hardware Enter key; returning false lets the
					// editor's default handling run afterwards too.
					mSendCommentListener.onClick(v);
				}
				return false;
			}
		});
	}
	
	// Back closes the comment view; repeated menu key presses are consumed.
	@Override
	public boolean onKeyDown(int keyNum, KeyEvent event) 
	{
		boolean result = false;

		// The cases fall through on purpose: Back with the pane hidden drops into the MENU case,
		// fails its keyNum test and reaches default; a first Menu press also reaches default,
		// while repeated Menu presses are consumed.
		switch(keyNum){
		case KeyEvent.KEYCODE_BACK:
			if(addCommentViewVisible)
			{
				hideAddCommentUI();
				result = true;
				break;
			}
		case KeyEvent.KEYCODE_MENU:
			if (keyNum == KeyEvent.KEYCODE_MENU && event.getRepeatCount() > 0) 
			{
				result = true;
				break;
			}
		default:
			result = super.onKeyDown(keyNum, event);
			break;
		}

		return result;
	}

	// **********
	// Network procedures
	// **********

	@Override
	public void networkEvent(int result, NetworkPacket netPacket)
	{
		// Every UI change in this method is posted with runOnUiThread, which runs at once when
		// already on the UI thread and queues otherwise.
		if (netPacket instanceof GetJournalEntriesByIdPacket) {
			GetJournalEntriesByIdPacket journalPacket = (GetJournalEntriesByIdPacket) netPacket;
			if (result == 0) {
				// The entries are copied into a sized array, sorted by time in that array, then
				// copied into a new list so the shared field is swapped in one assignment on the
				// UI thread.
				JournalEntry[] entriesToSort = new JournalEntry[journalPacket.entries.size()];
				entriesToSort = (JournalEntry[]) journalPacket.entries
						.toArray(entriesToSort);

				JournalCollection.sortEntriesByTime(entriesToSort);
				final ArrayList<JournalEntry> sortedEntries = new ArrayList<JournalEntry>(
						entriesToSort.length);

				for (JournalEntry ent : entriesToSort) {
					sortedEntries.add(ent);
				}

				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						entriesToDisplay = sortedEntries;
						// An empty reply still replaces the list, so stale rows disappear before
						// the toast shows.
						if (entriesToDisplay.size() == 0) {
							Toast.makeText(JournalWithGuidsActivity.this, "There are no posts yet. Add a comment!", Toast.LENGTH_LONG).show();
						}
						mJournalAdapter.notifyDataSetChanged();
						mJournalCommentAdapter.notifyDataSetChanged();
					}
				});
			} else if (result == -1
					|| result == -3) {
				runOnUiThread(new Runnable() 
				{
					@Override
					public void run() 
					{
						Toast.makeText(
								JournalWithGuidsActivity.this,
								R.string.place_checkins_network_error,
								Toast.LENGTH_LONG).show();
					}
				});
			}
			setLoadingVisibility(false);

		} else if (netPacket instanceof AddThreadedJournalCommentPacket) {
			if (result == 0) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// The new comment is appended to the local entry rather than refetching;
						// the send button and edit box were disabled in the send listener and are
						// re-enabled on both success and failure.
						addCommentLocally((AddThreadedJournalCommentPacket) netPacket);
						clearEditText();
						hideKeyboard();
						mSendButton.setEnabled(true);
						mCommentEdit.setEnabled(true);
						mJournalAdapter.notifyDataSetChanged();
						mJournalCommentAdapter.notifyDataSetChanged();
					}
				});
				// Posted after the update Runnable, so it runs once the adapters are notified;
				// with 3 comments the list has positions 0 (header) to 3, and setSelection(3)
				// lands on the newest comment.
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						ListView commentList = (ListView) findViewById(R.id.comments_list);
						commentList
								.setSelection(mJournalCommentAdapter.getCount());
					}
				});
			} else {
				// Unlike the other branches, every nonzero result here shows a toast.
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						mSendButton.setEnabled(true);
						mCommentEdit.setEnabled(true);
						Toast.makeText(JournalWithGuidsActivity.this,
								R.string.network_coverage, Toast.LENGTH_LONG)
								.show();
					}
				});
			}
			setLoadingVisibility(false);

		} else if (netPacket instanceof DeleteThreadedJournalEntryPacket) {
			if (result == 0) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// Removes the entry from entriesToDisplay by the ID carried in the packet,
						// then refreshes both lists.
						removeEntryLocally((DeleteThreadedJournalEntryPacket) netPacket);
						mJournalAdapter.notifyDataSetChanged();
						mJournalCommentAdapter.notifyDataSetChanged();
					}
				});
			} else if (result == -1
					|| result == -3) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						Toast.makeText(JournalWithGuidsActivity.this,
								R.string.place_checkins_network_error,
								Toast.LENGTH_LONG).show();
					}
				});
			}
			setLoadingVisibility(false);

		} else if (netPacket instanceof DeleteThreadedJournalCommentPacket) {
			if (result == 0) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						removeCommentLocally((DeleteThreadedJournalCommentPacket) netPacket);
						mJournalAdapter.notifyDataSetChanged();
						mJournalCommentAdapter.notifyDataSetChanged();
					}
				});
			} else if (result == -1
					|| result == -3) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						Toast.makeText(JournalWithGuidsActivity.this,
								R.string.place_checkins_network_error,
								Toast.LENGTH_LONG).show();
					}
				});
			}
			setLoadingVisibility(false);
		}

	}

	// **********
	// Local exchange and filtering procedures
	// **********

	private void removeCommentLocally(DeleteThreadedJournalCommentPacket packet) 
	{
		// The shrunk array is one shorter and keeps every comment whose ID differs: with comments
		// A, B, C and B deleted, it becomes [A, C]; an empty array is left as it is.
		JournalEntry toModify = getJournalEntryById(packet.journalID);
		if(toModify != null){
			JournalComment [] oldComments = toModify.comments;
			if(oldComments.length !=0 ){
				JournalComment [] newComments = new JournalComment[oldComments.length - 1];
				int newCommentIndex = 0;
				for (int i = 0 ; i < oldComments.length; i++) 
				{
					if(!LptUtil.areByteArraysEqual(oldComments[i].id, packet.commentID))
					{
						newComments[newCommentIndex]=oldComments[i];
						newCommentIndex++;
					}
				}
				toModify.comments = newComments;
			}
		}
	}

	/**
	 * Linear search comparing byte contents of IDs; returns the first match, or null when none
	 * matches; it expects entriesToDisplay to be set.
	 */
	private JournalEntry getJournalEntryById(byte []journalID)
	{
		JournalEntry	currRecord = null;
		for(int i = 0; i < entriesToDisplay.size(); i++){
			currRecord = (JournalEntry)entriesToDisplay.get(i);
			if(LptUtil.areByteArraysEqual(currRecord.getID(), journalID))
			{
				return currRecord;
			}
			
		}		
		return null;		
	}

	private void removeEntryLocally(DeleteThreadedJournalEntryPacket packet) 
	{
		// The packet holds the entry ID as a Guid, so its bytes are compared against each entry's
		// ID.
		JournalEntry record = getJournalEntryById(packet.entryID.getBytes());
		if (record != null)
			entriesToDisplay.remove(record);
	}

	/**
	 * Appends the user's new comment to the matching entry, using the packet's newCommentID, the
	 * user's own name and the current time; the entry must be present in entriesToDisplay.
	 */
	private void addCommentLocally(AddThreadedJournalCommentPacket packet) {

		JournalEntry toModify = null;
		for (int i=0; i<entriesToDisplay.size(); i++) {
			JournalEntry currRecord = (JournalEntry)entriesToDisplay.get(i);
			if (LptUtil.areByteArraysEqual(currRecord.getID(),  packet.journalID.getBytes()))
			{
				toModify = currRecord;
				break;
			}
		}
		
		// Fetched again here and shadows the field of the same name.
		LptFriend me = CoreServices.getFriendDataManager().getMe();
			
		JournalComment newComment = new JournalComment(
				packet.newCommentID,
				me.getFriendId().getBytes(),
				me.getFirstName(), 
				me.getLastName(), 
				packet.commentText, 
				System.currentTimeMillis());
		
		// Grows the array by one and puts the new comment last: with 2 old comments the new array
		// has length 3 and the comment goes at index 2, matching the pane's oldest-to-newest
		// order.
		JournalComment [] oldComments = toModify.comments;
		JournalComment [] newComments = new JournalComment[oldComments.length + 1];
		
		System.arraycopy(oldComments, 0, newComments, 0, oldComments.length);
		newComments[oldComments.length] = newComment;	

		toModify.comments = newComments;	
		
	}	

	// **********
	// Journal Updates helpers
	// **********
	
	public class JournalCommentTag{
		public JournalComment comment;
		public JournalEntry entry;
	}
	
	
	// Adapter and helper methods for populating check-ins.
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
		public int getCount(){
			// Returns 0 before the first successful fetch, when the list is still null.
			return entriesToDisplay != null ? entriesToDisplay.size() : 0;
		}

		@Override
		public Object getItem(int position)
		{
			return entriesToDisplay.get(position);
		}

		@Override
		public long getItemId(int position)
		{
			return position;
		}

		@Override
		public boolean hasStableIds()
		{
			return false;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			View viewToPopulate = convertView;

			// Recycled rows are reused; bindJournalEntryView sets each optional view's visibility
			// both ways so a reused row drops the previous entry's state.
			if (convertView == null) {
				viewToPopulate = mInflater.inflate(
						R.layout.item_journal_entry, parent, false);
			}

			JournalEntry entry = (JournalEntry) entriesToDisplay
					.get(position);
			bindJournalEntryView(viewToPopulate, entry, false/*isCommentView*/);

			return viewToPopulate;
		}

	}

	
	/**
	 * Binds one entry into either a main-list row or the comment pane header; with isCommentView
	 * true it hides the count badge and sets no count click, no photo click and no tag.
	 */
	public void bindJournalEntryView(View view, JournalEntry toDisplay, boolean isCommentView)
	{
		TextView authorView = (TextView) view.findViewById(R.id.comment_author);
		TextView statusMessageView = (TextView) view.findViewById(R.id.status_message);
		TextView locationLinkView = (TextView) view.findViewById(R.id.location_link);
		TextView commentsText = (TextView) view.findViewById(R.id.number_comments);
		TextView timeStampView = (TextView) view.findViewById(R.id.status_message_time);
		LptImageView journalPhotoView = (LptImageView) view.findViewById(
				R.id.journal_photo);

		LptImageView authorPhotoView = (LptImageView) view.findViewById(R.id.author_photo);
		// The default icon is set first so a reused view never shows another author's photo while
		// a new image loads.
		authorPhotoView.setImageBitmap(ImageManager.DEFAULT_PROFILE_ICON);

		// The author's photo is shown only when the author matches a known friend who has a
		// picture ID; otherwise the view is hidden.
		LptFriend friend = CoreServices.getFriendDataManager().findMatchingFriend(toDisplay.authorWebId);
		if (friend == null || friend.getPictureId() == null) {
			authorPhotoView.setVisibility(View.GONE);
		} else {
			authorPhotoView.loadImage(friend.getPictureId().getBytes(),
					(byte) 0, ImageManager.MINI_THUMBNAIL_SIZE,
					ImageManager.MINI_THUMBNAIL_SIZE);
			authorPhotoView.setVisibility(View.VISIBLE);
		}

		// Wording depends on author and content: own text gives "You said" and the text; no text
		// with a non-blank picture gives "You" and "shared a photo"; otherwise "checked in". Other
		// authors get their first and last name instead.
		if(LptUtil.areByteArraysEqual(toDisplay.authorWebId, me.getFriendId().getBytes())){
			if(toDisplay.text.length() > 0){
				authorView.setText("You said");
				statusMessageView.setText(toDisplay.text);
			}else {
				if(!LptUtil.isBlankGUID(toDisplay.pictureId)){
					authorView.setText("You");
					statusMessageView.setText("shared a photo");
				}else{
					authorView.setText("You");
					statusMessageView.setText("checked in");
				}
			}
		}else{
			if(toDisplay.text.length() > 0){
				authorView.setText(toDisplay.authorFirstName + " " + toDisplay.authorLastName +" said");
				statusMessageView.setText(toDisplay.text);
			}else{
				if(!LptUtil.isBlankGUID(toDisplay.pictureId)){
					authorView.setText(toDisplay.authorFirstName + " " + toDisplay.authorLastName);
					statusMessageView.setText("shared a photo");
				}else{
					authorView.setText(toDisplay.authorFirstName + " " + toDisplay.authorLastName);
					statusMessageView.setText("checked in");
				}
			}				
		}		
		
		// A non-empty location is shown underlined with an "@" prefix; a non-blank poiId opens
		// place details on click, otherwise the click builds map overlay items from
		// entriesToDisplay and opens the map at the index returned.
		if (toDisplay.locationDescription.length() > 0) {
			locationLinkView.setVisibility(View.VISIBLE);
			SpannableString locationString = new SpannableString(
					"@" + toDisplay.locationDescription);
			locationString.setSpan(new UnderlineSpan(), 0,
					locationString.length(), 0);
			locationLinkView.setText(locationString);
			if ((toDisplay.poiId != null)
					&& (!LptUtil.isBlankGUID(toDisplay.poiId))) {
				final byte[] poiId = toDisplay.poiId;
				locationLinkView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) 
					{
						Intent intent = new Intent(
								"android.intent.action.loopt.place_detail");
						intent.putExtra("place_id", poiId);
						startActivity(intent);
					}
				});
			} else {
				final JournalEntry finalToDisplay = toDisplay;
				locationLinkView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {

						int index = CoreServices.getLptMapDataController().generateJournalMapOverLayItems(entriesToDisplay, finalToDisplay, false);

						Intent intent = new Intent(
								"android.intent.action.loopt.generic.map");
						intent.putExtra("overlayitem_id", index);
						startActivity(intent);
					}
				});
			}
		} else {
			locationLinkView.setVisibility(View.GONE);
		}

		// The count badge is hidden in the comment pane header, where the comments themselves are
		// listed below it.
		if(!isCommentView){
			commentsText.setVisibility(View.VISIBLE);
		}
		else{
			commentsText.setVisibility(View.GONE);
		}
	
		// With no comments the badge is empty and uses the "new comments" background; otherwise it
		// shows the count, e.g. "4".
		if (toDisplay.comments.length == 0) {
			commentsText.setText("");
			commentsText.setBackgroundResource(R.drawable.a_journal_newcomments);
		} else {
			commentsText.setText(String.valueOf(toDisplay.comments.length));
			commentsText.setBackgroundResource(R.drawable.a_journal_comments);
		}

		// Set the Journal Entry on the Comments view
		if(!isCommentView){
			final JournalEntry currentJournalEntry = toDisplay;
			commentsText.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view)
				{
					FlurryManager.traceEvent("Journal_Entry_Comment_Button");
					showAddCommentUI(currentJournalEntry);
				}
			});

		}
		
		long locationTimestamp = toDisplay.timestamp;

		// A timestamp of 0 or below shows nothing; one more than 86,400,000 ms (24 hours) ahead of
		// the locally offset current time shows "Now"; anything else is formatted as a date and
		// time.
		if (locationTimestamp <= 0) {
			timeStampView.setText("");
		} else if (locationTimestamp > (LptUtil.getCurrentTimeWithLocalOffset()
				+ 86400000L)) {
			timeStampView.setText("Now");
		} else {
		    timeStampView.setText(LptUtil.getFormatDateTime(locationTimestamp, false));
		}

        final byte[] pictureID = toDisplay.pictureId;
		// The tag and click listener are cleared first because the view may be recycled from a row
		// that had a photo.
		journalPhotoView.setTag(null);
		journalPhotoView.setOnClickListener(null);
		if (pictureID == null || LptUtil.isBlankGUID(pictureID)) {
			journalPhotoView.setVisibility(View.GONE);
		} else {
			journalPhotoView.setVisibility(View.VISIBLE);
			journalPhotoView.setImageBitmap(ImageManager.DEFAULT_PLACE_ICON);
			journalPhotoView.loadImage(pictureID,
					(byte) 0);
		}

		if(!isCommentView){
			journalPhotoView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					Intent intent = new Intent(
							"android.intent.action.loopt.image.display");
					intent.putExtra("image_id", pictureID);
					intent.putExtra("image_type",
							(byte) 0);
					startActivity(intent);
				}
			});
		}
		
		// Only main-list rows are tagged with their entry, which is what onCreateContextMenu and
		// onListItemClick check for.
		if(!isCommentView)
			view.setTag(toDisplay);
	}
	
	
	// Adapter and helper methods for populating threaded comments.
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
		 * Assignment and notify are posted together so the list never reads a new count before it
		 * has been notified.
		 */
		public void setJournalData(final JournalEntry journalToDisplay)
		{
			final JournalEntry toAssign = journalToDisplay;

			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// assign and notify together on the UI thread
					journal = toAssign;
					notifyDataSetChanged();
				}
			});
		}

		@Override
		public int getCount()
		{
			// Returns 0 until setJournalData has run, so getView is not called while journal is
			// null.
			return (journal == null) ? 0 : journal.comments.length;
		}

		@Override
		public Object getItem(int position)
		{
			return (journal == null) ? null : journal.comments[position];
		}

		@Override
		public long getItemId(int position)
		{
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			View viewToPopulate = convertView;

			if (convertView == null) {
				viewToPopulate = mInflater.inflate(
						R.layout.item_journal_comment, parent, false);
			}

			TextView authorView = (TextView) viewToPopulate.findViewById(
					R.id.comment_author);
			TextView commentTextView = (TextView) viewToPopulate.findViewById(
									R.id.comment_text);
			TextView commentTimestampView = (TextView) viewToPopulate.findViewById(
					R.id.comment_timestamp);
			

			JournalComment comment = journal.comments[position];
					
			// The user's own comments read "You said: "; others show the author's first and last
			// name.
			if(LptUtil.areByteArraysEqual(comment.authorId,me.getFriendId().getBytes())){
				authorView.setText("You said: ");
			}
			else {
				authorView.setText(comment.firstName + " " + comment.lastName +" said: ");				
			}

			commentTextView.setText(comment.comment);
			// Relative time between the comment's timestamp and now, rebuilt each time the row is
			// bound.
			commentTimestampView.setText(LptUtil.getTimeAgo(System.currentTimeMillis(), comment.timestamp, JournalWithGuidsActivity.this));
			// A fresh tag is made on every bind so a recycled row never points at an earlier
			// comment.
			JournalCommentTag tag = new JournalCommentTag();
			tag.comment = comment;
			tag.entry = journal;
			viewToPopulate.setTag(tag);
			
			return viewToPopulate;
		}
	}
	
	
	
	/**
	 * Only main-list rows tagged with an entry respond; a row whose coordinates are not valid does
	 * nothing when tapped.
	 */
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id)  
	{
	    if (v.getTag() instanceof  JournalEntry){
	    	FlurryManager.traceEvent("Journal_Entry_Row");
	    	
	    	JournalEntry selectedEntry = (JournalEntry)v.getTag();
	    	if(selectedEntry.coordinates.isValid()){
				int index = CoreServices.getLptMapDataController().generateJournalMapOverLayItems(entriesToDisplay, selectedEntry, false);
				Intent intent = new Intent("android.intent.action.loopt.generic.map");
				intent.putExtra("overlayitem_id", index);
				this.startActivity(intent);
	    	}

	    }
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// setQwertyMode(true) makes menu shortcuts use the full keyboard's alphabetic keys.
		menu.setQwertyMode(true);
		
		menu.add(0, MENU_ID_REFRESH, 0, R.string.menu_journal_refresh).setIcon(R.drawable.ic_all_menu_refresh);
		return true;
	}


	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = false;
		
		switch (item.getItemId()) 
		{
			case MENU_ID_REFRESH:{
				// Requests the same IDs again; the reply replaces entriesToDisplay as a whole.
				refreshJournalEntries();
				handled = true;
				break;
			}
		}	
		if (!handled) {
			handled = super.onOptionsItemSelected(item);
		}		
		return handled;
	}
	
	/***** Comment sending code ******/
	protected View.OnClickListener mSendCommentListener = new View.OnClickListener() {
        @Override
		public void onClick(View view) {
			// Looks the edit box up again; it resolves to the same view stored in the field.
			EditText mCommentEdit = (EditText) mMyCommentView.findViewById(R.id.comment_edit);
	
			String comment = mCommentEdit.getText().toString();
			if(comment == null || comment.trim().length() == 0) {
				// Shake the comment box to prompt the user to enter something.
				Animation shake = AnimationUtils.loadAnimation(
								JournalWithGuidsActivity.this, R.anim.shake);
				mCommentEdit.startAnimation(shake);
				return;
			}
			
			AddThreadedJournalCommentPacket addJournalPacket = new AddThreadedJournalCommentPacket(new Guid(mLastSelectedEntry.journalId), mCommentEdit.getText().toString());
			CoreServices.getNetworkProvider().executeRequestAsync(addJournalPacket, JournalWithGuidsActivity.this);
			
			setLoadingVisibility(true);

			// Disable the send button
			mSendButton.setEnabled(false);
			mCommentEdit.setEnabled(false);
		}
	};
	/**
	 * Hides the soft keyboard using the comment box's window token.
	 */
	private void hideKeyboard()
	{
		EditText mCommentEdit = (EditText) mMyCommentView.findViewById(R.id.comment_edit);
		
		InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(mCommentEdit.getWindowToken(), 0);
	}
	
	/**
	 * Runs before the current-user check in onCreate, so the title and main-menu button work even
	 * when no entries load.
	 */
	private void setUpTitleBar() {
		// Set the main menu listener
		View menuIcon = findViewById(R.id.main_menu);
		menuIcon.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// The menu button finishes this screen, then opens the main menu with
							// FLAG_ACTIVITY_CLEAR_TOP.
							FlurryManager.traceEvent("Global_Main_Menu_Button", FlurryManager.getMapTuple("Calling_From", "Place_Details_Journal"));
							Intent intent = new Intent("android.intent.action.loopt.mainmenu");
							intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
							finish();
							startActivity(intent);
						}});

		// Change the title of the screen
		View titleBar = findViewById(R.id.loopt_global_bar);
		TextView titleText = (TextView) titleBar.findViewById(R.id.screen_title);
		
		String passedInTitle = 
				getIntent().getStringExtra("journal_update_title");
        // The title comes from the "journal_update_title" extra when present, otherwise from a
        // default string.
        if (passedInTitle != null) {
        	titleText.setText(passedInTitle);
        } else {
        	titleText.setText(R.string.journal_checkin_list_title);
        }
	}

	// ******
	// View procedures
	// ******
	
	private void setLoadingVisibility(final boolean visible)
	{
		// Posted to the UI thread so networkEvent can call it from wherever its callback runs.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				findViewById(R.id.loading).setVisibility(visible ? View.VISIBLE : View.GONE);
			}
		});
	}
	
	/**
	 * Records the entry for the send listener, binds the pane, swaps the main list out for the
	 * pane and sets the flag that onKeyDown uses for Back.
	 */
	public void showAddCommentUI(JournalEntry selectedJournalEntry)
	{
		mLastSelectedEntry = selectedJournalEntry;
		prepareAddCommentViewForJournal(mLastSelectedEntry);
		
		getListView().setVisibility(View.GONE);
		mMyCommentView.setVisibility(View.VISIBLE);
		addCommentViewVisible = true;
	}
	
	protected void prepareAddCommentViewForJournal(JournalEntry selected)
	{
		// The header is rebound and the adapter's data is posted each time, so the pane always
		// reflects the entry just chosen.
		mMyCommentView.findViewById(R.id.comments_list).setVisibility(View.VISIBLE);
		bindJournalEntryView(mJournalEntryHeader, selected, true/*isCommentView*/);
		mJournalCommentAdapter.setJournalData(selected);
		((TextView)mMyCommentView.findViewById(R.id.comment_prompt)).setText("Add a comment:");
	}

	
	/**
	 * Undoes showAddCommentUI and also clears any unsent text; it does not hide the keyboard
	 * itself.
	 */
	private void hideAddCommentUI() {
		mMyCommentView.setVisibility(View.GONE);
		clearEditText();
		getListView().setVisibility(View.VISIBLE);
		addCommentViewVisible = false;
	}
	
	private void clearEditText() {
		// Works on the comment box looked up from the pane, the same view the send listener reads.
		EditText mCommentEdit = (EditText) mMyCommentView.findViewById(R.id.comment_edit);
		mCommentEdit.setText("");
	}
	
}
