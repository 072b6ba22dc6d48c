// Stand-in for the app's backend (a replacement server for the tests and the start): one answer.
package com.bellevan.exampl.stubs;

import java.nio.charset.Charset;

/**
 * A status, a content type and a body. A handler returns one, or throws {@link Fail} with one from
 * deep inside a helper.
 */
public class Reply {

    public final int status;
    public final String contentType;
    public final byte[] body;

    public Reply(int status, String contentType, byte[] body) {
        this.status = status;
        this.contentType = contentType;
        this.body = body;
    }

    public static Reply json(Object o) {
        return json(200, o);
    }

    public static Reply json(int status, Object o) {
        return new Reply(status, "application/json; charset=utf-8", Json.write(o).getBytes(Charset.forName("UTF-8")));
    }

    public static Reply text(int status, String text) {
        return new Reply(status, "text/plain; charset=utf-8", text.getBytes(Charset.forName("UTF-8")));
    }

    /** 422 {"errors":{field:[message]}}, the Rails validation answer. */
    public static Reply invalid(String field, String message) {
        return json(422, Json.errors(field, message));
    }

    /** The Rails token-auth refusal, which the app matches on "Access denied". */
    public static Reply denied() {
        return text(401, "Access denied");
    }

    public static Reply notFound() {
        return json(404, Json.errors("message", "Not found"));
    }

    /** Thrown to answer at once, e.g. a record that doesn't exist. */
    public static class Fail extends RuntimeException {
        public final Reply reply;

        public Fail(Reply reply) {
            super("HTTP " + reply.status, null, false, false);
            this.reply = reply;
        }
    }
}
