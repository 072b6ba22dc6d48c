/*
 * Runs the app's live-chat screens end to end under Robolectric, against the backend store in
 * server.store, the chat server in chat and the object store in s3. Each test first seeds Sam's
 * question and live-chat request with pendingRequest, acceptedRequest or finishedSession, which
 * also sign in both Sam and the tutor on this one device. Before each side's screen opens, as()
 * switches the stored current user, because one process plays both sides. Progress is read from
 * the chat server's online lists, sockets and stored messages through waitUntil. Holding the
 * chat.messages lock while opening a screen delays the chat server until the test has switched
 * users.
 */
package com.bellevan.exampl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import com.bellevan.exampl.chat.ChatActivity;
import com.bellevan.exampl.model.DataHolder;
import com.bellevan.exampl.model.LiveChatRequest;
import com.bellevan.exampl.model.Question;
import com.bellevan.exampl.model.User;
import com.bellevan.exampl.stubs.ChatServer;
import com.bellevan.exampl.stubs.Json;
import com.bellevan.exampl.stubs.Store;
import com.bellevan.exampl.util.ExamplConstants;
import com.bellevan.exampl.video.VideoPlayerActivity;

import org.java_websocket.WebSocket;
import org.java_websocket.framing.CloseFrame;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.FileOutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/** Live chat: both sides of one conversation run on this device, each with its own stored user. */
public class ChatTest extends AppTest {
    /**
     * Seeds the question and is compared with the body each chat screen shows.
     */
    private static final String BODY = "How do I solve 2x + 3 = 7?";

    /**
     * Backend-side records set by pendingRequest; the tests read their ids and conversationId and
     * change their fields under the server.store lock.
     */
    private Store.User sam;
    private Store.Question question;
    private Store.LiveChatRequest request;
    /**
     * App-side users returned by signIn for Sam and the tutor; as() makes one of them the stored
     * current user.
     */
    private User student;
    private User tutor;
    /**
     * Every chat opened through openChat, so leaveChats can finish it after the test and leave()
     * can find its controller.
     */
    private final List<ActivityController<ChatActivity>> chats = new ArrayList<ActivityController<ChatActivity>>();

    /** A chat left open would reconnect to the stopped chat server for ever. */
    @After
    public void leaveChats() {
        for (ActivityController<ChatActivity> c : chats) {
            c.get().finish();
        }
    }

    private ChatActivity openChat(Intent intent) {
        // setup() runs create, start and resume. The controller is recorded before returning, so
        // the screen is finished even if a later assertion fails.
        ActivityController<ChatActivity> c = Robolectric.buildActivity(ChatActivity.class, intent).setup();
        chats.add(c);
        return c.get();
    }

    /** What the platform does to a finished chat screen: pause, stop and destroy it. */
    private void leave(ChatActivity a) {
        // Matches by identity, so a screen not opened through openChat is passed over with no
        // lifecycle change.
        for (ActivityController<ChatActivity> c : chats) {
            if (c.get() == a) {
                c.pause().stop().destroy();
            }
        }
    }

    /** The chat replacement's open sockets. */
    private List<WebSocket> sockets() {
        // Copies under the collection's own lock, so callers can compare snapshots, as with
        // Collections.disjoint, while the chat server's threads add and remove sockets.
        synchronized (chat.connections()) {
            return new ArrayList<WebSocket>(chat.connections());
        }
    }

    /** Sam's live question with a photo and a video, taken by the seeded tutor; both signed in. */
    private void acceptedRequest() throws Exception {
        // Builds on the pending state (same seeding and both sign-ins) and then changes only the
        // stored request.
        pendingRequest();
        synchronized (server.store) {
            // What the tutor's accept sets.
            request.status = "accepted";
            // The tutor is the user seeded under TUTOR_EMAIL, whose username the screens show as
            // "tutor".
            request.tutorId = server.store.userByEmail(TUTOR_EMAIL).id;
            // Derived from the request id, e.g. request 7 gives "conversation-7". Tests key
            // chat.online and stored messages by it.
            request.conversationId = "conversation-" + request.id;
            request.tutorAssignedAt = System.currentTimeMillis();
            // Records the request_accepted event for Sam on the question, carrying the tutor's
            // user record.
            server.store.addEvent(sam.id, "request_accepted", question.id, "tutor accepted your live chat request",
                    server.store.users.get(request.tutorId));
        }
    }

