/*
 * TextureView that plays one video through its own MediaPlayer. The player's surface comes either
 * from setVideoPath, when the texture already exists, or from onSurfaceTextureAvailable, when the
 * texture arrives later. Playback begins only when the caller calls start, once the player is
 * prepared.
 */
package com.ralvalor.camera2videolibrary.widget;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Surface;
import android.view.TextureView;

import java.io.IOException;

public class MyVideoView extends TextureView implements TextureView.SurfaceTextureListener {

    /**
     * One player for the whole life of the view; after release() none of its other methods may be
     * called.
     */
    private final MediaPlayer mPlayer = new MediaPlayer();

    public MyVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setSurfaceTextureListener(this);
    }

    public void setVideoPath(String path) {
        // reset returns the player to idle so that a new data source can be set, even while an
        // earlier video is loaded.
        mPlayer.reset();
        try {
            mPlayer.setDataSource(path);
            if (isAvailable()) {
                mPlayer.setSurface(new Surface(getSurfaceTexture()));
            }
            // Prepares in the background; the listener from setOnPreparedListener fires when the
            // player is ready for start.
            mPlayer.prepareAsync();
        } catch (IOException e) {
            Log.e("MyVideoView", "setVideoPath", e);
        }
    }

    public void setOnPreparedListener(MediaPlayer.OnPreparedListener listener) { mPlayer.setOnPreparedListener(listener); }

    public void setLooping(boolean looping) { mPlayer.setLooping(looping); }

    public void start() { mPlayer.start(); }

    /**
     * Resets instead of stopping, so the next setVideoPath starts from idle.
     */
    public void stop() { mPlayer.reset(); }

    public void release() { mPlayer.release(); }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        mPlayer.setSurface(new Surface(surface));
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) { }

    /**
     * Returning true lets the view release the texture when it is destroyed.
     */
    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) { return true; }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) { }
}
