/*
 * Applies a decision to one stored request record in bookcorr and replies <OK> when it succeeds.
 * The body is split on tabs into appid, record number and a decision code; postRequest checks the
 * first licence row and resolves persid from appid. manageRequest then calls decideApplication
 * with persid as the deciding editor and dec true for code 0, false for code 1. With dec true,
 * decideApplication either moves the record to the next approval level or, when no further level
 * exists, writes the booking or absence change, finishes the record, stores per-day remarks and
 * sends emails. Each database helper opens its own connection from DBHandler.datasource.
 */
package ConnectionHandling.app;

import ConnectionHandling.app.tools.EmailCenter;
import ConnectionHandling.app.tools.IclockException;
import ConnectionHandling.app.tools.RequestTools;
import ConnectionHandling.app.tools.Tools;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.SingleThreadModel;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.sql.DataSource;

@SuppressWarnings("deprecation")    // request state is kept in fields: each concurrent request gets an instance of its own
public class ManageRequest extends HttpServlet implements SingleThreadModel {

    private HttpServletRequest cRequest;

    private HttpServletResponse cResponse;

    /**
     * Resolved from appid; also passed to decideApplication as the deciding editor's id.
     */
    private String persid;

    private String appid;

    /**
     * Decision code from the third body field; stays 0 when the body has fewer than three fields.
     */
    private int status;

    /**
     * Only set when the body has three or more fields.
     */
    private String reqid;

    protected void processRequest(HttpServletRequest request,
            HttpServletResponse response)
            throws ServletException, IOException
    {
        cRequest = request;
        cResponse = response;
        String packageBody = getBody();
        String returnString = manageBody(packageBody);
        if (!returnString.isEmpty()) {
            cResponse.setContentType("text/plain");
            try ( PrintWriter out = cResponse.getWriter()) {
                out.println(returnString);
            }
        }
    }

    String manageBody(String packageBody) throws IOException
    {
        status = 0;
        String returnString = "";

        // The body is not trimmed; only the decision field is trimmed before parsing. Example:
        // "A7\t1234\t0\r\n" gives appid A7, reqid 1234 and status 0.
        appid = packageBody;
        String[] explode = appid.split("\t");
        if (explode.length >= 3) {
            appid = explode[0];
            reqid = explode[1];
            String sType = explode[2];
            status = Integer.parseInt(sType.trim());
        }

        try {
            // SQL failures are logged and give an empty reply, so nothing is written.
            returnString = postRequest();
        }
        catch (SQLException ex)
        {
            Logger.getLogger(ManageRequest.class.getName()).
                    log(Level.SEVERE, null, ex);
        }

        return returnString;
    }

    private String getBody()
    {
        StringBuilder sB = new StringBuilder();
        BufferedReader bR = null;
        String line;

        try
        {
            bR = cRequest.getReader();
            // Each line gets CR LF appended; a read failure is printed and the partial text
            // returned.
            while((line = bR.readLine()) != null)
            {
                sB.append(line);
                sB.append("\r\n");
            }
        }
        catch (IOException ex)
        {
            System.err.println(ex);
        }
        finally
        {
            if (bR != null)
            {
                try
                {
                    bR.close();
                }
                catch (IOException ex)
                {
                    System.err.println(ex);
                }
            }
        }
        return sB.toString();
    }

    private String postRequest() throws IOException, SQLException
    {
        Connection conn = DBHandler.datasource.getConnection();
        Statement statement = conn.createStatement();

        String returnString = "";
        this.persid = "";

        // Unlike GetWorks, only "Z;" at characters 27 to 28 enables this function; index 8 must
        // still be "C".
        String sql = "select ll from lctmp";
        boolean fctsupported = false;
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
        conn.close();

        if (fctsupported) {
            getPersidByAppID();
            // An appid with no persstam row leaves persid empty and gives <unknown appid>.
            if (!this.persid.isEmpty()) {
                returnString = manageRequest();
            } else {
                returnString = "<unknown appid>";
            }
        } else {
            returnString = "<not supported function>";
        }

        return returnString;
    }

