/*
 * Stand-in for the game's score server, which cannot be had: it records the scores the game sends
 * and prints each one. Run it with `java stubs/ScoreServer.java [port]` (8080 by default, the port
 * of the jar's Score-Server setting).
 *
 * GET /score?name=NAME&score=N with a name of letters and a whole score of 0 or more is recorded
 * and answered 200; anything else is answered 400.
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.Map;

public final class ScoreServer {

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/", ScoreServer::handle);
        server.start();
        System.out.println("score server on port " + server.getAddress().getPort());
    }

    private static void handle(HttpExchange exchange) throws IOException {
        Map<String, String> query = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            int equals = pair.indexOf('=');
            if (equals > 0) {
                query.put(pair.substring(0, equals), pair.substring(equals + 1));
            }
        }
        String name = query.get("name");
        String score = query.get("score");
        boolean valid = exchange.getRequestMethod().equals("GET")
                && exchange.getRequestURI().getPath().equals("/score")
                && name != null && name.matches("[A-Za-z]+")
                && score != null && score.matches("[0-9]{1,9}");
        if (valid) {
            System.out.println("score " + name + " " + score);
        }
        byte[] body = (valid ? "OK\n" : "BAD REQUEST\n").getBytes();
        exchange.sendResponseHeaders(valid ? 200 : 400, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }
}
