package pushserver;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Predicate;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;

/**
 * Stand-in for the push server's one call, POST /fcm/send (SendMessageHelper), for tests and the
 * start only. The app reaches it over HTTPS through the JVM's proxy setting: it takes the CONNECT
 * to fcm.googleapis.com and ends the tunnel's TLS with a certificate for that host, which it makes
 * with the JDK's keytool when it first starts and which the JVM is then made to trust (its trust
 * store setting). TLS is the JVM's default provider's (under Robolectric, Conscrypt). It answers {success, failure, results} by whether the message's `to` is a
 * device that the game server knows, and records each message ({to, data}). It runs on its own
 * threads.
 */
public class PushServer {
    public static final String HOST = "fcm.googleapis.com";
    static final String PASSWORD = "stand-in";
    private static File keyStore;

    public final List<JsonObject> received = new CopyOnWriteArrayList<>();
    private final Predicate<String> knownDevice;
    private final ExecutorService threads = Executors.newCachedThreadPool();
    private SSLContext tls;
    private ServerSocket server;

    /** knownDevice tells whether a user of the game server has this push id (gcid). */
    public PushServer(Predicate<String> knownDevice) {
        this.knownDevice = knownDevice;
    }

    /** Starts on 127.0.0.1 at a free port. */
    public PushServer start() throws Exception {
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(trustedKeyStore(), PASSWORD.toCharArray());
        tls = SSLContext.getInstance("TLS");
        tls.init(keys.getKeyManagers(), null, null);
        server = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
        threads.execute(this::accept);
        return this;
    }

    public int port() {
        return server.getLocalPort();
    }

    public void stop() throws IOException {
        server.close();
        threads.shutdownNow();
    }

    /** The data of each message sent to this push id, in order. */
    public List<JsonObject> sentTo(String to) {
        List<JsonObject> data = new ArrayList<>();
        for (JsonObject message : received)
            if (message.has("to") && message.get("to").getAsString().equals(to))
                data.add(message.getAsJsonObject("data"));
        return data;
    }

    /**
     * The key and certificate for the push server's host, made once for this JVM in a file that
     * is then the JVM's trust store, so HTTPS clients made from here on trust it (and nothing else).
     */
    private static synchronized KeyStore trustedKeyStore() throws Exception {
        if (keyStore == null) {
            File file = File.createTempFile("push-stand-in", ".p12");
            file.delete();
            file.deleteOnExit();
            Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                    "-alias", HOST, "-keyalg", "RSA", "-keysize", "2048", "-validity", "7", "-dname", "CN=" + HOST,
                    "-ext", "SAN=dns:" + HOST, "-storetype", "PKCS12", "-keystore", file.getPath(),
                    "-storepass", PASSWORD, "-keypass", PASSWORD).redirectErrorStream(true).start();
            String output = new String(keytool.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            if (keytool.waitFor() != 0)
                throw new IOException("keytool: " + output);
            keyStore = file;
            System.setProperty("javax.net.ssl.trustStore", file.getPath());
            System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
            System.setProperty("javax.net.ssl.trustStorePassword", PASSWORD);
        }
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keyStore)) {
            store.load(in, PASSWORD.toCharArray());
        }
        return store;
    }

    private void accept() {
        while (!server.isClosed()) {
            try {
                Socket socket = server.accept();
                threads.execute(() -> serve(socket));
            } catch (IOException e) {
                return;
            }
        }
    }

    /** One tunnel: the CONNECT, then the TLS connection inside it and its one request. */
    private void serve(Socket plain) {
        try (Socket socket = plain) {
            String connect = head(socket.getInputStream());
            OutputStream out = socket.getOutputStream();
            if (!connect.startsWith("CONNECT " + HOST + ":443 ")) {
                out.write("HTTP/1.1 405 Method Not Allowed\r\nContent-Length: 0\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                return;
            }
            out.write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
            out.flush();
            try (SSLSocket secure = (SSLSocket) tls.getSocketFactory().createSocket(socket, HOST, 443, true)) {
                secure.setUseClientMode(false);
                InputStream in = secure.getInputStream();
                String request = head(in);
                int length = Integer.parseInt(request.replaceFirst("(?is).*\r\ncontent-length: *(\\d+).*", "$1"));
                byte[] body = in.readNBytes(length);
                String answer;
                int status = 200;
                // The request's Authorization header is never read in this stub, so a missing or
                // wrong server key still gets an answer, whereas FCM's legacy send endpoint
                // rejects such a request with 401.
                if (request.startsWith("POST /fcm/send ")) {
                    JsonObject message = new JsonParser().parse(new String(body, StandardCharsets.UTF_8)).getAsJsonObject();
                    received.add(message);
                    boolean known = message.has("to") && !message.get("to").isJsonNull()
                            && knownDevice.test(message.get("to").getAsString());
                    // Only success, failure and results are sent in this stub, and the message id
                    // is just the running count of messages received; FCM's legacy API also
                    // returns multicast_id and canonical_ids, and its message ids are opaque
                    // strings.
                    answer = known ? "{\"success\":1,\"failure\":0,\"results\":[{\"message_id\":\"" + received.size() + "\"}]}"
                            : "{\"success\":0,\"failure\":1,\"results\":[{\"error\":\"NotRegistered\"}]}";
                } else {
                    status = 404;
                    answer = "{\"error\":\"not found\"}";
                }
                byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
                OutputStream response = secure.getOutputStream();
                response.write(("HTTP/1.1 " + status + (status == 200 ? " OK" : " Not Found")
                        + "\r\nContent-Type: application/json; charset=UTF-8\r\nContent-Length: " + bytes.length
                        + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
                response.write(bytes);
                response.flush();
            }
        } catch (Exception | Error e) {
            // The tunnel just ends (a client that went away, a request this server doesn't read);
            // thrown on, it would reach the app's crash handler, which ends the JVM.
        }
    }

    /** The request line and headers, up to the blank line. */
    private static String head(InputStream in) throws IOException {
        ByteArrayOutputStream head = new ByteArrayOutputStream();
        int b;
        while ((b = in.read()) != -1) {
            head.write(b);
            String text = head.toString(StandardCharsets.ISO_8859_1);
            if (text.endsWith("\r\n\r\n"))
                return text;
        }
        throw new IOException("connection closed in the request head");
    }
}
