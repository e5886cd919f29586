/*
 * Checks the period data the app gets over the ws1000 WebSocket. clocking writes rows straight
 * into this month's bk table, and getperioddata with an app id and two dates answers them as text,
 * or with a marker when the app or the clockings are missing.
 */
package ConnectionHandling;

import static ConnectionHandling.Webapp.MONTH;
import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The period data of the time-recording app (getClocks), through /iclock/ws1000.
 */
class GetClocksTest {

    @BeforeAll
    static void start() throws Exception {
        Webapp.start();
    }

    /**
     * day is two digits appended to MONTH, time is minutes of the day and mc goes to the mc
     * column; ConnectToProxyTest uses this too.
     */
    static void clocking(String filenr, String day, int time, int mc) throws Exception {
        Webapp.sql("insert into bk" + MONTH + " (persid, date, time, sec, mc) values (?, ?, ?, 0, ?)", filenr, MONTH + day, time, mc);
    }

    @Test
    void periodDataListsTheClockingsOfEachDay() throws Exception {
        String appid = Webapp.id("A");
        String filenr = Webapp.person("Period", Webapp.number(), appid, "1");
        // Inserted out of order and with day 03 outside the period, so the answer shows the
        // sorting by day and time and where the range ends.
        clocking(filenr, "02", 1020, 2);
        clocking(filenr, "02", 480, 1);
        clocking(filenr, "01", 450, 1);
        clocking(filenr, "03", 500, 1);
        String year = MONTH.substring(2, 4);
        String month = MONTH.substring(4, 6);

        try (WsTestClient app = new WsTestClient("/ws1000")) {
            // 450 minutes is 07:30, 480 is 08:00 and 1020 is 17:00; each row ends <CR>, and the
            // answer repeats the request name and app id.
            assertEquals("getperioddata:" + appid + ":"
                    + "01." + month + "." + year + "<#>07:30<#>1<CR>"
                    + "02." + month + "." + year + "<#>08:00<#>1<CR>"
                    + "02." + month + "." + year + "<#>17:00<#>2<CR>",
                    app.ask("getperioddata:" + appid + ":" + MONTH + "01:" + MONTH + "02"));
        }
    }

    @Test
    void periodDataOfAnUnknownAppOrWithoutClockings() throws Exception {
        String appid = Webapp.id("A");
        Webapp.person("Period Empty", Webapp.number(), appid, "1");
        String unknown = Webapp.id("U");

        try (WsTestClient app = new WsTestClient("/ws1000")) {
            // An id with no employee gives <unknown appid>; a known app with no clockings in the
            // range gives <empty>.
            assertEquals("getperioddata:" + unknown + ":<unknown appid>",
                    app.ask("getperioddata:" + unknown + ":" + MONTH + "01:" + MONTH + "02"));
            assertEquals("getperioddata:" + appid + ":<empty>",
                    app.ask("getperioddata:" + appid + ":" + MONTH + "01:" + MONTH + "02"));
        }
    }
}
