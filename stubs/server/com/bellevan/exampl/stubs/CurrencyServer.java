// Stand-in for the currency-rate service (a replacement for the tests and the start), serving the rates of a data file.
package com.bellevan.exampl.stubs;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.Charset;

/**
 * GET /api/live answers {"source":"USD","quotes":{"USD<CODE>":rate,...}} from rates.json on the
 * class path. No access key is needed. Tests may change {@link #quotes}.
 */
public class CurrencyServer {

    public final JsonObject quotes;
    private HttpServer http;

    private CurrencyServer(JsonObject quotes) {
        this.quotes = quotes;
    }

    /** Starts it on the loopback address with the rates of the data file; port 0 takes a free one. */
    public static CurrencyServer start(int port) throws IOException {
        InputStream in = CurrencyServer.class.getResourceAsStream("/rates.json");
        JsonObject rates = new JsonParser().parse(new InputStreamReader(in, Charset.forName("UTF-8"))).getAsJsonObject();
        final CurrencyServer s = new CurrencyServer(rates.getAsJsonObject("quotes"));
        s.http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        s.http.createContext("/api/live", new HttpHandler() {
            @Override
            public void handle(HttpExchange ex) throws IOException {
                JsonObject reply = new JsonObject();
                reply.addProperty("success", true);
                reply.addProperty("source", "USD");
                synchronized (s) {
                    reply.add("quotes", s.quotes.deepCopy());
                }
                byte[] body = reply.toString().getBytes(Charset.forName("UTF-8"));
                ex.getResponseHeaders().set("Content-Type", "application/json");
                ex.sendResponseHeaders(200, body.length);
                OutputStream out = ex.getResponseBody();
                out.write(body);
                out.close();
            }
        });
        s.http.start();
        return s;
    }

    /** http://host:port/api, the value for ExamplConstants.CURRENCY_URL. */
    public String baseUrl() {
        return "http://" + host() + ":" + http.getAddress().getPort() + "/api";
    }

    public String host() {
        return http.getAddress().getAddress().getHostAddress();
    }

    public void stop() {
        http.stop(0);
    }
}
