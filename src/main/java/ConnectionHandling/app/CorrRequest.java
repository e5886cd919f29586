/*
 * Handles correction requests from a client identified by its SN parameter: the request body holds
 * tab-separated lines, each parsed into either a clocking or an absence record and stored as a row
 * in bookcorr. processRequest keeps the request in fields and reads the body, then postRequest
 * checks a licence row, resolves the person through getPersidByAppID, parses the body and picks a
 * writer from the requesttype that parsing left behind. For each record, both writers build a list
 * of responsible person ids and send e-mails through EmailCenter. The absence writer also marks
 * the requested days in monthly ct tables and queues a calcta row, then briefly polls that row for
 * a result message. The fields persid, appid and requesttype carry state between these steps, so
 * getPersidByAppID and parseAppBody must run before either writer.
 */
package ConnectionHandling.app;

import ConnectionHandling.app.tools.EmailCenter;
import ConnectionHandling.app.tools.IclockException;
import ConnectionHandling.app.tools.RequestTools;
import ConnectionHandling.app.tools.Tools;
import ConnectionHandling.iclock.iClock;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.SingleThreadModel;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@SuppressWarnings("deprecation")    // request state is kept in fields: each concurrent request gets an instance of its own
public class CorrRequest extends HttpServlet implements SingleThreadModel {

    /**
     * Assigned at the start of each processRequest; getBody reads from it, so it has to be set
     * first.
     */
    private HttpServletRequest cRequest;
    private HttpServletResponse cResponse;
    /**
     * Filled from getParameterMap in processRequest; SN and type are the only keys read.
     */
    private Map<String,String[]> params = null;
    /**
     * Person number found for appid; getPersidByAppID sets it to "" when no row matches, and both
     * writers treat "" as an unknown device.
     */
    private String persid;
    /**
     * SN value with "MACTEL" removed; getPersidByAppID may strip a "<UID>" prefix and store the
     * shorter value back here.
     */
    String appid;
    /**
     * Reset to 0 for each request, then overwritten by parseAppBody for every line of type 0 or 1,
     * so the last such line decides which writer handles every record in the body.
     */
    private int requesttype;
    /**
     * When true, text fields are re-read as UTF-8 from their ISO-8859-1 bytes, e.g. the two
     * characters "Ã¼" (bytes C3 BC) become "ü".
     */
    boolean useISO = true;