    private void getPersidByAppID() throws SQLException
    {
        Connection conn = DBHandler.datasource.getConnection();
        this.persid = "";

        // Only the first matching row is used.
        String sql = "select filenr from persstam where appid=?";
        PreparedStatement statement = conn.prepareStatement(sql);
        statement.setString(1, this.appid);
        ResultSet rs = statement.executeQuery();
        if (rs.next()) {
            this.persid = rs.getString("filenr");
        }
        rs.close();
        conn.close();
    }

    private String manageRequest() throws SQLException
    {
        String returnString = "";
        String sql = "";

        boolean retval = false;
        // Codes other than 0 and 1 leave retval false and the reply empty. An IclockException is
        // logged and also gives an empty reply, while an SQLException propagates to manageBody.
        switch (status)
        {
            case 0:
                try {
                    retval = decideApplication(Integer.parseInt(reqid), true, persid, "");
                } catch (IclockException ex) {
                    Logger.getLogger(ManageRequest.class.getName()).
                            log(Level.SEVERE, null, ex);
                }
                break;
            case 1:
                try {
                    retval = decideApplication(Integer.parseInt(reqid), false, persid, "");
                } catch (IclockException ex) {
                    Logger.getLogger(ManageRequest.class.getName()).
                            log(Level.SEVERE, null, ex);
                }
                break;
        }
        if (retval) {
            returnString = "<OK>";
        }

        return returnString;
    }

    @Override
    protected void doGet(HttpServletRequest request,
            HttpServletResponse response)
            throws ServletException, IOException
    {
        processRequest(request, response);
    }

    @Override
    protected void doPost(HttpServletRequest request,
            HttpServletResponse response)
            throws ServletException, IOException
    {
        processRequest(request, response);
    }

    @Override
    public String getServletInfo()
    {
        return "Short description";
    }

