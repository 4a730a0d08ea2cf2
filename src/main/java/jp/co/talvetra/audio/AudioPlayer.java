/*
 * Contract for background music and sound effects. init prepares the sounds and reports progress
 * through its callback, and getInitResult then tells whether that worked. playSe hands back a
 * stream id that stopSe takes.
 */
package jp.co.talvetra.audio;

import jp.co.talvetra.api.MapCallback;

public interface AudioPlayer {
    void init(MapCallback fileCallback);
    boolean getInitResult();

    int getVolumeBgm();
    int getVolumeHistoryBgm();
    int getVolumeHistorySe();
    int getVolumeSe();

    void setVolumeBgm(int value);
    void setVolumeHistoryBgm(int value);
    void setVolumeHistorySe(int value);
    void setVolumeSe(int value);

    boolean playBgm(String id);
    void pauseBgm();
    void resumeBgm();
    void stopBgm();

    int playSe(String id);
    void pauseSe();
    void resumeSe();
    void stopSe(int streamId);
}
