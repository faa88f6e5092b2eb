/*
 * Runs a Runnable again and again through a Handler. start posts mTimerRunnable, which calls the
 * stored runnable and then posts itself again until stop removes it or release clears the
 * runnable.
 */
package com.td.prisa.app;

import android.os.Handler;

public class Timer {
	private boolean mEnabled;
	private Handler mHandler;
	private int mPeriodMs;
	
	private Runnable mCalledRunnable;
	private Runnable mTimerRunnable;
	


	public Timer(int intervalMs, Runnable runnable) {
		mPeriodMs = intervalMs;

		setCalledRunnable(runnable);
		mHandler = new Handler();
	}



	public void release() {
		stop();
		
		mHandler = null;
		
		mCalledRunnable = null;
		mTimerRunnable = null;
	}

	
	
	public void start() {
		// The flag keeps a second start from posting a second chain of callbacks.
		if (!mEnabled) {
			startTimer();
			mEnabled = true;
		}
	}
	
	
	
	/**
	 * Runs the callback at once, then once each period. If the timer was already running, only the
	 * immediate run is added.
	 */
	public void startNow() {
		start();
		mCalledRunnable.run();
	}


	
	private void startTimer() {
		if (mHandler != null)
			mHandler.postDelayed(mTimerRunnable, mPeriodMs);
	}

	

	public void stop() {
		if (mHandler != null)
			mHandler.removeCallbacks(mTimerRunnable);

		mEnabled = false;
	}
	
	
	
	public void setCalledRunnable(Runnable runnable) {
		if (runnable != null) {
			mCalledRunnable = runnable;
			mTimerRunnable = new Runnable() {
				@Override
				public void run() {
					// The called runnable is cleared on release
					if (mCalledRunnable != null) {
						mCalledRunnable.run();
						startTimer();
					}
				}
			};
		}
	}
}
