// Stand-in for the SampleNet web site (www.samplenet.example and samplenet.example), which can't be
// reached here: an HTTPS server on 127.0.0.1:443 that serves the files of a folder and answers 404 for
// what the folder lacks. Its certificate is stubs/samplenet.p12, the store that the JVM trusts.
package samplenet;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class Site {
    public static HttpsServer start(Path folder) throws Exception {
        Path root = folder.toAbsolutePath().normalize();
        char[] password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
        KeyStore ks = KeyStore.getInstance("PKCS12", "SUN");
        try (InputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
            ks.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");
        kmf.init(ks, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(kmf.getKeyManagers(), null, null);

        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/", x -> {
            Path f = root.resolve(x.getRequestURI().getPath().substring(1)).normalize();
            boolean found = f.startsWith(root) && Files.isRegularFile(f);
            byte[] body = found ? Files.readAllBytes(f) : "Not found".getBytes();
            x.sendResponseHeaders(found ? 200 : 404, body.length);
            x.getResponseBody().write(body);
            x.close();
        });
        server.start();
        return server;
    }
}
