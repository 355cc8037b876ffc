/*
 * Chooses the fragment from the params' method, 1 for camera2 and any other value for the older
 * camera API, and passes all the intent extras on as the fragment's arguments.
 */
package com.ralvalor.camera2videolibrary;

import android.app.Activity;
import android.os.Bundle;

// Started for a result with "cameraParams"; the paths return as "extra_camera_results".
public class CameraActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only on first creation: after recreation the fragment manager restores the existing
        // fragment, and replacing again would build a second one.
        if (savedInstanceState == null) {
            Bundle extras = getIntent().getExtras();
            CameraParams params = (CameraParams) extras.getSerializable("cameraParams");
            BaseFragment fragment = params.getMethod() == 1 ? new Camera2Fragment() : new CameraFragment();
            fragment.setArguments(extras);
            getFragmentManager().beginTransaction().replace(android.R.id.content, fragment).commit();
        }
    }
}
