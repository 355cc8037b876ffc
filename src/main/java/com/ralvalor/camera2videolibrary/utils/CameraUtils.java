package com.ralvalor.camera2videolibrary.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class CameraUtils {

    private static String sFileDir;
    private static int sCount;

    // null: the app's DCIM folder, on the cache's storage
    public static void setFileDir(Context context, String fileDir) {
        sFileDir = fileDir != null ? fileDir : context.getExternalFilesDir(Environment.DIRECTORY_DCIM).getPath();
    }

    public static String getPictureFilePath(Context context) { return newPath(new File(sFileDir), ".jpg"); }

    public static String getVideoFilePath(Context context) { return newPath(new File(sFileDir), ".mp4"); }

    public static String getVideoCacheFilePath(Context context) { return newPath(context.getExternalCacheDir(), ".mp4"); }

    // A path not given before: the time and a running count.
    private static synchronized String newPath(File dir, String suffix) {
        dir.mkdirs();
        return new File(dir, System.currentTimeMillis() + "_" + sCount++ + suffix).getPath();
    }

    public static void savePic(Bitmap bitmap, String path) {
        try (OutputStream out = new FileOutputStream(path)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        } catch (IOException e) {
            Log.e("CameraUtils", "savePic", e);
        }
    }

    public static void renameFile(String oldPath, String newPath) { new File(oldPath).renameTo(new File(newPath)); }

    public static void deleteFile(String path) { new File(path).delete(); }
}
