/*
 * Sends HTML notification emails over SMTP, using mail settings and localized texts read from
 * database tables, and writes send failures back to the database. The constructor runs
 * setupEnvironment, which loads the message texts and the server options into fields. Callers then
 * store the positional data with setAppInfo and call generateEditorEmails or
 * generateEmployeeEmails. These look up addresses, fill cclist and hand off to createAndSendEmail,
 * which picks a subject, builds msgText from app and calls sendEmailMessage. All of this state
 * lives in mutable fields that each send overwrites, so setAppInfo must come before the generate
 * call that uses it.
 */
package ConnectionHandling.app.tools;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.mail.Authenticator;
import javax.mail.BodyPart;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.sql.DataSource;

public class EmailCenter
{

   /**
    * Every database method opens its own connection from this source and closes it on the normal
    * path.
    */
   public DataSource dataSource;

   private String emailAddressTo = new String();
   private String msgSubject = new String();
   private String msgText = new String();
   /**
    * Keyed by staticid id, with the text taken from the configured language column; it stays null
    * if the lookup returns no rows or fails, and must be non-null before createAndSendEmail runs.
    */
   private HashMap<String, String> messages; // messages id from DB
   /**
    * Cleared by setupEnvironment when the mailserver option is empty; while false,
    * sendEmailMessage builds nothing and sends nothing.
    */
   private boolean isActive = true; // is there any hostname in options
   private String userName = new String();
   private String password = new String();
   private String hostName = new String();
   private String hostPort = new String();
   private String webserver = new String();
   /**
    * Holds the raw option value ("0", "1", "2" or empty) until sendEmailMessage overwrites it in
    * place with a protocol name.
    */
   private String tls = new String();
   /**
    * A value of 0 selects SSL from the start of the connection and 1 selects a STARTTLS upgrade;
    * any other value adds neither set of properties.
    */
   private Integer emailEnc = 0;

   private String emailAddressFrom = new String();

   /**
    * Positional fields: app[0] chooses the layout ("0", "3", "7" or "9") and the other entries are
    * placed into the HTML as they are; for layout "3", app[3] and app[4] also feed the calendar
    * dates and app[6] the summary.
    */
   private String[] app;
   private boolean sendICal = false;

   /**
    * Replaced wholesale by the generate methods, and the list they pass in also contains the TO
    * address as its first entry.
    */
   private List<String> cclist = new ArrayList<String>();

   /**
    * Configuration is loaded once, here; option lookups that fail are logged and yield empty
    * strings, which leaves isActive false and turns later sends into no-ops.
    */
   public EmailCenter(DataSource ds) throws IclockException
   {
      this.dataSource = ds;
      setupEnvironment();
   }

