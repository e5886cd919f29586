/*
 * Returns the status of the employees a requester may see, as name<#>status<#>mc<#>persid<CR>
 * lines built from the ct month tables for today and yesterday. manageRequest splits the body into
 * an identity and a request type, and decides whether the identity is an appid, a <SN> serial or a
 * <UID> card number. getData checks the licence or resolves the person, then hands over to
 * getStatus. getStatus first builds the comma-separated list of visible persons, then runs the
 * status query chosen by requesttype. State travels between these steps in the instance fields,
 * which manageRequest resets for each request.
 */
package ConnectionHandling.app;

import ConnectionHandling.app.tools.IclockException;
import ConnectionHandling.app.tools.Tools;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.SingleThreadModel;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@SuppressWarnings("deprecation")    // request state is kept in fields: each concurrent request gets an instance of its own
public class GetEmplStatus extends HttpServlet implements SingleThreadModel {

    /**
     * Set at the start of processRequest and read by getBody; it belongs only to the current
     * request.
     */
    private HttpServletRequest cRequest;
    private HttpServletResponse cResponse;
    /**
     * The requester's filenr, set by getPersidByAppID or getPersidByUID. getStatus also uses it as
     * the first entry of the visible-person list.
     */
    private String persid;
    private String appid;
    /**
     * Identity after a <SN> prefix. When it is set, getStatus lists all enabled persons.
     */
    private String sn = "";
    /**
     * Card number after a <UID> prefix, matched against persstam.cardnr.
     */
    private String userid = "";
    /**
     * Second tab field of the body. -1 returns every row with a computed status, 0 to 3 return
     * only rows of that status, and any other value returns nothing.
     */
    private int requesttype;
    boolean useISO = true;

