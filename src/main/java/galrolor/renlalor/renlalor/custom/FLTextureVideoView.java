package galrolor.renlalor.renlalor.custom;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.graphics.Matrix;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Surface;
import android.view.TextureView;

/**
 * Plays a video on a TextureView with a MediaPlayer, so the video can sit under other views and be
 * cropped to fill the view.
 */
public class FLTextureVideoView extends TextureView implements TextureView.SurfaceTextureListener {

    public interface MediaPlayerListener {
        void onVideoPrepared();

        void onVideoEnd();
    }

    /**
     * CENTER_CROP scales the video to cover the whole view, keeping its ratio, and cuts what
     * overflows equally on both sides. Without a scale type the video is stretched to the view.
     */
    public enum ScaleType {
        CENTER_CROP
    }

    private static final String TAG = "FLTextureVideoView";

    private MediaPlayer mediaPlayer;
    private Surface surface;
    private ScaleType scaleType;
    private MediaPlayerListener listener;

    /**
     * These flags follow the player's state for the current source; resetState clears them but
     * keeps looping and the video size.
     */
    private boolean dataSourceSet = false;
    private boolean preparing = false;
    private boolean prepared = false;
    private boolean playCalled = false;
    private boolean looping = false;
    private int videoWidth = 0;
    private int videoHeight = 0;

    public FLTextureVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);

        setSurfaceTextureListener(this);
    }

    public void setListener(MediaPlayerListener listener) {
        this.listener = listener;
    }

    public void setScaleType(ScaleType scaleType) {
        this.scaleType = scaleType;
        updateTextureViewSize();
    }

    public void setLooping(boolean looping) {
        this.looping = looping;
        if (mediaPlayer != null) {
            mediaPlayer.setLooping(looping);
        }
    }

    /**
     * A null descriptor or one the player refuses leaves no source set, and play() then does
     * nothing.
     */
    public void setDataSource(AssetFileDescriptor assetFileDescriptor) {
        // Any earlier source is reset first, even when the descriptor is null, so each call starts
        // from an idle player.
        initPlayer();
        if (assetFileDescriptor == null) {
            return;
        }

        try {
            mediaPlayer.setDataSource(assetFileDescriptor.getFileDescriptor(), assetFileDescriptor.getStartOffset(), assetFileDescriptor.getLength());
            dataSourceSet = true;
        } catch (Exception e) {
            Log.e(TAG, "setDataSource", e);
        }
    }

    public void setDataSource(Context context, Uri uri) {
        initPlayer();
        if (uri == null) {
            return;
        }

        try {
            mediaPlayer.setDataSource(context, uri);
            dataSourceSet = true;
        } catch (Exception e) {
            Log.e(TAG, "setDataSource", e);
        }
    }

    /**
     * Starts playback, preparing the source first if needed. Preparation is asynchronous, so a
     * listener set right after play() still gets onVideoPrepared and onVideoEnd.
     */
    public void play() {
        if (!dataSourceSet) {
            return;
        }

        // Set before preparing so that onPrepared knows to start playback; a second play() while
        // preparing only sets it again.
        playCalled = true;

        if (prepared) {
            mediaPlayer.start();
        }
        else if (!preparing) {
            preparing = true;
            try {
                mediaPlayer.prepareAsync();
            } catch (IllegalStateException e) {
                Log.e(TAG, "play", e);
                // Cleared so that a later play() can try to prepare again.
                preparing = false;
            }
        }
    }

    /**
     * Stops playback and forgets the source; the player is kept for the next setDataSource.
     */
    public void stop() {
        if (mediaPlayer != null) {
            mediaPlayer.reset();
        }
        resetState();
    }

    /**
     * Stops playback and releases the player. A later setDataSource creates a new one.
     */
    public void stopPlayer() {
        if (mediaPlayer != null) {
            // A released player cannot be reused, so the field is cleared and initPlayer builds a
            // new one.
            mediaPlayer.release();
            mediaPlayer = null;
        }
        resetState();
    }

    private void initPlayer() {
        if (mediaPlayer == null) {
            mediaPlayer = new MediaPlayer();
            mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    preparing = false;
                    prepared = true;

                    if (listener != null) {
                        listener.onVideoPrepared();
                    }
                    if (playCalled) {
                        mp.start();
                    }
                }
            });
            // With no error listener, the player reports an error (a source that fails to
            // prepare or to decode) through the completion listener, so onVideoEnd still comes.
            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    if (listener != null) {
                        listener.onVideoEnd();
                    }
                }
            });
            mediaPlayer.setOnVideoSizeChangedListener(new MediaPlayer.OnVideoSizeChangedListener() {
                @Override
                public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
                    videoWidth = width;
                    videoHeight = height;
                    updateTextureViewSize();
                }
            });
        }
        else {
            // reset brings the player back to the idle state, where setDataSource is allowed
            // again.
            mediaPlayer.reset();
        }

        resetState();
        // Looping and the surface may have been set while there was no player, so they are applied
        // to every new or reset one.
        mediaPlayer.setLooping(looping);
        if (surface != null) {
            mediaPlayer.setSurface(surface);
        }
    }

    private void resetState() {
        dataSourceSet = false;
        preparing = false;
        prepared = false;
        playCalled = false;
    }

    private void updateTextureViewSize() {
        float viewWidth = getWidth();
        float viewHeight = getHeight();

        Matrix matrix = new Matrix();

        // Until the video size and the view size are known, the identity matrix stays and the
        // video is stretched to the view.
        if (scaleType == ScaleType.CENTER_CROP && videoWidth > 0 && videoHeight > 0 && viewWidth > 0 && viewHeight > 0) {
            // The texture is stretched to the view; these factors give the video back its ratio,
            // enlarged so that both sides cover the view. For example a 1920x1080 video in a
            // 1080x1080 view gives scaleX = 1.78 and scaleY = 1.
            float scale = Math.max(viewWidth / videoWidth, viewHeight / videoHeight);
            float scaleX = videoWidth * scale / viewWidth;
            float scaleY = videoHeight * scale / viewHeight;
            matrix.setScale(scaleX, scaleY, viewWidth / 2, viewHeight / 2);
        }

        // Always set, so an earlier crop is undone when the scale type or the sizes no longer
        // allow one.
        setTransform(matrix);
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int width, int height) {
        // Each texture gets its own Surface, released again in onSurfaceTextureDestroyed.
        surface = new Surface(surfaceTexture);
        if (mediaPlayer != null) {
            mediaPlayer.setSurface(surface);
        }
        updateTextureViewSize();
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTexture, int width, int height) {
        updateTextureViewSize();
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {
        // The view left the window; the player keeps its state and gets the new surface if the
        // view comes back.
        if (mediaPlayer != null) {
            mediaPlayer.setSurface(null);
        }
        if (surface != null) {
            surface.release();
            surface = null;
        }
        // Returning true lets the TextureView release the SurfaceTexture itself.
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture) {
    }
}
