package ConnectionHandling;

import java.net.URI;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.websocket.ClientEndpointConfig;
import javax.websocket.ContainerProvider;
import javax.websocket.Endpoint;
import javax.websocket.EndpointConfig;
import javax.websocket.MessageHandler;
import javax.websocket.Session;

/**
 * A terminal or the app on one of the WebSocket endpoints: it collects what the endpoint sends.
 */
final class WsTestClient implements AutoCloseable {

    private final BlockingQueue<String> messages = new LinkedBlockingQueue<>();
    private final Session session;

    WsTestClient(String path) throws Exception {
        Endpoint endpoint = new Endpoint() {
            @Override
            public void onOpen(Session session, EndpointConfig config) {
                // Every text message is queued, so one the test does not read is what the next ask
                // or next returns.
                session.addMessageHandler(String.class, (MessageHandler.Whole<String>) messages::add);
            }
        };
        session = ContainerProvider.getWebSocketContainer().connectToServer(endpoint,
                ClientEndpointConfig.Builder.create().build(), URI.create(Webapp.ws(path)));
    }

    /** sends a message and returns the next one the endpoint sends */
    String ask(String message) throws Exception {
        session.getBasicRemote().sendText(message);
        // null after 30 seconds without a non-empty message.
        return next(30);
    }

    /**
     * The reply is not read here; it stays queued for the next ask.
     */
    void send(String message) throws Exception {
        session.getBasicRemote().sendText(message);
    }

    /** the next message that says something: the endpoints answer "" where they have nothing to say */
    String next(int seconds) throws InterruptedException {
        // The wait starts anew after each empty message, so the total wait can exceed the given
        // seconds.
        String message = messages.poll(seconds, TimeUnit.SECONDS);
        while (message != null && message.isEmpty()) {
            message = messages.poll(seconds, TimeUnit.SECONDS);
        }
        return message;
    }

    @Override
    public void close() throws Exception {
        session.close();
    }
}
