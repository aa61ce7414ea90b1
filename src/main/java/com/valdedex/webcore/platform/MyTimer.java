/*
 * Runs a listener callback once or repeatedly on the thread that created the MyTimer, because the
 * Handler's no-argument constructor binds to that thread's Looper. A java.util.Timer background
 * thread runs a TimerTask that posts a message, and the Handler turns that message into ontimer.
 * start and startOneShot cancel any earlier task first. stop cancels the whole Timer and makes a
 * new one, because a cancelled Timer cannot schedule again.
 */
package com.valdedex.webcore.platform;

import android.os.Handler;
import android.os.Message;

import java.util.Timer;
import java.util.TimerTask;

public class MyTimer {
	private static final int TIMER_MESSAGE = 2;
	private TimerTask mTask;
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case TIMER_MESSAGE:
				listener.ontimer();
				break;
			default:
				break;
			}
			super.handleMessage(msg);
		}
	};
	private boolean m_active = false;
	private boolean m_firstFired = false;
	public Timer mTimer = new Timer();
	private OntimerListener listener;

	public MyTimer(OntimerListener listener) {
		this.listener = listener;
	}

	/**
	 * Intervals are milliseconds, as Timer.schedule takes them: the first run comes after
	 * nextFireInterval, then one every repeatInterval.
	 */
	public void start(int nextFireInterval, int repeatInterval) {
		// a restart replaces the running task
		if (mTask != null)
			mTask.cancel();
		m_firstFired = true;
		m_active = true;
		setTimer(nextFireInterval, repeatInterval);
	}

	public void startRepeating(int repeatInterval) {
		start(repeatInterval, repeatInterval);
	}

	public void startOneShot(int interval) {
		if (mTask != null)
			mTask.cancel();
		m_firstFired = true;
		m_active = true;
		setTimer(interval);
	}

	public void stop() {
		killTimer();
		m_active = false;
		m_firstFired = false;
		mTimer = new Timer();
	}

	public boolean isActive() {
		return m_active;
	}

	private void setTimer(int interval, int repeatInterval) {
		mTask = new TimerTask() {
			public void run() {
				Message msg = new Message();
				msg.what = TIMER_MESSAGE;
				handler.sendMessage(msg);
			}

		};
		// This is fixed-delay scheduling, so a late run pushes the later ones back.
		mTimer.schedule(mTask, interval, repeatInterval);
	}

	private void setTimer(int interval) {
		mTask = new TimerTask() {
			public void run() {
				Message msg = new Message();
				msg.what = TIMER_MESSAGE;
				handler.sendMessage(msg);
			}

		};
		mTimer.schedule(mTask, interval);
	}

	private void killTimer() {
		// no task exists if the timer was never started
		if (mTask != null) {
			mTask.cancel();
		}
		mTimer.cancel();
	}

}
