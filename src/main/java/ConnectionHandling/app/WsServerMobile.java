/*
 * Serves the /wssMobile web socket for mobile clients. Each incoming text message carries a
 * command prefix, and echo answers it with a reply string. A "clientid:" message stores the
 * connection's session, which open saved in currentsession, in the static sessions map under that
 * id; sendmsg and InformClients later push text to clients through that map. A "clk:" clocking is
 * split into a booking map by parseClockingString with parseDate and parseWork.
 * writeNTx990BookingToDB then resolves its codes, checks for repeats, inserts it into a monthly
 * table, queues a calcta row and polls that row for a result prefixed by getStatus. Several
 * handlers stamp the terminal's last access in termdef, and all database work borrows connections
 * from DBHandler.datasource.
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

/**
 * Under the default JSR 356 configuration the container creates one instance per connection, which
 * is what lets the currentsession field, set in open, stand for the sender in later echo calls on
 * the same instance.
 */
@ServerEndpoint("/wssMobile")

public class WsServerMobile {
    // Open web socket sessions, keyed by client id.
    public static Map<String, Session> sessions = new ConcurrentHashMap<>();
    // Replies sent back by clients, keyed by app id.
    public static Map<String, String> sessionsreturn = new ConcurrentHashMap<>();
    /**
     * Lazily built by getInstance and separate from the instances the container creates for
     * connections.
     */
    private static WsServerMobile INSTANCE = null;
    /**
     * Session of the connection this instance serves; set in open and stored in sessions when the
     * client announces its id.
     */
    Session currentsession = null;
    /**
     * Day, as yyyyMMdd, of the last srvcmd that triggered UpdateStatusOvw; it starts empty, so the
     * first srvcmd on an instance always triggers it.
     */
    String orgdate ="";


    /**
     * The null check and the assignment are not synchronized, and every call after the first
     * returns the same object.
     */
    public static WsServerMobile getInstance() { 
        if (INSTANCE == null) {
            INSTANCE=new WsServerMobile();
        } 
        return INSTANCE; 
    }
    
    @OnOpen
    public void open(Session session) throws SQLException, ClassNotFoundException, InstantiationException, IOException {
        currentsession = session;
        // Caps the buffer for incoming text messages at 40000 characters, so one clocking or
        // request body must fit within that size.
        currentsession.setMaxTextMessageBufferSize(40000);
    }

    @OnClose
    public void close(Session session) {
        // The map is keyed by client id while close only receives the session, so the entry is
        // removed by matching its value.
        sessions.values().remove(session);
    }

