// Stand-in for the Telvadex ad-tracking SDK's service name (used as a log tag); sends nothing.
package jp.telvadex.tracking.android.bland;

public enum Service {
	name("GrandTrack");

	private final String text;

	private Service(String text) {
		this.text = text;
	}

	public String getText() {
		return text;
	}
}
