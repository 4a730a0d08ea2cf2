/*
 * Value object a task passes to its progress dialog: a type code and a message, plus a progress
 * count out of max in the four-argument form. The two-argument form leaves progress and max at 0.
 */
package jp.co.talvetra.api;

/**
 * One progress step that a task publishes to its dialog.
 */
public final class ProgressMessage {
	private int type = 0;
	private int progress = 0;
	private int max = 0;
	private String message = "";

	public ProgressMessage(int type, String message) {
		this.type = type;
		this.message = message;
	}

	public ProgressMessage(int type, int progress, int max, String message) {
		this.type = type;
		this.progress = progress;
		this.max = max;
		this.message = message;
	}

	public final int getType() {
		return type;
	}

	public final String getMessage() {
		return message;
	}

	public final int getProgress() {
		return progress;
	}

	public final int getMax() {
		return max;
	}
}
