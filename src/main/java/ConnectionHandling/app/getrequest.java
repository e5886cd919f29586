package ConnectionHandling.app;

import java.sql.SQLException;

/**
 * Answers an iClock terminal that asks for its pending commands
 */
public class getrequest {

    /**
     * Returns the oldest pending command of a terminal and marks it executed
     * @param terminalsn serial number of the terminal
     * @return the command as C:id:command, OK if there is none
     * @throws SQLException
     */
    String getCommand(String terminalsn) throws SQLException {
        String command = new UpdateClient().getCommand(terminalsn);
        if (command.isEmpty()) {
            command = "OK";
        }
        return command;
    }
}
