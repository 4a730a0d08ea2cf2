/*
 * Counts SoundPool load completions and drives the second progress pass. Each completion fills the
 * current one-byte file, and every completion but the last opens the next one.
 */
package jp.co.talvetra.audio;

import android.media.SoundPool;

final class SeLoadListener implements SoundPool.OnLoadCompleteListener {
    private SoundManager owner;
    private final int totalSe;
    private int loadedCount;

    SeLoadListener(SoundManager soundManager, int count) {
        this.owner = soundManager;
        this.totalSe = count;
        this.loadedCount = 0;
    }

    @Override
    public final void onLoadComplete(SoundPool pool, int soundId, int status) {
        this.loadedCount++;
        this.owner.progress.setCurrentBytes(1);
        this.owner.progress.report();

        // With three effects, init opens the first file and the completions open two more, three
        // in all.
        if (this.totalSe != this.loadedCount) {
            this.owner.progress.advanceFile();
            this.owner.progress.setTotalBytes(1);
            this.owner.progress.report();
        }
    }
}
