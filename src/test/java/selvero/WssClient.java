/*
 * Opens a TLS WebSocket to localhost:8887 while being constructed and queues each text message it
 * receives, so tests read answers in arrival order. Trust comes from the keystore in the source
 * tree.
 */
package selvero;

import java.io.FileInputStream;
import java.net.URI;
import java.security.KeyStore;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;

/**
 * A wss client of the service that trusts the service's own keystore.ks, as the browser page does.
 */
public class WssClient extends WebSocketClient {

    /**
     * Filled by the socket's reader thread and drained by the test thread; unbounded, so no
     * message is dropped.
     */
    private final BlockingQueue<String> answers = new LinkedBlockingQueue<String>();

    public WssClient() throws Exception {
        super(new URI("wss://localhost:8887"));
        KeyStore store = KeyStore.getInstance("JKS");
        store.load(new FileInputStream("src/main/resources/resources/keystore.ks"), "123456".toCharArray());
        TrustManagerFactory trust = TrustManagerFactory.getInstance("SunX509");
        trust.init(store);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(null, trust.getTrustManagers(), null);
        setSocket(context.getSocketFactory().createSocket());
        // Blocks until the handshake ends; on failure it returns with the connection not open,
        // which callers check through isOpen.
        connectBlocking();
    }

    public String next() throws InterruptedException {
        // Answers null after 60 seconds with no message instead of throwing.
        return answers.poll(60, TimeUnit.SECONDS);
    }

    public String request(String json) throws InterruptedException {
        send(json);
        // Assumes one answer per request, in order; an earlier unread message would be returned
        // instead.
        return next();
    }

    @Override
    public void onMessage(String message) {
        answers.add(message);
    }

    @Override
    public void onOpen(ServerHandshake handshake) {
    }

    @Override
    public void onClose(int code, String reason, boolean remote) {
    }

    @Override
    public void onError(Exception ex) {
        ex.printStackTrace();
    }
}
