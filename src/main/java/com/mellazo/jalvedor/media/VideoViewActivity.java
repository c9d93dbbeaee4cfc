/*
 * Plays one video, given by the intent's videoPath extra, in a titleless window that closes on
 * outside touches. playVideo attaches a MediaController anchored to the VideoView, loads the URI
 * and starts playback from the prepared listener; with no extra, nothing is loaded.
 */
package com.mellazo.jalvedor.media;

import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.view.Window;
import android.widget.MediaController;
import android.widget.VideoView;

import com.mellazo.starteam.R;

public class VideoViewActivity extends androidx.appcompat.app.AppCompatActivity {
    VideoView videoView;

    Intent intent;

    public void playVideo(String path) {
        videoView = (VideoView) findViewById(R.id.videoView_mediaVideos);
        videoView.requestFocus();

        MediaController mediaController = new MediaController(this);
        mediaController.setAnchorView(videoView);

        videoView.setMediaController(mediaController);
        videoView.setVideoURI(Uri.parse(path));

        // Draws the video surface above the window so the activity's own views do not cover it.
        videoView.setZOrderOnTop(true);

        // start is deferred until the media is prepared, which is why playback begins in
        // startPlayback and not here.
        videoView.setOnPreparedListener(mp -> startPlayback(mp));
    }

    private void startPlayback(MediaPlayer mp) {
        videoView.requestFocus();
        videoView.start();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setTheme(R.style.Theme_AppCompat);
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_video_view);

        setFinishOnTouchOutside(true);

        intent = getIntent();

        if(intent.hasExtra("videoPath")) playVideo(intent.getStringExtra("videoPath"));
    }
    
}
