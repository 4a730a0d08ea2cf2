/*
 * Declares no abstract methods of its own. Subclasses still implement CountDownTimer's onTick and
 * onFinish, and both durations, in milliseconds, are passed through unchanged.
 */
package jp.co.talvetra.core;

import android.os.CountDownTimer;

/**
 * Base of the app's count-down timers. CountDownTimer.start() is final, so callers cast the
 * timer it returns back to this type.
 */
public abstract class CountDownTimerBase extends CountDownTimer {

	public CountDownTimerBase(long millisInFuture, long countDownInterval) {
		super(millisInFuture, countDownInterval);
	}
}
