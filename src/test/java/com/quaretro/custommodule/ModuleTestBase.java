package com.quaretro.custommodule;

import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.timeout;
import static org.mockito.Mockito.verify;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Color;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

import standin.PrinterStandIn;

/** The module as ZebraCustomPackage creates it, with the printer stand-in on localhost:9100. */
@RunWith(RobolectricTestRunner.class)
public abstract class ModuleTestBase {
    /** The whole label for png() at its own size: rows FF00 and 00FF. */
    static final String LABEL = "^XA^FO0,0^GFA,4,4,2,FF0000FF^FS^XZ";
    @Rule
    public final TemporaryFolder folder = new TemporaryFolder();
    final Application app = RuntimeEnvironment.getApplication();
    final Promise promise = mock(Promise.class);
    ReactApplicationContext context;
    ZebraCustomModule module;
    PrinterStandIn printer;

    @Before
    public void startPrinterAndModule() throws IOException {
        printer = new PrinterStandIn(9100, "Dock printer", true);
        context = new ReactApplicationContext(app);
        module = (ZebraCustomModule) new ZebraCustomPackage().createNativeModules(context).get(0);
    }

    @After
    public void stopPrinter() throws IOException {
        printer.close();
    }

    /** A 16×2 PNG: the first row is dark in its left half, the second in its right half. */
    String png() throws IOException {
        Bitmap bitmap = Bitmap.createBitmap(16, 2, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.WHITE);
        for (int x = 0; x < 8; x++) {
            bitmap.setPixel(x, 0, Color.BLACK);
            bitmap.setPixel(x + 8, 1, Color.BLACK);
        }
        File file = folder.newFile();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file.getPath();
    }

    /** What the printer received once it holds this many commands, or after 5 s. */
    List<String> received(int count) throws InterruptedException {
        for (int waited = 0; printer.received.size() < count && waited < 5000; waited += 50) Thread.sleep(50);
        return printer.received;
    }

    /** Waits for the module's thread to resolve the promise with this value. */
    void resolves(Object value) {
        verify(promise, timeout(5000)).resolve(value);
    }
}
