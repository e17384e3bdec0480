// Stands in for Zebra's printer SDK, which no registry serves.
package com.zebra.sdk.printer;

public class PrinterStatus {
    public final boolean isReadyToPrint;

    PrinterStatus(boolean isReadyToPrint) {
        this.isReadyToPrint = isReadyToPrint;
    }
}
