package com.bellevan.exampl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.widget.TextView;

import com.bellevan.exampl.model.DataHolder;
import com.bellevan.exampl.stubs.Json;
import com.bellevan.exampl.stubs.Store;
import com.braintreepayments.api.dropin.BraintreePaymentActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

public class LiveHelpTest extends AppTest {

    /** Signs the tutor in with the server's payment setting and opens the landing screen, which reads it. */
    private void signInWithPayment(boolean payment) throws Exception {
        server.payment = payment;
        signIn(TUTOR_EMAIL, TUTOR_PASSWORD);
        Robolectric.buildActivity(AskOrAnswerActivity.class).setup();
        assertEquals(payment, AskOrAnswerActivity.isPaymentAllow);
    }

    /** A community question of the signed-in tutor (user 1), as posted earlier. */
    protected Store.Question communityQuestion(String body) {
        synchronized (server.store) {
            Store.Question q = new Store.Question();
            q.id = server.store.nextId("questions");
            q.userId = 1;
            q.type = "Community";
            q.subTopicId = 111;
            q.body = body;
            server.store.questions.put(q.id, q);
            return q;
        }
    }

    /** Opens the question's detail screen as the thank-you screen does. */
    protected QDetailActivity openDetail(Store.Question q) {
        String json;
        synchronized (server.store) {
            json = Json.write(server.questionJson(q));
        }
        Intent i = new Intent(RuntimeEnvironment.getApplication(), QDetailActivity.class).putExtra("question", json);
        QDetailActivity detail = Robolectric.buildActivity(QDetailActivity.class, i).setup().get();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        return detail;
    }

    @Test
    public void freeLiveHelpUpgradesTheQuestionAndASecondPendingOneIsRefused() throws Exception {
        signInWithPayment(false);
        final Store.Question q = communityQuestion("Why is the sky blue?");
        final QDetailActivity detail = openDetail(q);
        detail.findViewById(R.id.connectWithATutor).performClick();
        waitUntil("the confirmation", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());

        Dialog confirmation = ShadowDialog.getLatestDialog();
        assertEquals("Why is the sky blue?", ((TextView) confirmation.findViewById(R.id.question_text)).getText().toString());
        int requestId;
        synchronized (server.store) {
            assertEquals("LiveChat", q.type);
            assertEquals("pending", q.liveChatRequest.status);
            requestId = q.liveChatRequest.id;
        }
        confirmation.findViewById(R.id.button_ok).performClick();
        assertEquals(requestId, DataHolder.getInstance().getPendingLiveRequest().getId());
        assertEquals(Activity.RESULT_OK, shadowOf(detail).getResultCode());
        assertTrue(detail.isFinishing());

        Store.Question second = communityQuestion("And why are sunsets red?");
        openDetail(second).findViewById(R.id.connectWithATutor).performClick();
        waitUntil("the refusal", () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && "Can't Request Live Help".equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle())));
        synchronized (server.store) {
            assertNull(second.liveChatRequest);
        }
    }

    @Test
    public void paidLiveHelpGoesThroughBillingWhichAnswersUnpaid() throws Exception {
        signInWithPayment(true);
        Store.Question q = communityQuestion("Why is the sky blue?");
        QDetailActivity detail = openDetail(q);
        detail.findViewById(R.id.connectWithATutor).performClick();
        waitUntil("the payment screen", () -> shadowOf(detail).peekNextStartedActivity() != null);
        assertEquals(BraintreePaymentActivity.class.getName(), shadowOf(detail).getNextStartedActivity().getComponent().getClassName());
        synchronized (server.store) {
            assertEquals("Community", q.type);
            assertNull(q.liveChatRequest);
        }
    }
}
