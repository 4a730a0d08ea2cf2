// Stand-in for the Partytrack ad-tracking SDK's sending worker: run() only records the event in
// d.events() (when tracking is on, d.n); nothing is sent.
package it.partytrack.sdk.a;

import android.content.Intent;

public class k extends Thread {
	private final String event;

	public k() {
		this.event = "launch";
	}

	public k(int type) {
		this.event = "type:" + type;
	}

	public k(Intent intent) {
		this.event = "intent:" + (intent == null ? null : intent.toUri(0));
	}

	public k(String referrer) {
		this.event = "referrer:" + referrer;
	}

	public k(j sale) {
		this.event = "sale:" + sale;
	}

	@Override
	public void run() {
		if (d.n) {
			d.record(event);
		}
	}
}
