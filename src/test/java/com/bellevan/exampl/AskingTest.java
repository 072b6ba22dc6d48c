/*
 * End-to-end tests of asking a question: the landing screen, the compose screen with photo,
 * drawing, audio and video, the topic and sub-topic pick, the post to the backend stub, the
 * uploads to the S3 stub, and the thank-you and detail screens. Robolectric starts no activity by
 * itself, so each test builds one screen, takes the intent it started and builds the next screen
 * from it. pickFirstTopic feeds postThroughSubTopics, which stores the thank-you intent in the
 * thanksIntent field; the test reads that field only after the call. Reads of the server's store
 * are made under its lock.
 */
package com.bellevan.exampl;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.bellevan.exampl.model.DataHolder;
import com.bellevan.exampl.stubs.Store;

import android.app.Activity;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import com.bellevan.exampl.util.AnnotationUtils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

public class AskingTest extends AppTest {

    @Test
    public void landingShowsTheInstitutionOrSendsToTheInstituteStep() throws Exception {
        signIn(TUTOR_EMAIL, TUTOR_PASSWORD);
        AskOrAnswerActivity landing = Robolectric.buildActivity(AskOrAnswerActivity.class).setup().get();
        assertEquals("Exampl University", ((TextView) landing.findViewById(R.id.institution_name)).getText().toString());
        assertEquals("Ask your question", ((Button) landing.findViewById(R.id.get_started)).getText().toString());
        landing.findViewById(R.id.get_started).performClick();
        // Build, click and check happen in one turn, so the intent is read without a wait.
        assertEquals(AskQuestionsActivity.class.getName(), shadowOf(landing).getNextStartedActivity().getComponent().getClassName());

        // This user gets no institution, unlike sam(), which sets one.
        synchronized (server.store) {
            server.store.addUser("newbie", "newbie@example.com", "New Bie", "newbiepass");
        }
        signIn("newbie@example.com", "newbiepass");
        landing = Robolectric.buildActivity(AskOrAnswerActivity.class).setup().get();
        // The landing screen sends such a user to sign-up at the institute step and finishes
        // itself. Both are checked right after setup.
        Intent next = shadowOf(landing).getNextStartedActivity();
        assertEquals(SignupActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("showInstituteFragment", next.getStringExtra("flag"));
        assertTrue(landing.isFinishing());
    }

    @Test
    public void topicAndSubTopicPostTheQuestion() throws Exception {
        signIn(TUTOR_EMAIL, TUTOR_PASSWORD);
        // The photo is written into the cache directory and passed as the photo_image extra, so
        // TopicsActivity gets a photo without the compose screen. Its four bytes are only content
        // to upload.
        File photo = new File(RuntimeEnvironment.getApplication().getCacheDir(), "my_captured_image.jpg");
        Files.write(photo.toPath(), new byte[]{1, 2, 3, 4});
        Intent compose = new Intent(RuntimeEnvironment.getApplication(), TopicsActivity.class)
                .putExtra("body", "What is x if 2x = 4?").putExtra("photo_image", photo.getPath());
        // Both refusal checks run here. The later test skips them.
        Store.Question q = postThroughSubTopics(pickFirstTopic(compose, true), true);
        assertEquals(111, q.subTopicId);
        assertEquals("Community", q.type);
        // With only a photo given, the post carries an empty audio clip and a composite image
        // equal to the photo URL.
        assertEquals("", q.audioClip);
        assertEquals(q.photoImage, q.compositeImage);

        // thanksIntent was set by postThroughSubTopics just above.
        ThankyouActivity thankyou = Robolectric.buildActivity(ThankyouActivity.class, thanksIntent).setup().get();
        thankyou.findViewById(R.id.button_done).performClick();
        Intent detail = shadowOf(thankyou).getNextStartedActivity();
        assertEquals(QDetailActivity.class.getName(), detail.getComponent().getClassName());
        QDetailActivity qd = Robolectric.buildActivity(QDetailActivity.class, detail).setup().get();
        // Idling the main looper lets the detail screen's posted work fill in the question text
        // before it is read.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals("What is x if 2x = 4?", ((TextView) qd.findViewById(R.id.comment_question)).getText().toString());
    }

    @Test
    public void composeHandsPhotoDrawingAudioAndVideoOnAndEachGoesToS3() throws Exception {
        signIn(TUTOR_EMAIL, TUTOR_PASSWORD);
        // The recorded audio is written into this directory further down, so it has to exist.
        new File(AnnotationUtils.CACHE_DIR).mkdirs();
        AskQuestionsActivity compose = Robolectric.buildActivity(AskQuestionsActivity.class).setup().get();
        // An empty body is refused with a toast and nothing is started.
        compose.findViewById(R.id.button_continue).performClick();
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Please type something"));

        // With no photo and nothing drawn, done returns RESULT_CANCELED.
        compose.findViewById(R.id.button_draw).performClick();
        AnnotationsActivity blank = Robolectric.buildActivity(AnnotationsActivity.class, shadowOf(compose).getNextStartedActivity()).setup().get();
        blank.findViewById(R.id.button_done).performClick();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(blank).getResultCode());

        compose.findViewById(R.id.button_camera).performClick();
        Intent camera = shadowOf(compose).getNextStartedActivity();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // The 64 by 48 picture is written as a JPEG to the path the camera intent asked for. The
        // result then comes back OK with null data, since the file is already at that path.
        Bitmap picture = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        try (FileOutputStream out = new FileOutputStream(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath())) {
            picture.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        shadowOf(compose).receiveResult(camera, Activity.RESULT_OK, null);
        assertEquals(View.VISIBLE, compose.findViewById(R.id.image).getVisibility());

        // After a photo exists, the draw intent carries is_photo set to true.
        compose.findViewById(R.id.button_draw).performClick();
        Intent annotate = shadowOf(compose).getNextStartedActivity();
        assertTrue(annotate.getBooleanExtra("is_photo", false));
        AnnotationsActivity annotations = Robolectric.buildActivity(AnnotationsActivity.class, annotate).setup().get();
        View canvas = annotations.findViewById(R.id.my_annotations);
        // The stroke goes down at (10,10), moves to (40,30) and lifts at (60,40), at 0, 10 and 20
        // ms. The drawing is then done with a result of OK.
        canvas.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        canvas.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 40, 30, 0));
        canvas.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, 60, 40, 0));
        annotations.findViewById(R.id.button_done).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(annotations).getResultCode());
        // Results between the built activities are handed back by hand, here with an empty intent.
        shadowOf(compose).receiveResult(annotate, Activity.RESULT_OK, new Intent());

        // With the permission granted, the first tap starts recording instead of asking.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.RECORD_AUDIO);
        Button audio = compose.findViewById(R.id.button_audio);
        audio.performClick();
        assertEquals("Stop recording", audio.getText().toString());
        Files.write(new File(AnnotationUtils.CACHE_DIR, "my_audio_clip.m4a").toPath(), new byte[]{5, 6, 7}); // the microphone's part
        // The second tap stops recording and relabels the button.
        audio.performClick();
        assertEquals("Audio recorded - tap to record again", audio.getText().toString());

        compose.findViewById(R.id.button_video).performClick();
        Intent video = shadowOf(compose).getNextStartedActivity();
        String videoPath = ((Uri) video.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath();
        Files.write(new File(videoPath).toPath(), new byte[]{8, 9});
        // The shadow retriever needs this metadata and a frame to make a thumbnail. The frame sits
        // at 1,000,000 microseconds, one second into the 2000 ms clip.
        ShadowMediaMetadataRetriever.addMetadata(videoPath, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "64");
        ShadowMediaMetadataRetriever.addMetadata(videoPath, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "48");
        ShadowMediaMetadataRetriever.addMetadata(videoPath, MediaMetadataRetriever.METADATA_KEY_DURATION, "2000");
        ShadowMediaMetadataRetriever.addFrame(videoPath, 1000000, picture);
        shadowOf(compose).receiveResult(video, Activity.RESULT_OK, null);
        assertEquals(View.VISIBLE, compose.findViewById(R.id.video_thumbnail).getVisibility());

        ((EditText) compose.findViewById(R.id.body)).setText("Is this parabola right?");
        compose.findViewById(R.id.button_continue).performClick();
        Intent toTopics = shadowOf(compose).getNextStartedActivity();
        assertEquals(TopicsActivity.class.getName(), toTopics.getComponent().getClassName());
        assertEquals("Is this parabola right?", toTopics.getStringExtra("body"));
        // Each of the six extras is a local file path. Their bytes are read now so they can be
        // compared with what reached S3 after posting.
        String[] extras = {"photo_image", "drawn_image", "composite_image", "audio_url", "video_url", "video_thumbnail"};
        Map<String, byte[]> local = new HashMap<>();
        for (String e : extras) {
            local.put(e, Files.readAllBytes(new File(toTopics.getStringExtra(e)).toPath()));
        }

        Store.Question q = postThroughSubTopics(pickFirstTopic(toTopics, false), false);
        // urls is indexed in step with extras. Each URL must start with the stub's public URL, and
        // the rest of it is the object key.
        String[] urls = {q.photoImage, q.drawnImage, q.compositeImage, q.audioClip, q.videoUrl, q.videoThumbnail};
        for (int i = 0; i < extras.length; i++) {
            assertTrue(extras[i], urls[i].startsWith(s3.publicUrl()));
            assertArrayEquals(extras[i], local.get(extras[i]), s3.object(urls[i].substring(s3.publicUrl().length())).data);
        }
    }

    @Test
    public void subjectsWithoutTheirArrayOrATopicLeaveTheLandingAndTopicsStanding() throws Exception {
        signIn(TUTOR_EMAIL, TUTOR_PASSWORD);
        // With subjectsArray off, the landing screen's subjects call must leave the holder without
        // a subject list.
        server.subjectsArray = false;
        Robolectric.buildActivity(AskOrAnswerActivity.class).setup();
        waitUntil("the subjects call", () -> server.calls.contains("GET /v1/subjects"));
        // waitUntil with a condition that is already true only idles the looper once. The sleep
        // gives the reply time to arrive first.
        Thread.sleep(300); // time for the reply to land
        waitUntil("the looper", () -> true);
        assertNull(DataHolder.getInstance().getSubjectsList());

        // Even with a fourth subject added, Art with id 3, the topics screen still loads four
        // rows.
        server.subjectsArray = true;
        synchronized (server.store) {
            Store.Subject art = new Store.Subject();
            art.id = 3;
            art.name = "Art";
            server.store.subjects.add(art);
        }
        TopicsActivity topics = Robolectric.buildActivity(TopicsActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), TopicsActivity.class).putExtra("body", "What is art?")).setup().get();
        ListView list = topics.findViewById(R.id.listview);
        waitUntil("the topics", () -> list.getAdapter() != null);
        assertEquals(4, list.getAdapter().getCount());
    }

    @Test
    public void aFailedUploadPostsNoQuestion() throws Exception {
        // This is set before signIn, which saves the server's configuration. The S3 stub was
        // started with the earlier bucket name.
        server.awsS3Bucket = "no-such-bucket";
        signIn(TUTOR_EMAIL, TUTOR_PASSWORD);
        File photo = new File(RuntimeEnvironment.getApplication().getCacheDir(), "my_captured_image.jpg");
        Files.write(photo.toPath(), new byte[]{1, 2, 3, 4});
        Intent toSub = pickFirstTopic(new Intent(RuntimeEnvironment.getApplication(), TopicsActivity.class)
                .putExtra("body", "What is x if 2x = 4?").putExtra("photo_image", photo.getPath()), false);
        SubTopicsActivity sub = Robolectric.buildActivity(SubTopicsActivity.class, toSub).setup().get();
        ((ListView) sub.findViewById(R.id.listview)).performItemClick(null, 0, 0);
        sub.findViewById(R.id.button_continue).performClick();
        // This waits for the upload's progress dialog to close, which also happens when the upload
        // fails.
        waitUntil("the upload's end", () -> !ShadowDialog.getLatestDialog().isShowing());
        Thread.sleep(300); // time for a post to go out
        waitUntil("the looper", () -> true);
        // After the failed upload, no question is posted and no thank-you screen is started.
        assertFalse(server.calls.contains("POST /v1/questions"));
        assertNull(shadowOf(sub).getNextStartedActivity());
    }

    /** Picks the first topic by name (Algebra) in TopicsActivity (checking the refusal first) and returns the intent to SubTopicsActivity. */
    private Intent pickFirstTopic(Intent toTopics, boolean refusalFirst) throws Exception {
        // The topics list arrives from the backend, so the adapter is null until the reply lands.
        TopicsActivity topics = Robolectric.buildActivity(TopicsActivity.class, toTopics).setup().get();
        ListView list = topics.findViewById(R.id.listview);
        waitUntil("the topics", () -> list.getAdapter() != null);
        if (refusalFirst) {
            topics.findViewById(R.id.button_continue).performClick();
            // Continue with no topic picked is refused with this toast, and the list keeps its
            // four rows.
            assertEquals("Select Topic", ShadowToast.getTextOfLatestToast());
            assertEquals(4, list.getAdapter().getCount());
        }
        // Clicking row 0 with a null view and id 0 selects the first topic.
        list.performItemClick(null, 0, 0);
        topics.findViewById(R.id.button_continue).performClick();
        return shadowOf(topics).getNextStartedActivity();
    }

    /** Picks the first sub-topic in SubTopicsActivity (checking the refusal first) and returns the posted question. */
    private Store.Question postThroughSubTopics(Intent toSub, boolean refusalFirst) throws Exception {
        // The sub-topic list is read without a wait, so it is filled as soon as the screen is set
        // up.
        SubTopicsActivity sub = Robolectric.buildActivity(SubTopicsActivity.class, toSub).setup().get();
        if (refusalFirst) {
            sub.findViewById(R.id.button_continue).performClick();
            assertEquals("Select Sub-Topic", ShadowToast.getTextOfLatestToast());
        }
        ((ListView) sub.findViewById(R.id.listview)).performItemClick(null, 0, 0);
        sub.findViewById(R.id.button_continue).performClick();
        // Peek waits without taking the intent. The get below then takes it.
        waitUntil("the thank-you screen", () -> shadowOf(sub).peekNextStartedActivity() != null);
        thanksIntent = shadowOf(sub).getNextStartedActivity();
        assertEquals(ThankyouActivity.class.getName(), thanksIntent.getComponent().getClassName());
        synchronized (server.store) {
            // The id extra falls back to 0 when missing.
            return server.store.question(thanksIntent.getIntExtra("id", 0));
        }
    }

    /**
     * This is written by postThroughSubTopics and read afterwards by
     * topicAndSubTopicPostTheQuestion.
     */
    private Intent thanksIntent;
}
