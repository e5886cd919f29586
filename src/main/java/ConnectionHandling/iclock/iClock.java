/*
 * Serves as the HTTP endpoint for time-clock terminals and mobile apps. Every GET or POST goes
 * through processRequest, which reads the raw body into packageBody and the parameters into
 * params. It then either answers an initialisation request with an option block or stores uploaded
 * bookings or user data. Bookings are parsed into lists of string maps, resolved to a person id,
 * checked against a repeat-lock window, written to monthly bk tables and queued in calcta and
 * oclocks. Request state (request, response, parameters, body, current persid) lives in instance
 * fields that the helpers read and overwrite, so they rely on processRequest having set them
 * first.
 */
package ConnectionHandling.iclock;

import ConnectionHandling.app.DBHandler;
import ConnectionHandling.app.WsServerMobile;
import ConnectionHandling.app.tools.IclockException;
import ConnectionHandling.app.tools.RequestTools;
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
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.naming.NamingException;
import javax.servlet.ServletException;
import javax.servlet.SingleThreadModel;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Webservice to connect with terminals or NDS applications.
 */
@SuppressWarnings("deprecation")    // request state is kept in fields: each concurrent request gets an instance of its own
public class iClock extends HttpServlet implements SingleThreadModel {

    /**
     * The current request and response, stored by processRequest so the helper methods can read
     * parameters and write replies without having them passed in.
     */
    private HttpServletRequest cRequest;
    private HttpServletResponse cResponse;
    /**
     * Parameter map of the current request; each value is an array and the code always reads
     * element 0.
     */
    private Map<String, String[]> params;
    /**
     * Person id of the current booking. postBooking, login records in writeAppBookingToDB,
     * getPersonalInitParam and each booking in writeTerminalBookingToDB overwrite it, and those
     * methods read it back afterwards. The order of these calls therefore decides which person a
     * row is written for.
     */
    public String persid;
    /**
     * Serial number from the SN parameter with any MACTEL text removed; used as the app id or the
     * terminal number.
     */
    public String appid;
    /**
     * Raw request body with its lines joined by CRLF in getBody; every parse method splits it on
     * CRLF.
     */
    public String packageBody;
    /**
     * When true, incoming project, work and cost text is re-decoded from ISO-8859-1 to UTF-8, and
     * the outgoing app replies in getPersonalInitParam, getUsedFunctionKeys and
     * getStatusInformation are re-encoded the other way.
     */
    public boolean useISO = true;


