// Stand-in for the app's backend (a replacement server for the tests and the start): tutor applications, skills and live chat requests.
package com.bellevan.exampl.stubs;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The tutor's calls: applying (the applicant becomes a tutor of the chosen sub-topics), the skills
 * tree and its update, the pending, active and answered live chat requests, and accept (the first
 * tutor takes the request), pass, mark as read and unread.
 */
public final class TutorRoutes {

    private static final String[] APPLICATION_KEYS = {"home_city", "experience", "highest_degree", "school_attended", "bio"};

    private TutorRoutes() {
    }

    /** {"errors":{"message":...}}, the error shape the accept and pass callers read. */
    static Reply message(int status, String message) {
        return Reply.json(status, Json.obj("errors", Json.obj("message", message)));
    }

    private static Store.User tutor(Request req) {
        if (!req.user.isTutor) {
            throw new Reply.Fail(message(403, "Only tutors can do this"));
        }
        return req.user;
    }

    /** The sub-topic ids of the body's "skills": at least one, each a known sub-topic. */
    private static Set<Integer> skills(BackendServer server, JsonObject body) {
        Set<Integer> ids = new LinkedHashSet<Integer>();
        if (body.has("skills") && body.get("skills").isJsonArray()) {
            for (JsonElement e : body.getAsJsonArray("skills")) {
                if (server.store.subTopic(e.getAsInt()) == null) {
                    throw new Reply.Fail(Reply.invalid("skills", "has an unknown sub-topic " + e));
                }
                ids.add(e.getAsInt());
            }
        }
        if (ids.isEmpty()) {
            throw new Reply.Fail(Reply.invalid("skills", "can't be blank"));
        }
        return ids;
    }

    /** A live chat request as the tutor sees it: read by this tutor or not, with its question. */
    static Map<String, Object> requestJson(BackendServer server, Store.LiveChatRequest r, Store.User me) {
        Map<String, Object> m = server.liveChatRequestJson(r);
        m.put("is_read", r.readBy.contains(me.id));
        m.put("question", server.questionJson(server.store.question(r.questionId)));
        return m;
    }

    private static Store.LiveChatRequest request(BackendServer server, Request req) {
        for (Store.Question q : server.store.questions.values()) {
            if (q.liveChatRequest != null && q.liveChatRequest.id == req.intGroup(1)) {
                return q.liveChatRequest;
            }
        }
        throw new Reply.Fail(Reply.notFound());
    }

    /** Whether r belongs in the tutor's list of this kind (pending, active or answered). */
    private static boolean listed(BackendServer server, String kind, Store.LiveChatRequest r, Store.User me) {
        if (kind.equals("pending")) {
            Store.Question q = server.store.question(r.questionId);
            return r.status.equals("pending") && r.tutorId == 0 && !r.passedBy.contains(me.id)
                    && q.userId != me.id && me.tutored.contains(q.subTopicId);
        }
        if (r.tutorId != me.id) {
            return false;
        }
        return kind.equals("active") ? r.status.equals("accepted") || r.status.equals("in_progress")
                : r.status.equals("answered") || r.status.equals("closed");
    }

    /** {live_chat_requests:[...], page, total_count}: one page of the tutor's list, newest first. */
    private static Reply list(BackendServer server, Request req) {
        Store.User me = tutor(req);
        List<Store.LiveChatRequest> all = new ArrayList<Store.LiveChatRequest>();
        for (Store.Question q : server.store.questions.values()) {
            if (q.liveChatRequest != null && listed(server, req.group(1), q.liveChatRequest, me)) {
                all.add(0, q.liveChatRequest);
            }
        }
        int page = BackendServer.intParam(req, "page", 1);
        int perPage = BackendServer.intParam(req, "per_page", 10);
        List<Object> items = new ArrayList<Object>();
        for (int i = (page - 1) * perPage; i < all.size() && i < page * perPage; i++) {
            items.add(requestJson(server, all.get(i), me));
        }
        return Reply.json(Json.obj("live_chat_requests", items, "page", page, "total_count", all.size()));
    }

    /** The first tutor of the sub-topic to accept takes the request and gets its chat conversation. */
    private static Reply accept(BackendServer server, Request req) {
        Store.User me = tutor(req);
        Store.LiveChatRequest r = request(server, req);
        Store.Question q = server.store.question(r.questionId);
        if (!me.tutored.contains(q.subTopicId)) {
            return message(403, "You don't tutor this sub-topic");
        }
        if (r.tutorId != 0) {
            return message(422, "This request has already been accepted by another tutor.");
        }
        if (!r.status.equals("pending")) {
            return message(422, "This request is no longer available.");
        }
        r.status = "accepted";
        r.tutorId = me.id;
        r.tutorAssignedAt = System.currentTimeMillis();
        r.updatedAt = r.tutorAssignedAt;
        r.conversationId = server.store.newSecret();
        r.readBy.add(me.id);
        server.store.addEvent(q.userId, "request_accepted", q.id, me.username + " accepted your live chat request", me);
        return Reply.json(Json.obj("live_chat_request", requestJson(server, r, me)));
    }

    public static void install(final BackendServer server) {
        server.route("POST", "/v1/tutor_applications", true, req -> {
            JsonObject body = req.json() == null ? new JsonObject() : req.json().getAsJsonObject();
            Set<Integer> skills = skills(server, body);
            if (!body.has("tutor_application") || !body.get("tutor_application").isJsonObject()) {
                return Reply.invalid("tutor_application", "can't be blank");
            }
            JsonObject sent = body.getAsJsonObject("tutor_application");
            Map<String, String> application = new LinkedHashMap<String, String>();
            for (String key : APPLICATION_KEYS) {
                application.put(key, sent.has(key) && !sent.get(key).isJsonNull() ? sent.get(key).getAsString() : "");
            }
            req.user.tutor = application;
            req.user.tutored.clear();
            req.user.tutored.addAll(skills);
            req.user.isTutor = true;
            return Reply.json(201, Json.obj("tutor_application", application));
        });
        server.route("GET", "/v1/tutor/skills", true, req ->
                Reply.json(Json.obj("subjects", server.subjectsJson(tutor(req)))));
        server.route("PUT", "/v1/tutor/skills_update", true, req -> {
            Store.User me = tutor(req);
            Set<Integer> skills = skills(server, req.json() == null ? new JsonObject() : req.json().getAsJsonObject());
            me.tutored.clear();
            me.tutored.addAll(skills);
            return Reply.json(Json.obj("skills", skills));
        });
        server.route("GET", "/v1/tutor/live_chat_requests/(pending|active|answered)", true, req -> list(server, req));
        server.route("GET", "/v1/tutor/live_chat_requests/(\\d+)/accept", true, req -> accept(server, req));
        server.route("GET", "/v1/tutor/live_chat_requests/(\\d+)/reject", true, req -> {
            Store.User me = tutor(req);
            Store.LiveChatRequest r = request(server, req);
            if (r.tutorId != 0 && r.tutorId != me.id) {
                return message(422, "This request has already been accepted by another tutor.");
            }
            r.passedBy.add(me.id);
            return Reply.json(Json.obj("live_chat_request", requestJson(server, r, me)));
        });
        server.route("GET", "/v1/tutor/live_chat_requests/(\\d+)/mark_as_(read|unread)", true, req -> {
            Store.LiveChatRequest r = request(server, req);
            if (req.group(2).equals("read")) {
                r.readBy.add(req.user.id);
            } else {
                r.readBy.remove(req.user.id);
            }
            return Reply.json(Json.obj("live_chat_request", requestJson(server, r, req.user)));
        });
    }
}
