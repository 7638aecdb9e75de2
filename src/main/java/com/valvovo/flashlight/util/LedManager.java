package com.valvovo.flashlight.util;

import android.app.Activity;
import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.RelativeLayout;

import java.io.IOException;

/**
 * 描述：闪光灯控制 (常亮与SOS)
 * <p/>
 * Holds the back camera while it lives and drives its flash in torch mode. Some devices light the
 * torch only while a preview runs, so a one-pixel preview surface is put into the given holder.
 */
public class LedManager {
    /** Length of one Morse unit in milliseconds. */
    private static final int UNIT = 200;
    /**
     * SOS (... --- ...) as alternating on and off times in units; the last off time is the pause
     * before the signal repeats.
     */
    private static final int[] SOS = {1, 1, 1, 1, 1, 3, 3, 1, 3, 1, 3, 3, 1, 1, 1, 1, 1, 7};

    private final Camera mCamera;
    private final RelativeLayout mPreviewHolder;
    private final SurfaceView mPreview;
    /**
     * Steps run on the main thread, where the flags they read are also changed.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private boolean mLedOpen;
    private boolean mSosWorking;
    private boolean mRelease;
    private boolean mPreviewing;
    private int mSosIndex;

    private final Runnable mSosStep = new Runnable() {
        @Override
        public void run() {
            // Even indices are on times, odd ones off times.
            setTorch(mSosIndex % 2 == 0);
            // For example a dash is 3 × 200 = 600 ms on. The closing 7 units make a 1400 ms pause.
            mHandler.postDelayed(this, SOS[mSosIndex] * UNIT);
            // Wraps, so SOS repeats until closeSos.
            mSosIndex = (mSosIndex + 1) % SOS.length;
        }
    };

    /**
     * @throws NoLedException where the device has no flash that can stay lit, or its camera can't
     *                        be opened
     */
    public static LedManager createLedManager(Activity activity, RelativeLayout previewHolder) throws NoLedException {
        if (!AppUtils.isSupportLED(activity)) {
            throw new NoLedException("no torch on this device");
        }
        try {
            // Camera.open() throws RuntimeException when the camera is in use or fails; that
            // becomes NoLedException.
            return new LedManager(activity, Camera.open(), previewHolder);
        } catch (RuntimeException e) {
            throw new NoLedException(e);
        }
    }

    private LedManager(Activity activity, Camera camera, RelativeLayout previewHolder) {
        mCamera = camera;
        mPreviewHolder = previewHolder;
        mPreview = new SurfaceView(activity);
        mPreview.getHolder().addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder holder) {
                try {
                    // After release the camera can't be touched, so a late surface is ignored.
                    if (!mRelease) mCamera.setPreviewDisplay(holder);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            }

            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {
            }
        });
        // 1 x 1 pixel: a real preview surface that can't be seen.
        mPreviewHolder.addView(mPreview, new RelativeLayout.LayoutParams(1, 1));
    }

    private void setTorch(boolean on) {
        Camera.Parameters parameters = mCamera.getParameters();
        parameters.setFlashMode(on ? Camera.Parameters.FLASH_MODE_TORCH : Camera.Parameters.FLASH_MODE_OFF);
        mCamera.setParameters(parameters);
        // The preview starts on the first lighting and keeps running while the torch is off.
        if (on && !mPreviewing) {
            mCamera.startPreview();
            mPreviewing = true;
        }
    }

    public boolean isLedOpen() {
        return mLedOpen;
    }

    public boolean isSosWorking() {
        return mSosWorking;
    }

    public boolean isRelease() {
        return mRelease;
    }

    public void openLed() {
        if (mRelease) return;
        // SOS stops first, so a queued step can't switch the torch back on.
        closeSos();
        setTorch(true);
        mLedOpen = true;
    }

    public void closeLed() {
        // A no-op when the light is already off, so closeAll leaves the camera alone when nothing
        // runs.
        if (mRelease || !mLedOpen) return;
        setTorch(false);
        mLedOpen = false;
    }

    public void openSos() {
        if (mRelease || mSosWorking) return;
        // The steady light goes off first, or SOS off times would still be lit.
        closeLed();
        mSosWorking = true;
        // Every SOS starts from the first dot.
        mSosIndex = 0;
        mHandler.post(mSosStep);
    }

    public void closeSos() {
        if (mRelease || !mSosWorking) return;
        // Queued steps are removed before the torch goes off, or one could light it again.
        mHandler.removeCallbacks(mSosStep);
        setTorch(false);
        mSosWorking = false;
    }

    public void closeAll() {
        closeSos();
        closeLed();
    }

    /** Turns the light off and gives the camera back; this manager can't be used again. */
    public void release() {
        if (mRelease) return;
        closeAll();
        // The preview stops before the camera is released.
        mCamera.stopPreview();
        mCamera.release();
        mPreviewHolder.removeView(mPreview);
        // Set last: calls above still act on the camera, and every later call returns at once.
        mRelease = true;
    }
}
