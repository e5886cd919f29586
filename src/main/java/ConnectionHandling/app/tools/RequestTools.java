package ConnectionHandling.app.tools;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.sql.DataSource;

/**
 * This class handles some of the most common and reoccuring requests to the MySQL Database.
 *
 */
public class RequestTools {
    
    public DataSource dataSource;
    
    
    /**
     * Method to generate a readable array from application data containing MA and application values.
     * @param app a String array containing the application values; the positions used depend on appswitch and db
     * @param appswitch the type of application (3, 9, 7 or everything else as default)
     * @param db true if the array comes directly from the database, false if it has the shorter layout
     * @return returns an array of this application as it is defined in the switch statement
     */
    public String[]  generateHumanReadableAppInfo(String[] app, int appswitch, boolean db){
        Tools tool = new Tools();
        String label = "";
        // getAppNames returns null both for an empty result and on a database error. An empty map
        // instead lets each case fall back to its built-in label.
        HashMap<String, String> UILang = getAppNames();
        if (UILang == null) {
            UILang = new HashMap<>();
        }
        // In the database layout the MA ID is at index 4, the dates at 2 and 3, the minute value
        // at 5 and the function code at 7, so every type needs at least eight entries.
        if(db){
            switch (appswitch){
                case 3:
                    label = UILang.get("ID000796");
                    if(label == null){label = "Abwesenheitsantrag";}
                    // Type 3 returns seven entries with two dates and a time. Type 9 returns six
                    // with two dates and no time. Type 7 and the default return six with one date
                    // and a time. Callers therefore cannot read the result by a fixed index across
                    // types.
                    return new String[]{String.valueOf(appswitch), label, getMAName(app[4]), tool.convertToOutput(app[2]),tool.convertToOutput(app[3]), tool.convertToTime(app[5]), getFctName(app[7])};
                case 9:
                    label = UILang.get("ID000797");
                    if(label == null){label = "Stornierungsantrag";}
                    return new String[]{String.valueOf(appswitch), label, getMAName(app[4]), tool.convertToOutput(app[2]),tool.convertToOutput(app[3]), getFctName(app[7])};
                case 7:
                    label = UILang.get("ID000753");
                    if(label == null){label = "Buchungsstornierung";}
                    return new String[]{String.valueOf(appswitch), label, getMAName(app[4]), tool.convertToOutput(app[2]),tool.convertToTime(app[5]), getFctName(app[7])};
                default:
                    label = UILang.get("ID000795");
                    if(label == null){label = "Buchungsantrag";}
                    return new String[]{String.valueOf(appswitch), label, getMAName(app[4]), tool.convertToOutput(app[2]), tool.convertToTime(app[5]), getFctName(app[7])};
            }
            
        }else{
            // In the shorter layout the minimum length depends on the type: six entries for type
            // 3, five for type 9 and the default, four for type 7.
            switch(appswitch){
                case 3:
                    label = UILang.get("ID000796");
                    if(label == null){label = "Abwesenheitsantrag";}
                    return new String[]{String.valueOf(appswitch), label, getMAName(app[3]), tool.convertToOutput(app[1]),tool.convertToOutput(app[2]), tool.convertToTime(app[4]), getFctName(app[5])};
                case 9:
                    label = UILang.get("ID000797");
                    if(label == null){label = "Stornierungsantrag";}
                    return new String[]{String.valueOf(appswitch), label, getMAName(app[2]), tool.convertToOutput(app[0]),tool.convertToOutput(app[1]), getFctName(app[4])};
                case 7:
                    label = UILang.get("ID000753");
                    if(label == null){label = "Buchungsstornierung";}
                    return new String[]{String.valueOf(appswitch), label, getMAName(app[1]), tool.convertToOutput(app[0]),tool.convertToTime(app[2]), getFctName(app[3])};
                default:
                    label = UILang.get("ID000795");
                    if(label == null){label = "Buchungsantrag";}
                    return new String[]{String.valueOf(appswitch), label, getMAName(app[2]), tool.convertToOutput(app[1]), tool.convertToTime(app[3]), getFctName(app[4])};
            }
        }
    }
    
