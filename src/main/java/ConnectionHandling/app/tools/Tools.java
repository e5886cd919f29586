package ConnectionHandling.app.tools;

import ConnectionHandling.app.DBHandler;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Collection of Tools and Methods that have to be done very often
 *
 */
public class Tools {

    /**
     * This Method takes a date and adds 1 day (counts up)
     * @param day takes a date as a string in format yyyymmdd
     * @return returns the next date (yyyymmdd) as an int
     */
    public static int advanceDay(String day) {
        
        int anzahlTage = 0;
        // Expects at least eight digits yyyymmdd. Shorter input throws
        // StringIndexOutOfBoundsException and non-digits throw NumberFormatException.
        int jahr = Integer.parseInt(day.substring(0, 4));
        int monat = Integer.parseInt(day.substring(4, 6));
        int tag = Integer.parseInt(day.substring(6, 8));
        anzahlTage = Tools.getDaysofMonth(monat, jahr);

        // Example: "20240229" gives 20240301 and "20231231" gives 20240101. A day past the month's
        // end also rolls to the first of the next month.
        if (tag < anzahlTage) {
            tag++;
        } else {
            tag = 1;
            if (monat == 12) {
                monat = 1;
                jahr++;
            } else {
                monat++;
            }
        }

        String stringmonth = "";
        if (monat < 10) {
            stringmonth = "0" + Integer.toString(monat);
        } else {
            stringmonth = Integer.toString(monat);
        }

        String stringday = "";
        if (tag < 10) {
            stringday = "0" + Integer.toString(tag);
        } else {
            stringday = Integer.toString(tag);
        }

        day = String.valueOf(jahr) + stringmonth + stringday;
        return Integer.valueOf(day);
    }

    /**
     * This method takes a month and year and returns back the days this month has.
     * @param month takes the month as an int
     * @param year takes the year...
     * @return the number of days, 0 for a month outside 0 to 12
     */
    public static int getDaysofMonth(int month, int year) {
        int anzahl = 28;
        //januar, maerz, mai, juli, august, oktober, dezember
        switch (month) {
            case 0:
            case 1:
            case 3:
            case 5:
            case 7:
            case 8:
            case 10:
            case 12:
                anzahl = 31;
                break;
            case 4:
            case 6:
            case 9:
            case 11:
                anzahl = 30;
                break;
            case 2:
                // Divisible by 4 except centuries not divisible by 400, so 2000 has 29 days and
                // 1900 has 28.
                if (year % 4 == 0 && (year % 100 != 0 || year % 400 == 0)) {
                    anzahl = 29;
                }
                break;
            default:
                anzahl = 0;
                break;
        }
        return anzahl;
    }

    /**
     * Formats a signed minute count as hh:mm with a leading minus, e.g. -75 gives "-01:15". The
     * Long is narrowed with intValue, so values outside the int range wrap.
     */
    public static String parseDBTime(Long time) {
        String returnString = "";
        int hour;
        int minutes;
        boolean negswitch = false;

        
        int dbTime = time.intValue();
        if(dbTime < 0){
            //if the read value is negative, multiply it with -1 and set a switch for further usage
            dbTime = (dbTime * -1);
            negswitch = true;
        }
        hour = dbTime / 60; //minutes divided by 60 will lead to an integer
        minutes = dbTime - (hour * 60);
        
        //The next part is formating the int to the right string. 
        if(negswitch){
            returnString = "-";
        }else{
            returnString = "";
        }
        if (hour < 10) {
            returnString = returnString.concat("0" + Integer.toString(hour));
        } else {
            returnString = returnString.concat(Integer.toString(hour));
        }
        if (minutes < 10) {
            returnString = returnString.concat(":0" + Integer.toString(minutes));
        } else {
            returnString = returnString.concat(":" + Integer.toString(minutes));
        }
        return returnString;
    }
    
     public static String parseDBTime(String dbvalue) {
        String returnString = "";
        boolean negswitch = false;
        
        Long dbTime = null;
        try {
            // Uses the default locale and stops at the first character that is not part of an
            // integer, so "90.5" and "90abc" both parse as 90.
            dbTime = (Long) NumberFormat.getIntegerInstance().parse(dbvalue);
        } catch (ParseException ex) {
            Logger.getLogger(Tools.class.getName()).log(Level.SEVERE, null, ex);
        }
        return parseDBTime(dbTime);
    }
    
