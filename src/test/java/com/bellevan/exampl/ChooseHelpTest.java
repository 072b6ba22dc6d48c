/*
 * Robolectric tests of the live-help choice screen, reached from a question's detail page or
 * started directly for a new question. Each test signs in with or without payment, builds the
 * detail page for a community question held in the server's Store, and then drives the choice
 * screen through the chooseHelp helper. The tests cover the confirmation dialog, the price
 * display, posting to the community, refusing a second pending request, and a failed request.
 * Store fields are read and written only inside synchronized (server.store), as every Store access
 * in these tests is.
 */
package com.bellevan.exampl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.bellevan.exampl.model.DataHolder;
import com.bellevan.exampl.stubs.Store;
import com.bellevan.exampl.util.ExamplConstants;
import com.bellevan.exampl.video.VideoPlayerActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.Locale;

public class ChooseHelpTest extends AppTest {

    /** Taps the question page's live help prompt and runs the choice screen it starts until the sub-topic has arrived. */
    private ChooseHelpActivity chooseHelp(QDetailActivity detail) throws Exception {
        // The prompt must be visible before it is clicked, so a detail page that hides it fails
        // here rather than in the intent check below.
        View prompt = detail.findViewById(R.id.paid_prompt);
        assertEquals(View.VISIBLE, prompt.getVisibility());
        prompt.performClick();
        Intent next = shadowOf(detail).getNextStartedActivity();
        assertEquals(ChooseHelpActivity.class.getName(), next.getComponent().getClassName());
        // The choice screen is built from the intent the detail page started, so it receives
        // exactly the extras that page put there.
        final ChooseHelpActivity help = Robolectric.buildActivity(ChooseHelpActivity.class, next).setup().get();
        // The screen hides its spinner once the sub-topic has loaded; price and button checks made
        // before then would read empty views.
        waitUntil("the sub-topic", () -> help.findViewById(R.id.spinner).getVisibility() == View.GONE);
        return help;
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void freeModeUpgradesWithoutAPriceAndTheConfirmationPlaysTheVideo() throws Exception {
        signInWithPayment(false);
        Store.Question q = communityQuestion("Why is the sky blue?");
        String video = ExamplConstants.AWS + "clip.mp4";
        // The video and photo are set before the detail page opens, so the page and the
        // confirmation see them from the start.
        synchronized (server.store) {
            q.videoUrl = video;
            q.photoImage = ExamplConstants.AWS + "sky.jpg";
        }
        QDetailActivity detail = openDetail(q);
        ChooseHelpActivity help = chooseHelp(detail);
        // In free mode the time and price row is hidden and the price text stays empty, which
        // together stand for upgrading without a charge.
        assertEquals(View.GONE, help.findViewById(R.id.time_price_layout).getVisibility());
        assertEquals("", text(help, R.id.price));
        help.findViewById(R.id.button_live_help).performClick();
        // Requiring button_ok picks out the confirmation layout from any other dialog that may be
        // latest at that moment.
        waitUntil("the confirmation", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(R.id.button_ok) != null);

        Dialog confirmation = ShadowDialog.getLatestDialog();
        confirmation.findViewById(R.id.button_play_video).performClick();
        Intent player = shadowOf(help).getNextStartedActivity();
        assertEquals(VideoPlayerActivity.class.getName(), player.getComponent().getClassName());
        assertEquals(video, player.getStringExtra("videoUrl"));
        // The server already holds the request as pending before OK is pressed; OK only records
        // its id in DataHolder and returns RESULT_OK.
        int requestId;
        synchronized (server.store) {
            assertEquals("pending", q.liveChatRequest.status);
            requestId = q.liveChatRequest.id;
        }
        confirmation.findViewById(R.id.button_ok).performClick();
        assertEquals(requestId, DataHolder.getInstance().getPendingLiveRequest().getId());
        assertEquals(Activity.RESULT_OK, shadowOf(help).getResultCode());
        // Handing the choice screen's OK result back to the detail page is what makes the detail
        // page finish.
        shadowOf(detail).receiveResult(help.getIntent(), Activity.RESULT_OK, null);
        assertTrue(detail.isFinishing());
    }

    @Test
    public void paidModeShowsThePriceInTheDeviceCurrencyOrThatTheExpertsAreBusy() throws Exception {
        // The default locale is switched to UK so prices format in pounds; the finally block
        // restores it so later tests keep their own locale.
        Locale locale = Locale.getDefault();
        Locale.setDefault(Locale.UK);
        try {
            signInWithPayment(true);
            ChooseHelpActivity help = chooseHelp(openDetail(communityQuestion("Why is the sky blue?")));
            assertEquals("£3.95", text(help, R.id.minimum_price));
            assertEquals("£0.39", text(help, R.id.price));
            assertEquals("15 m", text(help, R.id.estimated_wait_time));
            assertTrue(help.findViewById(R.id.button_live_help).isEnabled());

            // With sub-topic 121 the test expects the busy message and no live-help button.
            Store.Question busy = communityQuestion("What is a hypotenuse?");
            synchronized (server.store) {
                busy.subTopicId = 121;
            }
            help = chooseHelp(openDetail(busy));
            assertTrue(text(help, R.id.info_live_help).startsWith("All our experts are busy"));
            assertEquals(View.GONE, help.findViewById(R.id.button_live_help).getVisibility());
            // Backing out of the busy screen finishes it and must leave the question without any
            // live chat request.
            help.onBackPressed();
            assertTrue(help.isFinishing());
            synchronized (server.store) {
                assertNull(busy.liveChatRequest);
            }
        } finally {
            Locale.setDefault(locale);
        }
    }

    @Test
    public void postingToTheCommunityOpensTheThankYouScreen() throws Exception {
        signInWithPayment(false);
        // Started as a new question's choice, the way the sub-topic step's request code 200 expects it.
        Intent i = new Intent(RuntimeEnvironment.getApplication(), ChooseHelpActivity.class)
                .putExtra("body", "What is a prime?").putExtra("subject_id", 111);
        // No question exists yet, so this choice screen needs no sub-topic wait and its post
        // button can be pressed at once.
        final ChooseHelpActivity help = Robolectric.buildActivity(ChooseHelpActivity.class, i).setup().get();
        help.findViewById(R.id.button_post_community).performClick();
        // Posting runs through the server, so the test waits until the next activity has been
        // queued before taking it.
        waitUntil("the thank-you screen", () -> shadowOf(help).peekNextStartedActivity() != null);

        Intent next = shadowOf(help).getNextStartedActivity();
        assertEquals(ThankyouActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(Activity.RESULT_OK, shadowOf(help).getResultCode());
        synchronized (server.store) {
            // The thank-you intent carries the new question's id in "id", and that id is used to
            // find the posted question in the Store.
            Store.Question posted = server.store.question(next.getIntExtra("id", 0));
            assertEquals("Community", posted.type);
            assertEquals("What is a prime?", posted.body);
            assertNull(posted.liveChatRequest);
        }
    }

    @Test
    public void aSecondPendingRequestIsRefused() throws Exception {
        signInWithPayment(false);
        // The first request's confirmation shows no video control for a question without a video.
        chooseHelp(openDetail(communityQuestion("Why is the sky blue?"))).findViewById(R.id.button_live_help).performClick();
        waitUntil("the confirmation", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(R.id.button_ok) != null);
        assertEquals(View.GONE, ShadowDialog.getLatestDialog().findViewById(R.id.video_annotation_question).getVisibility());
        // The first request is still pending, so a request for a second question must be refused
        // with an alert and create no request.
        Store.Question second = communityQuestion("And why are sunsets red?");
        chooseHelp(openDetail(second)).findViewById(R.id.button_live_help).performClick();
        waitUntil("the refusal", () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && "Can't Request Live Help".equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle())));
        synchronized (server.store) {
            assertNull(second.liveChatRequest);
        }
    }

    @Test
    public void aFailedLiveRequestSaysSoAndLetsTheUserRetry() throws Exception {
        signInWithPayment(false);
        ChooseHelpActivity help = chooseHelp(openDetail(communityQuestion("Why is the sky blue?")));
        // Stopping the server makes the live request fail.
        server.stop();
        help.findViewById(R.id.button_live_help).performClick();
        waitUntil("the failure", () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && "Can't Request Live Help".equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle())));
        // The alert asks the user to try again, and the button stays enabled so a retry is
        // possible.
        assertTrue(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()).contains("Please try again"));
        assertTrue(help.findViewById(R.id.button_live_help).isEnabled());
    }
}
