/*
 * A full-screen video player that is opened with a "url" extra and closes with a vertical slide
 * when Done is tapped, when playback ends, or on back through FLActivity.back. The playback
 * position survives recreation: it is saved in onSaveInstanceState, read back in
 * onRestoreInstanceState, and applied when the player is prepared.
 */
package galrolor.renlalor.renlalor.activities;

import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.MediaController;
import android.widget.TextView;
import android.widget.VideoView;

import galrolor.renlalor.renlalor.R;

public class FLPlayerActivity extends FLActivity {

    private VideoView mainMediaVideoView;
    private TextView mainMediaDoneTextView;
    /**
     * The playback position in milliseconds. 0 means a fresh start, which makes onPrepared
     * autoplay.
     */
    private int position = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_player);

        mainMediaVideoView = (VideoView) findViewById(R.id.mainMediaVideoView);

        mainMediaDoneTextView = (TextView) findViewById(R.id.mainMediaDoneTextView);

        Bundle extras = getIntent().getExtras();

        // Without extras the screen closes at once with no animation.
        if(extras != null) {

            String url = extras.getString("url");

            showVideo(url);
        }else
        {
            finish();
            overridePendingTransition(0,0);
        }

        mainMediaDoneTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
                overridePendingTransition(R.anim.push_up_in, R.anim.push_up_out);
            }
        });
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putInt("Position", mainMediaVideoView.getCurrentPosition());
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        // This runs after onCreate, so the view already exists. onPrepared later seeks to the same
        // position again once the media is ready.
        if(mainMediaVideoView != null) {
            position = savedInstanceState.getInt("Position");
            mainMediaVideoView.seekTo(position);
        }
    }

    public void showVideo(String url)
    {
        Uri uri = Uri.parse(url);

        MediaController controller = new MediaController(this);

        mainMediaVideoView.setMediaController(controller);
        mainMediaVideoView.setVideoURI(uri);

        mainMediaVideoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                mainMediaVideoView.seekTo(position);

                // A restored position stays paused. For example, after a rotation at 42000 ms the
                // video seeks to 42000 and waits for play on the controller, while position 0
                // starts playing by itself.
                if (position==0) {
                    mainMediaVideoView.start();
                } else {
                    mainMediaVideoView.pause();
                }
            }
        });

        mainMediaVideoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                finish();
                overridePendingTransition(R.anim.push_up_in, R.anim.push_up_out);
            }
        });
    }
}
