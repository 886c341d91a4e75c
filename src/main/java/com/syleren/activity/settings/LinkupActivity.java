/*
 * Requests a link URL from the network as soon as it is created and closes itself when the reply
 * arrives. On a response code of 0 it returns RESULT_OK and opens a Twitter web view activity with
 * that URL; any other code returns RESULT_CANCELED. A Flurry analytics session is open between
 * onStart and onStop.
 */
package com.syleren.activity.settings;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.syleren.framework.inf.ILptNetworkListener;
import com.syleren.managers.FlurryManager;
import com.syleren.network.NetworkPacket;
import com.syleren.network.packets.GetLooptLinkUrlPacket;
import com.syleren.service.CoreServices;

public class LinkupActivity extends Activity implements ILptNetworkListener
{

	public static byte TYPE_FACEBOOK = 1;
	public static byte TYPE_TWITTER  = 2;
	
	private byte type = 0; 
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
    	super.onCreate(savedInstanceState);
    	
    
   		Intent intent = getIntent();
		
		// The type extra is read only when it is present and of type Byte; otherwise type stays 0.
		if (intent != null && intent.getExtras() != null)
		{
			Bundle extra = intent.getExtras();
			Object typeOb = extra.get("loopt_linkup_type");
			if (typeOb instanceof Byte)
			{
				type = (Byte) typeOb;
			}
		}
		
		GetLooptLinkUrlPacket linkRequest = new GetLooptLinkUrlPacket();
		
		CoreServices.getNetworkProvider().executeRequestAsync(linkRequest, this);
	}

	public void networkEvent(int message, NetworkPacket packet)
	{
		// Packets of other types are ignored and leave the activity open.
		if (packet instanceof GetLooptLinkUrlPacket)
		{
			GetLooptLinkUrlPacket response = (GetLooptLinkUrlPacket)packet;
		
			if (response.responseCode == 0)
			{				
				setResult(RESULT_OK);
				
				String url = response.url;
			
				FlurryManager.traceEvent("Twitter_Login");
				
				Intent intent = new Intent("android.intent.action.loopt.twitter.webview");
				
				// FLAG_ACTIVITY_CLEAR_TOP removes the activities above an existing instance of the
				// target, if one is on the stack.
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			
				intent.putExtra("lpt_twitter_link_url", url);
				
				startActivity(intent);
			}
			else setResult(RESULT_CANCELED);
				
			finish();
		}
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
}
