/*
 * Counts down an hours, minutes and seconds value once per second on a java.util.Timer thread and
 * calls every registered listener after each step. Only one countdown runs at a time. startTimer
 * does nothing while a timer exists, and cancelTimer stops it so a new one can start. Listeners
 * therefore run on the timer thread.
 */
package com.bellevan.exampl.util;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class CountDownTimer {

	private int hh, mm, ss;
	private Timer mTimer;
	private List<OnTimeListener> mListeners;
	
	public interface OnTimeListener {
		public void onTick();
	}

	public void addOnTimeListener(OnTimeListener listener) {
		if(mListeners == null) {
			mListeners = new ArrayList<OnTimeListener>();
		}
		
		mListeners.add(listener);
		
		Log.d(".Exampl", "addOnTimeListener()");
	}
	
	public void startTimer(int h, int m, int s) {
		if(mTimer == null) {
			this.hh = h;
			this.mm = m;
			this.ss = s;
			
			mTimer = new Timer();
			 
			TimerTask timerTask = new TimerTask() {
		        @Override
		        public void run() {
		            // Borrows like a clock. For example, 0:01:00 becomes 0:00:59, and 0:00:00
		            // rolls to -1:59:59, which ends the countdown.
		            ss--;
		            if(ss < 0) {
		            	mm--;
		            	ss = 59;
		            }

		            if(mm < 0) {
		            	hh--;
		            	mm = 59;
		            }
		            
		            if(hh < 0) {
		            	// The timer is cancelled from inside its own task, but the listener loop
		            	// below still runs, so listeners get this last tick too.
		            	cancelTimer();
		            }
		            
		            if(mListeners != null) {
		            	for(OnTimeListener listener : mListeners) {
		            		listener.onTick();
		            	}
		            }
		        }
		    };
		 
		    // Tick once per second after a short initial delay
		    mTimer.schedule(timerTask, 50, 1000);
		}
		
	}
	
	public void cancelTimer() {
		if(mTimer != null) {
			mTimer.cancel();
			mTimer = null;
			
			Log.d(".Exampl", "cancelTimer()");	
		}
		
	}
}
