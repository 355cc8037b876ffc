/*
 * Drives a camera through the older android.hardware.Camera API. openCamera finds the first camera
 * id facing mFacing, opens it, sets the display rotation and starts the preview synchronously.
 * Photos come from the camera's JPEG callback, rotated by the sensor orientation; video unlocks
 * the camera for a MediaRecorder and locks it again afterwards. mCamera, mCameraId and
 * mOrientation are set by openCamera and read by the later calls.
 */
package com.ralvalor.camera2videolibrary;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.util.Log;
import android.view.TextureView;

import com.ralvalor.camera2videolibrary.utils.CameraUtils;

import java.io.IOException;

// The camera work of other methods, with android.hardware.Camera, on a portrait screen.
public class CameraManager {

    private static final String TAG = CameraManager.class.getSimpleName();

    /**
     * Set only by init; getInstance returns null until then.
     */
    private static CameraManager sInstance;

    private TextureView mTextureView;
    private Camera mCamera;
    /**
     * openCamera's loop variable, left at the chosen id; when no camera matches it ends equal to
     * the number of cameras.
     */
    private int mCameraId;
    private int mFacing = Camera.CameraInfo.CAMERA_FACING_BACK;
    /**
     * Sensor orientation of the open camera in degrees, used to rotate the display, the photos and
     * the recording.
     */
    private int mOrientation;
    private MediaRecorder mMediaRecorder;
    private boolean mFlash;

    public static void init(CameraParams params) { sInstance = new CameraManager(); }

    public static CameraManager getInstance() { return sInstance; }

    public void openCamera(Activity activity, TextureView textureView, int width, int height) {
        mTextureView = textureView;
        Camera.CameraInfo info = new Camera.CameraInfo();
        // Scans ids from 0 upward and stops at the first facing match; with no match nothing is
        // opened and mCamera keeps its old value, which is null after releaseCamera.
        for (mCameraId = 0; mCameraId < Camera.getNumberOfCameras(); mCameraId++) {
            Camera.getCameraInfo(mCameraId, info);
            if (info.facing == mFacing) {
                mOrientation = info.orientation;
                mCamera = Camera.open(mCameraId);
                // Front cameras mirror the image, so the angle is counted the other way:
                // orientation 270 gives (360 - 270) % 360 = 90, and 90 gives 270. Back cameras use
                // the orientation as it is.
                mCamera.setDisplayOrientation(mFacing == Camera.CameraInfo.CAMERA_FACING_FRONT ? (360 - mOrientation) % 360 : mOrientation);
                // Comes after open because configureTransform reads the preview size from the
                // camera's parameters.
                configureTransform(width, height);
                startPreview();
                return;
            }
        }
    }

    /**
     * Stops any recording first, which also relocks the camera, before the preview is stopped and
     * the camera released.
     */
    public void releaseCamera() {
        stopRecordingVideo();
        if (mCamera != null) {
            mCamera.stopPreview();
            mCamera.release();
            mCamera = null;
        }
    }

    public void startPreview() {
        if (mCamera == null) {
            return;
        }
        try {
            // The texture is set on every start, so after a camera switch the new camera draws
            // into the same view.
            mCamera.setPreviewTexture(mTextureView.getSurfaceTexture());
            mCamera.startPreview();
        } catch (IOException e) {
            Log.e(TAG, "startPreview", e);
        }
    }

    public void stopPreview() {
        if (mCamera != null) {
            mCamera.stopPreview();
        }
    }

    /**
     * Asynchronous: the callback runs from the JPEG callback with the decoded image rotated by
     * mOrientation, so a 40x20 JPEG at orientation 90 comes back 20 wide and 40 tall. Without an
     * open camera the callback is never called.
     */
    public void takePicture(final PictureCallback callback) {
        if (mCamera == null) {
            return;
        }
        mCamera.takePicture(null, null, new Camera.PictureCallback() {
            @Override
            public void onPictureTaken(byte[] data, Camera camera) {
                Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
                Matrix matrix = new Matrix();
                matrix.postRotate(mOrientation);
                callback.onPictureTaken(Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true));
            }
        });
    }

    public void startRecordingVideo(String path) {
        if (mCamera == null) {
            return;
        }
        // unlock lets MediaRecorder take the camera, which setCamera needs; stopRecordingVideo
        // relocks it.
        mCamera.unlock();
        mMediaRecorder = new MediaRecorder();
        mMediaRecorder.setCamera(mCamera);
        mMediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        mMediaRecorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
        // Uses the numeric id that openCamera chose, so the profile belongs to the open camera.
        mMediaRecorder.setProfile(CamcorderProfile.get(mCameraId, CamcorderProfile.QUALITY_HIGH));
        mMediaRecorder.setOutputFile(path);
        mMediaRecorder.setOrientationHint(mOrientation);
        try {
            mMediaRecorder.prepare();
            // Recording starts at once, because here the camera itself feeds the recorder rather
            // than a capture session.
            mMediaRecorder.start();
        } catch (IOException | RuntimeException e) {
            // A failure is only logged and mMediaRecorder is kept, so stopRecordingVideo still
            // releases it and relocks the camera.
            Log.e(TAG, "startRecordingVideo", e);
        }
    }

    public void stopRecordingVideo() {
        // Without a recorder it does nothing, which lets releaseCamera call it every time.
        if (mMediaRecorder == null) {
            return;
        }
        CameraUtils.stopRecorder(mMediaRecorder);
        mMediaRecorder = null;
        // lock takes the camera back from the recorder so that the preview and parameter calls can
        // use it again.
        mCamera.lock();
    }

    public boolean toggleFlash() {
        if (mCamera == null) {
            return false;
        }
        Camera.Parameters parameters = mCamera.getParameters();
        // The torch goes on only when the camera reports a list of flash modes; a null list keeps
        // the result false even when turning on was asked for.
        mFlash = !mFlash && parameters.getSupportedFlashModes() != null;
        parameters.setFlashMode(mFlash ? Camera.Parameters.FLASH_MODE_TORCH : Camera.Parameters.FLASH_MODE_OFF);
        mCamera.setParameters(parameters);
        return mFlash;
    }

    public void switchCamera() {
        mFacing = 1 - mFacing;// CAMERA_FACING_BACK 0, CAMERA_FACING_FRONT 1
        mFlash = false;
        releaseCamera();
        // openCamera never reads the activity, so null is passed; the view's current size is used
        // as the surface size.
        openCamera(null, mTextureView, mTextureView.getWidth(), mTextureView.getHeight());
    }

    /**
     * Preview width and height are swapped for the portrait screen; does nothing while no camera
     * is open.
     */
    public void configureTransform(int viewWidth, int viewHeight) {
        if (mCamera == null) {
            return;
        }
        Camera.Size size = mCamera.getParameters().getPreviewSize();
        CameraUtils.fillView(mTextureView, viewWidth, viewHeight, size.height, size.width);
    }
}
