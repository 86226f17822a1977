/*
 * Stand-in for the package-authority (licence) server that PackageAuthority asks. It runs on this
 * machine only and always refuses: every request gets {"code":403,"msg":"refused","data":[]}.
 * Requests are recorded with their body. Point the SDK at it with the system property
 * jsview.authority.url (base() + "/auth").
 *   java -cp target/classes authority_server.AuthorityServer PORT
 */
package authority_server;

import local_server.LocalServer;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

public class AuthorityServer extends LocalServer {
    public static final String REFUSAL = "{\"code\":403,\"msg\":\"refused\",\"data\":[]}";

    public AuthorityServer(int port) throws IOException {
        super(port, new File("."));
    }

    @Override
    protected byte[] answer(String method, String path) {
        return REFUSAL.getBytes(StandardCharsets.UTF_8);
    }

    public static void main(String[] args) throws IOException {
        AuthorityServer s = new AuthorityServer(Integer.parseInt(args[0]));
        System.out.println("AuthorityServer: always refusing at " + s.base());
    }
}
