/*
 * A camera screen fragment that can both take photos and record videos, with the actual camera
 * work left to subclasses through abstract hooks. Its settings come from a CameraParams read from
 * the arguments in onCreate, and these set how many captures are allowed, which gestures are
 * active and whether each capture needs a confirmation. A tap or long press on the shoot button
 * stores a pending capture, which is either a bitmap or a temporary video file. The confirm and
 * retake buttons then save that capture into results or throw it away, and once the quota is
 * reached the paths can be returned to the activity with RESULT_OK.
 */
package com.ralvalor.camera2videolibrary;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresApi;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ralvalor.camera2videolibrary.utils.CameraUtils;
import com.ralvalor.camera2videolibrary.utils.PermissionUtils;
import com.ralvalor.camera2videolibrary.widget.MyVideoView;
import com.ralvalor.camera2videolibrary.widget.RecordedButton;
import com.davemorrissey.labs.subscaleview.ImageSource;
import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView;

import java.util.ArrayList;
import java.util.Locale;

/**
 * Subclasses supply the camera engine through the abstract methods at the end, and this class
 * drives them from lifecycle, click and gesture events.
 */
public abstract class BaseFragment extends Fragment implements View.OnClickListener {

    private static final String TAG = BaseFragment.class.getSimpleName();

    protected TextureView mTextureView;
    private SubsamplingScaleImageView mImageView;
    private MyVideoView mVideoView;
    private RecordedButton mButtonVideo;
    private RelativeLayout mLayoutTop_Shoot;
    private RelativeLayout mLayoutTop;
    private ImageView mImgChangeFlash;
    private ImageView mImgChangeCamera;
    private ImageView mImgClose;
    private TextView mTextEnsure;
    private TextView mTextHint;
    private LinearLayout mLayoutBotton_Shoot;
    private RelativeLayout mLayoutBottom;
    private ImageView mImgReturn;
    private ImageView mImgBack;
    private ImageView mImgFinish;

    /**
     * Photo waiting to be confirmed; it is recycled by clearCache or written to disk and recycled
     * by saveCache.
     */
    private Bitmap mPictureCacheBitmap;
    /**
     * Temporary video file for the recording in progress or under review; null when nothing is
     * pending, which onOver relies on.
     */
    private String mVideoCacheAbsolutePath;

    private CountDownTimer countDownTimer;

    private CameraParams mCameraParams;
    /**
     * Final file paths saved during this session, counted against the quota maxNum minus
     * currentNum.
     */
    private ArrayList<String> results = new ArrayList<>();

    private ICameraCallBack mCameraCallBack;

