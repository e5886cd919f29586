package ConnectionHandling.app;

import java.io.IOException;
import java.net.URI;

import javax.websocket.ClientEndpoint;
import javax.websocket.ContainerProvider;
import javax.websocket.DeploymentException;
import javax.websocket.OnMessage;
import javax.websocket.OnOpen;
import javax.websocket.Session;

/**
 * WebSocket client of the relay link: it introduces the installation with its id and hands every
 * message of the relay server to the message handler
 */
@ClientEndpoint
public class WsClient {

    private Session userSession = null;
    private MessageHandler messageHandler = null;
    private final String sn;

    /**
     * Connects to the relay server
     * @param endpointURI address of the relay server
     * @param sn id of this installation
     * @throws DeploymentException if the connection can't be made
     * @throws IOException if the connection can't be made
     */
    public WsClient(URI endpointURI, String sn) throws DeploymentException, IOException {
        this.sn = sn;
        ContainerProvider.getWebSocketContainer().connectToServer(this, endpointURI);
    }

    @OnOpen
    public void onOpen(Session userSession) throws IOException {
        this.userSession = userSession;
        userSession.getBasicRemote().sendText("clientid:" + sn);
    }

    /**
     * Hands a message to the handler; the answer to clientid: may come before the handler is set,
     * so it waits for it
     * @param message the text received
     * @throws InterruptedException
     */
    @OnMessage
    public void onMessage(String message) throws InterruptedException {
        synchronized (this) {
            while (messageHandler == null) {
                wait();
            }
        }
        messageHandler.handleMessage(message);
    }

    public synchronized void addMessageHandler(MessageHandler msgHandler) {
        messageHandler = msgHandler;
        notifyAll();
    }

    /**
     * Sends a text; the relayed answers and the command loop send from their own threads
     * @param message the text to send
     * @throws IOException
     */
    public synchronized void sendMessage(String message) throws IOException {
        userSession.getBasicRemote().sendText(message);
    }

    public void close() throws IOException {
        userSession.close();
    }

    /**
     * Receives the messages of the relay server
     */
    public interface MessageHandler {

        void handleMessage(String message);
    }
}
