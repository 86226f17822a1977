/*
 * Stand-in for the remote HTTP servers the app talks to (mini-app directory, plug-in version
 * server, track/report server, mini-app and plug-in files). It runs on this machine only:
 * it serves the files of one folder by path to GET (the query string is ignored; any other
 * method gets 404) and records every request that reaches it, with its query and body.
 *   java -cp target/classes local_server.LocalServer PORT FOLDER
 */
package local_server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class LocalServer {
    public final HttpServer server;
    public final File root;
    /** "METHOD path?query" then, for a request with a body, " body" */
    public final List<String> requests = Collections.synchronizedList(new ArrayList<>());

    public LocalServer(int port, File root) throws IOException {
        this.root = root;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** http://127.0.0.1:PORT */
    public String base() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getRawPath();
        String query = exchange.getRequestURI().getRawQuery();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        try (InputStream in = exchange.getRequestBody()) {
            in.transferTo(body);
        }
        String line = exchange.getRequestMethod() + " " + path + (query == null ? "" : "?" + query)
                + (body.size() == 0 ? "" : " " + body.toString(StandardCharsets.UTF_8));
        requests.add(line);
        System.out.println("LocalServer: " + line);
        byte[] out = answer(exchange.getRequestMethod(), path);
        exchange.sendResponseHeaders(out != null ? 200 : 404, out == null || out.length == 0 ? -1 : out.length);
        try (OutputStream os = exchange.getResponseBody()) {
            if (out != null) {
                os.write(out);
            }
        }
    }

    /** the body answering a request for path; null: 404. Files are served to GET only. */
    protected byte[] answer(String method, String path) throws IOException {
        File file = new File(root, path);
        boolean found = "GET".equals(method) && file.isFile() && file.getCanonicalPath().startsWith(root.getCanonicalPath());
        return found ? Files.readAllBytes(file.toPath()) : null;
    }

    public static void main(String[] args) throws IOException {
        LocalServer s = new LocalServer(Integer.parseInt(args[0]), new File(args.length > 1 ? args[1] : "."));
        System.out.println("LocalServer: serving " + s.root.getAbsolutePath() + " at " + s.base());
    }
}
