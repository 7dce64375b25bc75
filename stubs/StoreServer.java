/*
 * Stand-in for the app store's web server, which can't be reached here. An HTTPS server on
 * 127.0.0.1:443 that, for /store/apps/details?id=<name>, serves a page with the app's category
 * link for the apps listed in stubs/store-catalog.txt ("<package> <categoryID> <category name>"),
 * and 404 for any other. The app's JVM reaches it through a hosts file that maps play.google.com
 * to 127.0.0.1 and trusts its self-signed certificate (the build makes target/store.p12).
 * Start it from the project folder, as root for port 443:
 *   java stubs/StoreServer.java target/store.p12 changeit
 */
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class StoreServer {

    public static void main(String[] args) throws Exception {
        String keystore = args[0];
        String password = args[1];
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keystore)) {
            keys.load(in, password.toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, password.toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);

        Map<String, String[]> catalog = new HashMap<>();
        for (String line : Files.readAllLines(Paths.get("stubs/store-catalog.txt"))) {
            String[] entry = line.trim().split(" ", 3);
            if (entry.length == 3) catalog.put(entry[0], entry);
        }

        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/store/apps/details", exchange -> {
            String id = null;
            String query = exchange.getRequestURI().getQuery();
            for (String param : query == null ? new String[0] : query.split("&")) {
                if (param.startsWith("id=")) id = param.substring(3);
            }
            String[] app = catalog.get(id);
            // The page holds only a heading with the package name and one category link, far less
            // than the store's real details page.
            byte[] page = (app == null
                    ? "<html><body>Not Found</body></html>"
                    : "<html><body><h1>" + app[0] + "</h1><a class=\"category\" href=\"/store/apps/category/"
                            + app[1] + "\">" + app[2] + "</a></body></html>").getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
            exchange.sendResponseHeaders(app == null ? 404 : 200, page.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(page);
            }
        });
        server.start();
        System.out.println("store stand-in listening on https://127.0.0.1:443");
    }
}
