// Stands in for the promo-app feed server (json_data/apps.php) and the music download server (music/<name>).
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Serves the files under a root folder on 127.0.0.1; in .php and .json files {base} becomes the base url.
 */
public class StubServer {

    private final HttpServer server;
    private final File root;

    private StubServer(HttpServer server, File root) {
        this.server = server;
        this.root = root;
    }

    /** Starts on the port (0 = any free one), serving the project's stubs/server folder. */
    public static StubServer start(int port) throws IOException {
        return start(port, new File("stubs/server"));
    }

    public static StubServer start(int port, File root) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        StubServer stub = new StubServer(server, root.getCanonicalFile());
        server.createContext("/", stub::handle);
        server.start();
        return stub;
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        File file = new File(root, path).getCanonicalFile();
        if (!"GET".equals(exchange.getRequestMethod()) || !file.isFile()
                || !file.getPath().startsWith(root.getPath() + File.separator)) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        byte[] body = Files.readAllBytes(file.toPath());
        String type = "application/octet-stream";
        // Files are sent as stored, so a .php path returns its text with {base} replaced and is
        // never run as a script, and the query string plays no part.
        if (path.endsWith(".php") || path.endsWith(".json")) {
            body = new String(body, StandardCharsets.UTF_8).replace("{base}", baseUrl()).getBytes(StandardCharsets.UTF_8);
            type = "application/json";
        } else if (path.endsWith(".png")) {
            type = "image/png";
        } else if (path.endsWith(".mp3")) {
            type = "audio/mpeg";
        }
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** Runs the server until killed: args[0] is the port (default 0), args[1] the root folder. */
    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 0;
        StubServer stub = args.length > 1 ? start(port, new File(args[1])) : start(port);
        System.out.println(stub.baseUrl());
    }
}
