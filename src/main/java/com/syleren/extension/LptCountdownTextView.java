/*
 * A TextView that shows a countdown, rewrites its text on each one-second tick, then shows a
 * finish string and notifies an optional ITippable listener. The deadline is saved as
 * elapsedRealtime, so detaching cancels the timer and reattaching restarts it with the remaining
 * time, clamped at zero.
 */
package com.syleren.extension;

import android.content.Context;
import android.os.CountDownTimer;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.widget.TextView;

import com.syleren.R;
import com.syleren.framework.inf.ITippable;

import java.text.NumberFormat;

public class LptCountdownTextView extends TextView implements ITippable {
	
	long millisUtilFinished = 0L;
	ITippable tipListener; //Used to listen to timer expiration event
	LptCountDownTimer countdowntimer;
	long endRealtime = 0L;
	boolean pausedOnDetach = false;
	
	public LptCountdownTextView(Context context) {
		super(context);
	}

	public LptCountdownTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public LptCountdownTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	public void setMillisUntilFinished(long mills) {
		if (countdowntimer != null) {
			countdowntimer.cancel();
		}
		millisUtilFinished = mills;
		// Used by onAttachedToWindow to restart with the time left rather than the original
		// length.
		endRealtime = SystemClock.elapsedRealtime() + mills;
		countdowntimer = new LptCountDownTimer(millisUtilFinished, 1000);
		countdowntimer.start();
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		if (countdowntimer != null) {
			countdowntimer.cancel();
			pausedOnDetach = true;
		}
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		if (pausedOnDetach) {
			pausedOnDetach = false;
			setMillisUntilFinished(Math.max(0L, endRealtime - SystemClock.elapsedRealtime()));
		}
	}
	
	public void setTipListener(ITippable listener) {
		tipListener = listener;
	}

	@Override
	public void onTimerExpired() {
		setText("");
	}
	
	class LptCountDownTimer extends CountDownTimer {
		final long msInADay = 86400000;
		final NumberFormat format = NumberFormat.getInstance();

		public LptCountDownTimer(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
			// Pads each field to two digits, so 5 formats as 05.
			format.setMinimumIntegerDigits(2);
		}

		@Override
		public void onFinish() {
			countdowntimer = null;
			setText(R.string.countdown_finish);
			if (tipListener != null) {
				tipListener.onTimerExpired();
			}
		}

		@Override
		public void onTick(long millisUntilFinished) {
			// Only strictly more than a day shows days, hours and minutes. Exactly 86,400,000 ms
			// takes the other branch and shows 24h:00m:00s.
			if (millisUntilFinished > msInADay) {
				
				// Seconds are dropped here. For example, 90,061,000 ms is 1501 whole minutes,
				// giving 1 minute and 25 hours, then 1 hour and 1 day, shown as 01d:01h:01m.
				long unitCount = millisUntilFinished/60000;
				long minutes = unitCount % 60; //Remaining minutes
				unitCount /= 60; //Total number of hours
				long hours = unitCount % 24; //Remaining hours
				long days = unitCount/24; //Total number of days
				
				StringBuilder sb = new StringBuilder();
				sb.append(format.format(days)).append("d:");
				sb.append(format.format(hours)).append("h:");
				sb.append(format.format(minutes)).append("m");
				setText(sb.toString());
			
			} else {
				// Hours are not wrapped at 24 here. For example, 3,725,000 ms is 3725 seconds,
				// giving 5 seconds and 62 minutes, then 2 minutes and 1 hour, shown as
				// 01h:02m:05s.
				long unitCount = millisUntilFinished/1000;
				long seconds = unitCount % 60; //Remaining seconds
				unitCount /= 60; //Total number of mins
				long minutes = unitCount % 60; //Remaining minutes
				unitCount /= 60; //Total number of hours
				long hours = unitCount;
				
				StringBuilder sb = new StringBuilder();
				sb.append(format.format(hours)).append("h:");
				sb.append(format.format(minutes)).append("m:");
				sb.append(format.format(seconds)).append("s");
				setText(sb.toString());				
			}
		}

	}

}