    /**
     * Shared entry for GET and POST; writes a text/plain response only when postRequest returns a
     * non-empty string, otherwise the response has no body.
     */
    protected void processRequest(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {
        cRequest = request;
        cResponse = response;

        String returnString = "";

        // The body is read before the parameter map is requested, and the whole text is handed on
        // to postRequest unchanged.
        String packageBody = this.getBody();
        params = cRequest.getParameterMap();

        // A request without SN gets null from the map and fails here with a NullPointerException
        // before any database work.
        appid = params.get("SN")[0].replace("MACTEL","");
        requesttype = 0;

        // Without a type parameter nothing is parsed or written and the response stays empty.
        if (!params.isEmpty() && params.containsKey("type")) {

            String type = params.get("type")[0];

            returnString = postRequest(packageBody, type);
            if (!returnString.isEmpty()) {
                cResponse.setContentType("text/plain");
                try (PrintWriter out = cResponse.getWriter()) {
                    out.println(returnString);
                }
            }
        }
    }

    /**
     * Joins the body lines with CRLF, adding one after the last line too, e.g. "a\nb" becomes
     * "a\r\nb\r\n", which matches the split in parseAppBody; on an IOException the error goes to
     * stderr and whatever was read so far is returned.
     */
    private String getBody(){
        StringBuilder sB = new StringBuilder();
        BufferedReader bR = null;
        String line = null;

        try {
            bR = cRequest.getReader();
            while((line = bR.readLine()) != null){
                sB  = sB.append(line);
                sB = sB.append("\r\n");
            }
        }catch(IOException ex){
            System.err.println(ex);
        }finally{
            if(bR != null){
                try{
                    bR.close();
                }catch(IOException ex){
                    System.err.println(ex);
                }
            }
        }

        return sB.toString();
    }

    /**
     * Returns "<not support function>" when the licence check fails, "" for unknown types or empty
     * bodies, otherwise the writer's reply; SQL errors are logged and the value held so far is
     * returned.
     */
    String postRequest(String packageBody, String type) throws IOException{

        String returnString = "";

        try (Connection conn = DBHandler.datasource.getConnection()) {
            Statement statement = conn.createStatement();

            // Only the first row of lctmp is checked; with no row the flag stays false.
            String sql = "select ll from lctmp";
            boolean fctsupported = false;

            ResultSet rs = statement.executeQuery(sql);
            if(rs.next()){
                String licence = rs.getString("ll");
                // Support needs the character at index 8 to be "C" and the two characters at
                // indexes 27 and 28 to be "Z;".
                if(licence.length() > 27){
                    String version = licence.substring(8, 9);
                    if (version.equals("C")){
                        version = licence.substring(27,29);
                        if(version.equals("Z;")){
                            fctsupported = true;
                        }
                    }
                }
            }

            if(fctsupported){
                List<HashMap<String,String>> data = null;
                sql = "";

                // "Clocking" and "Absence" share one path; the type parameter does not choose the
                // writer, the record type inside the body does.
                switch(type){
                    case "Clocking" :
                    case "Absence" :
                        // Must run before the writers, which read the persid it sets.
                        getPersidByAppID();
                        try{
                            // On an IclockException the error is logged and data stays null, which
                            // leads to the empty reply below.
                            data = parseAppBody(packageBody);
                        }catch(IclockException ex){
                            Logger.getLogger(CorrRequest.class.getName()).log(Level.SEVERE, null, ex);
                        }

                        // An empty body gives an empty list, so the servlet answers with no
                        // content.
                        if(data != null && data.size() > 0){
                           try {
                                switch (requesttype) {
                                    case 0:
                                    //Booking Request;
                                        returnString = writeBookingRequestToDB(data);
                                        break;
                                    case 1:
                                    //Absence Request;
                                        returnString = writeAbsenceRequestToDB(data);
                                        break;
                                    default:
                                        break;
                                }
                            }catch(IclockException ex){
                                 Logger.getLogger(CorrRequest.class.getName()).log(Level.SEVERE, null, ex);
                            }
                        }else{
                            returnString = "";
                        }
                        break;
                    default :
                        returnString = "";
                        break;
                }
            }else{
                returnString = "<not support function>";
            }

            // The connection is closed by the try block; this statement is closed by hand.
            statement.close();
        }catch(SQLException ex){
            Logger.getLogger(CorrRequest.class.getName()).log(Level.SEVERE, null, ex);
        }

        return returnString;
    }

    /**
     * Splits the body into CRLF lines and each non-empty line into tab fields; field 0 is ignored
     * and field 1 selects the layout. For example, "A\t1\tS\tE\t5" gives type "1", start "S", end
     * "E", mc "5" and empty info and time. Lines of type 0 or 1 need at least five fields,
     * otherwise indexing throws. A line of any other type is still added, holding only its "type"
     * key.
     */
    private List<HashMap<String, String>> parseAppBody(String packageBody) throws IOException, IclockException{
        List <HashMap<String, String>> bookings = new ArrayList<HashMap<String, String>>();
        String[] lines = packageBody.split("\r\n");
        for(String line : lines){
            if(!line.isEmpty()){
                String[] explode = line.split("\t");
                HashMap<String, String> booking = new HashMap<String,String>();
                // A line without a tab has only one field, so explode[1] throws here.
                booking.put("type", explode[1]);
                switch(explode[1]){
                    //Buchung
                    case "0" :
                        // Layout for type 0 is date, time, mc and optional info.
                        booking.put("date", explode[2]);
                        booking.put("time", explode[3]);
                        booking.put("mc", explode[4]);
                        if(explode.length > 5 ){
                            booking.put("info", explode[5]);
                        }else{
                            // Info defaults to "" so the writers can convert it without a null
                            // check.
                            booking.put("info", "");
                        }
                        requesttype = 0;
                        break;
                    //Abwesenheit
                    case "1" :
                        // Layout for type 1 is start, end, mc, optional info and optional time.
                        booking.put("start", explode[2]);
                        booking.put("end", explode[3]);
                        booking.put("mc", explode[4]);
                        if(explode.length > 5 ){
                            booking.put("info", explode[5]);
                        }else{
                            booking.put("info", "");
                        }
                        if(explode.length > 6 ){
                            booking.put("time", explode[6]);
                        }else{
                            // An empty time tells writeAbsenceRequestToDB to leave timefrom empty.
                            booking.put("time", "");
                        }
                        requesttype = 1;
                        break;
                    default :
                        break;
                }
                bookings.add(booking);
            }
        }
        return bookings;
    }

    /**
     * Inserts one bookcorr row of type 0 per record and e-mails the responsible persons. Returns
     * "OK<1>" once any insert succeeds, since nothing resets it later in the loop; with an unknown
     * persid nothing is written and the unknown-id reply is returned.
     */
    private String writeBookingRequestToDB(List <HashMap<String, String>> bookings) throws SQLException, IclockException{
        String returnString = "";
        Tools tool = new Tools();

        if(persid != null && !persid.isEmpty()){
            try (Connection conn = DBHandler.datasource.getConnection()) {

            for(HashMap<String, String> booking : bookings){

                // Maps built by parseAppBody carry no cost, work or project keys, so these three
                // fall back to "".
                String cost = booking.get("cost");
                if(cost == null){
                    cost = "";
                }
                String work = booking.get("work");
                if(work == null){
                    work = "";
                }
                String project = booking.get("project");
                if(project == null){
                    project = "";
                }
                // Always present, at least as "", because parseAppBody fills it for type 0.
                String info = booking.get("info");
                try{                
                  // Re-reads text that arrived as ISO-8859-1 characters as UTF-8; an unsupported
                  // charset is only logged and the text is kept as is.
                  if(useISO){
                      project = new String(project.getBytes ("ISO-8859-1"), "UTF-8");
                      work = new String(work.getBytes ("ISO-8859-1"), "UTF-8");
                      cost = new String(cost.getBytes ("ISO-8859-1"), "UTF-8");
                      info = new String(info.getBytes ("ISO-8859-1"), "UTF-8");
                  }                    
                }catch (UnsupportedEncodingException ex) {
                    Logger.getLogger(iClock.class.getName()).log(Level.SEVERE, null, ex);
                }                 
                
                project = project.replace("?","");
                work = work.replace("?","");
                cost = cost.replace("?","");

                String localdate = booking.get("date");
                //Time is same as it is received
                String localtime = tool.parseTime(booking.get("time")) + "";
                int mc = Integer.parseInt(booking.get("mc"));
                
                // Codes above 6 are lowered by 7 once, e.g. 9 becomes 2 and 7 becomes 0, while 14
                // becomes 7.
                if(mc > 6){
                    mc -= 7;
                }
                
                String idstring = "";
                // Clocking records always look up the responsible group with code -100, not with
                // the record's mc.
                List<String> ids = getResponsablePerson(persid, -100);
                for(String id : ids){
                    idstring = idstring.concat("*" + id);
                }
                // Ids are framed by asterisks, e.g. [12, 34] gives "*12*34*" and an empty list
                // gives "*".
                idstring = idstring + "*";
                // Substitutes are appended to the same list after idstring is built, so they
                // receive e-mails but are not stored in clevel.
                ids = getResponsableEmail(ids);

                // type, standin, finished and flevel are fixed to '0', '', '0' and '0' for
                // clocking records.
                String sql = "INSERT INTO `bookcorr` (`datefrom`, `persid` , `timefrom` , `fct` , `clevel` , `info` , `type` , `standin` , `finished` ,`flevel` )" +
                             "VALUES ( ?, ?, ?, ?, ?, ?, '0', '', '0', '0')";

                int rows;
                try (PreparedStatement insert = conn.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS)) {
                    insert.setString(1, localdate);
                    insert.setString(2, persid);
                    insert.setString(3, localtime);
                    insert.setString(4, Integer.toString(mc));
                    insert.setString(5, idstring);
                    insert.setString(6, info);
                    rows = insert.executeUpdate();
                }

                if(rows > 0){
                    returnString = "OK<1>";
                }

                int appswitch = 0;
                // Positional array read by generateHumanReadableAppInfo with switch 0: a leading
                // "0", then date, persid, time, code and info.
                String[] request = new String[]{"0" ,localdate, persid, localtime, Integer.toString(mc), info} ;
                String[] appinfo = null;
                RequestTools reqTools = new RequestTools();
                reqTools.dataSource = DBHandler.datasource;
                appinfo = reqTools.generateHumanReadableAppInfo(request, appswitch, false);

                // A new EmailCenter is built for each record, so mails are generated per record,
                // not per request.
                EmailCenter emc = new EmailCenter(DBHandler.datasource);
                emc.setAppInfo(appinfo);
                emc.generateEditorEmails(ids);
            }

            }
        }else{
            // Sent even though nothing was stored, so the device gets an "OK<1>" prefix in both
            // cases.
            returnString = "OK<1>#Unknown app ID!";
        }

        return returnString;
    }

