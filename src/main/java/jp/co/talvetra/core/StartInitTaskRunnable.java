/*
 * Asks MainActivity for a new initialize task, stores it in AppState.initializeTask, then executes
 * it with no arguments.
 */
package jp.co.talvetra.core;

import jp.co.talvetra.activity.MainActivity;

final class StartInitTaskRunnable implements Runnable {
	StartInitTaskRunnable() {
	}

	@Override
	public final void run() {
		AppState.initializeTask = MainActivity.createInitializeTask();
		AppState.initializeTask.execute(new String[0]);
	}
}
