/*
 * Bridges a WebSocket terminal that speaks XML messages to a SQL database through a connection
 * pool. Incoming text goes through handleXML, which parses the XML, answers registration, login
 * and log events, stores clockings through writeNTx875BookingToDB and user records in ndsuserd,
 * and returns the reply. A background thread started in open polls the commandq table, turns each
 * queued text command into a terminal XML request with ManageCommand and sends it with sendmsg,
 * which marks the row executed. Sessions are shared by serial number in a static map, and the
 * static responseReceived and delayTimeBetweenCommands values pace the polling across all endpoint
 * instances.
 */
package ConnectionHandling.app;

import ConnectionHandling.app.tools.IclockException;
import ConnectionHandling.app.tools.Tools;
import ConnectionHandling.iclock.iClock;

import java.io.IOException;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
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
import javax.xml.bind.DatatypeConverter;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.tomcat.util.codec.binary.Base64;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

@ServerEndpoint(value = "/ws875")
public class Ws875 {
    
    /**
     * Static map from terminal serial number to its open session, shared by every endpoint
     * instance. It is filled on Register and Login, and close and onError remove entries by value,
     * so a serial that reconnected under a newer session keeps that newer entry.
     */
    public static Map<String,Session> sessions = new ConcurrentHashMap<String,Session>();
    /**
     * The session handed to open; sendmsg falls back to it when no serial is given.
     */
    Session session;
    /**
     * Serial of the terminal this endpoint talks to. It stays empty until
     * UpdateTerminalConnectionTimestamp or UpdateTerminalClockID is called with a non-empty
     * serial, which happens while handling Register, Login and TimeLog_v2.
     */
    String terminalsn = "";
    /**
     * Keeps the polling thread from open running; close and onError clear it, and the loop then
     * ends after its current wait.
     */
    Boolean connected = false;
    /**
     * Time zone read from the terminal's termdef row, where "*" means the server's default zone;
     * ManageCommand overwrites it with a minute offset when it builds a time command.
     */
    String timezone = "*";
    
    /**
     * Holds the instance handed out by getInstance, which is a different object from the ones the
     * container creates per connection.
     */
    private static Ws875 INSTANCE = null;
    /**
     * Shared helper that writeNTx875BookingToDB uses to map terminal user IDs to personnel IDs.
     */
    private static iClock iclockCall = new iClock();
    String orgdate = "";
    /**
     * Last Result element text seen by handleXML on any endpoint. sendmsg clears it before
     * sending, and its wait thread treats any non-empty value as the answer; because it is static,
     * an answer from another terminal also ends that wait.
     */
    private static String responseReceived = "";
    /**
     * True while sendmsg waits for a terminal answer; the polling loop fetches no new command
     * while it is set.
     */
    private Boolean communicationInProcess = false;
    /**
     * Seconds the polling loop waits between queue checks. It is static, so every endpoint's loop
     * shares it: it becomes 30 when a queue check finds nothing, 60 while an answer is awaited,
     * and 1 once that answer arrives or times out.
     */
    private static int delayTimeBetweenCommands = 5;
    
    /**
     * The container calls this no-argument constructor for each new connection.
     */
    public Ws875() {
    
    }
    
    /**
     * Creates the instance on the first call and returns that same object on every later call.
     */
    public static Ws875 getInstance()
    {
        if(INSTANCE == null)
            INSTANCE = new Ws875();
        return INSTANCE;
    }
    
    @OnOpen
    public void open(Session session) throws SQLException, ClassNotFoundException, InstantiationException, IOException {
        // Keeps the session so sendmsg can reach the terminal even before the terminal has
        // registered under its serial.
        this.session = session;

        // Sets the largest text message this session accepts to 40,000 characters.
        session.setMaxTextMessageBufferSize(40 * 1000);
        // Must be set before the thread starts, otherwise the loop condition is already false and
        // the thread exits at once.
        connected = true;
        // Poll the command queue for this terminal and forward pending commands
        Thread t = new Thread()
        {
            @Override
            public void run() {
                // Each pass sleeps, refreshes the terminal's last-access time, then fetches and
                // sends at most one queued command.
                while (connected) {
                    int count = 0;
                    // Sleeps in one-second steps and re-reads the shared delay on each step, so a
                    // delay changed meanwhile by sendmsg's wait thread or by another endpoint
                    // affects the wait already in progress.
                    while (count < delayTimeBetweenCommands) {
                        try {
                            Thread.sleep(1000);
                        } catch (InterruptedException ex) {
                            Logger.getLogger(Ws875.class.getName()).log(Level.SEVERE, null, ex);
                        }
                        count++;
                    }
                    // Does nothing while terminalsn is still empty; after Register or Login it
                    // updates l_access in termdef once per pass.
                    UpdateTerminalConnectionTimestamp(terminalsn);
                    // Skips the queue while a command that expects an answer is still outstanding.
                    if (!communicationInProcess) {
                        // Until the terminal has registered, terminalsn is empty and getCommand
                        // reads the queue without a serial filter.
                        String command = getCommand(terminalsn);
                        if (!command.isEmpty()) {
                            try {
                                // Queue text is split at colons: field 1 is the id that
                                // UpdateCommandSentStatus matches as 'C:<id>:%', and fields 2
                                // onward are rejoined below. For example "C:42:CLEAR LOG:1500"
                                // gives commandnumber "42" and commandstring "CLEAR LOG:1500",
                                // still followed by the newline that getCommand appends.
                                String[] splitcommand = command.split(":");
                                String commandnumber = splitcommand[1];
                                String commandstring = splitcommand[2];
                                // Rejoins the remaining parts with colons so that colons inside
                                // the command text survive the split.
                                for (int i = 3; i < splitcommand.length; i++) {
                                    commandstring = commandstring + ":" + splitcommand[i];
                                }
                                // Only DATA UPDATE commands, which ManageCommand turns into user
                                // and fingerprint uploads, make sendmsg hold back the next command
                                // until a Result arrives.
                                Boolean waitforresponse = false;
                                if (commandstring.contains("DATA UPDATE")) {
                                    waitforresponse = true;
                                }
                                // The empty serial makes sendmsg use this endpoint's own session,
                                // and sendmsg marks the command executed after sending. Text that
                                // ManageCommand does not recognise becomes an empty message but is
                                // still marked.
                                sendmsg("", ManageCommand(commandstring), commandnumber, waitforresponse);
                            } catch (UnsupportedEncodingException ex) {
                                Logger.getLogger(Ws875.class.getName()).log(Level.SEVERE, null, ex);
                            } catch (IOException ex) {
                                Logger.getLogger(Ws875.class.getName()).log(Level.SEVERE, null, ex);
                            } catch (RuntimeException ex) {
                                // passed over like a command of an unknown type, so the next ones are sent
                                Logger.getLogger(Ws875.class.getName()).log(Level.SEVERE, command, ex);
                                try {
                                    // Marks the failing command executed so the queue moves past
                                    // it; indexing the split text can throw again, and the inner
                                    // catch logs that.
                                    UpdateCommandSentStatus(command.split(":")[1]);
                                } catch (SQLException | RuntimeException ex1) {
                                    Logger.getLogger(Ws875.class.getName()).log(Level.SEVERE, null, ex1);
                                }
                            }
                        } else {
                            // After a queue check finds nothing, polling slows to 30 seconds and
                            // stays there until a command sent with waitforresponse finishes its
                            // wait.
                            delayTimeBetweenCommands = 30;
                        }
                    }
                }
                
            }

        };
        // Starts the loop; only clearing connected in close or onError stops it.
        t.start();
    }

