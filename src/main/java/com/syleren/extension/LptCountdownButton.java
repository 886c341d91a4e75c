/*
 * A button that stays enabled while a CountDownTimer runs, is disabled when the timer finishes,
 * and then notifies an optional ITippable listener. Ticks do not change the label. The deadline is
 * kept as an elapsedRealtime value, so a timer cancelled on detach can resume with the time left
 * when the view is reattached.
 */
package com.syleren.extension;

import android.content.Context;
import android.os.CountDownTimer;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.widget.Button;

import com.syleren.framework.inf.ITippable;

import java.text.NumberFormat;

public class LptCountdownButton extends Button implements ITippable {
	
	long millisUtilFinished = 0L;
	ITippable tipListener; //Used to listen to timer expiration event
	LptCountDownTimer countdowntimer;
	long endRealtime = 0L;
	boolean pausedOnDetach = false;
	
	public LptCountdownButton(Context context) {
		super(context);
	}

	public LptCountdownButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public LptCountdownButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	public void setMillisUntilFinished(long mills) {
		if (countdowntimer != null) {
			countdowntimer.cancel();
		}
		millisUtilFinished = mills;
		// Stored so onAttachedToWindow can work out the time left. For example, 10000 ms set at
		// elapsed 5000 gives 15000, and reattaching at 12000 restarts the timer with 3000.
		endRealtime = SystemClock.elapsedRealtime() + mills;
		setEnabled(true);
		countdowntimer = new LptCountDownTimer(millisUtilFinished, 1000);
		countdowntimer.start();
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		if (countdowntimer != null) {
			countdowntimer.cancel();
			// Only set while a timer exists. onFinish clears countdowntimer, so a finished
			// countdown is not restarted on reattach.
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
		final NumberFormat format = NumberFormat.getInstance();

		public LptCountDownTimer(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
			format.setMinimumIntegerDigits(2);
		}

		@Override
		public void onFinish() {
			countdowntimer = null;
			setEnabled(false);
			if (tipListener != null) {
				tipListener.onTimerExpired();
			}
		}

		@Override
		public void onTick(long millisUntilFinished) {
		}

	}

}
