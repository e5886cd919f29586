/*
 * Answers a request whose body carries an identifier and an optional tab-separated name filter
 * with the active rows of the projects table, one code<#>name<CR> entry each, ordered by name.
 * processRequest reads the body and writes the list only when it is not empty, and manageRequest
 * splits out appid and filter. getData checks the licence row and resolves the requester through
 * getPersidByAppID before getOpenProjects runs the query. The steps pass their state through
 * instance fields, so they depend on this order within a request.
 */
package ConnectionHandling.app;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.SingleThreadModel;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@SuppressWarnings("deprecation")    // request state is kept in fields: each concurrent request gets an instance of its own
public class GetOpenProjects extends HttpServlet implements SingleThreadModel {

    /**
     * Set at the start of processRequest and read by getBody; it belongs only to the current
     * request.
     */
    private HttpServletRequest cRequest;
    private HttpServletResponse cResponse;
    /**
     * filenr of the persstam row for appid; it is empty when there is no such row or when its atm
     * is 0.
     */
    private String persid;
    private String appid;
    /**
     * Optional name filter from the second tab field, cleared at the start of each request.
     */
    private String filter = "";
    /**
     * When true, code and name are re-read from their UTF-8 bytes as ISO-8859-1.
     */
    boolean useISO = true;

    /**
     * Processes requests for both HTTP <code>GET</code> and
     * <code>POST</code> methods.
     *
     * @param request servlet request
     * @param response servlet response
     * @throws ServletException if a servlet-specific error occurs
     * @throws IOException if an I/O error occurs
     */
    protected void processRequest(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {
        cRequest = request;
        cResponse = response;

        String packageBody = getBody();
        
        String returnString = manageRequest(packageBody);
        // An empty result, whether from an unknown requester or a logged error, sends no body.
        if (!returnString.isEmpty()) {	// no answer otherwise
            cResponse.setContentType("text/plain");
            try (PrintWriter out = cResponse.getWriter()) {
                out.println(returnString);
            }
        }
    }

    String manageRequest(String packageBody) {
        String returnString = "";

        // Example: "P7\tBau\r\n" is trimmed and split into appid "P7" and filter "Bau". A body
        // without a tab sets only appid.
        filter = "";
        appid = packageBody.trim();
        String[] explode = appid.split("\t");

        if (explode.length >= 2) {
            appid = explode[0];
            filter = explode[1];
        } else if (explode.length >= 1) {
            appid = explode[0];
        }

        // Database and I/O errors are logged and leave the result empty.
        try {
            returnString = getData();
        } catch (IOException ex) {
            Logger.getLogger(GetOpenProjects.class.getName()).log(Level.SEVERE, null, ex);
        } catch (SQLException ex) {
            Logger.getLogger(GetOpenProjects.class.getName()).log(Level.SEVERE, null, ex);
        }
                
        return returnString;
    }

    /**
     * Reads every body line and ends each with CRLF. On a read error the text read so far is
     * returned.
     */
    private String getBody() {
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
            System.err.println(ex);
        } finally {
            if (bR != null) {
                try {
                    bR.close();
                } catch (IOException ex) {
                    System.err.println(ex);
                }
            }
        }
        return sB.toString();
    }

    private String getData() throws IOException, SQLException {
        String returnString = "";

        boolean fctsupported = false;
        // Only the first lctmp row counts: ll must be longer than 27 characters, with "C" at index
        // 8 and "Z;" or "V;" at indexes 27 and 28. SQLException from these steps reaches
        // manageRequest and is logged there.
        try (Connection conn = DBHandler.datasource.getConnection()) {
            Statement statement = conn.createStatement();

            String sql = "select ll from lctmp";

            ResultSet rs = statement.executeQuery(sql);

            if (rs.next()) {
                String licence = rs.getString("ll");

                if (licence.length() > 27) {
                    String version = licence.substring(8, 9);

                    if (version.equals("C")) {
                        version = licence.substring(27, 29);

                        if (version.equals("Z;") || version.equals("V;")) {
                            fctsupported = true;
                        }
                    }
                }
            }

            rs.close();
        }

        if (fctsupported) {
            getPersidByAppID();

            // Both sides of | are evaluated, and persid is "" rather than null after the lookup. A
            // <SN> appid gets the list without a persstam match.
            if (appid.startsWith("<SN>") | !persid.isEmpty()) {           // if sn registered, empty persid !
                returnString = getOpenProjects();
            }
        } else {
            returnString = "<not support function>";
        }

        return returnString;
    }

