/*
 * Drives the iClock HTTP protocol at /iclock/cdata as terminals and the app use it, then checks
 * the text of each answer and the rows it left in termdef, bk and other tables. Terminals are
 * addressed by SN, the app by SN=MACTEL plus its app id. The table parameter selects what a POST
 * carries, and the Stamp or OpStamp it sends is stored in termdef. DATE and startUp are shared
 * with other test classes.
 */
package ConnectionHandling;

import static ConnectionHandling.Webapp.MONTH;
import static ConnectionHandling.Webapp.TODAY;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.concurrent.CompletableFuture;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Terminals and the app over HTTP at /iclock/cdata (iClock).
 */
class IClockTest {

    /**
     * Turns TODAY from yyyyMMdd into yyyy-MM-dd, the form that clocking lines carry;
     * ConnectToProxyTest and Ws1000Test use it too.
     */
    static final String DATE = TODAY.substring(0, 4) + "-" + TODAY.substring(4, 6) + "-" + TODAY.substring(6);

    @BeforeAll
    static void start() throws Exception {
        Webapp.start();
    }

    /**
     * A terminal's start-up GET; the answer lists its options, and the call registers the
     * terminal.
     */
    static String startUp(String sn) throws Exception {
        return Webapp.get("/cdata?SN=" + sn + "&options=all&pushver=2.4.1&language=69");
    }

    @Test
    void terminalStartUpGetsItsOptionsAndRegistersTheTerminal() throws Exception {
        String sn = Webapp.id("T");

        String answer = startUp(sn);

        // Stamp and OpStamp are empty for a terminal that has sent nothing yet.
        assertTrue(answer.startsWith("GET OPTION FROM:" + sn + "\r\nStamp=\r\nOpStamp=\r\n"), answer);
        assertTrue(answer.contains("\r\nDelay=60\r\n"), answer);
        // A terminal registered over HTTP is stored with type 16.
        assertEquals("16", Webapp.value("select termtype from termdef where termnr=?", sn));
    }

    @Test
    void appStartUpGetsItsOptionsAndFunctionKeys() throws Exception {
        String appid = Webapp.id("A");
        Webapp.person("App Start", Webapp.number(), appid, "1");
        // A random code from 100 to 899 keeps this function key apart from rows of earlier runs.
        int code = 100 + (int) (Math.random() * 800);
        Webapp.sql("insert into mcdef (code, name, short, color, showinsoftterm) values (?, 'Dienstgang', 'DG', '255', '1')", code);

        String answer = Webapp.get("/cdata?SN=MACTEL" + appid);

        assertTrue(answer.startsWith("GET OPTION FROM:" + appid + "\r\n"), answer);
        assertTrue(answer.contains("\r\nMobileEnabled\r\n"), answer);
        assertTrue(answer.contains("#function_keys\r\n"), answer);
        // The key line is code, code plus 7, name, short name and colour, joined by #; for code
        // 100 it reads 100#107#Dienstgang#DG#255#.
        assertTrue(answer.contains("\r\n" + code + "#" + (code + 7) + "#Dienstgang#DG#255#\r\n"), answer);
    }

    @Test
    void appClockingIsBooked() throws Exception {
        String appid = Webapp.id("A");
        String filenr = Webapp.person("App Clocking", Webapp.number(), appid, "1");

        // An app clocking is the app id, date and time, then fields separated by tabs, with the
        // line ending in CR LF.
        String answer = Webapp.post("/cdata?SN=MACTEL" + appid + "&table=ATTLOG_MOBILE",
                appid + "\t" + DATE + " 07:30:00\t1\t0\t0\t<#><#>\t0\r\n");

        assertTrue(answer.startsWith("OK<1>#"), answer);
        // 07:30 is 7 × 60 + 30 = 450 minutes.
        assertEquals("450", Webapp.value("select time from bk" + MONTH + " where persid=? and mc=1", filenr));
    }