    /**
     * this method takes a given time as string and gives an int back.
     * @param datestring takes the time as a string with hh:mm AM/PM
     * @return now the int will be returned with the number of minutes between 00:00 and the given time
     * @throws IclockException if the time doesn't match hh:mm
     */
    public int parseTime(String datestring) throws IclockException {
        int addhours = 0;
        boolean pm = false;
        boolean am = false;
        if (datestring.contains("PM")) {
            addhours = 12;
            pm = true;
        }
        if (datestring.contains("AM")) {
            am = true;
        }
        // Only " AM" and " PM" with one leading space are removed; "1:05PM" keeps its suffix,
        // fails the pattern and throws.
        datestring=datestring.replace(" AM", "");
        datestring=datestring.replace(" PM", "");
        String regexTime = "([01]?[0-9]|2[0-3]):[0-5][0-9]";
        if(!datestring.matches(regexTime)){
            throw new IclockException("Invalid time received.");
        }
        String[] items = datestring.split(":");
        String hours = items[0];
        hours = hours.replace(" ", "");
        Integer iHours = Integer.parseInt(hours);
        // Hour 12 is handled apart: 12 PM keeps 12 and 12 AM becomes 0, so "12:30 AM" gives 30 and
        // "12:30 PM" gives 750.
        if(iHours == 12){
            //12:00 PM - 12:59 PM
            if(addhours == 12){
                addhours = 0;
            }
            //12:00 AM - 12:59 AM
            if(am){
                iHours = 0;
            }
        }
        // Example: "1:05 PM" gives (1 + 12) * 60 + 5 = 785.
        int time = ((iHours + addhours) * 60) + Integer.parseInt(items[1]);
        return time;
    }

    /**
     * This function takes the date from the database (format yyyymmdd) and returns it as dd.mm.yy
     * @param datum takes the database date
     * @return the formatted date, or "ERRORDATE" if the given date is too short
     */
    public static String parseDBDate(String datum) {
        if (datum.length() >= 8) {
            // Keeps only a two-digit year, e.g. "20240315" gives "15.03.24"; convertToOutput keeps
            // all four.
            return datum.substring(6, 8) + "." + datum.substring(4, 6) + "." + datum.substring(2, 4);
        } else {
            return "ERRORDATE";
        }
    }

    /**
     * Method to give back the current date and time as a formated string
     * @return Format is "yyyy-MM-dd HH:mm:ss"
     */
    public static String getTimeStamp() {

        // A new formatter on each call, since SimpleDateFormat is not thread-safe. Uses the JVM's
        // default time zone.
        String timeStamp = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
        return timeStamp;
    }

    
    //converts a database date (yyyymmdd) into dd.mm.yyyy
    public String convertToOutput(String date) {
        if (date.length() >= 8) {
            return date.substring(6, 8) + "." + date.substring(4, 6) + "." + date.substring(0, 4);
        } else {
            return "ERRORDATE";
        }
    }

    //converts a minute value into hh:mm; "#" and "/" separate an additional overtime value, "e" and "." cut off the rest
    public String convertToTime(String string) {
        

        String out = "";
        if (string == null || string.isEmpty())
        {
            return out;
        }
         // "#" splits base#overtime, e.g. "480#30" gives "08:00<BR>Ü:00:30". A zero overtime such
         // as "480#0" falls through and only "480" is formatted. A non-numeric overtime throws
         // NumberFormatException.
         int pos = string.indexOf("#");
        if (pos >= 0)
        {
            String overtime = string.substring(pos + 1);
            string = string.substring(0, pos);
            if (Integer.parseInt(overtime) != 0)
            {
                out = convertToTime(string);
                out = out + "<BR>" + "Ü:" + convertToTime(overtime);
                return out;
            }

        }
        // "/" puts the overtime first, e.g. "30/480" gives "ÜV:00:30<BR>08:00". Here too a zero
        // overtime leaves just the remaining part.
        pos = string.indexOf("/");
        if (pos >= 0)
        {
            String overtime = string.substring(0, pos);
            string = string.substring(pos + 1);
            if (Integer.parseInt(overtime) != 0)
            {
                out = "ÜV:" + convertToTime(overtime);
                out = out + "<BR>" + convertToTime(string);
                return out;
            }
        }

        // "e" and "." cut off the rest, e.g. "90.5" gives "01:30". They are checked after the
        // separators, so each split part passes through here in its recursive call.
        pos = string.indexOf("e");
        if (pos >= 0)
        {
            String realtime = string.substring(0, pos);
            out = convertToTime(realtime);
            return out;
        }

        pos = string.indexOf(".");
        if (pos >= 0)
        {
            String realtime = string.substring(0, pos);
            out = convertToTime(realtime);
            return out;
        }
        boolean negswitch = false;
        
        // Plain minutes are formatted like parseDBTime(Long): -75 gives "-01:15". Hours are not
        // capped, so 1500 gives "25:00".
        int time = Integer.parseInt(string);
        if(time < 0){
            //if the read value is negative, multiply it with -1 and set a switch for further usage
            time = (time * -1);
            negswitch = true;
        }
        int hour = time / 60; //minutes divided by 60 will lead to an integer
        int minutes = time - (hour * 60);
        
        //The next part is formating the int to the right string. 
        if(negswitch){
            out = "-";
        }else{
            out = "";
        }
        if (hour < 10) {
            out = out.concat("0" + Integer.toString(hour));
        } else {
            out = out.concat(Integer.toString(hour));
        }
        if (minutes < 10) {
            out = out.concat(":0" + Integer.toString(minutes));
        } else {
            out = out.concat(":" + Integer.toString(minutes));
        }
        return out;
    }

