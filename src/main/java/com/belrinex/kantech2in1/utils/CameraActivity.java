/*
 * Full-screen camera screen that shows a live preview and lets the user cycle the flash mode. It
 * returns a reduced JPEG of the photo as the image_bytes extra of its result. The surface
 * callbacks drive the camera: surfaceCreated opens a camera and sets up the flash button,
 * surfaceChanged points the preview at the holder and starts it, and surfaceDestroyed stops and
 * releases it. The shutter button calls takePicture with mPictureCallback, which shrinks the data
 * through savePhoto and decodeByteArray and then finishes the screen. Cancel also finishes with
 * RESULT_OK, but its intent carries no image.
 */
package com.belrinex.kantech2in1.utils;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PixelFormat;
import android.hardware.Camera;
import android.os.Bundle;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.belrinex.kantech2in1.R;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class CameraActivity extends Activity implements SurfaceHolder.Callback {

    private static final String TAG = "CameraActivity";

    /**
     * Null until surfaceCreated opens a camera. surfaceChanged and surfaceDestroyed return early
     * while it is null.
     */
    Camera mCamera;
    /**
     * Records whether a preview is running, so surfaceChanged stops it before attaching the holder
     * again.
     */
    boolean mPreviewRunning = false;
    RelativeLayout layout;
    static final float[] DIMENSIONS = { 200, 400 };
    private Button btnAuto, btnCamera,btnCancel;
    SurfaceView mSurfaceView;
    SurfaceHolder mSurfaceHolder;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Utils.setScreenOrientation(true, this);
        getWindow().setFormat(PixelFormat.TRANSLUCENT);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.camera_view);

        mSurfaceView = (SurfaceView) findViewById(R.id.surface_camera);
        mSurfaceHolder = mSurfaceView.getHolder();
        mSurfaceHolder.addCallback(this);
        mSurfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);

        layout = (RelativeLayout) findViewById(R.id.rl_camera);

        btnAuto = (Button) findViewById(R.id.btn_autoflash_camera);
        btnAuto.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                btnAuto.setText(changeFlashMode());
            }
        });

        btnCamera = (Button) findViewById(R.id.btn_camera_camera);
        btnCamera.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The same callback is passed as both the raw and the JPEG callback.
                // onPictureTaken ignores any call whose data is null, so only a call that brings
                // image bytes sets the result and finishes.
                mCamera.takePicture(null, mPictureCallback, mPictureCallback);

            }
        });

        btnCancel = (Button) findViewById(R.id.btn_cancel_camera);
        btnCancel.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
          Intent i = new Intent();
          // Cancel returns RESULT_OK as well, so a caller can tell cancel from capture only by the
          // missing image_bytes extra.
          setResult(RESULT_OK, i);
          finish();

            }
        });

    }

    Camera.PictureCallback mPictureCallback = new Camera.PictureCallback() {
        @Override
        public void onPictureTaken(byte[] data, Camera camera) {
            if (data != null) {
                Intent i = new Intent();
                i.putExtra("image_bytes", savePhoto(data));
                setResult(RESULT_OK, i);
                finish();
            }
        }
    };

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width,
                               int height) {

        if (mCamera == null) {
            return;
        }
        // The running preview is stopped before setPreviewDisplay, and it is restarted below even
        // if attaching the holder threw.
        if (mPreviewRunning) {
            mCamera.stopPreview();
        }

        try {
            mCamera.setPreviewDisplay(holder);
        } catch (IOException e) {
            e.printStackTrace();
        }

        mCamera.startPreview();
        mPreviewRunning = true;

    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {

        boolean hasCamera = getPackageManager().hasSystemFeature(
                PackageManager.FEATURE_CAMERA);

        // Only a toast is shown here; the screen closes below when no camera opens.
        if (!hasCamera) {
            Toast.makeText(this, "No camera on this device",
                    Toast.LENGTH_LONG).show();

        }

        // For android >= 2.3
        mCamera = openFrontFacingCameraGingerbread();
        // With no camera that could be opened, the screen closes at once, before flash setup
        // touches mCamera.
        if (mCamera == null) {
            finish();
            return;
        }
        Camera.Parameters p = mCamera.getParameters();
        mCamera.setParameters(p);

        boolean hasFlashMode = getApplicationContext()
                .getPackageManager().hasSystemFeature(
                        PackageManager.FEATURE_CAMERA_FLASH);
        Log.d(TAG, "hasFlash=" + hasFlashMode);
        // The flash button appears only when the device reports a flash. initFlashMode starts it
        // in auto, and the click handler cycles it from there.
        if (hasFlashMode) {
            btnAuto.setText(initFlashMode());
        } else {
            btnAuto.setVisibility(View.GONE);
        }
    }

    /**
     * Walks the camera indices in order and returns the first camera that opens, whether it faces
     * back or front. A camera that throws on open is logged and skipped. Returns null if there are
     * no cameras or none opened.
     */
    private Camera openFrontFacingCameraGingerbread() {
        int cameraCount = 0;
        Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
        cameraCount = Camera.getNumberOfCameras();
        for (int camIdx = 0; camIdx < cameraCount; camIdx++) {
            Camera.getCameraInfo(camIdx, cameraInfo);
            if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                try {
                    return Camera.open(camIdx);
                } catch (RuntimeException e) {
                    Log.e(TAG, "Camera failed to open: " + e.getLocalizedMessage());
                }
            }
            if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                try {
                    return Camera.open(camIdx);
                } catch (RuntimeException e) {
                    Log.e(TAG, "Camera failed to open: " + e.getLocalizedMessage());
                }
            }
        }

        return null;

    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {

        if (mCamera == null) {
            return;
        }
        mCamera.stopPreview();
        mPreviewRunning = false;
        mCamera.release();

    }

    /**
     * Called when a photo is taken; scales it down and returns it as JPEG bytes.
     */
    public byte[] savePhoto(byte[] photoData) {
        ContentValues values = new ContentValues();
        float density = getApplicationContext().getResources()
                .getDisplayMetrics().density;

        // decode image
        Bitmap bm = decodeByteArray(photoData, 200);

        // Copies the decoded bitmap into a mutable RGB_565 bitmap before compressing it at JPEG
        // quality 50.
        Bitmap d = bm.copy(Bitmap.Config.RGB_565, true);

        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        d.compress(Bitmap.CompressFormat.JPEG, 50, baos);
        return baos.toByteArray();

    }

    /**
     * The first pass decodes only the bounds. The loop halves both sides while both halves stay at
     * least requairedSize, doubling the sample size each time. For example, 1600x1200 with 200
     * goes to 800x600 (scale 2), then 400x300 (scale 4), then stops because 150 < 200, so the
     * image decodes at about 400x300. Any exception leaves the result null.
     */
    public static Bitmap decodeByteArray(byte[] byteArray, int requairedSize) {
        Bitmap bitmap = null;
        try {
            BitmapFactory.Options o = new BitmapFactory.Options();
            o.inJustDecodeBounds = true;
            BitmapFactory.decodeByteArray(byteArray, 0, byteArray.length, o);
            int width_tmp = o.outWidth, height_tmp = o.outHeight;
            int scale = 1;
            while (true) {
                if (width_tmp / 2 < requairedSize
                        || height_tmp / 2 < requairedSize)
                    break;
                width_tmp /= 2;
                height_tmp /= 2;
                scale *= 2;
            }
            BitmapFactory.Options o2 = new BitmapFactory.Options();
            o2.inSampleSize = scale;
            bitmap = BitmapFactory.decodeByteArray(byteArray, 0, byteArray.length, o2);
        } catch (Exception e) {

        }
        return bitmap;
    }

    /**
     * Forces the flash to auto on the open camera and returns the label shown on the flash button.
     */
    private String initFlashMode() {
        String mode = "";
        Camera.Parameters p = mCamera.getParameters();
        mode = "  AUTO";
        p.setFlashMode("auto");
        mCamera.setParameters(p);
        return mode;
    }

    /**
     * Cycles the flash mode auto, then on, then off, then back to auto. Any other current mode
     * changes nothing and returns an empty label.
     */
    public String changeFlashMode() {
        String mode = "";
        Camera.Parameters p = mCamera.getParameters();
        String currentMode = p.getFlashMode();
        if (currentMode.equals("auto")) {
            p.setFlashMode("on");
            mode = " ON";
        } else if (currentMode.equals("on")) {
            p.setFlashMode("off");
            mode = " OFF";
        } else if (currentMode.equals("off")) {
            p.setFlashMode("auto");
            mode = "  AUTO";
        }
        mCamera.setParameters(p);
        return mode;
    }

}
