/*
 * Shows the image file named by the "file_path" extra in a zoomable view. The delete button
 * finishes with RESULT_OK so the calling screen can act on it, while close finishes without
 * setting a result, leaving the default RESULT_CANCELED.
 */
package com.ixbenix.rsda;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.ixbenix.rsda.thirdparty.TouchImageView;

public class ImageViewerActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_image_viewer);
        Intent intent = getIntent();
        if (intent != null) {
            String filePath = intent.getStringExtra("file_path");
            if (filePath != null) {
                TouchImageView ivImage = findViewById(R.id.iv_image);
                BitmapFactory.Options options = new BitmapFactory.Options();
                // An inSampleSize of 1 decodes at full resolution; a missing path or an
                // undecodable file leaves the view empty.
                options.inSampleSize = 1;
                options.inJustDecodeBounds = false;
                Bitmap bitmap = BitmapFactory.decodeFile(filePath, options);
                if (bitmap != null) {
                    ivImage.setImageBitmap(bitmap);
                }
            }
        }

        ImageView ivDelete = (ImageView)findViewById(R.id.iv_delete);
        ImageView ivClose = (ImageView)findViewById(R.id.iv_close);
        ivDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Nothing is deleted here; the screen only reports the choice back to its caller.
                setResult(RESULT_OK);
                finish();
            }
        });
        ivClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }
}
