/*
 * Shows the device's contacts, grouped into titled sections, and sends invitations to the ones the
 * user checks. onCreate registers with the ContactManager singleton and starts loading. Each
 * update() event rebuilds the list through refreshMainList into a SeparatedListAdapter. Row clicks
 * toggle checkboxes and record each choice in the manager, keyed by email or by a separator-free
 * phone number. The send button opens a confirmation dialog, and its OK runs doInvitation, which
 * sends up to three packets; networkEvent then reports the result. The flags
 * grantToQueryLooptFriends and loaded decide which first section appears, and they survive
 * recreation through the saved Bundle.
 */
package com.syleren.activity.invitation;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.telephony.PhoneNumberUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.syleren.R;
import com.syleren.data.Guid;
import com.syleren.framework.inf.ILptNetworkListener;
import com.syleren.managers.ContactManager;
import com.syleren.managers.FlurryManager;
import com.syleren.network.NetworkPacket;
import com.syleren.network.packets.InviteFriendByIDPacket;
import com.syleren.network.packets.InviteFriendsByEmailPacket;
import com.syleren.network.packets.InviteFriendsByNumberPacket;
import com.syleren.service.CoreServices;
import com.syleren.util.DeviceInfo;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;

/**
 * Acts as an Observer of ContactManager events and as the ILptNetworkListener for the invitation
 * packets it sends.
 */
public class ContactActivity extends Activity implements Observer, ILptNetworkListener {

	/**
	 * Indexes into INVITATION_TYPES that pick the header title for the two list sections built in
	 * refreshMainList.
	 */
	private static final int TYPE_LOOPT = 1;
	private static final int TYPE_CONTACTS = 2;

	/**
	 * Ids for showDialog/onCreateDialog; they only need to be distinct from one another.
	 */
	private static final int DIALOG_INVITATION_QUERY_IN_PROGRESS = 0;
	private static final int DIALOG_INVITATION_SEND_CONFIRM = 1;
	private static final int DIALOG_INVITATION_SENDING = 4;
	private static final int DIALOG_NETWORK_ERROR = 7;

	private static final int[] INVITATION_TYPES = { R.string.invitation_type_by_input_text,
		R.string.invitation_type_by_loopt_text, R.string.invitation_type_by_contacts_text };

	/**
	 * Keys for the state written in onSaveInstanceState and read back in refreshMainList.
	 */
	private static String BUNDLE_KEY_QUERY_LOOPT_FRIEND_STATUS = "queryLooptFriendStatus";
	private static String BUNDLE_KEY_INVITATION_NUMBER = "invitationNumber";
	private static String BUNDLE_KEY_CONTACTS_LOADED = "contactsLoaded";
	
	/**
	 * Becomes true once the user asks for the friends query, switching the first section from a
	 * prompt row to the query results; saved across recreation.
	 */
	private boolean grantToQueryLooptFriends = false;
	private ContactManager mContactManager;

	private ListView mainList;
	private LinearLayout mMainProgressBar;
	private ProgressDialog mProgressDialog;
	private Button sendInviteButton;
	/**
	 * totalInvitation mirrors the size of the manager's invitation list; numInvites holds the
	 * recipient count of the last send, used for the result toast.
	 */
	private int totalInvitation = 0;
	private int numInvites;

	/**
	 * Set true by the first sync or friends update; until then the first section is omitted and
	 * the query button stays disabled.
	 */
	private boolean loaded = false;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Window features must be requested before setContentView, or Android throws when content
		// has already been added.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);

