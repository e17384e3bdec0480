// Stands in for Zebra's printer SDK, which no registry serves.
package com.zebra.sdk.printer;

import com.zebra.sdk.comm.Connection;
import com.zebra.sdk.comm.ConnectionException;

public class ZebraPrinterFactory {
    /** A printer that speaks ZPL; any other language is unknown here. */
    public static ZebraPrinter getInstance(Connection connection) throws ConnectionException, ZebraPrinterLanguageUnknownException {
        String languages = SGD.GET("device.languages", connection);
        if (!languages.toLowerCase().contains("zpl"))
            throw new ZebraPrinterLanguageUnknownException("Unknown printer language: " + languages);
        return new ZebraPrinter(connection);
    }
}
