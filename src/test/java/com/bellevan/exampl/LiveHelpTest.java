/*
 * Robolectric tests of requesting live help from the question detail page's connect button. In the
 * free case, the server upgrades the question to a pending live chat, a confirmation dialog
 * finishes the page, and a second pending request is refused. In the paid case, the page opens the
 * Braintree payment screen. An unpaid result leaves the question unchanged, and a result carrying
 * a nonce stores a card token and then upgrades the question.
 */
package com.bellevan.exampl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.widget.TextView;

import com.bellevan.exampl.model.DataHolder;
import com.bellevan.exampl.stubs.Store;
import com.braintreepayments.api.dropin.BraintreePaymentActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

public class LiveHelpTest extends AppTest {

    @Test
    public void freeLiveHelpUpgradesTheQuestionAndASecondPendingOneIsRefused() throws Exception {
        signInWithPayment(false);
        final Store.Question q = communityQuestion("Why is the sky blue?");
        final QDetailActivity detail = openDetail(q);
        // Without payment, the connect button asks the server directly and shows the confirmation
        // when it answers.
        detail.findViewById(R.id.connectWithATutor).performClick();
        waitUntil("the confirmation", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(R.id.button_ok) != null);

        Dialog confirmation = ShadowDialog.getLatestDialog();
        assertEquals("Why is the sky blue?", ((TextView) confirmation.findViewById(R.id.question_text)).getText().toString());
        int requestId;
        // Before OK is pressed, the server has already changed the question's type to "LiveChat"
        // and holds a pending request.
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
        // The first request is still pending, so this one is refused and the second question gets
        // no request.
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
        // With the server's paid flag set, the connect button leads to the payment screen instead
        // of the confirmation.
        server.paid = true;
        Store.Question q = communityQuestion("Why is the sky blue?");
        QDetailActivity detail = openDetail(q);
        detail.findViewById(R.id.connectWithATutor).performClick();
        waitUntil("the payment screen", () -> shadowOf(detail).peekNextStartedActivity() != null);
        Intent billing = shadowOf(detail).getNextStartedActivity();
        assertEquals(BraintreePaymentActivity.class.getName(), billing.getComponent().getClassName());
        BraintreePaymentActivity unpaid = Robolectric.buildActivity(BraintreePaymentActivity.class, billing).setup().get();
        // The payment screen's own result, which is not a paid one, is passed back to the detail
        // page as the page would receive it.
        shadowOf(detail).receiveResult(billing, shadowOf(unpaid).getResultCode(), shadowOf(unpaid).getResultIntent());
        // The pause and the wait with an already-true condition come before the Store is read, so
        // the unpaid result is checked after it has been handled.
        Thread.sleep(300);
        waitUntil("the looper", () -> true);
        synchronized (server.store) {
            assertEquals("Community", q.type);
            assertNull(q.liveChatRequest);
        }

        // Only this test hands back a paid result: the nonce is authorized, then the question upgraded.
        detail.findViewById(R.id.connectWithATutor).performClick();
        waitUntil("the payment screen again", () -> shadowOf(detail).peekNextStartedActivity() != null);
        billing = shadowOf(detail).getNextStartedActivity();
        shadowOf(detail).receiveResult(billing, Activity.RESULT_OK,
                new Intent().putExtra("com.braintreepayments.api.dropin.EXTRA_PAYMENT_METHOD_NONCE", "test-nonce"));
        waitUntil("the confirmation", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(R.id.button_ok) != null);
        synchronized (server.store) {
            // The card token is stored under the tutor's id, the account that signInWithPayment
            // signs in.
            assertNotNull("the card authorized", server.store.paymentMethodTokens.get(tutor().id));
            assertEquals("LiveChat", q.type);
            assertEquals("pending", q.liveChatRequest.status);
        }
    }
}