    public void setCameraCallBack(ICameraCallBack callBack) {
        mCameraCallBack = callBack;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A method value of 1 sets up Camera2Manager and any other value sets up CameraManager, so
        // this must happen before the camera is opened.
        Bundle bundle = getArguments();
        if (bundle != null) {
            mCameraParams = (CameraParams) bundle.getSerializable("cameraParams");
            if (mCameraParams != null) {
                if (mCameraParams.getMethod() == 1) {
                    Camera2Manager.init(mCameraParams);
                } else {
                    CameraManager.init(mCameraParams);
                }
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_camera2, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mTextureView = view.findViewById(R.id.texture);
        mImageView = view.findViewById(R.id.imageView);
        mVideoView = view.findViewById(R.id.videoview);
        mButtonVideo = view.findViewById(R.id.rb_shoot);
        mLayoutTop_Shoot = view.findViewById(R.id.rl_top_shoot);
        mImgChangeFlash = view.findViewById(R.id.iv_change_flash);
        mImgChangeCamera = view.findViewById(R.id.iv_change_camera);
        mLayoutBotton_Shoot = view.findViewById(R.id.ll_bottom_shoot);
        mLayoutBottom = view.findViewById(R.id.rl_bottom);
        mImgBack = view.findViewById(R.id.iv_back);
        mImgFinish = view.findViewById(R.id.iv_finish);
        mImgReturn = view.findViewById(R.id.iv_return);
        mLayoutTop = view.findViewById(R.id.rl_top);
        mImgClose = view.findViewById(R.id.iv_close);
        mTextEnsure = view.findViewById(R.id.tv_ensure);
        mTextHint = view.findViewById(R.id.tv_hint);

        mImgChangeFlash.setOnClickListener(this);
        mImgChangeCamera.setOnClickListener(this);
        mImgBack.setOnClickListener(this);
        mImgFinish.setOnClickListener(this);
        mImgReturn.setOnClickListener(this);
        mImgClose.setOnClickListener(this);
        // The button's maximum is the recording length in milliseconds, the same value the
        // countdown timer uses.
        mButtonVideo.setMax(mCameraParams.getMax());
        mButtonVideo.setOnGestureListener(onGestureListener);
        mLayoutTop_Shoot.setVisibility(mCameraParams.isHide() ? View.GONE : View.VISIBLE);
        CameraUtils.setFileDir(getActivity(), mCameraParams.getFileDir());

        // Type 1 turns off long-press recording, and the tap handler ignores taps for type 2, so
        // each of these types allows only one kind of capture.
        if (mCameraParams.getType() == 1) {
            mButtonVideo.setResponseLongTouch(false);
        }
        if (mCameraParams.getType() != 0) {
            mTextHint.setVisibility(View.GONE);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        final View v = getView();
        if (v != null) {
            v.setFocusableInTouchMode(true);// 获取焦点
            v.requestFocus();
            // Pressing back closes the whole activity on key release, and consuming the event
            // stops it from popping the fragment instead.
            v.setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    if (event.getAction() == KeyEvent.ACTION_UP) {
                        if (keyCode == KeyEvent.KEYCODE_BACK) {// 表示按返回键 时的操作
                            getActivity().finish();
                            return true;
                        }
                    }
                    return false;
                }
            });
        }
        // While a permission dialog is showing, the camera is not opened directly; in that case,
        // or when the surface is not ready yet, the listener opens it on
        // onSurfaceTextureAvailable.
        if (confirmationDialog == null && mTextureView.isAvailable()) {
            openCamera(mTextureView.getWidth(), mTextureView.getHeight());
        } else {
            mTextureView.setSurfaceTextureListener(mSurfaceTextureListener);
        }
    }

    /**
     * Releases the preview image and the video player; the views are nulled so later calls cannot
     * reuse released objects.
     */
    @Override
    public void onDestroy() {
        if (mImageView != null) {
            mImageView.recycle();
            mImageView = null;
        }
        if (mVideoView != null) {
            mVideoView.stop();
            mVideoView.release();
            mVideoView = null;
        }
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        int i = v.getId();
        if (i == R.id.iv_change_flash) {
            if (toggleFlash()) {
                mImgChangeFlash.setImageResource(R.mipmap.video_flash_open);
            } else {
                mImgChangeFlash.setImageResource(R.mipmap.video_flash_close);
            }

        } else if (i == R.id.iv_change_camera) {
            switchCamera();
            // A newly selected camera is shown with flash off, whatever state toggleFlash last
            // reported.
            mImgChangeFlash.setImageResource(R.mipmap.video_flash_close);
        } else if (i == R.id.iv_back) {
            // Retake throws away the pending photo or video file and returns to the live preview.
            if (mCameraCallBack != null) {
                mCameraCallBack.onReTake();
            }
            changeButton(true);
            stopPlayingVideo();
            clearCache();
            startPreview();
        } else if (i == R.id.iv_finish) {
            changeButton(true);
            stopPlayingVideo();
            saveCache();
            startPreview();
            if (results.size() >= mCameraParams.getMaxNum() - mCameraParams.getCurrentNum()) {
                mButtonVideo.setResponseLongTouch(false);
            }
            if (mCameraParams.isCompletedFinish() && mCameraParams.getMaxNum() == mCameraParams.getCurrentNum() + results.size()) {
                finishWithData();
            }
        } else if (i == R.id.iv_return || i == R.id.iv_close) {
            getActivity().finish();
        }
    }

