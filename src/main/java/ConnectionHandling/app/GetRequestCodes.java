package ConnectionHandling.app;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Servlet getting the function codes available for make requests (absences)
 */
public class GetRequestCodes extends HttpServlet {

    // current request-data
    private HttpServletRequest cRequest;
    private HttpServletResponse cResponse;

    // http-request arguments
    private Map<String, String[]> params;

    // variables to handle the request
    private String persid;
    private String appid;

    boolean useISO=true;
    
    /**
     * An empty result (no codes, or a logged SQL error) leaves the response without a body or
     * content type.
     */
    protected void processRequest(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {

        cRequest=request;
        cResponse=response;
        String returnString=manageRequest();
        
        if (!returnString.isEmpty()){
            cResponse.setContentType("text/plain");
            try (PrintWriter out = cResponse.getWriter()) {
                out.println(returnString);
            }
        }
        
    }

    // Requests management ----------------------------------------------------
    String manageRequest() throws IOException{
        String returnString="";
        
        // check the license for this function
        try {
            Connection conn = DBHandler.datasource.getConnection();
            Statement statement = conn.createStatement();
            String sql = "select ll from lctmp";

            // check for the licence --------------------------------------------
            boolean fctsupported=false;
            ResultSet rs = statement.executeQuery(sql);
            if (rs.next()) {
                String licence = rs.getString("ll");
                // Only the first row of lctmp counts: its text must have "C" at index 8 and "Z;"
                // at indices 27-28. With no row the function is treated as unsupported.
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
                returnString=getEnabledFunctioncodes();
                
            } else {
                // This marker reads "not support", while the other servlets send "<not supported
                // function>".
                returnString="<not support function>";
            }
        } catch (SQLException ex) {
            Logger.getLogger(GetRequestCodes.class.getName()).log(Level.SEVERE, null, ex);
        }
            
        return returnString;
    }

    /* getEnabledFunctioncodes returns a <CR> separated string containing the following for each available function
            code<#>name<CR>
    */
    private String getEnabledFunctioncodes() {
        String returnString="";

        try {
            Connection conn = DBHandler.datasource.getConnection();
            Statement statement = conn.createStatement();

            persid = "";
            // Lists codes above 0 that have a group set, function 0 or 1 and chlog 'F', sorted by
            // name. apgroup_id is compared as text against '0'.
            String sql = "select name, code from mcdef where code > 0 AND apgroup_id>'0' AND apgroup_id is not null AND (function=0 OR function=1) AND chlog='F' order by name";

            // get all the enabled function codes --------------------------------------------
            ResultSet rs = statement.executeQuery(sql);
            while (rs.next()){
                try {
                    String code=rs.getString("code");

                    String name=rs.getString("name");
                    // Each UTF-8 byte is re-read as one ISO-8859-1 char, so a writer using the
                    // servlet default ISO-8859-1 sends the original UTF-8 bytes: "é" becomes "Ã©"
                    // here and goes out as bytes C3 A9.
                    if (useISO) name = new String (name.getBytes("UTF-8"), "ISO-8859-1");

                    // "<#>" and "<CR>" are literal marker texts, not control characters. The only
                    // real line break is the one println adds after the whole list.
                    returnString += code+"<#>"+name+"<CR>";


                } catch (UnsupportedEncodingException ex) {
                    // Both charsets are required on every Java platform, so this branch is not
                    // reached. If it were, the row would be left out.
                    Logger.getLogger(GetRequestCodes.class.getName()).log(Level.SEVERE, null, ex);
                }
            }
            rs.close();
            conn.close();
        } catch (SQLException ex) {
            Logger.getLogger(GetRequestCodes.class.getName()).log(Level.SEVERE, null, ex);
        }

        return  returnString;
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
