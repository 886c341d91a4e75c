/*
 * Shows a check-in prompt with an optional reward title from the "title" extra, and returns
 * RESULT_OK when onClickCheckin runs; leaving any other way gives the caller Android's default
 * RESULT_CANCELED.
 */
package com.syleren.activity.checkin;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.syleren.R;

public class RequireCheckinDialogActivity extends Activity {

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.activity_require_checkin);

		TextView rewardTitleField = (TextView) findViewById(R.id.reward_title);
		String rewardTitle = getIntent().getStringExtra("title");
		// A missing or blank title leaves the layout's own text in place.
		if (rewardTitle != null && !rewardTitle.trim().equals("")) {
			rewardTitleField.setText(rewardTitle);
		}
	}

	public void onClickCheckin(View v) {
		Intent intent = new Intent();
		setResult(RESULT_OK, intent);
		finish();
	}
}
