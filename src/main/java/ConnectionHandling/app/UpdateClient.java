package ConnectionHandling.app;

import java.sql.SQLException;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Hands the pending command of the commandq table to the terminal or app that asks for it
 */
public class UpdateClient {

    /**
     * Returns the oldest pending command of a terminal and marks it executed, so that the next
     * call gets the next one
     * @param sn serial number of the terminal
     * @return the command as C:id:command, empty if there is none
     */
    String getCommand(String sn) {
        String command = Ws875.getCommand(sn);
        if (!command.isEmpty()) {
            try {
                // The command has the form C:id:command, so the second field is the id;
                // C:4711:SEND USERS gives 4711, and that row is marked so the next call moves on.
                new Ws875().UpdateCommandSentStatus(command.split(":")[1]);
            } catch (SQLException ex) {
                Logger.getLogger(UpdateClient.class.getName()).log(Level.SEVERE, null, ex);
                command = "";       // not handed on while it can't be marked sent
            }
        }
        return command;
    }
}
