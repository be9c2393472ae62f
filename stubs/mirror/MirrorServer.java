// Stand-in for the app's update mirrors (https://sampledev.example/ and the others in
// MainActivity.MIRRORS), which can't be reached here: a small HTTPS static file server that
// serves the files of one folder by path, 404 for anything else. Start by hand (port 443 needs root):
//   java stubs/mirror/MirrorServer.java stubs/mirror/site target/mirror.p12 gumiauth
// and map sampledev.example to 127.0.0.1 for the client (stubs/hosts, see README.md).
package mirror;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class MirrorServer {

    // Serves root on 127.0.0.1:443 with the key pair in the PKCS12 file keyStore.
    public static HttpsServer start(final Path root, Path keyStore, String password) throws Exception {
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keyStore.toFile())) {
            ks.load(in, password.toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, password.toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);

        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", new HttpHandler() {
            @Override public void handle(HttpExchange ex) throws IOException {
                Path base = root.toAbsolutePath().normalize();
                Path file = base.resolve(ex.getRequestURI().getPath().substring(1)).normalize();
                byte[] body = file.startsWith(base) && Files.isRegularFile(file)
                        ? Files.readAllBytes(file) : null;
                ex.sendResponseHeaders(body != null ? 200 : 404, body != null ? body.length : -1);
                if (body != null) try (OutputStream out = ex.getResponseBody()) { out.write(body); }
                ex.close();
            }
        });
        server.start();
        return server;
    }

    public static void main(String[] args) throws Exception {
        start(Paths.get(args[0]), Paths.get(args[1]), args[2]);
        System.out.println("mirror stand-in serving " + args[0] + " on https://127.0.0.1:443/");
    }
}
