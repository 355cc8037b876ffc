/*
 * Permission helpers for the camera and the microphone: a check over a list of permissions, a
 * request with code 1, and a dialog that either asks again or finishes the activity.
 */
package com.ralvalor.camera2videolibrary.utils;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Process;

import com.ralvalor.camera2videolibrary.R;

public class PermissionUtils {

    public static final String[] VIDEO_PERMISSIONS = {Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO};

    /**
     * True only when every listed permission is granted to this process; an empty array gives
     * true.
     */
    public static boolean hasPermissionsGranted(Context context, String[] permissions) {
        for (String permission : permissions) {
            if (context.checkPermission(permission, Process.myPid(), Process.myUid()) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    /**
     * Request code 1, which the fragment's onRequestPermissionsResult receives back.
     */
    public static void requestVideoPermissions(Fragment fragment) { fragment.requestPermissions(VIDEO_PERMISSIONS, 1); }

    /**
     * Must be shown as a child of the fragment that asks, because OK requests again through
     * getParentFragment(); Cancel finishes the host activity.
     */
    public static class ConfirmationDialog extends DialogFragment {

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            return new AlertDialog.Builder(getActivity())
                    .setMessage(R.string.permission_request)
                    .setPositiveButton(android.R.string.ok, (dialog, which) -> requestVideoPermissions(getParentFragment()))
                    .setNegativeButton(android.R.string.cancel, (dialog, which) -> getActivity().finish())
                    .create();
        }
    }
}
