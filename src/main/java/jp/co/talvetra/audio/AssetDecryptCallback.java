/*
 * Forwards decryption progress for an asset stream to the owning SoundManager's tracker. Each call
 * copies the map's "currentByte" count into the tracker and reports it at once.
 */
package jp.co.talvetra.audio;

import java.util.Map;

import jp.co.talvetra.api.MapCallback;

final class AssetDecryptCallback implements MapCallback {
    private SoundManager owner;

    AssetDecryptCallback(SoundManager soundManager) {
        this.owner = soundManager;
    }

    @Override
    public final Map execute(Map map) {
        int currentByte = ((Integer) map.get("currentByte")).intValue();
        this.owner.progress.setCurrentBytes(currentByte);
        this.owner.progress.report();
        return null;
    }
}
