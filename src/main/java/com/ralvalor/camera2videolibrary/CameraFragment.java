/*
 * The fragment for every method other than 1; each camera step from BaseFragment is forwarded to
 * the shared CameraManager instance along with this fragment's mTextureView.
 */
package com.ralvalor.camera2videolibrary;

import android.app.Activity;

public class CameraFragment extends BaseFragment {

    @Override
    public void onPause() {// onResume opens it again
        // releaseCamera ends any recording first, then stops the preview and releases the camera,
        // leaving mCamera null until the next open.
        CameraManager.getInstance().releaseCamera();
        super.onPause();
    }

    @Override
    protected void takePicture(PictureCallback callback) { CameraManager.getInstance().takePicture(callback); }

    @Override
    protected void startRecordingVideo(String cachePath) { CameraManager.getInstance().startRecordingVideo(cachePath); }

    @Override
    protected void stopRecordingVideo() { CameraManager.getInstance().stopRecordingVideo(); }

    @Override
    protected void openCamera(Activity activity, int width, int height) {
        // CameraManager keeps this view for the preview, camera switching and transforms; it never
        // reads the activity argument.
        CameraManager.getInstance().openCamera(activity, mTextureView, width, height);
    }

    @Override
    protected void configureTransform(int viewWidth, int viewHeight) {
        CameraManager.getInstance().configureTransform(viewWidth, viewHeight);
    }

    @Override
    protected void startPreview() { CameraManager.getInstance().startPreview(); }

    @Override
    protected void stopPreview() { CameraManager.getInstance().stopPreview(); }

    @Override
    protected boolean toggleFlash() { return CameraManager.getInstance().toggleFlash(); }

    @Override
    protected void switchCamera() { CameraManager.getInstance().switchCamera(); }
}
