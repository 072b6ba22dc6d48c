// Stand-in for the app's backend (a replacement server for the tests and the start): its in-memory state.
package com.bellevan.exampl.stubs;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Everything one server instance knows: the seeded institutions, subjects and users, and what the
 * app's calls add. The server reads and changes it under one lock, so tests may read it between
 * calls. Fields are public so that tests and later handlers can reach them.
 */
public class Store {

    public static class Institution {
        public int id;
        public String code;
        public String name;
        public String description;
        public String buttonText;
        /** Joined by a user who skips the institute step (seed key default_on_skip). */
        public boolean defaultOnSkip;
    }

    public static class Subject {
        public int id;
        public String name;
        public List<Topic> topics = new ArrayList<Topic>();
    }

    public static class Topic {
        public int id;
        public String name;
        public List<SubTopic> subTopics = new ArrayList<SubTopic>();
    }

    public static class SubTopic {
        public int id;
        public String name;
        public String price;
        public String estimatedWaitTime;
    }

    public static class User {
        public int id;
        public String username;
        public String email;
        public String fullName;
        public String salt;
        public String passwordHash;
        public boolean isTutor;
        public boolean isAvailable;
        public String avatar = "";
        public double rating;
        public boolean emailVerified;
        public int remainingFreeMinutes;
        public Institution institution;
        public boolean locked;
        /** Sub-topic ids the user registered an interest in. */
        public Set<Integer> registered = new LinkedHashSet<Integer>();
        /** Sub-topic ids the user tutors. */
        public Set<Integer> tutored = new LinkedHashSet<Integer>();
        /** The tutor application (home_city, experience, highest_degree, school_attended, bio), or null. */
        public Map<String, String> tutor;
        public int questionsCount;
        public int answersCount;
        /** Set by a password reset request. */
        public String resetToken;
        public long createdAt;
    }

    /** One login of one installation. */
    public static class Token {
        public String token;
        public int userId;
        public String installationId;
        public String deviceType;
        public String pushToken;
        public boolean revoked;
        public long createdAt;
    }

    public static class Invitation {
        public int userId;
        public String email;
        public String fullName;
        public long createdAt;
    }

    /** A notification for one user (the owner) about something another user (userId) did. */
    public static class Event {
        public int id;
        public int ownerId;
        public String kind;
        public int questionId;
        public String body;
        public String imageUrl = "";
        public String audioClip = "";
        public int userId;
        public String avatar = "";
        public boolean read;
        public long createdAt;
    }

    public final List<Institution> institutions = new ArrayList<Institution>();
    public final List<Subject> subjects = new ArrayList<Subject>();
    public final Map<Integer, User> users = new LinkedHashMap<Integer, User>();
    public final Map<String, Token> tokens = new LinkedHashMap<String, Token>();
    /** The user id of each Facebook access token signed in with. */
    public final Map<String, Integer> facebookUsers = new LinkedHashMap<String, Integer>();
    public final List<Invitation> invitations = new ArrayList<Invitation>();
    public final List<Event> events = new ArrayList<Event>();
    /** The addresses a verification email was sent to, in order. */
    public final List<String> verificationEmails = new ArrayList<String>();
    /** Free minutes a new account starts with (seed key free_minutes). */
    public int freeMinutes;

    private final SecureRandom random = new SecureRandom();
    /** The last id given out, per kind of record ("users", "events", ...). */
    private final Map<String, Integer> lastIds = new LinkedHashMap<String, Integer>();

    /** The shape of seed.json, read with snake_case keys. */
    private static class Seed {
        int freeMinutes;
        List<Institution> institutions;
        List<Subject> subjects;
        List<SeedUser> users;
    }

    private static class SeedUser {
        String email;
        String password;
        String username;
        String fullName;
        boolean isTutor;
        boolean isAvailable;
        double rating;
        boolean emailVerified;
        String institutionCode;
        List<Integer> subTopics;
        Map<String, String> tutor;
    }

