// Stands in for a Zebra label printer (a device): a small TCP server on localhost that answers the
// commands that the module's printer SDK sends and keeps every other command it receives.
// Run: java stubs/host/standin/PrinterStandIn.java [port] [name] [--not-ready]
package standin;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class PrinterStandIn implements AutoCloseable {
    /** The labels (^XA … ^XZ) and commands such as ~JC, in the order they came. */
    public final List<String> received = new CopyOnWriteArrayList<>();
    public volatile boolean ready;
    private final String name;
    private final ServerSocket server;

    public PrinterStandIn(int port, String name, boolean ready) throws IOException {
        this.name = name;
        this.ready = ready;
        server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        new Thread(this::accept, "printer-stand-in").start();
    }

    private void accept() {
        while (!server.isClosed()) {
            try {
                Socket client = server.accept();
                new Thread(() -> serve(client)).start();
            } catch (IOException e) {
                return;
            }
        }
    }

    private void serve(Socket client) {
        try (client; BufferedReader in = new BufferedReader(new InputStreamReader(client.getInputStream(), StandardCharsets.US_ASCII))) {
            OutputStream out = client.getOutputStream();
            String command = "";
            for (String line = in.readLine(); line != null; line = in.readLine()) {
                command += line;
                if (command.startsWith("^XA") && !command.contains("^XZ")) continue;
                String answer = answer(command);
                if (answer != null) {
                    out.write(answer.getBytes(StandardCharsets.US_ASCII));
                    out.flush();
                } else {
                    received.add(command);
                    System.out.println("printer stand-in received: " + command);
                }
                command = "";
            }
        } catch (IOException e) {
            // The client went away.
        }
    }

    private String answer(String command) {
        if (command.equals("~HQES"))
            return "\u0002\r\n PRINTER STATUS\r\n   ERRORS:         " + (ready ? "0 00000000 00000000" : "1 00000000 00000002")
                    + "\r\n   WARNINGS:       0 00000000 00000000\r\n\u0003";
        if (!command.startsWith("! U1 getvar \"")) return null;
        String setting = command.substring(13, command.length() - 1);
        String value = setting.equals("device.friendly_name") ? name : setting.equals("device.languages") ? "zpl" : "?";
        return "\"" + value + "\"\r\n";
    }

    @Override
    public void close() throws IOException {
        server.close();
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 9100;
        String name = args.length > 1 ? args[1] : "Zebra stand-in";
        boolean ready = !(args.length > 2 && args[2].equals("--not-ready"));
        new PrinterStandIn(port, name, ready);
        System.out.println("printer stand-in \"" + name + "\" on localhost:" + port + (ready ? ", ready" : ", not ready"));
    }
}
