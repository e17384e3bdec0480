// Stands in for Zebra's printer SDK, which no registry serves: instead of a broadcast it tries the
// printer port of each host of the setting zebra.discovery.hosts (comma-separated, localhost when unset).
package com.zebra.sdk.printer.discovery;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

public class NetworkDiscoverer {
    public static void findPrinters(DiscoveryHandler handler) {
        for (String entry : System.getProperty("zebra.discovery.hosts", "localhost").split(",")) {
            String host = entry.trim();
            InetSocketAddress printerPort = new InetSocketAddress(host, 9100);
            if (printerPort.isUnresolved()) {
                handler.discoveryError("Unknown host: " + host);
                return;
            }
            try (Socket socket = new Socket()) {
                socket.connect(printerPort, 1000);
                handler.foundPrinter(new DiscoveredPrinter(host));
            } catch (IOException e) {
                // No printer answers there.
            }
        }
        handler.discoveryFinished();
    }
}
