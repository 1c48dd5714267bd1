/*
 * Shows the image whose path arrives in the "file_path" extra, or a short toast when the extra is
 * absent or no file exists at that path; the close button finishes the activity.
 */
package com.smart.calculator.vault;

import android.app.Activity;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Toast;

import java.io.File;

/**
 * Full-screen viewer for an image path passed in the "file_path" extra.
 */
public class ImageViewerActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_viewer);

        ImageView imageView = findViewById(R.id.imageView);
        ImageButton btnClose = findViewById(R.id.btnClose);

        String filePath = getIntent().getStringExtra("file_path");

        if (filePath != null) {
            if (new File(filePath).exists()) {
                // decodeFile returns null for data it can't decode, which leaves the view empty
                // with no toast.
                imageView.setImageBitmap(BitmapFactory.decodeFile(filePath));
            } else {
                Toast.makeText(this, "Image file missing", Toast.LENGTH_SHORT).show();
            }
        } else {
            Toast.makeText(this, "No image path provided", Toast.LENGTH_SHORT).show();
        }

        // Set on every path, so the screen can be closed after either toast too.
        btnClose.setOnClickListener(new CloseClickListener());
    }

    class CloseClickListener implements View.OnClickListener {
        public void onClick(View v) {
            finish();
        }
    }
}
