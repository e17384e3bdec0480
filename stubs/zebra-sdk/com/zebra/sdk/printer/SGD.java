// Stands in for Zebra's printer SDK, which no registry serves: Set-Get-Do commands.
package com.zebra.sdk.printer;

import com.zebra.sdk.comm.Connection;
import com.zebra.sdk.comm.ConnectionException;

public class SGD {
    /** Asks the printer for a setting; the printer answers its value in double quotes. */
    public static String GET(String name, Connection connection) throws ConnectionException {
        connection.write("! U1 getvar \"" + name + "\"");
        return connection.read('\n').trim().replace("\"", "");
    }
}
