/*
 * Drives one camera2 device for preview, frame-grab photos and MediaRecorder video. openCamera
 * picks the first camera whose lens faces mFacing, chooses the preview size and opens the device;
 * onOpened then starts a preview-only session. Recording rebuilds the session with the recorder's
 * surface added and starts the recorder once that session is configured; stopping closes it and
 * builds a preview-only session again. mCameraDevice, mSession and mBuilder are shared state that
 * each session replaces, and every camera callback arrives through mHandler on the main looper.
 */
package com.ralvalor.camera2videolibrary;

import android.app.Activity;
import android.content.Context;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CaptureRequest;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.Size;
import android.view.Surface;
import android.view.TextureView;

import com.ralvalor.camera2videolibrary.utils.CameraUtils;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;

// Method 1's camera work, with android.hardware.camera2, on a portrait screen.
public class Camera2Manager {

    private static final String TAG = Camera2Manager.class.getSimpleName();

    /**
     * Set only by init, so getInstance returns null until init runs; each init replaces the
     * instance with a fresh one, so facing, flash and device state start over.
     */
    private static Camera2Manager sInstance;

    /**
     * Main-looper handler, so the device, session and repeating-request callbacks all run on the
     * UI thread.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private TextureView mTextureView;
    private CameraDevice mCameraDevice;
    private CameraCaptureSession mSession;
    private CaptureRequest.Builder mBuilder;
    private MediaRecorder mMediaRecorder;
    /**
     * The largest SurfaceTexture output no wider than 1920, chosen again on each open; it stays
     * null if no size qualifies.
     */
    private Size mPreviewSize;
    private int mSensorOrientation;
    /**
     * Compared with each camera's LENS_FACING in openCamera; switchCamera flips it between the two
     * facing values.
     */
    private int mFacing = CameraCharacteristics.LENS_FACING_BACK;
    /**
     * Requested torch state; updatePreview writes it into every repeating request, and
     * switchCamera clears it.
     */
    private boolean mFlash;

    public static void init(CameraParams params) { sInstance = new Camera2Manager(); }

    public static Camera2Manager getInstance() { return sInstance; }

    /**
     * onOpened starts the preview at once, so openCamera needs no follow-up call; a disconnect and
     * an error both close the device and forget it.
     */
    private final CameraDevice.StateCallback mStateCallback = new CameraDevice.StateCallback() {
        @Override
        public void onOpened(CameraDevice camera) {
            mCameraDevice = camera;
            startPreview();
        }

        @Override
        public void onDisconnected(CameraDevice camera) {
            camera.close();
            mCameraDevice = null;
        }

        @Override
        public void onError(CameraDevice camera, int error) {
            onDisconnected(camera);
        }
    };

