// Stand-in for the app's backend (a replacement server for the tests and the start): the community answering calls.
package com.bellevan.exampl.stubs;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * The community list, answers and their replies (comments), accepting, flagging, a
 * question's read mark, and the sub-topics a user registers for, which narrow the community list
 * when the app sends no sub-topic ids.
 */
public final class AnswerRoutes {

    private AnswerRoutes() {
    }

    public static void install(final BackendServer server) {
        final Store store = server.store;
        server.route("GET", "/v1/questions", true, req -> communityQuestions(server, req));
        server.route("POST", "/v1/questions/(\\d+)/answers", true, req -> {
            Store.Question q = question(store, req.intGroup(1));
            Store.Answer a = addAnswer(store, req, "answer", q.id, 0);
            req.user.answersCount++;
            if (q.userId != req.user.id) {
                q.read = false;
                Store.Event e = store.addEvent(q.userId, "question_answered", q.id,
                        req.user.username + " answered your question", req.user);
                e.imageUrl = a.compositeImage;
                e.audioClip = a.audioClip;
            }
            return Reply.json(Json.obj("answer", answerJson(server, a)));
        });
        server.route("POST", "/v1/answers/(\\d+)/replies", true, req -> {
            Store.Answer parent = answer(store, req.intGroup(1));
            Store.Answer r = addAnswer(store, req, "reply", parent.questionId, parent.id);
            return Reply.json(Json.obj("reply", answerJson(server, r)));
        });
        server.route("PUT", "/v1/answers/(\\d+)/accept", true, req -> {
            Store.Answer a = answer(store, req.intGroup(1));
            Store.Question q = question(store, a.questionId);
            if (q.userId != req.user.id) {
                return Reply.json(403, Json.errors("user", "can only accept answers to their own question"));
            }
            a.state = "accepted";
            a.updatedAt = System.currentTimeMillis();
            if (a.userId != req.user.id) {
                store.addEvent(a.userId, "answer_accepted", q.id, req.user.username + " accepted your answer", req.user);
            }
            return Reply.json(Json.obj("answer", answerJson(server, a)));
        });
        // A reply is flagged here too: it is an answer with reply? true.
        server.route("PUT", "/v1/answers/(\\d+)/flag", true, req -> {
            Store.Answer a = answer(store, req.intGroup(1));
            if (store.flags.add("answers/" + a.id + "/" + req.user.id)) {
                a.flagsCount++;
            }
            return Reply.json(Json.obj("answer", answerJson(server, a)));
        });
        server.route("PUT", "/v1/questions/(\\d+)/flag", true, req -> {
            Store.Question q = question(store, req.intGroup(1));
            if (store.flags.add("questions/" + q.id + "/" + req.user.id)) {
                q.flagsCount++;
            }
            Map<String, Object> reply = Json.obj("question", server.questionJson(q));
            if (q.liveChatRequest != null) {
                // A tutor flags a live request through its question, and TutorApi reads the request back.
                reply.put("live_chat_request", server.liveChatRequestJson(q.liveChatRequest));
            }
            return Reply.json(reply);
        });
        server.route("GET", "/v1/questions/(\\d+)/mark_as_(read|unread)", true, req -> {
            Store.Question q = question(store, req.intGroup(1));
            if (q.userId != req.user.id) {
                return Reply.json(403, Json.errors("user", "can only mark their own question"));
            }
            q.read = "read".equals(req.group(2));
            return Reply.json(Json.obj("question", server.questionJson(q)));
        });
        server.route("POST", "/v1/subjects/(\\d+)/(register|deregister)", true, req -> {
            Integer id = req.intGroup(1);
            if (store.subTopic(id) == null) {
                return Reply.notFound();
            }
            if ("register".equals(req.group(2))) {
                req.user.registered.add(id);
            } else {
                req.user.registered.remove(id);
            }
            return Reply.json(Json.obj());
        });
    }

    /** The answers of a question, each with its replies, as model.Answer reads them. */
    public static List<Object> answersJson(BackendServer server, Store.Question q) {
        List<Object> list = new ArrayList<Object>();
        for (Store.Answer a : server.store.answers(q.id, 0)) {
            list.add(answerJson(server, a));
        }
        return list;
    }

