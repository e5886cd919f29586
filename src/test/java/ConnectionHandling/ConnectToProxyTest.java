/*
 * Checks the webapp's link to a relay through RelayStandIn. start brings up the shared Webapp once
 * and takes the first clientid message the relay got. Each other test sends a relayed message with
 * RelayStandIn.send, waits with relayed for the answer addressed to its id, then checks the reply
 * text and the rows it left in the database. relayed removes each message it returns from
 * RelayStandIn.received, so two calls with the same prefix take two different messages.
 */
package ConnectionHandling;

import static ConnectionHandling.IClockTest.DATE;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import relay.RelayStandIn;

/**
 * The link to the relay (ConnectToProxy): the webapp links by itself at start-up, and answers what
 * the relay stand-in sends as the cloud relay would.
 */
class ConnectToProxyTest {

    /**
     * Holds the clientid message taken once in start. It is read only there, since relayed removes
     * any message it returns.
     */
    static String link;

    @BeforeAll
    static void start() throws Exception {
        // Webapp.start returns at once after its first call, so this class and the other test
        // classes share one server and one relay link.
        Webapp.start();
        link = relayed("clientid:");
    }

    /** waits up to 30 seconds for a message to the relay that starts so, and takes it */
    static String relayed(String start) throws InterruptedException {
        // 300 rounds of 100 ms give the 30 second limit; each round scans every message received
        // so far.
        for (int i = 0; i < 300; i++) {
            for (String message : RelayStandIn.received) {
                if (message.startsWith(start)) {
                    // Removing the match keeps a later call with the same start from getting this
                    // message again; the method returns right after, so the scan does not go on
                    // over the changed collection.
                    RelayStandIn.received.remove(message);
                    return message;
                }
            }
            Thread.sleep(100);
        }
        // fail throws, so nothing is returned; its generic return type lets the call stand where a
        // String is needed.
        return fail("the relay got no message " + start);
    }

    @Test
    void installationLinksWithItsId() throws Exception {
        // The webapp sends clientid: and the id that Webapp.start stored as the proxy option in
        // generaloptions, so the two must match exactly.
        assertEquals("clientid:" + Webapp.value("select buffer from generaloptions where id='proxy'"), link);
        // A GET on the servlet answers an HTML page whose heading names the servlet and the
        // context path /iclock.
        assertTrue(Webapp.get("/ConnectToProxy").contains("<h1>Servlet ConnectToProxy at /iclock</h1>"));
    }

    @Test
    void relayedAppAndTerminalStartUp() throws Exception {
        // App ids start with A and terminal serial numbers with T, each new per run, so answers
        // can be told apart by the id after msgforid:.
        String appid = Webapp.id("A");
        Webapp.person("Relay App", Webapp.number(), appid, "1");
        String sn = Webapp.id("T");

        // Relayed messages carry a code before the first colon, then the id; these two codes carry
        // an app's and a terminal's start-up.
        RelayStandIn.send("wss0001:" + appid);
        RelayStandIn.send("wssT001:" + sn);

        // Each reply comes back as msgforid:, the id, a colon and the answer; the start-up answer
        // opens with the same GET OPTION FROM line that the HTTP start-up gives.
        assertTrue(relayed("msgforid:" + appid + ":").startsWith("msgforid:" + appid + ":GET OPTION FROM:" + appid + "\r\n"));
        assertTrue(relayed("msgforid:" + sn + ":").startsWith("msgforid:" + sn + ":GET OPTION FROM:" + sn + "\r\n"));
    }

    @Test
    void relayedTerminalClockingIsStored() throws Exception {
        String sn = Webapp.id("T");
        String card = Webapp.number();
        String filenr = Webapp.person("Relay Terminal", card, null, "0");

        // After the serial number and the field 12 comes a terminal clocking line: card, date and
        // time, then three fields, separated by tabs.
        RelayStandIn.send("wssT002:" + sn + ":12:" + card + "\t" + DATE + " 12:00:00\t0\t1\t0");

        assertEquals("msgforid:" + sn + ":OK\r\n", relayed("msgforid:" + sn + ":"));
        // 12:00 is stored as minutes of the day, 12 × 60 = 720, in this month's bk table.
        assertEquals("720", Webapp.value("select time from bk" + Webapp.MONTH + " where persid=?", filenr));
        // The clocking is also kept as text in clockings, starting PERSID:, the personnel number
        // and a tab, with imported still 0.
        assertEquals("0", Webapp.value("select imported from clockings where clockstr like ?", "PERSID:" + filenr + "\t%"));
    }

