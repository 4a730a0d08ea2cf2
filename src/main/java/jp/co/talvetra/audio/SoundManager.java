/*
 * Decrypts the sound files named in a map into a private tmp folder, then plays them: looping
 * music through a MediaPlayer and effects through a SoundPool. init must run before playback. It
 * drives the ProgressTracker over two passes, decryption and loading, which the callback classes
 * and SeLoadListener share. Methods that touch bgmPlayer synchronize on this object, which
 * FadeOutTask also locks. release deletes the decrypted files and empties both maps.
 */
package jp.co.talvetra.audio;

import android.app.Activity;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.net.Uri;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import jp.co.talvetra.api.MapCallback;
import jp.co.talvetra.core.AppState;
import jp.co.talvetra.core.DesCipher;
import jp.co.talvetra.core.ProgressTracker;
import jp.co.talvetra.data.Pair;

public final class SoundManager implements AudioPlayer {

    private static final int MAX_STREAMS = 16;
    /**
     * Entries whose type equals this are counted and loaded into the SoundPool; all other entries
     * skip SoundPool loading.
     */
    private static int SE_TYPE = 1;
    private static int pendingCount;

    /**
     * Music volume from 0 to 1, shared with FadeOutTask, which reads it as the fade's start and
     * restores it afterwards.
     */
    float bgmVolume = 1.0f;
    MediaPlayer bgmPlayer;

    /**
     * Path of the track playing now; it is empty when none plays, after a stop, or while playBgm
     * is switching tracks.
     */
    private String currentBgmPath = "";
    private SoundPool soundPool = new SoundPool(MAX_STREAMS, AudioManager.STREAM_MUSIC, 0);
    /**
     * Maps an SE id to the SoundPool sound id that loadSe obtained.
     */
    private Map seIds = new HashMap();
    /**
     * Maps an SE id to the stream id of its latest playSe, for stopSeWithName.
     */
    private Map seStreamIds = new HashMap();
    private float seVolume = 1.0f;

    private String tmpDir = "";
    /**
     * The caller's map, kept by reference: each key maps to a Pair of type and encrypted source
     * path.
     */
    private Map sourceMap;
    /**
     * Holds the same keys and types as sourceMap, with the decrypted path under tmpDir in the
     * second slot.
     */
    private Map fileMap;
    private Activity activity;
    private String key = "";
    private boolean initResult = true;

    ProgressTracker progress;

    /**
     * Only builds fileMap and reads the saved 0–100 volumes, so 80 becomes 0.8; decryption waits
     * for init.
     */
    public SoundManager(Map map, String key, Activity activity) {
        this.activity = activity;
        this.key = key;
        this.sourceMap = map;
        this.tmpDir = activity.getFilesDir() + "/tmp";

        File file = new File(this.tmpDir);
        if (!file.exists()) {
            file.mkdirs();
        }

        this.fileMap = new HashMap();
        Set<String> keys = map.keySet();
        for (String k : keys) {
            int type = ((Integer) ((Pair) map.get(k)).getFirst()).intValue();
            String p = (String) ((Pair) map.get(k)).getSecond();
            this.fileMap.put(k, new Pair(Integer.valueOf(type), this.tmpDir + "/" + new File(p).getName()));
        }

        // setting volume
        bgmVolume = AppState.settings.getBgmVolume() / 100f;
        seVolume  = AppState.settings.getSeVolume()  / 100f;
    }

