package com.valvovo.flashlight.util;

import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;

import com.cybeno.flashlight.R;

import java.util.HashMap;

/**
 * 软件音效处理
 */
public class SoundPoolUtils {

    private Context mContext;
    private SoundPool mSoundPool;
    private HashMap<Integer, Integer> soundmap = new HashMap<Integer, Integer>();
    /**
     * Lazily created without locking, so getInstance is meant to be called from a single thread.
     */
    private static SoundPoolUtils INSTANCE;

    private int streamID = -1;

    /**
     * 是否在播放
     */
    private boolean isPlaying = false;

    /**
     * @param context
     * @describe :音效单例
     */
    private SoundPoolUtils(Context context) {
        this.mContext = context;
        // Up to 10 simultaneous streams on the music stream; the last argument is the sample-rate
        // quality.
        mSoundPool = new SoundPool(10, AudioManager.STREAM_MUSIC, 0);
    }

    /**
     * @param context
     * @return INSTANCE
     * @describe :获取音效单例
     */
    public static SoundPoolUtils getInstance(Context context) {
        if (INSTANCE == null) {
            INSTANCE = new SoundPoolUtils(context);
        }
        return INSTANCE;
    }


    /**
     * @describe :加载音效到播放源
     */
    public void load() {
        // Registers the sos sound under key 1; play needs this call to have run first, or
        // soundmap.get returns null and unboxing fails.
        soundmap.put(1, mSoundPool.load(mContext, R.raw.sos, 1));
    }

    /**
     * @param type
     * @describe :播放声音type代表具体哪条音效的Id
     */
    public void player(int type) {
        // A stream already exists, so resume whatever autoPause paused before deciding whether to
        // start a new one.
        if (streamID != -1) {
            autoResume();
        }
        // Only one looping stream is started while isPlaying is true; a second call just resumes
        // instead of stacking another loop.
        if (!isPlaying) {
            streamID = mSoundPool.play(soundmap.get(type), 1, //左耳声道
                    1,   //右耳声道
                    1,  //优先级，0为最低
                    -1,  //循环次数，0无不循环，-1无永远循环
                    1);  //回放速度 0.5-2.0之间，1为正常速度
            isPlaying = true;
        }
    }

    /**
     * Pausing clears isPlaying, so the next player call starts a fresh looping stream.
     */
    public void pause() {
        if (streamID != 0 && isPlaying) {
            mSoundPool.pause(streamID);
            isPlaying = false;
        }
    }


    public void autoPause() {
        if (soundmap != null) {
            mSoundPool.autoPause();
        }
    }

    private void autoResume() {
        mSoundPool.autoResume();
    }

}
