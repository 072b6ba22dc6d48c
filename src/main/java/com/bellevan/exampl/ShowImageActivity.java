/*
 * Shows one image, named by the "image_url" extra, in a zoomable drawing view. Closing it deletes
 * the captured-image file at AnnotationUtils.IMAGE_CAPTURED_FILE_OUTPUT, if the file exists, then
 * finishes with a fade-out.
 */
package com.bellevan.exampl;

import android.os.Bundle;
import android.view.View;

import com.bellevan.exampl.custom.ZoomablePaintDrawView;
import com.bellevan.exampl.util.AnnotationUtils;

import java.io.File;

public class ShowImageActivity extends BaseActivity {

    private ZoomablePaintDrawView mPaintDrawView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mView = getLayoutInflater().inflate(R.layout.view_image_display, null);
        setContentView(mView);

        mPaintDrawView = (ZoomablePaintDrawView) findViewById(R.id.image_display);
        mPaintDrawView.setImageUrl(getIntent().getStringExtra("image_url"));
        findViewById(R.id.button_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clearDisplayCache();
            }
        });

    }

    /**
     * The exists check skips the delete when no capture file is present. A zero enter animation
     * paired with the system fade-out gives the exit transition.
     */
    private void clearDisplayCache() {
        File f = new File(AnnotationUtils.IMAGE_CAPTURED_FILE_OUTPUT);
        if(f.exists())
            f.delete();

        finish();
        overridePendingTransition(0, android.R.anim.fade_out);
    }

    @Override
    public void onBackPressed() {
        // While isShowingOffline returns true, back neither deletes the file nor finishes, so the
        // screen stays open.
        if(!isShowingOffline())
            clearDisplayCache();
    }
}
