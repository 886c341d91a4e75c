/*
 * Confirmation screen shown after a deal request succeeds. It sets the title and fixed body texts
 * on the shared request-finish layout. It offers a main-menu button and a return button that opens
 * the deal tab on the make-deal tab. Analytics sessions are opened and closed with the activity's
 * start and stop.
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

public class DealRequestFinishActivity extends Activity
{

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Must come before setContentView, which this window feature request cannot follow.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.setContentView(R.layout.activity_deal_request_finish);

        this.populateGlobalTitleBar();
        this.populateBodyText();
    }

    private void populateGlobalTitleBar()
    {
        View globalBar = findViewById(R.id.loopt_global_bar);
        TextView screenTitle = (TextView) findViewById(R.id.screen_title);
        screenTitle.setText(R.string.make_a_deal);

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
                                                "Deal_Request_Finish"));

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
        // Both texts are fixed strings; the layout is shared with other finish screens, which set
        // their own texts.
        txtFinshTitle.setText(R.string.deal_finish_label);

        TextView txtFinishBody = (TextView) findViewById(R.id.av_txt_deal_request_finish_body);
        txtFinishBody.setText(R.string.deal_finish_message);
    }
    
	/**
	 * Logs the tap and opens the deal tab with the make-deal tab index in "tab_to_focus". This
	 * screen is not finished here; CLEAR_TOP removes it only if the deal tab activity already sits
	 * below it in the task.
	 */
	public void onReturnClick(View view)
	{
		FlurryManager.traceEvent("Deal_Main_Tab", FlurryManager.getMapTuple("Calling_From", "Deal_Request_Finish"));
		
		Intent mainMenuIntent = new Intent("android.intent.action.loopt.deal.tab");
		mainMenuIntent.putExtra("tab_to_focus", DealMainTabActivity.TAB_MAKE_DEAL_INDEX);
		mainMenuIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(mainMenuIntent);
	}
	
	@Override
    protected void onStart()
    {
        super.onStart();
        // Paired with the stop in onStop, so the analytics session covers the time the screen is
        // visible.
        FlurryManager.startFlurrySession(this);
    }

    @Override
    protected void onStop()
    {
        super.onStop();
        FlurryManager.stopFlurrySession(this);
    }
}
