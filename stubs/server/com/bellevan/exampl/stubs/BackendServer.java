// Stand-in for the app's backend (a replacement REST server for the tests and the start), with real in-memory state.
package com.bellevan.exampl.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The app's REST server (paths under /v1), on the loopback address. Each instance has its own
 * state, seeded from seed.json on the class path. Calls are served one at a time under the
 * store's lock.
 *
 * <p>Start it with {@code BackendServer.start(0)} and point ExamplConstants at {@link #baseUrl()};
 * or run {@code main} with the port as its argument.
 */
public class BackendServer {

    /** A route's work: it reads the request and returns the reply. */
    public interface Handler {
        Reply handle(Request req);
    }

    private static class Route {
        final String method;
        final Pattern path;
        final boolean auth;
        final Handler handler;

        Route(String method, String path, boolean auth, Handler handler) {
            this.method = method;
            this.path = Pattern.compile(path);
            this.auth = auth;
            this.handler = handler;
        }
    }

    // Settings the configuration call returns. Tests and the other replacements change them.
    /** Whether payment is required before live help. */
    public boolean payment = true;
    /** Off, the subjects call answers with a body that holds no subjects array. */
    public boolean subjectsArray = true;
    public String pusherUrl;
    public String awsS3Bucket = "exampl-media";
    public String awsAccessKeyId = "local-access-key";
    public String awsSecretAccessKey = "local-secret";
    public int chatAppId = 1;
    public String chatAppToken = "local-app-token";
    /** Placeholders on this server's address until the chat replacement sets its own. */
    public String chatServerUrl;
    public String chatWebsocketUrl;

    public final Store store;
    /** "METHOD /path" of every call received, in order. */
    public final List<String> calls = Collections.synchronizedList(new ArrayList<String>());
    /** Calls for a page past the first pass through this lock: a test holding it holds them back. */
    public final Object laterPages = new Object();
    /** "METHOD /path" of calls a test makes fail: answered with that status, or dropped unanswered for 0. */
    public final Map<String, Integer> failing = Collections.synchronizedMap(new LinkedHashMap<String, Integer>());

    private final List<Route> routes = new ArrayList<Route>();
    private HttpServer http;
    private ExecutorService executor;

    private BackendServer(Store store) {
        this.store = store;
        accountRoutes();
        questionRoutes();
        AnswerRoutes.install(this);
        ProfileRoutes.install(this);
        TutorRoutes.install(this);
        ChatRoutes.install(this);
    }

    /** Starts a seeded server on the loopback address; port 0 takes a free one. */
    public static BackendServer start(int port) throws IOException {
        final BackendServer s = new BackendServer(Store.seeded("/seed.json"));
        s.http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        s.executor = Executors.newCachedThreadPool(new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                Thread t = new Thread(r, "backend-server");
                t.setDaemon(true);
                return t;
            }
        });
        s.http.setExecutor(s.executor);
        s.http.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange ex) throws IOException {
                s.serve(ex);
            }
        });
        s.http.start();
        String host = s.host();
        s.pusherUrl = "ws://" + host + ":" + s.port() + "/pusher";
        s.chatServerUrl = "http://" + host + ":" + s.port() + "/chat";
        s.chatWebsocketUrl = "ws://" + host + ":" + s.port() + "/cable";
        return s;
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public String host() {
        return http.getAddress().getAddress().getHostAddress();
    }

    /** http://host:port, the value for ExamplConstants.BASE_URL. */
    public String baseUrl() {
        return "http://" + host() + ":" + port();
    }

    public void stop() {
        http.stop(0);
        executor.shutdownNow();
    }

    public static void main(String[] args) throws IOException {
        BackendServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println("Backend replacement listening on " + s.baseUrl());
    }

    /** Adds a route; path is a regex over the whole path, its groups read by Request.group. */
    public void route(String method, String path, boolean auth, Handler handler) {
        routes.add(new Route(method, path, auth, handler));
    }

    private void serve(HttpExchange ex) throws IOException {
        Reply reply;
        try {
            Request req = new Request(ex);
            calls.add(req.method + " " + req.path);
            Integer fail = failing.get(req.method + " " + req.path);
            if (fail != null && fail == 0) {
                ex.close();
                return;
            } else if (fail != null) {
                throw new Reply.Fail(Reply.json(fail, Json.errors("message", "failed")));
            }
            if (req.has("page") && !"1".equals(req.param("page"))) {
                synchronized (laterPages) {
                }
            }
            synchronized (store) {
                reply = dispatch(req);
            }
        } catch (Reply.Fail f) {
            reply = f.reply;
        } catch (RuntimeException e) {
            e.printStackTrace();
            reply = Reply.json(500, Json.errors("message", String.valueOf(e)));
        }
        ex.getResponseHeaders().set("Content-Type", reply.contentType);
        ex.sendResponseHeaders(reply.status, reply.body.length == 0 ? -1 : reply.body.length);
        OutputStream out = ex.getResponseBody();
        out.write(reply.body);
        out.close();
    }

    private Reply dispatch(Request req) {
        for (Route r : routes) {
            Matcher m = r.path.matcher(req.path);
            if (r.method.equals(req.method) && m.matches()) {
                req.match = m;
                if (r.auth) {
                    req.token = store.token(req.authToken(), req.authInstallation());
                    if (req.token == null) {
                        return Reply.denied();
                    }
                    req.user = store.users.get(req.token.userId);
                }
                try {
                    return r.handler.handle(req);
                } catch (Reply.Fail f) {
                    return f.reply;
                }
            }
        }
        return Reply.notFound();
    }

    // ---- JSON shapes the app reads ----

    public Map<String, Object> institutionJson(Store.Institution i) {
        if (i == null) {
            return null;
        }
        return Json.obj("id", i.id, "name", i.name, "description", i.description, "button_text", i.buttonText);
    }

    /** The user object of login, signup, institute and users/{id} (model.User.parseDetails, TutorProfileActivity). */
    public Map<String, Object> userJson(Store.User u) {
        Map<String, Object> m = Json.obj(
                "id", u.id,
                "username", u.username,
                "email", u.email,
                "full_name", u.fullName,
                "is_tutor", u.isTutor,
                "is_available", u.isAvailable,
                "avatar", u.avatar,
                "rating", String.valueOf(u.rating),
                "email_verified", u.emailVerified,
                "remaining_free_minutes", String.valueOf(u.remainingFreeMinutes),
                "questions_count", u.questionsCount,
                "answers_count", u.answersCount,
                "institution", institutionJson(u.institution));
        if (u.tutor != null) {
            m.put("tutor_application", u.tutor);
        }
        return m;
    }

    /** {user_token:{token, push_token, user}}: the answer to login and signup. */
    public Map<String, Object> tokenJson(Store.Token t) {
        return Json.obj("user_token", Json.obj(
                "token", t.token,
                "push_token", t.pushToken == null ? "" : t.pushToken,
                "user", userJson(store.users.get(t.userId))));
    }

    /** The subjects tree as one user sees it (registered and tutored are that user's). */
    public Map<String, Object> subTopicJson(Store.SubTopic st, Store.User u) {
        return Json.obj("id", st.id, "name", st.name, "price", st.price,
                "estimated_wait_time", st.estimatedWaitTime, "tutor_available", tutorAvailable(st.id),
                "registered", u.registered.contains(st.id), "tutored", u.tutored.contains(st.id));
    }

    /** Whether an available tutor teaches the sub-topic. */
    private boolean tutorAvailable(int subTopicId) {
        for (Store.User t : store.users.values()) {
            if (t.isTutor && t.isAvailable && t.tutored.contains(subTopicId)) {
                return true;
            }
        }
        return false;
    }

    public List<Object> subjectsJson(Store.User u) {
        List<Object> subjects = new ArrayList<Object>();
        for (Store.Subject s : store.subjects) {
            List<Object> topics = new ArrayList<Object>();
            for (Store.Topic t : s.topics) {
                List<Object> subTopics = new ArrayList<Object>();
                for (Store.SubTopic st : t.subTopics) {
                    subTopics.add(subTopicJson(st, u));
                }
                topics.add(Json.obj("id", t.id, "name", t.name, "sub_topics", subTopics));
            }
            subjects.add(Json.obj("id", s.id, "name", s.name, "topics", topics));
        }
        return subjects;
    }

    /** An event as model.Event reads it. */
    public Map<String, Object> eventJson(Store.Event e) {
        return Json.obj("id", e.id, "kind", e.kind, "question_id", e.questionId, "body", e.body,
                "image_url", e.imageUrl, "audio_clip", e.audioClip, "user_id", e.userId,
                "avatar", e.avatar, "is_read", e.read, "created_at", Json.time(e.createdAt));
    }

    public Map<String, Object> configurationJson() {
        return Json.obj(
                "pusher", Json.obj("url", pusherUrl),
                "aws", Json.obj("s3_bucket", awsS3Bucket, "access_key_id", awsAccessKeyId,
                        "secret_access_key", awsSecretAccessKey),
                "payment", payment,
                "chat", Json.obj("app_id", chatAppId, "app_token", chatAppToken,
                        "server_url", chatServerUrl, "websocket_url", chatWebsocketUrl));
    }

    // ---- accounts, configuration, subjects, events ----

    private void accountRoutes() {
        route("POST", "/v1/users/signup", false, new Handler() {
            @Override
            public Reply handle(Request req) {
                return signup(req);
            }
        });
        route("POST", "/v1/token", false, new Handler() {
            @Override
            public Reply handle(Request req) {
                return login(req);
            }
        });
        route("POST", "/v1/fb/login", false, new Handler() {
            @Override
            public Reply handle(Request req) {
                return facebookLogin(req);
            }
        });
        route("DELETE", "/v1/token", true, new Handler() {
            @Override
            public Reply handle(Request req) {
                req.token.revoked = true;
                return Reply.json(Json.obj());
            }
        });
        route("PUT", "/v1/token", true, new Handler() {
            @Override
            public Reply handle(Request req) {
                if (req.has("user_token[push_token]")) {
                    req.token.pushToken = req.param("user_token[push_token]");
                }
                if (req.has("user_token[device_type]")) {
                    req.token.deviceType = req.param("user_token[device_type]");
                }
                return Reply.json(tokenJson(req.token));
            }
        });
        route("POST", "/v1/users/institute", true, new Handler() {
            @Override
            public Reply handle(Request req) {
                return institute(req);
            }
        });
        route("POST", "/v1/users/forgot_password", false, new Handler() {
            @Override
            public Reply handle(Request req) {
                Store.User u = store.userByEmail(req.param("user[email]"));
                if (u == null) {
                    return Reply.invalid("email", "not found");
                }
                u.resetToken = store.newSecret();
                return Reply.json(Json.obj("message", "Reset password instructions have been sent to " + u.email));
            }
        });
        route("POST", "/v1/users/invite", true, new Handler() {
            @Override
            public Reply handle(Request req) {
                List<Object> invited = new ArrayList<Object>();
                for (Map<String, String> f : req.list("user[invited][]")) {
                    if (f.get("email") == null || f.get("email").trim().isEmpty()) {
                        continue;
                    }
                    Store.Invitation i = store.invite(req.user, f.get("email").trim(), f.get("full_name"));
                    invited.add(Json.obj("email", i.email, "full_name", i.fullName));
                }
                return Reply.json(Json.obj("invited", invited));
            }
        });
        route("GET", "/v1/users/(\\d+)", true, new Handler() {
            @Override
            public Reply handle(Request req) {
                Store.User u = store.users.get(req.intGroup(1));
                return u == null ? Reply.notFound() : Reply.json(Json.obj("user", userJson(u)));
            }
        });
        route("GET", "/v1/configuration", true, new Handler() {
            @Override
            public Reply handle(Request req) {
                return Reply.json(configurationJson());
            }
        });
        route("GET", "/v1/subjects", true, new Handler() {
            @Override
            public Reply handle(Request req) {
                return Reply.json(subjectsArray ? Json.obj("subjects", subjectsJson(req.user)) : Json.obj());
            }
        });
        route("GET", "/v1/events", true, new Handler() {
            @Override
            public Reply handle(Request req) {
                return events(req);
            }
        });
        route("PUT", "/v1/events/(\\d+)/read", true, new Handler() {
            @Override
            public Reply handle(Request req) {
                for (Store.Event e : store.events(req.user.id)) {
                    if (e.id == req.intGroup(1)) {
                        e.read = true;
                        return Reply.json(Json.obj("event", eventJson(e)));
                    }
                }
                return Reply.notFound();
            }
        });
    }

    private Reply signup(Request req) {
        String fullName = req.param("user[full_name]");
        String username = req.param("user[username]");
        String email = req.param("user[email]");
        String password = req.param("user[password]");
        Map<String, Object> errors = new LinkedHashMap<String, Object>();
        if (username == null || username.trim().isEmpty()) {
            errors.put("username", new String[]{"can't be blank"});
        } else if (store.userByUsername(username) != null) {
            errors.put("username", new String[]{"has already been taken"});
        }
        if (email == null || !email.trim().matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
            errors.put("email", new String[]{"is invalid"});
        } else if (store.userByEmail(email) != null) {
            errors.put("email", new String[]{"has already been taken"});
        }
        if (password == null || password.length() < 8) {
            errors.put("password", new String[]{"is too short (minimum is 8 characters)"});
        }
        if (!errors.isEmpty()) {
            return Reply.json(422, Json.obj("errors", errors));
        }
        Store.User u = store.addUser(username.trim(), email.trim(), fullName, password);
        Store.Token t = store.login(u, req.param("user_token[installation_identifier]"), "android", null);
        return Reply.json(tokenJson(t));
    }

    private Reply login(Request req) {
        Store.User u = store.userByEmail(req.param("user_token[email]"));
        if (u == null) {
            return Reply.invalid("email", "not found");
        }
        if (!store.checkPassword(u, req.param("user_token[password]"))) {
            return Reply.invalid("password", "is invalid");
        }
        if (u.locked) {
            return Reply.invalid("user", "is locked");
        }
        Store.Token t = store.login(u, req.param("user_token[installation_identifier]"),
                req.param("user_token[device_type]"), req.param("user_token[push_token]"));
        return Reply.json(tokenJson(t));
    }

    /** A Facebook access token not seen before makes a new user with no username; a known one signs its user in. */
    private Reply facebookLogin(Request req) {
        String fbToken = req.param("user_token[facebook_access_token]");
        if (fbToken == null || fbToken.isEmpty()) {
            return Reply.invalid("facebook_access_token", "can't be blank");
        }
        // The Facebook access token serves only as a lookup key here and is never checked with
        // Facebook, so any non-empty string signs in, creating a user the first time it is seen.
        Store.User u = store.users.get(store.facebookUsers.get(fbToken));
        if (u == null) {
            u = store.addUser("", "", "", store.newSecret());
            store.facebookUsers.put(fbToken, u.id);
        }
        Store.Token t = store.login(u, req.param("user_token[installation_identifier]"),
                req.param("user_token[device_type]"), req.param("user_token[push_token]"));
        return Reply.json(tokenJson(t));
    }

    /** Joins the institution of institution_code (or, with no code, the default one) and takes the username. */
    private Reply institute(Request req) {
        Store.User u = req.user;
        Store.Institution inst;
        if (req.has("institution_code")) {
            inst = store.institution(req.param("institution_code"));
            if (inst == null) {
                return Reply.invalid("institution_code", "Invalid institute code");
            }
        } else {
            inst = u.institution != null ? u.institution : store.defaultInstitution();
        }
        String username = req.param("username");
        if (username != null && !username.trim().isEmpty()) {
            Store.User other = store.userByUsername(username);
            if (other != null && other != u) {
                return Reply.invalid("username", "has already been taken");
            }
            u.username = username.trim();
        }
        u.institution = inst;
        return Reply.json(Json.obj("user", userJson(u)));
    }

    /** {events:[...], current_page, total_pages}: the user's events, newest first, one page. */
    private Reply events(Request req) {
        int page = intParam(req, "page", 1);
        int perPage = intParam(req, "per_page", 10);
        List<Store.Event> all = store.events(req.user.id);
        List<Object> items = new ArrayList<Object>();
        for (int i = (page - 1) * perPage; i < all.size() && i < page * perPage; i++) {
            items.add(eventJson(all.get(i)));
        }
        int totalPages = (all.size() + perPage - 1) / perPage;
        return Reply.json(Json.obj("events", items, "current_page", page, "total_pages", totalPages));
    }

    // ---- questions, live help, sub-topics, billing ----

    /** Whether the billing stand-in's card authorisation goes through; off, verify_braintree_user refuses (unpaid). */
    public boolean paid;

    /** A live chat request as model.LiveChatRequest reads it. */
    public Map<String, Object> liveChatRequestJson(Store.LiveChatRequest r) {
        return ChatRoutes.withSession(this, r, Json.obj("id", r.id, "status", r.status, "paid", r.paid, "price_per_minute", r.pricePerMinute,
                "is_read", true, "created_at", Json.time(r.createdAt), "updated_at", Json.time(r.updatedAt)));
    }

    /** A question as model.Question reads it; its subject is the sub-topic asked about. */
    public Map<String, Object> questionJson(Store.Question q) {
        Store.SubTopic st = store.subTopic(q.subTopicId);
        Map<String, Object> m = Json.obj("id", q.id, "user", userJson(store.users.get(q.userId)), "type", q.type,
                "body", q.body, "photo_image", q.photoImage, "drawn_image", q.drawnImage,
                "composite_image", q.compositeImage, "audio_clip", q.audioClip, "video_url", q.videoUrl,
                "video_thumbnail", q.videoThumbnail, "flags_count", q.flagsCount,
                "created_at", Json.time(q.createdAt), "updated_at", Json.time(q.updatedAt), "is_read", q.read,
                "answers", AnswerRoutes.answersJson(this, q), "subject", Json.obj("id", st.id, "name", st.name));
        if (q.liveChatRequest != null) {
            m.put("live_chat_request", liveChatRequestJson(q.liveChatRequest));
        }
        return m;
    }

    Store.Question ownQuestion(Request req) {
        Store.Question q = store.question(req.intGroup(1));
        if (q == null) {
            throw new Reply.Fail(Reply.notFound());
        }
        if (q.userId != req.user.id) {
            throw new Reply.Fail(Reply.json(403, Json.errors("user", "can only change their own question")));
        }
        return q;
    }

    private static Reply multiplePending() {
        return Reply.invalid("live_chat_request", "You can't have multiple pending live chat requests");
    }

    private void questionRoutes() {
        route("POST", "/v1/questions", true, new Handler() {
            @Override
            public Reply handle(Request req) {
                return postQuestion(req);
            }
        });
        route("GET", "/v1/questions/(\\d+)", true, new Handler() {
            @Override
            public Reply handle(Request req) {
                Store.Question q = store.question(req.intGroup(1));
                return q == null ? Reply.notFound() : Reply.json(Json.obj("question", questionJson(q)));
            }
        });
        route("PATCH", "/v1/questions/(\\d+)/upgrade", true, new Handler() {
            @Override
            public Reply handle(Request req) {
                Store.Question q = ownQuestion(req);
                if (q.liveChatRequest != null) {
                    return Reply.invalid("question", "is already a live chat question");
                }
                if (store.pendingLiveChatRequest(req.user.id) != null) {
                    return multiplePending();
                }
                store.requestLiveChat(q, payment);
                return Reply.json(Json.obj("question", questionJson(q)));
            }
        });
        route("GET", "/v1/sub_topics/(\\d+)", true, new Handler() {
            @Override
            public Reply handle(Request req) {
                Store.SubTopic st = store.subTopic(req.intGroup(1));
                return st == null ? Reply.notFound() : Reply.json(Json.obj("sub_topic", subTopicJson(st, req.user)));
            }
        });
        route("GET", "/v1/users/client_token", true, new Handler() {
            @Override
            public Reply handle(Request req) {
                return Reply.json(Json.obj("client_token", store.newSecret()));
            }
        });
        route("POST", "/v1/users/verify_braintree_user", true, new Handler() {
            @Override
            public Reply handle(Request req) {
                String token = req.param("payment_method_token");
                boolean known = token != null && token.equals(store.paymentMethodTokens.get(req.user.id));
                // No card is checked or charged through Braintree: the outcome rests only on the
                // paid flag and on whether the token matches the one stored for this user, or on a
                // nonce being sent at all.
                if (!paid || (!known && req.param("payment_method_nonce") == null)) {
                    return Reply.json(402, Json.errors("payment", "Card authorization declined"));
                }
                if (!known) {
                    token = store.newSecret();
                    store.paymentMethodTokens.put(req.user.id, token);
                }
                return Reply.json(Json.obj("token", token));
            }
        });
    }

    /** POST /v1/questions: a Community question, or a LiveChat one with a pending request. */
    private Reply postQuestion(Request req) {
        Store.SubTopic st = store.subTopic(intParam(req, "question[subject_id]", 0));
        if (st == null) {
            return Reply.invalid("subject_id", "is not a sub-topic");
        }
        boolean live = "LiveChat".equalsIgnoreCase(req.param("question[type]"));
        if (live && store.pendingLiveChatRequest(req.user.id) != null) {
            return multiplePending();
        }
        Store.Question q = new Store.Question();
        q.id = store.nextId("questions");
        q.userId = req.user.id;
        q.type = "Community";
        q.subTopicId = st.id;
        q.institutionId = req.param("question[institution_id]");
        q.body = orEmpty(req.param("question[body]"));
        q.photoImage = orEmpty(req.param("question[photo_image]"));
        q.drawnImage = orEmpty(req.param("question[drawn_image]"));
        q.compositeImage = orEmpty(req.param("question[composite_image]"));
        q.audioClip = orEmpty(req.param("question[audio_clip]"));
        q.videoUrl = orEmpty(req.param("question[video_url]"));
        q.videoThumbnail = orEmpty(req.param("question[video_thumbnail]"));
        q.createdAt = System.currentTimeMillis();
        q.updatedAt = q.createdAt;
        store.questions.put(q.id, q);
        req.user.questionsCount++;
        if (live) {
            store.requestLiveChat(q, payment);
        }
        return Reply.json(Json.obj("question", questionJson(q)));
    }

    private static String orEmpty(String s) {
        return s == null ? "" : s;
    }

    /** An integer parameter, or the fallback when absent or not a positive number. */
    public static int intParam(Request req, String name, int fallback) {
        try {
            int v = Integer.parseInt(req.param(name));
            return v > 0 ? v : fallback;
        } catch (NumberFormatException e) {
            return fallback;
        }
    }
}
