/*
 * Runs module calls given on the command line, as a React Native host would. It builds the module
 * through ZebraCustomPackage with a resumed activity, and optionally bonds a Bluetooth address or
 * attaches a USB printer. It then invokes each named method by reflection, with arguments parsed
 * from the words after the name. Every Promise argument is a Mockito mock that prints resolve or
 * reject and opens a latch. The loop idles the main looper until that latch opens or about 15 s
 * pass, then prints any new permission request made to the activity.
 */
package com.quaretro.custommodule;

import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Looper;

import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

/**
 * Plays the host: React Native's bridge and Android, under Robolectric, and no more. Not run by
 * `mvn test`; run it as
 * mvn -q test -Dtest=ReactHostExample -Dcalls="method arg …; method …" [-Dusb=name [-Dusb.permission=false]] [-Dbluetooth=MAC]
 */
@RunWith(RobolectricTestRunner.class)
public class ReactHostExample {
    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ReactApplicationContext context = new ReactApplicationContext(app);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // A resumed activity gives permission requests somewhere to go.
        context.onHostResume(activity);
        NativeModule module = new ZebraCustomPackage().createNativeModules(context).stream()
                .filter(m -> m.getName().equals("ZebraCustomModule")).findFirst().orElseThrow();

        String bluetooth = System.getProperty("bluetooth");
        if (bluetooth != null) {
            BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
            shadowOf(adapter).setBondedDevices(Set.of(adapter.getRemoteDevice(bluetooth)));
        }
        String usb = System.getProperty("usb");
        if (usb != null) {
            UsbDevice device = mock(UsbDevice.class);
            when(device.getVendorId()).thenReturn(0x0A5F);
            when(device.getDeviceName()).thenReturn("/dev/bus/usb/001/002");
            when(device.getProductName()).thenReturn(usb);
            // Any value other than exactly "false", including no value, grants USB permission.
            boolean permitted = !"false".equals(System.getProperty("usb.permission"));
            shadowOf((UsbManager) app.getSystemService(Context.USB_SERVICE)).addOrUpdateUsbDevice(device, permitted);
            app.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED));
            // Robolectric delivers the broadcast only when the main looper is idled, so the module
            // sees the attachment here.
            shadowOf(Looper.getMainLooper()).idle();
        }

        PermissionsRequest asked = null;
        // Calls are separated by ";". An empty or missing property yields one empty word, which
        // the check below skips.
        for (String call : System.getProperty("calls", "").split(";")) {
            String[] words = call.trim().split("\\s+");
            if (words[0].isEmpty()) continue;
            // Only public methods are searched, and the first one with the name is taken, so
            // overloads are not told apart.
            Method method = Arrays.stream(module.getClass().getMethods()).filter(m -> m.getName().equals(words[0]))
                    .findFirst().orElseThrow(() -> new NoSuchMethodException(words[0]));
            CountDownLatch answered = new CountDownLatch(1);
            Class<?>[] types = method.getParameterTypes();
            Object[] arguments = new Object[types.length];
            boolean promised = false;
            for (int i = 0, word = 1; i < types.length; i++) {
                if (types[i] == Promise.class) {
                    promised = true;
                    // This answer handles every call on the mock. Only resolve and reject print
                    // and open the latch; everything else returns null.
                    arguments[i] = mock(Promise.class, invocation -> {
                        String what = invocation.getMethod().getName();
                        if (what.equals("resolve") || what.equals("reject")) {
                            System.out.println(words[0] + " -> " + what + ": " + Arrays.stream(invocation.getArguments())
                                    .map(value -> value instanceof Throwable ? ((Throwable) value).getMessage() : String.valueOf(value))
                                    .collect(Collectors.joining(" ")));
                            answered.countDown();
                        }
                        return null;
                    });
                } else if (types[i] == Context.class) arguments[i] = app;
                else if (types[i] == int.class) arguments[i] = Integer.parseInt(words[word++]);
                else if (types[i] == boolean.class) arguments[i] = Boolean.parseBoolean(words[word++]);
                else arguments[i] = words[word++];
            }
            Object returned = method.invoke(module, arguments);
            // Calls with a result, such as convertBitmapToZplGFA, print it directly.
            if (method.getReturnType() != void.class) System.out.println(words[0] + " -> returned: " + returned);
            // The main looper runs while the module's threads work, as an app's would.
            for (int waited = 0; promised && !answered.await(100, TimeUnit.MILLISECONDS); waited += 100) {
                shadowOf(Looper.getMainLooper()).idle();
                // The check follows an idle, so the wait can run slightly past 15 s before giving
                // up.
                if (waited >= 15000) {
                    System.out.println(words[0] + " -> no answer");
                    break;
                }
            }
            // This stays null until a request is made. Comparing by reference prints each new
            // request once.
            PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
            if (request != asked) {
                asked = request;
                System.out.println(words[0] + " -> permissions asked: " + String.join(", ", request.requestedPermissions));
            }
        }
    }
}
