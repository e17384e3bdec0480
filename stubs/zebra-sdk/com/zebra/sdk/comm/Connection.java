// Stands in for Zebra's printer SDK, which no registry serves: a link to a printer.
package com.zebra.sdk.comm;

public interface Connection {
    void open() throws ConnectionException;

    void close() throws ConnectionException;

    boolean isConnected();

    /** Sends one command, ended by CRLF. */
    void write(String command) throws ConnectionException;

    /** Reads the printer's answer up to and including the character that ends it. */
    String read(char last) throws ConnectionException;
}
