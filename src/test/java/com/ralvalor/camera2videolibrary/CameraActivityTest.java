/*
 * Robolectric tests that run once for each method value, 0 and 1, against CameraActivity. The
 * constructor registers two fake cameras for both camera APIs, a camcorder profile and a media
 * length. start launches the activity, makes the test the fragment's ICameraCallBack and gives the
 * fragment a 320x100 texture. Helpers tap views, hold the shutter for set times on the main looper
 * and read the active manager's private fields by reflection, so renaming those fields breaks
 * these tests. Each callback is logged into calls so that its order can be checked.
 */
package com.ralvalor.camera2videolibrary;

import static android.view.MotionEvent.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.ReflectionHelpers.getField;
import static android.hardware.camera2.CameraCharacteristics.*;

import android.app.*;
import android.content.Intent;
import android.graphics.*;
import android.hardware.Camera;
import android.hardware.camera2.*;
import android.media.*;
import android.util.Size;
import android.view.*;
import android.widget.*;

import com.ralvalor.camera2videolibrary.utils.PermissionUtils;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.*;
import org.robolectric.shadows.*;

import java.io.*;
import java.util.*;

// Runs with method 0 and 1, the test playing the device.
@RunWith(ParameterizedRobolectricTestRunner.class)
@Config(shadows = CameraActivityTest.JpegCamera.class)
public class CameraActivityTest implements ICameraCallBack {

    /**
     * Shadow whose takePicture returns a real 40x20 JPEG through the jpeg callback, so the old
     * API's rotation can be measured.
     */
    @Implements(Camera.class)
    public static class JpegCamera extends ShadowCamera {
        @Implementation
        protected void takePicture(Camera.ShutterCallback s, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
            jpeg.onPictureTaken(out.toByteArray(), null);
        }
    }

    @ParameterizedRobolectricTestRunner.Parameters
    public static List<Object[]> methods() {
        return Arrays.asList(new Object[][]{{0}, {1}});
    }

    private final CameraParams params = new CameraParams();
    private final Application app = RuntimeEnvironment.getApplication();
    private final String dir = app.getFilesDir() + "/shots";
    private final List<String> calls = new ArrayList<>();
    /**
     * True for method 1; it selects the camera2 manager, its field names and the expected fragment
     * class.
     */
    private final boolean two;
    private ActivityController<CameraActivity> controller;
    private Activity activity;
    private BaseFragment fragment;

