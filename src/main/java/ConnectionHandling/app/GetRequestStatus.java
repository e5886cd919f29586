/*
 * Answers a plain-text query with one employee's absence requests. processRequest reads the body,
 * and manageRequest splits it into an identifier and a request type, which it stores in fields.
 * getData then checks the first lctmp row, resolves persid by card number or by appid, and calls
 * getStatus to build one <#>-separated record per booking. Because cRequest, cResponse, appid,
 * userid, persid and requesttype pass state between these calls, manageRequest must run before
 * getData, and a persid lookup must run before getStatus. Replies are records or marker strings,
 * and nothing is written when the result is empty.
 */
package ConnectionHandling.app;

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

/**
 * Servlet getting the status of the requests (absences) of an employee
 */
@SuppressWarnings("deprecation")    // request state is kept in fields: each concurrent request gets an instance of its own
public class GetRequestStatus extends HttpServlet implements SingleThreadModel {

    // current request-data
    private HttpServletRequest cRequest;
    private HttpServletResponse cResponse;

    // variables to handle the request
    private String persid;
    /**
     * After manageRequest this holds the first body field, or it is empty when that field carried
     * the <UID> prefix; getData uses this emptiness to choose the lookup.
     */
    private String appid;
    /**
     * Card number taken from behind the <UID> prefix; it is only assigned when that prefix is
     * present.
     */
    private String userid;
    
    /**
     * Selects the query in getStatus: 0 gives open requests and 1 gives finished ones; any other
     * value leaves the SQL empty and the reply empty.
     */
    private int requesttype;

    /**
     * When true, each output string's UTF-8 bytes are reread as ISO-8859-1, so every non-ASCII
     * character becomes several characters; for example, a two-byte character turns into two.
     */
    boolean useISO=true;
    
