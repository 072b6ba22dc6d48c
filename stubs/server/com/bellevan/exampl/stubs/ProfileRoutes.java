// Stand-in for the app's backend (a replacement server for the tests and the start): the profile calls.
package com.bellevan.exampl.stubs;

import java.util.ArrayList;
import java.util.List;

/**
 * A user's open and completed questions, email verification and change, the profile and
 * avatar updates and cancelling a pending live chat request (AnswerRoutes marks a question read).
 */
public final class ProfileRoutes {

    private static final int PER_PAGE = 10;
    private static final String[] TUTOR_FIELDS = {"home_city", "experience", "highest_degree", "school_attended", "bio"};

    private ProfileRoutes() {
    }

    /** Registers the profile routes on server. */
    public static void install(final BackendServer server) {
        final Store store = server.store;
        server.route("GET", "/v1/users/(\\d+)/questions", true, new BackendServer.Handler() {
            @Override
            public Reply handle(Request req) {
                return questions(server, req, false);
            }
        });
        server.route("GET", "/v1/questions/user/(\\d+)/closed", true, new BackendServer.Handler() {
            @Override
            public Reply handle(Request req) {
                return questions(server, req, true);
            }
        });
        server.route("POST", "/v1/users/send_email_verification", true, new BackendServer.Handler() {
            @Override
            public Reply handle(Request req) {
                store.verificationEmails.add(req.user.email);
                return Reply.json(Json.obj("message", "A verification email has been sent to " + req.user.email));
            }
        });
        server.route("PUT", "/v1/users/update_email_address", true, new BackendServer.Handler() {
            @Override
            public Reply handle(Request req) {
                String email = req.param("email");
                if (email == null || !email.trim().matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
                    return Reply.invalid("email", "is invalid");
                }
                Store.User other = store.userByEmail(email);
                if (other != null && other != req.user) {
                    return Reply.invalid("email", "has already been taken");
                }
                req.user.email = email.trim().toLowerCase();
                req.user.emailVerified = false;
                store.verificationEmails.add(req.user.email);
                return Reply.json(Json.obj("message", "A verification email has been sent to " + req.user.email));
            }
        });
        server.route("PUT", "/v1/users/profile", true, new BackendServer.Handler() {
            @Override
            public Reply handle(Request req) {
                if (req.has("user[full_name]")) {
                    req.user.fullName = req.param("user[full_name]");
                }
                for (String field : TUTOR_FIELDS) {
                    if (req.user.tutor != null && req.has("tutor_application[" + field + "]")) {
                        req.user.tutor.put(field, req.param("tutor_application[" + field + "]"));
                    }
                }
                return Reply.json(Json.obj("user", server.userJson(req.user)));
            }
        });
        server.route("PUT", "/v1/users/(\\d+)", true, new BackendServer.Handler() {
            @Override
            public Reply handle(Request req) {
                if (req.intGroup(1) != req.user.id) {
                    return Reply.json(403, Json.errors("user", "can only change their own account"));
                }
                String username = req.param("user[username]");
                if (username != null) {
                    Store.User other = store.userByUsername(username);
                    if (username.trim().isEmpty() || (other != null && other != req.user)) {
                        return Reply.invalid("username", username.trim().isEmpty() ? "can't be blank" : "has already been taken");
                    }
                    req.user.username = username.trim();
                }
                if (req.has("user[avatar]")) {
                    req.user.avatar = req.param("user[avatar]");
                }
                return Reply.json(Json.obj("user", server.userJson(req.user)));
            }
        });
        server.route("DELETE", "/v1/questions/(\\d+)/live_chat_requests/(\\d+)/cancel", true, new BackendServer.Handler() {
            @Override
            public Reply handle(Request req) {
                Store.LiveChatRequest r = server.ownQuestion(req).liveChatRequest;
                if (r == null || r.id != req.intGroup(2)) {
                    return Reply.notFound();
                }
                if (!r.status.equals("pending")) {
                    return Reply.invalid("live_chat_request", "is " + r.status + " and can no longer be cancelled");
                }
                // The app shows a cancelled request as closed.
                r.status = "closed";
                r.updatedAt = System.currentTimeMillis();
                return Reply.json(Json.obj("live_chat_request", server.liveChatRequestJson(r)));
            }
        });
    }

    /** Completed: its live chat request is answered or closed. */
    private static boolean isCompleted(Store.Question q) {
        return q.liveChatRequest != null
                && (q.liveChatRequest.status.equals("answered") || q.liveChatRequest.status.equals("closed"));
    }

    /** {questions:[...], current_page, total_pages}: one page of a user's open or completed questions, newest first. */
    private static Reply questions(BackendServer server, Request req, boolean completed) {
        int page = BackendServer.intParam(req, "page", 1);
        List<Store.Question> all = new ArrayList<Store.Question>();
        for (Store.Question q : server.store.questions.values()) {
            if (q.userId == req.intGroup(1) && isCompleted(q) == completed) {
                all.add(0, q);
            }
        }
        List<Object> items = new ArrayList<Object>();
        for (int i = (page - 1) * PER_PAGE; i < all.size() && i < page * PER_PAGE; i++) {
            items.add(server.questionJson(all.get(i)));
        }
        int totalPages = (all.size() + PER_PAGE - 1) / PER_PAGE;
        return Reply.json(Json.obj("questions", items, "current_page", page, "total_pages", totalPages));
    }
}