    private void openCamera(final int width, final int height) {
        final Activity activity = getActivity();
        if (null == activity || activity.isFinishing()) {
            return;
        }
        // Without the video permissions, the permission request is made and the camera is not
        // opened; it is opened later through onResume or the surface listener.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            if (!PermissionUtils.hasPermissionsGranted(activity, PermissionUtils.VIDEO_PERMISSIONS)) {
                PermissionUtils.requestVideoPermissions(this);
                return;
            }
        }
        openCamera(activity, width, height);
    }

    /**
     * Non-null while the permission explanation dialog is showing; onResume checks it to decide
     * whether to open the camera right away.
     */
    private PermissionUtils.ConfirmationDialog confirmationDialog;

    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR1)
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions, @NonNull int[] grantResults) {
        Log.d(TAG, "onRequestPermissionsResult");
        // Only request code 1 is handled here. When the permissions are granted, any dialog still
        // showing is dismissed; otherwise the dialog is shown, and other codes are passed to the
        // parent.
        if (requestCode == 1) {
            if (PermissionUtils.hasPermissionsGranted(getActivity(), permissions)) {
                if (confirmationDialog != null) {
                    confirmationDialog.dismiss();
                    confirmationDialog = null;
                }
            } else {
                confirmationDialog = new PermissionUtils.ConfirmationDialog();
                confirmationDialog.show(getChildFragmentManager(), "dialog");
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * Switches between the shooting controls (preview true) and the review controls for a pending
     * capture.
     */
    private void changeButton(final boolean preview) {
        if (preview) {
            mLayoutTop.setVisibility(View.GONE);
            mLayoutBottom.setVisibility(View.GONE);
            mLayoutTop_Shoot.setVisibility(mCameraParams.isHide() ? View.GONE : View.VISIBLE);
            mLayoutBotton_Shoot.setVisibility(View.VISIBLE);
        } else {
            // The counter does not include the pending capture yet; for example, currentNum 1 with
            // one saved result and maxNum 3 reads "2/3". The top bar is hidden when only one
            // capture is allowed.
            mTextEnsure.setText(String.format(Locale.getDefault(), "%d/%d", mCameraParams.getCurrentNum() + results.size(), mCameraParams.getMaxNum()));
            mLayoutBotton_Shoot.setVisibility(View.GONE);
            mLayoutTop_Shoot.setVisibility(View.GONE);
            mLayoutBottom.setVisibility(View.VISIBLE);
            mLayoutTop.setVisibility(mCameraParams.getMaxNum() == 1 ? View.GONE : View.VISIBLE);
        }
    }

    /**
     * 清除缓存
     */
    private void clearCache() {
        if (mPictureCacheBitmap != null) {
            mPictureCacheBitmap.recycle();
            mPictureCacheBitmap = null;
        }
        if (mVideoCacheAbsolutePath != null) {
            CameraUtils.deleteFile(mVideoCacheAbsolutePath);
            mVideoCacheAbsolutePath = null;
        }
    }

    /**
     * 保存缓存
     */
    private void saveCache() {
        Activity activity = getActivity();
        if (activity == null || activity.isFinishing()) {
            return;
        }
        ArrayList<String> ls = new ArrayList<>();
        if (mPictureCacheBitmap != null) {
            String path = CameraUtils.getPictureFilePath(activity);
            CameraUtils.savePic(mPictureCacheBitmap, path);
            ls.add(path);
            mPictureCacheBitmap.recycle();
            mPictureCacheBitmap = null;
            if (mCameraCallBack != null) {
                mCameraCallBack.onFinish(path);
            }
        }
        if (mVideoCacheAbsolutePath != null) {
            String path = CameraUtils.getVideoFilePath(activity);
            // The temporary file is renamed instead of copied, so the cache path no longer points
            // to a file afterwards.
            CameraUtils.renameFile(mVideoCacheAbsolutePath, path);
            ls.add(path);
            mVideoCacheAbsolutePath = null;
            if (mCameraCallBack != null) {
                mCameraCallBack.onFinish(path);
            }
        }
        results.addAll(ls);
    }

    /**
     * 回调结果并关闭
     */
    private void finishWithData() {
        Activity activity = getActivity();
        if (activity != null) {
            Intent intent = new Intent();
            Bundle bundle = new Bundle();
            // The caller reads the saved paths under the key extra_camera_results.
            bundle.putStringArrayList("extra_camera_results", results);
            intent.putExtras(bundle);
            activity.setResult(Activity.RESULT_OK, intent);
            activity.finish();
        }
    }

    RecordedButton.OnGestureListener onGestureListener = new RecordedButton.OnGestureListener() {

        @Override
        public void onLongClick() {
            // Stops recording once the saved results have used up the quota left after currentNum.
            if (results.size() >= mCameraParams.getMaxNum() - mCameraParams.getCurrentNum()) {
                Toast.makeText(getActivity(), "最多拍摄" + mCameraParams.getMaxNum() + "张", Toast.LENGTH_SHORT).show();
                return;
            }
            // The timer runs 300 ms longer than the maximum, so the progress is elapsed time minus
            // 300. For example, with a maximum of 10000, progress reaches 10000 only when onFinish
            // runs about 10300 ms after the start.
            countDownTimer = new CountDownTimer(mCameraParams.getMax() + 300, 100) {

                public void onTick(long millisUntilFinished) {
                    mButtonVideo.setProgress(mCameraParams.getMax() - millisUntilFinished);
                }

                public void onFinish() {
                    mButtonVideo.setProgress(mCameraParams.getMax());
                }
            };
            countDownTimer.start();

            Activity activity = getActivity();
            if (activity == null || activity.isFinishing()) {
                return;
            }
            // A fresh cache path is set before recording starts, and onOver later uses it to tell
            // that a recording began.
            mVideoCacheAbsolutePath = CameraUtils.getVideoCacheFilePath(activity);
            startRecordingVideo(mVideoCacheAbsolutePath);
        }

        /**
         * 单击拍照按钮
         */
        @Override
        public void onClick() {
            if (mCameraParams.getType() == 2) {
                return;
            }
            if (results.size() >= mCameraParams.getMaxNum() - mCameraParams.getCurrentNum()) {
                Toast.makeText(getActivity(), "最多拍摄" + mCameraParams.getMaxNum() + "张", Toast.LENGTH_SHORT).show();
                return;
            }
            // Taps less than 1500 ms after the last accepted tap are ignored, so two captures
            // cannot overlap.
            if (isFastDoubleClick(1500)) {
                return;
            }
            takePicture(new PictureCallback() {
                @Override
                public void onPictureTaken(final Bitmap bitmap) {
                    // The bitmap may arrive off the main thread, so it is stored first and all
                    // view work is posted to the UI thread.
                    mPictureCacheBitmap = bitmap;
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // With needSure, the photo is shown for review and the preview is
                            // stopped; without it, the photo is saved at once, following the same
                            // steps as the confirm button.
                            if (mCameraParams.isNeedSure()) {
                                if (mCameraCallBack != null) {
                                    mCameraCallBack.onComplete(mPictureCacheBitmap);
                                }
                                changeButton(false);
                                stopPreview();
                                mImageView.setVisibility(View.VISIBLE);
                                mImageView.setImage(ImageSource.cachedBitmap(mPictureCacheBitmap));
                            } else {
                                changeButton(true);
                                stopPlayingVideo();
                                saveCache();
                                startPreview();
                                if (results.size() >= mCameraParams.getMaxNum() - mCameraParams.getCurrentNum()) {
                                    mButtonVideo.setResponseLongTouch(false);
                                }
                                if (mCameraParams.isCompletedFinish() && mCameraParams.getMaxNum() == mCameraParams.getCurrentNum() + results.size()) {
                                    finishWithData();
                                }
                            }
                        }
                    });

                }
            });


        }

        @Override
        public void onOver() {
            // A null path means onLongClick returned at the quota check, so no recording was
            // started.
            if (mVideoCacheAbsolutePath == null) {// 已达上限, 未录制
                return;
            }
            countDownTimer.cancel();
            stopRecordingVideo();
            // Recordings of one second or less are deleted and the preview is restarted, with no
            // review step.
            if (mButtonVideo.getRecordedTime() <= 1000) { // 录制时间过短
                Toast.makeText(getActivity().getApplicationContext(), "拍摄时间过短，请重新拍摄。",
                        Toast.LENGTH_SHORT).show();
                clearCache();
                startPreview();
            } else { // 判断为摄像
                if (mCameraCallBack != null) {
                    mCameraCallBack.onComplete(null);
                }
                changeButton(false);
                mVideoView.setVisibility(View.VISIBLE);
                mVideoView.setVideoPath(mVideoCacheAbsolutePath);
                // Playback waits for the player to be prepared and then loops the recording until
                // the user confirms or retakes.
                mVideoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    @Override
                    public void onPrepared(MediaPlayer mediaPlayer) {
                        mVideoView.setLooping(true);
                        mVideoView.start();
                    }
                });
            }
        }
    };


    /**
     * @see android.view.TextureView.SurfaceTextureListener
     */
    TextureView.SurfaceTextureListener mSurfaceTextureListener =
            new TextureView.SurfaceTextureListener() {

                @Override
                public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture,
                                                      int width, int height) {
                    openCamera(width, height);
                }

                @Override
                public void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTexture,
                                                        int width, int height) {
                    // Keeps the preview transform matched to the view's new size.
                    configureTransform(width, height);
                }

                @Override
                public boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {
                    // Returning true lets the TextureView release the SurfaceTexture itself.
                    return true;
                }

                @Override
                public void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture) {
                }

            };

    /**
     * Hides both review views so the live preview shows again; the video is stopped before it is
     * hidden.
     */
    private void stopPlayingVideo() {
        mVideoView.stop();
        mVideoView.setVisibility(View.GONE);
        mImageView.setVisibility(View.GONE);
    }

    private long mLastClickTime;

    /**
     * 在单位时间内禁止双击
     *
     * @param intervalMillis 单位时间
     */
    private boolean isFastDoubleClick(long intervalMillis) {
        long time = System.currentTimeMillis();
        // The last-click time changes only on accepted clicks. For example, with a 1500 ms window,
        // a tap at 0 is accepted, a tap at 1000 is rejected and a tap at 1600 is accepted. The
        // absolute value also rejects taps when the clock has gone backwards by less than the
        // window.
        if (Math.abs(time - mLastClickTime) < intervalMillis) {
            return true;
        }
        mLastClickTime = time;
        return false;
    }

    /**
     * Must capture a still frame and pass it to the callback; the callback may be called from any
     * thread.
     */
    protected abstract void takePicture(PictureCallback callback);

    /**
     * Must write the recording to cachePath, because review, rename and delete all use that path.
     */
    protected abstract void startRecordingVideo(String cachePath);

    protected abstract void stopRecordingVideo();

    /**
     * Called only after the activity has been checked and the permissions granted, with the size
     * of the texture view.
     */
    protected abstract void openCamera(Activity activity, int width, int height);

    protected abstract void configureTransform(int viewWidth, int viewHeight);

    /**
     * Called after every review, retake, save or recording that was too short, so it must work
     * after a stopPreview.
     */
    protected abstract void startPreview();

    protected abstract void stopPreview();

    /**
     * Returns the new flash state, which picks the icon: true shows flash open.
     */
    protected abstract boolean toggleFlash();

    protected abstract void switchCamera();
}
