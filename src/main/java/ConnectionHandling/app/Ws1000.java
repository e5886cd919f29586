/*
 * Runs a WebSocket endpoint at /ws1000 for terminals and mobile apps that speak a text protocol,
 * in which every message starts with a command prefix such as "clientid:", "clk:" or
 * "getperioddata:". echo dispatches on that prefix and passes most requests to helper classes or
 * to the shared iClock instance. The String it returns is sent back on the same session as the
 * reply. A "clientid:" message registers the session in the static sessions map, and sendmsg and
 * InformClients later use that map to push text to a terminal by its id. Clockings pass through
 * parse990ClockingString and parseDate into writeNTx990BookingToDB, which writes a row to a
 * monthly booking table and then polls calcta for the evaluation text that goes back to the
 * device.
 */
package ConnectionHandling.app;

import ConnectionHandling.app.tools.IclockException;
import ConnectionHandling.app.tools.Tools;
import ConnectionHandling.iclock.iClock;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.websocket.OnClose;
import javax.websocket.OnError;
import javax.websocket.OnMessage;
import javax.websocket.OnOpen;
import javax.websocket.Session;
import javax.websocket.server.ServerEndpoint;

@ServerEndpoint("/ws1000")
public class Ws1000 {

    /**
     * Maps a client id to its latest session. Entries are added by "clientid:" and removed on
     * close, on error, or when a send finds the session closed or failing. The map is static and
     * concurrent because the container normally creates one endpoint instance per connection,
     * while every connection shares this map.
     */
    public static Map<String, Session> sessions = new ConcurrentHashMap<>();
    /**
     * Holds the latest text received through "msgforid:" for each 8-character app id; a newer
     * message for the same id overwrites the older one.
     */
    public static Map<String, String> sessionsreturn = new ConcurrentHashMap<>();
    private static Ws1000 INSTANCE = null;
    
    /**
     * A single iClock shared by every connection; each caller sets its useISO flag to false before
     * using it.
     */
    private static iClock iclockCall = new iClock();
    
    /**
     * The yyyyMMdd day on which this instance last called UpdateStatusOvw from a "srvcmd:"
     * request. It starts empty, so the first srvcmd always triggers the call.
     */
    String orgdate = "";
    
