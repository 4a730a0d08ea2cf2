/*
 * Lowers the music player's volume in steps of 0.01 on its own thread, then stops the music
 * through SoundManager. Every step checks, under the owner's lock, that the same player is still
 * current.
 */
package jp.co.talvetra.audio;

import android.media.MediaPlayer;

final class FadeOutTask implements Runnable {
    private SoundManager owner;
    private final int fadeMillis;

    FadeOutTask(SoundManager soundManager, int fadeMillis) {
        this.owner = soundManager;
        this.fadeMillis = fadeMillis;
    }

    /**
     * Fades out the player playing now, on a volume of its own: the owner's volume stays the
     * user's. A new track or a release ends the fade and leaves the new player alone.
     */
    @Override
    public final void run() {
        MediaPlayer player = this.owner.bgmPlayer;
        if (player == null) {
            return;
        }
        float volume = this.owner.bgmVolume;
        // The sleep per step makes all the steps together fill fadeMillis: a volume of 0.5 and
        // 1000 ms give 50 steps of 20 ms each.
        long msleep = (long) (this.fadeMillis / (volume * 100.0f));
        while (volume > 0.0f) {
            volume = (float) (volume - 0.01);
            synchronized (this.owner) {
                if (this.owner.bgmPlayer != player) {
                    return;
                }
                player.setVolume(volume, volume);
            }

            try {
                Thread.sleep(msleep);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        // The stopped player gets the user's volume back, so it is not left at the faded level.
        synchronized (this.owner) {
            if (this.owner.bgmPlayer == player) {
                this.owner.stopBgm();
                player.setVolume(this.owner.bgmVolume, this.owner.bgmVolume);
            }
        }
    }
}
