/*
 * Stand-in network for the other stand-ins: one HTTPS server on 127.0.0.1:443 that answers for
 * the hosts the app names (the test JVM's hosts file maps them to this machine), with a
 * certificate made here and trusted through javax.net.ssl.trustStore. Each stand-in adds a
 * Handler; the first one that answers a request serves it.
 */
package stubs;

import java.io.File;
import java.io.FileOutputStream;
import java.net.InetAddress;
import java.security.KeyStore;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;

public final class Loopback {
    /** Answers a request, or returns null to leave it to another handler. */
    public interface Handler {
        MockResponse serve(RecordedRequest request) throws Exception;
    }

    public static final String[] HOSTS = {"localhost", "api.steampowered.com", "api.github.com",
            "github.com", "objects.githubusercontent.com", "release-assets.githubusercontent.com"};
    private static final String PEM = "stubs.loopback.pem";

    private static final List<Handler> handlers = new CopyOnWriteArrayList<>();
    private static MockWebServer server;
    private static HeldCertificate held;
    private static File trustStore;

    private Loopback() {}

    /** The certificate of this JVM, made once and trusted from then on. */
    public static synchronized HeldCertificate trust() throws Exception {
        if (held == null) {
            String pem = System.getProperty(PEM);
            if (pem != null) {
                held = HeldCertificate.decode(pem);
            } else {
                HeldCertificate.Builder b = new HeldCertificate.Builder().commonName("loopback");
                for (String host : HOSTS) b.addSubjectAlternativeName(host);
                held = b.build();
            }
            KeyStore store = KeyStore.getInstance("PKCS12");
            store.load(null, null);
            store.setCertificateEntry("loopback", held.certificate());
            trustStore = File.createTempFile("loopback", ".p12");
            trustStore.deleteOnExit();
            try (FileOutputStream out = new FileOutputStream(trustStore)) {
                store.store(out, "loopback".toCharArray());
            }
        }
        // Set on every call: a test runner may restore the system properties between tests.
        System.setProperty("javax.net.ssl.trustStore", trustStore.getPath());
        System.setProperty("javax.net.ssl.trustStorePassword", "loopback");
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
        System.setProperty(PEM, held.certificatePem() + held.privateKeyPkcs8Pem());
        return held;
    }

    /** Starts the server if needed and adds {@code handler} in front of the others. */
    public static synchronized void serve(Handler handler) throws Exception {
        trust();
        if (server == null) {
            server = new MockWebServer();
            server.useHttps(new HandshakeCertificates.Builder().heldCertificate(held).build()
                    .sslSocketFactory(), false);
            server.setDispatcher(new Dispatcher() {
                @Override
                public MockResponse dispatch(RecordedRequest request) {
                    try {
                        for (Handler h : handlers) {
                            MockResponse response = h.serve(request);
                            if (response != null) return response;
                        }
                        return new MockResponse().setResponseCode(404);
                    } catch (Exception e) {
                        return new MockResponse().setResponseCode(500).setBody(e.toString());
                    }
                }
            });
            server.start(InetAddress.getByName("127.0.0.1"), 443);
        }
        handlers.add(0, handler);
    }

    public static void stop(Handler handler) {
        handlers.remove(handler);
    }

    public static int port() {
        return server.getPort();
    }
}