    /**
     * Looks up persstam by appid. An atm of 0, or no row at all, leaves persid empty; otherwise
     * filenr is used.
     */
    private void getPersidByAppID() throws SQLException {
        try (Connection conn = DBHandler.datasource.getConnection()) {
        
            persid = "";
            String sql = "select filenr,atm from persstam where appid=?";
            PreparedStatement statement = conn.prepareStatement(sql);
            statement.setString(1, appid);

            ResultSet rs = statement.executeQuery();
            if (rs.next()) {
                String mobile = rs.getString("atm");
                int isMobile = Integer.parseInt(mobile);
                if (isMobile == 0) {
                    persid = "";
                } else {
                    persid = rs.getString("filenr");
                }
            }
            rs.close();
        }
    }

    private String getOpenProjects() throws SQLException {
        String returnString = "";
        try (Connection conn = DBHandler.datasource.getConnection()) {

            // The query does not use persid, and it is cleared before the list is built.
            persid = "";

            String filterClause = "";
            // The filter is bound as a LIKE parameter wrapped in %, so "Bau" matches any name
            // containing it.
            if (!filter.isEmpty())
                filterClause = "name like ? AND ";     //filter sql query
        
            // Only rows with active equal to '1' and a non-null name are listed.
            String sql = "select name, code from projects where " + filterClause + "name is not null and active='1' order by name";

            PreparedStatement statement = conn.prepareStatement(sql);
            if (!filter.isEmpty())
                statement.setString(1, "%" + filter + "%");

            ResultSet rs = statement.executeQuery();

            // A null code becomes "", and each row is appended as code<#>name<CR>.
            while (rs.next()) {
                try {
                    String code = rs.getString("code");
                    if (code == null) {
                        code = "";
                    }

                    // Each UTF-8 byte becomes one ISO-8859-1 character, so "é" is sent as two
                    // characters. ASCII is unchanged.
                    if (useISO) {
                        code = new String(code.getBytes("UTF-8"), "ISO-8859-1");
                    }

                    String name = rs.getString("name");
                    if (useISO) {
                        name = new String(name.getBytes("UTF-8"), "ISO-8859-1");
                    }

                    if (name == null) {
                        name = "";
                    }

                    returnString = returnString + code + "<#>" + name + "<CR>";
                } catch (UnsupportedEncodingException ex) {
                    // Both charset names are standard on every Java platform. If this branch ran,
                    // only the current row would be dropped.
                    Logger.getLogger(GetOpenProjects.class.getName()).log(Level.SEVERE, null, ex);
                }
            }

            rs.close();
        }

        return returnString;
    }

    // <editor-fold defaultstate="collapsed" desc="HttpServlet methods. Click on the + sign on the left to edit the code.">
    /**
     * Handles the HTTP <code>GET</code> method.
     *
     * @param request servlet request
     * @param response servlet response
     * @throws ServletException if a servlet-specific error occurs
     * @throws IOException if an I/O error occurs
     */
    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {
        // GET and POST are handled identically.
        processRequest(request, response);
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
        processRequest(request, response);
    }

    /**
     * Returns a short description of the servlet.
     *
     * @return a String containing servlet description
     */
    @Override
    public String getServletInfo() {
        return "Short description";
    }// </editor-fold>

}