    /**
     * The body must be read here first, because manageRequest parses it and the reader can only be
     * consumed once.
     */
    protected void processRequest(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {

        cRequest=request;
        cResponse=response;
        String packageBody=getBody();
        String returnString=manageRequest(packageBody);
        
        // An empty result comes from an exception logged in manageRequest or from a request type
        // other than 0 or 1; no content is written in that case.
        if (!returnString.isEmpty()){
            cResponse.setContentType("text/plain");
            // Closing the writer through try-with-resources flushes and ends the response body.
            try (PrintWriter out = cResponse.getWriter()) {
                out.println(returnString);
            }
        }
        
    }

    // Requests management ----------------------------------------------------
    /* Expect two strings separated by tab<HT>
        argument 1  = appid, or <UID> followed by the card number
        argument 2  = request-type (0=open requests of the employee, 1=finished requests of the last 180 days)
    
    */
    String manageRequest(String packageBody){
        String returnString="";

        // Reset on each call because the field outlives a request; a body without a tab keeps type
        // 0.
        requesttype=0;

        // split the body into appid and request type
        appid=packageBody.trim();
        // Example: the body "abc\t1\r\n" trims to "abc\t1" and splits into "abc" and "1", giving
        // appid abc and type 1. A second field that is not an integer makes parseInt throw
        // NumberFormatException, which is not caught in this method.
        String[] explode=appid.split("\t");
        if (explode.length>=2) {
            appid=explode[0];
            String sType=explode[1];
            requesttype=Integer.parseInt(sType.trim());
        }
        
        // The prefix <UID> has five characters, so "<UID>4711" leaves userid "4711". Clearing
        // appid makes getData use the card-number lookup.
        if (appid.startsWith("<UID>")){
            userid=appid.substring(5);
            appid="";
        }
 
        // Both exception kinds are only logged, so returnString stays "" and processRequest writes
        // nothing.
        try {
            returnString=getData();
        } catch (IOException ex) {
            Logger.getLogger(GetRequestStatus.class.getName()).log(Level.SEVERE, null, ex);
        } catch (SQLException ex) {
            Logger.getLogger(GetRequestStatus.class.getName()).log(Level.SEVERE, null, ex);
        }
        
        return returnString;
    }

    // Request bodies ---------------------------------------------------------
    private String getBody() {
        StringBuilder sB = new StringBuilder();
        BufferedReader bR = null;
        String line = null;
        try { bR = cRequest.getReader();
            while ((line = bR.readLine()) != null) {
                sB = sB.append(line);
                // Every line gets CRLF appended, so the text ends with a line break;
                // manageRequest's trim removes it before splitting.
                sB = sB.append("\r\n");
            }
        } catch (IOException ex) {
            // A read error is printed, and whatever was read before it is still returned.
            System.err.println(ex);
        } finally {
            if (bR != null) {
                try { bR.close();
                } catch (IOException ex) { System.err.println(ex); }
            }
        }
        return sB.toString();
    }

    private String getData() throws IOException, SQLException {
        String returnString="";
        // check the license for this function
        boolean fctsupported=false;

        // try-with-resources closes this connection before the persid lookups open their own
        // connections.
        try (Connection conn = DBHandler.datasource.getConnection()) {
            Statement statement = conn.createStatement();

            persid = "";
            String sql = "select ll from lctmp";

                // check for the licence --------------------------------------------
            fctsupported=false;
            ResultSet rs = statement.executeQuery(sql);
            // Only the first row is read. The function counts as supported when the character at
            // index 8 and the characters at 27–28 match fixed values; any other content, or no row
            // at all, leaves fctsupported false.
            if (rs.next()) {
                String licence = rs.getString("ll");
                if (licence.length() > 27) {
                    String version = licence.substring(8, 9);
                    if (version.equals("C")) {
                        version = licence.substring(27, 29);
                        if (version.equals("Z;")) {
                            fctsupported = true;
                        }
                    }
                }
            }
            rs.close();
        }

        if (fctsupported) {
            // An empty appid means the body used the <UID> form, so persid is looked up by card
            // number; otherwise it is looked up by appid.
            if (appid.isEmpty()) getPersidByUserID();
            else getPersidByAppID();
        
            // persid stays empty when no persstam row matched, which is reported as <unknown
            // appid>.
            if (!persid.isEmpty()){
                returnString=getStatus();
            } else {
                returnString="<unknown appid>";
            }
            
        } else {
            returnString="<not supported function>";
        }
            
        return returnString;
    }
    
    /**
     * Only the first matching row is used; with no match, persid ends up "".
     */
    private void getPersidByAppID() throws SQLException {
               // find id based on appid in persstam
            try (Connection conn = DBHandler.datasource.getConnection()) {
                PreparedStatement statement = conn.prepareStatement("select filenr from persstam where appid=?");
                statement.setString(1, appid);

                // get the id (persid) of this user
                persid = "";
                ResultSet rs = statement.executeQuery();
                if (rs.next()){
                    persid = rs.getString("filenr");
                }
                rs.close();
            }
    }
    
    /**
     * Same as the appid lookup but keyed on cardnr; only the first row counts, and persid is ""
     * when nothing matches.
     */
    private void getPersidByUserID() throws SQLException {
               // find id based on the card number in persstam
            try (Connection conn = DBHandler.datasource.getConnection()) {
                PreparedStatement statement = conn.prepareStatement("select filenr from persstam where cardnr=?");
                statement.setString(1, userid);

                // get the id (persid) of this user
                persid = "";
                ResultSet rs = statement.executeQuery();
                if (rs.next()){
                    persid = rs.getString("filenr");
                }
                rs.close();
            }
    }

    
    /* getStatus returns a <CR> separated string containing the following for each request
            [type]<#>[header]<#>[user names]<#>[finished]<#>[info]<#><CR>
    */
    private String getStatus() throws SQLException{
            // This connection is closed by hand at the end and stays open throughout, because the
            // name lookups inside the loop run further queries on it.
            Connection conn = DBHandler.datasource.getConnection();
            Statement statement = conn.createStatement();
            String returnString="";

            String sql="";

            // earliest date ------------------
            Date datetoday = new Date();
            TimeZone tz = TimeZone.getDefault();
            Calendar cal = GregorianCalendar.getInstance(tz);
            cal.setTime(datetoday);
            // Cutoff is today minus 180 days in the default time zone, formatted as zero-padded
            // year-month-day; only query 1 uses it, adding midnight.
            cal.add(Calendar.DATE, -180);
            String earliest="";
            earliest= new SimpleDateFormat("yyyy-MM-dd").format(cal.getTime());

            // request -------------------------------------------------------------------------------------------
            switch (requesttype){
                // Open bookings (finished "0", flevel not "1"), oldest first. The left join adds
                // the mcdef name for rows with chlog F as mcname, or null when no code matches.
                case 0:
                // employee status
                    sql= "SELECT datefrom,dateto,timefrom,name as mcname,type,clevel,level1,level2,level3,level4,level5,info,finished FROM "+
                            "(SELECT datefrom,dateto,timefrom,fct,type,clevel,level1,level2,level3,level4,level5,info,finished FROM `bookcorr` "+
                                 "where persid="+persid+" and finished=\"0\" and flevel<>\"1\" ORDER BY TIMESTAMP)booktmp left join "+
                                 "(select * from mcdef where chlog=\"F\")mctmp on booktmp.fct=mctmp.code";
                    break;
                // Finished bookings (finished above 0) stamped on or after the cutoff, newest
                // first, with the same name join as case 0.
                case 1:
                // details for employee
                    sql= "SELECT datefrom,dateto,timefrom,name as mcname,type,clevel,level1,level2,level3,level4,level5,info,finished FROM "+
                            "(SELECT datefrom,dateto,timefrom,fct,type,clevel,level1,level2,level3,level4,level5,info,finished FROM `bookcorr` "+
                                 "where persid="+persid+" and finished >0 and timestamp >=\""+earliest+" 00:00:00\" ORDER BY TIMESTAMP DESC)booktmp left join "+
                                 "(select * from mcdef where chlog=\"F\")mctmp on booktmp.fct=mctmp.code";
                    break;
            }
            
            // The SQL is empty only for request types other than 0 and 1; the method then returns
            // "" without the <empty> marker.
            if (!sql.isEmpty()){
                // get all the requests -------------------------------------------------------------------------------
                ResultSet rs = statement.executeQuery(sql);
                while (rs.next()){

                    String type=rs.getString("type");
                    String from=rs.getString("datefrom");
                    String to=rs.getString("dateto");
                    String timefrom=rs.getString("timefrom");
                    String clevel=rs.getString("clevel");
                    String level1=rs.getString("level1");
                    String level2=rs.getString("level2");
                    String level3=rs.getString("level3");
                    String level4=rs.getString("level4");
                    String level5=rs.getString("level5");
                    String finished=rs.getString("finished");
                    String mc=rs.getString("mcname");
                    String header="";
                    String info=rs.getString("info");
                    String user="";
                    
                    // A null name from the left join becomes "", so the checks below can test for
                    // emptiness.
                    if (mc==null) mc="";

                    // Type "0" builds date, " - ", time, then the name padded with spaces; type
                    // "3" builds the name plus a space, then from-date " - " to-date. For example,
                    // name "Holiday" gives "Holiday " followed by the range. Types "7", "9" and
                    // any others leave the header empty.
                    switch (type) {
                        case "0":
                            if (timefrom!=null && from!=null) {
                                if (!mc.isEmpty()) mc=" "+mc +" ";
                                header=Tools.parseDBDate(from) +" - "+Tools.parseDBTime(timefrom) +mc;
                            }
                            break;
                        case "3":
                            if (from!=null && to!=null) {
                                if (!mc.isEmpty()) mc=mc +" ";
                                header=mc+Tools.parseDBDate(from) +" - "+Tools.parseDBDate(to);
                            }
                            break;
                        case "7":
                            break;
                        case "9":
                            break;
                    }

                    // Rows without a header are skipped entirely and produce no record.
                    if (!header.isEmpty()) {
                        if (requesttype==0){
                            // users requested
                            // explode the clevel by *
                            String[] idfield=clevel.split("\\*");
                            String idstring="";
                            for (String id: idfield){
                                if (!id.isEmpty()){
                                    if (!idstring.isEmpty()) idstring += ",";
                                    idstring+=id;
                                }
                            }

                            if (!idstring.isEmpty()){
                                // fetch the names
                                sql="select name from persstam where filenr in ("+idstring+")";
                                Statement statementnames=conn.createStatement();
                                ResultSet rsnames= statementnames.executeQuery(sql);
                                String names="";
                                while (rsnames.next()){
                                                                            // Names are joined with " / " in the order the
                                                                            // database returns them.
                                                                            if (!names.isEmpty()) names += " / ";
                                    String name=rsnames.getString("name");
                                    names+=name;
                                }
                                rsnames.close();

                                user=names;
                            }
                        } else {
                            if (requesttype==1){
                                // get manager names
                                String idstring="";

                                    // Starts from level1, and each later non-empty level2–level4
                                    // overrides it, so the last filled level wins. For example,
                                    // level1 "5", level2 "8" and level3 "" give "8".
                                    idstring=level1;
                                    if (level2!=null && !level2.isEmpty()) idstring=level2;
                                    if (level3!=null && !level3.isEmpty()) idstring=level3;
                                    if (level4!=null && !level4.isEmpty()) idstring=level4;

                                    if (!idstring.isEmpty()){
                                        // fetch the names
                                        sql="select name from persstam where filenr in ("+idstring+")";
                                        Statement statementnames=conn.createStatement();
                                        ResultSet rsnames= statementnames.executeQuery(sql);
                                        String names="";
                                        while (rsnames.next()){
                                            if (!names.isEmpty()) names += " / ";
                                            String name=rsnames.getString("name");
                                            names+=name;
                                        }
                                        rsnames.close();

                                        user=names;
                                    }
                            }
                        }

                        // parse to the return string
                        String retval=type+"<#>"+header+"<#>"+user+"<#>"+finished+"<#>"+info+"<#><CR>";
                        try {
                            // The re-encoding is applied per record, before it is appended.
                            if (useISO) retval = new String (retval.getBytes("UTF-8"), "ISO-8859-1");
                        } catch (UnsupportedEncodingException ex) {
                                    Logger.getLogger(GetRequestStatus.class.getName()).log(Level.SEVERE, null, ex);
                        }
                        returnString += retval;
                    }
                }
                
                // <empty> tells the caller that the query ran but no row produced a record, as
                // opposed to the "" of an error.
                if(returnString.isEmpty()) returnString="<empty>";

                rs.close();
                }
            conn.close();

        return returnString;
       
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
        // GET and POST take the same path, so both read the request body.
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