   /**
    * mailswitch 1 and 2 choose their own subject and closing text, and any other value takes the
    * default branch; cases 1 and 2 index app without a null check, so app must already be set.
    */
   public void createAndSendEmail(String emailAddressTo, int mailswitch) throws IclockException
   {
      this.emailAddressTo = emailAddressTo;
      // Reset on every call so that a calendar part from an earlier send is not attached to this
      // one.
      sendICal = false;

      switch (mailswitch)
      {
         case 1: // subject id=ID000836
            msgSubject = messages.get("ID000836");
            switch (app[0])
            {
               case "0":
                  msgText = "<html><body><div style=\"width: 500px;\"><p><strong>" + app[1]
                          + "</strong></p><p>" + app[2] + "</p><p>" + app[3] + "</p>"
                          + "<p>" + app[4] + "</p><p>" + app[5] + "</p>";
                  break;
               case "3":
                  msgText = "<html><body><div style=\"width: 500px;\"><p><strong>" + app[1]
                          + "</strong></p><p>" + app[2] + "</p><p>" + app[3] + " - " + app[4]
                          + "</p><p>" + app[5] + "</p>" + "<p>" + app[6] + "</p>";
                  // This is the only place sendICal becomes true, so the "3" layout in case 2 or
                  // in the default branch is sent as plain HTML with no calendar part.
                  sendICal = true;
                  break;
               case "7":
                  msgText = "<html><body><div style=\"width: 500px;\"><p><strong>" + app[1]
                          + "</strong></p><p>" + app[2] + "</p><p>" + app[3] + "</p>"
                          + "<p>" + app[4] + "</p><p>" + app[5] + "</p>";
                  break;
               case "9":
                  msgText = "<html><body><div style=\"width: 500px;\"><p><strong>" + app[1]
                          + "</strong></p><p>" + app[2] + "</p><p>" + app[3] + " - " + app[4]
                          + "</p><p>" + app[4] + "</p>" + "<p>" + app[5] + "</p>";
                  break;
            }

            // Adds the case-specific closing paragraph and closes the div, body and html elements
            // that the layout strings opened.
            msgText += "<p>" + messages.get("ID000837")
                    + "</p></div></body></html>";
            break;

         case 2: // subject id=ID000834
            msgSubject = messages.get("ID000834");
            switch (app[0])
            {
               case "0":
                  msgText = "<html><body><div style=\"width: 500px;\"><p><strong>" + app[1]
                          + "</strong></p><p>" + app[2] + "</p><p>" + app[3] + "</p>"
                          + "<p>" + app[4] + "</p><p>" + app[5] + "</p>";
                  break;
               case "3":
                  msgText = "<html><body><div style=\"width: 500px;\"><p><strong>" + app[1]
                          + "</strong></p><p>" + app[2] + "</p><p>" + app[3] + " - " + app[4]
                          + "</p><p>" + app[5] + "</p>" + "<p>" + app[6] + "</p>";
                  break;
               case "7":
                  msgText = "<html><body><div style=\"width: 500px;\"><p><strong>" + app[1]
                          + "</strong></p><p>" + app[2] + "</p><p>" + app[3] + "</p>"
                          + "<p>" + app[4] + "</p><p>" + app[5] + "</p>";
                  break;
               case "9":
                  msgText = "<html><body><div style=\"width: 500px;\"><p><strong>" + app[1]
                          + "</strong></p><p>" + app[2] + "</p><p>" + app[3] + " - " + app[4]
                          + "</p><p>" + app[4] + "</p>" + "<p>" + app[5] + "</p>";
                  break;
            }

            msgText += "<p>" + messages.get("ID000835")
                    + "</p></div></body></html>";
            break;

         // ID000838 - subject
         default:
            msgSubject = messages.get("ID000838");
            // The null and length check chooses between the layout switch and the generic fallback
            // text in the else branch.
            if (app != null && app.length >= 3)
            {
               switch (app[0])
               {
                  case "0":
                     msgText = "<html><body><div style=\"width: 500px;\"><p><strong>"
                             + app[1] + "</strong></p><p>" + app[2] + "</p><p>" + app[3]
                             + "</p>" + "<p>" + app[4] + "</p><p>" + app[5] + "</p>";
                     break;
                  case "3":
                     msgText = "<html><body><div style=\"width: 500px;\"><p><strong>"
                             + app[1] + "</strong></p><p>" + app[2] + "</p><p>" + app[3]
                             + " - " + app[4] + "</p><p>" + app[5] + "</p>" + "<p>"
                             + app[6] + "</p>";
                     break;
                  case "7":
                     msgText = "<html><body><div style=\"width: 500px;\"><p><strong>"
                             + app[1] + "</strong></p><p>" + app[2] + "</p><p>" + app[3]
                             + "</p>" + "<p>" + app[4] + "</p><p>" + app[5] + "</p>";
                     break;
                  case "9":
                     msgText = "<html><body><div style=\"width: 500px;\"><p><strong>"
                             + app[1] + "</strong></p><p>" + app[2] + "</p><p>" + app[3]
                             + " - " + app[4] + "</p><p>" + app[4] + "</p>" + "<p>"
                             + app[5] + "</p>";
                     break;
               }
            }
            else
            {
               msgText = "<html><body><div style=\"width: 500px;\"><p>"
                       + messages.get("ID000835")
                       + "</p></div></body></html>";
            }

            // The link is appended after the closing tags already in msgText, and only when the
            // webserver option is non-empty.
            if (webserver != null && !webserver.isEmpty())
               msgText += "<p><BR><BR><a href=\"" + webserver
                       + "\">Smart Time Plus Webclient</a></p>" + "</div></body></html>";
            break;
      }

      // Sends using the fields just assigned, together with the current cclist and the
      // configuration loaded earlier.
      sendEmailMessage();

   }