    @OnClose
    public void close(Session session) {
        // Removes the map entry whose value is this session, so its serial no longer resolves in
        // sendmsg; an entry already replaced by a newer session is left in place.
        sessions.values().remove(session);
        // Ends the polling loop once its current wait is over.
        connected = false;
    }

    @OnError
    public void onError(Session sess, Throwable e) 
    {   
        Throwable cause = e.getCause();
        if (cause != null)
        {
            System.out.println("Error-info: cause->" + cause);
        }
        try 
        {
            // Stops the polling loop and unregisters the session before closing it, so both the
            // loop and sendmsg let go of it even if close throws.
            connected = false;
            sessions.values().remove(sess);
            sess.close();
        } 
        catch (IOException ex) 
        {
            System.out.println("Handling eof, A cascading IOException was caught: " + ex.getMessage());
            ex.printStackTrace();
        } 
        finally 
        {
            // Runs whether or not closing the session succeeded.
            System.out.println("Session error handled. (likely unexpected EOF) resulting in closing User Session.");
        }
    }

    @OnMessage
    public String echo(String message, Session session) throws IOException, IclockException, InstantiationException {
        // The container sends the returned string back over the same session as the reply.
        return handleXML(message, session);
    }
    
    /**
     * Parses one terminal message and builds the reply. The result is the last reply that any
     * section below assigned, or an empty string if no section applies or parsing fails.
     */
    public String handleXML(String message, Session session)
    {
        String retmsg = "";
        // Called before DBHandler.datasource is used further down; its return value is not kept.
        DBHandler.getInstance();
        
        // Text without "xml" in it is ignored and gets an empty reply.
        if (message.contains("xml"))
        {
            String token, sn, transID, attStatus, request, response, event, terminalID, productname, cloudID, terminaltype = "", jobCode, APStat, Action, photo;
            // Every field starts as an empty string, so the string comparisons below do not meet
            // null when a message lacks an element.
            token =  sn = transID =  attStatus =  request = response = event = terminalID = productname = cloudID = terminaltype = jobCode = APStat = Action = photo = "";


            String FingerData, Duress, Type, DeviceUID;
            FingerData =  Duress =  Type =  DeviceUID = "";


            String userID, userName, privilege, userPW, cardNo, fingerNo, datetime, LogID, FingerEnrolled, FaceEnrolled;
            userID =  userName =  privilege =  userPW =  cardNo =  fingerNo =  datetime =  LogID =  FingerEnrolled =  FaceEnrolled = "";
            
            String Result = "";
            try
            {
                DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
                // Terminal data must not pull in external entities or DTDs
                factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
                factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
                DocumentBuilder builder = factory.newDocumentBuilder();

                InputSource is = new InputSource(new StringReader(message));
                Document document = builder.parse(is);
                String tagName;
                // The root element's name is used to look up elements by name, so the loop visits
                // the root itself and any nested element with the same name.
                tagName = document.getDocumentElement().getTagName();
                NodeList nList = document.getElementsByTagName(tagName);
                Node n = null;
                // Values read from one matching element stay in these variables for the next,
                // since they are declared outside the loop.
                for (int i=0; i<nList.getLength(); i++)
                {
                    n = nList.item(i);
                    if (n.getNodeType() == Node.ELEMENT_NODE) 
                    {
                        NodeList children = n.getChildNodes();
                        for (int k = 0; k < children.getLength(); k++)
                        {
                            Node child = children.item(k);
                            // Skips bare text nodes such as the whitespace between elements;
                            // element children, even empty ones, are read by name together with
                            // their full text content.
                            if (!(!child.hasChildNodes() && child.getNodeType() == Node.TEXT_NODE)) 
                            {
                                String tag = child.getNodeName();
                                String value = child.getTextContent();
                                // Element names not listed fall to the default branch and are
                                // ignored.
                                switch (tag)
                                {
                                    case "Request":
                                        request = value;
                                        break;
                                    case "Response":
                                        response = value;
                                        break;
                                    case "Event":
                                        event = value;
                                        break;
                                    case "TerminalType":
                                        terminaltype = "";
                                        break;
                                    case "DeviceSerialNo":
                                        sn = value;
                                        break;
                                    case "ProductName":
                                        productname = value;
                                        break;
                                    case "TerminalID":
                                        terminalID = value;
                                        break;
                                    case "CloudId":
                                        cloudID = value;
                                        break;
                                    case "Token":
                                        token = value;
                                        break;
                                    case "TransID":
                                        transID = value;
                                        break;
                                    case "UserID":
                                        userID = value;
                                        break;
                                    case "AttendStat":
                                        attStatus = value;
                                        break;
                                    case "Time":
                                        datetime = value;
                                        break;
                                    case "Name":
                                        userName = value;
                                        break;
                                    case "Privilege":
                                        privilege = value;
                                        break;
                                    case "Card":
                                        cardNo = value;
                                        break;
                                    case "PWD":
                                        userPW = value;
                                        break;
                                    case "Fingers":
                                        FingerEnrolled = value;
                                        break;
                                    case "FaceEnrolled":
                                        FaceEnrolled = value;
                                        break;
                                    case "Result":
                                        // Also copied to the static responseReceived, which ends a
                                        // wait started by sendmsg.
                                        Result = value;
                                        responseReceived = value;
                                        break;
                                    case "DeviceUID":
                                        DeviceUID = value;
                                        break;
                                    case "Type":
                                        Type = value;
                                        break;
                                    case "FingerNo":
                                        fingerNo = value;
                                        break;
                                    case "FingerData":
                                        FingerData = value;
                                        break;
                                    case "Duress":
                                        Duress = value;
                                        break;
                                    case "Action":
                                        Action = value;
                                        break;
                                    case "LogID":
                                        LogID = value;
                                        break;
                                    case "APStat":
                                        APStat = value;
                                        break;
                                    case "JobCode":
                                        jobCode = value;
                                        break;
                                    case "Photo":
                                        photo = value;
                                        break;
                                    default:
                                        int i1 = 0;
                                        break;
                                }
                            }
                        }
                        // Each section below has its own try with an empty catch, so an exception
                        // in one is dropped and the later sections still run. A later section can
                        // replace a retmsg that an earlier one set.
                        try
                        {
                            // Register is answered with a fixed token, and the session is recorded
                            // under the reported serial.
                            if (request.contentEquals("Register"))
                            {
                                retmsg = "<?xml version=\"1.0\"?>\r\n" +
                                                  "<Message>\r\n" +
                                                  "<Response>Register</Response>\r\n" +
                                                  "	<DeviceSerialNo>"+sn+"</DeviceSerialNo>\r\n" +
                                                  "	<Token>ee73fe2d-f765-7c13-bc8a-b584b0db5797</Token>\r\n" +
                                                  "	<Result>OK</Result>\r\n" +
                                                  "</Message>";
                                if (session != null)
                                {
                                    // Stores the session for the serial, or replaces a different
                                    // one already there, so sendmsg with that serial reaches this
                                    // connection.
                                    if (sessions.get(sn) != null)
                                    {
                                        if (sessions.get(sn) != session)
                                        {
                                            sessions.replace(sn, session);
                                        }
                                    }
                                    else
                                    {
                                        sessions.put(sn, session);
                                    }
                                }
                                // Also adopts sn as this endpoint's terminalsn, which turns on the
                                // serial filter and l_access updates in the polling loop; a serial
                                // unknown to termdef gets a new record.
                                UpdateTerminalConnectionTimestamp(sn);
                            }
                            // Login gets the same session bookkeeping as Register, with a reply
                            // that carries no token.
                            if (request.contentEquals("Login"))
                            {
                                retmsg = "<?xml version=\"1.0\"?>\r\n" +
                                                  "<Message>\r\n" +
                                                  "<Response>Login</Response>\r\n" +
                                                  "	<DeviceSerialNo>"+sn+"</DeviceSerialNo>\r\n" +
                                                  "	<Result>OK</Result>\r\n" +
                                                  "</Message>";
                                if (session != null)
                                {
                                    if (sessions.get(sn) != null)
                                    {
                                        if (sessions.get(sn) != session)
                                        {
                                            sessions.replace(sn, session);
                                        }
                                    }
                                    else
                                    {
                                        sessions.put(sn, session);
                                    }
                                }
                                UpdateTerminalConnectionTimestamp(sn);
                            }
                        }
                        catch (Exception e)
                        {
                              
                        }
                        try
                        {
                            // AdminLog_v2 events are only acknowledged by their TransID; nothing
                            // is stored.
                            if (event.contentEquals("AdminLog_v2"))
                            {
                                retmsg = "<?xml version=\"1.0\"?>\r\n" +
                                                  "<Message>\r\n" +
                                                  "<Response>AdminLog_v2</Response>\r\n" +
                                                  "	<TransID>"+transID+"</TransID>\r\n" +
                                                  "	<Result>OK</Result>\r\n" +
                                                  "</Message>";
                            }
                            if (response.contentEquals("DeleteGlogWithPos"))
                            {
                                int i1 = 0;
                            }
                            if (response.contentEquals("SetDeviceInfoExt"))
                            {
                                int i1 = 0;
                            }
                            // Bitwise & and | evaluate every comparison. The block runs for
                            // TimeLog_v2 events and for GetFirstGlog or GetNextGlog responses
                            // unless Result is "Fail".
                            if ((!Result.contentEquals("Fail")) & (event.contentEquals("TimeLog_v2") | response.contentEquals("GetFirstGlog") | response.contentEquals("GetNextGlog")))
                            {
                                String mc = "";
                                // Maps the attendance status to the mc code stored with the
                                // booking: DutyOff 0, DutyOn 1, In 2, Out 3, OvertimeOn 5,
                                // OvertimeOff 7. Any other status gives an empty code, which
                                // writeNTx875BookingToDB reads as 0 and replaces with the
                                // terminal's default.
                                switch (attStatus)
                                {
                                    case "DutyOff":
                                        mc = "0";
                                        break;
                                    case "DutyOn":
                                        mc = "1";
                                        break;
                                    case "Out":
                                        mc = "3";
                                        break;
                                    case "In":
                                        mc = "2";
                                        break;
                                    case "OvertimeOff":
                                        mc = "7";
                                        break;
                                    case "OvertimeOn":
                                        mc = "5";
                                        break;
                                    default:
                                        mc = "";
                                        break;
                                }
                                // A list is built because writeNTx875BookingToDB takes a list, but
                                // it holds only this one booking.
                                List<HashMap<String, String>> bookings = new ArrayList<HashMap<String, String>>();
                                HashMap<String, String> booking = new HashMap<String, String>();
                                booking.put("persid",userID);
                                String date = "";
                                // Time is expected as year-month-day-Thh:mm:ssZ, so splitting at
                                // "-" leaves "Thh:mm:ssZ" as the fourth part. A time part
                                // "T07:05:09Z" gives time "07:05" and sec "09". Missing or
                                // non-numeric parts throw, and the empty catch drops the
                                // exception, so this section sends no acknowledgement.
                                String[] aDate = datetime.split("-");

                                // Date parts are zero-padded into yyyymmdd.
                                date = String.format("%04d%02d%02d", Integer.parseInt(aDate[0]),Integer.parseInt(aDate[1]),Integer.parseInt(aDate[2]));
                                booking.put("date", date);
                                aDate[3] = aDate[3].replace("T", "");
                                aDate[3] = aDate[3].replace("Z", "");
                                String aTime[] = aDate[3].split(":");
                                booking.put("time", String.format("%02d:%02d", Integer.parseInt(aTime[0]),Integer.parseInt(aTime[1])));
                                booking.put("sec", aTime[2]);
                                // Bookings go to a monthly table named bk followed by the first
                                // six date digits, year and month.
                                booking.put("dbtable","bk" + date.substring(0, 6));
                                booking.put("mc", mc);
                                // Recorded as an online booking.
                                booking.put("offline","0");
                                bookings.add(booking);
                                String returnstring = writeNTx875BookingToDB(bookings,sn);
                                // "OK<1>" comes either from the duplicate check or from the
                                // calculation message read back from calcta. Any other result
                                // leaves retmsg unset here, so the terminal's record is not
                                // acknowledged.
                                if (returnstring.contains("OK<1>"))
                                {
                                    if (event.contentEquals("TimeLog_v2"))
                                    {
                                        retmsg = "<?xml version=\"1.0\"?>\r\n" +
                                                  "<Message>\r\n" +
                                                  "<Response>TimeLog_v2</Response>\r\n" +
                                                  "	<TransID>"+transID+"</TransID>\r\n" +
                                                  "	<Result>OK</Result>\r\n" +
                                                  "</Message>";
                                        // Stores the acknowledged LogID as the terminal's
                                        // l_clockid.
                                        UpdateTerminalClockID(sn,LogID);
                                    }
                                    if (response.contentEquals("GetFirstGlog") | response.contentEquals("GetNextGlog"))
                                    {
                                        // Requests the record after the one just stored, e.g.
                                        // LogID 17 gives BeginLogPos 18, so a download started by
                                        // GetFirstGlog continues record by record. A non-numeric
                                        // LogID throws, which ends the chain.
                                        int iLogID = Integer.parseInt(LogID);
                                        iLogID++;
                                        retmsg = "<?xml version=\"1.0\"?>\r\n" +
                                                      "<Message>\r\n" +
                                                      "<Request>GetNextGlog</Request>\r\n" +
                                                      "	<BeginLogPos>"+iLogID+"</BeginLogPos>\r\n" +
                                                      "	</Message>";
                                    }
                                }
                            }
                        }
                        catch (Exception e)
                        {
                              
                        }
                        try
                        {
                            // | binds tighter than &&, so this needs one of the three response
                            // names together with a Result of exactly "Ok".
                            if (response.contains("GetUserData") | response.contains("GetFirstUserData") | response.contains("GetNextUserData") && Result.contentEquals("Ok"))
                            {
                                // The card arrives as base64 of little-endian bytes, and
                                // prepending each byte's hex pair reverses them into a big-endian
                                // hex string: bytes 02 01 00 00 00 00 00 00 give 0000000000000102,
                                // which parses to 258. An empty card or a top byte of 0x80 or
                                // above makes parseLong throw, and the empty catch skips that
                                // user.
                                byte[] byteCard = DatatypeConverter.parseBase64Binary(cardNo);
                                StringBuilder sb = new StringBuilder();
                                for (byte b : byteCard) {
                                    sb.insert(0, String.format("%02X", b));                                        
                                }                            
                                Long lCard = Long.parseLong(sb.toString(),16);

                                // Mirrors ManageCommand's name encoding, where each character is
                                // followed by a zero char. Keeping every second character from
                                // index 0 drops the zeros, so "A\0l\0" becomes "Al".
                                byte[] decoded = Base64.decodeBase64(userName);
                                String tmpUserName = new String(decoded,"UTF-8");

                                String decodedUserName = "";
                                for (int k=0 ; k<tmpUserName.length() ;k+=2)
                                {
                                    decodedUserName = decodedUserName + tmpUserName.substring(k , k+1);
                                }
                                  
                                String timestamp = Tools.getTimeStamp();
                                // Looks up an existing row for the user so that a repeated
                                // download updates that row instead of adding a second one.
                                String sql = "select rec_num from ndsuserd where userid = ?";
                                Connection conn = DBHandler.datasource.getConnection();
                                PreparedStatement statement = conn.prepareStatement(sql);
                                statement.setString(1, userID);
                                String privcode = "0";
                                // Administrator and Manager both become privilege 14, while User
                                // and any unlisted value become 0; ManageCommand maps 14 back to
                                // Administrator.
                                switch (privilege)
                                {
                                    case "User":
                                        privcode = "0";
                                        break;
                                    case "Administrator":
                                        privcode = "14";
                                        break;
                                    case "Manager":
                                        privcode = "14";
                                        break;
                                    default:
                                        break;
                                }
                                // Builds a tab-separated USER PIN=... line, which the update or
                                // insert below stores in line1 with imported set to 0 and received
                                // set to the current timestamp.
                                String userdata = "USER PIN="+userID+"	Pri=" + privcode + "	Card=" + lCard.toString() + "	Name=" + decodedUserName;
                                long recnum = -1;
                                ResultSet rs = statement.executeQuery();
                                if( rs != null && rs.next())
                                {
                                    // rec_num is read as text and parsed; a value of 0 or below is
                                    // treated as no row, and a new row is inserted.
                                    recnum = Integer.parseInt(rs.getString("rec_num"));
                                }
                                PreparedStatement update;
                                if (recnum > 0)
                                {
                                    sql = "update ndsuserd set line1=?,imported=0,received=? where rec_num="+recnum;
                                    update = conn.prepareStatement(sql);
                                    update.setString(1, userdata);
                                    update.setString(2, timestamp);
                                }
                                else
                                {
                                    sql = "insert into ndsuserd (userid, line1, imported,received) values (?, ?, \"0\", ?)";
                                    update = conn.prepareStatement(sql);
                                    update.setString(1, userID);
                                    update.setString(2, userdata);
                                    update.setString(3, timestamp);
                                }
                                update.executeUpdate();
                                update.close();
                                statement.close();
                                conn.close();
                                // During a bulk download each stored user triggers a request for
                                // the next one; a plain GetUserData response gets no reply from
                                // this section.
                                if (response.contains("GetFirstUserData") | response.contains("GetNextUserData"))
                                {
                                    retmsg = "<?xml version=\"1.0\"?>\r\n" +
                                                      "<Message>\r\n" +
                                                      "<Request>GetNextUserData</Request>\r\n" +
                                                      "	</Message>";
                                }
                            }
                        }
                        catch (Exception e)
                        {
                              
                        }
                        try
                        {
                            if (response.contains("SetUserData"))
                            {
                                int i1 = 0;
                            }
                        }
                        catch (Exception e)
                        {
                              
                        }
                        try
                        {
                            if (response.contains("SetFingerData"))
                            {
                                int i1 = 0;
                            }
                        }
                        catch (Exception e)
                        {
                              
                        }
                        try
                        {
                            if (response.contains("GetFingerData"))
                            {
                                int i1 = 0;
                            }
                        }
                        catch (Exception e)
                        {
                              
                        }
                    }
                    n = n.getNextSibling();
                }
            }
            catch (ParserConfigurationException ex)
            {
                Logger.getLogger(Ws875.class.getName()).log(Level.SEVERE, null, ex);
            } catch (SAXException ex) {
                Logger.getLogger(Ws875.class.getName()).log(Level.SEVERE, null, ex);
            } catch (IOException ex) {
                Logger.getLogger(Ws875.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
        return retmsg;
    }
    
    /**
     * Sends a message to the session stored for sn, or to this endpoint's own session when sn is
     * empty. It returns true once it finds an open session, even if the send itself failed and was
     * only logged, and in that case the command is still marked executed.
     */
    public Boolean sendmsg(String sn , String message, String commandID, Boolean waitforresponse) throws IOException {        
        Boolean retval = false;
        Session session = this.session;
        if (!sn.isEmpty())
        {
            session = sessions.get(sn);
        }
        // Cleared before sending, so that only a Result that arrives after this message ends the
        // wait below.
        responseReceived = "";
        if (session != null && session.isOpen())
        {
            try {
                session.getBasicRemote().sendText(message);
            } catch (IOException ex) {
                Logger.getLogger(Ws875.class.getName()).log(Level.SEVERE, null, ex);
            }
            if (waitforresponse)
            {
                // Set before the wait thread starts so the polling loop sees it on its next pass;
                // the wait thread clears it.
                communicationInProcess = true;
                // Hold back further commands until the terminal answers or 10 seconds pass
                Thread t = new Thread()
                {
                    @Override
                    public void run() {
                        int count = 0;
                        // Holds polling at 60 seconds during the wait, which ends on a Result or
                        // after ten one-second checks. The delay then drops to 1, so the next
                        // queued command goes out about a second later.
                        delayTimeBetweenCommands = 60;
                        while (responseReceived.isEmpty() & count < 10) {
                            try {
                                Thread.sleep(1000);
                            } catch (InterruptedException ex) {
                                Logger.getLogger(Ws875.class.getName()).log(Level.SEVERE, null, ex);
                            }
                            count++;
                        }
                        delayTimeBetweenCommands = 1;
                        communicationInProcess = false;
                    }

                };
                t.start();
            }
            try {
                // Only queued commands carry an id; an empty id means there is no commandq row to
                // mark.
                if (!commandID.isEmpty()) {
                    UpdateCommandSentStatus(commandID);
                    UpdateTerminalConnectionTimestamp(terminalsn);
                }
            } catch (SQLException ex) {
                Logger.getLogger(Ws875.class.getName()).log(Level.SEVERE, null, ex);
            }
            retval = true;
        }
        return retval;
    }
    
    /**
     * Marks queue rows executed with the current time, then refreshes this endpoint's terminal's
     * last access; an empty id does nothing.
     */
    public void UpdateCommandSentStatus(String commandID) throws SQLException 
    {
        if (!commandID.isEmpty()) 
        {
            String timestamp = Tools.getTimeStamp();
            Connection conn = DBHandler.datasource.getConnection();
            Statement statement = conn.createStatement();
            // Matches every row whose command1 starts with "C:<id>:". The colon after the id keeps
            // id 12 from also matching "C:123:".
            String sql = "update commandq set executed= \"T\",exec_ts=\"" + timestamp + "\" where command1 like 'C:" + commandID + ":%'";
            int retval = statement.executeUpdate(sql);
            statement.close();
            conn.close();
            UpdateTerminalConnectionTimestamp(terminalsn);

        }

    }
    
    /**
     * Stores each booking for terminal clientid unless a matching one lies inside the duplicate
     * window, then queues a calcta calculation for it. It returns "OK<1>" for a duplicate, "NOOP"
     * when the insert changed no rows, or the calculation message for the last inserted booking if
     * that arrives in time; otherwise it returns an empty string.
     */
    private String writeNTx875BookingToDB(List<HashMap<String, String>> bookings, String clientid) throws SQLException, IOException, IclockException, ClassNotFoundException, InstantiationException {
        
        String returnString = "";
        Connection conn;
        Statement statement;
        String dbtable = "";
        Tools tool = new Tools();
        
        int nMinute = 0;
        
        conn = DBHandler.datasource.getConnection();
        statement = conn.createStatement();
        // Terminal code and default mc come from termdef; an unknown terminal uses code 999 and
        // default mc 0.
        String sql = "select code,mc from termdef where termnr=?";
        PreparedStatement termStatement = conn.prepareStatement(sql);
        termStatement.setString(1, clientid);
        ResultSet rs = termStatement.executeQuery();
        String termcode = "999";
        int defaultmc = 0;
        if(rs.next()) 
        {
            String sterm = rs.getString("code");
            if (sterm != null) 
            {
                termcode = sterm;
            }
            String sMC = rs.getString("mc");
            if (sMC != null && sMC.length() > 0)
            {
                defaultmc = Integer.parseInt(sMC);
            }
        }
        rs.close();
        termStatement.close();
        // NMINUTE holds the duplicate window in minutes, which is turned into seconds below.
        sql = "select buffer from generaloptions where id=\"NMINUTE\"";
        rs = statement.executeQuery(sql);
        if(rs.next()) 
        {
            String sNMinute = rs.getString("buffer");
            nMinute = Integer.parseInt(sNMinute);
        }
        rs.close();
        // NMINUTE 2 gives a 120-second window; a missing or zero setting gives a 5-second window.
        nMinute *= 60; 
        if (nMinute == 0)
        {
            nMinute = 5;
        }
        long rec_num = -1;
        int recordcount = bookings.size();
        int count = 0;
        iclockCall.useISO = false;
        String persid = "";
        for(HashMap<String,String> booking: bookings){
            count++;
            String userid = booking.get("persid");
            dbtable = booking.get("dbtable");
            // A user ID with no personnel match is stored in badbooks under the raw user ID.
            persid = iclockCall.getPersidByUserID(userid);
            if (persid.isEmpty())
            {
                persid = userid;
                dbtable = "badbooks";
            }
            String sMC = booking.get("mc");
            int mc = 0;
            if (!sMC.isEmpty()) {
                mc = Integer.parseInt(sMC);
            }
            String geolong = "";
            String geolat = "";
            String errorcode = "0"; // No Error
            String cost = "";
            String work = "";
            String project = "";
            int offline = 0;
            String getresult = "0";
            boolean found = false;
            String localdate = booking.get("date");
            String localtime = booking.get("time");
            String localsecs = booking.get("sec");
            // Compares in seconds, with the booking's time taken as parseTime(time)*60 plus its
            // seconds, the same scale as the time*60+sec expression on stored rows. With a
            // 120-second window, a row for the same person and date 100 seconds away on that scale
            // counts as a duplicate.
            if (nMinute != 0)
            {
                int time = tool.parseTime(localtime) * 60;
                int sec = Integer.parseInt(localsecs);
                time += sec;
                String checkSQL = "select rec_num from "+dbtable+" where persid = ? AND date = " + localdate + " AND time*60+sec >= " + (time - nMinute) + " AND time*60+sec <= " + (time + nMinute);
                PreparedStatement checkStatement = conn.prepareStatement(checkSQL);
                checkStatement.setString(1, persid);
                ResultSet rsmc = checkStatement.executeQuery();
                // A duplicate is reported as success, so the terminal's record is acknowledged
                // without a second row being written.
                if (rsmc.next()) 
                {
                    returnString = "OK<1>";
                    if (Integer.parseInt(getresult) == 1)
                    {
                        returnString += "#Wiederholsperre!";
                    }
                    found = true;
                }
                checkStatement.close();

                if (!found) 
                {
                    // Kein Duplikat
                    if (mc == 0) 
                    {
                        // A zero or missing mc takes the terminal's default from termdef.
                        mc = defaultmc;
                    }
                    // orgtime starts out equal to time, and persid is the only bound parameter.
                    sql = "insert into " + dbtable + " (persid, date, time,orgtime, sec, gstn,mc, geolong, geolat, cost, work, project,errorcode) values (?, \"" + localdate + "\", " + tool.parseTime(localtime) + ", " + tool.parseTime(localtime) + ", " + Integer.parseInt(localsecs) + ", " + termcode + ", " + mc + ", \"" + geolong + "\", \"" + geolat + "\", \"" + cost + "\", \"" + work + "\", \"" + project + "\",\"" + errorcode + "\" )";
                    PreparedStatement insertStatement = conn.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS);
                    insertStatement.setString(1, persid);
                    int rows = insertStatement.executeUpdate();
                    if (rows > 0) 
                    {
                        returnString = "";
                        // The booking's key must come back, otherwise an SQLException ends the
                        // method. rec_num is then reset so that only the calcta key is tracked.
                        try (ResultSet generatedKeys = insertStatement.getGeneratedKeys())
                        {
                            if(generatedKeys.next()){
                                    rec_num = generatedKeys.getLong(1);
                            }
                            else{
                                throw new SQLException("Creating user failed, no ID obtained.");
                            }
                        }
                        rec_num = -1;
                        // Queues a calculation for the booking's person and date in calcta, with
                        // returnmsg set to getresult; the polling after the loop watches this
                        // row's generated key.
                        String sqlCalcTA = "insert into calcta (persid, date, todate,returnmsg) values (?, \"" + booking.get("date") + "\", \"" + booking.get("date") + "\", \"" + getresult + "\")";
                        PreparedStatement calcStatement = conn.prepareStatement(sqlCalcTA, Statement.RETURN_GENERATED_KEYS);
                        calcStatement.setString(1, persid);
                        int retval = calcStatement.executeUpdate();
                        if (retval > 0) 
                        {
                            if (offline == 0) 
                            {
                                try (ResultSet generatedKeys = calcStatement.getGeneratedKeys())
                                {
                                    if(generatedKeys.next()){
                                        rec_num = generatedKeys.getLong(1);
                                    }
                                    else{
                                        throw new SQLException("Creating user failed, no ID obtained.");
                                    }
                                }
                            }
                        }
                        calcStatement.close();
                    } 
                    else 
                    {
                        returnString = "NOOP";
                    }
                    insertStatement.close();
                }

            }
        } 
        // Only the calcta key from the last inserted booking is polled; if nothing was inserted,
        // the method returns without waiting.
        if (rec_num > 0)
        { 
            // Wait for the calculation result of the inserted calcta entry
            boolean quit = false;
            String checkSQL = "select returnmsg,message from calcta where rec_num=" + rec_num;
            int maxdelay = 0;
            // Reads the row up to ten times with a 500 ms sleep between reads, about 4.5 seconds
            // at most, until returnmsg exceeds 1; message then becomes the result, with each
            // carriage return replaced by <BR>. A missing row ends the wait at once.
            while (!quit)
            {
                ResultSet rsmc = statement.executeQuery(checkSQL);
                if (rsmc.next()) 
                {
                    // A null or non-numeric returnmsg throws out of this method, and the empty
                    // catch in handleXML drops the exception.
                    int retmsg = Integer.parseInt(rsmc.getString("returnmsg"));
                    if (retmsg > 1)
                    {
                        quit = true;
                        returnString = rsmc.getString("message");
                        returnString = returnString.replace("\r", "<BR>");
                    }
                    else 
                    {
                        maxdelay++;
                        if (maxdelay == 10) 
                        {
                            quit = true;
                        }
                        else
                        {
                            try {
                                Thread.sleep(500);
                            } catch (InterruptedException ex) {

                            }
                        }
                    }
                }
                else
                {
                    quit = true;
                }
            }
        }

        statement.close();
        conn.close();

        return returnString;
    }

    /**
     * Records the current time in termdef.l_access for a known serial and reloads its time zone;
     * an unknown serial gets a new termdef record from Tools.CreateNewTerminalRecord. The serial
     * also becomes this endpoint's terminalsn, and an empty serial does nothing.
     */
    void UpdateTerminalConnectionTimestamp(String terminalsn)
    {
        try
        {
            if (!terminalsn.isEmpty())
            {
                this.terminalsn = terminalsn;
                Tools tools;
                DBHandler.getInstance();
                Connection conn = DBHandler.datasource.getConnection();

                String sql = "select * from termdef where termnr=?";
                PreparedStatement statement = conn.prepareStatement(sql);
                statement.setString(1, terminalsn);
                ResultSet rsIP = statement.executeQuery();
                if (rsIP.next())
                {
                    // Reloading the zone here also replaces any minute value that ManageCommand
                    // wrote into timezone.
                    timezone = rsIP.getString("timezone");
                    String timestamp = Tools.getTimeStamp();
                    sql = "update termdef set l_access=? where termnr=?";
                    PreparedStatement update = conn.prepareStatement(sql);
                    update.setString(1, timestamp);
                    update.setString(2, terminalsn);
                    update.executeUpdate();
                    update.close();
                }
                else
                {
                    tools = new Tools();
                    String model = "18";
                    tools.CreateNewTerminalRecord(terminalsn,model);
                }

                statement.close();
                conn.close();

            }
        }
        catch (SQLException ex)
        {
            Logger.getLogger(Ws875.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    /**
     * Stores the acknowledged LogID in l_clockid, but only for a terminal that already has a
     * termdef row. Like UpdateTerminalConnectionTimestamp, it also takes over the serial and
     * reloads the time zone.
     */
    void UpdateTerminalClockID(String terminalsn, String logID)
    {
        try
        {
            if (!terminalsn.isEmpty())
            {
                this.terminalsn = terminalsn;
                DBHandler.getInstance();
                Connection conn = DBHandler.datasource.getConnection();

                String sql = "select * from termdef where termnr=?";
                PreparedStatement statement = conn.prepareStatement(sql);
                statement.setString(1, terminalsn);
                ResultSet rsIP = statement.executeQuery();
                if (rsIP.next())
                {
                    timezone = rsIP.getString("timezone");
                    sql = "update termdef set l_clockid=? where termnr=?";
                    PreparedStatement update = conn.prepareStatement(sql);
                    update.setString(1, logID);
                    update.setString(2, terminalsn);
                    update.executeUpdate();
                    update.close();
                }

                statement.close();
                conn.close();

            }
        }
        catch (SQLException ex)
        {
            Logger.getLogger(Ws875.class.getName()).log(Level.SEVERE, null, ex);
        }
    }
    
    /**
     * Returns the first unexecuted queue command by numeric jobid, joining its twenty command
     * columns into one string and adding a newline. An empty string means there was no command or
     * a database error occurred.
     */
    static String getCommand(String terminalsn)
    {
        String command = "";
        try {
            Connection conn;
            conn = DBHandler.datasource.getConnection();
            String filterterminal = "";
            if (!terminalsn.isEmpty())
            {
                // An empty serial drops the filter, so rows for every terminal are candidates.
                filterterminal = " AND sn=? ";
            }
            String sql = "select rec_num, concat(command1,command2,command3,command4,command5,command6,command7,command8,command9,command10,command11,command12,command13,command14,command15,command16,command17,command18,command19,command20)as command from commandq where executed=\"F\" "+filterterminal+" order by cast(jobid as unsigned)";
            PreparedStatement query = conn.prepareStatement(sql);
            if (!terminalsn.isEmpty())
            {
                query.setString(1, terminalsn);
            }
            ResultSet rs = query.executeQuery();
            String recnum = "";
            boolean quit = false;
            // Stops once the collected text is longer than one character. A row whose command is
            // null or empty adds only a newline, so the next row is appended after it.
            while (!quit && rs.next()) {
                if (!"".equals(recnum)) {
                    recnum = recnum + ",";
                }
                recnum = recnum + rs.getString("rec_num");
                command = command.concat((rs.getString("command") == null ? "" : rs.getString("command")));
                command = command.concat("\n");
                if (command.length() > 1) {
                    quit = true;
                }
            }
            rs.close();
            conn.close();
        } catch (SQLException ex) {
            Logger.getLogger(UpdateClient.class
                    .getName()).log(Level.SEVERE, null, ex);
        }
        return command;
    }
    
    /**
     * Translates one queued text command into the XML request the terminal expects. The checks run
     * in sequence without else, so for text matching several markers the last match wins, and
     * unrecognised text yields an empty string.
     */
    public String ManageCommand(String command) throws UnsupportedEncodingException
    {
        String retcommand = "";

        String terminalcommand = command;
        // Command fields are tab-separated key=value pairs
        if (terminalcommand.contains("DATA UPDATE USERINFO ")) {
            // The fields after the marker must come tab-separated in the order PIN, Pri, Passwd,
            // Card, Name. Fewer than five fields throw ArrayIndexOutOfBoundsException, which the
            // polling loop catches before marking the command sent.
            terminalcommand = terminalcommand.replace("DATA UPDATE USERINFO ", "");
            String[] personelldata = terminalcommand.split("\t");
            personelldata[0] = personelldata[0].replace("PIN=", "");
            String userid = personelldata[0];

            personelldata[1] = personelldata[1].replace("Pri=", "");
            String priv = personelldata[1];
            // Only privilege 14 becomes Administrator; every other value, including 0, is sent as
            // User.
            switch (priv) {
                case "14":
                    priv = "Administrator";
                    break;
                default:
                    priv = "User";
                    break;
            }

            personelldata[2] = personelldata[2].replace("Passwd=", "");
            String password = personelldata[2];

            personelldata[3] = personelldata[3].replace("Card=", "");
            String cardno = personelldata[3];
            // With no card number, the user ID is used as the card value. The user ID is parsed
            // even when a card is given, so a non-numeric ID always throws.
            long lCardno = Long.parseLong(userid);
            if (!cardno.isEmpty()) {
                lCardno = Long.parseLong(cardno);
            }
            // Card number is sent as little-endian 8-byte value
            ByteBuffer buffer = ByteBuffer.allocate(Long.BYTES);
            buffer.putLong(lCardno);
            byte[] cardBytes = buffer.array();
            int j = cardBytes.length;
            byte[] result = new byte[j];
            // Reverses the big-endian bytes written by ByteBuffer. Card 258 becomes 02 01 00 00 00
            // 00 00 00, which encodes to "AgEAAAAAAAA=".
            if (j != 0) {
                for (int inc = 0; inc < j; inc++) {
                    result[inc] = cardBytes[j - inc - 1];
                }
                cardBytes = result;
            }
            String encodedCard = DatatypeConverter.printBase64Binary(cardBytes);

            personelldata[4] = personelldata[4].replace("Name=", "");
            // trim also removes the newline that getCommand appends, since Name is the last field.
            personelldata[4] = personelldata[4].trim();
            String name = personelldata[4];
            String text = "";

            // For characters up to U+007F, UTF-8 turns this into two bytes per character, e.g.
            // "Al" plus the two terminators gives 41 00 6C 00 00 00; other characters take more
            // bytes.
            for (int i = 0; i < name.length(); i++) {
                text += name.substring(i, i + 1);
                text += (char) 0; // Unicode Simulation (2.Byte=0)
            }
            text += (char) 0; // End of String
            text += (char) 0; // End of String
            byte[] textBytes;
            textBytes = text.getBytes(StandardCharsets.UTF_8);
            name = DatatypeConverter.printBase64Binary(textBytes);

            // The terminal's answer to this SetUserData carries a Result, which ends the wait that
            // sendmsg started for DATA UPDATE commands.
            retcommand = "<?xml version=\"1.0\"?>\r\n"
                    + "<Message>\r\n"
                    + "<Request>SetUserData</Request>\r\n"
                    + "	<UserID>" + userid + "</UserID>\r\n"
                    + "	<Type>Set</Type>\r\n"
                    + "	<Name>" + name + "</Name>\r\n"
                    + "	<PWD>" + password + "</PWD>\r\n"
                    + "	<Privilege>" + priv + "</Privilege>\r\n"
                    + "	<Enabled>Yes</Enabled>\r\n"
                    + "	<AllowNoCertificate>Yes</AllowNoCertificate>\r\n"
                    + "	<Card>" + encodedCard + "</Card>\r\n"
                    + "</Message>\r\n";
        }
        if (terminalcommand.contains("DATA UPDATE FINGERTMP ")) {
            terminalcommand = terminalcommand.replace("DATA UPDATE FINGERTMP ", "");
            // The fields must come tab-separated in the order PIN, FID, Size, Valid, TMP; FingerNo
            // is taken from FID and FingerData from TMP.
            String[] personelldata = terminalcommand.split("\t");
            personelldata[0] = personelldata[0].replace("PIN=", "");
            String userid = personelldata[0];
            personelldata[1] = personelldata[1].replace("FID=", "");
            String fid = personelldata[1];
            personelldata[2] = personelldata[2].replace("Size=", "");
            String size = personelldata[2];
            personelldata[3] = personelldata[3].replace("Valid=", "");
            String valid = personelldata[3];
            personelldata[4] = personelldata[4].replace("TMP=", "");
            String template = personelldata[4];

            // DuplicationCheck and Duress are sent as 1 for every template.
            retcommand = "<?xml version=\"1.0\"?>\r\n"
                    + "<Message>\r\n"
                    + "<Request>SetFingerData</Request>\r\n"
                    + "	<UserID>" + userid + "</UserID>\r\n"
                    + "	<FingerNo>" + fid + "</FingerNo>\r\n"
                    + "	<DuplicationCheck>1</DuplicationCheck>\r\n"
                    + "	<Duress>1</Duress>\r\n"
                    + "	<FingerData>" + template + "</FingerData>\r\n"
                    + "</Message>\r\n";
        }
        // Starts a user download; handleXML then requests GetNextUserData after each user it
        // stores.
        if (terminalcommand.contains("SEND USERS")) {
            retcommand = "<?xml version=\"1.0\"?>\r\n"
                    + "<Message>\r\n"
                    + "<Request>GetFirstUserData</Request>\r\n"
                    + "	</Message>\r\n";
        }
        if (terminalcommand.contains("SEND CLOCKINGS")) {
            // Expects SEND CLOCKINGS:<from>:<to>. Each date gets "-T00:00:00Z" or "-T23:59:59Z"
            // appended, the same year-month-day-Thh:mm:ssZ shape that handleXML splits when it
            // stores log records.
            String[] splitcommand = terminalcommand.split(":");
            String fromdate = splitcommand[1];
            String todate = splitcommand[2];
            retcommand = "<?xml version=\"1.0\"?>\r\n"
                    + "<Message>\r\n"
                    + "<Request>GetFirstGlog</Request>\r\n"
                    + "<BeginLogPos>0</BeginLogPos>\r\n"
                    + "<StartTime>" + fromdate + "-T00:00:00Z</StartTime>\r\n"
                    + "<EndTime>" + todate + "-T23:59:59Z</EndTime>\r\n"
                    + "</Message>\r\n";

        }
        if (terminalcommand.contains("UPDATE DATETIME")) {
            // Value2 carries the zone offset in minutes. For "*", the server's current offset is
            // cut to whole hours, so 7,200,000 ms gives 120 and 19,800,000 ms gives 300. A stored
            // hour count such as "2" becomes 120, and a non-numeric stored value throws
            // NumberFormatException.
            if (timezone.equals("*")) {
                TimeZone tz = TimeZone.getDefault();
                Calendar cal = GregorianCalendar.getInstance(tz);
                int offsetInMillis = tz.getOffset(cal.getTimeInMillis());
                timezone = String.format("%d", offsetInMillis / 3600000 * 60);
            } else {
                timezone = String.format("%d", 60 * Integer.parseInt(timezone));
            }

            retcommand = "<?xml version=\"1.0\"?>\r\n"
                    + "<Message>\r\n"
                    + "<Request>SetDeviceInfoExt</Request>\r\n"
                    + "<MSGTYPE>request</MSGTYPE>\r\n"
                    + "<ParamName>NTPServer</ParamName>\r\n"
                    + "<Value1>1.de.pool.ntp.org</Value1>\r\n"
                    + "<Value2>" + timezone + "</Value2>\r\n"
                    + "<Value3>60</Value3>\r\n"
                    + "</Message>\r\n";

        }
        if (terminalcommand.contains("CLEAR LOG")) {
            // Expects CLEAR LOG:<position> and sends the position as EndPos; a missing position
            // throws ArrayIndexOutOfBoundsException.
            String[] splitcommand = terminalcommand.split(":");
            String l_clockid = splitcommand[1];
            retcommand = "<?xml version=\"1.0\"?>\r\n"
                    + "<Message>\r\n"
                    + "<Request>DeleteGlogWithPos</Request>\r\n"
                    + "<EndPos>" + l_clockid + "</EndPos>\r\n"
                    + "</Message>\r\n";
        }
        return retcommand;
    }
}
