/*
 * An SOS screen that raises media volume one step, plays the sos sound on a loop, starts SOS
 * flashing through LedManager and flips between a blue and a red image every 300 ms. onPause stops
 * and releases the player and the LED manager, and onDestroy stops the flip timer; onResume
 * restarts neither.
 */
package com.valvovo.flashlight.ui;

import android.app.Activity;
import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.viewpager.widget.ViewPager;

import com.valvovo.flashlight.manager.GlobalConfig;
import com.valvovo.flashlight.util.FlipPageTransformer;
import com.valvovo.flashlight.util.LedManager;
import com.cybeno.flashlight.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Title: SOSActivity
 */
public class SOSActivity extends Activity {

    private RelativeLayout layout_holder;

    private ImageButton imageButton;
    /**
     * Delay in milliseconds between banner page flips.
     */
    private static final int TIME = 300;
    ViewPager banner_main_flip;
    /**
     * Grows by one each tick; its remainder by the image count picks the page, so 3 with two
     * images shows page 1.
     */
    private int itemPosition;

    //图片轮播
    int[] arrayImgs = {R.drawable.sos_blue, R.drawable.sos_red};
    /**
     * Created during construction on the main thread, so ticks run on the UI thread.
     */
    private Handler mHandler = new Handler();

    //音频
    MediaPlayer player;
    int currentVolume;

    private LedManager mLedManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sos);

        initView();
        initPlayer();
        initSOS();
    }

    private void initSOS() {
        try {
            // createLedManager throwing marks the device as lacking LED support in the shared
            // config.
            mLedManager = LedManager.createLedManager(this, layout_holder);
            GlobalConfig.IS_SUPPORT_LED = true;
        } catch (Exception e) {
            GlobalConfig.IS_SUPPORT_LED = false;
            Toast.makeText(this, getText(R.string.not_support), Toast.LENGTH_LONG).show();
            e.printStackTrace();
        }
        // SOS starts only if it is not already running and the manager is not released.
        if (mLedManager != null && !mLedManager.isSosWorking()) {
            if (mLedManager != null && !mLedManager.isRelease()) {
                mLedManager.openSos();
            }
        }
    }

    private void initPlayer() {
        //调高媒体音量
        AudioManager mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        // ADJUST_RAISE raises the music stream one step and FLAG_SHOW_UI shows the system volume
        // bar.
        mAudioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_RAISE, AudioManager.FLAG_SHOW_UI);

        player = MediaPlayer.create(this, R.raw.sos);
        player.start();
        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                // The first completion restarts playback and turns on looping, so later plays
                // repeat without this callback.
                player.start();
                player.setLooping(true);
            }
        });
    }

    private void initView() {
        layout_holder = findViewById(R.id.layout_holder);
        imageButton = findViewById(R.id.sos_close);
        imageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        banner_main_flip = findViewById(R.id.banner_main_flip);
        banner_main_flip.setPageTransformer(false, new FlipPageTransformer());
        banner_main_flip.setAdapter(new ViewPagerAdpter(getData()));
        mHandler.postDelayed(runnableForViewPager, TIME);
    }

    /**
     * 定时切换轮播页
     */
    Runnable runnableForViewPager = new Runnable() {
        public void run() {
            try {
                itemPosition++;
                //再次调用该Runnable对象，可以否则只会运行一次
                mHandler.postDelayed(this, TIME);
                // getData builds new views here only to count them, giving 2.
                banner_main_flip.setCurrentItem(itemPosition % getData().size());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * 初始化数据图片资源
     */
    private List<ImageView> getData() {
        // Each call creates fresh ImageViews from the application context.
        List<ImageView> list = new ArrayList<>();
        for (int i = 0; i < arrayImgs.length; i++) {
            ImageView iv = new ImageView(getApplicationContext());
            iv.setImageResource(arrayImgs[i]);
            list.add(iv);
        }
        return list;
    }
    @Override
    protected void onResume() {
        super.onResume();

    }

    @Override
    protected void onPause() {
        super.onPause();
        if (player != null) {
            player.stop();
            player.release();
            // Nulling the player makes a second onPause skip the stop and release.
            player = null;
        }
        // The isRelease check keeps the manager from being closed and released twice.
        if (mLedManager != null && !mLedManager.isRelease()) {
            mLedManager.closeAll();
            mLedManager.release();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The banner timer started in onCreate stops with the screen.
        mHandler.removeCallbacks(runnableForViewPager);
    }
}