   /**
    * Builds a new Session from the current fields on every call, so changes made through the
    * setters take effect on the next send.
    */
   private void sendEmailMessage() throws IclockException // SMTP email
   {
      Properties props = new Properties();
      Session session;

      if (isActive)
      {
         // A non-empty user name selects the authenticated path, which is the only path that
         // applies TLS settings.
         if (userName != null && !userName.isEmpty())
         { // true = autentifizieren
            props.put("mail.smtp.auth", "true");

            // Available protocols: SSLv2Hello,SSLv3,TLSv1,TLSv1.1,TLSv1.2
            if (tls == null || tls.isEmpty())
            {
               tls = "TLSv1"; // 0
            }
            else
            {
               // Maps the option values: "1" becomes TLSv1.1, "2" becomes TLSv1.2, and any other
               // non-empty value becomes TLSv1; the result is written back into the field.
               switch (tls)
               {
                  case "1":
                     tls = "TLSv1.1";
                     break;
                  case "2":
                     tls = "TLSv1.2";
                     break;
                  case "0":
                  default:
                     tls = "TLSv1"; // 0
                     break;
               }
            }

            // Case 0 sets mail.smtp.ssl.enable so TLS starts as soon as the connection opens,
            // while case 1 starts in plain text and upgrades through STARTTLS.
            switch (emailEnc)
            {
               case 0:
                  props.put("mail.smtp.ssl.enable", "true"); // SSL/TLS enc
                  props.put("mail.smtp.ssl.checkserveridentity", "true");

                  props.put("mail.smtp.ssl.protocols", tls); // Available protocols:
                                                             // SSLv2Hello,SSLv3,TLSv1,TLSv1.1,TLSv1.2
                  break;
               case 1:
                  // Available protocols: SSLv2Hello,SSLv3,TLSv1,TLSv1.1,TLSv1.2
                  props.put("mail.smtp.starttls.enable", "true"); // STARTTLS enc
                  props.put("mail.smtp.ssl.checkserveridentity", "true");

                  props.put("mail.smtp.ssl.protocols", tls);
                  break;
            }
            props.put("mail.smtp.host", hostName); // SMTP Host
            props.put("mail.smtp.port", hostPort); // SMTP Port

            // Values are in milliseconds, so connecting and each read on the socket wait at most
            // two seconds.
            props.put("mail.smtp.timeout", 2000); // Timeout
            props.put("mail.smtp.connectiontimeout", 2000); // Timeout

            // create Authenticator object to pass in Session.getInstance argument
            session = Session.getInstance(props, new Authenticator()
            {
               // Called by JavaMail when the server asks for credentials; it reads userName and
               // password at that moment rather than copying them when the session is created.
               @Override
               protected PasswordAuthentication getPasswordAuthentication()
               {
                  return new PasswordAuthentication(userName, password);
               }
            });
         }
         else
         { // false = keine Autentifizierung
            // Without a user name the connection is plain SMTP, with STARTTLS switched off
            // explicitly.
            props.put("mail.smtp.auth", "false");
            props.put("mail.smtp.starttls.enable", "false"); // disable STARTTLS

            props.put("mail.smtp.host", hostName); // SMTP Host
            props.put("mail.smtp.port", hostPort); // SMTP Port

            props.put("mail.smtp.timeout", 2000); // Timeout
            props.put("mail.smtp.connectiontimeout", 2000); // Timeout

            session = Session.getInstance(props);
         }
         // A failure while building or sending is logged to the database and never reaches the
         // caller.
         try
         {
            // create a default MimeMessage object
            Message message = new MimeMessage(session);

            // set From: header field of the header
            message.setFrom(new InternetAddress(emailAddressFrom));

            // InternetAddress.parse accepts a comma-separated list, so one entry can add several
            // CC addresses; because cclist includes the TO address, the main recipient also
            // appears in CC.
            if (!cclist.isEmpty()) // add cc list
            {
               for (String address : cclist)
               {
                  message.addRecipients(Message.RecipientType.CC,
                          InternetAddress.parse(address));
               }
            }

            // add recipients as TO
            message.setRecipients(Message.RecipientType.TO,
                    InternetAddress.parse(emailAddressTo));

            // set Subject: header field
            message.setSubject(msgSubject);

            // create multipart message to generate iCal file
            if (sendICal)
            {
               // In a multipart/alternative, parts are ordered by increasing preference, so the
               // HTML part goes first and the calendar part second.
               Multipart multipart = new MimeMultipart("alternative");
               // Parses app[3] and app[4] as dates, so these must have the fixed layout that
               // buildCalendarPart expects.
               BodyPart calendarBodyPart = buildCalendarPart();
               BodyPart messageBodyPart = buildHtmlTextPart();
               multipart.addBodyPart(messageBodyPart);
               multipart.addBodyPart(calendarBodyPart);
               message.setContent(multipart);
            }
            else // else construct text message
            {
               // set the message body
               message.setContent(msgText, "text/html");
            }
            // Send message
            Transport.send(message);
         }
         catch (MessagingException e)
         {
            // The format "yyyy" followed by "MM" produces six digits naming a monthly table, log
            // plus year plus month, while the full timestamp fills the datetime column.
            Date currtime = new Date();
            DateFormat year = new SimpleDateFormat("yyyy");
            DateFormat month = new SimpleDateFormat("MM");
            DateFormat timestampformat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            String currentdate = year.format(currtime) + month.format(currtime);
            String timestamp = timestampformat.format(currtime);
            insertMailDebugMsg(currentdate, timestamp, e);
         }
      }
   }

