/*
 * Static helpers for both camera paths: unique output paths under a folder set by setFileDir, JPEG
 * saving, file moves and deletes, recorder shutdown, and the transform that makes the preview fill
 * its view.
 */
package com.ralvalor.camera2videolibrary.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.media.MediaRecorder;
import android.os.Environment;
import android.util.Log;
import android.view.TextureView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class CameraUtils {

    /**
     * Read by getPictureFilePath and getVideoFilePath, so setFileDir must run before either is
     * called.
     */
    private static String sFileDir;
    /**
     * Shared running count, so two paths made within the same millisecond t still differ, for
     * example t_4.jpg and then t_5.jpg.
     */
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
        // Creates any missing folders; an existing folder is fine.
        dir.mkdirs();
        return new File(dir, System.currentTimeMillis() + "_" + sCount++ + suffix).getPath();
    }

    public static void savePic(Bitmap bitmap, String path) {
        try (OutputStream out = new FileOutputStream(path)) {
            // JPEG at quality 90 out of 100; a failure to open or write the file is only logged.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        } catch (IOException e) {
            Log.e("CameraUtils", "savePic", e);
        }
    }

    /**
     * A move, so on success the old path no longer exists.
     */
    public static void renameFile(String oldPath, String newPath) { new File(oldPath).renameTo(new File(newPath)); }

    public static void deleteFile(String path) { new File(path).delete(); }

    // stop() throws when no frame was recorded; the recorder is released either way.
    public static void stopRecorder(MediaRecorder recorder) {
        try {
            recorder.stop();
        } catch (RuntimeException e) {
            Log.w("CameraUtils", "stopRecorder", e);
        }
        recorder.release();
    }

    // Fills the view with the upright frame of the given size.
    public static void fillView(TextureView view, int viewWidth, int viewHeight, float width, float height) {
        // The larger of the two ratios makes the frame cover the whole view, cropping it along the
        // other axis instead of leaving bars.
        float scale = Math.max(viewWidth / width, viewHeight / height);
        Matrix matrix = new Matrix();
        // The matrix scales the view's own content about its centre. Example: a 320x100 view and a
        // 720x1280 frame give scale = max(320/720, 100/1280) = 0.444, an x factor of 720 * 0.444 /
        // 320 = 1 and a y factor of 1280 * 0.444 / 100 = 5.69, so the frame keeps its aspect and
        // its top and bottom spill out.
        matrix.setScale(width * scale / viewWidth, height * scale / viewHeight, viewWidth / 2f, viewHeight / 2f);
        view.setTransform(matrix);
    }
}
