/*
 * Confirmation screen shown after a deal-area request is saved. It reuses the request-finish
 * layout with its own title and body strings. The return button logs the tap, finishes this screen
 * and reopens the deal tab on the make-deal tab, asking the place list to refresh. Analytics
 * sessions follow the activity's start and stop.
 */
package com.syleren.activity.deal;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.syleren.R;
import com.syleren.managers.FlurryManager;

public class DealSaveUDealRequestFinishActivity extends Activity
{

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // The same layout as the deal request finish screen; only the texts set below differ.
        this.setContentView(R.layout.activity_deal_request_finish);

        this.populateGlobalTitleBar();
        this.populateBodyText();
    }

    private void populateGlobalTitleBar()
    {
        View globalBar = findViewById(R.id.loopt_global_bar);
        TextView screenTitle = (TextView) findViewById(R.id.screen_title);
        // The title, and the Calling_From value logged by both buttons, identify this screen apart
        // from the deal request finish screen.
        screenTitle.setText(R.string.bring_udeal_here_title);

        View mainMenu = globalBar.findViewById(R.id.main_menu);
        mainMenu.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                FlurryManager
                        .traceEvent(
                                "Global_Main_Menu_Button",
                                FlurryManager
                                        .getMapTuple("Calling_From",
                                                "Deal_Bring_uDeal_Here_Finish"));

                Intent mainMenuIntent = new Intent(
                        "android.intent.action.loopt.mainmenu");
                mainMenuIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(mainMenuIntent);
            }
        });
    }

    private void populateBodyText()
    {
        TextView txtFinshTitle = (TextView) findViewById(R.id.av_txt_deal_request_finish_title);
        txtFinshTitle.setText(R.string.deal_area_request_title);

        TextView txtFinishBody = (TextView) findViewById(R.id.av_txt_deal_request_finish_body);
        txtFinishBody.setText(R.string.deal_area_request_body);
    }
    
	/**
	 * Return path to the deal tab; unlike the deal request finish screen, this one finishes itself
	 * before navigating.
	 */
	public void onReturnClick(View view)
	{
		FlurryManager.traceEvent("Deal_Main_Tab", FlurryManager.getMapTuple("Calling_From", "Deal_Bring_uDeal_Here_Finish"));
		
		// Finishing first removes this screen from the back stack even when CLEAR_TOP has nothing
		// to clear.
		this.finish();
		
		Intent mainMenuIntent = new Intent("android.intent.action.loopt.deal.tab");
		mainMenuIntent.putExtra("tab_to_focus", DealMainTabActivity.TAB_MAKE_DEAL_INDEX);
		// Adds a force-refresh flag alongside the tab index, so the receiving tab can reload its
		// place list.
		mainMenuIntent.putExtra("lpt_place_list_force_refresh", true);
		mainMenuIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(mainMenuIntent);
	}
	
	@Override
    protected void onStart()
    {
        super.onStart();
        // Starts the analytics session, paired with the stop in onStop.
        FlurryManager.startFlurrySession(this);
    }

    @Override
    protected void onStop()
    {
        super.onStop();
        FlurryManager.stopFlurrySession(this);
    }
}
