/*
 * Stand-in for the search server that SearchClient asks, which can't be had here. Start it with
 * "java stubs/SearchServer.java <port>" from the project folder, and point the phone's JVM at it
 * with -Dhttp.proxyHost=localhost -Dhttp.proxyPort=<port>. It answers GET /req/search_free.php
 * with, as plain ASCII text, each line of stubs/additives.txt that holds the decoded name,
 * ignoring case, or one line saying that nothing was found for it.
 */
import com.sun.net.httpserver.HttpServer;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

public class SearchServer {
    public static void main(String[] args) throws Exception {
        List<String> entries = Files.readAllLines(Paths.get("stubs/additives.txt"), StandardCharsets.US_ASCII);
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", Integer.parseInt(args[0])), 0);
        server.createContext("/req/search_free.php", exchange -> {
            // Through a proxy the request line carries the whole URL; its query is read the same way.
            String name = "";
            String query = exchange.getRequestURI().getRawQuery();
            for (String pair : query == null ? new String[0] : query.split("&")) {
                if (pair.startsWith("name=")) {
                    name = URLDecoder.decode(pair.substring(5), "UTF-8");
                }
            }
            StringBuilder answer = new StringBuilder();
            String wanted = name.toLowerCase();
            for (String entry : entries) {
                if (!wanted.isEmpty() && entry.toLowerCase().contains(wanted)) {
                    answer.append(entry).append("\n\n");
                }
            }
            if (answer.length() == 0) {
                answer.append("Nothing found for \"").append(name).append("\".\n");
            }
            byte[] body = answer.toString().getBytes(StandardCharsets.US_ASCII);
            exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=us-ascii");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        System.out.println("Search server stand-in on localhost:" + args[0]);
    }
}
