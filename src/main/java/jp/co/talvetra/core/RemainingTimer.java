/*
 * Countdown that shows the time left as "HH:mm:ss", both in a TextView and on AppState.clock. It
 * is started by GameWebViewClient.refreshScheduleView. When it finishes, it shows zeros and calls
 * that method again to compute and start the next countdown.
 */
package jp.co.talvetra.core;

import android.widget.TextView;

final class RemainingTimer extends CountDownTimerBase {
	private final TextView timerView;
	private GameWebViewClient owner;

	RemainingTimer(GameWebViewClient owner, long millisInFuture,
			long countDownInterval, TextView textView) {
		super(millisInFuture, 1000);
		this.owner = owner;
		this.timerView = textView;
	}

	@Override
	public final void onFinish() {
		// Writes zeros first, so the display never stops at "00:00:01" while the next schedule is
		// computed.
		this.timerView.setText("00:00:00");
		AppState.clock.drawTime("00:00:00");
		AppState.clock.display();
		owner.refreshScheduleView();
	}

	@Override
	public final void onTick(long millisUntilFinished) {
		// The remaining time is split into zero-padded parts. For example, 3725000 ms gives 3725
		// s, then m 62 and s 5, then h 1 and m 2, which displays as "01:02:05". Hours of 100 or
		// more show as three digits.
		int ts = (int) (millisUntilFinished / 1000);
		int m = ts / 60;
		int s = ts % 60;
		int h = m / 60;
		m = m % 60;
		String sh = String.valueOf(h);
		String sm = String.valueOf(m);
		String ss = String.valueOf(s);
		if (sh.length() < 2) {
			sh = "0" + sh;
		}
		if (sm.length() < 2) {
			sm = "0" + sm;
		}
		if (ss.length() < 2) {
			ss = "0" + ss;
		}

		this.timerView.setText(sh + ":" + sm + ":" + ss);
		AppState.clock.drawTime(sh + ":" + sm + ":" + ss);
		AppState.clock.display();
	}
}