   /**
    * The first address found becomes TO and the whole list, including that first address, becomes
    * CC; mailswitch 0 sends through the default branch, and nothing is sent when no address is
    * found.
    */
   public void generateEditorEmails(List<String> maids) throws IclockException,
           SQLException
   {
      List<String> emails = getEmailForIDs(maids); // CC if more than one

      String firstrec = null;
      if (emails.size() > 0) // at least one email
      {
         firstrec = emails.get(0); // first is TO, everyone else is CC in sendEmailMessage
         cclist = emails; // everyone is CC
         createAndSendEmail(firstrec, 0);
      }

   }

   /**
    * decswitch is passed straight through as mailswitch, and the single address is used as both TO
    * and the one CC entry.
    */
   public void generateEmployeeEmails(String maid, int decswitch)
           throws IclockException, SQLException
   {
      List<String> idList = new ArrayList<>();
      idList.add(maid);
      List<String> email = getEmailForIDs(idList);

      if (email.size() > 0) // at least one email
      {
         cclist = email;
         createAndSendEmail(email.get(0), decswitch); // TO
      }

   }

   /**
    * Public, so it can be called again to reload the texts and options; isActive is only ever
    * cleared here and is never set back to true.
    */
   public void setupEnvironment() throws IclockException
   {

      getMailMessages();

      hostName = getOptionValue("mailserver");
      hostPort = getOptionValue("mailserver_port");
      userName = getOptionValue("mailserver_user");
      password = getOptionValue("mailserver_pass");
      emailAddressFrom = getOptionValue("absender");
      webserver = getOptionValue("webserver");
      tls = getOptionValue("TLS");

      // Only the host name decides whether sending is enabled; an empty port or sender address
      // does not.
      if (hostName == null || hostName.isEmpty())
      {
         isActive = false;
      }

      // encryption
      String sEmailEnc = getOptionValue("mailenc");
      // A non-numeric mailenc value makes Integer.parseInt throw NumberFormatException, which is
      // unchecked and escapes from the constructor.
      if (sEmailEnc != null && !sEmailEnc.isEmpty())
         emailEnc = Integer.parseInt(sEmailEnc);

   }

