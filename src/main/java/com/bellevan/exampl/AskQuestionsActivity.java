/*
 * Composes a new question, an answer, a reply or a chat picture from body text and media files
 * kept at fixed cache paths that AnnotationUtils shares with other screens. The mode extras are
 * read once in onCreate and choose the title, the button text and what submit does. The photo, the
 * drawing and the video come from other activities through request codes, and onActivityResult
 * refreshes the preview from the files they leave. Audio is recorded here, and mRecorder is
 * non-null only while recording. submit keeps each file's path only if the file is valid, and
 * sends "" otherwise.
 */
package com.bellevan.exampl;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.media.MediaRecorder;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.bellevan.exampl.api.AnswerApi;
import com.bellevan.exampl.api.ReplyApi;
import com.bellevan.exampl.model.Answer;
import com.bellevan.exampl.model.Reply;
import com.bellevan.exampl.rest.RestCallback;
import com.bellevan.exampl.util.AnnotationUtils;
import com.bellevan.exampl.util.ImageLoaderUtil;
import com.bellevan.exampl.util.Util;

import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * The compose screen: body text, a photo from the camera, a drawing (over that photo or on a blank
 * canvas, in AnnotationsActivity), an audio clip and a video.
 * - No mode extra: Continue hands the new question to TopicsActivity; its RESULT_OK (posted) closes
 *   this screen too.
 * - "is_answer" / "is_reply": posts an answer to question "id" or a comment on answer "id" and
 *   returns RESULT_OK with "data", the new answer's or reply's JSON.
 * - "is_layer" (live chat): returns RESULT_OK with "user_text_msg" and leaves the picture in
 *   AnnotationUtils' files, where ChatActivity reads it.
 * "image_url_layer" or else "image_url_display" is shown above the body: the picture being answered.
 */
public class AskQuestionsActivity extends BaseActivity implements View.OnClickListener {

    /**
     * These codes only need to differ from one another, so onActivityResult and
     * onRequestPermissionsResult can tell which request returned.
     */
    private static final int REQUEST_CODE_CAMERA = 210;
    private static final int REQUEST_CODE_ANNOTATE = 211;
    private static final int REQUEST_CODE_VIDEO = 212;
    private static final int REQUEST_CODE_TOPICS = 213;
    private static final int REQUEST_CODE_AUDIO_PERMISSION = 214;

    /**
     * A single fixed path, so each recording replaces the previous clip.
     */
    private static final String AUDIO_RECORD_FILE_OUTPUT = AnnotationUtils.CACHE_DIR + "/my_audio_clip.m4a";

    /**
     * In onCreate a reply outranks an answer and an answer outranks a layer when choosing the
     * title. submit checks the layer flag first.
     */
    private boolean mIsAnswer;
    private boolean mIsReply;
    private boolean mIsLayer;
    /**
     * The question id when answering, the answer id when replying, and 0 when the extra is absent.
     */
    private int mId;
    /**
     * Stays 0 until a photo is taken. It is then read from the photo's EXIF data and passed to
     * AnnotationsActivity.
     */
    private int mExifOrientation;

    private EditText mBody;
    private ImageView mImage;
    private ImageView mVideoThumbnail;
    private Button mAudioButton;
    private Button mVideoButton;
    /**
     * Non-null exactly while recording. onClick, onDestroy and submit test it to decide whether to
     * stop.
     */
    private MediaRecorder mRecorder;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mView = getLayoutInflater().inflate(R.layout.activity_ask_questions, null);
        setContentView(mView);

        Intent intent = getIntent();
        mIsAnswer = intent.getBooleanExtra("is_answer", false);
        mIsReply = intent.getBooleanExtra("is_reply", false);
        mIsLayer = intent.getBooleanExtra("is_layer", false);
        mId = intent.getIntExtra("id", 0);

        mBody = (EditText) findViewById(R.id.body);
        mImage = (ImageView) findViewById(R.id.image);
        mVideoThumbnail = (ImageView) findViewById(R.id.video_thumbnail);
        mAudioButton = (Button) findViewById(R.id.button_audio);
        mVideoButton = (Button) findViewById(R.id.button_video);
        Button continueButton = (Button) findViewById(R.id.button_continue);

        findViewById(R.id.up).setOnClickListener(this);
        findViewById(R.id.button_camera).setOnClickListener(this);
        findViewById(R.id.button_draw).setOnClickListener(this);
        mAudioButton.setOnClickListener(this);
        mVideoButton.setOnClickListener(this);
        continueButton.setOnClickListener(this);

