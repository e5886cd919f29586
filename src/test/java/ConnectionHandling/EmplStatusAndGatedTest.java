/*
 * Checks over HTTP how the webapp answers staff-status requests and requests for the functions
 * behind the licence. Each test makes its own employees with new ids through Webapp, posts
 * plain-text bodies and checks the text of the answer.
 */
package ConnectionHandling;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Employee status and the functions behind the product's licence, over HTTP.
 */
class EmplStatusAndGatedTest {

    @BeforeAll
    static void start() throws Exception {
        Webapp.start();
    }

    @Test
    void terminalGetsTheStatusOfTheStaffButAnAppIsGated() throws Exception {
        // This employee has an app id but is still listed, because the request comes from a
        // terminal.
        String filenr = Webapp.person("Status Present", Webapp.number(), Webapp.id("A"), "1");
        Webapp.day(filenr, 1);
        String appid = Webapp.id("A");
        Webapp.person("Status App", Webapp.number(), appid, "1");

        // A body starting <SN> is read as coming from a terminal; a bare app id with type -1 is
        // refused.
        String byTerminal = Webapp.post("/GetEmplStatus", "<SN>" + Webapp.id("T") + "\t-1");
        String byApp = Webapp.post("/GetEmplStatus", appid + "\t-1");

        assertTrue(byTerminal.contains("Status Present<#>0<#>0<#><CR>"), byTerminal);
        // The app's request gets nothing but the refusal text.
        assertEquals("<not support function>", byApp.trim());
    }

    @Test
    void statusRequestTypesListThePresentOrTheAbsent() throws Exception {
        String card = Webapp.number();
        String present = Webapp.person("Status In", card, null, "0");
        // With 3 clockings the employee is listed with status 0, and the one below with 2
        // clockings with status 1.
        Webapp.day(present, 3);
        String absent = Webapp.person("Status Out", Webapp.number(), null, "0");
        Webapp.day(absent, 2);
        String sn = Webapp.id("T");

        // Type 0 lists only the present and type 1 only the absent, each with that number after
        // the name.
        String presentList = Webapp.post("/GetEmplStatus", "<SN>" + sn + "\t0");
        String absentList = Webapp.post("/GetEmplStatus", "<SN>" + sn + "\t1");
        // a card without a type asks for the present, as the type 0
        String byCard = Webapp.post("/GetEmplStatus", "<UID>" + card);

        assertTrue(presentList.contains("Status In<#>0<#>"), presentList);
        assertFalse(presentList.contains("Status Out<#>"), presentList);
        assertTrue(absentList.contains("Status Out<#>1<#>"), absentList);
        assertFalse(absentList.contains("Status In<#>"), absentList);
        assertTrue(byCard.contains("Status In<#>0<#>"), byCard);
    }

    @Test
    void functionsBehindTheLicenceAreNotSupportedWithoutIt() throws Exception {
        String appid = Webapp.id("A");
        Webapp.person("Gated", Webapp.number(), appid, "1");

        // Each of these answers <not support function> for an app without the licence.
        assertTrue(Webapp.post("/GetOpenProjects", appid).contains("<not support function>"));
        assertTrue(Webapp.post("/GetWorks", appid).contains("<not support function>"));
        assertTrue(Webapp.post("/GetCostCenters", appid).contains("<not support function>"));
        assertTrue(Webapp.post("/GetRequestCodes", appid).contains("<not support function>"));
        // The correction request names the app as MACTEL plus the app id, as the app's other HTTP
        // requests do.
        assertTrue(Webapp.post("/CorrRequest?SN=MACTEL" + appid + "&type=Absence", appid + "\t1\t" + Webapp.TODAY + "\t" + Webapp.TODAY + "\t2")
                .contains("<not support function>"));
        // These three answer with other wording, <not supported function>, so a check for one text
        // does not match the other.
        assertTrue(Webapp.post("/GetRequestStatus", appid + "\t0").contains("<not supported function>"));
        assertTrue(Webapp.post("/GetRequestsToManage", appid + "\t0").contains("<not supported function>"));
        assertTrue(Webapp.post("/ManageRequest", appid + "\t1\t1").contains("<not supported function>"));
    }
}