    /**
     * this method takes a given function code to search the mcdef table and returns its name
     * @param code String giving the function code
     * @return the function name, an empty String if the code is empty or unknown, or null on a database error
     */
    public String getFctName(String code){
        String name = null;
        try (Connection conn = dataSource.getConnection()) {
                name="";
                // These values return "" without a query, but the connection is opened first, so a
                // pool failure still yields null for them.
                if (code == null || code.equals("0") || code.isEmpty() || code.equals("-1")) {
		    
		    return name;
		}
		String sql = "select name from mcdef where code = ? and chlog='F' limit 1";
		PreparedStatement statement = conn.prepareStatement(sql);
		statement.setString(1, code);
		ResultSet rs = statement.executeQuery();
		if (rs.next()) {
		    name = rs.getString("name");
		}
		rs.close();
        } catch (SQLException ex) {
            Logger.getLogger(EmailCenter.class.getName()).log(Level.SEVERE, null, ex);
            return null;
        }
	return name;
    }
        
    /**
     * this method takes a given MA ID to search the persstam table and returns a Name
     * @param id String giving the MA ID (stored in persstam column filenr)
     * @return the MA Name (persstam column name), an empty String if the ID is empty or unknown, or null on a database error
     */
    public String getMAName(String id){
        
        String name = null;
        try (Connection conn = dataSource.getConnection()) {
                name="";
		// Unlike getFctName, "-1" is not treated as empty here and is looked up like any other ID.
		if (id == null || id.equals("0") || id.isEmpty()) {
		    
		    return name;
		}
		String sql = "select name from persstam where filenr = ? limit 1";
		PreparedStatement statement = conn.prepareStatement(sql);
		statement.setString(1, id);
		ResultSet rs = statement.executeQuery();
		if (rs.next()) {
		    name = rs.getString("name");
		}
		rs.close();
                conn.close();
        } catch (SQLException ex) {
            Logger.getLogger(EmailCenter.class.getName()).log(Level.SEVERE, null, ex);
            return null;
        }
	return name;
    }
    
    /**
     * this Method will return an array with static texts read out of the database (according to the language selected) 
     * @return the method returns a HashMap containing the words for status and type of application containing the mysql row id as the identifier, or null if nothing was found or on a database error.
     */
    public HashMap<String, String> getAppNames() {
	HashMap<String, String> langarray = null;
	try (Connection conn = dataSource.getConnection()) {
	    Statement statement = conn.createStatement();
	    String lang = "text";
	    String sql = "select buffer from generaloptions where id=\"Language\"";
	    ResultSet rs = statement.executeQuery(sql);
	    if (rs.next()) {
		String dblang = rs.getString("buffer");
		// Without a Language row, or with a null or "0" buffer, the column text is read. Any other
		// value picks the column "lang" plus that value, e.g. "2" reads lang2.
		if (dblang != null && !dblang.equals("0")) {
		    lang = "lang" + dblang;
		}
	    }
	    rs.close();
	    sql = "select id, " + lang + " from staticid where id in (\"ID000796\", \"ID000753\", \"ID000797\", \"ID000795\", \"ID000352\", \"ID000444\", \"ID000445\")";
	    rs = statement.executeQuery(sql);
	    // The map is created only when a row comes back, so no matching rows gives null rather
	    // than an empty map.
	    if (rs.next()) {
		langarray = new HashMap<>();
		do {
		    String id = rs.getString("id");
		    String text = rs.getString(lang);
		    // A SQL NULL in the chosen column is stored as a null value, which
		    // generateHumanReadableAppInfo treats like a missing key.
		    langarray.put(id, text);
		} while (rs.next());
	    }
	    rs.close();
	} catch (SQLException ex) {
	    Logger.getLogger(EmailCenter.class.getName()).log(Level.SEVERE, null, ex);
	    return null;
	}
	return langarray;
    }
    
}
