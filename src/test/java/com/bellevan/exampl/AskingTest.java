package com.bellevan.exampl;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.bellevan.exampl.stubs.S3Server;
import com.bellevan.exampl.stubs.Store;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

public class AskingTest extends AppTest {

    @Test
    public void landingShowsTheInstitutionOrSendsToTheInstituteStep() throws Exception {
        signIn(TUTOR_EMAIL, TUTOR_PASSWORD);
        AskOrAnswerActivity landing = Robolectric.buildActivity(AskOrAnswerActivity.class).setup().get();
        assertEquals("Exampl University", ((TextView) landing.findViewById(R.id.institution_name)).getText().toString());
        assertEquals("Ask your question", ((Button) landing.findViewById(R.id.get_started)).getText().toString());
        landing.findViewById(R.id.get_started).performClick();
        assertEquals(AskQuestionsActivity.class.getName(), shadowOf(landing).getNextStartedActivity().getComponent().getClassName());

        synchronized (server.store) {
            server.store.addUser("newbie", "newbie@example.com", "New Bie", "newbiepass");
        }
        signIn("newbie@example.com", "newbiepass");
        landing = Robolectric.buildActivity(AskOrAnswerActivity.class).setup().get();
        Intent next = shadowOf(landing).getNextStartedActivity();
        assertEquals(SignupActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("showInstituteFragment", next.getStringExtra("flag"));
        assertTrue(landing.isFinishing());
    }

    @Test
    public void topicAndSubTopicPostTheQuestionWithItsMediaInS3() throws Exception {
        signIn(TUTOR_EMAIL, TUTOR_PASSWORD);
        File photo = new File(RuntimeEnvironment.getApplication().getCacheDir(), "my_captured_image.jpg");
        Files.write(photo.toPath(), new byte[]{1, 2, 3, 4});
        Intent compose = new Intent(RuntimeEnvironment.getApplication(), TopicsActivity.class)
                .putExtra("body", "What is x if 2x = 4?").putExtra("photo_image", photo.getPath());
        final TopicsActivity topics = Robolectric.buildActivity(TopicsActivity.class, compose).setup().get();
        final ListView topicList = topics.findViewById(R.id.listview);
        waitUntil("the topics", () -> topicList.getAdapter() != null);
        topics.findViewById(R.id.button_continue).performClick();
        assertEquals("Select Topic", ShadowToast.getTextOfLatestToast());
        assertEquals(4, topicList.getAdapter().getCount());
        topicList.performItemClick(null, 0, 0); // Algebra, first by name
        topics.findViewById(R.id.button_continue).performClick();

        Intent toSub = shadowOf(topics).getNextStartedActivity();
        SubTopicsActivity sub = Robolectric.buildActivity(SubTopicsActivity.class, toSub).setup().get();
        sub.findViewById(R.id.button_continue).performClick();
        assertEquals("Select Sub-Topic", ShadowToast.getTextOfLatestToast());
        ((ListView) sub.findViewById(R.id.listview)).performItemClick(null, 0, 0); // Linear equations
        sub.findViewById(R.id.button_continue).performClick();
        waitUntil("the thank-you screen", () -> shadowOf(sub).peekNextStartedActivity() != null);

        Intent thanks = shadowOf(sub).getNextStartedActivity();
        assertEquals(ThankyouActivity.class.getName(), thanks.getComponent().getClassName());
        Store.Question q;
        synchronized (server.store) {
            q = server.store.question(thanks.getIntExtra("id", 0));
        }
        assertEquals(111, q.subTopicId);
        assertEquals("Community", q.type);
        assertTrue(q.photoImage.startsWith(s3.publicUrl()));
        S3Server.StoredObject stored = s3.object(q.photoImage.substring(s3.publicUrl().length()));
        assertArrayEquals(new byte[]{1, 2, 3, 4}, stored.data);
        assertEquals(q.photoImage, q.compositeImage);

        ThankyouActivity thankyou = Robolectric.buildActivity(ThankyouActivity.class, thanks).setup().get();
        thankyou.findViewById(R.id.button_done).performClick();
        Intent detail = shadowOf(thankyou).getNextStartedActivity();
        assertEquals(QDetailActivity.class.getName(), detail.getComponent().getClassName());
        QDetailActivity qd = Robolectric.buildActivity(QDetailActivity.class, detail).setup().get();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals("What is x if 2x = 4?", ((TextView) qd.findViewById(R.id.comment_question)).getText().toString());
    }
}