    @Test
    void twoAppsClockingAtOnceEachGetTheirOwnStatus() throws Exception {
        String present = Webapp.id("A");
        String presentFilenr = Webapp.person("App Present", Webapp.number(), present, "1");
        Webapp.day(presentFilenr, 1);
        String other = Webapp.id("A");
        Webapp.person("App Other", Webapp.number(), other, "1");

        // await waits until the first clocking has put its row into calcta, so the second one
        // starts while the first is still waiting for an answer.
        CompletableFuture<String> answer = CompletableFuture.supplyAsync(() -> clock(present, "07:40:00"));
        Webapp.await("1", "select count(*) from calcta where persid=?", presentFilenr);
        CompletableFuture<String> otherAnswer = CompletableFuture.supplyAsync(() -> clock(other, "07:41:00"));
        // The pause gives the second request time to reach the server before calcta is answered.
        Thread.sleep(1000);
        // the calculation service answers the first clocking while the second one waits
        Webapp.sql("update calcta set returnmsg='2', message='Gebucht' where persid=?", presentFilenr);

        // The first app gets its status and the message written into calcta; the other gets its
        // own plain OK<1># answer.
        assertEquals("<UserStatus=1\r\n>OK<1>#Gebucht", answer.get().trim());
        assertTrue(otherAnswer.get().startsWith("OK<1>#"), otherAnswer.get());
    }

    /**
     * Wraps the post for supplyAsync, whose supplier can't throw checked exceptions.
     */
    static String clock(String appid, String time) {
        try {
            return Webapp.post("/cdata?SN=MACTEL" + appid + "&table=ATTLOG_MOBILE", appid + "\t" + DATE + " " + time + "\t1\t0\t0\t<#><#>\t0\r\n");
        } catch (Exception ex) {
            throw new IllegalStateException(ex);
        }
    }

    @Test
    void appLoginAnswersTheStatusAndUnknownOrDisabledAppsAreRefused() throws Exception {
        String appid = Webapp.id("A");
        String filenr = Webapp.person("App Login", Webapp.number(), appid, "1");
        Webapp.day(filenr, 1);
        String disabled = Webapp.id("A");
        Webapp.person("App Disabled", Webapp.number(), disabled, "0");

        String login = Webapp.post("/cdata?SN=MACTEL" + appid + "&table=ATTLOG_MOBILE",
                appid + "\t" + DATE + " 07:30:00\tI\t0\t0\t<#><#>\t0\r\n");
        String unknown = Webapp.post("/cdata?SN=MACTEL" + Webapp.id("U") + "&table=ATTLOG_MOBILE",
                Webapp.id("U") + "\t" + DATE + " 07:30:00\t1\t0\t0\t<#><#>\t0\r\n");
        String notEnabled = Webapp.post("/cdata?SN=MACTEL" + disabled + "&table=ATTLOG_MOBILE",
                disabled + "\t" + DATE + " 07:30:00\t1\t0\t0\t<#><#>\t0\r\n");

        assertTrue(login.startsWith("OK<1>#<HTML>"), login);
        assertTrue(login.contains("<b>App Login</b>") && login.contains("<b>Anwesend</b>"), login);
        // An unknown app id and a disabled app get different texts, and the disabled one has no #
        // after OK<1>.
        assertEquals("OK<1>#Unknown app ID!", unknown.trim());
        assertEquals("OK<1>mobile clocking not enabled", notEnabled.trim());
        // The login wrote no clocking for the employee.
        assertEquals("0", Webapp.value("select count(*) from bk" + MONTH + " where persid=?", filenr));
    }

    @Test
    void terminalClockingsAreStoredAndTheStampKept() throws Exception {
        String sn = Webapp.id("T");
        startUp(sn);
        String card = Webapp.number();
        String filenr = Webapp.person("Terminal Clocking", card, null, "0");

        // Stamp=9 is stored in termdef.l_clockid and offered again at the next start-up.
        String answer = Webapp.post("/cdata?SN=" + sn + "&table=ATTLOG&Stamp=9", card + "\t" + DATE + " 08:15:30\t0\t1\t0\r\n");

        assertEquals("OK", answer.trim());
        // 08:15:30 is stored as 8 × 60 + 15 = 495 minutes and 30 seconds, after TODAY in the
        // clockings text.
        assertEquals("0", Webapp.value("select imported from clockings where clockstr like ?", "PERSID:" + filenr + "\t" + TODAY + "\t495\t30\t%"));
        assertEquals("495", Webapp.value("select time from bk" + MONTH + " where persid=?", filenr));
        assertEquals("9", Webapp.value("select l_clockid from termdef where termnr=?", sn));
        assertTrue(startUp(sn).contains("\r\nStamp=9\r\n"));
    }