    /**
     * Processes requests for both HTTP <code>GET</code> and <code>POST</code>
     * methods.
     *
     * @param request servlet request
     * @param response servlet response
     * @throws ServletException if a servlet-specific error occurs
     * @throws IOException if an I/O error occurs
     * @throws java.sql.SQLException the sql exception
     * @throws javax.naming.NamingException the naming exception
     */
    protected void processRequest(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException, SQLException, NamingException {
        // Backup the request / response objects and the map of the parameters
        cRequest = request;
        cResponse = response;
        
        // The body is read before the parameter map is fetched, so packageBody holds the raw
        // upload text that the parse methods need.
        getBody();
        params = cRequest.getParameterMap();
        
        // SN must be present. For an app the serial carries the MACTEL marker, which is stripped
        // so that appid is the bare id; initConnection still checks the unstripped SN to tell apps
        // from terminals.
        appid = params.get("SN")[0].replace("MACTEL", "");
        if (!params.isEmpty()) {
            // Routing is by parameter count. Exactly one or four parameters means an
            // initialisation request; otherwise a table parameter means an upload, and any other
            // shape gets no reply body.
            if (params.size() == 1 || params.size() == 4) {
                initConnection();
            } else if (params.containsKey("table")) {
                postBooking();
            }
        }
    }

    /**
     * Connection initilisation. Sends a parameter list to the calling application.
     * @throws java.io.IOException
     * @throws java.sql.SQLException
     */
    private void initConnection() throws IOException, SQLException {
        // Called before DBHandler.datasource is used, the same order getTerminalInitParam keeps.
        DBHandler.getInstance();
        cResponse.setContentType("text/plain");
        try (PrintWriter out = cResponse.getWriter()) {
            String returnString;
            String sn = params.get("SN")[0];
            // The MACTEL marker in the raw SN selects the app option block. Otherwise the caller
            // is treated as a terminal, and getTerminalInitParam registers a terminal it does not
            // know.
            if (sn.contains("MACTEL")) {
                returnString = getAppInitParam(appid);
                out.println(returnString);
            }
            else {
                returnString = getTerminalInitParam(appid);
                out.println(returnString);
            }
        } catch (SQLException | IOException ex) {
            // Log exception to the local stream
            System.err.println(ex);
        }
    }

    /**
     * Posts a booking.
     */
    private void postBooking() throws NamingException {

        // Every branch answers in plain text through one writer. The connection opened here serves
        // only the operation stamp update; the write methods open their own connections.
        cResponse.setContentType("text/plain");
        try (PrintWriter out = cResponse.getWriter();
                Connection conn = DBHandler.datasource.getConnection()) {
            // table is present, because processRequest only routes here when the map contains it.
            String table = params.get("table")[0];            
            Statement statement = conn.createStatement();
            String returnString;
            String sql = "";
            String stamp;
            // The table parameter selects the upload kind; unknown tables fall through to default
            // and just get OK.
            switch (table) {
                case "ATTLOG_MOBILE":
                    returnString = null;
                    // parseAppBody throws IclockException on a malformed date. The outer catch
                    // only logs it, which leaves the reply empty.
                    List<HashMap<String, String>> data = parseAppBody();
                    if (data.size() > 0) {
                        // Only the first booking decides the person. A login record (mc "I") turns
                        // off the mobile-enabled check, so a person whose mobile clocking is
                        // disabled can still fetch a status.
                        HashMap<String, String> booking = data.get(0);
                        String sMC = booking.get("mc");
                        boolean check = true;
                        if (sMC.compareTo("I") == 0) {
                            check = false;
                        }
                        String spersid = booking.get("persid");
                        // A value marked with <PID> is already a person id and is used as it
                        // stands. Any other value is looked up as an app id, which can yield empty
                        // text or the not-enabled marker that writeAppBookingToDB handles.
                        if (spersid.contains("<PID>")) {
                            this.persid = spersid.replace("<PID>", "");
                        } else {
                            this.persid = this.getPersidByAppID(spersid, check);
                        }
                        returnString = this.writeAppBookingToDB(data);
                        // invoke update overview on websocket
                        WsServerMobile wss = WsServerMobile.getInstance();
                        // After the write, connected websocket clients are told to refresh their
                        // status overview.
                        wss.UpdateStatusOvw();
                    } else {
                        // An upload with no booking lines is acknowledged with a plain OK.
                        returnString = "OK";
                    }
                    out.println(returnString);
                    break;
                case "ATTLOG":
                    // Stamp is the terminal's clocking stamp; writeTerminalBookingToDB stores it
                    // in termdef.l_clockid after the bookings.
                    stamp = params.get("Stamp")[0];
                    List<HashMap<String, String>> data1 = parseTerminalBody();
                    // The reply is the text writeTerminalBookingToDB returned, which reflects only
                    // the last booking.
                    out.println(writeTerminalBookingToDB(data1, appid, stamp));
                    break;
                case "OPERLOG":
                    returnString = "OK";
                    out.println(returnString);
                    break;
                case "USERINFO":
                case "FINGERTMP":
                    // OpStamp is the terminal's operation stamp for user data uploads.
                    stamp = params.get("OpStamp")[0];
                    writeUserDataToDB(parseUserDataBody());
                    // update terminal params - operation stamp
                    sql = "update termdef set l_userid=? where termnr=?";
                    try (PreparedStatement pstmt = conn.prepareStatement(sql)) {
                        pstmt.setString(1, stamp);
                        pstmt.setString(2, appid);
                        pstmt.executeUpdate();
                    }
                // There is no break after the stamp update, so USERINFO and FINGERTMP continue
                // here and also get the OK reply.
                default:
                    returnString = "OK";
                    out.println(returnString);
                    break;
            }
            statement.close();
        } catch (SQLException | IOException | IclockException ex) {
            System.err.println(ex);
        }
    }

    /**
     * Writes data received from an NDS App to database
     *
     * @param bookings
     * @return string
     * @throws SQLException
     * @throws IclockException
     */
    public String writeAppBookingToDB(List<HashMap<String, String>> bookings) throws SQLException, IclockException, IOException {
        // Returns the reply for the app. Possible replies are OK<1># followed by a message, a
        // status-prefixed message read from calcta, NOOP when the insert changed no row, or an
        // error text. Reads the persid set by postBooking and may change it on login records.
        String returnString = "";
        String dbtable = "";
        Tools tool = new Tools();
        // These defaults apply when a generaloptions row is missing: coordinates not required,
        // device time used, and unknown projects, works and cost centres created.
        int inclGPS = 0;
        int nMinute = 0;
        int usesrvtime = 0;
        int createNewCostCenters = 1;
        int createNewWorks = 1;
        int createNewProjects = 1;
        // An empty persid means the app id matched no person.
        if (persid == null || persid.isEmpty()) {
            returnString = ("OK<1>#Unknown app ID!");
        } else {
            // getPersidByAppID returns this marker text when mobile clocking is disabled, and it
            // is passed back to the app as the message.
            if (persid.equals("mobile clocking not enabled")) {
                returnString = ("OK<1>" + this.persid);
            } else {
                // The connection is closed in the finally block. The one statement is reused for
                // all option queries and for the mobilets and oclocks updates.
                Connection conn = DBHandler.datasource.getConnection();
                try {
                Statement statement = conn.createStatement();
                String sql;
                sql = "select buffer from generaloptions where id=\"NMINUTE\"";
                ResultSet rs = statement.executeQuery(sql);
                if (rs.next()) {
                    String sNMinute = rs.getString("buffer");
                    nMinute = Integer.parseInt(sNMinute);
                }
                rs.close();

                // NMINUTE is a minute count, turned into seconds for the repeat-lock window; zero
                // or missing becomes 5 seconds. Example: NMINUTE 2 gives 120, so a booking at
                // 08:30:15 (30615 seconds) is refused when the table already holds a row between
                // 30495 and 30735.
                nMinute *= 60;
                if (nMinute == 0) {
                    nMinute = 5;
                }
                                
                // Each flag is parsed from its buffer text; a non-numeric buffer throws
                // NumberFormatException out of this method.
                sql = "select buffer from generaloptions where id=\"createNP\"";
                rs = statement.executeQuery(sql);
                if (rs.next()) {
                    createNewProjects = Integer.parseInt(rs.getString("buffer"));
                }
                rs.close();
                sql = "select buffer from generaloptions where id=\"createNW\"";
                rs = statement.executeQuery(sql);
                if (rs.next()) {
                    createNewWorks = Integer.parseInt(rs.getString("buffer"));
                }
                rs.close();
                sql = "select buffer from generaloptions where id=\"createNC\"";
                rs = statement.executeQuery(sql);
                if (rs.next()) {
                    createNewCostCenters = Integer.parseInt(rs.getString("buffer"));
                }
                rs.close();
                // mobilegps 1 makes coordinates mandatory. ndsusesrvtime 1, read next, replaces
                // the device time with the server clock for online bookings.
                sql = "select buffer from generaloptions where id=\"mobilegps\"";
                rs = statement.executeQuery(sql);
                if (rs.next()) {
                    inclGPS = Integer.parseInt(rs.getString("buffer"));
                }
                rs.close();
                sql = "select buffer from generaloptions where id=\"ndsusesrvtime\"";
                rs = statement.executeQuery(sql);
                if (rs.next()) {
                    usesrvtime = Integer.parseInt(rs.getString("buffer"));
                }
                rs.close();                
                // rec_num ends up holding the calcta key of the last online booking, which is
                // polled after the loop; -1 means there is nothing to wait for.
                long rec_num = -1;
                // booksize and count identify the last booking of the upload, the only one that
                // can be treated as online.
                int booksize = bookings.size();
                int count = 0;
                for (HashMap<String, String> booking : bookings) {
                    count++;
                    String sMC = booking.get("mc");
                    // A login record writes nothing. It can switch persid through the <PID> marker
                    // and sets the reply to the person's HTML status page; a later booking in the
                    // same upload overwrites that reply.
                    if (sMC.compareTo("I") == 0) {
                        // Login request
                        String spersid = booking.get("persid");
                        if (spersid.contains("<PID>")) {
                            this.persid = spersid.replace("<PID>", "");
                        }
                        returnString = getStatusInformation(persid, true);
                        continue;
                    }
                    // cast booking type to int
                    int mc = 0;
                    // An empty booking type stays 0; any other text must be numeric.
                    if (!sMC.isEmpty()) {
                        mc = Integer.parseInt(sMC);
                    }
                    dbtable    = booking.get("dbtable");
                    String geolong   = booking.get("geolong");
                    if (geolong == null) {
                        geolong   = "";
                    }
                    // A coordinate of "0" is treated like a missing one.
                    if (geolong.equals("0")) {
                        geolong   = "";
                    }
                    String geolat    = booking.get("geolat");
                    if (geolat == null) {
                        geolat = "";
                    }
                    if (geolat.equals("0")) {
                        geolat = "";
                    }
                    String errorcode = "0";
                    // With coordinates required, a booking that lacks either coordinate goes to
                    // badbooks with errorcode 1 instead of the monthly table.
                    if ((inclGPS == 1) & !(!geolong.isEmpty() && !geolat.isEmpty() && !(geolong.equals(("0"))) && !(geolat.equals(("0"))))) {  //GPS-Daten ? - Diese weiteren Spezialfälle fangen fehlerhafte GPS-Daten der NDS-App ab (GPS steht auf "Aus" oder GPS-Empfang läuft nicht)
                        dbtable = "badbooks";
                        errorcode = "1";
                    }
                    String cost = booking.get("cost");
                    if (cost == null) {
                        cost = "";
                    }
                    String work = booking.get("work");
                    if (work == null) {
                        work = "";
                    }
                    String project = booking.get("project");
                    if (project == null) {
                        project = "";
                    }
                    // Example: a UTF-8 'ü' that arrives as two ISO-8859-1 characters becomes a
                    // single 'ü' again.
                    try {
                        if (useISO) {
                            // If requested, decode the ISO-8859-1 received text as UTF-8
                            project = new String(project.getBytes("ISO-8859-1"), "UTF-8");
                            work = new String(work.getBytes("ISO-8859-1"), "UTF-8");
                            cost = new String(cost.getBytes("ISO-8859-1"), "UTF-8");
                        }
                    } catch (UnsupportedEncodingException ex) {
                        Logger.getLogger(iClock.class.getName()).log(Level.SEVERE, null, ex);
                    }
                    // Question marks are stripped from all three names after the re-decoding.
                    project = project.replace("?", "");
                    work = work.replace("?", "");
                    cost = cost.replace("?", "");
                    // offline must be numeric. Every booking except the last is forced offline
                    // with getresult 0, so only the last can request a calculation result; in a
                    // three-booking upload, bookings one and two are offline.
                    int offline = Integer.parseInt(booking.get("offline"));
                    String getresult = "1";
                    if (count != booksize) {
                        offline = 1;
                        getresult = "0";
                    }                    
                    String localdate;
                    String localtime;
                    String localsecs;
                    localdate = booking.get("date"); 
                    localtime = booking.get("time");
                    localsecs = booking.get("sec");
                    boolean error = false;
                    // Wenn online und Serverzeit eingestellt, Serverzeit nehmen
                    if ((offline == 0) && (usesrvtime == 1)) {
                        // The server stamp yyyyMMddHH:mm:ss is cut into the date (characters 0-7),
                        // HH:mm (8-12) and seconds (14-15), the same pieces that parseDate
                        // produces.
                        String timeStamp = new SimpleDateFormat("yyyyMMddHH:mm:ss").format(Calendar.getInstance().getTime());
                        localdate = timeStamp.substring(0, 8);
                        localtime = timeStamp.substring(8, 13);
                        localsecs = timeStamp.substring(14, 16);
                    }                    
                    // The result of parseTime is used as minutes of the day: multiplying by 60 and
                    // adding the seconds gives seconds since midnight, the same scale as
                    // time*60+sec in the repeat-lock query.
                    int time = tool.parseTime(localtime);
                    time *= 60;
                    // sec must be numeric, as must the booking's seconds when the device time is
                    // used.
                    int sec = Integer.parseInt(localsecs);
                    time += sec;
                    long projectrecord;                  
                    // Project text is matched against code or name and the first rec_num found is
                    // used. When none is found and creation is allowed, a new productive project
                    // is inserted and its generated key taken; otherwise the booking is refused
                    // with an error reply.
                    if (!project.isEmpty()) {
                        sql = "select rec_num from `projects` where code=? or name=? and active=1";
                        projectrecord = -1;
                        try (PreparedStatement pstproject = conn.prepareStatement(sql)) {
                            pstproject.setString(1, project);
                            pstproject.setString(2, project);
                            ResultSet rsproject = pstproject.executeQuery();
                            if (rsproject.next()) {
                                projectrecord = Integer.parseInt(rsproject.getString("rec_num"));
                            }
                            rsproject.close();
                        }
                        if (projectrecord < 0) {
                            if (createNewProjects==1) {
                                sql = "INSERT INTO `projects` ( `code` , `name` , `produktiv`)VALUES (?, ?, 'T')";
                                try (PreparedStatement pstinsert = conn.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS)) {
                                    pstinsert.setString(1, project);
                                    pstinsert.setString(2, project);
                                    int rows = pstinsert.executeUpdate();
                                    if (rows > 0) {
                                        try (ResultSet generatedKeys = pstinsert.getGeneratedKeys()) {
                                            if (generatedKeys.next()) {
                                                projectrecord = generatedKeys.getLong(1);
                                            } else {
                                                throw new SQLException("Creating new project failed.");
                                            }
                                        }
                                    }
                                }
                            } else {
                                returnString = "OK<1>#Diese Projekt kann nicht bebucht werden.\rProjekt existiert nicht oder ist nicht mehr aktiv!";
                                error = true;
                            } 
                        }
                        // project now holds the record number as text, e.g. "17". It stays "-1"
                        // when no row was found and either creation was refused or the insert
                        // changed nothing.
                        project = Long.toString(projectrecord);
                    }
                    long workrecord;                
                    // Works follow the same look-up-or-create rule as projects, without the active
                    // filter.
                    if (!work.isEmpty()) {
                        sql = "select rec_num from `works` where code=? or name=?";
                        workrecord = -1;
                        try (PreparedStatement pstwork = conn.prepareStatement(sql)) {
                            pstwork.setString(1, work);
                            pstwork.setString(2, work);
                            ResultSet rswork = pstwork.executeQuery();
                            if (rswork.next()) {
                                workrecord = Integer.parseInt(rswork.getString("rec_num"));
                            }
                            rswork.close();
                        }
                        if (workrecord < 0) {
                            if (createNewWorks==1) {
                                sql = "INSERT INTO `works` ( `code` , `name` , `produktiv`)VALUES (?, ?, 'T')";
                                try (PreparedStatement pstinsert = conn.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS)) {
                                    pstinsert.setString(1, work);
                                    pstinsert.setString(2, work);
                                    int rows = pstinsert.executeUpdate();
                                    if (rows > 0) {
                                        try (ResultSet generatedKeys = pstinsert.getGeneratedKeys()) {
                                            if (generatedKeys.next()) {
                                                workrecord = generatedKeys.getLong(1);
                                            } else {
                                                throw new SQLException("Creating new work failed.");
                                            }
                                        }
                                    }
                                }
                            } else {
                                returnString = "OK<1>#Dieser Arbeitsgang darf nicht bebucht werden!";
                                error = true;
                            } 
                        }
                        work = Long.toString(workrecord);
                    }
                    long costrecord;                
                    // Cost centres follow the same rule, using the cost table.
                    if (!cost.isEmpty()) {
                        sql = "select rec_num from `cost` where code=? or name=?";
                        costrecord = -1;
                        try (PreparedStatement pstcost = conn.prepareStatement(sql)) {
                            pstcost.setString(1, cost);
                            pstcost.setString(2, cost);
                            ResultSet rscost = pstcost.executeQuery();
                            if (rscost.next()) {
                                costrecord = Integer.parseInt(rscost.getString("rec_num"));
                            }
                            rscost.close();
                        }
                        if (costrecord < 0) {
                            if (createNewCostCenters==1) {
                                sql = "INSERT INTO `cost` ( `code` , `name` , `produktiv`)VALUES (?, ?, 'T')";
                                try (PreparedStatement pstinsert = conn.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS)) {
                                    pstinsert.setString(1, cost);
                                    pstinsert.setString(2, cost);
                                    int rows = pstinsert.executeUpdate();
                                    if (rows > 0) {
                                        try (ResultSet generatedKeys = pstinsert.getGeneratedKeys()) {
                                            if (generatedKeys.next()) {
                                                costrecord = generatedKeys.getLong(1);
                                            } else {
                                                throw new SQLException("Creating new costcenter failed");
                                            }
                                        }
                                    }
                                }
                            } else {
                                returnString = "OK<1>#Diese Kostenstelle darf nicht bebucht werden!";
                                error = true;
                            } 
                        }                        
                        cost = Long.toString(costrecord);
                    }                 
                    // nMinute cannot be zero here, because zero was replaced by 5, so the repeat
                    // lock runs for every booking without an earlier error. A row for the same
                    // person and date inside the window refuses the booking with the repeat-lock
                    // message.
                    if (!error & nMinute != 0) {
                        // The window bounds are inlined as numbers. dbtable comes from the parsed
                        // date or from the GPS redirect to badbooks.
                        String checkSQL = "select rec_num from " + dbtable + " where persid = ? AND date = ? AND time*60+sec >= " + (time - nMinute) + " AND time*60+sec <= " + (time + nMinute);
                        try (PreparedStatement pstcheck = conn.prepareStatement(checkSQL)) {
                            pstcheck.setString(1, persid);
                            pstcheck.setString(2, localdate);
                            ResultSet rsmc = pstcheck.executeQuery();
                            if (rsmc.next()) {
                                returnString = "OK<1>#Wiederholsperre!";
                                error = true;
                            }
                        }
                    }
                    if (!error) {
                        // Types above 6 are the shifted codes that getUsedFunctionKeys sends as
                        // code+7. Subtracting 7 restores the mcdef code, so 9 becomes 2.
                        if (mc > 6) {
                            mc -= 7;
                        }
                        // App bookings are written with station number 999, and both time and
                        // orgtime get the booking minute.
                        sql = "insert into " + dbtable + " (persid, date, time,orgtime, sec, gstn,mc, geolong, geolat, cost, work, project,errorcode) "
                                + "values (?, ?, " + tool.parseTime(localtime) + ", " + tool.parseTime(localtime) + ", " + Integer.parseInt(localsecs) + ", 999, " + mc + ", ?, ?, ?, ?, ?, ?)";
                        PreparedStatement pstbooking = conn.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS);
                        pstbooking.setString(1, persid);
                        pstbooking.setString(2, localdate);
                        pstbooking.setString(3, geolong);
                        pstbooking.setString(4, geolat);
                        pstbooking.setString(5, cost);
                        pstbooking.setString(6, work);
                        pstbooking.setString(7, project);
                        pstbooking.setString(8, errorcode);
                        int rows = pstbooking.executeUpdate();
                        // A successful insert clears the reply; it is rebuilt below.
                        if (rows > 0) {
                            returnString = "";
                            // Rows that the GPS check redirected to badbooks skip key retrieval,
                            // oclocks and calcta, and get the missing-GPS message.
                            if (dbtable != "badbooks") {
                                try (ResultSet generatedKeys = pstbooking.getGeneratedKeys()) {
                                    if (generatedKeys.next()) {
                                        rec_num = generatedKeys.getLong(1);
                                    } else {
                                        throw new SQLException("Creating user failed, no ID obtained.");
                                    }
                                }
                                // An online booking is stamped with the server minute in mobilets.
                                // If the booking minute lies outside the one minute before that
                                // minute, an oclocks entry of type 2 flags it; device 08:28
                                // against server 08:30 is flagged. An offline booking always gets
                                // a type 1 entry.
                                if (offline != 1) {
                                    int tsforclocking = tool.parseTime(new SimpleDateFormat("HH:mm").format(Calendar.getInstance().getTime()));
                                    sql = "update " + dbtable + " set mobilets=" + tsforclocking + " where rec_num=\"" + rec_num + "\"";
                                    try {
                                        // A failure to set mobilets is only logged, so the booking
                                        // still counts.
                                        statement.executeUpdate(sql);
                                    } catch (Exception ex) {
                                        Logger.getLogger(iClock.class.getName()).log(Level.SEVERE, null, ex);
                                    }

                                    if ((tool.parseTime(localtime) < (tsforclocking - 1)) | (tool.parseTime(localtime) > tsforclocking)) {
                                        sql = "insert into oclocks (msgtype, tblname,recordid) values (\"2\", \"" + dbtable + "\", \"" + rec_num + "\")";
                                        statement.executeUpdate(sql);
                                    }
                                } else {
                                    // Offline clocking
                                    sql = "insert into oclocks (msgtype, tblname,recordid) values (\"1\", \"" + dbtable + "\", \"" + rec_num + "\")";
                                    statement.executeUpdate(sql);
                                }

                                // Reset so that only an online booking's calcta key survives to
                                // the polling step.
                                rec_num = -1;
                                // A calcta request covers the booking date for this person, and
                                // returnmsg carries getresult. It uses the device date from the
                                // booking even when server time replaced localdate.
                                String sqlCalcTA = "insert into calcta (persid, date, todate,returnmsg) values (?, ?, ?, ?)";
                                try (PreparedStatement pstcalc = conn.prepareStatement(sqlCalcTA, Statement.RETURN_GENERATED_KEYS)) {
                                    pstcalc.setString(1, persid);
                                    pstcalc.setString(2, booking.get("date"));
                                    pstcalc.setString(3, booking.get("date"));
                                    pstcalc.setString(4, getresult);
                                    int retval = pstcalc.executeUpdate();
                                    // The generated key is kept only for an online booking, so
                                    // only that booking is polled.
                                    if (retval > 0 && offline == 0) {
                                        try (ResultSet generatedKeys1 = pstcalc.getGeneratedKeys()) {
                                            if (generatedKeys1.next()) {
                                                rec_num = generatedKeys1.getLong(1);
                                            } else {
                                                throw new SQLException("Creating user failed, no ID obtained.");
                                            }
                                        }
                                    }
                                }
                                // The message was cleared above, so the reply here is just OK<1>#
                                // unless polling replaces it.
                                returnString = "OK<1>#" + returnString;
                            } else {
                                returnString = "OK<1>#Fehler! <BR>Fehlende GPS-Daten!" + returnString;
                            }
                        } else {
                            // NOOP tells the app that the insert changed no row.
                            returnString = "NOOP";
                        }
                        pstbooking.close();
                    }
                }

                // The calcta row is reread up to ten times, sleeping one second between reads
                // (nine sleeps), until returnmsg exceeds 1. Its message then becomes the reply,
                // with carriage returns turned into <BR> and the person's UserStatus lines from
                // getStatus inside the angle prefix. On timeout or a missing row the earlier reply
                // stays.
                if (rec_num > 0) {
                    boolean quit = false;
                    String checkSQL = "select returnmsg,message from calcta where rec_num=" + rec_num;
                    int maxdelay = 0;
                    while (!quit) {
                        ResultSet rsmc = statement.executeQuery(checkSQL);
                        if (rsmc.next()) {
                            // returnmsg must be numeric; 0 and 1 count as still waiting.
                            int retmsg = Integer.parseInt(rsmc.getString("returnmsg"));
                            if (retmsg > 1) {
                                quit = true;
                                returnString = rsmc.getString("message");
                                returnString = returnString.replace("\r", "<BR>");
                                returnString = "<" + getStatus(persid) + ">OK<1>#" + returnString;
                            } else {
                                maxdelay++;
                                if (maxdelay == 10) {
                                    quit = true;
                                } else {
                                    // Wait 1 second
                                    try {
                                        Thread.sleep(1000);
                                    } catch (InterruptedException ex) {
                                        Logger.getLogger(iClock.class.getName()).log(Level.SEVERE, null, ex);
                                    }
                                }
                            }

                        } else {
                            quit = true;
                        }
                    }
                }

                statement.close();
                } finally {
                    conn.close();
                }
            }
        }
        return returnString;
    }
    
    /**
     * Writes data received from a terminal to database
     * @param bookings
     * @param terminalsn
     * @param clockingstamp
     * @return string
     */
    public String writeTerminalBookingToDB(List<HashMap<String, String>> bookings, String terminalsn, String clockingstamp) throws SQLException, IclockException, IOException {
        // Returns the reply for the last booking only. The reply is OK when that booking was a
        // duplicate, OK with CRLF when it was written to a table, and empty when the insert
        // changed no row. Sets persid from each booking and records clockingstamp in termdef at
        // the end.
        String returnString = "";
        String dbtable;
        Tools tool = new Tools();
        int nMinute = 0;
        boolean bioadmin = false;
        Connection conn = DBHandler.datasource.getConnection();
        try {
        Statement statement = conn.createStatement();
        // The terminal's code becomes the station number of each row, and its mc is the default
        // type for bookings sent with type 0. Both stay 0 when the terminal is unknown or the
        // column is null.
        String sql = "select code,mc from termdef where termnr=?";
        PreparedStatement pstterm = conn.prepareStatement(sql);
        pstterm.setString(1, terminalsn);
        ResultSet rs = pstterm.executeQuery();
        int termcode = 0;
        int defaultmc = 0;
        if ((rs.next())) {
            String sterm = rs.getString("code");
            if (sterm != null) {
                termcode = Integer.parseInt(sterm);
            }
            String sMC = rs.getString("mc");
            if (sMC != null) {
                if (sMC.length() > 0) {
                    defaultmc = Integer.parseInt(sMC);
                }
            }
        }
        rs.close();
        pstterm.close();

        // Same repeat-lock window as for app bookings: NMINUTE minutes times 60, or 5 seconds when
        // zero.
        sql = "select buffer from generaloptions where id=\"NMINUTE\"";
        rs = statement.executeQuery(sql);
        if (rs.next()) {
            nMinute = Integer.parseInt(rs.getString("buffer"));
        }
        rs.close();
        nMinute *= 60;
        if (nMinute == 0) {
            nMinute = 5;
        }
        for (HashMap<String, String> booking : bookings) {
            dbtable = booking.get("dbtable");            
            boolean badclocking = false;
            String errorcode = "0";

            // persid holds the resolved person id, or the raw user id for unknown users whose rows
            // go to badbooks.
            persid = booking.get("persid");
            String cost = booking.get("cost");
            if (cost == null) {
                cost = "";
            }
            String work = booking.get("work");
            if (work == null) {
                work = "";
            }
            String project = booking.get("project");
            if (project == null) {
                project = "";
            }
            // Wiederholsperre prüfen
            boolean found = false;
            // Booking time in seconds since midnight, as in writeAppBookingToDB; 17:05:30 gives
            // 1025*60+30 = 61530.
            int time = tool.parseTime(booking.get("time"));
            time *= 60;
            int sec = Integer.parseInt(booking.get("sec"));
            time += sec;
            // A row already in the target table for this person and date within the window marks
            // the booking as found. It is then acknowledged but not written again.
            String checkSQL = "select rec_num from " + dbtable + " where persid = ? AND date = ? AND time*60+sec >= " + (time - nMinute) + " AND time*60+sec <= " + (time + nMinute);
            try (PreparedStatement pstcheck = conn.prepareStatement(checkSQL)) {
                pstcheck.setString(1, persid);
                pstcheck.setString(2, booking.get("date"));
                ResultSet rsmc = pstcheck.executeQuery();
                if (rsmc!=null) {
                    if (rsmc.next()) {
                        found = true;
                    }
                }
            }
            int iTime = tool.parseTime(booking.get("time"));
            // Types above 6 lose 7, then type 0 falls back to the terminal's default. Type 7
            // therefore also ends at the default, and 0 with terminal mc 3 gives 3.
            int mc = Integer.parseInt(booking.get("mc"));
            if (mc > 6) {
                mc -= 7;
            }
            if (mc == 0) {
                mc = defaultmc;
            }
            // The clocking string holds every stored field. It is the key for detecting a booking
            // that was already received.
            String clockingstr = "PERSID:" + this.persid + "\t" + booking.get("date") + "\t" + iTime + "\t" + sec + "\t" + termcode + "\t" + mc + "\t" + project + "\t" + work + "\t" + cost;
            // Prüfen, ob die Buchung bereits eingelesen wurde
            if (!found) {
                // An identical clocking string already in clockings also counts as a duplicate.
                checkSQL = "select rec_num from clockings where clockstr = ?";
                try (PreparedStatement pstclock = conn.prepareStatement(checkSQL)) {
                    pstclock.setString(1, clockingstr);
                    ResultSet rsmctest = pstclock.executeQuery();
                    if (rsmctest!=null) {
                        if (rsmctest.next()) {
                            found = true;
                        }                    
                    }
                }
                
            }
            if (!found) {
                // A new clocking is logged in clockings with imported 0 before the table row is
                // written, and the reply becomes OK once that log row exists.
                String tmptable = "insert into clockings (clockstr, imported) values (?, \"0\")";
                try (PreparedStatement pstclock = conn.prepareStatement(tmptable)) {
                    pstclock.setString(1, clockingstr);
                    int rows = pstclock.executeUpdate();
                    if (rows > 0) {
                        returnString = "OK";
                    }
                }
            } else {
                returnString = "OK";
            }
            // bioadmin is never set true here, so only duplicates skip the rest.
            if (bioadmin || found) {
                continue;
            }            
            Boolean error = false;           
            // All three creation flags are 1 here rather than read from generaloptions, so unknown
            // projects, works and cost centres are created.
            int createNewCostCenters = 1;
            int createNewWorks = 1;
            int createNewProjects = 1;
                      
            long projectrecord;                  
            // Project, work and cost text is resolved to record numbers in the same way as in
            // writeAppBookingToDB.
            if (!project.isEmpty()) {
                sql = "select rec_num from `projects` where code=? or name=? and active=1";
                projectrecord = -1;
                try (PreparedStatement pstproject = conn.prepareStatement(sql)) {
                    pstproject.setString(1, project);
                    pstproject.setString(2, project);
                    ResultSet rsproject = pstproject.executeQuery();
                    if (rsproject.next()) {
                        projectrecord = Integer.parseInt(rsproject.getString("rec_num"));
                    }
                    rsproject.close();
                }
                if (projectrecord < 0) {
                    if (createNewProjects==1) {
                        sql = "INSERT INTO `projects` ( `code` , `name` , `produktiv`)VALUES (?, ?, 'T')";
                        try (PreparedStatement pstinsert = conn.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS)) {
                            pstinsert.setString(1, project);
                            pstinsert.setString(2, project);
                            int rows = pstinsert.executeUpdate();
                            if (rows > 0) {
                                try (ResultSet generatedKeys = pstinsert.getGeneratedKeys()) {
                                    if (generatedKeys.next()) {
                                        projectrecord = generatedKeys.getLong(1);
                                    } else {
                                        throw new SQLException("Creating new project failed.");
                                    }
                                }
                            }
                        }
                    } else {
                        returnString = "OK<1>#Diese Projekt kann nicht bebucht werden.\rProjekt existiert nicht oder ist nicht mehr aktiv!";
                        error = true;
                    }
                }
                project = Long.toString(projectrecord);
            }
            long workrecord;                
            if (!work.isEmpty()) {
                sql = "select rec_num from `works` where code=? or name=?";
                workrecord = -1;
                try (PreparedStatement pstwork = conn.prepareStatement(sql)) {
                    pstwork.setString(1, work);
                    pstwork.setString(2, work);
                    ResultSet rswork = pstwork.executeQuery();
                    if (rswork.next()) {
                        workrecord = Integer.parseInt(rswork.getString("rec_num"));
                    }
                    rswork.close();
                }
                if (workrecord < 0) {
                    if (createNewWorks==1) {
                        sql = "INSERT INTO `works` ( `code` , `name` , `produktiv`)VALUES (?, ?, 'T')";
                        try (PreparedStatement pstinsert = conn.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS)) {
                            pstinsert.setString(1, work);
                            pstinsert.setString(2, work);
                            int rows = pstinsert.executeUpdate();
                            if (rows > 0) {
                                try (ResultSet generatedKeys = pstinsert.getGeneratedKeys()) {
                                    if (generatedKeys.next()) {
                                        workrecord = generatedKeys.getLong(1);
                                    } else {
                                        throw new SQLException("Creating new work failed.");
                                    }
                                }
                            }
                        }
                    } else {
                        returnString = "OK<1>#Dieser Arbeitsgang darf nicht bebucht werden!";
                        error = true;
                    } 
                }
                work = Long.toString(workrecord);
            }
            long costrecord;                
            if (!cost.isEmpty()) {
                sql = "select rec_num from `cost` where code=? or name=?";
                costrecord = -1;
                try (PreparedStatement pstcost = conn.prepareStatement(sql)) {
                    pstcost.setString(1, cost);
                    pstcost.setString(2, cost);
                    ResultSet rscost = pstcost.executeQuery();
                    if (rscost.next()) {
                        costrecord = Integer.parseInt(rscost.getString("rec_num"));
                    }
                    rscost.close();
                }
                if (costrecord < 0) {
                    if (createNewCostCenters==1) {
                        sql = "INSERT INTO `cost` ( `code` , `name` , `produktiv`)VALUES (?, ?, 'T')";
                        try (PreparedStatement pstinsert = conn.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS)) {
                            pstinsert.setString(1, cost);
                            pstinsert.setString(2, cost);
                            int rows = pstinsert.executeUpdate();
                            if (rows > 0) {
                                try (ResultSet generatedKeys = pstinsert.getGeneratedKeys()) {
                                    if (generatedKeys.next()) {
                                        costrecord = generatedKeys.getLong(1);
                                    } else {
                                        throw new SQLException("Creating new costcenter failed");
                                    }
                                }
                            }
                        }
                    } else {
                        returnString = "OK<1>#Diese Kostenstelle darf nicht bebucht werden!";
                        error = true;
                    } 
                }                        
                cost = Long.toString(costrecord);
            } 
           
            // The station number is the terminal code; terminal bookings are written without
            // coordinates or an error code.
            sql = "insert into " + dbtable + " (persid, date, time,sec,orgtime, gstn,mc, cost, work, project) "
                        + "values (?, ?, " + iTime + ", " + sec + ", " + iTime + ", " + termcode + ", " + mc + ", ?, ?, ?)";
            int rows;
            try (PreparedStatement pstbooking = conn.prepareStatement(sql)) {
                pstbooking.setString(1, this.persid);
                pstbooking.setString(2, booking.get("date"));
                pstbooking.setString(3, cost);
                pstbooking.setString(4, work);
                pstbooking.setString(5, project);
                rows = pstbooking.executeUpdate();
            }
            // badclocking stays false, so every inserted row queues a calcta request with
            // returnmsg 0 and the reply becomes OK with CRLF.
            if (rows > 0) {
                returnString = "";
                if (!badclocking) {                   
                    String sqlCalcTA = "insert into calcta (persid, date, todate,returnmsg) values (?, ?, ?, 0)";
                    try (PreparedStatement pstcalc = conn.prepareStatement(sqlCalcTA, Statement.RETURN_GENERATED_KEYS)) {
                        pstcalc.setString(1, this.persid);
                        pstcalc.setString(2, booking.get("date"));
                        pstcalc.setString(3, booking.get("date"));
                        pstcalc.executeUpdate();
                    }

                    returnString = "OK\r\n";
                } else {
                    returnString = "";
                }
            } else {
                returnString = "";
            }
        }
        // After all bookings the clocking stamp is stored as l_clockid, which getTerminalInitParam
        // sends back as Stamp.
        sql = "update termdef set l_clockid=? where termnr=?";
        try (PreparedStatement pstupdate = conn.prepareStatement(sql)) {
            pstupdate.setString(1, clockingstamp);
            pstupdate.setString(2, terminalsn);
            pstupdate.executeUpdate();
        }
        statement.close();
        } finally {
            conn.close();
        }
        return returnString;
    }
    
    /**
     * Write user data (fingerprint ) to database.
     * @param data
     * @return
     * @throws SQLException 
     */
    private String writeUserDataToDB(List<HashMap<String, String>> data) throws SQLException, IclockException {
        
        // Returns OK whenever no exception escapes. Statements run one at a time on one
        // connection, which is closed in the finally block.
        String returnString = "";
        Connection conn = DBHandler.datasource.getConnection();
        try {
        String sql = "";
        for (HashMap<String, String> ud : data) {
            // type is USER or FP, taken from the first word of the line; other types build no SQL
            // and are skipped.
            String type = ud.get("type");
            String userid = ud.get("id");
            String userdata = ud.get("data");
            boolean found = false;
            int recnum = -1;
            List<String> values = new ArrayList<>();
            switch (type) {
                case "USER":
                    // An existing ndsuserd row for the user id is updated in place, reset to
                    // imported 0 with a new received stamp; otherwise a row is inserted. The whole
                    // received line is stored in line1.
                    String timestamp = Tools.getTimeStamp();
                    String checkSQL = "select rec_num from ndsuserd where userid = ?";
                    ResultSet rsmc = persidQuery(conn, checkSQL, userid);
                    if (rsmc!=null) {
                        if (rsmc.next()) {
                            recnum = Integer.parseInt(rsmc.getString("rec_num"));
                        }                    
                    }
                    if (recnum > 0) {
                        sql = "update ndsuserd set line1=?,imported=0,received=? where rec_num="+recnum;
                        // List.of rejects null elements, so the received line and the timestamp
                        // must not be null.
                        values = List.of(userdata, timestamp);
                    } else {
                        sql = "insert into ndsuserd (userid, line1, imported,received) values (?, ?, \"0\", ?)";
                        values = List.of(userid, userdata, timestamp);
                    }
                    break;
                case "FP":
                    // Fingerprint lines update or create the enrollsud row whose id equals the
                    // user id.
                    checkSQL = "select rec_num from enrollsud where id = ?";
                    rsmc = persidQuery(conn, checkSQL, userid);
                    if (rsmc!=null) {
                        if (rsmc.next()) {
                            recnum = Integer.parseInt(rsmc.getString("rec_num"));
                        }                    
                    }
                    // Field 1 carries FID=n and field 4 the template text; both must exist or the
                    // array access throws.
                    String[] explode = userdata.split("\t");
                    String fid = explode[1];
                    fid = fid.replace("FID=","");
                    if (!fid.matches("[0-9]")) {
                        break;      // the finger, part of the column names, is a single digit
                    }
                    String[] template = {"","","","","","",""};
                    // The first four characters of field 4 are dropped and the rest is cut into
                    // chunks of at most 254 characters, filling the template slots from 0.
                    // Example: 600 characters give 254, 254 and 92, leaving slots 3 to 6 empty.
                    // The seven slots hold at most 1778 characters.
                    explode[4] = explode[4].substring(4);
                    int i = 0;
                    while (!explode[4].isEmpty()){
                        int length = explode[4].length();
                        if (length > 254) {
                            length = 254;
                        }
                        template[i] = explode[4].substring(0,length);
                        if (explode[4].length()>254) { 
                            explode[4] = explode[4].substring(254);
                        } else {
                            explode[4] = "";
                        }
                        i++;
                    }
                    // The update sets all seven enroll columns of this finger, so shorter
                    // templates blank the unused columns. Example for finger 3: set
                    // enroll30=?,...,enroll36=? where rec_num=N.
                    if (recnum > 0) {
                        sql = "update enrollsud ";
                        for(i = 0;i < 7 ; i++) {
                            if (i == 0) {
                                sql = sql+"set ";
                            } else {
                               sql = sql+","; 
                            }                            
                            sql = sql+"enroll"+fid+""+i+"=?";
                        } 
                        values = List.of(template);
                        sql = sql+" where rec_num="+recnum;
                    } else {                        
                        // The insert binds the user id first, followed by the seven chunks.
                        sql = "insert into enrollsud (id, enroll"+fid+"0,enroll"+fid+"1,enroll"+fid+"2,enroll"+fid+"3,enroll"+fid+"4,enroll"+fid+"5,enroll"+fid+"6) values (?, ?, ?, ?, ?, ?, ?, ?)";
                        values = new ArrayList<>(List.of(template));
                        values.add(0, userid);
                    }
                    break;
                default:
                    break;
            }
            // sql is empty when the type was skipped or the finger id was rejected. After it runs
            // it is reset, so the next line starts clean.
            if (!sql.isEmpty()) {
                try (PreparedStatement update = conn.prepareStatement(sql)) {
                    for (int i = 0; i < values.size(); i++) {
                        update.setString(i + 1, values.get(i));
                    }
                    update.executeUpdate();
                }
                sql = "";
            }
        }
        } finally {
            conn.close();
        }
        returnString = "OK";
        return returnString;
    }
    
    /** Request the persid of an appid.
     *  @param appid
     *  @param check
     *  @return persid
     * @throws java.sql.SQLException
     * @throws javax.naming.NamingException
     */
    public String getPersidByAppID(String appid, boolean check) throws SQLException, NamingException {
        
        // Returns empty text for an empty or unknown app id. Returns the marker text when atm is 0
        // and check is true, and filenr otherwise. check false, used for login records, accepts
        // any atm value, though atm is still parsed and must be numeric.
        if (appid == null | appid.isEmpty()) {
            return "";
        }
        Connection conn = DBHandler.datasource.getConnection();
        String persid = "";
        String sql = "select filenr,atm from persstam where appid=?";
        PreparedStatement statement = conn.prepareStatement(sql);
        statement.setString(1, appid);
        ResultSet rs = statement.executeQuery();
        if (rs.next()) {
            String enabledmobile = rs.getString("atm");
            int isEnabledMobile = Integer.parseInt(enabledmobile);
            if (!check) {
                isEnabledMobile = 1;
            }
            if (isEnabledMobile == 0) {
                persid = "mobile clocking not enabled";                
            } else {
                persid = rs.getString("filenr");
            }
            
        }

        rs.close();
        statement.close();
        conn.close();
        return persid;
    }
    
    /**
     * Returns status for a persid.
     * @param persid
     * @return string
     * @throws SQLException
     */
    String getStatus(String persid) throws SQLException {
        // Builds one UserStatus line per matching working-day row: 1 when the row's hard15 count
        // is odd, 0 when it is even.
        Connection conn = DBHandler.datasource.getConnection();
        String returnString = "";
        String sql = "";
        String timeStamp = new SimpleDateFormat("HH:mm").format(new java.util.Date());
        Tools tools = new Tools();
        int time = 0;
        try {
            time = tools.parseTime(timeStamp);
        } catch (IclockException ex) {
            Logger.getLogger(iClock.class.getName()).log(Level.SEVERE, null, ex);
        }
        // Minutes since midnight now, and the same value plus 1440, so yesterday's rows can be
        // matched against a day end that runs past midnight.
        String timemorning = Integer.toString(time);
        String timeaftermidnight = Integer.toString(time + 1440);
        java.util.Date datetoday = new java.util.Date();
        String today = new SimpleDateFormat("yyyyMMdd").format(datetoday);
        TimeZone tz = TimeZone.getDefault();
        Calendar cal = GregorianCalendar.getInstance(tz);
        cal.setTime(datetoday);
        cal.add(Calendar.DATE, -1);
        String yesterday = "";
        yesterday = new SimpleDateFormat("yyyyMMdd").format(cal.getTime());
        String persids = persid;
        // Today's row in ctyyyyMM counts when its day start hard12 is at or before now.
        // Yesterday's row, possibly in the previous month's table, counts when its day end hard11
        // lies beyond now plus 1440; at 01:30 (90), a row with hard11 1600 matches because 1530 <
        // 1600. persidQuery binds persid to both placeholders.
        sql = "select mc,hard15 from (select cardnr, mc, hard12, hard11, hard15 from ct" + today.substring(0, 6) + " where datum = " + today + " and hard12 <= " + timemorning + "  and cardnr in (?) union select cardnr, mc, hard12, hard11, hard15 from ct" + yesterday.substring(0, 6) + " where datum = " + yesterday + " and " + timeaftermidnight + "< hard11  and cardnr in (?))cttable";
        if (!sql.isEmpty()) {
            ResultSet rs = persidQuery(conn, sql, persids);
            while (rs.next()) {
                // hard15 must be numeric; 3 gives status 1 and 4 gives 0.
                int cntclockings = Integer.parseInt(rs.getString("hard15"));  
                int status = 0;
                if ((cntclockings % 2) == 1) {
                    status = 1;
                }
                returnString += "UserStatus=" + status + "\r\n";
            }
            rs.close();
            conn.close();
        }
        return returnString;
    }
    
    /** Request the persid for a user id received from the calling application.
     *  @param userid
     *  @return persid
     */
    public String getPersidByUserID(String userid) throws SQLException {

        // A marker in the id selects the search column: <APPID> searches appid, <PERSID> searches
        // filenr, and otherwise cardnr is used. When both markers appear, filenr wins. Returns
        // empty text when no person matches.
        Connection conn = DBHandler.datasource.getConnection();
        String persid = "";
        String searchfield = "cardnr";
        if (userid.contains("<APPID>")) {
            // NDS App
            userid = userid.replace("<APPID>", "");
            searchfield = "appid";
        }
        if (userid.contains("<PERSID>")) {
            userid = userid.replace("<PERSID>", "");
            searchfield = "filenr";
        }
        // Only the column name is concatenated, and it is one of the three fixed names above; the
        // id itself is bound.
        String sql = "select filenr from persstam where " + searchfield + "=?";
        PreparedStatement statement = conn.prepareStatement(sql);
        statement.setString(1, userid);
        ResultSet rs = statement.executeQuery();
        if (rs.next()) {
            persid = rs.getString("filenr");
        }

        rs.close();
        conn.close();
        return persid;
    }

    /** Read the request body into a string.
     */
    private void getBody() {

        // Each line, including the last, is followed by CRLF whatever ending the client sent, so
        // the parsers can split on CRLF. A read error keeps whatever was read up to that point.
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
            // Log error to the local stream
            System.err.println(ex);
        } finally {
            if (bR != null) {
                try {
                    bR.close();
                } catch (IOException ex) {
                    // Log error to the local stream
                    System.err.println(ex);
                }
            }
        }
        packageBody = sB.toString();
    }

    /**
     * Returns a parameter list used for initilising a terminal.
     * @param terminalsn
     * @return param
     */
    public String getTerminalInitParam(String terminalsn) {
        // Returns the terminal's option block, or empty text when a database error occurs. Values
        // come from the terminal's termdef row. An unknown terminal gets timezone *, interval 60
        // and empty stamps, and a termdef record is created for it through Tools.
        String returnString = "";
        try {
            DBHandler.getInstance();
            Connection conn = DBHandler.datasource.getConnection();
            String sql = "select * from termdef where termnr=?";
            PreparedStatement statement = conn.prepareStatement(sql);
            statement.setString(1, terminalsn);
            ResultSet rsIP = statement.executeQuery();
            String timezone = "*";
            String interval = "60";
            String lUserID = "";
            String lClockID = "";
            if (rsIP.next()) {
                // Null stamps become empty text so the Stamp and OpStamp lines stay well-formed.
                timezone = rsIP.getString("timezone");
                interval = rsIP.getString("interval");
                lUserID = rsIP.getString("l_userid");
                lClockID = rsIP.getString("l_clockid");

                if (lUserID == null) {
                    lUserID = "";
                }
                if (lClockID == null) {
                    lClockID = "";
                }
            } else {
                Tools tools = new Tools();
                tools.CreateNewTerminalRecord(terminalsn, "16");
            }

            // Timezone * is replaced by the server's current offset from UTC in whole hours, with
            // the sign dropped and any fraction cut off. An offset of 3600000 ms gives 1,
            // -18000000 ms gives 5, and 19800000 ms gives 5.
            if (timezone.equals("*")) {
                TimeZone tz = TimeZone.getDefault();
                Calendar cal = GregorianCalendar.getInstance(tz);
                int offsetInMillis = tz.getOffset(cal.getTimeInMillis());
                timezone = String.format("%d", (Math.abs(offsetInMillis / 3600000)));
            }
            // Stamp and OpStamp echo termdef.l_clockid and l_userid, which
            // writeTerminalBookingToDB and postBooking write. The interval is sent as both
            // ErrorDelay and Delay.
            returnString = String.format("GET OPTION FROM:%s\r\n", terminalsn);
            returnString = returnString.concat("Stamp=" + lClockID + "\r\nOpStamp=" + lUserID + "\r\n"
                    + "PhotoStamp=\r\nErrorDelay=" + interval + "\r\n"
                    + "Delay=" + interval + "\r\nTransTimes=00:00;14:05\r\n"
                    + "TransInterval=1\r\nTransFlag=1111000000\r\n"
                    + "Realtime=1\r\nEncrypt=0\r\n"
                    + "TimeZoneClock=2\r\n"
                    + "TimeZone=" + timezone);
            // Each initialisation records its time in termdef.l_access.
            String timestamp = Tools.getTimeStamp();
            sql = "update termdef set l_access=? where termnr=?";
            PreparedStatement update = conn.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS);
            update.setString(1, timestamp);
            update.setString(2, terminalsn);
            update.executeUpdate();
            update.close();
            statement.close();
            conn.close();
        } catch (SQLException ex) {
            Logger.getLogger(iClock.class.getName()).log(Level.SEVERE, null, ex);
        }
        return returnString;
    }

    /**
     * Returns a parameter list used for initilising an NDS App connection.
     * @param appid
     * @return
     * @throws SQLException
     */
    public String getAppInitParam(String appid) throws SQLException {
        // The app reply is the personal option block followed by the function-key list; each part
        // is recoded separately when useISO is set.
        String returnString = "";
        returnString = getPersonalInitParam(appid);
        returnString = returnString.concat(getUsedFunctionKeys());
        return returnString;
    }

    /**
     * Returns information depending on appid
     * @param appid
     * @return
     * @throws SQLException
     */
    public String getPersonalInitParam(String appid) throws SQLException {
        // Returns the app option block. An empty appid skips the person lookup, and then only the
        // fixed options and the licence flags are sent.
        Connection conn = DBHandler.datasource.getConnection();
        String inclProject = "";
        String mobileEnabled = "";
        Statement statement = conn.createStatement();
        String unknownappid = "";
        String currentuserstatus = "";
        if (!appid.isEmpty()) {
            String sql = "select * from persstam where appid=?";
            PreparedStatement pstmt = conn.prepareStatement(sql);
            pstmt.setString(1, appid);
            ResultSet rsIP = pstmt.executeQuery();
            // A matching person sets the persid field. ProjectEnabled is added when injob is T and
            // MobileEnabled when atm is 1, then the UserStatus lines from getStatus are appended.
            // An unknown app id adds the ukapid line instead.
            if (rsIP.next()) {
                this.persid = rsIP.getString("filenr");
                String test = rsIP.getString("injob");
                if (test.contentEquals("T")) {
                    inclProject = "ProjectEnabled\r\n";
                }
                test = rsIP.getString("atm");
                if (test.contentEquals("1")) {
                    mobileEnabled = "MobileEnabled\r\n";
                }
                currentuserstatus = getStatus(persid);
            } else {
                unknownappid="ukapid\r\n";
            }
        }
        // The lctmp ll value sets the version flags. iClockVers is 1 unless the text is longer
        // than 27 characters and its character at index 8 is C, which gives 6. In that case reqsup
        // is added when characters 27 and 28 are Z;.
        String sql = "select ll from lctmp";
        String iclockversion = "1";
        String requestssupported = "";
        ResultSet rs = statement.executeQuery(sql);
        if (rs.next()) {
            String licence = rs.getString("ll");
            if (licence.length() > 27) {
                String version = licence.substring(4, 5);
                version = licence.substring(8, 9);
                if (version.equals("C")) {
                    iclockversion = "6";
                    version = licence.substring(27, 29);
                    if (version.equals("Z;")) {
                        requestssupported = "reqsup";
                    }
                }
            }
        }

        // Lines are separated by CRLF. The optional flags, ukapid and status lines follow
        // iClockVers, and the block ends with two more CRLFs.
        String returnString = String.format("GET OPTION FROM:%s\r\n", appid);
        returnString = returnString.concat("Stamp=\r\nOpStamp=\r\nPhotoStamp=\r\nErrorDelay=60\r\nDelay=60\r\nTransTimes=00:00;14:05\r\n"
                + "TransInterval=1\r\nTransFlag=1111000000\r\nRealtime=1\r\nEncrypt=0\r\nTimeZoneClock=2\r\n"+inclProject+"TimeZone=1\r\niClockVers="+iclockversion+
                "\r\n"+requestssupported+unknownappid+mobileEnabled+currentuserstatus+"\r\n\r\n");
        // Recoding reads the UTF-8 bytes back as ISO-8859-1, one character per byte, so 'ü'
        // becomes two characters. A writer that encodes in ISO-8859-1 then puts the UTF-8 bytes on
        // the wire.
        try {
            if (useISO) {
            // If requested, convert to ISO-8859-1 coding role
                returnString = new String(returnString.getBytes("UTF-8"),"ISO-8859-1");
            }
        } catch (UnsupportedEncodingException ex) {
            Logger.getLogger(iClock.class.getName()).log(Level.SEVERE, null, ex);
        }

        conn.close();
        return returnString;
    }

    /**
     *Returns Function Keys used by the app.
     * @return
     * @throws SQLException
     */
    public String getUsedFunctionKeys() throws SQLException {
        // Lists the mcdef entries shown on the soft terminal with chlog F, ordered by code,
        // between the #function_keys and #end_function_keys lines.
        Connection conn = DBHandler.datasource.getConnection();
        Statement statement = conn.createStatement();
        String sql = "";
        String returnString = "";
        
        // Function key header
        returnString = returnString.concat("#function_keys\r\n");
        statement = conn.createStatement();
        sql = "select code, name, short, color from mcdef where showinsoftterm=1 and chlog='F' order by code";
        ResultSet rsmc = statement.executeQuery(sql);
        int count = 0;
        while (rsmc.next()) {
            // Write function key data
            try {
                // Each line reads code#code+7#name#short#color#, so code 2 gives 2#9#...;
                // writeAppBookingToDB subtracts 7 from types above 6. A colour that does not parse
                // as a number is sent as 10000000.
                returnString = returnString.concat(String.format("%d#%d#%s#%s#%d#\r\n", rsmc.getInt("code"), rsmc.getInt("code") + 7, rsmc.getString("name"), rsmc.getString("short"), Long.parseLong(rsmc.getString("color"))));
            } catch (NumberFormatException nex) {
                returnString = returnString.concat(String.format("%d#%d#%s#%s#%d#\r\n", rsmc.getInt("code"), rsmc.getInt("code") + 7, rsmc.getString("name"), rsmc.getString("short"), 10000000));
            }
            count += 1;
        }
        // Empty dummy data
        if (count == 0) {
            // With no matching entries, two placeholder lines are sent so the list is never empty.
            returnString = returnString.concat(String.format("%d#%d#%s#%s#%d#\r\n", 0, 0, "", "", 10000000));
            returnString = returnString.concat(String.format("%d#%d#%s#%s#%d#\r\n", 0, 0, "", "", 10000000));
        }
        returnString = returnString.concat("#end_function_keys\r\n");
        // Recoded the same way as the personal option block.
        try {
            if (useISO) {
                // If requested, convert to ISO-8859-1 coding role
                returnString = new String(returnString.getBytes("UTF-8"),"ISO-8859-1");
            }
        } catch (UnsupportedEncodingException ex) {
            Logger.getLogger(iClock.class.getName()).log(Level.SEVERE, null, ex);
        }
        rsmc.close();
        conn.close();
        return returnString;
    }

    /**
     * Parses received data from an NDS App into a List of Bookings.
     * @return
     * @throws java.io.IOException
     * @throws IclockException
     */
    public List<HashMap<String, String>> parseAppBody() throws IOException, IclockException {

        // Each non-empty line is one booking with tab fields: 0 person id, 1 date and time, 2
        // type, 3 longitude, 4 latitude, 5 project<#>work<#>cost, 6 offline flag. A line needs all
        // seven fields or an index error escapes.
        List<HashMap<String, String>> bookings = new ArrayList<>();
        String[] lines = packageBody.split("\r\n");
        for (String line : lines) {
            if (!line.isEmpty()) {
                // fields separated with tab
                String[] explode = line.split("\t");
                // parseDate also supplies the name of the monthly table the booking goes to.
                String[] dateinfo = parseDate(explode[1]);
                String[] projInfo = parseWork(explode[5]);

                HashMap<String, String> booking = new HashMap<>();

                booking.put("persid", explode[0]);
                booking.put("date", dateinfo[0]);
                booking.put("time", dateinfo[1]);
                booking.put("sec", dateinfo[2]);
                booking.put("dbtable", dateinfo[3]);
                booking.put("mc", explode[2]);
                booking.put("geolong", explode[3]);
                booking.put("geolat", explode[4]);
                booking.put("cost", projInfo[2]);
                booking.put("work", projInfo[1]);
                booking.put("project", projInfo[0]);
                booking.put("offline", explode[6]);
                bookings.add(booking);
            }
        }
        return bookings;
    }
    
    /**
     * Parses Userdata recevied from terminal
     * @return
     * @throws IOException
     * @throws IclockException 
     * @throws java.sql.SQLException 
     */
    private List<HashMap<String, String>> parseUserDataBody() throws IOException, IclockException, SQLException {
        // The first tab field of each line is 'TYPE PIN=id', so 'USER PIN=42' gives type USER and
        // id 42. The whole line is kept as data for writeUserDataToDB to split further. Every line
        // must have a space in its first field, because blank lines are not skipped.
        List<HashMap<String, String>> userdata = new ArrayList<>();
        String[] lines = packageBody.split("\r\n");
        for (String line : lines) {            
            String[] explode = line.split("\t");
            HashMap<String, String> ud = new HashMap<>();
            String[] tabledata = explode[0].split(" ");
            ud.put("type", tabledata[0]);
            String userid = tabledata[1];
            userid = userid.replace("PIN=", "");
            ud.put("id", userid);
            ud.put("data", line);
            userdata.add(ud);
        }
        return userdata;
    }

    /**
     * Parses received data from a terminal into a List of Bookings.
     * @return List of bookings
     * @throws java.io.IOException
     * @throws IclockException
     * @throws java.sql.SQLException
     */
    public List<HashMap<String, String>> parseTerminalBody() throws IOException, IclockException, SQLException {

        // Tab fields are 0 user id, 1 date and time, 2 type and 4 job string. Every line needs at
        // least five fields, because blank lines are not skipped here as they are in parseAppBody.
        List<HashMap<String, String>> bookings = new ArrayList<>();
        String[] lines = packageBody.split("\r\n");
        for (String line : lines) {
            // fields separated with tab
            String[] explode = line.split("\t");
            String[] dateinfo = parseDate(explode[1]);
            String[] projInfo = parseTerminalJobString(explode[4]);

            HashMap<String, String> booking = new HashMap<>();
            // The user id is resolved through getPersidByUserID. An unknown user keeps the raw id,
            // and the booking is routed to badbooks instead of the monthly table.
            String persid = getPersidByUserID(explode[0]);
            booking.put("date", dateinfo[0]);
            booking.put("time", dateinfo[1]);
            booking.put("sec", dateinfo[2]);
            if (persid.isEmpty()) {
                booking.put("dbtable", "badbooks");
                booking.put("persid", explode[0]);
            } else {
                booking.put("persid", persid);
                booking.put("dbtable", dateinfo[3]);
            }
            booking.put("mc", explode[2]);
            booking.put("cost", projInfo[2]);
            booking.put("work", projInfo[1]);
            booking.put("project", projInfo[0]);
            bookings.add(booking);
        }
        return bookings;
    }

    /** Parses the received date from a string.
     *  @param date String from package
     *  @return String[4]
     */
    private String[] parseDate(String date) throws IclockException {
        
        // A 16-character value without seconds gets :00 appended. The result holds yyyyMMdd
        // (characters 0-9 with dots and dashes removed), HH:mm (11-15), the seconds (17-18) and a
        // table name.
        if (date.length() == 16) {
            date = date + ":00";
        }
        if (date == null || date.isEmpty() || date.length() < 19) {
            throw(new IclockException("Invalid date value received."));
        }
        String[] retArray = new String[4];
        retArray[0] = date.substring(0, 10).replace(".", "");
        retArray[0] = retArray[0].replace("-", "");
        if (!retArray[0].matches("[0-9]{8}")) {     // names the monthly table
            throw(new IclockException("Invalid date value received."));
        }
        retArray[1] = date.substring(11, 16);
        retArray[2] = date.substring(17, 19);
        // The table name is bk followed by the first six digits of the date, its year and month.
        retArray[3] = "bk" + retArray[0].substring(0, 6);
        return retArray;
    }

    /** Parses the received work id from a string.
     *  @param pString request string
     *  @return String[3]
     */
    private String[] parseWork(String pString) throws IclockException {
        
        // Splits project<#>work<#>cost. P1<#>W2<#>C3 gives P1, W2 and C3, and <#>W2 gives an empty
        // project and W2. Text without any <#>, or exactly <#><#>, gives three empty values.
        String[] retArray = new String[3];
        retArray[0] = "";
        retArray[1] = "";
        retArray[2] = "";
        if (pString == null || pString.isEmpty() || pString.equals("<#><#>")) {
            retArray[0] = "";
            retArray[1] = "";
            retArray[2] = "";
        } else {
            if (pString.contains("<#>")) {
                String[] splitstr = pString.split("<#>");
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
    
    /** Parses the received work id from terminals
     *  @param pString string from package
     *  @return String[3]
     */
    private String[] parseTerminalJobString(String pString) throws IclockException {
        
        // Splits a fixed-width job string into project, work and cost. The widths come from
        // scrdecod; without a row the project takes 7 characters and work and cost take none.
        // Empty text or 0 gives three empty values.
        String[] retArray = new String[3];
        retArray[0] = "";
        retArray[1] = "";
        retArray[2] = "";
        int lentask;
        int lencost;
        int lenwork;      
        if (pString == null || pString.isEmpty() || pString.equals("0")) {
            retArray[0] = "";
            retArray[1] = "";
            retArray[2] = "";
        } else {
            // retrieve fields length from database
            lentask = 7;
            lencost = 0;
            lenwork = 0;
            try (Connection conn = DBHandler.datasource.getConnection()) {
                Statement statement = conn.createStatement();
                String sql = "select lentask,lencost,lenwork from scrdecod LIMIT 1";
                ResultSet rs = statement.executeQuery(sql);
                if (rs.next()) {
                    String tmp = rs.getString("lentask");
                    tmp = tmp.replace(" ", "");
                    // Only the first digit of each width column counts after spaces are removed,
                    // so a stored 12 is read as 1.
                    lentask = Integer.parseInt(tmp.substring(0, 1));
                    tmp = rs.getString("lenwork");
                    tmp = tmp.replace(" ", "");
                    lenwork = Integer.parseInt(tmp.substring(0, 1));
                    tmp = rs.getString("lencost");
                    tmp = tmp.replace(" ", "");
                    lencost = Integer.parseInt(tmp.substring(0, 1));
                    rs.close();
                }
            } catch (SQLException ex) {
                Logger.getLogger(iClock.class.getName()).log(Level.SEVERE, null, ex);
            }
            // With widths 4, 3 and 2, the text 123456789 gives project 1234, work 567 and cost 89;
            // cost takes everything after work. A string no longer than the project width plus
            // one, such as 12345 here, leaves work and cost empty.
            if (!pString.isEmpty()) {
                if (lentask > pString.length()) 
                    lentask = pString.length();
                retArray[0] = pString.substring(0, lentask);
                if (pString.length() > lentask+1) {
                    if (lenwork > 0) {
                        if (lentask + lenwork > pString.length()) {
                            lenwork = pString.length() - lentask;
                        }
                        retArray[1] = pString.substring(lentask, lentask + lenwork);
                    }
                    if (pString.length() > (lentask + lenwork+1)) {
                        if (lencost > 0) {
                            if (lentask + lenwork + lencost > pString.length()) {
                                lencost = pString.length() - lentask - lenwork;
                            }
                            retArray[2] = pString.substring(lentask + lenwork);
                        }
                    }
                }
            }      
        }
        return retArray;
    }
            
    /**
     * Returns information about the current status of a persid.
     * @param persid
     * @param useHTML
     * @return
     * @throws java.sql.SQLException
     */
    public String getStatusInformation(String persid, boolean useHTML) throws SQLException {

        // Builds the person's status page. It shows the name, the last booking time with a label
        // chosen by the parity of the clocking count, the current function, the project, work and
        // cost names, the Soll, Ist, T-Saldo and Saldo accounts, and the remaining vacation. The
        // output is HTML or plain text.
        Tools tool = new Tools();   
        // The working day is the ct row that covers now, which can be yesterday's row for a day
        // running past midnight.
        String date = getDBDateforCurrentTime(persid);  
        String nextdate = tool.nextday(date);
        String stime = "";
        String returnstring = "";
        String fctinfo = "";
        String accounts = "";
        int noclockings = 0;
        String name = "";
        String project = "";
        String work = "";
        String cost = "";
        String vacation = "";
        Connection conn = DBHandler.datasource.getConnection();
        Statement statement = conn.createStatement();
        ResultSet rsIP;
       
        String sql = "select name from persstam where filenr=?";
        rsIP = persidQuery(conn, sql, persid);
        if (rsIP.next()) {
            name = rsIP.getString("name");
        }
        rsIP.close();
        
        // The ctyyyyMM row of that day supplies the day start hard12, the day end hard11, the
        // clocking count hard15, the account values and the current function code.
        String sqlquery = "select datum, hard9, soll,ist,dsaldo,saldo, mc, hard11, hard12,hard15 "
                + "from ct" + date.substring(0, 6)
                + " where datum=" + date + " "
                + "AND ct" + date.substring(0, 6) + ".cardnr=?";
        rsIP = persidQuery(conn, sqlquery, persid);
        String boldStartSign = "";
        String boldEndSign = "";
        String nextLineSign = "\n";
        if (useHTML) {
            boldStartSign = "<b>";
            boldEndSign = "</b>";
            nextLineSign = "<BR>";
        }
        if (rsIP.next()) {
            int daystart = Integer.parseInt(rsIP.getString("hard12"));
            int dayend = Integer.parseInt(rsIP.getString("hard11"));
            String sNoClockings = rsIP.getString("hard15");
            // An empty count is read as zero clockings.
            if (sNoClockings.isEmpty()) {
                sNoClockings = "0";
            }
            noclockings = Integer.parseInt(sNoClockings);

            // account information
            String norm = rsIP.getString("soll");
            String reg = rsIP.getString("ist");
            String dbal = rsIP.getString("dsaldo");
            String bal = rsIP.getString("saldo");
            accounts = accounts + boldStartSign + "Soll:" + boldEndSign + " " + tool.convertToTime(norm) + nextLineSign;
            accounts = accounts + boldStartSign + "Ist:" + boldEndSign + " " + tool.convertToTime(reg) + nextLineSign;
            accounts = accounts + boldStartSign + "T-Saldo:" + boldEndSign + " " + tool.convertToTime(dbal) + nextLineSign;
            accounts = accounts + boldStartSign + "Saldo:" + boldEndSign + " " + tool.convertToTime(bal) + nextLineSign;

            String fctcode = rsIP.getString("mc");
            rsIP.close();
            if (noclockings > 0) {
                // The last booking is searched from the day start on the day itself. When the day
                // end runs past midnight (over 1440), the next day is searched up to dayend-1440:
                // start 1320 and end 1800 add next-day bookings up to 360. The next day is added
                // for such a day end only when both days share a monthly table; a negative start
                // always adds it.
                if (dayend > 1440) {                    
                    sqlquery = "select date,time,sec,project,work,cost from bk" + date.substring(0, 6);
                    sqlquery = sqlquery + " where persid=? and date = " + date + " and time > " + Integer.toString(daystart);
                    if (date.substring(0, 6).contentEquals(nextdate.substring(0, 6))) {
                        sqlquery = sqlquery + " union select date,time,sec,project,work,cost from bk" + nextdate.substring(0, 6) + " where persid=? and date = " + nextdate;
                        sqlquery = sqlquery + " and time <= " + Integer.toString(dayend - 1440);
                    }
                    sqlquery = sqlquery + " order by date,time,sec";
                } else {
                    if (daystart < 0) {
                        sqlquery = "select date,time,sec,project,work,cost from bk" + date.substring(0, 6);
                        sqlquery = sqlquery + " where persid=? and date = " + date + " and time > " + Integer.toString(daystart);
                        sqlquery = sqlquery + " union select date,time,sec,project,work,cost from bk" + nextdate.substring(0, 6) + " where persid=? and date = " + nextdate;
                        sqlquery = sqlquery + " and time <= " + Integer.toString(dayend - 1440) + " order by date,time,sec";
                    } else {
                        sqlquery = "select date,time,sec,project,work,cost from bk" + date.substring(0, 6);
                        sqlquery = sqlquery + " where persid=? and date = " + date + " and time > " + Integer.toString(daystart);
                        sqlquery = sqlquery + " order by date,time,sec";
                    }
                }

                rsIP = persidQuery(conn, sqlquery, persid);
                
                // Rows are ordered by date, time and seconds, so after the loop the fields hold
                // the latest booking.
                while (rsIP.next()) {
                    stime = rsIP.getString("time");
                    cost = rsIP.getString("cost");
                    project = rsIP.getString("project");
                    work = rsIP.getString("work");
                }
                rsIP.close();
            }
            // Function code -1 or 0 shows no function name.
            if (fctcode.equals("-1")) {
                fctcode = "0";
            }
            if (!((fctcode.equals("0")) || fctcode.isEmpty())) {
                sqlquery = "select name, color from mcdef where code=" + fctcode;
                rsIP = statement.executeQuery(sqlquery);
                if (rsIP.next()) {
                    fctinfo = rsIP.getString("name") + nextLineSign;
                }
                rsIP.close();
            }
            // Project, work and cost hold record numbers from the booking and are replaced by
            // labelled names. 0 or empty shows nothing, and a number with no matching row stays as
            // the raw number.
            if ((project!=null) && (!(project.equals("0") || project.isEmpty()))) {
                sqlquery = "select name from projects where rec_num=" + project;
                rsIP = statement.executeQuery(sqlquery);
                if (rsIP.next()) {                   
                    project = boldStartSign+"Projekt: "+boldEndSign+rsIP.getString("name")+nextLineSign;                    
                }
                rsIP.close();
            } else {
                project = "";
            }
            if ((work!=null) && (!(work.equals("0") || work.isEmpty()))) {
                sqlquery = "select name from works where rec_num=" + work;
                rsIP = statement.executeQuery(sqlquery);
                if (rsIP.next()) {                   
                    work = boldStartSign+"Arbeitsgang: "+boldEndSign+rsIP.getString("name")+nextLineSign;                    
                }
                rsIP.close();
            } else {
                work = "";
            }
            if ((cost!=null) && (!(cost.equals("0") || cost.isEmpty()))) {
                sqlquery = "select name from cost where rec_num=" + cost;
                rsIP = statement.executeQuery(sqlquery);
                if (rsIP.next()) {                       
                    cost = boldStartSign+"Kostenstelle: "+boldEndSign+rsIP.getString("name")+nextLineSign;    
                }
                rsIP.close();
            } else {
                cost = "";
            }
            // Remaining vacation comes from the vacation row for the year of the working day.
            sqlquery = "select r_left from vacation where persid=? and year=" + date.substring(0, 4);
            rsIP = persidQuery(conn, sqlquery, persid);
            if (rsIP.next()) {
                vacation = boldStartSign+"Resturlaub: "+boldEndSign+rsIP.getString("r_left")+nextLineSign;                       
            }
            rsIP.close();
        } else {
            rsIP.close();
        }
        conn.close();
        RequestTools reqtools = new RequestTools();
        reqtools.dataSource = DBHandler.datasource;
        // The status labels come from the language table by text id.
        HashMap<String, String> UILang = reqtools.getAppNames();
        
        String currentstatus = "";

        // No clockings shows a single label. Otherwise the last booking time is shown with one
        // label for an even count and another for an odd count, followed by any project, work and
        // cost lines.
        if (noclockings == 0) {
            currentstatus = boldStartSign+UILang.get("ID000352")+boldEndSign;
            currentstatus = currentstatus + nextLineSign;
        } else {
            currentstatus = tool.convertToTime(stime);
            if (noclockings % 2 == 0) {
                currentstatus = currentstatus + " "+boldStartSign+UILang.get("ID000445")+boldEndSign;
            } else {
                currentstatus = currentstatus + " "+boldStartSign+UILang.get("ID000444")+boldEndSign;
            }
            currentstatus = currentstatus + nextLineSign;
            String workstring = project + work + cost;
            if (!workstring.isEmpty()) {
                currentstatus = currentstatus + nextLineSign+workstring;
            }
            
        }
        
        // The HTML form wraps everything in a font tag. Both forms start with OK<1>#, matching the
        // reply protocol of writeAppBookingToDB.
        if (useHTML) {
            returnstring = "OK<1>#<HTML><font face=\"Arial\" size=\"+2\"><b>"+name+"</b>"
                    + "<BR><BR>" + currentstatus + fctinfo + "<BR>" + accounts + "<BR>"+vacation+"</font>";
        } else {
            returnstring = "OK<1>#"+boldStartSign+name+boldEndSign+ nextLineSign + nextLineSign + currentstatus + fctinfo + nextLineSign + accounts + nextLineSign+vacation;
        }        
        // Recoded to ISO-8859-1 characters the same way as the option blocks.
        try {
            if (useISO) {
            // If requested, convert to ISO-8859-1 coding role
                returnstring = new String(returnstring.getBytes("UTF-8"),"ISO-8859-1");
            }
        } catch (UnsupportedEncodingException ex) {
            Logger.getLogger(iClock.class.getName()).log(Level.SEVERE, null, ex);
        }
        
        return returnstring;
    }
    
    /**
     * Runs a query whose every parameter is the person's id.
     */
    private static ResultSet persidQuery(Connection conn, String sql, String persid) throws SQLException {
        // Binds persid to every placeholder, found by counting the ? characters in the SQL text;
        // the union queries in getStatus have two. Every ? in the text must therefore be a
        // placeholder. The caller reads the returned result set.
        PreparedStatement statement = conn.prepareStatement(sql);
        for (int i = 1; i <= sql.chars().filter(c -> c == '?').count(); i++) {
            statement.setString(i, persid);
        }
        return statement.executeQuery();
    }

    /**
     * Get dbdate for current time and persid
     * @return
     * @throws SQLException
     */
    private String getDBDateforCurrentTime(String persid) throws SQLException {
        // Uses the same today-or-yesterday ct row match as getStatus and returns that row's datum.
        // When both rows match it returns the datum of the last row read, and empty text when
        // neither matches.
        Connection conn = DBHandler.datasource.getConnection();
        String sql = "";
        String timeStamp = new SimpleDateFormat("HH:mm").format(new Date());
        Tools tools = new Tools();
        int time = 0;
        try {
            time = tools.parseTime(timeStamp);
        } catch (IclockException ex) {
            Logger.getLogger(iClock.class.getName()).log(Level.SEVERE, null, ex);
        }
        String timemorning = Integer.toString(time);
        String timeaftermidnight = Integer.toString(time + 1440);
        java.util.Date datetoday = new java.util.Date();
        String today = new SimpleDateFormat("yyyyMMdd").format(datetoday);
        TimeZone tz = TimeZone.getDefault();
        Calendar cal = GregorianCalendar.getInstance(tz);
        cal.setTime(datetoday);
        cal.add(Calendar.DATE, -1);
        String yesterday = "";
        yesterday = new SimpleDateFormat("yyyyMMdd").format(cal.getTime());
        String persids = persid;
        
        String dbdate ="";

        sql = "select datum from (select datum,cardnr, mc, hard12, hard11, hard15 from ct" + today.substring(0, 6) + " where datum = " + today + " and hard12 <= " + timemorning + "  and cardnr in (?) "
                + "union select datum,cardnr, mc, hard12, hard11, hard15 from ct" + yesterday.substring(0, 6) + " where datum = " + yesterday + " and " + timeaftermidnight + "< hard11  and cardnr in (?))cttable";
        if (!sql.isEmpty()) {
            ResultSet rs = persidQuery(conn, sql, persids);
            while (rs.next()) {
                dbdate = rs.getString("datum");               
            }
            rs.close();
            conn.close();
        }
        return dbdate;       
    }

    /**
     * Handles the HTTP <code>GET</code> method.
     *
     * @param request servlet request
     * @param response servlet response
     * @throws ServletException if a servlet-specific error occurs
     * @throws java.io.IOException
     */
    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {

        // SQL and naming errors from processRequest are logged and not rethrown, so the client
        // gets whatever was written before the failure.
        try {
            processRequest(request, response);
        } catch (SQLException ex) {
            Logger.getLogger(iClock.class.getName()).log(Level.SEVERE, null, ex);
        } catch (NamingException ex) {
            Logger.getLogger(iClock.class.getName()).log(Level.SEVERE, null, ex);
        }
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
        // POST takes the same path as GET, with the same logging of database and naming errors.
        try {
            processRequest(request, response);
        } catch (SQLException ex) {
            Logger.getLogger(iClock.class.getName()).log(Level.SEVERE, null, ex);
        } catch (NamingException ex) {
            Logger.getLogger(iClock.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    /**
     * Returns a short description of the servlet.
     *
     * @return a String containing servlet description
     */
    @Override
    public String getServletInfo() {
        return "Servlet created for Acme Timing Ltd - NDS Server 0.4";
    }
}
