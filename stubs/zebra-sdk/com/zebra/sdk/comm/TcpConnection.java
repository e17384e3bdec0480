// Stands in for Zebra's printer SDK, which no registry serves: a real socket to a printer's port.
package com.zebra.sdk.comm;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

public class TcpConnection implements Connection {
    private static final int TIMEOUT_MS = 5000;
    private final String address;
    private final int port;
    private Socket socket;

    public TcpConnection(String address, int port) {
        this.address = address;
        this.port = port;
    }

    /** A link that this machine has no radio or port for reaches the printer stand-in at the setting zebra.standin. */
    protected TcpConnection() {
        String[] standIn = System.getProperty("zebra.standin", "localhost:9100").split(":");
        address = standIn[0];
        port = Integer.parseInt(standIn[1]);
    }

    @Override
    public void open() throws ConnectionException {
        try {
            socket = new Socket();
            socket.connect(new InetSocketAddress(address, port), TIMEOUT_MS);
            socket.setSoTimeout(TIMEOUT_MS);
        } catch (IOException e) {
            socket = null;
            throw new ConnectionException("Cannot open " + address + ":" + port + ": " + e.getMessage());
        }
    }

    @Override
    public void close() throws ConnectionException {
        try {
            if (socket != null) socket.close();
        } catch (IOException e) {
            throw new ConnectionException(e.getMessage());
        } finally {
            socket = null;
        }
    }

    @Override
    public boolean isConnected() {
        return socket != null && socket.isConnected() && !socket.isClosed();
    }

    @Override
    public void write(String command) throws ConnectionException {
        if (!isConnected()) throw new ConnectionException("Connection is not open");
        try {
            socket.getOutputStream().write((command + "\r\n").getBytes(StandardCharsets.US_ASCII));
            socket.getOutputStream().flush();
        } catch (IOException e) {
            throw new ConnectionException(e.getMessage());
        }
    }

    @Override
    public String read(char last) throws ConnectionException {
        if (!isConnected()) throw new ConnectionException("Connection is not open");
        StringBuilder answer = new StringBuilder();
        try {
            InputStream in = socket.getInputStream();
            for (int c = in.read(); c != last; c = in.read()) {
                if (c < 0) throw new ConnectionException("The printer closed the connection");
                answer.append((char) c);
            }
        } catch (IOException e) {
            throw new ConnectionException(e.getMessage());
        }
        return answer.append(last).toString();
    }
}
