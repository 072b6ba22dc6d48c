// Stand-in for the app's chat server (a replacement WebSocket and history server for the tests and the start), with real in-memory state.
package com.bellevan.exampl.stubs;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The chat the app speaks (ActionCable frames over Java-WebSocket, as chat/ChatActivity sends and
 * reads them) and its history call {@code GET /messages/<conversation_id>/list.json}. Conversations
 * are named by the backend (a live chat request's conversation id); each client subscribes to one
 * with an identifier carrying its username, app_id and app_token, and a wrong app token is refused.
 */
public class ChatServer extends WebSocketServer {

    private static final Pattern LIST = Pattern.compile("/messages/([^/]+)/list\\.json");

    /** One stored message (speak or the session_ended marker). */
    public static class Message {
        public int id;
        public String conversationId;
        public String username;
        public String textContent;
        public String mediaType;
        public String mediaUrl;
        public long createdAt;
    }

    private static class Subscription {
        WebSocket conn;
        String identifier;
        String conversationId;
        String username;
    }

    public final int appId;
    public final String appToken;
    /** Every stored message, all conversations, in order; also the lock of all this server's state. */
    public final List<Message> messages = new ArrayList<Message>();
    /** Everyone who ever subscribed to a conversation, by conversation id. */
    public final Map<String, Set<String>> participants = new LinkedHashMap<String, Set<String>>();
    private final List<Subscription> subscriptions = new ArrayList<Subscription>();
    private final Set<WebSocket> sockets = new LinkedHashSet<WebSocket>();
    private HttpServer http;

    private ChatServer(InetSocketAddress address, int appId, String appToken) {
        super(address);
        this.appId = appId;
        this.appToken = appToken;
    }

    /** Starts on free loopback ports and names itself in the backend's configuration (chat.*). */
    public static ChatServer start(BackendServer backend) throws IOException, InterruptedException {
        final ChatServer s = new ChatServer(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0),
                backend.chatAppId, backend.chatAppToken);
        s.start();
        long end = System.currentTimeMillis() + 10000;
        // -1 until the server thread has bound its socket.
        while (s.getPort() <= 0 && System.currentTimeMillis() < end) {
            Thread.sleep(5);
        }
        s.http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        s.http.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange ex) throws IOException {
                s.history(ex);
            }
        });
        s.http.start();
        String host = InetAddress.getLoopbackAddress().getHostAddress();
        backend.chatServerUrl = "http://" + host + ":" + s.http.getAddress().getPort();
        backend.chatWebsocketUrl = "ws://" + host + ":" + s.getPort();
        return s;
    }

    public void shutdown() throws IOException, InterruptedException {
        http.stop(0);
        // Java-WebSocket 1.3.0's stop can deadlock closing open connections itself: close them first.
        List<WebSocket> open;
        synchronized (messages) {
            open = new ArrayList<WebSocket>(sockets);
        }
        for (WebSocket conn : open) {
            conn.close();
        }
        long end = System.currentTimeMillis() + 5000;
        while (!connections().isEmpty() && System.currentTimeMillis() < end) {
            Thread.sleep(10);
        }
        stop();
    }

    /** The usernames subscribed to a conversation now. */
    public Set<String> online(String conversationId) {
        Set<String> names = new LinkedHashSet<String>();
        synchronized (messages) {
            for (Subscription sub : subscriptions) {
                if (sub.conversationId.equals(conversationId)) {
                    names.add(sub.username);
                }
            }
        }
        return names;
    }

    @Override
    public void onOpen(WebSocket conn, ClientHandshake handshake) {
        synchronized (messages) {
            sockets.add(conn);
        }
        // Only the welcome frame is sent when a socket opens, and no ping frames ever follow; a
        // Rails ActionCable server sends a ping to each connection about every three seconds.
        conn.send(Json.write(Json.obj("type", "welcome")));
    }

    @Override
    public void onClose(WebSocket conn, int code, String reason, boolean remote) {
        synchronized (messages) {
            sockets.remove(conn);
            for (Subscription sub : subscriptionsOf(conn)) {
                unsubscribe(sub);
            }
        }
    }

    @Override
    public void onError(WebSocket conn, Exception ex) {
    }

    @Override
    public void onMessage(WebSocket conn, String text) {
        synchronized (messages) {
            handle(conn, text);
        }
    }

    private void handle(WebSocket conn, String text) {
        JsonObject frame = new JsonParser().parse(text).getAsJsonObject();
        String command = str(frame, "command");
        String identifier = str(frame, "identifier");
        JsonObject id = new JsonParser().parse(identifier).getAsJsonObject();
        if (!authorized(id)) {
            // A reject_subscription frame answers any command whose identifier fails the app
            // check, message and unsubscribe included; a Rails ActionCable server sends that frame
            // only in answer to a subscribe.
            conn.send(Json.write(Json.obj("identifier", identifier, "type", "reject_subscription")));
            return;
        }
        Subscription sub = subscription(conn, identifier);
        if ("subscribe".equals(command) && sub == null) {
            sub = new Subscription();
            sub.conn = conn;
            sub.identifier = identifier;
            sub.conversationId = str(id, "conversation_id");
            sub.username = str(id, "username");
            subscriptions.add(sub);
            participants(sub.conversationId).add(sub.username);
            conn.send(Json.write(Json.obj("identifier", identifier, "type", "confirm_subscription")));
            tellOthers(sub, Json.obj("user", sub.username, "user_online", true));
        } else if ("unsubscribe".equals(command) && sub != null) {
            unsubscribe(sub);
        } else if ("message".equals(command) && sub != null) {
            JsonObject data = new JsonParser().parse(str(frame, "data")).getAsJsonObject();
            if (!authorized(data)) {
                return;
            }
            JsonObject message = data.getAsJsonObject("message");
            String action = str(data, "action");
            if ("speak".equals(action)) {
                Message m = store(sub, str(message, "text_content"), str(message, "media_type"), str(message, "media_url"));
                for (Subscription to : subscriptionsOf(sub.conversationId)) {
                    send(to, messageJson(m, "user"));
                }
            } else if ("typing".equals(action)) {
                tellOthers(sub, Json.obj("user", sub.username, "action_type", str(message, "action_type")));
            } else if ("session_ended".equals(action)) {
                tellOthers(sub, messageJson(store(sub, str(message, "text_content"), "text", ""), "user"));
            }
        }
    }

    /** GET /messages/<conversation_id>/list.json?app_id=&app_token=: {messages, participants}. */
    private void history(HttpExchange ex) throws IOException {
        Matcher m = LIST.matcher(ex.getRequestURI().getPath());
        String query = ex.getRequestURI().getRawQuery();
        Map<String, String> params = new LinkedHashMap<String, String>();
        for (String part : query == null ? new String[0] : query.split("&")) {
            int eq = part.indexOf('=');
            params.put(URLDecoder.decode(eq < 0 ? part : part.substring(0, eq), "UTF-8"),
                    URLDecoder.decode(eq < 0 ? "" : part.substring(eq + 1), "UTF-8"));
        }
        int status;
        Object body;
        if (!m.matches()) {
            status = 404;
            body = Json.obj("error", "Not found");
        } else if (!String.valueOf(appId).equals(params.get("app_id")) || !appToken.equals(params.get("app_token"))) {
            status = 401;
            body = Json.obj("error", "Invalid app token");
        } else {
            status = 200;
            synchronized (messages) {
                body = historyJson(m.group(1));
            }
        }
        byte[] bytes = Json.write(body).getBytes(Charset.forName("UTF-8"));
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(status, bytes.length);
        OutputStream out = ex.getResponseBody();
        out.write(bytes);
        out.close();
    }

    private Map<String, Object> historyJson(String conversationId) {
        List<Object> list = new ArrayList<Object>();
        for (Message msg : messages) {
            if (msg.conversationId.equals(conversationId)) {
                list.add(messageJson(msg, "username"));
            }
        }
        List<Object> people = new ArrayList<Object>();
        Set<String> online = online(conversationId);
        for (String name : participants(conversationId)) {
            people.add(Json.obj("username", name, "online", online.contains(name)));
        }
        return Json.obj("messages", list, "participants", people);
    }

    private boolean authorized(JsonObject o) {
        return String.valueOf(appId).equals(str(o, "app_id")) && appToken.equals(str(o, "app_token"));
    }

    private Message store(Subscription from, String text, String mediaType, String mediaUrl) {
        Message m = new Message();
        m.id = messages.size() + 1;
        m.conversationId = from.conversationId;
        m.username = from.username;
        m.textContent = text == null ? "" : text;
        m.mediaType = mediaType == null ? "text" : mediaType;
        m.mediaUrl = mediaUrl == null ? "" : mediaUrl;
        m.createdAt = System.currentTimeMillis();
        messages.add(m);
        return m;
    }

    /** A message as the app reads it; the sender is "user" in frames and "username" in the history. */
    private static Map<String, Object> messageJson(Message m, String senderKey) {
        // MessageView reads the time as dd-MM-yy HH:mm.
        SimpleDateFormat f = new SimpleDateFormat("dd-MM-yy HH:mm", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return Json.obj("id", m.id, senderKey, m.username, "text_content", m.textContent, "media_type", m.mediaType,
                "media_url", m.mediaUrl, "created_at", f.format(new Date(m.createdAt)));
    }

    private void unsubscribe(Subscription sub) {
        if (subscriptions.remove(sub)) {
            tellOthers(sub, Json.obj("user", sub.username, "user_online", false));
        }
    }

    private void tellOthers(Subscription from, Map<String, Object> message) {
        for (Subscription to : subscriptionsOf(from.conversationId)) {
            if (to != from) {
                send(to, message);
            }
        }
    }

    private static void send(Subscription to, Map<String, Object> message) {
        if (to.conn.isOpen()) {
            to.conn.send(Json.write(Json.obj("identifier", to.identifier, "message", message)));
        }
    }

    private List<Subscription> subscriptionsOf(String conversationId) {
        List<Subscription> list = new ArrayList<Subscription>();
        for (Subscription sub : subscriptions) {
            if (sub.conversationId.equals(conversationId)) {
                list.add(sub);
            }
        }
        return list;
    }

    private List<Subscription> subscriptionsOf(WebSocket conn) {
        List<Subscription> list = new ArrayList<Subscription>();
        for (Subscription sub : subscriptions) {
            if (sub.conn == conn) {
                list.add(sub);
            }
        }
        return list;
    }

    private Subscription subscription(WebSocket conn, String identifier) {
        for (Subscription sub : subscriptions) {
            if (sub.conn == conn && sub.identifier.equals(identifier)) {
                return sub;
            }
        }
        return null;
    }

    private Set<String> participants(String conversationId) {
        Set<String> names = participants.get(conversationId);
        if (names == null) {
            names = new LinkedHashSet<String>();
            participants.put(conversationId, names);
        }
        return names;
    }

    private static String str(JsonObject o, String key) {
        return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : null;
    }
}
