/*
 * Shows the Chompon user's saved payment cards in a list and lets a tap choose the default card.
 * The activity listens to ChomponManager for card data. onResume and the refresh menu item show
 * the spinner and request the cards, and handleMessage later reloads the list from the manager's
 * cards and hides the spinner. Tapping a row that is not already the default sets that card on the
 * ChomponUser and closes the screen. The title bar's add button opens the card detail screen for a
 * result, and a popup class offers modify and delete actions for one card.
 */
package com.syleren.activity.deal;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.syleren.R;
import com.syleren.chompon.ChomponManager;
import com.syleren.chompon.ChomponUser;
import com.syleren.data.deal.CreditCard;
import com.syleren.extension.BetterPopupWindow;
import com.syleren.framework.inf.ILptServiceListener;
import com.syleren.managers.FlurryManager;

import java.util.ArrayList;

public class CreditCardListActivity extends ListActivity implements ILptServiceListener {

	/**
	 * Item id used both to find or add the refresh entry in onPrepareOptionsMenu and to recognise
	 * it in onOptionsItemSelected.
	 */
	private static final int MENU_ID_REFRESH = Menu.FIRST + 1;

	/**
	 * Backing list for the adapter; it starts empty, so getCount returns 0 until reloadListView
	 * points it at the manager's list.
	 */
	ArrayList<CreditCard> mCreditCards = new ArrayList<CreditCard>();
	BaseAdapter mCCListAdapter;
	LayoutInflater mInflator;
	ListView mListView;
	/**
	 * Request code for the add-card screen; onActivityResult acts only on OK results that carry
	 * this code.
	 */
	protected final int CREDIT_CARD_ADD_REQUEST = 1;

	/**
	 * Shared singleton, registered as a listener in onCreate and removed in onDestroy so callbacks
	 * stop reaching this activity once it is destroyed.
	 */
	protected ChomponManager mChomponManager;

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Must come before setContentView, which Android requires for window features; the layout
		// supplies its own title bar, filled in by populateGlobalTitleBar.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_creditcard_list);

		// Runs after setContentView because it looks up views in the inflated layout.
		populateGlobalTitleBar();

		mInflator = LayoutInflater.from(this);
		mCCListAdapter = new CreditCardListAdapter();

		mListView = getListView();
		setListAdapter(mCCListAdapter);
		mListView.setOnItemClickListener(mCatClickListener);

		// Chompon Manager
		mChomponManager = ChomponManager.getInstance();
		// Registering here means handleMessage receives the replies to the requests made in
		// onResume and from the refresh item.
		mChomponManager.addListener(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (mChomponManager != null) {
			mChomponManager.removeListener(this);
		}
	}