    public CameraActivityTest(int method) {
        two = method == 1;
        params.setMethod(method);
        params.setFileDir(dir);
        // Two cameras for each API: for the old API, id i has facing i; for camera2, id i has
        // LENS_FACING 1 - i. In both, id 0 is the back camera and id 1 the front, so one switch
        // should open id 1.
        for (int i = 0; i < 2; i++) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            info.facing = i;
            info.orientation = 90;
            ShadowCamera.addCameraInfo(i, info);
            CameraCharacteristics c = ShadowCameraCharacteristics.newCameraCharacteristics();
            shadowOf(c).set(LENS_FACING, 1 - i);
            shadowOf(c).set(SENSOR_ORIENTATION, 90);
            // A single 1280x720 output, under the 1920 width limit, so Camera2Manager picks it.
            shadowOf(c).set(SCALER_STREAM_CONFIGURATION_MAP, StreamConfigurationMapBuilder.newBuilder().addOutputSize(new Size(1280, 720)).build());
            shadowOf(app.getSystemService(android.hardware.camera2.CameraManager.class)).addCamera("" + i, c);
        }
        // The profile looked up for camera 0, the back camera, when a recording starts.
        ShadowCamcorderProfile.addProfile(0, 1, ShadowCamcorderProfile.createProfile(0, 1, 2, 2, 8000000, 30, 1280, 720, 3, 96000, 44100, 1));
        // Every media source reports a 5000 ms length so that playback can prepare.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(5000, 0));
    }

    public void onComplete(Bitmap bitmap) { calls.add("complete " + (bitmap != null)); }

    public void onFinish(String path) { calls.add(path); }

    public void onReTake() { calls.add("retake"); }

    private void start(boolean granted) {
        if (granted) {
            // Granted before setup so that the fragment already finds the permissions when it
            // resumes.
            shadowOf(app).grantPermissions(PermissionUtils.VIDEO_PERMISSIONS);
        }
        controller = Robolectric.buildActivity(CameraActivity.class, new Intent().putExtra("cameraParams", params)).setup();
        activity = controller.get();
        fragment = (BaseFragment) activity.getFragmentManager().findFragmentById(android.R.id.content);
        fragment.setCameraCallBack(this);
        // Robolectric lays out no real surface, so a texture is attached and announced to the
        // fragment's listener by hand at 320x100.
        SurfaceTexture surface = new SurfaceTexture(0);
        fragment.mTextureView.setSurfaceTexture(surface);
        fragment.mTextureView.getSurfaceTextureListener().onSurfaceTextureAvailable(surface, 320, 100);
        // Runs the posted main-looper work, such as camera2's open and session callbacks on
        // mHandler.
        idle(0);
    }

    private <T extends View> T view(int id) { return activity.findViewById(id); }

    private boolean shown(int id) { return view(id).getVisibility() == View.VISIBLE; }

    private static void idle(long ms) { ShadowLooper.idleMainLooper(ms, java.util.concurrent.TimeUnit.MILLISECONDS); }

    private void click(int id) {
        view(id).performClick();
        idle(0);
    }

    private void touch(int action, long ms) {
        // Every event has the same time and position; only the action matters to RecordedButton.
        view(R.id.rb_shoot).dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 0, 0, 0));
        idle(ms);
    }

    // Up after ms: a long press from 500 ms on.
    private void press(long ms) {
        touch(ACTION_DOWN, ms);
        touch(ACTION_UP, 0);
    }

    /**
     * Reads a private field of whichever manager the method uses.
     */
    private <T> T manager(String field) { return getField(two ? Camera2Manager.getInstance() : CameraManager.getInstance(), field); }

    private Object camera() { return manager(two ? "mCameraDevice" : "mCamera"); }

    private boolean previewing() { return two ? manager("mSession") != null : shadowOf((Camera) camera()).isPreviewing(); }

    /**
     * camera2 reads the flash mode set on the current request builder; the old API reads the
     * camera's parameters.
     */
    private boolean torch() {
        return two ? ((CaptureRequest.Builder) manager("mBuilder")).get(CaptureRequest.FLASH_MODE) == 2
                : "torch".equals(((Camera) camera()).getParameters().getFlashMode());
    }

    // Records for 100 + ms, writing the file as a device would.
    private String record(long ms) throws IOException {
        touch(ACTION_DOWN, 600);
        // After the 600 ms hold the recorder must already be recording; camera2 starts it in
        // onConfigured, which runs while idling.
        ShadowMediaRecorder recorder = shadowOf((MediaRecorder) manager("mMediaRecorder"));
        assertEquals(ShadowMediaRecorder.STATE_RECORDING, recorder.getState());
        // A video first goes to a cache path; the file under dir is made only once the video is
        // confirmed.
        assertTrue(recorder.getOutputPath().contains("cache"));
        new FileOutputStream(recorder.getOutputPath()).close();
        idle(ms);
        touch(ACTION_UP, 0);
        return recorder.getOutputPath();
    }

    /**
     * Delivers one result for both permissions, where -1 is the platform's denied value and 0 its
     * granted value. Returns the dialog the fragment put up under the tag "dialog", or null if
     * there is none.
     */
    private AlertDialog answer(int result) {
        fragment.onRequestPermissionsResult(1, PermissionUtils.VIDEO_PERMISSIONS, new int[]{result, result});
        idle(0);
        DialogFragment dialog = (DialogFragment) fragment.getChildFragmentManager().findFragmentByTag("dialog");
        return dialog == null ? null : (AlertDialog) dialog.getDialog();
    }

    @Test
    public void startShowsTheMethodsFragmentAndAsksForPermissions() {
        start(false);
        assertEquals(two ? Camera2Fragment.class : CameraFragment.class, fragment.getClass());
        assertTrue(shown(R.id.rb_shoot));
        // The permission request shows up as an activity started for result with code 1.
        assertEquals(1, shadowOf(activity).getNextStartedActivityForResult().requestCode);
        AlertDialog dialog = answer(-1);
        controller.pause().resume();
        assertNull(camera());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(0);
        assertEquals(1, shadowOf(activity).getNextStartedActivityForResult().requestCode);
        shadowOf(app).grantPermissions(PermissionUtils.VIDEO_PERMISSIONS);
        assertNull(answer(0));
        controller.pause().resume();
        idle(0);
        assertTrue(previewing());
        controller.pause();
        assertNull(camera());
    }

    @Test
    public void returnCloseBackAndDialogCancelFinish() {
        // Four runs: 1 is the dialog's Cancel without permissions, 0 is the Back key, and the two
        // view ids are the return and close buttons; each must finish the activity.
        for (int id : new int[]{1, R.id.iv_return, R.id.iv_close, 0}) {
            start(id != 1);
            if (id == 0) {
                fragment.getView().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
            } else if (id == 1) {
                answer(-1).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
                idle(0);
            } else {
                click(id);
            }
            assertTrue(activity.isFinishing());
        }
    }

    @Test
    public void aReviewedPhotoIsSavedAndReturned() {
        params.setMaxNum(3);
        // Two of three shots are already taken, so the counter reads 2/3 and this photo is the
        // last one allowed.
        params.setCurrentNum(2);
        start(true);
        // press(0) is a tap: the old API shoots through JpegCamera, while camera2 grabs the
        // texture's bitmap.
        press(0);
        assertTrue(shown(R.id.imageView));
        assertEquals("2/3", ((TextView) view(R.id.tv_ensure)).getText().toString());
        click(R.id.iv_finish);
        // onComplete reports the bitmap first; the second call is the saved path.
        String path = calls.get(1);
        assertEquals(Arrays.asList("complete true", path), calls);
        // A 40x20 JPEG rotated by 90 becomes 40 tall; camera2's frame grab is not rotated, so for
        // it only the folder is checked.
        assertTrue(path.startsWith(dir) && (two || BitmapFactory.decodeFile(path).getHeight() == 40));// turned upright
        assertEquals(Arrays.asList(path), shadowOf(activity).getResultIntent().getStringArrayListExtra("extra_camera_results"));
        // -1 is the platform's RESULT_OK.
        assertTrue(shadowOf(activity).getResultCode() == -1 && activity.isFinishing());
        press(2000);// long press is off at the quota: a tap
        assertEquals("最多拍摄3张", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aFullQuotaRefusesALongPress() {
        // With the default maxNum of 9, currentNum 9 starts at the quota, so a 2000 ms hold is
        // only a tap.
        params.setCurrentNum(9);
        start(true);
        press(2000);
        assertEquals("最多拍摄9张", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void videosAreDroppedWhenShortRetakenOrConfirmed() throws IOException {
        start(true);
        // record(0) ends about 100 ms after the long press fired, which is too short, so the cache
        // file is deleted.
        assertFalse(new File(record(0)).exists());
        assertEquals("拍摄时间过短，请重新拍摄。", ShadowToast.getTextOfLatestToast());
        // 1000 ms longer is enough; the video view then loops the cached file.
        String cache = record(1000);
        MediaPlayer player = getField(view(R.id.videoview), "mPlayer");
        assertTrue(shown(R.id.videoview) && player.isPlaying() && player.isLooping());
        // Back is a retake: the cache file is deleted, onReTake is called and the preview runs
        // again.
        click(R.id.iv_back);
        assertFalse(new File(cache).exists());
        assertTrue(shown(R.id.ll_bottom_shoot) && previewing());
        cache = record(1000);
        click(R.id.iv_finish);
        // Each kept recording reports onComplete(null); the confirmed one ends with its final
        // path.
        assertEquals(Arrays.asList("complete false", "retake", "complete false", calls.get(3)), calls);
        assertFalse(new File(cache).exists());
        assertTrue(new File(calls.get(3)).exists() && calls.get(3).startsWith(dir));
    }

    @Test
    public void flashTogglesAndSwitchingTurnsItOff() {
        start(true);
        ImageView flash = view(R.id.iv_change_flash);
        click(R.id.iv_change_flash);
        assertEquals(R.mipmap.video_flash_open, shadowOf(flash.getDrawable()).getCreatedFromResId());
        assertTrue(torch());
        click(R.id.iv_change_camera);
        assertEquals(R.mipmap.video_flash_close, shadowOf(flash.getDrawable()).getCreatedFromResId());
        assertTrue(previewing() && !torch());
        assertEquals("1", two ? ((CameraDevice) camera()).getId() : "" + ShadowCamera.getLastOpenedCameraId());
    }

    @Test
    public void optionsHideTypeMaxAndFastTaps() {
        params.setHide(true);
        params.setType(2);
        params.setMax(1200);
        start(true);
        assertFalse(shown(R.id.rl_top_shoot) || shown(R.id.tv_hint));
        press(0);
        assertFalse(shown(R.id.rl_bottom));
        touch(ACTION_DOWN, 2000);// ends at max
        // At max the recorder is already released and the video shown, while the finger is still
        // down.
        assertTrue(shown(R.id.videoview) && manager("mMediaRecorder") == null);
        touch(ACTION_UP, 0);
        // The late release adds no callback.
        assertEquals(1, calls.size());
        // Second run: type 1, no review step, and the default folder.
        params.setType(1);
        params.setNeedSure(false);
        params.setFileDir(null);
        start(true);
        press(2000);// a tap: saved at once
        press(0);
        assertEquals(2, calls.size());
        // calls.get(1) is the path the second run saved; a null fileDir falls back to the app's
        // external DCIM folder.
        assertEquals(app.getExternalFilesDir("DCIM"), new File(calls.get(1)).getParentFile());
    }
}