    @Test
    void clockingsWithAJobCodeOrOfAMonthWithoutTableDoNotUseUpTheDatabaseConnections() throws Exception {
        String sn = Webapp.id("T");
        startUp(sn);
        String card = Webapp.number();
        String filenr = Webapp.person("Terminal Job", card, null, "0");
        // 21 posts of a clocking from a month that has no bk table; the test's name states that
        // none of them may use up a database connection, so the post after them still has one.
        for (int i = 0; i < 21; i++) {
            Webapp.post("/cdata?SN=" + sn + "&table=ATTLOG&Stamp=1", card + "\t2019-01-15 06:00:00\t0\t1\t0\r\n");
        }
        StringBuilder body = new StringBuilder();
        // 25 clockings, minutes 10 to 34, each with the job code 1234567 as its last field.
        for (int minute = 10; minute < 35; minute++) {
            body.append(card).append("\t").append(DATE).append(" 06:").append(minute).append(":00\t0\t1\t1234567\r\n");
        }

        String answer = Webapp.post("/cdata?SN=" + sn + "&table=ATTLOG&Stamp=25", body.toString());

        assertEquals("OK", answer.trim());
        // All 25 job clockings of today are booked.
        assertEquals("25", Webapp.value("select count(*) from bk" + MONTH + " where persid=?", filenr));
    }

    @Test
    void repeatedClockingsAreStoredOnceAndUnknownCardsGoToBadbooks() throws Exception {
        String sn = Webapp.id("T");
        startUp(sn);
        String card = Webapp.number();
        String filenr = Webapp.person("Terminal Repeat", card, null, "0");
        String unknownCard = Webapp.number();

        String first = Webapp.post("/cdata?SN=" + sn + "&table=ATTLOG&Stamp=1", card + "\t" + DATE + " 10:00:00\t0\t1\t0\r\n");
        // Two seconds after the first and with a new Stamp, this one counts as a repeat and adds
        // no row.
        String again = Webapp.post("/cdata?SN=" + sn + "&table=ATTLOG&Stamp=2", card + "\t" + DATE + " 10:00:02\t0\t1\t0\r\n");
        String unknown = Webapp.post("/cdata?SN=" + sn + "&table=ATTLOG&Stamp=3", unknownCard + "\t" + DATE + " 10:00:00\t0\t1\t0\r\n");

        assertEquals("OK", first.trim());
        assertEquals("OK", again.trim());
        assertEquals("OK", unknown.trim());
        assertEquals("1", Webapp.value("select count(*) from bk" + MONTH + " where persid=?", filenr));
        // An unknown card goes to badbooks under the card number; 10:00 is 600 minutes.
        assertEquals("600", Webapp.value("select time from badbooks where persid=?", unknownCard));
    }

    @Test
    void terminalUserDataAndFingerprintsAreStored() throws Exception {
        String sn = Webapp.id("T");
        startUp(sn);
        String pin = Webapp.number();
        String quotedPin = Webapp.number();
        // 300 characters in all: enroll00 gets the first 254 and enroll01 the 46 left.
        String template = "A".repeat(254) + "B".repeat(46);

        String user = Webapp.post("/cdata?SN=" + sn + "&table=USERINFO&OpStamp=5", "USER PIN=" + pin + "\tName=Mia\r\n");
        // Double and single quotes in the name must be stored as sent.
        String quoted = Webapp.post("/cdata?SN=" + sn + "&table=USERINFO&OpStamp=5", "USER PIN=" + quotedPin + "\tName=Jo \"JJ\" O'Neil\r\n");
        String finger = Webapp.post("/cdata?SN=" + sn + "&table=FINGERTMP&OpStamp=6",
                "FP PIN=" + pin + "\tFID=0\tSize=300\tValid=1\tTMP=" + template + "\r\n");
        String operations = Webapp.post("/cdata?SN=" + sn + "&table=OPERLOG&OpStamp=7", "OPLOG 4\t0\t" + DATE + " 08:00:00\t0\t0\t0\t0\r\n");

        assertEquals("OK", user.trim());
        assertEquals("OK", finger.trim());
        assertEquals("OK", operations.trim());
        assertEquals("USER PIN=" + pin + "\tName=Mia", Webapp.value("select line1 from ndsuserd where userid=?", pin));
        assertEquals("OK", quoted.trim());
        assertEquals("USER PIN=" + quotedPin + "\tName=Jo \"JJ\" O'Neil", Webapp.value("select line1 from ndsuserd where userid=?", quotedPin));
        assertEquals("A".repeat(254), Webapp.value("select enroll00 from enrollsud where id=?", pin));
        assertEquals("B".repeat(46), Webapp.value("select enroll01 from enrollsud where id=?", pin));
        // l_userid ends at 6, the OpStamp of the FINGERTMP post; the OPERLOG post with OpStamp 7
        // leaves it unchanged.
        assertEquals("6", Webapp.value("select l_userid from termdef where termnr=?", sn));
    }
}
