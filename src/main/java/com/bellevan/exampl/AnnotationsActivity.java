/*
 * Hosts a square drawing canvas for annotating a photo or drawing freehand, with pencil, eraser,
 * undo, clear-all and a popup palette of five colors. Intent extras set the canvas's EXIF
 * orientation and whether it is a photo, which also chooses the title. The palette uses three
 * parallel arrays indexed by color position, and its PopupWindow is closed by most clicks and by
 * touches on the toolbars. onSetAnnotations records whether any annotations exist; when the user
 * leaves through up, done or back, that flag decides whether bitmaps are written to files and
 * which result code is returned.
 */
package com.bellevan.exampl;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bellevan.exampl.custom.ZoomablePaintDrawView;
import com.bellevan.exampl.util.AnnotationUtils;
import com.bellevan.exampl.util.Util;

import java.io.File;

/**
 * Layouts are inflated with a null parent in onCreate and initColorSelector, which this lint check
 * would otherwise flag.
 */
@SuppressLint("InflateParams")
public class AnnotationsActivity extends BaseActivity implements View.OnClickListener, View.OnTouchListener {

    /**
     * Popup holding the color palette; it is created in initColorSelector and closed through
     * dismissPopoup.
     */
    private PopupWindow mColorSelector;

    /**
     * Set only by onSetAnnotations; done reads it to decide whether to save bitmaps and which
     * result code to return.
     */
    private boolean mAnnotationsMade;

    /**
     * These three arrays are parallel: index i belongs to the i-th child of the palette layout, so
     * their order must match the child order in view_annotation_colors.
     */
    private static final int[] mColorEnableArray = {
        R.drawable.annotations_color_black_active,
        R.drawable.annotations_color_white_active,
        R.drawable.annotations_color_orange_active,
        R.drawable.annotations_color_yellow_active,
        R.drawable.annotations_color_blue_active
    };
    
    private static final int[] mColorDisableArray = {
        R.drawable.annotations_color_black_idle,
        R.drawable.annotations_color_white_idle,
        R.drawable.annotations_color_orange_idle,
        R.drawable.annotations_color_yellow_idle,
        R.drawable.annotations_color_blue_idle
    };

    /**
     * Color resources are resolved and passed to setPaintColor; index 0, black, is selected when
     * the screen opens.
     */
    private static final int[] mColor = {
        R.color.color_selector_black,
        R.color.color_selector_white,
        R.color.color_selector_orange,
        R.color.color_selector_yellow,
        R.color.color_selector_blue
    };

    private ZoomablePaintDrawView mPaintDrawView;

    private LinearLayout mColorSelectorLayout;

    private ImageButton mEraserButton;

    private ImageButton mPencilButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mView = getLayoutInflater().inflate(R.layout.activity_annotation, null);
        setContentView(mView);

        mEraserButton = (ImageButton) findViewById(R.id.button_eraser);
        mPencilButton = (ImageButton) findViewById(R.id.button_pencil);
        mPaintDrawView = (ZoomablePaintDrawView) findViewById(R.id.my_annotations);
        
        if (getIntent() != null) {
            // If the extra is missing, orientation 0 is passed.
            mPaintDrawView.setExifData(getIntent().getIntExtra("exif_tag_orientation", 0));
            ((TextView) findViewById(R.id.title)).setText(
                    getIntent().getBooleanExtra("is_photo", false) ? "Annotate Image" : "Draw Image"
            );
        }

        // Screen width is used for both dimensions, so the canvas is a square as wide as the
        // screen, placed below the top toolbar.
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(Util.getScreenWidth(this), Util.getScreenWidth(this));
        lp.addRule(RelativeLayout.BELOW, R.id.toolbar);
        mPaintDrawView.setLayoutParams(lp);

        // This must run after mPaintDrawView is found, because it sets the paint color and reads
        // the canvas's annotation state.
        initColorSelector();

        mPencilButton.setOnClickListener(this);
        mEraserButton.setOnClickListener(this);
        findViewById(R.id.button_undo).setOnClickListener(this);
        findViewById(R.id.button_delete).setOnClickListener(this);
        findViewById(R.id.pencil_holder).setOnClickListener(this);
        findViewById(R.id.eraser_holder).setOnClickListener(this);
        findViewById(R.id.button_color_selector).setOnClickListener(this);

