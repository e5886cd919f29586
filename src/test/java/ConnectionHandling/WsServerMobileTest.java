/*
 * Checks the mobile app's text protocol on /wssMobile. The app identifies itself with
 * clientid:<sn>, sends clockings as clk:<sn>:<seq>:<tab-separated fields> and fetches queued
 * commands with srvcmd:<sn>. Each request is answered on the same socket, and bookings are
 * verified through Webapp afterwards.
 */
package ConnectionHandling;

import static ConnectionHandling.IClockTest.DATE;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The mobile app at /iclock/wssMobile.
 */
class WsServerMobileTest {

    @BeforeAll
    static void start() throws Exception {
        Webapp.start();
    }

    @Test
    void appConnectsAndItsClockingIsAnsweredByAPushedMessage() throws Exception {
        String sn = Webapp.id("M");
        String card = Webapp.number();
        String filenr = Webapp.person("Mobile Clocking", card, null, "0");

        try (WsTestClient app = new WsTestClient("/wssMobile")) {
            assertEquals("connected:" + sn, app.ask("clientid:" + sn));
            // clockings of a month that has no table can't be stored: they are answered so, and use up no connection
            for (int i = 0; i < 21; i++) {
                // Each answer echoes sequence number 6 with NOOP, 21 times in a row.
                assertEquals("returnmsg:6:NOOP", app.ask("clk:" + sn + ":6:" + card + "\t2019-01-15 11:00:00\t2\t0\t0\t<#><#>\t1"));
            }
            String pushed = app.ask("clk:" + sn + ":5:" + card + "\t" + DATE + " 11:00:00\t2\t0\t0\t<#><#>\t0");

            assertTrue(pushed.startsWith("returnmsg:5:"), pushed);
        }
        // 11:00 is stored as 660 minutes; mc 2 matches the third field of the clocking line.
        assertEquals("2", Webapp.value("select mc from bk" + Webapp.MONTH + " where persid=? and time=660", filenr));
    }

    @Test
    void appGetsThePendingCommands() throws Exception {
        String sn = Webapp.id("M");
        String id = Webapp.command(sn, "SEND USERS");

        try (WsTestClient app = new WsTestClient("/wssMobile")) {
            // Each pending command is listed as C:<jobid>:<text> followed by a newline; the empty
            // second reply shows it is handed out once.
            assertEquals("srvcmd:C:" + id + ":SEND USERS\n", app.ask("srvcmd:" + sn));
            assertEquals("srvcmd:", app.ask("srvcmd:" + sn));
        }
    }
}
