/*
 * Method 1's fragment: each camera step that BaseFragment asks for is handed to the shared
 * Camera2Manager instance, with this fragment's mTextureView as the preview target.
 */
package com.ralvalor.camera2videolibrary;

import android.app.Activity;

public class Camera2Fragment extends BaseFragment {

    @Override
    public void onPause() {// onResume opens it again
        // closeCamera first ends any recording and the capture session, so pausing in the middle
        // of a recording still finishes the file before the device is closed.
        Camera2Manager.getInstance().closeCamera();
        super.onPause();
    }

    @Override
    protected void takePicture(PictureCallback callback) { Camera2Manager.getInstance().takePicture(callback); }

    @Override
    protected void startRecordingVideo(String cachePath) { Camera2Manager.getInstance().startRecordingVideo(cachePath); }

    @Override
    protected void stopRecordingVideo() { Camera2Manager.getInstance().stopRecordingVideo(); }

    @Override
    protected void openCamera(Activity activity, int width, int height) {
        // Camera2Manager keeps this view; its later preview, picture, transform and camera-switch
        // calls all read it.
        Camera2Manager.getInstance().openCamera(activity, mTextureView, width, height);
    }

    @Override
    protected void configureTransform(int viewWidth, int viewHeight) {
        Camera2Manager.getInstance().configureTransform(viewWidth, viewHeight);
    }

    @Override
    protected void startPreview() { Camera2Manager.getInstance().startPreview(); }

    @Override
    protected void stopPreview() { Camera2Manager.getInstance().stopPreview(); }

    @Override
    protected boolean toggleFlash() { return Camera2Manager.getInstance().toggleFlash(); }

    @Override
    protected void switchCamera() { Camera2Manager.getInstance().switchCamera(); }
}
