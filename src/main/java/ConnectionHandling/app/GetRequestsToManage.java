/*
 * Lists open absence bookings that wait for approval by the calling employee, as plain text.
 * processRequest reads the body, and manageRequest splits it into appid and request type and
 * stores both in fields. getData checks the first lctmp row, resolves persid from appid, and calls
 * getRequests, which selects bookings whose clevel contains that persid and emits one
 * <#>-separated record per booking, with the requester's name. The fields appid, persid and
 * requesttype pass state between these calls, so the parsing must happen before getData and the
 * persid lookup before getRequests.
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
 * Servlet listing the open requests (absences) waiting for approval by the calling employee
 */
@SuppressWarnings("deprecation")    // request state is kept in fields: each concurrent request gets an instance of its own
public class GetRequestsToManage extends HttpServlet implements SingleThreadModel {

    // current request-data
    private HttpServletRequest cRequest;
    private HttpServletResponse cResponse;

    // variables to handle the request
    private String persid;
    private String appid;

    private String packageBody;
    
    /**
     * Only 0 selects a query in getRequests; other values leave the SQL empty, and the reply is
     * then empty.
     */
    private int requesttype;

    /**
     * When true, each record's UTF-8 bytes are reread as ISO-8859-1, so a non-ASCII character
     * becomes several characters.
     */
    boolean useISO=true;
    
