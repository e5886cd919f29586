package ConnectionHandling.app;

import ConnectionHandling.app.tools.Tools;
import ConnectionHandling.iclock.iClock;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.naming.NamingException;

/**
 * Period data of the time-recording app: the clockings of an employee from one day to another
 */
public class getClocks {

    String appid;
    String start;
    String end;
    // set by the callers like the siblings' flag; the answer holds only dates, times and codes, nothing to convert
    boolean useISO = true;

    /* manageRequest returns a <CR> separated string containing the following for each clocking
            dd.mm.yy<#>hh:mm<#>mc<CR>
       start and end are database dates (yyyymmdd)
    */
    String manageRequest() {
        String returnString = "";

        try {
            String persid = new iClock().getPersidByAppID(appid, false);

            if (!persid.isEmpty()) {
                returnString = getClockings(persid);
            } else {
                returnString = "<unknown appid>";
            }
        } catch (SQLException | NamingException ex) {
            Logger.getLogger(getClocks.class.getName()).log(Level.SEVERE, null, ex);
        }

        return returnString;
    }

    private String getClockings(String persid) throws SQLException {
        String returnString = "";

        try (Connection conn = DBHandler.datasource.getConnection()) {
            int last = Integer.parseInt(end);
            for (int day = Integer.parseInt(start); day <= last; day = Tools.advanceDay(String.valueOf(day))) {
                String date = String.valueOf(day);
                String sql = "select date, time, mc from bk" + date.substring(0, 6) + " where persid=? and date=? order by time, sec";
                PreparedStatement statement = conn.prepareStatement(sql);
                statement.setString(1, persid);
                statement.setString(2, date);

                ResultSet rs = statement.executeQuery();
                while (rs.next()) {
                    returnString += Tools.parseDBDate(rs.getString("date")) + "<#>" + Tools.parseDBTime(rs.getLong("time")) + "<#>" + rs.getString("mc") + "<CR>";
                }
                rs.close();
                statement.close();
            }
        }

        if (returnString.isEmpty()) returnString = "<empty>";

        return returnString;
    }
}