    /**
     * Scans the camera ids in list order and uses only the first whose facing equals mFacing; if
     * none matches, nothing is opened. The preview size is chosen before configureTransform so
     * fillView sees the new size.
     */
    public void openCamera(Activity activity, TextureView textureView, int width, int height) {
        mTextureView = textureView;
        android.hardware.camera2.CameraManager manager =
                (android.hardware.camera2.CameraManager) activity.getSystemService(Context.CAMERA_SERVICE);
        try {
            for (String id : manager.getCameraIdList()) {
                CameraCharacteristics c = manager.getCameraCharacteristics(id);
                if (c.get(CameraCharacteristics.LENS_FACING) == mFacing) {
                    mPreviewSize = null;
                    for (Size size : c.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP).getOutputSizes(SurfaceTexture.class)) {
                        // Example: outputs 1280x720, 1920x1080 and 3840x2160 give 1920x1080,
                        // because 3840 is over the width limit and 1920 beats 1280.
                        if (size.getWidth() <= 1920 && (mPreviewSize == null || size.getWidth() > mPreviewSize.getWidth())) {
                            mPreviewSize = size;
                        }
                    }
                    // Kept for the recorder's orientation hint.
                    mSensorOrientation = c.get(CameraCharacteristics.SENSOR_ORIENTATION);
                    configureTransform(width, height);
                    // Opening is asynchronous: mStateCallback receives the device on mHandler and
                    // starts the preview from there.
                    manager.openCamera(id, mStateCallback, mHandler);
                    return;
                }
            }
        } catch (CameraAccessException | SecurityException e) {
            // A missing permission or a camera failure is only logged; mCameraDevice stays null,
            // so the preview, picture and recording calls return early.
            Log.e(TAG, "openCamera", e);
        }
    }

    public void closeCamera() {
        stopRecordingVideo();
        stopPreview();
        if (mCameraDevice != null) {
            mCameraDevice.close();
            mCameraDevice = null;
        }
    }

    public void startPreview() { startSession(null); }

    public void stopPreview() {
        if (mSession != null) {
            mSession.close();
            mSession = null;
        }
    }

    /**
     * Builds a session whose targets are the preview surface and, when recorderSurface is given,
     * the recorder's surface too, so each frame feeds both. It returns quietly when there is no
     * device yet or the texture is not available. The old session is closed first so that mSession
     * always refers to the live one.
     */
    private void startSession(final Surface recorderSurface) {
        if (mCameraDevice == null || !mTextureView.isAvailable()) {
            return;
        }
        stopPreview();
        SurfaceTexture texture = mTextureView.getSurfaceTexture();
        // The buffer size matches mPreviewSize, which is the frame size configureTransform scaled
        // the view for.
        texture.setDefaultBufferSize(mPreviewSize.getWidth(), mPreviewSize.getHeight());
        Surface preview = new Surface(texture);
        List<Surface> surfaces = recorderSurface == null ? Arrays.asList(preview) : Arrays.asList(preview, recorderSurface);
        try {
            mBuilder = mCameraDevice.createCaptureRequest(recorderSurface == null ? CameraDevice.TEMPLATE_PREVIEW : CameraDevice.TEMPLATE_RECORD);
            for (Surface surface : surfaces) {
                mBuilder.addTarget(surface);
            }
            mCameraDevice.createCaptureSession(surfaces, new CameraCaptureSession.StateCallback() {
                @Override
                public void onConfigured(CameraCaptureSession session) {
                    // The device may have been closed while this session was still being
                    // configured, for example when closeCamera closes the device right after
                    // stopRecordingVideo asked for a new preview; in that case the session is not
                    // kept.
                    if (mCameraDevice == null) {
                        return;
                    }
                    mSession = session;
                    updatePreview();
                    // The recorder starts only once the session carrying its surface is live;
                    // mMediaRecorder is checked again because the recording may have been stopped
                    // in the meantime.
                    if (recorderSurface != null && mMediaRecorder != null) {
                        mMediaRecorder.start();
                    }
                }

                @Override
                public void onConfigureFailed(CameraCaptureSession session) {
                }
            }, mHandler);
        } catch (CameraAccessException e) {
            Log.e(TAG, "startSession", e);
        }
    }

    /**
     * Rebuilds the repeating request from mBuilder with the current flash mode; it needs mSession
     * to be set, which both of its callers ensure.
     */
    private void updatePreview() {
        mBuilder.set(CaptureRequest.FLASH_MODE, mFlash ? CaptureRequest.FLASH_MODE_TORCH : CaptureRequest.FLASH_MODE_OFF);
        try {
            mSession.setRepeatingRequest(mBuilder.build(), null, mHandler);
        } catch (CameraAccessException e) {
            Log.e(TAG, "updatePreview", e);
        }
    }

    // The photo is the preview's current frame.
    public void takePicture(PictureCallback callback) {
        // Without a device or an available texture the callback is never called.
        if (mCameraDevice != null && mTextureView.isAvailable()) {
            callback.onPictureTaken(mTextureView.getBitmap());
        }
    }

    /**
     * The recorder is prepared before the session so that its surface exists; start() is left to
     * onConfigured. The camera2 id string is parsed as the CamcorderProfile camera number, so id
     * "1" looks up the profile of camera 1.
     */
    public void startRecordingVideo(String path) {
        if (mCameraDevice == null || !mTextureView.isAvailable()) {
            return;
        }
        mMediaRecorder = new MediaRecorder();
        mMediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        mMediaRecorder.setVideoSource(MediaRecorder.VideoSource.SURFACE);
        mMediaRecorder.setProfile(CamcorderProfile.get(Integer.parseInt(mCameraDevice.getId()), CamcorderProfile.QUALITY_HIGH));
        mMediaRecorder.setOutputFile(path);
        // Players rotate the stored frames by this angle, for example 90 degrees, so the video
        // plays upright.
        mMediaRecorder.setOrientationHint(mSensorOrientation);
        try {
            mMediaRecorder.prepare();
            startSession(mMediaRecorder.getSurface());
        } catch (IOException e) {
            // If prepare fails, the unstarted recorder stays in mMediaRecorder, and
            // stopRecordingVideo still releases it later.
            Log.e(TAG, "startRecordingVideo", e);
        }
    }

    /**
     * Closes the recording session before stopping the recorder, then opens a preview-only
     * session. Without a recorder it does nothing, which lets closeCamera call it every time.
     */
    public void stopRecordingVideo() {
        if (mMediaRecorder == null) {
            return;
        }
        stopPreview();
        CameraUtils.stopRecorder(mMediaRecorder);
        mMediaRecorder = null;
        startPreview();
    }

    /**
     * The flag flips even when there is no session; the next session's onConfigured applies it
     * through updatePreview. Returns the new state.
     */
    public boolean toggleFlash() {
        mFlash = !mFlash;
        if (mSession != null) {
            updatePreview();
        }
        return mFlash;
    }

    public void switchCamera() {
        mFacing = 1 - mFacing;// LENS_FACING_FRONT 0, LENS_FACING_BACK 1
        // Cleared before the close and reopen, so the other camera starts with the torch off.
        mFlash = false;
        closeCamera();
        // The view's context is cast to Activity to reach the camera service, and the view's
        // current size is used as the surface size.
        openCamera((Activity) mTextureView.getContext(), mTextureView, mTextureView.getWidth(), mTextureView.getHeight());
    }

    /**
     * Width and height are passed swapped because the sensor frame is landscape while the screen
     * is portrait, so a 1280x720 preview fills the view as a 720x1280 frame. Does nothing until
     * openCamera has chosen a size.
     */
    public void configureTransform(int viewWidth, int viewHeight) {
        if (mPreviewSize == null) {
            return;
        }
        CameraUtils.fillView(mTextureView, viewWidth, viewHeight, mPreviewSize.getHeight(), mPreviewSize.getWidth());
    }
}