   // Uses bare-bone method to inject ical in email
   private BodyPart buildCalendarPart()
   {
      // Dates are read by fixed character positions: day from characters 0–1, month from 3–4 and
      // year from 6–9, so with "05.03.xxxx" the month substring "03" gives 3, and subtracting 1
      // gives 2, which is Calendar.MARCH.
      BodyPart calendarPart = new MimeBodyPart();

      DateFormat iCaldateFormat = new SimpleDateFormat("yyyyMMdd'T'HHmmss");

      Calendar cal = Calendar.getInstance();
      int date = Integer.valueOf(app[3].substring(0, 2));
      int month = Integer.valueOf(app[3].substring(3, 5)) - 1; // Calendar codes January
                                                               // as a zero
      int year = Integer.valueOf(app[3].substring(6, 10));
      // This five-argument set clears hour and minute but leaves the seconds and milliseconds from
      // getInstance, so the formatted times carry the current second.
      cal.set(year, month, date, 0, 0);
      Date start = cal.getTime();

      date = Integer.valueOf(app[4].substring(0, 2));
      month = Integer.valueOf(app[4].substring(3, 5)) - 1;
      year = Integer.valueOf(app[4].substring(6, 10));
      cal.set(year, month, date, 0, 0);
      Date end = cal.getTime();

      // DTSTAMP repeats the start time, times are formatted in local time with no zone suffix, and
      // SUMMARY comes from app[6].
      String calendarContent =
              "BEGIN:VCALENDAR\nPRODID: smart time plus webclient\nVERSION:2.0\nBEGIN:VEVENT\nDTSTAMP:"
                      + iCaldateFormat.format(start) + "\nDTSTART:"
                      + iCaldateFormat.format(start) + "\nDTEND:" + iCaldateFormat.format(end)
                      + "\nSUMMARY: " + app[6] + "\nDESCRIPTION:\nEND:VEVENT\nEND:VCALENDAR";

      try
      {
         calendarPart.addHeader("Content-Class", "urn:content-classes:calendarmessage");
         // method=CANCEL in the content type tells calendar clients that the event is a
         // cancellation rather than an invitation.
         calendarPart.setContent(calendarContent, "text/calendar;method=CANCEL");
      }
      catch (MessagingException e)
      {
         // On failure the stack trace is printed and the part is returned anyway, possibly without
         // its content.
         e.printStackTrace();
      }
      return calendarPart;
   }

   private BodyPart buildHtmlTextPart() throws MessagingException
   {
      MimeBodyPart descriptionPart = new MimeBodyPart();
      // Declares UTF-8 explicitly, whereas the single-part branch in sendEmailMessage sets
      // "text/html" with no charset.
      descriptionPart.setContent(msgText, "text/html; charset=utf-8");
      return descriptionPart;
   }

   public void setEmailAddressTo(String emailAddressTo)
   {
      this.emailAddressTo = emailAddressTo;
   }

   public void setSubject(String subject)
   {
      this.msgSubject = subject;
   }

   public void setMessageText(String msgText)
   {
      this.msgText = msgText;
   }

   public void setEmailAddressFrom(String emailAddressFrom)
   {
      this.emailAddressFrom = emailAddressFrom;
   }

   public void setuserName(String userName)
   {
      this.userName = userName;
   }

   public void setPassword(String password)
   {
      this.password = password;
   }

   public void setHostname(String hostName)
   {
      this.hostName = hostName;
   }

   public void setHostport(String hostPort)
   {
      this.hostPort = hostPort;
   }

   /**
    * Stores the array reference itself, so later changes to the caller's array show up in the next
    * send.
    */
   public void setAppInfo(String[] appinfo)
   {
      app = appinfo;
   }

