package com.ralvalor.camera2videolibrary;

import android.graphics.Bitmap;

public interface ICameraCallBack {

    // The shot to review: the photo, or null for a video.
    void onComplete(Bitmap bitmap);

    void onFinish(String path);

    void onReTake();
}