    /**
     * Processes requests for both HTTP <code>GET</code> and
     * <code>POST</code> methods.
     *
     * @param request servlet request
     * @param response servlet response
     * @throws ServletException if a servlet-specific error occurs
     * @throws IOException if an I/O error occurs
     */
    protected void processRequest(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {
        cRequest = request;
        cResponse = response;
        String packageBody = getBody();
        String returnString = manageRequest(packageBody);		// do the work

        // An empty result writes nothing, so the client gets an empty response body.
        if (!returnString.isEmpty()) {	// no answer otherwise
            cResponse.setContentType("text/plain");
            try (PrintWriter out = cResponse.getWriter()) {
                out.println(returnString);
            }
        }
    }

    String manageRequest(String packageBody) {
        String returnString = "";
        // Reset because the instance keeps its fields between the requests it serves in turn.
        requesttype = 0;
        sn = "";
        userid = "";

        appid = packageBody.trim();
        String[] explode = appid.split("\t");
        // Example: "A1\t2\r\n" is trimmed and split into appid "A1" and requesttype 2. With only
        // one field the type stays 0. A second field that is not a number throws
        // NumberFormatException out of this method.
        if (explode.length >= 2) {	// second field is the request type
            appid = explode[0];
            String sType = explode[1];
            requesttype = Integer.parseInt(sType.trim());
        }

        // The <SN> check runs first, and after it appid is empty, so one body cannot set both sn
        // and userid. Example: "<UID>4711\t0" leaves sn empty, userid "4711" and appid empty.
        if (appid.startsWith("<SN>")) {         //if sn registered, empty appid !!
            sn = appid.substring(4);
            appid = "";
        }

        if (appid.startsWith("<UID>")) {         //if uid registered, empty appid !!
            userid = appid.substring(5);
            appid = "";
        }

        // Database or I/O errors are logged and leave the result empty, so no response text is
        // written.
        try {
            try {
                returnString = getData();
            } catch (IOException ex) {
                Logger.getLogger(GetEmplStatus.class.getName()).log(Level.SEVERE, null, ex);
            }
        } catch (SQLException ex) {
            Logger.getLogger(GetEmplStatus.class.getName()).log(Level.SEVERE, null, ex);
        }
        
        return returnString;
    }

    private String getData() throws IOException, SQLException {
        String returnString = "";

        // This connection is closed in the finally block. The persid lookups and getStatus each
        // open their own connection.
        Connection conn = DBHandler.datasource.getConnection();
        try {
        Statement statement = conn.createStatement();

        // The single & evaluates both sides; this branch handles a plain appid. Only this branch
        // needs the licence row, and here only "C" at index 8 of ll is checked.
        if (sn.isEmpty() & userid.isEmpty()) {                  // registered by appid

            String sql = "select ll from lctmp";
            boolean fctsupported = false;

            ResultSet rs = statement.executeQuery(sql);
            if (rs.next()) {
                String licence = rs.getString("ll");

                String version = licence.substring(8, 9);

                if (version.equals("C")) {
                    fctsupported = true;
                }
            }

            // An appid with no persstam row answers "<unknown appid>".
            if (fctsupported) {
                getPersidByAppID();

                if (!persid.isEmpty()) {
                    returnString = getStatus();
                } else {
                    returnString = "<unknown appid>";
                }
            } else {
                returnString = "<not support function>";
            }
        } else if (userid.isEmpty()) {
            returnString = getStatus();     // for desktop SN registration
        } else {
            // An unknown card leaves persid empty and the result empty, so nothing is written.
            getPersidByUID(userid);         //find persid by user card

            if (!persid.isEmpty()) {
                returnString = getStatus();
            }
        }

        statement.close();
        } finally {
            conn.close();
        }

        return returnString;		// do the report, return
    }

    /**
     * Reads every body line and ends each with CRLF. On a read error the text read so far is
     * returned.
     */
    private String getBody() {
        StringBuilder sB = new StringBuilder();
        BufferedReader bR = null;
        String line = null;

        try {
            bR = cRequest.getReader();
            while ((line = bR.readLine()) != null) {
                sB = sB.append(line);
                sB = sB.append("\r\n");
            }
        } catch (IOException ex) {
            System.err.println(ex);
        } finally {
            if (bR != null) {
                try {
                    bR.close();
                } catch (IOException ex) {
                    System.err.println(ex);
                }
            }
        }
        return sB.toString();
    }

    /**
     * Takes filenr of the first persstam row with this appid and does not look at atm. persid
     * stays empty when no row matches.
     */
    private void getPersidByAppID() throws SQLException {
        try (Connection conn = DBHandler.datasource.getConnection()) {
            persid = "";

            String sql = "select filenr,atm from persstam where appid=?";
            PreparedStatement statement = conn.prepareStatement(sql);
            statement.setString(1, appid);

            ResultSet rs = statement.executeQuery();
            if (rs.next()) {
                persid = rs.getString("filenr");
            }

            rs.close();
        }
    }

    /**
     * The same lookup keyed by cardnr. The parameter shadows the field of the same name.
     */
    private void getPersidByUID(String userid) throws SQLException {
        try (Connection conn = DBHandler.datasource.getConnection()) {
        
            persid = "";

            String sql = "select filenr from persstam where cardnr=?";
            PreparedStatement statement = conn.prepareStatement(sql);
            statement.setString(1, userid);

            ResultSet rs = statement.executeQuery();

            if (rs.next()) {
                persid = rs.getString("filenr");
            }

            rs.close();
        }
    }

// Construct SQL query for employee status, limited to the staff visible to the requester (reception right or adgroup)
    private String getStatus() throws SQLException {
        // Closed in the outer finally. The one Statement runs up to three queries in turn, and
        // each executeQuery closes the ResultSet the Statement returned before.
        Connection conn = DBHandler.datasource.getConnection();
        try {
        Statement statement = conn.createStatement();
        
        String returnString = "";
        String sql = "";

        String timeStamp = new SimpleDateFormat("HH:mm").format(new Date());

        Tools tools = new Tools();
        int time = 0;
        try {
            // If parsing the HH:mm stamp fails, the error is logged and time stays 0.
            time = tools.parseTime(timeStamp);
        } catch (IclockException ex) {
            Logger.getLogger(GetEmplStatus.class.getName()).log(Level.SEVERE, null, ex);
        }

        String timemorning = Integer.toString(time);
        // Both bounds are compared as numbers inside the SQL text. Example: time 90 gives "90" for
        // today's rows and "1530" for yesterday's.
        String timeaftermidnight = Integer.toString(time + 1440);

        Date datetoday = new Date();
        // The first six characters of these yyyyMMdd strings name the month table, ct followed by
        // year and month. On the first day of a month, yesterday's rows therefore come from the
        // previous month's table.
        String today = new SimpleDateFormat("yyyyMMdd").format(datetoday);

        TimeZone tz = TimeZone.getDefault();
        Calendar cal = GregorianCalendar.getInstance(tz);
        cal.setTime(datetoday);

        // Calendar rolls month and year as needed, so yesterday is correct across month and year
        // ends.
        cal.add(Calendar.DAY_OF_MONTH, -1);

        String yesterday = "";
        yesterday = new SimpleDateFormat("yyyyMMdd").format(cal.getTime());

        // The visible-person list always starts with the requester, and ids found below are
        // appended. Example: persid "17" with rows 3 and 5 gives "17,3,5", which fills every
        // cardnr in (...) clause.
        String persids = this.persid;

        boolean receptionisset = false;

        // A requester with reception=1 in persstam sees every person whose disabled is "F".
        // Otherwise the list holds the persons with instance 0 in any adgroup where the requester
        // has a row with instance above 0.
        if (sn.isEmpty()) {         //no sn logged in for desktop app
            sql = "select reception from persstam where filenr=" + this.persid + " and reception=1";        //is receptionist by employee profile ?

            ResultSet rs = statement.executeQuery(sql);
            if (rs.next()) {
                sql = "select filenr as persid from persstam where disabled=\"F\"";
                // receptionisset later blanks the persid column of every output line.
                receptionisset = true;
            } else {
                sql = "select persid from adgroup_employee where instance=0 and adgroup_id in (select * from (select adgroup_id from adgroup_employee where instance > 0 and persid=" + this.persid + ")AS subquery)";      //is receptionist in adgroup ?
            }
            rs.close();
        } else {                            //sn is registered
            // A <SN> request is treated like the reception case: all enabled persons, with the
            // persid column blank.
            sql = "select filenr as persid from persstam where disabled=\"F\"";
            receptionisset = true;
        }

        if (!sql.isEmpty()) {           //execute staff list query (personalised or generic)

            ResultSet rs = statement.executeQuery(sql);
            while (rs.next()) {
                persids = persids + "," + rs.getString("persid");
            }

            rs.close();

        }

// Employee status query, differs by request type

        switch (requesttype) {
            // Each case unions today's rows with hard12 not later than timemorning and yesterday's
            // rows with hard11 above timeaftermidnight. It joins persstam on cardnr and drops rows
            // without a name. Case -1 takes every such row, and the status is worked out per row
            // further down.
            case -1:
                sql = "select filenr,name,mc,hard15 from (" +
                        "select cardnr, mc, hard12, hard11, hard15 from ct" + today.substring(0, 6) +
                        " where datum = " + today + " and hard12 <=" + timemorning + " and cardnr in ("+persids+")" +
                        " union " +
                        "select cardnr, mc, hard12, hard11, hard15 from ct" + (yesterday.substring(0, 6)) +
                        " where datum = " + yesterday + " and " + timeaftermidnight + "< hard11 and cardnr in ("+persids+")" +
                        ")cttable left join persstam on cttable.cardnr = filenr where name is not null  order by name";
                break;
            // Only rows with an odd hard15.
            case 0:
                sql = "select filenr,name,mc,hard15 from (" +
                        "select cardnr, mc, hard12, hard11, hard15 from ct" + today.substring(0, 6) +
                        " where datum = " + today + " and hard12 <= " + timemorning + " and MOD(hard15, 2) = 1 and cardnr in ("+persids+")" +
                        " union " +
                        "select cardnr, mc, hard12, hard11, hard15 from ct" + yesterday.substring(0, 6) +
                        " where datum = " + yesterday + " and " + timeaftermidnight + "< hard11  and MOD(hard15, 2) = 1 and cardnr in ("+persids+")" +
                        ")cttable left join persstam on cttable.cardnr = filenr where name is not null order by name";
                break;
            // Only rows with hard15 above 0 and even.
            case 1:
                sql = "select filenr,name,mc,hard15 from (" +
                        "select cardnr, mc, hard12, hard11, hard15 from ct" + today.substring(0, 6) +
                        " where datum = " + today + " and hard12 <= " + timemorning + " and hard15 > 0 AND MOD(hard15, 2) = 0 and cardnr in ("+persids+")" +
                        " union " +
                        "select cardnr, mc, hard12, hard11, hard15 from ct" + yesterday.substring(0, 6) +
                        " where datum = " + yesterday + " and " + timeaftermidnight + " < hard11 and hard15 > 0 AND MOD(hard15, 2) = 0 and cardnr in ("+persids+")" +
                        ")cttable left join persstam on cttable.cardnr = filenr where name is not null order by name";
                break;
            // Only rows with hard15 of 0 and mc equal to -1.
            case 2:
                sql = "select filenr,name,mc,hard15 from (" +
                        "select cardnr, mc, hard12, hard11, hard15 from ct" + today.substring(0, 6) +
                        " where datum = " + today + " and hard12 <= " + timemorning + " and hard15 = 0 AND mc=-1 and cardnr in ("+persids+")" +
                        " union " +
                        "select cardnr, mc, hard12, hard11, hard15 from ct" + yesterday.substring(0, 6) +
                        " where datum = " + yesterday + " and " + timeaftermidnight + " < hard11 and hard15 =0 AND mc=-1 and cardnr in ("+persids+")" +
                        ")cttable left join persstam on cttable.cardnr = filenr where name is not null  order by name";
                break;
            // Only rows with hard15 of 0 and mc above 0.
            case 3:
                sql = "select filenr,name,mc,hard15 from (" +
                        "select cardnr, mc, hard12, hard11, hard15 from ct" + today.substring(0, 6) +
                        " where datum = " + today + " and hard12 <=" + timemorning + " and hard15 = 0 AND mc > 0 and cardnr in ("+persids+")" +
                        " union " +
                        "select cardnr, mc, hard12, hard11, hard15 from ct" + yesterday.substring(0, 6) +
                        " where datum = " + yesterday + " and " + timeaftermidnight + "< hard11  and hard15 =0 AND mc > 0 and cardnr in ("+persids+")" +
                        ")cttable left join persstam on cttable.cardnr = filenr where name is not null  order by name";
                break;
            // No query runs, so the method returns an empty string and processRequest writes
            // nothing.
            default:
                sql = "";       // no status query for another type
                break;
        }

        if (!sql.isEmpty()) {
            ResultSet rs = statement.executeQuery(sql);

            while (rs.next()) {
                String name = rs.getString("name");
                // This local name shadows the field. It stays empty for reception and <SN>
                // requests; otherwise it carries filenr.
                String persid = "";
                
                if (!receptionisset) {
                    persid = rs.getString("filenr");
                }

                try {
                    if (useISO) {
                        // Re-reads the UTF-8 bytes as ISO-8859-1, one character per byte.
                        name = new String(name.getBytes("UTF-8"), "ISO-8859-1");
                    }
                } catch (UnsupportedEncodingException ex) {
                    Logger.getLogger(GetEmplStatus.class.getName()).log(Level.SEVERE, null, ex);
                }
                // For types 0 to 3, the status is the request type itself.
                String status = Integer.toString(requesttype);
                String mc = rs.getString("mc");

                // Type -1 derives the status per row. A hard15 of 0 gives 3 when mc is above 0 and
                // 2 otherwise; a non-zero hard15 gives 1 when even and 0 when odd. Example: hard15
                // "4" gives "1", and hard15 "0" with mc "2" gives "3".
                if (requesttype < 0) {
                    int noClockings = Integer.parseInt(rs.getString("hard15"));

                    if (noClockings == 0) {
                        if (Integer.parseInt(mc) > 0) {
                            status = "3";
                        } else {
                            status = "2";       //no clockings yet
                        }
                    } else {
                        if (noClockings % 2 == 0) {
                            status = "1";
                        } else {
                            status = "0";
                        }
                    }
                }

                // Example line for a non-reception requester: "<name><#>0<#>5<#>17<CR>".
                returnString = returnString + name + "<#>" + status + "<#>" + mc + "<#>" + persid + "<CR>";
            }

            // A status query that matched nothing answers "<empty>", which differs from the empty
            // string returned for an unknown type or card.
            if (returnString.isEmpty()) {
                returnString = "<empty>";
            }

            rs.close();
        }
        return returnString;
        } finally {
            conn.close();
        }
    }

    // <editor-fold defaultstate="collapsed" desc="HttpServlet methods. Click on the + sign on the left to edit the code.">
    /**
     * Handles the HTTP <code>GET</code> method.
     *
     * @param request servlet request
     * @param response servlet response
     * @throws ServletException if a servlet-specific error occurs
     * @throws IOException if an I/O error occurs
     */
    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {
        // GET and POST are handled identically.
        processRequest(request, response);
    }

    /**
     * Handles the HTTP <code>POST</code> method.
     *
     * @param request servlet request
     * @param response servlet response
     * @throws ServletException if a servlet-specific error occurs
     * @throws IOException if an I/O error occurs
     */
    @Override
    protected void doPost(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {
        processRequest(request, response);
    }

    /**
     * Returns a short description of the servlet.
     *
     * @return a String containing servlet description
     */
    @Override
    public String getServletInfo() {
        return "Short description";
    }// </editor-fold>

}