   /**
    * Writes one row per failed send into the monthly log table chosen by currentdate; database
    * errors here are only printed.
    */
   public void insertMailDebugMsg(String currentdate, String timestamp, MessagingException e)
   {
      try
      {
         Connection conn = dataSource.getConnection();
         String sql = "insert into log" + currentdate + " (datetime,"
                 + "computer, buffer) values (?, ?, ?)";
         String msg = e.getMessage();

         // When the top-level message is empty, the text of the first nested exception is appended
         // once.
         if (msg.isEmpty())
         {
            Exception e2 = e.getNextException();
            if (e2 != null)
            {
               msg += e2.getLocalizedMessage();
               e2 = e.getNextException();
            }
         }

         // A message of 200 characters, for example, is cut to its first 150 characters before the
         // insert.
         if (msg.length() > 150)
         { // keep it under 150 char
            msg = msg.substring(0, 150);
         }

         PreparedStatement statement = conn.prepareStatement(sql);
         statement.setString(1, timestamp);
         // The computer column holds the fixed tag EMAIL, which marks these rows as coming from
         // mail sending.
         statement.setString(2, "EMAIL");
         statement.setString(3, msg);
         statement.executeUpdate();

         conn.close();
      }
      catch (SQLException ex)
      {
         // Not rethrown, so a logging failure after a send failure is visible only on standard
         // error.
         System.err.println(ex);
      }

   }

   // get editor email addresses using MAid
   public List<String> getEmailForIDs(List<String> IDs) throws SQLException
   {
      // Builds an IN list by concatenating the ids as bare literals: ["12", "", "7"] gives "in
      // (12,7", and after the last comma is dropped and ")" appended, "in (12,7)". With no
      // non-empty id the trim removes the opening parenthesis instead, and the query fails with
      // SQLException.
      Connection conn = dataSource.getConnection();
      Statement statement = conn.createStatement();
      String sql = "select email from persstam where filenr in (";
      for (String id : IDs)
      {
         if (id != null && !id.isEmpty())
         { // skip missing IDs
            sql = sql.concat(id + ",");
         }
      }

      sql = sql.substring(0, sql.length() - 1); // drop the last comma
      sql = sql.concat(")");
      ResultSet rs = statement.executeQuery(sql);

      List<String> emailList = new ArrayList<>();
      while (rs.next())
      {
         String email = rs.getString("email");
         if (email.length() > 5)
         { // skip values too short to be an address
            emailList.add(email);
         }
      }

      rs.close();
      conn.close();
      return emailList;

   }

   /**
    * Returns "" when no row matches or the query fails, and whatever rs.getString gives for buffer
    * otherwise; the id is placed inside double quotes in the SQL text.
    */
   String getOptionValue(String value)
   {
      String retval = "";

      try
      {
         String sql = "select buffer from generaloptions where id=\"" + value + "\"";
         Connection conn = dataSource.getConnection();
         Statement statement = conn.createStatement();
         ResultSet rs = statement.executeQuery(sql);

         if (rs.next())
         {
            // Retrieve by column name
            retval = rs.getString("buffer");
         }
         rs.close();

         conn.close();
      }
      catch (SQLException ex)
      {
         Logger.getLogger(EmailCenter.class.getName()).log(Level.SEVERE, null, ex);
      }

      return retval;
   }

   /**
    * A Language option of "0", or a missing one, reads the "text" column; any other value v reads
    * column "lang" + v, so "2" reads "lang2".
    */
   private void getMailMessages()
   {
      try
      {
         Connection conn = dataSource.getConnection();
         Statement statement = conn.createStatement();

         String lang = "text"; // default language column
         String sql = "select buffer from generaloptions where id=\"Language\"";

         ResultSet rs = statement.executeQuery(sql);
         if (rs.next())
         {
            String dblang = rs.getString("buffer");
            if (dblang != null && !dblang.equals("0"))
               lang = "lang" + dblang;
         }
         rs.close();

         sql =
                 "select id, " + lang + " from staticid where id in (\"ID000834\", \"ID000835\", "
                         + "\"ID000836\", \"ID000837\", \"ID000838\", \"ID000839\")";

         // Six message ids are requested, and the map is created only when at least one row comes
         // back.
         rs = statement.executeQuery(sql);
         if (rs.next())
         {
            String id;
            String text;
            messages = new HashMap<>();
            do
            {
               id = rs.getString("id");
               text = rs.getString(lang);
               messages.put(id, text);
            }
            while (rs.next());
         }

         rs.close();

         conn.close();
      }
      catch (SQLException ex)
      {
         Logger.getLogger(EmailCenter.class.getName()).log(Level.SEVERE, null, ex);
      }
   }

}