    /**
     * Per record: inserts a bookcorr row of type 3, marks the days in the month tables, queues a
     * calcta row and sends e-mails. After the loop it polls the calcta row of the last record only
     * and, when a result arrives, replies with its message.
     */
    private String writeAbsenceRequestToDB(List<HashMap<String, String>> bookings) throws SQLException, IclockException{
        String returnString = "";
        Tools tool = new Tools();

        // Holds the calcta key of the most recent record; it stays -1 when no calcta insert
        // returned a key, which skips the polling.
        long rec_num = -1;
        if(persid != null && !persid.isEmpty()){
            try (Connection conn = DBHandler.datasource.getConnection()) {
            Statement statement = conn.createStatement();

            for(HashMap<String, String> booking : bookings){
                String localstart = booking.get("start");
                String localend = booking.get("end");
                String info = booking.get("info");
                String localtime = "";
                //Time is same as it is received
                if(!booking.get("time").isEmpty()){
                    localtime = localtime + tool.parseTime(booking.get("time"));
                }
                try{              
                  if(useISO){
                      info = new String(info.getBytes ("ISO-8859-1"), "UTF-8");
                  }
                }catch (UnsupportedEncodingException ex) {
                    Logger.getLogger(CorrRequest.class.getName()).log(Level.SEVERE, null, ex);
                }                

                // Unlike the clocking path, the code is used unchanged both for the
                // responsible-group lookup and for the stored fct value.
                int mc = Integer.parseInt(booking.get("mc"));

                //determine the persons responsible for the request;
                String idstring = "";
                List<String> ids = getResponsablePerson(persid, mc);
                for(String id : ids){
                    idstring = idstring.concat("*" + id);
                }
                idstring = idstring + "*";
                ids = getResponsableEmail(ids);

                String sql = "INSERT INTO `bookcorr` ( `datefrom`, `dateto`,`persid` , `fct` , `clevel` , `info` , " +
                                             "`type` , `standin` , `finished` ,`flevel`,`timefrom`  )" +
                             "VALUES ( ?, ?, ?, ?, ?, ?, "
                                    + "'3', '', '0', '0', ?)";

                // Stays 0 when the insert affects no row; the calcta row below is still inserted
                // with reqid 0.
                long reqid = 0;
                try (PreparedStatement insert = conn.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS)) {
                    insert.setString(1, localstart);
                    insert.setString(2, localend);
                    insert.setString(3, persid);
                    insert.setString(4, Integer.toString(mc));
                    insert.setString(5, idstring);
                    insert.setString(6, info);
                    insert.setString(7, localtime);
                    int rows = insert.executeUpdate();

                    if(rows > 0){
                        returnString = "OK<1>";
                        //get the reqid for the request
                        try (ResultSet generatedKeys = insert.getGeneratedKeys()) {
                            if (generatedKeys.next()) {
                                reqid = generatedKeys.getLong(1);
                            }else {
                                // Leaves the method and the loop; postRequest catches the
                                // SQLException and logs it, so the device gets no reply body.
                                throw new SQLException("Creating user failed, no ID obtained.");
                            }
                        }
                    }
                }
                //mark the requested days in the month tables
                addPlannedEntries(localstart, localend, booking.get("mc"),persid);
                //queue a calculation for the date range of the request
                String sqlCalcTA = "insert into calcta (persid, date, todate,returnmsg,reqid) values (?, ?, ?, 1, ?)";
                try (PreparedStatement calcInsert = conn.prepareStatement(sqlCalcTA, Statement.RETURN_GENERATED_KEYS)) {
                    calcInsert.setString(1, persid);
                    calcInsert.setString(2, localstart);
                    calcInsert.setString(3, localend);
                    calcInsert.setLong(4, reqid);
                    int retval = calcInsert.executeUpdate();
                    if(retval > 0){
                        try (ResultSet generatedKeys = calcInsert.getGeneratedKeys()) {
                            if (generatedKeys.next()) {
                                rec_num = generatedKeys.getLong(1);
                            }
                            else {
                                throw new SQLException("Creating user failed, no ID obtained.");
                            }
                        }
                    }
                }

                //Send email
                int appswitch = 3;
                // Positional array for switch 3: a leading "0", then start, end, persid, a fixed
                // "0", the code and info.
                String[] request = new String[]{"0" ,localstart, localend, persid, "0", Integer.toString(mc), info};
                String[] appinfo = null;
                RequestTools reqTools = new RequestTools();
                reqTools.dataSource = DBHandler.datasource;
                appinfo = reqTools.generateHumanReadableAppInfo(request, appswitch, false);

                EmailCenter emc = new EmailCenter(DBHandler.datasource);
                emc.setAppInfo(appinfo);
                emc.generateEditorEmails(ids);
            }

            // Polls at most twice with one 500 ms pause: the first read at or below 1 makes
            // maxdelay 1 and sleeps, the second makes it 2 and stops, leaving the reply from the
            // insert. A missing row also stops the loop.
            if(rec_num > 0){
                boolean quit = false;
                // The key is a long obtained from the database, so it is concatenated directly.
                String checkSQL = "select returnmsg,message from calcta where rec_num=" + rec_num;
                int maxdelay = 0;

                while(!quit){
                    ResultSet rsmc = statement.executeQuery(checkSQL);
                    if(rsmc.next()){
                        int retmsg = Integer.parseInt(rsmc.getString("returnmsg"));
                        if(retmsg > 1){
                            quit = true;
                            // A message "a\rb" is sent as "OK<1>#a<BR>b"; a null or empty message
                            // gives plain "OK<1>".
                            returnString = rsmc.getString("message");
                            if(returnString != null && !returnString.isEmpty()){
                                returnString = returnString.replace("\r", "<BR>");
                                returnString = "OK<1>#" + returnString;
                            }else{
                                returnString = "OK<1>";
                            }
                        }else{
                            maxdelay++;
                            if(maxdelay == 2){
                                quit = true;
                            }else{
                                try {
                                    Thread.sleep(500);
                                }catch(InterruptedException ex){
                                    // An interrupted sleep is only logged and the loop goes on to
                                    // its next read.
                                    Logger.getLogger(iClock.class.getName()).log(Level.SEVERE, null, ex);
                                }
                            }
                        }
                    }else{
                        quit = true;
                    }
                }
            }

            statement.close();
            }

        }else{
            returnString = "OK<1>#Unknown app ID!";
        }

