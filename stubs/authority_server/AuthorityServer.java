/*
 * Stand-in for the package-authority (licence) server that PackageAuthority asks. It runs on this
 * machine only and always refuses: every request gets {"code":403,"msg":"refused","data":[]}.
 * Requests are recorded with their body. Point the SDK at it with the system property
 * jsview.authority.url (base() + "/auth").
 *   java -cp target/classes authority_server.AuthorityServer PORT
 */
package authority_server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class AuthorityServer {
    public static final String REFUSAL = "{\"code\":403,\"msg\":\"refused\",\"data\":[]}";
    public final HttpServer server;
    /** "METHOD path body" */
    public final List<String> requests = Collections.synchronizedList(new ArrayList<>());

    public AuthorityServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public String base() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        try (InputStream in = exchange.getRequestBody()) {
            in.transferTo(body);
        }
        requests.add(exchange.getRequestMethod() + " " + exchange.getRequestURI().getRawPath() + " " + body.toString(StandardCharsets.UTF_8));
        byte[] out = REFUSAL.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, out.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(out);
        }
    }

    public static void main(String[] args) throws IOException {
        AuthorityServer s = new AuthorityServer(Integer.parseInt(args[0]));
        System.out.println("AuthorityServer: always refusing at " + s.base());
    }
}