    /**
     * Same rolling as advanceDay but returns the yyyymmdd String; keep both in step.
     */
    public String nextday(String date) {
        int anzahlTage=0;
        int jahr=Integer.parseInt(date.substring(0, 4));
        int monat=Integer.parseInt(date.substring(4, 6));
        int tag=Integer.parseInt(date.substring(6, 8));
        anzahlTage = Tools.getDaysofMonth(monat, jahr);

        if (tag < anzahlTage) {
            tag++;
        } else {
            tag = 1;
            if (monat == 12) {
                monat = 1;
                jahr++;
            } else {
                monat++;
            }
        }

        //get the string of the month and add 0 if its below 10
        String stringmonth = "";
        if (monat < 10) {
            stringmonth = "0" + Integer.toString(monat);
        } else {
            stringmonth = Integer.toString(monat);
        }

        //get the string of the day and add 0 if its below 10
        String stringday = "";
        if (tag < 10) {
            stringday = "0" + Integer.toString(tag);
        } else {
            stringday = Integer.toString(tag);
        }

        //add year, month and day together in new date in the format yyyymmdd
        date = String.valueOf(jahr) + stringmonth + stringday;
        
    return date;
    }
    
    public String prevday(String date){
        int jahr=Integer.parseInt(date.substring(0, 4));
        int monat=Integer.parseInt(date.substring(4, 6));
        int tag=Integer.parseInt(date.substring(6, 8));
        
        tag--;
        if (tag == 0) {          
                monat--;
            if (monat == 0) {                
                jahr--;
                monat = 12;
            } 
            // Runs after the month and year are decremented, so "20240301" gives "20240229" and
            // "20240101" gives "20231231".
            tag = getDaysofMonth(monat, jahr);
        }

        //get the string of the month and add 0 if its below 10
        String stringmonth = "";
        if (monat < 10) {
            stringmonth = "0" + Integer.toString(monat);
        } else {
            stringmonth = Integer.toString(monat);
        }

        //get the string of the day and add 0 if its below 10
        String stringday = "";
        if (tag < 10) {
            stringday = "0" + Integer.toString(tag);
        } else {
            stringday = Integer.toString(tag);
        }

        //add year, month and day together in new date in the format yyyymmdd
        date = String.valueOf(jahr) + stringmonth + stringday;
        return date;
    }
    
    //registers a terminal in the termdef table.
    public void CreateNewTerminalRecord(String terminalsn, String terminaltype) {
        DBHandler.getInstance();
        int iCode = 0;
        // Create a completely new record in termdef table
        try (Connection conn = DBHandler.datasource.getConnection()) {
            Statement statement = conn.createStatement();
            String sql = "SELECT code FROM `termdef` ORDER BY `code` DESC limit 0,1";
            ResultSet rsIP = statement.executeQuery(sql);
            String code = "0";
            if (rsIP.next()) {
                code = rsIP.getString("code");
            }
            // The new code is the highest existing code plus one, starting at 1 on an empty table.
            // Errors are only logged, so callers cannot tell whether the insert happened.
            iCode = Integer.parseInt(code) + 1;
            code = Integer.toString(iCode);
            sql = "INSERT INTO `termdef` ( `code` , `termnr` , `door` , `name` , `termtype` , `interface` , `gueltig` , `cardnr` , `userid` , `port` , `extaccess` ,  `mc` , `password` , `l_access` , `l_clockid` , `l_userid` , `interval` , `timezone`, `door1`, `door2`, `door3`, `door4` )VALUES (" + iCode + ", ?, '1', ?, ?, 'NDS', 'T', '1', '0', '',  '' , '' , ''  , '', '', '', '60', '*', '', '', '', '')";
            PreparedStatement insert = conn.prepareStatement(sql);
            insert.setString(1, terminalsn);
            // The serial number fills both termnr and name.
            insert.setString(2, terminalsn);
            insert.setString(3, terminaltype);
            insert.executeUpdate();
        } catch (SQLException ex) {
            Logger.getLogger(Tools.class.getName()).log(Level.SEVERE, null, ex);
        }
    }
    
    public String GetTerminalSNs(String terminaltype) {
        String terminalSNs = "";
        DBHandler.getInstance();
        try (Connection conn = DBHandler.datasource.getConnection()) {
            String sql = "SELECT termnr FROM `termdef` where termtype=?"
                    +" AND interface='NDS'";
            PreparedStatement statement = conn.prepareStatement(sql);
            statement.setString(1, terminaltype);
            ResultSet rsIP = statement.executeQuery();
            // Builds a comma-separated list of quoted serials, e.g. 'A1','B2'. It is empty when
            // nothing matches or on a database error.
            while (rsIP.next()) {
                if(!terminalSNs.isEmpty()) terminalSNs+=",";
                terminalSNs+="'"+rsIP.getString("termnr")+"'";
            }
        } catch (SQLException ex) {
            Logger.getLogger(Tools.class.getName()).log(Level.SEVERE, null, ex);
        }
        return terminalSNs;
    }
    

}
