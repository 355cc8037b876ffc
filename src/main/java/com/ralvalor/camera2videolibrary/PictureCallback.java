/*
 * Receives a photo as a bitmap from either camera manager, possibly later.
 */
package com.ralvalor.camera2videolibrary;

import android.graphics.Bitmap;

public interface PictureCallback {

    void onPictureTaken(Bitmap bitmap);
}