    public boolean decideApplication(int rec_num, boolean dec, String editorID, String info) throws SQLException, IclockException
    {
        DataSource datasource = DBHandler.datasource;

        String[][] apps;
        // select * is used, so every app[n] index below depends on bookcorr's column order: app[4]
        // is used as the employee id, app[2] and app[3] as the from and to dates, app[15] as the
        // request type and app[9] to app[13] as the approval path.
        String sqlquery = "select * from bookcorr where rec_num = " + rec_num;
        apps = executeStaticSelectQuery(sqlquery);
        // An unknown record number returns false, which manageRequest turns into an empty reply.
        if (apps == null || apps.length == 0)
            return false;
        String[] app = null;
        app = apps[0];

        String[] appinfo = null;
        RequestTools reqTools = new RequestTools();
        reqTools.dataSource = datasource;
        appinfo = reqTools.generateHumanReadableAppInfo(app, Integer.valueOf(app[15]), true);

        String[] apppath = new String[]{app[9], app[10], app[11], app[12], app[13]};

        // The list in app[8] is split on '*'; the caller must be in it or substitute for someone
        // in it.
        String[] actEditors = app[8].split("\\*");

        String status = app[17];
        String deleted = app[22];
        if (!Arrays.asList(actEditors).contains(editorID) && !isSubstitution(editorID, actEditors))
            return false;
        // app[17] is checked against the values 1 and 2 that setApplicationStatus writes, so a
        // finished or deleted record is left untouched.
        if (status != null && (status.equals("1") || status.equals("2")))
            return false;
        if (deleted != null && deleted.equals("1") )
            return false;

        // count is 1 plus the number of filled path slots, i.e. the level this decision fills.
        // Example: app[9]=12, app[10]=15 and the rest empty or 0 give instance 3 and nextinstance
        // 4.
        int count = 1;
        for (String id : apppath)
        {
            if( id != null && !id.isEmpty() && !id.equals("") && !id.equals("0") )
                count++;
        }
        String instance = String.valueOf(count);
        String nextinstance = String.valueOf(count+1);

        String fct;
        // Types 0 and 7 look up their approval group with the fixed code -100; other types use the
        // record's own code app[7].
        if( (app[15].equals("0")) || (app[15].equals("7")) )
            fct = "-100";
        else
            fct =app[7];
        List<String> nextids = personLastInLine(editorID, fct, app[4], nextinstance);
        List<String> ownid = new ArrayList<>();
        ownid.add(app[4]);

        if(dec)
        {
            // No editor at the next level, or only the employee themselves, means the change is
            // applied now; otherwise the record moves to the next level.
            if(nextids.isEmpty() || nextids.equals(ownid))
            {
                int Type = Integer.parseInt(app[15]);
                // The booking table name takes the first six characters of app[2], the year and
                // month as removePlannedEntries reads them; isNumeric checks that prefix before it
                // is placed in SQL.
                String bktable = "bk" + app[2].substring(0, 6);

                // Type 0 inserts a booking with id 31, type 3 an absence, type 7 deletes one
                // matching booking, type 9 deletes one matching absence; any other type changes no
                // booking but is still finished below.
                switch (Type)
                {
                    case 0:
                        if (isNumeric(app[2].substring(0, 6)))
                        {
                            sqlquery = "insert into " + bktable + " (`persid`,`id`,`mc`,`date`,`time`,`gstn`,`gttn`) values (?, 31, ?, ?, ?, 0, 0)";
                            safeDBUpdateQuery(sqlquery, new String[]{app[4], app[7], app[2], app[5]});
                        }
                        break;

                    case 3:
                        // An empty time is stored as 0.
                        if(app[5].isEmpty())
                            app[5] = "0";
                        sqlquery = "insert into absent (`persid`,`abscode`,`fromdate`,`todate`,`time`) values (?, ?, ?, ?, ?)";
                        safeDBUpdateQuery(sqlquery, new String[]{app[4], app[7], app[2], app[3], app[5]});

                        // Clears hard18 in the month tables over the absence range.
                        removePlannedEntries(app[2], app[3], app[4]);
                        break;

                    case 7:
                        if (isNumeric(app[2].substring(0, 6)))
                        {
                            sqlquery = "delete from " + bktable + " where persid=? and date=? and time=? and mc=? limit 1";
                            safeDBUpdateQuery(sqlquery, new String[]{app[4], app[2], app[5], app[7]});
                        }
                        break;

                    case 9:
                        sqlquery = "delete from absent where persid=? and fromdate=? and todate=? and abscode=? limit 1";
                        safeDBUpdateQuery(sqlquery, new String[]{app[4], app[2], app[3], app[7]});

                        removePlannedEntries(app[2], app[3], app[4]);
                        break;
                }
                // Queues a recalculation for the date range, then marks the record finished with
                // 1.
                setCalculationFlag(app[4], app[2], app[3], app[0]);
                setApplicationStatus(rec_num, "1");

                // The levelN column name is built from instance, so only the editor, optional info
                // and rec_num are bound; args must follow the placeholder order.
                sqlquery = "update bookcorr set level" + instance + " = ?";
                String[] args;
                if (!info.isEmpty())
                {
                    sqlquery += ", info=?";
                    args = new String[]{editorID, info, String.valueOf(rec_num)};
                }
                else
                {
                    args = new String[]{editorID, String.valueOf(rec_num)};
                }
                sqlquery = sqlquery + " where rec_num=?";
                safeDBUpdateQuery(sqlquery, args);

                // Reading the record again picks up the info just written, so a remark given with
                // this decision is used.
                sqlquery = "select persid,info,datefrom,dateto from bookcorr where rec_num=" + rec_num;
                String[][] result = executeStaticSelectQuery(sqlquery);
                String maid = result[0][0];
                String remark = result[0][1];
                String start = result[0][2];
                String end = result[0][3];
                // A record without an end date covers one day, so the loop below runs once.
                if(end.isEmpty())
                    end = start;

                if(!remark.isEmpty())
                {
                    // Writes one remark row per day from start to end inclusive into the yearly
                    // chmsg table, creating it on first use; the string comparison follows date
                    // order for fixed-width digit strings, and a non-numeric year stops the loop.
                    do
                    {
                        String date = start;

                        if (!isNumeric(date.substring(0, 4)))
                            break;

                        if (!dbTableExists("chmsg"+date.substring(0, 4)))
                        {
                            sqlquery = "CREATE TABLE `chmsg"+date.substring(0, 4)+"` (";
                            sqlquery += "`rec_num` int(11) NOT NULL auto_increment,";
                            sqlquery += "`persid` varchar(9) default NULL,";
                            sqlquery += "`cmtdate` varchar(8) default NULL,";
                            sqlquery += "`cmtfrom` varchar(30) default NULL,";
                            sqlquery += "`remark` varchar(240) default NULL,";
                            sqlquery += "`stat` varchar(5) default NULL,";
                            sqlquery += "PRIMARY KEY  (`rec_num`))";
                            executeInsert(sqlquery);
                        }

                        String tablename = "chmsg" + date.substring(0, 4);
                        String[] saveargs = {maid, editorID, date, remark};
                        sqlquery = "insert into " + tablename + " (persid, cmtfrom, cmtdate, remark) values (?, ?, ?, ?)";
                        safeDBUpdateQuery(sqlquery, saveargs);

                        Tools tool = new Tools();
                        start = tool.nextday(start);
                    } while(start.compareTo(end) <= 0);
                }

                EmailCenter emc = new EmailCenter(datasource);
                emc.setAppInfo(appinfo);
                // The employee is notified with mode 1; the dec=false path uses mode 2.
                emc.generateEmployeeEmails(app[4], 1);
            }
            else
            {
                // Next-level editors are stored as a star-delimited string, e.g. [12, 15] becomes
                // *12*15*, and each listed editor is emailed.
                String nextid = generateClevelString(nextids);

                String[] args;
                sqlquery = "update bookcorr set level" + instance + " = ?, clevel = ?";
                if (!info.isEmpty())
                {
                    sqlquery = sqlquery + ", info=?";
                    args = new String[]{editorID, nextid, info, String.valueOf(rec_num)};
                }
                else
                {
                    args = new String[]{editorID, nextid, String.valueOf(rec_num)};
                }
                sqlquery = sqlquery + " where rec_num=?";
                safeDBUpdateQuery(sqlquery, args);

                String[] ids = nextid.split("\\*");
                List<String> sendToIDList = Arrays.asList(ids);

                int appswitch = Integer.valueOf(app[15]);
                appinfo = reqTools.generateHumanReadableAppInfo(app, appswitch, true);

                EmailCenter emc = new EmailCenter(datasource);
                emc.setAppInfo(appinfo);
                emc.generateEditorEmails(sendToIDList);
            }
        }
        else
        {
            // On the dec=false path, type 3 also clears planned entries and both types 3 and 9
            // queue a recalculation; every type then gets finished status 2.
            if ((app[15].equals("3")))
            {
                removePlannedEntries(app[2], app[3], app[4]);
                setCalculationFlag(app[4], app[2], app[3], String.valueOf(rec_num));
            }
            else if ((app[15].equals("9")))
            {
                setCalculationFlag(app[4], app[2], app[3], String.valueOf(rec_num));
            }

            setApplicationStatus(rec_num, "2");

            String[] args;
            sqlquery = "update bookcorr set level" + instance + " = ?";
            if (!info.isEmpty())
            {
                sqlquery = sqlquery + ", info=?";
                args = new String[]{editorID, info, String.valueOf(rec_num)};
            }
            else
            {
                args = new String[]{editorID, String.valueOf(rec_num)};
            }
            sqlquery = sqlquery + " where rec_num=?";
            safeDBUpdateQuery(sqlquery, args);

            EmailCenter emc = new EmailCenter(datasource);
            emc.setAppInfo(appinfo);
            emc.generateEmployeeEmails(app[4], 2);
        }

        // Returns true once the checks pass; helper errors that are only logged do not change
        // this, but an SQLException from safeDBUpdateQuery stops the method.
        return true;
    }

