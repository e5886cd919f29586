/*
 * Drives model-18 terminals' XML protocol against the started web app through WebSocket clients on
 * /ws875, then reads back what the server wrote to the database. Every test first sends the
 * Register message built by register(), which message() wraps in the XML declaration and Message
 * element. After that the test books clockings, returns user data or waits for queued commands
 * pushed as XML. Serial and card numbers come fresh from Webapp for each test.
 */
package ConnectionHandling;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * NTx875 terminals at /iclock/ws875, speaking XML.
 */
class Ws875Test {

    /**
     * Starts the web app once for the whole class; each test then opens its own sockets to it.
     */
    @BeforeAll
    static void start() throws Exception {
        Webapp.start();
    }

    static String message(String content) {
        // The parts are joined by CRLF, and the push checks below look for exactly this
        // "<Message>\r\n<Request>" layout.
        return "<?xml version=\"1.0\"?>\r\n<Message>\r\n" + content + "\r\n</Message>";
    }

    static String register(String sn) {
        return message("<Request>Register</Request>\r\n<DeviceSerialNo>" + sn + "</DeviceSerialNo>");
    }

    @Test
    void terminalRegistersAndIsRecorded() throws Exception {
        String sn = Webapp.id("E");

        try (WsTestClient terminal = new WsTestClient("/ws875")) {
            String answer = terminal.ask(register(sn));

            assertTrue(answer.contains("<Response>Register</Response>") && answer.contains("<DeviceSerialNo>" + sn + "</DeviceSerialNo>")
                    && answer.contains("<Result>OK</Result>"), answer);
        }
        // Read after the socket is closed: registration must have stored the terminal with type
        // 18.
        assertEquals("18", Webapp.value("select termtype from termdef where termnr=?", sn));
    }

    @Test
    void timeLogIsBookedOnceAndItsRepeatConfirmed() throws Exception {
        String sn = Webapp.id("E");
        String card = Webapp.number();
        String filenr = Webapp.person("Ws875 Clocking", card, null, "0");
        String today = Webapp.TODAY;
        // TODAY is split as yyyyMMdd into yyyy-MM-dd and followed by -T08:00:00Z; 08:00 is stored
        // as 480 minutes, which the booking check below expects.
        String event = message("<Event>TimeLog_v2</Event>\r\n<DeviceSerialNo>" + sn + "</DeviceSerialNo>\r\n<UserID>" + card
                + "</UserID>\r\n<AttendStat>DutyOn</AttendStat>\r\n<Time>" + today.substring(0, 4) + "-" + today.substring(4, 6)
                + "-" + today.substring(6) + "-T08:00:00Z</Time>\r\n<TransID>41</TransID>\r\n<LogID>41</LogID>");

        try (WsTestClient terminal = new WsTestClient("/ws875"); WsTestClient other = new WsTestClient("/ws875")) {
            terminal.ask(register(sn));
            // another terminal that registers later does not take over this one's log position
            other.ask(register(Webapp.id("E")));
            // The same event goes out twice without the first answer being read; the test expects
            // a single booking, yet an OK answer that carries TransID 41.
            terminal.send(event);
            String answer = terminal.ask(event);

            assertTrue(answer.contains("<Response>TimeLog_v2</Response>") && answer.contains("<TransID>41</TransID>")
                    && answer.contains("<Result>OK</Result>"), answer);
        }
        // Exactly one row means the repeat was not booked again; DutyOn is expected as mc 1.
        assertEquals("1", Webapp.value("select count(*) from bk" + Webapp.MONTH + " where persid=? and time=480 and mc=1", filenr));
        // The last log id stays 41 for this terminal even though the other terminal registered
        // after it.
        assertEquals("41", Webapp.value("select l_clockid from termdef where termnr=?", sn));
    }

