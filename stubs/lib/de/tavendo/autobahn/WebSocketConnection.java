// Stand-in for Autobahn's WebSocketConnection (Autobahn|Android is not served): a websocket
// client that hands on to okhttp3's WebSocket and reports to a WebSocketHandler on the main
// thread. A close asked for with disconnect() is not reported: after it the handler hears
// nothing more from this connection.
package de.tavendo.autobahn;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

public class WebSocketConnection {

    /**
     * RFC 6455 codes: a normal close, and a connection lost without a close frame.
     */
    private static final int CLOSE_NORMAL = 1000;
    private static final int CLOSE_ABNORMAL = 1006;

    private static OkHttpClient client;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private WebSocket webSocket;
    private WebSocketHandler handler;
    private volatile boolean connected;

    private static synchronized OkHttpClient client() {
        if (client == null)
            client = new OkHttpClient.Builder().readTimeout(0, TimeUnit.MILLISECONDS).build();
        return client;
    }

    public void connect(String wsUri, WebSocketHandler wsHandler) throws WebSocketException {
        if (webSocket != null)
            throw new WebSocketException("already connected");
        Request request;
        try {
            // OkHttp also takes http and https addresses here, where Autobahn's connect throws
            // WebSocketException for any scheme but ws and wss.
            request = new Request.Builder().url(wsUri).build();
        } catch (IllegalArgumentException e) {
            throw new WebSocketException("invalid websocket address: " + wsUri);
        }
        handler = wsHandler;
        webSocket = client().newWebSocket(request, new Listener());
    }

    public boolean isConnected() {
        return connected;
    }

    public void sendTextMessage(String payload) {
        WebSocket socket = webSocket;
        if (socket != null)
            socket.send(payload);
    }

    public void disconnect() {
        WebSocket socket = webSocket;
        handler = null;
        connected = false;
        webSocket = null;
        if (socket != null)
            socket.close(CLOSE_NORMAL, null);
    }

    private class Listener extends WebSocketListener {

        /**
         * Runs the call on the main thread, unless this socket was dropped by disconnect() in
         * the meantime.
         */
        private void report(WebSocket socket, Runnable call) {
            mainHandler.post(() -> {
                if (socket == webSocket && handler != null)
                    call.run();
            });
        }

        private void closed(WebSocket socket, int code, String reason) {
            mainHandler.post(() -> {
                if (socket != webSocket)
                    return;
                WebSocketHandler wsHandler = handler;
                connected = false;
                webSocket = null;
                handler = null;
                if (wsHandler != null)
                    wsHandler.onClose(code, reason);
            });
        }

        @Override
        public void onOpen(WebSocket socket, Response response) {
            report(socket, () -> {
                connected = true;
                handler.onOpen();
            });
        }

        @Override
        public void onMessage(WebSocket socket, String text) {
            report(socket, () -> handler.onTextMessage(text));
        }

        @Override
        public void onClosing(WebSocket socket, int code, String reason) {
            socket.close(CLOSE_NORMAL, null);
            // The server's RFC 6455 close code goes on to onClose as it came, where Autobahn's
            // handler gets its own small codes (1 for a normal close, 2 when it cannot connect, 3
            // when the connection is lost and so on).
            closed(socket, code, reason);
        }

        @Override
        public void onFailure(WebSocket socket, Throwable t, Response response) {
            closed(socket, CLOSE_ABNORMAL, String.valueOf(t.getMessage()));
        }
    }
}
