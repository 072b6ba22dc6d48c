// Stand-in for the app's backend (a replacement server for the tests and the start): the live chat session calls.
package com.bellevan.exampl.stubs;

import java.util.Locale;
import java.util.Map;

/**
 * Finishing a live chat session, its details for the receipt, the student's rating, and finding a
 * question by its chat conversation id.
 */
public final class ChatRoutes {

    private ChatRoutes() {
    }

    public static void install(final BackendServer server) {
        final Store store = server.store;
        server.route("PATCH", "/v1/questions/(\\d+)/live_chat_requests/(\\d+)/finish", true, new BackendServer.Handler() {
            @Override
            public Reply handle(Request req) {
                Store.LiveChatRequest r = request(store, req, false);
                if (r.tutorId == 0) {
                    return Reply.invalid("live_chat_request", "has not been accepted by a tutor");
                }
                // Both sides may finish; the first one ends the session.
                if (!"answered".equals(r.status)) {
                    long now = System.currentTimeMillis();
                    if (r.sessionStartsAt == 0) {
                        r.sessionStartsAt = Math.max(r.tutorAssignedAt, r.createdAt);
                    }
                    r.sessionEndsAt = now;
                    r.totalDuration = (now - r.sessionStartsAt) / 1000;
                    // Every minute begun is charged.
                    long minutes = (now - r.sessionStartsAt + 59999) / 60000;
                    r.amountCharged = String.format(Locale.US, "%.2f",
                            r.paid ? minutes * Double.parseDouble(r.pricePerMinute) : 0.0);
                    r.status = "answered";
                    r.updatedAt = now;
                }
                return Reply.json(Json.obj("live_chat_request", detailJson(server, r)));
            }
        });
        server.route("GET", "/v1/questions/(\\d+)/live_chat_requests/(\\d+)", true, new BackendServer.Handler() {
            @Override
            public Reply handle(Request req) {
                return Reply.json(Json.obj("live_chat_request", detailJson(server, request(store, req, false))));
            }
        });
        server.route("PATCH", "/v1/questions/(\\d+)/live_chat_requests/(\\d+)", true, new BackendServer.Handler() {
            @Override
            public Reply handle(Request req) {
                Store.LiveChatRequest r = request(store, req, true);
                double rating;
                try {
                    rating = Double.parseDouble(req.param("live_chat_request[rating]"));
                } catch (RuntimeException e) {
                    rating = 0;
                }
                if (!"answered".equals(r.status) || rating < 1 || rating > 5) {
                    return Reply.invalid("rating", "can only be 1 to 5 for a finished session");
                }
                r.rating = rating;
                r.updatedAt = System.currentTimeMillis();
                return Reply.json(Json.obj("live_chat_request", detailJson(server, r)));
            }
        });
        server.route("GET", "/v1/questions/by_conversation_id", true, new BackendServer.Handler() {
            @Override
            public Reply handle(Request req) {
                String id = req.param("conversation_id");
                for (Store.Question q : store.questions.values()) {
                    if (q.liveChatRequest != null && id != null && id.equals(q.liveChatRequest.conversationId)) {
                        return Reply.json(Json.obj("question", server.questionJson(q)));
                    }
                }
                return Reply.notFound();
            }
        });
    }

    /** Adds the tutor, the conversation and the session to a live chat request's JSON. */
    public static Map<String, Object> withSession(BackendServer server, Store.LiveChatRequest r, Map<String, Object> m) {
        Store.User tutor = server.store.users.get(r.tutorId);
        if (tutor != null) {
            m.put("tutor", server.userJson(tutor));
            m.put("tutor_assigned_at", Json.time(r.tutorAssignedAt));
        }
        if (r.conversationId != null) {
            m.put("layer_conversation_id", r.conversationId);
        }
        if (r.sessionEndsAt != 0) {
            m.put("session_starts_at", Json.time(r.sessionStartsAt));
            m.put("session_ends_at", Json.time(r.sessionEndsAt));
            m.put("total_duration", String.valueOf(r.totalDuration));
            m.put("amount_charged", r.amountCharged);
        }
        if (r.rating > 0) {
            m.put("rating", String.valueOf(r.rating));
        }
        return m;
    }

    /** The request with its question, as the receipt reads it. */
    private static Map<String, Object> detailJson(BackendServer server, Store.LiveChatRequest r) {
        Map<String, Object> m = server.liveChatRequestJson(r);
        m.put("question", server.questionJson(server.store.question(r.questionId)));
        return m;
    }

    /** The request named by the path; only its student (or, unless studentOnly, its tutor) may reach it. */
    private static Store.LiveChatRequest request(Store store, Request req, boolean studentOnly) {
        Store.Question q = store.question(req.intGroup(1));
        Store.LiveChatRequest r = q == null ? null : q.liveChatRequest;
        if (r == null || r.id != req.intGroup(2)) {
            throw new Reply.Fail(Reply.notFound());
        }
        if (q.userId != req.user.id && (studentOnly || r.tutorId != req.user.id)) {
            throw new Reply.Fail(Reply.json(403, Json.errors("user", "is not part of this live chat")));
        }
        return r;
    }
}