    @Test
    void userDataFromTheTerminalIsStored() throws Exception {
        String sn = Webapp.id("E");
        String userid = Webapp.number();
        // The card travels as Base64 of 8 little-endian bytes, so 4711 must come back as
        // Card=4711.
        String card = Base64.getEncoder().encodeToString(
                ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN).putLong(4711).array());
        // Each letter is followed by a zero byte before Base64; the stored line must hold the
        // plain name Mia.
        String name = Base64.getEncoder().encodeToString("M\0i\0a\0".getBytes(StandardCharsets.UTF_8));

        try (WsTestClient terminal = new WsTestClient("/ws875")) {
            terminal.ask(register(sn));
            // Sent without waiting, like a terminal's reply to GetUserData; asking Login
            // afterwards waits for one answer before the socket closes.
            terminal.send(message("<Response>GetUserData</Response>\r\n<UserID>" + userid + "</UserID>\r\n<Name>" + name
                    + "</Name>\r\n<Privilege>User</Privilege>\r\n<Card>" + card + "</Card>\r\n<Result>Ok</Result>"));
            terminal.ask(message("<Request>Login</Request>\r\n<DeviceSerialNo>" + sn + "</DeviceSerialNo>"));
        }
        // Privilege User is expected as Pri=0, with the fields separated by tabs.
        assertEquals("USER PIN=" + userid + "\tPri=0\tCard=4711\tName=Mia",
                Webapp.value("select line1 from ndsuserd where userid=?", userid));
    }

    @Test
    void pendingUserCommandIsPushedAsXml() throws Exception {
        String sn = Webapp.id("E");
        // a model-18 terminal linked here, not through the relay, which serves those of interface NDS
        Webapp.terminal(sn, "18", "TCP");
        // Pri=14 must be pushed as Administrator, and the name as zero-interleaved bytes with a
        // trailing zero pair.
        String id = Webapp.command(sn, "DATA UPDATE USERINFO PIN=5\tPri=14\tPasswd=\tCard=5\tName=Lea");

        try (WsTestClient terminal = new WsTestClient("/ws875")) {
            terminal.ask(register(sn));
            // Waits up to 45 seconds for the push and skips empty messages.
            String pushed = terminal.next(45);

            assertNotNull(pushed);
            assertTrue(pushed.contains("<Request>SetUserData</Request>") && pushed.contains("<UserID>5</UserID>")
                    && pushed.contains("<Privilege>Administrator</Privilege>"), pushed);
            String name = Base64.getEncoder().encodeToString("L\0e\0a\0\0\0".getBytes(StandardCharsets.UTF_8));
            assertTrue(pushed.contains("<Name>" + name + "</Name>"), pushed);
            assertEquals("T", Webapp.await("T", "select executed from commandq where jobid=?", id));
        }
    }

    @Test
    void eachTerminalGetsItsOwnCommandsAndOneThatCantBeReadIsPassedOver() throws Exception {
        String sn = Webapp.id("E");
        Webapp.terminal(sn, "18", "TCP");
        // A USERINFO update that holds only a PIN is the command that can't be read; it is queued
        // before the datetime update.
        String unreadable = Webapp.command(sn, "DATA UPDATE USERINFO PIN=6");
        Webapp.command(sn, "UPDATE DATETIME");

        try (WsTestClient terminal = new WsTestClient("/ws875")) {
            terminal.ask(register(sn));
            // a terminal that registers after it and leaves again
            try (WsTestClient other = new WsTestClient("/ws875")) {
                other.ask(register(Webapp.id("E")));
            }
            // Gives up to 90 seconds; the first non-empty push must be the SetDeviceInfoExt of the
            // later datetime command.
            String pushed = terminal.next(90);

            assertNotNull(pushed);
            assertTrue(pushed.contains("<Message>\r\n<Request>SetDeviceInfoExt</Request>") && pushed.contains("</Message>"), pushed);
            // The unreadable command is still marked executed, although the first push belonged to
            // the command after it.
            assertEquals("T", Webapp.value("select executed from commandq where jobid=?", unreadable));
        }
    }
}
