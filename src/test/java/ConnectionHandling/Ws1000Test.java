/*
 * Talks to /iclock/ws1000 over a WebSocket as NTx990/1000 terminals and apps do, through
 * WsTestClient, whose ask sends one text message and returns the reply. Each reply starts with a
 * word and a colon that name what it answers. After the exchange the tests check rows in bk,
 * termdef and commandq.
 */
package ConnectionHandling;

import static ConnectionHandling.IClockTest.DATE;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * NTx990/1000 terminals and apps at /iclock/ws1000.
 */
class Ws1000Test {

    @BeforeAll
    static void start() throws Exception {
        Webapp.start();
    }

    @Test
    void terminalConnectsPingsAndClocks() throws Exception {
        String sn = Webapp.id("T");
        String card = Webapp.number();
        String filenr = Webapp.person("Ws Clocking", card, null, "0");

        try (WsTestClient terminal = new WsTestClient("/ws1000")) {
            // clientid is answered connected with the same id, and the terminal is then stored in
            // termdef with type 16.
            assertEquals("connected:" + sn, terminal.ask("clientid:" + sn));
            assertEquals("ping:" + sn, terminal.ask("ping:" + sn));
            // clockings of a month that has no table can't be stored: they are answered so, and use up no connection
            for (int i = 0; i < 21; i++) {
                // The number after the serial number, here 18, comes back in returnmsg, so an
                // answer can be matched to its clocking; NOOP answers a month that has no table.
                assertEquals("returnmsg:18:NOOP", terminal.ask("clk:" + sn + ":18:" + card + "\t2019-01-15 09:00:00\t1\t0\t0\t<#><#>\t1"));
            }
            String answer = terminal.ask("clk:" + sn + ":17:" + card + "\t" + DATE + " 09:00:00\t1\t0\t0\t<#><#>\t0");

            assertTrue(answer.startsWith("returnmsg:17:"), answer);
        }
        // 09:00 is 540 minutes.
        assertEquals("540", Webapp.value("select time from bk" + Webapp.MONTH + " where persid=?", filenr));
        assertEquals("16", Webapp.value("select termtype from termdef where termnr=?", sn));
    }

    @Test
    void pendingCommandsAreHandedOutOneByOne() throws Exception {
        String sn = Webapp.id("T");
        String first = Webapp.command(sn, "DATA UPDATE USERINFO PIN=1\tPri=0\tPasswd=\tCard=1\tName=Eva");
        String second = Webapp.command(sn, "SEND USERS");

        try (WsTestClient terminal = new WsTestClient("/ws1000")) {
            // srvcmd takes the serial number bare or after <SN>; each call hands out the oldest
            // pending command with a line feed added, and a bare srvcmd: once none is left.
            assertEquals("srvcmd:C:" + first + ":DATA UPDATE USERINFO PIN=1\tPri=0\tPasswd=\tCard=1\tName=Eva\n",
                    terminal.ask("srvcmd:" + sn));
            assertEquals("srvcmd:C:" + second + ":SEND USERS\n", terminal.ask("srvcmd:<SN>" + sn));
            assertEquals("srvcmd:", terminal.ask("srvcmd:" + sn));
        }
        // Handing a command out marks it executed in commandq.
        assertEquals("T", Webapp.value("select executed from commandq where jobid=?", first));
        assertEquals("T", Webapp.value("select executed from commandq where jobid=?", second));
    }

    @Test
    void appGetsItsInitialDataWithTheTerminalInfo() throws Exception {
        String sn = Webapp.id("T");
        // A type 16 terminal with terminfo Lobby, which the answer must end with.
        Webapp.terminal(sn, "16", "NDS");
        Webapp.sql("update termdef set terminfo='Lobby' where termnr=?", sn);

        try (WsTestClient app = new WsTestClient("/ws1000")) {
            String answer = app.ask("getinitialdata:<SN>" + sn);

            // Here GET OPTION FROM: has no id after it.
            assertTrue(answer.startsWith("getinitialdata:GET OPTION FROM:\r\n"), answer);
            assertTrue(answer.contains("#function_keys\r\n"), answer);
            assertTrue(answer.endsWith("<#terminfo>Lobby</#terminfo>"), answer);
        }
    }

    @Test
    void personalInfoAndStaffStatusAreAnswered() throws Exception {
        String card = Webapp.number();
        String filenr = Webapp.person("Ws Personal", card, null, "0");
        Webapp.day(filenr, 1);

        try (WsTestClient terminal = new WsTestClient("/ws1000")) {
            String personal = terminal.ask("personalinfo:" + card);
            String staff = terminal.ask("emplstatus:<SN>" + Webapp.id("T") + "\t-1");

            // The answer opens with OK<1>#, the name and a blank line; Anwesend is the employee's
            // status text.
            assertTrue(personal.startsWith("personalinfo:OK<1>#Ws Personal\n\n"), personal);
            assertTrue(personal.contains("Anwesend"), personal);
            assertTrue(staff.startsWith("emplstatus:") && staff.contains("Ws Personal<#>0<#>0<#><CR>"), staff);
        }
    }

    @Test
    void appRequestsBehindTheLicenceAreNotSupported() throws Exception {
        String appid = Webapp.id("A");
        Webapp.person("Ws Gated", Webapp.number(), appid, "1");

        try (WsTestClient app = new WsTestClient("/ws1000")) {
            // Gated requests are refused with the same texts as over HTTP, after the reply's name.
            assertEquals("projects:<not support function>", app.ask("getopenprojects:" + appid));
            assertEquals("requeststomanage:<not supported function>", app.ask("requeststomanage:" + appid + "\t0"));
        }
    }
}