    boolean isSubstitution(String maid, String[] actEditors)
    {
        String sqlquery;
        String[][] result;
        boolean test = false;

        // True when maid is registered as a substitute for at least one of the listed editors.
        sqlquery = "select persid from substitution where substitution=?";
        result = executeSelectQuery(sqlquery, new String[]{maid});

        for (String[] row : result)
        {
            if (Arrays.asList(actEditors).contains(row[0]))
                test = true;
        }

        return test;
    }

    /**
     * Returns the editors registered for the given instance, as found by getsendToID.
     */
    List<String> personLastInLine(String editorID, String fct, String maid, String instance)
    {

        List<String> sendToIDs = getsendToID(maid, fct, instance);

        return sendToIDs;
    }

    List<String> getsendToID(String maid, String fct, String instance)
    {
        List<String> editorIDs = new ArrayList<>();
        String sql;
        String[][] result;

        String apgroup;
        // The code maps to an approval group through mcdef rows with chlog F; no row means no next
        // level, which ends the approval chain.
        sql = "select apgroup_id from mcdef where chlog='F' and code=?";
        result = executeSelectQuery(sql, new String[]{fct});
        if(result.length > 0)
        {
            apgroup = result[0][0];

            sql = "select persid from apgroup_employee where apgroup_id=? and instance=?";
            result = executeSelectQuery(sql, new String[]{apgroup, instance});


            if(result.length > 0)
            {
                for (String[] row : result)
                {
                    // "0" stands for the employee's own group at this instance
                    if (row[0].equals("0"))
                    {
                        // The employee's own adgroup members at this instance are added instead of
                        // a fixed id; empty ids are skipped.
                        List<String> idfield = getInstanceForGroup(maid, instance);

                        for(String id : idfield)
                            editorIDs.add(id);
                    }
                    else if(!row[0].isEmpty())
                        editorIDs.add(row[0]);
                }
            }
        }

        return editorIDs;
    }

