package ConnectionHandling;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.catalina.Context;
import org.apache.catalina.WebResourceRoot;
import org.apache.catalina.startup.Tomcat;
import org.apache.catalina.webresources.DirResourceSet;
import org.apache.catalina.webresources.StandardRoot;

import relay.RelayStandIn;

/**
 * The webapp in embedded Tomcat 9, started once for all tests over the database that db/setup.sh
 * prepared, and linked to the relay stand-in; each test makes its own rows.
 */
final class Webapp {

    static final String TODAY = new SimpleDateFormat("yyyyMMdd").format(new Date());
    /**
     * MONTH is yyyyMM and names the monthly tables bk and ct.
     */
    static final String MONTH = TODAY.substring(0, 6);

    /** a model-18 terminal with two pending commands before the start, for the relay's first round */
    static final String RELAY_TERMINAL = id("R");
    static final String[] RELAY_COMMANDS = new String[2];

    /**
     * The start is taken from the clock in hundredths of a second and cut to at most ten digits,
     * so runs rarely reuse ids. incrementAndGet keeps the ids rising within a run.
     */
    private static final AtomicLong jobid = new AtomicLong(System.currentTimeMillis() / 10 % 10000000000L);

    private static int port;

    private Webapp() {
    }

    static synchronized void start() throws Exception {
        // A port other than 0 means the webapp already runs. The method is synchronized, so it
        // starts only once for all test classes.
        if (port != 0) {
            return;
        }
        File keystore = new File("target/relay.p12");
        int relayPort;
        try (ServerSocket socket = new ServerSocket(0)) {
            relayPort = socket.getLocalPort();
        }
        RelayStandIn.start(relayPort, keystore);
        System.setProperty("javax.net.ssl.trustStore", keystore.getAbsolutePath());
        System.setProperty("javax.net.ssl.trustStorePassword", RelayStandIn.PASSWORD);
        // The relay's id and address must be stored before the start, because the webapp links at
        // start-up. The hook below removes them again.
        sql("replace into generaloptions (id, buffer) values ('proxy', ?), ('proxysrv', ?)",
                id("I"), "localhost:" + relayPort);
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            try {
                sql("delete from generaloptions where id in ('proxy', 'proxysrv')");
            } catch (SQLException ex) {
                ex.printStackTrace();
            }
        }));
        // The terminal and its commands are made before the start, so they are pending for the
        // relay's first round.
        terminal(RELAY_TERMINAL, "18", "NDS");
        RELAY_COMMANDS[0] = command(RELAY_TERMINAL, "DATA UPDATE USERINFO PIN=71\tPri=0\tPasswd=\tCard=71\tName=First");
        RELAY_COMMANDS[1] = command(RELAY_TERMINAL, "DATA UPDATE USERINFO PIN=72\tPri=0\tPasswd=\tCard=72\tName=Second");

        Tomcat tomcat = new Tomcat();
        tomcat.setBaseDir(new File("target/tomcat").getAbsolutePath());
        // Port 0 lets the system choose a free port. It is read back after the start.
        tomcat.setPort(0);
        tomcat.enableNaming();
        // In Tomcat 9 this call creates the default connector; without it no HTTP port is opened.
        tomcat.getConnector();
        Context context = tomcat.addWebapp("/iclock", new File("src/main/webapp").getAbsolutePath());
        WebResourceRoot resources = new StandardRoot(context);
        // target/classes is served as WEB-INF/classes, so the compiled classes load without
        // packaging.
        resources.addPreResources(new DirResourceSet(resources, "/WEB-INF/classes",
                new File("target/classes").getAbsolutePath(), "/"));
        context.setResources(resources);
        tomcat.start();
        port = tomcat.getConnector().getLocalPort();
    }

    static String http(String path) {
        return "http://localhost:" + port + "/iclock" + path;
    }

    static String ws(String path) {
        return "ws://localhost:" + port + "/iclock" + path;
    }

    static String get(String path) throws IOException, InterruptedException {
        HttpRequest request = HttpRequest.newBuilder(URI.create(http(path))).build();
        return HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofString()).body();
    }

    /** posts a body as terminals and the app do: plain text, lines ending in CR LF */
    static String post(String path, String body) throws IOException, InterruptedException {
        HttpRequest request = HttpRequest.newBuilder(URI.create(http(path)))
                .header("Content-Type", "text/plain")
                .POST(HttpRequest.BodyPublishers.ofString(body)).build();
        return HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofString()).body();
    }

    static Connection db() throws SQLException {
        return DriverManager.getConnection("jdbc:mariadb://localhost:3306/novachron", "novachron", "novachron");
    }

    static int sql(String sql, Object... args) throws SQLException {
        try (Connection conn = db(); PreparedStatement statement = conn.prepareStatement(sql)) {
            for (int i = 0; i < args.length; i++) {
                // JDBC parameters count from 1.
                statement.setObject(i + 1, args[i]);
            }
            return statement.executeUpdate();
        }
    }

    /** waits up to 30 seconds for a query to give the value expected, and returns what it gave last */
    static String await(String expected, String sql, Object... args) throws SQLException, InterruptedException {
        String value = value(sql, args);
        // 300 rounds of 100 ms give the 30 seconds.
        for (int i = 0; i < 300 && !expected.equals(value); i++) {
            Thread.sleep(100);
            value = value(sql, args);
        }
        return value;
    }

    /** the first column of the first row, null if there is none */
    static String value(String sql, Object... args) throws SQLException {
        try (Connection conn = db(); PreparedStatement statement = conn.prepareStatement(sql)) {
            for (int i = 0; i < args.length; i++) {
                statement.setObject(i + 1, args[i]);
            }
            ResultSet rs = statement.executeQuery();
            return rs.next() ? rs.getString(1) : null;
        }
    }

    /** an id of eight characters (the length the relay's messages expect of app ids), new for each run */
    static String id(String prefix) {
        // The range runs from 36^7 up to 36^8, so the base-36 text has exactly eight digits. The
        // prefix replaces the first characters: "T" plus seven digits.
        long eightDigits = ThreadLocalRandom.current().nextLong(78364164096L, 2821109907456L);
        return prefix + Long.toString(eightDigits, 36).toUpperCase().substring(prefix.length());
    }

    /** a personnel or card number, new for each run */
    static String number() {
        // Nine digits; nextInt excludes its upper bound, so the largest value is 999999998.
        return String.valueOf(ThreadLocalRandom.current().nextInt(100000000, 999999999));
    }

    /** an employee; returns the personnel number */
    static String person(String name, String card, String appid, String atm) throws SQLException {
        String filenr = number();
        sql("insert into persstam (filenr, name, cardnr, appid, atm) values (?, ?, ?, ?, ?)",
                filenr, name, card, appid, atm);
        return filenr;
    }

    /** today's calculated day of an employee, from 00:00, with the number of clockings */
    static void day(String filenr, int clockings) throws SQLException {
        sql("insert into ct" + MONTH + " (cardnr, datum, mc, hard11, hard12, hard15) values (?, ?, 0, '1440', '0', ?)",
                filenr, TODAY, String.valueOf(clockings));
    }

    static void terminal(String sn, String termtype, String connection) throws SQLException {
        // interval is a reserved word in MariaDB and needs the backticks.
        sql("insert into termdef (code, termnr, name, termtype, interface, `interval`, timezone) values (900, ?, ?, ?, ?, '60', '*')",
                sn, sn, termtype, connection);
    }

    /** a pending command for a terminal, after those made before; returns its id */
    static String command(String sn, String command) throws SQLException {
        String id = String.valueOf(jobid.incrementAndGet());
        // command1 has the form C:id:command that UpdateClient splits to find the id.
        sql("insert into commandq (sn, jobid, command1) values (?, ?, ?)", sn, id, "C:" + id + ":" + command);
        return id;
    }
}
