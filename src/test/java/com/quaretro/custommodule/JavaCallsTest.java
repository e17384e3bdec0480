/*
 * Exercises the module's synchronous calls: turning the 16×2 test PNG into a ZPL ^GFA label
 * string, the null results for input it cannot convert, and appending timestamped lines to log.txt
 * in the app's files directory.
 */
package com.quaretro.custommodule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

public class JavaCallsTest extends ModuleTestBase {
    @Test
    public void convertBitmapToZplGFATurnsTheImageIntoOneLabel() throws Exception {
        String png = png();
        // At 16×2 each row is two bytes (FF00, then 00FF), giving 4 bytes in total and 2 per row.
        // Unlike LABEL, this string has newlines between commands and no ^FS.
        assertEquals("^XA\n^FO0,0\n^GFA,4,4,2,FF0000FF\n^XZ", module.convertBitmapToZplGFA(png, 16, 2));
        // Halved, each row keeps its dark half: F0 and 0F.
        assertEquals("^XA\n^FO0,0\n^GFA,2,2,1,F00F\n^XZ", module.convertBitmapToZplGFA(png, 8, 2));
    }

    @Test
    public void convertBitmapToZplGFAGivesNullForWhatItCannotConvert() throws Exception {
        File text = folder.newFile();
        Files.writeString(text.toPath(), "not an image");
        assertNull(module.convertBitmapToZplGFA(null, 16, 2));
        // A zero width, a negative height and a file that is not an image should each give null
        // rather than throw.
        assertNull(module.convertBitmapToZplGFA(png(), 0, 2));
        assertNull(module.convertBitmapToZplGFA(png(), 16, -1));
        assertNull(module.convertBitmapToZplGFA(text.getPath(), 16, 2));
    }

    @Test
    public void writeLogAppendsATimestampedLine() throws Exception {
        ZebraCustomModule.writeLog(app, "first");
        ZebraCustomModule.writeLog(app, "second");
        List<String> lines = Files.readAllLines(new File(app.getFilesDir(), "log.txt").toPath());
        assertEquals(2, lines.size());
        // Each line is "yyyy-MM-dd HH:mm:ss - message", and the second call appends below the
        // first.
        assertTrue(lines.get(0), lines.get(0).matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d - first"));
        assertTrue(lines.get(1), lines.get(1).matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d - second"));
    }
}