		setDefaultKeyMode(DEFAULT_KEYS_SHORTCUT);
		getWindow().requestFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.activity_contacts_main);
		populateGlobalTitleBar();

		mMainProgressBar = (LinearLayout) findViewById(R.id.main_progress_bar_layout);
		mContactManager = ContactManager.getInstance();
		mContactManager.addObserver(this);

		// Loading and clearing happen only on a fresh start; on recreation the singleton manager's
		// checked state is left alone so the restored button count and checkboxes still match it.
		if (savedInstanceState == null) {
			setProgressBarIndeterminateVisibility(true);
			mMainProgressBar.setVisibility(View.VISIBLE);
			mContactManager.getContacts();
			mContactManager.clearCheckList();
		}

		sendInviteButton = (Button) findViewById(R.id.invite_send_button);
		sendInviteButton.setOnClickListener(mSendInviteListener);

		// The button starts disabled. After recreation its count is restored from the manager by
		// updateInviteButtonCount, which also runs on a sync update or a checkbox click.
		refreshMainList(savedInstanceState);

		sendInviteButton.setText("Send Invitations");
		sendInviteButton.setEnabled(false);
		if (savedInstanceState != null) {
			updateInviteButtonCount();
		}
	}

	// populate the title bar
	private void populateGlobalTitleBar() {
		View globalBar = findViewById(R.id.loopt_global_bar);

		// Get the screen title text field
		TextView screenTitleField = (TextView) findViewById(R.id.screen_title);
		screenTitleField.setText("Contacts");

		// Set the Main Menu button
		View mainMenu = globalBar.findViewById(R.id.main_menu);
		// The main-menu intent uses FLAG_ACTIVITY_CLEAR_TOP, so an existing menu instance in the
		// task is brought forward and activities above it are closed, instead of a new copy being
		// stacked.
		mainMenu.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent mainMenuIntent = new Intent("android.intent.action.loopt.mainmenu");
				mainMenuIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(mainMenuIntent);
			}
		});
	}

	@Override
	protected void onStart() {
		super.onStart();
		// The analytics session is opened in onStart and closed in onStop, so it spans exactly the
		// visible period.
		FlurryManager.startFlurrySession(this);
	}

	@Override
	protected void onStop() {
		super.onStop();
		FlurryManager.stopFlurrySession(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Unregisters from the long-lived manager so its events no longer reach a destroyed
		// activity and post UI work to it.
		mContactManager.deleteObserver(this);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
			// Recounts from the manager at save time rather than trusting the cached value.
			totalInvitation = mContactManager.getInvitationList().size();
			outState.putInt(BUNDLE_KEY_INVITATION_NUMBER, totalInvitation);
			outState.putBoolean(BUNDLE_KEY_QUERY_LOOPT_FRIEND_STATUS, grantToQueryLooptFriends);
			outState.putBoolean(BUNDLE_KEY_CONTACTS_LOADED, loaded);
	}

	/**
	 * Rebuilds the whole adapter on every call. With a non-null Bundle it first restores the
	 * flags. The first section depends on them: not granted and not loaded gives no section; not
	 * granted but loaded gives one prompt row; granted with friends gives contact rows; granted
	 * without friends gives one "none found" row. Other contacts always follow as a second section
	 * when the manager has any.
	 */
	private void refreshMainList(Bundle savedInstanceState) {
		mainList = (ListView) findViewById(R.id.contact_list);

		mainList.setOnItemClickListener(mItemClickListener);
		if (savedInstanceState != null) {
			grantToQueryLooptFriends = savedInstanceState.getBoolean(BUNDLE_KEY_QUERY_LOOPT_FRIEND_STATUS);
			totalInvitation = savedInstanceState.getInt(BUNDLE_KEY_INVITATION_NUMBER);
			loaded = savedInstanceState.getBoolean(BUNDLE_KEY_CONTACTS_LOADED);
		}

		SeparatedListAdapter adapter = new SeparatedListAdapter(this);
		// Maps each projection row's "phone" and "name" values into the two TextViews; the phone
		// text later serves as the checkbox key.
		String[] project = { "phone", "name" };
		int[] to = { R.id.contact_phone, R.id.contact_name };

		if (grantToQueryLooptFriends) {
			if (mContactManager.hasLooptContacts()) {
				adapter.addSection(getString(INVITATION_TYPES[TYPE_LOOPT]), 
						new ContactAdapter(this, 
								               mContactManager.fetchLooptContactsProjection(), 
								               R.layout.item_contacts_list_complex, 
								               project, 
								               to));
			} else {
				adapter.addSection(getString(INVITATION_TYPES[TYPE_LOOPT]), 
						           new ArrayAdapter<String>(this,
						                                    R.layout.item_loopt_invite,
						                                    R.id.query_loopt_friend_view,
						                                    new String[] { getString(R.string.no_loopt_friend_text) }));
				}
		} else {
			if (loaded){
				adapter.addSection(getString(INVITATION_TYPES[TYPE_LOOPT]), new ArrayAdapter<String>(this, R.layout.item_loopt_invite,
				                   R.id.query_loopt_friend_view, new String[] { getString(R.string.query_loopt_friend_text) }));
			}
		}
		if (mContactManager.hasOtherContacts()){
		// The two section titles come from different resources, so each keeps its own entry in the
		// adapter's title-keyed map.
		adapter.addSection(getString(INVITATION_TYPES[TYPE_CONTACTS]), new ContactAdapter(this, 
		mContactManager.fetchOtherContactsProjection(), R.layout.item_contacts_list_complex, project, to));
		}
		mainList.setAdapter(adapter);
		// Asks the list to redraw once more one second later.
		mainList.postInvalidateDelayed(1000);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		LayoutInflater factory;

		switch (id) {

			case DIALOG_INVITATION_QUERY_IN_PROGRESS:
				mProgressDialog = new ProgressDialog(this);
				mProgressDialog.setMessage(getString(R.string.alert_dialog_query_in_progress));
				mProgressDialog.setIndeterminate(true);
				mProgressDialog.setCancelable(true);
				// Cancelling only closes this dialog; nothing here stops the query already
				// started.
				mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface di) {
					}

				});
				dialog = mProgressDialog;
				break;

			case DIALOG_INVITATION_SEND_CONFIRM:
				factory = LayoutInflater.from(this);
				View confirmView = factory.inflate(R.layout.dialog_invitation_confirm, null);
				TextView listText = (TextView) confirmView.findViewById(R.id.invite_list);
				// Text is filled here at creation, but the dialog is cached, so onPrepareDialog
				// refreshes it before every later show.
				listText.setText(mContactManager.getConfirmationList());
				
				TextView confirmText = (TextView) confirmView.findViewById(R.id.confirm_text);
				// International devices get an alternate confirmation text; otherwise the layout's
				// default text stays.
				if (DeviceInfo.isInternationalDevice(this)) {
					confirmText.setText(R.string.alert_dialog_invitation_confirm_text_itl);
				}

				AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
				alertDialogBuilder.setView(confirmView);
				alertDialogBuilder.setPositiveButton(R.string.alert_dialog_ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						doInvitation();
					}
				});

				View titleView = factory.inflate(R.layout.dialog_title, null);
				TextView title = (TextView) titleView.findViewById(R.id.dialog_title_text);
				title.setText(R.string.invitation_contacts_confirm);
				// A null listener means Cancel just dismisses the dialog and leaves the selections
				// untouched.
				alertDialogBuilder.setNegativeButton(R.string.alert_dialog_cancel, null);
				alertDialogBuilder.setCustomTitle(titleView);
				dialog = alertDialogBuilder.create();
				break;

			case DIALOG_INVITATION_SENDING:
				mProgressDialog = new ProgressDialog(this);
				mProgressDialog.setMessage(getString(R.string.invitation_contacts_sending));
				mProgressDialog.setIndeterminate(true);
				mProgressDialog.setCancelable(true);
				mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface di) {
						di.dismiss();
					}
				});
				dialog = mProgressDialog;
				break;

			case DIALOG_NETWORK_ERROR:
				factory = LayoutInflater.from(this);
				titleView = factory.inflate(R.layout.dialog_title, null);
				title = (TextView) titleView.findViewById(R.id.dialog_title_text);
				title.setText(R.string.invitation_contacts_dialog_title_failure);

				dialog = new AlertDialog.Builder(this)
					.setCustomTitle(titleView)
					.setMessage(getString(R.string.invitation_contacts_network_error))
					.setPositiveButton(R.string.alert_dialog_ok, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							// Acknowledging a network error closes the whole screen.
							finish();
						}
					}) .create();
				break;
			default:
				dialog = null;
		}
		return dialog;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		AlertDialog alertDialog;
		TextView listText;
		switch (id) {
			case DIALOG_INVITATION_SEND_CONFIRM:
				alertDialog = (AlertDialog) dialog;
				listText = (TextView) alertDialog.findViewById(R.id.invite_list);
				listText.setText(mContactManager.getConfirmationList());
				break;
		}
	}

	public void networkEvent(int message, NetworkPacket packet) {
		// dismissDialog throws IllegalArgumentException for an id never shown through showDialog,
		// so the failure is swallowed and the response is still handled.
		try {
			dismissDialog(DIALOG_INVITATION_SENDING);
		}catch (Exception e){}
		// The three invitation packet types are handled alike; responseCode 0 means success.
		if (packet instanceof InviteFriendsByNumberPacket 
				|| packet instanceof InviteFriendByIDPacket
				|| packet instanceof InviteFriendsByEmailPacket) {

			if (packet.responseCode == 0) {
				String str;
				// numInvites is at least 1 here, because doInvitation only sends when at least one
				// non-empty list produced a packet.
				if (numInvites == 1) {
					str = getString(R.string.invitation_contacts_sent_single);
				} else {
					// The count is prefixed to the plural text; with 3 invites the toast reads "3"
					// followed by that string.
					str = numInvites + getString(R.string.invitation_contacts_sent_plural);
				}

				final String text = str;
				// UI work is posted with runOnUiThread, as this callback comes from the network
				// provider.
				runOnUiThread(new Runnable() {
					public void run() {
						Toast.makeText(ContactActivity.this, text, Toast.LENGTH_SHORT).show();
						setResult(RESULT_OK);
						finish();
					}
				});

			} else {
				runOnUiThread(new Runnable() {
					public void run() {
						Toast.makeText(ContactActivity.this, getString(R.string.invitation_contacts_send_failure), 
								       Toast.LENGTH_LONG).show();
						// Cancels whichever progress dialog mProgressDialog last referred to; the
						// activity stays open so the user can retry.
						if (mProgressDialog != null) {
							mProgressDialog.cancel();
						}
					}
				});
			}
		}
	}

	/**
	 * Manager events are handled on the UI thread. A friends update and a contact sync are treated
	 * the same: mark loaded, rebuild without a Bundle so saved flags are not reread, hide
	 * progress, and remove the query dialog so it is rebuilt fresh next time.
	 */
	public void update(Observable observable, Object data) {
		if (data == ContactManager.EVENT_LOOPT_FRIENDS_UPDATES || data == ContactManager.EVENT_CONTACT_SYNC_UPDATES) {
			runOnUiThread(new Runnable() {
				public void run() {
					loaded = true;
					refreshMainList(null);

					setProgressBarIndeterminateVisibility(false);
					mMainProgressBar.setVisibility(View.GONE);
					removeDialog(DIALOG_INVITATION_QUERY_IN_PROGRESS);
					// With no contacts at all, the list and bottom bar are hidden and only a toast
					// explains why.
					if (!mContactManager.hasContacts()) {
						mainList.setVisibility(View.GONE);
						findViewById(R.id.bottom_bar).setVisibility(View.GONE);
						Toast.makeText(ContactActivity.this, R.string.invitation_contacts_no_contacts, 
								       Toast.LENGTH_LONG).show();
					}

					updateInviteButtonCount();
				}
			});

		} else if (data == ContactManager.EVENT_NETWORK_ERROR) {
			runOnUiThread(new Runnable() {
				public void run() {
					refreshMainList(null);
					setProgressBarIndeterminateVisibility(false);
					mMainProgressBar.setVisibility(View.GONE);
					removeDialog(DIALOG_INVITATION_QUERY_IN_PROGRESS);
					showDialog(DIALOG_NETWORK_ERROR);
				}
			});
		}
	}

	/**
	 * The manager fills the three lists, and one packet is built per non-empty list, so at most
	 * three go out in a single pooled async request. Example: 2 phones and 1 email give numInvites
	 * 3 and two packets.
	 */
	private void doInvitation() {
		ArrayList<Long> phoneList = new ArrayList<Long>();
		ArrayList<String> emailList = new ArrayList<String>();
		ArrayList<Guid> idList = new ArrayList<Guid>();
		ArrayList<NetworkPacket> packets = new ArrayList<NetworkPacket>(3);

		numInvites = 0;
		mContactManager.getAllInvitations(phoneList, emailList, idList);
		if (!phoneList.isEmpty()) {
			numInvites += phoneList.size();
			String[] phoneNumbers = new String[phoneList.size()];
			for (int i = 0; i < phoneNumbers.length; i++) {
				// Numbers are held as Long and converted to their decimal text for the packet.
				phoneNumbers[i] = String.valueOf(phoneList.get(i));
			}
			packets.add(new InviteFriendsByNumberPacket(phoneNumbers));
		}

		if (!emailList.isEmpty()) {
			numInvites += emailList.size();
			String[] emails = emailList.toArray(new String[0]);
			packets.add(new InviteFriendsByEmailPacket(emails));
		}

		if (!idList.isEmpty()) {
			numInvites += idList.size();
			Guid[] friendIds = idList.toArray(new Guid[0]);
			packets.add(new InviteFriendByIDPacket(friendIds));
		}

		// When every list is empty, nothing is sent and no progress dialog is shown.
		if (!packets.isEmpty()) {
			CoreServices.getNetworkProvider().poolRequestsAsync((NetworkPacket[]) packets.toArray(new NetworkPacket[0]), this);
			FlurryManager.traceEvent("Add_Friends_Contacts_Send_Invite_Button");
			showDialog(DIALOG_INVITATION_SENDING);
		}
	}

	/**
	 * Text follows the count: 0 gives the disabled "Send Invitations", 1 gives "Send 1
	 * Invitation", and 3 gives "Send 3 Invitations".
	 */
	private void updateInviteButtonCount() {
		totalInvitation = mContactManager.getInvitationList().size();
		if (totalInvitation == 0) {
			sendInviteButton.setText("Send Invitations");
			sendInviteButton.setEnabled(false);
		} else {
			sendInviteButton.setText("Send " + totalInvitation + " Invitation" + (totalInvitation > 1 ? "s" : ""));
			sendInviteButton.setEnabled(true);
		}
	}

	/**
	 * Listen to user selection of phone numbers and toggle them accordingly
	 */
	private AdapterView.OnItemClickListener mItemClickListener = new AdapterView.OnItemClickListener() {

		// Scans the row's direct children. A visible, enabled query button starts the friends
		// query. A phone TextView supplies the key: an email stays as-is, and a phone such as
		// "555-123-4567" becomes "5551234567". A CheckBox child is toggled. The status is stored
		// only when both a checkbox and a key were found, and the key is derived exactly as
		// getView derives it, so both agree.
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			View tempView;
			boolean checked = false;
			boolean isChecked = false;
			String key = null;
			ViewGroup contactView = ((ViewGroup) view);
			for (int j = 0; j < contactView.getChildCount(); j++) {
				tempView = contactView.getChildAt(j);
				// Handle the Button click in the activity
				Button tempBtn = (Button) tempView.findViewById(R.id.button_query_loopt_friend);
				if (tempBtn != null && tempBtn.isEnabled() && tempBtn.getVisibility() == View.VISIBLE) {
					showDialog(DIALOG_INVITATION_QUERY_IN_PROGRESS);
					setProgressBarIndeterminateVisibility(true);
					mContactManager.queryForLooptContacts();
					grantToQueryLooptFriends = true;
				}
				// if it is a contact item
				TextView textView = (TextView) tempView.findViewById(R.id.contact_phone);
				if (textView != null) {
					key = textView.getText().toString();
					if (!key.contains("@"))
						key = PhoneNumberUtils.stripSeparators(key);
				}
				if (tempView instanceof CheckBox) {
					CheckBox cb = (CheckBox) tempView;
					cb.toggle();
					isChecked = cb.isChecked();
					checked = true;
				}

			}
			if (checked && key != null) {
				mContactManager.setContactStatus(key, isChecked);
				updateInviteButtonCount();
			}
		}
	};

	private View.OnClickListener mSendInviteListener = new View.OnClickListener() {
		public void onClick(View v) {
			showDialog(DIALOG_INVITATION_SEND_CONFIRM);
		}
	};

	/**
	 * Delegates rendering unchanged to SimpleAdapter.
	 */
	class ContactAdapter extends SimpleAdapter {

		public ContactAdapter(Context context, List<? extends Map<String, ?>> data,
				int resource, String[] from, int[] to) {
			super(context, data, resource, from, to);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = super.getView(position, convertView, parent);
			return view;
		}
	}
	
	/**
	 * Flattens several adapters into one list, with one header row before each section's rows.
	 * Example: sections A (2 items) and B (3 items) give 7 rows. Position 0 is header A, 1–2 are
	 * A's items, 3 is header B, and 4–6 are B's items 0–2.
	 */
	public class SeparatedListAdapter extends BaseAdapter {

		public static final int TYPE_SECTION_HEADER = 0;

		/**
		 * LinkedHashMap keeps insertion order, so positions follow addSection order, and a
		 * section's index matches its title's index in headers.
		 */
		public final Map<String, Adapter> sections = new LinkedHashMap<String, Adapter>();
		public final ArrayAdapter<String> headers;

		public SeparatedListAdapter(Context context) {
			headers = new ArrayAdapter<String>(context, R.layout.item_contacts_list_header);
		}

		public void addSection(String section, Adapter adapter) {
			headers.add(section);
			sections.put(section, adapter);
		}

		/**
		 * Walks sections, subtracting each section's size including its header. With the example
		 * above, position 4 skips A (size 3), leaving 1, which maps to B.getItem(0). Past the end
		 * it returns null.
		 */
		public Object getItem(int position) {
			for (Object section : sections.keySet()) {
				Adapter adapter = sections.get(section);
				int size = adapter.getCount() + 1;

				// check if position inside this section
				if (position == 0)
					return section;
				if (position < size)
					return adapter.getItem(position - 1);

				// otherwise jump into next section
				position -= size;
			}
			return null;
		}

		public int getCount() {
			// total together all sections, plus one for each section header
			int total = 0;
			for (Adapter adapter : sections.values())
				total += adapter.getCount() + 1;
			return total;
		}

		/**
		 * Type 0 is reserved for headers and each section adds its own types. Two single-type
		 * sections give 3.
		 */
		public int getViewTypeCount() {
			// assume that headers count as one, then total all sections
			int total = 1;
			for (Adapter adapter : sections.values())
				total += adapter.getViewTypeCount();
			return total;
		}

		/**
		 * Offsets each section's types past the earlier ones, so A's rows get 1 and B's get 2 in
		 * the example. This keeps each type below getViewTypeCount, and the list only recycles
		 * views of matching type. Out of range it returns -1.
		 */
		public int getItemViewType(int position) {
			int type = 1;
			for (Object section : sections.keySet()) {
				Adapter adapter = sections.get(section);
				int size = adapter.getCount() + 1;

				// check if position inside this section
				if (position == 0)
					return TYPE_SECTION_HEADER;
				if (position < size)
					return type + adapter.getItemViewType(position - 1);

				// else jump into next section
				position -= size;
				type += adapter.getViewTypeCount();
			}
			return -1;
		}

		public boolean areAllItemsSelectable() {
			return false;
		}

		@Override
		public boolean isEnabled(int position) {
			return (getItemViewType(position) != TYPE_SECTION_HEADER);
		}

		/**
		 * Headers come from the headers adapter by section number; other rows come from the
		 * section's adapter. Recycled rows would keep stale checks, so each checkbox is reset from
		 * the manager's stored status. The query button stays disabled until loaded, is hidden
		 * once a granted query found no friends, and otherwise starts the query on click.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = null;
			View tempView;
			int sectionnum = 0;
			for (Object section : this.sections.keySet()) {
				Adapter adapter = sections.get(section);
				int size = adapter.getCount() + 1;
				if (position == 0) {
					view = headers.getView(sectionnum, convertView, parent);
					return view;
				}
				
				if (position < size) {
					view = adapter.getView(position - 1, convertView, parent);
					if(view instanceof ViewGroup){
						ViewGroup contactView = ((ViewGroup) view);
						for (int j = 0; j < contactView.getChildCount(); j++) {
							tempView = contactView.getChildAt(j);
							if (tempView instanceof CheckBox) {
								TextView textView = (TextView) contactView.findViewById(R.id.contact_phone);
								if (textView != null) {
									String key = textView.getText().toString();
									if (!key.contains("@"))
										key = PhoneNumberUtils.stripSeparators(key);
									// get the checkbox status and update
									boolean status = mContactManager.getContactStatus(key);
									((CheckBox) tempView).setChecked(status);
								}
							}
							Button tempBtn = (Button) tempView.findViewById(R.id.button_query_loopt_friend);
							if (tempBtn != null) {
								tempBtn.setEnabled(loaded);
								if (grantToQueryLooptFriends && !mContactManager.hasLooptContacts()) {
									tempBtn.setVisibility(View.GONE);
								} else { 
									tempBtn.setOnClickListener(new View.OnClickListener() {
										public void onClick(View v) {
											mContactManager.queryForLooptContacts();
											grantToQueryLooptFriends = true;
											showDialog(DIALOG_INVITATION_QUERY_IN_PROGRESS);
											setProgressBarIndeterminateVisibility(true);
										}
									});
								}
							}
						}
					}
					return view;
				}
				// otherwise jump into next section
				position -= size;
				sectionnum++;
			}
			return view;
		}

		/**
		 * The flattened position doubles as the row id.
		 */
		public long getItemId(int position) {
			return position;
		}

	}
}
