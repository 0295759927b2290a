/*
 * Stand-in for the game's hi-score server, which cannot be had here. It keeps each serial's best
 * score in memory while it runs and answers GET /szolo21hiscore.html?serial=N[&score=S]&listlen=L
 * in the '?'-separated form the game reads: the serial's place (1 = best) or ---, its best score
 * or ---, then up to L name/score pairs, best first, the serial standing for the name.
 * Run: java stubs/hiscore/HiScoreServer.java [port]   (default 8021, the port the JAD's HiScoreHost names)
 */
package hiscore;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class HiScoreServer {
    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8021;
        start(port);
        System.out.println("Hi-score stand-in listening on localhost:" + port);
    }

    public static HttpServer start(int port) throws IOException {
        final Map<String, Integer> best = new HashMap<>();
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/szolo21hiscore.html", exchange -> {
            Map<String, String> query = new HashMap<>();
            String raw = exchange.getRequestURI().getRawQuery();
            for (String pair : raw == null ? new String[0] : raw.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    query.put(pair.substring(0, eq), pair.substring(eq + 1));
                }
            }
            String reply;
            synchronized (best) {
                String serial = query.getOrDefault("serial", "");
                if (query.containsKey("score")) {
                    best.merge(serial, Integer.parseInt(query.get("score")), Math::max);
                }
                List<Map.Entry<String, Integer>> ranks = new ArrayList<>(best.entrySet());
                ranks.sort((a, b) -> b.getValue() - a.getValue());
                int place = 0;
                while (place < ranks.size() && !ranks.get(place).getKey().equals(serial)) {
                    place++;
                }
                StringBuilder out = new StringBuilder();
                out.append(place < ranks.size() ? String.valueOf(place + 1) : "---").append('?');
                out.append(best.containsKey(serial) ? String.valueOf(best.get(serial)) : "---");
                int listLength = Integer.parseInt(query.getOrDefault("listlen", "20"));
                for (int i = 0; i < Math.min(listLength, ranks.size()); i++) {
                    out.append('?').append(ranks.get(i).getKey()).append('?').append(ranks.get(i).getValue());
                }
                reply = out.toString();
            }
            byte[] body = reply.getBytes("ISO-8859-1");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream stream = exchange.getResponseBody()) {
                stream.write(body);
            }
        });
        server.start();
        return server;
    }
}