    /** Reads the seed data file from the class path. */
    public static Store seeded(String resource) {
        InputStream in = Store.class.getResourceAsStream(resource);
        if (in == null) {
            throw new IllegalStateException("seed data not on the class path: " + resource);
        }
        Gson gson = new GsonBuilder().setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES).create();
        Seed seed = gson.fromJson(new InputStreamReader(in, Charset.forName("UTF-8")), Seed.class);
        Store s = new Store();
        s.freeMinutes = seed.freeMinutes;
        s.institutions.addAll(seed.institutions);
        s.subjects.addAll(seed.subjects);
        for (SeedUser su : seed.users) {
            User u = s.addUser(su.username, su.email, su.fullName, su.password);
            u.isTutor = su.isTutor;
            u.isAvailable = su.isAvailable;
            u.rating = su.rating;
            u.emailVerified = su.emailVerified;
            u.institution = s.institution(su.institutionCode);
            if (su.subTopics != null) {
                u.tutored.addAll(su.subTopics);
            }
            u.tutor = su.tutor;
        }
        return s;
    }

    /** The next id of a kind of record, from 1: nextId("users"), nextId("events"), ... */
    public synchronized int nextId(String kind) {
        Integer last = lastIds.get(kind);
        int id = last == null ? 1 : last + 1;
        lastIds.put(kind, id);
        return id;
    }

    public User addUser(String username, String email, String fullName, String password) {
        User u = new User();
        u.id = nextId("users");
        u.username = username;
        u.email = email.toLowerCase();
        u.fullName = fullName;
        setPassword(u, password);
        u.remainingFreeMinutes = freeMinutes;
        u.createdAt = System.currentTimeMillis();
        users.put(u.id, u);
        return u;
    }

    public void setPassword(User u, String password) {
        byte[] salt = new byte[16];
        random.nextBytes(salt);
        u.salt = hex(salt);
        u.passwordHash = hash(u.salt, password);
    }

    public boolean checkPassword(User u, String password) {
        return password != null && MessageDigest.isEqual(
                hash(u.salt, password).getBytes(Charset.forName("UTF-8")),
                u.passwordHash.getBytes(Charset.forName("UTF-8")));
    }

    public User userByEmail(String email) {
        for (User u : users.values()) {
            if (email != null && u.email.equalsIgnoreCase(email.trim())) {
                return u;
            }
        }
        return null;
    }

    public User userByUsername(String username) {
        for (User u : users.values()) {
            if (username != null && u.username.equalsIgnoreCase(username.trim())) {
                return u;
            }
        }
        return null;
    }

    public Institution institution(String code) {
        for (Institution i : institutions) {
            if (code != null && i.code.equalsIgnoreCase(code.trim())) {
                return i;
            }
        }
        return null;
    }

    public Institution defaultInstitution() {
        for (Institution i : institutions) {
            if (i.defaultOnSkip) {
                return i;
            }
        }
        return null;
    }

    public SubTopic subTopic(int id) {
        for (Subject s : subjects) {
            for (Topic t : s.topics) {
                for (SubTopic st : t.subTopics) {
                    if (st.id == id) {
                        return st;
                    }
                }
            }
        }
        return null;
    }

    /** A new token for this installation; earlier tokens of the installation are revoked. */
    public Token login(User u, String installationId, String deviceType, String pushToken) {
        for (Token t : tokens.values()) {
            if (installationId != null && installationId.equals(t.installationId)) {
                t.revoked = true;
                // a sign-up, which sends none, keeps the push token the device gave before
                if (pushToken == null) {
                    pushToken = t.pushToken;
                }
            }
        }
        Token t = new Token();
        byte[] raw = new byte[20];
        random.nextBytes(raw);
        t.token = hex(raw);
        t.userId = u.id;
        t.installationId = installationId;
        t.deviceType = deviceType;
        t.pushToken = pushToken;
        t.createdAt = System.currentTimeMillis();
        tokens.put(t.token, t);
        return t;
    }

    /** The live token matching both parts of an Authorization header, or null. */
    public Token token(String token, String installationId) {
        Token t = token == null ? null : tokens.get(token);
        if (t == null || t.revoked || !users.containsKey(t.userId)) {
            return null;
        }
        if (t.installationId != null && !t.installationId.equals(installationId)) {
            return null;
        }
        return t;
    }

    /** The push tokens of a user's live logins, for sending a push. */
    public List<String> pushTokens(int userId) {
        List<String> list = new ArrayList<String>();
        for (Token t : tokens.values()) {
            if (t.userId == userId && !t.revoked && t.pushToken != null && !t.pushToken.isEmpty()) {
                list.add(t.pushToken);
            }
        }
        return list;
    }

    public Invitation invite(User by, String email, String fullName) {
        Invitation i = new Invitation();
        i.userId = by.id;
        i.email = email;
        i.fullName = fullName;
        i.createdAt = System.currentTimeMillis();
        invitations.add(i);
        return i;
    }

    public List<Invitation> invitations(int userId) {
        List<Invitation> list = new ArrayList<Invitation>();
        for (Invitation i : invitations) {
            if (i.userId == userId) {
                list.add(i);
            }
        }
        return list;
    }

    /** Records an event for owner about what actor (may be null) did on a question. */
    public Event addEvent(int ownerId, String kind, int questionId, String body, User actor) {
        Event e = new Event();
        e.id = nextId("events");
        e.ownerId = ownerId;
        e.kind = kind;
        e.questionId = questionId;
        e.body = body;
        if (actor != null) {
            e.userId = actor.id;
            e.avatar = actor.avatar;
        }
        e.createdAt = System.currentTimeMillis();
        events.add(e);
        return e;
    }

    /** A user's events, newest first. */
    public List<Event> events(int ownerId) {
        List<Event> list = new ArrayList<Event>();
        for (int i = events.size() - 1; i >= 0; i--) {
            if (events.get(i).ownerId == ownerId) {
                list.add(events.get(i));
            }
        }
        return list;
    }

    // ---- questions and live chat requests ----

    public static class Question {
        public int id;
        public int userId;
        /** "Community" or "LiveChat". */
        public String type;
        public String body = "";
        /** The sub-topic asked about (the app's question[subject_id]). */
        public int subTopicId;
        public String institutionId;
        public String photoImage = "";
        public String drawnImage = "";
        public String compositeImage = "";
        public String audioClip = "";
        public String videoUrl = "";
        public String videoThumbnail = "";
        public int flagsCount;
        public boolean read = true;
        public long createdAt;
        public long updatedAt;
        /** The live help asked for on this question, or null. */
        public LiveChatRequest liveChatRequest;
    }

    public static class LiveChatRequest {
        public int id;
        public int questionId;
        /** pending, accepted, in_progress, answered, closed or cancelled. */
        public String status;
        public boolean paid;
        public String pricePerMinute;
        public long createdAt;
        public long updatedAt;
        /** The tutor who took it (0: none yet), when, and the chat conversation id set then. */
        public int tutorId;
        public long tutorAssignedAt;
        public String conversationId;
        /** Tutors who passed on it, and users who have read it. */
        public Set<Integer> passedBy = new LinkedHashSet<Integer>();
        public Set<Integer> readBy = new LinkedHashSet<Integer>();
        /** The session, set when it is finished: its times, length in seconds and the amount (a numeric string). */
        public long sessionStartsAt;
        public long sessionEndsAt;
        public long totalDuration;
        public String amountCharged;
        /** The student's rating, 1 to 5 (0: none). */
        public double rating;
    }

    public final Map<Integer, Question> questions = new LinkedHashMap<Integer, Question>();
    /** The payment method token each user's card authorisation gave, by user id. */
    public final Map<Integer, String> paymentMethodTokens = new LinkedHashMap<Integer, String>();

    public Question question(int id) {
        return questions.get(id);
    }

    /** The user's live chat request still waiting for a tutor, or null. */
    public LiveChatRequest pendingLiveChatRequest(int userId) {
        for (Question q : questions.values()) {
            if (q.userId == userId && q.liveChatRequest != null && q.liveChatRequest.status.equals("pending")) {
                return q.liveChatRequest;
            }
        }
        return null;
    }

    /** Makes q a live chat question with a new pending request at its sub-topic's price. */
    public LiveChatRequest requestLiveChat(Question q, boolean paid) {
        LiveChatRequest r = new LiveChatRequest();
        r.id = nextId("live_chat_requests");
        r.questionId = q.id;
        r.status = "pending";
        r.paid = paid;
        r.pricePerMinute = subTopic(q.subTopicId).price;
        r.createdAt = System.currentTimeMillis();
        r.updatedAt = r.createdAt;
        q.type = "LiveChat";
        q.liveChatRequest = r;
        q.updatedAt = r.createdAt;
        return r;
    }

    // ---- answers, replies and flags ----

    /** An answer to a question, or a reply (reply? true) to an answer; both share one id space. */
    public static class Answer {
        public int id;
        public int questionId;
        /** The answer a reply comments on; 0 for an answer. */
        public int answerId;
        public int userId;
        public boolean reply;
        public String body = "";
        public String photoImage = "";
        public String drawnImage = "";
        public String compositeImage = "";
        public String audioClip = "";
        public String videoUrl = "";
        public String videoThumbnail = "";
        /** "accepted" once the asker accepted it, else "". */
        public String state = "";
        public int flagsCount;
        public long createdAt;
        public long updatedAt;
    }

    /** Answers and replies by id. */
    public final Map<Integer, Answer> answers = new LinkedHashMap<Integer, Answer>();
    /** One entry per flag given, "questions/3/7" (kind, id, user), so each user counts once. */
    public final Set<String> flags = new LinkedHashSet<String>();

    /** The answers (replies left out) of a question, or the replies of an answer, oldest first. */
    public List<Answer> answers(int questionId, int answerId) {
        List<Answer> list = new ArrayList<Answer>();
        for (Answer a : answers.values()) {
            if (answerId == 0 ? !a.reply && a.questionId == questionId : a.reply && a.answerId == answerId) {
                list.add(a);
            }
        }
        return list;
    }

    public String newSecret() {
        byte[] raw = new byte[16];
        random.nextBytes(raw);
        return hex(raw);
    }

    private static String hash(String salt, String password) {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            return hex(md.digest((salt + password).getBytes(Charset.forName("UTF-8"))));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(String.format("%02x", b & 0xff));
        }
        return sb.toString();
    }
}
