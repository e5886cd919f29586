/*
 * Keeps a WebSocket client connected to a relay server and answers the text messages it receives.
 * When the container initializes the servlet, a background thread reads the terminal id and host
 * from the generaloptions table and opens the client. Each incoming message is matched by its
 * prefix and its payload is split at colons. The payload goes to a request-handling class, and the
 * result is sent back as "msgforid:<id>:<result>". A "connected:" message starts a loop that, once
 * a minute, either pings or pushes queued terminal commands. The static connected flag,
 * clientEndPoint and sn are shared by the init thread, the message handler, the push loop and
 * Reconnect, and a failed send clears connected and starts reconnecting.
 */
package ConnectionHandling.app;

import ConnectionHandling.app.tools.IclockException;
import ConnectionHandling.app.tools.Tools;
import ConnectionHandling.iclock.iClock;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.time.LocalDateTime;
import java.util.HashMap;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.naming.NamingException;
import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * HTTP Servlet with a WebSocket client inside, that holds a persistent connection to a WebSocket 
 * server and interprets messages from it
 */
public class ConnectToProxy extends HttpServlet {
    
    /**
     * Created by getInstance on its first call.
     */
    private static ConnectToProxy INSTANCE = null;
    /**
     * Holds the current client and is replaced on each successful connect. It is volatile so that
     * the push loop, which compares it by identity with the client it started on, sees a
     * replacement and stops.
     */
    public volatile WsClient clientEndPoint=null;
    /**
     * Set after each ping to five minutes before the current time.
     */
    public LocalDateTime lastPing = LocalDateTime.now();
    /**
     * Becomes true only when the server sends "connected:", not when the socket opens. It becomes
     * false when a send fails. The push loop runs only while it is true, and Reconnect keeps
     * retrying until it is true.
     */
    static volatile Boolean connected=false;
    /**
     * Stops a failed ConnectToWebSocket call, made from inside Reconnect's loop, from starting a
     * second nested Reconnect loop.
     */
    private boolean reconnecting = false;
    /**
     * Terminal id read from the 'proxy' row of generaloptions. It keeps its previous value when
     * the row is missing, and while it is empty no client is created. It is also the id sent in
     * pings.
     */
    String sn="";
    
    public static ConnectToProxy getInstance()
    {
        // Lazy creation on the first call; later calls return the same object.
        if(INSTANCE==null)
            INSTANCE = new ConnectToProxy();
        
        return INSTANCE;
    }

    @Override
    public void init(ServletConfig config) throws ServletException
    {        
        // Connecting runs on its own thread so that init returns at once and does not hold up
        // servlet startup.
        Thread toStart=new Thread()
        {
           public void run()
           {
                // Two 5-second sleeps give about 10 seconds before the database is touched. An
                // interrupt is only logged, so it cuts one sleep short and the loop goes on to the
                // next.
                for(int count=0;count<2;count++)
                {
                    try
                    {
                        Thread.sleep(5000);
                    } catch (InterruptedException ex) {
                        Logger.getLogger(Ws875.class.getName()).log(Level.SEVERE, null, ex);
                    }
                }

                // On its first call this creates the DBHandler holder and performs the JNDI
                // lookup, so DBHandler.datasource is set before ConnectToWebSocket queries it.
                DBHandler.getInstance();
                
                try {
                    // A URISyntaxException thrown from inside the connection attempt is caught
                    // there. One raised by Reconnect's own call chain ends up here and is only
                    // logged.
                    ConnectToWebSocket();
                } catch (URISyntaxException ex) {
                    Logger.getLogger(ConnectToProxy.class.getName()).log(Level.SEVERE, null, ex);
                }
           }
        };
        
        toStart.start();
    }
    