        return returnString;
    }

    /**
     * Sets persid from persstam, looking up appid in the appid column or, after a "<UID>" prefix,
     * in cardnr; e.g. "<UID>1234" searches cardnr for "1234". persid is reset to "" first, and the
     * first matching row wins.
     */
    private void getPersidByAppID() throws SQLException {
       try (Connection conn = DBHandler.datasource.getConnection()) {
           String searchfield = "appid";

           if (appid.startsWith("<UID>")) {
               // The prefix "<UID>" is five characters long, and the shortened value is stored
               // back into the appid field.
               appid = appid.substring(5);
               searchfield = "cardnr";
           }

           persid = "";
           String sql = "select filenr from persstam where " + searchfield + "=?";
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
    * Despite the name, returns person ids, not addresses: for ids [12, 34] it queries substitution
    * for "12,34" and appends each substitute to the list passed in, which is changed in place and
    * returned. An empty list skips the query.
    */
   private List<String> getResponsableEmail(List<String> sendToIDList) throws SQLException {
       try (Connection conn = DBHandler.datasource.getConnection()) {
           Statement statement = conn.createStatement();

           String maids = "";
           for(String id : sendToIDList){
               maids = maids + id + ",";
           }

           if(!maids.equals("")){
               maids = maids.substring(0, (maids.length() - 1) );

               String sql = "select substitution from substitution where persid in (" + maids + ")";
               ResultSet rs = statement.executeQuery(sql);
               while(rs.next()){
                   String persid =  rs.getString("substitution");
                   sendToIDList.add(persid);
               }
           }
       }

       return sendToIDList;
   }

   /**
    * Finds the approval group for a code from the first mcdef row with chlog 'F', then collects
    * the members of that group whose instance is 1. A member id of "0" is a placeholder replaced
    * by the owner's own group members through getInstanceForGroup. With no mcdef row the group id
    * is "" and the result is expected to be empty.
    */
   private List<String> getResponsablePerson(String ownerofrequest, int mccode) throws SQLException {
       try (Connection conn = DBHandler.datasource.getConnection()) {
           Statement statement = conn.createStatement();
           // The plus sign ahead of the number is a unary plus in SQL, so a code of -100 yields
           // "code=+-100", which compares equal to -100.
           String sql = "select apgroup_id from mcdef where chlog='F' and code=+" + mccode ;
           String apgroup_id = "";
           ResultSet rs = statement.executeQuery(sql);
           if(rs.next()){
               apgroup_id = rs.getString("apgroup_id");
           }
           rs.close();

           sql = "select persid from apgroup_employee where apgroup_id=? and instance=1";
           PreparedStatement members = conn.prepareStatement(sql);
           members.setString(1, apgroup_id);
           rs = members.executeQuery();
           List<String> persids = new ArrayList<String>();

           while(rs.next()){
               String persid = rs.getString("persid");
               if(persid.equals("0")){
                   // Passing instance "1" selects the members of the owner's group that hold
                   // instance 1.
                   List<String> idfield = getInstanceForGroup(ownerofrequest, "1");
                   for(String id : idfield){
                       persids.add(id);
                   }
               }else{
                   persids.add(persid);
               }
           }
           rs.close();
           return persids;
       }
   }

   /**
    * Looks up the first group in which persid holds instance 0 and returns every member of that
    * group with the requested instance; if persid is in no such group, the list holds only persid
    * itself.
    */
   private List<String> getInstanceForGroup(String persid, String instance) throws SQLException {
       try (Connection conn = DBHandler.datasource.getConnection()) {
           Statement statement = conn.createStatement();
           List<String> persids = new ArrayList<String>();

           String sql = "select adgroup_id from adgroup_employee where persid=" + persid + " and instance=0";
           ResultSet rs = statement.executeQuery(sql);
           String apgroup_id = "";
           if(!rs.next()){
               persids.add(persid);
               rs.close();
           }else{
               apgroup_id = rs.getString("adgroup_id");
               rs.close();

               sql = "select persid from adgroup_employee where adgroup_id="+ apgroup_id + " and instance=" + instance;
               rs = statement.executeQuery(sql);

               while(rs.next()){
                   persids.add(rs.getString("persid"));
               }
               rs.close();
           }
           return persids;
       }
   }

   /**
    * Dates are expected as YYYYMMDD strings; the first six characters name the month table, so a
    * range from YYYYMM01 to YYYYMM05 uses table ctYYYYMM. Both month tables are created if missing
    * before the day rows are written; the method returns true unless an SQLException is thrown.
    */
   private boolean addPlannedEntries(String beginn, String ende, String fct, String maid) throws SQLException{
       String begym = beginn.substring(0, 6);
       String endym = ende.substring(0, 6);

       //check if table exists. if not create it.
       //begin
       if(!dbTableExists("ct"+begym)) {
           //create ctbegym table
           String sql = "CREATE TABLE `ct" + begym + "` (`rec_num` int(11) NOT NULL auto_increment,`cardnr` char(9) default NULL,`datum` char(8) default NULL,`cost` char(7) default NULL,`project` char(10) default NULL,`ist` int(11) default NULL,`soll` int(11) default NULL,`dsaldo` int(11) default NULL,`saldo` int(11) default NULL,`mc` int(11) default NULL,`mcex` char(15) default NULL,`absent` int(11) default NULL, `cholidays` char(3) default NULL, `cillness` char(3) default NULL, `count1` char(6) default NULL,`count2` char(6) default NULL,`count3` char(6) default NULL,`count4` char(6) default NULL,`count5` char(6) default NULL,`count6` char(6) default NULL,`count7` char(6) default NULL,`count8` char(6) default NULL,`count9` char(6) default NULL,`count10` char(6) default NULL,`count11` char(6) default NULL,`count12` char(6) default NULL,`count13` char(6) default NULL,`count14` char(6) default NULL,`count15` char(6) default NULL,`count16` char(6) default NULL,`count17` char(6) default NULL,`count18` char(6) default NULL,`count19` char(6) default NULL,`count20` char(6) default NULL,`count21` char(6) default NULL,`count22` char(6) default NULL,`count23` char(6) default NULL, `count24` char(6) default NULL,`count25` char(6) default NULL,`count26` char(6) default NULL,`count27` char(6) default NULL,`count28` char(6) default NULL,`count29` char(6) default NULL,`count30` char(6) default NULL,`count31` char(6) default NULL,`count32` char(6) default NULL,`count33` char(6) default NULL,`count34` char(6) default NULL,`count35` char(6) default NULL,`count36` char(6) default NULL,`count37` char(6) default NULL,`count38` char(6) default NULL,`count39` char(6) default NULL,`count40` char(6) default NULL,`time1` char(6) default NULL,`time2` char(6) default NULL,`time3` char(6) default NULL,`time4` char(6) default NULL,`time5` char(6) default NULL,`time6` char(6) default NULL,`time7` char(6) default NULL,`time8` char(6) default NULL, `time9` char(6) default NULL,`time10` char(6) default NULL,`time11` char(6) default NULL,`time12` char(6) default NULL,`time13` char(6) default NULL, `time14` char(6) default NULL,`time15` char(6) default NULL,`time16` char(6) default NULL,`time17` char(6) default NULL,`time18` char(6) default NULL, `time19` char(6) default NULL, `time20` char(6) default NULL, `time21` char(6) default NULL, `time22` char(6) default NULL, `time23` char(6) default NULL, `time24` char(6) default NULL, `time25` char(6) default NULL, `time26` char(6) default NULL, `time27` char(6) default NULL, `time28` char(6) default NULL, `time29` char(6) default NULL, `time30` char(6) default NULL, `time31` char(6) default NULL, `time32` char(6) default NULL, `time33` char(6) default NULL, `time34` char(6) default NULL, `time35` char(6) default NULL, `time36` char(6) default NULL, `time37` char(6) default NULL, `time38` char(6) default NULL, `time39` char(6) default NULL, `time40` char(6) default NULL, `hard1` char(6) default NULL, `hard2` char(6) default NULL, `hard3` char(6) default NULL,  `hard4` char(6) default NULL, `hard5` char(6) default NULL, `hard6` char(6) default NULL, `hard7` char(6) default NULL, `hard8` char(6) default NULL, `hard9` char(6) default NULL, `hard10` char(6) default NULL, `hard11` char(6) default NULL, `hard12` char(6) default NULL, `hard13` char(6) default NULL, `hard14` char(6) default NULL, `hard15` char(6) default NULL, `hard16` char(6) default NULL, `hard17` char(6) default NULL, `hard18` char(6) default NULL, `hard19` char(6) default NULL, `hard20` char(6) default NULL, `sall` char(1) default NULL, `correction` char(1) default NULL, PRIMARY KEY  (`rec_num`), KEY `searchstring` (`cardnr`,`datum`)) ENGINE=MyISAM DEFAULT CHARSET=latin1;";

           // executeInsert runs the DDL through executeUpdate, which reports no rows for CREATE,
           // so its return value is not used here.
           executeInsert(sql);
       }

       // For a range inside one month the table was just created above, so this check finds it and
       // does nothing.
       if(!dbTableExists("ct"+endym)) {
           //create ctendym table
           String sql = "CREATE TABLE `ct" + endym + "` (`rec_num` int(11) NOT NULL auto_increment,`cardnr` char(9) default NULL,`datum` char(8) default NULL,`cost` char(7) default NULL,`project` char(10) default NULL,`ist` int(11) default NULL,`soll` int(11) default NULL,`dsaldo` int(11) default NULL,`saldo` int(11) default NULL,`mc` int(11) default NULL,`mcex` char(15) default NULL,`absent` int(11) default NULL, `cholidays` char(3) default NULL, `cillness` char(3) default NULL, `count1` char(6) default NULL,`count2` char(6) default NULL,`count3` char(6) default NULL,`count4` char(6) default NULL,`count5` char(6) default NULL,`count6` char(6) default NULL,`count7` char(6) default NULL,`count8` char(6) default NULL,`count9` char(6) default NULL,`count10` char(6) default NULL,`count11` char(6) default NULL,`count12` char(6) default NULL,`count13` char(6) default NULL,`count14` char(6) default NULL,`count15` char(6) default NULL,`count16` char(6) default NULL,`count17` char(6) default NULL,`count18` char(6) default NULL,`count19` char(6) default NULL,`count20` char(6) default NULL,`count21` char(6) default NULL,`count22` char(6) default NULL,`count23` char(6) default NULL, `count24` char(6) default NULL,`count25` char(6) default NULL,`count26` char(6) default NULL,`count27` char(6) default NULL,`count28` char(6) default NULL,`count29` char(6) default NULL,`count30` char(6) default NULL,`count31` char(6) default NULL,`count32` char(6) default NULL,`count33` char(6) default NULL,`count34` char(6) default NULL,`count35` char(6) default NULL,`count36` char(6) default NULL,`count37` char(6) default NULL,`count38` char(6) default NULL,`count39` char(6) default NULL,`count40` char(6) default NULL,`time1` char(6) default NULL,`time2` char(6) default NULL,`time3` char(6) default NULL,`time4` char(6) default NULL,`time5` char(6) default NULL,`time6` char(6) default NULL,`time7` char(6) default NULL,`time8` char(6) default NULL, `time9` char(6) default NULL,`time10` char(6) default NULL,`time11` char(6) default NULL,`time12` char(6) default NULL,`time13` char(6) default NULL, `time14` char(6) default NULL,`time15` char(6) default NULL,`time16` char(6) default NULL,`time17` char(6) default NULL,`time18` char(6) default NULL, `time19` char(6) default NULL, `time20` char(6) default NULL, `time21` char(6) default NULL, `time22` char(6) default NULL, `time23` char(6) default NULL, `time24` char(6) default NULL, `time25` char(6) default NULL, `time26` char(6) default NULL, `time27` char(6) default NULL, `time28` char(6) default NULL, `time29` char(6) default NULL, `time30` char(6) default NULL, `time31` char(6) default NULL, `time32` char(6) default NULL, `time33` char(6) default NULL, `time34` char(6) default NULL, `time35` char(6) default NULL, `time36` char(6) default NULL, `time37` char(6) default NULL, `time38` char(6) default NULL, `time39` char(6) default NULL, `time40` char(6) default NULL, `hard1` char(6) default NULL, `hard2` char(6) default NULL, `hard3` char(6) default NULL,  `hard4` char(6) default NULL, `hard5` char(6) default NULL, `hard6` char(6) default NULL, `hard7` char(6) default NULL, `hard8` char(6) default NULL, `hard9` char(6) default NULL, `hard10` char(6) default NULL, `hard11` char(6) default NULL, `hard12` char(6) default NULL, `hard13` char(6) default NULL, `hard14` char(6) default NULL, `hard15` char(6) default NULL, `hard16` char(6) default NULL, `hard17` char(6) default NULL, `hard18` char(6) default NULL, `hard19` char(6) default NULL, `hard20` char(6) default NULL, `sall` char(1) default NULL, `correction` char(1) default NULL, PRIMARY KEY  (`rec_num`), KEY `searchstring` (`cardnr`,`datum`)) ENGINE=MyISAM DEFAULT CHARSET=latin1;";

           executeInsert(sql);
       }


       //check which days of the range already exist in the month tables;
       //existing days are updated, missing days are inserted.
       addPlannedEntriesDayHandler(beginn, ende, maid, fct);

       return true;
   }

   /**
    * Parses both dates as integers and counts up by one per day, which works because the day is in
    * the last two digits. Each day is looked up first; existing rows get hard18 set to fct in one
    * update, missing days are added with one multi-row insert. A range spanning two months is
    * split at the end of the start month.
    */
   private boolean  addPlannedEntriesDayHandler(String beginn, String ende, String maid, String fct) throws SQLException{
       String begym = beginn.substring(0, 6);
       String endym = ende.substring(0, 6);

       String updatedays = "";
       ArrayList<String> insertdays = new ArrayList<String>();

        // Both strings must be purely numeric or parseInt throws a NumberFormatException.
        int num_beginn = Integer.parseInt(beginn);
        int num_ende = Integer.parseInt(ende);

       if(begym.equals(endym)){
           //Schedule one or more days in the same month.
           for(int i = num_beginn; i <= num_ende; i++){
               // Pads to eight characters with zeros on the right; an eight-digit day number
               // passes through unchanged.
               String date = String.format("%-8s",i).replace(' ','0');
               String sqlquery = "select rec_num from ct"+ begym + " where datum = " + date + " and cardnr = " + maid;
               String[][] dayindb = executeStaticSelectQuery(sqlquery);

               // Any returned row means the day already exists for this person, so it is collected
               // for the update instead of the insert.
               if(dayindb.length > 0){
                   updatedays = updatedays.concat(date + ",");
               }else{
                   insertdays.add(date);
               }
           }

           if(updatedays.length() > 0){
               // Drops the trailing comma, e.g. "D1,D2," becomes "D1,D2" for the IN list.
               updatedays = updatedays.substring(0, updatedays.length() -1);
               String sqlquery = "update ct" + begym + " set hard18 = " + fct + " where cardnr = " + maid + " and datum in (" + updatedays + ")";
               executeInsert(sqlquery);
           }

           if(!insertdays.isEmpty()){
                String sqlquery = "insert into ct" + begym +" (cardnr, datum, hard18) values ";

                for(String datum : insertdays){
                    // Adds one value tuple per missing day; the trailing comma is cut off below.
                    sqlquery = sqlquery.concat("(" + maid +", "+ datum + ", " + fct + "),");
                }

                sqlquery = sqlquery.substring(0,(sqlquery.length() - 1));

                executeInsert(sqlquery);
            }
       }else{
           //Schedule last days of one month and first days of a other.
           int endday = Tools.getDaysofMonth(Integer.parseInt(beginn.substring(4, 6)),
                   Integer.parseInt(beginn.substring(0, 4)));
           // Appends the day count from Tools.getDaysofMonth to the YYYYMM prefix to get the last
           // day of the start month as YYYYMMDD.
           int dateendday = Integer.parseInt(begym.concat(String.valueOf(endday)));

           for(int i = num_beginn; i <= dateendday; i++){
               String date = String.format("%-8s",i).replace(' ','0');
               String sqlquery = "select rec_num from ct"+ begym + " where datum = " + date + " and cardnr = " + maid;
               String[][] dayindb = executeStaticSelectQuery(sqlquery);

               if(dayindb.length > 0){
                   updatedays = updatedays.concat(date + ",");
               }else{
                   insertdays.add(date);
               }
           }

           if(updatedays.length() > 0){
               updatedays = updatedays.substring(0, updatedays.length() -1);
               String sqlquery = "update ct" + begym + " set hard18 = " + fct + " where cardnr = " + maid + " and datum in (" + updatedays + ")";
               executeInsert(sqlquery);
           }

           if(!insertdays.isEmpty()){
               String sqlquery = "insert into ct" + begym +" (cardnr, datum, hard18) values ";

               for(String datum : insertdays){
                   sqlquery = sqlquery.concat("(" + maid + ", " + datum + ", " + fct + "),");
               }
               sqlquery = sqlquery.substring(0,(sqlquery.length() - 1));

               executeInsert(sqlquery);
           }

           // The end part starts at day 01 of the end month and runs up to the end date.
           int monthstart = Integer.parseInt(endym.concat("01"));

           // Both collections are reset so the end-month tables get only their own days.
           updatedays = "";
           insertdays = new ArrayList<String>();

           for(int i = monthstart; i <= num_ende; i++){
               String date = String.format("%-8s",i).replace(' ','0');
               String sqlquery = "select rec_num from ct"+ endym + " where datum = " + date + " and cardnr = " + maid;
               String[][] dayindb = executeStaticSelectQuery(sqlquery);

               if(dayindb.length > 0){
                   updatedays = updatedays.concat(date + ",");
               }else{
                   insertdays.add(date);
               }
           }
           if(updatedays.length() > 0){
               updatedays = updatedays.substring(0, updatedays.length() -1);
               String sqlquery = "update ct" + endym + " set hard18 = " + fct + " where cardnr = " + maid + " and datum in (" + updatedays + ")";
               executeInsert(sqlquery);
           }

           if(!insertdays.isEmpty()){

               String sqlquery = "insert into ct" + endym +" (cardnr, datum, hard18) values ";

               for(String datum : insertdays){
                   sqlquery = sqlquery.concat("(" + maid + ", " + datum + ", " + fct + "),");
               }
               sqlquery = sqlquery.substring(0,(sqlquery.length() - 1));
               executeInsert(sqlquery);
           }
       }
       return true;
   }

   /**
    * Runs any update, insert or DDL on its own pooled connection and returns 1 when at least one
    * row changed, otherwise 0; it does not share a transaction with the caller's connection.
    */
   int executeInsert(String sqlquery) throws SQLException {

       int retval = 0;
       try (Connection conn = DBHandler.datasource.getConnection()) {
           Statement statement = conn.createStatement();

           int rows = statement.executeUpdate(sqlquery, Statement.RETURN_GENERATED_KEYS);
           if(rows > 0){
               retval = 1;
           }
       }

       return retval;
   }

   /**
    * Copies every row into a String array indexed from 0, with SQL nulls turned into "", and
    * returns an array of length 0 when no row matches; the day handler relies on that length to
    * test existence.
    */
   private String[][] executeStaticSelectQuery(String sqlquery) throws SQLException {
       try (Connection conn = DBHandler.datasource.getConnection()) {
           Statement statement = conn.createStatement();
           ResultSet rs = statement.executeQuery(sqlquery);

           ResultSetMetaData resultmd  = rs.getMetaData();

           int columnCount = resultmd.getColumnCount();
           //Create a arraylist
           ArrayList<String[]> rows = new ArrayList<String[]>();

           while (rs.next()) {
               //Build a new java array based on number of columns.
               String[] row = new String[columnCount];
               for (int i = 1; i <= columnCount; i++) {
                   //Move resultset date into java based array
                   if(rs.getString(i) == null) {
                       row[i - 1] = "";
                   }else {
                         row[i - 1] = rs.getString(i);
                   }
               }
               //add this row to our arraylist
               rows.add(row);
           }
           rs.close();

           //Convert arraylist contents to our predefined dynamic multi dimensional array
           //the array will have dimensions: [the_array_index][the_array_value]
           String[][] queryData = rows.toArray(new String[rows.size()][columnCount]);
           return queryData;
       }
   }


   /**
    * Checks through JDBC metadata whether any table matches the name, with no catalog or schema
    * filter; the ct names built by the callers contain no pattern characters such as "_" or "%".
    */
   private boolean dbTableExists(String tableName) throws SQLException{


        try (Connection conn = DBHandler.datasource.getConnection()) {
            boolean exists = false;
            DatabaseMetaData meta = conn.getMetaData();
            ResultSet tables = meta.getTables(null,null,tableName,null);


            if(tables.next())
            exists = true;

            return exists;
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
        // GET and POST share processRequest, so both read the body and the same parameters.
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
