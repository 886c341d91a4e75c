/*
 * Lists the app's logged entries and lets the user refresh, clear or email them. refreshLogs
 * copies the logger's entries into the logs array, and the inner adapter reads that array for its
 * row count and row text. Each menu action changes the array and then calls notifyDataSetChanged
 * so the list redraws. The title bar's right button joins the same array into one text, one entry
 * per line, and hands it to the platform email call. Before every copy, text saved under the
 * invalidSession preference is printed into the logger so it appears in the list.
 */
package com.syleren.activity.utils;

import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.TextView;

import com.syleren.LooptApplication;
import com.syleren.R;
import com.syleren.log.LogEntry;
import com.syleren.log.ILogger;
import com.syleren.log.LoggerFactory;
import com.syleren.managers.FlurryManager;
import com.syleren.managers.LooptPreferenceManager;
import com.syleren.service.CoreServices;

import java.util.LinkedList;

public class DebugActivity extends ListActivity {
	/**
	 * This is the menu item id for the refresh menu item.
	 */
	public static final int MENU_REFRESH = Menu.FIRST;
	
	/**
	 * This is the menu item id for the clear log menu item.
	 */
	public static final int MENU_CLEAR = MENU_REFRESH + 1;

	/**
	 * The layout inflater to use.
	 */
	private LayoutInflater mInflator;

	/**
	 * The List view Adapter.
	 */
	private LocationListAdapter mListAdapter;

	/**
	 * The log entries that are displayed for this instance.
	 */
	private LogEntry[] logs;
	
	int modeIndex = 0;

	/* (non-Javadoc)
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Hide the window title; the layout provides its own title bar.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		// Setup the content view.
		setContentView(R.layout.activity_debug);

		// Get the layout inflator.
		mInflator = LayoutInflater.from(this);

		// Need to setup the custom title and menu buttons yourself, when you use
		// custom layouts.
		populateGlobalTitleBar();
		// Fills logs before the adapter is created, so the list has entries from its first draw.
		this.refreshLogs();
		
		// Create our adapters and set our list view adapter.
		mListAdapter = new LocationListAdapter(this);
		setListAdapter(mListAdapter);
	}
	
	private void refreshLogs(){
		// Runs on every refresh, so while that preference holds text, the same text is added to
		// the logger again each time.
		dumpInvalidSessionLog();
		// The cast expects getLogs to return a LinkedList. toArray takes a snapshot, so entries
		// logged afterwards only appear after the next refresh.
		LinkedList<LogEntry> list = (LinkedList<LogEntry>) LoggerFactory.getLogger().getLogs();
		logs = list.toArray(new LogEntry[0]);
	}
	
	private void dumpInvalidSessionLog(){
		String oldLog = LooptPreferenceManager.getStringValue(LooptApplication.getApplication(), "invalidSession");
		if(oldLog != null){
			LoggerFactory.getLogger().print(ILogger.SYSTEM, "DEBUG", oldLog, ILogger.INFORMATION);
		}
	}
	
	private void clearLogs(){
		// With logs null the adapter reports no rows and the email button sends an empty body. The
		// logger's own store is also cleared, so the next refresh starts over, apart from the
		// invalidSession text.
		logs = null;
		LoggerFactory.getLogger().clearLogs();
	}
	
	/**
	 * This sets up the global title bar.
	 */
	private void populateGlobalTitleBar() {
		// Set title properties.
		View globalBar = findViewById(R.id.loopt_global_bar);

		// Set the screen title.
		TextView screenTitle = (TextView) findViewById(R.id.screen_title);
		screenTitle.setText("Debug");

		// Set the main menu button.
		View mainMenu = globalBar.findViewById(R.id.main_menu);
		mainMenu.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				FlurryManager.traceEvent("Global_Main_Menu_Button", FlurryManager.getMapTuple("Calling_From", "Debug"));
				
				// Transfer the user to the main menu.
				Intent intent = new Intent("android.intent.action.loopt.mainmenu");
				// CLEAR_TOP closes any activities stacked above an existing main menu rather than
				// stacking a new one on top.
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
			}
			
		});
		
		ImageButton command = (ImageButton) globalBar.findViewById(R.id.right_button);
		command.setVisibility(View.VISIBLE);
		command.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				StringBuilder builder = new StringBuilder();
				// logs is null after a clear, hence the check. For example, two entries give their
				// two texts, each followed by a newline.
				if (logs != null) {
					for(int i=0; i< logs.length; i++){
						builder.append(logs[i].toString()).append("\n");
					}
				}
				CoreServices.getPlatformInvoker().email(builder.toString());
			}			
		});
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onDestroy()
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onCreateOptionsMenu(android.view.Menu)
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The ids are Menu.FIRST and the next integer; order values 0 and 1 place refresh before
		// clear.
		menu.add(0, MENU_REFRESH, 0, R.string.menu_refresh).setIcon(R.drawable.ic_all_menu_refresh);
		menu.add(0, MENU_CLEAR, 1, R.string.menu_clear_log).setIcon(android.R.drawable.ic_menu_delete);
		return super.onCreateOptionsMenu(menu);
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onOptionsItemSelected(android.view.MenuItem)
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// This method calls the default implementation when our handler does not process
		// the menu press.
		boolean handled = false;

		// Process the pressed menu.
		switch (item.getItemId()) {
			case MENU_REFRESH: {
				this.refreshLogs();
				// notifyDataSetChanged makes the list call getCount and getView again against the
				// new array.
				mListAdapter.notifyDataSetChanged();
				handled = true;
				break;
			}

			case MENU_CLEAR: {
				this.clearLogs();
				mListAdapter.notifyDataSetChanged();
				handled = true;
				break;
			}

			// Handle any default cases.
			default : {
				// Items this screen does not own go to the default handler, and its return value
				// is passed on.
				handled = super.onOptionsItemSelected(item);
				break;
			}
		}
		return handled;
	}


	/**
	 * This is the custom list view adapter class for this instance.
	 */
	private class LocationListAdapter extends BaseAdapter {

		/**
		 * Constructor for our LocationListAdapter object.
		 * This has one parameter:
		 * @param context the context in which this adapter will provide views.
		 */
		public LocationListAdapter(Context context) {
			// Empty constructor.
		}

		/* (non-Javadoc)
		 * @see android.widget.Adapter#getCount()
		 */
		@Override
		public int getCount() {
			// Returns 0 while logs is null, so getView is never asked for a row after a clear.
			return (logs==null) ? 0 : logs.length;
		}

		/* (non-Javadoc)
		 * @see android.widget.Adapter#getItem(int)
		 */
		@Override
		public Object getItem(int position) {
			// Returns the position itself, not the entry; getView reads from logs directly.
			return position;
		}

		/* (non-Javadoc)
		 * @see android.widget.Adapter#getItemId(int)
		 */
		@Override
		public long getItemId(int position) {
			return position;
		}

		/* (non-Javadoc)
		 * @see android.widget.Adapter#getView(int, android.view.View, android.view.ViewGroup)
		 */
		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {

			// First see if there is an existing view to reuse before we create a new one.
			View view = convertView;
			// A recycled row is reused as is; only when none is offered is a new one inflated from
			// item_debug, with no parent.
			if (view == null) { // The view does not exist, so build it.
				// Create the view from the inflator.
				view = mInflator.inflate(R.layout.item_debug, null);
			}
			
			// Get the log entry.
			LogEntry loc = logs[position];
			// Set the log text.
			TextView logText = (TextView) view.findViewById(R.id.log);
			// Every row is overwritten here, so reused rows never keep an older entry's text.
			logText.setText(loc.toString());
			return view;
		}

		

	}

}