    @Test
    void relayedAppClockingIsStored() throws Exception {
        String appid = Webapp.id("A");
        String filenr = Webapp.person("Relay Clocking", Webapp.number(), appid, "1");

        // An app clocking line names the app id again, then date and time and further
        // tab-separated fields.
        RelayStandIn.send("wss0002:" + appid + ":" + appid + "\t" + DATE + " 13:00:00\t1\t0\t0\t<#><#>\t0");

        assertTrue(relayed("msgforid:" + appid + ":").startsWith("msgforid:" + appid + ":OK<1>#"));
        // 13:00 gives 13 × 60 = 780 minutes.
        assertEquals("780", Webapp.value("select time from bk" + Webapp.MONTH + " where persid=?", filenr));
    }

    @Test
    void relayedTerminalGetsItsCommandsThenOk() throws Exception {
        String sn = Webapp.id("T");
        // Webapp.command queues a row in commandq whose text is C:, the job id, a colon and the
        // command.
        String id = Webapp.command(sn, "SEND USERS");

        RelayStandIn.send("wssT003:" + sn);
        // The first request hands out the queued command with a line feed added; the second gets
        // OK because the command was marked executed when it was handed out.
        assertEquals("msgforid:" + sn + ":C:" + id + ":SEND USERS\n", relayed("msgforid:" + sn + ":"));
        RelayStandIn.send("wssT003:" + sn);
        assertEquals("msgforid:" + sn + ":OK", relayed("msgforid:" + sn + ":"));
    }

    @Test
    void relayedNtx875MessageIsAnswered() throws Exception {
        String sn = Webapp.id("E");

        // Ws875Test.register builds the registration body for this serial number, carried by the
        // code wss8750001.
        RelayStandIn.send("wss8750001:" + sn + ":" + Ws875Test.register(sn));

        assertTrue(relayed("msgforid:" + sn + ":").contains("<Response>Register</Response>"));
        // The registration records the terminal in termdef with type 18.
        assertEquals("18", Webapp.value("select termtype from termdef where termnr=?", sn));
    }

    @Test
    void relayedStatusPeriodAndGatedRequests() throws Exception {
        String appid = Webapp.id("A");
        String filenr = Webapp.person("Relay Status", Webapp.number(), appid, "1");
        // Webapp.day gives the employee today's calculated day with one clocking, and
        // GetClocksTest.clocking books 600 minutes on day 05 with mc 1 for the period request.
        Webapp.day(filenr, 1);
        GetClocksTest.clocking(filenr, "05", 600, 1);

        // <SN> with a terminal serial number and type -1 asks for the staff status as a terminal
        // would, so the answer is not refused.
        RelayStandIn.send("wss0003:" + appid + ":<SN>" + Webapp.id("T") + "\t-1");
        assertTrue(relayed("msgforid:" + appid + ":").contains("Relay Status<#>0<#>0<#><CR>"));
        // The period runs from day 05 to day 05 of this month, in yyyyMMdd form.
        RelayStandIn.send("wss0030:" + appid + ":" + Webapp.MONTH + "05:" + Webapp.MONTH + "05");
        // MONTH.substring(4) is the month and substring(2, 4) the two-digit year, so the date
        // reads day.month.year; 600 minutes is 10 × 60, shown as 10:00.
        assertEquals("msgforid:" + appid + ":05." + Webapp.MONTH.substring(4) + "." + Webapp.MONTH.substring(2, 4) + "<#>10:00<#>1<CR>",
                relayed("msgforid:" + appid + ":"));
        // This code is answered <not support function>, the same text as the gated functions over
        // HTTP.
        RelayStandIn.send("wss0012:" + appid + ":" + appid);
        assertEquals("msgforid:" + appid + ":<not support function>", relayed("msgforid:" + appid + ":"));
    }

    @Test
    void pendingCommandsOfModel18TerminalsAreForwardedInOrder() throws Exception {
        // No message is sent here: the two commands queued for RELAY_TERMINAL in Webapp.start
        // reach the relay as srvmsg8xx messages by themselves.
        String sn = Webapp.RELAY_TERMINAL;

        String first = relayed("srvmsg8xx:" + sn + ":");
        String second = relayed("srvmsg8xx:" + sn + ":");

        // The commands arrive in the order they were queued, each after its job id and as an XML
        // body that carries the PIN as UserID.
        assertTrue(first.startsWith("srvmsg8xx:" + sn + ":" + Webapp.RELAY_COMMANDS[0] + ":<?xml") && first.contains("<UserID>71</UserID>"), first);
        assertTrue(second.startsWith("srvmsg8xx:" + sn + ":" + Webapp.RELAY_COMMANDS[1] + ":<?xml") && second.contains("<UserID>72</UserID>"), second);
        // await polls because the executed flag may be set after the message has reached the
        // relay; the first command is read only once after that.
        assertEquals("T", Webapp.await("T", "select executed from commandq where jobid=?", Webapp.RELAY_COMMANDS[1]));
        assertEquals("T", Webapp.value("select executed from commandq where jobid=?", Webapp.RELAY_COMMANDS[0]));
    }
}