    /**
     * Default servlet method to write a body (text) on an existent servlet call to prove it is 
     * working
     */
    protected void processRequest(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException, URISyntaxException {
        // The content type must be set before getWriter so that the writer uses UTF-8.
        response.setContentType("text/html;charset=UTF-8");
        // Try-with-resources closes the writer, which ends the response body.
        try (PrintWriter out = response.getWriter()) {
            out.println("<!DOCTYPE html>");
            out.println("<html>");
            out.println("<head>");
            out.println("<title>Servlet ConnectToProxy</title>");      
            out.println("</head>");
            out.println("<body>");
            // The context path is the web application's mount prefix, so the page shows where the
            // servlet answered.
            out.println("<h1>Servlet ConnectToProxy at " + request.getContextPath() + "</h1>");
            out.println("</body>");
            out.println("</html>");
        }
        
    }
    
    /**
     * Perform the connection to the WebSocket server
     * @throws URISyntaxException
     */
    private void ConnectToWebSocket() throws URISyntaxException
    {
        // No new connections if previously is already connected.

        if (!connected)
        {
            // Any failure in this block starts Reconnect, unless a Reconnect loop is already
            // running. That includes a database error, a bad URI, or an exception from the
            // WsClient constructor. Reconnect blocks the calling thread until a "connected:"
            // message arrives.
            try
            {
                //Get the terminal id
                String proxysrv="";
                // Both settings are read over one statement, and the connection and statement are
                // closed when the block ends.
                try (Connection conn = DBHandler.datasource.getConnection();
                        Statement statement = conn.createStatement())
                {
                    String sql = "select buffer from generaloptions where id='proxy'";
                    // Only the first row is used if several share this id.
                    ResultSet rs = statement.executeQuery(sql);
                    if (rs.next()) {
                        sn=rs.getString("buffer");
                    }
                    // The first result set is closed before the statement is reused for the second
                    // query.
                    rs.close();
                    //Get the url
                    sql = "select buffer from generaloptions where id='proxysrv'";
                    rs = statement.executeQuery(sql);
                    if (rs.next()) {
                        proxysrv=rs.getString("buffer");
                    }
                }

                // With no terminal id, no new client is built, and the handler below is added only
                // if an earlier client is still held.
                if(!sn.isEmpty())
                {
                    // An empty or missing 'proxysrv' row falls back to a built-in host on port
                    // 443.
                    if(proxysrv.isEmpty()) proxysrv="proxy.clockrelay.example:443";
                    // The previous client is closed before it is replaced, so two connections do
                    // not stay open.
                    if (clientEndPoint != null) clientEndPoint.close();
                    clientEndPoint=new WsClient(new URI("wss://"+proxysrv+"/iclock/wss"), sn);
                }
            }
            catch (Exception e)
            {
                if (!reconnecting) Reconnect();
            }

            // The handler is registered on whatever client clientEndPoint now holds.
            if (clientEndPoint != null)
            {

                // Each message is tested against every prefix in turn rather than with else-if.
                // Because the prefixes differ from one another, at most one branch runs per
                // message.
                clientEndPoint.addMessageHandler(new WsClient.MessageHandler()
                {
                    @Override
                    public void handleMessage(String message)
                    {
                        if (message.startsWith("connected:"))
                        {
                            // Setting the flag here is what lets the push loop below run and what
                            // ends a waiting Reconnect loop.
                            connected=true;
                             // The push loop runs on its own thread so that the message handler
                             // returns at once and later messages are still processed.
                             new Thread(new Runnable()
                             {
                               @Override
                               public void run()
                               {
                                    Tools tools = new Tools();
                                    // Returns the terminal serials as one comma-separated string
                                    // with each serial in single quotes; the quotes are removed
                                    // before each lookup.
                                    String terminalSNs = tools.GetTerminalSNs("18");
                                    // Remembers the client this loop started on. When
                                    // clientEndPoint is replaced by a reconnect, the comparison
                                    // fails and this loop ends, leaving the new client's loop to
                                    // take over.
                                    WsClient link = clientEndPoint;

                                    // Ping to view the terminal in the monitor

                                    while (connected & link == clientEndPoint)
                                    {
                                        // Re-read on each pass so that terminals added or removed
                                        // since the last minute are picked up.
                                        terminalSNs = tools.GetTerminalSNs("18");
                                        if (terminalSNs.isEmpty())
                                        {
                                            // With no terminals, a ping carrying the own terminal
                                            // id keeps this server visible in the monitor.
                                            sendMessage("ping:" + sn);
                                            lastPing = LocalDateTime.now().minusMinutes(5);
                                        }
                                        else
                                        {
                                            // A list of "'A1','B2'" splits into "'A1'" and "'B2'".
                                            String[] terminalsn = terminalSNs.split(",");
                                            for (int i = 0; i < terminalsn.length; i++)
                                            {
                                                Ws875 ws875 = new Ws875();
                                                // Returns the next pending command for the terminal,
                                                // or an empty string when there is none.
                                                String command = Ws875.getCommand(terminalsn[i].replace("'", ""));

                                                // Drains the terminal's queue one command at a time.
                                                // Each pass sends a command, marks it sent, fetches
                                                // the next one, and then waits 5 seconds.
                                                while (connected & !command.isEmpty())
                                                {
                                                    // The command is split at colons. Part 1 is the
                                                    // command number, and parts 2 onward are joined back
                                                    // together as the body. For example, "x:42:a:b"
                                                    // gives the number "42" and the body "a:b".
                                                    String[] splitcommand = command.split(":");
                                                    String commandnumber = splitcommand[1];
                                                    String commandstring = splitcommand[2];
                                                    for (int k = 3; k < splitcommand.length; k++)
                                                    {
                                                        commandstring += (":" + splitcommand[k]);
                                                    }

                                                    try
                                                    {

                                                        String xmlCommand = ws875.ManageCommand(commandstring);
                                                        String pure_terminalsn = terminalsn[i].replace("'", "");
                                                        // A command with number 42 for terminal A1 is sent
                                                        // as "srvmsg8xx:A1:42:<converted body>".
                                                        sendMessage("srvmsg8xx:" + pure_terminalsn + ":" + commandnumber + ":" + xmlCommand);
                                                        // If the send failed, sendMessage has cleared
                                                        // connected. In that case the command is not marked
                                                        // as sent and can be fetched again on a later pass.
                                                        if (connected & !commandnumber.isEmpty())
                                                        {
                                                            try
                                                            {
                                                                // The command must be marked as sent before the next
                                                                // one is fetched. Otherwise getCommand would return
                                                                // the same command again.
                                                                ws875.UpdateCommandSentStatus(commandnumber);
                                                                command = Ws875.getCommand(terminalsn[i].replace("'", ""));
                                                            } catch (SQLException ex) {
                                                                Logger.getLogger(ConnectToProxy.class.getName()).log(Level.SEVERE, null, ex);
                                                                // An empty command ends draining for this terminal
                                                                // when the database update or fetch fails.
                                                                command = "";
                                                            }
                                                        }

                                                        try
                                                        {
                                                            // Waits 5 seconds between consecutive commands.
                                                            Thread.sleep(5000);
                                                        } catch (InterruptedException ex) {
                                                            Logger.getLogger(WsClient.class.getName()).log(Level.SEVERE, null, ex);
                                                        }
                                                    } catch (UnsupportedEncodingException ex) {
                                                        Logger.getLogger(ConnectToProxy.class.getName()).log(Level.SEVERE, null, ex);
                                                    } catch (RuntimeException ex) {
                                                        // passed over like a command of an unknown type, so the next ones are sent
                                                        Logger.getLogger(ConnectToProxy.class.getName()).log(Level.SEVERE, command, ex);
                                                        // A command that raised a runtime error is still
                                                        // marked as sent, so the queue moves on instead of
                                                        // retrying it forever.
                                                        try
                                                        {
                                                            ws875.UpdateCommandSentStatus(commandnumber);
                                                            command = Ws875.getCommand(terminalsn[i].replace("'", ""));
                                                        } catch (SQLException ex1) {
                                                            Logger.getLogger(ConnectToProxy.class.getName()).log(Level.SEVERE, null, ex1);
                                                            // Stops draining this terminal when the database
                                                            // call fails after the error.
                                                            command = "";
                                                        }
                                                    }
                                                    
                                                }
                                            }
                                        }

                                        try {
                                            // Waits one minute between full passes over all
                                            // terminals or pings.
                                            Thread.sleep(60000);
                                        } catch (InterruptedException ex) {
                                            Logger.getLogger(WsClient.class.getName()).log(Level.SEVERE, null, ex);
                                        }
                                    }  
                               }
                             }).start();
                        }
                        if (message.startsWith("wss0001:"))
                        {
                            // The payload after the 8-character prefix is the app id, for example
                            // "wss0001:AB12" gives "AB12".
                            String appid = message.substring(8);
                            iClock call = new iClock();
                            String returnString = "";
                            try {
                                // If the lookup fails, the error is logged and an empty reply is
                                // still sent.
                                returnString = call.getAppInitParam(appid);
                            } catch (SQLException ex) {
                                Logger.getLogger(ConnectToProxy.class.getName()).log(Level.SEVERE, null, ex);
                            }
                            sendMessage("msgforid:" + appid + ":" + returnString);
                        }
                        if(message.startsWith("wssT001:"))
                        {
                            String appid = message.substring(8);
                            
                            iClock call = new iClock();
                            String returnString="";
                            // The terminal serial after the prefix is used as the id for both the
                            // lookup and the reply.
                            returnString=call.getTerminalInitParam(appid);
                            sendMessage("msgforid:" + appid + ":" + returnString);
                        }
                        if(message.startsWith("wssT003:"))
                        {
                            String terminalsn = message.substring(8);
                            
                            getrequest call = new getrequest();
                            String returnString="";
                            try {
                                // If the lookup fails, the error is logged and an empty reply is
                                // sent for the terminal.
                                returnString=call.getCommand(terminalsn);
                            } catch (SQLException ex) {
                                Logger.getLogger(ConnectToProxy.class.getName()).log(Level.SEVERE, null, ex);
                            }
                            sendMessage("msgforid:" + terminalsn + ":" + returnString);
                        }

                        if (message.startsWith("wss0002:"))
                        {
                            List<HashMap<String, String>> data = null;
                            iClock call = new iClock();
                            // "OK" is returned if parsing succeeds but the database write throws.
                            String returnString = "OK"; //Default

                            String appid = message.substring(8); //8 length

                            // The payload is "<appid>:<body>", split at its first colon. For
                            // example, "wss0002:AB12:xyz" gives the app id "AB12" and the body
                            // "xyz", and any later colons stay in the body.
                            int pos = appid.indexOf(":");

                            // Get the booking body and the appid
                            call.packageBody = appid.substring(pos + 1);
                            appid = appid.substring(0, pos);

                            try
                            {
                                data = call.parseAppBody();
                            } catch (IOException ex) {
                                Logger.getLogger(ConnectToProxy.class.getName()).log(Level.SEVERE, null, ex);
                            } catch (IclockException ex) {
                                Logger.getLogger(ConnectToProxy.class.getName()).log(Level.SEVERE, null, ex);
                            }

                            // When parsing fails or yields no rows, nothing is written, no reply
                            // is sent, and the status overview is not refreshed.
                            if (data != null && data.size() > 0)
                            {
                                try
                                {
                                    call.appid = appid;

                                    // Get the persid of the application
                                    try {
                                        // The person id is resolved from the app id before the
                                        // write. If this lookup fails, the error is logged and the
                                        // write still goes ahead.
                                        call.persid = call.getPersidByAppID(appid, true);
                                    } catch (NamingException ex) {
                                        Logger.getLogger(ConnectToProxy.class.getName()).log(Level.SEVERE, null, ex);
                                    }

                                    returnString = call.writeAppBookingToDB(data);
                                } catch (SQLException ex) {
                                    Logger.getLogger(ConnectToProxy.class.getName()).log(Level.SEVERE, null, ex);
                                } catch (IclockException ex) {
                                    Logger.getLogger(ConnectToProxy.class.getName()).log(Level.SEVERE, null, ex);
                                } catch (IOException ex) {
                                    Logger.getLogger(ConnectToProxy.class.getName()).log(Level.SEVERE, null, ex);
                                }

                                sendMessage("msgforid:" + appid + ":" + returnString);

                                // After a booking is stored, the mobile server's status overview
                                // is refreshed.
                                WsServerMobile wss = WsServerMobile.getInstance();
                                wss.UpdateStatusOvw();
                            }
                        }
                        if(message.startsWith("wssT002:"))
                        {
                            try {
                                List<HashMap<String, String>> data=null;
                                iClock call = new iClock();
                                String returnString="OK"; //Default
                                
                                // The payload is "<terminalsn>:<stamp>:<body>", split at its first
                                // two colons. For example, "wssT002:T1:S:xyz" gives the terminal
                                // "T1", the stamp "S" and the body "xyz".
                                String terminalsn=message.substring(8); //8 length
                                
                                int pos=terminalsn.indexOf(":");
                                
                                // Get the stamp
                                String stamp=terminalsn.substring(pos+1);
                                terminalsn=terminalsn.substring(0, pos);
                                
                                pos=stamp.indexOf(":");
                                
                                // Get the booking terminal data
                                call.packageBody = stamp.substring(pos + 1);
                                stamp=stamp.substring(0,pos);
                                
                                try
                                {
                                    data=call.parseTerminalBody();
                                } catch (IOException ex) {
                                    Logger.getLogger(ConnectToProxy.class.getName()).log(Level.SEVERE, null, ex);
                                } catch (IclockException ex) {
                                    Logger.getLogger(ConnectToProxy.class.getName()).log(Level.SEVERE, null, ex);
                                }
                                
                                // Empty or failed parses produce no write and no reply.
                                if(data!=null && data.size()>0)
                                {

                                    try
                                    {
                                        // The terminal serial is used as the id for the booking
                                        // write.
                                        call.appid=terminalsn;
                                        returnString=call.writeTerminalBookingToDB(data,terminalsn,stamp);
                                    } catch (SQLException ex) {
                                        Logger.getLogger(ConnectToProxy.class.getName()).log(Level.SEVERE, null, ex);
                                    } catch (IclockException ex) {
                                        Logger.getLogger(ConnectToProxy.class.getName()).log(Level.SEVERE, null, ex);
                                    } catch (IOException ex) {
                                        Logger.getLogger(ConnectToProxy.class.getName()).log(Level.SEVERE, null, ex);
                                    }
                                    
                                    sendMessage("msgforid:" + terminalsn + ":" + returnString);
                                }
                            } catch (SQLException ex) {
                                Logger.getLogger(ConnectToProxy.class.getName()).log(Level.SEVERE, null, ex);
                            }
                        }

                        if(message.startsWith("wss8750001:"))
                        {
                            Ws875 call = new Ws875();
                            String returnString="";

                            // This prefix is 11 characters long. The remainder is
                            // "<terminalsn>:<command>", split at its first colon.
                            String terminalsn=message.substring(11); //11 length

                            // Get the terminalsn
                            int pos=terminalsn.indexOf(":");
                            String command=terminalsn.substring(pos+1);
                            terminalsn=terminalsn.substring(0,pos);
                            // The reply for the terminal is whatever handleXML returns for the
                            // command text.
                            returnString = call.handleXML(command,null);
                            sendMessage("msgforid:" + terminalsn + ":" + returnString);
                        }
                        if (message.startsWith("wss0003:"))
                        {
                            //Return of the employee work status since last booking
                            // Params 1: appid, 2: empid for which you serach
                            String appid = message.substring(8, 16);
                            String packageBody = message.substring(17); //appid + 1
                            GetEmplStatus call = new GetEmplStatus();
                            String returnString = "";
                            returnString = call.manageRequest(packageBody);

                            sendMessage("msgforid:" + appid + ":" + returnString);
                        }
                        if (message.startsWith("wss0010:"))
                        {
                            //Get the open projects where the employee can make bookings.
                            // 1: appid, 2: empid
                            String appid = message.substring(8, 16);
                            String packageBody = message.substring(17); //appid + 1
                            GetOpenProjects call = new GetOpenProjects();
                            String returnString = "";
                            returnString = call.manageRequest(packageBody);
                            
                           sendMessage("msgforid:" + appid + ":" + returnString);
                        }
                        if (message.startsWith("wss0011:"))
                        {
                            //Get the works (TKS) for the project
                            // 1: appid, 2: project code
                            String appid = message.substring(8, 16);
                            String packageBody = message.substring(17); //appid + 1
                            GetWorks call = new GetWorks();
                            String returnString = "";
                            returnString = call.manageRequest(packageBody);
                            
                            sendMessage("msgforid:" + appid + ":" + returnString);
                        }
                        if (message.startsWith("wss0012:"))
                        {
                            //GetCostCenters. Get free cost centers or with same code from an employee. Costcenter needed in the params
                            // 1: appid, 2: costcenter code to compare
                            String appid = message.substring(8, 16);
                            String packageBody = message.substring(17); //appid + 1
                            GetCostCenters call = new GetCostCenters();
                            String returnString = "";
                            returnString = call.manageRequest(packageBody);
                            
                            sendMessage("msgforid:" + appid + ":" + returnString);
                        }
                        if (message.startsWith("wss0020:"))
                        {
                            // Only the 8-character app id is read, because this request takes no
                            // body.
                            String appid = message.substring(8, 16);
                            GetRequestCodes call = new GetRequestCodes();
                            String returnString = "";
                            try {
                                // An IOException is logged and an empty reply is sent.
                                returnString = call.manageRequest();
                            } catch (IOException ex) {
                                Logger.getLogger(ConnectToProxy.class.getName()).log(Level.SEVERE, null, ex);
                            }
                            
                            sendMessage("msgforid:" + appid + ":" + returnString);
                        }
                        if (message.startsWith("wss0021:"))
                        {
                            // Params 1: appid, 2: empid and project number
                            String appid = message.substring(8, 16);
                            String packageBody = message.substring(17); //appid + ":"
                            GetRequestStatus call = new GetRequestStatus();
                            String returnString = "";
                            returnString = call.manageRequest(packageBody);
                            
                            sendMessage("msgforid:" + appid + ":" + returnString);
                        }
                        if (message.startsWith("wss0022:"))
                        {
                            // Same fixed-width layout as the other app requests.
                            String appid = message.substring(8, 16);
                            String packageBody = message.substring(17); //appid + ":"
                            GetRequestsToManage call = new GetRequestsToManage();
                            String returnString = "";
                            returnString = call.manageRequest(packageBody);
                            
                            sendMessage("msgforid:" + appid + ":" + returnString);
                        }
                        if (message.startsWith("wss0023:"))
                        {
                            //Manage the request: Accept or reject
                            // 1: appid, 2: reqid, 3: Status, 4: description
                            String appid = message.substring(8, 16);
                            String packageBody = message.substring(17); //appid + 1
                            ManageRequest call = new ManageRequest();
                            String returnString = "";
                            try {
                                // On an IOException, the error is logged and an empty reply still
                                // goes back to the app.
                                returnString = call.manageBody(packageBody);
                            } catch (IOException ex) {
                                Logger.getLogger(ConnectToProxy.class.getName()).log(Level.SEVERE, null, ex);
                            }
                            
                            sendMessage("msgforid:" + appid + ":" + returnString);
                        }
                        if (message.startsWith("wss0024:"))
                        {
                            //Post one request from correctdata FMT. Only shifts, NAD, DAY.
                            // Get Request from FMT
                            // Params 1: appid, 2: request type (from correctdata FMT), 3: from, 4: to, 5: remark, 6: (90,99 params)
                            String appid = message.substring(8, 16);
                            // After the fixed-width app id, the request type runs up to the next
                            // colon and the body follows it. For example,
                            // "wss0024:ABCDEFGH:T:rest" gives the type "T" and the body "rest".
                            String type = message.substring(17);
                            int pos = type.indexOf(":");
                            String packageBody = type.substring(pos + 1);
                            type = type.substring(0, pos);
                            CorrRequest call = new CorrRequest();
                            String returnString = "";
                            try {
                                // The app id must be set on the handler before postRequest runs.
                                call.appid = appid;
                                returnString = call.postRequest(packageBody, type);
                            } catch (IOException ex) {
                                Logger.getLogger(ConnectToProxy.class.getName()).log(Level.SEVERE, null, ex);
                            }
                            
                            sendMessage("msgforid:" + appid + ":" + returnString);
                        }
                        if (message.startsWith("wss0030:"))
                        {
                            // Params 1: appid, 2: start, 3: end
                            //message must be: wss0030:appid:start:end
                            String appid = "";
                            String startend;
                            String end, start;
                            // Unlike the branches above, this one splits on colons rather than
                            // fixed widths, so the app id may be of any length. For example,
                            // "wss0030:A1:s:e" gives the app id "A1", the start "s" and the end
                            // "e".
                            int pos = message.indexOf(":");
                            if (pos >= 0)
                            {
                                // Reassigns the local message to everything after the prefix's
                                // colon.
                                message = message.substring(pos + 1);
                                pos = message.indexOf(":");
                                appid = message.substring(0, pos);
                                startend = message.substring(pos + 1);
                                pos = startend.indexOf(":");
                                // The end is everything after the third colon, so any colons
                                // inside it are kept.
                                end = startend.substring(pos + 1);
                                start = startend.substring(0, pos);

                                getClocks call = new getClocks();
                                String returnString = "";
                                call.appid = appid;
                                call.start = start;
                                call.end = end;
                                returnString = call.manageRequest();

                                sendMessage("msgforid:" + appid + ":" + returnString);                                
                            } 
                        }
                    }                 
                });
            }
        }
    }
    
    /**
     * Reconnect with the WebSocket
     */
    void Reconnect() 
    {
        // The old client is closed and dropped first. Any error while closing is ignored so that
        // reconnecting still goes ahead.
        try
        {
            if(clientEndPoint!=null)
            {
                clientEndPoint.close();
                clientEndPoint=null;
            }
        } catch(Exception ex){ };

        // Set before the loop so that ConnectToWebSocket failures inside the loop do not start a
        // nested Reconnect.
        reconnecting = true;
        try {
                // Retries every 10 seconds on the calling thread, which stays blocked until a
                // "connected:" message sets connected. A successful socket open alone does not end
                // the loop.
                while (!connected) {
                    try {
                        java.lang.Thread.sleep(10000);
                        } catch (InterruptedException ex) {
                            Logger.getLogger(ConnectToProxy.class.getName()).log(Level.SEVERE, null, ex);
                    }
                    if (!connected) {
                        ConnectToWebSocket();
                    }
               }
        } catch (URISyntaxException ex) {
            Logger.getLogger(ConnectToProxy.class.getName()).log(Level.SEVERE, null, ex);
        } finally {
            // Cleared even on an exception, so a later failure can start a new reconnect loop.
            reconnecting = false;
        }
    }

    /**
     * Send a message to the server to be handled
     * 
     * @param msg Message to be processed
     */
    void sendMessage(String msg)
    {
        // Any failure is caught, including a NullPointerException while no client is held. The
        // failure clears connected, which stops the push loop, and the caller is then blocked in
        // Reconnect until a "connected:" message arrives.
        try
        {
            clientEndPoint.sendMessage(msg);
        } catch (Exception ex) {
            Logger.getLogger(ConnectToProxy.class.getName()).log(Level.SEVERE, null, ex);
            connected=false;
            Reconnect();
        }
    }
    
    /**
     * Handles the HTTP <code>GET</code> method.
     * @param request servlet request
     * @param response servlet response
     * @throws ServletException if a servlet-specific error occurs
     * @throws IOException if an I/O error occurs
     */
    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        // A URISyntaxException from processRequest is only logged, so the caller still gets a
        // normal response status.
        try {
            processRequest(request, response);
        } catch (URISyntaxException ex) {
            Logger.getLogger(ConnectToProxy.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    /**
     * Handles the HTTP <code>POST</code> method.
     * @param request servlet request
     * @param response servlet response
     * @throws ServletException if a servlet-specific error occurs
     * @throws IOException if an I/O error occurs
     */
    @Override
    protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        // POST is answered with the same fixed page as GET.
        try {
            processRequest(request, response);
        } catch (URISyntaxException ex) {
            Logger.getLogger(ConnectToProxy.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    /**
     * Returns a short description of the servlet.
     * @return a String containing servlet description
     */
    @Override
    public String getServletInfo() {
        return "Short description";
    }
}
