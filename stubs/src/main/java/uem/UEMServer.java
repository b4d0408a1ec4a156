// Stand-in for the UEM server: answers GET /dcapi/productMeta over https with a build number given at its start.
package uem;

import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class UEMServer {

    private UEMServer() {
    }

    /** Serves on the loopback port with the PKCS12 keystore; any other Authorization than the token gets 401. */
    public static HttpServer start(final int port, final String keystorePath, final char[] keystorePassword,
            final String accessToken, final long buildNumber) throws Exception {
        final KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(keystorePath)) {
            keyStore.load(in, keystorePassword);
        }
        final KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, keystorePassword);
        final SSLContext sslContext = SSLContext.getInstance("TLS");
        sslContext.init(kmf.getKeyManagers(), null, null);
        final HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(sslContext));
        server.createContext("/dcapi/productMeta", exchange -> {
            if (!accessToken.equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
                exchange.sendResponseHeaders(401, -1);
                exchange.close();
                return;
            }
            final byte[] body = ("{\"buildNumber\": " + buildNumber + "}").getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        return server;
    }

    /** Arguments: port, keystore path, keystore password, access token, build number. */
    public static void main(final String[] args) throws Exception {
        start(Integer.parseInt(args[0]), args[1], args[2].toCharArray(), args[3], Long.parseLong(args[4]));
    }
}