        TextView title = (TextView) findViewById(R.id.title);
        if (mIsReply) {
            title.setText("Comment");
            continueButton.setText("Post");
        } else if (mIsAnswer) {
            title.setText("Answer");
            continueButton.setText("Post");
        } else if (mIsLayer) {
            // The chat sends a picture and a text only.
            title.setText("Send a Picture");
            continueButton.setText("Send");
            mAudioButton.setVisibility(View.GONE);
            mVideoButton.setVisibility(View.GONE);
        }

        // The layer image wins over the display image. The picture view stays hidden when both are
        // empty.
        String displayUrl = intent.getStringExtra("image_url_layer");
        if (Util.isEmpty(displayUrl)) displayUrl = intent.getStringExtra("image_url_display");
        if (!Util.isEmpty(displayUrl)) {
            ImageView display = (ImageView) findViewById(R.id.image_display);
            display.setVisibility(View.VISIBLE);
            ImageLoaderUtil.displayImage(display, (ProgressBar) findViewById(R.id.progressBar), displayUrl);
        }

        // savedInstanceState is null only on first creation, so a recreated screen (after
        // rotation, for example) keeps the files it already has.
        if (savedInstanceState == null) {
            // A new composition starts with no picture, drawing, audio or video.
            AnnotationUtils.clearAnnotationsCache();
            new File(AUDIO_RECORD_FILE_OUTPUT).delete();
            new File(AnnotationUtils.VIDEO_RECORD_FILE_OUTPUT).delete();
            new File(AnnotationUtils.VIDEO_THUMBNAIL).delete();
            // Each composition gets a new video path, for example my_video_1700000000000.mp4. The
            // old file was deleted above, before the name changed.
            AnnotationUtils.VIDEO_RECORD_FILE_OUTPUT = AnnotationUtils.CACHE_DIR + "/my_video_" + System.currentTimeMillis() + ".mp4";
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.up:
                finish();
                break;
            case R.id.button_camera:
                // The camera app writes the full-size photo to the fixed path, so the result
                // Intent's data is not read.
                startActivityForResult(new Intent(MediaStore.ACTION_IMAGE_CAPTURE)
                        .putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(AnnotationUtils.IMAGE_CAPTURED_FILE_OUTPUT))),
                        REQUEST_CODE_CAMERA);
                break;
            case R.id.button_draw:
                // Over the photo when there is one, otherwise on a blank canvas.
                startActivityForResult(new Intent(this, AnnotationsActivity.class)
                        .putExtra("is_photo", AnnotationUtils.isCapturedPhotoAvailable())
                        .putExtra("exif_tag_orientation", mExifOrientation),
                        REQUEST_CODE_ANNOTATE);
                break;
            // One button toggles recording. Without the microphone permission it asks first, and
            // onRequestPermissionsResult starts the recording if the permission is granted.
            case R.id.button_audio:
                if (mRecorder != null) {
                    stopRecording();
                } else if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.RECORD_AUDIO)
                        == PackageManager.PERMISSION_GRANTED) {
                    startRecording();
                } else {
                    ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.RECORD_AUDIO},
                            REQUEST_CODE_AUDIO_PERMISSION);
                }
                break;
            case R.id.button_video:
                // The video is written to this composition's path, which onActivityResult then
                // checks.
                startActivityForResult(new Intent(MediaStore.ACTION_VIDEO_CAPTURE)
                        .putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(AnnotationUtils.VIDEO_RECORD_FILE_OUTPUT))),
                        REQUEST_CODE_VIDEO);
                break;
            case R.id.button_continue:
                submit();
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_CODE_CAMERA:
                // RESULT_OK alone is not enough; the photo file must exist. The old drawing files
                // and paths belong to the previous photo, so they are removed.
                if (resultCode == RESULT_OK && AnnotationUtils.isCapturedPhotoAvailable()) {
                    // A new photo starts without a drawing.
                    new File(AnnotationUtils.IMAGE_CAPTURED_FILE_OUTPUT_ANNOTATED).delete();
                    new File(AnnotationUtils.IMAGE_CAPTURED_FILE_OUTPUT_DRAWN).delete();
                    AnnotationUtils.clearPaths();
                    mExifOrientation = readExifOrientation();
                    showPicture();
                }
                break;
            case REQUEST_CODE_ANNOTATE:
                // RESULT_CANCELED means nothing is drawn now, so earlier drawings are gone too.
                if (resultCode != RESULT_OK) {
                    new File(AnnotationUtils.IMAGE_CAPTURED_FILE_OUTPUT_ANNOTATED).delete();
                    new File(AnnotationUtils.IMAGE_CAPTURED_FILE_OUTPUT_DRAWN).delete();
                }
                // Runs on every return so that the preview matches whatever drawing files remain.
                showPicture();
                break;
            case REQUEST_CODE_VIDEO:
                // A returned result counts only if the file is valid, so a cancelled or empty
                // recording leaves the button text unchanged.
                if (resultCode == RESULT_OK && Util.isValidFile(AnnotationUtils.VIDEO_RECORD_FILE_OUTPUT)) {
                    makeVideoThumbnail();
                    mVideoButton.setText("Video recorded - tap to record again");
                }
                break;
            case REQUEST_CODE_TOPICS:
                // The question was posted.
                if (resultCode == RESULT_OK) finish();
                break;
        }
        // Every result, including one with an unlisted code, still goes to the superclass.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // grantResults can be empty when the request is interrupted, hence the length check.
        if (requestCode == REQUEST_CODE_AUDIO_PERMISSION && grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            startRecording();
        }
    }

    @Override
    protected void onDestroy() {
        // Stopping here finishes the clip and frees the recorder and the microphone if the screen
        // goes away mid-recording.
        if (mRecorder != null) stopRecording();
        super.onDestroy();
    }

    private void startRecording() {
        // Deleting first means that a failed start leaves no old clip for submit to send.
        new File(AUDIO_RECORD_FILE_OUTPUT).delete();
        mRecorder = new MediaRecorder();
        try {
            mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            mRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            mRecorder.setOutputFile(AUDIO_RECORD_FILE_OUTPUT);
            mRecorder.prepare();
            mRecorder.start();
            mAudioButton.setText("Stop recording");
        } catch (IOException | RuntimeException e) {
            Log.e(".Exampl", "Audio recording failed: " + e);
            mRecorder.release();
            mRecorder = null;
            Toast.makeText(this, "Could not record audio", Toast.LENGTH_LONG).show();
        }
    }

    private void stopRecording() {
        try {
            mRecorder.stop();
        } catch (RuntimeException e) {
            // Stopping right after starting leaves no usable clip.
            new File(AUDIO_RECORD_FILE_OUTPUT).delete();
        }
        mRecorder.release();
        mRecorder = null;
        // The label depends on whether a valid clip was actually written, not on whether stop
        // succeeded.
        mAudioButton.setText(Util.isValidFile(AUDIO_RECORD_FILE_OUTPUT)
                ? "Audio recorded - tap to record again" : "Record audio");
    }

    /**
     * The old thumbnail file is deleted before writing, so when no thumbnail can be made none is
     * left, and submit then sends "" for it. A null bitmap clears the view and hides it.
     */
    private void makeVideoThumbnail() {
        Bitmap thumbnail = null;
        try {
            thumbnail = ThumbnailUtils.createVideoThumbnail(AnnotationUtils.VIDEO_RECORD_FILE_OUTPUT,
                    MediaStore.Images.Thumbnails.MINI_KIND);
        } catch (RuntimeException e) {
            // A video the platform cannot read has no thumbnail.
            Log.e(".Exampl", "Video thumbnail failed: " + e);
        }
        new File(AnnotationUtils.VIDEO_THUMBNAIL).delete();
        if (thumbnail != null) {
            try (FileOutputStream out = new FileOutputStream(AnnotationUtils.VIDEO_THUMBNAIL)) {
                thumbnail.compress(Bitmap.CompressFormat.JPEG, 90, out);
            } catch (IOException e) {
                Log.e(".Exampl", "Video thumbnail not saved: " + e);
            }
        }
        mVideoThumbnail.setImageBitmap(thumbnail);
        mVideoThumbnail.setVisibility(thumbnail != null ? View.VISIBLE : View.GONE);
    }

    /**
     * ORIENTATION_NORMAL is the default when the tag is missing and when the file can't be read.
     */
    private int readExifOrientation() {
        try {
            return new ExifInterface(AnnotationUtils.IMAGE_CAPTURED_FILE_OUTPUT)
                    .getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
        } catch (IOException e) {
            return ExifInterface.ORIENTATION_NORMAL;
        }
    }

    /**
     * Shows the annotated picture, or else the photo, scaled down to the screen width.
     */
    private void showPicture() {
        // The annotated picture wins over the plain photo. With neither, path is null and the view
        // is hidden.
        String path = AnnotationUtils.isAnnotationFileAvailable() ? AnnotationUtils.IMAGE_CAPTURED_FILE_OUTPUT_ANNOTATED
                : (AnnotationUtils.isCapturedPhotoAvailable() ? AnnotationUtils.IMAGE_CAPTURED_FILE_OUTPUT : null);
        Bitmap picture = null;
        if (path != null) {
            // The first decode reads only the size. The sample size is the width divided by the
            // screen width, rounded down, with a minimum of 1. A 4000-pixel photo on a 1080-pixel
            // screen gives 3, which the decoder rounds down to 2. A 500-pixel image gives 0, which
            // becomes 1. Both inner Math.max calls keep the division from failing on zero.
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(path, options);
            options.inSampleSize = Math.max(1, options.outWidth / Math.max(1, Util.getScreenWidth(this)));
            options.inJustDecodeBounds = false;
            picture = BitmapFactory.decodeFile(path, options);
        }
        mImage.setImageBitmap(picture);
        mImage.setVisibility(picture != null ? View.VISIBLE : View.GONE);
    }

    /**
     * Missing or invalid files become "", so the models and extras get empty strings rather than
     * stale paths.
     */
    private static String validPath(String path) {
        return Util.isValidFile(path) ? path : "";
    }

    private void submit() {
        // A running recording is finished first so that its clip is counted below.
        if (mRecorder != null) stopRecording();

        String body = mBody.getText().toString().trim();
        String photo = validPath(AnnotationUtils.IMAGE_CAPTURED_FILE_OUTPUT);
        String drawn = validPath(AnnotationUtils.IMAGE_CAPTURED_FILE_OUTPUT_DRAWN);
        String composite = validPath(AnnotationUtils.IMAGE_CAPTURED_FILE_OUTPUT_ANNOTATED);
        String audio = validPath(AUDIO_RECORD_FILE_OUTPUT);
        String video = validPath(AnnotationUtils.VIDEO_RECORD_FILE_OUTPUT);
        // The thumbnail is sent only along with a video.
        String videoThumbnail = video.isEmpty() ? "" : validPath(AnnotationUtils.VIDEO_THUMBNAIL);

        // In chat mode only a photo or a composite picture counts, and the body may be empty. The
        // files are left in place for ChatActivity.
        if (mIsLayer) {
            if (photo.isEmpty() && composite.isEmpty()) {
                Toast.makeText(this, "Take a photo or draw a picture to send.", Toast.LENGTH_LONG).show();
                return;
            }
            setResult(RESULT_OK, new Intent().putExtra("user_text_msg", body));
            finish();
            return;
        }

        // The other modes need at least one of the six parts. A body made only of spaces counts as
        // empty because of the trim.
        if (body.isEmpty() && photo.isEmpty() && drawn.isEmpty() && composite.isEmpty() && audio.isEmpty() && video.isEmpty()) {
            Toast.makeText(this, "Please type something, or add a photo, a drawing, audio or a video.", Toast.LENGTH_LONG).show();
            return;
        }

        // Only success is handled here. returnPosted hands the new item back and closes the
        // screen.
        if (mIsReply) {
            Reply reply = new Reply();
            reply.setBody(body);
            reply.setPhotoImageUrl(photo);
            reply.setDrawnImageUrl(drawn);
            reply.setCompositeImageUrl(composite);
            reply.setAudioUrl(audio);
            reply.setVideoUrl(video);
            reply.setVideoThumbnail(videoThumbnail);
            ReplyApi api = new ReplyApi(this);
            api.setCallback(new RestCallback() {
                @Override
                public void success(Object obj) {
                    returnPosted((JSONObject) obj, "reply");
                }
            });
            api.postReply(mId, reply);
        } else if (mIsAnswer) {
            Answer answer = new Answer();
            answer.setBody(body);
            answer.setPhotoImageUrl(photo);
            answer.setDrawnImageUrl(drawn);
            answer.setCompositeImageUrl(composite);
            answer.setAudioUrl(audio);
            answer.setVideoUrl(video);
            answer.setVideoThumbnail(videoThumbnail);
            AnswerApi api = new AnswerApi(this);
            api.setCallback(new RestCallback() {
                @Override
                public void success(Object obj) {
                    // The thank-you screen is started before this one finishes, so it appears
                    // while the result goes back to the screen that opened this one.
                    startActivity(new Intent(AskQuestionsActivity.this, ThankyouActivity.class).putExtra("is_answer", true));
                    returnPosted((JSONObject) obj, "answer");
                }
            });
            api.postAnswer(mId, answer);
        } else {
            // A question is not posted here. The paths travel as extras, and TopicsActivity's
            // RESULT_OK closes this screen in onActivityResult.
            startActivityForResult(new Intent(this, TopicsActivity.class)
                    .putExtra("body", body)
                    .putExtra("audio_url", audio)
                    .putExtra("video_url", video)
                    .putExtra("video_thumbnail", videoThumbnail)
                    .putExtra("photo_image", photo)
                    .putExtra("drawn_image", drawn)
                    .putExtra("composite_image", composite),
                    REQUEST_CODE_TOPICS);
        }
    }

    /**
     * Returns the posted answer or reply (the object under key) as "data", as the question page reads it.
     */
    private void returnPosted(JSONObject response, String key) {
        // The key is "reply" or "answer". The drawing cache is cleared only once the post has
        // succeeded.
        JSONObject posted = response.optJSONObject(key);
        AnnotationUtils.clearAnnotationsCache();
        setResult(RESULT_OK, new Intent().putExtra("data", posted.toString()));
        finish();
    }
}