	/**
	 * The main-menu button opens the main menu activity and clears activities above it. The right
	 * button gets an add icon, is made visible and forwards to onCCAddclick.
	 */
	private void populateGlobalTitleBar() {
		View globalBar = (View) this.findViewById(R.id.loopt_global_bar);
		TextView title = (TextView) this.findViewById(R.id.screen_title);
		title.setText("Payment Options");

		View mainMenu = (View) globalBar.findViewById(R.id.main_menu);
		mainMenu.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				FlurryManager.traceEvent("Global_Main_Menu_Button", FlurryManager.getMapTuple("Calling_From",
						"Friend_Tabs"));
				Intent mainMenu = new Intent("android.intent.action.loopt.mainmenu");
				mainMenu.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(mainMenu);
			}
		});

		ImageButton command = (ImageButton) globalBar.findViewById(R.id.right_button);
		command.setImageResource(R.drawable.a_places_title_add);
		
		command.setVisibility(View.VISIBLE);
		command.setOnClickListener(new View.OnClickListener() {
			public void onClick(final View v) {
				onCCAddclick(v);
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Cards are requested each time the screen comes back to the front, for example after
		// returning from the detail screen; handleMessage hides the spinner again.
		showSpinner(true);
		mChomponManager.getChomponCreditCards(true);
	}

	@Override
	protected void onStart() {
		super.onStart();
		FlurryManager.startFlurrySession(this);
	}

	@Override
	protected void onStop() {
		super.onStop();
		FlurryManager.stopFlurrySession(this);
	}

	/**
	 * Points the backing list at whatever list the manager returns and tells the adapter to
	 * redraw. It is called on the UI thread from handleMessage and after a delete confirmed in the
	 * popup.
	 */
	private void reloadListView() {
		mCreditCards = ChomponManager.getInstance().getUserCreditCards();
		if (mCCListAdapter != null)
			mCCListAdapter.notifyDataSetChanged();
	}

	public void onCancelClick(View v) {
		finish();
	}

	/**
	 * Opens the card detail screen without a card extra, unlike the row's command view. Its result
	 * arrives in onActivityResult under CREDIT_CARD_ADD_REQUEST.
	 */
	public void onCCAddclick(View v) {
		FlurryManager.traceEvent("Deal_Credit_Card_List_Add");
		Intent mainMenu = new Intent("android.intent.action.loopt.deal.creditcard.detail");
		mainMenu.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivityForResult(mainMenu, CREDIT_CARD_ADD_REQUEST);
	}

	/**
	 * Posts to the UI thread so it can be called from manager callbacks as well as from lifecycle
	 * and menu code.
	 */
	public void showSpinner(final boolean visible) {
		runOnUiThread(new Runnable() {
			public void run() {
				findViewById(R.id.loading).setVisibility(visible ? View.VISIBLE : View.GONE);
			}
		});
	}

	/**
	 * Only service 7 is handled. Messages 5 and 6 log an event carrying the message id and reload
	 * the list on the UI thread, and any message from that service hides the spinner. Other
	 * services are ignored, and null is always returned.
	 */
	public Object handleMessage(final int serviceID, final int messageID, final Object data) {
		if (serviceID == 7) {
			if (messageID == 6 || messageID == 5) {
				FlurryManager.traceEvent("Chompon_Get_CreditCards",
						FlurryManager.getMapTuple("Chompon_Get_CreditCards", String.valueOf(messageID)));
				runOnUiThread(new Runnable() {
					public void run() {
						reloadListView();
					}
				});
			}
			showSpinner(false);
		}
		return null;
	}

	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// A cancelled add leaves this screen open. An OK result closes it, and the new-card flag
		// is passed back to the caller only when the detail screen set it; otherwise no result is
		// set here.
		if (resultCode == Activity.RESULT_OK) {
			if (requestCode == CREDIT_CARD_ADD_REQUEST) {
				boolean newCardAdded = data.getBooleanExtra("lpt_deal_new_card_added", false);
				if (newCardAdded) {
					Intent extraData = new Intent();
					extraData.putExtra("lpt_deal_new_card_added", true);
					setResult(Activity.RESULT_OK, extraData);
				}
				finish();
			}
		}
	}

	public boolean onPrepareOptionsMenu(final Menu menu) {
		// The options menu object is kept between calls, so the refresh item is created only the
		// first time.
		MenuItem item = menu.findItem(MENU_ID_REFRESH);
		if (item == null) {
			item = menu.add(Menu.NONE, MENU_ID_REFRESH, Menu.NONE, R.string.menu_journal_refresh);
			item.setIcon(R.drawable.ic_all_menu_refresh);
		}
		return super.onPrepareOptionsMenu(menu);
	}

	public boolean onOptionsItemSelected(final MenuItem item) {
		boolean rc = true;

		switch (item.getItemId()) {
		case MENU_ID_REFRESH:
			// Sends the same request as onResume; nothing happens if the manager is null.
			if (mChomponManager != null) {
				showSpinner(true);
				mChomponManager.getChomponCreditCards(true);
			}
			break;
		default:
			rc = super.onOptionsItemSelected(item);
			break;
		}

		return rc;
	}

	/**
	 * Tapping the row that is already the default does nothing. Tapping any other row makes its
	 * card the user's default, using the card from the row tag set in getView, and closes the
	 * list.
	 */
	AdapterView.OnItemClickListener mCatClickListener = new AdapterView.OnItemClickListener() {
		public void onItemClick(final AdapterView<?> adapter, final View view, final int position, final long id) {
			CheckBox defaultItemCheckBox = (CheckBox) view.findViewById(R.id.cc_default_checkbox);
			if (!defaultItemCheckBox.isChecked()) {
				if (view.getTag() instanceof CreditCard) {
					CreditCard cc = (CreditCard) view.getTag();
					ChomponUser mUser = ChomponManager.getInstance().getChomponUser();
					if (mUser != null) {
						mUser.setDefaultCreditCard(cc);
					}
				}

				if (mCCListAdapter != null) {
					mCCListAdapter.notifyDataSetChanged();
				}

				finish();
			}
		}
	};

	/**
	 * Reads mCreditCards on every call, so reassigning the field in reloadListView followed by
	 * notifyDataSetChanged is enough to refresh the rows.
	 */
	class CreditCardListAdapter extends BaseAdapter {
		public int getCount() {
			return mCreditCards.size();
		}

		public Object getItem(final int position) {
			return mCreditCards.get(position);
		}

		public long getItemId(final int position) {
			return position;
		}

		public View getView(final int position, final View convertView, final ViewGroup parent) {
			View view = convertView;
			// Inflates only when no recycled row is offered; a recycled row's text, checkbox, tags
			// and listener are all overwritten below.
			if (view == null) {
				view = mInflator.inflate(R.layout.item_creditcard_list_row, null);
			}

			CreditCard cc = mCreditCards.get(position);

			((TextView) view.findViewById(R.id.card_number)).setText(cc.getCardEnding(CreditCardListActivity.this));
			CheckBox checkbox = (CheckBox) view.findViewById(R.id.cc_default_checkbox);
			checkbox.setChecked(cc.isDefault());

			View commandView = view.findViewById(R.id.card_command_view);
			// The command view carries its own card tag, so its click handler opens the detail
			// screen for the card this row currently shows.
			commandView.setTag(cc);
			commandView.setOnClickListener(new OnClickListener() {

				public void onClick(View v) {
					if (v.getTag() instanceof CreditCard) {
						CreditCard cc = (CreditCard) v.getTag();
						Intent commandIntent = new Intent("android.intent.action.loopt.deal.creditcard.detail");
						commandIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						commandIntent.putExtra("lpt_credit_card", cc);
						startActivity(commandIntent);
					}
				}
			});

			// The row tag is what mCatClickListener reads to learn which card was tapped.
			view.setTag(cc);

			return view;
		}
	}

	/**
	 * Popup anchored to a view that offers modify and delete actions for one card. Each action
	 * view is tagged with ACTION_MODIFY or ACTION_DELETE, and a single onClick dispatches on that
	 * tag.
	 */
	private static class CommandsPopupWindow extends BetterPopupWindow implements OnClickListener {

		protected static final int ACTION_MODIFY = 0;
		protected static final int ACTION_DELETE = 1;

		protected Activity mOwnerActivity;
		protected CreditCard creditCard;

		/**
		 * Create a CommandsPopupWindow
		 * 
		 * @param anchor
		 *            the view that the PopupWindow will be displaying 'from'
		 */
		public CommandsPopupWindow(Activity ownerActivity, View anchor, CreditCard cc) {
			super(anchor);
			mOwnerActivity = ownerActivity;
			creditCard = cc;
		}

		/**
		 * Builds the content from item_commands_popup and tags each action view with its Integer
		 * action code so onClick can tell them apart.
		 */
		protected void onCreate() {

			LayoutInflater inflater = (LayoutInflater) anchor.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			View root = inflater.inflate(R.layout.item_commands_popup, null);

			View modifyView = root.findViewById(R.id.cc_modify);
			modifyView.setTag(ACTION_MODIFY);
			modifyView.setOnClickListener(this);

			View deleteView = root.findViewById(R.id.cc_delete);
			deleteView.setTag(ACTION_DELETE);
			deleteView.setOnClickListener(this);

			setContentView(root);
		}

		public void onClick(View v) {
			// The popup is dismissed before any action runs, so it closes even when the owner or
			// card is null or the tag is not an Integer.
			dismiss();

			if (mOwnerActivity != null && creditCard != null) {
				if (v.getTag() instanceof Integer) {
					int action = (Integer) v.getTag();

					if (action == ACTION_MODIFY) {
						Intent commandIntent = new Intent("android.intent.action.loopt.deal.creditcard.detail");
						commandIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						commandIntent.putExtra("lpt_credit_card", creditCard);
						mOwnerActivity.startActivity(commandIntent);

					} else if (action == ACTION_DELETE) {
						// Delete asks for confirmation first; only the accept button removes the
						// card from the user and reloads the list.
						String string = mOwnerActivity.getString(R.string.delete_credit_card, creditCard.getFormatedCardNumber());

						AlertDialog confirmDialog = new AlertDialog.Builder(mOwnerActivity).setMessage("" + string).setNegativeButton(
								R.string.button_cancel_label, new DialogInterface.OnClickListener() {
									public void onClick(final DialogInterface dialog, final int which) {
										dialog.dismiss();
									}
								}).setPositiveButton(R.string.button_accept_label, new DialogInterface.OnClickListener() {
							public void onClick(final DialogInterface dialog, final int which) {
								FlurryManager.traceEvent("Deal_Credit_Card_List_Delete");
								dialog.dismiss();
								ChomponUser mUser = ChomponManager.getInstance().getChomponUser();
								if (mUser != null) {
									mUser.removeCreditCard(creditCard);
								}
								((CreditCardListActivity) mOwnerActivity).reloadListView();
							}
						}).create();

						confirmDialog.show();
					}
				}
			}
		}
	}

}
