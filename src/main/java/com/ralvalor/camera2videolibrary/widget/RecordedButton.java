/*
 * Shutter button: touch events drive a small state machine over IDLE, PRESSED and RECORDING. A
 * delayed runnable moves a held press into RECORDING, and either the release or setProgress
 * reaching mMax ends the recording through over(). It draws a progress pie behind an inner disc
 * whose colour shows whether it is recording.
 */
package com.ralvalor.camera2videolibrary.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

// A tap gives onClick; a hold onLongClick, then its release or max onOver.
public class RecordedButton extends View {

    private static final int IDLE = 0, PRESSED = 1, RECORDING = 2;

    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int mMax;
    private float mProgress;
    /**
     * When false, a hold never starts a recording and its release counts as a tap.
     */
    private boolean mResponseLongTouch = true;
    private int mState = IDLE;
    /**
     * Uptime when the recording began; over() turns the difference into mRecordedTime.
     */
    private long mStartTime;
    private long mRecordedTime;
    private OnGestureListener mListener;

    /**
     * Runs after the long-press timeout if the finger is still down; UP or CANCEL removes it
     * before then.
     */
    private final Runnable mLongPress = new Runnable() {
        @Override
        public void run() {
            mState = RECORDING;
            mStartTime = SystemClock.uptimeMillis();
            mListener.onLongClick();
        }
    };

    public RecordedButton(Context context, AttributeSet attrs) { super(context, attrs); }

    public void setMax(int max) { mMax = max; }

    /**
     * The progress and mMax share whatever unit the caller uses; reaching mMax while recording
     * ends it, so with max 1200 a progress of 1200 calls onOver.
     */
    public void setProgress(float progress) {
        mProgress = progress;
        invalidate();
        if (mState == RECORDING && progress >= mMax) {
            over();
        }
    }

    public void setOnGestureListener(OnGestureListener listener) { mListener = listener; }

    public void setResponseLongTouch(boolean responseLongTouch) { mResponseLongTouch = responseLongTouch; }

    public long getRecordedTime() { return mRecordedTime; }

    /**
     * Goes back to IDLE before notifying, so the finger's later release finds IDLE and neither
     * repeats onOver nor calls onClick.
     */
    private void over() {
        mState = IDLE;
        mRecordedTime = SystemClock.uptimeMillis() - mStartTime;
        mProgress = 0;
        invalidate();
        mListener.onOver();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getAction();
        if (action == MotionEvent.ACTION_DOWN) {
            mState = PRESSED;
            if (mResponseLongTouch) {
                postDelayed(mLongPress, ViewConfiguration.getLongPressTimeout());
            }
        } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            removeCallbacks(mLongPress);
            if (mState == RECORDING) {
                over();
            } else if (mState == PRESSED && action == MotionEvent.ACTION_UP) {
                mListener.onClick();
            }
            mState = IDLE;
        }
        // Always consumes the event, so the UP that follows a DOWN reaches this view.
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float r = getWidth() / 2f;
        mPaint.setColor(0xFF43A047);
        // The pie starts at the top and sweeps 360 * progress / max degrees, so a progress of 300
        // against a max of 1200 sweeps 90 degrees; negative progress draws nothing.
        canvas.drawArc(0, 0, 2 * r, 2 * r, -90, 360 * Math.max(mProgress, 0) / mMax, true, mPaint);
        mPaint.setColor(mState == RECORDING ? 0xFFE53935 : 0xFFFFFFFF);
        // The inner disc is 80% of the radius, leaving the progress ring visible around it.
        canvas.drawCircle(r, r, r * 0.8f, mPaint);
    }

    public interface OnGestureListener {

        void onClick();

        void onLongClick();

        void onOver();
    }
}
