// Stands in for Zebra's printer SDK, which no registry serves: a printer that speaks ZPL.
package com.zebra.sdk.printer;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;

import com.zebra.sdk.comm.Connection;
import com.zebra.sdk.comm.ConnectionException;

import java.io.IOException;

public class ZebraPrinter {
    private final Connection connection;

    ZebraPrinter(Connection connection) {
        this.connection = connection;
    }

    /** ~HQES answers a block framed by STX and ETX; the first number of its ERRORS line is 0 when nothing is wrong. */
    public PrinterStatus getCurrentStatus() throws ConnectionException {
        connection.write("~HQES");
        String status = connection.read('\u0003');
        int errors = status.indexOf("ERRORS:");
        if (errors < 0) throw new ConnectionException("No status from the printer");
        return new PrinterStatus(status.substring(errors + 7).trim().startsWith("0 "));
    }

    public void calibrate() throws ConnectionException {
        connection.write("~JC");
    }

    /** Sends the image as a ^GFA graphic field, one bit for each dark pixel. */
    public void printImage(String path, int x, int y, int width, int height, boolean insideFormat) throws ConnectionException, IOException {
        Bitmap image = BitmapFactory.decodeFile(path);
        if (image == null) throw new IOException("Cannot decode " + path);
        Bitmap scaled = Bitmap.createScaledBitmap(image, width, height, true);
        int bytesPerRow = (width + 7) / 8;
        StringBuilder hex = new StringBuilder();
        for (int row = 0; row < height; row++) {
            for (int column = 0; column < bytesPerRow * 8; column += 8) {
                int bits = 0;
                for (int bit = 0; bit < 8; bit++) {
                    int pixel = column + bit < width ? scaled.getPixel(column + bit, row) : Color.WHITE;
                    if (Color.red(pixel) + Color.green(pixel) + Color.blue(pixel) < 3 * 128) bits |= 0x80 >> bit;
                }
                hex.append(String.format("%02X", bits));
            }
        }
        int total = bytesPerRow * height;
        String field = "^FO" + x + "," + y + "^GFA," + total + "," + total + "," + bytesPerRow + "," + hex + "^FS";
        connection.write(insideFormat ? field : "^XA" + field + "^XZ");
    }
}
