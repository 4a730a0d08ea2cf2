/*
 * Native settings screen for BGM and SE on/off and volume; every change is written straight to the
 * shared AppState.audioPlayer, so there is no separate save step. onCreate reads the current
 * volumes to check the radio buttons (non-zero means on), and attaches the radio listeners. It
 * then sets up the sliders from the current volume or from the remembered history volume, and only
 * after that attaches the slider listeners. Turning a sound off sets its volume to 0 and stores
 * the slider value as history; turning it on applies the slider value.
 */
package jp.co.talvetra.activity;

import android.app.Activity;
import android.os.Bundle;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;

import jp.co.talvetra.audio.AudioPlayer;
import jp.co.talvetra.core.AppState;

/**
 * 各種設定(native)
 * BGM・SEのオンオフと音量を設定する
 */
public class SettingNativeActivity extends Activity {
    private RadioGroup bgm_group;
    private RadioGroup se_group;

    RadioButton bgm_on;
    private RadioButton bgm_off;
    RadioButton se_on;
    private RadioButton se_off;
    SeekBar bgm_volume;
    SeekBar se_volume;

    /**
     * Goes from 0 to 1 on the first BGM radio or slider event and stays at 1.
     */
    int	bgm_status    = 0;

    AudioPlayer sound_player = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // On recreation finish() is requested, but the rest of onCreate still runs.
        if(savedInstanceState != null && savedInstanceState.containsKey("ACTIVITY_CREATED") == true)
            finish();
        setContentView(getResources().getIdentifier("activity_setting_native",
                "layout", getPackageName()));

        bgm_on = (RadioButton)findViewById(getResources().getIdentifier("bgm_on",
                "id", getPackageName()));

        bgm_off = (RadioButton)findViewById(getResources().getIdentifier("bgm_off",
                "id", getPackageName()));

        se_on = (RadioButton)findViewById(getResources().getIdentifier("se_on",
                "id", getPackageName()));

        se_off = (RadioButton)findViewById(getResources().getIdentifier("se_off",
                "id", getPackageName()));

        bgm_volume = (SeekBar)findViewById(getResources().getIdentifier("bgm_volume",
                "id", getPackageName()));

        se_volume = (SeekBar)findViewById(getResources().getIdentifier("se_volume",
                "id", getPackageName()));

        bgm_group = (RadioGroup)findViewById(getResources().getIdentifier("bgm_radioGroup",
                "id", getPackageName()));

        se_group = (RadioGroup)findViewById(getResources().getIdentifier("se_radioGroup",
                "id", getPackageName()));

        // Settings are read from and written to this shared player, so the game hears them at
        // once.
        sound_player = AppState.audioPlayer;
        int volume_bgm = sound_player.getVolumeBgm();
        // A stored volume of 0 means off; for example, volume 0 checks bgm_off and volume 40
        // checks bgm_on.
        if(volume_bgm != 0){
            bgm_on.setChecked(true);
        }
        else{
            bgm_off.setChecked(true);
        }

        int volume_se = sound_player.getVolumeSe();
        if(volume_se != 0){
            se_on.setChecked(true);
        }
        else{
            se_off.setChecked(true);
        }

        // Attached after the initial setChecked calls, so setting the starting state does not
        // trigger a volume write.
        bgm_group.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                if(bgm_status==0)
                {
                    bgm_status = 1;
                }

                // On takes the slider value as the volume; off mutes the BGM and keeps the slider
                // value as history for later.
                if(bgm_on.isChecked() == true){
                    sound_player.setVolumeBgm(bgm_volume.getProgress());
                }
                else{
                    sound_player.setVolumeBgm(0);
                    sound_player.setVolumeHistoryBgm(bgm_volume.getProgress());
                }
            }
        });

        se_group.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                if(se_on.isChecked() == true){
                    sound_player.setVolumeSe(se_volume.getProgress());
                }
                else{
                    sound_player.setVolumeSe(0);
                    sound_player.setVolumeHistorySe(se_volume.getProgress());
                }
            }
        });

        // Slider progress is passed directly as the player volume, so the range 0 to 100 is also
        // the volume range.
        bgm_volume.setMax(100);

        // When BGM is off the slider shows the remembered volume instead of 0; for example, muted
        // BGM with history 60 puts the slider at 60.
        if(bgm_on.isChecked() == true){
            bgm_volume.setProgress(sound_player.getVolumeBgm());
        }
        else{
            bgm_volume.setProgress(sound_player.getVolumeHistoryBgm());
        }

        // Registered after setProgress, so setting the starting position does not turn BGM on or
        // write a volume.
        bgm_volume.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if(bgm_status==0)
                {
                    bgm_status = 1;
                }
                //自動で，スライドバーを動かした時点でradiogroupのonoffを更新する
                bgm_on.setChecked(true);
                // Writes on every change, so the BGM volume follows the thumb while it is dragged.
                sound_player.setVolumeBgm(bgm_volume.getProgress());
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                if(bgm_status==0)
                {
                    bgm_status = 1;
                }
                // Touching the slider at all also turns BGM on and applies the current value.
                bgm_on.setChecked(true);
                sound_player.setVolumeBgm(bgm_volume.getProgress());
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                if(bgm_status==0)
                {
                    bgm_status = 1;
                }
                bgm_on.setChecked(true);
                sound_player.setVolumeBgm(bgm_volume.getProgress());
            }
        });

        se_volume.setMax(100);

        // Same rule as for BGM: when SE is off, the slider shows the history value.
        if(se_on.isChecked() == true){
            se_volume.setProgress(sound_player.getVolumeSe());
        }
        else{
            se_volume.setProgress(sound_player.getVolumeHistorySe());
        }

        // Unlike the BGM slider, the SE slider applies a value only when the thumb is released.
        se_volume.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Releasing the thumb turns SE on and applies the final slider value.
                se_on.setChecked(true);
                sound_player.setVolumeSe(se_volume.getProgress());
            }
        });

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // onCreate checks this marker to finish a recreated instance.
        outState.putInt("ACTIVITY_CREATED", 1);
    }
}