    @OnError
    public void onError(Session sess,Throwable e) {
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
        } finally {
            System.out.println("Session error handled. (likely unexpected EOF) resulting in closing User Session.");
        }
    }
    
    @OnMessage
    public String echo(String message) throws IOException, IclockException, InstantiationException {
        String retmsg = "";
        // The returned instance is not kept; the handlers below reach the database through the
        // static DBHandler.datasource.
        DBHandler.getInstance();
	if (message.startsWith("clientid:")){
            String clientid = message;
            // replaceAll treats "clientid:" as a regular expression with no special characters, so
            // every occurrence is removed, not only the prefix; for example "clientid:T07" gives
            // "T07".
            clientid = clientid.replaceAll("clientid:", "");
            // verbindungen in tabelle mit übergeben
            if (sessions.get(clientid) != null){
                // A client that reconnects under the same id gets its new session stored over the
                // old one, so each id keeps exactly one entry.
                sessions.replace(clientid,currentsession);
            }else
                sessions.put(clientid,currentsession);
            retmsg = "connected:"+clientid;
            iClock call = new iClock();
            call.useISO =false;
            call.getTerminalInitParam(clientid);   
        }
        if (message.startsWith("ping:")){
            // The reply echoes the id so the client can match it, and the ping also counts as
            // terminal access.
            String clientid = message.replaceAll("ping:", "");
            retmsg = "ping:"+clientid;
            this.UpdateTerminalConnectionTimestamp(clientid);
        }
	if (message.startsWith("msgforid:")){
            String clientid = message;
            clientid = clientid.replaceAll("msgforid:", "");
            // Layout after the prefix is an 8-character app id, one separator character and then
            // the message; "msgforid:A1B2C3D4:done" gives appid "A1B2C3D4" and msg "done", and a
            // remainder shorter than 9 characters throws StringIndexOutOfBoundsException.
            String msg = clientid.substring(9);
            String appid = clientid.substring(0,8);
            // A newer reply for the same app id overwrites the previous one.
            sessionsreturn.put(appid, msg);
            this.UpdateTerminalConnectionTimestamp(appid);
            retmsg = "";
        }
        if (message.startsWith("clk:")){
            // Layout is "clk:<clientid>:<recordid>:<booking>"; "clk:T07:42:<booking>" yields
            // clientid "T07", client_recordid "42" and the tab-separated booking text, and a
            // missing colon makes substring(0, -1) throw.
            String clocking = message;
            clocking = clocking.replaceAll("clk:", "");
            int pos = clocking.indexOf(":");
            String clientid = clocking.substring(0, pos);
            clocking = clocking.substring(pos+1);
            pos = clocking.indexOf(":");
            String client_recordid = clocking.substring(0, pos);
            clocking = clocking.substring(pos+1);
            List<HashMap<String,String>> data = parseClockingString(clocking);
            // An empty list, from an empty body or an unparsable date, writes nothing and sends no
            // answer.
            if (data.size() > 0){
                try {
                    String returnstring = writeNTx990BookingToDB(data, clientid);
                    // The answer goes out through the session registered for clientid rather than
                    // as the direct reply, tagged with the client's record id so it can pair the
                    // answer with its request.
                    this.sendmsg(clientid, "returnmsg:"+client_recordid+":"+returnstring);
                    this.UpdateStatusOvw();
                } catch (SQLException ex) {
                    Logger.getLogger(WsServerMobile.class.getName()).log(Level.SEVERE, null, ex);
                    // a clocking that can't be written is answered NOOP, as a failed insert is
                    this.sendmsg(clientid, "returnmsg:"+client_recordid+":NOOP");
                } catch (ClassNotFoundException ex) {
                    // A ClassNotFoundException is only logged, so the client receives no returnmsg
                    // for this record.
                    Logger.getLogger(WsServerMobile.class.getName()).log(Level.SEVERE, null, ex);
                }
            }
            retmsg = "";
        }
        
	if (message.startsWith("personalinfo:")){
            // What remains after the prefix is the user id; it is mapped to a persid before the
            // status lookup, and an SQLException leaves the answer empty after "personalinfo:".
            message = message.replaceAll("personalinfo:", "");
            String userid = message;
            iClock call = new iClock();
            call.useISO =false;
            String returnString="";
            try {
                String persid = call.getPersidByUserID(userid);
                returnString = call.getStatusInformation(persid,false);
            } catch (SQLException ex) {
                Logger.getLogger(ConnectToProxy.class.getName()).log(Level.SEVERE, null, ex);
            }
            retmsg = "personalinfo:"+returnString;
	}
        if (message.startsWith("getinitialdata:")){
            int pos = message.indexOf(":");
            // The serial number is everything after the first colon with "<SN>" markers removed;
            // "getinitialdata:<SN>T07<SN>" gives "T07".
            String sn = message.substring(pos+1);
            sn = sn.replace("<SN>","");
            iClock call = new iClock();
            call.useISO =false;
            String returnString="";
            try {
                // The init parameters are requested with an empty argument, so they do not depend
                // on the terminal serial.
                returnString = call.getAppInitParam("");
            } catch (SQLException ex) {
                Logger.getLogger(WsServerMobile.class.getName()).log(Level.SEVERE, null, ex);
            }
            retmsg = "getinitialdata:"+returnString;
            String terminfo ="";
            try{
                terminfo = this.getTerminalInfo(sn);
            } catch (SQLException ex) {
                Logger.getLogger(WsServerMobile.class.getName()).log(Level.SEVERE, null, ex);
            } catch (ClassNotFoundException ex) {
                Logger.getLogger(WsServerMobile.class.getName()).log(Level.SEVERE, null, ex);
            }
            // getString returns null for an SQL NULL column, so the terminfo block is appended
            // only when a non-null, non-empty value was found.
            if (terminfo != null) {
                if (!terminfo.isEmpty()) {
                    retmsg = retmsg + "<#terminfo>"+terminfo+"</#terminfo>";
                }
            }
            this.UpdateTerminalConnectionTimestamp(sn);
        }
        if (message.startsWith("srvcmd:")){
            int pos = message.indexOf(":");
            // The serial is extracted the same way as in getinitialdata, and the pending command
            // for it is returned after "srvcmd:".
            String sn = message.substring(pos+1);
            sn = sn.replace("<SN>","");
            UpdateClient call = new UpdateClient();
            String returnString="";
            returnString = call.getCommand(sn);
            retmsg = "srvcmd:"+returnString;
            this.UpdateTerminalConnectionTimestamp(sn);
            Date datetoday = new Date();
            String today = new SimpleDateFormat("yyyyMMdd").format(datetoday);
            // The day string uses the server's default time zone, so UpdateStatusOvw is called on
            // the first srvcmd of each new day seen by this instance.
            if (!today.equals(this.orgdate)){
                this.orgdate = today;
                this.UpdateStatusOvw();
            }
        }
        
	if (message.startsWith("emplstatus:")){
            int pos = message.indexOf(":");
            // Everything after the first colon is passed unparsed to the request class, so the
            // body itself may contain colons.
            String packageBody = message.substring(pos+1);
            GetEmplStatus call = new GetEmplStatus();
            call.useISO =false;
            retmsg = "emplstatus:"+call.manageRequest(packageBody);
            }
        if (message.startsWith("getopenprojects:")){
            int pos = message.indexOf(":");
            String packageBody = message.substring(pos+1);
            GetOpenProjects call = new GetOpenProjects();
            call.useISO =false;
            String returnString="";
            returnString = call.manageRequest(packageBody);
            // The reply prefix differs from the request prefix: "getopenprojects:" is answered
            // with "projects:", and the works and cost center requests below follow the same
            // pattern.
            retmsg = "projects:"+returnString;
        }
        if (message.startsWith("getopenworks:")){
            int pos = message.indexOf(":");
            String packageBody = message.substring(pos+1);
            GetWorks call = new GetWorks();
            call.useISO =false;
            String returnString="";
            returnString = call.manageRequest(packageBody);
            retmsg = "works:"+returnString;
        }   
        if (message.startsWith("getopencostcenters:")){
            int pos = message.indexOf(":");
            String packageBody = message.substring(pos+1);
            GetCostCenters call = new GetCostCenters();
            call.useISO =false;
            String returnString="";
            returnString = call.manageRequest(packageBody);
            retmsg = "costcenters:"+returnString;
        }   
	if (message.startsWith("requeststatus:")){
            int pos = message.indexOf(":");
            String packageBody = message.substring(pos+1);
            GetRequestStatus call = new GetRequestStatus();
            call.useISO =false;
            retmsg = "requeststatus:"+call.manageRequest(packageBody);
            }
	if (message.startsWith("getreqcodes:")){
            GetRequestCodes call = new GetRequestCodes();
            call.useISO =false;
            retmsg = "getreqcodes:"+call.manageRequest();
            }
        if (message.startsWith("corrrequest:")){
            // Layout is "corrrequest:<appid>:<type>:<body>"; only the first three colons split
            // fields, so "corrrequest:A1:V:x:y" gives appid "A1", type "V" and body "x:y".
            int pos = message.indexOf(":");
            message = message.substring(pos+1);
            pos = message.indexOf(":");
            String appid = message.substring(0, pos);
            message = message.substring(pos+1);
            pos = message.indexOf(":");
            String packageBody = message.substring(pos+1);
            String type = message.substring(0, pos);
            CorrRequest call = new CorrRequest();
            call.appid = appid;
            call.useISO =false;
            retmsg = "corrrequest:"+call.postRequest(packageBody,type);
        }
        if (message.startsWith("getperioddata:")){
            // Layout is "getperioddata:<appid>:<start>:<end>"; the start ends at the next colon
            // and the end takes the rest, so "getperioddata:A1:s:e" gives start "s" and end "e",
            // and the reply repeats the app id.
            int pos = message.indexOf(":");
            if (pos >= 0){
                message = message.substring(pos+1);
                pos = message.indexOf(":");
                String appid = message.substring(0, pos);
                String startend = message.substring(pos+1);
                pos = startend.indexOf(":");
                String end = startend.substring(pos+1);
                String start = startend.substring(0, pos);
                getClocks call = new getClocks();
                String returnString="";
                call.useISO =false;
                call.appid = appid;
                call.start = start;
                call.end = end;
                returnString = call.manageRequest();
                retmsg = "getperioddata:"+appid+":"+returnString;
            }
        }
	return retmsg;
    }
    /**
     * Returns true only when the text was handed to the blocking basic remote; an empty id returns
     * false without touching the map, a missing or closed session is dropped from sessions, and an
     * IOException drops the entry, is logged and returns false.
     */
    public Boolean sendmsg(String id, String message) throws IOException{
        Boolean retval = false;
        String sn = "";
        sn = id;
        if (!sn.isEmpty()){
            Session session = null;
            session=sessions.get(sn);
            if (session != null && session.isOpen()){
                try{
                    session.getBasicRemote().sendText(message);
                    retval = true;
                } catch (IOException ex) {
                    sessions.remove(sn);
                    Logger.getLogger(WsServerMobile.class.getName()).log(Level.SEVERE, null, ex);
                }
            }else      
                sessions.remove(sn);
        }
        return retval;
    }
    /**
     * Returns the sn of the first registeredusers row for the app id, or an empty string when no
     * row matches.
     */
    public String getSerial(String appid) throws SQLException, ClassNotFoundException, InstantiationException{
        String sn = "";
        try (Connection conn=DBHandler.datasource.getConnection()) {
            String sql="select sn from registeredusers where appid=?";
            PreparedStatement statement = conn.prepareStatement(sql);
            statement.setString(1, appid);
            ResultSet rs = statement.executeQuery();
            if (rs.next()) { 
                sn = rs.getString("sn");
            }
            rs.close();
        }
        return sn;
    }
    /**
     * Returns the terminfo column of the first termdef row for the terminal number; it is empty
     * when no row matches and null when the column is SQL NULL.
     */
    public String getTerminalInfo(String clientid) throws SQLException, ClassNotFoundException, InstantiationException{
        String terminfo = "";
        try (Connection conn=DBHandler.datasource.getConnection()) {
            String sql="select terminfo from termdef where termnr=?";
            PreparedStatement statement = conn.prepareStatement(sql);
            statement.setString(1, clientid);
            ResultSet rs = statement.executeQuery();
            if (rs.next()) { 
                terminfo = rs.getString("terminfo");
            }
            rs.close();
        }
        return terminfo;
    }
  /**
   * Turns one tab-separated clocking into a list holding at most one booking map; fields are read
   * by position: persid, date, mc, geolong, geolat, the "<#>"-joined project, work and cost, then
   * the offline flag.
   */
  private List<HashMap<String,String>> parseClockingString(String line) throws IOException 
  {	 
      List<HashMap<String,String>> bookings = new ArrayList<HashMap<String,String>>();
      if (!line.isEmpty()){
            // tab separated: persid, date, mc, geolong, geolat, project<#>work<#>cost, offline
            String[] explode = line.split("\t");
            // The date is parsed before any other field is read, so an invalid date yields an
            // empty list; once the date is valid, a line with fewer than seven fields throws
            // ArrayIndexOutOfBoundsException.
            String[] dateinfo = parseDate(explode[1]);
            if (dateinfo != null)
            {
                String persid = explode[0];
                String datum = dateinfo[0]; 
                String uhrzeit = dateinfo[1];
                String sec = dateinfo[2];
                // The monthly table name travels in the map, so writeNTx990BookingToDB can write
                // each booking to the table for its own month.
                String dbtable = dateinfo[3];
                String mc = explode[2];
                String geolong = explode[3];
                String geolat = explode[4];
                String[] projInfo = parseWork(explode[5]);
                String projektnr = projInfo[0];
                String arbeitskode = projInfo[1];
                String kostenstelle = projInfo[2];
                String offlinebook = explode[6];
                HashMap<String, String> booking = new HashMap<String,String>();
                booking.put("persid",persid);
                booking.put("date",datum);
                booking.put("time", uhrzeit);
                booking.put("sec", sec);
                booking.put("dbtable", dbtable);
                booking.put("mc", mc);
                booking.put("geolong", geolong);
                booking.put("geolat", geolat);
                booking.put("cost", kostenstelle);
                booking.put("work", arbeitskode);
                booking.put("project", projektnr);
                booking.put("offline", offlinebook);  
                bookings.add(booking);
            }
        }
        return bookings;
  }
  /**
   * For each booking: resolve the person, normalise the fields, map project, work and cost codes
   * to record numbers (creating missing ones), skip the insert if a near-identical booking exists,
   * insert it and queue a calcta row. Offline bookings are also queued in oclocks. Returns
   * "OK<1>..." for a repeat, "NOOP" when the insert affects no rows, the polled calculation
   * message, or an empty string.
   */
  private String writeNTx990BookingToDB (List<HashMap<String,String>> bookings,String clientid) throws SQLException, IOException, IclockException, ClassNotFoundException, InstantiationException
  {
        String returnString = "";
        String dbtable = "";
        Tools tool = new Tools();
        int nMinute=0;
        String localdate;
        String localtime;
        String localsecs;
        
        // The connection is closed in the finally block below, even when a lookup or insert
        // throws.
        Connection conn=DBHandler.datasource.getConnection();
        try {
        Statement statement = conn.createStatement();
        String sql="select code,mc from termdef where termnr=?";
        PreparedStatement termStatement = conn.prepareStatement(sql);
        termStatement.setString(1, clientid);
        ResultSet rs = termStatement.executeQuery();
        String sterm;
        String sMC;
        // Terminal code and default machine code fall back to "999" and 0 when termdef has no row
        // for the client or the columns are NULL.
        String termcode="999";
        int defaultmc=0;
        if (rs.next()) { 
            sterm = rs.getString("code");
            if (sterm != null){
                termcode = sterm;
            }
            sMC = rs.getString("mc");
            if (sMC != null){
                if (sMC.length()>0)
                    defaultmc = Integer.parseInt(sMC);
            }
        }
        rs.close();
        termStatement.close();
        // The repeat window is configured in minutes under the NMINUTE option; if the row is
        // missing, it stays 0.
        sql="select buffer from generaloptions where id=\"NMINUTE\"";
        rs = statement.executeQuery(sql);
        String sNMinute;
        if (rs.next()) { 
            sNMinute = rs.getString("buffer");
            nMinute = Integer.parseInt(sNMinute);
        }
        rs.close();
        // Converts minutes to seconds and never leaves the window at zero: an NMINUTE of 2 gives
        // 120 seconds on each side, and a missing or zero value gives 5 seconds.
        nMinute = nMinute * 60;
        if (nMinute == 0)
            nMinute = 5;
        // Holds the calcta key to poll after the loop; it is reset to -1 after each insert, so
        // only a non-offline booking, which can only be the last one, leaves it set.
        long rec_num = -1;
        int booksize = bookings.size();
        int count = 0;
        iClock call = new iClock();
        call.useISO =false;
        String persid = "";
        for (HashMap<String, String> booking : bookings) {
            count++;
            String userid = booking.get("persid");
            dbtable = booking.get("dbtable");
            persid = call.getPersidByUserID(userid);
            // A user id with no known persid is still stored, under the raw id and in badbooks
            // instead of the monthly table.
            if (persid.isEmpty()){
                persid = userid;
                dbtable = "badbooks";
            }
            sMC = booking.get("mc");
            // Entries with mc "I" are never inserted; a persid field wrapped in "<PID>" markers
            // only sets persid, which getStatus uses for the reply when no later entry changes it.
            if (sMC.compareTo("I") == 0){
                String spersid = booking.get("persid");
                if (spersid.contains("<PID>"))
                    persid = spersid.replace("<PID>","");
                continue;
            }
            
            int mc = 0;
            if (!sMC.isEmpty()){
                // An empty mc becomes 0 and so later falls back to the terminal's default;
                // non-numeric text throws NumberFormatException.
                mc = Integer.parseInt(sMC);
            }
            String geolong = booking.get("geolong");
            if (geolong == null)
                geolong = "";
            // A coordinate of "0" is stored as empty, the same as a missing one.
            if (geolong.equals("0"))
                geolong = "";
            String geolat = booking.get("geolat");
            if (geolat == null)
                geolat = "";
            if (geolat.equals("0"))
                geolat = "";
            String errorcode = "0"; 
            String cost = booking.get("cost");
            if (cost == null)
                cost="";
            String work = booking.get("work");
            if (work == null)
                work="";
            String project = booking.get("project");
            if (project == null)
                project="";
            boolean useISO = false;
            try{
            if (useISO){
                project = new String(project.getBytes("ISO-8859-1"),"UTF-8");
                work = new String(work.getBytes("ISO-8859-1"),"UTF-8");
                cost = new String(cost.getBytes("ISO-8859-1"),"UTF-8");
            }
            }catch (UnsupportedEncodingException ex) {            
            }
            // Question marks are removed from the codes before they are looked up or created.
            project = project.replace("?", "");
            work = work.replace("?", "");
            cost = cost.replace("?", "");
            int offline = Integer.parseInt(booking.get("offline"));
            String getresult = "1";
            // only the last booking of a batch waits for a calculation result
            if (count != booksize)
                offline = 1;
            // getresult "1" tells calcta that a result is awaited and also makes a repeat answer
            // carry the extra text.
            if (offline == 1)
                getresult = "0"; 
            localdate = booking.get("date");
            localtime = booking.get("time");
            localsecs = booking.get("sec");
            boolean found=false;
            if (nMinute != 0){ 
                // The booking moment is expressed as the parsed time times 60 plus seconds, the
                // same expression the check below applies to the stored time and sec columns; a
                // parsed 450 with sec 15 gives 27015, and a 120-second window accepts 26895 to
                // 27135.
                int time = tool.parseTime(localtime) * 60;
                int sec = Integer.parseInt(localsecs);
                time = time + sec;
                
                // A project code is replaced by its rec_num; an unknown code is first inserted
                // with the code as its name and produktiv 'T', and work and cost codes below are
                // handled the same way.
                if (!project.isEmpty()){
                    sql="select rec_num from `projects` where code=?";
                    PreparedStatement projectStatement = conn.prepareStatement(sql);
                    projectStatement.setString(1, project);
                    ResultSet rsproject = projectStatement.executeQuery();
                    long projectrecord = -1;
                    if (rsproject.next()) { 
                        projectrecord = Integer.parseInt(rsproject.getString("rec_num"));
                    }
                    rsproject.close();
                    projectStatement.close();
                    
                    
                    if (projectrecord< 0){
                        sql = "INSERT INTO `projects` ( `code` , `name` , `produktiv`)" + "VALUES (?, ?, 'T')";
                        PreparedStatement insertProject = conn.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS);
                        insertProject.setString(1, project);
                        insertProject.setString(2, project);
                        int rows = insertProject.executeUpdate();
			if (rows>0)
			{
                            try(ResultSet generatedKeys = insertProject.getGeneratedKeys()){
		                if (generatedKeys.next())
                                {
                                    projectrecord = generatedKeys.getLong(1);
                                }
                                else
                                {
                                    // This SQLException leaves the loop and reaches echo, which
                                    // answers the client with NOOP.
                                    throw new SQLException("Creating user failed, no ID obtained.");
                                }
                            }
                        }
                        insertProject.close();
                    }
                    project = Long.toString(projectrecord);
                }
                if (!work.isEmpty()){
                    sql="select rec_num from `works` where code=?";
                    PreparedStatement workStatement = conn.prepareStatement(sql);
                    workStatement.setString(1, work);
                    ResultSet rswork = workStatement.executeQuery();
                    long workrecord = -1;
                    if (rswork.next()) { 
                        workrecord = Integer.parseInt(rswork.getString("rec_num"));
                    }      
                    rswork.close();
                    workStatement.close();
                    if (workrecord< 0){
                        sql = "INSERT INTO `works` ( `code` , `name` , `produktiv`)" + "VALUES (?, ?, 'T')";
                        PreparedStatement insertWork = conn.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS);
                        insertWork.setString(1, work);
                        insertWork.setString(2, work);
                        int rows = insertWork.executeUpdate();
			if (rows>0)
			{
                            try(ResultSet generatedKeys = insertWork.getGeneratedKeys()){
		                if (generatedKeys.next())
                                {
                                    workrecord = generatedKeys.getLong(1);
                                }
                                else
                                {
                                    throw new SQLException("Creating user failed, no ID obtained.");
                                }
                            }
                        }
                        insertWork.close();
                    }
                    work = Long.toString(workrecord);
                }
                if (!cost.isEmpty()){
                    sql="select rec_num from `cost` where code=?";
                    PreparedStatement costStatement = conn.prepareStatement(sql);
                    costStatement.setString(1, cost);
                    ResultSet rscost = costStatement.executeQuery();
                    long costrecord = -1;
                    if (rscost.next()) { 
                        costrecord = Integer.parseInt(rscost.getString("rec_num"));
                    }
                    rscost.close();
                    costStatement.close();
                    if (costrecord< 0){
                        sql = "INSERT INTO `cost` ( `code` , `name` , `produktiv`)" + "VALUES (?, ?, 'T')";
                        PreparedStatement insertCost = conn.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS);
                        insertCost.setString(1, cost);
                        insertCost.setString(2, cost);
                        int rows = insertCost.executeUpdate();
			if (rows>0)
			{
                            try(ResultSet generatedKeys = insertCost.getGeneratedKeys()){
		                if (generatedKeys.next())
                                {
                                    costrecord = generatedKeys.getLong(1);
                                }
                                else
                                {
                                    throw new SQLException("Creating user failed, no ID obtained.");
                                }
                            }
                        }
                        insertCost.close();
                    }
                    cost = Long.toString(costrecord);
                }
                // a booking of the same person within nMinute seconds counts as a repeat
                String checkSQL = "select " +
                        "rec_num " +
                        "from " +
                        dbtable + " " +
                        "where persid = ? " +
                        "AND date = ? " +
                        "AND time*60+sec >= " + (time - nMinute) + " " +
                        "AND time*60+sec <= " + (time + nMinute);
                // The table name and window bounds are concatenated into the SQL while persid and
                // date are bound; any row found counts as a repeat and suppresses the insert.
                PreparedStatement checkStatement = conn.prepareStatement(checkSQL);
                checkStatement.setString(1, persid);
                checkStatement.setString(2, localdate);
                ResultSet rsmc = checkStatement.executeQuery();
                if (rsmc.next()) {
                    returnString = "OK<1>";
                    if (Integer.parseInt(getresult) == 1)
                        returnString = returnString + "#Wiederholsperre!";
                    found=true;
                }
                checkStatement.close();
            }           
            if (!found){                
                // Machine codes above 6 are lowered by 7, so 8 becomes 1; a result of 0, including
                // an original 7, takes the terminal's default.
                if (mc > 6)
                    mc = mc-7;
                if (mc == 0)
                    mc = defaultmc;    
                // time and orgtime both receive the parsed booking time, and the terminal code and
                // machine code are concatenated while the other values are bound.
                sql = "insert into "+dbtable+" (persid, date, time,orgtime, sec, gstn,mc, geolong, geolat, cost, work, project,errorcode) values (?, ?, "+
                        tool.parseTime(localtime)+", "+
                        tool.parseTime(localtime)+", "+
                        Integer.parseInt(localsecs)+", "+
                        termcode+", "+
                        mc+", "+
                        "?, ?, ?, ?, ?,"+
                        "? )";
                PreparedStatement insertBooking = conn.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS);
                insertBooking.setString(1, persid);
                insertBooking.setString(2, localdate);
                insertBooking.setString(3, geolong);
                insertBooking.setString(4, geolat);
                insertBooking.setString(5, cost);
                insertBooking.setString(6, work);
                insertBooking.setString(7, project);
                insertBooking.setString(8, errorcode);
                int rows = insertBooking.executeUpdate();
		if (rows>0)
		{
                    // A successful insert clears any earlier answer; only the polling below can
                    // fill it again.
                    returnString = "";
                    // Offline bookings record their new key in oclocks with msgtype "1" and the
                    // table name.
                    if (offline == 1){
                        try(ResultSet generatedKeys = insertBooking.getGeneratedKeys()){
                            if (generatedKeys.next())
                            {
                                rec_num = generatedKeys.getLong(1);
                            }
                            else
                            {
                                throw new SQLException("Creating user failed, no ID obtained.");
                            }
                        }
                        sql = "insert into oclocks (msgtype, tblname,recordid) values ("+
                            "\"1\", "+
                            "\""+dbtable+"\", "+
                            "\""+rec_num+"\")";
			    statement.executeUpdate(sql);
                            }
                    insertBooking.close();
                    rec_num = -1;
                    // Queues a calculation for the person over the booking's single day, storing
                    // getresult as the initial returnmsg.
                    String sqlCalcTA = "insert into calcta (persid, date, todate,returnmsg) values (?, ?, ?, \""+getresult+"\")";                    
                    PreparedStatement calcStatement = conn.prepareStatement(sqlCalcTA, Statement.RETURN_GENERATED_KEYS);
                    calcStatement.setString(1, persid);
                    calcStatement.setString(2, booking.get("date"));
                    calcStatement.setString(3, booking.get("date"));
                    int retval = calcStatement.executeUpdate();
                    if (retval > 0){
                        // Only an online booking keeps the calcta key, which the polling after the
                        // loop needs.
                        if (offline == 0){
                            // save key
                            try(ResultSet generatedKeys = calcStatement.getGeneratedKeys()){
                                if (generatedKeys.next())
                                {
                                    rec_num = generatedKeys.getLong(1);
                                }
                                else
                                {
                                    throw new SQLException("Creating user failed, no ID obtained.");
                                }
                            }
                        }
                    }
                    calcStatement.close();
                }else
                    returnString = "NOOP";
            }
        }
        // A returnmsg above 1 marks the calculation as done; the row is read at most 10 times with
        // 500 ms sleeps in between, about 4.5 seconds in total, and on timeout or a vanished row
        // the answer stays as it was.
        if (rec_num > 0){
            // poll the calculation result, at most 10 times every 500 ms
            boolean quit = false;
            String checkSQL = "select returnmsg,message from calcta where rec_num="+rec_num;
            int maxdelay = 0;
            while(!quit){
                ResultSet rsmc = statement.executeQuery(checkSQL);
                if (rsmc.next()) {
                    int retmsg = Integer.parseInt(rsmc.getString("returnmsg"));
                    if (retmsg > 1){
                        quit = true;
                        returnString = rsmc.getString("message");
                        // Carriage returns in the message become "<BR>" before the status block is
                        // prefixed, so the "\r\n" inside getStatus's text is kept.
                        returnString = returnString.replace("\r", "<BR>");
                        returnString = "<"+this.getStatus(persid)+">"+returnString;
                    }else{
                        maxdelay++;
                        if (maxdelay == 10)
                            quit = true;
                        else{
                            try {
                                Thread.sleep(500);
                            } catch (InterruptedException ex) {                                
                            }
                        }
                    }
                }else
                    quit = true;
            }
        }
        statement.close();
        } finally {
            conn.close();
        }
        return returnString;  
  }
  private String[] parseDate(String date)
  {
      // A 16-character value such as "yyyy-MM-dd HH:mm" gets ":00" appended, so seconds are
      // optional.
      if (date.length() == 16){
          date = date +":00";
      }
      if (date == null || date.isEmpty() ||  date.length() < 19)
      {
          return null;
      }
      String[] retArray = new String[4];
      // Dots and dashes are removed from the first ten characters, so "yyyy-MM-dd" gives yyyyMMdd
      // while "dd.MM.yyyy" gives ddMMyyyy; the digit order is kept as written.
      retArray[0]=date.substring(0,10).replace(".", "");
      retArray[0]=retArray[0].replace("-", "");
      if (!retArray[0].matches("[0-9]{8}")) {     // names the monthly table
          return null;
      }
      // Characters 11 to 15 give "HH:mm" and 17 to 18 give the seconds; the separator characters
      // between them are not checked.
      retArray[1]=date.substring(11,16);
      retArray[2]=date.substring(17,19);
      retArray[3]="bk"+retArray[0].substring(0,6);
      return retArray;
  }
  /**
   * Splits the "<#>"-joined project, work and cost into a three-element array with empty strings
   * for missing parts; "P1<#>W2" gives P1, W2 and empty, and text without the marker gives three
   * empty strings.
   */
  private String[] parseWork(String pString)
  {
      String[] retArray = new String[3];
      retArray[0]="";
      retArray[1]="";
      retArray[2]="";
      // "<#><#>" is caught before splitting because split drops trailing empty strings and would
      // leave no element to read.
      if (pString == null || pString.isEmpty() || pString.equals("<#><#>")) {          
          retArray[0]="";
          retArray[1]="";
          retArray[2]="";
      } else if (pString.contains("<#>")) {           
          String[] splitstr = pString.split("<#>");
          retArray[0]=splitstr[0];
          if (splitstr.length>1)
            retArray[1]=splitstr[1];
          if (splitstr.length>2)
            retArray[2]=splitstr[2];
      }
      return retArray;     
  }
  /**
   * Builds one "UserStatus=0" or "UserStatus=1" line per matching row of today's and yesterday's
   * monthly ct tables for the person; with no rows the result is empty.
   */
  private String getStatus(String persid) throws SQLException, ClassNotFoundException, InstantiationException{
      try (Connection conn=DBHandler.datasource.getConnection()) {
      String returnString = "";
      String sql ="";
      String persids="";
      int status = 0;
      String mc;
      int cntclockings; 
      String timeStamp = new SimpleDateFormat("HH:mm").format(new Date());
      Tools tools = new Tools();
      int time = 0;
      try {
          // The current server time parsed from "HH:mm"; if parsing fails it stays 0 and the error
          // is only logged.
          time = tools.parseTime(timeStamp);
      } catch (IclockException ex) {
          Logger.getLogger(WsServerMobile.class.getName()).log(Level.SEVERE, null, ex);
      }
      String timemorning = Integer.toString(time);
      // Yesterday's rows are compared against the current time plus a full day, so their hard11
      // values are read on a scale that continues past midnight.
      String timeaftermidnight = Integer.toString(time + 24*60);
      Date datetoday = new Date();
      String today = new SimpleDateFormat("yyyyMMdd").format(datetoday);
      TimeZone tz = TimeZone.getDefault();
      Calendar cal = GregorianCalendar.getInstance(tz);
      cal.setTime(datetoday);
      cal.add(Calendar.DATE, -1);
      String yesterday ="";
      yesterday = new SimpleDateFormat("yyyyMMdd").format(cal.getTime());
      
        persids = persid;
        // Table names come from the first six digits of each day string, so on the first of a
        // month the yesterday branch reads the previous month's table.
        sql = "select mc,hard15 from " + 
        "(select cardnr, mc, hard12, hard11, hard15 from ct"+today.substring(0, 6)+" " + 
        "where datum = "+today+" and hard12 <= "+timemorning + " " + 
        " and cardnr in (?) " +
        "union "+
        "select cardnr, mc, hard12, hard11, hard15 from ct"+ yesterday.substring(0, 6) +" " +
        "where datum = "+yesterday+" and "+timeaftermidnight+"< hard11 " + 
        " and cardnr in (?)" + 
        ")cttable";
      if (!sql.isEmpty()){
          PreparedStatement statement = conn.prepareStatement(sql);
          statement.setString(1, persids);
          statement.setString(2, persids);
          ResultSet rs = statement.executeQuery();
          while (rs.next()) { 
              cntclockings = Integer.parseInt(rs.getString("hard15"));
              status = 0;
              // an odd number of clockings means the person is present
              if ((cntclockings % 2) == 1)
                  status = 1;
              mc = rs.getString("mc");
              returnString = returnString + "UserStatus="+status+"\r\n";
          }
          rs.close();
      }
      return returnString;
      }
  }
  /**
   * Called after each stored clocking and on the first srvcmd of each day.
   */
  public void UpdateStatusOvw()
  {
 // TODO clients über update informieren
  }
  /**
   * Sends msgType to every open registered session; missing or closed sessions are removed, while
   * a send failure is only logged and leaves the entry in place.
   */
  void InformClients(String msgType)
  {
      String sn = "";
      Set<String> keySet = WsServerMobile.sessions.keySet();
      // The keys are copied into an array first, so entries can be removed from sessions while the
      // loop runs.
      String[] keyArray = keySet.toArray(new String[keySet.size()]);

      for (int i = 0; i < keyArray.length; i++) {
          sn = keyArray[i];
          if (!sn.isEmpty()){
              Session session =  WsServerMobile.sessions.get(sn);
              if (session != null && session.isOpen()){
                try {
                    session.getBasicRemote().sendText(msgType);
                } catch (IOException ex) {
                    Logger.getLogger(WsServerMobile.class.getName()).log(Level.SEVERE, null, ex);
                }        
              }else      
                  WsServerMobile.sessions.remove(sn);
          }
      }
  }
  /**
   * Sets l_access for the terminal number to the current Tools timestamp; an unknown number
   * updates nothing, and SQL errors are logged and swallowed so the calling handler still replies.
   */
  void UpdateTerminalConnectionTimestamp(String terminalsn)
  {
      try {
          String timestamp = Tools.getTimeStamp();
          String sql="update termdef set l_access=? where termnr=?";
          Connection conn=DBHandler.datasource.getConnection();
          PreparedStatement statement = conn.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS);
          statement.setString(1, timestamp);
          statement.setString(2, terminalsn);
          statement.executeUpdate();
          statement.close();
          conn.close();
      } catch (SQLException ex) {
          Logger.getLogger(WsServerMobile.class.getName()).log(Level.SEVERE, null, ex);
      }
  }

}