        // Touches on these bars only close the palette; onTouch returns false, so the views still
        // handle the touch normally.
        findViewById(R.id.toolbar).setOnTouchListener(this);
        findViewById(R.id.toolbar1).setOnTouchListener(this);
        findViewById(R.id.shadowUp).setOnTouchListener(this);

        findViewById(R.id.up).setOnClickListener(this);
        findViewById(R.id.button_done).setOnClickListener(this);

        mPaintDrawView.setOnClickListener(this);

    }

    @Override
    public void onBackPressed() {
        // Back behaves like the done button, unless isShowingOffline() returns true, in which case
        // back does nothing here.
        if (!isShowingOffline()) done();
    }

    private void initColorSelector() {

        View v = getLayoutInflater().inflate(R.layout.view_annotation_colors, null);

        mColorSelector = new PopupWindow(v, RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        mColorSelector.setContentView(v);

        v.findViewById(R.id.black).setOnClickListener(this);
        v.findViewById(R.id.white).setOnClickListener(this);
        v.findViewById(R.id.blue).setOnClickListener(this);
        v.findViewById(R.id.orange).setOnClickListener(this);
        v.findViewById(R.id.yellow).setOnClickListener(this);

        mColorSelectorLayout = (LinearLayout) v;
        // Starts with black and pencil mode, then updates the delete and undo icons to match any
        // annotations the canvas already has.
        selectColor(0);
        onSetAnnotations(mPaintDrawView.isAnnotationMade());
        mPaintDrawView.setPhotoAnnotation(getIntent().getBooleanExtra("is_photo", false));
    }

    @Override
    public void onClick(View v) {

        // Every click except the palette toggle closes the popup first; the toggle is left open so
        // its own case can open or close the popup.
        if (v.getId() != R.id.button_color_selector) dismissPopoup();

        switch (v.getId()) {
            case R.id.up:
            case R.id.button_done:

                done();

                break;
            case R.id.button_delete:

                new AlertDialog.Builder(this)
                .setMessage("Are you sure you want to delete your annotations?")
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Everything is cleared only after the user taps OK; Cancel only closes
                        // the dialog.
                        mPaintDrawView.removeAll();
                    }
                })
                .setNegativeButton("Cancel", null).show();

                break;
            case R.id.button_undo:
                mPaintDrawView.undo();
                break;
            case R.id.button_color_selector:
                if (mColorSelector.isShowing()) dismissPopoup();
                else showColorSelector(v);
                break;
            case R.id.eraser_holder:
            case R.id.button_eraser:
                enableEraser();
                break;
            case R.id.pencil_holder:
            case R.id.button_pencil:
                enablePencil();
                break;
            case R.id.black:
            case R.id.white:
            case R.id.orange:
            case R.id.yellow:
            case R.id.blue:
                setColor(v);
                break;
            default:
                break;
        }

    }

    private void done() {
        // Files are written only when annotations were reported; otherwise the caller gets
        // RESULT_CANCELED and nothing is saved.
        if (mAnnotationsMade) saveAnnotatedBitmap();
        if (!getIntent().getBooleanExtra("is_photo", false)) {
            // Only in photo mode is an empty data Intent attached to the result.
            setResult(mAnnotationsMade ? RESULT_OK : RESULT_CANCELED);
        } else {
            setResult(mAnnotationsMade ? RESULT_OK : RESULT_CANCELED, new Intent());
        }
        finish();
    }

    private void saveAnnotatedBitmap() {
        // Each bitmap is written to its fixed path in AnnotationUtils and then recycled; a null
        // bitmap is skipped.
        Bitmap annotatedBitmap = mPaintDrawView.getAnnotatedBitmap();
        if (annotatedBitmap != null) {
            Util.saveBitmapToFile(
                    annotatedBitmap, new File(AnnotationUtils.IMAGE_CAPTURED_FILE_OUTPUT_ANNOTATED),
                    true
            );
            if (!annotatedBitmap.isRecycled()) annotatedBitmap.recycle();
        }
        Bitmap drawnBitmap = mPaintDrawView.getDrawnBitmap();
        if (drawnBitmap != null) {
            Util.saveBitmapToFile(
                    drawnBitmap, new File(AnnotationUtils.IMAGE_CAPTURED_FILE_OUTPUT_DRAWN),
                    true
            );
            if (!drawnBitmap.isRecycled()) drawnBitmap.recycle();
        }
    }

    /**
     * Switches the delete and undo icons between their enabled and idle variants and stores the
     * flag that done reads.
     */
    public void onSetAnnotations(boolean isAvailable) {
        ((ImageButton) findViewById(R.id.button_delete)).setImageResource(
            isAvailable ? R.drawable.selector_annotations_btn_delete_enabled
            : R.drawable.selector_annotation_btn_delete
        );
        ((ImageButton) findViewById(R.id.button_undo)).setImageResource(
                isAvailable ? R.drawable.selector_annotation_btn_undo_enabled
                : R.drawable.selector_annotation_btn_undo
        );
        mAnnotationsMade = isAvailable;
    }

    private void enableEraser() {
        mEraserButton.setImageResource(R.drawable.annotation_btn_eraser_on);
        mPencilButton.setImageResource(R.drawable.annotation_btn_pencil_off);
        // Eraser and pencil exclude each other, so each enable method sets both the view modes and
        // both button icons.
        mPaintDrawView.setEraser(true);
        mPaintDrawView.setPencilEnabled(false);
    }

    private void enablePencil() {
        mPencilButton.setImageResource(R.drawable.annotation_btn_pencil_on);
        mEraserButton.setImageResource(R.drawable.annotation_btn_eraser_off);
        mPaintDrawView.setEraser(false);
        mPaintDrawView.setPencilEnabled(true);
    }

    private void setColor(View selected) {

        // Each palette child is a RelativeLayout whose first child is the ImageButton. Every
        // button is reset to its idle image, and the one whose id matches the tap gets its active
        // image. For example, if the third child is tapped, index 2 gets the orange active
        // drawable and selectColor(2) runs.
        for (int i= 0; i<mColorSelectorLayout.getChildCount(); i++) {

            ImageButton v = (ImageButton) ((RelativeLayout) mColorSelectorLayout.getChildAt(i)).getChildAt(0);
            v.setImageResource(mColorDisableArray[i]);

            if (v.getId() == selected.getId()) {
                v.setImageResource(mColorEnableArray[i]);
                selectColor(i);
            }
        }
    }

    /**
     * Updates the toggle icon to the chosen color, sets the paint color, switches back to pencil
     * mode and closes the palette.
     */
    private void selectColor(int index) {

        ((ImageButton) findViewById(R.id.button_color_selector)).setImageResource(mColorEnableArray[index]);
        mPaintDrawView.setPaintColor(getResources().getColor(mColor[index]));

        enablePencil();
        dismissPopoup();

    }

    private void showColorSelector(View anchor) {

        // The offset adds the bottom toolbar height, the done button height, a 2dp margin and half
        // the anchor height, then is negated because showAsDropDown places the popup below the
        // anchor by default. For example, 120 + 100 + 4 + 40 = 264 raises the popup 264 px.
        // Measured heights are 0 until layout has run.
        int xOffSet = 0;
        // Shift the popup upward so it opens above the bottom toolbar
        int yOffset = (int) (findViewById(R.id.toolbar1).getMeasuredHeight()
                + findViewById(R.id.button_done).getMeasuredHeight()
                + getResources().getDimension(R.dimen.small_margin_2dp)
                + (anchor.getMeasuredHeight()/2)
        );
        Log.d(".Exampl", "yOffset = "+yOffset);
        mColorSelector.showAsDropDown(anchor, xOffSet, -yOffset);

    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        Log.d(".Exampl", "onTouch()");
        dismissPopoup();
        return false;
    }

    /**
     * Does nothing when the palette is already hidden, so it can be called from any click or
     * touch.
     */
    public void dismissPopoup() {
        if (mColorSelector.isShowing()) mColorSelector.dismiss();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

}