    /**
     * Walks each month from the year and month of beginn to those of ende and clears hard18 in
     * table ctYYYYMM for that card number, cutting the first and last months to the given days.
     * Example: a range from day 28 of one month to day 3 of the next updates two tables, the first
     * from day 28 to the month's last day, the second from day 01 to day 3.
     */
    boolean removePlannedEntries(String beginn, String ende, String maid) throws SQLException
    {
		int begy = Integer.valueOf(beginn.substring(0, 4));
		int endy = Integer.valueOf(ende.substring(0, 4));
		int begm = Integer.valueOf(beginn.substring(4, 6));
		int endm = Integer.valueOf(ende.substring(4, 6));
		
		for(int i = begy; i <= endy; i++)
		{
			for(int j = (i == begy ? begm : 1); j <= (i == endy ? endm : 12); j++)
			{	
			
				String ym = String.valueOf(i) + String.format("%02d", j);
				String startymd = ym+"01";
				// endday is not zero-padded, but month lengths are always two digits.
				int endday = Tools.getDaysofMonth(Integer.parseInt(ym.substring(4, 6)), Integer.parseInt(ym.substring(0, 4)));
				String endymd = ym+String.valueOf(endday);
			
				if(i == begy && j == begm)
					startymd = beginn;
				if(i == endy && j == endm)
					endymd = ende;
			
				// The end date is bound first because it fills the datum<=? placeholder.
				String sqlquery = "update ct"+ym+" set hard18=NULL where datum<=? and datum>=? and cardnr=?";
				safeDBUpdateQuery(sqlquery, new String[]{endymd, startymd, maid});
			}
		}
		return true;
	}
	
	boolean setCalculationFlag(String id, String beginn, String ende, String reqid) throws SQLException
	{
		// Adds one calcta row per call, storing the id, date range and reference as given.
		String sqlquery = "insert into calcta (persid, date, todate, reqid) values (?, ?, ?, ?)";
		safeDBUpdateQuery(sqlquery, new String[]{id, beginn, ende, reqid});

		return true;
	}

    /**
     * Each id is prefixed with '*' and one '*' closes the string, e.g. [12, 15] gives *12*15*; an
     * empty list gives "*".
     */
    String generateClevelString(List<String> ids)
    {
        String idstring = "";

        for (String id : ids)
        {
            idstring = idstring.concat("*" + id);
        }

        return idstring.concat("*");
    }

    /**
     * Runs a parameterless statement such as CREATE TABLE or an update; errors are logged and true
     * is returned regardless.
     */
    private boolean executeInsert(String sql)
    {
        try
        {
            Connection conn = DBHandler.datasource.getConnection();
            Statement statement = conn.createStatement();
            statement.executeUpdate(sql);
            conn.close();
        }
        catch (SQLException ex)
        {
            Logger.getLogger(ManageRequest.class.getName()).
                    log(Level.SEVERE, null, ex);
        }
        return true;
    }