    /** Sam's live question with a photo and a video, still pending; both signed in, the tutor last. */
    private void pendingRequest() throws Exception {
        // Clears the app's singleton so a selected or current request left by an earlier test
        // cannot steer the screens.
        DataHolder.getInstance().reset();
        synchronized (server.store) {
            sam = server.store.addUser("sam", "sam@example.com", "Sam Student", "sampass12");
            // Sam belongs to the institution the store keeps under that code.
            sam.institution = server.store.institution("EXAMPL1");
            question = new Store.Question();
            question.id = server.store.nextId("questions");
            question.userId = sam.id;
            question.subTopicId = 111;
            question.body = BODY;
            // Both media URLs sit under the object store's public URL. The chat shows the photo
            // layout and offers the video, as the first test checks.
            question.photoImage = s3.publicUrl() + "question.jpg";
            question.videoUrl = s3.publicUrl() + "question.mp4";
            question.createdAt = System.currentTimeMillis();
            server.store.questions.put(question.id, question);
            // Creates the pending live-chat request for the question; acceptedRequest and the
            // panel test move it on from here.
            request = server.store.requestLiveChat(question, true);
        }
        student = signIn("sam@example.com", "sampass12");
        // Signing in the tutor second leaves the tutor as the stored current user when this method
        // returns.
        tutor = signIn(TUTOR_EMAIL, TUTOR_PASSWORD);
        synchronized (server.store) {
            // One device plays both sides, so the second login must not end the first.
            for (Store.Token t : server.store.tokens.values()) {
                t.revoked = false;
            }
        }
        // Drains the started-activity queue so later getNextStartedActivity calls see only what
        // the test itself triggers.
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) {
            // the screens the sign-ins opened
        }
    }

    private void as(User u) {
        // Which side a screen opened next plays, and which side a delayed chat-server event is
        // handled as, follows from this stored user.
        u.saveCurrentLoggedInUser(u.getId());
    }

    /** The request as the app parses it from its question, the way LoadQuestionAndLiveChat does. */
    private LiveChatRequest appRequest() throws Exception {
        return appRequest(question);
    }

    /**
     * Round-trips the store's JSON for the question through Question.parseJson, so the test holds
     * the same object shape the app builds. setQuestion links the request back to its parsed
     * question.
     */
    private LiveChatRequest appRequest(Store.Question question) throws Exception {
        String json;
        synchronized (server.store) {
            // Serialised under the store lock because backend threads may change the question or
            // request meanwhile.
            json = Json.write(server.questionJson(question));
        }
        Question q = Question.parseJson(new JSONObject(json));
        LiveChatRequest lr = q.getLiveRequest();
        lr.setQuestion(q);
        return lr;
    }

    /** The tutor's chat, opened as the tutoring panel opens an accepted request; waits until it is subscribed. */
    private ChatActivity tutorChat() throws Exception {
        as(tutor);
        LiveChatRequest lr = appRequest();
        // The selected request and its conversation id go with the does_chat_exist extra, as the
        // javadoc says the tutoring panel opens an accepted request.
        DataHolder.getInstance().setSelectedLiveChatRequest(lr);
        DataHolder.getInstance().setLayerConversationId(lr.getLayerConversationId());
        return tutorChat(new Intent().putExtra("does_chat_exist", true));
    }

    /** The tutor's chat opened by the intent; waits until it is subscribed. */
    private ChatActivity tutorChat(Intent intent) throws Exception {
        ChatActivity a = openChat(intent);
        // The chat server lists usernames; "tutor" appearing means the tutor's socket has joined
        // this conversation.
        waitUntil("the tutor in the chat", () -> chat.online(request.conversationId).contains("tutor"));
        return a;
    }

    /** The student's chat, opened from the request_accepted push through LoadQuestionAndLiveChat. */
    private ChatActivity studentChat() throws Exception {
        // The load screen reads the stored user, so Sam must be stored before it is built.
        as(student);
        // Robolectric only records the ChatActivity intent the load screen starts, so it is opened
        // here through openChat once the load screen finishes.
        final LoadQuestionAndLiveChat load = Robolectric.buildActivity(LoadQuestionAndLiveChat.class,
                new Intent().putExtra("question_id", question.id)).setup().get();
        waitUntil("the chat to open", load::isFinishing);
        return openChat(shadowOf(load).getNextStartedActivity());
    }

    /** The session as the backend finishes it, and the request as ChatActivity leaves it for the receipt. */
    private void finishedSession() throws Exception {
        acceptedRequest();
        synchronized (server.store) {
            request.status = "answered";
            request.sessionEndsAt = System.currentTimeMillis();
            // Starts 150000 ms before the end, so the recorded 150-second duration matches the
            // session's span.
            request.sessionStartsAt = request.sessionEndsAt - 150000;
            request.totalDuration = 150;
            request.amountCharged = "1.47";
        }
        // The receipt is Sam's, so Sam is stored and the parsed request becomes the app's current
        // one.
        as(student);
        DataHolder.getInstance().setCurrentLiveChatRequest(appRequest());
    }

    private void stored(String conversationId, String username, String text) {
        // Written straight into the chat server's history under its messages lock, bypassing any
        // socket.
        synchronized (chat.messages) {
            ChatServer.Message m = new ChatServer.Message();
            // Ids follow insertion order: three messages stored into an empty history get ids 1, 2
            // and 3.
            m.id = chat.messages.size() + 1;
            m.conversationId = conversationId;
            m.username = username;
            m.textContent = text;
            m.mediaType = "text";
            m.mediaUrl = "";
            m.createdAt = System.currentTimeMillis();
            chat.messages.add(m);
        }
    }

    /** Both sides of the conversation, each connected. */
    private ChatActivity[] bothSides() throws Exception {
        // Opening the tutor first and then the student leaves Sam as the stored user when this
        // returns; callers that act as the tutor switch back with as().
        ChatActivity tutorSide = tutorChat();
        ChatActivity studentSide = studentChat();
        waitUntil("Sam in the chat", () -> chat.online(request.conversationId).contains("sam"));
        return new ChatActivity[]{tutorSide, studentSide};
    }

    private static String text(Activity a, int id) {
        // Throws ClassCastException if the id is not a TextView.
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** Whether a TextView under the view shows exactly this text. */
    private static boolean shows(View v, String text) {
        return find(v, text) != null;
    }

    /** The TextView under the view that shows exactly this text, or null. */
    private static TextView find(View v, String text) {
        // Depth-first and exact: "Thanks" does not match "Thanks!", and the first match in child
        // order wins.
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) {
            return (TextView) v;
        }
        // The instanceof test sits in the loop condition, so a leaf view skips the loop and yields
        // null.
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            TextView t = find(((ViewGroup) v).getChildAt(i), text);
            if (t != null) {
                return t;
            }
        }
        return null;
    }

    /** An address on this machine where nothing listens. */
    private static String nothingListening() throws Exception {
        try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            return "http://" + s.getInetAddress().getHostAddress() + ":" + s.getLocalPort();
        }
    }

    private static AlertDialog dialog(String title) {
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            // String.valueOf turns a missing title into "null", so the equals check never sees
            // null.
            if (d instanceof AlertDialog && title.equals(String.valueOf(shadowOf((AlertDialog) d).getTitle()))) {
                return (AlertDialog) d;
            }
        }
        return null;
    }

    private void say(final ChatActivity side, final String text) throws Exception {
        ((EditText) side.findViewById(R.id.input)).setText(text);
        side.findViewById(R.id.send).performClick();
        // Waits for the text in the sender's own conversation view, not on the other side.
        waitUntil("the echo of " + text, () -> shows(side.findViewById(R.id.conversation), text));
    }

    @Test
    public void bothSidesOpenTheChatWithTheQuestionTheHistoryAndOnline() throws Exception {
        acceptedRequest();
        final ChatActivity tutorSide = tutorChat();
        // The tutor's screen names the other party, Sam, by username.
        assertEquals("sam", text(tutorSide, R.id.userName));
        assertEquals("sam asks:", text(tutorSide, R.id.student_name));
        assertEquals(BODY, text(tutorSide, R.id.body));
        assertEquals(View.VISIBLE, tutorSide.findViewById(R.id.image_question_layout).getVisibility());
        // The video button starts VideoPlayerActivity with the question's video URL.
        tutorSide.findViewById(R.id.button_play_video).performClick();
        Intent next = shadowOf(tutorSide).getNextStartedActivity();
        assertEquals(VideoPlayerActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(question.videoUrl, next.getStringExtra("videoUrl"));
        // Tapping the photo opens the profile screen for Sam's user id.
        tutorSide.findViewById(R.id.photoTop).performClick();
        next = shadowOf(tutorSide).getNextStartedActivity();
        assertEquals(TutorProfileActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(sam.id, next.getIntExtra("userID", 0));
        // Empty because Sam has not joined yet; the status turns to Online only after Sam's side
        // connects.
        assertEquals("", text(tutorSide, R.id.status));
        say(tutorSide, "Hi Sam, I'm Tina");

        final ChatActivity studentSide;
        synchronized (chat.messages) {
            // Held until the tutor is the stored user again, when the tutor's side hears Sam come online.
            studentSide = studentChat();
            as(tutor);
        }
        // The student's screen names the tutor by username.
        assertEquals("tutor", text(studentSide, R.id.userName));
        assertEquals("sam asks:", text(studentSide, R.id.student_name));
        waitUntil("the history on the student's side and Sam online on the tutor's",
                () -> shows(studentSide.findViewById(R.id.conversation), "Hi Sam, I'm Tina")
                        && "Online".equals(text(tutorSide, R.id.status)));

        // Reopened, Sam's chat lists Tina before Sam and keeps her Online.
        leave(studentSide);
        // Waits for Sam to drop out first, so the reopened screen is a fresh join and not the old
        // socket.
        waitUntil("Sam out of the chat", () -> !chat.online(request.conversationId).contains("sam"));
        ChatActivity reopened = studentChat();
        waitUntil("Sam back in the chat", () -> chat.online(request.conversationId).contains("sam"));
        assertEquals("Online", text(reopened, R.id.status));
        // Left unfinished, as on a rotation, neither this screen nor the next comes back to the chat.
        leave(reopened);
        synchronized (chat.messages) {
            // Held until the chat is left: its history, and so its socket, have not come yet.
            ChatActivity early = studentChat();
            ((EditText) early.findViewById(R.id.input)).setText("Are you there?");
            // Sent before the history and socket exist. The asserted text shows the message is
            // kept in the input rather than sent.
            early.findViewById(R.id.send).performClick();
            assertEquals("Are you there?", text(early, R.id.input));
            leave(early);
        }
        // Waits a full second before checking that none of the left screens rejoined the
        // conversation late.
        final long end = System.currentTimeMillis() + 1000;
        waitUntil("a second", () -> System.currentTimeMillis() > end);
        assertFalse(chat.online(request.conversationId).contains("sam"));
    }

    @Test
    public void aChatWhoseHistoryFailsOpensEmptyAndStillTakesMessages() throws Exception {
        // History is fetched from this URL, so it fails and the toast follows. The send below
        // still reaches the sender's own view.
        server.chatServerUrl = nothingListening();
        acceptedRequest();
        ChatActivity tutorSide = tutorChat();
        assertEquals("Could not load the earlier messages.", ShadowToast.getTextOfLatestToast());
        say(tutorSide, "Hi Sam, I'm Tina");
    }

    @Test
    public void messagesAndTypingReachTheOtherSideAlsoAfterTheSocketDrops() throws Exception {
        acceptedRequest();
        final ChatActivity[] sides = bothSides();
        final ChatActivity tutorSide = sides[0];
        final ChatActivity studentSide = sides[1];
        ((EditText) studentSide.findViewById(R.id.input)).setText("   ");
        studentSide.findViewById(R.id.send).performClick();
        waitUntil("Sam typing on the tutor's side", () -> "sam is typing...".equals(text(tutorSide, R.id.typingIndicator)));
        assertEquals("", text(studentSide, R.id.typingIndicator));
        say(studentSide, "Thanks!");
        waitUntil("the message on the tutor's side", () -> shows(tutorSide.findViewById(R.id.conversation), "Thanks!"));
        synchronized (chat.messages) {
            // Only "Thanks!" is stored, which confirms the blank send produced no message.
            assertEquals(1, chat.messages.size());
            assertEquals("sam", chat.messages.get(0).username);
            assertEquals("Thanks!", chat.messages.get(0).textContent);
        }
        waitUntil("the typing notice to go", () -> text(tutorSide, R.id.typingIndicator).isEmpty());

        // Snapshots the sockets before closing them abnormally.
        final List<WebSocket> dropped = sockets();
        for (WebSocket c : dropped) {
            c.closeConnection(CloseFrame.ABNORMAL_CLOSE, "dropped");
        }
        // Reconnection needs exactly two sockets, none from the dropped set, and both users online
        // again.
        waitUntil("both sides to reconnect", () -> sockets().size() == 2 && Collections.disjoint(sockets(), dropped)
                && chat.online(request.conversationId).size() == 2);
        say(studentSide, "Back again");
        waitUntil("the message after the drop on the tutor's side", () -> shows(tutorSide.findViewById(R.id.conversation), "Back again"));
    }

    @Test
    public void aPictureIsUploadedAndShowsOnBothSides() throws Exception {
        acceptedRequest();
        final ChatActivity[] sides = bothSides();
        final ChatActivity tutorSide = sides[0];
        final ChatActivity studentSide = sides[1];
        // bothSides leaves Sam stored, so the tutor is stored again before the tutor sends the
        // picture.
        as(tutor);
        picture(tutorSide, "Look at step two");

        // The thumbnail's id in chat/MessageView.
        waitUntil("the picture on both sides", () -> tutorSide.findViewById(R.id.conversation).findViewById(312) != null
                && studentSide.findViewById(R.id.conversation).findViewById(312) != null);
        assertTrue(shows(studentSide.findViewById(R.id.conversation), "Look at step two"));
        synchronized (chat.messages) {
            // The picture is the first stored message, an image whose URL lies under the object
            // store's public URL.
            ChatServer.Message m = chat.messages.get(0);
            assertEquals("image", m.mediaType);
            String prefix = s3.publicUrl();
            assertTrue(m.mediaUrl.startsWith(prefix));
            // The object key is the URL after that prefix and must exist in the store.
            assertNotNull(s3.object(m.mediaUrl.substring(prefix.length())));
        }

        // A picture whose upload fails is not sent, and the sender is told.
        s3.stop();
        picture(tutorSide, "And step three");
        waitUntil("the failure told", () -> "The picture could not be sent.".equals(ShadowToast.getTextOfLatestToast()));
        synchronized (chat.messages) {
            assertEquals(1, chat.messages.size());
        }
    }

    /** Takes a picture with the text in the chat's picture screen and hands it back to the chat. */
    private void picture(ChatActivity side, String text) throws Exception {
        side.findViewById(R.id.button_take_picture).performClick();
        // The chat starts the compose screen for a result, flagged is_layer and carrying the
        // question id.
        ShadowActivity.IntentForResult compose = shadowOf(side).getNextStartedActivityForResult();
        assertEquals(AskQuestionsActivity.class.getName(), compose.intent.getComponent().getClassName());
        assertTrue(compose.intent.getBooleanExtra("is_layer", false));
        assertEquals(question.id, compose.intent.getIntExtra("id", 0));
        // Built by hand because Robolectric only records the start.
        AskQuestionsActivity ask = Robolectric.buildActivity(AskQuestionsActivity.class, compose.intent).setup().get();
        ask.findViewById(R.id.button_camera).performClick();
        Intent camera = shadowOf(ask).getNextStartedActivity();
        // Stands in for the camera by writing a 64x48 JPEG to the output Uri's path before
        // returning RESULT_OK.
        try (FileOutputStream out = new FileOutputStream(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath())) {
            Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        shadowOf(ask).receiveResult(camera, Activity.RESULT_OK, null);
        ((EditText) ask.findViewById(R.id.body)).setText(text);
        ask.findViewById(R.id.button_continue).performClick();
        // Hands the compose screen's result code and intent back to the chat, as the platform
        // would on return.
        shadowOf(side).receiveResult(compose.intent, shadowOf(ask).getResultCode(), shadowOf(ask).getResultIntent());
    }

    @Test
    public void theTutorAcceptsInThePanelAndEndingTheChatFinishesItOnBothSidesAndMovesItToAnswered() throws Exception {
        // Starts pending so the tutor accepts through the panel; accept returns the intent that
        // opens the tutor's chat.
        pendingRequest();
        TutoringPanelActivity p = panel(1);
        final ChatActivity tutorSide = tutorChat(accept(p, tap(p, 0)));
        final ChatActivity studentSide = studentChat();
        waitUntil("Sam in the chat", () -> chat.online(request.conversationId).contains("sam"));
        studentSide.findViewById(R.id.button_end_chat).performClick();
        AlertDialog confirm = dialog("End Chat Session");
        assertEquals("Are you sure you want to end the chat session?", shadowOf(confirm).getMessage().toString());
        synchronized (chat.messages) {
            // The marker waits in the chat server until the tutor is the stored user again.
            confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            // Waits for the student's screen to finish while the lock still holds the end marker
            // in the chat server.
            waitUntil("the student's chat to end", studentSide::isFinishing);
            as(tutor);
        }
        leave(studentSide);
        // Ending the chat takes Sam to the receipt.
        assertEquals(ReceiptActivity.class.getName(), shadowOf(studentSide).getNextStartedActivity().getComponent().getClassName());
        synchronized (server.store) {
            assertEquals("answered", request.status);
            assertTrue(request.sessionEndsAt >= request.sessionStartsAt);
            // The charge is what the backend sets when the session ends.
            assertEquals("0.49", request.amountCharged);
        }
        waitUntil("Chat Ended on the tutor's side", () -> dialog("Chat Ended") != null);
        AlertDialog ended = dialog("Chat Ended");
        // The tutor's side is told which user closed the chat.
        assertEquals("sam has closed the chat.", shadowOf(ended).getMessage().toString());
        ended.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitUntil("the tutor's chat to end", tutorSide::isFinishing);
        leave(tutorSide);
        assertEquals(Activity.RESULT_OK, shadowOf(tutorSide).getResultCode());
        assertEquals("Chat Closed.", ShadowToast.getTextOfLatestToast());
        // Checks a second time after 500 ms, so a socket reopened after both screens finish would
        // fail the test.
        waitUntil("both sockets closed", () -> chat.connections().isEmpty());
        Thread.sleep(500);
        waitUntil("no socket to come back", () -> chat.connections().isEmpty());

        final TutoringPanelActivity after = panel(0);
        after.findViewById(R.id.tab_answered).performClick();
        // The ended request appears once, under the answered tab of a freshly opened panel.
        waitUntil("the answered row", () -> list(after).getChildCount() == 1);
        assertEquals(request.id, ((LiveChatRequest) list(after).getAdapter().getItem(0)).getId());
        after.findViewById(R.id.tab_active).performClick();
        // Refreshes by hand and waits for the progress bar to hide, so the empty active list is a
        // loaded result.
        after.onRefresh();
        waitUntil("the active list", () -> after.findViewById(R.id.refreshing_progressbar).getVisibility() == View.GONE);
        assertEquals(0, list(after).getAdapter().getCount());
    }

    @Test
    public void theReceiptTakesARatingAndInPaidModeShowsTheChargesInTheDeviceCurrency() throws Exception {
        finishedSession();
        // A static flag; the finally block resets it so later tests start in free mode.
        AskOrAnswerActivity.isPaymentAllow = false;
        final ReceiptActivity free = Robolectric.buildActivity(ReceiptActivity.class).setup().get();
        assertTrue(text(free, R.id.rate_your_experience).endsWith("rate your experience with tutor!"));
        assertEquals(View.GONE, free.findViewById(R.id.content).getVisibility());
        // Confirm has no listener until a rating is set; after setRating(4) the click goes through
        // and stores the rating.
        assertFalse(free.findViewById(R.id.button_confirm).hasOnClickListeners());
        ((RatingBar) free.findViewById(R.id.ratingbar_stars)).setRating(4);
        free.findViewById(R.id.button_confirm).performClick();
        waitUntil("the profile", free::isFinishing);
        Intent next = shadowOf(free).getNextStartedActivity();
        assertEquals(ProfileActivity.class.getName(), next.getComponent().getClassName());
        // The profile opens on its completed tab.
        assertTrue(next.getBooleanExtra("show_completed_tab", false));
        synchronized (server.store) {
            assertEquals(4.0, request.rating, 0);
        }

        Locale device = Locale.getDefault();
        // A UK locale makes the device currency pounds; the original locale is restored in
        // finally.
        Locale.setDefault(Locale.UK);
        try {
            AskOrAnswerActivity.isPaymentAllow = true;
            final ReceiptActivity paid = Robolectric.buildActivity(ReceiptActivity.class).setup().get();
            // Waits for the charges to load and be formatted with the pound sign.
            waitUntil("the charges in pounds", () -> text(paid, R.id.amount_charged).startsWith("\u00a3"));
            assertEquals("\u00a3 1.16", text(paid, R.id.amount_charged));
            assertEquals("\u00a3 0.79", text(paid, R.id.pre_authorization_value));
            assertEquals("10", text(paid, R.id.remaining_free_mins_value));
        } finally {
            Locale.setDefault(device);
            AskOrAnswerActivity.isPaymentAllow = false;
        }
    }

    @Test
    public void theTranscriptShowsThePassedRequestWithItsPictureAndMessages() throws Exception {
        synchronized (server.store) {
            // A name holding "You" is still someone else's.
            tutor().username = "Yousef";
        }
        finishedSession();
        // Two separate parses. The passed one goes through the intent as text, while the selected
        // one in DataHolder points at another conversation, so the screen must use the passed
        // request.
        LiveChatRequest passed = appRequest();
        LiveChatRequest kept = appRequest();
        kept.setLayerConversationId("another-conversation");
        DataHolder.getInstance().setSelectedLiveChatRequest(kept);
        stored(request.conversationId, "Yousef", "Subtract 3 from both sides.");
        stored(request.conversationId, "sam", "Thanks!");
        // The end marker is stored among the messages and must not appear in the transcript.
        stored(request.conversationId, "sam", ExamplConstants.ENDTEXT);
        stored("another-conversation", "sam", "Not this chat");
        ChatTranscriptActivity t = Robolectric.buildActivity(ChatTranscriptActivity.class,
                new Intent().putExtra("live_chat_request", passed.toString())).setup().get();
        // The title names the tutor by username.
        assertEquals("Live chat with Yousef", text(t, R.id.chat_title));
        final View conversation = t.findViewById(R.id.chat_conversation);
        waitUntil("the transcript", () -> shows(conversation, "Subtract 3 from both sides."));
        // Sam's own message is right-aligned. Yousef's is not, though the name contains "You".
        assertEquals(Gravity.RIGHT, ((LinearLayout.LayoutParams) find(conversation, "Thanks!").getLayoutParams()).gravity);
        assertTrue(((LinearLayout.LayoutParams) find(conversation, "Subtract 3 from both sides.").getLayoutParams()).gravity != Gravity.RIGHT);
        assertFalse(shows(conversation, ExamplConstants.ENDTEXT));
        assertFalse(shows(conversation, "Not this chat"));
        // The question's picture heads it: the thumbnail's id in controls/layer/MessageView.
        assertNotNull(conversation.findViewById(312));
        assertEquals(View.GONE, t.findViewById(android.R.id.empty).getVisibility());

        // Opened with no request, it shows nothing and still goes back.
        ChatTranscriptActivity none = Robolectric.buildActivity(ChatTranscriptActivity.class).setup().get();
        none.findViewById(R.id.up).performClick();
        assertTrue(none.isFinishing());
    }

    @Test
    public void aChatThatCannotBeFoundIsToldAndTheLoadingScreenCloses() throws Exception {
        acceptedRequest();
        as(student);
        // Four opens that name no chat: an id 100 above Sam's question, an unknown conversation, a
        // question link with that id, and a link with no number.
        Intent[] opens = {
                new Intent().putExtra("question_id", question.id + 100),
                new Intent().putExtra("conversation_identifier", "no-such-conversation"),
                new Intent().setData(Uri.parse("https://exampl.example/questions/" + (question.id + 100))),
                new Intent().setData(Uri.parse("https://exampl.example/questions/latest"))};
        for (Intent open : opens) {
            // Cleared each time so the assertion reads this load's toast alone.
            ShadowToast.reset();
            final LoadQuestionAndLiveChat load = Robolectric.buildActivity(LoadQuestionAndLiveChat.class, open).setup().get();
            waitUntil("the loading screen to close", load::isFinishing);
            assertEquals("Could not open the chat.", ShadowToast.getTextOfLatestToast());
            assertNull(shadowOf(load).getNextStartedActivity());
        }
    }

    @Test
    public void aChatPushWithoutItsConversationReopensTheSelectedChat() throws Exception {
        acceptedRequest();
        Store.Question earlier;
        synchronized (server.store) {
            // Sam's earlier question, its chat with the tutor over.
            earlier = new Store.Question();
            earlier.id = server.store.nextId("questions");
            earlier.userId = sam.id;
            earlier.subTopicId = 111;
            earlier.body = "What is 3 squared?";
            earlier.createdAt = System.currentTimeMillis();
            server.store.questions.put(earlier.id, earlier);
            // An answered request with the same tutor and its own conversation holding "It is 9.".
            Store.LiveChatRequest r = server.store.requestLiveChat(earlier, true);
            r.status = "answered";
            r.tutorId = request.tutorId;
            r.conversationId = "conversation-" + r.id;
            stored(r.conversationId, "tutor", "It is 9.");
        }
        stored(request.conversationId, "tutor", "Hi Sam, I'm Tina");
        ChatActivity first = studentChat();
        waitUntil("Sam in the chat", () -> chat.online(request.conversationId).contains("sam"));
        // Sam opens and leaves the current chat, then reads the earlier transcript, before the
        // push arrives.
        leave(first);
        waitUntil("Sam out of the chat", () -> !chat.online(request.conversationId).contains("sam"));
        // Sam reads the earlier chat's transcript, as the profile opens it.
        Robolectric.buildActivity(ChatTranscriptActivity.class,
                new Intent().putExtra("live_chat_request", appRequest(earlier).toString())).setup();

        Context app = RuntimeEnvironment.getApplication();
        // The push names no conversation; the notification at id 1 carries the intent it opens.
        new LayerPushReceiver().onReceive(app, new Intent().putExtra("layer-push-message", "tutor: Are you there?"));
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Intent open = shadowOf(shadowOf(notifications).getNotification(1).contentIntent).getSavedIntent();
        final LoadQuestionAndLiveChat load = Robolectric.buildActivity(LoadQuestionAndLiveChat.class, open).setup().get();
        waitUntil("the chat to open", load::isFinishing);
        final ChatActivity studentSide = openChat(shadowOf(load).getNextStartedActivity());
        waitUntil("Sam in the chat", () -> chat.online(request.conversationId).contains("sam"));
        assertTrue(shows(studentSide.findViewById(R.id.conversation), "Hi Sam, I'm Tina"));
        // The reopened chat shows the current conversation's history and not the earlier one.
        assertFalse(shows(studentSide.findViewById(R.id.conversation), "It is 9."));
    }

    @Test
    public void pushesMarkTheAcceptedChatAndOpenTheChatOrThePanel() throws Exception {
        acceptedRequest();
        as(student);
        // Push notifications are enabled for Sam before the broadcast.
        student.setPushNotificationsEnabled(true);
        AskOrAnswerActivity home = Robolectric.buildActivity(AskOrAnswerActivity.class).setup().get();
        home.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory(home.getPackageName())
                .putExtra("category", "request_accepted").putExtra("question_id", String.valueOf(question.id))
                .putExtra("message", "tutor took your request"));
        // Idling the main looper delivers the broadcast to the app's receiver.
        shadowOf(Looper.getMainLooper()).idle();
        // Robolectric only records the service the receiver starts; it is run here as the platform would.
        Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(GcmIntentService.class.getName(), service.getComponent().getClassName());
        // Run with flags 0 and start id 1.
        Robolectric.buildService(GcmIntentService.class, service).create().startCommand(0, 1);
        final TextView badge = home.findViewById(R.id.badger);
        // The service marks the accepted chat on the stored user and shows a badge of 1.
        waitUntil("the accepted live chat and the badge", () -> User.getCurrent(home).isLiveChatAccepted()
                && badge.getVisibility() == View.VISIBLE && "1".equals(badge.getText().toString()));
        assertEquals(question.id, User.getCurrent(home).getLiveChatAcceptedId());
        NotificationManager notifications = (NotificationManager) home.getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification opens the load screen for Sam's question id.
        Intent open = shadowOf(shadowOf(notifications).getNotification(GcmIntentService.NOTIFY_ID).contentIntent).getSavedIntent();
        assertEquals(LoadQuestionAndLiveChat.class.getName(), open.getComponent().getClassName());
        assertEquals(question.id, open.getIntExtra("question_id", 0));

        // A live-chat request push opens the tutoring panel instead.
        new LayerPushReceiver().onReceive(home, new Intent().putExtra("layer-push-message", "Request for live chat help"));
        open = shadowOf(shadowOf(notifications).getNotification(1).contentIntent).getSavedIntent();
        assertEquals(TutoringPanelActivity.class.getName(), open.getComponent().getClassName());

        tutorChat();
        stored(request.conversationId, "tutor", "Hi Sam, I'm Tina");
        // Sam's app holds no chat: the push alone names it.
        DataHolder.getInstance().reset();
        as(student);
        new LayerPushReceiver().onReceive(home, new Intent().putExtra("layer-push-message", "tutor: Hi Sam, I'm Tina")
                .putExtra("layer-conversation-id", Uri.parse(request.conversationId)));
        open = shadowOf(shadowOf(notifications).getNotification(1).contentIntent).getSavedIntent();
        assertEquals(LoadQuestionAndLiveChat.class.getName(), open.getComponent().getClassName());
        final LoadQuestionAndLiveChat load = Robolectric.buildActivity(LoadQuestionAndLiveChat.class, open).setup().get();
        waitUntil("the chat to open", load::isFinishing);
        // The load screen selected the request whose conversation the push named.
        assertEquals(request.id, DataHolder.getInstance().getSelectedLiveChatRequest().getId());
        final ChatActivity studentSide = openChat(shadowOf(load).getNextStartedActivity());
        waitUntil("the history and the tutor online", () -> shows(studentSide.findViewById(R.id.conversation), "Hi Sam, I'm Tina")
                && "Online".equals(text(studentSide, R.id.status)));
    }
}
