/*
 * A camera screen that shows a back-lens preview and turns the torch on once frames stream. It
 * saves shutter captures as JPEGs and shows the newest saved picture as a round thumbnail on the
 * album button. onCreate reads the screen size and views, then requests the camera provider
 * asynchronously; ProvideCameraTask binds the preview and capture use cases on the main thread,
 * and captureUseCase stays null until then. takePicture saves to a file, on Android Q and later
 * copies it into the shared media store, then passes the result path to refreshNewPicByAlbum,
 * which also runs on every resume and sets the lastPath the album button opens.
 */
package com.valvovo.flashlight.ui;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Point;
import android.media.ExifInterface;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.util.Size;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.camera.core.AspectRatio;
import androidx.camera.core.Camera;
import androidx.camera.core.CameraSelector;
import androidx.camera.core.ImageCapture;
import androidx.camera.core.ImageCaptureException;
import androidx.camera.core.Preview;
import androidx.camera.lifecycle.ProcessCameraProvider;
import androidx.camera.view.PreviewView;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.Observer;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.zenvivel.umlibrary.UMPostUtils;
import com.google.common.util.concurrent.ListenableFuture;
import com.valvovo.flashlight.manager.BaseDirManager;
import com.valvovo.flashlight.manager.GlobalConfig;
import com.valvovo.flashlight.util.AlbumUtil;
import com.valvovo.flashlight.util.BitmapUtil;
import com.valvovo.flashlight.util.DBUtils;
import com.valvovo.flashlight.util.DeviceInfo;
import com.valvovo.flashlight.util.FileUtil;
import com.valvovo.flashlight.util.ImageUtil;
import com.cybeno.flashlight.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.ExecutionException;

/**
 * Title: Photo 拍照界面
 */
public class PhotoActivity extends FragmentActivity {

    private PreviewView mPreviewView;
    private Matrix mMatrix;
    private ImageView mAlbumBtn;
    private Button mTakeBtn, mCloseBtn;

    /**
     * Screen size in pixels; refreshNewPicByAlbum quarters it to bound the thumbnail decode.
     */
    private int screen_width;
    private int screen_height;

    /**
     * Guards against overlapping captures: set before takePicture and cleared in both the saved
     * and the error callback.
     */
    private boolean isTakingPicture = false;

    private Camera camera;
    private Preview previewUseCase;
    /**
     * Null until the runnable posted by bindUseCases runs, which is why the shutter checks it.
     */
    private ImageCapture captureUseCase;
    private CameraSelector cameraSelector;
    /**
     * Read by ProvideCameraTask once the listener fires, so get() there returns without waiting.
     */
    private ListenableFuture<ProcessCameraProvider> cameraProviderFuture;