    /**
     * Builds the instance on the first call and starts a background thread that only sleeps for 60
     * seconds and logs if it is interrupted. Later calls return the same instance and start no
     * further thread.
     */
    public static Ws1000 getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new Ws1000();
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        Thread.sleep(60000);
                    } catch (InterruptedException ex) {
                        Logger.getLogger(Ws1000.class.getName()).log(Level.SEVERE, null, ex);
                    }                    
                }
            }).start();
        }
        return INSTANCE;
    }

    /**
     * Start
     *
     * @param session
     * @throws SQLException
     * @throws ClassNotFoundException
     * @throws InstantiationException
     * @throws IOException
     */
    @OnOpen
    public void open(Session session) throws SQLException, ClassNotFoundException, InstantiationException, IOException {
            // The session is not put into sessions here. That happens only when the client sends
            // "clientid:", so until then sendmsg and InformClients cannot reach it.
            session.setMaxTextMessageBufferSize(40000);
    }

    /**
     * Close
     *
     * @param session
     */
    @OnClose
    public void close(Session session) {
        // Removes by value because only the session is known here, not its client id. Every key
        // that maps to this session is dropped.
        sessions.values().remove(session);
    }

    /**
     * Error
     *
     * @param sess
     * @param e
     */
    @OnError
    public void onError(Session sess, Throwable e) {
        // Prints the underlying cause when there is one. It then closes the session and removes it
        // from sessions, so later pushes do not target it.
        Throwable cause = e.getCause();
        if (cause != null) {
            System.out.println("Error-info: cause->" + cause);
        }

        try {
            sess.close();
            sessions.values().remove(sess);
        } catch (IOException ex) {
            System.out.println("Handling eof, A cascading IOException was caught: " + ex.getMessage());
            ex.printStackTrace();
        }
        finally {
            System.out.println("Session error handled. (likely unexpected EOF) resulting in closing User Session.");
        }
    }

    /**
     * Message is incoming
     * @param message
     * @param session
     * @return 
     * @throws java.io.IOException 
     * @throws ConnectionHandling.app.tools.IclockException 
     * @throws java.lang.InstantiationException 
     */
    @OnMessage
    public String echo(String message, Session session) throws IOException, IclockException, InstantiationException {
        // Each prefix is tested in its own if, and the matching branch builds the reply. A message
        // with no known prefix, or a clocking that yields no booking, returns the empty string.
        String retmsg = "";
        // Called before any branch runs; the branches and helper methods below take their
        // connections from DBHandler.datasource.
        DBHandler.getInstance();
        if (message.startsWith("clientid:")) {
            String clientid = message;
            // For "clientid:T100" the id is "T100" and the reply is "connected:T100". If the same
            // id registers again, the newer session replaces the older one, so pushes go to the
            // latest connection.
            clientid = clientid.replaceAll("clientid:", "");
            if (sessions.get(clientid) != null){
                sessions.replace(clientid, session);
            }
            else {
                sessions.put(clientid, session);
            }
            retmsg = "connected:" + clientid;
            iclockCall.useISO = false;
            iclockCall.getTerminalInitParam(clientid);
        }
        /*Ping*/
        if (message.startsWith("ping:")) {
            // The reply echoes the id ("ping:T100" yields "ping:T100"), and the terminal's
            // l_access column in termdef is refreshed.
            String clientid = message.replaceAll("ping:", "");
            retmsg = "ping:" + clientid;
            UpdateTerminalConnectionTimestamp(clientid);
        }
        /*Send msg to client*/
        if (message.startsWith("msgforid:")) {
            String clientid = message;
            clientid = clientid.replaceAll("msgforid:", "");
            // For "msgforid:ABCDEFGH:hello" the remainder is "ABCDEFGH:hello". The first 8
            // characters are the app id, and the text starts at index 9, which skips the separator
            // at index 8. No reply is sent back.
            String msg = clientid.substring(9);
            String appid = clientid.substring(0,8);
            sessionsreturn.put(appid, msg);
            UpdateTerminalConnectionTimestamp(appid);
            retmsg = "";
        }
        /*get clocking */
        if (message.startsWith("clk:")) {
            // Splits "clk:<clientid>:<recordid>:<body>" at the first two colons. For
            // "clk:T100:42:<fields>", clientid is "T100", client_recordid is "42", and the
            // tab-separated body stays in clocking. Any colons inside the body are kept.
            String clocking = message;
            clocking = clocking.replaceAll("clk:", "");
            int pos = clocking.indexOf(":");
            String clientid = clocking.substring(0, pos);
            clocking = clocking.substring(pos + 1);
            pos = clocking.indexOf(":");
            String client_recordid = clocking.substring(0, pos);
            clocking = clocking.substring(pos + 1);
            
            // The list holds at most one booking. It is empty when the date field cannot be
            // parsed, and in that case retmsg stays empty.
            List<HashMap<String, String>> data = parse990ClockingString(clocking);

            if (data.size() > 0) {
                try {
                    // A stored booking gives a reply such as "returnmsg:42:" followed by the
                    // evaluation text. On SQLException the device gets "returnmsg:42:NOOP". On
                    // ClassNotFoundException the error is only logged and retmsg stays empty.
                    String returnstring = writeNTx990BookingToDB(data, clientid);
                    retmsg = "returnmsg:" + client_recordid + ":" + returnstring;
                    UpdateStatusOvw();
                } catch (SQLException ex) {
                    Logger.getLogger(Ws1000.class.getName()).log(Level.SEVERE, null, ex);
                    retmsg = "returnmsg:" + client_recordid + ":NOOP";
                } 
                catch (ClassNotFoundException ex) {
                    Logger.getLogger(Ws1000.class.getName()).log(Level.SEVERE, null, ex);
                }
            }
        }

        /*
         * Message with Personal-info
         */
        if (message.startsWith("personalinfo:")) {
            // The rest of the message is a user id. It is mapped to a persid, and that persid's
            // status text follows "personalinfo:". If the database call fails, the reply is
            // "personalinfo:" with an empty body.
            message = message.replaceAll("personalinfo:", "");
            String userid = message;
            iclockCall.useISO = false;
            String returnString = "";
            try {
                String persid = iclockCall.getPersidByUserID(userid);
                returnString = iclockCall.getStatusInformation(persid, false);
            } catch (SQLException ex) {
                Logger.getLogger(ConnectToProxy.class.getName()).log(Level.SEVERE, null, ex);
            }
            retmsg = "personalinfo:" + returnString ;
        }
        
        
        /*
         * Message to init app
         */
        
        if (message.startsWith("getinitialdata:")) {
            // The serial number is everything after the first colon with "<SN>" markers removed,
            // so "getinitialdata:<SN>T100" yields "T100". Terminal info from termdef is appended
            // inside <#terminfo> tags only when it is non-null and non-empty.
            int pos = message.indexOf(":");
            String sn = message.substring(pos + 1);
            sn = sn.replace("<SN>", "");
            iclockCall.useISO = false;
            String returnString = "";
            try {
                returnString = iclockCall.getAppInitParam("");
            } catch (SQLException ex) {
                Logger.getLogger(Ws1000.class.getName()).log(Level.SEVERE, null, ex);
            }
            retmsg = "getinitialdata:" + returnString;

            String terminfo = "";
            try {
                terminfo = getTerminalInfo(sn);
            } catch (SQLException ex) {
                Logger.getLogger(Ws1000.class.getName()).log(Level.SEVERE, null, ex);
            } catch (ClassNotFoundException ex) {
                Logger.getLogger(Ws1000.class.getName()).log(Level.SEVERE, null, ex);
            }
            if (terminfo != null && !terminfo.isEmpty()){
                retmsg = retmsg + "<#terminfo>" + terminfo + "</#terminfo>";
            }
            /* Contact Monitoring */
            UpdateTerminalConnectionTimestamp(sn);
        }
        
        /*
         * srvcmd request from App
        */
        if (message.startsWith("srvcmd:")) {
            // Takes the serial number the same way as getinitialdata. It replies with the pending
            // command from UpdateClient and refreshes the terminal's access timestamp.
            int pos = message.indexOf(":");
            String sn = message.substring(pos + 1);
            sn = sn.replace("<SN>", "");
            UpdateClient call = new UpdateClient();
            String returnString = call.getCommand(sn);
            retmsg = "srvcmd:" + returnString;
            /* Contact Monitoring */
            UpdateTerminalConnectionTimestamp(sn);
            /* Prüfen ob Summendaten einmal täglich initial gefüllt werden sollen */
            Date datetoday = new Date();
            // Comparing day strings makes UpdateStatusOvw run on the first srvcmd of each new day
            // seen by this endpoint instance.
            String today = new SimpleDateFormat("yyyyMMdd").format(datetoday);
            if (!today.equals(orgdate)){
                orgdate = today;
                UpdateStatusOvw();
            }
        }
        
        /*
        * EmplStatus request from App
        */
        if (message.startsWith("emplstatus:")) {
            int pos = message.indexOf(":");
            // The body after the first colon goes unchanged to the helper, and the helper's result
            // follows the reply tag.
            String packageBody = message.substring(pos + 1);
            GetEmplStatus call = new GetEmplStatus();
            call.useISO = false;
            retmsg = "emplstatus:" + call.manageRequest(packageBody);
        }
        /*
        * getopenprojects request from App
        */
        if (message.startsWith("getopenprojects:")) {
            int pos = message.indexOf(":");
            String packageBody = message.substring(pos+1);
            GetOpenProjects call = new GetOpenProjects();
            call.useISO = false;
            String returnString = "";
            returnString = call.manageRequest(packageBody);
            // The reply tags for getopenprojects, getopenworks and getopencostcenters are
            // "projects:", "works:" and "costcenters:", which differ from their request prefixes.
            retmsg = "projects:" + returnString;
        }
        /*
        * getopenworks request from App
        */
        if (message.startsWith("getopenworks:")) {
            int pos = message.indexOf(":");
            String packageBody = message.substring(pos+1);
            GetWorks call = new GetWorks();
            call.useISO = false;
            String returnString = "";
            returnString = call.manageRequest(packageBody);
            retmsg = "works:" + returnString;
        }
        
        /*
        * getopencostcenters request from App
        */
        if (message.startsWith("getopencostcenters:")) {
            int pos = message.indexOf(":");
            String packageBody = message.substring(pos+1);
            GetCostCenters call = new GetCostCenters();
            call.useISO = false;
            String returnString = "";
            returnString = call.manageRequest(packageBody);
            retmsg = "costcenters:" + returnString;
        }
        
        /*
        * requeststatus request from App
        */
        if (message.startsWith("requeststatus:")) {
            int pos = message.indexOf(":");
            String packageBody = message.substring(pos + 1);
            GetRequestStatus call = new GetRequestStatus();
            call.useISO = false;
            retmsg = "requeststatus:" + call.manageRequest(packageBody);
        }
        /*
        * requeststomanage request from App
        */
        if (message.startsWith("requeststomanage:")) {
            int pos = message.indexOf(":");
            String packageBody = message.substring(pos + 1);
            GetRequestsToManage call = new GetRequestsToManage();
            call.useISO = false;
            retmsg = "requeststomanage:" + call.manageRequest(packageBody);
        }

        /*
        * managerequest request from App
        */
        if (message.startsWith("managerequest:")) {
            int pos = message.indexOf(":");
            String packageBody = message.substring(pos + 1);
            ManageRequest call = new ManageRequest();
            retmsg = "managerequest:" + call.manageBody(packageBody);
        }
        
        /*
        * Antrags-Codes usw abholen
        */
        if (message.startsWith("getreqcodes:")) {
            GetRequestCodes call = new GetRequestCodes();
            call.useISO = false;
            retmsg = "getreqcodes:" + call.manageRequest();
        }
        
        /*
        * Correction-Request
        */
        if (message.startsWith("corrrequest:")) {
            // Splits "corrrequest:<appid>:<type>:<body>" at the first three colons. For
            // "corrrequest:A1:T:x:y", appid is "A1", type is "T" and the body is "x:y".
            int pos = message.indexOf(":");
            message = message.substring(pos + 1);
            pos = message.indexOf(":");
            String appid = message.substring(0, pos);
            message = message.substring(pos + 1);
            pos = message.indexOf(":");
            String packageBody = message.substring(pos + 1);
            String type = message.substring(0, pos);
            CorrRequest call = new CorrRequest();
            call.appid = appid;
            call.useISO = false;
            retmsg = "corrrequest:" + call.postRequest(packageBody, type);
        }
        
        /*
        * getClocks request / Zeitenerfassungs-App
        */
        if (message.startsWith("getperioddata:")) {
            // Splits "getperioddata:<appid>:<start>:<end>". For "getperioddata:A1:S:E" the reply
            // starts with "getperioddata:A1:". Start runs up to the next colon, and end takes all
            // the rest.
            int pos = message.indexOf(":");
            if (pos >= 0){
                message = message.substring(pos + 1);
                pos = message.indexOf(":");
                String appid = message.substring(0, pos);
                String startend = message.substring(pos + 1);
                pos = startend.indexOf(":");
                String end = startend.substring(pos + 1);
                String start = startend.substring(0, pos);
                getClocks call = new getClocks();
                String returnString = "";
                call.useISO = false;
                call.appid = appid;
                call.start = start;
                call.end = end;
                returnString = call.manageRequest();
                retmsg = "getperioddata:" + appid + ":" + returnString;
            }
        }

        return retmsg;
    }

    /**
     * Pushes text to the session registered under id. It returns true only when sendText
     * completes. An empty id returns false without touching the map. A closed or missing session,
     * or a failed send, removes the id from sessions.
     */
    public Boolean sendmsg(String id, String message) throws IOException {
        Boolean retval = false;
        String sn="";
            sn = id;

        if (!sn.isEmpty()) {
            Session session = null;
            session = sessions.get(sn);
            if (session != null && session.isOpen()) {
                try {
                    session.getBasicRemote().sendText(message);
                    retval = true;
                } catch (IOException ex) {
                    sessions.remove(sn);
                    Logger.getLogger(Ws1000.class.getName()).log(Level.SEVERE, null, ex);
                }
            }
            else{
                sessions.remove(sn);
            }
        }
        return retval;
    }

    /**
     * Returns the terminfo column of the first termdef row whose termnr matches, or "" when there
     * is no row. A SQL NULL in the column gives null, which echo checks for.
     */
    public String getTerminalInfo(String clientid) throws SQLException, ClassNotFoundException, InstantiationException{
        String terminfo="";
        
        Connection conn = DBHandler.datasource.getConnection();
        String sql = "select terminfo from termdef where termnr=?";
        PreparedStatement statement = conn.prepareStatement(sql);
        statement.setString(1, clientid);

        ResultSet rs = statement.executeQuery();
        if (rs.next()) {
            terminfo = rs.getString("terminfo");
        }
        rs.close();
        conn.close();     
        return terminfo;
    }
    
    /**
     * Splits one clocking line at tabs. The fields are: user id, date-time, mc, longitude,
     * latitude, a "<#>"-joined project/work/cost value, and the offline flag. An empty line, or a
     * date-time that parseDate rejects, gives an empty list.
     */
    private List<HashMap<String, String>> parse990ClockingString(String line) throws IOException {
        String[] explode;
        List<HashMap<String, String>> bookings = new ArrayList<>();
        
        if (!line.isEmpty()) {
            explode = line.split("\t");
            String[] dateinfo = parseDate(explode[1]);
            if (dateinfo != null) {
                // Field 5 holds "project<#>work<#>cost". parseWork maps it to indexes 0, 1 and 2,
                // which are stored under project, work and cost.
                String[] projInfo = parseWork(explode[5]);
                HashMap<String, String> booking = new HashMap<>();
                booking.put("persid", explode[0]);
                booking.put("date", dateinfo[0]);
                booking.put("time", dateinfo[1]);
                booking.put("sec", dateinfo[2]);
                booking.put("dbtable", dateinfo[3]);
                booking.put("mc",explode[2]);
                booking.put("geolong",explode[3]);
                booking.put("geolat",explode[4]);
                booking.put("cost",projInfo[2]);
                booking.put("work",projInfo[1]);
                booking.put("project",projInfo[0]);
                booking.put("offline",explode[6]);
                
                bookings.add(booking);
            }
        }
        return bookings;
    }

    /**
     * Stores the bookings in their monthly table, or in badbooks when the user is unknown, and
     * returns the device reply. The method first reads terminal defaults and the repeat window. It
     * then checks each booking against recent rows of the same person, resolves project/work/cost
     * codes to record numbers, inserts the booking, and queues oclocks and calcta rows. For an
     * online booking, it finally polls calcta for the evaluation message. One connection serves
     * the whole call and is closed in the finally block.
     */
    private String writeNTx990BookingToDB(List<HashMap<String, String>> bookings, String clientid)
            throws SQLException, IOException, IclockException, ClassNotFoundException, InstantiationException {
        String returnString = "";
        String dbtable = "";
        Tools tool = new Tools();
        int nMinute = 0;
        
        Connection conn = DBHandler.datasource.getConnection();
        try {
        Statement statement = conn.createStatement();
        // Reads the terminal's code and default mc. When there is no termdef row, termcode stays
        // "999" and defaultmc stays 0. A null code or an empty mc column also keeps these
        // defaults.
        String sql = "select code,mc from termdef where termnr=?";
        PreparedStatement termStatement = conn.prepareStatement(sql);
        termStatement.setString(1, clientid);
        ResultSet rs = termStatement.executeQuery();
        String termcode = "999";
        int defaultmc = 0;
        if (rs.next()) {
            String sterm = rs.getString("code");
            if (sterm != null) {
                termcode = sterm;
            }
            String sMC = rs.getString("mc");
            if (sMC != null && sMC.length() > 0) {
                defaultmc = Integer.parseInt(sMC);
            }
        }
        rs.close();
        termStatement.close();
        //Nach Generaloption 'nMinute' suchen
        sql = "select buffer from generaloptions where id=\"NMINUTE\"";
        rs = statement.executeQuery(sql);
        if (rs.next()) {
            String sNMinute = rs.getString("buffer");
            nMinute = Integer.parseInt(sNMinute);
        }
        rs.close();
        nMinute = nMinute * 60;
        if (nMinute == 0){
            //Standardwert, wenn kein Wert definiert
            nMinute = 5; 
        }
        // Holds the generated key of the last inserted row; -1 means there is nothing to poll.
        long rec_num = -1;
        int booksize = bookings.size();
        int count = 0;
        
        iclockCall.useISO = false;
        String persid = "";
        for (HashMap<String, String> booking : bookings) {
            count = count + 1;

            String userid = booking.get("persid");

            dbtable = booking.get("dbtable");
            // When no persid is found for the user id, the raw user id is kept and the booking
            // goes to the badbooks table instead of the monthly table.
            persid = iclockCall.getPersidByUserID(userid);
            if (persid.isEmpty()) {
                persid = userid;
                dbtable = "badbooks";
            }
            String sMC = booking.get("mc");
            // An entry with mc "I" is never inserted. If its user field carries "<PID>", the
            // remaining text becomes the persid that getStatus later uses.
            if (sMC.compareTo("I") == 0 ){
                String spersid = booking.get("persid");
                if (spersid.contains("<PID>")){
                    persid = spersid.replace("<PID>", "");
                }
                continue;
            }
            int mc = 0;
            // An empty mc parses as 0, and the insert below then replaces 0 with the terminal's
            // default mc.
            if (!sMC.isEmpty()) {
                mc = Integer.parseInt(sMC);
            }
            String geolong = booking.get("geolong");
            if (geolong == null) {
                geolong = "";
            }
            // A coordinate of exactly "0" is treated as missing and stored as an empty string.
            if (geolong.equals("0")) {
                geolong = "";
            }
            String geolat = booking.get("geolat");
            if (geolat == null) {
                geolat = "";
            }
            if (geolat.equals("0")) {
                geolat = "";
            }
            String errorcode = "0";
            
            String cost = booking.get("cost");
            if (cost == null) {
                cost = "";
            } 
            String work = booking.get("work");
            if (work == null){
                work = "";
            }
            String project = booking.get("project");
            if (project == null){
                project = "";
            }
                
            boolean useISO = false;
            try {
                if (useISO) {
                    project = new String(project.getBytes("ISO-8859-1"), "UTF-8");
                    work = new String(work.getBytes("ISO-8859-1"), "UTF-8");
                    cost = new String(cost.getBytes("ISO-8859-1"), "UTF-8");
                }
            } catch (UnsupportedEncodingException e) {

            }

            // Question marks are stripped from the codes before they are looked up, created or
            // stored.
            project = project.replace("?", "");
            work = work.replace("?", "");
            cost = cost.replace("?", "");

            // Every booking except the last in the list is forced to offline. getresult is "0" for
            // offline bookings and "1" otherwise. It decides whether calcta is asked to return a
            // message and whether a duplicate reply gets the repeat-block note.
            int offline = Integer.parseInt(booking.get("offline"));
            String getresult = "1";
            if (count != booksize) {
                offline = 1;
            }
            if (offline == 1){
                getresult = "0";
            }
            String localdate = booking.get("date");
            String localtime = booking.get("time");
            String localsecs = booking.get("sec");
            //Replay-Prevention
            boolean found = false;
            
            // After the fallback above, nMinute is never zero, so this block runs for every
            // booking.
            if (nMinute != 0){
                // Builds the booking time on the same scale as the time*60+sec expression in the
                // duplicate query below.
                int time = tool.parseTime(localtime)*60; 
                int sec = Integer.parseInt(localsecs);
                time = time + sec;
                
                /* Projekt-Stamm prüfen und ggf. anlegen */
                if (!project.isEmpty()){
                    // Looks up the project code in projects and creates a productive record with
                    // the code as its name if none exists. The code string is then replaced by the
                    // record number, which is what the booking row stores.
                    sql = "select rec_num from `projects` where code=?";
                    long projectrecord = -1;
                    try (PreparedStatement projectStatement = conn.prepareStatement(sql)) {
                        projectStatement.setString(1, project);
                        ResultSet rsproject = projectStatement.executeQuery();
                        if (rsproject.next()){
                            projectrecord = Integer.parseInt(rsproject.getString("rec_num"));
                        }
                        rsproject.close();
                    }
                    if (projectrecord < 0){
                        /*Projekt anlegen*/
                        sql = "INSERT INTO `projects` ( `code` , `name` , `produktiv`)"
                                      + "VALUES (?, ?, 'T')";
                        try (PreparedStatement insertStatement = conn.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS)) {
                            insertStatement.setString(1, project);
                            insertStatement.setString(2, project);
                            int rows = insertStatement.executeUpdate();
                            if (rows > 0){
                                try (ResultSet generatedKeys = insertStatement.getGeneratedKeys()) {
                                    if (generatedKeys.next()) {
                                            projectrecord = generatedKeys.getLong(1);
                                    }
                                    else {
                                        throw new SQLException("Creating user failed, no ID obtained.");
                                    }
                                }                                
                            }
                        }
                    }
                    project = Long.toString(projectrecord);
                }
                if (!work.isEmpty()){
                    // Same lookup-or-create as for projects, against the works table; work becomes
                    // the record number as text.
                    sql = "select rec_num from `works` where code=?";
                    long workrecord = -1;
                    try (PreparedStatement workStatement = conn.prepareStatement(sql)) {
                        workStatement.setString(1, work);
                        ResultSet rswork = workStatement.executeQuery();
                        if (rswork.next()){
                            workrecord = Integer.parseInt(rswork.getString("rec_num"));
                        }
                        rswork.close();
                    }
                    if (workrecord < 0){
                        /*Tätigkeit anlegen*/
                        sql = "INSERT INTO `works` ( `code` , `name` , `produktiv`)"
                                      + "VALUES (?, ?, 'T')";
                        try (PreparedStatement insertStatement = conn.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS)) {
                            insertStatement.setString(1, work);
                            insertStatement.setString(2, work);
                            int rows = insertStatement.executeUpdate();
                            if (rows > 0){
                                try (ResultSet generatedKeys = insertStatement.getGeneratedKeys()) {
                                    if (generatedKeys.next()) {
                                            workrecord = generatedKeys.getLong(1);
                                    }
                                    else {
                                        throw new SQLException("Creating user failed, no ID obtained.");
                                    }
                                }                                
                            }
                        }
                    }
                    work = Long.toString(workrecord);
                }
                
                if (!cost.isEmpty()){
                    // Same lookup-or-create against the cost table; cost becomes the record number
                    // as text.
                    sql = "select rec_num from `cost` where code=?";
                    long costrecord = -1;
                    try (PreparedStatement costStatement = conn.prepareStatement(sql)) {
                        costStatement.setString(1, cost);
                        ResultSet rscost = costStatement.executeQuery();
                        if (rscost.next()){
                            costrecord = Integer.parseInt(rscost.getString("rec_num"));
                        }
                        rscost.close();
                    }
                    if (costrecord < 0){
                        /*Kostenstelle anlegen*/
                        sql = "INSERT INTO `cost` ( `code` , `name` , `produktiv`)"
                                      + "VALUES (?, ?, 'T')";
                        try (PreparedStatement insertStatement = conn.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS)) {
                            insertStatement.setString(1, cost);
                            insertStatement.setString(2, cost);
                            int rows = insertStatement.executeUpdate();
                            if (rows > 0){
                                try (ResultSet generatedKeys = insertStatement.getGeneratedKeys()) {
                                    if (generatedKeys.next()) {
                                            costrecord = generatedKeys.getLong(1);
                                    }
                                    else {
                                        throw new SQLException("Creating user failed, no ID obtained.");
                                    }
                                }                                
                            }
                        }
                    }
                    cost = Long.toString(costrecord);
                }
                
                // Finds an earlier booking of the same person and date within ±nMinute of this
                // one. For time 1000 and a 120-second window, stored values 880 through 1120 count
                // as repeats.
                String checkSQL = "select rec_num from " + dbtable 
                    + " where persid = ?" 
                    + " AND date = ?" 
                    + " AND time*60+sec >= ?"
                    + " AND time*60+sec <= ?";
                try (PreparedStatement checkStatement = conn.prepareStatement(checkSQL)) {
                    checkStatement.setString(1, persid);
                    checkStatement.setString(2, localdate);
                    checkStatement.setInt(3, time - nMinute);
                    checkStatement.setInt(4, time + nMinute);
                    ResultSet rsmc = checkStatement.executeQuery();
                    if (rsmc.next()){
                        // A repeat is acknowledged as "OK<1>" and not inserted. Online bookings
                        // also get "#Wiederholsperre!". rec_num stays unchanged, so no calcta
                        // polling follows for this booking.
                        returnString = "OK<1>";
                        if (Integer.parseInt(getresult) == 1){
                            returnString = returnString + "#Wiederholsperre!";
                        }
                        
                        found = true;
                    }
                }
            }
            
            if (!found){
                // Maps mc values above 6 back by 7 (9 becomes 2). An mc of 0 then takes the
                // terminal's default.
                if (mc > 6){
                    mc = mc - 7;
                }
                if (mc == 0){
                    mc = defaultmc;
                }
                // time and orgtime both get the parsed local time. Terminal code and mc are placed
                // directly into the SQL, and the remaining values are bound as parameters.
                sql = "insert into " + dbtable 
                        + " (persid, date, time,orgtime, sec, gstn,mc, geolong, geolat, cost, work, project,errorcode) values (?, ?" 
                        + ", " + tool.parseTime(localtime)
                        + ", " + tool.parseTime(localtime)
                        + ", " + Integer.parseInt(localsecs) 
                        + ", " + termcode 
                        + ", " + mc 
                        + ", ?, ?, ?, ?, ?"
                        + ",\"" + errorcode + "\" )";

                int rows;
                try (PreparedStatement bookStatement = conn.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS)) {
                    bookStatement.setString(1, persid);
                    bookStatement.setString(2, localdate);
                    bookStatement.setString(3, geolong);
                    bookStatement.setString(4, geolat);
                    bookStatement.setString(5, cost);
                    bookStatement.setString(6, work);
                    bookStatement.setString(7, project);
                    rows = bookStatement.executeUpdate();
                    if (rows > 0){
                        try (ResultSet generatedKeys = bookStatement.getGeneratedKeys()) {
                            if (generatedKeys.next()) {
                                    rec_num = generatedKeys.getLong(1);
                            }
                            else {
                                throw new SQLException("Creating user failed, no ID obtained.");
                            }
                        }
                    }
                }
                if (rows > 0){
                    // A stored booking clears any earlier reply text. The final reply then comes
                    // only from the calcta polling, or stays empty.
                    returnString = "";

                    /*IN UNSERE OCLOCKS EINTRAGEN*/
                    if (offline != 1) {
                        // For an online booking, mobilets is set to the current HH:mm on the
                        // server. An oclocks row of type 2 is added when the booking time lies
                        // outside [now-1, now]. For example, with now at 600, a booking at 598 is
                        // queued, while 599 or 600 is not.
                        String timeStamp = new SimpleDateFormat("HH:mm").format(Calendar.getInstance().getTime());
                        int tsforclocking = tool.parseTime(timeStamp);
                        sql = "update " + dbtable + " set mobilets=" + tsforclocking + " where rec_num=\"" + rec_num + "\"";
                        statement.executeUpdate(sql);
                        if (tool.parseTime(localtime) < tsforclocking - 1 | tool.parseTime(localtime) > tsforclocking) {
                            sql = "insert into oclocks (msgtype, tblname,recordid) values (\"2\", \"" + dbtable + "\", \"" + rec_num + "\")";
                            statement.executeUpdate(sql);
                        }
                    }
                    else {
                        // For an offline booking, an oclocks row of type 1 is queued, and any
                        // failure of that insert is ignored.
                        sql = "insert into oclocks (msgtype, tblname,recordid) values (\"1\", \"" + dbtable + "\", \"" + rec_num + "\")";
                        try {
                            statement.executeUpdate(sql);
                        }
                        catch (Exception ex1){}
                    }
                    // Reset so that only the calcta key below can start the polling after the
                    // loop.
                    rec_num = -1;
                    /* Alle zur Buchung passenden Auswertungen markieren */
                    String sqlCalcTA = "insert into calcta (persid, date, todate,returnmsg) values (?, ?, ?, \""
                            + getresult + "\")";

                    int retval = 0;
                    try (PreparedStatement calcStatement = conn.prepareStatement(sqlCalcTA, Statement.RETURN_GENERATED_KEYS)) {
                        calcStatement.setString(1, persid);
                        calcStatement.setString(2, booking.get("date"));
                        calcStatement.setString(3, booking.get("date"));
                        retval = calcStatement.executeUpdate();
                        if (retval > 0 && offline == 0 ) {
                            try (ResultSet generatedKeys = calcStatement.getGeneratedKeys()) {
                                if (generatedKeys.next()) {
                                        rec_num = generatedKeys.getLong(1);
                                }
                                else {
                                    throw new SQLException("Creating user failed, no ID obtained.");
                                }
                            }
                        }
                    }
                }
                else {
                    /* Bei Fehler beim Einfügen der Zeitbuchung keinen Fehler auswerten über WS, dafür Bescheid geben   */
                    returnString = "NOOP";
                }
            }
        }
        
        // Polls the calcta row up to 10 times, with 9 pauses of 500 ms between reads. A returnmsg
        // above 1 ends the wait: its message text, with CR turned into <BR>, is returned behind a
        // "<...>" prefix built by getStatus. If the row disappears or the wait runs out, the reply
        // stays as it was before polling.
        if (rec_num > 0){
            boolean quit = false;

            /* Die Meldungen zurückgeben */
            String checkSQL = "select returnmsg,message from calcta where rec_num=" + rec_num;
            int maxdelay = 0;

            while (!quit){
                ResultSet rsmc = statement.executeQuery(checkSQL);
                if (rsmc.next()) {
                    int retmsg = Integer.parseInt(rsmc.getString("returnmsg"));
                    if (retmsg > 1) {
                        quit = true;
                        returnString = rsmc.getString("message");
                        returnString = returnString.replace("\r", "<BR>");

                        returnString = "<" + getStatus(persid) + ">" + returnString;
                    }
                    else {
                        maxdelay = maxdelay + 1;
                        if (maxdelay == 10){
                            /* Fehler nach Timeout von 5 Sekunden */
                            quit = true;
                        }
                        else {
                            try {
                                Thread.sleep(500);
                            } catch (InterruptedException ex) {
                            }
                        }
                    }
                }
                else {
                    quit = true;
                }
            }
        }
        
        statement.close();
        } finally {
            conn.close();
        }
        return returnString;
    }

    /**
     * Accepts "yyyy-MM-dd HH:mm", to which ":00" is appended, or a value of at least 19 characters
     * with the seconds at positions 17-18. It returns the day as 8 digits, the HH:mm text, the
     * seconds, and the table name "bk" plus the first six digits of the day. A value that is
     * shorter, or whose date part is not 8 digits once dots and dashes are removed, returns null.
     */
    private String[] parseDate(String date) {
        if (date.length() == 16 ){
            date = date + ":00";
        }
        if (date == null || date.isEmpty() || date.length() < 19) {
            return null;
        } 
        else {
            String[] retArray = new String[4];
            retArray[0] = date.substring(0, 10).replace(".", "");
            retArray[0] = retArray[0].replace("-", "");
            if (!retArray[0].matches("[0-9]{8}")) {     // names the monthly table
                return null;
            }
            // These fixed offsets expect a separator at index 10 and at index 16.
            retArray[1] = date.substring(11, 16);
            retArray[2] = date.substring(17, 19);
            retArray[3] = "bk" + retArray[0].substring(0, 6);
            return retArray;
        }
    }

    private String[] parseWork(String pString) {
        String[] splitstr;
        String[] retArray = new String[3];
        retArray[0] = "";
        retArray[1] = "";
        retArray[2] = "";
        // "<#><#>" is handled up front because split drops trailing empty strings and would return
        // an empty array, so reading splitstr[0] would fail.
        if (pString == null || pString.isEmpty() || pString.equals("<#><#>")){
            retArray[0] = "";
            retArray[1] = "";
            retArray[2] = "";
        }
        else{
            // For "P1<#>W2<#>C3" the result is project "P1", work "W2" and cost "C3". "P1<#>W2"
            // leaves cost empty. A value without "<#>" is ignored entirely.
            if (pString.contains("<#>") == true) {
                splitstr = pString.split("<#>");
                retArray[0] = splitstr[0];
                if (splitstr.length > 1) {
                    retArray[1] = splitstr[1];
                }
                if (splitstr.length > 2) {
                    retArray[2] = splitstr[2];
                }
            }
        }
        return retArray;
    }

    /**
     * Builds "UserStatus=<0|1>" lines for a person from the ct tables of today's and yesterday's
     * month. It returns one line per matching row, or "" when no row matches.
     */
    private String getStatus(String persid) throws SQLException, ClassNotFoundException, InstantiationException {
        Connection conn = DBHandler.datasource.getConnection();
        String returnString = "";
        String sql = "";

        String timeStamp = new SimpleDateFormat("HH:mm").format(new Date());

        Tools tools = new Tools();
        
        int time = 0;
        try {
            time = tools.parseTime(timeStamp);
        } catch (IclockException ex) {
            Logger.getLogger(Ws1000.class.getName()).log(Level.SEVERE, null, ex);
        }
        // Yesterday's rows are compared against the current time plus 1440. For example, a current
        // time of 480 gives 1920.
        String timemorning = Integer.toString(time);
        String timeaftermidnight = Integer.toString(time + 1440);

        Date datetoday = new Date();
        String today = new SimpleDateFormat("yyyyMMdd").format(datetoday);

        TimeZone tz = TimeZone.getDefault();

        Calendar cal = GregorianCalendar.getInstance(tz);
        cal.setTime(datetoday);
        cal.add(Calendar.DATE, -1);
        /* Wenn an diesem Tag nochkeine Zeitbuchung vorhanden ist nochmal für gestern checken. */
        String yesterday = "";
        yesterday = new SimpleDateFormat("yyyyMMdd").format(cal.getTime());
        String persids = persid;
        sql = "select mc,hard15 "
                + "from (select cardnr, mc, hard12, hard11, hard15 "
                + "from ct" + today.substring(0, 6)
                + " where datum = " + today
                + " and hard12 <= " + timemorning
                + "  and cardnr in (?) "
                + "union select cardnr, mc, hard12, hard11, hard15 "
                + "from ct" + yesterday.substring(0, 6)
                + " where datum = " + yesterday
                + " and " + timeaftermidnight + "< hard11  and cardnr in (?))cttable";
        if (!sql.isEmpty()) {
            PreparedStatement query = conn.prepareStatement(sql);
            // The same persid is bound to both cardnr placeholders, one for each side of the
            // union.
            query.setString(1, persids);
            query.setString(2, persids);
            ResultSet rs = query.executeQuery();
            while (rs.next()) {
                int cntclockings = Integer.parseInt(rs.getString("hard15"));
                int status = 0;
                // An odd hard15 count gives status 1, and an even count gives status 0.
                if (cntclockings % 2 == 1) {
                    status = 1;
                }

                returnString = returnString + "UserStatus=" + status + "\r\n";
            }

            rs.close();
            conn.close();
        }
        return returnString;
    }

    public void UpdateStatusOvw(){
    }

    /**
     * Copies the keys first so that removing closed sessions inside the loop does not disturb the
     * iteration. A failed send is only logged, and its entry stays in the map.
     */
    void InformClients(String msgType) {
        Set<String> keySet = sessions.keySet();
        String[] keyArray = keySet.toArray(new String[keySet.size()]);
        for (int i = 0; i < keyArray.length; i++) {
            String sn = keyArray[i];
            if (!sn.isEmpty()) {
                Session session = sessions.get(sn);
                if (session != null && session.isOpen()) {
                    try {
                        session.getBasicRemote().sendText(msgType);
                    } catch (IOException ex) {
                        Logger.getLogger(Ws1000.class.getName()).log(Level.SEVERE, null, ex);
                    }
                } else {
                    sessions.remove(sn);
                }
            }
        }
    }
    
    /*
    * Update des Contact-Timestamps in DB...
    */
    void UpdateTerminalConnectionTimestamp(String terminalsn) {
        PreparedStatement statement;
        try {
            Connection conn = null;
            String timestamp = Tools.getTimeStamp();
            // Writes the current timestamp from Tools.getTimeStamp into l_access for the given
            // terminal. An unknown terminal matches no row and changes nothing. SQL errors are
            // logged, not thrown.
            String sql = "update termdef set l_access=? where termnr=?";
            conn = DBHandler.datasource.getConnection();
            statement = conn.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS);
            statement.setString(1, timestamp);
            statement.setString(2, terminalsn);
            statement.executeUpdate();
            statement.close();
            conn.close();
        } catch (SQLException ex) {
            Logger.getLogger(Ws1000.class.getName()).log(Level.SEVERE, null, ex);
        } 
    }     
}