    /**
     * Opens one progress file per entry, sized by the source's byte count. Returns false on any
     * exception, so init can flag the failure.
     */
    private boolean decryptFile() {
        try {
            DesCipher cipher = new DesCipher(this.key);
            Set<String> keys = this.sourceMap.keySet();

            for (String k : keys) {
                String p = (String) ((Pair) this.sourceMap.get(k)).getSecond();
                this.progress.advanceFile();

                // Asset paths keep the "/android_asset/" prefix; substring(15) strips its 15
                // characters to get the asset name.
                if (p.startsWith("/android_asset/")) {
                    try (InputStream in = this.activity.getAssets().open(p.substring(15))) {
                        this.progress.setTotalBytes(in.available());
                    }
                } else {
                    this.progress.setTotalBytes((int) new File(p).length());
                }
                this.progress.report();

                // A destination that already exists counts as done, so files from an earlier run
                // are not decrypted again.
                if (new File(this.tmpDir + "/" + new File(p).getName()).exists()) {
                    this.progress.completeBytes();
                    this.progress.report();
                    continue;
                }

                // decrypted under a temporary name, so an interrupted decryption leaves no file
                // that the check above takes as complete
                String dstPath = (String) ((Pair) this.fileMap.get(k)).getSecond();
                if (p.startsWith("/android_asset/")) {
                    try (InputStream src = this.activity.getAssets().open(p.substring(15));
                         FileOutputStream dst = new FileOutputStream(dstPath + ".part")) {
                        cipher.decryptStreamWithProgress(src, dst, new AssetDecryptCallback(this));
                    }
                    new File(dstPath + ".part").renameTo(new File(dstPath));
                    this.progress.completeBytes();
                    this.progress.report();
                } else {
                    try (FileInputStream src = new FileInputStream(p);
                         FileOutputStream dst = new FileOutputStream(dstPath + ".part")) {
                        cipher.decryptStreamWithProgress(src, dst, new FileDecryptCallback(this));
                    }
                    new File(dstPath + ".part").renameTo(new File(dstPath));
                    this.progress.completeBytes();
                    this.progress.report();
                }
            }
            return true;
        } catch (InvalidKeyException e) {
            e.printStackTrace();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (InvalidKeySpecException e) {
            e.printStackTrace();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Counts the entries whose type is SE_TYPE; init and SeLoadListener need this count to size
     * the load pass.
     */
    private int getSeCount(Map map) {
        int count = 0;
        Set<String> keys = map.keySet();
        for (String k : keys) {
            if (((Integer) ((Pair) map.get(k)).getFirst()).intValue() == SE_TYPE) {
                count++;
            }
        }
        return count;
    }

    /**
     * Starts a SoundPool load for every SE entry. The loads finish asynchronously, and
     * SeLoadListener reports them.
     */
    private void preloadSe() {
        Set<String> keys = this.fileMap.keySet();
        for (String k : keys) {
            if (((Integer) ((Pair) this.fileMap.get(k)).getFirst()).intValue() == SE_TYPE) {
                System.out.println("load se: " + k);
                loadSe(k);
            }
        }
    }

    @Override
    public final boolean getInitResult(){
        return this.initResult;
    }

    /**
     * Runs decryption on the calling thread, then the load pass. Any decryption failure sets
     * initResult to false and skips loading.
     */
    @Override
    public final void init(MapCallback progressCallback) {
        this.progress = new ProgressTracker(progressCallback);
        // There are two progress files per entry: 5 entries with 2 effects give 5 decrypt steps, 3
        // instant non-SE steps and 2 SE steps, 10 in all.
        this.progress.setTotalFiles(this.sourceMap.size() << 1);

        if (decryptFile() == true) {
            int seCount = getSeCount(this.fileMap);
            //
            // Files that are not SE need no loading; only progress is reported
            //
            for (int i = 0; i < this.sourceMap.size() - seCount; i++) {
                this.progress.advanceFile();
                this.progress.setTotalBytes(1);
                this.progress.report();

                this.progress.setCurrentBytes(1);
                this.progress.report();
            }

            // The listener is set before preloadSe runs, so no load completion is missed.
            this.soundPool.setOnLoadCompleteListener(new SeLoadListener(this, seCount));
            if (seCount != 0) {
                // Opens the first SE file here; SeLoadListener opens the rest.
                this.progress.advanceFile();
                this.progress.setTotalBytes(1);
                this.progress.report();

                preloadSe();
            }
            return;
        }
        this.initResult = false;
    }

    /**
     * The id must be a key of fileMap, because the lookup runs before the try. An id already in
     * seIds is skipped.
     */
    public final void loadSe(String id) {
        String path = (String) ((Pair) this.fileMap.get(id)).getSecond();

        if (!this.seIds.containsKey(id)) {
            try {
                int soundId;
                String filePath = Uri.parse(path).getPath();

                if (filePath.startsWith("/android_asset/")) {
                    filePath = filePath.substring(15);
                    AssetFileDescriptor fd = this.activity.getAssets().openFd(filePath);
                    if (fd == null) {
                        throw new IOException("FileOpenError:" + filePath);
                    }
                    soundId = this.soundPool.load(fd, 1);
                } else {
                    soundId = this.soundPool.load(filePath, 1);
                }
                // SoundPool gives a positive id on success. A result of zero or less, like any
                // exception here, sets initResult to false instead of throwing.
                if (soundId <= 0) {
                    throw new IOException("FileOpenError:" + filePath);
                }

                System.out.println("res=" + soundId);
                this.seIds.put(id, Integer.valueOf(soundId));
            } catch (Exception e) {
                this.initResult = false;
            }
        }
    }

    @Override
    public final synchronized void pauseBgm(){
        if (this.bgmPlayer != null){
            this.bgmPlayer.pause();
        }
    }

    /**
     * autoPause pauses every active SoundPool stream, not just one id.
     */
    @Override
    public final void pauseSe(){
        this.soundPool.autoPause();
    }

    /**
     * Returns true without restarting when the track is already current. Otherwise it releases the
     * old player and builds a looping one at bgmVolume.
     */
    @Override
    public final synchronized boolean playBgm(String id) {
        if (id == null) return false;
        if (!this.fileMap.containsKey(id)) return false;

        String path = (String) ((Pair) this.fileMap.get(id)).getSecond();

        if (this.currentBgmPath.equals(path)) {
            return true;
        }

        // Cleared first, so a failed switch leaves no path that would make a retry return early.
        this.currentBgmPath = "";
        try {
            if (this.bgmPlayer != null) {
                this.bgmPlayer.release();
            }

            this.bgmPlayer = new MediaPlayer();
            this.bgmPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);

            String filePath = Uri.parse(path).getPath();

            if (filePath.startsWith("/android_asset/")) {
                filePath = filePath.substring(15);
                AssetFileDescriptor fi = this.activity.getAssets().openFd(filePath);

                this.bgmPlayer.setDataSource(fi.getFileDescriptor(), fi.getStartOffset(), fi.getLength());
            }

            // Paths under /data/ are handed over as an open descriptor, which is closed once
            // setDataSource has it.
            if (filePath.startsWith("/data/")) {
                try {
                    FileInputStream fd = new FileInputStream(path);
                    this.bgmPlayer.setDataSource(fd.getFD());
                    fd.close();
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                    return false;
                }
            } else {
                this.bgmPlayer.setDataSource(filePath);
            }

            this.bgmPlayer.prepare();
            this.bgmPlayer.setLooping(true);
            this.bgmPlayer.seekTo(0);
            this.bgmPlayer.setVolume(this.bgmVolume, this.bgmVolume);
            this.bgmPlayer.start();
            // The path is recorded only after start succeeds.
            this.currentBgmPath = path;
            return true;
        } catch (IOException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Returns -1 for a null or unloaded id. Otherwise it plays the sound once at seVolume on both
     * channels, at normal rate.
     */
    @Override
    public final int playSe(String id) {
        if (id == null) return -1;
        if (!this.seIds.containsKey(id)) return -1;

        int streamId = this.soundPool.play(((Integer) this.seIds.get(id)).intValue(), this.seVolume, this.seVolume, 0, 0, 1.0F);
        // Overwrites the id's earlier stream, so stopSeWithName reaches only the latest one.
        this.seStreamIds.put(id, Integer.valueOf(streamId));
        return streamId;
    }

    /**
     * Runs under the lock, so nulling bgmPlayer also ends a running fade. A fresh SoundPool
     * replaces the released one. The cleared maps, including the caller's map held as sourceMap,
     * leave no id to play.
     */
    public final synchronized void release() {
        if (this.bgmPlayer != null) {
            this.bgmPlayer.release();
            this.bgmPlayer = null;
        }
        this.soundPool.release();
        this.soundPool = new SoundPool(MAX_STREAMS, AudioManager.STREAM_MUSIC, 0);
        this.seIds.clear();
        this.seStreamIds.clear();

        // Deletes the decrypted copies under tmpDir.
        Set<String> keys = this.fileMap.keySet();
        for (String k : keys) {
            String path = (String) ((Pair) this.fileMap.get(k)).getSecond();
            new File(path).delete();
        }

        this.sourceMap.clear();
        this.fileMap.clear();
    }

    @Override
    public final synchronized void resumeBgm(){
        if (this.bgmPlayer != null){
            this.bgmPlayer.start();
        }
    }

    @Override
    public final void resumeSe(){
        this.soundPool.autoResume();
    }

    /**
     * Scales the 0–1 value back to the 0–100 range by truncating.
     */
    @Override
    public final int getVolumeBgm(){
        return (int) (this.bgmVolume * 100);
    }

    /**
     * History volumes are only stored in and read from settings, with no clamping.
     */
    @Override
    public final int getVolumeHistoryBgm(){
        return AppState.settings.getBgmVolumeHistory();
    }

    @Override
    public final int getVolumeHistorySe(){
        return AppState.settings.getSeVolumeHistory();
    }

    @Override
    public final int getVolumeSe(){
        return (int) (this.seVolume * 100);
    }

    /**
     * Clamps to 0–100 (150 becomes 100, -5 becomes 0), saves the value and applies it to the
     * current player. During a fade, the next fade step sets the player volume again.
     */
    @Override
    public final synchronized void setVolumeBgm(int volume){
        if (volume > 100) {
            volume = 100;
        } else if (volume < 0) {
            volume = 0;
        }

        this.bgmVolume = volume / 100f;

        AppState.settings.setBgmVolume(volume);
        AppState.settings.savePreferences();

        if (this.bgmPlayer != null) {
            this.bgmPlayer.setVolume(this.bgmVolume, this.bgmVolume);
        }
    }

    @Override
    public final void setVolumeHistoryBgm(int volume){
        AppState.settings.setBgmVolumeHistory(volume);
        AppState.settings.savePreferences();
    }

    @Override
    public final void setVolumeHistorySe(int volume){
        AppState.settings.setSeVolumeHistory(volume);
        AppState.settings.savePreferences();
    }

    /**
     * Uses the same clamp and save as music. Streams already playing keep their volume; only later
     * playSe calls use the new one.
     */
    @Override
    public final void setVolumeSe(int volume){
        if (volume > 100) {
            volume = 100;
        } else if (volume < 0) {
            volume = 0;
        }

        this.seVolume = volume / 100f;

        AppState.settings.setSeVolume(volume);
        AppState.settings.savePreferences();
    }

    /**
     * Clearing the path makes the next playBgm build a new player, even for the same id. Only a
     * player that is playing is stopped.
     */
    @Override
    public final synchronized void stopBgm(){
        this.currentBgmPath = "";
        if ((this.bgmPlayer != null) && (this.bgmPlayer.isPlaying())) {
            this.bgmPlayer.stop();
        }
    }

    /**
     * Returns at once; the fade runs on its own thread.
     */
    public final void stopBgmFadeOut(int msec) {
        new Thread(new FadeOutTask(this, msec)).start();
    }

    @Override
    public final void stopSe(int streamId){
        this.soundPool.stop(streamId);
    }

    /**
     * Stops the latest stream that playSe recorded for the id, and returns -1 if the id was never
     * played.
     */
    public final int stopSeWithName(String id) {
        if (this.seStreamIds.get(id) == null) {
            return -1;
        }

        this.soundPool.stop(((Integer) this.seStreamIds.get(id)).intValue());
        return 0;
    }

}