    private Uri lastUri;
    /**
     * Path of the newest known picture, scanned and opened by the album button.
     */
    private String lastPath;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_photo);
        BaseDirManager.initBaseDir(this);
        initScreenSize();

        initView();
        mMatrix = new Matrix();
        // Runs after initView so mPreviewView exists when bindUseCases takes its surface provider.
        initCamera();
    }

    @Override
    protected void onStart() {
        super.onStart();

    }

    @Override
    protected void onStop() {
        super.onStop();

    }

    @Override
    protected void onResume() {
        super.onResume();
        UMPostUtils.INSTANCE.onActivityResume(this);
        // Refreshed on every resume so the thumbnail follows pictures added while the screen was
        // away; an empty result falls back to a database lookup inside refreshNewPicByAlbum.
        String path = FileUtil.getMedias(this);
        refreshNewPicByAlbum(path);
    }

    @Override
    protected void onPause() {
        UMPostUtils.INSTANCE.onActivityPause(this);
        super.onPause();
    }

    private void initView() {
        mPreviewView = findViewById(R.id.camera_surface_view);
        mAlbumBtn = findViewById(R.id.ablum);
        mAlbumBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    UMPostUtils.INSTANCE.onEvent(PhotoActivity.this,"open_album");
                    // Scanning first makes the media scanner hand back a content Uri, which its
                    // completion callback opens in the album.
                    scanImageFile(lastPath);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        mTakeBtn = findViewById(R.id.take);
        mTakeBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Taps before the camera has bound the capture use case are ignored.
                if (!isTakingPicture && captureUseCase != null) {
                    // Set before the asynchronous capture starts so further taps are ignored until
                    // a callback clears it.
                    isTakingPicture = true;
                    takePicture();
                    UMPostUtils.INSTANCE.onEvent(PhotoActivity.this,"take_pic");
                }
            }
        });
        mCloseBtn = findViewById(R.id.close);
        mCloseBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finishThisActivity();
                UMPostUtils.INSTANCE.onEvent(PhotoActivity.this,"close_camera");
            }
        });

    }

    /**
     * Distance between the first two touch pointers in pixels, or -1 with a single pointer;
     * pointers at (0,0) and (30,40) give 50.
     */
    private int spacing(MotionEvent event) {
        if (event.getPointerCount() > 1) {
            float x = event.getX(0) - event.getX(1);
            float y = event.getY(0) - event.getY(1);
            return (int) Math.sqrt((x * x) + (y * y));
        } else {
            return -1;
        }
    }

    /**
     * An empty path falls back to DBUtils.getImageUri; if that is also empty, no thumbnail is made
     * and the button is disabled and cleared.
     */
    private void refreshNewPicByAlbum(String picPath) {
        Bitmap thumbnail = null;
        if (TextUtils.isEmpty(picPath)) {
            picPath = DBUtils.getImageUri(PhotoActivity.this);
        }
        if (!TextUtils.isEmpty(picPath)) {
            lastPath = picPath;
            lastUri = Uri.fromFile(new File(picPath));
            ExifInterface exifInterface = null;
            try {
                exifInterface = new ExifInterface(picPath);
                exifInterface.getAttribute(ExifInterface.TAG_ORIENTATION);
            } catch (IOException e) {
                e.printStackTrace();
            }
            // Bounds the decode to a quarter of the screen, e.g. 1080x2340 gives 270x585; this
            // bitmap only decides which branch runs below, since Glide loads the picture again
            // from the path.
            thumbnail = BitmapUtil.scaleBitmap(picPath, screen_width / 4, screen_height / 4);
            thumbnail = ImageUtil.getCircleBitmap(thumbnail);
        }
        if (thumbnail != null) {
            RequestOptions requestOptions = RequestOptions.circleCropTransform();
            Glide.with(this)
                    .asBitmap()
                    .load(picPath)
                    .apply(requestOptions)
                    .into(mAlbumBtn);
            // The album button responds only while a picture is shown.
            mAlbumBtn.setClickable(true);
        } else {
            mAlbumBtn.setClickable(false);
            // Clearing cancels any pending Glide load into the button so a previous thumbnail does
            // not stay.
            Glide.with(this).clear(mAlbumBtn);
            mAlbumBtn.setBackgroundDrawable(null);
        }
    }

    private void initScreenSize() {
        Point screenSize = DeviceInfo.getScreenSize(this);
        screen_width = screenSize.x;
        screen_height = screenSize.y;
    }


    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finishThisActivity();
        }
        // The back key finishes the screen and is still passed on to the default handling.
        return super.onKeyDown(keyCode, event);
    }

    private void finishThisActivity() {
        finish();
    }

    private void initCamera() {
        cameraProviderFuture = ProcessCameraProvider.getInstance(this);
        // The listener runs on the main executor, so binding and view access in ProvideCameraTask
        // happen on the UI thread.
        cameraProviderFuture.addListener(new ProvideCameraTask(CameraSelector.LENS_FACING_BACK), ContextCompat.getMainExecutor(this));
    }

    /**
     * Requires captureUseCase to be bound; the shutter only calls it once the camera is ready.
     */
    private void takePicture() {
        BaseDirManager.checkAndCreatDirFile();

        // Seconds since the epoch name the file, e.g. 1700000000123 ms becomes 1700000000.jpg.
        String fileName = System.currentTimeMillis() / 1000 + ".jpg";
        String filepath;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // On Q and later the capture goes first to the app's own pictures directory and is
            // copied into the media store after saving.
            filepath = getExternalFilesDir(Environment.DIRECTORY_PICTURES) + File.separator;
        } else {
            filepath = GlobalConfig.BASE_PATH + File.separator;
        }
        File file = new File(filepath, fileName);
        ImageCapture.OutputFileOptions outputFileOptions = new ImageCapture.OutputFileOptions.Builder(file).build();

        Log.e("aaaaaa", "takePicture: " + file.getPath());
        // Callbacks run on the main executor, so they can touch the flag and views directly.
        captureUseCase.takePicture(outputFileOptions, ContextCompat.getMainExecutor(this), new ImageCapture.OnImageSavedCallback() {
            @Override
            public void onImageSaved(@NonNull ImageCapture.OutputFileResults outputFileResults) {
                String path;
                //保存图片要考虑到安卓高版本
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    ContentValues contentValues = new ContentValues();
                    contentValues.put(MediaStore.Images.Media.DISPLAY_NAME, fileName);
                    contentValues.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
                    contentValues.put(MediaStore.Images.Media.DATE_ADDED, System.currentTimeMillis() / 1000);
                    contentValues.put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_DCIM + File.separator + "iDoTorch");
                    // IS_PENDING 1 keeps the new entry hidden from other apps while its bytes are
                    // written; it is set back to 0 after the copy.
                    contentValues.put(MediaStore.Images.Media.IS_PENDING, 1);
                    ContentResolver resolver = getContentResolver();
                    // Inserts the row into the primary external volume and returns the Uri that
                    // the copy then writes to.
                    Uri uri = resolver.insert(MediaStore.Images.Media.getContentUri("external_primary"), contentValues);
                    try {
                        ParcelFileDescriptor pfd = resolver.openFileDescriptor(uri, "w", null);
                        FileOutputStream fo = new FileOutputStream(pfd.getFileDescriptor());
                        FileInputStream fi = new FileInputStream(file);
                        int length;
                        // Copies the saved JPEG into the media store entry in 1 KB chunks.
                        byte[] bytes = new byte[1024];
                        while ((length = fi.read(bytes)) != -1) {
                            fo.write(bytes, 0, length);
                        }
                        fi.close();
                        fo.close();
                        contentValues.clear();
                        contentValues.put(MediaStore.Images.Media.IS_PENDING, 0);
                        resolver.update(uri, contentValues, null, null);
                        // The private copy is deleted only after publishing succeeds; on
                        // IOException it stays and path becomes empty, so the refresh falls back
                        // to the database lookup.
                        file.delete();
                        path = GlobalConfig.BASE_PATH + File.separator + fileName;
                    } catch (IOException e) {
                        path = "";
                        e.printStackTrace();
                    }
                } else {
                    BitmapUtil.insertDB2(PhotoActivity.this, filepath + fileName, fileName);
                    // The output options were built from a File, so the saved Uri is a file Uri
                    // whose path is the file's location.
                    path = outputFileResults.getSavedUri().getPath();
                }
                // Cleared before refreshing so the shutter works again even if the refresh throws.
                isTakingPicture = false;




                refreshNewPicByAlbum(path);
            }

            @Override
            public void onError(@NonNull ImageCaptureException exception) {
                Log.e("aaaaaa", "onError: " + exception);
                // Clearing the flag on failure lets the next tap try again.
                isTakingPicture = false;
            }
        });
    }

    /**
     * Run once the provider future completes; carries the lens direction to bind.
     */
    private class ProvideCameraTask implements Runnable {
        private int lensFacing;

        public ProvideCameraTask(int lensFacing) {
            this.lensFacing = lensFacing;
        }

        @Override
        public void run() {
            try {
                ProcessCameraProvider cameraProvider = cameraProviderFuture.get();
                bindUseCases(cameraProvider, lensFacing);
            } catch (ExecutionException e) {
                e.printStackTrace();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        public void bindUseCases(ProcessCameraProvider cameraProvider, int lensFacing) {
            // Unbinding first keeps a repeated bind from stacking use cases on the lifecycle.
            cameraProvider.unbindAll();
            cameraSelector = new CameraSelector.Builder()
                    .requireLensFacing(lensFacing)
                    .build();
            previewUseCase = new Preview.Builder()
                    .setTargetAspectRatio(AspectRatio.RATIO_4_3)
                    .build();
            previewUseCase.setSurfaceProvider(mPreviewView.getSurfaceProvider());
            // Posting waits until the PreviewView is laid out so its width and height are real
            // sizes for the capture target resolution.
            mPreviewView.post(new Runnable() {
                @Override
                public void run() {

                    captureUseCase = new ImageCapture.Builder()
                            .setCaptureMode(ImageCapture.CAPTURE_MODE_MAXIMIZE_QUALITY)
                            .setTargetResolution(new Size(mPreviewView.getWidth(), mPreviewView.getHeight()))
                            .build();
                    // Binding to the activity lifecycle opens and closes the camera with it.
                    camera = cameraProvider.bindToLifecycle(PhotoActivity.this, cameraSelector, previewUseCase, captureUseCase);
                    // COMPATIBLE mode makes the PreviewView render through a TextureView.
                    mPreviewView.setImplementationMode(PreviewView.ImplementationMode.COMPATIBLE);
                    mPreviewView.getPreviewStreamState().observe(PhotoActivity.this, new Observer<PreviewView.StreamState>() {
                        @Override
                        public void onChanged(@Nullable PreviewView.StreamState streamState) {
                            // The torch is switched on each time the stream reaches STREAMING,
                            // including after the camera reopens on resume.
                            if (streamState == PreviewView.StreamState.STREAMING) {
                                camera.getCameraControl().enableTorch(true);
                            }
                        }
                    });
                }
            });
        }
    }

    /**
     * 根据传入的path进行图片扫描，扫描完成后打开相册
     */
    public void scanImageFile(String strFilePath) {
        String[] strScanPaths = new String[1];
        // A null mime type array lets the scanner infer the type from the file extension.
        strScanPaths[0] = strFilePath;
        MediaScannerConnection.scanFile(PhotoActivity.this, strScanPaths, null,
                new MediaScannerConnection.OnScanCompletedListener() {
                    public void onScanCompleted(String path, Uri uri) {
                        AlbumUtil.startAlbum(PhotoActivity.this, uri);
                    }
                });
    }
}
