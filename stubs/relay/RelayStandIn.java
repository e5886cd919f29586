/*
 * Stand-in for the cloud relay server that ConnectToProxy links an installation to
 * (wss://<proxysrv>/iclock/wss). The real relay is a cloud host that can't be had here.
 * This small server runs on embedded Tomcat 9 with TLS and a self-signed certificate for localhost
 * (made with the JDK's keytool on its first start). It answers clientid:<x> with connected:<x> and
 * ping:<x> with ping:<x>, prints every message the installation sends (msgforid:..., srvmsg8xx:...),
 * and sends each line typed on its standard input to the linked installation.
 * Start: stubs/relay/run.sh <port>
 */
package relay;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.servlet.http.HttpServlet;
import javax.websocket.OnMessage;
import javax.websocket.Session;
import javax.websocket.server.ServerEndpoint;

import org.apache.catalina.Context;
import org.apache.catalina.connector.Connector;
import org.apache.catalina.startup.Tomcat;
import org.apache.tomcat.util.net.SSLHostConfig;
import org.apache.tomcat.util.net.SSLHostConfigCertificate;
import org.apache.tomcat.websocket.server.WsSci;

@ServerEndpoint("/wss")
public class RelayStandIn {

    public static final String PASSWORD = "changeit";

    /** every message the installation sent, in order */
    public static final List<String> received = new CopyOnWriteArrayList<>();

    private static volatile Session installation;

    @OnMessage
    public String onMessage(String message, Session session) {
        System.out.println("relay < " + message);
        received.add(message);
        if (message.startsWith("clientid:")) {
            installation = session;
            return "connected:" + message.substring("clientid:".length());
        }
        if (message.startsWith("ping:")) {
            return message;
        }
        return null;
    }

    /**
     * Sends a message to the linked installation
     * @param message a relayed request such as wss0001:<appid>
     * @throws IOException
     */
    public static void send(String message) throws IOException {
        installation.getBasicRemote().sendText(message);
    }

    /**
     * Listens on https/wss at /iclock/wss
     * @param port the port to listen on
     * @param keystore PKCS12 keystore with the certificate for localhost; made when missing
     * @return the running Tomcat
     * @throws Exception
     */
    public static Tomcat start(int port, File keystore) throws Exception {
        if (!keystore.exists()) {
            String keytool = System.getProperty("java.home") + "/bin/keytool";
            Process process = new ProcessBuilder(keytool, "-genkeypair", "-alias", "relay", "-keyalg", "RSA",
                    "-keysize", "2048", "-validity", "3650", "-dname", "CN=localhost", "-ext", "SAN=dns:localhost",
                    "-storetype", "PKCS12", "-keystore", keystore.getPath(), "-storepass", PASSWORD)
                    .inheritIO().start();
            if (process.waitFor() != 0) {
                throw new IOException("keytool failed");
            }
        }

        Tomcat tomcat = new Tomcat();
        tomcat.setBaseDir(new File(System.getProperty("java.io.tmpdir"), "relay-stand-in-" + port).getPath());
        Connector connector = new Connector();
        connector.setPort(port);
        connector.setScheme("https");
        connector.setSecure(true);
        connector.setProperty("SSLEnabled", "true");
        SSLHostConfig sslHostConfig = new SSLHostConfig();
        SSLHostConfigCertificate certificate =
                new SSLHostConfigCertificate(sslHostConfig, SSLHostConfigCertificate.Type.UNDEFINED);
        certificate.setCertificateKeystoreFile(keystore.getAbsolutePath());
        certificate.setCertificateKeystorePassword(PASSWORD);
        certificate.setCertificateKeystoreType("PKCS12");
        sslHostConfig.addCertificate(certificate);
        connector.addSslHostConfig(sslHostConfig);
        tomcat.setConnector(connector);

        Context context = tomcat.addContext("/iclock", null);
        context.addServletContainerInitializer(new WsSci(), Set.of(RelayStandIn.class));
        // the WebSocket upgrade is made by a filter, which runs only for a request that a servlet maps
        Tomcat.addServlet(context, "default", new HttpServlet() {
        });
        context.addServletMappingDecoded("/", "default");
        tomcat.start();
        return tomcat;
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8443;
        File keystore = new File(args.length > 1 ? args[1] : "stubs/relay/relay.p12");
        Tomcat tomcat = start(port, keystore);
        System.out.println("relay stand-in at wss://localhost:" + port + "/iclock/wss, certificate in " + keystore);

        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        String line;
        while ((line = in.readLine()) != null) {
            if (installation == null) {
                System.out.println("no installation linked yet");
            } else {
                send(line);
            }
        }
        tomcat.getServer().await();
    }
}