    /** An answer (with its replies) or a reply, as model.Answer and model.Reply read them. */
    public static Map<String, Object> answerJson(BackendServer server, Store.Answer a) {
        Store.SubTopic st = server.store.subTopic(server.store.question(a.questionId).subTopicId);
        Map<String, Object> m = Json.obj("id", a.id, "user", server.userJson(server.store.users.get(a.userId)),
                "body", a.body, "photo_image", a.photoImage, "drawn_image", a.drawnImage,
                "composite_image", a.compositeImage, "audio_clip", a.audioClip, "video_url", a.videoUrl,
                "video_thumbnail", a.videoThumbnail, "flags_count", a.flagsCount, "state", a.state, "reply?", a.reply,
                "created_at", Json.time(a.createdAt), "updated_at", Json.time(a.updatedAt),
                "subject", Json.obj("id", st.id, "name", st.name));
        if (!a.reply) {
            List<Object> replies = new ArrayList<Object>();
            for (Store.Answer r : server.store.answers(a.questionId, a.id)) {
                replies.add(answerJson(server, r));
            }
            m.put("replies", replies);
        }
        return m;
    }

    /**
     * GET /v1/questions: unflagged questions of filters[type], newest first, one page. Sub-topic
     * ids narrow the list, or with none the sub-topics the user registered for (if any);
     * filters[without_answers] and filters[without_accepted_answers] keep only questions with no
     * answer, or with none accepted.
     */
    private static Reply communityQuestions(BackendServer server, Request req) {
        Store store = server.store;
        String type = req.param("filters[type]");
        List<String> ids = req.params("filters[subject_id][]");
        boolean withoutAnswers = "1".equals(req.param("filters[without_answers]"));
        boolean withoutAccepted = "1".equals(req.param("filters[without_accepted_answers]"));
        List<Store.Question> found = new ArrayList<Store.Question>();
        for (Store.Question q : store.questions.values()) {
            List<Store.Answer> answers = store.answers(q.id, 0);
            boolean accepted = false;
            for (Store.Answer a : answers) {
                accepted |= "accepted".equals(a.state);
            }
            boolean inSubTopics = ids.isEmpty()
                    ? req.user.registered.isEmpty() || req.user.registered.contains(q.subTopicId)
                    : ids.contains(String.valueOf(q.subTopicId));
            if (q.flagsCount == 0 && (type == null || type.equals(q.type)) && inSubTopics
                    && !(withoutAnswers && !answers.isEmpty()) && !(withoutAccepted && accepted)) {
                found.add(q);
            }
        }
        Collections.sort(found, (a, b) -> a.createdAt != b.createdAt ? Long.compare(b.createdAt, a.createdAt) : b.id - a.id);
        int page = BackendServer.intParam(req, "page", 1);
        int perPage = BackendServer.intParam(req, "per_page", 10);
        List<Object> items = new ArrayList<Object>();
        for (int i = (page - 1) * perPage; i < found.size() && i < page * perPage; i++) {
            items.add(server.questionJson(found.get(i)));
        }
        int totalPages = (found.size() + perPage - 1) / perPage;
        return Reply.json(Json.obj("questions", items, "current_page", page, "total_pages", totalPages));
    }

    private static Store.Question question(Store store, int id) {
        Store.Question q = store.question(id);
        if (q == null) {
            throw new Reply.Fail(Reply.notFound());
        }
        return q;
    }

    private static Store.Answer answer(Store store, int id) {
        Store.Answer a = store.answers.get(id);
        if (a == null) {
            throw new Reply.Fail(Reply.notFound());
        }
        return a;
    }

    /** A new answer (prefix "answer") or reply (prefix "reply", on answerId) from the prefix[...] fields. */
    private static Store.Answer addAnswer(Store store, Request req, String prefix, int questionId, int answerId) {
        Store.Answer a = new Store.Answer();
        a.id = store.nextId("answers");
        a.questionId = questionId;
        a.answerId = answerId;
        a.reply = answerId != 0;
        a.userId = req.user.id;
        a.body = field(req, prefix, "body");
        a.photoImage = field(req, prefix, "photo_image");
        a.drawnImage = field(req, prefix, "drawn_image");
        a.compositeImage = field(req, prefix, "composite_image");
        a.audioClip = field(req, prefix, "audio_clip");
        a.videoUrl = field(req, prefix, "video_url");
        a.videoThumbnail = field(req, prefix, "video_thumbnail");
        a.createdAt = System.currentTimeMillis();
        a.updatedAt = a.createdAt;
        store.answers.put(a.id, a);
        return a;
    }

    private static String field(Request req, String prefix, String name) {
        String v = req.param(prefix + "[" + name + "]");
        return v == null ? "" : v;
    }
}