    boolean setApplicationStatus(int rec_num, String status)
    {
        // status is placed unquoted, so it is expected to be numeric, such as 1 or 2.
        String sqlquery = "update bookcorr set finished=" + status + " where rec_num=" + rec_num;
        executeInsert(sqlquery);

        return true;
    }

    String[][] executeStaticSelectQuery(String sqlquery)
    {
        return executeSelectQuery(sqlquery, new String[0]);
    }

    /**
     * Only ASCII digits count; null or empty gives false.
     */
    private static boolean isNumeric(String s)
    {
        if (s == null || s.isEmpty())
            return false;
        for (char c : s.toCharArray())
        {
            if (c < '0' || c > '9')
                return false;
        }
        return true;
    }

    /**
     * Binds args as strings in order and turns SQL NULL into an empty string; an empty result
     * gives a zero-length array, while an SQLException is logged and gives null.
     */
    private String[][] executeSelectQuery(String sqlquery, String[] args)
    {
        try
        {

            Connection conn = DBHandler.datasource.getConnection();
            PreparedStatement ps = conn.prepareStatement(sqlquery);

            for (int i = 0; i < args.length; i++)
                ps.setString(i + 1, args[i]);

            ResultSet result = ps.executeQuery();
            ResultSetMetaData resultmd;
            resultmd = result.getMetaData();
            int columnCount = resultmd.getColumnCount();

            ArrayList<String[]> rows = new ArrayList<>();

            while (result.next())
            {
                String[] row = new String[columnCount];
                for (int i = 1; i <= columnCount; i++)
                {
                    if (result.getString(i) == null)
                        row[i - 1] = "";
                    else
                        row[i - 1] = result.getString(i);
                }
                rows.add(row);
            }
            result.close();
            ps.close();
            conn.close();

            String[][] queryData;
            queryData = rows.toArray(new String[rows.size()][columnCount]);

            return queryData;
        }
        catch (SQLException ex)
        {
            Logger.getLogger(ManageRequest.class.getName()).
                    log(Level.SEVERE, null, ex);
        }

        return null;
    }

    /**
     * Finds the employee's adgroup at instance 0, then returns that group's members at the given
     * instance; an employee with no group is returned alone as the approver.
     */
    List<String> getInstanceForGroup(String maid, String instance)
    {
        List<String> editorIDs = new ArrayList<>();
        String[][] result;
        String apgroup = null;

        String sql = "select adgroup_id from adgroup_employee where persid=? and instance=0";
        result = executeSelectQuery(sql, new String[]{maid});

        if(result.length < 1)
        {
            editorIDs.add(maid);
        }
        else
        {
            apgroup = result[0][0];

            sql = "select persid from adgroup_employee where adgroup_id=? and instance=?";
            result = executeSelectQuery(sql, new String[]{apgroup, instance});

            if(result.length > 0)
            {
                for (String[] row : result)
                {
                    editorIDs.add(row[0]);
                }
            }
        }

        return editorIDs;
    }


    /**
     * Matches the name through JDBC metadata in any catalog or schema; an error counts as absent.
     */
    boolean dbTableExists(String tableName)
    {
        boolean exists = false;

        try
        {
            Connection conn = DBHandler.datasource.getConnection();
            DatabaseMetaData meta = conn.getMetaData();
            ResultSet tables = meta.getTables(null, null, tableName, null);
            if(tables.next())
                exists = true;
            conn.close();
        }
        catch (SQLException ex)
        {
            Logger.getLogger(ManageRequest.class.getName()).
                    log(Level.SEVERE, null, ex);
        }

        return exists;
    }

    /**
     * Unlike the other helpers it rethrows after logging, so a failed update stops
     * decideApplication.
     */
    void safeDBUpdateQuery(String preparedStatement, String[] args) throws SQLException
    {
        try (Connection conn = DBHandler.datasource.getConnection())
        {
            PreparedStatement ps = conn.prepareStatement(preparedStatement);

            for (int i = 0; i < args.length; i++)
                ps.setString(i + 1, args[i]);

            ps.executeUpdate();
            ps.close();
        }
        catch (SQLException ex)
        {
            Logger.getLogger(ManageRequest.class.getName()).
                    log(Level.SEVERE, null, ex);
            throw ex;
        }
    }
}
