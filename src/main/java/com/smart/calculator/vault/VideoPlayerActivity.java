/*
 * Plays one local video file whose absolute path arrives in the "file_path" extra. The window is
 * marked secure before the layout is set. When the path is given and the file exists, the
 * VideoView gets the path and a MediaController anchored to it, and PreparedListener starts
 * playback once preparation is done. Otherwise a toast explains why nothing plays.
 */
package com.smart.calculator.vault;

import android.app.Activity;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.MediaController;
import android.widget.Toast;
import android.widget.VideoView;

import java.io.File;

public class VideoPlayerActivity extends Activity {

    private VideoView videoView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Block screenshots and screen recording of the player
        getWindow().setFlags(android.view.WindowManager.LayoutParams.FLAG_SECURE, 
                             android.view.WindowManager.LayoutParams.FLAG_SECURE);
        
        setContentView(R.layout.activity_video_player);

        videoView = findViewById(R.id.videoView);
        ImageButton btnClose = findViewById(R.id.btnClose);

        String filePath = getIntent().getStringExtra("file_path");

        if (filePath != null) {
            File file = new File(filePath);
            if (file.exists()) {
                videoView.setVideoPath(filePath);
                
                MediaController mediaController = new MediaController(this);
                mediaController.setAnchorView(videoView);
                videoView.setMediaController(mediaController);
                
                videoView.setOnPreparedListener(new PreparedListener());
            } else {
                Toast.makeText(this, "Video file missing", Toast.LENGTH_SHORT).show();
            }
        } else {
            Toast.makeText(this, "No video path provided", Toast.LENGTH_SHORT).show();
        }

        // The error and close listeners are set in every case, so the close button works even when
        // no video was loaded.
        videoView.setOnErrorListener(new ErrorListener());
        btnClose.setOnClickListener(new CloseClickListener());
    }

    // --- Inner Classes ---

    class PreparedListener implements MediaPlayer.OnPreparedListener {
        public void onPrepared(MediaPlayer mp) {
            videoView.start();
        }
    }

    class ErrorListener implements MediaPlayer.OnErrorListener {
        public boolean onError(MediaPlayer mp, int what, int extra) {
            Toast.makeText(VideoPlayerActivity.this, "Cannot play this video format", Toast.LENGTH_SHORT).show();
            // Returning true marks the error as handled, so VideoView shows only this toast and
            // not its own error dialog.
            return true;
        }
    }

    class CloseClickListener implements View.OnClickListener {
        public void onClick(View v) {
            finish();
        }
    }
}