    protected void processRequest(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {

        cRequest=request;
        cResponse=response;
        // The body is read before parsing because the request reader can be consumed only once.
        String packageBody=getBody();
        String returnString=manageRequest(packageBody);
        
        // Nothing is written when a logged exception or an unhandled request type left the result
        // empty.
        if (!returnString.isEmpty()){
            cResponse.setContentType("text/plain");
            try (PrintWriter out = cResponse.getWriter()) {
                out.println(returnString);
            }
        }
        
    }

    // Requests management ----------------------------------------------------
    /* Expect two strings separated by tab<HT>
        argument 1  = appid
        argument 2  = request-type (0=open requests for manager)
    
    */
    String manageRequest(String packageBody){
        String returnString="";

        // Reset on every call because the field outlives a request; without a tab in the body,
        // type 0 is used.
        requesttype=0;

        // split the body into appid and request type
        appid=packageBody.trim();
        // Example: "abc\t0\r\n" trims and splits into appid "abc" and type 0. A body without a tab
        // becomes the appid as a whole.
        String[] explode=appid.split("\t");
        if (explode.length>=2) {
            appid=explode[0];
            String sType=explode[1];
            requesttype=Integer.parseInt(sType.trim());
        }
        
        // Errors are only logged; the result then stays "" and processRequest writes nothing.
        try {
            returnString=getData();
        } catch (IOException ex) {
            Logger.getLogger(GetRequestsToManage.class.getName()).log(Level.SEVERE, null, ex);
        } catch (SQLException ex) {
            Logger.getLogger(GetRequestsToManage.class.getName()).log(Level.SEVERE, null, ex);
        }
        
        return returnString;
    }

    // Request bodies ---------------------------------------------------------
    private String getData() throws IOException, SQLException {
        String returnString="";
        // check the license for this function
        boolean fctsupported=false;

        try (Connection conn = DBHandler.datasource.getConnection()) {
            Statement statement = conn.createStatement();

            persid = "";
            String sql = "select ll from lctmp";

                // check for the licence --------------------------------------------
            fctsupported=false;
            ResultSet rs = statement.executeQuery(sql);
            // Only the first row is checked. Support requires that the character at index 8 and
            // the characters at 27–28 match fixed values; otherwise, or with no row, the reply is
            // <not supported function>.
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
            // Here persid is resolved by appid only; there is no card-number form.
            getPersidByAppID();
            if (!persid.isEmpty()){
                returnString=getRequests();
            } else {
                returnString="<unknown appid>";
            }
            
        } else {
            returnString="<not supported function>";
        }
            
        return returnString;
    }
    
    private String getBody() {
       StringBuilder sB = new StringBuilder();
        BufferedReader bR = null;
        String line = null;
        try { bR = cRequest.getReader();
            while ((line = bR.readLine()) != null) {
                sB = sB.append(line);
                // Each line gets CRLF, which manageRequest's trim strips before splitting.
                sB = sB.append("\r\n");
            }
        } catch (IOException ex) {
            System.err.println(ex);
        } finally {
            if (bR != null) {
                try { bR.close();
                } catch (IOException ex) { System.err.println(ex); }
            }
        }
        return sB.toString();
    }
    
    private void postRequest() throws IOException, SQLException {
        // check the license for this function
        boolean fctsupported=false;

        try (Connection conn = DBHandler.datasource.getConnection()) {
            Statement statement = conn.createStatement();

            persid = "";
            String sql = "select ll from lctmp";

                // check for the licence --------------------------------------------
            fctsupported=false;
            ResultSet rs = statement.executeQuery(sql);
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

        cResponse.setContentType("text/plain");
        try (PrintWriter out = cResponse.getWriter()) {

            if (fctsupported) {
                getPersidByAppID();

                // if correct request the requests
                if (!persid.isEmpty()){
                    out.println(getRequests());
                } else {
                    out.println("<unknown appid>");
                }

            } else {
                out.println("<not supported function>");
            }
        }

      
    }
    /**
     * Only the first matching persstam row counts; with no match, persid stays "".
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
    
    private String getRequests() throws SQLException {
            // This connection is closed by hand at the end; it stays open because the loop runs a
            // name query per booking on it.
            Connection conn = DBHandler.datasource.getConnection();
            Statement statement = conn.createStatement();
            String returnString="";

            String sql="";

            // earliest date ------------------
            Date datetoday = new Date();
            TimeZone tz = TimeZone.getDefault();
            Calendar cal = GregorianCalendar.getInstance(tz);
            cal.setTime(datetoday);
            cal.add(Calendar.DATE, -180);

            // request -------------------------------------------------------------------------------------------
            switch (requesttype){
                // Selects open bookings (finished "0", flevel not "1") without a standin, whose
                // clevel contains the persid framed by '*'. For example, persid 12 matches
                // "*3*12*" but not "*112*". rec_num is returned as req_id, and the mcdef name for
                // rows with chlog F as mcname.
                case 0:
                // open bookings that are pending for approval of this employee
                    sql= "SELECT req_id,persid,datefrom,dateto,timefrom,name as mcname,type,clevel,level1,level2,level3,level4,level5,info,finished FROM "+
                            "(SELECT rec_num as req_id,persid,datefrom,dateto,timefrom,fct,type,clevel,level1,level2,level3,level4,level5,info,finished FROM `bookcorr` "+
                                 "where finished=\"0\" and flevel<>\"1\" and clevel like \"%*"+persid+"*%\" and (standin is NULL or standin=0))booktmp left join "+
                                 "(select * from mcdef where chlog=\"F\")mctmp on booktmp.fct=mctmp.code";
                    break;
            }
            
            // The SQL is empty only when requesttype is not 0, and then the method returns ""
            // rather than <empty>.
            if (!sql.isEmpty()){
                // get all the requests -------------------------------------------------------------------------------
                ResultSet rs = statement.executeQuery(sql);
                while (rs.next()){

                    String reqID=rs.getString("req_id");
                    String type=rs.getString("type");
                    String from=rs.getString("datefrom");
                    String to=rs.getString("dateto");
                    String timefrom=rs.getString("timefrom");
                    String requester=rs.getString("persid");
                    String finished=rs.getString("finished");
                    String mc=rs.getString("mcname");
                    String header="";
                    String info=rs.getString("info");
                    String user="";
                    
                    // A null name from the left join becomes "", so the header code can test it.
                    if (mc==null) mc="";

                    // Type "0" gives date " - " time followed by the name padded with spaces; type
                    // "3" gives the name plus a space, then the date range. Types "7", "9" and
                    // others leave the header empty, so the row is skipped.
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

                    if (!header.isEmpty()) {
                        if (requesttype==0){
                            // requester name is requested
                                if (!requester.isEmpty()){
                                    // fetch the names
                                    sql="select name from persstam where filenr =\""+requester+"\"";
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
                        
                        // A booking is listed only when a requester name was found, so bookings of
                        // people missing from persstam are left out.
                        if (!user.isEmpty()){
                            // parse to the return string
                            String retval=reqID+"<#>"+type+"<#>"+header+"<#>"+user+"<#>"+finished+"<#>"+info+"<#><CR>";
                            try {
                                if (useISO) retval = new String (retval.getBytes("UTF-8"), "ISO-8859-1");
                            } catch (UnsupportedEncodingException ex) {
                                        Logger.getLogger(GetRequestsToManage.class.getName()).log(Level.SEVERE, null, ex);
                            }
                            returnString += retval;
                        }
                    }
                }
                
                // <empty> marks a query that ran but produced no record, as distinct from the ""
                // returned on errors.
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
        // GET and POST behave identically, and both read the body as the parameters.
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
