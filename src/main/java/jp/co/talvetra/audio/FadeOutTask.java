package jp.co.talvetra.audio;

final class FadeOutTask implements Runnable {
    private SoundManager owner;
    private final int fadeMillis;

    FadeOutTask(SoundManager soundManager, int fadeMillis) {
        this.owner = soundManager;
        this.fadeMillis = fadeMillis;
    }

    @Override
    public final void run() {
        float volume_origin = this.owner.bgmVolume;
        long msleep = (long) ((long) this.fadeMillis / (this.owner.bgmVolume * 100.0f));
        String str = "msleep: " + msleep;
        while (this.owner.bgmVolume > 0.0f) {
            this.owner.bgmVolume = (float) (this.owner.bgmVolume - 0.01);
            this.owner.bgmPlayer.setVolume(this.owner.bgmVolume, this.owner.bgmVolume);

            try {
                Thread.sleep(msleep);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        this.owner.bgmPlayer.stop();
        this.owner.bgmVolume = volume_origin;
        this.owner.bgmPlayer.setVolume(volume_origin, volume_origin);
    }
}
