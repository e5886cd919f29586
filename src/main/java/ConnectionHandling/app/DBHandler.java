/*
 * Holds the database DataSource in a static field that other classes read directly. The JNDI
 * lookup runs when the container initializes this servlet and again on the first getInstance call.
 */
package ConnectionHandling.app;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.servlet.http.HttpServlet;
import javax.sql.DataSource;

/**
 * HTTP Servlet with a datasource client inside, that holds the DB connection
 */
public class DBHandler extends HttpServlet
{
    private static DBHandler INSTANCE = null;
    /**
     * Stays null until a lookup succeeds.
     */
    public static DataSource datasource=null;
    
    public static DBHandler getInstance()
    {
        if(INSTANCE==null)
        {
            INSTANCE = new DBHandler();
            // The lookup runs only when the holder is first created.
            SetDataSource();
        }
        
        return INSTANCE;
    }

    /**
     * Load the datasource when the container starts this servlet
     */
    @Override
    public void init()
    {
        // The container runs the lookup too, so it may happen more than once and the last success
        // wins.
        SetDataSource();
    }
    
    /**
     * Load the JNDI for database access
     */
    public static void SetDataSource()
    {

        Context ctx = null;

        try {
            // Each failed naming step is logged rather than thrown.
            ctx = new InitialContext();
        } catch (NamingException ex) {
            Logger.getLogger(DBHandler.class.getName()).log(Level.SEVERE, null, ex);
        }
        Context initCtx=null;
        try {
            // This is the standard environment naming context for the web application.
            initCtx = (Context) ctx.lookup("java:/comp/env");
        } catch (NamingException ex) {
            Logger.getLogger(DBHandler.class.getName()).log(Level.SEVERE, null, ex);
        }
        try {
            // This is the resource name looked up within that context.
            datasource = (DataSource) initCtx.lookup("jdbc/novachron");
        } catch (NamingException ex) {
            Logger.getLogger(DBHandler.class.getName()).log(Level.SEVERE, null, ex);
        }       
    }
}
